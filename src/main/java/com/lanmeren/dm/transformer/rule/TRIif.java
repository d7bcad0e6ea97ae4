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
 * @DMBuildin iif
 * @DMrule iif
 * @DMruleDesc --- Description ---<br><br>
 * Return value1 if the expression is true, otherwise value2 (or an empty string when value2 is omitted).<br><br>
 * --- Syntax ---<br><br>
 *  Map:      iif(Boolean expression, Object value1)<br>      
 *            iif(Boolean expression, Object value1, Object value2)<br><br>             
 * @DMparamDesc1 param1
 * @DMparamDesc1Detail Boolean type
 * @DMparamDesc2 param2
 * @DMparamDesc2Detail String type. The value which the operate will run on.
 * @DMparamDesc3 param3
 * @DMparamDesc3Detail The value which the operate will run on.
 * E.g. 
 * <pre>
 * iif(1=1, 'Yes', 'No')
 * </pre>
 */
public class TRIif implements ITransformRule {

	/**
	 * This is the declared type, although transform can also return a Boolean or null.
	 */
	private String returntype = "String";
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;
	
	public TRIif(){
		
	}
	
	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, 
			Map<String,Map<String,String>> lookupPool, 
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException{
		
		this.column = col;
		if (args.length != 2 && args.length != 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","iif", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(col,localArgs,inmeta, lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		arg2 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[1]);			
			arg2.init(col,localArgs,inmeta, lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		// The third argument is optional. When it is absent, a false condition returns "".
		if (args.length == 3) {
			arg3 = new TRExpression();
			try {
				List<String> localArgs = DMRule.parseRule((String) args[2]);
				arg3.init(col,localArgs,inmeta, lookupPool,mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}
	
	/**
	 * Only the branch that is selected gets evaluated. The other argument is never computed for
	 * this record.
	 */
	public Object transform(IDMRecord record) throws DMTransformerException {
		
		Object obj1 = arg1.doExpress(record).getValue();
				
		if (obj1 instanceof Boolean) {
			if ((Boolean) obj1) {
				Object obj2 = arg2.doExpress(record).getValue();
				// A Boolean is returned unchanged so it can feed other boolean rules. Any other
				// non-null value is converted with toString.
				if (obj2 instanceof Boolean) {
					return obj2;
				}
				if (obj2 == null) {
					return null;
				}
				return obj2.toString();
				
			} else if (arg3 == null) {
				return "";
				
			} else {
				Object obj3 = arg3.doExpress(record).getValue();
				if (obj3 instanceof Boolean) {
					return obj3;
				}
				if (obj3 == null) {
					return null;
				}
				return obj3.toString();
			}
		} else {
			// A null or non-Boolean condition is an error rather than being treated as false.
			String msg = "Transform rule 'iif' runtime exception: the return value of first argument is not boolean";
			throw new DMTransformerException(msg);
		}
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null)
			arg3.setSecondPhase(b);
	}
	
	public boolean isAggregation() {
		if ( arg1.isAggregation() )
			return true;
		if ( arg2.isAggregation() )
			return true;
		if ( arg3 != null && arg3.isAggregation() )
			return true;
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
		if (arg3 != null)
			arg3.uninitialize();
	}
}
