/*
 * Declares the per-database hooks: named options set and read by name, binding CLOB, BLOB and time
 * values into a prepared statement at a 1-based parameter index, reading BLOB and CLOB columns
 * from a result set, and building the SELECT for a table's columns.
 */
package com.lanmeren.dm.metadata;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface IJDBCMetadata
{
    void setProp(String propName, String propValue);
    String getProp(String propName);

    void processClobDataType(Connection conn, PreparedStatement pstmt, String clobString, int index) throws SQLException;
    void processBlobDataType(Connection conn, PreparedStatement pstmt, byte[] blobbyte, int index) throws SQLException;
    void processTimeDateType(String time, PreparedStatement pstmt, int index) throws SQLException;

    void processReadBlobDataType(Connection conn, ResultSet rs, DMRecord record, int columnIndex) throws SQLException;
    String processReadClobDataType(Connection conn, ResultSet rs, int columnIndex) throws SQLException;

    String generateSelectSQL(String databaseName, String tableName, List<DMMetaColumn> columnMeta, boolean bQuoteName);
}
