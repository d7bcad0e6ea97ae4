/*
 * Handles .else inside an if chain. It uses the #if binding both as proof that an if chain is
 * active and as the flag that an earlier branch already ran. It replaces the previous branch's
 * scope with a fresh one and copies #if into it. It then either jumps to the matching .endif
 * through DMSQLCmdIf.findEndIfStatement or steps into the else body.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdElse extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".else";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return null;
	}

	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        Boolean ifCondition = (Boolean)context.bindings.var("#if");
        // A null #if means no enclosing .if has bound it, so this .else has nothing to pair with.
        if (ifCondition == null) {
            DMException ex = new DMException("Reach unrecognized ELSE statement at line " + line);
            throw ex;
        }
        
        // Go into the block for else statement
        context.bindings.leaveScope();
        context.bindings.enterScope();
        // #if is bound again after the scope swap so that .endif and nested checks still find the
        // chain's flag in the new branch scope.
        context.bindings.var("#if", ifCondition);
        
        // Skip to end-if if an earlier condition was true
        if (ifCondition.booleanValue()) {
            context.p = DMSQLCmdIf.findEndIfStatement(context);
            if (context.p == -1) {
                DMException ex = new DMException("Unable to find ENDIF statement when execute at line " + line);
                throw ex;
            }
            if (context.settingEcho >= 1) context.log(">>>Skip above script.\n");
        }
        else {
        	context.p++;
        }
	}

    @Override
    public boolean isEnterScope() {
        return true;
    }

    @Override
    public boolean isLeaveScope() {
        return true;
    }

}
