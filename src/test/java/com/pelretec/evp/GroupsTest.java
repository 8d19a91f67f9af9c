/*
 * Robolectric tests that load a section from JSON, open one of its tabs and then drive the group
 * lists, the German states map, the group, All places and Favorites screens and their Google maps
 * through taps, touches and map clicks. Each test starts from openSection and tab, both inherited
 * from AppTest. Each next(...) call comes right after the click that should have started that
 * screen, so the order of steps matters. The static helpers find views by resource name through
 * MainActivity.ResourceNamed. Some of them idle the main looper first, so that posted layout and
 * adapter work has run before any view is read.
 */
package com.pelretec.evp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pelretec.evp.activities.AllGroupActivity;
import com.pelretec.evp.activities.FavoritePlacesActivity;
import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.evp.activities.GroupedGroupsActivity;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.model.Place;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The place groups: the Places, Regions and States tabs, the group, All places and Favorites screens and their maps. */
@Config(qualifiers = "w360dp-h1000dp")
public class GroupsTest extends AppTest {
    /**
     * Module 1 (places, with a header image) owns Museums, and module 2 (regions) owns Bayern,
     * whose sub-groups Munich and Alps name no module. Art Museum lies in Museums and the featured
     * Frauenkirche in Munich, while Alps holds no place at all. Several tests rely on each of
     * these facts.
     */
    static final String SECTION = "{'modules': [{'id': 1, 'module': 'places', 'background_image': 'header.jpg'}, {'id': 2, 'module': 'regions'}],"
            + " 'groups': [{'id': 10, 'name': 'Museums', 'order': 1, 'module': 1, 'description': 'Art and history'},"
            + " {'id': 20, 'name': 'Bayern', 'order': 2, 'module': 2, 'groups': ["
            + "   {'id': 21, 'name': 'Munich', 'order': 3}, {'id': 22, 'name': 'Alps', 'order': 4}]}],"
            + " 'places': [{'id': 1, 'name': 'Art Museum', 'lat': 56.15, 'lon': 10.2, 'tags': 'Art', 'active': true, 'groups': [10]},"
            + " {'id': 2, 'name': 'Frauenkirche', 'lat': 48.14, 'lon': 11.57, 'active': true, 'featured': true, 'groups': [21]}]}";

    @Test
    public void placesTabListsTheGroupsAndOpensOne() throws Exception {
        ListView list = list(tab(openSection(SECTION), "Places"));
        // The module's background image heads the list.
        assertEquals(1, list.getHeaderViewsCount());
        // After the two fixed rows, the Places tab shows every group, sub-groups included, in the
        // order of their 'order' values 1 to 4.
        assertEquals(Arrays.asList("All places", "Favorites", "Museums", "Bayern", "Munich", "Alps"), texts(list));

        // The All places row, reused for Museums, which has no icon, drops the All places icon.
        View museums = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
        // Adapter positions count the header: 0 is the header, 1 is All places and 3 is Museums.
        // Museums is therefore bound onto the All places view passed as the recycled view.
        assertNull(((ImageView) museums.findViewById(MainActivity.ResourceNamed("id/listitem_group_imageview_icon"))).getDrawable());

        // click only finds rows that are currently laid out as children of the list.
        click(list, "Museums");
        GroupActivity group = next(GroupActivity.class);
        assertEquals("Museums", group.getActionBar().getTitle());
        assertTrue(texts(content(group)).contains("Art Museum"));
    }

    @Test
    public void regionsTabOpensSubGroupsThenALeafGroup() throws Exception {
        ListView list = list(tab(openSection(SECTION), "Regions"));
        // Museums belongs to another module; the Places tab beside this one keeps its own list.
        assertEquals(Arrays.asList("All places", "Favorites", "Bayern"), texts(list));

        click(list, "Bayern");
        GroupedGroupsActivity regions = next(GroupedGroupsActivity.class);
        assertEquals("Bayern", regions.getTitle());
        // Alps has neither places nor sub-groups; Munich has a featured place.
        assertEquals(Arrays.asList("Bayern", "All places", "Popular", "Munich"), texts(list(regions)));

        // list(regions) is called again so the looper is idled after the preceding assertion.
        click(list(regions), "Munich");
        GroupActivity group = next(GroupActivity.class);
        assertEquals("Munich", group.getActionBar().getTitle());
        assertTrue(texts(content(group)).contains("Frauenkirche"));
    }

    @Test
    public void popularRowShowsTheFeaturedPlacesOfTheSubGroups() throws Exception {
        click(list(tab(openSection(SECTION), "Regions")), "Bayern");
        GroupedGroupsActivity regions = next(GroupedGroupsActivity.class);
        // The white Popular row, reused for Munich, takes the title colour again.
        ListView list = list(regions);
        // In this adapter position 2 is Popular and position 3 is Munich, so Munich's row is bound
        // onto the Popular view.
        TextView munich = (TextView) list.getAdapter().getView(3, list.getAdapter().getView(2, null, list), list)
                .findViewById(MainActivity.ResourceNamed("id/listitem_group_name"));
        assertEquals(app().getResources().getColor(MainActivity.ResourceNamed("color/grouped_places_title")), munich.getCurrentTextColor());

        click(list(regions), "Popular");
        GroupActivity group = next(GroupActivity.class);
        // The featured places of Bayern's sub-groups open in a GroupActivity titled Favorites.
        assertEquals("Favorites", group.getActionBar().getTitle());
        assertTrue(texts(content(group)).contains("Frauenkirche"));
    }

    @Test
    public void aSubGroupScreenKeepsItsRowsWhenTheContentIsUpdated() throws Exception {
        click(list(tab(openSection(SECTION), "Regions")), "Bayern");
        GroupedGroupsActivity regions = next(GroupedGroupsActivity.class);
        // A one-element array lets the lambda write the result, because captured locals must be
        // effectively final.
        final boolean[] synced = new boolean[1];
        // The section list is synchronised again.
        MainActivity.getService().synchronizeSections(success -> synced[0] = success);
        waitFor(() -> synced[0]);
        assertEquals(Arrays.asList("Bayern", "All places", "Popular", "Munich"), texts(list(regions)));
    }

    @Test
    public void topLevelPopularRowOpensNothing() throws Exception {
        // Here Bayern is itself top-level and holds the featured place directly, so a Popular row
        // appears at the top level.
        String section = "{'modules': [{'id': 2, 'module': 'regions'}], 'groups': [{'id': 20, 'name': 'Bayern', 'order': 1, 'module': 2}],"
                + " 'places': [{'id': 2, 'name': 'Frauenkirche', 'lat': 48.14, 'lon': 11.57, 'active': true, 'featured': true, 'groups': [20]}]}";
        ListView list = list(tab(openSection(section), "Regions"));
        assertEquals(Arrays.asList("All places", "Favorites", "Popular", "Bayern"), texts(list));
        // The top level has no parent group whose popular places the row could show.
        click(list, "Popular");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withoutAllPlacesAnEmptyTopLevelListShowsFavorites() throws Exception {
        // The private flag is set by reflection on the configuration singleton, and the test does
        // not reset it afterwards.
        Field all = PandaConfiguration.class.getDeclaredField("showsAllPlacesInGroups");
        all.setAccessible(true);
        all.set(PandaConfiguration.getInstance(app()), false);
        // A module with no groups and no places leaves only the Favorites row.
        assertEquals(Arrays.asList("Favorites"), texts(list(tab(openSection("{'modules': [{'id': 2, 'module': 'regions'}]}"), "Regions"))));
    }

    @Test
    public void statesMapLightsAStateAndOpensItsGroups() throws Exception {
        ViewGroup map = (ViewGroup) tab(openSection(SECTION), "States").getView()
                .findViewById(MainActivity.ResourceNamed("id/activity_mappedgroup_mapcontainer"));
        // The state buttons are added asynchronously, so the test waits until the bayern button
        // exists.
        waitFor(() -> state(map, "bayern") != null);
        // The container's background is the layered map whose per-state alpha shows the
        // highlighted state.
        LayerDrawable layers = (LayerDrawable) map.getBackground();

        touch(state(map, "berlin"), MotionEvent.ACTION_DOWN);
        touch(state(map, "berlin"), MotionEvent.ACTION_UP);
        // Berlin has no group in SECTION, so lifting the finger shows a toast instead of starting
        // a screen.
        assertEquals("No places for this region yet", ShadowToast.getTextOfLatestToast());

        touch(state(map, "bayern"), MotionEvent.ACTION_DOWN);
        // Layer 0 is the base map, then the states in alphabetical order: baden, bayern, ...
        assertEquals(255, layers.getDrawable(2).getAlpha());
        assertEquals(0, layers.getDrawable(1).getAlpha());
        touch(state(map, "bayern"), MotionEvent.ACTION_UP);
        assertEquals("Bayern", next(GroupedGroupsActivity.class).getTitle());
    }

    @Test
    public void statesMapPassesOverAGroupWithoutAName() throws Exception {
        // The replace matches only the top-level groups array, because Bayern's nested array has
        // spaces after its bracket. A nameless group with id 5 is therefore put first in the
        // top-level groups.
        ViewGroup map = (ViewGroup) tab(openSection(SECTION.replace("'groups': [{", "'groups': [{'id': 5, 'order': 0, 'module': 1}, {")), "States").getView()
                .findViewById(MainActivity.ResourceNamed("id/activity_mappedgroup_mapcontainer"));
        waitFor(() -> state(map, "bayern") != null);
        // Only ACTION_UP is sent here, with no preceding ACTION_DOWN.
        touch(state(map, "bayern"), MotionEvent.ACTION_UP);
        assertEquals("Bayern", next(GroupedGroupsActivity.class).getTitle());
    }

    @Test
    public void aStateOpensTheGroupOfTheCurrentSectionNotALikeNamedOneOfAnother() throws Exception {
        // A second section is stored and synchronised first; it has its own Bayern (id 201) with
        // sub-group Lindau.
        write("sections/2.json", "{'modules': [{'id': 3, 'module': 'regions'}], 'groups': [{'id': 201, 'name': 'Bayern', 'order': 1, 'module': 3,"
                + " 'groups': [{'id': 202, 'name': 'Lindau', 'order': 1}]}],"
                + " 'places': [{'id': 9, 'name': 'Harbour', 'lat': 47.5, 'lon': 9.7, 'active': true, 'featured': true, 'groups': [202]}]}");
        final boolean[] synced = new boolean[1];
        MainActivity.getService().synchronizeSection(2, success -> synced[0] = success);
        waitFor(() -> synced[0]);

        ViewGroup map = (ViewGroup) tab(openSection(SECTION), "States").getView()
                .findViewById(MainActivity.ResourceNamed("id/activity_mappedgroup_mapcontainer"));
        waitFor(() -> state(map, "bayern") != null);
        touch(state(map, "bayern"), MotionEvent.ACTION_DOWN);
        touch(state(map, "bayern"), MotionEvent.ACTION_UP);
        // Munich, not Lindau, shows that the Bayern of the open section was chosen.
        assertEquals(Arrays.asList("Bayern", "All places", "Popular", "Munich"), texts(list(next(GroupedGroupsActivity.class))));
    }

    @Test
    public void groupScreenExpandsItsDescriptionAndOpensAPlace() throws Exception {
        click(list(tab(openSection(SECTION), "Places")), "Museums");
        GroupActivity group = next(GroupActivity.class);
        TextView description = (TextView) group.findViewById(MainActivity.ResourceNamed("id/activity_group_description"));
        assertEquals("Art and history", description.getText().toString());
        // The description starts collapsed to three lines.
        assertEquals(3, description.getMaxLines());

        group.findViewById(MainActivity.ResourceNamed("id/activity_group_text_expandbutton")).performClick();
        // The expand button lifts the line limit entirely.
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());

        AdapterView<?> grid = (AdapterView<?>) group.findViewById(MainActivity.ResourceNamed("id/fragment_places_gridview"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(group).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), intent.getComponent().getClassName());
        // The place screen receives the tapped place's database id as content_autoid.
        assertEquals(place("Art Museum")._id, intent.getIntExtra("content_autoid", 0));
    }

    @Test
    public void groupMapShowsTheGroupsPlacesAndOpensOne() throws Exception {
        click(list(tab(openSection(SECTION), "Places")), "Museums");
        GroupActivity group = next(GroupActivity.class);
        GoogleMap preview = map(group, "activity_group_mapcontainer");
        // Markers are placed asynchronously; the Museums group has one place.
        waitFor(() -> preview.getMarkers().size() == 1);

        preview.performMapClick(null);
        GroupMapActivity groupMap = next(GroupMapActivity.class);
        assertEquals("Museums", groupMap.getActionBar().getTitle());
        GoogleMap map = map(groupMap, "activity_groupmap_mapcontainer");
        waitFor(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Art Museum", marker.getTitle());
        // The camera centres on Art Museum's latitude, within a tolerance of 0.001.
        assertEquals(56.15, map.getCameraPosition().target.latitude, 0.001);

        map.performInfoWindowClick(marker);
        assertEquals(ViewPlaceActivity.class, next().getClass());
    }

    @Test
    public void offlineGroupMapOpensTheOfflineMap() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // Going offline after the section opens, but before the group opens, makes the group
        // screen build its map area in offline mode.
        offline();
        click(list(tab(tabs, "Places")), "Museums");
        GroupActivity group = next(GroupActivity.class);
        View offlineMap = group.findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline"));
        assertEquals(View.VISIBLE, offlineMap.getVisibility());

        touch(offlineMap, MotionEvent.ACTION_UP);
        Intent intent = shadowOf(group).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), intent.getComponent().getClassName());
        // The offline map receives the group name as its title extra.
        assertEquals("Museums", intent.getStringExtra("title"));
    }

    @Test
    public void allPlacesRowOpensTheGridAndTheMapOfAllPlaces() throws Exception {
        click(list(tab(openSection(SECTION), "Places")), "All places");
        AllGroupActivity all = next(AllGroupActivity.class);
        assertTrue(texts(content(all)).containsAll(Arrays.asList("All places", "Art Museum", "Frauenkirche")));

        GoogleMap preview = map(all, "activity_group_mapcontainer");
        // All places has both places of SECTION, hence two markers.
        waitFor(() -> preview.getMarkers().size() == 2);
        preview.performMapClick(null);
        GoogleMap map = map(next(GroupMapActivity.class), "activity_groupmap_mapcontainer");
        waitFor(() -> map.getMarkers().size() == 2);
    }

    @Test
    public void favoritesRowOpensTheGridAndTheMapOfTheFavourites() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // The favourite flag is written to the database before the Favorites screen queries it.
        Place favourite = place("Frauenkirche");
        favourite.isFavorite = true;
        app().getDbHelper().getPlaceDao().update(favourite);

        click(list(tab(tabs, "Regions")), "Favorites");
        FavoritePlacesActivity favorites = next(FavoritePlacesActivity.class);
        List<String> texts = texts(content(favorites));
        // On failure the message shows every text found on the screen.
        assertTrue(texts.toString(), texts.contains("Frauenkirche") && !texts.contains("Art Museum"));

        GoogleMap preview = map(favorites, "activity_group_mapcontainer");
        waitFor(() -> preview.getMarkers().size() == 1);
        // A marker click on the preview opens the full map just as a map click does.
        preview.performMarkerClick(preview.getMarkers().get(0));
        GoogleMap map = map(next(GroupMapActivity.class), "activity_groupmap_mapcontainer");
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Frauenkirche", map.getMarkers().get(0).getTitle());
    }

    // ---- helpers ----

    static ListView list(Fragment fragment) {
        // Unlike the Activity overload, this one does not idle the looper.
        return (ListView) fragment.getView().findViewById(MainActivity.ResourceNamed("id/fragment_groups_listview"));
    }

    static ListView list(Activity activity) {
        // The looper is idled so that the activity's list has been filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.findViewById(MainActivity.ResourceNamed("id/fragment_groups_listview"));
    }

    /** Taps the row that shows the text. */
    static void click(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // Child indices are relative to the first visible row, so the adapter position is
                // offset by getFirstVisiblePosition.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // The error lists the visible rows' texts to show what was there instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    static View content(Activity activity) {
        // The looper is idled first so that the screen's content has been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.content);
    }

    static GoogleMap map(FragmentActivity activity, String containerId) {
        // The map fragment is looked up by the id of its container, and getMap returns its
        // GoogleMap.
        return ((SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(MainActivity.ResourceNamed("id/" + containerId))).getMap();
    }

    /** The invisible button over a state on the German map. */
    static View state(ViewGroup map, String name) {
        for (int i = 0; i < map.getChildCount(); i++) {
            // The buttons are told apart only by content description; null is returned until the
            // named one exists, which is what waitFor polls on.
            if (name.equals(map.getChildAt(i).getContentDescription())) {
                return map.getChildAt(i);
            }
        }
        return null;
    }

    static void touch(View view, int action) {
        // The event has down and event times of 0 and lands at point (1, 1) inside the view, with
        // no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    static Place place(String name) throws Exception {
        // Returns the first stored place with that exact name, or null if none exists.
        return app().getDbHelper().getPlaceDao().queryBuilder().where().eq("name", name).queryForFirst();
    }
}
