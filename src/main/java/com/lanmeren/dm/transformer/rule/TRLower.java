/*
 * Implements the lower transform rule. init builds one sub-expression from its single argument,
 * and transform lowercases the string form of that expression's value for each record. The phase,
 * aggregation and teardown methods forward to the sub-expression, so init must run first.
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

/***
 * lower(string)
 * Returns input string lowercased.
 */

public class TRLower implements ITransformRule {
	private TRExpression arg1 = null;
	private int column = 0;
	
	public String getReturnType(){
		return "String";
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> meta, 
			Map<String,Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		
		// Any argument count other than one is rejected, with a message reporting the one-based
		// column.
		if (args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "lower", column + 1);
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try{
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e){
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	  
	public Object transform(IDMRecord record) throws DMTransformerException {
		String ret;
		Object obj = arg1.doExpress(record).getValue();
		
		// Non-string values go through toString first. toLowerCase uses the default locale, so
		// results can differ between locales.
		if (obj != null){
			ret = obj.toString().toLowerCase();
		} else {
			// A null value passes through as null rather than becoming an empty string.
			ret = (String)null;
		}
		
		return ret;
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg1.isAggregation()){
			return true;
		} else {
			return false;
		}
	}

	public void uninitialize() {
		arg1.uninitialize();
	}
}
