package com.pelretec.evp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.pelretec.panda.model.PlaceGroup;

import java.io.File;

/**
 * Opens the MBTiles layers of the offline maps off the main thread: the base map from the assets,
 * or a group's downloaded map. The callback runs on the main thread, with null when the layer
 * cannot be opened.
 */
public class TileLoader {
    private static final String TAG = "TileLoader";

    public interface OnTilesLoaded {
        void onTileLoaded(MBTilesLayer layer);
    }

    private AsyncTask<Void, Void, MBTilesLayer> mTask;

    public void loadTilesAsync(Context ctx, OnTilesLoaded callback) {
        loadTilesAsync(ctx, null, callback);
    }

    /** A group without a downloaded map gets the base map. */
    public void loadTilesAsync(Context ctx, final PlaceGroup group, final OnTilesLoaded callback) {
        final Context context = ctx.getApplicationContext();
        mTask = new AsyncTask<Void, Void, MBTilesLayer>() {
            @Override
            protected MBTilesLayer doInBackground(Void... params) {
                try {
                    if (group != null && group.mapDownloaded(context)) {
                        return new MBTilesLayer(new File(context.getFilesDir(), group.getMapName()));
                    }
                    return new MBTilesLayer(context, context.getString(MainActivity.ResourceNamed("string/mapbox_tileresource_name")));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Cannot open the map tiles", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MBTilesLayer layer) {
                callback.onTileLoaded(layer);
            }
        }.execute();
    }

    public void stop() {
        if (mTask != null) {
            mTask.cancel(false);
        }
    }
}
