/*
 * A point of interest that Gson fills from JSON and ORMLite stores in the "places" table, with its
 * images held as separate link rows. Image lookups join the images table to those link rows,
 * filtered by this place's base-class _id and sorted by the link's "order" column. Both marker
 * builders skip places whose latitude or longitude is near zero. Each picks an image name: the
 * place's own filename first, then its category's marker, then the marker of its only group's
 * category. Each then loads that image from the bundled assets or a remote load, or falls back to
 * the "drawable/pin" resource.
 */
package com.pelretec.panda.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.SharingUtility;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.mapbox.mapboxsdk.overlay.Marker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Entity mapped to table "places".
 */
@DatabaseTable(tableName = "places", daoClass = PlaceDaoImpl.class)
public class Place extends TTUniqueIdObject implements SharingUtility.ShareableContent, ClusterItem {
    public final static String COLUMN_UUID = "uuid";
    @SerializedName("uuid")
    @DatabaseField(columnName = COLUMN_UUID)
    public String uuid;
    public final static String COLUMN_NAME = "name";
    @SerializedName("name")
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;
    public final static String COLUMN_ADDRESS_STRING = "addressString";
    @DatabaseField(columnName = COLUMN_ADDRESS_STRING)
    public String addressString;
    public final static String COLUMN_SHARELINK = "shareLink";
    @SerializedName("share_link")
    @DatabaseField(columnName = COLUMN_SHARELINK)
    public String shareLink;
    public final static String COLUMN_LATITUDE = "latitude";
    @SerializedName("lat")
    @DatabaseField(columnName = COLUMN_LATITUDE)
    public double latitude;
    // Coordinates within this distance of zero are treated as unset
    private static final double MIN_LATITUDE = 0.001;
    public final static String COLUMN_LONGITUDE = "longitude";
    @SerializedName("lon")
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    public double longitude;
    /**
     * Same 0.001 threshold as latitude; both marker builders test the two together.
     */
    private static final double MIN_LONGITUDE = 0.001;
    public final static String COLUMN_NOTES = "notes";
    @SerializedName("notes")
    @DatabaseField(columnName = COLUMN_NOTES)
    public String notes;
    public final static String COLUMN_DISCOUNT = "discount";
    @DatabaseField(columnName = COLUMN_DISCOUNT)
    public String discount;
    public final static String COLUMN_TELEPHONE = "phoneNumber";
    @SerializedName("tlf")
    @DatabaseField(columnName = COLUMN_TELEPHONE)
    public String phoneNumber;
    public final static String COLUMN_HOURS = "hours";
    @DatabaseField(columnName = COLUMN_HOURS)
    public String hours;
    public final static String COLUMN_OPENING_HOURS = "openingHours";
    @DatabaseField(columnName = COLUMN_OPENING_HOURS)
    public String openingHours;
    public final static String COLUMN_WEBSITE = "website";
    @SerializedName("website")
    @DatabaseField(columnName = COLUMN_WEBSITE)
    public String website;
    public final static String COLUMN_TRANSPORT = "transport";
    @DatabaseField(columnName = COLUMN_TRANSPORT)
    public String transport;
    public final static String COLUMN_TAGS = "tags";
    @DatabaseField(columnName = COLUMN_TAGS)
    public String tags;
    public final static String COLUMN_MAPMARKER_FILENAME = "mapMarkerFilename";
    @DatabaseField(columnName = COLUMN_MAPMARKER_FILENAME)
    public String mapMarkerFilename;
    public final static String COLUMN_CATEGORY = "category";
    /**
     * Foreign without auto-refresh, so ORMLite fills only the category id when a place is loaded;
     * the marker builders query the category table instead of reading this field's other columns.
     */
    @DatabaseField(columnName = COLUMN_CATEGORY, foreign = true)
    public TTCategory category;
    public final static String COLUMN_SECTION = "section";
    @DatabaseField(columnName = COLUMN_SECTION, foreign = true)
    public TTSection section;
    public final static String COLUMN_ISFEATURED = "isFeatured";

    @SerializedName("featured")
    @DatabaseField(columnName = COLUMN_ISFEATURED)
    public boolean isFeatured;
    public final static String COLUMN_ISFAVORITE = "isFavorite";
    @DatabaseField(columnName = COLUMN_ISFAVORITE)
    public boolean isFavorite;
    public final static String COLUMN_ACTIVE = "active";
    @SerializedName("active")
    @DatabaseField(columnName = COLUMN_ACTIVE)
    public boolean active;
    public final static String COLUMN_ORDER = "order";
    @SerializedName("order")
    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;
    public final static String COLUMN_CREATED = "created";
    @SerializedName("created")
    @DatabaseField(columnName = COLUMN_CREATED)
    public Date created;

    public final static String COLUMN_UPDATED = "updated";
    @SerializedName("updated")
    @DatabaseField(columnName = COLUMN_UPDATED)
    public Date updated;

    /**
     * Lazy collection of link rows whose "place" column points here; it is read from the database
     * when iterated.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "place")
    public ForeignCollection<PlaceImage> placeImages;

    /**
     * Copies the lazy collection into a new list and sorts it by PlaceImage's natural order; a
     * null collection gives an empty list rather than null.
     */
    public List<PlaceImage> getPlaceImages() {
        ArrayList<PlaceImage> placeImagesList;
        if (placeImages != null) {
            placeImagesList = new ArrayList<PlaceImage>(placeImages);
        } else {
            placeImagesList = new ArrayList<PlaceImage>();
        }
        Collections.sort(placeImagesList);
        return placeImagesList;
    }

    // Non-ormlite fields
    public Icon icon;
    /**
     * Not persisted; held here so callers can sort or show places by distance, and set only
     * through setDistanceToLastLocation.
     */
    private float distanceToLastLocation;

    public Place() {
    }

    /**
     * Asks getImages for a single row, so the result is the image whose link has the lowest
     * "order", or null when the place has no images.
     */
    public Image getDefaultImage(PandaDbHelper dbHelper) throws SQLException {
        List<Image> images = getImages(dbHelper, 1);
        Image defaultImage = null;
        if (images != null && images.size() > 0) {
            defaultImage = images.get(0);
        }
        return defaultImage;
    }

    /**
     * Caps the list at 15 images; unlike PlaceGroup.getImages, this overload never returns an
     * unbounded list.
     */
    public List<Image> getImages(PandaDbHelper dbHelper) throws SQLException {
        final int DEFAULT_NUMBER_OF_IMAGES = 15;
        return getImages(dbHelper, DEFAULT_NUMBER_OF_IMAGES);
    }

    /**
     * Counts the rows of the same join that getImages uses, but with no order or limit, so the
     * result can exceed 15.
     */
    public int getNumberOfImages(PandaDbHelper dbHelper) throws SQLException {
        PlaceImageDaoImpl placeImagesDao = dbHelper.getPlaceImageDao();
        ImageDaoImpl imagesDao = dbHelper.getImageDao();
        QueryBuilder<PlaceImage, Integer> placeImageQb = placeImagesDao.queryBuilder();
        placeImageQb.where().eq("place", _id);
        QueryBuilder<Image, Integer> imageQb = imagesDao.queryBuilder();
        imageQb.join(placeImageQb);
        return (int) imageQb.countOf();
    }

    /**
     * The limit goes on the link-table query that is joined in; a value of 1 is how
     * getDefaultImage picks a single image.
     */
    protected List<Image> getImages(PandaDbHelper dbHelper, int numberOfImages) throws SQLException {
        PlaceImageDaoImpl placeImagesDao = dbHelper.getPlaceImageDao();
        ImageDaoImpl imagesDao = dbHelper.getImageDao();
        QueryBuilder<PlaceImage, Integer> gpiQb = placeImagesDao.queryBuilder();
        gpiQb.where().eq("place", _id);
        gpiQb.orderBy("order", true);
        gpiQb.limit((long) numberOfImages);
        QueryBuilder<Image, Integer> imagesQb = imagesDao.queryBuilder();
        imagesQb.join(gpiQb);
        return imagesQb.query();
    }

    /**
     * The marker clustering library calls this for each item; unlike the marker builders it does
     * not skip zero coordinates.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns an image to use as a map marker image for the place, if
     * available.
     */
    public Bitmap getMapMarkerBitmap() {
        return null;
    }

    public String toString() {
        return String.format("Place: %s", name);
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
        return SharingUtility.ShareableContentType.PLACE;
    }

    /**
     * Compares the stored text, not a number: "100%" in any letter case counts as free, while
     * "100" or "100 %" do not. A null discount throws.
     */
    public boolean isFree() {
        return discount.equalsIgnoreCase("100%");
    }

    public enum PriceFormat {
        PRICE_FORMAT_SHORT,
        PRICE_FORMAT_LONG
    }

    /**
     * Example: discount "20%" gives "20%" in short form and "20% discount" in long form; "100%"
     * gives "Free" or "Free entry".
     */
    public String getPriceWithFormat(Place.PriceFormat priceFormat) {
        String priceString;
        if (isFree()) {
            if (priceFormat == PriceFormat.PRICE_FORMAT_SHORT) {
                priceString = "Free";
            } else {
                priceString = "Free entry";
            }
        } else {
            if (priceFormat == PriceFormat.PRICE_FORMAT_SHORT) {
                priceString = discount;
            } else {
                priceString = String.format("%s discount", discount);
            }
        }
        return priceString;
    }

    /**
     * Splits the comma-separated tags, joins them with " / " and uppercases the result;
     * "museum,park" becomes "MUSEUM / PARK".
     */
    public String getTagsPresentationString() {
        String[] tagsArray = TextUtils.split(tags, ",");
        String tagsPresentation = TextUtils.join(" / ", tagsArray);
        return tagsPresentation.toUpperCase();
    }

    /**
     * Returns null when either coordinate is within 0.001 of zero; latitude 0.0005 with longitude
     * 10 gives null. Otherwise it returns non-draggable options titled with the place name.
     */
    public MarkerOptions getConfiguredOnlineMapMarkerForPlace(Context ctx, PandaDbHelper dbHelper) {
        LatLng position = new LatLng(latitude, longitude);
        MarkerOptions gmm = null;
        if (!(position.latitude <= MIN_LATITUDE && position.latitude >= -MIN_LATITUDE || position.longitude <= MIN_LONGITUDE && position.longitude >= -MIN_LONGITUDE)) {
            gmm = new MarkerOptions();
            gmm.position(position);
            gmm.draggable(false);
            gmm.title(name);
            String mapMarkerName = "";
            if (mapMarkerFilename != null && mapMarkerFilename.length() > 0) {
                mapMarkerName = mapMarkerFilename;
            } else {
                TTCategory category = null;
                try {
                    QueryBuilder<TTCategory, Integer> qb = dbHelper.getCategoryDao().queryBuilder();
                    QueryBuilder<Place, Integer> placeQb = dbHelper.getPlaceDao().queryBuilder();
                    // Matches on the base-class id, while the image queries above use _id.
                    placeQb.where().eq("id", id);  // id from base class
                    // Joining restricts categories to the one this place row points at through its
                    // category column; queryForFirst gives null when the column is empty.
                    qb.join(placeQb);
                    category = qb.queryForFirst();
                    if (category == null) {
                        // Falls back to the category of this place's only group; that category
                        // comes from PlaceGroup's auto-refreshed field, so its mapMarker is
                        // already loaded.
                        PlaceGroup group = dbHelper.getPlaceDao().getOnlyPlaceGroup(this);
                        if (group != null) {
                            category = group.category;
                        }
                    }
                    if (category != null && category.mapMarker != null) {
                        mapMarkerName = category.mapMarker;
                    }
                } catch (SQLException e) {
                    // A database failure is only printed; mapMarkerName stays empty and the asset
                    // lookup below runs with it.
                    e.printStackTrace();
                }
            }
            // Looks for the name among the bundled assets; a name containing a slash is treated as
            // a remote image path when that lookup fails.
            BitmapDescriptor bd = PandaImageHandler.tryGetBitmapDescriptorFromAssets(ctx.getApplicationContext(), mapMarkerName);
            if (bd != null) {
                this.setOnlineMarkerIcon(gmm, bd);
            } else {
                // A remote name whose load fails gets no icon call, so these options keep no
                // custom icon and no anchor.
                if (mapMarkerName.contains("/")) {
                    //Try load from Cloudinary since it's not already in the assets directory
                    Bitmap bitmap = PandaImageHandler.tryLoadFromCloudinary(mapMarkerName, null, 0, 0);
                    if (bitmap != null) {
                        bd = BitmapDescriptorFactory.fromBitmap(bitmap);
                        this.setOnlineMarkerIcon(gmm, bd);
                    }
                } else {
                    // bd is null here, so setOnlineMarkerIcon applies the default pin resource.
                    this.setOnlineMarkerIcon(gmm, bd);
                }
            }
        }
        return gmm;
    }

    /**
     * Mapbox counterpart of the online builder: the same zero-coordinate test and the same order
     * of image lookup, but it works with Drawables and returns a Marker linked back to this place.
     */
    public com.mapbox.mapboxsdk.overlay.Marker getConfiguredOfflineMapMarkerForPlace(Context ctx, PandaDbHelper dbHelper) {
        com.mapbox.mapboxsdk.geometry.LatLng position = new com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude);

        Marker m = null;
        if (!(latitude <= MIN_LATITUDE && latitude >= -MIN_LATITUDE || longitude <= MIN_LONGITUDE && longitude >= -MIN_LONGITUDE)) {
            m = new com.mapbox.mapboxsdk.overlay.Marker(name, "", position);
            String mapMarkerName = "";
            if (mapMarkerFilename != null && mapMarkerFilename.length() > 0) {
                mapMarkerName = mapMarkerFilename;
            } else {
                TTCategory category = null;
                try {
                    QueryBuilder<TTCategory, Integer> qb = dbHelper.getCategoryDao().queryBuilder();
                    QueryBuilder<Place, Integer> placeQb = dbHelper.getPlaceDao().queryBuilder();
                    placeQb.where().eq("id", id);  // id from base class
                    qb.join(placeQb);
                    category = qb.queryForFirst();
                    if (category == null) {
                        PlaceGroup group = dbHelper.getPlaceDao().getOnlyPlaceGroup(this);
                        if (group != null) {
                            category = group.category;
                        }
                    }
                    if (category != null && category.mapMarker != null) {
                        mapMarkerName = category.mapMarker;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            Drawable d = PandaImageHandler.tryGetDrawableFromAssets(ctx, mapMarkerName);
            if (d != null) {
                this.setMarkerIcon(m, d, ctx);
            } else if (mapMarkerName.contains("/")) {
                //Try load from Cloudinary since it's not already in the assets directory
                Bitmap bitmap = PandaImageHandler.tryLoadFromCloudinary(mapMarkerName, null, 0, 0);
                if (bitmap != null) {
                    d = new BitmapDrawable(ctx.getResources(), bitmap);

                    this.setMarkerIcon(m, d, ctx);
                }
            } else {
                // d is null here, so setMarkerIcon uses the "drawable/pin" resource.
                this.setMarkerIcon(m, d, ctx);
            }

            // Stores this place on the marker so that marker events can be traced back to it.
            m.setRelatedObject(this);
        }
        return m;
    }

    /**
     * A null drawable selects the default pin. The anchor (0.5, 1) puts the bottom centre of the
     * image on the coordinate, so a pin's tip marks the spot.
     */
    private void setMarkerIcon(com.mapbox.mapboxsdk.overlay.Marker m, Drawable d, Context ctx) {
        if (m != null && d != null) {
            m.setIcon(new com.mapbox.mapboxsdk.overlay.Icon(d));
        } else {

            m.setIcon(new com.mapbox.mapboxsdk.overlay.Icon(ctx.getResources().getDrawable(MainActivity.ResourceNamed("drawable/pin"))));
        }

        m.setAnchor(new PointF(0.5f, 1f));
    }

    /**
     * Same fallback and bottom-centre anchor as setMarkerIcon, applied to Google Maps marker
     * options.
     */
    private void setOnlineMarkerIcon(MarkerOptions gmm, BitmapDescriptor bd) {
        if (gmm != null && bd != null) {
            gmm.icon(bd);
        } else {
            gmm.icon(BitmapDescriptorFactory.fromResource(MainActivity.ResourceNamed("drawable/pin")));
        }

        gmm.anchor(0.5f, 1f);
    }

    public float getDistanceToLastLocation() {
        return distanceToLastLocation;
    }

    /**
     * Plain setter; the value is kept only in memory and is never written to the database.
     */
    public void setDistanceToLastLocation(float distanceToLastLocation) {
        this.distanceToLastLocation = distanceToLastLocation;
    }
}
