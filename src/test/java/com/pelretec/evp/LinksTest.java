/*
 * Robolectric tests for the More tab and the links page (About) tab. They check the rows each list
 * builds, its header or background image, and the ACTION_VIEW intent that a row, the header or the
 * powered-by button starts. rows renders every adapter position, not only visible children. opened
 * takes the next started activity from the TabActivity shadow, so each check sees only the intent
 * of the click just before it. One test puts block settings into the configuration singleton by
 * reflection and switches to touch mode before it opens the section.
 */
package com.pelretec.evp;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.fragments.MoreFragment;
import com.pelretec.panda.InfoActionItem;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.blockSettings.PandaBlockSettings;
import com.pelretec.panda.blockSettings.PandaMoreBlockSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.pelretec.evp.MainActivity.ResourceNamed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The More tab and the links page tab. */
public class LinksTest extends AppTest {

    @Test
    public void moreTabShowsLinksPoweredByCreditsAndHeaderAndOpensThem() throws Exception {
        // The rows expected here come from the app's configuration, since the section JSON is
        // empty.
        TabActivity tabs = openSection("{}");
        ListView list = list(tab(tabs, "More"));
        // Row 0 is the header image.
        assertEquals(Arrays.asList("", "About this guide", "Tourist information", "Powered by", "Image credits",
                "Photos: Example Photo Club"), rows(list));
        ImageView header = (ImageView) list.findViewById(ResourceNamed("id/listview_header_more_imageview"));
        assertNotNull(header.getDrawable());

        header.performClick();
        assertEquals("http://www.app.example", opened(tabs));
        // performItemClick is given a null view, with each row's position used as its id.
        list.performItemClick(null, 1, 1);
        assertEquals("http://www.app.example/about", opened(tabs));
        // Position 2 opens the https address, unlike the rows around it.
        list.performItemClick(null, 2, 2);
        assertEquals("https://www.app.example/info", opened(tabs));
        // Position 4 is the Image credits heading, so the credit itself is at position 5.
        list.performItemClick(null, 5, 5);
        assertEquals("http://www.app.example/credits", opened(tabs));
        // The powered-by row opens the business page through its button only.
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(tabs).getNextStartedActivity());
        list.getAdapter().getView(3, null, list).findViewById(ResourceNamed("id/listview_footer_poweredby_button")).performClick();
        assertEquals("http://www.example.com", opened(tabs));
    }

    @Test
    public void moreWithoutHeaderImageOrCreditsShowsNeither() throws Exception {
        // A bare FragmentActivity hosts the fragment, so no section or tab is involved.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        MoreFragment more = new MoreFragment();
        // The welcome module's settings name links only.
        more.moduleId = "welcome";
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commit();
        // Running the pending transactions creates the fragment's view before the list is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = list(more);
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals(Arrays.asList("Explore the cities", "About this guide", "Powered by", ""), rows(list));
    }

    @Test
    public void linksPageTabShowsTheSectionsLinksAndCreditsOverItsBackground() throws Exception {
        // Module '3' has a background image, two links whose order values reverse their listed
        // order, and two credits, one of them with an empty url.
        TabActivity tabs = openSection("{'modules': [{'id': 12, 'module': '3', 'background_image': 'background_aboutimg',"
                + " 'links': [{'id': 1, 'name': 'Visitor centre', 'url': 'www.app.example/aarhus', 'order': 2},"
                + " {'id': 2, 'name': 'Harbour tours', 'url': 'http://www.app.example/tours', 'order': 1}],"
                + " 'image_credits': [{'id': 1, 'name': 'Photos: Zealand Club', 'url': 'www.app.example/z'},"
                + " {'id': 2, 'name': 'Photos: Aarhus Club', 'url': ''}]}]}");
        View page = tab(tabs, "About").getView();
        ListView list = (ListView) page.findViewById(ResourceNamed("id/about_list_view"));
        // Row 0 is the spacer header.
        assertEquals(Arrays.asList("", "Harbour tours", "Visitor centre", "Powered by", "Image credits",
                "Photos: Aarhus Club", "Photos: Zealand Club"), rows(list));
        assertNotNull(((ImageView) page.findViewById(ResourceNamed("id/about_list_background"))).getDrawable());

        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        assertEquals("http://www.app.example/aarhus", opened(tabs));
        list.performItemClick(null, 6, list.getAdapter().getItemId(6));
        assertEquals("http://www.app.example/z", opened(tabs));
        // A credit without a link opens nothing; powered-by opens the business page.
        list.performItemClick(null, 5, list.getAdapter().getItemId(5));
        assertNull(shadowOf(tabs).getNextStartedActivity());
        list.getAdapter().getView(3, null, list).findViewById(ResourceNamed("id/listview_footer_poweredby_button")).performClick();
        assertEquals("http://www.example.com", opened(tabs));
    }

    @Test
    public void aLinksPageFromSettingsKeepsHighlightingToItsRowAndItsFooterRowOpensNothing() throws Exception {
        // The About tab gets settings: every third link is highlighted.
        PandaMoreBlockSettings settings = new PandaMoreBlockSettings();
        // There are 21 links, and those with an index divisible by three are highlighted, which
        // gives 0, 3, … 18, seven in all.
        for (int i = 0; i < 21; i++) {
            InfoActionItem item = new InfoActionItem();
            item.title = "Link " + i;
            item.link = "www.app.example/" + i;
            item.highlight = i % 3 == 0;
            settings.infoActionItems().add(item);
        }
        PandaConfiguration.ModuleConfiguration modules = PandaConfiguration.getInstance(app()).moduleConfiguration;
        Field field = PandaConfiguration.ModuleConfiguration.class.getDeclaredField("settings");
        field.setAccessible(true);
        ((Map<String, PandaBlockSettings>) field.get(modules)).put("3", settings);
        // The list lays out from its top, as on a touch screen.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        TabActivity tabs = openSection("{}");
        ListView list = (ListView) tab(tabs, "About").getView().findViewById(ResourceNamed("id/about_list_view"));

        // Scrolled to the end, the rows reused from the top show only their own link's style.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        int plain = app().getResources().getColor(ResourceNamed("color/links_page_link_text"));
        int white = app().getResources().getColor(ResourceNamed("color/white"));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(ResourceNamed("id/about_listitem_textview"));
            // Rows without the link text view, such as the header and the footer, are skipped.
            if (text != null) {
                // substring(5) drops "Link " and leaves the index. For example, "Link 12" gives
                // 12, and 12 % 3 == 0, so that row expects white.
                boolean highlighted = Integer.parseInt(text.getText().toString().substring(5)) % 3 == 0;
                assertEquals(text.getText().toString(), highlighted ? white : plain, text.getCurrentTextColor());
            }
        }

        // The powered-by footer is a row of the list, but no link.
        int footer = list.getCount() - 1;
        // The footer is the last adapter position and the last child once the list is scrolled to
        // the end.
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), footer, list.getAdapter().getItemId(footer));
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    /** The fragment's own view, the list, inside the wrapper the support library puts around it. */
    private static ListView list(Fragment more) {
        // The support library's wrapper holds the fragment's own view as its first child.
        return (ListView) ((ViewGroup) more.getView()).getChildAt(0);
    }

    /** The text of each of the list's rows, from its adapter. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row's texts are joined with spaces, so a row with no text gives "".
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private static String opened(TabActivity tabs) {
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        // Every link opens as an ACTION_VIEW intent whose data string is the address.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
