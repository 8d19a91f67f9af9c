/*
 * Robolectric tests for a section's photos tab. JSON pages written under instagram/tags/ feed its
 * fetches, and the tests check the grid, its paging, pull-to-refresh, the note, the no-content
 * image, the no-internet banner and the photo screen. openPhotos stores the TabActivity in the
 * tabs field, which view then searches, so openPhotos must run before view.
 */
package com.pelretec.evp;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.pelretec.evp.activities.TabActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InstagramTest extends AppTest {
    /**
     * The module names the hashtag whose photos are fetched and a note shown above the grid.
     */
    static final String MODULE = "{'instagram_modules': [{'id': 1, 'module': 'photos', 'hashtag': 'aarhus', 'note': 'Tag #aarhus'}]}";

    /**
     * created_time is in seconds, set two hours before now minus the id. A larger id is therefore
     * older: photo 1 sorts before photo 2 and shows as 2h.
     */
    static String photo(int id, String user, String caption) {
        return "{'id': '" + id + "', 'created_time': '" + (System.currentTimeMillis() / 1000 - 7200 - id) + "',"
                + " 'user': {'username': '" + user + "'}, 'caption': {'text': '" + caption + "'},"
                + " 'images': {'thumbnail': {'url': 'http://127.0.0.1:1/" + id + "t.jpg'},"
                + " 'standard_resolution': {'url': 'http://127.0.0.1:1/" + id + ".jpg'}}}";
    }

    TabActivity tabs;

    /** The section's tabs with the photos tab selected, which starts the first fetch. */
    PullToRefreshGridView openPhotos(String sectionJson) throws Exception {
        tabs = openSection(sectionJson);
        tab(tabs, "Photos");
        waitFor(() -> view("fragment_instagram_ptrgridview") != null);
        return (PullToRefreshGridView) view("fragment_instagram_ptrgridview");
    }

    View view(String id) {
        return tabs.findViewById(MainActivity.ResourceNamed("id/" + id));
    }

    @Test
    public void theGridShowsTheHashtagsPhotosPageByPageAndPullingRefreshes() throws Exception {
        // The first page names a next page p2, stored at aarhus/p2.json, which has no pagination
        // of its own. Together the two pages give three photos.
        write("instagram/tags/aarhus.json", "{'data': [" + photo(3, "a", "x") + ", " + photo(2, "b", "y")
                + "], 'pagination': {'next_max_tag_id': 'p2'}}");
        write("instagram/tags/aarhus/p2.json", "{'data': [" + photo(1, "c", "z") + "]}");
        PullToRefreshGridView photos = openPhotos(MODULE);
        GridView grid = photos.getRefreshableView();
        // The first page fills the grid, and its end in view loads the next page.
        waitFor(() -> grid.getCount() == 3);
        assertEquals(Arrays.asList("Tag #aarhus"), texts(view("fragment_instagram_note_textview")));
        assertFalse(view("fragment_instagram_nocontent_imageview").isShown());

        write("instagram/tags/aarhus.json", "{'data': [" + photo(4, "d", "w") + "]}");
        // The adapter's current cursor is kept so the test can check later that the refresh closed
        // it.
        Cursor before = ((CursorAdapter) grid.getAdapter()).getCursor();
        photos.setRefreshing(true);
        waitFor(() -> grid.getCount() == 4);
        // The refreshed photo is stored beside the three earlier ones, giving four rows in the
        // database.
        assertEquals(4, app().getDbHelper().getInstagramImageDao().countOf());
        // The refresh closes the cursor it replaces.
        assertTrue(before.isClosed());
    }

    @Test
    public void aFailedFetchShowsTheNoInternetBannerAndAnEmptyGridTheNoContentImage() throws Exception {
        // No page is written for the hashtag, so the fetch fails; the module also has no note.
        PullToRefreshGridView grid = openPhotos("{'instagram_modules': [{'id': 1, 'module': 'photos', 'hashtag': 'aarhus'}]}");
        waitFor(() -> view("fragment_instagram_nocontent_imageview").isShown());
        assertFalse(view("fragment_instagram_note_textview").isShown());

        // The banner slides in and out within one idle: note whether a frame showed it.
        View banner = view("fragment_instagram_nointernet_layout");
        List<String> shown = new ArrayList<String>();
        // The listener records the banner's texts on each frame and returns true so drawing goes
        // on.
        banner.getViewTreeObserver().addOnPreDrawListener(() -> shown.addAll(texts(banner)) || true);
        grid.setRefreshing(true);
        waitFor(() -> !grid.isRefreshing());
        assertEquals("No internet connection", shown.get(0));
        assertFalse(banner.isShown());
    }

    @Test
    public void aPhotoOpensWithItsImageAndText() throws Exception {
        write("instagram/tags/aarhus.json", "{'data': [" + photo(2, "citywalker", "Old town") + ", "
                + photo(1, "harbourlife", "Morning swim") + "]}");
        GridView grid = openPhotos(MODULE).getRefreshableView();
        waitFor(() -> grid.getChildCount() == 2);
        // Newest first
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        InstagramItemActivity item = next(InstagramItemActivity.class);
        // The screen shows the user, the photo's age and its caption.
        assertEquals(Arrays.asList("harbourlife", "2h", "Morning swim"), texts(item.findViewById(android.R.id.content)));
    }
}
