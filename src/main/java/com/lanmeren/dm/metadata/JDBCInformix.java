/*
 * Reads CLOB columns with getString, so a NULL column comes back as null.
 */
package com.lanmeren.dm.metadata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCInformix extends JDBCGeneric
{
    public String processReadClobDataType(Connection conn, ResultSet rs, int columnIndex) throws SQLException
    {
        return rs.getString(columnIndex);
    }
}
