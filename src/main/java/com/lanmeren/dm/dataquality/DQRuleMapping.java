/*
 * Replaces a value with its lookup entry. A value with no entry, or one mapped to null, is
 * rejected when requireInLookup is set and passed through unchanged otherwise.
 */
package com.lanmeren.dm.dataquality;

import com.lanmeren.dm.core.DMTransformerException;

public class DQRuleMapping extends DQRule {

	@Override
	public void initialize() throws DMTransformerException {

	}

	@Override
	public String check(String data) throws DMTransformerException {
		String s = lookup.get(data);
		if (s == null) {
			if (requireInLookup) {
				String msg = "Mapping data not found. Value '" + data + "' at column index[" + columnIndex + "] could not find the mapping value.";
				throw new DMTransformerException(msg);
			}
			else {
				s = data;
			}
		}
		return s;
	}

}
