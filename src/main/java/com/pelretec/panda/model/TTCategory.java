/*
 * Stores a place category's map marker and icon, read from the JSON keys map_marker and icon into
 * the mapMarker and iconUrl columns of the categories table.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "categories")
public class TTCategory extends TTUniqueIdObject {
    // Asset name, or a Cloudinary path when it contains "/"
    @SerializedName("map_marker")
    @DatabaseField(columnName = "mapMarker")
    public String mapMarker;
    @SerializedName("icon")
    @DatabaseField(columnName = "iconUrl")
    public String iconUrl;
}
