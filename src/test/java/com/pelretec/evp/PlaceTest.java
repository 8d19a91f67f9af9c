/*
 * Checks how a section's places appear in the All places grid, the Favorites tab and the place
 * screen, and which intents the screen's buttons and maps start. Most tests load SECTION through
 * openSection, sometimes after fix sets a location, and then tap a grid cell with openPlace to
 * reach ViewPlaceActivity. Views are found by resource name through MainActivity.ResourceNamed.
 * button and text look inside a row first, because rows reuse the same child ids. Favouriting
 * writes to the place table, and back replays pause and resume on the tabs before their contents
 * are checked.
 */
package com.pelretec.evp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.evp.activities.ViewPlaceImagesActivity;
import com.pelretec.evp.fragments.FavoritePlacesFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The All places and Favorites tabs and the place screen with its actions. */
public class PlaceTest extends AppTest {
    // Harbour Bath lies at the fix used below; Street Food Hall is nearer to it than River Cafe,
    // but is not free.
    static final String SECTION = "{'categories': [{'id': 1, 'map_marker': 'pin.png'}], 'places': ["
            + "{'id': 1, 'name': 'River Cafe', 'lat': 56.1572, 'lon': 10.2069, 'active': true, 'category': 1,"
            + " 'discount': '100%', 'notes': 'Cakes *baked* daily.', 'tlf': ' +45 11 11 11 11 ',"
            + " 'website': 'www.app.example/cafe', 'addressString': 'Aboulevarden 1', 'tags': 'coffee,cake',"
            + " 'hours': 'Mon-Sun 8-18', 'transport': 'Bus 1', 'share_link': 'http://app.example/p/1',"
            + " 'images': [{'id': 11, 'url': 'image/upload/v1/cafe.jpg'}, {'id': 12, 'url': 'image/upload/v1/cafe2.jpg'}]},"
            + "{'id': 2, 'name': 'Harbour Bath', 'lat': 56.1497, 'lon': 10.2226, 'active': true, 'category': 1,"
            + " 'discount': '100%', 'tags': '', 'hours': 'old hours', 'openingHours': '<b>Jun-Aug</b> 7-19',"
            + " 'website': 'https://app.example/bath', 'tlf': '+45 22 22 22 22'},"
            + "{'id': 3, 'name': 'Street Food Hall', 'lat': 56.1512, 'lon': 10.2041, 'active': true, 'category': 1,"
            + " 'discount': '', 'tags': 'food'}]}";

    @Test
    public void allPlacesTabListsNearestFirstWithDistancesAndOpensPlace() throws Exception {
        // The fix is Harbour Bath's own position, so that place sorts first.
        fix(56.1497, 10.2226);
        TabActivity tabs = openSection(SECTION);

        // Each cell lists its tags, then its name, then its distance. Street Food Hall is 1.1 km
        // away but weighs 2 × 1100 + 300 = 2500 m, more than River Cafe's 1200 m, so it comes
        // last.
        GridView grid = fragment(tabs, AllGroupPlacesFragment.class).getGridView();
        // A place that is not free weighs twice its distance plus 300 m.
        assertEquals(Arrays.asList("Harbour Bath", "10m", "coffee", "cake", "River Cafe", "1.2km", "food", "Street Food Hall", "1.1km"), texts(grid));

        // River Cafe is the second cell, so it is child 1 at position 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("River Cafe", next(ViewPlaceActivity.class).getActionBar().getTitle());
    }

    @Test
    public void allPlacesWithoutFixKeepNameOrderAndHideDistances() throws Exception {
        // With no fix, the cells keep name order and drop the distance text.
        TabActivity tabs = openSection(SECTION);

        assertEquals(Arrays.asList("Harbour Bath", "coffee", "cake", "River Cafe", "food", "Street Food Hall"),
                texts(fragment(tabs, AllGroupPlacesFragment.class).getGridView()));
    }

    @Test
    public void placeScreenShowsDetailsAndSmallMap() throws Exception {
        ViewPlaceActivity place = openPlace("River Cafe");

        // The "2" appears for River Cafe, which has two images, and is absent for Harbour Bath,
        // which has none. Tags are upper-cased and joined by " / ". The Markdown notes lose their
        // asterisks and keep two trailing newlines. The phone number keeps its padding.
        assertEquals(Arrays.asList("2", "River Cafe", "COFFEE / CAKE", "Favorite", "Share", "Cakes baked daily.\n\n",
                "Aboulevarden 1", "www.app.example/cafe", " +45 11 11 11 11 ", "Opening hours", "Mon-Sun 8-18",
                "Public transport", "Bus 1"), texts(place.findViewById(android.R.id.content)));
        // While online, the offline map view stays hidden and the online map fragment carries a
        // marker titled with the place's name.
        assertEquals(View.GONE, view(place, "activity_place_map_view_offline").getVisibility());
        assertEquals("River Cafe", onlineMap(place).getMap().getMarkers().get(0).getTitle());
    }

    @Test
    public void placeScreenHidesEmptyRowsAndPrefersOpeningHours() throws Exception {
        ViewPlaceActivity place = openPlace("Harbour Bath");

        // Harbour Bath has no images, tags, notes, address or transport, so those rows vanish. Its
        // openingHours HTML is shown without the tags and takes the place of the hours field.
        assertEquals(Arrays.asList("Harbour Bath", "Favorite", "Share", "https://app.example/bath", "+45 22 22 22 22",
                "Opening hours", "Jun-Aug 7-19"), texts(place.findViewById(android.R.id.content)));
    }

    @Test
    public void mainImageOpensThePlacesPhotos() throws Exception {
        ViewPlaceActivity place = openPlace("River Cafe");

        // The main image opens a pager with one page per place image, two here.
        view(place, "place_imageview").performClick();
        ViewPlaceImagesActivity images = next(ViewPlaceImagesActivity.class);
        assertEquals("River Cafe", images.getActionBar().getTitle());
        assertEquals(2, ((ViewPager) view(images, "slider")).getAdapter().getCount());
    }

    @Test
    public void shareSendsNameAndLinkThroughChooser() throws Exception {
        ViewPlaceActivity place = openPlace("River Cafe");

        // The right action button is Share. It wraps an ACTION_SEND of the name, a space and
        // share_link in a chooser.
        button(place, "place_action_button_right", "centered_button").performClick();
        Intent chooser = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("River Cafe http://app.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void phoneWebsiteAndAddressRowsOpenDialerBrowserAndMaps() throws Exception {
        // Dialing is offered only when the device reports telephony.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ViewPlaceActivity place = openPlace("River Cafe");

        button(place, "activity_place_item_phone", "item_button").performClick();
        Intent dial = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The padded " +45 11 11 11 11 " becomes "tel:+45 11 11 11 11", trimmed at both ends.
        assertEquals("tel:+45 11 11 11 11", dial.getDataString());

        button(place, "activity_place_item_website", "item_button").performClick();
        assertEquals("http://www.app.example/cafe", shadowOf(place).getNextStartedActivity().getDataString());

        button(place, "activity_place_item_address", "item_button").performClick();
        Intent geo = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The address row opens a geo URI built from the coordinates with six decimals and the
        // name in brackets.
        assertEquals("geo:0,0?q=56.157200,10.206900(River Cafe)", geo.getDataString());

        // Tapping the small online map sends the same geo URI.
        onlineMap(place).getMap().performMapClick(new LatLng(56.1572, 10.2069));
        assertEquals(geo.getDataString(), shadowOf(place).getNextStartedActivity().getDataString());
    }

    @Test
    public void phoneDoesNothingWithoutTelephonyAndHttpsWebsiteIsKept() throws Exception {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        ViewPlaceActivity place = openPlace("Harbour Bath");

        button(place, "activity_place_item_phone", "item_button").performClick();
        // Without telephony, the phone row starts nothing.
        assertNull(shadowOf(place).getNextStartedActivity());

        button(place, "activity_place_item_website", "item_button").performClick();
        assertEquals("https://app.example/bath", shadowOf(place).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlinePlaceShowsMapboxMapWhoseTapOpensOfflineMap() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // The section is loaded while online, and only then is the network cut, so the place
        // screen is opened offline.
        offline();
        ViewPlaceActivity place = openPlace(tabs, "River Cafe");

        final MapView map = (MapView) view(place, "activity_place_map_view_offline");
        assertEquals(View.GONE, view(place, "activity_place_map_view_online").getVisibility());
        // The offline map loads in the background; the wait ends once an overlay holds the place's
        // one marker.
        waitFor(() -> !map.getItemizedOverlays().isEmpty() && map.getItemizedOverlays().get(0).size() == 1);
        // The map centres on River Cafe's latitude.
        assertEquals(56.1572, map.getCenter().getLatitude(), 0.0001);

        // Lifting a touch on the small map opens the full offline map for place id 1, titled with
        // the place's name in a custom action bar view.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        OfflineMapActivity offline = next(OfflineMapActivity.class);
        assertEquals(1, offline.getIntent().getIntExtra("placeId", 0));
        assertEquals("River Cafe", ((TextView) offline.getActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void favouriteToggleFillsAndEmptiesFavoritesTab() throws Exception {
        TabActivity tabs = openSection(SECTION);
        // With no favourites, the tab shows only its empty message and hint.
        assertEquals(Arrays.asList("No favorites yet", "Tap Favorite on a place to keep it here."),
                texts(fragment(tabs, FavoritePlacesFragment.class).getView()));

        ViewPlaceActivity place = openPlace(tabs, "River Cafe");
        View favorite = button(place, "place_action_button_left", "centered_button");
        favorite.performClick();
        assertEquals("Favorited", text(place, "place_action_button_left", "centered_button_text_view"));
        // The toggle changes both the button text and the stored isFavorite flag.
        assertTrue(app().getDbHelper().getPlaceDao().queryForEq("name", "River Cafe").get(0).isFavorite);

        // Once the tabs are resumed, the Favorites tab lists River Cafe with its tags.
        back(tabs);
        assertEquals(Arrays.asList("coffee", "cake", "River Cafe"),
                texts(fragment(tabs, FavoritePlacesFragment.class).getView()));
        GridView all = fragment(tabs, AllGroupPlacesFragment.class).getGridView();
        // Child 1 is River Cafe's cell, which now carries the favourite label drawable.
        ImageView label = (ImageView) all.getChildAt(1).findViewById(MainActivity.ResourceNamed("id/staggeredgriditem_place_isfavoriteimage"));
        assertEquals(MainActivity.ResourceNamed("drawable/favorite_label"), shadowOf(label.getDrawable()).getCreatedFromResId());
        // The cell, reused for a place that is no favourite, loses the label.
        View reused = all.getAdapter().getView(0, all.getChildAt(1), all);
        assertNull(((ImageView) reused.findViewById(MainActivity.ResourceNamed("id/staggeredgriditem_place_isfavoriteimage"))).getDrawable());

        // A second click undoes both the text and the stored flag, and the tab is empty again
        // after back.
        favorite.performClick();
        assertEquals("Favorite", text(place, "place_action_button_left", "centered_button_text_view"));
        assertFalse(app().getDbHelper().getPlaceDao().queryForEq("name", "River Cafe").get(0).isFavorite);
        back(tabs);
        assertEquals(Arrays.asList("No favorites yet", "Tap Favorite on a place to keep it here."),
                texts(fragment(tabs, FavoritePlacesFragment.class).getView()));
    }

    /**
     * Loads SECTION into a fresh tab screen first.
     */
    private ViewPlaceActivity openPlace(String name) throws Exception {
        return openPlace(openSection(SECTION), name);
    }

    /** Taps the place's cell in the All places tab. */
    private static ViewPlaceActivity openPlace(TabActivity tabs, String name) throws Exception {
        GridView grid = fragment(tabs, AllGroupPlacesFragment.class).getGridView();
        // Only cells already laid out are searched. The child index is passed as the adapter
        // position; the two match while the grid is unscrolled.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return next(ViewPlaceActivity.class);
            }
        }
        // On failure, the message lists every text in the grid to show what was there.
        throw new AssertionError(name + " not in " + texts(grid));
    }

    /** The user comes back to the tabs from a screen opened over them. */
    private static void back(TabActivity tabs) {
        // Pausing and resuming the tabs reruns their resume work, and idling the main looper then
        // runs whatever that work posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T fragment(TabActivity tabs, Class<T> type) {
        // Returns the first attached fragment of the given type; if no fragment of that type has
        // been created, the test fails.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static SupportMapFragment onlineMap(ViewPlaceActivity place) {
        // The online map is a fragment, so it is found through the fragment manager rather than
        // findViewById.
        return (SupportMapFragment) place.getSupportFragmentManager()
                .findFragmentById(MainActivity.ResourceNamed("id/activity_place_map_view_online"));
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(MainActivity.ResourceNamed("id/" + id));
    }

    private static View button(Activity activity, String row, String id) {
        // Rows share inner ids such as item_button and centered_button, so the id is looked up
        // inside the named row.
        return view(activity, row).findViewById(MainActivity.ResourceNamed("id/" + id));
    }

    private static String text(Activity activity, String row, String id) {
        return ((TextView) button(activity, row, id)).getText().toString();
    }
}
