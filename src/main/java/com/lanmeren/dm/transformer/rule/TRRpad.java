/*
 * Transform rule that right-pads a value's text to a requested length. init takes two or three
 * arguments: the value, the target length and an optional pad string, which defaults to a single
 * space. transform evaluates them for each record and stores the length and pad characters in
 * fields that each call overwrites. It then appends pad characters after the text until the text
 * reaches the length.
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

public class TRRpad implements ITransformRule
{
	private String returntype = "String";
	private char[] carray = null;
	private int paddinglength = 0;
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		column = col;
		if (args.length != 2 && args.length != 3)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument",
					"rpad", column + 1);
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		arg2 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[1]);
			arg2.init(column, localArgs, meta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		if (args.length == 3)
		{
			arg3 = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[2]);
				arg3.init(column, localArgs, meta, lookupPool, mapVariable);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		// The length must evaluate to a Number. Null throws NullPointerException and any other
		// type throws ClassCastException, both outside the catch below.
		paddinglength = ((Number)obj2).intValue();
		if (arg3 != null)
		{
			Object obj3 = arg3.doExpress(record).getValue();
			// A null pad value gives an empty pad array.
			carray = (obj3 == null) ? new char[0] : obj3.toString().toCharArray();
		}
		else
		{
			carray = " ".toCharArray();
		}
		// A null value or a negative length yields null instead of padded text.
		if (obj1 == null)
		{
			return (String)null;
		}
		else if (paddinglength < 0)
		{
			return (String)null;
		}
		else
		{
			try
			{
				StringBuffer sbuf = new StringBuffer();
				String text = obj1.toString();
				sbuf.append(text);
				// Text already at or past the length gives a zero or negative count, so it is
				// returned unchanged and never truncated.
				int padCount = paddinglength - text.length();
				for (int x = 0; x < padCount; x++)
				{
					// Pad characters are cycled from the start: "ab" with length 7 and pad "xyz"
					// gives padCount 5 and "abxyzxy". An empty pad array makes x % 0 throw
					// ArithmeticException, which the catch turns into a null result, but only when
					// padding is needed.
					if (carray.length == 1)
					{
						sbuf.append(carray[0]);
					}
					else
					{
						sbuf.append(carray[x % carray.length]);
					}
				}
				return sbuf.toString();
			}
			catch (Exception e)
			{
				return (String)null;
			}
		}
	}

	public void setSecondPhase(boolean secondPhase)
	{
		arg1.setSecondPhase(secondPhase);
		arg2.setSecondPhase(secondPhase);
		if (arg3 != null)
		{
			arg3.setSecondPhase(secondPhase);
		}
	}

	public boolean isAggregation()
	{
		if (arg1.isAggregation())
		{
			return true;
		}
		if (arg2.isAggregation())
		{
			return true;
		}
		if (arg3 != null && arg3.isAggregation())
		{
			return true;
		}
		return false;
	}

	@Override
	public void uninitialize()
	{
		if (arg1 != null)
		{
			arg1.uninitialize();
		}
		if (arg2 != null)
		{
			arg2.uninitialize();
		}
		if (arg3 != null)
		{
			arg3.uninitialize();
		}
	}
}
