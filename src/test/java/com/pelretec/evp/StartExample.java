package com.pelretec.evp;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.ContentServer;

/**
 * The start, as the README runs it: the stubs/ server with the sample content on localhost:8765,
 * then MainActivity, and the screen it reaches with the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        HttpServer server = ContentServer.start(new File("../stubs/content"), 8765);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activity screen = AppTest.next();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : AppTest.texts(screen.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop(0);
        }
    }
}
