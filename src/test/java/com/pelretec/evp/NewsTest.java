/*
 * Drives a section's news tab. Each test writes the posts JSON that the app fetches for
 * news/1.json, opens the tabs with openNews and waits on the pull-to-refresh list. It then pulls
 * again or opens a post screen. Post ages come from ago, so the "3h" and "2d" labels hold whenever
 * the tests run. The list adapter counts one item more than there are posts, which is why the
 * waits look for 2 or 3.
 */
package com.pelretec.evp;

import android.app.ActionBar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelretec.evp.activities.NewsPostActivity;
import com.pelretec.evp.activities.TabActivity;

import org.junit.Test;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTest {
    /**
     * Two posts. Market moves is 50 hours old, with an empty intro and no images. Harbour Bath
     * opens is 3 hours old, with an intro, one image and a Markdown body using bold and a link.
     */
    static final String NEWS = "{'news': ["
            + "{'id': 1, 'name': 'Market moves', 'intro': '', 'body': 'Old news.', 'publish_time': '" + ago(50) + "'},"
            + "{'id': 2, 'name': 'Harbour Bath opens', 'intro': 'The pools open on 1 June.',"
            + " 'body': 'The **Harbour Bath** opens. [Prices](http://bath.example/prices)', 'publish_time': '" + ago(3) + "',"
            + " 'images': [{'id': 5, 'url': 'image/upload/v1/bath.jpg'}]}]}";

    /**
     * An ISO-8601 UTC time the given number of hours before now, cut to whole seconds so no
     * fraction appears in the string.
     */
    static String ago(int hours) {
        return Instant.now().minus(hours, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The section's tabs with the news tab selected. */
    PullToRefreshListView openNews() throws Exception {
        TabActivity tabs = openSection("{}");
        tab(tabs, "News");
        // The list view exists only once the news fragment has been inflated after the tab switch,
        // so the lookup is polled before the view is cast.
        waitFor(() -> tabs.findViewById(MainActivity.ResourceNamed("id/fragment_news_listview")) != null);
        return (PullToRefreshListView) tabs.findViewById(MainActivity.ResourceNamed("id/fragment_news_listview"));
    }

    @Test
    public void pullingShowsTheSectionsPostsNewestFirst() throws Exception {
        // Selecting the tab fetches the one post the server has then; a pull fetches the new one.
        write("news/1.json", "{'news': [{'id': 1, 'name': 'Market moves', 'intro': '', 'body': 'Old news.', 'publish_time': '" + ago(50) + "'}]}");
        PullToRefreshListView news = openNews();
        ListView list = news.getRefreshableView();
        // One post plus the extra adapter item.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Overwriting the file makes the next pull return both posts.
        write("news/1.json", NEWS);
        news.setRefreshing(true);
        waitFor(() -> !news.isRefreshing());
        // Lays out the child rows so texts and getChildAt can see them. Child 0 is not a post, so
        // the posts start at child 1.
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Harbour Bath opens", "3h", "Market moves", "2d"), texts(list));
        // Only the post with images shows the row's image view; the post without images hides it
        // entirely.
        int image = MainActivity.ResourceNamed("id/listitem_news_image");
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(image).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(image).getVisibility());
    }

    @Test
    public void reselectingTheTabFetchesAndAFailedPullOnlyStopsTheSpinner() throws Exception {
        write("news/1.json", NEWS);
        PullToRefreshListView news = openNews();
        ListView list = news.getRefreshableView();
        ActionBar actionBar = ((TabActivity) news.getContext()).getActionBar();
        // Reselecting the tab that is already selected also starts a fetch.
        actionBar.selectTab(actionBar.getSelectedTab());
        waitFor(() -> list.getAdapter().getCount() == 3);

        // With the file gone the pull fails. The spinner must still stop, and the posts from
        // before stay listed.
        new File(folder.getRoot(), "news/1.json").delete();
        news.setRefreshing(true);
        waitFor(() -> !news.isRefreshing());
        shadowOf(list).populateItems();
        assertEquals(Arrays.asList("Harbour Bath opens", "3h", "Market moves", "2d"), texts(list));
    }

    @Test
    public void aPostShowsTitleIntroTimeMarkdownBodyWithLinksAndImage() throws Exception {
        write("news/1.json", NEWS);
        PullToRefreshListView news = openNews();
        ListView list = news.getRefreshableView();
        // The fetch that selecting the tab starts ends first, so it cannot end the pull's spinner.
        waitFor(() -> list.getAdapter().getCount() == 3);
        news.setRefreshing(true);
        waitFor(() -> !news.isRefreshing());
        shadowOf(list).populateItems();

        // Child 1 at position 1 is the newest post.
        list.performItemClick(list.getChildAt(1), 1, 1);
        NewsPostActivity post = next(NewsPostActivity.class);
        assertEquals("Harbour Bath opens", post.getActionBar().getTitle());
        // The post screen shows the title, the intro and the age with "ago" appended, unlike the
        // list's bare "3h".
        assertEquals(Arrays.asList("Harbour Bath opens", "The pools open on 1 June.", "3h ago"),
                texts(post.findViewById(android.R.id.content)).subList(0, 3));
        TextView body = post.findViewById(MainActivity.ResourceNamed("id/news_body"));
        // The Markdown is rendered: the bold markers and the link target vanish from the text,
        // leaving only the link's label.
        assertEquals("The Harbour Bath opens. Prices", body.getText().toString().trim());
        ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].onClick(body);
        assertEquals("http://bath.example/prices", shadowOf(post).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, post.findViewById(MainActivity.ResourceNamed("id/news_image")).getVisibility());

        // No intro and no images: both views are hidden.
        list.performItemClick(list.getChildAt(2), 2, 2);
        NewsPostActivity old = next(NewsPostActivity.class);
        assertEquals(Arrays.asList("Market moves", "2d ago"), texts(old.findViewById(android.R.id.content)).subList(0, 2));
        // isShown also checks the parent views, so a view hidden through its parent passes as
        // well.
        assertFalse(old.findViewById(MainActivity.ResourceNamed("id/news_image")).isShown());
    }
}
