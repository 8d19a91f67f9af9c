package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Place in group (many to many).
 */
@DatabaseTable(tableName = "placeGroupLinks")
public class PlaceGroupLink extends TTUniqueIdObject {
    @DatabaseField(columnName = "place", foreign = true)
    public Place place;
    @DatabaseField(columnName = "group", foreign = true)
    public PlaceGroup group;
    // Position of the place in the group
    @DatabaseField(columnName = "order")
    public int order;
}
