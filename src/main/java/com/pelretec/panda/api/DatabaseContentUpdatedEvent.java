package com.pelretec.panda.api;

/**
 * Posted on the database event bus, on the main thread, after a synchronization changed the
 * content.
 */
public class DatabaseContentUpdatedEvent {
}
