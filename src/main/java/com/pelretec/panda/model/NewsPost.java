/*
 * Persists a news post of a section, with a Markdown body, and reaches its images through the
 * NewsPostImage join table. getImages selects the Image rows linked to this post, and
 * getDefaultImage takes the first of them.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "newsPosts")
public class NewsPost extends TTUniqueIdObject {
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "intro")
    public String intro;
    // Markdown
    @DatabaseField(columnName = "body")
    public String body;
    @SerializedName("publish_time")
    @DatabaseField(columnName = "publishTime")
    public Date publishTime;
    @DatabaseField(columnName = "section", foreign = true)
    public TTSection section;

    /**
     * Images come from a join of Image onto a NewsPostImage subquery filtered by this post's _id,
     * with the ascending sort on the link rows' order column.
     */
    public List<Image> getImages(PandaDbHelper dbHelper) throws SQLException {
        QueryBuilder<NewsPostImage, Integer> linkQb = dbHelper.getNewsPostImageDao().queryBuilder();
        linkQb.where().eq("newsPost", _id);
        linkQb.orderBy("order", true);
        QueryBuilder<Image, Integer> imagesQb = dbHelper.getImageDao().queryBuilder();
        imagesQb.join(linkQb);
        return imagesQb.query();
    }

    /**
     * Returns null when the post has no images.
     */
    public Image getDefaultImage(PandaDbHelper dbHelper) throws SQLException {
        // Runs the full image query and keeps only the first row, so it costs as much as
        // getImages.
        List<Image> images = getImages(dbHelper);
        return images.isEmpty() ? null : images.get(0);
    }
}
