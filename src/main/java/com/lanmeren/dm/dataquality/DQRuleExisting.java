/*
 * Accepts a value only when it is a key of the lookup map and throws otherwise; the mapped value
 * is ignored and the input is returned unchanged.
 */
package com.lanmeren.dm.dataquality;

import com.lanmeren.dm.core.DMTransformerException;

public class DQRuleExisting extends DQRule {

	@Override
	public void initialize() throws DMTransformerException {
		
	}

	@Override
	public String check(String data) throws DMTransformerException {
		if (!lookup.containsKey(data)) {
			String msg = "Data '" + data + "' at column index[" + columnIndex + "] is not existing in lookup list.";
			throw new DMTransformerException(msg);			
		}
		return data;
	}
}
