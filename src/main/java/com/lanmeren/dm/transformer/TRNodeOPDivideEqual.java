package com.lanmeren.dm.transformer;

/**
 * Compound assignment "/=": the variable on the left gets its value divided by the right
 * operand, computed as TRNodeOPDivide does, and the result is also returned.
 */
public class TRNodeOPDivideEqual extends TRNodeOPCompoundAssign {

	public TRNodeOPDivideEqual() {
		nodeType = 67;
	}

	@Override
	protected TRNode operator() {
		return new TRNodeOPDivide();
	}
}
