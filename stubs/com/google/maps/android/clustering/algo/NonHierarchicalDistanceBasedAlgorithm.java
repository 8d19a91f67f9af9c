// Stand-in for Google Maps Android utils' NonHierarchicalDistanceBasedAlgorithm: greedy grouping of items within ~100 px at the given zoom.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final double MAX_DISTANCE_PX = 100;

    private final List<T> items = new ArrayList<>();

    @Override
    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public void removeItem(T item) {
        items.remove(item);
    }

    @Override
    public Collection<T> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** Each not yet taken item starts a cluster at its own position and takes every free item in a box around it. */
    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // The fractional zoom is used as it is, while the library first cuts it to a whole level;
        // at zoom 10.5 the box here is 2^-0.5, about 0.71 times the library's.
        double span = MAX_DISTANCE_PX / (256 * Math.pow(2, zoom)); // in world units, the world being 1 x 1
        Set<Group<T>> clusters = new LinkedHashSet<>();
        List<T> free = new ArrayList<>(items);
        while (!free.isEmpty()) {
            T center = free.remove(0);
            Group<T> group = new Group<>(center.getPosition());
            group.items.add(center);
            double cx = x(center.getPosition());
            double cy = y(center.getPosition());
            for (int i = free.size() - 1; i >= 0; i--) {
                LatLng p = free.get(i).getPosition();
                if (Math.abs(x(p) - cx) <= span / 2 && Math.abs(y(p) - cy) <= span / 2) {
                    // An item taken here stays in this cluster, while the library moves an item to
                    // a later centre that is closer to it.
                    group.items.add(free.remove(i));
                }
            }
            clusters.add(group);
        }
        return clusters;
    }

    private static double x(LatLng p) {
        return p.longitude / 360 + 0.5;
    }

    private static double y(LatLng p) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, p.latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        final List<T> items = new ArrayList<>();

        Group(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
