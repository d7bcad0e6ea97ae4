/*
 * Passes the value of its single argument expression through unchanged, whatever its type, even
 * though getReturnType reports "String". Phase changes, the aggregation check and cleanup are all
 * handed to that one expression.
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

public class TRCopy implements ITransformRule
{
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType()
	{
		return "String";
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		// Exactly one argument is required; zero or several raise an error naming the column
		// 1-based.
		if (args.length != 1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "copy", Integer.valueOf(this.column + 1));
			throw new DMTransformerException(msg);
		}
		this.arg1 = new TRExpression();
		try
		{
			// The argument text is split into tokens by DMRule.parseRule before the expression is
			// initialized, and any failure is rethrown with its message.
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			this.arg1.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		// No conversion is done, so a null or numeric value is returned as is.
		Object obj = this.arg1.doExpress(record).getValue();
		return obj;
	}

	public void setSecondPhase(boolean b)
	{
		this.arg1.setSecondPhase(b);
	}

	public boolean isAggregation()
	{
		if (this.arg1.isAggregation())
		{
			return true;
		}
		return false;
	}

	public void uninitialize()
	{
		this.arg1.uninitialize();
	}
}
