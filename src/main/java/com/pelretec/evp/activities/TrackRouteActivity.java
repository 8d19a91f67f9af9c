/*
 * Runs a ride-tracking screen for one place group. It loads the group by id from the database,
 * draws its places and first route on an offline map, and lets the user start, pause, resume and
 * finish a ride. The two buttons drive the three-state TrackingState: each click runs the action
 * for the current state, then redraws the buttons and views from the new state. Time is kept by a
 * Chronometer plus an offset saved across pauses. Distance is the sum of fused location fixes from
 * a GoogleApiClient that connects asynchronously, so updates begin at the start click or in
 * onConnected, whichever happens last. Finishing sends seconds, meters and the group name to
 * TrackResultsActivity and closes this screen.
 */
package com.pelretec.evp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.api.MapDownloader;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity is for tracking a route, it has a simple UI that an enabled the user to do the following:
 * Start, pause, resume, finish a route that will be tracked by the app.
 * It uses the fused location provider to track the distance
 * It uses a chronometer and a text view to show the differents tracking info
 * It assumes it will be instantiated with an autoID that is used for loading the corresponding Group
 * @See PlaceGroup and Route
 *
 */
public class TrackRouteActivity extends PandaFragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Stays null until onConnected creates it. startDistanceTracking checks the connection first,
     * so the request is never used before it exists.
     */
    private LocationRequest mLocationRequest;
    private GoogleApiClient client;
    /**
     * Zero or negative. At a pause it holds base minus now, which is minus the elapsed
     * milliseconds; resumeTimeTracking and finishTracking read it.
     */
    private long timeWhenStopped = 0;
    /**
     * Meters summed from successive fixes. Only finishDistanceTracking resets it.
     */
    private float accumulatedDistance = 0f;
    /**
     * Holds the fix that starts the next segment. Null means the next fix only sets the start
     * point.
     */
    private Location previousLocation = null;
    //The 3 buttons
    private Button firstButton;
    private Button secondButton;
    private Button downloadButton;
    //Both views that display the tracking information
    private Chronometer chronometer;
    private TextView distanceTextView;
    //Holds the place group being tracked
    private PlaceGroup mGroup;
    //The map view to interact with the map
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getActionBar().hide();

        setContentView(MainActivity.ResourceNamed("layout/activity_track_route"));

        client = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The connection completes later, in onConnected. Until then startDistanceTracking skips
        // requesting updates.
        client.connect();

        try {
            // The id passed in the launch arguments selects the place group to track.
            mGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(getAutoIdArgument());

            trackedViewName = "Track Route > " + mGroup.name;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //Creates the download button, it changes it's layout if the map of this group has already been downloaded
        downloadButton = (Button) findViewById(MainActivity.ResourceNamed("id/track_route_download_button"));

        // Hides the download button when the map for this group is already on the device.
        if (mGroup.mapDownloaded(this)) {
            downloadButton.setVisibility(View.GONE);
        } else {
            Drawable img = this.getResources().getDrawable(MainActivity.ResourceNamed("drawable/icon_download"));
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadButton.setText(getString(MainActivity.ResourceNamed("string/downloading_map")));
                downloadMap();
            }
        });

        mapView = (MapView) findViewById(MainActivity.ResourceNamed("id/activity_track_offline_map"));

        // Tiles load asynchronously. refreshMapView runs inside the callback, so markers and the
        // route are drawn after the tile source is added.
        new TileLoader().loadTilesAsync(this.getApplicationContext(), mGroup, new TileLoader.OnTilesLoaded() {
            @Override
            public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                mapView.addTileSource(mbTilesLayer);
                refreshMapView();

            }
        });

        //Creates the first, left, button.
        //It's title and color will change depending on the state it's in
        firstButton = (Button) findViewById(MainActivity.ResourceNamed("id/activity_track_button_first"));
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //According to the current state the button will trigger one action, only these are tree possible actions
                switch (currentTrackingState) {
                    // INACTIVE cancels the screen, ACTIVE pauses and PAUSED resumes.
                    case INACTIVE:
                        finish();
                        break;
                    case ACTIVE:
                        pauseTracking();
                        break;
                    case PAUSED:
                        resumeTracking();
                        break;
                }
                // Redrawn after every click because the action above has changed
                // currentTrackingState.
                updateButtons();
                updateTrackViews();
            }
        });

        secondButton = (Button) findViewById(MainActivity.ResourceNamed("id/activity_track_button_second"));
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //The second, right, button has also the same idea as the left, but the actions to do it are different
                switch (currentTrackingState) {
                    // INACTIVE starts a ride. ACTIVE and PAUSED both finish it, which opens the
                    // results and closes this screen.
                    case INACTIVE:
                        startTracking();
                        break;
                    case ACTIVE:
                        finishTracking();
                        break;
                    case PAUSED:
                        finishTracking();
                        break;
                }
                updateButtons();
                updateTrackViews();
            }
        });

        chronometer = (Chronometer) findViewById(MainActivity.ResourceNamed("id/activity_track_chronometer"));
        distanceTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/activity_track_time_textview"));

        // Draws the initial INACTIVE state: a Cancel button and a Start button.
        updateButtons();
        updateTrackViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the map's own user-location display on and off with the screen's visibility. The
        // ride's location updates are not touched here.
        mapView.setUserLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.setUserLocationEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the tile provider so the MBTiles source is released along with the screen.
        mapView.getTileProvider().detach();
        // Stops location updates in case the screen is destroyed while tracking is still active,
        // then releases the client.
        pauseDistanceTracking();
        client.disconnect();
    }

    protected void startTracking() {
        // The state is set before the updates start, so if the client connects later, onConnected
        // sees ACTIVE and starts the updates then.
        currentTrackingState = TrackingState.ACTIVE;
        startTimeTracking();
        startDistanceTracking();
    }

    /**
     * Adds a marker for each place that yields one, draws the group's first child route as a path,
     * and zooms the map to the marker points. If loading the places fails, the group is treated as
     * having none.
     */
    void refreshMapView() {

        ArrayList<LatLng> markerPoints = new ArrayList<>();

        List<Place> places;
        try {
            places = mGroup.getPlaces(getPandaDbHelper());
        } catch (SQLException e) {
            places = new ArrayList<>();
        }

        for (Place place : places) {
            LatLng point = new LatLng(place.latitude,place.longitude);
            Marker marker = place.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
            // Only places that produce a marker add their point to the bounding box.
            if (marker != null) {
                mapView.addMarker(marker);
                markerPoints.add(point);
            }
        }

        // Only the first route in the group's childRoutes collection is drawn.
        Route route = (Route) mGroup.childRoutes.toArray()[0];

        try {
            // Reloads the route's fields from the database before its color, line width and path
            // are read.
            getPandaDbHelper().getRouteDao().refresh(route);

            PathOverlay pathOverlay = new PathOverlay(route.getStrokeColor(), (float)route.lineWidth);

            List<com.google.android.gms.maps.model.LatLng> pathArrayLatLng = route.getPathArrayLatLng();

            for (com.google.android.gms.maps.model.LatLng point : pathArrayLatLng) {
                // Copies the route's Google Maps coordinates into the Mapbox overlay one point at
                // a time.
                pathOverlay.addPoint(point.latitude, point.longitude);
            }

            mapView.addOverlay(pathOverlay);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The zoom box covers the markers only, not the route path.
        BoundingBox box = BoundingBox.fromLatLngs(markerPoints);

        mapView.zoomToBoundingBox(box, true);
    }

    private void startDistanceTracking() {
        // Uses mLocationRequest, which is only assigned in onConnected once the client has
        // connected. Until then onConnected starts the updates of an active ride.
        if (client.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(client, mLocationRequest, this);
        }
    }

    private void startTimeTracking() {
        //the chronometer base needs to be reset as it prepares the view to be reused.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    protected void pauseTracking() {
        currentTrackingState = TrackingState.PAUSED;
        pauseTimeTracking();
        pauseDistanceTracking();
    }

    private void pauseDistanceTracking() {
        if (client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client,this);
        }
    }

    private void pauseTimeTracking() {
        // For example, a base of 1000 ms and a pause at 61000 ms store -60000, meaning 60 s have
        // elapsed.
        timeWhenStopped = chronometer.getBase() - SystemClock.elapsedRealtime();
        chronometer.stop();
    }

    protected void resumeTracking() {
        currentTrackingState = TrackingState.ACTIVE;
        resumeTimeTracking();
        resumeDistanceTracking();
    }

    private void resumeTimeTracking() {
        // Continuing that example, a resume at 100000 ms sets the base to 40000, so the display
        // carries on from 01:00.
        chronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        chronometer.start();
    }

    private void resumeDistanceTracking() {
        startDistanceTracking();
    }

    protected void finishTracking() {
        // A paused ride's time stopped at the pause, where pauseTimeTracking kept it.
        long elapsed = currentTrackingState == TrackingState.PAUSED ? -timeWhenStopped : SystemClock.elapsedRealtime() - chronometer.getBase();
        currentTrackingState = TrackingState.INACTIVE;
        // The fraction is cut off, so 1234.9 m is sent as 1234.
        int distance = (int) accumulatedDistance;
        // The cast applies before the division, so 125400 ms becomes 125 s.
        int time = (int)elapsed / 1000;

        // These resets come after elapsed and distance are read; reversed, the results would show
        // zeros.
        finishTimeTracking();
        finishDistanceTracking();

        Intent intent = new Intent(this, TrackResultsActivity.class);
        intent.putExtra(TrackResultsActivity.TIME, time);
        intent.putExtra(TrackResultsActivity.DISTANCE, distance);
        intent.putExtra(TrackResultsActivity.GROUP_NAME, mGroup.name);

        startActivity(intent);
        // Closing this screen means leaving the results does not return to a finished ride.
        finish();
    }

    private void finishDistanceTracking() {
        pauseDistanceTracking();
        //Reset the initial previous to be null again
        previousLocation = null;
        accumulatedDistance = 0;
    }

    private void finishTimeTracking() {
        chronometer.stop();
        timeWhenStopped = 0;
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    void updateLocation(Location newLocation) {

        // The first fix of a ride only sets the starting point and adds no distance.
        if (previousLocation == null) {
            previousLocation = newLocation;
        } else {
            // distanceTo gives the straight-line distance in meters between the two fixes.
            accumulatedDistance += newLocation.distanceTo(previousLocation);
            previousLocation = newLocation;
        }

        Log.i(this.toString(), String.valueOf(accumulatedDistance));

        // For example, 1234.5 m shows as 1.23km.
        distanceTextView.setText(String.format("%.2fkm",accumulatedDistance / 1000));
    }

    /**
     * Downloads the group's offline map. On success it reloads the tiles and redraws the map; on
     * failure it changes only the button text.
     */
    public void downloadMap() {

        MapDownloader mapDownloader = new MapDownloader(this, getPandaDbHelper());
        mapDownloader.downloadOfflineMap(mGroup, new MapDownloader.OnMapUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {

                new TileLoader().loadTilesAsync(getApplicationContext(), mGroup, new TileLoader.OnTilesLoaded() {
                    @Override
                    public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                        mapView.addTileSource(mbTilesLayer);
                        refreshMapView();
                        // The button is hidden only after the new tiles have loaded and the map
                        // has been redrawn.
                        downloadButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onUpdateFailed() {
                // The button stays visible after a failure, so tapping it again retries the
                // download.
                downloadButton.setText(getString(MainActivity.ResourceNamed("string/button_download_inactive")));
            }
        });

    }

    void updateButtons() {
        // Text, color and icon come from the current state's ButtonSetting.
        TrackingState.ButtonSetting firstButtonSetting = currentTrackingState.firstButtonSetting(this);
        firstButton.setText(firstButtonSetting.title);
        firstButton.setBackgroundColor(firstButtonSetting.color);

        // A zero image means no icon; INACTIVE's Cancel setting uses 0, so its drawable is left
        // unchanged.
        if (firstButtonSetting.image != 0) {
            Drawable img = this.getResources().getDrawable(firstButtonSetting.image);
            firstButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        }

        TrackingState.ButtonSetting secondButtonSetting = currentTrackingState.secondButtonSetting(this);
        secondButton.setText(secondButtonSetting.title);
        secondButton.setBackgroundColor(secondButtonSetting.color);
        // Every state gives the second button a nonzero drawable, so it is set without a check.
        secondButton.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(secondButtonSetting.image),
                null,
                null,
                null);

    }

    /**
     * Both branches set the same icons. Only the text color changes between the active and
     * inactive looks.
     */
    void updateTrackViews() {

        ImageView timeImageView = (ImageView) findViewById(MainActivity.ResourceNamed("id/track_route_time_image"));
        ImageView distanceImageView = (ImageView) findViewById(MainActivity.ResourceNamed("id/track_route_distance_image"));
        //If tracking is not active, both fields (time - distance) are grey
        if (currentTrackingState == TrackingState.ACTIVE) {
            distanceTextView.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_black")));
            chronometer.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_black")));

            timeImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_time"));
            distanceImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));

        } else {
            distanceTextView.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_inactive")));
            chronometer.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_inactive")));

            timeImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_time"));
            distanceImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for high-accuracy fixes about every 15000 ms (15 s).
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(15000);
        // Covers a Start tap made before the client had connected.
        if (currentTrackingState == TrackingState.ACTIVE) {
            startDistanceTracking();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs the suspension. Location updates are not re-requested here.
        Log.i(this.toString(), "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs the failure. No distance is collected while the client is unconnected.
        Log.i(this.toString(), "GoogleApiClient connection has failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fused location fix goes to updateLocation.
        updateLocation(location);
    }

    /**
     * Gives each state the title, color and icon for both buttons. The click handlers in onCreate
     * map the same states to their actions.
     */
    protected enum TrackingState {
        INACTIVE,
        ACTIVE,
        PAUSED;

        protected ButtonSetting firstButtonSetting(Context context) {
            ButtonSetting buttonSetting = null;
            switch (this) {
                case INACTIVE:
                    // The Cancel button in INACTIVE carries image 0, which updateButtons treats as
                    // no icon.
                    buttonSetting = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/cancel")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_black")), 0);
                    break;
                case ACTIVE:
                    buttonSetting = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/pause")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_yellow")), MainActivity.ResourceNamed("drawable/icon_pause"));
                    break;
                case PAUSED:
                    buttonSetting = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/resume")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_green")), MainActivity.ResourceNamed("drawable/icon_resume"));
                    break;
            }
            return buttonSetting;
        }

        protected ButtonSetting secondButtonSetting(Context context) {
            ButtonSetting buttonSetting = null;
            switch (this) {
                case INACTIVE:
                    buttonSetting = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/start")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_green")), MainActivity.ResourceNamed("drawable/icon_time"));
                    break;
                case ACTIVE:
                    buttonSetting = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/finish")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_black")), MainActivity.ResourceNamed("drawable/icon_finish"));
                    break;
                case PAUSED:
                    buttonSetting = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/finish")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_black")), MainActivity.ResourceNamed("drawable/icon_finish"));
                    break;
            }

            return buttonSetting;
        }

        /**
         * Holds a title, a color value already resolved from resources (not a resource id), and a
         * drawable id, or 0 for none.
         */
        class ButtonSetting {

            String title;
            int color;
            int image;

            public ButtonSetting(String tittle,int color, int image) {
                this.title = tittle;
                this.color = color;
                this.image = image;
            }
        }

    }
    //Holds current state
    TrackingState currentTrackingState = TrackingState.INACTIVE;
}
