/*
 * Transform rule that stops processing whenever it is evaluated. init accepts zero or one argument
 * and compiles the optional one into an expression. transform evaluates that expression against
 * the record only to build the message, then always throws DMTransformerAbortException, so it
 * never returns a value.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerAbortException;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRAbort implements ITransformRule {

	private TRExpression arg1 = null;

	private int column = 0;
	
	/**
	 * Reports "String" as its type even though transform never produces a value.
	 */
	public String getReturnType() {
		return "String";
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		String msg;
		// More than one argument is rejected. With zero arguments arg1 stays null and the fixed
		// message is used.
		if (args.length > 1 ) {
			msg = Messages.getString(
					"Error.Transform.RuleInitialArgument",
					"abort", column + 1);
			throw new DMTransformerException(msg);
		} else if(args.length==1) {
			arg1 = new TRExpression();
			try {
				List<String> localArgs = DMRule.parseRule((String)args[0]);
				arg1.init(column, localArgs, meta,lookupPool,mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	    
	}

	public Object transform(IDMRecord inRecord) throws DMTransformerException  {
		String msg = "";
		if(arg1!=null) {
			// A null result from the message expression is treated as an empty message.
			Object obj =arg1.doExpress(inRecord).getValue();
			msg = obj == null ? "" : obj.toString();
		}
		// For example, an expression that yields "bad id" produces the fixed text followed by "
		// [bad id]".
		if(msg.equals(""))
			msg="Terminated due to Abort() was called.";
		else
			msg="Terminated due to Abort() was called. ["+msg+"]";
		
		throw new DMTransformerAbortException(msg);
	}

	public void setSecondPhase(boolean b) {
		// nothing to do
	}

	public boolean isAggregation() {
		return false;
	}
	/**
	 * Guards against null because the message argument is optional.
	 */
	public void uninitialize() {
		if (arg1 != null)
			arg1.uninitialize();
	}
}
