/*
 * Computes the remainder of two expressions for each record. Operands are unwrapped from
 * TRNodeNumberLong, and a null operand yields Long 0. If either operand is a Double, the floating
 * remainder is rounded through float; otherwise the long remainder is taken and a zero divisor is
 * rejected. Phase switching and aggregation status are passed on to both operands.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeNumberLong;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRMod implements ITransformRule {
	private String returntype = "Long";
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private int column = 0;
	
	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		column = col;
		// Exactly two arguments are required: the dividend, then the divisor.
		if(args.length!=2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "mod", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		}catch(Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		arg2 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[1]);
			arg2.init(column, localArgs, meta, lookupPool, mapVariable);
		}catch(Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException  {
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		// Node wrappers are replaced by their numeric value before the type checks below.
		if(obj1 instanceof TRNodeNumberLong) {
			obj1 = ((TRNodeNumberLong)obj1).getValue();
		}
		if(obj2 instanceof TRNodeNumberLong) {
			obj2 = ((TRNodeNumberLong)obj2).getValue();
		}
		// A missing operand yields 0 rather than an error.
		if(obj1==null||obj2==null) {
			return new Long(0);
		}else if(obj1 instanceof Double||obj2 instanceof Double) {
			double d1=0,d2=0;
			// In the floating branch, string operands are parsed as doubles and Long operands are
			// widened.
			if(obj1 instanceof String) {
				d1 = Double.parseDouble(obj1.toString());
			}else if(obj1 instanceof Long) {
				d1 = (Long)obj1;
			}else {
				d1 = ((Double)obj1).doubleValue();
			}
			if(obj2 instanceof String) {
				d2 = Double.parseDouble(obj2.toString());
			}else if(obj2 instanceof Long) {
				d2 = (Long)obj2;
			}else {
				d2 = ((Double)obj2).doubleValue();
			}
			// The result is narrowed to float and read back from its text, so 10.1 % 3 =
			// 1.0999999999999996 becomes 1.1; a zero divisor gives NaN here instead of an
			// exception.
			float f = (float) (d1 % d2);
			return Double.parseDouble(String.valueOf(f));
		}else {
			// An operand that is neither String nor Long stays 0, so such a divisor fails the zero
			// check below.
			long v1 = 0, v2 = 0;
			if(obj1 instanceof String) {
				// Non-integer text makes Long.parseLong throw a NumberFormatException, which is
				// not caught here.
				v1 = Long.parseLong(obj1.toString());
			}else if(obj1 instanceof Long) {
				v1 = (Long)obj1;
			}
			if(obj2 instanceof String) {
				v2 = Long.parseLong(obj2.toString());
			}else if(obj2 instanceof Long) {
				v2 = (Long)obj2;
			}
			// Checked explicitly because long % 0 would throw ArithmeticException; the sign
			// follows the dividend, e.g. -7 % 3 = -1.
			if(v2==0) {
				throw new DMTransformerException("Transform rule 'mod' exception: divided by zero");
			}
			try {
				Long value = v1 % v2;
				return value;
			}catch(Exception e) {
				return (Long)null;
			}
		}
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		// The rule is an aggregation if either operand is one.
		if(arg1.isAggregation()) {
			return true;
		}else if(arg2.isAggregation()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
	}

}
