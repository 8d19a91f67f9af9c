/*
 * Join table row linking one NewsPost to one Image, with an order column that NewsPost.getImages
 * sorts by ascending.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "newsPostImages")
public class NewsPostImage extends TTUniqueIdObject {
    @DatabaseField(columnName = "newsPost", foreign = true)
    public NewsPost newsPost;
    @DatabaseField(columnName = "image", foreign = true)
    public Image image;
    @DatabaseField(columnName = "order")
    public int order;
}
