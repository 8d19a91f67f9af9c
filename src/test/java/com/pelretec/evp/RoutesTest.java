/*
 * Covers route groups end to end: the Routes and Places tabs, the map of all route starts, the
 * route screen with its stops and path, offline map downloads, ride tracking and the results
 * screen. Most tests load section() through openSection, move between screens through the
 * GroupsTest helpers and pick up each new screen with next. Map checks go through markers, which
 * waits until the screen has added its marker overlay. Downloads fetch a file that writeMap places
 * in the served folder. Ride tests move the main looper's clock with idleFor while simulate feeds
 * in locations.
 */
package com.pelretec.evp;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.evp.activities.GroupOfflineMapActivity;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.RouteGroupActivity;
import com.pelretec.evp.activities.RoutesOfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.TrackResultsActivity;
import com.pelretec.evp.activities.TrackRouteActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Routes tab, the routes map, the route screen, offline maps, ride tracking and results. */
@Config(qualifiers = "w360dp-h1000dp")
public class RoutesTest extends AppTest {

    /** Harbour Ride (routes module) starts south of Aarhus; City Loop (places module) starts in it. */
    String section() {
        // Harbour Ride belongs to the routes module and has an offline map under baseUrl, so
        // downloads come from the served folder. City Loop is a route group of the places module,
        // and Museums has no routes. Each place lists one group, which makes it that group's only
        // stop. Tests build variants by string replacement on this text.
        return "{'modules': [{'id': 1, 'module': 'places'}, {'id': 3, 'module': 'routes'}],"
                + " 'categories': [{'id': 1, 'map_marker': 'pin_bike.png'}],"
                + " 'groups': [{'id': 30, 'name': 'Harbour Ride', 'order': 1, 'module': 3, 'category': 1,"
                + "   'description': 'Along the water', 'offline_map': '" + baseUrl + "maps/harbour.mbtiles',"
                + "   'images': [{'id': 1, 'url': 'harbour.jpg'}],"
                + "   'routes': [{'color': '#FF0000', 'line_width': 4, 'length': 5200, 'points': [[56.0, 10.0], [56.05, 10.05]]}]},"
                + " {'id': 31, 'name': 'City Loop', 'order': 2, 'module': 1, 'category': 1, 'images': [{'id': 2, 'url': 'city.jpg'}],"
                + "   'routes': [{'color': '#0000FF', 'line_width': 3, 'length': 2500, 'points': [[56.15, 10.2], [56.16, 10.21]]}]},"
                + " {'id': 10, 'name': 'Museums', 'order': 3, 'module': 1}],"
                + " 'places': [{'id': 1, 'name': 'Harbour Bath', 'lat': 56.01, 'lon': 10.01, 'tags': 'Swim', 'active': true, 'groups': [30]},"
                + " {'id': 2, 'name': 'Town Hall', 'lat': 56.155, 'lon': 10.205, 'tags': 'Sights', 'active': true, 'groups': [31]},"
                + " {'id': 3, 'name': 'Art Museum', 'lat': 56.15, 'lon': 10.2, 'tags': 'Art', 'active': true, 'groups': [10]}]}";
    }

    @Test
    public void routesTabListsTheRouteGroupsNearestFirstAndOpensOne() throws Exception {
        // The fix is set after the section loads but before the tab is opened, and it lies on City
        // Loop's first point.
        TabActivity tabs = openSection(section());
        fix(56.15, 10.2);
        ListView list = routesList(GroupsTest.tab(tabs, "Routes"));
        // Rows sort by distance to each route's first point and show the route length: 2500 m as
        // 2.5km and 5200 m as 5.2km.
        assertEquals(Arrays.asList("City Loop", "2.5km", "Harbour Ride", "5.2km"), texts(list));

        GroupsTest.click(list, "Harbour Ride");
        RouteGroupActivity route = next(RouteGroupActivity.class);
        // The module is passed by its module name, not by its id 3.
        assertEquals("routes", route.getIntent().getStringExtra("moduleId"));
        assertEquals("Harbour Ride", ((TextView) route.getActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void routesTabWithoutAFixKeepsTheQueryOrder() throws Exception {
        ListView list = routesList(GroupsTest.tab(openSection(section()), "Routes"));
        // Without a fix, the rows keep their order field, so Harbour Ride comes first.
        assertEquals(Arrays.asList("Harbour Ride", "5.2km", "City Loop", "2.5km"), texts(list));
    }

    @Test
    public void aRowReusedForARouteGroupWithoutAnImageShowsNoImage() throws Exception {
        // Inserts a third routes group before Museums. Its image has no URL and its route has no
        // colour.
        String section = section().replace("{'id': 10, 'name': 'Museums'", "{'id': 32, 'name': 'Forest Trail', 'order': 3, 'module': 3,"
                + " 'images': [{'id': 3}], 'routes': [{'length': 800, 'points': [[56.2, 10.1], [56.21, 10.11]]}]}, {'id': 10, 'name': 'Museums'");
        ListView list = routesList(GroupsTest.tab(openSection(section), "Routes"));
        // Forest Trail comes third by its order field.
        assertEquals("Forest Trail", texts(list.getChildAt(2)).get(0));

        // Harbour Ride's row has an image; reusing that row for Forest Trail must clear it instead
        // of keeping the old picture.
        View harbourRide = list.getAdapter().getView(0, null, list);
        ImageView image = (ImageView) list.getAdapter().getView(2, harbourRide, list).findViewById(MainActivity.ResourceNamed("id/listitem_route_imageview"));
        assertNull(image.getDrawable());
    }

    @Test
    public void placesTabOpensARouteGroupOnTheRouteScreen() throws Exception {
        // The Places tab lists the groups of the places module.
        ListView places = GroupsTest.list(GroupsTest.tab(openSection(section()), "Places"));
        GroupsTest.click(places, "City Loop");
        RouteGroupActivity route = next(RouteGroupActivity.class);
        // A places-module group with routes still opens the route screen, tagged with moduleId
        // "places" and listing its stop.
        assertEquals("places", route.moduleId);
        assertTrue(texts(GroupsTest.content(route)).contains("Town Hall"));

        GroupsTest.click(places, "Museums");
        // A group without routes opens the plain group screen.
        assertEquals(GroupActivity.class, next().getClass());
    }

    @Test
    public void routesMapShowsAMarkerPerRouteStartAndOpensARoute() throws Exception {
        TabActivity tabs = openSection(section());
        GroupsTest.tab(tabs, "Routes");
        // While Routes is selected, the tabs offer a Map menu item.
        assertEquals("Map", shadowOf(tabs).getOptionsMenu().findItem(net.ixvedor.base.R.id.menu_button_show_map).getTitle().toString());
        shadowOf(tabs).clickMenuItem(net.ixvedor.base.R.id.menu_button_show_map);
        RoutesOfflineMapActivity map = next(RoutesOfflineMapActivity.class);
        assertEquals("Routes", ((TextView) map.getActionBar().getCustomView()).getText().toString());
        MapView mapView = (MapView) map.findViewById(MainActivity.ResourceNamed("id/offline_map_routes"));
        ItemizedIconOverlay markers = markers(mapView);
        // There is one marker per route group, each at its route's first point; Harbour Ride's is
        // at 56.0, 10.0.
        assertEquals(2, markers.size());
        assertEquals("Harbour Ride", markers.getItem(0).getTitle());
        assertEquals(56.0, markers.getItem(0).getPoint().getLatitude(), 1e-6);
        assertEquals("City Loop", markers.getItem(1).getTitle());

        tapTooltip(mapView, markers.getItem(1));
        // The tooltip starts the route screen through the application context, so the intent is
        // read from the app's shadow.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(RouteGroupActivity.class.getName(), intent.getComponent().getClassName());
        // content_autoid carries the group's database row id, looked up by name through group.
        assertEquals(group("City Loop"), intent.getIntExtra("content_autoid", 0));
    }

    @Test
    public void routeScreenShowsTheRouteAndItsStops() throws Exception {
        RouteGroupActivity route = routeScreen("Harbour Ride");
        // Text order: name, length, description, the Track and download buttons, then each stop's
        // tag and name.
        assertEquals(Arrays.asList("Harbour Ride", "5.2km", "Along the water", "Track", "Download offline map", "Swim", "Harbour Bath"),
                texts(GroupsTest.content(route)));
        TextView description = (TextView) route.findViewById(MainActivity.ResourceNamed("id/activity_group_description"));
        route.findViewById(MainActivity.ResourceNamed("id/activity_group_text_expandbutton")).performClick();
        // Expanding removes the description's line limit entirely.
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());

        MapView map = (MapView) route.findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline"));
        ItemizedIconOverlay stops = markers(map);
        assertEquals("Harbour Bath", stops.getItem(0).getTitle());
        PathOverlay path = path(map);
        // The route colour #FF0000 is drawn fully opaque as 0xFFFF0000, through both route points.
        assertEquals(0xFFFF0000, path.getPaint().getColor());
        assertEquals(2, path.getNumberOfPoints());
        // Back from another screen, the stops are on the map again, once.
        route.onPause();
        route.onResume();
        // After pause and resume there is still one stop and still two itemized overlays, the
        // map's own and the screen's, so resuming does not stack another overlay.
        assertEquals(Arrays.asList("Harbour Bath"), titles(markers(map)));
        assertEquals(2, map.getItemizedOverlays().size());

        AdapterView<?> grid = (AdapterView<?>) route.findViewById(MainActivity.ResourceNamed("id/fragment_places_gridview"));
        // Tapping the stop's cell opens its place screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(ViewPlaceActivity.class, next().getClass());

        int shareItem = MainActivity.ResourceNamed("id/action_share");
        // The share item sends the group name through a chooser.
        assertEquals("Share", shadowOf(route).getOptionsMenu().findItem(shareItem).getTitle().toString());
        shadowOf(route).clickMenuItem(shareItem);
        Intent share = shadowOf(route).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Harbour Ride", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Lifting a touch on the small map opens the full group map with the same title.
        GroupsTest.touch(map, MotionEvent.ACTION_UP);
        GroupOfflineMapActivity full = next(GroupOfflineMapActivity.class);
        assertEquals("Harbour Ride", ((TextView) full.getActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void routeGroupWithoutStopsOpensAndComesBackWithoutACrash() throws Exception {
        // Moving Harbour Bath into City Loop leaves Harbour Ride with no stops.
        ListView list = routesList(GroupsTest.tab(openSection(section().replace("'groups': [30]", "'groups': [31]")), "Routes"));
        GroupsTest.click(list, "Harbour Ride");
        RouteGroupActivity route = next(RouteGroupActivity.class);
        // Pausing and resuming a route screen that has no stops must not fail.
        route.onPause();
        route.onResume();
        assertTrue(texts(route.findViewById(android.R.id.content)).isEmpty());
    }

    @Test
    public void routesMapGivesACategoryWithoutAMarkerImageTheDefaultPin() throws Exception {
        // Dropping map_marker leaves the category with no marker image; both markers must still be
        // placed.
        TabActivity tabs = openSection(section().replace("{'id': 1, 'map_marker': 'pin_bike.png'}", "{'id': 1}"));
        GroupsTest.tab(tabs, "Routes");
        shadowOf(tabs).clickMenuItem(net.ixvedor.base.R.id.menu_button_show_map);
        MapView mapView = (MapView) next(RoutesOfflineMapActivity.class).findViewById(MainActivity.ResourceNamed("id/offline_map_routes"));
        assertEquals(2, markers(mapView).size());
    }

    @Test
    public void routesMapLeftBeforeItsTilesLoadClosesItsDialog() throws Exception {
        TabActivity tabs = openSection(section());
        GroupsTest.tab(tabs, "Routes");
        List<Runnable> loads = new ArrayList<Runnable>();
        // Background tasks are queued in loads instead of running, so the tile load cannot finish
        // before the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        shadowOf(tabs).clickMenuItem(net.ixvedor.base.R.id.menu_button_show_map);
        // The map screen, built from the intent the menu click started, runs its whole lifecycle
        // up to destroy while its load is still pending.
        Robolectric.buildActivity(RoutesOfflineMapActivity.class, shadowOf(app()).getNextStartedActivity()).setup().pause().stop().destroy();
        // Its loading dialog is no longer showing after destroy.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The held loads then run and post their results to the destroyed screen; the test
        // requires only that this completes without an exception.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFetchesTheGroupMapAndTheButtonStaysHidden() throws Exception {
        // The map file must be on the server before the click, so the download can succeed.
        writeMap("maps/harbour.mbtiles", "harbour");
        RouteGroupActivity route = routeScreen("Harbour Ride");
        Button download = (Button) route.findViewById(MainActivity.ResourceNamed("id/activity_group_download_button"));
        download.performClick();
        // While the download runs, the button shows progress text.
        assertEquals("Downloading map…", download.getText().toString());
        waitFor(() -> download.getVisibility() == View.GONE);
        // The file is stored in the app's files folder under the name at the end of its URL.
        assertTrue(new File(app().getFilesDir(), "harbour.mbtiles").exists());

        GroupsTest.touch(route.findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline")), MotionEvent.ACTION_UP);
        GroupOfflineMapActivity full = next(GroupOfflineMapActivity.class);
        // Waits for the full map to load before its tile source is checked.
        markers(full.mMapView);
        assertEquals(View.GONE, full.findViewById(MainActivity.ResourceNamed("id/activity_group_offline_map_download_button")).getVisibility());
        // The tile source reports the name that writeMap stored, so the downloaded file is in use
        // rather than the bundled base map.
        assertEquals("harbour", full.mMapView.getTileProvider().getTileSource().getName());
        Button track = (Button) route.findViewById(MainActivity.ResourceNamed("id/activity_group_track_button"));
        track.performClick();
        TrackRouteActivity ride = next(TrackRouteActivity.class);
        // The ride screen also hides its download button once the map exists.
        assertEquals(View.GONE, ride.findViewById(MainActivity.ResourceNamed("id/track_route_download_button")).getVisibility());
    }

    @Test
    public void failedDownloadResetsTheButtonAndReturningAfterADownloadElsewhereHidesIt() throws Exception {
        RouteGroupActivity route = routeScreen("Harbour Ride");
        GroupsTest.touch(route.findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline")), MotionEvent.ACTION_UP);
        GroupOfflineMapActivity full = next(GroupOfflineMapActivity.class);
        markers(full.mMapView);
        // Before any download, the full map uses the bundled base map.
        assertEquals("basemap", full.mMapView.getTileProvider().getTileSource().getName());
        Button download = (Button) full.findViewById(MainActivity.ResourceNamed("id/activity_group_offline_map_download_button"));
        // Nothing on the server yet
        download.performClick();
        // A failed download puts back the original label and keeps the button visible.
        waitFor(() -> download.getText().toString().equals("Download offline map"));
        assertEquals(View.VISIBLE, download.getVisibility());

        writeMap("maps/harbour.mbtiles", "harbour");
        download.performClick();
        // A second try finds the file and hides the button.
        waitFor(() -> download.getVisibility() == View.GONE);

        Button routeDownload = (Button) route.findViewById(MainActivity.ResourceNamed("id/activity_group_download_button"));
        // The route screen underneath keeps its button until it resumes.
        assertEquals(View.VISIBLE, routeDownload.getVisibility());
        route.onPause();
        route.onResume();
        assertEquals(View.GONE, routeDownload.getVisibility());
    }

    @Test
    public void groupOfflineMapDrawsTheStopsAndTheRoute() throws Exception {
        RouteGroupActivity route = routeScreen("City Loop");
        GroupsTest.touch(route.findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline")), MotionEvent.ACTION_UP);
        GroupOfflineMapActivity full = next(GroupOfflineMapActivity.class);
        ItemizedIconOverlay stops = markers(full.mMapView);
        // City Loop's blue route, #0000FF, is drawn fully opaque.
        assertEquals(0xFF0000FF, path(full.mMapView).getPaint().getColor());
        assertEquals("Town Hall", stops.getItem(0).getTitle());

        tapTooltip(full.mMapView, stops.getItem(0));
        // The stop's tooltip opens the place screen, again through the application context.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void offlineMapsOfAGroupOfOnePlaceAndOfAllPlaces() throws Exception {
        TabActivity tabs = openSection(section());
        // Offline mode starts only after the section has loaded, so the maps checked here are the
        // offline ones.
        offline();
        GroupsTest.click(GroupsTest.list(GroupsTest.tab(tabs, "Places")), "Museums");
        GroupActivity group = next(GroupActivity.class);
        GroupsTest.touch(group.findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline")), MotionEvent.ACTION_UP);
        OfflineMapActivity groupMap = next(OfflineMapActivity.class);
        // The Museums group map holds just its one place.
        assertEquals(Arrays.asList("Art Museum"), titles(markers(groupMap.mMapView)));
        assertEquals(16, groupMap.mMapView.getZoomLevel(), 0.01);

        AdapterView<?> grid = (AdapterView<?>) group.findViewById(MainActivity.ResourceNamed("id/fragment_places_gridview"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ViewPlaceActivity place = next(ViewPlaceActivity.class);
        GroupsTest.touch(place.findViewById(net.ixvedor.base.R.id.activity_place_map_view_offline), MotionEvent.ACTION_UP);
        OfflineMapActivity placeMap = next(OfflineMapActivity.class);
        assertEquals(Arrays.asList("Art Museum"), titles(markers(placeMap.mMapView)));

        // MapListFragment opens the map of all places with -2.
        OfflineMapActivity all = Robolectric.buildActivity(OfflineMapActivity.class,
                new Intent().putExtra("title", "All").putExtra("groupId", -2)).setup().visible().get();
        // The all-places map holds the places of every group, not just one group's.
        assertEquals(Arrays.asList("Art Museum", "Harbour Bath", "Town Hall"), titles(markers(all.mMapView)));
    }

    @Test
    public void rideRunsFromStartThroughPauseAndResumeToItsResults() throws Exception {
        RouteGroupActivity route = routeScreen("Harbour Ride");
        Button trackButton = (Button) route.findViewById(MainActivity.ResourceNamed("id/activity_group_track_button"));
        trackButton.performClick();
        TrackRouteActivity cancelled = next(TrackRouteActivity.class);
        // Before the ride starts, the first button cancels and the second starts.
        assertEquals(Arrays.asList("Cancel", "Start"), buttons(cancelled));
        cancelled.findViewById(MainActivity.ResourceNamed("id/activity_track_button_first")).performClick();
        // Cancel finishes the screen, and the test then opens a new ride from the same button.
        assertTrue(cancelled.isFinishing());

        trackButton.performClick();
        TrackRouteActivity ride = next(TrackRouteActivity.class);
        View first = ride.findViewById(MainActivity.ResourceNamed("id/activity_track_button_first"));
        View second = ride.findViewById(MainActivity.ResourceNamed("id/activity_track_button_second"));
        TextView distance = (TextView) ride.findViewById(MainActivity.ResourceNamed("id/activity_track_time_textview"));
        // Start turns the buttons into Pause and Finish.
        second.performClick();
        assertEquals(Arrays.asList("Pause", "Finish"), buttons(ride));
        // The first fix is only the reference point.
        simulate(56.15, 10.2);
        assertEquals("0.00km", distance.getText().toString());
        idleFor(Duration.ofMinutes(10));
        // Ten minutes later, a fix 0.01° further north adds about 1.11 km.
        simulate(56.16, 10.2);
        assertEquals("1.11km", distance.getText().toString());

        // Pause turns the first button into Resume.
        first.performClick();
        assertEquals(Arrays.asList("Resume", "Finish"), buttons(ride));
        // A fix and five minutes taken during the pause count toward neither distance nor time.
        simulate(56.30, 10.2);
        idleFor(Duration.ofMinutes(5));
        first.performClick();
        assertEquals(Arrays.asList("Pause", "Finish"), buttons(ride));
        // After resuming, the next fix is measured from 56.16 rather than the paused 56.30, adding
        // another 0.01° to reach 2.23km.
        simulate(56.17, 10.2);
        idleFor(Duration.ofMinutes(5));
        assertEquals("2.23km", distance.getText().toString());

        second.performClick();
        assertTrue(ride.isFinishing());
        TrackResultsActivity results = next(TrackResultsActivity.class);
        // Ten running minutes plus five after resuming make 900 seconds; the five paused minutes
        // are left out.
        assertEquals(900, results.getIntent().getIntExtra("time", 0));
        assertEquals("Harbour Ride", results.getIntent().getStringExtra("group_name"));
        // 2.23 km in a quarter of an hour is 8.9 km/h, which falls in the band under 10 km/h.
        assertEquals(Arrays.asList("NICE AND EASY", "Your average speed was under 10 km/h.", "00:15:00", "2.23km", "8.9km/h", "Share", "Done"),
                texts(GroupsTest.content(results)));

        results.findViewById(MainActivity.ResourceNamed("id/track_result_facebook_button")).performClick();
        Intent share = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("I just completed the Harbour Ride bike route!") && text.endsWith("Time: 00:15:00 Speed: 8.9km/h #bikedk"));
        results.findViewById(MainActivity.ResourceNamed("id/track_result_done_button")).performClick();
        // Done closes the results.
        assertTrue(results.isFinishing());
    }

    @Test
    public void rideFinishedWhilePausedCountsTheTimeUpToThePause() throws Exception {
        routeScreen("Harbour Ride").findViewById(MainActivity.ResourceNamed("id/activity_group_track_button")).performClick();
        TrackRouteActivity ride = next(TrackRouteActivity.class);
        View first = ride.findViewById(MainActivity.ResourceNamed("id/activity_track_button_first"));
        View second = ride.findViewById(MainActivity.ResourceNamed("id/activity_track_button_second"));
        second.performClick();
        // Ten minutes of riding are followed by a pause. The five paused minutes before Finish are
        // not counted, which gives 600 seconds.
        idleFor(Duration.ofMinutes(10));
        first.performClick();
        idleFor(Duration.ofMinutes(5));
        second.performClick();
        assertEquals(600, next(TrackResultsActivity.class).getIntent().getIntExtra("time", 0));
    }

    @Test
    public void resultsBandTheAverageSpeed() throws Exception {
        // 5000 m in 1000 s is 18 km/h, over 15. 3000 m in 900 s is 12 km/h. 1000 m in 360 s is
        // exactly 10 km/h. 1000 s prints as 00:16:40.
        assertEquals(Arrays.asList("SPEEDY!", "Your average speed was over 15 km/h.", "00:16:40", "5.00km", "18.0km/h"), results(1000, 5000));
        assertEquals(Arrays.asList("GOOD RIDE", "Your average speed was 10–15 km/h.", "00:15:00", "3.00km", "12.0km/h"), results(900, 3000));
        // 10 km/h exactly is still average; no time gives no speed.
        assertEquals("GOOD RIDE", results(360, 1000).get(0));
        assertEquals(Arrays.asList("NICE AND EASY", "Your average speed was under 10 km/h.", "00:00:00", "1.00km", "0.0km/h"), results(0, 1000));
    }

    // ---- helpers ----

    RouteGroupActivity routeScreen(String name) throws Exception {
        // Each call opens a fresh section before tapping the named route group.
        ListView list = routesList(GroupsTest.tab(openSection(section()), "Routes"));
        GroupsTest.click(list, name);
        return next(RouteGroupActivity.class);
    }

    /** The texts of the results screen for a ride, as TrackRouteActivity hands it on. */
    static List<String> results(int seconds, int metres) {
        // Builds the results screen directly with the extras a ride would pass, so no ride is
        // needed. Only the first five texts, up to the speed, are returned.
        TrackResultsActivity results = Robolectric.buildActivity(TrackResultsActivity.class, new Intent()
                .putExtra("time", seconds).putExtra("distance", metres).putExtra("group_name", "Harbour Ride")).setup().get();
        return texts(GroupsTest.content(results)).subList(0, 5);
    }

    /** A group's map file on the server: the base map under another name. */
    void writeMap(String path, String name) throws Exception {
        // Copies the bundled base map into the served folder, replacing any earlier copy. It then
        // rewrites the name metadata, so tests can tell a downloaded map from the bundled one by
        // its tile source name.
        File file = new File(folder.getRoot(), path);
        // Creates parent folders such as maps/ first, because Files.copy does not create them.
        file.getParentFile().mkdirs();
        try (InputStream in = app().getAssets().open("basemap.mbtiles")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE metadata SET value = ? WHERE name = 'name'", new Object[] {name});
        db.close();
    }

    static void idleFor(Duration duration) {
        // Moves the main looper's clock forward and runs every task due in that span; this is how
        // the ride's elapsed time advances here.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static List<String> buttons(TrackRouteActivity ride) {
        // The labels of the first and second ride buttons, in that order.
        return Arrays.asList(
                ((Button) ride.findViewById(MainActivity.ResourceNamed("id/activity_track_button_first"))).getText().toString(),
                ((Button) ride.findViewById(MainActivity.ResourceNamed("id/activity_track_button_second"))).getText().toString());
    }

    static ListView routesList(Fragment fragment) {
        GroupsTest.content(fragment.getActivity());
        return (ListView) fragment.getView().findViewById(MainActivity.ResourceNamed("id/routes_list_view"));
    }

    /** The markers the screen put on the map, once its tiles have loaded. */
    static ItemizedIconOverlay markers(MapView map) throws Exception {
        // The map keeps the markers added one by one; the screen adds its own overlay of them.
        waitFor(() -> map.getItemizedOverlays().size() > 1);
        // The screen's overlay is the last one added.
        return map.getItemizedOverlays().get(map.getItemizedOverlays().size() - 1);
    }

    static List<String> titles(ItemizedIconOverlay markers) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < markers.size(); i++) {
            titles.add(markers.getItem(i).getTitle());
        }
        return titles;
    }

    static PathOverlay path(MapView map) {
        // Returns the first path overlay on the map, or null when the map has none.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof PathOverlay) {
                return (PathOverlay) overlay;
            }
        }
        return null;
    }

    /** Taps the marker, then its tooltip. The map is never drawn here, so the markers are placed first. */
    static void tapTooltip(MapView map, Marker marker) throws Exception {
        ItemizedIconOverlay markers = markers(map);
        for (int i = 0; i < markers.size(); i++) {
            // Without a drawn frame, the markers have no screen position until this is called.
            markers.getItem(i).updateDrawingPosition();
        }
        PointF anchor = marker.getPositionOnScreen(map.getProjection(), null);
        // A confirmed tap five pixels above the marker's screen anchor opens its tooltip.
        markers.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, anchor.x, anchor.y - 5, 0), map);
        // Touching the tooltip's view is what starts the next screen.
        marker.getToolTip(map).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    static int group(String name) throws Exception {
        // Takes the first group row with that name; its _id is the value the map passes as
        // content_autoid.
        return app().getDbHelper().getPlaceGroupDao().queryBuilder().where().eq("name", name).queryForFirst()._id;
    }
}
