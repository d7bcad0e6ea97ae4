package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * The "break" statement. Evaluating it returns the node itself; TRExpressionBlockCode.doExpress
 * sees it and stops the block, setting bBreak for the enclosing loop.
 */
public class TRNodeStatementBreak extends TRNode {

	public TRNodeStatementBreak() {
		
		nodeType = 59;
		
	}
	
	@Override
	public void init(String exprStr) {
	}

	@Override
	public void init(int column, String exprStr, List<DMMetaColumn> inputColumns, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable )
			throws DMTransformerException {
		
		this.column = column;
		this.mapVariable = mapVariable;
	}

	/**
	 * Evaluation has no side effect and leaves the stack untouched.
	 */
	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord datarow) throws DMTransformerException {
		return this;
	}
	
	public String toString() {
		return "Break";
	}

}
