/*
 * Handles .endif, which closes an if chain by leaving the branch scope entered by the last .if,
 * .elseif or .else. A missing #if binding means no chain is active and raises an error; otherwise
 * execution continues with the next statement.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdEndIf extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".endif";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return null;
	}
	
	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        if (context.bindings.var("#if") == null) {
            DMException ex = new DMException("Reach unrecognized ENDIF statement at line " + line);
            throw ex;
        }
        
        // Exactly one scope is left because each branch command swaps its scope in place rather
        // than nesting a new one.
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
