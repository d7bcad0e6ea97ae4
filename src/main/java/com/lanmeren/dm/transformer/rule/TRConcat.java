/*
 * Concatenates the string forms of two or more argument expressions, each parsed with
 * DMRule.parseRule and initialized in init. The rule counts as aggregating when any argument does.
 * setSecondPhase passes the phase flag down to every argument so that their aggregate state
 * follows the same two-pass cycle.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRConcat implements ITransformRule
{
	private String returntype = "String";
	private List<TRExpression> contentList = new ArrayList<TRExpression>();
	private int column = 0;
	protected boolean bSecondPhase = false;

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;

		// Fewer than two arguments is an initialization error; the message reports the column
		// 1-based.
		if (args.length < 2)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "concat", Integer.valueOf(this.column + 1));
			throw new DMTransformerException(msg);
		}
		int i = 0;
		while (i < args.length)
		{
			TRExpression arg1 = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String) args[i]);
				arg1.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
				contentList.add(arg1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any parse or init failure, including a non-String argument failing the cast, is
				// rethrown with only its message.
				throw new DMTransformerException(e.getMessage());
			}
			i++;
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		StringBuffer sb = new StringBuffer();
		if (isAggregation())
		{
			// In the first pass the arguments are still evaluated so that aggregating ones update
			// their running state, but the joined text is discarded and the column's current value
			// is returned.
			if (!bSecondPhase)
			{ // first phase: evaluate the arguments but return the record's current column value
				Object obj = null;
				for (TRExpression arg : contentList)
				{
					obj = arg.doExpress(record).getValue();
					sb.append(obj.toString());
				}
				return record.getDataObject(this.column).toString();
			}

			// In the second pass the text is built just as in the non-aggregating case.
			Object obj = null;
			for (TRExpression arg : contentList)
			{
				obj = arg.doExpress(record).getValue();
				sb.append(obj.toString());
			}
		}
		else
		{
			Object obj = null;
			for (TRExpression arg : contentList)
			{
				obj = arg.doExpress(record).getValue();
				sb.append(obj.toString());
			}
		}
		return sb.toString();
	}

	public void setSecondPhase(boolean b)
	{
		this.bSecondPhase = b;
		for (int i = 0; i < contentList.size(); i++)
		{
			contentList.get(i).setSecondPhase(b);
		}
	}

	public boolean isAggregation()
	{
		for (int i = 0; i < contentList.size(); i++)
		{
			if (contentList.get(i).isAggregation())
			{
				return true;
			}
		}
		return false;
	}

	public void uninitialize()
	{
		for (int i = 0; i < contentList.size(); i++)
		{
			contentList.get(i).uninitialize();
		}
	}
}
