/*
 * Shows each selected route group as a marker on an offline tile map, and opens that group's
 * screen when its tooltip is touched. onCreate reads the group ids from the intent and loads the
 * matching groups for the current section with setGroups. It then shows a progress dialog and
 * starts the asynchronous tile load; only when the tiles arrive does reloadMapView place the
 * markers, frame them and dismiss the dialog. Each marker icon comes from a bundled asset, a
 * remote image or the default pin, applied through setMarkerIcon.
 */
package com.pelretec.evp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Icon;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RoutesOfflineMapActivity extends PandaFragmentActivity {
    /**
     * Intent extra key for the integer list of place group ids to show.
     */
    public static final String GROUPS_IDS = "groupIDs";
    private MapView mMapView;
    /**
     * Filled by setGroups; stays null when the intent has no extras or the query fails.
     */
    private List<PlaceGroup> mGroups;
    /**
     * Every marker added to the map, later handed to the tap overlay at the end of reloadMapView.
     */
    private ArrayList<Marker> mMarkers;
    private String mTitle;
    private ProgressDialog progressDialog;
    private TileLoader tileLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackedViewName = "Route > Map";

        Bundle extras = getIntent().getExtras();

        setContentView(MainActivity.ResourceNamed("layout/activity_routes_offline_map"));
        mMarkers = new ArrayList<Marker>();

        // Without extras neither the groups nor the title are read, so mTitle stays null and the
        // custom title view shows no text.
        if (extras != null) {
            setGroups();
            mTitle = extras.getString("title");
        }

        // The title goes into a custom action bar view, and the standard title is switched off
        // below so only this one shows.
        TextView titleTextView = (TextView) getLayoutInflater().inflate(MainActivity.ResourceNamed("layout/actionbar_title"), null, false);
        titleTextView.setText(mTitle);
        titleTextView.setBackgroundColor(Color.TRANSPARENT);
        getActionBar().setCustomView(titleTextView);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The dialog stays up until reloadMapView has added the markers, or until onDestroy.
        progressDialog = new ProgressDialog(RoutesOfflineMapActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Loading offline map");
        progressDialog.show();

        mMapView = (MapView) findViewById(MainActivity.ResourceNamed("id/offline_map_routes"));
        tileLoader = new TileLoader();
        // The callback runs once the MBTiles layer is ready; the tile source is set before
        // reloadMapView so the markers and zoom act on the loaded map.
        tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
            @Override
            public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                mMapView.setTileSource(mbTilesLayer);
                reloadMapView();
            }
        });

        ImageButton refreshLocButton = (ImageButton) findViewById(MainActivity.ResourceNamed("id/offline_map_group_userloc_button"));
        refreshLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recenters the map on the user's position, animated.
                mMapView.goToUserLocation(true);
            }
        });

    }

    /**
     * Builds a join query: place groups whose _id is in the intent's id list and whose section has
     * the id held in PandaDbHelper.sectionId. For ids [3, 7] where only group 3 belongs to that
     * section, mGroups ends up holding just group 3. A SQLException is printed and mGroups is left
     * unchanged.
     */
    protected void setGroups() {
        ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra(GROUPS_IDS);
        QueryBuilder<PlaceGroup, Integer> groupsBuilder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
        QueryBuilder<TTSection, Integer> sectionBuilder = getPandaDbHelper().getSectionDao().queryBuilder();
        try {
            groupsBuilder.where().in("_id", ids);
            sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
            groupsBuilder.join(sectionBuilder);
            List<PlaceGroup> query = getPandaDbHelper().getPlaceGroupDao().query(groupsBuilder.prepare());
            mGroups = new ArrayList<PlaceGroup>(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places one marker per group at the start of the group's first child route, picks each icon,
     * then frames the points and attaches a tap overlay. The fixed zoom and center set here only
     * remain when there are no points.
     */
    private void reloadMapView() {
        mMapView.setZoom(15);
        mMapView.setCenter(new LatLng(56, 12));

        ArrayList<LatLng> points = new ArrayList<LatLng>();

        for (PlaceGroup group : mGroups) {

            // Only the first route of each group is used, so every group must have at least one
            // child route.
            Route route = (Route) group.childRoutes.toArray()[0];

            try {
                // Refreshing loads the route's fields from the database before its start
                // coordinate is read; if it fails, the route is used as it is.
                getPandaDbHelper().getRouteDao().refresh(route);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            LatLng point = route.getOfflineStartLatLng();

            points.add(point);

            final Marker marker = new Marker(group.name, "", point);
            //use category's marker if available or default marker
            if (marker != null) {
                Drawable drawable = null;
                String mapMarkerFilename = "";
                String assetsMapMarker = "";
                // A marker value containing a slash is treated as a remote path, and the text
                // after its last slash names the bundled asset; for a/b/pin.png the asset name is
                // pin.png. A value without a slash is used as the asset name directly.
                if (group.category.mapMarker != null && group.category.mapMarker.contains("/"))//cloudinary correct url
                {
                    assetsMapMarker = group.category.mapMarker.substring(group.category.mapMarker.lastIndexOf("/") + 1 );
                }
                else
                {
                    assetsMapMarker = group.category.mapMarker;
                }

                // A null result means no asset exists for this density, and the asset lookup is
                // skipped.
                mapMarkerFilename = PandaUtility.assetFilenameForCurrentDensity(getApplicationContext(), assetsMapMarker);

                if (mapMarkerFilename != null)//check if bundle image exists
                {
                    drawable = PandaImageHandler.tryGetDrawableFromAssets(this, mapMarkerFilename);
                }

                // Order of preference: the bundled asset, then the remote image for slash values,
                // then the default pin from setMarkerIcon.
                if (drawable != null) // bundled image
                {
                    setMarkerIcon(marker, drawable);
                }
                else if (group.category.mapMarker != null && group.category.mapMarker.contains("/"))//cloudinary correct url
                {
                    // The load is asynchronous, so the marker is added to the map first and only
                    // gets its icon in onLoadingComplete; on failure or cancel no icon is set.
                    CloudinaryImageLoader.getInstance().loadImage("CLOUDINARY_CLOUD_NAME", group.category.mapMarker, null, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Wrapping the bitmap with the activity's resources gives the drawable
                            // the screen's density.
                            Drawable scaledDrawable = new BitmapDrawable(getResources(), bitmap);
                            setMarkerIcon(marker, scaledDrawable);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    }, null);

                } else {
                    // drawable is null on this path, so setMarkerIcon falls back to the default
                    // pin.
                    setMarkerIcon(marker, drawable);
                }

            }
            // The group is stored on the marker so the tooltip touch handler can read its _id.
            marker.setRelatedObject(group);
            mMapView.addMarker(marker);
            mMarkers.add(marker);
        }
        // Zero points keep the initial view; one point is centered at zoom 16; several points are
        // fitted to their bounding box and then zoomed out one level, for example from 14 to 13.
        BoundingBox bounding = BoundingBox.fromLatLngs(points);
        if (points.size() == 1) {
            mMapView.setCenter(bounding.getCenter());
            mMapView.setZoom(16);
        } else if (points.size() > 1) {
            mMapView.zoomToBoundingBox(bounding, true);
            mMapView.setZoom(mMapView.getZoomLevel() - 1);//set zoom level one step down
        }
        // A single tap selects the marker and shows its tooltip; touching that tooltip then opens
        // RouteGroupActivity for the marker's group. The touch listener is set again on each tap.
        ItemizedIconOverlay overlay = new ItemizedIconOverlay(RoutesOfflineMapActivity.this, mMarkers,
                new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                    @Override
                    public boolean onItemSingleTapUp(int i, final Marker marker) {
                        mMapView.selectMarker(marker);

                        View tooltipView = marker.getToolTip(mMapView).getView();

                        tooltipView.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // Acts only on ACTION_DOWN, so one touch opens the screen once;
                                // returning false lets the tooltip handle the rest of the touch as
                                // usual.
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    mMapView.selectMarker(marker);
                                    PlaceGroup group = (PlaceGroup) marker.getRelatedObject();
                                    PandaUtility.openActivityWithAutoIdArgument(mMapView.getContext(), RouteGroupActivity.class, group._id);
                                }

                                return false;
                            }
                        });

                        // true marks the tap as consumed.
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int i, Marker marker) {
                        // Long presses are not handled and pass on.
                        return false;
                    }
                }
        );

        mMapView.addItemizedOverlay(overlay);
        // All markers are in place, so the loading dialog closes.
        progressDialog.dismiss();
    }

    /**
     * A null drawable selects the default pin drawable. The anchor at the horizontal center and
     * bottom edge puts the pin's tip on the coordinate.
     */
    private void setMarkerIcon(Marker marker, Drawable drawable) {
        if (marker != null && drawable != null) {
            marker.setIcon(new Icon(drawable));
        } else {
            //set default marker image if no marker image is available
            marker.setIcon(new Icon(getResources().getDrawable(MainActivity.ResourceNamed("drawable/pin"))));
        }

        marker.setAnchor(new PointF(0.5f, 1.0f));
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // User location runs only while the activity is in front; onPause turns it off again.
        mMapView.setUserLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.setUserLocationEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the tile provider held by the map view.
        mMapView.getTileProvider().detach();
        // Left before the tiles loaded: the dialog goes, and the load no longer reports back.
        progressDialog.dismiss();
        tileLoader.stop();
    }

}
