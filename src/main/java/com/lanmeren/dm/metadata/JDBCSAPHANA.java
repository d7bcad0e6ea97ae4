/*
 * SAP HANA variant: CLOB text is bound with setString rather than a serial CLOB.
 */
package com.lanmeren.dm.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JDBCSAPHANA extends JDBCGeneric
{
    public void processClobDataType(Connection conn, PreparedStatement pstmt, String text, int index) throws SQLException
    {
        pstmt.setString(index, text);
    }

}
