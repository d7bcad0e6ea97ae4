/*
 * Implements the ltrim transform rule. init parses its single argument into a sub-expression.
 * transform evaluates that sub-expression against each record and strips leading spaces, tabs,
 * newlines and carriage returns from the value's string form. The phase, aggregation and teardown
 * calls pass straight to the sub-expression, so init must run before any other method.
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

public class TRLTrim implements ITransformRule {
	private TRExpression arg1 = null;
	private int column = 0;
	
	public String getReturnType(){
		return "String";
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> meta, 
			Map<String,Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		
		// Exactly one argument is accepted, and the error message reports the column as one-based.
		if (args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "ltrim", column + 1);
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try{
			// Any parse or init failure is rethrown as a DMTransformerException that carries only
			// the message. This includes a non-String argument failing the cast.
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e){
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	  
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null){
			return (String)null;
		}
		
		String data = obj.toString();

		// Fast path: an empty string, or one whose first character is not one of the four stripped
		// characters, is returned unchanged without scanning.
		if (data.length() == 0 || (data.charAt(0) != ' ' && data.charAt(0) != '\t' && data.charAt(0) != '\n' && data.charAt(0) != '\r')){
			return data;
		}
		// an all-whitespace string trims to empty
		int idx = data.length();
		// For example, "  ab" stops at i=2, so substring(2) gives "ab". Any character other than
		// the four listed stops the scan, including other whitespace such as a form feed.
		for (int i=0;i<data.length();i++){
			if (data.charAt(i) != ' ' && data.charAt(i) != '\t' && data.charAt(i) != '\n' && data.charAt(i) != '\r'){
				idx = i;
				break;
			}
		}
		return data.substring(idx);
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
