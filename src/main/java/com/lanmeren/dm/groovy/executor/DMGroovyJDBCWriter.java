/*
 * Collects database, table, connection and table-handling settings from the writer properties,
 * then exposes them to the Groovy script as executor bindings, so the script does the database
 * writing. Connection settings live in five maps that share one integer index: 0 for the
 * unsuffixed JDBC_* keys, and 1 to 15 for keys ending in ":TRCN" plus the index.
 * initializeAdditional fills the fields, and preExecuteBindingAdditional later binds them,
 * together with any pushdown statement taken from DMContext.
 */
package com.lanmeren.dm.groovy.executor;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class DMGroovyJDBCWriter extends DMGroovyWriter {

	protected final String MULTI_CONNECTION_SUFFIX = ":TRCN";
	protected Map<Integer, String> jdbcDriverClass = new HashMap<Integer, String>();
	protected Map<Integer, String> jdbcURL = new HashMap<Integer, String>();
	protected Map<Integer, String> jdbcUser = new HashMap<Integer, String>();
	protected Map<Integer, String> jdbcPassword = new HashMap<Integer, String>();
	protected Map<Integer, String> jdbcType = new HashMap<Integer, String>();
	protected int jdbcCount;
	protected String databaseName = null;
	protected String tableName = null;
	protected int commitRecord = 1000;
	protected boolean isCreateTable = false;
	protected boolean isDropTable = false;
	protected boolean isDeleteTable = false;
	protected boolean isQuoteName = false;
	
	@Override
	protected void initializeAdditional() throws DMWriterException {
		// get database name and table name
		String stemp = prop.getProperty("DATABASE");
		if (!StringUtil.isBlank(stemp))
			databaseName = stemp;
		stemp = prop.getProperty("TABLE_NAME");
		if (!StringUtil.isBlank(stemp))
			tableName = stemp;
		
		// get JDBC_DRIVER, JDBC_URL, JDBC_USERID, JDBC_PASSWORD, JDBC_DBTYPE
		jdbcCount = prop.getPropertyInt("CONNECTION_COUNT");
		int parsedJdbcCount = 0;
		stemp = prop.getProperty("JDBC_DRIVER");
		if (!StringUtil.isBlank(stemp)) { // the connection without suffix
			jdbcDriverClass.put(0, prop.getProperty("JDBC_DRIVER"));
			jdbcURL.put(0, prop.getProperty("JDBC_URL"));
			jdbcUser.put(0, prop.getProperty("JDBC_USERID"));
			jdbcPassword.put(0, prop
					.getPropertyDecrypt("JDBC_PASSWORD",
							jdbcUser.get(0)));
			jdbcType.put(0, prop.getProperty("JDBC_DBTYPE"));
			parsedJdbcCount++;
		}
		int jdbcIdx = 1;
		// Scanning stops once the number of connections found reaches CONNECTION_COUNT, or after
		// index 15. Example: CONNECTION_COUNT=2 with JDBC_DRIVER set, blank TRCN1 and TRCN2
		// entries, and JDBC_DRIVER:TRCN3 set gives connections 0 and 3, so map keys need not be
		// contiguous.
		while (parsedJdbcCount < jdbcCount && jdbcIdx < 16) {
			stemp = prop.getProperty("JDBC_DRIVER"
					+ MULTI_CONNECTION_SUFFIX + jdbcIdx);
			if (!StringUtil.isBlank(stemp)) {
				jdbcDriverClass.put(jdbcIdx, prop
						.getProperty("JDBC_DRIVER"
								+ MULTI_CONNECTION_SUFFIX + jdbcIdx));
				jdbcURL.put(jdbcIdx, prop
						.getProperty("JDBC_URL"
								+ MULTI_CONNECTION_SUFFIX + jdbcIdx));
				jdbcUser.put(jdbcIdx, prop
						.getProperty("JDBC_USERID"
								+ MULTI_CONNECTION_SUFFIX + jdbcIdx));
				jdbcPassword.put(jdbcIdx, prop.getPropertyDecrypt(
						"JDBC_PASSWORD"
								+ MULTI_CONNECTION_SUFFIX + jdbcIdx,
						jdbcUser.get(jdbcIdx)));
				jdbcType.put(jdbcIdx, prop
						.getProperty("JDBC_DBTYPE"
								+ MULTI_CONNECTION_SUFFIX + jdbcIdx));
				parsedJdbcCount++;
			}
			jdbcIdx = jdbcIdx + 1;
		}
		// With -pushdown writers are initialized before transformers, so the pushdown transformer
		// finds the target table, its columns and its database type here.
		if (Boolean.TRUE.equals(DMContext.get("PUSHDOWN"))) {
			DMContext.put("PUSHDOWN_TARGET_TABLE", tableName);
			DMContext.put("PUSHDOWN_TARGET_META", columnMeta);
			// Only connection 0 supplies the target type, so this is null when no unsuffixed
			// JDBC_DRIVER is configured.
			DMContext.put("PUSHDOWN_TARGET_TYPE", jdbcType.get(0));
		}
		// get CHECKPOINT
		stemp = prop.getProperty("CHECKPOINT");
		if (!StringUtil.isBlank(stemp)) {
			try {
	    		// A value above 5000 is capped at 5000 and unparsable text falls back to 1000. For
	    		// example, "8000" gives 5000 and "abc" gives 1000, while any value of 5000 or
	    		// less, including zero or a negative one, is kept as given.
	    		long n=Long.parseLong(stemp);
	    		if (n>5000){
	    			commitRecord=5000; // max limit
	    		}
	    		else {
	    			commitRecord=(int)n;
	    		}
	    	}
	    	catch(Exception e){
	    		commitRecord=1000; // use default
	    	}
		}
		// get DROP_TABLE
	    stemp = prop.getProperty("DROP_TABLE");
		if (!StringUtil.isBlank(stemp)) {
			isDropTable = Boolean.parseBoolean(stemp);
		}
		// get CREATE_TABLE
	    stemp = prop.getProperty("CREATE_TABLE");
		if (!StringUtil.isBlank(stemp)) {
			isCreateTable = Boolean.parseBoolean(stemp);
		}
		// get DELETE_TABLE
	    stemp = prop.getProperty("DELETE_TABLE");
		if (!StringUtil.isBlank(stemp)) {
			isDeleteTable = Boolean.parseBoolean(stemp);
		}
		// get QUOTE_NAME
	    stemp = prop.getProperty("QUOTE_NAME");
		if (!StringUtil.isBlank(stemp)) {
			isQuoteName = Boolean.parseBoolean(stemp);
		}
	}
	
	@Override
	protected void preExecuteBindingAdditional() throws DMException {
		executor.setBinding(DMGroovyProperty.BINDING_PARA_DATABASE_NAME, databaseName);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_TABLE_NAME, tableName);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_JDBC_URL, jdbcURL);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_JDBC_DRIVER_CLASS, jdbcDriverClass);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_JDBC_USER, jdbcUser);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_JDBC_PASSWORD, jdbcPassword);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_JDBC_TYPE, jdbcType);
		// This binds the configured CONNECTION_COUNT, which can be larger than the number of
		// connections actually found in the properties.
		executor.setBinding(DMGroovyProperty.BINDING_PARA_JDBC_COUNT, jdbcCount);
		// The statement the pushdown transformer built (null without -pushdown), for the script to run.
		executor.setBinding("pushdownSQL", DMContext.get("PUSHDOWN_SQL"));
		// init all simple default = null
		Map<String, Object> simpleDefaultDB = new HashMap<String, Object>();
		// One null placeholder per parsed connection: index 0 becomes "conn" and index n becomes
		// "conn" followed by n. For connections 0 and 3 the keys are conn and conn3.
		for (int numConn : jdbcDriverClass.keySet()) {
			if (numConn == 0) {
				simpleDefaultDB.put("conn", null);
			} else if (numConn > 0) {
				simpleDefaultDB.put("conn" + numConn, null);
			}
		}
		executor.setBinding(DMGroovyProperty.BINDING_PARA_SIMPLE_DEFAULT_DB, simpleDefaultDB);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_COMMIT_RECORD, commitRecord);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_IS_DROP_TABLE, isDropTable);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_IS_CRATE_TABLE, isCreateTable);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_IS_DELETE_TABLE, isDeleteTable);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_IS_QUOTE_NAME, isQuoteName);
	}
}
