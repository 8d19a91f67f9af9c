/*
 * Maps one section, with a name, an image and a position, between the server's JSON and the
 * sections table.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sections")
public class TTSection extends TTUniqueIdObject {
    @DatabaseField(columnName = "name")
    public String name;
    // Drawable or asset name, or a Cloudinary path
    @SerializedName("image")
    @DatabaseField(columnName = "imageUrl")
    public String imageUrl;
    /**
     * The JSON keys lat and lon arrive as degrees in doubles, and a missing key leaves the field
     * at 0.
     */
    @SerializedName("lat")
    @DatabaseField(columnName = "latitude")
    public double latitude;
    @SerializedName("lon")
    @DatabaseField(columnName = "longitude")
    public double longitude;
}
