/*
 * Shows the places of the requested groups on an offline map drawn from locally loaded tiles.
 * onCreate reads the group ids and title from the launch intent, queries the matching places,
 * shows a progress dialog and starts the tile load. When the tiles arrive, reloadMapView adds
 * markers, fits the view and dismisses the dialog. Tapping a marker opens its tooltip, and
 * touching that tooltip opens ViewPlaceActivity for the place. User location tracking runs only
 * between onResume and onPause.
 */
package com.pelretec.evp.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CampingOfflineMapActivity extends PandaFragmentActivity {

    private MapView mMapView;
    private List<Place> mPlaces;
    private ArrayList<com.mapbox.mapboxsdk.overlay.Marker> mMarkers;
	private ProgressDialog progressDialog;
	private TileLoader tileLoader;
	private String mTitle;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		trackedViewName = "Camping > Map";
		Bundle extras = getIntent().getExtras();
        setContentView(MainActivity.ResourceNamed("layout/activity_routes_offline_map"));
		// Without extras no places are queried and mTitle stays null, so the title view below
		// shows no text.
		if (extras != null) {
			setPlaces();
			mTitle = extras.getString("title");
		}
        mMarkers = new ArrayList<>();
        // A custom title view replaces the standard action bar title, and its background is made
        // transparent.
        TextView titleView = (TextView) getLayoutInflater().inflate(MainActivity.ResourceNamed("layout/actionbar_title"), null, false);
		titleView.setText(mTitle);
		titleView.setBackgroundColor(Color.TRANSPARENT);
        getActionBar().setCustomView(titleView);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		// The dialog stays up until reloadMapView dismisses it after the tiles load, or until
		// onDestroy dismisses it.
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Loading offline map");
		progressDialog.show();
        mMapView = (MapView) findViewById(MainActivity.ResourceNamed("id/offline_map_routes"));
        tileLoader = new TileLoader();
        // reloadMapView runs only from this callback, after the loaded layer has become the map's
        // tile source.
        tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
            @Override
            public void onTileLoaded(MBTilesLayer tileLayer) {
                mMapView.setTileSource(tileLayer);
                reloadMapView();

            }
        });

        ImageButton userLocButton = (ImageButton) findViewById(MainActivity.ResourceNamed("id/offline_map_group_userloc_button"));
        userLocButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMapView.goToUserLocation(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location tracking is switched on while the screen is in the foreground and switched off
        // again in onPause.
        mMapView.setUserLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.setUserLocationEnabled(false);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mMapView.getTileProvider().detach();
        // Left before the tiles loaded: the dialog goes, and the load no longer reports back.
        progressDialog.dismiss();
        tileLoader.stop();
    }


    public void setPlaces(){
		// The ids come from the intent's groupIDs string list, read directly from the intent
		// rather than through the extras bundle.
		ArrayList<String> ids = getIntent().getStringArrayListExtra("groupIDs");
		QueryBuilder<Place, Integer> placeQueryBuilder = getPandaDbHelper().getPlaceDao().queryBuilder();
		QueryBuilder<PlaceGroupLink, Integer> placeGroupLinkQueryBuilder = getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();
		QueryBuilder<PlaceGroup, Integer> groupQueryBuilder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
		QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();

		try {
			// The joins chain place to group link to group, which keeps places linked to any group
			// whose id is in the list. The section join then keeps only places in the section
			// whose id is PandaDbHelper.sectionId. For example, ids ["3", "7"] give this section's
			// places linked to group 3 or group 7.
			groupQueryBuilder.where().in("id", ids);
			placeGroupLinkQueryBuilder.join(groupQueryBuilder);
			placeQueryBuilder.join(placeGroupLinkQueryBuilder);
			sectionQuery.where().eq("id", PandaDbHelper.sectionId);
			placeQueryBuilder.join(sectionQuery);
			// The results are copied into a new list. On SQLException the stack trace is printed
			// and mPlaces keeps its previous value.
			mPlaces = new ArrayList<>(getPandaDbHelper().getPlaceDao().query(placeQueryBuilder.prepare()));

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * A place with latitude or longitude exactly 0 gets no marker, and its coordinate does not
     * count toward the bounding box or the one-versus-many choice below.
     */
    void reloadMapView() {
        ArrayList<LatLng> locations = new ArrayList<>();
        for (Place place : mPlaces) {
            if (place.latitude != 0 && place.longitude != 0) {
                // If the marker comes back null, the coordinate below is still added, so the place
                // shapes the viewport without showing a pin.
                com.mapbox.mapboxsdk.overlay.Marker marker = place.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
                if (marker != null) {
                    mMapView.addMarker(marker);
                    mMarkers.add(marker);
                }
                locations.add(new LatLng(place.latitude, place.longitude));
            }
        }

        // One location centres the map on it at zoom 16, and more than one fits the box. For
        // example, places at (46.1, 7.2) and (46.3, 7.5) give a box with those corners. With no
        // locations the view is left unchanged.
        BoundingBox bbox = BoundingBox.fromLatLngs(locations);
        if (locations.size() == 1) {
            mMapView.setCenter(bbox.getCenter());
            mMapView.setZoom(16.f);
        }else if(locations.size() > 1){
            mMapView.zoomToBoundingBox(bbox);
        }

        // The overlay takes the same marker list that was filled above, so taps on those markers
        // reach this listener.
        ItemizedIconOverlay itemizedIconOverlay = new ItemizedIconOverlay(this, mMarkers, new ItemizedIconOverlay.OnItemGestureListener<com.mapbox.mapboxsdk.overlay.Marker>() {

            @Override
            public boolean onItemSingleTapUp(int i, final com.mapbox.mapboxsdk.overlay.Marker marker) {
                mMapView.selectMarker(marker);
                // Each tap sets a fresh touch listener on that marker's tooltip view, replacing
                // any earlier one. A touch down there opens ViewPlaceActivity with the place's
                // _id, and the cast expects the marker's related object to be a Place.
                marker.getToolTip(mMapView).getView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            mMapView.selectMarker(marker);
                            Place place = (Place)marker.getRelatedObject();
                            PandaUtility.openActivityWithAutoIdArgument(mMapView.getContext(), ViewPlaceActivity.class, place._id);
                        }
                        // Returning false leaves the touch unconsumed, so the tooltip view still
                        // handles it as usual.
                        return false;
                    }
                });
                // Returning true marks the tap as handled, while long presses return false and are
                // left to other handlers.
                return true;
            }

            @Override
            public boolean onItemLongPress(int i, com.mapbox.mapboxsdk.overlay.Marker marker) {
                return false;
            }
        });
        mMapView.addItemizedOverlay(itemizedIconOverlay);
		progressDialog.dismiss();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen, and the item is still passed on to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
