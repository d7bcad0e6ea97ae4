/*
 * Iterates over the rows of a SQL query for a cursor command. open prepares a forward-only,
 * read-only statement with the configured fetch size, runs it, and reads one row ahead so hasNext
 * is known. Each next call wraps the current row and then advances.
 */
package com.lanmeren.dm.executor2;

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
			// Reopening first closes the previous statement, which under JDBC also closes its
			// result set.
			if (pstmt != null) {
				pstmt.close();
			}
			pstmt = conn.prepareStatement(sql, 
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			pstmt.setFetchSize(settingFetchSize);
			rs = pstmt.executeQuery();
			hasNext = rs.next();
		} catch (SQLException e) {
			throw new IOException(".opencursor SQL exception: " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		if (pstmt != null) {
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
			ret =  new DMSQLRsIndexable(rs);
			// Advances after wrapping, so hasNext tells whether another row exists.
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
