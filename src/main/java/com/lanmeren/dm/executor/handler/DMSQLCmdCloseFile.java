/*
 * Handles the .closefile command: it reads the rest of the line as content but does not use it,
 * closes the executor's shared output file if one is open, wraps any close failure in a
 * DMException, and then moves the program counter p to the next statement.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdCloseFile extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".closefile";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return parser.getRestCondition();
	}

	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
		try {
			// The null and isClosed checks turn a .closefile with no file open, or a repeated one,
			// into a no-op that still advances p.
			if (context.outfile != null && (!context.outfile.isClosed()))
				context.outfile.close();
		}
		catch (Exception e) {
			throw new DMException(e);
		}
		
		context.p++;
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
