/*
 * Shows the configured module screens as action bar tabs over a pager that cannot be swiped.
 * onCreate loads the ordered screen models from PandaConfiguration, and the adapter creates one
 * page per model. Each page is a fragment that is either built fresh or taken from a cache, after
 * being created by reflection from its class name. Tab selection and page changes drive each
 * other, so the selected tab and the visible page stay in step. Unselect and reselect events are
 * forwarded to fragments that are PandaTabFragment instances.
 */
package com.pelretec.evp.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.pelretec.evp.AllGroupPlacesFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.fragments.FavoritePlacesFragment;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaScreenModel;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.views.NoSwipeViewPager;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabActivity extends FragmentActivity implements ActionBar.TabListener {
    protected TabbedViewPagerAdapter mSectionsPagerAdapter;

    private String currentlyDisplayedFragmentName;

    // This is a no swipe ViewPager
    NoSwipeViewPager mViewPager;
    /**
     * Cache of fragments created by reflection. Keys are the class name, with the moduleId
     * appended for MapListPlacesFragment and GroupedGroupsFragment; the map uses raw types, so
     * entries are cast when read.
     */
    private Map pandaScreenObjects = new HashMap();

    /**
     * Ordered screen models; each index is both a tab position and a pager page.
     */
    private List<PandaScreenModel> pandaScreenModels;

    /**
     * Only stored and returned here, for callers outside this class.
     */
    private boolean mOnlineMapInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(MainActivity.ResourceNamed("layout/activity_tabs"));

        pandaScreenModels = PandaConfiguration.getInstance(this).moduleFragmentsModels();

        final ActionBar actionBar = getActionBar();

        Intent cIntent = getIntent();
        // The hamburger drawable is set up only when the launching intent asks for it; the extra
        // defaults to false.
        boolean hasManySections = cIntent.getBooleanExtra("multipleSectionBundle", false);// false by default

        if(hasManySections)
            PandaUtility.setupHamburgerDrawable(this);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The adapter reads pandaScreenModels for its count, so it is created after the models are
        // loaded.
        mSectionsPagerAdapter = new TabbedViewPagerAdapter(getSupportFragmentManager(), this);

        mViewPager = (NoSwipeViewPager) findViewById(MainActivity.ResourceNamed("id/pager"));
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A page change selects the matching tab, and onTabSelected moves the pager, so the two
        // stay in step whichever side changes first.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Adds one tab per page; a tab shows its icon when the model has one, and otherwise its
        // title text.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setTabListener(this);

            Drawable icon = mSectionsPagerAdapter.getPageIcon(i);
            if (icon != null) {
                tab.setIcon(icon);
            } else {
                tab.setText(mSectionsPagerAdapter.getPageTitle(i));
            }

            actionBar.addTab(tab);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // Also puts the page title into the action bar.
        mViewPager.setCurrentItem(tab.getPosition());
        getActionBar().setTitle(mSectionsPagerAdapter.getPageTitle(tab.getPosition()));
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // getItem is called only to find the fragment to notify; for cached classes it returns the
        // stored instance.
        Fragment sectionObject = mSectionsPagerAdapter.getItem(tab.getPosition());

        if(sectionObject instanceof PandaTabFragment)
            ((PandaTabFragment) sectionObject).onTabUnselected(tab);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        Fragment sectionObject = mSectionsPagerAdapter.getItem(tab.getPosition());

        if(sectionObject instanceof PandaTabFragment)
            ((PandaTabFragment) sectionObject).onTabReselected(tab);
    }

    /**
     * Home acts as back and reports the item as handled; every other item returns false without
     * reaching the superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean shouldPropagate = false;

        if (item.getItemId() == android.R.id.home)
        {
            shouldPropagate = true;
            onBackPressed();
        }

        return shouldPropagate;
    }
    /**
     * Supplies the page fragments, titles and icons from the screen models.
     */
    public class TabbedViewPagerAdapter extends FragmentPagerAdapter {

        public TabbedViewPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        /**
         * Builds or reuses the fragment for a position. The FavoritePlacesFragment and
         * SquarePlacesFragment class names get a new instance on every call, the latter as an
         * AllGroupPlacesFragment. Any other class name is looked up in pandaScreenObjects and,
         * when absent, created by reflection and stored. For example, modules with ids 4 and 9
         * that both use MapListPlacesFragment get keys ending in 4 and 9, and so separate
         * instances.
         */
        @Override
        public Fragment getItem(int position) {

            Bundle mainExtras = null;

            // The intent extras become the fragment's arguments; an empty Bundle is used when
            // there are none.
            if (getIntent().getExtras() != null)
                mainExtras = getIntent().getExtras();
            else
                mainExtras = new Bundle();

            PandaScreenModel pandaScreenModel = pandaScreenModels.get(position);

            String fullyQualifiedClassName = pandaScreenModel.className;

            String fragmentKeyForStoringInStaticCollection = fullyQualifiedClassName;

            // A substring match on the class name decides which classes get a cache key per
            // module.
            if(pandaScreenModel.className.contains("MapListPlacesFragment")||pandaScreenModel.className.contains("GroupedGroupsFragment"))
            {
                String moduleId = pandaScreenModel.moduleId;

                fragmentKeyForStoringInStaticCollection += moduleId;
            }

            Fragment sectionObject = null;

            if(fullyQualifiedClassName.equals("com.pelretec.evp.fragments.FavoritePlacesFragment"))
            {
                sectionObject = new FavoritePlacesFragment();

            }
            else if(fullyQualifiedClassName.equals("com.pelretec.evp.fragments.SquarePlacesFragment"))
            {
                sectionObject = new AllGroupPlacesFragment();

            }
            else {
                sectionObject = (Fragment) pandaScreenObjects.get(fragmentKeyForStoringInStaticCollection);
            }

            // Reflection needs a public no-argument constructor; any failure is printed and
            // sectionObject stays null.
            if (sectionObject == null)
            {
                Class aClass = null;
                try {
                    aClass = Class.forName(fullyQualifiedClassName);
                    try {
                        sectionObject = (Fragment)aClass.newInstance();
                        pandaScreenObjects.put(fragmentKeyForStoringInStaticCollection, sectionObject);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }

            // Arguments are set only on a fragment that is not yet added and has none, so a reused
            // instance keeps the bundle it was first given.
            if(!sectionObject.isAdded()&&sectionObject.getArguments()==null)
                sectionObject.setArguments(mainExtras);

            // Each fragment is told which module it shows; only these two base types carry a
            // moduleId.
            if(sectionObject instanceof PandaFragment)
                ((PandaFragment)sectionObject).moduleId = pandaScreenModel.moduleId;

            else if(sectionObject instanceof PandaSupportMapFragment)
                ((PandaSupportMapFragment)sectionObject).moduleId = pandaScreenModel.moduleId;

            return sectionObject;
        }


        @Override
        public int getCount() {
            return pandaScreenModels.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            PandaScreenModel pandaScreenModel = pandaScreenModels.get(position);
            return pandaScreenModel.title;
        }


        /**
         * Returns null when the model has no icon, which makes onCreate give that tab its title
         * text.
         */
        public Drawable getPageIcon(int position)
        {
            getResources();

            PandaScreenModel pandaScreenModel = pandaScreenModels.get(position);

            return pandaScreenModel.icon;
        }

        /**
         * POSITION_NONE makes the pager treat the favorites page as changed and rebuild it on
         * notifyDataSetChanged, while every other page keeps its position.
         */
        @Override
        public int getItemPosition(final Object object) {
            if (object instanceof FavoritePlacesFragment) {
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }
    }

    /**
     * Among the pages, only the favorites page is marked as changed by getItemPosition.
     */
    public void refreshTabs() {
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    public boolean isOnlineMapInitialized() {
        return mOnlineMapInitialized;
    }

    public void setOnlineMapInitialized(boolean onlineMapInitialized) {
        this.mOnlineMapInitialized = onlineMapInitialized;
    }

    /**
     * Stored for other code; this class never sets the value itself.
     */
    public String getCurrentlyDisplayedFragmentName() {
        return currentlyDisplayedFragmentName;
    }

    public void setCurrentlyDisplayedFragmentName(String currentlyDisplayedFragmentName) {
        this.currentlyDisplayedFragmentName = currentlyDisplayedFragmentName;
    }
}
