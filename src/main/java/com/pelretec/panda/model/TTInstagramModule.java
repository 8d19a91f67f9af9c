/*
 * Stores one Instagram module's name, hashtag and note in the instagramModules table, with a
 * foreign key column to the section it belongs to.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "instagramModules")
public class TTInstagramModule extends TTUniqueIdObject {
    @DatabaseField(columnName = "module")
    public String module;
    @DatabaseField(columnName = "hashtag")
    public String hashtag;
    @DatabaseField(columnName = "note")
    public String note;
    @DatabaseField(columnName = "section", foreign = true)
    public TTSection section;
}
