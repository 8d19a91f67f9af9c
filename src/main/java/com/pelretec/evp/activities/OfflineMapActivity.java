/*
 * Shows places as markers on an offline MBTiles map. onCreate reads either "groupId" or "placeId"
 * from the extras and fills mPlaces from the database before any map work starts. It then sets a
 * custom action bar title, shows a progress dialog, and starts loading tiles asynchronously
 * through TileLoader. When the tiles arrive, the callback sets the tile source and calls
 * reloadMapView. That method adds a marker for each place with coordinates, fits the viewport to
 * them, installs the tap overlay, and dismisses the dialog. User location tracking is switched on
 * in onResume and off in onPause.
 */
package com.pelretec.evp.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OfflineMapActivity extends PandaFragmentActivity {
// ------------------------------ FIELDS ------------------------------
    private ArrayList<Marker> mMarkers;
    /**
     * Filled by reloadGroupPlaces or reloadPlaces in onCreate, and read in reloadMapView once the
     * tiles are loaded.
     */
    private List<Place> mPlaces;
    public static final String LOADING_MESSAGE = "Loading offline map";
    public MapView mMapView;
    private String mTitle;
    private ProgressDialog progressDialog;

    protected int mGroupID;

// ------------------------------ CONSTRUCT ------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setContentView(MainActivity.ResourceNamed("layout/activity_map_offline"));
        mMarkers = new ArrayList<Marker>();

        // When both keys are present, "groupId" wins and "placeId" is ignored.
        if (extras != null) {
            if (extras.containsKey("groupId")) {
                mGroupID = extras.getInt("groupId");
                reloadGroupPlaces(mGroupID);
            } else if (extras.containsKey("placeId")){
                int placeID = extras.getInt("placeId");
                reloadPlaces(placeID);
            }
            mTitle = extras.getString("title");
        }

        // A custom TextView with a transparent background replaces the default action bar title.
        TextView titleTV = (TextView) getLayoutInflater().inflate(MainActivity.ResourceNamed("layout/actionbar_title"), null, false);
        titleTV.setText(mTitle);
        titleTV.setBackgroundColor(Color.TRANSPARENT);
        getActionBar().setCustomView(titleTV);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The dialog stays up until reloadMapView finishes or the activity pauses.
        progressDialog = new ProgressDialog(OfflineMapActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage(LOADING_MESSAGE);
        progressDialog.show();
        mMapView = (MapView) findViewById(MainActivity.ResourceNamed("id/offline_map"));
        setupTileLoader();
    }


// -------------------------- OTHER METHODS --------------------------
    protected void setupTileLoader() {
        // The callback runs after onCreate has returned. Markers are built only after the tile
        // source is set.
        new TileLoader().loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
            @Override
            public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                mMapView.setTileSource(mbTilesLayer);
                reloadMapView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.setUserLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible window.
        progressDialog.dismiss();
        mMapView.setUserLocationEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the map's tile provider when the activity is destroyed.
        mMapView.getTileProvider().detach();
    }

    protected void reloadMapView() {
        // This zoom and center remain only when no place produced a marker. Otherwise they are
        // replaced after the loop.
        mMapView.setZoom(15);
        mMapView.setCenter(new LatLng(56, 12));

        ArrayList<LatLng> points = new ArrayList<LatLng>();

        for (Place place : mPlaces) {
            // A place with latitude or longitude exactly 0 is treated as having no coordinates and
            // is skipped.
            if (place.latitude != 0 && place.longitude != 0) {
                Marker marker = place.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
                // When no marker can be built for a place, that place adds nothing to the map or
                // to the bounds.
                if (marker != null) {
                    mMapView.addMarker(marker);
                    mMarkers.add(marker);
                    LatLng point = new LatLng(place.latitude, place.longitude);
                    points.add(point);
                }
            }
        }
        BoundingBox box = BoundingBox.fromLatLngs(points);
        // With one point, the map centers on it at zoom 16. With several, it fits the bounding box
        // and then zooms out one level, for example from 14 to 13, leaving a margin around the
        // outermost markers. With zero points, zoom 15 and the default center are kept.
        if (points.size() == 1) {
            mMapView.setCenter(box.getCenter());
            mMapView.setZoom(16);
        } else if (points.size() > 1) {
            mMapView.zoomToBoundingBox(box, true);
            mMapView.setZoom(mMapView.getZoomLevel() - 1);
        }

        ItemizedIconOverlay overlay = new ItemizedIconOverlay(this, mMarkers,
                new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, final Marker marker) {
                        mMapView.selectMarker(marker);
                        // Tapping a marker selects it and attaches a touch listener to its tooltip
                        // view. Touching the tooltip then opens ViewPlaceActivity with the place's
                        // _id.
                        marker.getToolTip(mMapView).getView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    mMapView.selectMarker(marker);
                                    // This cast requires the marker's related object to be a
                                    // Place.
                                    Place p = (Place) marker.getRelatedObject();
                                    PandaUtility.openActivityWithAutoIdArgument(mMapView.getContext(), ViewPlaceActivity.class, p._id);
                                }
                                // Returning false lets the touch event continue to other handlers.
                                return false;
                            }
                        });
                        // Returning true marks the tap as consumed.
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int i, Marker marker) {
                        // Long presses are not handled.
                        return false;
                    }
                }
        );

        mMapView.addItemizedOverlay(overlay);
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // back button
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button closes this activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void reloadGroupPlaces(int groupID) {
        QueryBuilder<Place, Integer> qb = getPandaDbHelper().getPlaceDao().queryBuilder();
        qb.orderBy("name", true);
        try {
            switch(groupID) {
                // ALL_PLACES_GROUP loads every place sorted by name. Any other id is passed to
                // getPlaces together with 0.
                case GroupMapActivity.ALL_PLACES_GROUP:
                    mPlaces = qb.query();
                    break;
                default:
                    mPlaces = getPandaDbHelper().getPlaceGroupDao().getPlaces(groupID, 0);
                    break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On a query failure, an empty list means reloadMapView draws no markers.
            mPlaces = new ArrayList<Place>();
        }
    }

    protected void reloadPlaces(int placeID) {
        QueryBuilder<Place, Integer> qb = getPandaDbHelper().getPlaceDao().queryBuilder();
        qb.orderBy("name", true);
        try {
            // Selects the places whose _id equals the requested id, ordered by name.
            qb.where().eq("_id", placeID);
            mPlaces = getPandaDbHelper().getPlaceDao().query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            // As with group loading, a failure leaves an empty list rather than an unset one.
            mPlaces = new ArrayList<Place>();
        }
    }

}// end class
