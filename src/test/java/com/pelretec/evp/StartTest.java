package com.pelretec.evp;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelretec.evp.activities.HomeScreenActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.thirdparty.headerlistview.HeaderListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    static final String SECTIONS = "{'sections': [{'id': 7, 'name': 'Odense', 'lat': 55.4, 'lon': 10.4, 'image': 'odense.jpg'},"
            + " {'id': 5, 'name': 'Aarhus', 'lat': 56.2, 'lon': 10.2, 'image': 'aarhus.jpg'}]}";
    static final String SECTION = "{'places': [{'id': 1, 'name': 'Harbour Bath', 'lat': 56.15, 'lon': 10.22, 'active': true}]}";

    @Test
    public void startReachesHomeScreenAndSectionTabs() throws Exception {
        write("sections.json", SECTIONS);
        write("sections/5.json", SECTION);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        HomeScreenActivity home = next(HomeScreenActivity.class);
        ListView list = ((HeaderListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getListView();
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.Arrays.asList("Aarhus", "Odense")));

        // Row 0 is the quiz, 1 the sections' header, then the sections by name.
        list.performItemClick(list.getChildAt(2), 2, 2);
        TabActivity tabs = next(TabActivity.class);
        assertEquals(5, PandaDbHelper.sectionId);
        assertEquals(4, tabs.getActionBar().getTabCount());
        assertEquals("All places", tabs.getActionBar().getTitle());
        assertTrue(!main.isFinishing());
    }
}
