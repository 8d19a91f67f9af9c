/*
 * DAO for PlaceImage rows keyed by Integer, with no methods beyond the ORMLite base;
 * PandaDbHelper.getPlaceImageDao returns it.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PlaceImageDaoImpl extends BaseDaoImpl<PlaceImage, Integer> {
    public PlaceImageDaoImpl(ConnectionSource connectionSource, Class<PlaceImage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
