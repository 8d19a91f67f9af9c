package com.pelretec.evp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Online map of a group's places, supplied by a PlacesProvider (the host activity unless one is
 * set). A marker per place, the camera fitted to them once the map is laid out; an info window
 * opens its place.
 */
public class GroupMapFragment extends PandaSupportMapFragment {
    private GroupPlacesFragment.PlacesProvider mPlacesProvider;
    private int mZoomToBoundsPadding = 70;
    private final Map<Marker, Place> mMarkerMapping = new HashMap<Marker, Place>();

    public static GroupMapFragment newInstance(int groupId) {
        GroupMapFragment fragment = new GroupMapFragment();
        Bundle args = new Bundle();
        args.putInt("content_autoid", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlacesProvider(GroupPlacesFragment.PlacesProvider placesProvider) {
        mPlacesProvider = placesProvider;
    }

    public void setZoomToBoundsPadding(int padding) {
        mZoomToBoundsPadding = padding;
    }

    public boolean getUseClustering() {
        return false;
    }

    @Override
    public void setUpClusterer() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mPlacesProvider == null && activity instanceof GroupPlacesFragment.PlacesProvider) {
            mPlacesProvider = (GroupPlacesFragment.PlacesProvider) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preview hosts handle the taps themselves in onMapAttached.
        if (getMapFragmentAttachedListener() == null) {
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Place place = mMarkerMapping.get(marker);
                    if (place != null) {
                        PandaUtility.openActivityWithAutoIdArgument(getActivity(), ViewPlaceActivity.class, place._id);
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fitting the camera to bounds needs the map's size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                refreshMapMarkers();
            }
        });
    }

    /** The places to plot; null plots none. */
    protected List<Place> getPlaces() throws SQLException {
        return mPlacesProvider != null ? mPlacesProvider.getPlacesList() : null;
    }

    public void refreshMapMarkers() {
        if (mMap == null || getActivity() == null) {
            return;
        }
        mMap.clear();
        mMarkerMapping.clear();
        List<Place> places = null;
        try {
            places = getPlaces();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (places == null) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Place place : places) {
            // Places without a location get no marker.
            MarkerOptions marker = place.getConfiguredOnlineMapMarkerForPlace(getActivity(), getPandaDbHelper());
            if (marker != null) {
                mMarkerMapping.put(mMap.addMarker(marker), place);
                bounds.include(marker.getPosition());
            }
        }
        if (!mMarkerMapping.isEmpty()) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), mZoomToBoundsPadding));
        }
    }
}
