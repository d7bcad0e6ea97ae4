package com.lanmeren.dm.transformer;

/**
 * Compound assignment "+=": the variable on the left gets its value plus the right
 * operand, computed as TRNodeOPAdd does, and the result is also returned.
 */
public class TRNodeOPPlusEqual extends TRNodeOPCompoundAssign {

	public TRNodeOPPlusEqual() {
		nodeType = 64;
	}

	@Override
	protected TRNode operator() {
		return new TRNodeOPAdd();
	}
}
