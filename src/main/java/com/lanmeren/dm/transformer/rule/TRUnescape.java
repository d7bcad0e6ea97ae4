/*
 * Unescapes the string value of its single sub-expression with UnescapeString for each record.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.util.UnescapeString;

public class TRUnescape extends AbstractTransformRule implements ITransformRule {
	private String returntype = "String";

	public TRUnescape() {
		requiredArgs =1;
	}
	
	@Override
	public String getReturnType() {
		return this.returntype;
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		// A non-String value fails this cast with a ClassCastException, which is outside the try
		// and so is not wrapped.
		String text = (String) expressions.get(0).doExpress(record).getValue();
		String ret = null;
		try {
			ret = UnescapeString.unescapeString(text);
		} catch (Exception e) {
			// Any unescaping failure is wrapped with its cause kept.
			throw new DMTransformerException("Error Unescape String", e);
		} 
		return ret;
	}	
	
	
}
