/*
 * Extends the ORMLite base DAO with Integer ids by one method that runs a prepared query and
 * returns the underlying Android Cursor instead of mapped objects.
 */
package com.pelretec.panda.model;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * A DAO that can also hand out a raw Cursor, for CursorAdapters.
 */
public class PandaBaseDaoImpl<T> extends BaseDaoImpl<T, Integer> {
    public PandaBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The caller closes the Cursor.
     */
    public Cursor getCursorWithQuery(PreparedQuery<T> query) throws SQLException {
        // The cast relies on the Android ORMLite backend, whose compiled statements are
        // AndroidCompiledStatement; the query is compiled as a SELECT on a read-only connection.
        AndroidCompiledStatement statement = (AndroidCompiledStatement) query.compile(
                connectionSource.getReadOnlyConnection(), StatementBuilder.StatementType.SELECT);
        return statement.getCursor();
    }
}
