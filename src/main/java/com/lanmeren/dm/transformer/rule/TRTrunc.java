/*
 * Cuts a numeric value down to a given number of decimal places by flooring, and returns the
 * result as a string. init reads the decimal count and builds the sub-expression. transform then
 * evaluates that expression per record and picks a path by the value's runtime type.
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class TRTrunc implements ITransformRule {

	private String returntype = "Double";
	/**
	 * Decimal places, default 0, parsed as a double.
	 */
	private double deci = 0D;
	private TRExpression expr = null;
	private int column = 0;

	@Override
	public String getReturnType() {
		return this.returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = col;
		if (args.length < 1 || args.length > 2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "trunc", column + 1);
			throw new DMTransformerException(msg);
		}
		if (args.length == 2) {
			try {
				this.deci = Double.parseDouble(args[1].toString());
			} catch (NumberFormatException e) {
				String msg = "Transform rule 'trunc' init exception: the second argument is not Number";
				throw new DMTransformerException(msg);
			}
		}
		this.expr = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			this.expr.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = this.expr.doExpress(record).getValue();
		if (obj == null) {
			return (Double) null;
		}
		// A Long is floored directly in double arithmetic, so 7 with deci 0 yields "7.0".
		if (obj instanceof Long) {
			return Math.floor(((Long) obj).longValue() * Math.pow(10, this.deci)) / Math.pow(10, this.deci) + "";
		}
		if (obj instanceof Double) {
			return trunc(((Double) obj).doubleValue());
		}
		// String values are parsed as doubles; other types such as Integer fall through to the
		// final exception.
		if (obj instanceof String) try {
			Double dou = Double.parseDouble((String) obj);
			return trunc(dou.doubleValue());
		} catch (NumberFormatException e) {
			String msg = "Transform rule 'trunc' runtime exception: the return value of first argument is neither Long or Double";
			throw new DMTransformerException(msg);
		}
		String msg = "Transform rule 'trunc' runtime exception: the return value of first argument is neither Long or Double";
		throw new DMTransformerException(msg);
	}

	/**
	 * Floors toward negative infinity, not toward zero: with deci 2, 3.789 gives "3.78" and -3.789
	 * gives "-3.79".
	 */
	private String trunc(double value) {
		double scale = Math.pow(10, this.deci);
		double scaled = value * scale;
		// BigDecimal.valueOf rejects NaN and infinite values, so those take the plain double path
		// and come back as "NaN", "Infinity" or "-Infinity".
		if (Double.isNaN(scaled) || Double.isInfinite(scaled)) {
			return Math.floor(scaled) / scale + "";
		}
		// BigDecimal.valueOf uses the Double.toString form of the value, so 0.29 with deci 2
		// floors 29.00 to 29 and returns "0.29". In double arithmetic, 0.29 * 100 is
		// 28.999999999999996 and would floor to 28.
		return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(scale))
				.setScale(0, RoundingMode.FLOOR).doubleValue() / scale + "";
	}

	@Override
	public void setSecondPhase(boolean b) {
		this.expr.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (this.expr.isAggregation()) {
			return true;
		}
		return false;
	}

	
	@Override
	public void uninitialize() {
		expr.uninitialize();
	}
}
