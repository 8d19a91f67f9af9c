/*
 * Drives the Explore, Map and Camping tabs of section 1 under Robolectric. Each test has AppTest
 * serve its section JSON and opens the section, then checks the list rows, the category spinner,
 * the map markers or the intent that a tap starts. SECTION holds four places, three of them
 * active, in two groups of one explore module. Location comes from fix, set after the section is
 * open, or from simulate, and the network is cut with offline. The main looper is idled so that
 * posted work finishes before anything is read. The helpers at the end read rows, find views,
 * query the database and tap offline map markers.
 */
package com.pelretec.evp;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.evp.activities.CampingOfflineMapActivity;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.evp.fragments.MapFragment;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.blockSettings.PandaBlockSettings;
import com.pelretec.panda.model.Place;

import net.ixvedor.base.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.pelretec.evp.GroupsTest.place;
import static com.pelretec.evp.GroupsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Explore list with its category spinner and search, the Map tab and the camping grid with its offline map. */
@Config(qualifiers = "w360dp-h1000dp")
public class ExploreTest extends AppTest {
    /**
     * Section 1's content: one explore module, one category with a marker image, the groups
     * Museums (order 1, with that category) and Campsites (order 2), and four places. Old Mill is
     * inactive and in no group, and Beach Camp is the only campsite. Beach Camp's 100% discount
     * and notes and City Museum's address feed the display and search tests. AppTest turns the
     * single quotes into double quotes.
     */
    static final String SECTION = "{'modules': [{'id': 1, 'module': 'explore'}],"
            + " 'categories': [{'id': 1, 'icon': 'icon_food.png', 'map_marker': 'pin.png'}],"
            + " 'groups': [{'id': 101, 'name': 'Museums', 'order': 1, 'module': 1, 'category': 1},"
            + " {'id': 102, 'name': 'Campsites', 'order': 2, 'module': 1}],"
            + " 'places': [{'id': 1, 'name': 'Art Museum', 'lat': 56.16, 'lon': 10.2, 'tags': 'Art', 'discount': '20%', 'active': true, 'groups': [101]},"
            + " {'id': 2, 'name': 'Beach Camp', 'lat': 56.1, 'lon': 10.25, 'tags': 'Tents', 'discount': '100%', 'notes': 'Sea view', 'active': true, 'groups': [102]},"
            + " {'id': 3, 'name': 'City Museum', 'lat': 56.2, 'lon': 10.2, 'discount': '', 'addressString': 'Sea road 1', 'active': true, 'groups': [101]},"
            + " {'id': 4, 'name': 'Old Mill', 'lat': 56.3, 'lon': 10.3, 'discount': '', 'active': false}]}";

    @Test
    public void exploreListsTheGroupsOfItsOwnSectionsModule() throws Exception {
        // Section 2 gets its own explore module with the group Parks and is synchronized before
        // section 1 opens, so the spinner check below shows that section 1 lists none of section
        // 2's groups.
        write("sections/2.json", "{'modules': [{'id': 2, 'module': 'explore'}], 'groups': [{'id': 201, 'name': 'Parks', 'module': 2}],"
                + " 'places': [{'id': 9, 'name': 'Town Park', 'lat': 55.4, 'lon': 10.4, 'discount': '', 'active': true, 'groups': [201]}]}");
        final boolean[] synced = new boolean[1];
        // The callback receives the outcome. waitFor idles the main looper until the outcome is
        // true and fails with timed out after 2000 rounds.
        MainActivity.getService().synchronizeSection(2, success -> synced[0] = success);
        waitFor(() -> synced[0]);

        TabActivity tabs = openSection(SECTION);
        tab(tabs, "Explore");
        // Groups follow their order values, Museums at 1 and then Campsites at 2, with All
        // appended last.
        assertEquals(Arrays.asList("Museums", "Campsites", "All"), items((Spinner) tabs.getActionBar().getCustomView()));
    }

    @Test
    public void exploreListsPlacesNearestFirstAndFiltersByCategory() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // The fix sits exactly on Beach Camp. Art Museum lies about 6.7 km north and 3.1 km west
        // of it, and City Museum about 11.1 km north and 3.1 km west, so the list runs Beach Camp,
        // Art Museum, City Museum.
        fix(56.1, 10.25);
        Place favourite = place("Art Museum");
        // Stored through the DAO before the tab is selected; the row checks below expect the
        // favourite icon on Art Museum only.
        favourite.isFavorite = true;
        app().getDbHelper().getPlaceDao().update(favourite);

        ListView list = list(tab(tabs, "Explore"));
        // Each row gives the name, the tag line, the distance and the discount. City Museum has no
        // tags and shows its group name instead, a 100% discount reads Free, and an empty discount
        // adds nothing.
        assertEquals(Arrays.asList("ALL ATTRACTIONS", "Beach Camp", "Tents", "10m", "Free",
                "Art Museum", "Art", "7.3km", "20%", "City Museum", "Museums", "11km"), texts(list));
        // Child 0 is the header, so child 2 is Art Museum and child 1 is Beach Camp.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.listitem_place_favorite_imageview).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.listitem_place_favorite_imageview).getVisibility());

        Spinner spinner = (Spinner) tabs.getActionBar().getCustomView();
        assertEquals(Arrays.asList("Museums", "Campsites", "All"), items(spinner));
        // Position 0 is Museums. The header follows the group, and only its two places remain,
        // nearest first.
        spinner.setSelection(0);
        assertEquals(Arrays.asList("MUSEUMS", "Art Museum", "City Museum"), names(list));

        // After filtering, child 2 is City Museum. The started intent identifies it by its local
        // _id rather than its server id.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(place("City Museum")._id, intent.getIntExtra("content_autoid", 0));
    }

    @Test
    public void aGroupWithoutANameCanBeSelected() throws Exception {
        // A nameless group 100 with order 0 is spliced in before Museums, so it takes spinner
        // position 0. It holds no places.
        TabActivity tabs = openSection(SECTION.replace("'groups': [{", "'groups': [{'id': 100, 'order': 0, 'module': 1, 'category': 1}, {"));
        Fragment explore = tab(tabs, "Explore");
        ((Spinner) tabs.getActionBar().getCustomView()).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting it works and leaves only the empty view's text.
        assertEquals(Collections.singletonList("No places match"), texts(explore.getView()));
    }

    @Test
    public void movingMoreThan100MetresSortsTheListAgain() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // Start at Beach Camp, so the order is by distance from there.
        fix(56.1, 10.25);
        ListView list = list(tab(tabs, "Explore"));
        assertEquals(Arrays.asList("ALL ATTRACTIONS", "Beach Camp", "Art Museum", "City Museum"), names(list));

        // The new fix is City Museum's own position, about 11.5 km from the first, well past 100
        // m. The order flips to City Museum, Art Museum, Beach Camp.
        simulate(56.2, 10.2);
        assertEquals(Arrays.asList("ALL ATTRACTIONS", "City Museum", "Art Museum", "Beach Camp"), names(list));
    }

    @Test
    public void exploreOfARecreatedScreenIsNoLongerRefreshedByAnUpdate() throws Exception {
        TabActivity tabs = openSection(SECTION);
        tab(tabs, "Explore");
        // Advances the clock 10 ms so that work posted with that delay runs before the screen is
        // recreated.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        tabs.recreate();
        final boolean[] synced = new boolean[1];
        // The sync after the recreation is the whole check: it has to finish and report success.
        MainActivity.getService().synchronizeSection(1, success -> synced[0] = success);
        waitFor(() -> synced[0]);
    }

    @Test
    public void headerMapShowsTheListedPlacesAndOpensTheGroupMap() throws Exception {
        TabActivity tabs = openSection(SECTION);
        Fragment explore = tab(tabs, "Explore");
        GoogleMap preview = ((SupportMapFragment) explore.getChildFragmentManager().findFragmentByTag("groupMapFrag")).getMap();
        // Three markers appear, one for each active place, without the inactive Old Mill.
        waitFor(() -> preview.getMarkers().size() == 3);

        ((Spinner) tabs.getActionBar().getCustomView()).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, preview.getMarkers().size());
        // A tap anywhere on the preview opens the group map of the selected group, passed by its
        // local _id.
        preview.performMapClick(null);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GroupMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(group("Campsites")._id, intent.getIntExtra("content_autoid", 0));
    }

    @Test
    public void sortedHeaderMapShowsTheNearestTenAndThoseWithinAKilometreBeyond() throws Exception {
        // Thirteen places lie due north of the fix, from 100 m to 8 km away.
        int[] metres = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1500, 5000, 8000};
        StringBuilder places = new StringBuilder();
        for (int i = 0; i < metres.length; i++) {
            // 111195 metres is one degree of latitude on a sphere of radius 6371 km, so 500 m adds
            // about 0.0045 degrees to 56.1.
            places.append(i == 0 ? "" : ",").append("{'id': " + (i + 1) + ", 'name': '" + metres[i] + " m', 'lat': "
                    + (56.1 + metres[i] / 111195.0) + ", 'lon': 10.25, 'discount': '', 'active': true, 'groups': [101]}");
        }
        TabActivity tabs = openSection("{'modules': [{'id': 1, 'module': 'explore'}], 'groups': [{'id': 101, 'name': 'Sights', 'module': 1}], 'places': [" + places + "]}");
        fix(56.1, 10.25);
        Fragment explore = tab(tabs, "Explore");
        GoogleMap preview = ((SupportMapFragment) explore.getChildFragmentManager().findFragmentByTag("groupMapFrag")).getMap();
        waitFor(() -> !preview.getMarkers().isEmpty());
        // Advances 10 ms more, so any marker update posted after the first markers has landed
        // before the titles are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));

        List<String> titles = new java.util.ArrayList<String>();
        for (com.google.android.gms.maps.model.Marker marker : preview.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // The ten nearest end at 1000 m. 1500 m is within a kilometre beyond that, while 5000 m
        // and 8000 m are not, so those two stay off the map.
        assertEquals(Arrays.asList("100 m", "200 m", "300 m", "400 m", "500 m", "600 m", "700 m", "800 m", "900 m", "1000 m", "1500 m"), titles);
        // The list still holds all 13 places.
        assertEquals(13, ((com.pelretec.evp.fragments.MapListFragment) explore).getPlacesList().size());
    }

    @Test
    public void offlineHeaderMapOpensTheOfflineMapOfAllPlaces() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // The network is dropped after the section opens but before the Explore tab is selected.
        offline();
        View map = tab(tabs, "Explore").getView().findViewById(R.id.explore_map_view_offline);
        assertEquals(View.VISIBLE, map.getVisibility());
        GroupsTest.touch(map, MotionEvent.ACTION_UP);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("All attractions", intent.getStringExtra("title"));
        assertEquals(-2, intent.getIntExtra("groupId", 0));
    }

    @Test
    public void searchFiltersTheCategoryOnSubmitAndClosingRestoresIt() throws Exception {
        TabActivity tabs = openSection(SECTION);
        ListView list = list(tab(tabs, "Explore"));
        SearchView search = find(tabs.getWindow().getDecorView(), SearchView.class);
        // Expands the search view found in the window so that a query can be typed.
        search.setIconified(false);
        search.setQuery("sea", false);
        // Typing without submitting filters nothing: the header and all three active places stay.
        assertEquals(4, names(list).size());
        // Submitting sea keeps Beach Camp, matched by its notes, and City Museum, matched by its
        // address. No name contains it, so matching looks beyond names and ignores case.
        search.setQuery("sea", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a location fix the list keeps the name order and shows no distances.
        assertEquals(Arrays.asList("RESULTS - ALL ATTRACTIONS", "Beach Camp", "Tents", "Free", "City Museum", "Museums"), texts(list));

        ((Spinner) tabs.getActionBar().getCustomView()).setSelection(0);
        // The category still applies on top of the search, so Museums leaves City Museum alone.
        assertEquals(Arrays.asList("RESULTS - MUSEUMS", "City Museum"), names(list));

        // This is the platform's id for the search view's close button.
        View close = search.findViewById(search.getResources().getIdentifier("android:id/search_close_btn", null, null));
        close.performClick();
        // Two taps on the close button end the search, and the list returns to the full Museums
        // group.
        close.performClick();
        assertEquals(Arrays.asList("MUSEUMS", "Art Museum", "City Museum"), names(list));
    }

    @Test
    public void aSearchWithoutMatchesShowsTheEmptyView() throws Exception {
        TabActivity tabs = openSection(SECTION);
        Fragment explore = tab(tabs, "Explore");
        // The text zoo occurs in none of the places' fields.
        find(tabs.getWindow().getDecorView(), SearchView.class).setQuery("zoo", true);
        shadowOf(Looper.getMainLooper()).idle();
        // With no rows, the list view is hidden and only the empty view's text is left.
        assertEquals(View.GONE, list(explore).getVisibility());
        assertEquals(Collections.singletonList("No places match"), texts(explore.getView()));
    }

    @Test
    public void mapTabShowsTheActivePlacesAndOpensOne() throws Exception {
        TabActivity tabs = openSection(SECTION);
        Fragment mapTab = tab(tabs, "Map");
        GoogleMap map = ((SupportMapFragment) mapTab.getChildFragmentManager()
                .findFragmentByTag("onlineMapFrag" + MapFragment.class.getName())).getMap();
        // The markers are added 10 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        // Three markers appear, one for each of the three active places.
        assertEquals(3, map.getMarkers().size());
        // 56.15 is the middle of the markers' latitudes, which run from 56.1 to 56.2, and it is
        // also the section's own latitude.
        assertEquals(56.15, map.getCameraPosition().target.latitude, 0.001);

        // Index 1 is Beach Camp, the second of the three active places.
        com.google.android.gms.maps.model.Marker marker = map.getMarkers().get(1);
        assertEquals("Beach Camp", marker.getTitle());
        // Tapping the info window, not the marker, opens the place.
        map.performInfoWindowClick(marker);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(place("Beach Camp")._id, intent.getIntExtra("content_autoid", 0));
    }

    @Test
    public void mapTabMarksPlacesWithTheirCategorysImageOrTheDefaultPin() throws Exception {
        // The file is served from here, because AppTest points the image server URL at images/
        // under the served folder.
        java.io.File image = new java.io.File(folder.getRoot(), "images/ixvedor/image/upload/markers/camp.png");
        image.getParentFile().mkdirs();
        // A blank 4x6 PNG, so a marker that uses it is recognisable by its size.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 6, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", image);
        // The museums' category has no marker; the campsites' has an image on the image host.
        TabActivity tabs = openSection(SECTION.replace(", 'map_marker': 'pin.png'}", "}, {'id': 2, 'map_marker': 'markers/camp.png'}")
                .replace("'name': 'Campsites', 'order': 2, 'module': 1", "'name': 'Campsites', 'order': 2, 'module': 1, 'category': 2"));
        Fragment mapTab = tab(tabs, "Map");
        GoogleMap map = ((SupportMapFragment) mapTab.getChildFragmentManager()
                .findFragmentByTag("onlineMapFrag" + MapFragment.class.getName())).getMap();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        assertEquals(3, map.getMarkers().size());
        // Art Museum's group category has no marker, so it gets the built-in pin drawable.
        assertEquals("BitmapDescriptor{resource=0x" + Integer.toHexString(R.drawable.pin) + "}", String.valueOf(map.getMarkers().get(0).getIcon()));
        // Beach Camp's category points at the served file, which is decoded to a 4x6 bitmap.
        assertEquals("BitmapDescriptor{bitmap 4x6}", String.valueOf(map.getMarkers().get(1).getIcon()));
    }

    @Test
    public void mapTabFitsTheCameraWhenTheLastPlaceHasNoPosition() throws Exception {
        // The last place sits at 0, 0, which counts as having no position.
        TabActivity tabs = openSection("{'modules': [{'id': 1, 'module': 'explore'}],"
                + " 'places': [{'id': 1, 'name': 'Art Museum', 'lat': 56.16, 'lon': 10.2, 'discount': '', 'active': true},"
                + " {'id': 2, 'name': 'Beach Camp', 'lat': 56.1, 'lon': 10.25, 'discount': '', 'active': true},"
                + " {'id': 3, 'name': 'Nowhere', 'lat': 0, 'lon': 0, 'discount': '', 'active': true}]}");
        GoogleMap map = ((SupportMapFragment) tab(tabs, "Map").getChildFragmentManager()
                .findFragmentByTag("onlineMapFrag" + MapFragment.class.getName())).getMap();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        // Only the two places with a position get markers.
        assertEquals(2, map.getMarkers().size());
        // The camera centres on the span from 56.1 to 56.16, giving 56.13. Counting 0, 0 would
        // have put the centre near 28.08.
        assertEquals(56.13, map.getCameraPosition().target.latitude, 0.001);
    }

    @Test
    public void offlineMapTabOpensAPlaceFromItsTooltip() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // Without a network, the tab shows its offline map.
        offline();
        Fragment mapTab = tab(tabs, "Map");
        MapView map = (MapView) mapTab.getView().findViewById(R.id.map_view_offline);
        assertEquals(View.VISIBLE, map.getVisibility());
        // Index 0 of the last overlay is Art Museum, as the intent below confirms.
        openTooltip(map, 0);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(place("Art Museum")._id, intent.getIntExtra("content_autoid", 0));
    }

    @Test
    public void offlineMapTabShowsASectionWithoutPositions() throws Exception {
        TabActivity tabs = openSection("{'modules': [{'id': 1, 'module': 'explore'}],"
                + " 'places': [{'id': 1, 'name': 'Nowhere', 'lat': 0, 'lon': 0, 'discount': '', 'active': true}]}");
        offline();
        MapView map = (MapView) tab(tabs, "Map").getView().findViewById(R.id.map_view_offline);
        assertEquals(View.VISIBLE, map.getVisibility());
        // A place at 0, 0 gets no overlay, so the map has none.
        assertEquals(0, map.getItemizedOverlays().size());
    }

    @Test
    public void campingGridShowsTheConfiguredGroupsAndItsOfflineMap() throws Exception {
        TabActivity tabs = openSection(SECTION);
        Fragment camping = tab(tabs, "Camping");
        // Only Beach Camp is in Campsites, and its cell reads the tag Tents before the name.
        assertEquals(Arrays.asList("Tents", "Beach Camp"), texts(camping.getView()));

        // Triggers the show-map menu item as if it were tapped.
        shadowOf(tabs).getOptionsMenu().performIdentifierAction(R.id.menu_button_show_map, 0);
        CampingOfflineMapActivity campingMap = next(CampingOfflineMapActivity.class);
        // The offline camping map is restricted to group 102, passed as a list of string ids.
        assertEquals(Collections.singletonList("102"), campingMap.getIntent().getStringArrayListExtra("groupIDs"));
        assertEquals(Collections.singletonList("Camping"), texts(campingMap.getActionBar().getCustomView()));
        MapView map = (MapView) campingMap.findViewById(R.id.offline_map_routes);
        // Tapping the first marker's tooltip opens the place.
        openTooltip(map, 0);
        assertEquals(ViewPlaceActivity.class, next().getClass());
    }

    @Test
    public void campingGridKeepsItsScrollPositionWhenLocationFixesArrive() throws Exception {
        StringBuilder places = new StringBuilder();
        // Thirty camps at one spot give the grid enough rows to scroll.
        for (int i = 1; i <= 30; i++) {
            places.append(i > 1 ? ", " : "").append("{'id': ").append(i).append(", 'name': 'Camp ").append(i)
                    .append("', 'lat': 56.1, 'lon': 10.25, 'discount': '', 'active': true, 'groups': [102]}");
        }
        TabActivity tabs = openSection("{'modules': [{'id': 1, 'module': 'explore'}],"
                + " 'groups': [{'id': 102, 'name': 'Campsites', 'order': 1, 'module': 1}], 'places': [" + places + "]}");
        GridView grid = (GridView) tab(tabs, "Camping").getView().findViewById(R.id.fragment_places_gridview);
        // The user comes back to the tabs at the top of the grid, then scrolls down.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        // Lets the resumed grid and any delayed work settle before scrolling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.setSelection(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int first = grid.getFirstVisiblePosition();
        // Checks that the grid really scrolled, so the equality below is not a trivial 0 against
        // 0.
        assertTrue(first > 0);

        // A fix about 11.5 km away arrives while the grid is scrolled.
        simulate(56.2, 10.2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(first, grid.getFirstVisiblePosition());
    }

    @Test
    public void reselectingASortedCampingGridAfterAFixShowsItsPlacesNearestFirst() throws Exception {
        // The camping tab is set to sort its places by the user's location.
        Field sortMode = PandaBlockSettings.class.getDeclaredField("placesSortMode");
        sortMode.setAccessible(true);
        sortMode.set(PandaConfiguration.getInstance(app()).moduleConfiguration.blockSettingsForModuleId("camping"), "user_location");
        TabActivity tabs = openSection("{'modules': [{'id': 1, 'module': 'explore'}], 'groups': [{'id': 102, 'name': 'Campsites', 'order': 1, 'module': 1}],"
                + " 'places': [{'id': 1, 'name': 'Forest Camp', 'lat': 56.3, 'lon': 10.3, 'discount': '', 'active': true, 'groups': [102]},"
                + " {'id': 2, 'name': 'Beach Camp', 'lat': 56.1, 'lon': 10.25, 'discount': '', 'active': true, 'groups': [102]}]}");
        Fragment camping = tab(tabs, "Camping");
        // Without a fix, Forest Camp still comes first.
        assertEquals(Arrays.asList("Forest Camp", "Beach Camp"), texts(camping.getView()));

        // The device has a fix at Beach Camp, and the user taps the tab again.
        fix(56.1, 10.25);
        // Selecting the tab again, now with a fix on Beach Camp, reorders the cells nearest first.
        tab(tabs, "Camping");
        assertEquals(Arrays.asList("Beach Camp", "Forest Camp"), texts(camping.getView()));
    }

    // ---- helpers ----

    /** Waits for the map's markers, taps the one at index and then its tooltip. */
    static void openTooltip(MapView map, int index) throws Exception {
        // Markers are read from the last itemized overlay, which must hold more than index items.
        waitFor(() -> map.getItemizedOverlays().size() > 0 && map.getItemizedOverlays().get(map.getItemizedOverlays().size() - 1).size() > index);
        List<com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay> overlays = map.getItemizedOverlays();
        Marker marker = overlays.get(overlays.size() - 1).getItem(index);
        // Drawing places the markers on the screen.
        map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The marker's point on screen is valid only after the draw above.
        android.graphics.PointF point = marker.getPositionOnScreen(map.getProjection(), null);
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at one point, 5 pixels above the marker's point, form a tap
        // on it.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y - 5, 0));
        // A second of looper time lets the tooltip open.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // A touch down on the tooltip view is what opens the place.
        GroupsTest.touch(map.getCurrentTooltip().getView(), MotionEvent.ACTION_DOWN);
    }

    static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.fragment_base_list_view);
    }

    /** The header and the place names. */
    static List<String> names(ListView list) {
        // Idles first so that pending adapter changes reach the rows. The first visible text of
        // each row is the header or a place name, and a row without visible text fails with an
        // index error.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(texts(list.getChildAt(i)).get(0));
        }
        return names;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, checking the view itself before its children, and returns the
        // first match or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static com.pelretec.panda.model.PlaceGroup group(String name) throws Exception {
        // Returns the first place group with exactly that name, or null if there is none.
        return app().getDbHelper().getPlaceGroupDao().queryBuilder().where().eq("name", name).queryForFirst();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new java.util.ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // The spinner's adapter must hold strings, or this cast fails.
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }
}
