/*
 * Shows the active places on either an online map, held in a child fragment, or an offline tile
 * map view, choosing by network availability and a configuration flag. onCreateView hides both map
 * views, and onTabReselected makes one of them visible, starts the offline tile load if needed and
 * then calls refreshData. refreshData reloads places from the database and redraws whichever map
 * the same condition selects. The place list is exposed through getPlacesList to the online map
 * child, which receives this fragment as its places provider. Database update events on the event
 * bus trigger the same reload, and offline markers are tracked so each redraw and each pause can
 * remove them.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends PandaFragment implements PandaTabFragment, GroupPlacesFragment.PlacesProvider, OnMapReadyCallback {
    /**
     * Child fragment that hosts the online map; it is found by tag or created in
     * initializeOnlineMapFragment, and recreated in onTabReselected if still null.
     */
    private OnlineMapFragment mOnlineMapFragment;
    private View mOnlineMapView;
    private MapView mOfflineMapView;
    /**
     * Read from configuration in onCreateView; with no network available it selects the offline
     * map in onTabReselected and refreshMap.
     */
    private boolean useOfflineMap = false;
    /**
     * Becomes true only inside the tile callback, so until tiles arrive every switch to the
     * offline view starts another tile load.
     */
    private boolean offlineMapLoaded = false;
    /**
     * Markers currently added to the offline view, kept so they can be removed before a redraw and
     * on pause.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * Places from the last reloadPlaces call; it is replaced, not mutated, on each reload.
     */
    private List<Place> mMapPlaces  = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_map"));

        // Lets databaseContentUpdated receive events; the matching unregister is in onDestroy.
        getPandaDbEventBus().register(this);

        // Runs after onCreateView, so the container the child fragment is added to already exists
        // in the inflated layout.
        initializeOnlineMapFragment();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The clusterer is only set up once the map is ready; getMapAsync is requested with this
        // fragment as callback.
        mOnlineMapFragment.setUpClusterer();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_map"), container, false);
        mOfflineMapView = (MapView) view.findViewById(MainActivity.ResourceNamed("id/map_view_offline"));
        mOnlineMapView = view.findViewById(MainActivity.ResourceNamed("id/map_view_online"));
        // Read per view creation, so a configuration change takes effect the next time the view is
        // built.
        useOfflineMap = PandaConfiguration.getInstance(getActivity()).loadsOfflineMap();

        // Both maps start hidden so the first onTabReselected sees GONE on whichever branch it
        // takes, switches the map and triggers refreshData.
        mOnlineMapView.setVisibility(View.GONE);
        mOfflineMapView.setVisibility(View.GONE);

        return view;
    }

    private void initializeOnlineMapFragment() {
        FragmentManager fm = getChildFragmentManager();
        // Flushes committed transactions first so a child fragment added earlier can be found by
        // its tag instead of a second one being added to the same container.
        fm.executePendingTransactions();
        mOnlineMapFragment = (OnlineMapFragment) fm.findFragmentByTag("onlineMapFrag" + MapFragment.class.getName());

        if (mOnlineMapFragment ==  null) {
            mOnlineMapFragment = new OnlineMapFragment();
            mOnlineMapFragment.setPlacesProvider(this);
            mOnlineMapFragment.setZoomToBoundsPadding(75);
            // onMapReady only sets up the clusterer, so the map callback is requested only when
            // clustering is on.
            if(mOnlineMapFragment.getUseClustering()){
                mOnlineMapFragment.getMapAsync(this);
            }

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(MainActivity.ResourceNamed("id/map_view_online"), mOnlineMapFragment, "onlineMapFrag" + MapFragment.class.getName()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location display is on only while resumed; onPause turns it off again.
        mOfflineMapView.setUserLocationEnabled(true);
    }

    public void refreshData() {
        // Places must be reloaded before the map refresh so both maps draw the new list.
        reloadPlaces();
        refreshMap();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab) {
        boolean mapWasSwitched = false;

        // Same condition as refreshMap: offline only when there is no network and configuration
        // allows it; otherwise the online map is used.
        if (!PandaUtility.isNetworkAvailable(getActivity()) && useOfflineMap) {

            // Only acts when the offline map is hidden; reselecting the tab while it is already
            // showing does nothing, including no refresh.
            if (mOfflineMapView.getVisibility() == View.GONE) {
                mOnlineMapView.setVisibility(View.GONE);
                mOfflineMapView.setVisibility(View.VISIBLE);
                mapWasSwitched = true;
                // Tiles load asynchronously, so refreshData below may place markers before the
                // tile source is set.
                if(!offlineMapLoaded){
                    TileLoader tileLoader = new TileLoader();
                    tileLoader.loadTilesAsync(getActivity(), new TileLoader.OnTilesLoaded() {
                        @Override
                        public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                            mOfflineMapView.setTileSource(mbTilesLayer);
                            offlineMapLoaded = true;
                        }
                    });
                }
            }
        } else {
            if (mOnlineMapView.getVisibility() == View.GONE) {

                mOfflineMapView.setVisibility(View.GONE);
                mOnlineMapView.setVisibility(View.VISIBLE);
                mapWasSwitched = true;
                // Unlike initializeOnlineMapFragment, this path requests the map callback whether
                // or not clustering is used.
                if (mOnlineMapFragment == null) {
                    mOnlineMapFragment = new OnlineMapFragment();
                    mOnlineMapFragment.setPlacesProvider(this);
                    mOnlineMapFragment.setZoomToBoundsPadding(75);
                    mOnlineMapFragment.getMapAsync(this);

                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction fmTransaction = fm.beginTransaction();

                    fmTransaction.add(MainActivity.ResourceNamed("id/map_view_online"), mOnlineMapFragment, "onlineMapFrag" + MapFragment.class.getName()).commit();

                }
            }
        }

        // A refresh happens only when the visible map changed; otherwise the current markers stay.
        if (mapWasSwitched) {
            refreshData();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Markers removed here are not restored by onResume; they reappear on the next
        // refreshData, from a map switch or a database event.
        if (mOfflineMapView != null && mMarkers.size()>0){
            for (Marker marker : mMarkers){
                mOfflineMapView.removeMarker(marker);
            }
        }
        mMarkers.clear();

        mOfflineMapView.setUserLocationEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
        // Releases the offline tile provider once the fragment is destroyed.
        mOfflineMapView.getTileProvider().detach();
    }

    public void reloadPlaces() {
        try {
            // On SQLException the list becomes empty rather than keeping the previous places, so
            // the map is cleared on the next refresh.
            mMapPlaces = getPandaDbHelper().getPlaceDao().queryForAllActive();
        } catch (SQLException e) {
            e.printStackTrace();
            mMapPlaces = new ArrayList<Place>();
        }
    }

    /*
    * Refresh the online or the offline map based on which one is active
    * */
    protected void refreshMap() {
        if (!PandaUtility.isNetworkAvailable(getActivity()) && useOfflineMap) {
            refreshOfflineMap();

        } else {
            // mOnlineMapFragment is set in onActivityCreated, so it exists by the time a refresh
            // can run.
            mOnlineMapFragment.refresh();

        }
    }

    /*
    * Takes care of refreshing the offline map*/
    private void refreshOfflineMap() {

        if (mOfflineMapView != null) {
            //this acts as a default
            mOfflineMapView.setZoom(15.0f);
            // These defaults remain only when no place has coordinates; otherwise the steps below
            // recenter and rezoom.
            mOfflineMapView.setCenter(new LatLng(56.0, 12.0));

            // Earlier markers are removed first so repeated refreshes do not stack duplicates.
            if(mMarkers.size()>0){
                for (Marker marker : mMarkers){
                    mOfflineMapView.removeMarker(marker);
                }
            }
            mMarkers.clear();

            ArrayList<LatLng> points = new ArrayList<>();
            for (Place place : mMapPlaces) {
                // A place with either coordinate exactly 0 is treated as unplaced; for example
                // latitude 0.0 with longitude 12.0 is skipped too.
                if (place.latitude != 0 && place.longitude != 0) {
                    Marker marker = place.getConfiguredOfflineMapMarkerForPlace(getActivity(), getPandaDbHelper());
                    mOfflineMapView.addMarker(marker);
                    mMarkers.add(marker);
                    LatLng point = new LatLng(place.latitude, place.longitude);
                    points.add(point);
                }
            }
            // The box is built even from an empty list but is used only when there is at least one
            // point.
            BoundingBox box = BoundingBox.fromLatLngs(points);
            // One point: its box center is the point itself, shown at fixed zoom 16. Several
            // points: the view is fitted to the box, then zoomed out one level, for example 14 to
            // 13, leaving room around the outer markers.
            if (points.size() == 1) {
                mOfflineMapView.setCenter(box.getCenter());
                mOfflineMapView.setZoom(16.0f);
            } else if (points.size() > 1) {
                mOfflineMapView.zoomToBoundingBox(box, true);
                mOfflineMapView.setZoom(mOfflineMapView.getZoomLevel() - 1.0f);
            }

            // Until a marker has been added the map has no itemized overlay to replace.
            if (mOfflineMapView.getItemizedOverlays().isEmpty()) {
                return;
            }

            //replace the first itemized overlay with one that opens the place when its tooltip is touched
            mOfflineMapView.removeOverlay(mOfflineMapView.getItemizedOverlays().get(0));

            // The new overlay is built over mMarkers, the same list the refresh just filled.
            ItemizedIconOverlay overlay = new ItemizedIconOverlay(getActivity(), mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                @Override
                public boolean onItemSingleTapUp(int i, final Marker marker) {
                    mOfflineMapView.selectMarker(marker);
                    marker.getToolTip(mOfflineMapView).getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                mOfflineMapView.selectMarker(marker);
                                Place p = (Place) marker.getRelatedObject();
                                PandaUtility.openActivityWithAutoIdArgument(mOfflineMapView.getContext(), ViewPlaceActivity.class, p._id);
                            }

                            // Returning false leaves the touch unconsumed so the tooltip view
                            // still handles it.
                            return false;
                        }
                    });
                    // Returning true marks the tap as handled by this overlay.
                    return true;
                }

                @Override
                public boolean onItemLongPress(int i, Marker marker) {
                    // Long presses are not handled.
                    return false;
                }
            });
            mOfflineMapView.addItemizedOverlay(overlay);
        }
    }

    @Subscribe
    public void databaseContentUpdated(DatabaseContentUpdatedEvent event) {
        // The event can arrive while detached; refreshData needs the activity for the network
        // check and for building markers.
        if (getActivity() != null) {
            refreshData();
        }
    }

    @Override
    public boolean displayingPopularPlaces() {
        return false;
    }

    @Override
    public List<Place> getPlacesList() {
        // Returns the live list from the last reload, not a copy.
        return mMapPlaces;
    }
}
