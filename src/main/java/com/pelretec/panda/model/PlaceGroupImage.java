/*
 * Join row placing an Image in a PlaceGroup with an integer order, stored in placeGroupImages and
 * accessed through PlaceGroupImageDaoImpl, which PandaDbHelper.getGroupedGroupImageDao returns.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "placeGroupImages", daoClass = PlaceGroupImageDaoImpl.class)
public class PlaceGroupImage extends TTUniqueIdObject {
    // Field name fixed by PlaceGroup.images (foreignFieldName)
    @DatabaseField(columnName = "place_group", foreign = true)
    public PlaceGroup place_group;
    @DatabaseField(columnName = "image", foreign = true)
    public Image image;
    @DatabaseField(columnName = "order")
    public int order;
}
