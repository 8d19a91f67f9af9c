package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the entities. _id is the local row id (used by queryForId, foreign keys and cursors),
 * id is the server's id.
 */
public abstract class TTUniqueIdObject {
    @DatabaseField(generatedId = true, columnName = "_id")
    public int _id;
    @SerializedName("id")
    @DatabaseField(columnName = "id", index = true)
    public int id;
}
