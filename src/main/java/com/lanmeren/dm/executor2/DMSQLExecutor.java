/*
 * Reader plugin that runs SQL against a JDBC database instead of producing records. initialize
 * reads the connection settings, run mode and SQL_STATEMENT. open connects, then either parses the
 * text as a command script or creates a plain Statement. run calls these in order and executes
 * through a script executor or as ';'-separated statements. Afterwards it logs, closes the data
 * queue's left end and closes the connection.
 */
package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMPluginUtil;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;

public class DMSQLExecutor extends DMReader implements IDMPluginExecutor {

	private static Log log = Log.logFor(DMSQLExecutor.class);

	protected String jdbcDriverClass = null;
	protected String jdbcURL = null;
	protected String jdbcUser = null;
	protected String jdbcPassword = null;
	protected String jdbcDbType = null;
	
	protected String sqlStatement = null;
	
	protected Connection dbCon = null;
	protected Statement stmt = null;
	
	/**
	 * Collects executed statements and their outcomes; run writes it to the log once, in its
	 * finally block.
	 */
	protected StringBuffer execLogBuf = new StringBuffer();
	protected DMSQLScriptParser parser = null;
	/**
	 * Set by isNewScript in initialize; it chooses between the parser path and the plain-statement
	 * path in open and run.
	 */
	private boolean bNewScript = false;
	// 1 = BEFORE, 2 = AFTER, 3 = WITHIN
	public int runMode = 1;

	@Override
	protected void close() throws DMReaderException {
		// Commits first when auto-commit is off; the finally block then always closes the
		// connection and ignores errors from that close.
		try {
			if (dbCon != null && !dbCon.isClosed()) {
				if (stmt != null) {
					stmt.close();
				}

				if (!dbCon.getAutoCommit()) {
					dbCon.commit();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (null != dbCon) {
				try {
					dbCon.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	@Override
	public void initialize() throws DMReaderException {
		// run calls this only when not yet initialized, and the flag is set only once a nonblank
		// SQL_STATEMENT is found.
		if (initialized) {
			return;
		}

		// Each setting falls back to a second key when missing or empty: JDBC_DRIVER, JDBC_USERID,
		// JDBC_PASSWORD; passwords go through getPropertyDecrypt with the user as second argument.
		jdbcDriverClass = prop.getProperty("JDBC_DRIVER_CLASS");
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
		
		String stemp = prop.getProperty("RUN_MODE");
		// BEFORE, AFTER and WITHIN are matched in any case; a blank or other value keeps the
		// default of 1.
		if(!StringUtil.isBlank(stemp)){
			if(stemp.equalsIgnoreCase("BEFORE")){
				runMode = 1;
			} else if(stemp.equalsIgnoreCase("AFTER")){
				runMode = 2;
			} else if(stemp.equalsIgnoreCase("WITHIN")){
				runMode = 3;
			}
		}
		
		// With a data queue attached, AFTER mode is refused.
		if(dataQueue!=null
		   && runMode==2){
			throw new DMReaderException(Messages.getString("DMConfig.LoadReaderPlugin.IllegalRunMode"));
		}

		sqlStatement = prop.getProperty("SQL_STATEMENT");
		if ((sqlStatement != null) && !sqlStatement.equals("")) {
			this.bNewScript = isNewScript();
			if (!bNewScript){
				String msg = "SQL Statement:" + sqlStatement;
				log.message(msg);
			}
			this.initialized = true;
		} else {
			String s = Messages.getString("System.Initial.NoSQLStatement");
			DMReaderException ex = new DMReaderException(s);
			throw ex;
		}
	}

	private boolean isNewScript() {
		final String script = sqlStatement.toLowerCase();
		if (script.startsWith("-- trinity")) {
			return true;
		}
		
		// The text counts as a script if any handler name starts it or follows a newline; a name
		// found mid-line is skipped and the search continues from the next index.
		for(DMSQLCmdHandler handler : DMSQLCommand.handlers) {
			int idx = script.indexOf(handler.getName());
			while (idx != -1) {
				if (idx == 0) {
					return true;
				}
				if (script.charAt(idx - 1) == '\n') {
					return true;
				}
				idx = script.indexOf(handler.getName(), idx + 1);
			}
		}
				
		return false;
	}

	@Override
	protected void open() throws IOException, DMReaderException {
		// A driver class of "" skips loading and connecting, leaving dbCon null.
		if (!jdbcDriverClass.equals("")) {
			Driver driver = null;
			
			try {
				driver = DMPluginUtil.getDriver(jdbcDriverClass, jdbcDbType);
			} catch (Exception e) {
				e.printStackTrace();
				String s = Messages.getString(
						"System.Initial.JDBCDriverLoadError", jdbcDriverClass);
				DMReaderException ex = new DMReaderException(s, e);
				throw ex;
			}

			try {
				dbCon = DMPluginUtil.connect(driver, jdbcURL, 
						jdbcUser, jdbcPassword);
			} catch (SQLException e) {
				String s = Messages.getString(
						"System.Initial.JDBCConnectError", jdbcURL);

				DMReaderException ex = new DMReaderException(s, e);
				throw ex;
			}

			try {
				String database = prop.getProperty("DATABASE");
				if (database != null) {
					dbCon.setCatalog(database);
				}
			} catch (SQLException e) {
				throw new DMReaderException(e);
			}
		}

		if (dbCon != null) {
			try {
				// Auto-commit is forced on and isolation set to none; failures here are ignored,
				// so a driver that rejects them is still used.
				dbCon.setAutoCommit(true);
				dbCon.setTransactionIsolation(Connection.TRANSACTION_NONE);	
			} catch (SQLException e) {
			
			}
		}

		// The script is parsed now, so syntax errors surface as a DMReaderException before
		// anything runs.
		if (bNewScript) {
			parser = new DMSQLScriptParser(sqlStatement);
			try {
				parser.parse();
			} catch (final DMException e) {
				DMReaderException ex = new DMReaderException(e);
				throw ex;
			}			
		} else {
			if (dbCon != null) {
				try {
					stmt = dbCon.createStatement();
				} catch (SQLException e) {
					DMReaderException ex = new DMReaderException(e);
					throw ex;
				}
			}
		}
	}

	protected void executeSQL() throws DMReaderException {
		String sql = "";

		execLogBuf.append("Execute SQL Statement:").append("\n");
		int cmdcnt = 0;
		int idx = 0;
		int start = 0;
		try {
			while (true) {
				cmdcnt++;
				idx = sqlStatement.indexOf(";", start);
				// A ';' after a backslash is part of the statement, not its end.
				while (idx > 0 && sqlStatement.charAt(idx - 1) == '\\') {
					idx = sqlStatement.indexOf(";", idx + 1);
				}
				// Ends once no ';' remains and only blank text follows one; start != 0 lets a text
				// with no ';' run once as a whole. Example: "a;b\;c;" runs "a", then "b;c", then
				// finds only "" and stops.
				if (idx == -1 && start != 0 && sqlStatement.substring(start).trim().equals("")) {
					break;
				}

				if (idx == -1) {
					sql = sqlStatement.substring(start);
					start = sqlStatement.length();
				} else {
					sql = sqlStatement.substring(start, idx);
					start = idx + 1;
				}
				
				// A backslash before ';' keeps the ';' as part of the statement, for example "a\;b"
				// gives "a;b".
				sql = sql.replace("\\;", ";");

				sql = sql.trim();
				execLogBuf.append(sql).append("\n");

				try {
					stmt.execute(sql);
					execLogBuf.append(cmdcnt).append("> ").append(
							"Command execute successful\n");
				} catch (SQLException e) {
					try {
						// A failing statement triggers a rollback, whose own error is ignored; the
						// error is then logged and rethrown, so later statements do not run.
						dbCon.rollback();
					} catch (SQLException e1) {

					}

					execLogBuf.append(cmdcnt).append("> ").append(
							"SQL execute failed\n");
					final String msg = e.getMessage() + ", " + "SQL State="
							+ e.getSQLState() + ", " + "Error Code="
							+ e.getErrorCode();
					execLogBuf.append(msg).append("\n");
					execLogBuf.append(e.getLocalizedMessage());
					throw e;
				}

				// Commits after each statement when auto-commit is off.
				if (dbCon != null) {
					try {
						if (!dbCon.getAutoCommit())
							dbCon.commit();
					} catch (SQLException e) {
						throw new DMReaderException(e);
					}
				}
			}
		} catch (SQLException e) {
			throw new DMReaderException(e);
		}
	}

	protected void executeSQLAdv() throws DMReaderException {
		// Runs the parsed script on the open connection, with this reader and its data queue
		// passed in.
		DMSQLScriptExecutor executor = new DMSQLScriptExecutor(
				parser.lines, parser.statement, dbCon);
		executor.setHostReader(this);
		executor.setDataQueue(this.dataQueue);
		int sqlexitcode = 0;
		try {
			sqlexitcode = executor.execute();
		} catch (DMException e) {
			// A DMException maps to 4 and a RuntimeException to 8; otherwise the executor's own
			// code is kept. Codes of 4 and above become returnCode, and only codes above 8 raise
			// an error, so 4 and 8 show only in returnCode.
			sqlexitcode = 4;
			log.error(e.getMessage());
			e.printStackTrace();
		} catch (RuntimeException e) {
			sqlexitcode = 8;
			log.error(e.getMessage());
			e.printStackTrace();
		}finally{
			// The script log is appended even when execution failed.
			execLogBuf.append("SQL Script Execution Log:\n");
			execLogBuf.append(executor.getLog());
		}

		if (dbCon != null) {
			try {
				if (!dbCon.getAutoCommit())
					dbCon.commit();
			} catch (SQLException e) {
				throw new DMReaderException(e);
			}
		}
		
		if(sqlexitcode >= 4){
			returnCode = sqlexitcode;
		}
		
		if(sqlexitcode > 8){
			throw new DMReaderException("SQL Statement exit code with "+sqlexitcode);
		}
	}

	@Override
	public String getDataSourceType() {
		return "db";
	}

	@Override
    public void run() {
        try {
            if (!initialized) {
                initialize();
            }
        } catch (DMReaderException ex) {
            String msg = Messages.getString("System.Initial.Error", getName());
            log.error(msg, ex);
            
            // On initialization failure the queue's right end is closed and run returns before
            // timing, opening or closing anything.
            if(dataQueue!=null){
            	dataQueue.closeRightEnd();;
            }
			return;
        }

        this.startProcessTime = System.currentTimeMillis();

        try {
            open();
            if (bNewScript) {
				executeSQLAdv();
			} else {
				executeSQL();
			}
        } catch (Exception e) {
            // Any failure of open or execution is recorded through setError rather than thrown;
            // close still runs in finally.
            log.error(e.getMessage());
            log.message("Set executor return code = 101");

            setError(e);
        } catch (OutOfMemoryError oome) {
            String errorMsg = Messages.getString("DMReader.Error.OOME", getName(), 
            		Messages.getMemoryUsage());
            log.error(errorMsg);
            log.message("Set executor return code = 101");

            setError(oome);
        } finally {
            log.message(execLogBuf.toString());
        	
           // The queue's left end is closed whatever the outcome, after the log is written.
           if(dataQueue!=null){
        	   dataQueue.closeLeftEnd();
           }
            try {
                close();
            } catch (DMReaderException e) {
                setError(e);
                String s = Messages.getString(
                        "DMReader.ExceptionMessage", getName(), e.getMessage());
                log.error(s, e);
            }
        }

        this.endProcessTime = System.currentTimeMillis();
    }

	@Override
	protected IDMRecord getNextRecord() throws IOException, DMReaderException {
		// Produces no records; all work happens in run.
		return null;
	}

	@Override
	protected boolean hasNext() throws DMReaderException {
		return false;
	}

	@Override
	public int getRunMode() {
		return runMode;
	}

}
