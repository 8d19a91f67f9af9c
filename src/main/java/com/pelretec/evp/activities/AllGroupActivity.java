/*
 * Shows one screen for all places, with a list fragment and a map fragment placed in the shared
 * group layout and the all-places string used for both the title and the name. The map comes back
 * through onMapAttached, which turns it into a fixed preview whose taps open GroupMapActivity for
 * ALL_PLACES_GROUP. The description area under the name switches between three lines and full
 * length. Two buttons share one listener for this, and the state lives in
 * mDescriptionTextIsExpanded. In the dark theme, onStart restyles the list and the text container
 * after the fragments committed in onCreate exist.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelretec.evp.AllGroupMapFragment;
import com.pelretec.evp.AllGroupPlacesFragment;
import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Implements MapAttachedListener so the map fragment can hand its GoogleMap to onMapAttached once
 * the map is ready.
 */
public class AllGroupActivity extends PandaFragmentActivity implements PandaSupportMapFragment.MapAttachedListener {

    protected ScrollView mScrollView;
    protected GroupMapFragment mMapFragment;
    protected AllGroupPlacesFragment mPlaceListFragment;

    protected TextView mDescriptionTextView;
    protected ImageButton mExpandButton;

    /**
     * Starts false, the collapsed state, and is read and written only through
     * getDescriptionExpanded and setDescriptionExpanded.
     */
    protected boolean mDescriptionTextIsExpanded = false;
    protected TextView mNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MainActivity.ResourceNamed("layout/activity_group"));
        // A true bool/theme_light picks the light background colour for the whole layout, and
        // false picks the dark one.
        Boolean lightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
        int backgroundColorResourceId;
        if (lightTheme) {
            backgroundColorResourceId = MainActivity.ResourceNamed("color/light_theme_background");
        } else {
            backgroundColorResourceId = MainActivity.ResourceNamed("color/dark_theme_background");
        }
        View groupLayout = findViewById(MainActivity.ResourceNamed("id/group_layout"));
        groupLayout.setBackgroundResource(backgroundColorResourceId);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(MainActivity.ResourceNamed("string/all_places")));
        mScrollView = (ScrollView) findViewById(MainActivity.ResourceNamed("id/activity_group_scrollview"));

        // Both fragments go into one transaction: the list replaces whatever fills its container,
        // while the map is added to its own. Neither is attached until commit runs.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mPlaceListFragment = AllGroupPlacesFragment.newInstance();
        transaction.replace(MainActivity.ResourceNamed("id/activity_group_listcontainer"), mPlaceListFragment);
        mMapFragment = AllGroupMapFragment.newInstance();

        // The listener is set before the fragment is added, so it is already in place when the
        // fragment reports its map. The padding of 75 is passed as given to the fragment's
        // zoom-to-bounds handling.
        mMapFragment.setMapFragmentAttachedListener(this);
        mMapFragment.setZoomToBoundsPadding(75);
        transaction.add(MainActivity.ResourceNamed("id/activity_group_mapcontainer"), mMapFragment);
        transaction.commit();

        mNameTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/activity_group_name"));
        mNameTextView.setText(getString(MainActivity.ResourceNamed("string/all_places")));

        // One listener flips the expanded state, and both the image button and the invisible text
        // button use it, so tapping either toggles the same way.
        View.OnClickListener expandListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDescriptionExpanded(!getDescriptionExpanded());
            }

        };
        mExpandButton = (ImageButton) findViewById(MainActivity.ResourceNamed("id/activity_group_expandbutton"));
        mExpandButton.setOnClickListener(expandListener);
        mDescriptionTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/activity_group_description"));
        // GONE removes the description's meta layout completely, so it takes no space in the
        // layout.
        findViewById(MainActivity.ResourceNamed("id/activity_group_description_metalayout")).setVisibility(View.GONE);
        Button invisibleTextExpandButton = (Button) findViewById(MainActivity.ResourceNamed("id/activity_group_text_expandbutton"));
        invisibleTextExpandButton.setOnClickListener(expandListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the dark theme is restyled. The list fragment's view is read here because it only
        // exists once the transaction committed in onCreate has run.
        Boolean lightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
        if (!lightTheme) {
            int backgroundColorResourceId = MainActivity.ResourceNamed("color/dark_theme_background");
            mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);
            int backgroundColor = getResources().getColor(backgroundColorResourceId);
            int strokeColor = Color.parseColor("#000000");
            // The text container gets a shape drawable that generateShape builds from the dark
            // background colour and a black stroke colour. The name text then turns white.
            Drawable backgroundDrawable = generateShape(backgroundColor, backgroundColor, strokeColor, 1, 0);
            View textContainer = findViewById(MainActivity.ResourceNamed("id/group_text_container"));
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices take
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textContainer.setBackground(backgroundDrawable);
            } else {
                textContainer.setBackgroundDrawable(backgroundDrawable);
            }
            TextView groupName = (TextView) textContainer.findViewById(MainActivity.ResourceNamed("id/activity_group_name"));
            groupName.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    protected void setDescriptionExpanded(boolean expanded) {
        mDescriptionTextIsExpanded = expanded;
        mExpandButton.setSelected(expanded);
        // Collapsed shows at most three lines, and expanded lifts the limit with
        // Integer.MAX_VALUE. The scroll view then returns smoothly to its top after every toggle.
        mDescriptionTextView.setMaxLines((expanded) ? Integer.MAX_VALUE : 3);
        mDescriptionTextView.invalidate();
        mScrollView.smoothScrollTo(0, 0);
    }

    protected boolean getDescriptionExpanded() {
        return mDescriptionTextIsExpanded;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu is inflated only when group sharing is among the active sharing features
        // and place favouriting is enabled. Otherwise returning false shows no options menu at
        // all.
        if ((PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup)) &&
                (PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled())) {
            getMenuInflater().inflate(MainActivity.ResourceNamed("menu/menu_group"),
                    menu);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity and the share item calls shareGroup; in both cases the base
        // class still receives the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == MainActivity.ResourceNamed("id/action_share")) {
            shareGroup();
        }
        return super.onOptionsItemSelected(item);
    }

    public void shareGroup() {

    }

    @Override
    public void onMapAttached(GoogleMap map) {
        // The map becomes a fixed preview with no location button, no zoom controls, no gestures
        // and no info-window tap handling.
        UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(false);
        map.setOnInfoWindowClickListener(null);

        final GoogleMap.OnMapClickListener clickListener = new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // Opens the full map for the all-places group; the tapped position is never read.
                Intent intent = new Intent(AllGroupActivity.this, GroupMapActivity.class);
                intent.putExtra("content_autoid", GroupMapActivity.ALL_PLACES_GROUP);
                startActivity(intent);
            }
        };

        map.setOnMapClickListener(clickListener);
        // A marker tap is forwarded to the map-click listener with a null position, which it
        // ignores. Returning true stops the map's default marker handling, such as centring on the
        // marker and opening its info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                clickListener.onMapClick(null);
                return true;
            }
        });
    }
}
