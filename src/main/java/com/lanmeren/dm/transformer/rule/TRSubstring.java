/*
 * Cuts a substring out of a value by a 1-based start and an optional length. init turns two or
 * three argument strings into TRExpression objects through DMRule.parseRule. transform evaluates
 * them for each record and checks that start and length are positive. It returns the piece, or
 * null when the piece would run past the end of the text, or "" when the value itself is null.
 * start_idx and len are fields reassigned during the call, and the remaining methods forward to
 * whichever argument expressions exist.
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

public class TRSubstring implements ITransformRule 
{
	/**
	 * len is reassigned on each call with a non-null value, except when a given length does not
	 * parse; then the previous value stays and is checked below, and the initial -1 fails that
	 * check.
	 */
	private int start_idx=0,len=-1;
	private TRExpression arg1=null,arg2=null,arg3=null;
	private int column = 0;

	/**
	 * Initialize 'substring' rule: substring(expression_string, start [,length])
	 * For example: Transform(substring(orgin, 2, 5))
	 * 
	 * @param col column index of target data row start with 0
	 * @param args arguments array
	 * @param meta source record metadata
	 * @param lookupPool lookup table pool, format(reference name, map)
	 * @param mapVariable variables map table, format(variable name, TRNodeObject)
	 * @throws DMTransformerException
	 */
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		
		// Only two or three arguments are accepted; the column in the message is shown 1-based.
		if ((args.length!=2)&&(args.length!=3))
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "substring", Integer.valueOf(this.column+1));
			throw new DMTransformerException(msg);
		}
		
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
		
		arg2= new TRExpression();		
		
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[1]);
			arg2.init(this.column, localArgs, meta, lookupPool, mapVariable);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}	
				
		if (args.length==3)
		{
			arg3 = new TRExpression();
			
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[2]);
				arg3.init(this.column, localArgs, meta, lookupPool, mapVariable);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		
	}
	
	/**
	 * Execute 'substring' rule
	 * 
	 * @param record source record
	 * @return return new value of target field
	 * @throws DMTransformerException
	 */
	public Object transform(IDMRecord record) throws DMTransformerException
	{
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		
		String data=null;
		String newdata = null;
		
		// When the value is null, start and length are never checked and "" is returned.
		if (obj1!=null)
		{
			data = obj1.toString();
			
			// Numeric start values are truncated by intValue, so 2.7 starts at position 2.
			if ((obj2 instanceof Long) || (obj2 instanceof Integer) || (obj2 instanceof Double))
			{
				start_idx = ((Number)obj2).intValue();				
			}
			else
			{
				try
				{
					// A start value that does not parse is treated as 0 and rejected below.
					start_idx = Integer.parseInt(obj2.toString());
				}
				catch (NumberFormatException ex)
				{
					start_idx = 0;
				}
			}
			
			// Start is 1-based, so 0 or below, including a start that did not parse, stops the
			// rule with an exception.
			if (start_idx<=0)
			{
				String msg = "Transform rule 'substring' initial exception: the start of argument is must > 0";
	            throw new DMTransformerException(msg);
			}
			start_idx -= 1;//zero based
		
			if (arg3!=null)
			{
				Object obj3 = arg3.doExpress(record).getValue();
			    // Numeric lengths are truncated like the start; other values are parsed from their
			    // text.
			    if ((obj3 instanceof Long) || (obj3 instanceof Integer) || (obj3 instanceof Double))
				{
			    	len = ((Number)obj3).intValue();			    	
				}
				else
				{
					try
					{
				    	len = Integer.parseInt(obj3.toString());				    	
					}
					catch (NumberFormatException ex)
					{	}
				}
			    // A given length must be positive; a length of 0 is rejected rather than giving
			    // "".
			    if (len<=0)
				{
					String msg = "Transform rule 'substring' initial exception: the Length of argument is must > 0";
		            throw new DMTransformerException(msg);
				}
			}
			else
				len = data.length()-start_idx;
			
			// Example for substring("abcdefg", 2, 5): start_idx is 1 and the end is 6, giving
			// "bcdef". With a length of 7 the end would be 8, past the 7 characters, so null is
			// returned instead of a shorter piece. Without a length, len is the rest of the text;
			// a start past the end makes len negative, and the first test catches that case.
			if ((start_idx>data.length()) || (start_idx+len>data.length()))
				newdata = null;
			else
			{
				try
				{
					int end_idx = start_idx + len;
					newdata = data.substring(start_idx, end_idx);
				}
				catch(RuntimeException rex)
				{
					// The data goes into the message and the cause is kept.
					String msg = "Data='"+data+"'";
	                throw new DMTransformerException(msg,rex);
				}
			}
		}
		else
			newdata = "";
		
		return newdata;
	}
	
	/**
	 * Get return data type
	 * 
	 * @return return data type
	 */	
	public String getReturnType()
	{
		return "String";
	}
	
	
	/**
	 * Forwards the phase flag to each argument expression, and to arg3 only when it was given.
	 */
	public void setSecondPhase(boolean b){
		this.arg1.setSecondPhase(b);
		this.arg2.setSecondPhase(b);
		if (this.arg3!=null)
			this.arg3.setSecondPhase(b);
	}
	
    /**
     * check aggregation
     * 
     * @return is aggregation or not
     */
	public boolean isAggregation()
	{
		// True as soon as any argument expression aggregates.
		if (this.arg1.isAggregation())
			return true;
		
	    if (this.arg2.isAggregation())
			return true;
	    
	    if ((this.arg3!=null)&&(this.arg3.isAggregation()))
		    return true;
		
		return false;
	}
	
	public void uninitialize() 
	{
		// The null checks let uninitialize run even when init stopped partway.
		if (arg1!=null)
			arg1.uninitialize();
		if (arg2!=null)
			arg2.uninitialize();
		if (arg3!=null)
			arg3.uninitialize();
	}
}
