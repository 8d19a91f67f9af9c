// Stand-in for Google Play services' LocationServices: the fused location API hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Fused location goes straight to LocationManager, which is not how the fused provider works: the
 * last location is the newer of the GPS and network fixes, and updates come from GPS alone.
 */
public final class LocationServices {
    private static final String TAG = "FusedLocationStandIn";

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private LocationServices() {}

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, Forwarder> forwarders = new IdentityHashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = locationManager(client);
            Location best = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) {
                        best = l;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "no last location from " + provider + ": " + e);
                }
            }
            return best;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationManager lm = locationManager(client);
            Forwarder f = new Forwarder(client, listener, lm);
            long interval = request != null ? request.getInterval() : 0L;
            try {
                // Only the request's interval is used; its priority and fastest interval are
                // ignored here, while the real fused provider picks its sources by priority.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, f, Looper.getMainLooper());
                forwarders.put(listener, f);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "location updates not available: " + e);
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Forwarder f = forwarders.remove(listener);
            if (f != null) {
                f.manager.removeUpdates(f);
            }
        }

        /** Passes fixes on to the gms listener while its client stays connected; drops itself after a disconnect. */
        private final class Forwarder implements android.location.LocationListener {
            final GoogleApiClient client;
            final LocationListener target;
            final LocationManager manager;

            Forwarder(GoogleApiClient client, LocationListener target, LocationManager manager) {
                this.client = client;
                this.target = target;
                this.manager = manager;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected()) {
                    manager.removeUpdates(this);
                    if (forwarders.get(target) == this) {
                        forwarders.remove(target);
                    }
                    return;
                }
                target.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        }
    }
}
