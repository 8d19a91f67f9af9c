/*
 * A named group of places that Gson fills from JSON and ORMLite stores in "placeGroups", with lazy
 * collections of image link rows and child routes. Image lookups join the images table to the link
 * rows filtered by this group's _id, where a limit of 0 means no limit. The offline-map helpers
 * take the last path segment of offlineMapLink as a file name and test whether that file exists in
 * the app's private files directory. Place relies on the auto-refreshed category here when it
 * falls back to a group's map marker.
 */
package com.pelretec.panda.model;

import android.content.Context;

import com.pelretec.panda.SharingUtility;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Entity mapped to table "placeGroups".
 */
@DatabaseTable(tableName = "placeGroups", daoClass = PlaceGroupDaoImpl.class)
public class PlaceGroup extends TTUniqueIdObject implements SharingUtility.ShareableContent {
    public final static String COLUMN_UID = "uid";

    @SerializedName("uid")
    @DatabaseField(columnName = COLUMN_UID)
    public String uid;
    public final static String COLUMN_NAME = "name";
    @SerializedName("name")
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;
    public final static String COLUMN_LATITUDE = "latitude";
    @SerializedName("latitude")
    @DatabaseField(columnName = COLUMN_LATITUDE)
    public String latitude;
    public final static String COLUMN_LONGITUDE = "longitude";
    @SerializedName("longitude")
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    public String longitude;
    public final static String COLUMN_LANGUAGE = "language";
    @SerializedName("language")
    @DatabaseField(columnName = COLUMN_LANGUAGE)
    public String language;
    public final static String COLUMN_DESCRIPTION = "description";
    @SerializedName("description")
    @DatabaseField(columnName = COLUMN_DESCRIPTION)
    public String description;
    public final static String COLUMN_IMAGE_FILENAME = "imageFilename";
    @SerializedName("image")
    @DatabaseField(columnName = COLUMN_IMAGE_FILENAME)
    public String imageFilename;
    public final static String COLUMN_ICON_FILENAME = "iconFilename";
    @DatabaseField(columnName = COLUMN_ICON_FILENAME)
    public String iconFilename;
    public final static String COLUMN_OFFLINE_MAP_LINK = "offlineMapLink";
    @SerializedName("offline_map")
    @DatabaseField(columnName = COLUMN_OFFLINE_MAP_LINK)
    public String offlineMapLink;
    public final static String COLUMN_SHARELINK = "shareLink";
    @SerializedName("share_link")
    @DatabaseField(columnName = COLUMN_SHARELINK)
    public String shareLink;
    public final static String COLUMN_CATEGORY = "category";
    /**
     * Auto-refreshed, so the category's columns, including mapMarker, are loaded together with the
     * group.
     */
    @DatabaseField(columnName = COLUMN_CATEGORY, foreign = true, foreignAutoRefresh = true)
    public TTCategory category;
    public final static String COLUMN_SECTION = "section";
    @DatabaseField(columnName = COLUMN_SECTION, foreign = true)
    public TTSection section;
    public final static String COLUMN_ACTIVE = "active";
    @SerializedName("active")
    @DatabaseField(columnName = COLUMN_ACTIVE)
    public boolean active;
    public final static String COLUMN_ORDER = "order";
    @SerializedName("order")
    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;

    /**
     * Link rows whose "place_group" column points at this group; getImages queries the same table
     * directly instead of iterating this collection.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "place_group")
    public ForeignCollection<PlaceGroupImage> images;
    @ForeignCollectionField(eager = false, foreignFieldName = "group")
    public ForeignCollection<Route> childRoutes;
    // Non-DB fields
    public List<PlaceGroup> groups;
    public boolean hasChildGroups;
    public boolean hasChildPlaces;
    public Icon icon;

    public PlaceGroup() {
    }

    public String toString() {
        return String.format("PlaceGroup: %s", name);
    }

    @Override
    public SharingUtility.ShareableContentMap getShareableContentMap() {
        SharingUtility.ShareableContentMap map = new SharingUtility.ShareableContentMap();

        if (name != null) {
            map.put("name", name);
        }

        if (shareLink != null) {
            map.put("URL", shareLink);
        }

        return map;
    }

    @Override
    public SharingUtility.ShareableContentType getSharingContentType() {
        return SharingUtility.ShareableContentType.PLACEGROUP;
    }

    public Image getDefaultImage(PandaDbHelper dbHelper) throws SQLException {
        List<Image> images = getImages(dbHelper, 1);
        Image defaultImage = null;
        if (images != null && images.size() > 0) {
            defaultImage = images.get(0);
        }
        return defaultImage;
    }

    /**
     * Passes 0, which getImages treats as no limit, so every linked image is returned in link
     * order.
     */
    public List<Image> getImages(PandaDbHelper dbHelper) throws SQLException {
        return getImages(dbHelper, 0);
    }

    /**
     * The DAO receives 0 as its limit, meaning all places of this group.
     */
    public List<Place> getPlaces(PandaDbHelper dbHelper) throws SQLException {
        int NO_LIMIT = 0;
        return dbHelper.getPlaceGroupDao().getPlaces(this._id, NO_LIMIT);
    }

    /**
     * A limit is applied only for positive counts; 1 is how getDefaultImage picks the image whose
     * link has the lowest "order".
     */
    protected List<Image> getImages(PandaDbHelper dbHelper, int numberOfImages) throws SQLException {
        PlaceGroupImageDaoImpl ggImagesDao = dbHelper.getGroupedGroupImageDao();
        ImageDaoImpl imagesDao = dbHelper.getImageDao();
        QueryBuilder<PlaceGroupImage, Integer> qb = ggImagesDao.queryBuilder();
        qb.where().eq("place_group", _id);
        qb.orderBy("order", true);
        if (numberOfImages > 0) {
            qb.limit((long) numberOfImages);
        }
        QueryBuilder<Image, Integer> imagesQb = imagesDao.queryBuilder();
        imagesQb.join(qb);
        return imagesQb.query();
    }

    /**
     * False when getMapName gives no name; otherwise it checks only that a file with that name
     * exists, not its size or contents.
     */
    public boolean mapDownloaded(Context ctx) {
        boolean mapDownloaded;
        String fileName = this.getMapName();
        if (fileName == null) {
            mapDownloaded = false;
        } else {
            File combinedFile = new File(ctx.getFilesDir(), fileName);

            mapDownloaded = combinedFile.exists();
        }

        return mapDownloaded;
    }

    /**
     * Returns the text after the last slash: "maps/city.zip" gives "city.zip". It gives null when
     * the link is null or has no slash, and an empty string when the link ends in a slash.
     */
    public String getMapName() {
        int slashindex = -1;

        if (this.offlineMapLink != null && this.offlineMapLink != "") {
            slashindex = this.offlineMapLink.lastIndexOf("/");
        }

        if (slashindex >= 0) {
            return this.offlineMapLink.substring(slashindex + 1, this.offlineMapLink.length());
        }

        return null;
    }
}
