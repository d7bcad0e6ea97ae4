/*
 * Base for transform rules: init turns each string argument into a tokenized, initialized
 * TRExpression kept in argument order, and the other methods pass aggregation checks, second-phase
 * switching and a one-time uninitialize on to those expressions.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract public class AbstractTransformRule implements ITransformRule {
	protected List<TRExpression> expressions = new ArrayList<TRExpression>();
	protected int column = 0;
	/**
	 * -1 accepts any argument count; a subclass that sets a count makes init reject any other.
	 */
	protected int requiredArgs = -1;
	/**
	 * Guards uninitialize so the expressions are released only once.
	 */
	protected boolean inited = true;

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (requiredArgs != -1) {
			if (args.length != requiredArgs) {
				String msg = Messages.getString("Error.Transform.RuleInitialArgument",
						this.getClass().getSimpleName().substring(2), column + 1);
				throw new DMTransformerException(msg);
			}
		}
		for (int i = 0; i < args.length; i++) {
			TRExpression expression = new TRExpression();
			try {
				List<String> localArgs = DMRule.parseRule((String) args[i]);
				expression.init(column, localArgs, meta, lookupPool, mapVariable);
				expressions.add(expression);
			} catch (Exception e) {
				// Any parse or init failure, including a non-String argument, is rethrown as
				// DMTransformerException carrying only the original message.
				throw new DMTransformerException(e.getMessage());
			}
		}
	}

	public boolean isAggregation() {
		for (TRExpression subRule : expressions) {
			if (subRule.isAggregation()) {
				return true;
			}
		}
		return false;
	}

	public void setSecondPhase(boolean phase) {
		for (TRExpression subRule : expressions) {
			subRule.setSecondPhase(phase);
		}
	}

	public void uninitialize() {
		if (inited) {
			for (TRExpression subRule : expressions) {
				subRule.uninitialize();
			}
			inited = false;
		}
	}
}
