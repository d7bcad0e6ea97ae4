/*
 * Implements the length transform rule, which returns as a Long the number of chars in the string
 * form of one sub-expression's value for each record. init builds that sub-expression from the
 * single argument, and the remaining methods pass through to it, so init must come first.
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

public class TRLength implements ITransformRule {
	private String returntype = "Long";
	
	private TRExpression arg1 = null;
	private int column = 0;
	
	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, 
			Map<String,Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		
		// Any argument count other than one fails, with a message naming the one-based column.
		if (args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "length", column + 1);
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try{
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, inmeta, lookupPool, mapVariable);
		} catch (Exception e){
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	  
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = arg1.doExpress(record).getValue();
		// A null value counts as length 0 rather than producing null.
		if (obj == null){
			return new Long(0);
		}
		// Non-string values are measured through toString, so a Long 1234 gives 4. The count is in
		// UTF-16 chars, not code points.
		return new Long(obj.toString().length());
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
