/*
 * Persists one image row in the images table, filled from the JSON keys url, thumbnail and
 * fullsize and read through ImageDaoImpl. imageUrl holds a Cloudinary path, while the two URI
 * strings serve image loaders directly when imageUrl is null.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "images", daoClass = ImageDaoImpl.class)
public class Image extends TTUniqueIdObject {
    // Cloudinary path with extension, e.g. "image/upload/v1/harbour.jpg"
    @SerializedName("url")
    @DatabaseField(columnName = "imageUrl")
    public String imageUrl;
    // Plain image loader URIs, used when imageUrl is null
    @SerializedName("thumbnail")
    @DatabaseField(columnName = "thumbnailUri")
    public String thumbnailUri;
    @SerializedName("fullsize")
    @DatabaseField(columnName = "fullsizeUri")
    public String fullsizeUri;

    public String getThumbnailUriString() {
        return thumbnailUri;
    }

    public String getFullsizeUriString() {
        return fullsizeUri;
    }
}
