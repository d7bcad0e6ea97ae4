/*
 * Walks the rows of one query as `DMSQLIndexable` values, always reading one row ahead. `open`
 * prepares a forward-only, read-only statement with the given fetch size, runs it and moves to the
 * first row. `hasNext` reports that look-ahead, and `next` wraps the current row before advancing.
 * `close` closes the statement.
 */
package com.lanmeren.dm.executor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DMSQLCursorIterator implements DMSQLIterator {
    private PreparedStatement pstmt;
    private ResultSet rs;
    private boolean hasNext;
    private Connection conn;
    private String sql;
    private int settingFetchSize;
    public DMSQLCursorIterator(Connection conn, String sql, int settingFetchSize) {
        this.conn = conn;
        this.sql = sql;
        this.settingFetchSize = settingFetchSize;
    }

    @Override
    public void open() throws IOException {
        try {
            // Closing any earlier statement lets `open` be called again to rerun the query from
            // its first row.
            if (pstmt!=null) {
                pstmt.close();
            }
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            pstmt.setFetchSize(settingFetchSize);
            rs = pstmt.executeQuery();
            hasNext = rs.next();
        } catch (SQLException e) {
            // SQL errors are wrapped as IOException to fit the `DMSQLIterator` contract.
            throw new IOException(".opencursor SQL exception: "+e.getMessage(), e);
        }

    }

    @Override
    public void close() throws IOException {
        if (pstmt!=null) {
            try {
                pstmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            pstmt = null;
        }
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public DMSQLIndexable next() {
        DMSQLIndexable ret = null;
        try {
            ret = new DMSQLRsIndexable(rs);
            // The look-ahead is refreshed only after the current row is wrapped, so `hasNext`
            // answers for the following call.
            hasNext = rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage());
        }
        return ret;
    }

    @Override
    public void remove() {
    }
    
}
