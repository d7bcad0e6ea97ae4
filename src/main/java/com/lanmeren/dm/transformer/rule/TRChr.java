/*
 * Turns a numeric character code from its single argument expression into a one-character string.
 * Long and Integer values are cast to char, and numeric strings are parsed as int first. Null, the
 * text "null" in any case, unparsable strings and other types all give an empty string.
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

public class TRChr implements ITransformRule
{
	private String returntype = "String";
	private TRExpression arg1 = null;
	private int column = 0;
	
	public String getReturnType()
	{
		return this.returntype;
	}
	
	public void init(final int col, final Object[] args, final List<DMMetaColumn> inmeta, final Map<String, Map<String, String>> lookupPool, final Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		if(args.length != 1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "chr", this.column+1);
			throw new DMTransformerException(msg);
		}
		else
		{
			arg1 = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[0]);
				arg1.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}

	public Object transform(final IDMRecord record) throws DMTransformerException
	{
		Object obj = arg1.doExpress(record).getValue();
		try
		{
			// The check ignores case, so "NULL" and "Null" are treated like null.
			if (obj == null || obj.toString().toLowerCase().equalsIgnoreCase("null"))
			{
				return "";
			}
			else
			{
				if (obj instanceof Long)
				{
					// The cast keeps only the low 16 bits of the int, so 65 gives "A" and 65601
					// also gives "A".
					Character ch = new Character((char) ((Long) obj).intValue());
					return ch.toString();
				}
				else if (obj instanceof Integer)
				{
					Character ch = new Character((char) ((Integer) obj).intValue());
					return ch.toString();
				}
				else if (obj instanceof String)
				{
					// parse the character code from the string
					return "" + ((char) Integer.parseInt(obj.toString()));
				}
				else
				{
					// Other types, such as a Double, are not converted.
					return "";
				}
			}
		}
		catch (NumberFormatException e)
		{
			// Integer.parseInt throws for strings like "6.5" or "abc", and the result is an empty
			// string rather than an error.
			return "";
		}
	}

	public void setSecondPhase(boolean b)
	{
		this.arg1.setSecondPhase(b);
	}
	
	public boolean isAggregation()
	{
		if(arg1.isAggregation())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void uninitialize()
	{
		this.arg1.uninitialize();
	}
}
