/*
 * Plots Places supplied by a PlacesProvider on a Google map and opens a place's detail screen from
 * its info window. reloadData copies the provider's list into mMapPlaces. refreshMapData clears
 * the map and, after a short main-thread delay, adds one marker per place, records each
 * Marker-to-Place pair and fits the camera to their bounds. A clustering path through
 * ClusterManager and PlaceRenderer is chosen by useClustering, which onActivityCreated sets to
 * false, so plain markers are drawn. The first marker load waits for the view's first layout pass;
 * later loads follow database update events from the event bus or a tab reselect.
 */
package com.pelretec.evp.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class OnlineMapFragment extends PandaSupportMapFragment implements PandaTabFragment, 
ClusterManager.OnClusterClickListener<Place>,
ClusterManager.OnClusterInfoWindowClickListener<Place>,
ClusterManager.OnClusterItemClickListener<Place>,
ClusterManager.OnClusterItemInfoWindowClickListener<Place> {

    public static final String TAG = "onlineMapFrag";
    /**
     * A latitude or longitude within plus or minus 0.001 of zero counts as no location; only the
     * clustering path applies this filter.
     */
    public static final double NO_LOCATION_TOLERANCE = 0.001;

    /**
     * Null until setPlacesProvider is called; while it is null, reloadPlaces leaves mMapPlaces
     * unchanged.
     */
    protected GroupPlacesFragment.PlacesProvider mPlacesProvider = null;
    /**
     * Set true after the first layout-driven marker load; until then onTabReselected does nothing,
     * and the first camera fit jumps instead of animating.
     */
    protected boolean mFirstZoomComplete = false;
    protected List<Place> mMapPlaces = new ArrayList<Place>();
    /**
     * Filled by addMarker and cleared at the start of each marker reload; the info window listener
     * uses it to find the Place behind a tapped marker.
     */
    protected HashMap<Marker, Place> mMarkerMapping = new HashMap<Marker, Place>();
    /**
     * Rebuilt in each reloadMapMarkers and widened by addMarker; build() is called only once
     * mMarkerMapping is non-empty, which guarantees at least one included point, since an empty
     * builder throws.
     */
    protected LatLngBounds.Builder boundsBuilder;
    /**
     * Padding in pixels around the bounds when the camera is fitted.
     */
    protected int mZoomToBoundsPadding = 70;


    //clustering 
    private int markerIndex;
    /**
     * Created lazily by setUpClusterer the first time the clustering path runs.
     */
    private ClusterManager<Place> mClusterManager;
    private PlaceRenderer mPlaceRenderer;
    /**
     * Kept so the items handed to the cluster manager can be read back for the camera fit.
     */
    private Algorithm<Place> mClusterManagerAlgorithm;

    //Whether the places are displayed as markers on the map view with the help of clustering or not
    private boolean useClustering;




    public OnlineMapFragment() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Make sure that these places are showed on the map view without clustering
        useClustering = false;

        // Places are loaded before the listeners are installed; the markers themselves are drawn
        // later, from the first layout pass in onViewCreated.
        this.reloadData();

        // If the map is available
        if (mMap != null && !useClustering) {

            // Markers missing from mMarkerMapping are ignored, so only place markers open
            // ViewPlaceActivity.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (mMarkerMapping.containsKey(marker)) {
                        Place place = mMarkerMapping.get(marker);
                        PandaUtility.openActivityWithAutoIdArgument(
                                getActivity(), ViewPlaceActivity.class, place._id);
                    }
                }

            });


            // Runs once: on the first camera change after markers exist, the camera is fitted to
            // all markers and this listener is removed; while there are no markers it stays
            // registered for the next change.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (mMarkerMapping.size() > 0) {
                        // Animates once the initial load has happened, and otherwise jumps
                        // straight to the bounds.
                        if (mFirstZoomComplete) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                    mZoomToBoundsPadding));
                        }
                        else {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                    mZoomToBoundsPadding));
                        }

                        mMap.setOnCameraChangeListener(null);


                    }
                }
            });
        }

        this.trackedViewName = this.getActivity().getString(
                MainActivity.ResourceNamed("string/tab_title_map"));

        // Registering lets databaseContentUpdated receive events; onDestroy unregisters.
        getPandaDbEventBus().register(this);

    }

    public boolean getUseClustering(){
        return useClustering;
    }

    /**
     * Hands camera, marker-click and info-window events to the cluster manager, which replaces the
     * listeners set in onActivityCreated, and routes cluster callbacks back to this fragment's
     * four listener methods. It ends by calling reloadMapMarkers, which now finds mClusterManager
     * set and so does not call back here.
     */
    @Override
    public void setUpClusterer() {
        if(mMap != null){
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mClusterManager = new ClusterManager<Place>(getActivity(), mMap);

            mPlaceRenderer = new PlaceRenderer(getActivity(), mMap, mClusterManager);
            mClusterManager.setRenderer(mPlaceRenderer);

            //Algorithm
            mClusterManagerAlgorithm = new NonHierarchicalDistanceBasedAlgorithm<Place>();
            mClusterManager.setAlgorithm(mClusterManagerAlgorithm);

            /// Set listeners
            mMap.setOnCameraChangeListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);
            mMap.setOnInfoWindowClickListener(mClusterManager);

            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterInfoWindowClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);

            // mMapPlaces starts as an empty list and is only replaced by the provider's list, so
            // this branch is reached only if the provider returned null.
            if(mMapPlaces == null){
                this.reloadPlaces();
            }


            //Add the places into cluster manager
            this.reloadMapMarkers();

        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Waits for the first global layout, because fitting the camera to bounds needs the map view's
     * size. The listener runs the first marker load once, removes itself with the method that
     * matches the API level, and marks the first zoom as done.
     */
    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewTreeObserver observer = view.getViewTreeObserver();
        if (!mFirstZoomComplete && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @SuppressLint("NewApi")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (!mFirstZoomComplete) {
                        refreshMapData();

                        if (Build.VERSION.SDK_INT < 16) {
                            // Before API 16 only the deprecated removeGlobalOnLayoutListener
                            // exists.
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        mFirstZoomComplete = true;
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getPandaDbEventBus().unregister(this);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            Log.i(OnlineMapFragment.class.getSimpleName(), "Map is now visible");
        }
    }

    /**
     * Takes effect on the next camera fit; markers already on screen are not refitted.
     */
    public void setZoomToBoundsPadding(int padding) {
        mZoomToBoundsPadding = padding;
    }

    /**
     * Reloads data from the bounded PlaceProvider and refreshes the map display.
     */
    public void refresh() {
        this.reloadData();
        this.refreshMapData();
    }

    /**
     * Reloads all Places from the PlaceProvider
     */
    protected void reloadData() {
        this.reloadPlaces();
    }

    /**
     * Updates the data showed by the map.
     */
    protected void refreshMapData() {
        this.reloadMapMarkers();
    }

    /**
     * Reloads the Places and stores them in an array.
     */
    public void reloadPlaces() {
        if (mPlacesProvider != null) {
            mMapPlaces = this.mPlacesProvider.getPlacesList();

        }
    }

    /**
     * Clears the map and re-plots the Places.
     */
    public void reloadMapMarkers() {
        // Nothing happens until both the map and a place list exist.
        if (mMap != null && mMapPlaces != null) {
            // The handler posts to the main thread, where map calls must run, so markers are added
            // about 10 ms later rather than within this call.
            Handler handler = new Handler(Looper.getMainLooper());
            long DELAY = 10; //millis

            // Clearing happens right away, so old markers vanish even before the delayed add runs.
            mMap.clear();
            // clear the old markers
            mMarkerMapping.clear();
            this.boundsBuilder = new LatLngBounds.Builder();

            //identify the top Places and only show those
            if(mPlacesProvider instanceof MapListFragment &&
                    ((MapListFragment)mPlacesProvider).isPlacesListSorted){
                try {
                    mMapPlaces = getSubsetOfPlaces();
                }catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }

            if(useClustering){
                if(mClusterManager == null){
                    this.setUpClusterer();
                }


                // Don't delay adding all the markers
                mClusterManager.clearItems();

                //Add the places into cluster manager
                for (Place place : mMapPlaces) {
                    // A place is added only if both coordinates are away from zero, e.g. (48.1,
                    // 11.5) is added but (0.0005, 11.5) and (48.1, 0.0) are skipped.
                    if (!(place.latitude <= NO_LOCATION_TOLERANCE && place.latitude >= -NO_LOCATION_TOLERANCE)
                            && !(place.longitude <= NO_LOCATION_TOLERANCE && place.longitude >= -NO_LOCATION_TOLERANCE)) {
                        mClusterManager.addItem(place);
                    }
                }

                // clustering
                mClusterManager.cluster();

                List<Place> allClusterMarkersCollection = new ArrayList<Place>();

                // The algorithm's items are the places just added, so the camera fits every
                // plotted place rather than the cluster centres.
                allClusterMarkersCollection.addAll(mClusterManagerAlgorithm.getItems());

                //display the markers
                if(allClusterMarkersCollection.size() > 0) {
                    calculateAndZoomToBounds(allClusterMarkersCollection);
                }

            }else {
                Runnable addMarkersRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared again here, so that two reloads within the delay do not both add
                        // their markers.
                        mMap.clear();
                        mMarkerMapping.clear();
                        // Add the place markers
                        for (markerIndex = 0; markerIndex < mMapPlaces.size(); markerIndex++) {
                            Place place = mMapPlaces.get(markerIndex);
                            if (place == null) continue;

                            MarkerOptions marker = place.getConfiguredOnlineMapMarkerForPlace(
                                    getActivity(), getPandaDbHelper());
                            if (marker != null) {
                                addMarker(place, marker);
                            }
                        }

                        // The camera is fitted once, after the loop, to all the markers added.
                        if (mMarkerMapping.size() > 0) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                    mZoomToBoundsPadding));
                        }
                    }
                };
                // activate the runnable with a delay
                handler.postDelayed(addMarkersRunnable, DELAY);
            }

        }
    }

    /**
     * Takes the first TOP_MAP_PLACES_TO_LOAD places and sets a cutoff at the last one's distance
     * to the last location plus TOP_PLACES_DISTANCE_TOLERANCE, then keeps every place within that
     * cutoff in list order. E.g. with 3 top places, distances 1, 2, 5, 6, 20 and a tolerance of 2,
     * the cutoff is 7 and the first four are kept. An empty list gives an empty result.
     */
    private List<Place> getSubsetOfPlaces() throws IndexOutOfBoundsException{
        List<Place> finalPlacesSelection = new ArrayList<Place>();
        //to preserve the marker count and quality - show only the top Places and nearby using a margin

        List<Place> topPlaces = mMapPlaces.subList(0, Math.min(mMapPlaces.size(), MapListFragment.TOP_MAP_PLACES_TO_LOAD));
        if(topPlaces != null && topPlaces.size() > 0){
            Place lastTopPlace = topPlaces.get(topPlaces.size() - 1);
            float marginDistance = lastTopPlace.getDistanceToLastLocation() + MapListFragment.TOP_PLACES_DISTANCE_TOLERANCE;
            for(Place place : mMapPlaces){
                if(place.getDistanceToLastLocation() <= marginDistance){
                    finalPlacesSelection.add(place);
                }
            }
        }

        return finalPlacesSelection;
    }

    /**
     * The Marker the map returns, not the options, is the mapping key, because that is the object
     * the info window listener receives; each marker position also widens boundsBuilder.
     */
    private void addMarker(Place place, MarkerOptions marker){
        Marker newMarker = mMap.addMarker(marker);

        this.boundsBuilder.include(marker.getPosition());

        mMarkerMapping.put(newMarker, place);

    }

    /**
     * Event bus subscriber; while the fragment is detached getActivity is null and the event is
     * dropped, so the map changes only on a later load.
     */
    @Subscribe
    public void databaseContentUpdated(DatabaseContentUpdatedEvent updateEvent) {
        //only bother if our activity is around
        if(this.getActivity() != null) {
            this.reloadData();
            this.refreshMapData();
        }
    }


    /*
     * ===============================================================
     * Places provider
     * ===============================================================
     */
    public void setPlacesProvider(GroupPlacesFragment.PlacesProvider placeProvider) {
        // Must be set before reloadData runs for places to appear; the reloadData call in
        // onActivityCreated is the first reader.
        mPlacesProvider = placeProvider;
    }

    /*
     * ===============================================================
     * Implements PandaTabFragment
     * ===============================================================
     */

    @Override
    public void onTabReselected(final ActionBar.Tab tab) {
        // Before the first layout-driven load the map is not redrawn, which keeps a camera fit
        // from running before the view has a size.
        if(mFirstZoomComplete){
            refreshMapData();
        }
    }

    @Override
    public void onTabUnselected(final ActionBar.Tab tab) {
    }



    /*
     * ===============================================================
     * Implements Google Maps Cluster Manager
     * ===============================================================
     */
    @Override
    public boolean onClusterClick(Cluster<Place> cluster) {
        // Hides the cluster marker's info window, shows a toast with the item count and one item's
        // name, and zooms to the cluster's items; returning true consumes the click so the map's
        // default marker handling does not run.
        mPlaceRenderer.getMarker(cluster).hideInfoWindow();

        String firstName = cluster.getItems().iterator().next().name;
        Toast.makeText(getActivity(), cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();

        calculateAndZoomToBounds(cluster.getItems());

        return true;
    }

    /**
     * Fits the camera to every item's position with the current padding. The collection must not
     * be empty, since build() on an empty builder throws outside the try; failures from
     * animateCamera itself are only printed.
     */
    private void calculateAndZoomToBounds(Collection<Place> clusterItems){
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : clusterItems) {
            builder.include(item.getPosition());
        }
        final LatLngBounds bounds = builder.build();

        // Animate camera to the bounds
        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mZoomToBoundsPadding));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Place> cluster) {

    }

    @Override
    public boolean onClusterItemClick(Place place) {
        // false lets the map's default marker click handling run, showing the info window and
        // centring on the marker.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(Place place) {
        // open the activity to see details about the item selected
        PandaUtility.openActivityWithAutoIdArgument(
                getActivity(), ViewPlaceActivity.class, place._id);


    }

    /**
     * Draws a single place with the title, icon and anchor that the Place configures for itself,
     * and falls back to the place name alone as the title.
     */
    private class PlaceRenderer extends DefaultClusterRenderer<Place> {
        private final IconGenerator mIconGenerator = new IconGenerator(getActivity().getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getActivity().getApplicationContext());
        private final ImageView mImageView;
        private final ImageView mClusterImageView = null;
        private final int mDimension = 0;

        private Context mContext;

        public PlaceRenderer(Context context, GoogleMap map, ClusterManager<Place> clusterManager) {
            super(context, map, clusterManager);

            this.mContext = context;

            mImageView = new ImageView(getActivity().getApplicationContext());

            mIconGenerator.setContentView(mImageView);

        }

        @Override
        protected void onBeforeClusterItemRendered(Place place, MarkerOptions markerOptions) {
            // Options are built fresh for each place, and their title, icon and anchor are copied
            // onto the options the cluster library draws with.
            MarkerOptions newMarkerOptions = place.getConfiguredOnlineMapMarkerForPlace(mContext, getPandaDbHelper());
            if(newMarkerOptions != null){
                markerOptions.title(newMarkerOptions.getTitle());
                markerOptions.icon(newMarkerOptions.getIcon());
                markerOptions.anchor(newMarkerOptions.getAnchorU(), newMarkerOptions.getAnchorV());
            }else 
                {
                //Note that sometimes the configured marker options might be null
                markerOptions.title(place.name);
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Place> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        /**
         * Groups of up to ten places are drawn as separate markers, so exactly ten places show as
         * ten markers; eleven or more collapse into one cluster marker.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than 10 items.
            return cluster.getSize() > 10;
        }
    }


    private class PandaClusterAlgorithm implements Algorithm {

        @Override
        public void addItem(ClusterItem clusterItem) {

        }

        @Override
        public void addItems(Collection collection) {

        }

        @Override
        public void clearItems() {

        }

        @Override
        public void removeItem(ClusterItem clusterItem) {

        }

        @Override
        public Set<? extends Cluster> getClusters(double zoom) {
            return null;
        }

        @Override
        public Collection getItems() {
            return null;
        }
    }



}
