// Stand-in for Google Maps Android utils' ClusterItem (0.3.x/0.4.x shape: position only).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
