/*
 * Builds the table SELECT like JDBCGeneric, but when the CCSID option is non-empty, columns whose
 * dataType is 0 are cast to VARCHAR of their maximum length in that CCSID.
 */
package com.lanmeren.dm.metadata;

import com.lanmeren.dm.core.DMMetaColumn;

import java.util.List;

public class JDBCAS400 extends JDBCGeneric
{
    public String generateSelectSQL(String databaseName, String tableName, List<DMMetaColumn> columnMeta, boolean bQuoteName)
    {
        boolean doCCSID = false;
        String ccsid = getProp("CCSID");
        if (ccsid != null && !ccsid.isEmpty())
            doCCSID = true;

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        for (int i = 0; i < columnMeta.size(); i++) 
        {
            if (i > 0)   sql.append(",");

            // Example: column NAME with dataMaxLength 30 and CCSID 37, quoted, gives CAST("NAME"
            // AS VARCHAR(30) CCSID 37).
            if (doCCSID && columnMeta.get(i).dataType == 0) // AS400 DB2 Legacy CCSID
                sql.append("CAST("); 

            if(bQuoteName)   sql.append('\"');
            sql.append(columnMeta.get(i).getColumnName());
            if(bQuoteName)   sql.append('\"');

            if (doCCSID && columnMeta.get(i).dataType == 0) // AS400 DB2 Legacy CCSID
                sql.append(" AS VARCHAR(" + columnMeta.get(i).dataMaxLength + ") CCSID " + ccsid + ")"); 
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
