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

/**
 * @DMBuildin indexof
 * @DMrule indexof
 * @DMruleDesc --- Description ---<br><br>
 * Find the index of substring in a string. If the substring is not found, return 0. If the substring is found, return the index of the starting position of the first substring. The index counts from 1 instead of 0.<br><br>
 * --- Syntax ---<br><br>
 *   String:      indexof (src, search) or indexof (src, search, start)<br>             
 *                src String, the string to be searched for the index.<br> 
 *                search String, the searching pattern of the substring.
 * @DMparamDesc1 param1
 * @DMparamDesc1Detail String type string
 * @DMparamDesc2 param2
 * @DMparamDesc2Detail String type string
 * @DMparamDesc3 param3
 * @DMparamDesc3Detail Long type number
 * E.g. <pre>
 * indexof('[Hello World]', 'llo') return 4
 * </pre>
 */
public class TRIndexof implements ITransformRule {
	
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;
	
	public TRIndexof(){
		
	}
	
	public String getReturnType(){
		return "Long";
	}
	
	public void init(int col,Object[] args, List<DMMetaColumn> inmeta, Map<String,Map<String,String>> lookupPool,Map<String, TRNodeObject> mapVariable) throws DMTransformerException{
		
		this.column = col;
		if (args.length != 2 && args.length != 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","indexof", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(column,localArgs,inmeta, lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		arg2 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[1]);
			arg2.init(column,localArgs,inmeta, lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if (args.length == 3) {
			arg3 = new TRExpression();
			try {
				List<String> localArgs = DMRule.parseRule((String) args[2]);
				arg3.init(column,localArgs,inmeta, lookupPool,mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException {
		
		Object obj1 = arg1.doExpress(record).getValue();					
		Object obj2 = arg2.doExpress(record).getValue();

		// -1 means no start was given. A third argument that is not a Long is ignored silently.
		int start_idx = -1;
		if (arg3 != null) {
			Object obj3 = arg3.doExpress(record).getValue();
			if (obj3 instanceof Long) {
				start_idx = ((Long)obj3).intValue();
			} 
		}
		
		// A null source or search value gives a null result.
		if (obj1 == null || obj2 == null) {
			return null;
		}
		String data = obj1.toString();
		String pattern = obj2.toString();
		
		Integer idx = null;
		if (start_idx != -1) {
			// The start offset is given 1-based, like the result, and converted to the 0-based
			// offset that String.indexOf takes.
			idx = data.indexOf(pattern, start_idx - 1);
		} else {
			idx = data.indexOf(pattern);
		}
		// Shifts to a 1-based result, so "not found" (-1) becomes 0. Example: "[Hello World]" with
		// "llo" gives 3, which becomes 4.
		idx++;
		
		return new Long(idx);
	}


	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null)
			arg3.setSecondPhase(b);
	}
	
	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;
		if ( arg2.isAggregation() )
			return true;
		if ( arg3 != null && arg3.isAggregation() )
			return true;
		return false;
	}

	@Override
	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
		if (arg3 != null)
			arg3.uninitialize();
	}
}
