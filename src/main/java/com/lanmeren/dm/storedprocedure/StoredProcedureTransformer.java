/*
 * Calls a JDBC stored procedure and hands its output parameters back to the caller. initialize
 * reads the column metadata and connection properties, then registers this instance in
 * DMWrapper.SPPool under its upper-cased reference name. It also counts the input arguments,
 * records the return columns with their trim and delimiter settings, and opens the connection. run
 * initializes if needed and then calls open, which builds the JDBC escape call text and prepares
 * the shared CallableStatement. Each call method binds its arguments to that statement, executes
 * it, commits when auto-commit is off, and reads the output parameters back, either as a map or as
 * one concatenated string.
 */
package com.lanmeren.dm.storedprocedure;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transformer that calls a JDBC stored procedure.
 */
public class StoredProcedureTransformer extends DMTransformer {
	private static Log log = Log.logFor(StoredProcedureTransformer.class);
	
	/** JDBC driver Class **/
	protected String jdbcDriverClass = null;

	/** JDBC URL **/
	protected String jdbcURL = null;

	/** JDBC username **/
	protected String jdbcUser = null;

	/** JDBC password **/
	protected String jdbcPassword = null;
	
	/** JDBC database type **/
	protected String jdbcDbType = null;
	

	/**
	 * Upper-cased, this is the key in DMWrapper.SPPool, so it must differ from the reference name
	 * of every other registered instance.
	 */
	protected String storeProcedureRefName = "";

	/** Database name **/
	protected String databaseName = null;

	/** Store Procedure name **/
	protected String storeProcedureName = "";

	/** Database connection **/
	protected Connection dbCon = null;
	
	/** Store Procedure call statement **/
	protected CallableStatement csStmt = null;
	
	/**
	 * Built by generateSPCallSQL during open and logged there.
	 */
	protected  String callSQLText = "";
	
	/**
	 * When true, the call text starts with "? =" and callStoreProcedureWithReturn registers
	 * parameter 1 as an out parameter.
	 */
	protected  boolean bReturn = false;
	
	protected String returnType = "";
	/**
	 * Number of input arguments of the store procedure
	 */
	protected int inputArgsNum = 0;
	
	/**DEBUG flag**/
	private static boolean DEBUG = false;
	
	/**
	 * Upper-cased names of the output columns, in metadata order.
	 */
	public List<String> outputColumn = new ArrayList<String>();
	/**
	 * returnColumn, trimColumn and columnDelimiter are parallel lists with one entry per column
	 * that is both output and return. callStoreProcedureWithReturn reads the last two by a running
	 * index, so all three must keep the same length and order.
	 */
	public List<String> returnColumn = new ArrayList<String>();
	public List<Boolean> trimColumn= new ArrayList<Boolean>();
	public List<String> columnDelimiter= new ArrayList<String>();
	
	/**
	 * Public constructor StoredProcedureTransformer
	 */
	public StoredProcedureTransformer() {

	}

	/**
	 * Returns at once if no connection was opened. The statement close and the commit share one
	 * try, so a failing statement close skips the commit. The connection close has its own try, so
	 * it still runs. SQL errors are printed, not thrown.
	 */
	protected void close()  throws DMTransformerException{
		if (this.dbCon == null)
			return;
		try {
			// Close call statement.
			if (csStmt != null)
				csStmt.close();			

			dbCon.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			dbCon.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method initialize
	 * 
	 * @throws DMTransformerException
	 */
	public void initialize() throws DMTransformerException {
		// Once initialization succeeds, later calls do nothing. Any failure throws before the flag
		// is set.
		if (initialized == true)
			return;
		
		// The cast unboxes the value, so a null DEBUG entry throws NullPointerException. The flag
		// is static, so it is shared by all instances.
		DEBUG = (Boolean) DMContext.get("DEBUG");
		this.columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			log.error(Messages.getString("System.Initial.InputColumnMetaEmpty"));
			throw new DMTransformerException(Messages.getString("System.Initial.InputColumnMetaEmpty"));
		}
		
		// Store procedure Name
		this.storeProcedureName = prop.getProperty("SPROC_NAME");
		if (StringUtil.isBlank(this.storeProcedureName)) {
			log.error(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_NAME"));
			throw new DMTransformerException(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_NAME"));
		}
		// Store procedure reference Name
		this.storeProcedureRefName = prop.getProperty("SPROC_REF_NAME");
		if (StringUtil.isBlank(this.storeProcedureRefName)) {
			log.error(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_REF_NAME"));
			throw new DMTransformerException(Messages.getString("System.Initial.PropertyIsEmpty", "SPROC_REF_NAME"));
		}
		//Every Store Procedure has a unique reference name
		if (DMWrapper.SPPool.containsKey(storeProcedureRefName.toUpperCase())){
			log.error("Stored Procedure reference name already exists:"+storeProcedureRefName);	
			throw new DMTransformerException("Stored Procedure reference name already exists:"+storeProcedureRefName);
		}else{
			DMWrapper.SPPool.put(storeProcedureRefName.toUpperCase(), this);
		}
		
		//check store procedure meta data, get input & output argument
		for(int i=0;i<columnMetaInput.size();i++){
			DMMetaColumn meta = columnMetaInput.get(i);
			if(meta.inputColumn) inputArgsNum++;
			if(meta.outputColumn){
				 outputColumn.add(meta.columnName.toUpperCase());
				 if(meta.returnColumn) {
					 returnColumn.add(meta.columnName.toUpperCase());
					 trimColumn.add(meta.trim);
					 columnDelimiter.add(meta.delimiter);
				 }
			}
		}
		
		String stemp = prop.getProperty("DATABASE");
		if (!StringUtil.isBlank(stemp)) {
			this.databaseName = stemp;
		}

		// JDBC_DRIVER is used only when JDBC_DRIVER_CLASS is empty. JDBC_USERID and JDBC_PASSWORD
		// follow the same fallback pattern below.
		this.jdbcDriverClass = prop.getProperty("JDBC_DRIVER_CLASS");
		if (jdbcDriverClass == null || jdbcDriverClass.equals("")) {
			this.jdbcDriverClass = prop.getProperty("JDBC_DRIVER");
		}

		this.jdbcURL = prop.getProperty("JDBC_URL");

		this.jdbcUser = prop.getProperty("USERID");
		// PASSWORD is decrypted with the USERID value. The JDBC_PASSWORD fallback below uses
		// whichever user id is current at that point.
		this.jdbcPassword = prop.getPropertyDecrypt("PASSWORD", jdbcUser);
		
		this.jdbcDbType = prop.getProperty("JDBC_DBTYPE");

		if (jdbcUser == null || jdbcUser.equals(""))
			this.jdbcUser = prop.getProperty("JDBC_USERID");
		
		if (jdbcPassword == null || jdbcPassword.equals(""))
			this.jdbcPassword = prop.getPropertyDecrypt("JDBC_PASSWORD", jdbcUser);

		// All four values must be non-empty after the fallbacks. The database name and the db type
		// may stay null.
		if (jdbcDriverClass == null || jdbcDriverClass.equals(""))
			throw new DMTransformerException(Messages.getString("System.Initial.JDBCDriverEmpty"));
		if (jdbcURL == null || jdbcURL.equals(""))
			throw new DMTransformerException(Messages.getString("System.Initial.JDBCURLEmpty"));
		if (jdbcUser == null || jdbcUser.equals(""))
			throw new DMTransformerException(Messages.getString("System.Initial.JDBCUserIdEmpty"));
		if (jdbcPassword == null || jdbcPassword.equals(""))
			throw new DMTransformerException(Messages.getString("System.Initial.JDBCPasswordEmpty"));

		Driver driver = null;

		try {
			driver = DMPluginUtil.getDriver(this.jdbcDriverClass, jdbcDbType);
		} catch (Exception e) {
			e.printStackTrace();
			String s = Messages.getString("System.Initial.JDBCDriverLoadError", this.jdbcDriverClass);
			DMTransformerException ex = new DMTransformerException(s, e);
			throw ex;
		}
		
		try {
			this.dbCon = DMPluginUtil.connect(driver, this.jdbcURL, this.jdbcUser, this.jdbcPassword);
		} catch (SQLException e) {
			String s = Messages.getString("System.Initial.JDBCConnectError", this.jdbcURL);
			DMTransformerException ex = new DMTransformerException(s, e);
			throw ex;
		}

		// A catalog the driver rejects stops initialization, so calls never run against the
		// connection's default catalog.
		try {
			// A catalog is set only when the DATABASE property was non-blank.
			if (this.databaseName != null)
				this.dbCon.setCatalog(this.databaseName);
		} catch (SQLException e) {
			String s = "Cannot set database catalog:" + this.databaseName;
			log.error(s);
			throw new DMTransformerException(s, e);
		}
		initialized = true;
	}

	/**
	 * generate store procedure call syntax
	 * @return String sql syntax
	 */
	protected String generateSPCallSQL(){
		// Example: with three metadata columns and bReturn false, the text is "{ call NAME(?,?,?)
		// }"; with bReturn true it is "{ ? = call NAME(?,?,?) }". Every column gets a placeholder,
		// whether it is input or output.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("{ ");
		if(bReturn)
			sbuf.append("? = ");
		sbuf.append("call ").append(storeProcedureName);
		
		sbuf.append("(");
		for (int i=0;i<this.columnMetaInput.size();i++){
			if(i>0) sbuf.append(",");
			sbuf.append("?");
		}
		sbuf.append(") }");
		return sbuf.toString();
	}
	
	/**
	 * Method uninitialize
	 */
	public void uninitialize() {
        log.message("uninitialize in store procedure");
		try{
			// Any DMTransformerException from close is ignored.
			close();
		}catch (DMTransformerException e){
			
		}
	}

	/**
	 * Method transform
	 * 
	 */
	protected IDMRecord transform(IDMRecord srcimg) throws DMTransformerException {
		// Returns null for every record.
		return null;
	}

	/**
	 * Method open
	 * 
	 * @throws DMTransformerException
	 */
	protected void open() throws DMTransformerException {
		// The fetch size is only parsed and logged here. It is 0 when SQL_FETCH_SIZE is unset.
		int nFetchSize = 0;
		String msg = "";
		String fetchsize = prop.getProperty("SQL_FETCH_SIZE");
		if (fetchsize == null || fetchsize.equals("")) {
			nFetchSize = 0;
		} else {
			nFetchSize = prop.getPropertyInt("SQL_FETCH_SIZE");
		}

		msg = MessageFormat.format(Messages.getString("DMJDBCReader.SetFetchSize"), nFetchSize);
		log.message(msg);

		msg = Messages.getString("DMJDBCReader.6", getName());
		log.message(msg);

		try {
			// Auto-commit is switched off first, so it stays off even if the isolation call fails.
			// JDBC does not accept TRANSACTION_NONE as an isolation level. Any SQLException from
			// either call is ignored.
			this.dbCon.setAutoCommit(false);
			this.dbCon.setTransactionIsolation(Connection.TRANSACTION_NONE);
		} catch (SQLException e) {

		}
		
		callSQLText = generateSPCallSQL();
		log.message("Call Statement:" + callSQLText);
		try {
			// prepare call statement
			csStmt = this.dbCon.prepareCall(callSQLText);
			
			// n starts at 1 and advances for every column, so it always equals i+1. Output columns
			// are registered as VARCHAR here; callStoreProcedureWithReturn registers them again
			// with their configured DB type.
			int n =1;
			for(int i=0;i<this.columnMetaInput.size();i++){
				DMMetaColumn meta = this.columnMetaInput.get(i);
				if (meta.outputColumn) {
					csStmt.registerOutParameter(n, Types.VARCHAR);
				}
				n++;
			}
		} catch (SQLException e) {
			String s = Messages.getString("DMJDBCReader.7", getName(), "{ call pstage.sp_test(?) }");
			DMTransformerException ex = new DMTransformerException(s, e);
			throw ex;
		}
	}

	/**
	 * Method run
	 */
	public void run() {
		
		try {
			// An initialization failure sets stopFlag and returns before timing starts.
			if (this.initialized == false) {
				this.initialize();
			}
		} catch (DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in [" + this.description + "]");
			String s = Messages.getString("System.Initial.Error", getName()); 
			log.error(s, ex);
			this.stopFlag = true;
			return;
		}
		
		startProcessTime = System.currentTimeMillis();

		
		try {

			try {
				// A failure in open is recorded with setError and logged, not rethrown.
				this.open();
			} catch (Exception e) {
				this.setError(e);
				String msg = Messages.getString("DMTransformer.ExceptionMessage",getName(), e.getMessage());
				log.error(msg, e);
			}

		} finally {
		}
		
		// The timed span covers only open, not the later stored procedure calls.
		endProcessTime = System.currentTimeMillis();
	}
	
	/**
	 * args holds only the input values, in metadata order. Each value goes through toString, so a
	 * null entry throws NullPointerException, and a list with fewer entries than there are input
	 * columns throws IndexOutOfBoundsException. Parameters are bound at i+1, the column's metadata
	 * position.
	 */
	public Map<String,Object> callStoreProcedure(List<Object> args )throws DMTransformerException{
		Map<String,Object> retmap = new HashMap<String,Object>();
		try {			
			int n = 0;
			for(int i=0;i<this.columnMetaInput.size();i++){
				DMMetaColumn meta = this.columnMetaInput.get(i);
				if (meta.inputColumn) {
					String valString = args.get(n).toString();
					try{
						// The dataType codes select setters exactly as in setStmtParmByDataType. A
						// value that fails to parse, such as "abc" under code 1, is bound with
						// setString instead.
						switch(meta.dataType){
						case 1:
							csStmt.setInt(i + 1, Integer.valueOf(valString));
							break;
						case 2: 
							csStmt.setDate(i + 1, Date.valueOf(valString));
							break;
						case 3:
						case 7:
							csStmt.setTimestamp(i + 1, Timestamp.valueOf(valString));
							break;
						case 5:
							csStmt.setDouble(i + 1, Double.valueOf(valString));
							break;
						case 6:
							csStmt.setTime(i + 1, Time.valueOf(valString));
							break;
						default:
							csStmt.setString(i + 1, valString);
							break;
						}
					}catch (Exception ex){
						csStmt.setString(i + 1, valString);
					}
					n++;
				}
			}
			// The statement is shared across calls, and a bound value stays in force until it is
			// overwritten. Every input column is rebound before this execute.
			this.csStmt.execute();
			
			// Commits only when auto-commit is off, which open arranges.
			if (!this.dbCon.getAutoCommit()) {
				try {
					this.dbCon.commit();
				} catch (SQLException e) {
					throw new DMTransformerException(e);
				}
			}
			
			// Only output columns flagged as return are read. Map keys are upper-cased column
			// names, and values come from getObject at each column's position.
			int n1 = 1;
			for(int i=0;i<this.columnMetaInput.size();i++){
				DMMetaColumn meta = this.columnMetaInput.get(i);
				if(meta.outputColumn){
					if(meta.returnColumn){
						Object retobj = csStmt.getObject(i+1);
						retmap.put(meta.columnName.toUpperCase(), retobj);
						n1++;
					}
				}
				
			}
			
			
		} catch (SQLException e) {
			
			throw new DMTransformerException(e);
		}
		return retmap;
	}
	

	/**
	 * dbType is a java.sql.Types constant and parmIndex is the 0-based metadata position, hence
	 * the +1. Parse errors propagate so the caller can fall back to setString. BIGINT goes through
	 * BigDecimal, so "12345678901" keeps its full value.
	 */
	public void setStmtPramByDbType(int dbType,int parmIndex,String value) throws SQLException{
		switch(dbType){
		case Types.CHAR:
		case Types.NCHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NVARCHAR:
			csStmt.setString(parmIndex + 1, value);
			break;
		
		case Types.BOOLEAN:
			// Boolean.valueOf never throws: any text other than "true", in any case, binds false.
			csStmt.setBoolean(parmIndex + 1,Boolean.valueOf(value));
            break;

		case Types.INTEGER:
		case Types.TINYINT:
		case Types.SMALLINT:
			csStmt.setInt(parmIndex + 1,Integer.valueOf(value));
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.BIGINT:
			csStmt.setBigDecimal(parmIndex + 1, new BigDecimal(value));
			break;
		case Types.FLOAT:
			csStmt.setFloat(parmIndex + 1, Float.valueOf(value));
			break;
		case Types.DOUBLE:
			csStmt.setDouble(parmIndex + 1, Double.valueOf(value));
			break;
		case Types.DATE:
			// Date.valueOf needs yyyy-mm-dd text and Time.valueOf needs hh:mm:ss. Any other form
			// throws IllegalArgumentException.
			csStmt.setDate(parmIndex + 1, Date.valueOf(value));
			break;
		case Types.TIME:
			csStmt.setTime(parmIndex + 1, Time.valueOf(value));
			break;
		case Types.TIMESTAMP:
			csStmt.setTimestamp(parmIndex + 1, Timestamp.valueOf(value));
			break;
		default:
			csStmt.setString(parmIndex + 1, value);
			break;
		}
	}
	
	/**
	 * Uses the same code-to-setter mapping as the switch in callStoreProcedure. Any code other
	 * than 1, 2, 3, 5, 6 or 7 is bound with setString.
	 */
	private void setStmtParmByDataType(int dataType,int parmIndex,String valString) throws SQLException{
		switch(dataType){
		case 1:
			csStmt.setInt(parmIndex + 1, Integer.valueOf(valString));
			break;
		case 2: 
			csStmt.setDate(parmIndex + 1, Date.valueOf(valString));
			break;
		case 3:
		case 7:
			csStmt.setTimestamp(parmIndex + 1, Timestamp.valueOf(valString));
			break;
		case 5:
			csStmt.setDouble(parmIndex + 1, Double.valueOf(valString));
			break;
		case 6:
			csStmt.setTime(parmIndex + 1, Time.valueOf(valString));
			break;
		default:
			csStmt.setString(parmIndex + 1, valString);
			break;
		}
	}
	
	/**
	 * The argument count must equal inputArgsNum, or the method throws before binding anything.
	 * Return values are concatenated in metadata order, each followed by its delimiter when that
	 * delimiter is non-empty. Example: " A " (trim on, delimiter "|") followed by "B" (trim off,
	 * delimiter "") gives "A|B".
	 */
	public String callStoreProcedureWithReturn(List<Object> args )throws DMTransformerException{
		
		if (args.size()!=this.inputArgsNum){
			String msg = "[Stored Procedure:"+this.storeProcedureRefName+"] The input argument is not equal to stored procedure's declare. It needs "+this.inputArgsNum+" input argument";
			log.error(msg);
			throw new DMTransformerException(msg);
		}
		
        StringBuffer sbuf = new StringBuffer();
		try {
			
			boolean returnFlag = true;
			// args holds only the input arguments, in column order
			int argIndex = 0;
			for(int i=0;i<this.columnMetaInput.size();i++){
				DMMetaColumn meta = this.columnMetaInput.get(i);
				// When bReturn is set, the first pass registers index 1 as an out parameter, using
				// the first column's DB type. returnFlag makes this happen only once.
				if(bReturn && returnFlag){
					csStmt.registerOutParameter(i+1, Integer.valueOf(meta.getDBType()));
					returnFlag = false;
				}
				if (meta.inputColumn) {
					
					String valString = args.get(argIndex).toString();
					argIndex++;
					String message = "";
					if(DEBUG){
						message = i+",input DB Type: "+meta.getDBType()+", value:"+valString;
						log.message(message);
					}
					
					try{
						// An empty DB type falls back to the dataType code mapping; otherwise the
						// DB type is parsed as a Types constant. Any failure, including a
						// non-numeric DB type, binds the raw string.
						if(meta.getDBType() ==null || meta.getDBType().length()==0 ){
							setStmtParmByDataType(meta.dataType, i, valString);
						}else{
							int dbType = Integer.valueOf(meta.getDBType());
							setStmtPramByDbType(dbType,i,valString);
						}
						
					}catch (Exception ex){
						csStmt.setString(i + 1, valString);
					}
				}
				if(meta.outputColumn){
					
					// Output columns are registered with their DB type parsed as an integer. A
					// non-numeric DB type throws NumberFormatException out of this method.
					csStmt.registerOutParameter(i+1, Integer.valueOf(meta.getDBType()));
				}
				
			}
			
			this.csStmt.execute();
			
			if (!this.dbCon.getAutoCommit()) {
				try {
					this.dbCon.commit();
				} catch (SQLException e) {
					throw new DMTransformerException(e);
				}
			}
			
			int n = 0;
			// n indexes trimColumn and columnDelimiter, which initialize filled in this same order
			// of return columns. A null output value becomes an empty string.
			for(int i=0;i<this.columnMetaInput.size();i++){
				DMMetaColumn meta = this.columnMetaInput.get(i);
				if(meta.outputColumn){
					if(meta.returnColumn){
						Object retobj = csStmt.getObject(i+1);
							if(trimColumn.get(n)==true){
								sbuf.append(retobj == null ? "" : retobj.toString().trim());
							}else{
								sbuf.append(retobj == null ? "" : retobj.toString());
							}
							if(!columnDelimiter.get(n).equals("")){
								sbuf.append(columnDelimiter.get(n));
							}
							n++;
					}
				}
				
			}
		} catch (SQLException e) {
			throw new DMTransformerException(e);
		}
		return sbuf.toString();
	}
	
}
