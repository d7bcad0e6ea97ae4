/*
 * Handles the .commit command by committing the executor's database connection and reporting
 * timing and status through shared context fields. execute calls executeCommit. On failure,
 * executeCommit sets errorcode and exitcode, logs the whole SQLException chain and rethrows it as
 * a DMException. execute swallows that exception when settingOnError is nonzero, so the script
 * goes on, and then advances p.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.sql.SQLException;

public class DMSQLCmdCommit extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".commit";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return null;
	}
	
	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
		try {
			executeCommit(context);
		}
		catch(Exception e) {
			// Only settingOnError 0 stops the script here; any other value keeps the error codes
			// that executeCommit set and continues with the next statement.
			if (context.settingOnError == 0)
				throw new DMException(e);
		}
		
		context.p++;
	}


	
	private void executeCommit(DMSQLScriptExecutor context) throws DMException {
		long timeBegin = 0, timeEnd = 0;
		timeBegin = System.currentTimeMillis();

		try {
			context.dbcon.commit();
			
		    timeEnd = System.currentTimeMillis();
		    long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = context.getElapsedTime(timeElapsed);
			if (context.settingEcho >= 1)
				context.log(">>>Commit Succeed. Elapsed time: ").append(elapsedTime).append("\n");

			context.errorcode=0;
			// A success never lowers a positive exitcode left by an earlier failure; for example,
			// exitcode 4 stays 4, while -1 or 0 becomes 0.
			if (context.exitcode <= 0) context.exitcode = 0;
			return;
		} 
		catch (SQLException e) {
		    timeEnd = System.currentTimeMillis();
		    long timeElapsed = timeEnd - timeBegin;
		    String elapsedTime = context.getElapsedTime(timeElapsed);
			if (context.settingEcho >= 1)
				context.log(">>>Commit Failed. Elapsed time: ").append(elapsedTime).append("\n");

			context.sqlstate = e.getSQLState();
	        // A failed commit sets both errorcode and exitcode to 4, the same value the .exec
	        // handler uses.
	        context.errorcode = 4;
			context.exitcode = 4;
			String msg = ">>>" + e.getMessage() + ", SQL State=" + e.getSQLState()
					+ ", Error Code=" + e.getErrorCode();
			context.log(msg).append("\n");
			
	        // JDBC can link further exceptions to the first one; each linked exception is logged
	        // in the same format before the first is rethrown.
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
