/*
 * Assigns values to named variables. init pairs each variable name with a parsed expression, and
 * transform evaluates those expressions in argument order, storing each result in its variable.
 * transform then returns Boolean.TRUE, so the rule's effect lies in the variable updates.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRNodeVariable;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRVar implements ITransformRule {
	/**
	 * Parallel to exps: vars[k] receives the value of exps[k].
	 */
	private TRNodeVariable[] vars;
	private TRExpression[] exps;
	/**
	 * Guards uninitialize so it runs only once; a second call does nothing.
	 */
	private boolean inited = true;

	@Override
	public String getReturnType() {
		return "Boolean";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		// Arguments come as name/expression pairs, so counts of 0, 1 or 3 are rejected while 2 or
		// 4 pass.
		if ((args.length < 2) || (args.length % 2 != 0)) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", getClass().getSimpleName().substring(2), col + 1);
			throw new DMTransformerException(msg);
		}
		vars = new TRNodeVariable[args.length / 2];
		exps = new TRExpression[vars.length];
		for (int i = 0; i < args.length;) {
			try {
				// The pair index is i / 2; with four arguments, args 0 and 1 fill slot 0 and args
				// 2 and 3 fill slot 1.
				vars[i / 2] = TRNodeVariable.newVariable((String) args[i], col, mapVariable);
				TRExpression exp = new TRExpression();
				List<String> expArgs = DMRule.parseRule((String) args[i + 1]);
				exp.init(col, expArgs, meta, lookupPool, mapVariable);
				exps[i / 2] = exp;
				i += 2;
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		for (int i = 0; i < vars.length; i++) {
			TRNodeVariable var = vars[i];
			TRExpression exp = exps[i];
			Object varValue = exp.doExpress(record).getValue();
			// Each variable is set before the next expression is evaluated.
			var.setValue(varValue);
		}
		return Boolean.TRUE;
	}

	@Override
	public boolean isAggregation() {
		for (TRExpression subRule : exps) {
			if (subRule.isAggregation()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setSecondPhase(boolean b) {
		for (TRExpression subRule : exps) {
			subRule.setSecondPhase(b);
		}
	}

	@Override
	public void uninitialize() {
		if (inited) {
			for (TRExpression subRule : exps) {
				subRule.uninitialize();
			}
			inited = false;
		}
	}
}
