/*
 * Base map fragment that takes the GoogleMap once its activity is created, enables the my-location
 * layer and zoom controls, passes the map to an optional MapAttachedListener, and installs an info
 * window adapter that shows only the marker title in a padded layout. Each time the fragment is
 * marked visible to the user, it reports a view name to PandaAnalytics: trackedViewName if set,
 * otherwise the class name with "Fragment" replaced by "ViewController". A listener must be set
 * before onActivityCreated runs to receive the map. Subclasses supply setUpClusterer and reach the
 * database helper and event bus through PandaApplication.
 */
package com.pelretec.panda;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelretec.panda.model.PandaDbHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.squareup.otto.Bus;

import net.ixvedor.base.R;

public abstract class PandaSupportMapFragment extends SupportMapFragment {
    protected GoogleMap mMap;
    public String moduleId;
    public String trackedViewName;
    protected abstract void setUpClusterer();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMap = this.getMap();
        // When getMap returns null setup stops here, so neither the listener nor the info window
        // adapter is installed.
        if (mMap == null) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        if (mFragmentAttachedListener != null && mMap != null) {
            mFragmentAttachedListener.onMapAttached(mMap);
        }
        mMap.setInfoWindowAdapter(new PaddedInfoWindowAdapter(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Analytics are sent only when the hint turns visible, once for each such call.
        if (isVisibleToUser) {
            onFragmentBecameVisible();
        }
    }

    protected PandaDbHelper getPandaDbHelper() {
        // Requires an attached activity whose application is PandaApplication; before attach
        // getActivity is null.
        return ((PandaApplication) getActivity().getApplication()).getDbHelper();
    }

    protected Bus getPandaDbEventBus() {
        return ((PandaApplication) getActivity().getApplication()).getDbEventBus();
    }

    public interface MapAttachedListener {
        void onMapAttached(GoogleMap map);
    }

    public void setMapFragmentAttachedListener(MapAttachedListener listener) {
        mFragmentAttachedListener = listener;
    }

    public MapAttachedListener getMapFragmentAttachedListener() {
        return mFragmentAttachedListener;
    }

    /**
     * Set through setMapFragmentAttachedListener; it is null until a caller sets it.
     */
    private MapAttachedListener mFragmentAttachedListener = null;

    protected void onFragmentBecameVisible() {
        String tvn;

        tvn = (this.trackedViewName != null) ? this.trackedViewName : this.getClass().getSimpleName().replace("Fragment", "ViewController");

        PandaAnalytics.sendView(tvn);
    }

    class PaddedInfoWindowAdapter
            implements GoogleMap.InfoWindowAdapter {

        /**
         * A single view is inflated once and reused for every marker, with only its title text
         * changed.
         */
        private final View contentsView;

        PaddedInfoWindowAdapter(Activity context) {
            contentsView = context.getLayoutInflater().inflate(R.layout.padded_map_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null makes the map keep its default window frame and ask getInfoContents
            // for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = ((TextView) contentsView.findViewById(R.id.title));
            tvTitle.setText(marker.getTitle());
            return contentsView;
        }
    }
}
