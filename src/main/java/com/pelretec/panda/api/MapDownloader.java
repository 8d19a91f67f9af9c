/*
 * Streams a place group's offline map from its link into app storage on a background thread, then
 * tells a handler on the main thread whether it worked. Bytes go to "{mapName}.part" first and are
 * renamed to the final name after the stream ends. An exception at any step, or a failed rename,
 * leads to onUpdateFailed.
 */
package com.pelretec.panda.api;

import android.content.Context;
import android.util.Log;

import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a group's offline map (offlineMapLink) to getFilesDir()/group.getMapName(), the file
 * PlaceGroup.mapDownloaded checks.
 */
public class MapDownloader {
    private static final String TAG = "MapDownloader";

    public interface OnMapUpdateCompleteHandler {
        void onUpdateComplete();

        void onUpdateFailed();
    }

    private final Context context;

    public MapDownloader(Context ctx, PandaDbHelper db) {
        this.context = ctx.getApplicationContext();
    }

    /**
     * Downloads off the main thread, then calls the handler on the main thread. The file appears
     * under its name only when complete.
     */
    public void downloadOfflineMap(final PlaceGroup group, final OnMapUpdateCompleteHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // Without a map link getMapName() is null and this throws
                    File file = new File(context.getFilesDir(), group.getMapName());
                    // A failed download leaves the .part file in place. The next attempt opens it
                    // with FileOutputStream, which truncates it, so writing starts again from the
                    // beginning.
                    File partFile = new File(context.getFilesDir(), group.getMapName() + ".part");
                    HttpURLConnection connection = (HttpURLConnection) new URL(group.offlineMapLink).openConnection();
                    try {
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(partFile);
                        try {
                            byte[] buffer = new byte[16384];
                            int count;
                            // Copies in 16 KB chunks until read returns -1. A read can return
                            // fewer bytes than the buffer holds, so only count bytes are written
                            // each time.
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                        } finally {
                            // Together, the nested finally blocks close the file and disconnect
                            // even when the copy throws, and the exception still reaches the outer
                            // catch.
                            out.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // renameTo reports failure by returning false rather than throwing, so its
                    // result becomes the success flag.
                    success = partFile.renameTo(file);
                } catch (Exception e) {
                    Log.e(TAG, "Downloading the map of " + group + " failed", e);
                }
                final boolean result = success;
                PandaAPI.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            handler.onUpdateComplete();
                        } else {
                            handler.onUpdateFailed();
                        }
                    }
                });
            }
        }).start();
    }
}
