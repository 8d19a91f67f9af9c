/*
 * Shows one place group with its name, a collapsible description, a list of places and a small map
 * preview. onCreate opens a fragment transaction that puts a GroupPlacesFragment in the list
 * container, then calls loadPlaces to read the group and its places from the database. Only when
 * at least one place is found does it set the layout, fill the header and pick a map. With no
 * network and offline maps enabled, it uses an offline MapView whose tiles load asynchronously.
 * Otherwise it adds a GroupMapFragment in the same transaction. A tap on either map, or on a
 * marker, opens a full-screen map activity chosen by the same network and offline test.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends PandaFragmentActivity implements PandaSupportMapFragment.MapAttachedListener, GroupPlacesFragment.PlacesProvider  {

    protected TextView mDescriptionTextView;
    protected ImageButton mExpandButton;
    private GroupMapFragment mMapFragment;
    protected TextView mNameTextView;
    protected ScrollView mScrollView;
    protected GroupPlacesFragment mPlaceListFragment;

    private MapView mMapBoxView;
    private PlaceGroup mPlaceGroup;
    private List<Place> mPlaces;

    /**
     * Set in onCreate from the configuration. loadFullScreenMap combines it with a fresh network
     * check, so the full-screen map can differ from the preview if connectivity changed in
     * between.
     */
    private boolean useOffline;

    /**
     * Starts collapsed. Only setDescriptionExpanded changes it.
     */
    protected boolean mDescriptionTextIsExpanded = false;

    /**
     * Set by loadPlaces when the group has child groups. mPlaces then holds the children's
     * featured places, and the header shows the favourites title instead of the group name.
     */
    private boolean mShowingPopularPlaces = false;

    /**
     * Markers that refreshMap added to the offline MapView, kept so the next refresh can remove
     * them before adding new ones.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPlaceListFragment = GroupPlacesFragment.newInstance();
        // The launching intent must carry an extras bundle. Its "module" string is handed to the
        // list fragment.
        mPlaceListFragment.moduleId = getIntent().getExtras().getString("module");

        // This transaction stays open until the commit further down, so the list fragment and, in
        // the online case, the map fragment are applied together.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(MainActivity.ResourceNamed("id/activity_group_listcontainer"), mPlaceListFragment);
        // Must run before the size check and before the header reads mPlaceGroup. It sets
        // mPlaceGroup, mPlaces and mShowingPopularPlaces.
        loadPlaces();
        // The layout, every view lookup and the commit run only when loadPlaces produced a
        // non-empty list.
        if (mPlaces != null && mPlaces.size() > 0) {
        setContentView(MainActivity.ResourceNamed("layout/activity_group"));
        
        // A boolean resource selects the light or dark background colour for the group layout.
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

        mScrollView = (ScrollView)findViewById(MainActivity.ResourceNamed("id/activity_group_scrollview"));

        mNameTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/activity_group_name"));

        mExpandButton = (ImageButton)findViewById(MainActivity.ResourceNamed("id/activity_group_expandbutton"));
        // One listener serves both the image button and the invisible text button, so a tap on
        // either toggles the description.
        View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDescriptionExpanded(!getDescriptionExpanded());
            }
        };
        mExpandButton.setOnClickListener(expandListener);

        mDescriptionTextView = (TextView)findViewById(MainActivity.ResourceNamed("id/activity_group_description"));

        Button invisibleTextExpandButton = (Button)findViewById(MainActivity.ResourceNamed("id/activity_group_text_expandbutton"));
        invisibleTextExpandButton.setOnClickListener(expandListener);

        if (!mShowingPopularPlaces) {
            getActionBar().setTitle(mPlaceGroup.name);
            mNameTextView.setText(mPlaceGroup.name);
        } else {
            getActionBar().setTitle(MainActivity.ResourceNamed("string/tab_title_favorites"));
            mNameTextView.setText(MainActivity.ResourceNamed("string/tab_title_favorites"));
        }

        // Map: offline MapBox view or online map fragment

            mMapBoxView = (MapView) findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline"));
            View onlineMapView = findViewById(MainActivity.ResourceNamed("id/activity_group_mapcontainer"));

            // The offline map is used only when this flag is set and no network is available. With
            // a network the online fragment is used even if offline maps are enabled.
            useOffline = PandaConfiguration.getInstance(this).loadsOfflineMap();

            if (!PandaUtility.isNetworkAvailable(this) && useOffline) {
                // no network: use the offline map
                onlineMapView.setVisibility(View.GONE);

                mMapBoxView.setVisibility(View.VISIBLE);

                // load TileMap Layers async, then finally refresh mapbox map:
                TileLoader tileLoader = new TileLoader();
                // mMapFragment is never created in this branch, so the refreshMap called from the
                // tile callback takes the MapBox path and draws markers on the new tiles.
                tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
                    @Override
                    public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                        mMapBoxView.setTileSource(mbTilesLayer);
                        refreshMap();
                    }
                });

                mMapBoxView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        // ACTION_UP opens the full-screen map and returns false. Every other
                        // action returns true and is consumed before the map view's own touch
                        // handling, so the preview does not respond to gestures.
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                            // On tap
                            loadFullScreenMap();
                            return false;
                        }

                        return true;
                    }
                });

            } else {
                // load the map fragment

                mMapBoxView.setVisibility(View.GONE);

                // The fragment is built from the group id and gets this activity as both places
                // provider and attach listener. The padding of 75 is applied when it zooms to the
                // bounds of its markers.
                mMapFragment = GroupMapFragment.newInstance(mPlaceGroup._id);
                mMapFragment.setPlacesProvider(this);
                mMapFragment.setMapFragmentAttachedListener(this);
                mMapFragment.setZoomToBoundsPadding(75);

                transaction.add(MainActivity.ResourceNamed("id/activity_group_mapcontainer"), mMapFragment);
            }

        transaction.commit();

        // A non-empty description is converted from HTML to spanned text. A null or empty one
        // hides the whole description container.
        if (mPlaceGroup.description != null && mPlaceGroup.description.length() > 0) {
            mDescriptionTextView.setText(PandaUtility.spannedStringFromHtmlString(mPlaceGroup.description));
        } else {
            LinearLayout layout = (LinearLayout)findViewById(MainActivity.ResourceNamed("id/activity_group_description_metalayout"));
            layout.setVisibility(View.GONE);
        }
        }
    }

    /**
     * Loads the group by the auto-id argument, then its child groups with getGroups(groupId, 0,
     * -1). If there is at least one child, mPlaces becomes the children's featured places and the
     * popular flag is set; otherwise it is the group's own places. An SQLException is only
     * printed. If it happens before mPlaces is assigned, mPlaces stays null and onCreate sets no
     * layout.
     */
    private void loadPlaces() {
        try {
            int groupId = getAutoIdArgument();
            mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(groupId);

            List<PlaceGroup> childrenGroups = getPandaDbHelper().getPlaceGroupDao().getGroups(groupId, 0, -1);

            if (childrenGroups.size() > 0) {
                mShowingPopularPlaces = true;
                mPlaces = getPandaDbHelper().getPlaceGroupDao().getFeaturedPlaces(childrenGroups);
            } else {
                mPlaces = mPlaceGroup.getPlaces(getPandaDbHelper());
            }

            // Called last, once mPlaces and the popular flag are already set.
            mPlaceListFragment.queryPlaces();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies only to the dark theme, and only when onCreate set a layout. It recolours the list
     * background, gives the text container a shape with a black stroke and turns the name white.
     */
    @Override
    public void onStart() {
        super.onStart();

        Boolean lightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
        // The list fragment's view is null when onCreate skipped the layout, so this check also
        // skips the styling in that case.
        if (!lightTheme && mPlaceListFragment.getView() != null) {
        	int backgroundColorResourceId = MainActivity.ResourceNamed("color/dark_theme_background");
            mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);
	        
	        int backgroundColor = getResources().getColor(backgroundColorResourceId);
	        int strokeColor = Color.parseColor("#000000");

            Drawable backgroundDrawable = generateShape(backgroundColor, backgroundColor, strokeColor, 1, 0);

            View textContainer = findViewById(MainActivity.ResourceNamed("id/group_text_container"));

            // View.setBackground exists only from API 16 (JELLY_BEAN); older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textContainer.setBackground(backgroundDrawable);
            } else {
                textContainer.setBackgroundDrawable(backgroundDrawable);
            }

            TextView groupName = (TextView)textContainer.findViewById(MainActivity.ResourceNamed("id/activity_group_name"));
            groupName.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mMapBoxView is looked up whenever the layout is set, even when it is hidden for the
        // online map. Location is enabled on resume and disabled again in onPause.
        if (mMapBoxView != null) {
            // re-requests location:
            mMapBoxView.setUserLocationEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapBoxView != null) {
            mMapBoxView.setUserLocationEnabled(false);
        }
    }

    /**
     * Expanded removes the line limit, and collapsed caps the text at 3 lines. The button's
     * selected state mirrors the flag, and the scroll view returns to the top after each toggle.
     */
    protected void setDescriptionExpanded(boolean expanded) {
        mDescriptionTextIsExpanded = expanded;
        mExpandButton.setSelected(expanded);
        mDescriptionTextView.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
        mDescriptionTextView.invalidate();
        mScrollView.smoothScrollTo(0, 0);
    }

    protected boolean getDescriptionExpanded() {
        return mDescriptionTextIsExpanded;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when group sharing is an active feature and place favouriting
		// is enabled. Otherwise returning false shows no menu.
		if (PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup)
				&& PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
			
			getMenuInflater().inflate(MainActivity.ResourceNamed("menu/menu_group"), menu);
			return super.onCreateOptionsMenu(menu);
		}
		else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity and the share item calls shareGroup. Both cases still pass
		// through to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		else if (item.getItemId() == MainActivity.ResourceNamed("id/action_share"))
		{
			shareGroup();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void shareGroup()
	{
		getSharingUtility().launchSharingIntent(mPlaceGroup);
	}

    /**
     * Uses the map fragment when it exists and a network is available; otherwise it uses the
     * MapBox view. Places with a latitude or longitude of exactly 0.0 are skipped. For example,
     * one valid place centres the map at zoom 16. Three valid places zoom to their bounding box
     * and then step out one level, say from 14 to 13. With no valid place, centre and zoom are
     * left unchanged.
     */
    private void refreshMap() {
        if (mMapFragment != null && PandaUtility.isNetworkAvailable(this)) {
            mMapFragment.refreshMapMarkers();
        } else if (mMapBoxView != null) {
            // refresh MapBox map

            // first clean existing markers
            if (mMarkers.size() > 0) {
                for (Marker marker: mMarkers) {
                    mMapBoxView.removeMarker(marker);
                }
            }

            ArrayList<LatLng> points = new ArrayList<>();

            // then add new ones (and calculate bounds for zoom)
            for (Place place : mPlaces) {
                if (place.latitude != 0.0 && place.longitude != 0.0) {
                    Marker marker = place.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
                    mMapBoxView.addMarker(marker);
                    mMarkers.add(marker);

                    LatLng point = new LatLng(place.latitude, place.longitude);
                    points.add(point);
                }
            }

            BoundingBox box = BoundingBox.fromLatLngs(points);

            if (points.size() == 1) {
                mMapBoxView.setCenter(box.getCenter());
                mMapBoxView.setZoom(16.0f);
            } else if (points.size() > 1) {
                mMapBoxView.zoomToBoundingBox(box, true);
                mMapBoxView.setZoom(mMapBoxView.getZoomLevel() - 1);
            }
        }
    }

    /**
     * Turns the preview into a static, clickable map: gestures, zoom controls and the location
     * button are disabled, and info window clicks are cleared.
     */
    @Override
    public void onMapAttached(GoogleMap map) {
        UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(false);

        map.setOnInfoWindowClickListener(null);

        GoogleMap.OnMapClickListener clickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.google.android.gms.maps.model.LatLng point) {
                loadFullScreenMap();
            }
        };

        map.setOnMapClickListener(clickListener);
        // Returning true consumes the marker click, which suppresses the default camera move and
        // info window. The click is forwarded as a map click, so it also opens the full-screen
        // map.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                clickListener.onMapClick(null);

                return true;
            }
        });
    }

    @Override
    public boolean displayingPopularPlaces() {
        return mShowingPopularPlaces;
    }

    @Override
    public List<Place> getPlacesList() {
        return mPlaces;
    }

    /**
     * Offline mode opens OfflineMapActivity with "title" and "groupId" extras. Otherwise it opens
     * GroupMapActivity with the group id under "content_autoid".
     */
    private void loadFullScreenMap() {
        Intent intent;

        if (!PandaUtility.isNetworkAvailable(this) && useOffline) {
            intent = new Intent(this, OfflineMapActivity.class);
            intent.putExtra("title", mPlaceGroup.name);
            intent.putExtra("groupId", mPlaceGroup._id);
        } else {
            intent = new Intent(this, GroupMapActivity.class);
            intent.putExtra("content_autoid", mPlaceGroup._id);
        }

        startActivity(intent);
    }

}
