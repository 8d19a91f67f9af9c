// Stand-in for Google Maps Android utils' DefaultClusterRenderer: adds one marker per cluster or per item to the GoogleMap, synchronously.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<>();
    private final Map<Cluster<T>, Marker> clusterToMarker = new HashMap<>();
    private final Map<Marker, T> markerToItem = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        onRemove();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                markerToCluster.put(marker, cluster);
                clusterToMarker.put(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    markerToItem.put(map.addMarker(options), item);
                }
            }
        }
    }

    @Override
    public void onRemove() {
        for (Marker m : markerToCluster.keySet()) m.remove();
        for (Marker m : markerToItem.keySet()) m.remove();
        markerToCluster.clear();
        clusterToMarker.clear();
        markerToItem.clear();
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }

    /** The marker of a cluster drawn as a cluster, or null. */
    public Marker getMarker(Cluster<T> cluster) {
        return clusterToMarker.get(cluster);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Here four items already get a cluster marker, while the library's default needs more
        // than four, so five.
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Default: the marker's title is the item count, centred on the position. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // The library instead gives the marker a drawn icon showing the count and sets no title.
        markerOptions.title(String.valueOf(cluster.getSize())).anchor(0.5f, 0.5f);
    }
}
