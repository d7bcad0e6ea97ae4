/*
 * Teradata variant: CLOB text and BLOB bytes are bound as streams with explicit lengths, the
 * character count for text and the byte count for binary data.
 */
package com.lanmeren.dm.metadata;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JDBCTeradata extends JDBCGeneric
{
    public void processClobDataType(Connection conn, PreparedStatement pstmt, String text, int index) throws SQLException
    {
        pstmt.setCharacterStream(index, new StringReader(text), text.length());
    }

    public void processBlobDataType(Connection conn, PreparedStatement pstmt, byte[] blobbyte, int index) throws SQLException
    {
        pstmt.setBinaryStream(index, new ByteArrayInputStream(blobbyte), blobbyte.length);
    }
}
