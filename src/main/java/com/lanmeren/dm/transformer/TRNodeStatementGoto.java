package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * The "goto" statement; it carries the name of the label to jump to. Evaluating it returns the
 * node itself, so TRExpressionBlockCode.doExpress reads the name through getLabelname and skips
 * forward to the label ":name".
 */
public class TRNodeStatementGoto extends TRNode {

	private String labelname = "";
	
	public TRNodeStatementGoto () {
		
		nodeType = 61;
		
	}
	
	@Override
	public void init(String exprStr) {
		this.labelname = exprStr;
	}

	@Override
	public void init(int column, String exprStr, List<DMMetaColumn> inputColumns, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable )
			throws DMTransformerException {
		
		this.column = column;
		this.labelname = exprStr;
		this.mapVariable = mapVariable;
	}

	/**
	 * Evaluation has no side effect and leaves the stack untouched.
	 */
	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord datarow) throws DMTransformerException {
		return this;
	}
	
	public String getLabelname() {
		return labelname;
	}
	
	public String toString() {
		return "Goto";
	}

}
