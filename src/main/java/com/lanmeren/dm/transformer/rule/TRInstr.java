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
 * @DMBuildin instr
 * @DMrule instr
 * @DMruleDesc --- Description ---<br><br>
 * Find the position of a substring in the original string, with configurable jumping length and the nth occurrence taken as the index.<br><br>
 * --- Syntax ---<br><br>
 *  Number:       instr(source, substring [,start, [,occurence]])<br> 
 *                source String, The original string to be searched from.<br>
 * 				  substring String, the jumping string object<br>
 * 		          start Number, optional, the start position to search from.<br>
 * 		          occurence Number, optional, the occurance of the substring be taken as index.<br>
 * @DMparamDesc1 param1
 * @DMparamDesc1Detail Object type string
 * @DMparamDesc2 param2
 * @DMparamDesc2Detail Object type string
 * @DMparamDesc3 param3
 * @DMparamDesc3Detail Long type number
 * @DMparamDesc4 param4
 * @DMparamDesc4Detail Long type number
 * E.g. <pre>
 * instr('CORPORATE FLOOR', 'OR')
 * return 2.
 * instr('CORPORATE FLOOR', 'OR', 3)
 * return 5.
 * instr('CORPORATE FLOOR', 'OR', 3, 2)
 * return 14.
 *</pre>
 */
public class TRInstr implements ITransformRule {

	String returntype = "Long";
	
	/**
	 * start and occurance are fixed at init from literal arguments, not evaluated per record. Both
	 * default to 1.
	 */
	int start = 1;
	int occurance = 1;
	
	TRExpression arg1=null;
	TRExpression arg2 = null;
	
	private int column = 0;
	
	public TRInstr(){
		
	}
	
	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, 
			Map<String, Map<String, String>> lookupPool, 
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException{
		
		this.column = col;
		if (args.length< 2 || args.length > 4) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","instr", column + 1);
			throw new DMTransformerException(msg);
		}
		
		// The search argument is initialized first, so a bad search expression fails before
		// start/occurance parsing and before the source expression.
		arg2 = new TRExpression();
		try {
			String s2 = args[1].toString();
			List<String> localArgs = DMRule.parseRule(s2);
			arg2.init(column,localArgs,inmeta, lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if (args.length > 2) {
			// Occurrence is read only when start is present and non-null. A non-numeric value
			// throws NumberFormatException.
			if (args[2] != null) {
				start=Integer.parseInt(args[2].toString());
				if (args.length > 3) {
					if (args[3] != null) {
						occurance=Integer.parseInt(args[3].toString());
					}
				}
			}
		}
		
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(column,localArgs,inmeta, lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null) {
			return (Long)null;
		}
		
		if (obj instanceof String) {
			
			String searchkey=(String) arg2.doExpress(record).getValue(); 
			
			int count = 0, index = -1, findex = 0;
			// start is 1-based. A start of 0 or one past the length + 1 throws
			// StringIndexOutOfBoundsException.
			String tmp = ((String) obj).substring(start - 1, obj.toString().length());
			
			for (;;) {
				// The search key must be a non-null String. An empty key always matches at 0, so
				// occurrence n returns start.
				index = tmp.indexOf(searchkey);
				
				if (index == -1)
					return 0L;
				
				count++;
				// findex holds the offset within the substring that starts at start, accumulated
				// across the chopped copies of tmp.
				findex += index;
				
				if (count == occurance) { // find nth
					// Both branches produce findex + start, since start is 1 in the else branch.
					// Example: 'CORPORATE FLOOR', 'OR', start 3, occurrence 2 gives 11 + 3 = 14.
					if (start != 1)
						return (long) (findex+start);
					else
						return (long) (findex+1);
				}
				
				// Matches do not overlap, because the search resumes after the whole key.
				findex += searchkey.length();
				tmp = tmp.substring(index + searchkey.length(), tmp.length());
			}
			
		} else {
			String msg = "Transform rule 'instr' runtime exception: the return value of first argument is not String";
			throw new DMTransformerException(msg);
		}
	}

	/**
	 * Both the source expression and the search expression arg2 are switched to the second
	 * phase, checked for aggregation, and uninitialized.
	 */
	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
		this.arg2.setSecondPhase(b);
	}
	
	public boolean isAggregation() {
		if (this.arg1.isAggregation() || this.arg2.isAggregation())
			return true;
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
	}
}
