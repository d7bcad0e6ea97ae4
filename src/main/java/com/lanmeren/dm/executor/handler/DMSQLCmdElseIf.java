/*
 * Handles .elseif and reads the rest of the line as its condition. It shares the #if protocol with
 * .if, .else and .endif, where #if records whether any earlier branch in the chain ran. Each
 * .elseif replaces the branch scope and keeps #if. It then does one of three things: skips to
 * .endif if a branch already ran, enters its body if its own condition is true, or jumps to the
 * next branch statement through DMSQLCmdIf.findNextIfStatement.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdElseIf extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".elseif";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return parser.getRestCondition();
	}

	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
        Boolean ifCondition = (Boolean)context.bindings.var("#if");
        // A null #if means there is no active if chain, so the .elseif is rejected.
        if (ifCondition == null) {
            DMException ex = new DMException("Reach unrecognized ELSEIF statement at line " + line);
            throw ex;
        }
        
        // Go into the block for else-if statement
        context.bindings.leaveScope();
        context.bindings.enterScope();
        // #if is carried into the new branch scope so later branch commands and .endif can still
        // see the chain's state.
        context.bindings.var("#if", ifCondition);
        
        // Skip to end-if if an earlier condition was true
        if (ifCondition.booleanValue()) {
            context.p = DMSQLCmdIf.findEndIfStatement(context);
            if (context.p == -1) {
                DMException ex = new DMException("Unable to ENDIF statement when execute at line " + line);
                throw ex;
            }
            if (context.settingEcho >= 1) context.log(">>>Skip above script.\n");
            return;
        }

        content = converVariableToLower(content);
        boolean bret = context.evalCondition(line, content);
        
        // Storing the result makes #if true as soon as this branch is taken, so later .elseif or
        // .else statements in the same chain skip; a false result leaves it false for the next
        // test.
        context.bindings.var("#if", bret);
        if (bret) {
        	context.p++;
            return;
        }
        
        // Example: .if was false and this condition is false, so p jumps to the next branch
        // statement; a result of -1 means the search found none and raises an error.
        context.p = DMSQLCmdIf.findNextIfStatement(context);
        if (context.p == -1) {
            DMException ex = new DMException("Unable to find next condition when execute at line " + line);
            throw ex;
        }
        if (context.settingEcho >= 1) context.log(">>>Skip above script.\n");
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
