/*
 * Cuts a substring out of a value using 1-based start and end positions. init parses two or three
 * argument strings with DMRule.parseRule into TRExpression objects. transform evaluates them
 * against each record, turns the positions into zero-based indexes and applies String.substring.
 * The indexes are fields rather than locals, so a position that does not parse as a number keeps
 * the value from the previous call (0 and -1 before the first call). setSecondPhase, isAggregation
 * and uninitialize pass through to each argument expression that exists.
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

public class TRSubstr implements ITransformRule 
{
	/**
	 * An end_idx of -1 means no end was given, so transform takes everything from start_idx
	 * onward.
	 */
	private int start_idx=0,end_idx=-1;
	private TRExpression arg1=null,arg2=null,arg3=null;
	private int column = 0;

	/**
	 * Initialize 'substr' rule: substr(expression_string, start [,end])
	 * For example: Transform(substr(orgin, 2, 5))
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
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "substr", Integer.valueOf(this.column+1));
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
				
		// arg3 stays null when no end is given, and the later methods test for that.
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
	 * Execute 'substr' rule
	 * 
	 * @param record source record
	 * @return return new value of target field
	 * @throws DMTransformerException
	 */
	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		if (arg3!=null)
		{
			Object obj3 = arg3.doExpress(record).getValue();
		    // Long, Integer and Double values are truncated with intValue, so 4.9 becomes 4;
		    // anything else is parsed from its text.
		    if ((obj3 instanceof Long) || (obj3 instanceof Integer) || (obj3 instanceof Double))
			{
		    	end_idx = ((Number)obj3).intValue();
		    	// A positive end becomes zero-based by subtracting one, so an end of 5 gives index
		    	// 4; 0 and negative values are kept as they are.
		    	if (end_idx>0)
		    		end_idx -= 1;
			}
			else
			{
				try
				{
			    	end_idx = Integer.parseInt(obj3.toString());	
			    	if (end_idx>0)
			    		end_idx -= 1;
				}
				catch (NumberFormatException ex)
				{	}
			}
		}
		
		if ((obj2 instanceof Long) || (obj2 instanceof Integer) || (obj2 instanceof Double))
		{
			// Same conversion as the end: a start of 1 gives index 0, and a start of 0 stays 0, so
			// both name the first character.
			start_idx = ((Number)obj2).intValue();
			if (start_idx>0)
				start_idx -= 1;
		}
		else
		{
			try
			{
				// String.valueOf turns a null into "null", which fails to parse and leaves
				// start_idx unchanged.
				start_idx = Integer.parseInt(String.valueOf(obj2));
				if (start_idx>0)
		    		start_idx -= 1;
			}
			catch (NumberFormatException ex)
			{	}
		}
		
		String data = null;
		String newdata = null;
		// A null first value yields an empty string rather than null.
		if (obj1!=null)
		{
			data = obj1.toString();
			try
			{
				// Example for substr("abcdefg", 2, 5): start_idx is 1 and end_idx is 4, so
				// substring(1,4) gives "bcd". With no end, or an end at or past the text length,
				// the rest of the string from start_idx is returned.
				if ((end_idx==-1)||(end_idx>=data.length()))//keep original string when handle wrong data
				{
					// A start past the end of the text gives "" instead of letting substring
					// throw.
					if (start_idx>data.length())
						newdata="";
					else
						newdata = data.substring(start_idx);
				}
				else
					newdata = data.substring(start_idx, end_idx);				
			}
			catch(RuntimeException rex)
			{
				// Other bad combinations, such as an end before the start, make substring throw;
				// the data goes into the message and the cause is kept.
				String msg = "Data='"+data+"'";
                throw new DMTransformerException(msg,rex);
			}
		}
		else
			newdata="";
		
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
