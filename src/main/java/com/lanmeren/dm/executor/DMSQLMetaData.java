/*
 * Base for metadata handlers holding a JDBC connection and properties; subclasses implement
 * `execute`, which takes a metadata file name and returns a boolean.
 */
package com.lanmeren.dm.executor;

import com.lanmeren.dm.core.DMProperty;

import java.sql.Connection;

public abstract class DMSQLMetaData {
    protected DMProperty dmProp = null;
    protected Connection con = null;

    public DMSQLMetaData(Connection con, DMProperty dmProp) {
        this.con = con;
        this.dmProp = dmProp;
    }

    public abstract Connection getConnection();

    public abstract boolean execute(String metaDataFile);

}
