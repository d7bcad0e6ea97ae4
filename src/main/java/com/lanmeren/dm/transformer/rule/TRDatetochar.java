/*
 * Formats a date value as text, using a pattern given by the second argument and, optionally, a
 * different output pattern given by the third. The patterns are evaluated once in init with no
 * record. transform formats Date values directly and parses String values with the strict input
 * pattern first. Phase switching, the aggregation check and cleanup are passed to every argument
 * present.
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

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TRDatetochar implements ITransformRule
{
	private String returntype = "String";
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	/**
	 * init replaces this with the pattern from the second argument, so this default applies only
	 * before init.
	 */
	private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private SimpleDateFormat outputDateFormat = null;
	private int column = 0;

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		if (args.length < 2 || args.length > 3)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "datetochr", Integer.valueOf(this.column + 1));
			throw new DMTransformerException(msg);
		}
		this.arg1 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			this.arg1.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		this.arg2 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String) args[1]);
			this.arg2.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
			Object obj = this.arg2.doExpress(null).getValue();
			String fmt = obj.toString();
			// Non-lenient parsing rejects out-of-range fields instead of rolling them over; with
			// pattern "HH:mm" the text "25:00" fails rather than becoming the next day's 01:00.
			this.inputDateFormat = new SimpleDateFormat(fmt);
			this.inputDateFormat.setLenient(false);
			// With only two arguments, the same pattern is used for reading and for writing, so
			// strings come back in the pattern they arrived in.
			if (args.length == 2)
			{
				this.outputDateFormat = new SimpleDateFormat(fmt);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		if (args.length == 3)
		{
			this.arg3 = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String) args[2]);
				this.arg3.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
			// These lines sit outside the try, so an invalid output pattern propagates as
			// SimpleDateFormat's IllegalArgumentException rather than a DMTransformerException.
			Object obj = this.arg3.doExpress(null).getValue();
			String fmt = obj.toString();
			this.outputDateFormat = new SimpleDateFormat(fmt);
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		Object obj = this.arg1.doExpress(record).getValue();
		// A Date is formatted without going through the input pattern.
		if ((obj instanceof Date))
		{
			return this.outputDateFormat.format(obj);
		}
		if ((obj instanceof String))
		{
			try
			{
				// Strings that do not parse with the input pattern, wholly and without rolling over,
				// are reported as not being a Date.
				ParsePosition pos = new ParsePosition(0);
				Date d = this.inputDateFormat.parse((String) obj, pos);
				// parse stops at the first unusable character instead of failing, so this position
				// check is what rejects trailing text: with "HH:mm", "12:30x" stops at index 5 of
				// 6.
				if (d == null || pos.getIndex() != ((String) obj).length())
					throw new IllegalArgumentException((String) obj);
				return this.outputDateFormat.format(d);
			}
			catch (Exception e)
			{
				String msg = "Transform rule 'datetochar' runtime exception: the return value of first argument is not Date";
				throw new DMTransformerException(msg);
			}
		}
		// Any other type, including null, is rejected.
		String msg = "Transform rule 'datetochar' runtime exception: the return value of first argument is not Date";
		throw new DMTransformerException(msg);
	}

	public void setSecondPhase(boolean b)
	{
		this.arg1.setSecondPhase(b);
		this.arg2.setSecondPhase(b);
		if (this.arg3 != null)
			this.arg3.setSecondPhase(b);
	}

	public boolean isAggregation()
	{
		if (this.arg1.isAggregation())
		{
			return true;
		}
		if (this.arg2.isAggregation())
		{
			return true;
		}
		if ((this.arg3 != null) && (this.arg3.isAggregation()))
		{
			return true;
		}
		return false;
	}

	public void uninitialize()
	{
		this.arg1.uninitialize();
		this.arg2.uninitialize();
		if (this.arg3 != null)
			this.arg3.uninitialize();
	}
}
