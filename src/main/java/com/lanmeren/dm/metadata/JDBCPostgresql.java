/*
 * PostgreSQL variant: CLOB text is bound as a string, and BLOB columns are read with getBytes
 * instead of through a Blob, with a NULL column added as a null byte array.
 */
package com.lanmeren.dm.metadata;

import com.lanmeren.dm.core.DMRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCPostgresql extends JDBCGeneric
{
    public void processClobDataType(Connection conn, PreparedStatement pstmt, String text, int index) throws SQLException
    {
         pstmt.setString(index, text);
    }

    public void processReadBlobDataType(Connection conn, ResultSet rs, DMRecord record, int columnIndex) throws SQLException
    {
        byte[] blob = rs.getBytes(columnIndex);
        if (!rs.wasNull())
        {
            record.addData(blob);
        }
        else
        {
            record.addData((byte[]) null);
        }
    }
}
