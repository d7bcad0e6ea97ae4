/*
 * Calls a stored procedure registered in DMWrapper.SPPool and returns its string result. init
 * takes the procedure reference from the first argument and builds one expression for each
 * remaining argument. transform evaluates those expressions against each record and passes their
 * values in order.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.storedprocedure.StoredProcedureTransformer;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.wrapper.DMWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRSProc implements ITransformRule {

	private String returntype="String";
	private String sp_refname="";
	private TRExpression[] exps=null;
	private int column=0;
	private StoredProcedureTransformer spTransformer=null;
	@Override
	public String getReturnType()
	{
		return returntype;
	}
	@Override
	public void init(int col, Object[] args,List<DMMetaColumn> inmeta,Map<String, Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable)
			throws DMTransformerException
	{
		this.column=col;
		
		if (args[0] instanceof String){
			// allowed
		}
		else {
			throw new DMTransformerException("Transform rule 'sproc' init exception: argument 1 type is not String");
		}
		
		// The argument expressions are built before the procedure lookup, so a bad expression is
		// reported ahead of an unknown reference name.
		exps = new TRExpression[args.length-1];

		for(int x=1;x<=args.length-1;x++)
		{
			TRExpression arg = new TRExpression();
			
			try
			{
    			List<String> localArgs=DMRule.parseRule((String)args[x]); 
				arg.init(column, localArgs, inmeta, lookupPool,mapVariable);
			} catch (Exception e)
			{
				throw new DMTransformerException(e.getMessage());
			}
			exps[x-1] = arg;
		}
		
		String arg1=DMRule.removeQuote(args[0].toString());
		this.sp_refname=arg1;
		
		// The lookup uses the upper-cased reference after DMRule.removeQuote, so the pool must
		// hold the procedure under that key.
		spTransformer=DMWrapper.SPPool.get(sp_refname.toUpperCase());
		
		if(spTransformer==null)
		{
			String msg="Transform rule 'sproc' init exception: could not find the store procedure reference name '"+sp_refname+"'";
			throw new DMTransformerException(msg);
		}
	}
	
	@Override
	public Object transform(final IDMRecord record)
			throws DMTransformerException
	{
		// With no arguments after the reference the list is empty, and the procedure is called
		// without parameters.
		List<Object> args=new ArrayList<Object>();
		for(int i=0;i<exps.length;i++){
			// Each argument value is passed in its toString form, whatever its type; a null value is passed as "".
			Object value = exps[i].doExpress(record).getValue();
			args.add(value == null ? "" : value.toString());
		}
		
		String retvalue = spTransformer.callStoreProcedureWithReturn(args);
		
		return retvalue;
	}
	
	@Override
	public void setSecondPhase(boolean b)
	{
		// Phase, aggregation and cleanup calls pass through to every argument expression; the rule
		// aggregates if any expression does.
		for(int i=0;i<exps.length;i++) exps[i].setSecondPhase(b);
	}

	@Override
	public boolean isAggregation()
	{
		for(int i=0;i<exps.length;i++) if(exps[i].isAggregation()) return true;
		return false;
	}

	@Override
	public void uninitialize()
	{
		for(int i=0;i<exps.length;i++) exps[i].uninitialize();
	}

}
