/*
 * Transform rule that returns the absolute value of its single argument expression. init compiles
 * the argument. transform evaluates it for each record and returns a Long or a Double to match the
 * value's type, parsing strings through DMRule. setSecondPhase, isAggregation and uninitialize
 * call the compiled argument directly, so init must run before them.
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

public class TRAbs implements ITransformRule {
	
	/**
	 * Reports Long even when transform returns a Double.
	 */
	private String returntype = "Long";

	private TRExpression arg1 = null;

	private int column = 0;
	
	public String getReturnType() {
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument",
					"abs",column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();

		try {
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs , meta,lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

	}

	public Object transform(IDMRecord inRecord) throws DMTransformerException  {
		Object obj =arg1.doExpress(inRecord).getValue();

		// A null value, like an empty string below, counts as zero and gives Long 0.
		if (obj == null) 
			return new Long(0);
				
		else if(obj instanceof Long)
			return Math.abs(((Long) obj).longValue());
				
		else if(obj instanceof Double)
			return Math.abs(((Double) obj).doubleValue());
		
		else if(obj instanceof String) { 
			String v=(String) obj;
			if (v.equals(""))
				return new Long(0);
			// A string must pass DMRule.isStartWithNumber and then parse. For example, a string
			// that parses to the Double -2.5 returns 2.5.
			if (DMRule.isStartWithNumber(v)) {
				Object vn=DMRule.parseNumber(v);
				if(vn!=null) {
					if(vn instanceof Long)
						return Math.abs(((Long)vn).longValue());
					else if(vn instanceof Double)
						return Math.abs(((Double)vn).doubleValue());
					else
						return null;
				} else {
					String msg = Messages.getString(
							"Error.Transform.RuleRuntime", "abs",
							column + 1,
							"the argument is not number and cannot be parsed");
					throw new DMTransformerException(msg);
				}
			} else {
				String msg = Messages.getString(
						"Error.Transform.RuleRuntime", "abs",
						column + 1,
						"the argument is not number and cannot be parsed");
				throw new DMTransformerException(msg);
			}
		} else {
			// Any other value type, for example a Boolean or a Date, throws the same runtime error
			// as an unparsable string.
			String msg = Messages.getString(
					"Error.Transform.RuleRuntime", "abs",
					column + 1,
					"the argument is not number and cannot be parsed");
			throw new DMTransformerException(msg);
		}
	}

	/**
	 * Passes the phase flag to the argument expression.
	 */
	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
	}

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
