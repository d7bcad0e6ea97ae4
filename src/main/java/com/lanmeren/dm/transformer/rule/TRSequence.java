/*
 * Ignores the record and returns consecutive Long values, one for each transform call. The
 * sequence starts at 1 with no argument; otherwise it starts at the value of a single expression
 * evaluated once in init.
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

public class TRSequence implements ITransformRule {
	private long seqid=1l;
	private TRExpression arg1 = null;
	private int column=0;

	@Override
	public String getReturnType() {
		return "Long";
	}

	@Override
	public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String, Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column=col;
		if(args.length > 1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "sequence", column+1);
			throw new DMTransformerException(msg);
		}
		// With no argument arg1 stays null, so the later methods check it before use.
		if(args.length == 0)
		{
			seqid = 1l;
			return;
		}

		arg1 = new TRExpression();
		
		try
		{
			List<String> localArgs=DMRule.parseRule((String)args[0]); 
			arg1.init(column, localArgs, meta, lookupPool,mapVariable);
		} catch (Exception e)
		{
		    e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		// The expression is evaluated with a null record, so the start must come from a constant
		// expression rather than column data. A Long, an Integer, or a String holding a whole
		// number is accepted; for example "100" gives 100, 101, 102.
		Object obj = arg1.doExpress(null).getValue();
		if (obj instanceof Long || obj instanceof Integer ||obj instanceof String)
		{
			try
			{
    			if(obj instanceof Long)
    			{
    				this.seqid=(Long)obj;
    			}else  if(obj instanceof Integer)
    			{
    				this.seqid=(Integer)obj;
    			}else
    			{
    				this.seqid=Long.valueOf(obj.toString());
    			}
				
			}catch(NumberFormatException e)
			{
				throw new DMTransformerException(
						"Transform rule 'sequence' init exception: wrong format of starting number '"
								+ obj.toString() + "'");
			}
		}else
		{
			throw new DMTransformerException(
							"Transform rule 'sequence' init exception: argument type is not Long, Integer or String");
		}
	}
	
	

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		// Post-increment returns the current value and then advances the counter, so each call
		// returns one more than the previous call.
		return new Long(seqid++);
	}
	
	
	
	@Override
	public void setSecondPhase(boolean b)
	{
		if(arg1!=null) arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation()
	{
		if(arg1!=null&&arg1.isAggregation()) return true;
		return false;
	}

	@Override
	public void uninitialize()
	{
		if(arg1!=null) arg1.uninitialize();
	}
}
