/*
 * Fetches one page of a hashtag's photos for an Instagram module on a background thread, stores
 * the photos not yet seen, and reports the next page's tag to a handler on the main thread.
 * getImages resolves the section by its server id, then the module row by module id and section,
 * and builds the URL from the module's hashtag. It writes the page in one transaction through
 * saveImage, then reads the pagination cursor. The caller passes the returned tag back as maxTagId
 * to get the following page, and refreshNeeded tells whether such a tag exists.
 */
package com.pelretec.panda.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.model.InstagramImage;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTInstagramModule;
import com.pelretec.panda.model.TTSection;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Loads the photos of a module's hashtag, one page at a time, from
 * {instagramServerUrl}tags/{hashtag}.json (newest page) or tags/{hashtag}/{maxTagId}.json.
 */
public class InstagramAPI {
    private static final String TAG = "InstagramAPI";

    public interface OnInstagramUpdateCompleteHandler {
        // nextTag is null when there are no more pages
        void onUpdateComplete(String nextTag);

        void onUpdateFailed();
    }

    private final Context context;
    private final PandaDbHelper dbHelper;

    public InstagramAPI(Context ctx, PandaDbHelper db) {
        this.context = ctx.getApplicationContext();
        this.dbHelper = db;
    }

    /**
     * True only for a non-empty tag. Null or "" means there is no further page, which is what
     * onUpdateComplete receives when pagination has no next_max_tag_id.
     */
    public boolean refreshNeeded(String nextMaxTagId) {
        return !TextUtils.isEmpty(nextMaxTagId);
    }

    /**
     * Stores the page's photos that are new for the section (server id, as a String) and calls the
     * handler on the main thread. maxTagId null or "" asks for the newest page.
     */
    public void getImages(final String moduleId, final String sectionId, final String maxTagId,
                          final OnInstagramUpdateCompleteHandler handler) {
        final String serverUrl = PandaConfiguration.getInstance(context).instagramServerUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String nextTag = null;
                boolean success = false;
                try {
                    // sectionId arrives as a String and is parsed here. A non-numeric value, a
                    // section missing from the database, or no matching module makes a later step
                    // throw, and the catch turns that into onUpdateFailed.
                    final TTSection section = PandaAPI.findSection(dbHelper, Integer.parseInt(sectionId));
                    QueryBuilder<TTInstagramModule, Integer> moduleQb = dbHelper.getInstagramModuleDao().queryBuilder();
                    moduleQb.where().eq("module", moduleId).and().eq("section", section._id);
                    TTInstagramModule module = moduleQb.queryForFirst();
                    // For hashtag "harbour", maxTagId "" gives
                    // "{instagramServerUrl}tags/harbour.json" and maxTagId "123" gives
                    // ".../tags/harbour/123.json". Uri.encode escapes characters such as '/' or
                    // '#' so they cannot change the path.
                    String url = serverUrl + "tags/" + Uri.encode(module.hashtag)
                            + (TextUtils.isEmpty(maxTagId) ? "" : "/" + Uri.encode(maxTagId)) + ".json";
                    final JsonObject json = PandaAPI.getJson(url);
                    // One transaction per page, so that two fetches of the same page (the grid
                    // starts two at once) do not both store a photo that is new to each
                    TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (JsonElement element : PandaAPI.array(json, "data")) {
                                saveImage(element.getAsJsonObject(), section);
                            }
                            return null;
                        }
                    });
                    // Only reached after the transaction committed; a failed save throws before
                    // this point, so the page is reported as failed. nextTag stays null when
                    // pagination or its key is missing, and the handler reads that as the last
                    // page.
                    JsonObject pagination = json.getAsJsonObject("pagination");
                    if (pagination != null && pagination.has("next_max_tag_id")) {
                        nextTag = pagination.get("next_max_tag_id").getAsString();
                    }
                    success = true;
                } catch (Exception e) {
                    Log.e(TAG, "Loading the photos of module " + moduleId + " failed", e);
                }
                // Copied into finals so the main-thread Runnable can capture them.
                final boolean result = success;
                final String next = nextTag;
                PandaAPI.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            handler.onUpdateComplete(next);
                        } else {
                            handler.onUpdateFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private void saveImage(JsonObject item, TTSection section) throws SQLException {
        String instagramId = item.get("id").getAsString();
        // Skips a photo already stored for this section. The same server id can still be stored
        // once for each other section.
        if (dbHelper.getInstagramImageDao().queryBuilder().where()
                .eq("instagramId", instagramId).and().eq("section", section._id).countOf() > 0) {
            return;
        }
        InstagramImage image = new InstagramImage();
        image.instagramId = instagramId;
        image.section = section;
        JsonObject images = item.getAsJsonObject("images");
        image.imageUrlThumb = images.getAsJsonObject("thumbnail").get("url").getAsString();
        image.imageUrl = images.getAsJsonObject("standard_resolution").get("url").getAsString();
        // caption is null for a photo without one
        JsonElement caption = item.get("caption");
        // A JSON null caption arrives as JsonNull, not as an object, so it leaves image.caption
        // unset as well.
        if (caption != null && caption.isJsonObject()) {
            image.caption = caption.getAsJsonObject().get("text").getAsString();
        }
        image.username = item.getAsJsonObject("user").get("username").getAsString();
        // created_time is in epoch seconds
        image.created = new Date(item.get("created_time").getAsLong() * 1000);
        dbHelper.getInstagramImageDao().create(image);
    }
}
