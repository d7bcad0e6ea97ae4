/*
 * Handles .export, which evaluates a value with the script engine and logs it as a marker line for
 * a step or global variable. The content has the form "[global] NAME [VALUE]", and when VALUE is
 * omitted the name itself is evaluated. The line is emitted through context.log. Any evaluation
 * failure sets errorcode to 4 and is rethrown as a DMException carrying the message.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdExport extends DMSQLCmdHandler implements IDMSQLCmdHandler {

	@Override
	public String getName() {
		return ".export";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return parser.getRestContent();
	}

	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
		String[] sa = content.split("\\s+", 2);
		boolean exGlobal = false;
		String varName = null;
		String varValue = null;

		if (sa.length < 1) {
			context.errorcode = 4;
			throw new DMException(".export syntax error at line " + line + ". Syntax: .export <global> VAR_NAME <VAR_VALUE>");
		}

		// The "global" keyword is matched without regard to case, and at least one more token must
		// follow it.
		if ("global".equalsIgnoreCase(sa[0])) {
			if (sa.length < 2) {
				context.errorcode = 4;
				throw new DMException(".export syntax error at line " + line
						+ ". Syntax: .export <global> VAR_NAME <VAR_VALUE>");
			}
			exGlobal = true;
			// The text after the keyword is split again so that the name and value are parsed the
			// same way as in the non-global form.
			sa = sa[1].split("\\s+", 2);
		}

		varName = sa[0];
		// Example: ".export global COUNT a+1" gives exGlobal true, varName "COUNT" and varValue
		// "a+1", while ".export X" evaluates "X" itself.
		varValue = (sa.length == 2 ? sa[1] : sa[0]);

		varName = pure(varName);
		varValue = pure(varValue);

		try {
			// bindingVariable runs before the evaluation, so the engine sees the current bindings
			// when it evaluates the value.
			context.bindingVariable();
			// The output line is "@@JCS_GLOBAL_VAR" or "@@JCS_STEP_VAR", followed by the name and
			// the evaluated value and ending with a newline.
			String string = (exGlobal) ? "@@JCS_GLOBAL_VAR " + varName + " " + context.engine.eval(varValue) + "\n"
					: "@@JCS_STEP_VAR " + varName + " " + context.engine.eval(varValue) + "\n";

			context.log(string);
		} catch (Exception e) {
			context.errorcode = 4;
			e.printStackTrace();
			throw new DMException(e.getMessage());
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
