/*
 * Holds one possible quiz result, read from the server's JSON and stored as a row of
 * gameResultTypes. Gson maps the snake_case keys named in the annotations onto these fields, while
 * headline and text keep one name in JSON, field and column.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A possible result of the quiz (a city).
 */
@DatabaseTable(tableName = "gameResultTypes")
public class TTGameResultType extends TTUniqueIdObject {
    @SerializedName("share_link")
    @DatabaseField(columnName = "shareLink")
    public String shareLink;
    @SerializedName("image")
    @DatabaseField(columnName = "imageUrl")
    public String imageUrl;
    @SerializedName("pre_headline")
    @DatabaseField(columnName = "preHeadline")
    public String preHeadline;
    @DatabaseField(columnName = "headline")
    public String headline;
    @SerializedName("sub_headline")
    @DatabaseField(columnName = "subHeadline")
    public String subHeadline;
    @DatabaseField(columnName = "text")
    public String text;
}
