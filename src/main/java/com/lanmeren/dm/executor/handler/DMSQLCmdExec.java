/*
 * Handles .exec, which calls a stored procedure through JDBC escape syntax. The content is either
 * a plain call or "@var = call". In the second form an integer return value is registered as
 * parameter 1 and stored into var once all results have been read. executeProcedure prepares the
 * CallableStatement and executes it, then walks every update count and result set until JDBC
 * reports none left. Along the way it logs headers and rows and buffers rows into context.records.
 * Failures set sqlstate, and set errorcode and exitcode to 4; they are logged with any linked
 * exceptions and then rethrown. execute swallows them when settingOnError is nonzero and advances
 * p unless it rethrows.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class DMSQLCmdExec extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".exec";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return parser.getRestContent();
	}
	
	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
		try {
			executeProcedure(content, context);
		}
		catch(Exception e) {
			// Only settingOnError 0 propagates the failure; any other value lets the script
			// continue with the error codes already set.
			if (context.settingOnError == 0)
				throw new DMException(e);
		}
		
		context.p++;
	}


	
	private void executeProcedure(String content, DMSQLScriptExecutor context) throws DMException {
		StringBuffer sbuf = new StringBuffer();
		CallableStatement csstmt = null;
		String retVar = null;

		boolean initError = false;
		try {
			// Example: "@rc = myproc(1)" gives retVar "rc", and the text that replaceSQL returns
			// for "myproc(1)" is wrapped as "{ ? = call ...}".
			if (content.startsWith("@")) {
				// A split limit of 2 splits only at the first "=", so any "=" inside the procedure
				// arguments stays in the call text.
				String[] token = content.split("=", 2);
				// A leading "@" with no "=" is a syntax error; its DMTransformerException is not
				// an SQLException, so it passes the handler below and leaves the method.
				if (token.length != 2) {
					context.errorcode = 4;
					context.exitcode = 4;
					context.log(">>>.exec syntext error!\n");
					throw new DMTransformerException(".exec syntext error!");
				}
				
				retVar = token[0].trim().substring(1);
				content = token[1].trim();
				sbuf.append("{ ");
				sbuf.append("? = call ").append(context.replaceSQL(content));
				sbuf.append("}");
				csstmt  = context.dbcon.prepareCall(sbuf.toString());		
				// The return slot is always registered as INTEGER, which matches the getInt read
				// after the results are consumed.
				csstmt.registerOutParameter(1, Types.INTEGER);
			}
			else {
				sbuf.append("{ ");
				sbuf.append("call ").append(context.replaceSQL(content));
				sbuf.append("}");
				csstmt  = context.dbcon.prepareCall(sbuf.toString());		
			}
		} 
		catch(SQLException e) {
	    	initError = true;
	    	context.sqlstate = e.getSQLState();
	    	context.errorcode = 4;
	    	context.exitcode = 4;
	    	context.log(">>>" + e.getMessage() + ", SQL State=" + e.getSQLState()
	    			+ ", Error Code=" + e.getErrorCode()).append("\n");
	        DMTransformerException ex = new DMTransformerException(e.getMessage(), e);
	        throw ex;
	    } finally {
	    	// The statement is closed here only when preparation failed; after a successful
	    	// preparation it stays open for execution and is closed by the final finally block.
	    	if (initError && null != csstmt) {
	    		try {csstmt.close();} catch(SQLException e) {}
	    	}
	    }

		long timeBegin = 0, timeEnd = 0;
		// The record buffer and count are reset for each call, so the context reflects only this
		// procedure's output.
		context.records.clear();
		context.recordcnt = 0;
		timeBegin = System.currentTimeMillis();
		
	    try {
            csstmt.execute();
            // One handler is kept for the whole statement, and its prev pointer lets each loop
            // pass log only the warnings added since the last pass.
            SQLWarningHandler csswarning = new SQLWarningHandler(csstmt);
            
            // The loop follows the JDBC multiple-results protocol. Each pass reads the current
            // update count and result set, and getMoreResults then moves to the next one. The loop
            // exits only when the update count is -1 and there is no result set, or when an
            // exception is thrown.
            for(;;) {
            	csswarning.logWarning(context);
				context.updatecnt = csstmt.getUpdateCount();

				ResultSet rs = csstmt.getResultSet();
				try {
					if (context.settingEcho >= 4) 
						context.log("updatecnt=" + context.updatecnt + ", rs=" + (rs == null ? "NO" : "Yes") + "\n"); 
					
					// This is the sole normal exit, so the OUT value is read and the success codes
					// are set only after every result has been consumed.
					if (context.updatecnt == -1 && rs == null){
						if (retVar != null) {
							int value = csstmt.getInt(1);
							context.bindings.var(retVar, value);
						}
						timeEnd = System.currentTimeMillis();
					    long timeElapsed = timeEnd - timeBegin;
						String elapsedTime = context.getElapsedTime(timeElapsed);
						if (context.settingEcho >= 1)
							context.log(">>>Elapsed time: ").append(elapsedTime)
							.append(", Update Count=" + context.updatecnt).append("\n");

						context.errorcode=0;
						// A success keeps any positive exitcode from an earlier failure; it resets
						// only zero or negative values to 0.
						if (context.exitcode <= 0) context.exitcode = 0;
						
						return;
					}
					if (rs != null) {    			  
		    			ResultSetMetaData rsMeta = rs.getMetaData();
		    			int retrieveCols = rsMeta.getColumnCount();
		    			if (retrieveCols > 0 && context.settingEcho >= 3) {
		    				context.log(">>>Procedure output:\n");
		    				for (int i = 1; i <= retrieveCols; i++) {
		    					context.log(rsMeta.getColumnName(i));
		    					context.log(i==retrieveCols ? "\n" : "\t");
		    				}
		    			}

		    			while(rs.next()) {
		    				context.recordcnt++;
		    				List<String> rec = null;
		    				// Every row is counted, but a row is buffered and echoed only while
		    				// recordcnt is below settingBufSize. For example, with settingBufSize
		    				// 100, rows 1 to 99 are kept and later rows are only counted. rec
		    				// stays null for those later rows, and the same check guards each use
		    				// of it.
		    				if (context.recordcnt < context.settingBufSize) {
		    					rec = new ArrayList<String>();
		    				}
		                    
		    				for (int i = 0; i < retrieveCols; i++) {
		    					int n = i + 1;
		    					Object retobj = rs.getObject(n);
		    					String retStr = null;
		    					// SQL NULL values are shown as the literal text "<NULL>" in both
		    					// the buffer and the log.
		    					retStr = (retobj == null ? "<NULL>" : retobj.toString());
		    					if (context.recordcnt < context.settingBufSize) {
		    						rec.add(retStr);
		    						if (context.settingEcho >= 3) {
		    							context.log(retStr);
		    							context.log(n==retrieveCols ? "\n" : "\t");
		    						}
		    					}
		    				}
		                    
		            		if (context.recordcnt < context.settingBufSize) {
		            			context.records.add(rec);
		            			if (context.settingEcho >= 3) {
			            			// Each buffered row creates a new handler on the result set,
			            			// so it reads rs.getWarnings from the head of the chain.
			            			new SQLWarningHandler(rs).logWarning(context);
		            			}		    					
		    				}
		    			}
					}
				}catch(SQLException e) {
					throw e;
				} 
				finally {
					// Each result set is closed before getMoreResults moves on, on both the normal
					// and the error path.
					if (null != rs) rs.close();
				}
            	csstmt.getMoreResults();
			}
		} 
		catch (SQLException e) {
		    timeEnd = System.currentTimeMillis();
		    long timeElapsed = timeEnd - timeBegin;
		    String elapsedTime = context.getElapsedTime(timeElapsed);
			if (context.settingEcho >= 1)
				context.log(">>>Elapsed time: ").append(elapsedTime).append("\n");

			context.sqlstate = e.getSQLState();
	        context.errorcode = 4;
			context.exitcode = 4;
			String msg = ">>>" + e.getMessage() + ", SQL State=" + e.getSQLState()
					+ ", Error Code=" + e.getErrorCode();
			context.log(msg).append("\n");
			
	        SQLException nextex = e.getNextException();
	        while (nextex != null) {
				String nextmsg = ">>>"+ nextex.getMessage() + ", SQL State=" + nextex.getSQLState()
						+ ", Error Code=" + nextex.getErrorCode();
				context.log(nextmsg).append("\n");
				nextex = nextex.getNextException();
	        }
			
			DMException ex = new DMException(e);
			throw ex;
		} 
		finally {
			// The statement is closed on every exit from the execution phase, including the normal
			// return from inside the loop.
			if (null != csstmt)
				try {csstmt.close();} catch (SQLException e) {}
		}
	}
    /**
     * Logs a JDBC warning chain step by step when settingEcho is 3 or higher. It is built on
     * either a Statement or a ResultSet. prev remembers the last warning logged, so later calls on
     * the same handler continue after it instead of repeating the chain.
     */
    class SQLWarningHandler {
    	SQLWarning prev;
		SQLWarning warning;  	
    	Statement stmt;
    	ResultSet rs;
    	
    	SQLWarningHandler(Statement stmt) {
    		this.stmt = stmt;
    	}
    	
    	SQLWarningHandler(ResultSet rs) {
    		this.rs= rs;
    	}
    	
		void logWarning(DMSQLScriptExecutor context) { 
			if (context.settingEcho < 3)
				return;
			
			// After the first call, reading resumes from the warning linked after prev instead of
			// from the head of the chain again.
			if (prev != null) {
				warning = prev.getNextWarning();
			}
			else if (stmt != null) {
				try {
					warning = stmt.getWarnings();
				} catch (SQLException e) {
					// A failure to read warnings is printed to standard error and otherwise
					// ignored.
					e.printStackTrace();
				}
			}
			else if (rs != null) {
				try {
					warning = rs.getWarnings();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			while (warning != prev && warning != null) {
				context.log(warning.getMessage() + "\n");
				// Each warning logged becomes prev, so it marks where the next call picks up.
				prev = warning;
				warning = warning.getNextWarning();
			}
			    	warning = prev;
			
		}
    }

    @Override
    public boolean isEnterScope() {
        return false;
    }

    @Override
    public boolean isLeaveScope() {
        return false;
    }


}
