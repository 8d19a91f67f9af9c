// Stand-in for Google Maps Android utils' ClusterRenderer: turns clusters into markers and maps markers back.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    /** Replaces the markers of the previous clusters with markers for these. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** Removes every marker this renderer added. */
    void onRemove();

    /** The cluster a cluster marker stands for, or null. */
    Cluster<T> getCluster(Marker marker);

    /** The item a single-item marker stands for, or null. */
    T getClusterItem(Marker marker);
}
