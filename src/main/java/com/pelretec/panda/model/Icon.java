package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "icons")
public class Icon extends TTUniqueIdObject {
    // The uid of the PlaceGroup the icon belongs to
    @DatabaseField(columnName = "parentId")
    public String parentId;
    // Asset file name
    @DatabaseField(columnName = "groupIcon")
    public String groupIcon;
}
