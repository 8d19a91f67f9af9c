/*
 * DAO for InstagramImage rows that inherits PandaBaseDaoImpl, so callers can also fetch query
 * results as a raw Cursor.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class InstagramImageDaoImpl extends PandaBaseDaoImpl<InstagramImage> {
    public InstagramImageDaoImpl(ConnectionSource connectionSource, Class<InstagramImage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
