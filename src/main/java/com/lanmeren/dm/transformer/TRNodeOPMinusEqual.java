package com.lanmeren.dm.transformer;

/**
 * Compound assignment "-=": the variable on the left gets its value minus the right
 * operand, computed as TRNodeOPMinus does, and the result is also returned.
 */
public class TRNodeOPMinusEqual extends TRNodeOPCompoundAssign {

	public TRNodeOPMinusEqual() {
		nodeType = 65;
	}

	@Override
	protected TRNode operator() {
		return new TRNodeOPMinus();
	}
}
