/*
 * Default database hooks that the database-specific classes override one method at a time. Options
 * live in propMap, CLOB text is bound as an in-memory serial CLOB, time text is parsed with
 * Time.valueOf, and LOB columns are read whole into memory.
 */
package com.lanmeren.dm.metadata;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JDBCGeneric implements IJDBCMetadata
{
    protected Map<String, String> propMap = new HashMap<String, String>();

    public void setProp(String propName, String propValue)
    {
        propMap.put(propName, propValue);
    }

    /**
     * Missing options read as the empty string, never null.
     */
    public String getProp(String propName)
    {
        String retValue = propMap.get(propName);

        if (retValue == null)
            return "";
        else
            return retValue;
    }

    public void processClobDataType(Connection conn, PreparedStatement pstmt, String text, int index) throws SQLException
    {
        Clob clob = new javax.sql.rowset.serial.SerialClob(text.toCharArray());
        pstmt.setClob(index, clob);
    }

    public void processBlobDataType(Connection conn, PreparedStatement pstmt, byte[] blobbyte, int index) throws SQLException
    {
        pstmt.setBytes(index, blobbyte);
    }

    /**
     * Time.valueOf accepts only hh:mm:ss text; other text, such as 12:30, binds SQL NULL instead
     * of failing.
     */
    public void processTimeDateType(String time, PreparedStatement pstmt, int index) throws SQLException
    {
        try
        {
            pstmt.setTime(index, Time.valueOf(time));
        }
        catch (IllegalArgumentException ex)
        {
            pstmt.setNull(index, Types.TIME);
        }
    }

    /**
     * wasNull is checked after getBlob because JDBC only reports it after a read; the whole value
     * is copied from position 1, with its length cast to int.
     */
    public void processReadBlobDataType(Connection conn, ResultSet rs, DMRecord record, int columnIndex) throws SQLException
    {
        Blob blob = rs.getBlob(columnIndex);
        if (!rs.wasNull())
            record.addData(blob.getBytes(1, (int) blob.length()));
        else
            record.addData((byte[]) null);
    }

    public String processReadClobDataType(Connection conn, ResultSet rs, int columnIndex) throws SQLException
    {
        String retString = null;
        Clob clob = rs.getClob(columnIndex);
        if (clob != null)
            retString = clob.getSubString(1, (int) clob.length());

        return retString;
    }

    /**
     * Example: columns A and B, quoted, database S and table T give SELECT "A","B", a line break,
     * then FROM S.T; a null database drops the prefix, and only column names are quoted.
     */
    public String generateSelectSQL(String databaseName, String tableName, List<DMMetaColumn> columnMeta, boolean bQuoteName)
    {
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT ");
        for (int i = 0; i < columnMeta.size(); i++) 
        {
            if (i > 0)   sql.append(",");

            if(bQuoteName)   sql.append('\"');
            sql.append(columnMeta.get(i).getColumnName());
            if(bQuoteName)   sql.append('\"');
        }

        sql.append("\n   FROM ");
        if (databaseName != null)
        {
            sql.append(databaseName).append(".");
        }

        sql.append(tableName);

        return (sql.toString());
    }
}
