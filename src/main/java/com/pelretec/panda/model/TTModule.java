package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The content of one configured module (moduleId in the app configuration) in one section.
 */
@DatabaseTable(tableName = "modules")
public class TTModule extends TTUniqueIdObject {
    @DatabaseField(columnName = "module")
    public String module;
    @SerializedName("background_image")
    @DatabaseField(columnName = "backgroundImage")
    public String backgroundImage;
    @DatabaseField(columnName = "section", foreign = true)
    public TTSection section;
}
