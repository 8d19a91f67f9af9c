package com.pelretec.evp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.evp.activities.HomeScreenActivity;
import com.pelretec.evp.activities.SingleScreenInstructionActivity;
import com.pelretec.evp.activities.TabActivity;

import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.thirdparty.headerlistview.HeaderListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: serves content the test writes from the stubs/ server on a free
 * loopback port and points the configuration at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected HttpServer server;
    protected String baseUrl;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(folder.getRoot(), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each test reads the shipped configuration afresh, whatever an earlier one changed.
        java.lang.reflect.Field instance = PandaConfiguration.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PandaConfiguration configuration = PandaConfiguration.getInstance(RuntimeEnvironment.getApplication());
        configuration.contentServerUrl = baseUrl;
        configuration.instagramServerUrl = baseUrl + "instagram/";
        configuration.imageServerUrl = baseUrl + "images/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected void write(String path, String json) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, its clock going on with the time, until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The next activity started, created, started and resumed. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        Activity activity = next();
        assertEquals(type, activity.getClass());
        return type.cast(activity);
    }

    static Activity next() throws Exception {
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent[0]).setup().visible().get();
    }

    /**
     * From the start to the tabs of section 1 with the given content: MainActivity, the home
     * screen, a tap on the section.
     */
    protected TabActivity openSection(String sectionJson) throws Exception {
        write("sections.json", "{'sections': [{'id': 1, 'name': 'Aarhus', 'lat': 56.15, 'lon': 10.2, 'image': 'aarhus.jpg'}]}");
        write("sections/1.json", sectionJson);
        ListView list = sectionList(start());
        // Row 0 is the quiz, row 1 the sections' header.
        list.performItemClick(list.getChildAt(2), 2, 2);
        return next(TabActivity.class);
    }

    /** MainActivity past the welcome page to the home screen, with the instruction screen shown. */
    protected static HomeScreenActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The last started comes first.
        next(SingleScreenInstructionActivity.class);
        return next(HomeScreenActivity.class);
    }

    protected static ListView sectionList(HomeScreenActivity home) {
        return ((HeaderListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getListView();
    }

    /** Selects the tab with that title and returns its fragment. */
    protected static Fragment tab(TabActivity tabs, String title) {
        for (int i = 0; i < tabs.getActionBar().getTabCount(); i++) {
            if (title.equals(tabs.getActionBar().getTabAt(i).getText())) {
                tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return tabs.getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + MainActivity.ResourceNamed("id/pager") + ":" + i);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The device loses its network; the shipped configuration loads offline maps then. */
    protected static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The device's last known fix. */
    protected static void fix(double lat, double lon) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location(lat, lon));
    }

    /** A new fix that the device gives its listeners. */
    protected static void simulate(double lat, double lon) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static Location location(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The texts of the visible text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static PandaApplication app() {
        return (PandaApplication) RuntimeEnvironment.getApplication();
    }
}
