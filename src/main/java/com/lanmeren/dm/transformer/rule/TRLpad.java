/*
 * Implements the lpad transform rule, which left-pads the string form of a value to a target
 * length using a pad string that defaults to a single space. init builds expressions for the
 * value, the length and an optional pad. transform evaluates all of them per record and builds the
 * result. The pad and length fields are overwritten on every call, so they hold only the last
 * record's state. init must run first, because setSecondPhase, isAggregation and uninitialize use
 * arg1 and arg2 without null checks.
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

public class TRLpad implements ITransformRule {
	private String returntype = "String";
	
	private char[] carray = null;
	private int paddinglength = 0;

	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;
	
	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> meta, 
			Map<String,Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		
		// With two arguments the pad is a space; a third argument supplies the pad string.
		if (args.length != 2 && args.length != 3){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "lpad", column + 1);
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
		
		arg2 = new TRExpression();
		try{
			List<String> localArgs = DMRule.parseRule((String)args[1]);
			arg2.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e){
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if (args.length == 3){
			arg3 = new TRExpression();
			try{
				List<String> localArgs = DMRule.parseRule((String)args[2]);
				arg3.init(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e){
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}
	  
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		// The length expression must yield a Number. It is read before the null checks below.
		paddinglength = ((Number)obj2).intValue();
		
		if (arg3 != null){
			Object obj3 = arg3.doExpress(record).getValue();
			// A null pad value becomes an empty pad array.
			carray = (obj3 == null) ? new char[0] : obj3.toString().toCharArray();
		} else {
			carray = " ".toCharArray();
		}

		if (obj1 == null) {
			return (String)null;
		}

		// A negative target length yields null. A target length at or below the text length
		// returns the text unchanged, because the loop below never runs.
		if (paddinglength < 0){
			return (String)null;
		}
		
		try {
			StringBuffer sbuf = new StringBuffer();
			String text = obj1.toString();

			// Pad characters cycle through the pad string. With pad "ab", length 5 and text "xy",
			// the loop appends a, b, a and then "xy", giving "abaxy".
			for (int x = 0; x < paddinglength - text.length(); x++) {
				if (carray.length == 1){
					sbuf.append(carray[0]);
				} else {
					sbuf.append(carray[x % carray.length]);
				}
			}
			sbuf.append(text);
			
			return sbuf.toString();			
		} catch (Exception e) {
			return (String)null;
		}
	}
	
	/**
	 * Passes the second-phase flag on to the sub-expressions.
	 * @param b  if is in second phase
	 */
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null){
			arg3.setSecondPhase(b);
		}
	}

	/**
	 * Returns true if any sub-expression contains an aggregation function.
	 */
	public boolean isAggregation() {
		if (arg1.isAggregation()){
			return true;
		}
		if (arg2.isAggregation()){
			return true;
		}
		if (arg3 !=null && arg3.isAggregation()){
			return true;
		}
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
		if (arg3 != null){
			arg3.uninitialize();
		}
	}
}
