/*
 * DAO for Place rows with two extra lookups: the single group a place is linked to through
 * PlaceGroupLink, and the places flagged active.
 */
package com.pelretec.panda.model;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class PlaceDaoImpl extends PandaBaseDaoImpl<Place> {
    public PlaceDaoImpl(ConnectionSource connectionSource, Class<Place> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The group the place belongs to when it belongs to exactly one, otherwise null (also on a
     * database error).
     */
    public PlaceGroup getOnlyPlaceGroup(Place place) {
        try {
            // createDao goes through ORMLite's DAO cache, so calling it on each lookup does not
            // build a new DAO every time.
            Dao<PlaceGroup, Integer> groupDao = DaoManager.createDao(connectionSource, PlaceGroup.class);
            Dao<PlaceGroupLink, Integer> linkDao = DaoManager.createDao(connectionSource, PlaceGroupLink.class);
            QueryBuilder<PlaceGroupLink, Integer> linkQb = linkDao.queryBuilder();
            linkQb.where().eq("place", place._id);
            List<PlaceGroup> groups = groupDao.queryBuilder().join(linkQb).query();
            // A place linked to two groups, or to none, yields null, the same value a failed query
            // returns, so callers cannot tell these cases apart.
            return groups.size() == 1 ? groups.get(0) : null;
        } catch (SQLException e) {
            Log.e("PlaceDaoImpl", "Could not load the group of " + place, e);
            return null;
        }
    }

    public List<Place> queryForAllActive() throws SQLException {
        return queryForEq("active", true);
    }
}
