/*
 * Rounds the value of its single argument expression up to a whole number and returns it as a
 * Long. Numeric strings are parsed with DMRule first, and null or empty input gives 0. Anything
 * that is not a number raises a runtime error naming the rule and its 1-based column.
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

public class TRCeil implements ITransformRule
{
	private String rulename = "ceil";
	private String returntype = "Long";
	private TRExpression arg1 = null;
	private int column = 0;
	
	public String getReturnType()
	{
		return this.returntype;
	}
	
	public void init(final int col, final Object[] args, final List<DMMetaColumn> meta,final Map<String, Map<String, String>> lookupPool, final Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		if(args.length != 1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", rulename, this.column+1);
			throw new DMTransformerException(msg);
		}
		else
		{
			arg1 = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[0]);
				arg1.init(this.column, localArgs, meta, lookupPool, mapVariable);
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
		if(obj == null)
		{
			return new Long(0);
		}
		else if(obj instanceof Long)
		{
			// A Long is already whole and is returned as is.
			return obj;
		}
		else if(obj instanceof Double)
		{
			// Math.ceil rounds toward positive infinity, so 2.1 gives 3 and -2.1 gives -2 before
			// the conversion to long.
			return new Double(Math.ceil((Double)obj)).longValue();
		}
		else if (obj instanceof String){
			String v = (String)obj;
			if(v.equals("")){
				return new Long(0);
			}
			// A string must start with a number and parse to a Long or Double; Longs pass through
			// unchanged, and a parse yielding any other type returns null.
			if(DMRule.isStartWithNumber(v)){
				Object vn = DMRule.parseNumber(v);
                if(vn!=null){
                	if (vn instanceof Long) {
						return vn;
					} else if(vn instanceof Double){
						return new Double(Math.ceil((Double)vn)).longValue();
					} else {
						return null;
					}
                }else{
                	String msg = Messages.getString("Error.Transform.RuleRuntime", rulename, this.column+1,"the argument is not number and cannot be parsed");
                	throw new DMTransformerException(msg);
                }
			}else{
				String msg = Messages.getString("Error.Transform.RuleRuntime", rulename, this.column+1,"the argument is not number and cannot be parsed");
				throw new DMTransformerException(msg);
			}
		}
		else
		{
			String msg = Messages.getString("Error.Transform.RuleRuntime", rulename, this.column+1,"the argument is not number and cannot be parsed");
			throw new DMTransformerException(msg);
		}
	}
	
	public void setSecondPhase(boolean b)
	{
		this.arg1.setSecondPhase(b);
	}
	
	public boolean isAggregation()
	{
		// The rule aggregates only when its argument expression does.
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
