/*
 * Maps each supported database kind to a type name and the JDBC driver class names that identify
 * it, then picks an IJDBCMetadata implementation from either. getJdbcMetadataInstance tests the
 * constants in a fixed order and returns the first match, or JDBCGeneric otherwise.
 */
package com.lanmeren.dm.metadata;

import java.util.ArrayList;
import java.util.List;

public enum JDBCTypeEnum {
	AS400("AS400", "com.ibm.as400.access.AS400JDBCDriver"),
	DB2("DB2", "com.ibm.db2.jcc.DB2Driver", "com.ibm.db2.jcc.uw.DB2StoredProcDriver", "COM.ibm.db2os390.sqlj.jdbc.DB2SQLJDriver"),
	MySql("MySQL", "com.mysql.jdbc.Driver", "com.mysql.jdbc.NonRegisteringDriver", "com.mysql.jdbc.NonRegisteringReplicationDriver", "com.mysql.jdbc.ReplicationDriver", "org.gjt.mm.mysql.Driver"),
	Oracle("ORACLE", "oracle.jdbc.driver.OracleDriver", "oracle.jdbc.OracleDriver"),
	Oracle8i("ORACLE8i", "oracle.jdbc.driver.OracleDriver", "oracle.jdbc.OracleDriver"),
	PostgreSQL("PostgreSQL", "org.postgresql.Driver"),
	SQLServer("SQLServer", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
	SybaseDB("SybaseDB", "com.sybase.jdbc4.jdbc.SybDataSource", "com.sybase.jdbc4.jdbc.SybXADataSource", "com.sybase.jdbc4.jdbc.SybConnectionPoolDataSource", "com.sybase.jdbc4.jdbc.SybDriver", "com.sybase.jdbcx.SybDriver"),
	SybaseIQ("SybaseIQ", "com.sybase.jdbc4.jdbc.SybDataSource", "com.sybase.jdbc4.jdbc.SybXADataSource", "com.sybase.jdbc4.jdbc.SybConnectionPoolDataSource", "com.sybase.jdbc4.jdbc.SybDriver", "com.sybase.jdbcx.SybDriver"),
	Teradata("Teradata", "com.ncr.teradata.TeraDriver", "com.teradata.jdbc.TeraDriver"),
	Netezza("Netezza", "org.netezza.Driver"),
	Informix("Informix", "com.informix.jdbc.IfxDriver");
	
    /**
     * Compared exactly and case-sensitively with the caller's type, so "ORACLE" matches while
     * "Oracle" does not.
     */
    private String type;
    /**
     * Several constants share entries, such as SybaseDB and SybaseIQ, so a class name alone cannot
     * tell those apart.
     */
    private List<String> clzList;
    
    private JDBCTypeEnum(String type, String ... clz){
    	this.type = type;
    	this.clzList = new ArrayList<String>();
    	// Guards the case where an explicit null array is passed as the varargs.
    	if(clz != null){
    		for(String c : clz){
    			this.clzList.add(c);
    		}
    	}
    }
    
    /**
     * Get JDBC Metadata Instance
     * @param type
     * @param clz
     * @return
     */
    public static IJDBCMetadata getJdbcMetadataInstance(String type, String clz){
    	IJDBCMetadata metaData = null;
    	// Either a matching type or a matching class is enough. A null argument just fails its
    	// test, since equals(null) and contains(null) return false here.
    	if(PostgreSQL.type.equals(type) || PostgreSQL.clzList.contains(clz)){
    		metaData = new JDBCPostgresql();
    	}
    	else if(Teradata.type.equals(type) || Teradata.clzList.contains(clz)){
    		metaData = new JDBCTeradata();
    	}
    	else if(Oracle.type.equals(type) || Oracle8i.type.equals(type) || Oracle.clzList.contains(clz)){
    		metaData = new JDBCOracle();
    	}
    	else if(MySql.type.equals(type) || MySql.clzList.contains(clz)){
    		metaData = new JDBCMySQL();
    	}
    	else if(Informix.type.equals(type) || Informix.clzList.contains(clz)){
    		metaData = new JDBCInformix();
    	}
    	else{
    		metaData = new JDBCGeneric();
    	}
    	
    	return metaData;
    }
}
