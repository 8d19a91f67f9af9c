/*
 * DAO for Image rows keyed by Integer, named as daoClass on Image so ORMLite builds this class;
 * PandaDbHelper.getImageDao returns it.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ImageDaoImpl extends BaseDaoImpl<Image, Integer> {
    public ImageDaoImpl(ConnectionSource connectionSource, Class<Image> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
