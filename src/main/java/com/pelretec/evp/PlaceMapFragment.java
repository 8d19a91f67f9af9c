/*
 * Shows one place on a small map: once the activity exists it reads the place by the id stored in
 * the arguments, asks the place for its configured marker, and adds that marker with the camera
 * centred on the place.
 */
package com.pelretec.evp;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.model.Place;

import java.sql.SQLException;

/**
 * The small online map of one place: its marker, centred.
 */
public class PlaceMapFragment extends PandaSupportMapFragment {
    private static final String TAG = "PlaceMapFragment";

    public static PlaceMapFragment newInstance(int placeId) {
        PlaceMapFragment fragment = new PlaceMapFragment();
        Bundle args = new Bundle();
        args.putInt("content_autoid", placeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Relies on the "content_autoid" argument that newInstance puts in the bundle.
            Place place = getPandaDbHelper().getPlaceDao().queryForId(getArguments().getInt("content_autoid"));
            MarkerOptions marker = place.getConfiguredOnlineMapMarkerForPlace(getActivity(), getPandaDbHelper());
            // With no marker or no map the map is left as it is; otherwise the camera jumps to
            // zoom level 15 on the place's position.
            if (marker != null && mMap != null) {
                mMap.addMarker(marker);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getPosition(), 15));
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot load the place", e);
        }
    }

    /**
     * Left empty so that no clusterer is set up; the single marker goes straight onto the map.
     */
    @Override
    protected void setUpClusterer() {
    }
}
