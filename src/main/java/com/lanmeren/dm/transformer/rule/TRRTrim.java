/*
 * Right-trims the string form of one expression's value, removing trailing spaces, tabs, newlines
 * and carriage returns only; other Unicode whitespace is kept. The other ITransformRule calls
 * forward to that single expression.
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

public class TRRTrim implements ITransformRule{

	private TRExpression arg1 = null;
	
	private int column = 0;
	
	public String getReturnType(){
		return "String";
	}
	
	public void init(int col, Object[] args, java.util.List<DMMetaColumn> meta, java.util.Map<String, java.util.Map<String, String>> lookupPool, java.util.Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Exactly one argument is accepted: the expression whose value is trimmed.
		if(args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "rtrim", column + 1);
			throw new DMTransformerException(msg);	
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException{
		Object obj = arg1.doExpress(record).getValue();
		
		// A null value stays null, and an empty string is returned as it is.
		if(obj == null)
			return null;
		String data = obj.toString();
		if(data.length() == 0)
			return data;
		// If the last character is not one of the four trimmed characters, the original string is
		// returned without scanning.
		char ch = data.charAt(data.length() - 1);
		if(ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
			return data;
		// If every character is trimmable, idx stays -1 and substring(0, 0) yields ""; for "ab \t"
		// the scan skips indexes 3 and 2, stops at 'b' with idx 1, and returns "ab".
		int idx = -1;
		for(int i = data.length() - 1 ; i >= 0 ; -- i) {
			if(data.charAt(i) != ' ' && data.charAt(i) != '\t' && data.charAt(i) != '\n' && data.charAt(i) != '\r') {
				idx = i;
				break;
			}
		}
		return data.substring(0, idx + 1);
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if(arg1.isAggregation())
			return true;
		return false;
	}
	
	public void uninitialize() {
		arg1.uninitialize();
	}
}
