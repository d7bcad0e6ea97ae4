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

/**
 * Transform rule that returns the smallest of its argument values; the first argument decides
 * whether the comparison is numeric or textual.
 */
public class TRSmallest implements ITransformRule 
{
	private String returntype="Var";
	private List<TRExpression> contentList = new ArrayList<TRExpression>();
	private int column = 0;
	
	/**
	 * Get return data type
	 * 
	 * @return return data type
	 */	
	public String getReturnType()
	{
		return returntype;
	}

	/**
	 * Initialize 'smallest' rule: smallest(expression1,expression2,expression3...)
	 * For example: Transform(smallest(a,b,c,c*d))
	 * 
	 * @param col column index of target data row start with 0
	 * @param args arguments array
	 * @param inmeta source record metadata
	 * @param lookupPool lookup table pool, format(reference name, map)
	 * @param mapVariable variables map table, format(variable name, TRNodeObject)
	 * @throws DMTransformerException
	 */
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		
		// At least one expression is required, so transform always has a first value to start
		// from.
		if (args.length<1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "smallest", Integer.valueOf(this.column+1));
			throw new DMTransformerException(msg);
		}
		
		for (int i=0; i<args.length; i++)
		{
			TRExpression arg1= new TRExpression();
			
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[i]);
				arg1.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}	
			
			this.contentList.add(arg1);
		}	
	}
	
	/**
	 * Execute 'smallest' rule
	 * 
	 * @param record source record
	 * @return return new value of target field
	 * @throws DMTransformerException
	 */
	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		Object smallest = null;
		int datatype = 0; //(0: string, 1: long, 2: double)
		
		for (TRExpression arg :this.contentList)
		{
			// The first value fixes the comparison mode: Long, Double, or string for anything
			// else.
			if (smallest==null)
			{
				smallest = arg.doExpress(record).getValue();
			    if (smallest instanceof Long)
			    	datatype = 1;
			    else if (smallest instanceof Double)
			    	datatype = 2;
			    else 
			    	datatype = 0;
				// If the first value is null, smallest stays null and the next argument becomes
				// the first value instead.
				continue;
			}
					
		    Object obj = arg.doExpress(record).getValue();
		    if (obj==null)
		    	continue;
		    if (datatype==1) //long
			{
				if (obj instanceof Long)
				{
					if (((Long) obj).compareTo((Long) smallest)<0) 
			    		smallest = obj;
				}
				else
				{				
					try
					{
			    		// In Long mode, other values are parsed from their text; values that do
			    		// not parse are skipped, so smallest(5, "x", 3) gives 3.
			    		Long next = new Long(obj.toString());
			    		if (next.compareTo((Long) smallest)<0) 
			    			smallest = next;
			    	}
			    	catch (NumberFormatException ex)
			    	{	}
				}
			}
		    else if (datatype==2) //double
			{
		    	if (obj instanceof Double)
				{
		    		if (((Double) obj).compareTo((Double) smallest)<0) 
			    		smallest = obj;
				}
				else
				{
					try
					{	
			    		// In Double mode, values are parsed the same way, and values that do not
			    		// parse are skipped.
			    		Double next = new Double(obj.toString());
			    		if (next.compareTo((Double) smallest)<0) 
			    			smallest = next;			    		
			    	}
			    	catch (NumberFormatException ex)
			    	{	}
				}
			}
		    else //string
			{
		    	// Comparison is lexical here, so "10" is smaller than "9"; the result is converted
		    	// to a String.
		    	if (obj.toString().compareTo(smallest.toString())<0) 
		    		smallest = obj.toString();
			}
		}
		
		return smallest;
	}
	
	public void setSecondPhase(boolean b){
		for (int i=0; i<contentList.size(); i++)
			contentList.get(i).setSecondPhase(b);			
	}
	
    /**
     * check aggregation
     * 
     * @return is aggregation or not
     */
	public boolean isAggregation()
	{
		for (int i=0; i<contentList.size(); i++)
		{
			if (contentList.get(i).isAggregation())
				return true;
		}
		return false;
	}

	public void uninitialize() 
	{
		for (int i=0; i<contentList.size(); i++)
			contentList.get(i).uninitialize();
	}
}
