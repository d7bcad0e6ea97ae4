/*
 * Formats an expression's value as a decimal string with a fixed number of decimals. init checks
 * for exactly two arguments, builds one DecimalFormat from the scale, then compiles the first
 * argument as an expression. transform evaluates that expression for each record and formats Long
 * and Double values directly, parsing strings first. Phase changes, aggregation status and cleanup
 * are passed through to the expression.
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
 * Transform rule: todecimal(expr1, scale)
 * <p>
 * Return Value: a String
 * 
 */
public class TRTodecimal implements ITransformRule {
	private String returntype = "String";
	private TRExpression arg1 = null;
	/**
	 * Built once in init and reused for every record. The leading "0" keeps a zero before the
	 * point, e.g. 0.5 at scale 2 gives "0.50". DecimalFormat rounds half-even, so 0.125 at scale 2
	 * gives "0.12".
	 */
	private DecimalFormat df = null;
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
		if (args.length != 2) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "todecimal",
					column + 1);
			throw new DMTransformerException(msg);
		}
		// A scale that is not an integer, such as "2.5", fails parseInt and is reported as an init
		// exception instead of a NumberFormatException.
		try {
			String fmat = "";
			// Builds "0" followed by the given number of zero decimals, e.g. scale 2 gives "0.00";
			// scale 0 or less gives "0" with no decimals.
			for (int x = 0; x < Integer.parseInt(args[1].toString()); x++) {
				if(x==0)
					fmat = ".0";
				else
					fmat += "0";
			}
			df = new DecimalFormat("0"+fmat);
		} catch (Exception e) {
			throw new DMTransformerException(
					"Transform rule 'todecimal' init exception: the scale is not correct");
		}
		// The expression is compiled only after the scale is accepted, so a bad scale fails before
		// any rule parsing.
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
		// Null and empty input format as zero, e.g. "0.00" for scale 2.
		if (obj == null) {
			Double dou = new Double(0);
			return df.format(dou);
		}
		if (obj instanceof Long) {
			return df.format((Long) obj);
		} else if (obj instanceof Double) {
			return df.format((Double) obj);
		} else if (obj instanceof String) {
			if (((String) obj).equals("")) {
				Double dou = new Double(0);
				return df.format(dou);
			}
			try {
				// Non-empty strings must parse as a double, otherwise a runtime exception is
				// thrown.
				Double dou = Double.parseDouble((String) obj);
				return df.format(dou);
			} catch (NumberFormatException e) {
				String msg = "Transform rule 'todecimal' runtime exception: the return value of first argument is neither Long or Double";
				throw new DMTransformerException(msg);
			}
		}
		// Values of any other type, such as Boolean or Date, end here.
		String msg = "Transform rule 'todecimal' runtime exception: the return value of first argument is neither Long or Double";
		throw new DMTransformerException(msg);
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		// Aggregation is decided by the wrapped expression alone.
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
