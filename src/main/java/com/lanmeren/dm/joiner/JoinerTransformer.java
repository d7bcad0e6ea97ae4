/*
 * Serves as a named lookup and data-store source for other transformers, backed either by a JDBC
 * query or by a text file. initialize() reads the properties, registers the instance in
 * DMWrapper.JoinerPool under its upper-cased reference name, builds the SELECT text and parses one
 * transform-rule expression per input column. run() then decides the mode. Join mode loads every
 * row through those rules into joinTable and dataStore and closes the connection. Query mode keeps
 * the connection open for executeQuery and dsLoad, and update mode keeps it open for dsExecSQL,
 * dsInsert and dsDelete. Statement preparation runs under the instance lock, and prepared
 * statements are cached per substituted SQL text in pstmtMap.
 */
package com.lanmeren.dm.joiner;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Joiner transformer class
 */
public class JoinerTransformer extends DMTransformer {

	private static Log log = Log.logFor(JoinerTransformer.class);
	
	/**
	 * JDBC settings filled in initialize() only when the source type is Database; the password is
	 * read through prop.getPropertyDecrypt with the user id.
	 */
	protected String jdbcDriverClass = null;
	protected String jdbcURL = null; 
	protected String jdbcUser = null;
	protected String jdbcPassword = null;
	protected String jdbcDbType = null;
	/**
	 * Registry key once upper-cased; initialize() rejects a second joiner whose upper-cased name
	 * is already in DMWrapper.JoinerPool.
	 */
	protected String joinRefName = "";
	protected String databaseName = null;
	protected String tableName = null;
	/**
	 * Mode flags: query mode keeps the connection for per-call queries, update mode enables the ds
	 * write methods, and with both false run() builds the join table.
	 */
	protected boolean bQueryMode = false;
	protected boolean bUpdateMode = false;
	protected boolean bStopOnError = false;
	/**
	 * Separator placed between columns, and between rows, in executeQuery results; a
	 * multi-character property value is converted by StringUtil.getDelimiterString.
	 */
	protected String delimiter = ",";
	protected String sqlSelectStatement = null;
	protected String sqlWhereClause = null;	
	/**
	 * Connection, main statement and result set shared by open(), buildJoinTable(), the ds methods
	 * and close().
	 */
	protected Connection dbCon = null; 	
	protected PreparedStatement pstmt = null;
	protected ResultSet rs = null;
	protected ResultSetMetaData rsMeta = null;
	/**
	 * Column count of the join-mode result set; buildJoinTable() fills input columns at or beyond
	 * this index with an empty string.
	 */
	protected int retrieveCols = 0;
	protected boolean bQuoteName = false;
	/**
	 * Set when the SQL contains $n placeholders, which are replaced as text before preparing;
	 * nSQLArgs holds the highest n found.
	 */
	protected boolean bSQLWithArgument = false;
	protected boolean bPrepareVariable = false;
	protected int nSQLArgs = 0;
	protected boolean bIgnoreErrorMessage = true;
	protected boolean bMultipleValues = false;
	/**
	 * Upper-cased input column names, filled while a join table is built and checked by
	 * isColumnExisting().
	 */
	protected Set<String> setColumn = new HashSet<String>();
	/**
	 * Prepared statements keyed by the SQL after $n substitution; a null value marks text whose
	 * prepare or execution failed, so later calls with that text return without retrying.
	 */
	protected Map<String,PreparedStatement> pstmtMap = new HashMap<String,PreparedStatement>();	
	/**
	 * Rows keyed by the concatenation of their key-column values, with no separator; keys "1"+"23"
	 * and "12"+"3" both give "123", and a later row with the same key replaces the earlier one.
	 */
	protected Map<String,Map<String,String>> joinTable = new HashMap<String,Map<String,String>>();
	/**
	 * Every loaded row in load order, duplicates kept; maps are keyed by upper-cased column name
	 * and are rebuilt by dsLoad, dsSort and dsDistinct.
	 */
	protected List<Map<String,String>> dataStore = new ArrayList<Map<String,String>>();
	protected Map<String,TRNodeObject> mapVariable = new HashMap<String,TRNodeObject>();
	/**
	 * One parsed expression per input column, in column order, applied to each loaded row by
	 * doRule().
	 */
	protected List<TRExpression> exprList = new ArrayList<TRExpression>();
	protected boolean bIncludeRule = false;	
	protected String clientEncoding = "";
	protected String dbEncoding = "";
	
	/**
	 * Where rows come from; each constant carries an integer code returned by getType().
	 */
	protected enum TypeSource
	{
		Database(0),
		File(1);
		
		 private int type;
		
		 private TypeSource(int t)
		 {
			 type = t;
		 }
		 
		 public int getType() {
		   return type;
		 }
		 
	};

	protected TypeSource sourceType = TypeSource.Database;
	protected String filePath = "";
	protected String fileType = "";
	protected String fileDelimiter = "|";
	protected String fileEncoding = "";
	/**
	 * Settings passed to JoinerFileReader when SOURCE_TYPE is FILE.
	 */
	protected int startRecordLine = 0;
	protected int limitedRecord = 0;
	protected boolean bIgnoreEmptyLine = false;
	
	protected long nRetrieveRecordCount = 0;
	/**
	 * This method is called to close the pipeline
	 *
	 * @throws DMTransformerException on close fail
	 */
	protected void close() throws DMTransformerException {
		// File-sourced joiners hold no connection, so there is nothing to release.
		if (sourceType != TypeSource.Database) {
			return;
		}
		if (dbCon == null) {
			return;
		}

		try {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			// Cached statements for substituted SQL are closed as well; null entries left by
			// failed prepares are skipped.
			if (pstmtMap.size() > 0) {
				Set<Map.Entry<String, PreparedStatement>> ps = pstmtMap.entrySet();
				Iterator<Map.Entry<String, PreparedStatement>> it = ps.iterator();
				while (it.hasNext()) {
					Map.Entry<String, PreparedStatement> d = it.next();
					if (d.getValue() != null) {
						d.getValue().close();
					}
				}
			}
			// open() turns auto-commit off, so pending work is committed before the connection is
			// closed.
			if (dbCon.getAutoCommit() == false) {
				dbCon.commit();
			}

			dbCon.close();
		} catch (SQLException e) {
			// Any SQLException is printed and swallowed, so a failure part way leaves the
			// remaining resources open and the caller sees no exception.
			e.printStackTrace();
		}

	}

	
	/**
	 * This method is called to initialize the pipeline
	 *
	 * @throws DMTransformerException on initialize fail
	 */
	public void initialize() throws DMTransformerException {
		
		// Guards against a second run, since run() calls initialize() only when the flag is still
		// false.
		if (initialized) {
			return;
		}
		
		// Boolean properties count as true only for the exact lowercase text "true"; "TRUE" or
		// "yes" give false.
		String upmode = prop.getProperty("UPDATE_MODE");
		if (StringUtil.isBlank(upmode)) {
			bUpdateMode = false;
		} else {
			if (upmode.equals("true")) {
				bUpdateMode = true;
			} else {
				bUpdateMode = false;
			}
		}
		
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			log.error(Messages.getString("System.Initial.InputColumnMetaEmpty"));
			throw new DMTransformerException(Messages.getString("System.Initial.InputColumnMetaEmpty"));
		}

		// A joiner with no input columns is accepted only in update mode.
		if (hasColumDefined() == false && bUpdateMode == false) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaZero"));
		}

		joinRefName = prop.getProperty("JOINER_REF_NAME");
		if (StringUtil.isBlank(joinRefName)) {
			log.error(Messages.getString("System.Initial.PropertyIsEmpty", "JOINER_REF_NAME"));
			throw new DMTransformerException(Messages.getString("System.Initial.PropertyIsEmpty", "JOINER_REF_NAME"));
		}
		if (DMWrapper.JoinerPool.containsKey(joinRefName.toUpperCase())) {
			log.error("Joiner reference name already exists:" + joinRefName);
			throw new DMTransformerException("Joiner reference name already exists:" + joinRefName);
		}
		
		// Registration happens before the remaining checks, so other components can look this
		// joiner up by name.
		DMWrapper.JoinerPool.put(joinRefName.toUpperCase(), this);
		
		String quote = prop.getProperty("QUOTE_NAME");
		if (StringUtil.isBlank(quote)) {
			bQuoteName = false;
		} else {
			if (quote.equals("true")) {
				bQuoteName = true;
			} else {
				bQuoteName = false;
			}
		}
		
		String qmode = prop.getProperty("QUERY_MODE");
		if (StringUtil.isBlank(qmode)) {
			bQueryMode = false;
		} else {
			if (qmode.equals("true")) {
				bQueryMode = true;
			} else {
				bQueryMode = false;
			}
		}

		String sonerror = prop.getProperty("STOP_ON_ERROR");
		if (StringUtil.isBlank(sonerror)) {
			bStopOnError = false;
		} else {
			if (sonerror.equals("true")) {
				bStopOnError = true;
			} else {
				bStopOnError = false;
			}
		}
		
		// Unlike the flags above, a blank IGNORE_ERROR_MESSAGE or MULTIPLE_VALUES leaves the
		// field's default as it is rather than resetting it to false.
		String signoremsg = prop.getProperty("IGNORE_ERROR_MESSAGE");
		if (StringUtil.isBlank(signoremsg) == false) {
			if (signoremsg.equals("true")) {
				bIgnoreErrorMessage = true;
			} else {
				bIgnoreErrorMessage = false;
			}
		}

		String mvalues = prop.getProperty("MULTIPLE_VALUES");
		if (StringUtil.isBlank(mvalues) == false) {
			if (mvalues.equals("true")) {
				bMultipleValues = true;
			} else {
				bMultipleValues = false;
			}
		}
		
		String stemp = prop.getProperty("TABLE_NAME");
		if (StringUtil.isBlank(stemp) == false) {
			tableName = stemp;
		} else {
			// Blank table and database names become "" rather than null, which later code compares
			// with equals("").
			tableName = "";
		}
		
		stemp = prop.getProperty("DATABASE");
		if (StringUtil.isBlank(stemp) == false) {
			databaseName = stemp;
		} else {
			databaseName = "";
		}

		stemp = prop.getProperty("DELIMITER");
		if (StringUtil.isBlank(stemp) == false) {
			if (stemp.length() == 1) {
				delimiter = stemp;
			} else {
				delimiter = StringUtil.getDelimiterString(stemp);
			}
		}
		
		stemp = prop.getProperty("CLIENT_ENCODING");
		if (StringUtil.isBlank(stemp) == false) {
			clientEncoding = stemp;
		}
		// Client encoding falls back to utf-8; it is used only to re-encode a given SQL statement
		// when DB_ENCODING is set.
		if (clientEncoding.equals("")) {
			clientEncoding = "utf-8";
		}
		
		stemp = prop.getProperty("DB_ENCODING");
		if (StringUtil.isBlank(stemp) == false) {
			dbEncoding = stemp;
		}

		stemp = prop.getProperty("SOURCE_TYPE");
		if (StringUtil.isBlank(stemp) == false) {
			// Any SOURCE_TYPE other than FILE, case-insensitively, selects the database.
			if (stemp.toUpperCase().equals("DATABASE")) {
				sourceType = TypeSource.Database;
			} else if (stemp.toUpperCase().equals("FILE")) {
				sourceType = TypeSource.File;
			} else {
				sourceType = TypeSource.Database;
			}
		}
			
		if (sourceType == TypeSource.File) {
			
			stemp = prop.getProperty("FILE_PATH");
			if (StringUtil.isBlank(stemp) == false) {
				filePath = stemp;
			} else {
				String msg = "Joiner '" + joinRefName + "' is read from text file but FILE_PATH is not defined.";   
				log.error(msg);
				throw new DMTransformerException(msg);
			}

			stemp = prop.getProperty("FILE_TYPE");
			if (StringUtil.isBlank(stemp) == false) {
				fileType = stemp;
			} else {
				String msg = "Joiner '" + joinRefName + "' is read from text file but FILE_TYPE is not defined.";   
				log.error(msg);
				throw new DMTransformerException(msg);			
			}

			stemp = prop.getProperty("FILE_DELIMITER");
			if (StringUtil.isBlank(stemp) == false) {
				if (stemp.length() == 1) {
					fileDelimiter = stemp;
				} else {
					fileDelimiter = StringUtil.getDelimiterString(stemp);
					// An empty result from getDelimiterString means the multi-character
					// FILE_DELIMITER is not recognised, and initialization stops.
					if (fileDelimiter.equals("")) {
						throw new DMTransformerException(Messages.getString("System.Initial.DelimiterIllegal"));
					}
				}
			}
			
			String startline = prop.getProperty("START_RECORD_LINE");
			// The property is parsed as an integer only when present, so the default start line of
			// 0 stays otherwise.
			if (startline != null && !startline.equals("")) {
				startRecordLine = prop.getPropertyInt("START_RECORD_LINE");
			}
			
			String fencoding = prop.getProperty("FILE_ENCODING");
			if (StringUtil.isBlank(fencoding) == false) {
				fileEncoding = fencoding;
			}
			
			stemp = prop.getProperty("IGNORE_EMPTYLINE");
			if (StringUtil.isBlank(stemp) == false) {
				if (stemp.equalsIgnoreCase("true")) {
					bIgnoreEmptyLine = true;
				} else {
					bIgnoreEmptyLine = false;
				}
			}			
		}
		
		if (sourceType == TypeSource.Database) {
			sqlSelectStatement = prop.getProperty("SQL_SELECT_STATEMENT");
			if (sqlSelectStatement == null || sqlSelectStatement.equals("")) {
				
				// Without an explicit statement, one is generated from the columns and TABLE_NAME,
				// but only outside update mode; in update mode the statement stays null or empty.
				if (hasColumDefined() || (bQueryMode && bUpdateMode)) {
					
					if (bUpdateMode == false) {
						if (tableName == null || tableName.equals("")) {
							String s = Messages.getString("System.Initial.TableNameEmpty");
							DMTransformerException ex = new DMTransformerException(s);
							throw ex;
						}
						
						sqlSelectStatement = generateSelectSQL();
					}
					
				} else {
					String s = Messages.getString("System.Initial.JDBCNoSelectStatement");
					DMTransformerException ex = new DMTransformerException(s);
					throw ex;
				}
	
			} else {
				if (dbEncoding.equals("") == false) {
					// The statement's bytes in the client encoding are decoded as the database
					// encoding; an unsupported encoding leaves the statement unchanged.
					if (dbEncoding.equalsIgnoreCase("utf-8") == false) {
						try {
							String newsql = new String(sqlSelectStatement.getBytes(clientEncoding),dbEncoding);
							sqlSelectStatement = newsql;
						} catch (UnsupportedEncodingException e) {
						}
					}
				}
			}
			
			// Placeholder analysis runs only for database sources; the $n count drives
			// substitution in the query and ds methods.
			nSQLArgs = countArgumentInSQL();
			if (nSQLArgs > 0) {
				bSQLWithArgument = true;
			}
			bPrepareVariable = hasPrepareVariable();
		}

		// Expressions are parsed for both source types because both build paths run every row
		// through them.
		try {
			initTRExpress();
		} catch (DMTransformerException e) {
			log.error("Initialize transform rule expression error at [" + description + "]");
			throw e;
		}
		
		if (sourceType == TypeSource.Database) {

			String msg = Messages.getString("DMJoiner.SQLStatement", getName(), sqlSelectStatement);
			log.message(msg);
	
			jdbcDriverClass = prop.getProperty("JDBC_DRIVER_CLASS");
			// JDBC_DRIVER, JDBC_USERID and JDBC_PASSWORD are read only when the primary property
			// is empty; all four values must end up non-empty.
			if (jdbcDriverClass == null || jdbcDriverClass.equals("")) { 
				jdbcDriverClass = prop.getProperty("JDBC_DRIVER");
			}	
			jdbcURL = prop.getProperty("JDBC_URL");
			jdbcUser = prop.getProperty("USERID");
			jdbcPassword = prop.getPropertyDecrypt("PASSWORD", jdbcUser);
			jdbcDbType = prop.getProperty("JDBC_DBTYPE");
			if (jdbcUser == null || jdbcUser.equals("")) {
				jdbcUser = prop.getProperty("JDBC_USERID");
			}
			if (jdbcPassword == null || jdbcPassword.equals("")) {
				jdbcPassword = prop.getPropertyDecrypt("JDBC_PASSWORD", jdbcUser);
			}
			
			if (jdbcDriverClass == null || jdbcDriverClass.equals("")) {
				throw new DMTransformerException(Messages.getString("System.Initial.JDBCDriverEmpty"));
			}			
			if (jdbcURL == null || jdbcURL.equals("")) {
				throw new DMTransformerException(Messages.getString("System.Initial.JDBCURLEmpty"));
			}
			if (jdbcUser == null || jdbcUser.equals("")) {
				throw new DMTransformerException(Messages.getString("System.Initial.JDBCUserIdEmpty"));			
			}
			if (jdbcPassword == null || jdbcPassword.equals("")) {
				throw new DMTransformerException(Messages.getString("System.Initial.JDBCPasswordEmpty"));		
			}
			
			Driver driver = null;
			try {
				driver = DMPluginUtil.getDriver(jdbcDriverClass, jdbcDbType);
			} catch (Exception e) {
				e.printStackTrace();
				String s = Messages.getString("System.Initial.JDBCDriverLoadError", jdbcDriverClass);
				DMTransformerException ex = new DMTransformerException(s,e);
				throw ex;
			}
	
			try {
				dbCon = DMPluginUtil.connect(driver, jdbcURL, jdbcUser, jdbcPassword);
			} catch (SQLException e) {
				String s = Messages.getString("System.Initial.JDBCConnectError", jdbcURL);
				DMTransformerException ex = new DMTransformerException(s,e);
				throw ex;				
			}
	
			// Outside update mode the connection is marked read-only; a driver that refuses is
			// ignored.
			if (bUpdateMode == false) {
				try {
					this.dbCon.setReadOnly(true);
				} catch (SQLException e) {
				}
			}
			try {
				// databaseName is never null after the code above, so setCatalog is also called
				// with an empty name; failures are ignored.
				if (databaseName != null) {
					this.dbCon.setCatalog(databaseName);
				}
			} catch (SQLException e0) {
			}
		}
		initialized = true;
		
	}
	
	/**
	 * This method is called to uninitialize the pipeline
	 * 
	 */

	public void uninitialize() {	
		
		if (sourceType == TypeSource.Database) {
			
			// Only query mode without $n arguments closes here; join mode already closed in run(),
			// and update mode or argument queries keep the connection.
			if (bQueryMode && !bSQLWithArgument) {
				try {
					this.close();
				} catch (DMTransformerException e) {
					e.printStackTrace();
				}
			}
		}
		
		log.message("Uninitialize in joiner");
	
	}
	
	
	/**
	 * Builds exprList in input-column order. A blank rule makes the column name itself the
	 * expression, and any non-blank rule sets bIncludeRule. lookupPool and mapVariable are passed
	 * to every parse, so variables are shared across columns.
	 */
	private void initTRExpress() throws DMTransformerException {
		
		for (int i=0; i<columnMetaInput.size(); i++) {
			
			TRExpression expr = null;
			String rule = columnMetaInput.get(i).rule;
			if (rule == null) rule = "";
			if (rule.equals("")) {
				rule = columnMetaInput.get(i).columnName;
			} else {
				bIncludeRule = true;
			}

			expr = TRParserNew.parse(i,rule, columnMetaInput, lookupPool, mapVariable);
			exprList.add(expr);		
		}
	
	}

	
	/**
	 * Records are not transformed individually by the joiner.
	 *
	 * @param record instances of IDMRecords
	 * @return always null
	 * @throws DMTransformerException on fail
	 */
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {		
		
		return null;
	}	

	
	/**
	 * Prepares the database side for the mode chosen in initialize(). A missing or empty
	 * SQL_FETCH_SIZE means 0, which leaves the driver default in place.
	 */
	protected void open() throws DMTransformerException {
	
		int nFetchSize = 0;
		String fetchsize = prop.getProperty("SQL_FETCH_SIZE");
		if (fetchsize == null || fetchsize.equals("")) {
			nFetchSize = 0;
		} else {
			nFetchSize = prop.getPropertyInt("SQL_FETCH_SIZE");
		}
		String msg = Messages.getString("DMJoiner.SetFetchSize", nFetchSize);
		log.message(msg);
				
		try {
			// Auto-commit is turned off here, which is why close(), dsExecSQL and dsDelete commit
			// explicitly; a driver rejecting either setting is ignored.
			dbCon.setAutoCommit(false);
			dbCon.setTransactionIsolation(Connection.TRANSACTION_NONE);
		} catch (SQLException e) {
		}

		
		try {
			// The main statement is prepared up front only when its text is fixed; $n statements
			// are prepared per call after substitution.
			if (bSQLWithArgument == false) {
				if (!bUpdateMode) {
					log.message("Joiner Prepare SQL:" + sqlSelectStatement);
					pstmt = dbCon.prepareStatement(sqlSelectStatement,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					if (nFetchSize > 0)  {
						try {
							pstmt.setFetchSize(nFetchSize);
						} catch (SQLException e) {
						}
					}
				}	
			}
			
			// Query and update modes stop here; only join mode runs the SELECT now and reads its
			// column count.
			if (bQueryMode || bUpdateMode)  
				return;
			
			msg = Messages.getString("DMJoiner.QueryMetaData", getName());
			log.message(msg);
			log.message("Joiner Execute SQL:" + sqlSelectStatement);
			rs = pstmt.executeQuery();
			rsMeta = rs.getMetaData();			
			retrieveCols = rsMeta.getColumnCount();		
			
		} catch (SQLException e) {
			String s = Messages.getString("DMJoiner.SQLError", getName(), sqlSelectStatement);
			DMTransformerException ex = new DMTransformerException(s, e);
			throw ex;
		}
	}
	
	
	/**
	 * Reads the open join-mode result set into joinTable and dataStore. Each row is first copied
	 * into a raw record by column position, then passed through the column expressions into a
	 * second record. The transformed values form the map and the key. Requires open() to have run
	 * in join mode so that rs is set.
	 */
	protected void buildJoinTable() throws DMTransformerException {

		try {
			for (int i=0; i<columnMetaInput.size(); i++) {
				String colname = columnMetaInput.get(i).columnName.toUpperCase();
				setColumn.add(colname);
			}
		
			nRetrieveRecordCount = 0;
			while (rs.next()) {
		
				StringBuffer keybuf = new StringBuffer();
				Map<String,String> map = new HashMap<String,String>();
				IDMRecord record = new DMRecord(columnMetaInput.size());				
				for (int i=0; i<columnMetaInput.size(); i++) {
			
					String obj = "";		
					if (i < retrieveCols) {	
		
						// Data type 9 is read as a CLOB, truncated to the column's dataMaxLength
						// characters; a SQL NULL becomes an empty string, as for other types.
						if (columnMetaInput.get(i).dataType == 9) {
							Clob clob = rs.getClob(i+1);
							if (rs.wasNull() == false) {
								obj = clob.getSubString(1, columnMetaInput.get(i).dataMaxLength);
							} else {
								obj = "";
							}
						} else {
							obj = rs.getString(i+1);
							if (rs.wasNull()) {
								obj = "";
							}		
						}

					}
					// Every input column gets a value, so raw records always have
					// columnMetaInput.size() entries, as the expressions index by column.
					record.addData(obj);
				}
				IDMRecord newrec = new DMRecord(columnMetaInput.size());
				for (int i=0; i<columnMetaInput.size(); i++) {
					
					TRExpression expr = exprList.get(i);
					doRule(i,expr,record,newrec);			
				}
				
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("Join Table Data:");
				for (int i=0; i<columnMetaInput.size(); i++) {
					String obj = newrec.getData(i);
					String colname = columnMetaInput.get(i).columnName.toUpperCase();
					map.put(colname,obj);
					// Key columns are appended in input-column order, so findValue callers must
					// concatenate key values in that same order.
					if (columnMetaInput.get(i).keyColumn) {
						keybuf.append(obj);
					}
				}
			
				joinTable.put(keybuf.toString(), map);
				dataStore.add(map);
				
				nRetrieveRecordCount++;
			}
			
		} catch (SQLException e) {
			DMTransformerException ex = new DMTransformerException(e);
			throw ex;
		}
	}
	
	
	/**
	 * Builds the same joinTable and dataStore as buildJoinTable() from records parsed by
	 * JoinerFileReader, applying the same column expressions. It does not update
	 * nRetrieveRecordCount.
	 */
	protected void buildJoinTableFromFile() throws DMTransformerException {
		
		JoinerFileReader freader = new JoinerFileReader(filePath, fileType);
		freader.setColumnMeta(columnMetaInput);
		freader.setDelimiter(fileDelimiter);
		freader.setFileEncoding(fileEncoding);
		freader.setStartRecordLine(startRecordLine);
		freader.setIgnoreEmptyLine(bIgnoreEmptyLine);
		
		List<IDMRecord> records = freader.parseFile();
				
		for (int i=0; i<columnMetaInput.size(); i++) {
			String colname = columnMetaInput.get(i).columnName.toUpperCase();
			setColumn.add(colname);
		}

		for (int n=0; n < records.size(); n++) {
			StringBuffer keybuf = new StringBuffer();
			Map<String,String> map = new HashMap<String,String>();
			IDMRecord record = records.get(n);		
			IDMRecord newrec = new DMRecord(columnMetaInput.size());
			for (int i=0; i<columnMetaInput.size(); i++) {
				
				TRExpression expr = exprList.get(i);
				doRule(i,expr,record,newrec);			
			}

			StringBuffer sbuf = new StringBuffer();
			sbuf.append("Join Table Data:");
			for (int i=0; i<columnMetaInput.size(); i++) {
				String obj = newrec.getData(i);
				String colname = columnMetaInput.get(i).columnName.toUpperCase();
				if (DMWrapper.DEBUG && i > 0) {
					sbuf.append(",");
				}
				if (DMWrapper.DEBUG) {
					sbuf.append(colname).append("=").append(obj);
				}
				map.put(colname,obj);
				if (columnMetaInput.get(i).keyColumn) {
					keybuf.append(obj);
				}
			}
			
			this.joinTable.put(keybuf.toString(), map);
			this.dataStore.add(map);
		}	
	}
	
	
	/**
	 * Appends rather than sets, so the output record's column order follows the order of calls;
	 * col is not used here. A null result from the expression would fail on toString().
	 */
	protected void doRule(int col, TRExpression expr, IDMRecord inputrec, IDMRecord outputrec) throws DMTransformerException {
		
		Object retobj = expr.doExpress(inputrec);
		outputrec.addData(retobj.toString());

	}
	
	/**
	 * Initializes the joiner if needed, then prepares it for query or update use,
	 * or builds the join table from the database or the file.
	 */
	public void run() {
		 
		// Initialization failures are logged and stop this component without reaching setError().
		try {
			if (initialized == false) {
				initialize();
			}
		} catch (DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in [" + description + "]");
			String s = Messages.getString("System.Initial.Error", getName()); 
			log.error(s, ex);
			stopFlag = true;
			return;
		}

		startProcessTime = System.currentTimeMillis();
		try {
			if (sourceType == TypeSource.Database) {
				open();
				if (bQueryMode) {
					log.message("Joiner [" + joinRefName + "] use in query mode, prepare statement for use.");
				} else if (bUpdateMode) {
					log.message("Joiner [" + joinRefName + "] use in insert mode.");
				} else {
					log.message("Joiner [" + joinRefName + "] use in join mode, build join table.");
					
					long st,t1;
					try {
						t1 = System.currentTimeMillis();
						this.buildJoinTable();
						st = System.currentTimeMillis() - t1;
						log.message("Joiner [" + joinRefName + "] retrieve record count = " + nRetrieveRecordCount + ", spent " + st + "ms");
					} finally {
						this.close();
					}
				}
			} else {			
				this.buildJoinTableFromFile();
			}

		} catch (Exception e) {
			this.setError(e);
			stopFlag = true;
			String msg = Messages.getString("DMTransformer.ExceptionMessage", getName(), e.getMessage());
			log.error(msg, e);
		} catch (OutOfMemoryError oome) {
			this.setError(oome);
			stopFlag = true;
			String errorMsg = Messages.getString("DMTransformer.Error.OOME", getName(), Messages.getMemoryUsage());
			log.error(errorMsg);
		} catch (Throwable fatalError) {
			this.setError(fatalError);
			stopFlag = true;
			String msg = Messages.getString("DMTransformer.ExceptionMessage", getName(), fatalError.getMessage());
			log.error(msg, fatalError);
		}
		endProcessTime = System.currentTimeMillis();
	}

	
	/**
	 * True when at least one input column is configured.
	 */
	protected boolean hasColumDefined() {
		
		if (columnMetaInput.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Lists every input column, optionally double-quoted, and prefixes the table with the database
	 * name when one is set. For example, columns ID and NAME with quoting, database DB1 and table
	 * T1 give SELECT "ID","NAME" FROM DB1.T1.
	 */
	protected String generateSelectSQL() {

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		for (int i = 0; i < columnMetaInput.size(); i++) {
			if (i > 0) {
				sql.append(",");
			}
			if (bQuoteName) {
				sql.append('"');
			}
			sql.append(columnMetaInput.get(i).getColumnName());
			if (bQuoteName) {
				sql.append('"');
			}
		}
		sql.append(" FROM ");

		if (databaseName != null && !databaseName.equals("")) {
			sql.append(databaseName).append(".");
		}
		
		sql.append(tableName);

		return sql.toString();
	}
	

	/**
	 * Case-insensitive; only true after a join table has been built, since setColumn is filled
	 * there.
	 */
	public boolean isColumnExisting(String column) {
		return setColumn.contains(column.toUpperCase());
	}
	
	
	/**
	 * key must be the concatenated key-column values; returns null when no row has that key or the
	 * row lacks the column.
	 */
	public String findValue(String key,String column) {
		
		Map<String,String> map = joinTable.get(key);
		if (map == null) return null;
		return map.get(column.toUpperCase());
	}
	
	
	/**
	 * Runs a query-mode lookup and returns one delimited string. The first nSQLArgs entries of
	 * args replace $1..$n as text, and the rest are bound to ? markers from position 1. For
	 * example, nSQLArgs=1 and args {"T1", 5} substitute T1 for $1 and bind 5 to the first ?. args
	 * must be non-null, since its length is read directly.
	 */
	public synchronized String executeQuery(Object[] args) throws DMTransformerException {
		
		if (sourceType != TypeSource.Database) {
			String msg = "Joiner/DataStore source type is file, can not execute query.";
			throw new DMTransformerException(msg);
		}		
		String sql = null; 
		PreparedStatement lpstmt = null;
		synchronized(this) {
			if (bSQLWithArgument) {
				if (nSQLArgs > args.length) {
					String msg = "The query argument is less than SQL argument";
					throw new DMTransformerException(msg);
				}
				List<String> sqlarg = new ArrayList<String>();
				for (int i=0; i<nSQLArgs; i++) {
					// Each substituted argument goes through toString(), so a null entry among the
					// first nSQLArgs throws.
					sqlarg.add(args[i].toString());
				}
				sql = this.replaceSQL(sqlarg);
				if (pstmtMap.containsKey(sql)) {
					lpstmt = this.pstmtMap.get(sql);
					if (lpstmt == null) return null;
				} else {
					try {
						lpstmt = dbCon.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);			
					} catch (SQLException e) {		
						if (bStopOnError) {
							throw new DMTransformerException(e);
						}
						if (!bIgnoreErrorMessage)
							log.error(e.getMessage() + "\n" + sql);
					}
					// A failed prepare is cached as null, so the same SQL text is rejected on
					// later calls without another attempt.
					pstmtMap.put(sql, lpstmt);
				}
			} else {
				// Without $n arguments, the single statement is prepared lazily on first use and
				// reused.
				if (pstmt == null) {
					try {
						pstmt = dbCon.prepareStatement(sqlSelectStatement,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);			
					} catch (SQLException e) {	
						if (bStopOnError) {
							throw new DMTransformerException(e);
						}
						if (!bIgnoreErrorMessage) 
							log.error(e.getMessage() + "\n" + sqlSelectStatement);
					}
				}
				lpstmt = pstmt;
			}
		}
		
		if (lpstmt == null) return null;
		StringBuffer result = new StringBuffer();
		ResultSet lrs = null;
		try {
			// Extra arguments are bound after the substituted ones; with no ? markers in the SQL
			// there should be no extra arguments.
			for (int i=nSQLArgs; i<args.length; i++) {
				lpstmt.setObject(i - nSQLArgs + 1, args[i]);
			}
			lrs = lpstmt.executeQuery();
		} catch (SQLException e) {
			// Only cached substituted statements are closed and marked failed; the shared pstmt
			// stays open for the next call.
			if (sql != null) {
				try {lpstmt.close();} catch (SQLException e0) {}
				pstmtMap.put(sql,null);
			}
			if (!bIgnoreErrorMessage)
				log.error(e.getMessage());
			if (bStopOnError) {
				String msg = e.getMessage() + "\n";
				if (bSQLWithArgument) {
					msg += sql;
				} else {
					msg += sqlSelectStatement;
				}
				throw new DMTransformerException(msg);
			}
			return null;
		}
		try {
			// Single-value mode uses only the first row. Columns are joined by the delimiter and
			// NULLs add nothing, so a row (a, NULL, c) with "," gives "a,,c"; no row gives null.
			if (!bMultipleValues) {
				if (lrs.next()) {
					for (int i=0; i<columnMetaInput.size(); i++) {
						if (i > 0) {
							result.append(delimiter);
						}
						if (columnMetaInput.get(i).dataType == 9) {
							Clob clob = lrs.getClob(i+1);
							if (!lrs.wasNull()) {
								String clobtext = clob.getSubString(1, columnMetaInput.get(i).dataMaxLength);
								result.append(clobtext);
							}
						} else {
							String s = lrs.getString(i+1);
							if (!lrs.wasNull()) {
								result.append(s);
							}
						}
					}
					return result.toString();
				} else {
					return null;
				}
			} else {
				// Multiple-value mode joins all rows with the same delimiter used between columns,
				// so two rows (a,b) and (c,d) give "a,b,c,d".
				boolean bfound = false;
				while (lrs.next()) {
					if (bfound) {
						result.append(delimiter);
					}
					bfound = true;
					for (int i=0; i<columnMetaInput.size(); i++) {
						if (i > 0) {
							result.append(delimiter);
						}
						if (columnMetaInput.get(i).dataType == 9) {
							Clob clob = lrs.getClob(i+1);
							if (!lrs.wasNull()) {
								String clobtext = clob.getSubString(1, columnMetaInput.get(i).dataMaxLength);
								result.append(clobtext);
							}
						} else {
							String s = lrs.getString(i+1);
							if (!lrs.wasNull()) {
								result.append(s);
							}
						}
					}		
				}
				if (bfound)
					return result.toString();
				else
					return null;
			}
		} catch (SQLException e) {
			if (!bIgnoreErrorMessage)
				log.error(e.getMessage());
			if (bStopOnError) {
				String msg = e.getMessage() + "\n";
				if (bSQLWithArgument) {
					msg += sql;
				} else {
					msg += sqlSelectStatement;
				}
				throw new DMTransformerException(msg);
			} else {
				return null;
			}
		} finally {
			try {
				if (lrs != null) lrs.close();
			} catch (SQLException e) {
			}
		}
	}
	
	
	/**
	 * Replaces dataStore with the rows of a fresh query, binding args as executeQuery does, and
	 * returns the row count, or -1 when the statement cannot be prepared or run. dataStore is
	 * cleared first, so a failed call leaves it empty. joinTable is not touched. Unlike
	 * executeQuery, a null args is accepted when the SQL has no $n placeholders.
	 */
	public int dsLoad(Object[] args) throws DMTransformerException {
		
		if (sourceType != TypeSource.Database) {
			String msg = "Joiner/DataStore source type is file, can not execute dsLoad().";
			throw new DMTransformerException(msg);
		}	
		
		this.dataStore.clear();
		String sql = null; 
		PreparedStatement lpstmt = null;
		ResultSet lrs = null;
		synchronized(this) {
			if (bSQLWithArgument) {
				if (args == null) {
					String msg = "The query argument is null";
					throw new DMTransformerException(msg);					
				}
				if (nSQLArgs > args.length) {
					String msg = "The query argument is less than SQL argument";
					throw new DMTransformerException(msg);
				}
				List<String> sqlarg = new ArrayList<String>();
				for (int i=0; i<nSQLArgs; i++) {
					sqlarg.add(args[i].toString());
				}
				sql = this.replaceSQL(sqlarg);
				log.message("dsLoad SQL: " + sql);
				if (pstmtMap.containsKey(sql)) {
					lpstmt = this.pstmtMap.get(sql);
					if (lpstmt == null) return -1;
				} else {
					try {
						lpstmt = dbCon.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);			
					} catch (SQLException e) {		
						if (bStopOnError) {
							throw new DMTransformerException(e);
						}
						if (!bIgnoreErrorMessage)
							log.error(e.getMessage() + "\n" + sql);
					}
					pstmtMap.put(sql, lpstmt);
				}
			} else {
				log.message("dsLoad SQL: " + sqlSelectStatement);
				if (pstmt == null) {
					try {
						pstmt = dbCon.prepareStatement(sqlSelectStatement,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);			
					} catch (SQLException e) {	
						if (bStopOnError) {
							throw new DMTransformerException(e);
						}
						if (!bIgnoreErrorMessage) 
							log.error(e.getMessage() + "\n" + sqlSelectStatement);
					}
				}
				lpstmt = pstmt;
			}
		}
		
		if (lpstmt == null) return -1;
		int count = 0;
		try {
			// With args null no markers are bound, so the SQL must not need any.
			if (args != null) {
				for (int i=nSQLArgs; i<args.length; i++) {
					lpstmt.setObject(i - nSQLArgs + 1, args[i]);
				}
			}
			lrs = lpstmt.executeQuery();
		} catch (SQLException e) {
			if (sql != null) {
				try {lpstmt.close();} catch (SQLException e0) {}
				pstmtMap.put(sql,null);
			}
			if (!bIgnoreErrorMessage)
				log.error(e.getMessage());
			if (bStopOnError) {
				String msg = e.getMessage() + "\n";
				if (bSQLWithArgument) {
					msg += sql;
				} else {
					msg += sqlSelectStatement;
				}
				throw new DMTransformerException(msg);
			}
			return -1;
		}
		try {
			while (lrs.next()) {
				count++;
				Map<String,String> map = new HashMap<String,String>();
				for (int i=0; i<columnMetaInput.size(); i++) {
					String colname = columnMetaInput.get(i).columnName.toUpperCase();
					// A NULL CLOB leaves the column out of the map, while other NULL columns are
					// stored with a null value; both read back as null from Map.get.
					if (columnMetaInput.get(i).dataType == 9) {
						Clob clob = lrs.getClob(i+1);
						if (!lrs.wasNull()) {
							String clobtext = clob.getSubString(1, columnMetaInput.get(i).dataMaxLength);
							map.put(colname, clobtext);
						}
					} else {
						String s = lrs.getString(i+1);
						if (!lrs.wasNull()) {
							map.put(colname,s);
						} else {
							map.put(colname, null);
						}
					}
				}		
				this.dataStore.add(map);
			}
		} catch (SQLException e) {
			if (!bIgnoreErrorMessage)
				log.error(e.getMessage());
			if (bStopOnError) {
				String msg = e.getMessage() + "\n";
				if (bSQLWithArgument) {
					msg += sql;
				} else {
					msg += sqlSelectStatement;
				}
				throw new DMTransformerException(msg);
			} else {
				// When errors do not stop processing, rows read before the failure stay in
				// dataStore and their count is returned.
				return count;
			}
		} finally {
			try {
				if (lrs != null) lrs.close();
			} catch (SQLException e) {
			}
		}
		return count;
	}	
	
	
	/**
	 * Each key is a column name, optionally ending in :ASC or :DESC in any case; "name:desc"
	 * becomes column NAME descending, and no suffix means ascending. The sorted rows are copied
	 * back into the same list, so references from getDataStore() see the new order. Returns the
	 * row count.
	 */
	public int dsSort(Object[] keys) {
		
		DataStoreUtil dsutil = new DataStoreUtil();
		String[] sortcols = new String[keys.length];
		boolean[] order = new boolean[keys.length];
		for (int i=0; i<keys.length; i++) {
			String s = keys[i].toString().toUpperCase();
			if (s.endsWith(":DESC")) {
				sortcols[i] = s.substring(0, s.length()-5);
				order[i] = false;
			} else if (s.endsWith(":ASC")) {
				sortcols[i] = s.substring(0, s.length()-4);
				order[i] = true;
			} else {
				sortcols[i] = s;
				order[i] = true;
			}
		}		
		List<Map<String,String>> newds = dsutil.sort(this.dataStore, sortcols, order);
		this.dataStore.clear();
		this.dataStore.addAll(newds);
		return newds.size();
	}	

	/**
	 * Keeps the rows DataStoreUtil.distinct returns for the upper-cased key columns, replacing
	 * dataStore's contents in place, and returns the remaining count.
	 */
	public int dsDistinct(Object[] keys) {
		
		DataStoreUtil dsutil = new DataStoreUtil();
		String[] keycols = new String[keys.length];
		for (int i=0; i<keys.length; i++) {
			keycols[i] = keys[i].toString().toUpperCase();
		}
		List<Map<String,String>> newds = dsutil.distinct(this.dataStore, keycols);
		this.dataStore.clear();
		this.dataStore.addAll(newds);
		return newds.size();
	}
			
	/**
	 * Prints each stored row to standard output, numbered from 1.
	 */
	public void dsDump() {
		
		for (int i=0; i<dataStore.size(); i++) {
			Map<String,String> m = dataStore.get(i);
			System.out.println((i+1) +":" + m.toString());
		}
	}
			
	
	/**
	 * Returns the highest $n placeholder number used in the SQL statement.
	 */
	private int countArgumentInSQL() {
		
		// Scans for $ followed by a digit 1 to 9, reading a second digit when present. For "a=$1
		// and b=$12", the first gives 1 and the second gives 12, so the result is 12. The result
		// is the highest number, not the count of placeholders.
		if (this.sqlSelectStatement == null) return 0;
		Set<Integer> set = new HashSet<Integer>();
		int cnt = 0;
		for (int i=0; i < sqlSelectStatement.length(); i++) {
			char ch = sqlSelectStatement.charAt(i);
			if (ch == '$' && i < sqlSelectStatement.length() - 1) {
				char ch1 = sqlSelectStatement.charAt(i+1);
				char ch2 = ' ';
				if (i + 2 < sqlSelectStatement.length()) {
					ch2 = sqlSelectStatement.charAt(i+2);
				}
				Integer num = 0;
				if (ch2 >= '0' && ch2 <= '9') {
					num = (ch1 - '0') * 10 + (ch2 - '0');
				} else {
					num = ch1 - '0';
				}
				// A $ followed by anything other than 1 to 9, such as "$0" or "$x", is not
				// counted.
				if (ch1 >= '1' && ch1 <= '9') {
					if (num > cnt) cnt = num;
					i++;
				}
			}
		}
		return cnt;
	}
	
	
	/**
	 * True when the statement contains any '?' character, including one inside a string literal.
	 */
	private boolean hasPrepareVariable() {

		if (this.sqlSelectStatement == null) return false;

		for (int i=0; i < sqlSelectStatement.length(); i++) {
			char ch = sqlSelectStatement.charAt(i);
			if (ch == '?') {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Replaces the $n placeholders in the SQL statement with the given arguments.
	 */
	private String replaceSQL(List<String> args) throws DMTransformerException {
		
		StringBuffer sbuf = new StringBuffer();
		for (int i=0; i < sqlSelectStatement.length(); i++) {
			char ch = sqlSelectStatement.charAt(i);
			if (ch == '$' && i < sqlSelectStatement.length() - 1) {
				char ch1 = sqlSelectStatement.charAt(i+1);
				char ch2 = ' ';
				if (i + 2 < sqlSelectStatement.length()) {
					ch2 = sqlSelectStatement.charAt(i+2);
				}				
				// One- or two-digit placeholders become args.get(n-1); for "id=$2" with args
				// {"x","y"} the result is "id=y". The extra increments skip the digits already
				// consumed. The text is inserted unquoted and unescaped.
				if (ch1 >= '1' && ch1 <= '9') {
					int num = 0;
					if (ch2 >= '0' && ch2 <= '9') {
						num = (ch1 - '0') * 10 + (ch2 - '0');
						i++;
					} else {
						num = ch1 - '0';
					}
					int n = num - 1;
					if (n >= args.size()) {
						String msg = "The $" + num + " is not found in arguments";
						throw new DMTransformerException(msg);
					}
					sbuf.append(args.get(n));
					i++;
					continue;
				}
			}
			sbuf.append(ch);
		}
		return sbuf.toString();
	}
	
	
	/**
	 * Runs the statement as an update in update mode and returns the affected row count, or -1
	 * when it cannot be prepared or run. The statement is prepared fresh on every call and closed
	 * afterwards, unlike the cached query statements. Arguments are split between $n substitution
	 * and ? binding as in executeQuery.
	 */
	public int dsExecSQL(Object[] args) throws DMTransformerException {
		
		if (!bUpdateMode) {
			String msg = "Joiner/DataStore is not update mode, can not do dsExecSQL().";
			throw new DMTransformerException(msg);
		}
		int cnt = 0;
		String sqlText = "";
		PreparedStatement lpstmt = null;
		synchronized(this) {
			if (this.bSQLWithArgument) {
				if (args == null) {
					String msg = "The query argument is null";
					throw new DMTransformerException(msg);					
				}
				if (nSQLArgs > args.length) {
					String msg = "The query argument is less than SQL argument";
					throw new DMTransformerException(msg);
				}
				List<String> sqlarg = new ArrayList<String>();
				for (int i=0; i<nSQLArgs; i++) {
					sqlarg.add(args[i].toString());
				}
				sqlText = this.replaceSQL(sqlarg);
				log.message("dsExecSQL SQL: " + sqlText);
				try {
					lpstmt = dbCon.prepareStatement(sqlText);			
				} catch (SQLException e) {		
					if (bStopOnError) {
						throw new DMTransformerException(e);
					}
					if (!bIgnoreErrorMessage)
						log.error(e.getMessage() + "\n" + sqlSelectStatement);
				}
				log.message("dsExecSQL return row count = " + cnt);
			} else {
				sqlText = sqlSelectStatement;
				log.message("dsExecSQL SQL: " + sqlText);
				try {
					lpstmt = dbCon.prepareStatement(sqlText);			
				} catch (SQLException e) {	
					if (bStopOnError) {
						throw new DMTransformerException(e);
					}
					if (!bIgnoreErrorMessage) 
						log.error(e.getMessage() + "\n" + sqlSelectStatement);
				}	
				log.message("sExecSQL return row count = " + cnt);
			}
		}
		if (lpstmt == null) return -1;
		try {
			if (args != null) {
				for (int i=nSQLArgs; i<args.length; i++) {
					lpstmt.setObject(i - nSQLArgs + 1, args[i]);
				}
			}
			cnt = lpstmt.executeUpdate();
			// Auto-commit is normally off after open(), so each successful call commits its own
			// change.
			if (dbCon.getAutoCommit() == false)
				dbCon.commit();
			try {lpstmt.close();} catch (SQLException e0) {}
			return cnt;
		} catch (SQLException e) {
			try {lpstmt.close();} catch (SQLException e0) {}
			if (!bIgnoreErrorMessage)
				log.error(e.getMessage());
			if (bStopOnError) {
				String msg = e.getMessage() + "\n";
				msg += sqlText;
				throw new DMTransformerException(msg);
			}
			return -1;
		}
	}
	
	
	/**
	 * Deletes rows from the given table, or from the configured database and table when the name
	 * is empty. It commits when auto-commit is off and returns the affected count. Any SQL failure
	 * is thrown regardless of STOP_ON_ERROR.
	 */
	public int dsDelete(String table, Object[] keys) throws DMTransformerException {
		
		if (!bUpdateMode) {
			String msg = "Joiner/DataStore is not update mode, can not do dsDelete().";
			throw new DMTransformerException(msg);
		}
		int cnt = 0;
		if (table.equals("")) {
			if (!databaseName.equals(""))
				table = this.databaseName + "." + this.tableName;
			else 
				table = this.tableName;
		}
		String sqlDelete = this.generateDeleteSQL(table, keys);
		log.message("dsDelete SQL: " + sqlDelete);
		Statement stmt = null;
		try {
			stmt = dbCon.createStatement();
			cnt = stmt.executeUpdate(sqlDelete);
			if (dbCon.getAutoCommit() == false)
				dbCon.commit();
			log.message("dsDelete return row count = " + cnt);
			return cnt;
		} catch (SQLException e) {
			throw new DMTransformerException(e);
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	
	/**
	 * Inserts every row map of ds through JoinerJDBCBatchWriter, using one ? marker per input
	 * column, and returns the count the writer reports. Any failure is wrapped in
	 * DMTransformerException.
	 */
	public int dsInsert(String table, Collection<Map<String,String>> ds) throws DMTransformerException {

		if (!bUpdateMode) {
			String msg = "Joiner/DataStore is not update mode, can not do dsInsert().";
			throw new DMTransformerException(msg);
		}		
		int cnt = 0;
		if (table.equals("")) {
			if (!databaseName.equals(""))
				table = this.databaseName + "." + this.tableName;
			else 
				table = this.tableName;
		}
		String sqlInsert = this.generateInsertSQL(table);
		log.message("dsInsert SQL: " + sqlInsert);
		JoinerJDBCBatchWriter batchWriter = new JoinerJDBCBatchWriter(dbCon);
		try {
			batchWriter.setInsertStatement(sqlInsert);
			cnt = batchWriter.write(columnMetaInput, ds);
			log.message("dsInsert return row count = " + cnt);
			return cnt;
		} catch (Exception e) {
			throw new DMTransformerException(e);
		}
		
	}

		
	/**
	 * Lists all input columns, optionally quoted, with one ? per column in the same order. For
	 * example, columns A and B on table T give INSERT INTO T (A,B) VALUES (?,?).
	 */
	protected String generateInsertSQL(String tablename) {

		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ");
		sql.append(tablename).append(" (");
		int written = 0;
		for (int i = 0; i < columnMetaInput.size(); i++) {
			if (written > 0) {
				sql.append(",");
			}
			if (bQuoteName) {
				sql.append('"');
			}
			sql.append(columnMetaInput.get(i).getColumnName());
			if (bQuoteName) {
				sql.append('"');
			}
			written++;
		}
		sql.append(") VALUES (");

		int markers = 0;
		for (int i = 0; i < columnMetaInput.size(); i++) {
			if (markers > 0) {
				sql.append(",");
			}
			sql.append("?");
			markers++;
		}
		sql.append(")");

		return sql.toString();
	}

	
	/**
	 * keys[k] is matched to the k-th key column in input-column order, and single quotes are
	 * doubled inside the literal. For example, key columns ID then CODE with keys {1, "o'k"} give
	 * WHERE ID='1' AND CODE='o''k'. Null or empty keys give a DELETE with no WHERE clause, which
	 * removes every row.
	 */
	protected String generateDeleteSQL(String tablename, Object[] keys) {
		
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM ");		
		sql.append(tablename);
		if (keys == null || keys.length == 0) return sql.toString();
		sql.append(" WHERE ");
		int keyCount = 0;
		for (int i = 0; i < columnMetaInput.size(); i++) {
			if (columnMetaInput.get(i).keyColumn) {
				if (keyCount > 0) {
					sql.append(" AND ");
				}
				if (bQuoteName) {
					sql.append('\"');
				}
				sql.append(columnMetaInput.get(i).getColumnName());
				if (bQuoteName) {
					sql.append('\"');
				}
				sql.append("='").append(String.valueOf(keys[keyCount]).replace("'", "''")).append("'");
				keyCount++;
				
			}
		}
		
		return sql.toString();
	}
	
	
	/**
	 * Returns the live list, not a copy, so callers see later dsLoad, dsSort and dsDistinct
	 * changes.
	 */
	public Collection<Map<String,String>> getDataStore()
	{
		return this.dataStore;
	}

	public boolean isQueryMode() {
		return this.bQueryMode;
	}

}
