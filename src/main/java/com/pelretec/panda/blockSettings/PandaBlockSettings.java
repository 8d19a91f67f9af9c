package com.pelretec.panda.blockSettings;

/**
 * Settings of one module, read from the configuration.
 */
public abstract class PandaBlockSettings {
    /** "user_location" sorts by distance; anything else keeps the query order. */
    protected String placesSortMode;

    public String getPlacesSortMode() {
        return placesSortMode;
    }
}
