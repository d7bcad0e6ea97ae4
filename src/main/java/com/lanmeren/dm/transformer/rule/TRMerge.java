/*
 * Joins the values of a group of records into one newline-separated text, in two phases. In the
 * first phase, each record that passes the optional condition appends its value to a buffer keyed
 * by the record's last column, and transform returns null. In the second phase, transform returns
 * the joined text for the record's group, or null if that group never received a record.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TRMerge implements ITransformRule{
	private String returntype = "String";
	private TRExpression argCondition = null;
	private TRExpression arg1 = null;
	private int column = 0;
	private boolean bSecondPhase = false;
	/**
	 * One buffer per group key, created when the group's first record is accepted.
	 */
	private Map<String, StringBuffer> mergeMap = new HashMap<String, StringBuffer>();
	
	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		column = col;
		// One or two arguments are accepted; the second is the condition.
		if(args.length>2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "merge", column+1);
			throw new DMTransformerException(msg);
		}
		if(args.length==2) {
			argCondition = new TRExpression();
			try {
				List<String> localArgs = DMRule.parseRule((String)args[1]);
				argCondition.init(column, localArgs, meta, lookupPool, mapVariable);
			}catch(Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		}catch(Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException{
		String hashvalue = null;
		StringBuffer buf = null;
		if(!bSecondPhase) {
			// A non-Boolean condition result is an error; false returns null and leaves the record
			// out of the merge.
			if(argCondition!=null) {
				Object obj2 = argCondition.doExpress(record).getValue();
				if(!(obj2 instanceof Boolean)) {
					String msg = "Transform rule 'avg' runtime exception: the return value of condition argument is not boolean";
					throw new DMTransformerException(msg);
				}
				if(!((Boolean)obj2).booleanValue()) {
					return null;
				}
			}
			// the group key is kept in the last column of the record
			hashvalue = record.getData(record.size()-1);
			buf = mergeMap.get(hashvalue);
		}else {
			//the second phase
			hashvalue = record.getData(record.size()-1);
			// Read-only lookup: no buffer is created for an unknown key.
			buf = mergeMap.get(hashvalue);
			return buf==null ? null : buf.toString();
		}
		// The separator goes before every value except the first, so values a, b, c become
		// "a\nb\nc".
		if(buf==null) {
			buf = new StringBuffer();
			mergeMap.put(hashvalue, buf);
		}else {
			buf.append("\n");
		}
		// The separator is appended before the value is evaluated, so a null value still leaves an
		// empty line: a, null, c gives "a\n\nc".
		Object obj = arg1.doExpress(record).getValue();
		if(obj!=null) {
			buf.append(obj);
		}
		return null;
	}

	@Override
	public void setSecondPhase(boolean b) {
		// Only this flag is switched; the inner expressions are not told about the phase.
		bSecondPhase = b;
	}

	@Override
	public boolean isAggregation() {
		// Always an aggregation, whatever the arguments are.
		return true;
	}
	
	@Override
	public void uninitialize() {
		if(argCondition!=null) {
			argCondition.uninitialize();
		}
	}

}
