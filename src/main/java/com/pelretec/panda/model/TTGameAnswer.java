/*
 * Stores one answer of a game question, with its image, its order and a link to a
 * TTGameResultType.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "gameAnswers")
public class TTGameAnswer extends TTUniqueIdObject {
    @SerializedName("image")
    @DatabaseField(columnName = "imageUrl")
    public String imageUrl;
    @DatabaseField(columnName = "order")
    public int order;
    @DatabaseField(columnName = "question", foreign = true)
    public TTGameQuestion question;
    // The result this answer votes for
    @DatabaseField(columnName = "resultType", foreign = true, foreignAutoRefresh = true)
    public TTGameResultType resultType;
}
