/*
 * Robolectric tests that drive the app from MainActivity's start through the welcome page, the
 * instruction screen, the home screen's list and map, and a section's tabs, asserting on the
 * texts, intents, results and state each screen leaves behind. Most tests first place section data
 * with write, then call start or build an activity directly, and read results through the AppTest
 * helpers next, texts, sectionList and waitFor. The tests touch shared state that outlives one
 * screen: the PandaConfiguration instance, the database helper and the static
 * PandaDbHelper.sectionId, so tests that depend on them set them explicitly.
 */
package com.pelretec.evp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pelretec.evp.activities.GameActivity;
import com.pelretec.evp.activities.HomeScreenActivity;
import com.pelretec.evp.activities.HomeScreenMapActivity;
import com.pelretec.evp.activities.LinksPageActivity;
import com.pelretec.evp.activities.SingleScreenInstructionActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.HomeScreenModel;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaScreenModel;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static com.pelretec.evp.MainActivity.ResourceNamed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the welcome page, the instruction screen, the home screen and a section's tabs. */
public class StartTest extends AppTest {
    /**
     * Two sections in file order, Odense (id 7) then Aarhus (id 5); their coordinates feed the
     * distance test, and their ids match the per-section files written as sections/7.json and
     * sections/5.json.
     */
    static final String SECTIONS = "{'sections': [{'id': 7, 'name': 'Odense', 'lat': 55.4, 'lon': 10.4, 'image': 'odense.jpg'},"
            + " {'id': 5, 'name': 'Aarhus', 'lat': 56.2, 'lon': 10.2, 'image': 'aarhus.jpg'}]}";

    @Test
    public void startOpensWelcomeHomeScreenAndInstruction() throws Exception {
        write("sections.json", SECTIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(LinksPageActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("welcome", welcome.getStringExtra("moduleId"));
        // Returning RESULT_OK from the welcome page is what lets MainActivity go on to open the
        // home and instruction screens.
        shadowOf(main).receiveResult(welcome, Activity.RESULT_OK, null);

        // The instruction screen was started after the home screen, so next hands it out first.
        SingleScreenInstructionActivity instruction = next(SingleScreenInstructionActivity.class);
        HomeScreenActivity home = next(HomeScreenActivity.class);
        assertTrue(texts(sectionList(home)).containsAll(Arrays.asList("Which city are you?", "PLAY", "Cities")));
        assertEquals(Arrays.asList("Aarhus", "Odense"), sectionNames(home));
        assertEquals(Arrays.asList("Find your way", "Pick a city, then browse its places in the tabs at the top.", "Got it"),
                texts(instruction.findViewById(android.R.id.content)));
        instruction.findViewById(ResourceNamed("id/okButton")).performClick();
        assertTrue(instruction.isFinishing());

        // Back from the home screen comes to MainActivity, which closes.
        assertFalse(main.isFinishing());
        // Pausing, stopping and restarting MainActivity mimics coming back to it from the home
        // screen, which must make it finish.
        controller.pause().stop().restart();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startWithServerDownShowsWhatTheDatabaseHolds() throws Exception {
        TTSection section = new TTSection();
        section.id = 3;
        section.name = "Vejle";
        section.imageUrl = "vejle.jpg";
        // The section goes straight into the database before the server is stopped, so start can
        // only list what the database already holds.
        app().getDbHelper().getSectionDao().create(section);
        server.stop(0);
        assertEquals(Arrays.asList("Vejle"), sectionNames(start()));
    }

    @Test
    public void welcomeLinksCloseThePageOrOpenTheBrowser() throws Exception {
        LinksPageActivity welcome = Robolectric.buildActivity(LinksPageActivity.class,
                new Intent().putExtra("moduleId", "welcome")).setup().visible().get();
        ListView links = (ListView) welcome.findViewById(ResourceNamed("id/about_list_view"));
        assertTrue(texts(links).containsAll(Arrays.asList("Explore the cities", "About this guide")));

        // Position 2 must start a browser intent carrying the about URL while the page stays open;
        // position 1 then closes the page.
        links.performItemClick(null, 2, 1);
        assertEquals("http://www.app.example/about", shadowOf(welcome).getNextStartedActivity().getDataString());
        links.performItemClick(null, 1, 0);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        // The default of true makes the assertion fail if the extra is missing, so the result must
        // carry welcomeOpened set explicitly to false.
        assertFalse(shadowOf(welcome).getResultIntent().getBooleanExtra("welcomeOpened", true));
    }

    @Test
    public void sectionsSortByDistanceOnceAFixAndAnUpdateCome() throws Exception {
        write("sections.json", SECTIONS);
        start();
        HomeScreenModel model = new HomeScreenModel();
        model.sectionSortMode = "user_location";
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent().putExtra("homeScreenModel", model)).setup().visible();
        HomeScreenActivity home = controller.get();
        // At (56.15, 10.2) Aarhus (56.2, 10.2) is 0.05 degrees of latitude away, while Odense
        // (55.4, 10.4) is about 0.75 away, so a distance sort puts Aarhus first.
        fix(56.15, 10.2);
        // Idling the main looper runs the queued tasks so that the fix is delivered before the
        // list is checked.
        shadowOf(getMainLooper()).idle();
        // The fix sorts nothing until a database update rereads the sections.
        assertEquals(Arrays.asList("Odense", "Aarhus"), sectionNames(home));
        // Leaving the screen and coming back keeps the location on.
        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        // The update event makes the home screen reread its sections, and the following idle lets
        // that reread run before the order is asserted.
        app().getDbEventBus().post(new DatabaseContentUpdatedEvent());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Aarhus", "Odense"), sectionNames(home));
    }

    @Test
    public void sectionsWithoutASortModeKeepTheQueryOrder() throws Exception {
        write("sections.json", SECTIONS);
        // The shared configuration is changed before start, so the home screen built afterwards
        // reads the null mode and keeps the file order Odense, Aarhus.
        PandaConfiguration.getInstance(app()).homeScreenModel().sectionSortMode = null;
        assertEquals(Arrays.asList("Odense", "Aarhus"), sectionNames(start()));
    }

    @Test
    public void quizRowOpensTheGame() throws Exception {
        write("sections.json", SECTIONS);
        HomeScreenActivity home = start();
        ListView list = sectionList(home);
        // A tap on the row beside its button opens no section.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(ShadowDialog.getLatestDialog());
        list.getChildAt(0).findViewById(ResourceNamed("id/mainButton")).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anActivityRowWithAButtonShowsItInAViewThatARowWithoutOneHid() throws Exception {
        write("sections.json", SECTIONS);
        com.pelretec.panda.HSActivityModel plainRow = new com.pelretec.panda.HSActivityModel();
        plainRow.backgroundImageUrl = "background_aboutimg.png";
        // Adding a row without a button to the shared home screen configuration gives the adapter
        // a row whose mainButton it hides.
        PandaConfiguration.getInstance(app()).homeScreenModel().hsActivities.add(plainRow);
        ListView list = sectionList(start());
        View plain = list.getAdapter().getView(1, null, list);
        assertEquals(View.INVISIBLE, plain.findViewById(ResourceNamed("id/mainButton")).getVisibility());
        // Passing the row that hid its button as the recycled view for position 0 checks that the
        // adapter shows the quiz row's texts, PLAY included, in a view it had earlier set up
        // differently.
        assertEquals(Arrays.asList("Which city are you?", "Take the quiz", "PLAY"), texts(list.getAdapter().getView(0, plain, list)));
    }

    @Test
    public void mapWithoutSectionsShowsNoPins() throws Exception {
        // An empty section array still gives the list its activity rows, so row 1 and its map
        // button are still there.
        write("sections.json", "{'sections': []}");
        HomeScreenActivity home = start();
        sectionList(home).getChildAt(1).findViewById(ResourceNamed("id/mapButton")).performClick();
        GoogleMap map = map(next(HomeScreenMapActivity.class));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void sectionTapSyncsAndOpensItsTabsOrStaysOnAFailedSync() throws Exception {
        write("sections.json", SECTIONS);
        HomeScreenActivity home = start();
        // Resetting the static id to 0 makes it visible whether the failed sync changed it.
        PandaDbHelper.sectionId = 0;
        ListView list = sectionList(home);
        // Aarhus (5) has no content on the server: the sync fails.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The sync shows a dialog; waiting until it is no longer showing means the sync has ended
        // before the assertions run.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, PandaDbHelper.sectionId);

        // With a content file now present for id 5, the second tap syncs successfully, opens the
        // tabs and records 5 as the current section.
        write("sections/5.json", "{}");
        list.performItemClick(list.getChildAt(2), 2, 2);
        TabActivity tabs = next(TabActivity.class);
        assertTrue(tabs.getIntent().getBooleanExtra("multipleSectionBundle", false));
        assertEquals(5, PandaDbHelper.sectionId);
    }

    @Test
    public void mapShowsAPinPerSectionAndOpensOne() throws Exception {
        write("sections.json", SECTIONS);
        write("sections/7.json", "{}");
        HomeScreenActivity home = start();
        sectionList(home).getChildAt(1).findViewById(ResourceNamed("id/mapButton")).performClick();
        HomeScreenMapActivity mapScreen = next(HomeScreenMapActivity.class);
        GoogleMap map = map(mapScreen);
        assertEquals(2, map.getMarkers().size());

        // The markers come in no fixed order, so the Odense pin is picked by its title.
        Marker odense = map.getMarkers().get(0).getTitle().equals("Odense") ? map.getMarkers().get(0) : map.getMarkers().get(1);
        // Tapping Odense's info window opens section 7, whose content file was written above.
        map.performInfoWindowClick(odense);
        next(TabActivity.class);
        assertEquals(7, PandaDbHelper.sectionId);

        // The list button leaves the map screen with RESULT_OK rather than starting a new screen.
        mapScreen.findViewById(ResourceNamed("id/listButton")).performClick();
        assertTrue(mapScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mapScreen).getResultCode());
    }

    @Test
    public void tabsFollowTheConfiguredModules() throws Exception {
        TabActivity tabs = openSection("{}");
        ActionBar actionBar = tabs.getActionBar();
        List<PandaScreenModel> modules = PandaConfiguration.getInstance(tabs).moduleFragmentsModels();
        // There is one tab per configured module, with each tab's text taken from its module's
        // title.
        assertEquals(modules.size(), actionBar.getTabCount());
        for (int i = 0; i < modules.size(); i++) {
            assertEquals(modules.get(i).title, actionBar.getTabAt(i).getText());
        }
        // The action bar title follows the selected tab: All places for the first and Favorites
        // for the second.
        assertEquals("All places", actionBar.getTitle());
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals("Favorites", actionBar.getTitle());

        // A menu item with android.R.id.home stands for the action bar's up button, which must be
        // handled and close the tabs.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(tabs.onOptionsItemSelected(up));
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void screensReportTheirViewNames() throws Exception {
        write("sections.json", SECTIONS);
        start();
        List<String> views = new java.util.ArrayList<String>();
        // ShadowLog keeps the log calls made during the test, so the analytics messages logged
        // under this tag can be read back.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PandaAnalytics")) {
            views.add(item.msg);
        }
        // The collected list is passed as the failure message, so a failing run shows which view
        // names were logged.
        assertTrue(views.toString(), views.containsAll(Arrays.asList("view: MainViewController",
                "view: HomeScreenViewController", "view: SingleScreenInstructionViewController")));
    }

    /** The map of the home screen's map screen, once it is ready. */
    private static GoogleMap map(HomeScreenMapActivity mapScreen) throws Exception {
        // A one-element array lets the lambda store the map, because a lambda cannot assign to a
        // local variable.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) mapScreen.getFragmentManager().findFragmentById(ResourceNamed("id/map"))).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through a callback, so this waits until the callback has
        // filled the slot.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The names on the section rows, which the home screen tags "section". */
    private static List<String> sectionNames(HomeScreenActivity home) {
        ListView list = sectionList(home);
        List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row with a null recycled view covers every adapter position, not only
            // the rows the list has laid out as children.
            View row = list.getAdapter().getView(i, null, list);
            // Only rows tagged section count; the activity rows, such as the quiz row and the map
            // row, are skipped.
            if ("section".equals(row.getTag())) {
                names.addAll(texts(row));
            }
        }
        return names;
    }

    /**
     * The Android main looper is what shadowOf(...).idle() drains after fixes and posted events.
     */
    private static android.os.Looper getMainLooper() {
        return android.os.Looper.getMainLooper();
    }
}
