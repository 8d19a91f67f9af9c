package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One photo of a hashtag feed, stored per section. Read through a Cursor by column name.
 */
@DatabaseTable(tableName = "instagramImages", daoClass = InstagramImageDaoImpl.class)
public class InstagramImage extends TTUniqueIdObject {
    // The feed's id of the photo
    @DatabaseField(columnName = "instagramId")
    public String instagramId;
    @DatabaseField(columnName = "imageUrlThumb")
    public String imageUrlThumb;
    @DatabaseField(columnName = "imageUrl")
    public String imageUrl;
    @DatabaseField(columnName = "caption")
    public String caption;
    @DatabaseField(columnName = "username")
    public String username;
    @DatabaseField(columnName = "created")
    public Date created;
    @DatabaseField(columnName = "section", foreign = true)
    public TTSection section;
}
