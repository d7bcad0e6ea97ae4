/*
 * Represents a string constant. init strips quotes from the rule text through DMRule.removeQuote.
 * Each evaluation returns a new TRNodeString with the same value, so callers of oper never receive
 * this instance itself.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class TRNodeString extends TRNode {

	private String value = null;

	public TRNodeString() {
		nodeType = 2;
	}

    /**
     * Unlike the no-argument constructor, this one does not set nodeType to 2.
     */
    public TRNodeString(String value) {
        this.value = value;
    }

	@Override
	public void init(String exprStr) throws DMTransformerException {
		
		// trailing spaces of a constant string are kept
		value = DMRule.removeQuote(exprStr);
	}

	@Override
	public void init(int column, String exprStr, List<DMMetaColumn> inputColumns, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
	}
	
	@Override
	public TRNode oper(Deque<Object> stack, IDMRecord datarow) throws DMTransformerException {
		return new TRNodeString(value);
	}

	@Override
	public Object getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
	
	@Override
	public Long parseToLong() {
		// Throws NumberFormatException when the text is not a whole number; TRNodeVariable catches
		// that to fall back to parseToDouble.
		return Long.parseLong(value);
	}

	@Override
	public Double parseToDouble(){
		return Double.parseDouble(value);
	}
}
