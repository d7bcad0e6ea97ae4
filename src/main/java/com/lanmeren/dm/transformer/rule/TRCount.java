/*
 * Keeps a running count of records per group, where the group key is the value of the record's
 * last column. In the first pass, each record that meets the optional condition raises its group's
 * count, and the new count is returned. After setSecondPhase(true), each record gets its group's
 * final total instead. For example, keys A, A, B give 1, 2, 1 in the first pass and 2, 2, 1 in the
 * second.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNode;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.util.CompactHashSet;
import com.lanmeren.util.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TRCount implements ITransformRule
{
	private String returntype = "Number";
	private TRExpression argCondition = null;
	private String argument = "";
	private int column = 0;
	private boolean bArgIgnore = false;
	private boolean bSecondPhase = false;

	// per-group counters, keyed by the record's last column
	private Set<String> hashSet = new CompactHashSet();
	/**
	 * A key can be in hashSet without an entry here when its first record failed the condition,
	 * which is why lookups treat a missing count as zero.
	 */
	private Map<String, Long> ncountMap = new HashMap<String, Long>();

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		if (args.length > 1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "count", Integer.valueOf(this.column + 1));
			throw new DMTransformerException(msg);
		}
		// With no argument or "*", every record is counted and the condition stays null.
		if ((args.length != 1) || (args[0].equals("*")))
		{
			return;
		}
		this.argument = ((String) args[0]);
		int type = TRNode.getNodeType(this.argument, meta);
		// For these node types the argument is not evaluated and every record is counted.
		if ((type == 6) || (type == 3) || (type == 4) || (type == 2))
		{
			this.bArgIgnore = true;
			return;
		}
		this.argCondition = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			this.argCondition.init(this.column, localArgs, meta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		String hashvalue = null;
		Long nCount = new Long(0L);
		hashvalue = record.getData(record.size() - 1);

		if (hashSet.contains(hashvalue))
		{
			nCount = ncountMap.get(hashvalue);
			if (nCount == null)
				nCount = new Long(0L);
		}
		else
		{
			hashSet.add(hashvalue);
			nCount = new Long(0L);
		}

		// The condition is checked only in the first pass; a record that fails it gets its group's
		// current count without changing it.
		if ((!this.bSecondPhase) && (this.argCondition != null) && (!this.bArgIgnore))
		{
			Object obj2 = this.argCondition.doExpress(record).getValue();
			if (!(obj2 instanceof Boolean))
			{
				// A condition that yields anything but a Boolean, null included, stops the
				// transform.
				String msg = "Transform rule 'count' runtime exception: the return value of condition argument is not boolean." + "\nArgument is '" + this.argument + "'";
				throw new DMTransformerException(msg);
			}
			if (!(Boolean) obj2)
			{
				return nCount;
			}
		}
		if (this.bSecondPhase)
		{
			return getValue(hashvalue);
		}
		nCount = nCount + 1L;
		ncountMap.put(hashvalue, nCount);
		return nCount;
	}

	private Object getValue(String hashvalue)
	{
		Long nCount = ncountMap.get(hashvalue);
		if (nCount == null)
			nCount = new Long(0L);
		return nCount;
	}

	public void setSecondPhase(boolean b)
	{
		this.bSecondPhase = b;
	}

	public boolean isAggregation()
	{
		return true;
	}

	public void uninitialize()
	{
		if (this.argCondition != null)
			this.argCondition.uninitialize();
	}
}
