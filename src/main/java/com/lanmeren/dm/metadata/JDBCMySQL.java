/*
 * MySQL variant: CLOB text and time values are bound as plain strings, and the SELECT quotes names
 * with backticks and wraps type 6 columns in time_format.
 */
package com.lanmeren.dm.metadata;

import com.lanmeren.dm.core.DMMetaColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class JDBCMySQL extends JDBCGeneric
{
    public void processClobDataType(Connection conn, PreparedStatement pstmt, String text, int index) throws SQLException
    {
        pstmt.setString(index, text);
    }

    /**
     * The time text is bound unparsed, so it is not held to the hh:mm:ss form that the generic
     * Time.valueOf path needs.
     */
    public void processTimeDateType(String time, PreparedStatement pstmt, int index) throws SQLException
    {
        try 
        {
            pstmt.setString(index, time);  
        }
        catch (IllegalArgumentException ex)
        {
            pstmt.setNull(index, Types.TIME);
        }
    }

    public String generateSelectSQL(String databaseName, String tableName, List<DMMetaColumn> columnMeta, boolean bQuoteName)
    {
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT ");
        for (int i = 0; i < columnMeta.size(); i++) 
        {
            if (i > 0)   sql.append(",");

            // Columns whose getType() is 6 are wrapped as time_format(col, '%H:%i:%s.%f') so the
            // select keeps microseconds. Example: quoted T1 gives time_format(`T1`,
            // '%H:%i:%s.%f').
            if (columnMeta.get(i).getType() == 6) //  TIME Precisions lost when retrieve via SELECT
                sql.append("time_format(");

            if(bQuoteName)   sql.append('`');
            sql.append(columnMeta.get(i).getColumnName());
            if(bQuoteName)   sql.append('`');

            if (columnMeta.get(i).getType() == 6)  //  TIME Precisions lost when retrieve via SELECT
                sql.append(", \'%H:%i:%s.%f\')"); 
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
