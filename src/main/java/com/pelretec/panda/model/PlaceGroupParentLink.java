package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The group hierarchy, read by PlaceGroupDaoImpl.getGroups. A top-level group has no parent and
 * names its module; a child group has a parent and no module.
 */
@DatabaseTable(tableName = "placeGroupParentLinks")
public class PlaceGroupParentLink extends TTUniqueIdObject {
    @DatabaseField(columnName = "child", foreign = true)
    public PlaceGroup child;
    @DatabaseField(columnName = "parent", foreign = true)
    public PlaceGroup parent;
    @DatabaseField(columnName = "module", foreign = true)
    public TTModule module;
}
