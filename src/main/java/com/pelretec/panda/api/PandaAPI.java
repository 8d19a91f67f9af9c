/*
 * Synchronizes the content database with the content server. synchronizeSections and
 * synchronizeSection each give sync a path and a writer. sync downloads the JSON on a new thread
 * and runs the writer in one transaction, then, on the main thread, posts
 * DatabaseContentUpdatedEvent after a success and calls the handler. saveSections upserts the
 * section list and rebuilds the quiz. saveSection clears a section's content through
 * deleteSectionContent and rebuilds modules, categories, groups, places and news from the tree,
 * carrying favourites over. The static helpers are shared with NewsAPI and InstagramAPI.
 */
package com.pelretec.panda.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.model.Icon;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.ImageCredit;
import com.pelretec.panda.model.Link;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupImage;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.PlaceGroupParentLink;
import com.pelretec.panda.model.PlaceImage;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTCategory;
import com.pelretec.panda.model.TTGameAnswer;
import com.pelretec.panda.model.TTGameQuestion;
import com.pelretec.panda.model.TTGameResultType;
import com.pelretec.panda.model.TTInstagramModule;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.model.TTUniqueIdObject;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Downloads the content from the content server ({contentServerUrl}sections.json and
 * sections/{id}.json) into the database.
 */
public class PandaAPI {
    private static final String TAG = "PandaAPI";

    /**
     * Fills only the plain columns of an entity. Relations (entities, collections) are read from
     * the JSON tree by hand, and JSON "_id" is ignored.
     */
    static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            Class<?> type = f.getDeclaredClass();
            // A field is skipped by its declared type, so any collection field and any field typed
            // as a TTUniqueIdObject subclass stays unset for the caller to fill.
            return f.getName().equals("_id") || Collection.class.isAssignableFrom(type)
                    || TTUniqueIdObject.class.isAssignableFrom(type);
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    public interface OnSyncCompleteHandler {
        void onSyncComplete(boolean success);
    }

    /**
     * Receives the parsed document inside the transaction; a thrown SQLException rolls back
     * everything the writer did.
     */
    private interface ContentWriter {
        void write(JsonObject json) throws SQLException;
    }

    private final Context context;
    private final PandaDbHelper dbHelper;
    private final Bus bus;

    public PandaAPI(Context ctx, PandaDbHelper db, Bus bus) {
        // Holding the application context rather than ctx keeps an activity from being retained
        // while the worker thread runs.
        this.context = ctx.getApplicationContext();
        this.dbHelper = db;
        this.bus = bus;
    }

    /**
     * Replaces the section list and the quiz.
     */
    public void synchronizeSections(OnSyncCompleteHandler handler) {
        // Writes only the section rows and the quiz; a section's content comes from
        // synchronizeSection.
        sync("sections.json", new ContentWriter() {
            @Override
            public void write(JsonObject json) throws SQLException {
                saveSections(json);
            }
        }, handler);
    }

    /**
     * Replaces the content of the section whose server id is sectionId.
     */
    public void synchronizeSection(final int sectionId, OnSyncCompleteHandler handler) {
        sync("sections/" + sectionId + ".json", new ContentWriter() {
            @Override
            public void write(JsonObject json) throws SQLException {
                saveSection(sectionId, json);
            }
        }, handler);
    }

    /**
     * Downloads and writes in one transaction off the main thread. Then, on the main thread, posts
     * DatabaseContentUpdatedEvent after a success and calls the handler. A failure leaves the
     * database as it was.
     */
    private void sync(String path, final ContentWriter writer, final OnSyncCompleteHandler handler) {
        // The URL is built on the calling thread from the configuration as it is at call time.
        final String url = PandaConfiguration.getInstance(context).contentServerUrl + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    final JsonObject json = getJson(url);
                    TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            writer.write(json);
                            return null;
                        }
                    });
                    success = true;
                } catch (Exception e) {
                    Log.e(TAG, "Synchronizing " + url + " failed", e);
                }
                final boolean result = success;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            // The event is posted before the handler runs, so subscribers have
                            // already seen the new content when the handler is called.
                            bus.post(new DatabaseContentUpdatedEvent());
                        }
                        handler.onSyncComplete(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The stored list is made to match the server's: each listed section is created or updated,
     * and any section whose server id is not listed is deleted. The three quiz tables are then
     * cleared and refilled from "game".
     */
    private void saveSections(JsonObject json) throws SQLException {
        Dao<TTSection, Integer> sectionDao = dbHelper.getSectionDao();
        List<Integer> ids = new ArrayList<Integer>();
        for (JsonElement element : array(json, "sections")) {
            TTSection section = GSON.fromJson(element, TTSection.class);
            // A known section keeps its _id, which its content rows point to
            TTSection old = findSection(dbHelper, section.id);
            if (old != null) {
                // Example: server section 12, stored earlier under _id 3, is saved again with _id
                // 3, so createOrUpdate updates that row instead of inserting a second one.
                section._id = old._id;
            }
            sectionDao.createOrUpdate(section);
            ids.add(section.id);
        }
        DeleteBuilder<TTSection, Integer> delete = sectionDao.deleteBuilder();
        delete.where().notIn("id", ids);
        delete.delete();

        // Answers are cleared first because they refer to questions and result types.
        TableUtils.clearTable(dbHelper.getConnectionSource(), TTGameAnswer.class);
        TableUtils.clearTable(dbHelper.getConnectionSource(), TTGameQuestion.class);
        TableUtils.clearTable(dbHelper.getConnectionSource(), TTGameResultType.class);
        JsonObject game = json.getAsJsonObject("game");
        // Maps a result type's server id to its saved row, so answers can be linked by their
        // "result_type" number. A missing or unknown number leaves answer.resultType null.
        Map<Integer, TTGameResultType> resultTypes = new HashMap<Integer, TTGameResultType>();
        // When "game" is missing, array receives null and returns an empty array, so the quiz
        // stays empty after the clear.
        for (JsonElement element : array(game, "result_types")) {
            TTGameResultType resultType = GSON.fromJson(element, TTGameResultType.class);
            dbHelper.getGameResultTypeDao().create(resultType);
            resultTypes.put(resultType.id, resultType);
        }
        for (JsonElement element : array(game, "questions")) {
            TTGameQuestion question = GSON.fromJson(element, TTGameQuestion.class);
            dbHelper.getGameQuestionDao().create(question);
            for (JsonElement answerElement : array(element.getAsJsonObject(), "answers")) {
                TTGameAnswer answer = GSON.fromJson(answerElement, TTGameAnswer.class);
                answer.question = question;
                answer.resultType = resultTypes.get(intOf(answerElement.getAsJsonObject(), "result_type"));
                dbHelper.getGameAnswerDao().create(answer);
            }
        }
    }

    /**
     * Order matters: modules and categories are saved before groups and places, and groups before
     * places, because each map built earlier resolves server ids in later items. An id that has
     * not been saved yet resolves to null.
     */
    private void saveSection(int sectionId, JsonObject json) throws SQLException {
        TTSection section = findSection(dbHelper, sectionId);
        if (section == null) {
            // A single-section app syncs its section without the section list
            section = new TTSection();
            section.id = sectionId;
            dbHelper.getSectionDao().create(section);
        }
        // Runs before any insert, so the rows written below are not deleted along with the old
        // ones.
        Set<Integer> favorites = deleteSectionContent(section);

        Map<Integer, TTModule> modules = new HashMap<Integer, TTModule>();
        for (JsonElement element : array(json, "modules")) {
            TTModule module = GSON.fromJson(element, TTModule.class);
            module.section = section;
            dbHelper.getModuleDao().create(module);
            // Top-level groups are linked to their module through this map, using their "module"
            // number.
            modules.put(module.id, module);
            for (JsonElement linkElement : array(element.getAsJsonObject(), "links")) {
                Link link = GSON.fromJson(linkElement, Link.class);
                link.module = module;
                dbHelper.getLinkDao().create(link);
            }
            for (JsonElement creditElement : array(element.getAsJsonObject(), "image_credits")) {
                ImageCredit credit = GSON.fromJson(creditElement, ImageCredit.class);
                credit.module = module;
                dbHelper.getImageCreditDao().create(credit);
            }
        }
        for (JsonElement element : array(json, "instagram_modules")) {
            TTInstagramModule module = GSON.fromJson(element, TTInstagramModule.class);
            module.section = section;
            dbHelper.getInstagramModuleDao().create(module);
        }
        Map<Integer, TTCategory> categories = new HashMap<Integer, TTCategory>();
        for (JsonElement element : array(json, "categories")) {
            TTCategory category = GSON.fromJson(element, TTCategory.class);
            dbHelper.getCategoryDao().create(category);
            categories.put(category.id, category);
        }
        Map<Integer, PlaceGroup> groups = new HashMap<Integer, PlaceGroup>();
        for (JsonElement element : array(json, "groups")) {
            JsonObject object = element.getAsJsonObject();
            // A group without a "module" number, or with an unknown one, gets a null module.
            saveGroup(object, section, null, modules.get(intOf(object, "module")), categories, groups);
        }
        for (JsonElement element : array(json, "places")) {
            JsonObject object = element.getAsJsonObject();
            Place place = GSON.fromJson(object, Place.class);
            place.section = section;
            place.category = categories.get(intOf(object, "category"));
            // Example: a place with server id 40 that was a favourite before the sync is created
            // again with isFavorite true. A place the server no longer sends loses its mark.
            place.isFavorite = favorites.contains(place.id);
            dbHelper.getPlaceDao().create(place);
            for (JsonElement groupId : array(object, "groups")) {
                PlaceGroupLink link = new PlaceGroupLink();
                link.place = place;
                // groups holds every saved group, nested ones included, so a place can link to a
                // child group. An unknown id gives a link whose group is null.
                link.group = groups.get(groupId.getAsInt());
                link.order = place.order;
                dbHelper.getPlaceGroupLinkDao().create(link);
            }
            JsonArray images = array(object, "images");
            for (int i = 0; i < images.size(); i++) {
                PlaceImage placeImage = new PlaceImage();
                placeImage.place = place;
                placeImage.image = saveImage(dbHelper, images.get(i));
                placeImage.order = i;
                dbHelper.getPlaceImageDao().create(placeImage);
            }
        }
        // News is replaced in the same transaction, so a failure while saving news rolls back the
        // whole section.
        NewsAPI.saveNews(dbHelper, section, array(json, "news"));
    }

    /**
     * Saves the group and, recursively, its child groups ("groups"). module is set for top-level
     * groups only.
     */
    private void saveGroup(JsonObject object, TTSection section, PlaceGroup parent, TTModule module,
                           Map<Integer, TTCategory> categories, Map<Integer, PlaceGroup> groups) throws SQLException {
        PlaceGroup group = GSON.fromJson(object, PlaceGroup.class);
        group.section = section;
        group.category = categories.get(intOf(object, "category"));
        dbHelper.getPlaceGroupDao().create(group);
        groups.put(group.id, group);

        PlaceGroupParentLink parentLink = new PlaceGroupParentLink();
        parentLink.child = group;
        // Every group, top-level included, gets one parent link row; top-level rows have a null
        // parent.
        parentLink.parent = parent;
        parentLink.module = module;
        dbHelper.getPlaceGroupParentLinkDao().create(parentLink);

        if (object.has("icon")) {
            Icon icon = new Icon();
            // Icon rows are keyed on the group's uid rather than its _id, which matches
            // deleteSectionContent deleting icons by the uids of the section's groups.
            icon.parentId = group.uid;
            icon.groupIcon = object.get("icon").getAsString();
            dbHelper.getIconDao().create(icon);
        }
        JsonArray images = array(object, "images");
        for (int i = 0; i < images.size(); i++) {
            PlaceGroupImage groupImage = new PlaceGroupImage();
            groupImage.place_group = group;
            groupImage.image = saveImage(dbHelper, images.get(i));
            groupImage.order = i;
            dbHelper.getGroupedGroupImageDao().create(groupImage);
        }
        for (JsonElement routeElement : array(object, "routes")) {
            Route route = GSON.fromJson(routeElement, Route.class);
            route.group = group;
            // The "points" value is stored as its JSON text; for example, an array [1,2] becomes
            // the string "[1,2]".
            route.path = routeElement.getAsJsonObject().get("points").toString();
            dbHelper.getRouteDao().create(route);
        }
        for (JsonElement child : array(object, "groups")) {
            // Children get this group as parent and a null module. The recursion goes as deep as
            // the groups are nested in the JSON.
            saveGroup(child.getAsJsonObject(), section, group, null, categories, groups);
        }
    }

    /**
     * Deletes what an earlier sync stored for the section, news included. Returns the server ids
     * of its favourite places, since favourites are only stored here.
     */
    private Set<Integer> deleteSectionContent(TTSection section) throws SQLException {
        Set<Integer> favorites = new HashSet<Integer>();
        for (Place place : dbHelper.getPlaceDao().queryBuilder().where()
                .eq("section", section._id).and().eq("isFavorite", true).query()) {
            favorites.add(place.id);
        }
        // These sub-queries are only built here, not run. Each delete below evaluates them when it
        // runs, so rows found through places, groups or modules must be deleted while those parent
        // rows still exist.
        QueryBuilder<Place, Integer> places = selectInSection(dbHelper.getPlaceDao(), "_id", section);
        QueryBuilder<PlaceGroup, Integer> groups = selectInSection(dbHelper.getPlaceGroupDao(), "_id", section);
        QueryBuilder<TTModule, Integer> modules = selectInSection(dbHelper.getModuleDao(), "_id", section);

        QueryBuilder<PlaceImage, Integer> placeImages = dbHelper.getPlaceImageDao().queryBuilder().selectColumns("image");
        placeImages.where().in("place", places);
        QueryBuilder<PlaceGroupImage, Integer> groupImages = dbHelper.getGroupedGroupImageDao().queryBuilder().selectColumns("image");
        groupImages.where().in("place_group", groups);
        // Image rows are found through the link tables, so they go first; deleting the links
        // earlier would leave these sub-queries empty.
        deleteIn(dbHelper.getImageDao(), "_id", placeImages);
        deleteIn(dbHelper.getImageDao(), "_id", groupImages);
        deleteIn(dbHelper.getPlaceImageDao(), "place", places);
        deleteIn(dbHelper.getGroupedGroupImageDao(), "place_group", groups);
        deleteIn(dbHelper.getPlaceGroupLinkDao(), "place", places);
        deleteIn(dbHelper.getPlaceGroupParentLinkDao(), "child", groups);
        deleteIn(dbHelper.getRouteDao(), "group", groups);
        deleteIn(dbHelper.getLinkDao(), "module", modules);
        deleteIn(dbHelper.getImageCreditDao(), "module", modules);
        deleteIn(dbHelper.getIconDao(), "parentId", selectInSection(dbHelper.getPlaceGroupDao(), "uid", section));
        // Categories are found through the places and groups that still reference them, so these
        // deletes run before places and groups are removed.
        deleteIn(dbHelper.getCategoryDao(), "_id", selectInSection(dbHelper.getPlaceDao(), "category", section));
        deleteIn(dbHelper.getCategoryDao(), "_id", selectInSection(dbHelper.getPlaceGroupDao(), "category", section));
        deleteInSection(dbHelper.getPlaceDao(), section);
        deleteInSection(dbHelper.getPlaceGroupDao(), section);
        deleteInSection(dbHelper.getModuleDao(), section);
        // The section row itself stays, keeping its _id for the rows that are inserted next.
        deleteInSection(dbHelper.getInstagramModuleDao(), section);
        return favorites;
    }

    // SELECT column FROM the dao's table WHERE section = the section, for use as a sub-query
    private static <T> QueryBuilder<T, Integer> selectInSection(Dao<T, Integer> dao, String column, TTSection section) throws SQLException {
        QueryBuilder<T, Integer> qb = dao.queryBuilder().selectColumns(column);
        qb.where().eq("section", section._id);
        return qb;
    }

    /**
     * Deletes the rows of dao's table whose column is IN the sub-query's result; the sub-query
     * must select exactly one matching column.
     */
    static <T> void deleteIn(Dao<T, Integer> dao, String column, QueryBuilder<?, ?> subQuery) throws SQLException {
        DeleteBuilder<T, Integer> delete = dao.deleteBuilder();
        delete.where().in(column, subQuery);
        delete.delete();
    }

    static <T> void deleteInSection(Dao<T, Integer> dao, TTSection section) throws SQLException {
        DeleteBuilder<T, Integer> delete = dao.deleteBuilder();
        delete.where().eq("section", section._id);
        delete.delete();
    }

    /**
     * Looks a section up by its server "id", not by the database "_id"; the result is null when no
     * row matches.
     */
    static TTSection findSection(PandaDbHelper db, int sectionId) throws SQLException {
        return db.getSectionDao().queryBuilder().where().eq("id", sectionId).queryForFirst();
    }

    // An image is a JSON object: {"id": 7, "url": "image/upload/v1/harbour.jpg"}
    static Image saveImage(PandaDbHelper db, JsonElement element) throws SQLException {
        // Each call creates a new Image row; there is no lookup for an existing one.
        Image image = GSON.fromJson(element, Image.class);
        db.getImageDao().create(image);
        return image;
    }

    /**
     * The array under key, or an empty one when the key (or the object) is missing.
     */
    static JsonArray array(JsonObject object, String key) {
        return object != null && object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    // null when the key is missing or null, so map lookups give null
    static Integer intOf(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A non-numeric value makes getAsInt throw, which fails the whole sync.
        return element == null || element.isJsonNull() ? null : element.getAsInt();
    }

    static JsonObject getJson(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // An error status such as 404 makes getInputStream throw an IOException, so a missing
            // file fails the sync without touching the database.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            // A document whose top level is not a JSON object throws here.
            return JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }

    static void runOnMainThread(Runnable runnable) {
        // A Handler on the main looper runs posted runnables one after another on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
