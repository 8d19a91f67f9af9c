// Stand-in for Google Play services' CameraUpdate: a camera move (target + zoom, or bounds + padding) that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map view of width x height pixels (0 when not laid out). */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, clamp(zoom), current.tilt, current.bearing);
        }
        double w = width > 2 * padding ? width - 2 * padding : 256;
        double h = height > 2 * padding ? height - 2 * padding : 256;
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double spanY = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double z = MAX_ZOOM;
        if (spanX > 0) z = Math.min(z, log2(w / (256 * spanX)));
        if (spanY > 0) z = Math.min(z, log2(h / (256 * spanY)));
        return new CameraPosition(bounds.getCenter(), clamp((float) z), 0f, 0f);
    }

    /** Mercator y of a latitude in [0, 1], north at 0. */
    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private static float clamp(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }
}
