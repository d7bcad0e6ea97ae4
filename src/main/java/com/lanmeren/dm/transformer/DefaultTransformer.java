/*
 * Maps each input record to an output record by evaluating one parsed rule expression per output
 * column, with an optional pre-rule run on the input first and an optional filter run on the
 * result. initialize builds everything in a fixed order: column metadata, then lookup maps loaded
 * through JDBC queries, then the pre-rule and filter, then the flags, then the column expressions.
 * Every parse receives the same lookupPool and mapVariable. transform then runs once per record,
 * and uninitialize releases each column expression.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.license.util.Crypto;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultTransformer extends DMTransformer {
	private static Log log = Log.logFor(DefaultTransformer.class);

	/**
	 * The same map is passed to every TRParserNew.parse call in initialize, so the pre-rule, the
	 * filter and all column rules are parsed against one variable table.
	 */
	protected Map<String, TRNodeObject> mapVariable = new HashMap<String, TRNodeObject>();
	/**
	 * Holds one expression per output column; position i matches column i of columnMetaOutput, and
	 * transform reads it by that index.
	 */
	protected List<TRExpression> exprList = new ArrayList<TRExpression>();

	protected boolean bDebug = false;
	/**
	 * Records whose recordCount is at most this value are logged when debug is on; initialize caps
	 * it at 100.
	 */
	protected int debugOutputRecord = 10;

	protected boolean bUsePrerule = false;
	protected boolean bUseFilter = false;
	protected boolean bKeepNull = false;

	protected static final String SYS_PROP_DM_TR_GLOBAL_NVL2 = "dm.tr.global.nvl2";
	/**
	 * Only read when KEEP_NULL is true; its value comes from a JVM system property, not from the
	 * transformer properties.
	 */
	protected boolean enableGlobalNvl2 = false;

	public DefaultTransformer() {
	}

	/**
	 * Init transformer properties.
	 */
	@Override
	public void initialize() throws DMTransformerException {
		// initialized is set only at the very end, so a call that throws leaves it false and a
		// later call starts over.
		if (initialized)
			return;

		// Get column metadata, -- input & output
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			throw new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
		}

		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null) {
			throw new DMTransformerException(
					Messages.getString("System.Initial.ColumnMetaEmpty"));
		}

		// Get DynamicLookup pool and generate corresponding Map
		try {
			// Lookup tables must be loaded before any rule is parsed, the pre-rule and filter included.
			initDynamicLookup();
		} catch (DMTransformerException e) {
			log.error("Initialize lookup mapping error at [" + description
					+ "]");
			throw e;
		}

		// Get pre-rule and generate pre-rule expression
		String prerule = prop.getProperty("PRE_RULE");
		if (prerule != null && !prerule.equals("")) {
			// Parsed with index -1 against the input metadata because it runs on the input record
			// before any output column exists.
			exprPreRule = TRParserNew.parse(-1, prerule, columnMetaInput,
					lookupPool, mapVariable);
			bUsePrerule = true;
		}

		// Get filter expression and generate filter expression
		String filter = prop.getProperty("FILTER_RULE");
		if (filter != null && !filter.equals("")) {
			// Wraps the filter when it does not already start with a parenthesis; for example "A >
			// 1" becomes "(A > 1)".
			if (!filter.startsWith("("))
				filter = "(" + filter + ")";
			// Parsed against the output metadata because transform evaluates it on the new output
			// record.
			exprFilter = TRParserNew.parse(-1, filter, columnMetaOutput,
					lookupPool, mapVariable);
			bUseFilter = true;
		}

		// Get debug flag
		String debug = prop.getProperty("DEBUG");
		if (StringUtil.isBlank(debug)) {
			bDebug = false;
		} else {
			// Only the exact lowercase "true" enables debug, so "TRUE" leaves it off, whereas
			// KEEP_NULL below is trimmed and matched ignoring case.
			if (debug.equals("true")) {
				bDebug = true;
			} else {
				bDebug = false;
			}
		}

		String recordCnt = prop.getProperty("DEBUG_OUTPUT_RECORD");
		// The text is parsed as a long, so any value above 100 becomes 100, such as "5000000000".
		// Unparseable text such as "abc" also becomes 100.
		if (recordCnt != null) {
			try {
				long n = Long.parseLong(recordCnt);
				if (n > 100)
					debugOutputRecord = 100;
				else
					debugOutputRecord = (int) n;
			} catch (Exception e) {
				debugOutputRecord = 100;
			}
		}

		//
		// This flag when set to true nulls may get mapped to something else
		// depending on what the rule is set to do.
		String keepnull = prop.getProperty("KEEP_NULL");
		if (keepnull != null) {
			if (keepnull.trim().equalsIgnoreCase("true")) {
				bKeepNull = true;
			} else {
				bKeepNull = false;
			}
		} else // keepnull is not set.
		{
			// Effectively this sets the global behaviour to false.
			bKeepNull = false;
		}

		// if null is kept (via keepNull) then ONLY if the nvl2global property
		// is specified will it be used.
		if (bKeepNull) {
			// Boolean.parseBoolean ignores case. A blank or missing property leaves the flag
			// false.
			String enableGlobalNvl2Str = System
					.getProperty(SYS_PROP_DM_TR_GLOBAL_NVL2);
			if (!StringUtil.isBlank(enableGlobalNvl2Str)) {
				enableGlobalNvl2 = Boolean.parseBoolean(enableGlobalNvl2Str);

				log.message("KEEP_NULL is set [true], and "
						+ SYS_PROP_DM_TR_GLOBAL_NVL2 + " is set ["
						+ enableGlobalNvl2Str + "]");
			}
		}

		// Initialize each expression
		try {
			// Column rules are parsed after bKeepNull is settled because that flag is passed to
			// each of their parses.
			initTRExpress();
		} catch (DMTransformerException e) {
			log.error("Initialize transform rule expression error at ["
					+ description + "]");
			throw e;
		}

		initialized = true;
	}

	/**
	 * Get dynamic lookup data pool and generate Map object.
	 * 
	 */
	private void initDynamicLookup() throws DMTransformerException {
		log.message("Initialize dynamic lookup table.");

		// Each entry is checked, connected, queried and turned into a key/value map. The first
		// failing entry throws, and later entries are not loaded.
		for (String key : lookupDynamicPool.keySet()) {
			Map<String, String> prop = lookupDynamicPool.get(key);

			String jdbcDriver = prop.get("JDBC_DRIVER");
			String jdbcURL = prop.get("JDBC_URL");
			String jdbcUser = prop.get("JDBC_USERID");
			String jdbcPassword = prop.get("JDBC_PASSWORD");
			String jdbcDbType = prop.get("JDBC_DBTYPE");
			String sqlSelect = prop.get("SQL_SELECT_STATEMENT");

			if (jdbcDriver == null || jdbcDriver.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"JDBC_DRIVER");
				DMTransformerException ex = new DMTransformerException(msg);
				throw ex;
			}
			if (jdbcURL == null || jdbcURL.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString("System.Initial.PropertyIsEmpty",
								"JDBC_URL");
				DMTransformerException ex = new DMTransformerException(msg);
				throw ex;
			}
			if (jdbcUser == null || jdbcUser.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString("System.Initial.PropertyIsEmpty",
								"JDBC_USERID");
				DMTransformerException ex = new DMTransformerException(msg);
				throw ex;
			}
			// Unlike the other settings, an empty password is accepted here; only a missing one is
			// rejected. JDBC_DBTYPE is not checked at all.
			if (jdbcPassword == null) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"JDBC_PASSWORD");
				DMTransformerException ex = new DMTransformerException(msg);
				throw ex;
			}
			if (sqlSelect == null || sqlSelect.equals("")) {
				String msg = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.PropertyIsEmpty",
								"SQL_SELECT_STATEMENT");
				DMTransformerException ex = new DMTransformerException(msg);
				throw ex;
			}

			// getPasswordDecrypt returns values shorter than 16 characters unchanged and decrypts
			// longer ones.
			jdbcPassword = getPasswordDecrypt(jdbcPassword, "<DECRYPT_KEY>");

			
			Driver driver = null;
			try {
				log.message("Load jdbc driver class:" + jdbcDriver);
				driver = DMPluginUtil.getDriver(jdbcDriver, jdbcDbType);
			} catch (Exception e) {
				e.printStackTrace();
				String s = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString(
								"System.Initial.JDBCDriverLoadError", jdbcDriver);
				DMTransformerException ex = new DMTransformerException(s, e);
				throw ex;
			}
			Connection dbcon = null;
			try {
				log.message("Connect DB URL=" + jdbcURL + ", using account '"
						+ jdbcUser + "'");
				dbcon = DMPluginUtil
						.connect(driver, jdbcURL, jdbcUser, jdbcPassword);
				// Auto-commit is off, so the finally block below commits before closing.
				dbcon.setAutoCommit(false);
			} catch (SQLException e) {
				String s = "Error occured when initialize dynamic lookup table '"
						+ key
						+ "'\n"
						+ Messages.getString("System.Initial.JDBCConnectError",
								jdbcURL);
				DMTransformerException ex = new DMTransformerException(s, e);
				throw ex;
			}
			try {
				// Drivers that reject this setting throw SQLException, which is ignored so that
				// loading continues.
				dbcon.setTransactionIsolation(Connection.TRANSACTION_NONE);
			} catch (SQLException e) {
				// ignore it;
			}
			try {
				dbcon.setReadOnly(true);
			} catch (SQLException e) {
				// ignore it;
			}
			Statement stmt = null;
			try {
				ResultSet rs = null;
				try {
					stmt = dbcon.createStatement(ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY);
					try {
						// Asks the driver for 2048 rows per round trip; the call fails silently on
						// drivers that do not support it.
						stmt.setFetchSize(2048);
					} catch (SQLException e) {
						// ignore
					}
					log.message("Lookup SQL SELECT Statement:" + sqlSelect);
					rs = stmt.executeQuery(sqlSelect);

					ResultSetMetaData rsMeta = rs.getMetaData();
					int retrieveCols = rsMeta.getColumnCount();
					// The first column is the key and the second the value, as in SELECT CODE,
					// NAME FROM T. A query with one or three columns is rejected.
					if (retrieveCols != 2) {
						String s = "Error occured when initialize dynamic lookup table '"
								+ key
								+ "'\n"
								+ "The SQL select statement must include two columns.\n"
								+ sqlSelect;
						DMTransformerException ex = new DMTransformerException(s);
						throw ex;
					}

					// create hash map
					Map<String, String> map = new HashMap<String, String>(10000);

					int count = 0;
					while (rs.next()) {
						String s1 = rs.getString(1);
						String s2 = rs.getString(2);

						// A null key is stored as a null map key. Duplicate keys keep the last row
						// read.
						String keyCol = s1 == null ? null : new String(s1);
						String valueCol = s2 == null ? null : new String(s2);
						map.put(keyCol, valueCol);
						count++;

						// Logs progress once every 100000 rows, for example at 100000 and 200000.
						if ((count % 100000) == 0) {
							log.message("Read lookup data " + count
									+ " records");
						}
					}

					// The map is registered only after every row is read, so a query that fails
					// midway registers nothing for this key.
					putLookupMap(key, map);
					log.message("Generate dynamic lookup table for '" + key
							+ "' with " + count + " key/value mapping.");
				} catch (SQLException e) {
					String s = "Error occured when initialize dynamic lookup table '"
							+ key
							+ "'\n"
							+ "The SQL select statement execute failed: "
							+ sqlSelect
							+ "\n"
							+ e.getMessage()
							+ ", SQLState="
							+ e.getSQLState()
							+ ", SQLErrorCode=" + e.getErrorCode();
					DMTransformerException ex = new DMTransformerException(s);
					throw ex;
				}
			} finally {
				// If stmt.close throws, the commit is skipped, but the connection close below
				// still runs because it has its own try.
				try {
					if (stmt != null)
						stmt.close();
					dbcon.commit();
				} catch (SQLException e) {
					// ignore
				}
				try {
					dbcon.close();
				} catch (SQLException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * A null key returns the password unchanged. The password must not be null, which
	 * initDynamicLookup checks before calling. A 16-character or longer value is treated as
	 * encrypted, while an 8-character value such as "secret12" is returned as it is.
	 */
	public String getPasswordDecrypt(String password, String descryKey) {
		if (descryKey == null)
			return password;
		// Decrypt Password
		if (password.length() >= 16) { // decrypt encrypted password
			String decryValue = Crypto.decrypt(password, descryKey);
			return decryValue;
		} else
			return password;

	}

	/**
	 * Initialize expressions.
	 */
	private void initTRExpress() throws DMTransformerException {
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			TRExpression expr = null;
			String rule = columnMetaOutput.get(i).rule;
			// An empty or missing rule means the output column copies the input column that has
			// the same name.
			if (rule == null || rule.equals("")) {
				// An output column CUST_ID with no rule is parsed as the rule "CUST_ID", which
				// names the input column of that name.
				rule = columnMetaOutput.get(i).columnName;
			}

			expr = TRParserNew.parse(i, rule, columnMetaInput, lookupPool,
					mapVariable, this.bKeepNull);
			exprList.add(expr);
		}
	}

	/**
	 * Transform records.
	 */
	@Override
	protected IDMRecord transform(IDMRecord record)
			throws DMTransformerException {
		if (bUsePrerule) {
			// The pre-rule's return value is discarded; only its effect on the record or on the
			// shared variables matters.
			exprPreRule.doExpress(record);
		}
		StringBuffer sbuf = new StringBuffer();
		// The text gathered here is logged only after the filter runs, so one message per record
		// holds both the before and after values.
		if (bDebug && recordCount <= this.debugOutputRecord) {
			String msg = "\nBefore transform record [" + recordCount + "] : ";
			sbuf.append(msg);

			for (int ncol = 0; ncol < this.columnMetaInput.size(); ncol++) {
				if (ncol > 0) {
					sbuf.append(",");
				}
				sbuf.append(columnMetaInput.get(ncol).getColumnName())
						.append("=");
				sbuf.append(record.getData(ncol));
			}
		}

		// addData is called once per column in order, so position i in newrec always matches
		// output column i.
		IDMRecord newrec = new DMRecord(columnMetaOutput.size());
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			TRExpression expr = exprList.get(i);
			try {
				// With KEEP_NULL and global NVL2 both on, a null input value at position i makes
				// output column i null without running its rule. The match is by position, not by
				// name, and the size check keeps a shorter input record from being read past its
				// end.
				if (this.bKeepNull
						&& enableGlobalNvl2
						&& (record.size() > i)
						&& (record.getDataObject(i) == null))
					newrec.addData((Object) null);
				else
					doRule(i, expr, record, newrec);
			} catch (RuntimeException ex) {
				// Reports the column 1-based, so a failure at i = 0 shows "column 1", and then
				// rethrows the same exception.
				String msg = ex.getMessage() + " at column " + (i + 1)
						+ ", expr=" + expr;
				System.out.println(msg);

				throw ex;
			}
		}

		if (bUseFilter) {
			// A filtered-out record is returned as null. A TRNodeObject result is unwrapped first.
			// A String passes only if it reads "true" in any case, so "TRUE" passes and "yes" is
			// filtered out. Any other type throws.
			Object ret = exprFilter.doExpress(newrec);
			if (ret instanceof TRNodeObject) {
				ret = ((TRNodeObject) ret).getValue();
			}
			if (ret instanceof Boolean) {
				if (((Boolean) ret).booleanValue())
					recordCountFilterPass++;
				else {
					newrec = null;
					recordCountFilterOut++;
				}
			} else if (ret instanceof TRNodeBoolean) {
				if (((TRNodeBoolean) ret).getBoolean()) {
					recordCountFilterPass++;
				} else {
					newrec = null;
					recordCountFilterOut++;
				}
			} else if (ret instanceof String) {
				if (((String) ret).toLowerCase().equals("true")) {
					recordCountFilterPass++;
				} else {
					newrec = null;
					recordCountFilterOut++;
				}
			} else {
				String msg = "The return value of filter expression is not Boolean";
				throw new DMTransformerException(msg);
			}
		}

		if (bDebug && recordCount <= this.debugOutputRecord) {
			String msg = "\nAfter transform record  [" + recordCount + "] : ";
			sbuf.append(msg);

			if (newrec == null) {
				if (bUseFilter) {
					sbuf.append("This record is filter. \n");
				} else {
					sbuf.append("This record is null. ");
				}
			} else {
				for (int ncol = 0; ncol < this.columnMetaOutput.size(); ncol++) {
					if (ncol > 0) {
						sbuf.append(",");
					}
					sbuf.append(columnMetaOutput.get(ncol).getColumnName())
							.append("=");
					sbuf.append(newrec.getData(ncol));
				}
			}
			log.message(sbuf.toString());
		}

		return newrec;
	}

	protected void doRule(int col, TRExpression expr, IDMRecord inputrec,
			IDMRecord outputrec) throws DMTransformerException {

		// Byte-array values are stored as they are and every other result is stored as its
		// toString text. A null result throws NullPointerException at toString, which transform
		// reports with the column number.
		Object retobj = expr.doExpress(inputrec);
		if (retobj instanceof TRNodeObject) {
			if (((TRNodeObject) retobj).isByteArray()) {
				outputrec.addData(((TRNodeObject) retobj).getValue());
			} else {
				outputrec.addData(retobj.toString());
			}
		} else {
			outputrec.addData(retobj.toString());
		}
	}

	@Override
	protected void close() throws DMTransformerException {
	}

	@Override
	public void uninitialize() {
		if (!initialized)
			return;
		super.uninitialize();

		// Only the per-column expressions in exprList are released here.
		for (TRExpression expr : exprList) {
			expr.uninitialize();
		}
	}
}
