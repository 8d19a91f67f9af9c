// Stand-in for Google Play services' BitmapDescriptor: remembers where a marker image comes from; never loaded.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final String asset;
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(String asset, Bitmap bitmap, int resourceId) {
        this.asset = asset;
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        if (asset != null) return "BitmapDescriptor{asset=" + asset + "}";
        if (bitmap != null) return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
    }
}
