package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PlaceGroupDaoImpl extends BaseDaoImpl<PlaceGroup, Integer> {
    public PlaceGroupDaoImpl(ConnectionSource connectionSource, Class<PlaceGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The children of the group with _id parentId, or the top-level groups for -1; of the module
     * with _id moduleId, or of any module for -1; of the current section only. limit <= 0 means
     * no limit. Ordered by "order";
     * the list is an ArrayList.
     */
    public List<PlaceGroup> getGroups(int parentId, int limit, int moduleId) throws SQLException {
        Dao<PlaceGroupParentLink, Integer> parentLinkDao = DaoManager.createDao(connectionSource, PlaceGroupParentLink.class);
        QueryBuilder<PlaceGroupParentLink, Integer> linkQb = parentLinkDao.queryBuilder().selectColumns("child");
        Where<PlaceGroupParentLink, Integer> where = linkQb.where();
        if (parentId == -1) {
            where.isNull("parent");
        } else {
            where.eq("parent", parentId);
        }
        if (moduleId != -1) {
            where.and().eq("module", moduleId);
        }
        QueryBuilder<PlaceGroup, Integer> qb = queryBuilder().orderBy("order", true);
        if (limit > 0) {
            qb.limit((long) limit);
        }
        qb.where().in("_id", linkQb);
        QueryBuilder<TTSection, ?> sectionQb = DaoManager.createDao(connectionSource, TTSection.class).queryBuilder();
        sectionQb.where().eq("id", new SelectArg(PandaDbHelper.sectionId));
        return qb.join(sectionQb).query();
    }

    /**
     * The places of the group with _id groupId, in the group's order. limit <= 0 means no limit.
     */
    public List<Place> getPlaces(int groupId, int limit) throws SQLException {
        QueryBuilder<PlaceGroupLink, Integer> linkQb = linkDao().queryBuilder();
        linkQb.where().eq("group", groupId);
        linkQb.orderBy("order", true);
        QueryBuilder<Place, Integer> qb = placeDao().queryBuilder();
        if (limit > 0) {
            qb.limit((long) limit);
        }
        return qb.join(linkQb).query();
    }

    /**
     * The featured places in any of the groups, each once, ordered by the place's "order".
     */
    public List<Place> getFeaturedPlaces(List<PlaceGroup> groups) throws SQLException {
        if (groups.isEmpty()) {
            return new ArrayList<Place>();
        }
        QueryBuilder<PlaceGroupLink, Integer> linkQb = linkDao().queryBuilder();
        linkQb.where().in("group", groups);
        QueryBuilder<Place, Integer> qb = placeDao().queryBuilder().distinct().orderBy("order", true);
        qb.where().eq("isFeatured", true);
        return qb.join(linkQb).query();
    }

    public boolean hasFeaturedPlaces(List<PlaceGroup> groups) throws SQLException {
        return !getFeaturedPlaces(groups).isEmpty();
    }

    private Dao<PlaceGroupLink, Integer> linkDao() throws SQLException {
        return DaoManager.createDao(connectionSource, PlaceGroupLink.class);
    }

    private Dao<Place, Integer> placeDao() throws SQLException {
        return DaoManager.createDao(connectionSource, Place.class);
    }
}
