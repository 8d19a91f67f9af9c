/*
 * Plain ORMLite DAO for PlaceGroupImage rows keyed by Integer, adding nothing to the base class;
 * ORMLite builds it because PlaceGroupImage names it.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PlaceGroupImageDaoImpl extends BaseDaoImpl<PlaceGroupImage, Integer> {
    public PlaceGroupImageDaoImpl(ConnectionSource connectionSource, Class<PlaceGroupImage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
