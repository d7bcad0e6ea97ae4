/*
 * Handles .end, which closes a .for loop and reads the #for flag that DMSQLCmdFor sets on each
 * pass. While #for is true, it jumps back to the position stored by enterMark, which is the .for
 * statement, so the next item is fetched. When .for finds no more items, it sets #for to false and
 * jumps here; .end then leaves the loop scope and continues after the loop.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdEnd extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".end";
	}

	@Override
	public String readContent(DMSQLScriptParser parset) {
		return null;
	}
	
	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
		Boolean loop = (Boolean) context.bindings.var("#for");
		// A null #for means no enclosing .for loop has bound it, so this .end has no matching
		// loop.
		if (loop == null) {
			DMException ex = new DMException("Reach unrecognized .end statement at line " + line);
			throw ex;
		}

		// The identity comparison with Boolean.TRUE works because DMSQLCmdFor stores that constant
		// itself.
		if (loop == Boolean.TRUE) {
			context.p = context.bindings.enterMark();	
			return;
		}

		// leave the loop scope.
		context.bindings.leaveScope();
		
		context.p++;
	}

    @Override
    public boolean isEnterScope() {
        return false;
    }

    @Override
    public boolean isLeaveScope() {
        return true;
    }

}
