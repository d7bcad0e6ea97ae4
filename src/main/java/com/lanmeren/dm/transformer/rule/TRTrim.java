/*
 * Returns the text of the argument's value with leading and trailing whitespace removed, and
 * passes null through. Phase, aggregation and cleanup calls go straight to the single argument
 * expression.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

/**
 * Transform rule: trim(expr1)
 * <p>
 * Return Value: a String
 * 
 */
public class TRTrim implements ITransformRule {
	private TRExpression arg1 = null;
	@SuppressWarnings("unused")
	private int column = 0;

	@Override
	public String getReturnType() {
		return "String";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "trim", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = arg1.doExpress(record).getValue();
		// Non-string values are trimmed as their toString text, e.g. a Long 42 gives "42"; trim
		// removes every leading and trailing character up to U+0020, tabs and line breaks
		// included.
		if (obj != null)
			return obj.toString().trim();
		else
			return (String) null;
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		// Trim keeps no state of its own, so whether it aggregates depends only on its argument.
		if (arg1.isAggregation())
			return true;
		else
			return false;
	}

	@Override
	public void uninitialize() {
		arg1.uninitialize();
	}
}
