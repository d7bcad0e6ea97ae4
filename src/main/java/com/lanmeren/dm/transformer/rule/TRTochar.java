/*
 * Converts a numeric value, given as a Long, a Double or numeric text, to decimal text. It uses
 * plain notation inside the open range -1e16 to 1e16 and scientific notation outside it. Null and
 * empty input give an empty string, and any other input throws.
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

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * Transform rule: tochar(number)
 * <p>
 * Return Value: a String
 * 
 */
public class TRTochar implements ITransformRule {
	private String returntype = "String";
	private TRExpression arg1 = null;
	/**
	 * Scientific pattern for large magnitudes, keeping up to 15 fraction digits in the mantissa.
	 */
	private DecimalFormat df = new DecimalFormat("#.###############E0");
	/**
	 * Plain pattern with many optional fraction digits, so trailing zeros are dropped, e.g. 2.50
	 * formats as "2.5" and 3.0 as "3".
	 */
	private DecimalFormat df2 = new DecimalFormat(
			"#.################################################################");
	@SuppressWarnings("unused")
	private int column = 0;

	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "tochar", column + 1);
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
			return "";
		}

		if (obj instanceof Long) {
			// The Long is converted to Double only to choose the pattern; the Long itself is
			// formatted.
			Double dou = Double.parseDouble(((Long) obj) + "");
			if (dou > -1e+16 && dou < 1e+16)
				return df2.format((Long) obj);
			return df.format((Long) obj);
		} else if (obj instanceof Double) {
			if (((Double) obj) > -1e+16 && ((Double) obj) < 1e+16)
				return df2.format((Double) obj);
			return df.format((Double) obj);
		} else if (obj instanceof String) {
			if (((String) obj).equals("")) {
				return "";
			} else {
				try {
					// Text goes through Double, e.g. "1e17" gets the scientific pattern, while
					// "0012.50" becomes "12.5".
					Double dou = Double.parseDouble((String) obj);
					if (dou > -1e+16 && dou < 1e+16)
						return df2.format(dou);
					return df.format(dou);
				} catch (NumberFormatException e) {
					throw new DMTransformerException("Transform rule 'tochar' init exception: the input is not numeric data");
				}
			}
		}
		// Any other value type is rejected.
		throw new DMTransformerException("Transform rule 'tochar' init exception: the input is not numeric data");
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
