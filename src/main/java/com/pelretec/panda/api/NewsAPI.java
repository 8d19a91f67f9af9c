/*
 * Replaces a section's news posts and their images with the server's list. getNewsPosts downloads
 * news/{sectionId}.json on a background thread, runs saveNews inside one transaction and reports
 * to a handler on the main thread. PandaAPI.saveSection also calls saveNews inside its own
 * transaction. saveNews deletes the old rows before inserting the new ones, so a transaction that
 * fails keeps the previous news.
 */
package com.pelretec.panda.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.model.NewsPost;
import com.pelretec.panda.model.NewsPostImage;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Downloads a section's news ({contentServerUrl}news/{sectionId}.json) into the database.
 */
public class NewsAPI {
    private static final String TAG = "NewsAPI";

    public interface OnNewsUpdateCompleteHandler {
        void onUpdateComplete();

        void onUpdateFailed();
    }

    private final Context context;
    private final PandaDbHelper dbHelper;

    public NewsAPI(Context ctx, PandaDbHelper db) {
        this.context = ctx.getApplicationContext();
        this.dbHelper = db;
    }

    /**
     * Replaces the news of the section (server id) off the main thread, then calls the handler on
     * the main thread. Fails when the section is not in the database.
     */
    public void getNewsPosts(final int sectionId, final OnNewsUpdateCompleteHandler handler) {
        // The configuration is read on the calling thread, before the worker starts.
        final String url = PandaConfiguration.getInstance(context).contentServerUrl + "news/" + sectionId + ".json";
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    final JsonObject json = PandaAPI.getJson(url);
                    TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            saveNews(dbHelper, PandaAPI.findSection(dbHelper, sectionId), PandaAPI.array(json, "news"));
                            return null;
                        }
                    });
                    success = true;
                } catch (Exception e) {
                    Log.e(TAG, "Loading " + url + " failed", e);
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

    /**
     * Replaces the section's posts (and their images) with posts, the "news" array of
     * news/{id}.json and of sections/{id}.json.
     */
    static void saveNews(PandaDbHelper db, TTSection section, JsonArray posts) throws SQLException {
        // The deletes run from the outside in. Image rows are found through the post-image link
        // rows, so they must go before those links, and the links must go before the posts they
        // point to. In any other order the sub-queries would find nothing and the image rows would
        // stay behind.
        QueryBuilder<NewsPost, Integer> oldPosts = db.getNewsPostDao().queryBuilder().selectColumns("_id");
        oldPosts.where().eq("section", section._id);
        QueryBuilder<NewsPostImage, Integer> oldImages = db.getNewsPostImageDao().queryBuilder().selectColumns("image");
        // Nested sub-query: image ids from link rows whose newsPost is one of the section's post
        // _ids.
        oldImages.where().in("newsPost", oldPosts);
        PandaAPI.deleteIn(db.getImageDao(), "_id", oldImages);
        PandaAPI.deleteIn(db.getNewsPostImageDao(), "newsPost", oldPosts);
        PandaAPI.deleteInSection(db.getNewsPostDao(), section);

        for (JsonElement element : posts) {
            // GSON fills only the plain columns; the section and the images are set here from the
            // JSON tree.
            NewsPost post = PandaAPI.GSON.fromJson(element, NewsPost.class);
            post.section = section;
            db.getNewsPostDao().create(post);
            JsonArray images = PandaAPI.array(element.getAsJsonObject(), "images");
            // order keeps the position in the server's array; for example, the third image gets
            // order 2.
            for (int i = 0; i < images.size(); i++) {
                NewsPostImage postImage = new NewsPostImage();
                postImage.newsPost = post;
                // Each call creates a new Image row, so an image used by two posts is stored
                // twice.
                postImage.image = PandaAPI.saveImage(db, images.get(i));
                postImage.order = i;
                db.getNewsPostImageDao().create(postImage);
            }
        }
    }
}
