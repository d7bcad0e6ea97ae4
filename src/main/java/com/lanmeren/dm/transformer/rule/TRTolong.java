/*
 * Converts a value to a Long and truncates any fraction toward zero. Null and empty string give 0.
 * Strings and other types are parsed through Double.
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
 * Transform rule: tolong(expr1)
 * <p>
 * Return Value: a Long
 *
 */
public class TRTolong implements ITransformRule {
	private TRExpression arg1 = null;
	@SuppressWarnings("unused")
	private int column = 0;

	@Override
	public String getReturnType() {
		return "Long";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "tolong", column+1);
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
		if (obj == null) {
			return new Long(0);
		}
		if (obj instanceof Long) {
			return (Long) obj;
		} else if (obj instanceof Integer) {
			return new Long(((Integer) obj).longValue());
		} else if (obj instanceof Double) {
			// The conversion truncates toward zero, e.g. -2.7 gives -2; NaN gives 0, and values
			// beyond the long range clamp to its bounds.
			return new Long(((Double) obj).longValue());
		} else if (obj instanceof String) {
			if (((String) obj).equals("")) {
				return new Long(0);
			}
			// Parsing as Double accepts text such as "3.9" and "1e3", giving 3 and 1000;
			// non-numeric text throws NumberFormatException, which reaches the caller as is.
			return Double.valueOf(((String) obj)).longValue();
		}
		// Other types fall back to their toString text, parsed the same way.
		return Double.valueOf(obj.toString()).longValue();
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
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
