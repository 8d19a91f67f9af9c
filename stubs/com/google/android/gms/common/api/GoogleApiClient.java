// Stand-in for Google Play services' GoogleApiClient: connect() completes on the main looper and calls onConnected(null).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connect always succeeds here: onConnectionFailed and onConnectionSuspended are never called,
 * whereas the real client reports failures such as missing Play services through
 * onConnectionFailed.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The added APIs are dropped here; the real builder throws IllegalArgumentException when
         * no API was added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListeners);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
                    List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    /** Asynchronous like the real client: isConnected() turns true when the posted onConnected runs. */
    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) {
                    return; // disconnected before the connection completed
                }
                state = CONNECTED;
                for (ConnectionCallbacks cb : new ArrayList<>(callbacks)) {
                    cb.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public Context getContext() {
        return context;
    }
}
