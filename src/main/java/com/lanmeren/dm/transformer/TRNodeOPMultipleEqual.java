package com.lanmeren.dm.transformer;

/**
 * Compound assignment "*=": the variable on the left gets its value times the right
 * operand, computed as TRNodeOPMultiple does, and the result is also returned.
 */
public class TRNodeOPMultipleEqual extends TRNodeOPCompoundAssign {

	public TRNodeOPMultipleEqual() {
		nodeType = 66;
	}

	@Override
	protected TRNode operator() {
		return new TRNodeOPMultiple();
	}
}
