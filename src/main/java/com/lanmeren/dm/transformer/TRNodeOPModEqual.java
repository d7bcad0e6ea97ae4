package com.lanmeren.dm.transformer;

/**
 * Compound assignment "%=": the variable on the left gets its value modulo the right
 * operand, computed as TRNodeOPMod does, and the result is also returned.
 */
public class TRNodeOPModEqual extends TRNodeOPCompoundAssign {

	public TRNodeOPModEqual() {
		nodeType = 68;
	}

	@Override
	protected TRNode operator() {
		return new TRNodeOPMod();
	}
}
