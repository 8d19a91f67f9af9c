/*
 * Stores one named link url belonging to a TTModule, with an integer order column for sorting the
 * module's links.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "links")
public class Link extends TTUniqueIdObject {
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "url")
    public String url;
    @DatabaseField(columnName = "module", foreign = true)
    public TTModule module;
    @DatabaseField(columnName = "order")
    public int order;
}
