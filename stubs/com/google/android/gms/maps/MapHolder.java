// Shared part of the SupportMapFragment and MapFragment stand-ins: the GoogleMap, its plain view and queued getMapAsync callbacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class MapHolder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    GoogleMap getMap() {
        return map;
    }

    View createView(Context context) {
        if (map == null) {
            map = new GoogleMap();
        }
        // The view is a blank FrameLayout, while the real map fragment's view draws the map.
        final FrameLayout view = new FrameLayout(context);
        final GoogleMap m = map;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m.onLayout(view.getWidth(), view.getHeight());
            }
        });
        deliverPending();
        return view;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) {
            deliverPending();
        }
    }

    private void deliverPending() {
        final GoogleMap m = map;
        for (final OnMapReadyCallback cb : pending) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onMapReady(m);
                }
            });
        }
        pending.clear();
    }
}
