/*
 * Handles .for, which iterates a DMSQLIterator bound under a cursor name and exposes each row to
 * the script engine; the syntax is "@item in @cursor". Each pass takes the next row, rebuilds the
 * item variable, sets #for to true and steps into the body. DMSQLCmdEnd jumps back here while #for
 * is true. When the iterator runs out, #for becomes false and p moves to the matching .end, which
 * then leaves the loop scope.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLIndexable;
import com.lanmeren.dm.executor2.DMSQLIterator;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.util.List;

import javax.script.ScriptException;

public class DMSQLCmdFor extends DMSQLCmdHandler implements IDMSQLCmdHandler {
	@Override
	public String getName() {
		return ".for";
	}

	@Override
	public String readContent(DMSQLScriptParser parser) {
		return parser.getRestContent();
	}
	
	@Override
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
		String cursorName = null;
		String varName = null;
		DMSQLIterator res = null;
		
        // Only the first pass enters a new scope, marks the .for position for .end to jump back
        // to, and opens the cursor. Later passes come back from .end into this loop's own scope,
        // whose mark is this .for, and reuse what was stored in #cursor and #item.
        if (context.bindings.enterMark() != context.p) {
        	context.bindings.enterScope();
        	context.bindings.enterMark(context.p);
        	// The split is on single whitespace characters, so the three tokens must be separated
        	// by exactly one space each; "@r  in @c" with two spaces produces an empty token and
        	// fails the length check.
        	String[] sa = content.split("\\s");
        	if (sa.length != 3 || !sa[1].equalsIgnoreCase("in")) {
                throw new DMException("For loop syntax error at line " + line + "\n" + content);
        	}
        	
        	// Both the item and the cursor must be written with a leading "@", which is then
        	// stripped before they are stored.
        	if ((!sa[2].startsWith("@")) || (!sa[0].startsWith("@"))) {
                String msg = "The variable name must be started with @ at line " + line + "\n" + content;
                DMException ex = new DMException(msg);
                throw ex;        		
        	}
        	
        	// Example: "@row in @emps" stores "emps" in #cursor and "row" in #item.
        	cursorName = sa[2].substring(1);
        	varName = sa[0].substring(1);
        	context.bindings.var("#cursor", cursorName);
        	context.bindings.var("#item", varName);
        	
            res =  (DMSQLIterator)context.bindings.get(cursorName);
        	try {
        		// The iterator is opened only on the first pass; an open failure is logged, sets
        		// errorcode to 4 and stops the script.
        		res.open();
        	}
        	catch(Exception e) {
    			context.log(">>> ERROR - " + e.getMessage() + "\n");
    			context.errorcode = 4;
    			throw new DMException("Unable to open connection at " + line, e);
        	}
        }
        else {
	       	cursorName = (String)context.bindings.var("#cursor");
	       	varName = (String)context.bindings.var("#item");
    		res =  (DMSQLIterator)context.bindings.get(cursorName);
        }

        if (res.hasNext()) {
            context.bindings.var("#for", Boolean.TRUE);

            DMSQLIndexable indexer = res.next();
            List<Object> keys = indexer.getKeys();
            
            try {
            	// Each row gets a fresh empty object under the item name, plus the raw indexable
            	// under item+"_obj". The loop then copies each field by evaluating an assignment
            	// in the engine.
            	context.bindings.var(varName, context.engine.eval("new Object();"));            	
            	context.bindings.var(varName + "_obj", indexer);

            	for(Object key : keys) {
            		// Example: for item row and the String key NAME, the engine evaluates
            		// row['NAME']=row_obj.get('NAME'); a non-String key such as 0 is written
            		// unquoted, as row[0]=row_obj.get(0).
            		if (key instanceof String)
            			context.engine.eval(varName +  "['" + key + "']=" + varName + "_obj.get('" + key + "')");
            		else
            			context.engine.eval(varName +  "[" + key + "]=" + varName + "_obj.get(" + key +")");
            	}
            }catch (ScriptException e) {
				// Script errors while copying fields are logged and stop the loop.
				context.log(">>> ERROR - " + e.getMessage() + "\n");
				throw new DMException("Unable to read loop item at line " + line, e);
			}
        	
        	context.p++;
        	return;
        }
        
        // No more items: jump to the matching .end statement.
        context.bindings.var("#for", Boolean.FALSE);

        // The executor searches for the .end at the same nesting level as this .for, and -1 means
        // none was found.
        context.p = context.findCmdAtSameLevel(1, DMSQLCmdEnd.class);
        if (context.p == -1) {
            throw new DMException("Cann't find corresponding .end statement at line " + line);
        }
	}
	
    @Override
    public boolean isEnterScope() {
        return true;
    }

    @Override
    public boolean isLeaveScope() {
        return false;
    }


}
