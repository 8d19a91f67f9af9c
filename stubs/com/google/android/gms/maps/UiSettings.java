// Stand-in for Google Play services' UiSettings: plain flags, read back by the getters.
package com.google.android.gms.maps;

/**
 * Scroll, tilt and rotate gestures can be changed only through setAllGesturesEnabled here, while
 * the real UiSettings has a setter for each.
 */
public final class UiSettings {
    private boolean zoomControls = true;
    private boolean myLocationButton = true;
    private boolean zoomGestures = true;
    private boolean scrollGestures = true;
    private boolean tiltGestures = true;
    private boolean rotateGestures = true;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
        scrollGestures = enabled;
        tiltGestures = enabled;
        rotateGestures = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }
}
