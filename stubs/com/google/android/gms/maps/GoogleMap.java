// Stand-in for Google Play services' GoogleMap: an in-memory map (markers, camera, listeners, UI settings); no drawing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0f, 0f);
    private boolean myLocationEnabled;
    private int width;
    private int height;
    private boolean laidOut;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;

    public GoogleMap() {}

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The listener hears of every camera move, on the main looper after the move (never inside moveCamera). */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) {
            m.remove();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, width, height);
        postCameraChange();
    }

    /** No animation: the camera jumps like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    // ---- Stand-in only: inspection and user actions for tests ----

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** A tap on a marker: the click listener runs; unless it returns true the marker's info window opens. */
    public boolean performMarkerClick(Marker marker) {
        OnMarkerClickListener l = markerClickListener;
        if (l != null && l.onMarkerClick(marker)) {
            return true;
        }
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
        marker.showInfoWindow();
        return false;
    }

    /** A tap on a marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the map away from markers. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    // ---- Called by the map fragments ----

    /** The map's view was laid out; the first layout reports the initial camera, like the real map's first render. */
    void onLayout(int width, int height) {
        this.width = width;
        this.height = height;
        if (!laidOut) {
            laidOut = true;
            postCameraChange();
        }
    }

    private void postCameraChange() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener l = cameraChangeListener;
                if (l != null) {
                    l.onCameraChange(camera);
                }
            }
        });
    }
}
