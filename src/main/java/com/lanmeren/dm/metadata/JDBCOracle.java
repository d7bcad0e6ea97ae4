/*
 * Oracle variant: CLOB text is bound through a Clob created on the connection, and LOBs read from
 * a result set are released with free after copying, unless the options oracle.blob.free or
 * oracle.clob.free are set to false.
 */
package com.lanmeren.dm.metadata;

import com.lanmeren.dm.core.DMRecord;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCOracle extends JDBCGeneric
{
    protected boolean bBlobFree = true;
    protected boolean bClobFree = true;

    /**
     * Options still go into propMap so getProp sees them. The flags only move from true to false:
     * a later value of true does not turn freeing back on.
     */
    public void setProp(String propName, String propValue)
    {
         propMap.put(propName, propValue);

         if (propName.equals("oracle.blob.free") && propValue.equalsIgnoreCase("false"))
             bBlobFree = false;
         if (propName.equals("oracle.clob.free") && propValue.equalsIgnoreCase("false"))
             bClobFree = false;
    }

    public void processClobDataType(Connection conn, PreparedStatement pstmt, String text, int index) throws SQLException
    {
        Clob clob = conn.createClob();
        clob.setString(1, text);
        pstmt.setClob(index, clob);
    }

    public void processReadBlobDataType(Connection conn, ResultSet rs, DMRecord record, int columnIndex) throws SQLException
    {
        Blob blob = rs.getBlob(columnIndex);
        if (!rs.wasNull())
        {
            // Bytes are copied out before free, since a released Blob can no longer be read.
            record.addData(blob.getBytes(1, (int) blob.length()));

            if (bBlobFree)
                blob.free();
        }
        else
            record.addData((byte[]) null);
    }

    public String processReadClobDataType(Connection conn, ResultSet rs, int columnIndex) throws SQLException
    {
        String retString = null;
        Clob clob = rs.getClob(columnIndex);
        if (clob != null)
        {
            retString = clob.getSubString(1, (int) clob.length());
            if (bClobFree)
                clob.free();
        }

        return retString;
    }
}
