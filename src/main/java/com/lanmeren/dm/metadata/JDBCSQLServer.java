/*
 * SQL Server variant: BLOB columns are read with getBytes in one call instead of through a Blob; a
 * NULL column adds a null byte array.
 */
package com.lanmeren.dm.metadata;

import com.lanmeren.dm.core.DMRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCSQLServer extends JDBCGeneric
{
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
