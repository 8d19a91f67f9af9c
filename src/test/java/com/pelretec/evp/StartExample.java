package com.pelretec.evp;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the README runs it: the stubs/ server with the sample content on localhost:8765,
 * then MainActivity, and the screens it reaches with the texts on them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        HttpServer server = ContentServer.start(new File("../stubs/content"), 8765);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The welcome page, closed with its first link, then the home screen and the
            // instruction screen on top of it.
            Intent request = shadowOf(main).peekNextStartedActivity();
            Activity welcome = AppTest.next();
            print(welcome);
            ((ListView) welcome.findViewById(MainActivity.ResourceNamed("id/about_list_view"))).performItemClick(null, 1, 0);
            shadowOf(main).receiveResult(request, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
            // The last started comes first.
            Activity instruction = AppTest.next();
            print(AppTest.next());
            print(instruction);
        } finally {
            server.stop(0);
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppTest.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
