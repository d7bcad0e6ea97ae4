/*
 * Represents a return statement. At init it tokenizes the argument text with DMRule.parseRule and
 * builds a TRExpression in new-syntax mode over those tokens. At evaluation it runs that
 * expression against the current record and hands back the resulting node. The five-argument init
 * must run before oper, because exprValue stays null until then.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeStatementReturn extends TRNode {

	private String argText = "";
	private TRExpression exprValue = null;
	
	public TRNodeStatementReturn() {
		nodeType = 99;
	}
	@Override
	public void init(String exprStr) {
		
	}

	@Override
	public void init(int column, String exprStr, List<DMMetaColumn> inputColumns, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.argText = exprStr;
		this.column = column;
		this.mapVariable = mapVariable;

		List<String> args = null;
		// A tokenizer failure of any kind is rethrown wrapped in DMTransformerException.
		try {
			args = DMRule.parseRule(exprStr);
		} catch (Exception e) {
			throw new DMTransformerException(e);
		}
		exprValue = new TRExpression();
		exprValue.setNewSyntax(true);
		// The lookup pool is passed as null, so the return expression is built without the lookups
		// given to init.
		exprValue.init(column, args, inputColumns, null, mapVariable);
	
	}

	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord datarow) throws DMTransformerException {
	
		// The stack argument is ignored; only the record feeds the expression.
		TRNode value = exprValue.doExpress(datarow);
		
		return value;
	}

	@Override
	public String toString() {
		return "statement: return " + this.argText;
	}
}
