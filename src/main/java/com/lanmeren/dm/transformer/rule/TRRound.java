/*
 * Transform rule that rounds a numeric value to a power of ten and returns it as a Double. init
 * accepts one or two arguments: the value expression and an optional digit expression. transform
 * evaluates both for each record and hands them to the static round helper. A null value gives 0.0
 * rather than null.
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

public class TRRound implements ITransformRule
{
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private int column = 0;

	public String getReturnType()
	{
		return "Double";
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		column = col;
		if (args.length < 1 || args.length > 2)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument",
					"round", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
			if (args.length == 2)
			{
				List<String> localArgs2 = DMRule.parseRule((String)args[1]);
				arg2 = new TRExpression();
				arg2.init(column, localArgs2, meta, lookupPool, mapVariable);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		Object obj = arg1.doExpress(record).getValue();
		int digit = 0;
		// The digit is used directly when it is an Integer and is otherwise parsed from its text.
		// A Long 2 works, but a Double 2.0 ("2.0") makes Integer.valueOf throw
		// NumberFormatException. A null digit means 0.
		if (arg2 != null)
		{
			Object d = arg2.doExpress(record).getValue();
			if(d == null)
			{
				digit=0;
			} 
			else if(d instanceof Integer)
			{
				digit = ((Integer)d).intValue();
			}
			else
			{
				digit = Integer.valueOf(d.toString());
			}

		}
		if (obj == null)
		{
			return new Double(0);
		}
		Double value = null;
		if(obj instanceof Number)
		{
			value = ((Number)obj).doubleValue();
		}
		else
		{
			// Non-Number values are parsed from their text, so a String such as "3.7" is accepted
			// and unparsable text throws NumberFormatException.
			value = Double.valueOf(obj.toString());
		}
		return round(value, digit);
	}

	/**
	 * Round a double value to the nearest multiple of 10 to the power of digit.
	 * @param d double value
	 * @param digit power of ten to round to; negative values keep decimals
	 * @return rounded value as a Double
	 */
	public static Object round(double d, int digit)
	{
		// Scales by 10^-digit, rounds half up with Math.round, then scales back. With d = 1234.567
		// and digit = -2, scaling gives 123456.7, rounding gives 123457, and dividing by 100 gives
		// 1234.57. With digit = 2, scaling gives 12.34567, rounding gives 12, and dividing by 0.01
		// gives 1200.0.
		Double r = Math.round(d * Math.pow(10, -digit)) / Math.pow(10, -digit);
		// For digit 0 or more the quotient is truncated to a whole number through longValue, so
		// the result has no fraction. Negative digits keep the quotient as computed.
		return digit >= 0 ? ((double)r.longValue()) : r.doubleValue();
	}

	public void setSecondPhase(boolean secondPhase)
	{
		arg1.setSecondPhase(secondPhase);
		if (arg2 != null)
		{
			arg2.setSecondPhase(secondPhase);
		}
	}

	public boolean isAggregation()
	{
		if (arg1.isAggregation() || (arg2 != null && arg2.isAggregation()))
		{
			return true;
		}
		return false;
	}

	@Override
	public void uninitialize()
	{
		arg1.uninitialize();
		if (arg2 != null)
		{
			arg2.uninitialize();
		}
	}
}
