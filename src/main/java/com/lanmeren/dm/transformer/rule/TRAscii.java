/*
 * Transform rule that returns the numeric code of the first character of its single argument's
 * string form. init compiles the expression. transform evaluates it for each record and returns
 * Long 0 when the value is null or empty.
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

public class TRAscii implements ITransformRule {
	private String returntype = "Long";

	private TRExpression arg1 = null;

	private int column = 0;
	
	public String getReturnType() {
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument",
					"ascii", column + 1);
			throw new DMTransformerException(msg);
		}
		
		arg1 = new TRExpression();
				
		try {
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs , inmeta,lookupPool,mapVariable);
		} catch (Exception e) {
			// Rethrows only the cause's message, without printing a stack trace.
			throw new DMTransformerException(e.getMessage());
		}
	    
	}

	public Object transform(IDMRecord inRecord) throws DMTransformerException  {
		Object obj =arg1.doExpress(inRecord).getValue();
		if (obj == null) 
			return new Long(0);
		
		// Any value type is accepted through toString, so the number 42 gives the code of '4'.
		String v= obj.toString();
		if (v.equals(""))
			return new Long(0);

		// The value is the first UTF-16 code unit. For example, "A" gives 65, and a character
		// outside the Basic Multilingual Plane gives its high surrogate.
		return new Long(v.toCharArray()[0]);
	}

	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
	}

	/**
	 * Reports aggregation exactly when the argument expression does.
	 */
	public boolean isAggregation() {
		if (arg1.isAggregation()) {
			return true;
		}
		return false;
	}
	public void uninitialize() {
		arg1.uninitialize();
	}
}
