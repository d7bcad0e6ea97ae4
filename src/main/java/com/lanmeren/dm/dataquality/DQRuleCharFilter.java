/*
 * Passes every value through unchanged: initialize does nothing and check returns its input as is.
 */
package com.lanmeren.dm.dataquality;

import com.lanmeren.dm.core.DMTransformerException;

public class DQRuleCharFilter extends DQRule {
	
	@Override
	public void initialize() throws DMTransformerException {
		
	}

	@Override
	public String check(String data) throws DMTransformerException {
		return data;
	}

}
