/*
 * Join row placing an Image on a Place with an order, and comparable by that order so a list of
 * them can be sorted.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "placeImages", daoClass = PlaceImageDaoImpl.class)
public class PlaceImage extends TTUniqueIdObject implements Comparable<PlaceImage> {
    // Field name fixed by Place.placeImages (foreignFieldName)
    @DatabaseField(columnName = "place", foreign = true)
    public Place place;
    @DatabaseField(columnName = "image", foreign = true)
    public Image image;
    @DatabaseField(columnName = "order")
    public int order;

    @Override
    public int compareTo(PlaceImage other) {
        // Orders 1 and 3 give -2, so the image with the lower order sorts first.
        return order - other.order;
    }
}
