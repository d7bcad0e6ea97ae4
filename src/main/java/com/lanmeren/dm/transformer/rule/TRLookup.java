/*
 * Implements the lookup transform rule, which maps a key from each record to a value in a named
 * table taken from the shared lookup pool. init resolves the table once by its unquoted reference
 * name. It also builds an expression for the key and, when a third argument is given, one for a
 * default. transform evaluates these per record and returns the table hit if there is one,
 * otherwise the default or null. init must run first; the other methods tolerate sub-expressions
 * that init did not create.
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

public class TRLookup implements ITransformRule {
	private String returntype = "String";
	private String lookup_refname = "";
	private boolean default_flag = false;
	private String default_value = "";
	
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;

	private Map<String, String> lookup_map = null;
	
	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> meta, 
			Map<String,Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		
		if (args.length < 2 || args.length > 3){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "lookup", column + 1);
			throw new DMTransformerException(msg);
		}
		
		// The table name must be a literal String. Its quotes are stripped before it is looked up
		// in the pool.
		if (!(args[0] instanceof String)){
			throw new DMTransformerException("Transform rule 'lookup' init exception: argument 1 type is not String");
		}
		
		String arg1 = DMRule.removeQuote(args[0].toString());
		lookup_refname = arg1;
		
		if (lookupPool == null){
			throw new DMTransformerException("Transform rule 'lookup' init exception: lookup table pool is null");
		}
		
		// The table is bound here, so a name missing from the pool fails once at init rather than
		// on each record.
		lookup_map = lookupPool.get(lookup_refname);
		if (lookup_map == null){
			String msg = "Transform rule 'lookup' init exception: could not find the lookup table reference name '" + lookup_refname + "'";
			throw new DMTransformerException(msg);
		}
		
		arg2 = new TRExpression();
		try{
			List<String> localArgs = DMRule.parseRule((String)args[1]);
			arg2.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e){
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		// Only a third argument turns on the default. Without it, a miss returns null.
		if (args.length == 3){
			default_flag = true;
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
		Object obj2 = arg2.doExpress(record).getValue();
		
		// The default is evaluated for every record, even when the key will be found. Its string
		// form stays in default_value until the next call.
		if (default_flag){
			Object obj3 = arg3.doExpress(record).getValue();
			default_value = obj3 == null ? null : obj3.toString();
		}
		
		String key = obj2 == null ? null : obj2.toString();
		// A null key skips the map and falls through to the default. Keys are compared by string
		// form, so a Long 7 looks up "7".
		String value = key == null ? null : lookup_map.get(key);
		
		if (value != null){
			return value;
		} else {
			if (default_flag == false){
				return null;
			} else {
				return default_value;
			}
		}
	}

	/**
	 * Passes the second-phase flag on to the sub-expressions.
	 * @param b  if is in second phase
	 */
	public void setSecondPhase(boolean b) {
		if (arg2 != null){
			arg2.setSecondPhase(b);
		}
		if (arg3 != null){
			arg3.setSecondPhase(b);
		}
	}

	/**
	 * Returns true if any sub-expression contains an aggregation function.
	 */
	public boolean isAggregation() {
		if (arg2 != null && arg2.isAggregation()){
			return true;
		}
		if (arg3 != null && arg3.isAggregation()){
			return true;
		}
		return false;
	}

	public void uninitialize() {
		if (arg2 != null){
			arg2.uninitialize();
		}
		if (arg3 != null){
			arg3.uninitialize();
		}
	}
}
