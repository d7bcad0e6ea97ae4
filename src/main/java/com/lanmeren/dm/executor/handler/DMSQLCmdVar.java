/*
 * Handles the .var command: it assigns a script variable the value of an expression evaluated by
 * the context's script engine, or null when no "=" is given, then advances the script pointer.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import javax.script.ScriptException;

public class DMSQLCmdVar extends DMSQLCmdHandler  implements IDMSQLCmdHandler {
	public String getName(){
		return ".var";
	}
	
	public String readContent(DMSQLScriptParser parser){
		return parser.getRestContent(); 
	}
	
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException{
		
		// Splitting on every "=" rejects expressions that contain one, e.g. "@x = a == b" gives
		// four parts; "@x =" gives one part, since trailing empties are dropped, and so assigns
		// null.
		String[] s = content.split("[=]");
		
		String var = s[0].trim();
		if (!var.startsWith("@")){
			String msg = "The variable name must be started with @ at line " + line + "\n" + content;
			DMException ex = new DMException(msg);
			throw ex;
		}

		// The variable is stored under its name without the leading @.
		var = var.substring(1);
		
		if (s.length == 1){
			context.bindings.var(var, null);

			context.p++;
			return;
		}
		
		if (s.length != 2){
			String msg = "Variable assignment syntax error at line " + line + "\n" + content;
			DMException ex = new DMException(msg);
			throw ex;
		}
	
		try{
			String script = s[1].trim();
			Object val = context.engine.eval(pure(script));
			context.bindings.var(var, val);
		}
		catch(ScriptException e){
			throw new DMException(e);
		}

		context.p++;
	}
	
	public boolean isEnterScope(){
		return false;
	}
	
	public boolean isLeaveScope(){
		return false;
	}

}
