// Stand-in for Google Play services' SupportMapFragment: holds an in-memory GoogleMap and a plain FrameLayout view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final MapHolder holder = new MapHolder();

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder.createView(getActivity());
    }

    /** Null until the fragment's view has been created. */
    public GoogleMap getMap() {
        return holder.getMap();
    }

    /** Calls back on the main looper once the map exists (after onCreateView). */
    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback);
    }
}
