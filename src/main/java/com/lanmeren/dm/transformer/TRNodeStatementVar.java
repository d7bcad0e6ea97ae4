/*
 * Wraps a variable reference as a statement node. newVariable normalizes a name to the @name form
 * and calls init, which parses that text once with DMRule into a new-syntax TRExpression sharing
 * the given variable map; oper then evaluates that expression against each record and returns its
 * result node.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeStatementVar extends TRNode {

	private TRExpression exprValue = null;
	
	public TRNodeStatementVar() {
		nodeType = 63;
	}

	public static TRNodeStatementVar newVariable(String name, int col, Map<String, TRNodeObject> mapVariable) throws Exception {
		String argText = name.trim();
		int start = 0,end = argText.length();
		// Quotes are stripped only from names longer than two characters, each end on its own: 'x'
		// becomes x, while '' is kept as is.
		if(argText.length() > 2) {
			if(argText.charAt(0) == '\'') {
				start = 1;
			}
			if(argText.charAt(argText.length() - 1) == '\'') {
				end = argText.length() - 1;
			}
		}
		argText = argText.substring(start, end);
		// Adds the @ prefix only when absent, so 'x' and @x both end as @x.
		if(!argText.startsWith("@")) {
			argText = '@' + argText;
		}
		
		TRNodeStatementVar var = new TRNodeStatementVar();
		var.init(col, argText, null, null, mapVariable);
		return var;		
	}
	@Override
	public void init(String exprStr) {
		
	}

	/**
	 * A parse failure here is rethrown as DMTransformerException, as in the return statement.
	 */
	@Override
	public void init(int column, String exprStr, List<DMMetaColumn> inputColumns, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = column;
		this.mapVariable = mapVariable;
		List<String> args = null;
		try {
			args = DMRule.parseRule(exprStr);
		} catch (Exception e) {
			throw new DMTransformerException(e);
		}
		exprValue = new TRExpression();
		exprValue.setNewSyntax(true); 
		exprValue.init(column, args, inputColumns, null, mapVariable);
	
	}

	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord datarow) throws DMTransformerException {
	
		// The stack is unused; the result comes from the sub-expression alone.
		TRNode value = exprValue.doExpress(datarow);
		
		return value;
	}

	@Override
	public String toString() {
        return "statement: var";
    }
}
