/*
 * Represents a label in a rule's statement list. It stores the label text given to either init
 * method, and when evaluated it returns itself unchanged without touching the stack or the record.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeStatementLabel extends TRNode {

	private String labelname = "";
	
	public TRNodeStatementLabel () {
		
		nodeType = 60;
		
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

	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord datarow) throws DMTransformerException {
		// Nothing is pushed or popped; the label node itself is the result.
		return this;
	}
	
	public String getLabelname() {
		return labelname;
	}
	
	public String toString() {
		return "Label";
	}

}
