/*
 * Looks up a value through a named joiner for each record, falling back to a default when the
 * joiner returns nothing. init reads the first argument as the joiner reference name, with quotes
 * removed and upper-cased, and resolves it from DMWrapper.JoinerPool. It parses the middle
 * arguments as key expressions and the last argument as the default expression. transform
 * evaluates these expressions against the record and passes the keys to the joiner's executeQuery.
 * The remaining methods forward phase, aggregation and uninitialize calls to the held expressions.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Messages;

import java.util.List;


public class TRQuery implements ITransformRule{
	private String returntype = "String";
	private String join_refname = "";
	private TRExpression[] keycols = null;
	private TRExpression default_value = null;
	
	private int column = 0;
	
	private JoinerTransformer joinTransfomer = null;

	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args, java.util.List<DMMetaColumn> meta, java.util.Map<String, java.util.Map<String, String>> lookupPool,java.util.Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// The rule needs at least three arguments: a joiner name, one or more key expressions, and
		// a default expression.
		if(args.length < 3){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "query", column + 1);
			throw new DMTransformerException(msg);	
		}
		if((args[0] instanceof String) == false){
			throw new DMTransformerException("Transform rule 'query' init exception: argument 1 type is not String");
		}
		
		// All arguments between the first and the last become keys; for [name, k1, k2, default],
		// length 4 gives two key expressions, built from args[1] and args[2].
		keycols = new TRExpression[args.length - 2];
		for(int i = 0 ; i < keycols.length ; ++ i){
			keycols[i] = new TRExpression();
			try {
				// A non-String argument fails the cast inside the try, and the catch rethrows it
				// as a DMTransformerException.
				List<String> localArgs = DMRule.parseRule((String)args[i + 1]);
				keycols[i].init(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		
		default_value = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[args.length - 1]);
			default_value.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		
		String arg1 = DMRule.removeQuote(args[0].toString());
		
		join_refname = arg1.toUpperCase();
		// The pool is consulted only while no joiner is held, so calling init again on the same
		// instance keeps the first joiner.
		if(joinTransfomer == null)
		{
			joinTransfomer = DMWrapper.JoinerPool.get(join_refname.toUpperCase());
			if(joinTransfomer == null)
			{
				String msg = "Transform rule 'query' init exception: could not find the joiner reference name '" + join_refname + "'";
				throw new DMTransformerException(msg);
			}
		}
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException{
		// The default expression is evaluated on every record, even when the query then finds a
		// match.
		Object dvalue = default_value.doExpress(record).getValue();

		Object keys[] = new Object[keycols.length];
		for (int i = 0; i < keycols.length; i++) {
			keys[i] = keycols[i].doExpress(record).getValue();
		}
		// The key array keeps the order of the rule's arguments, and a null result here selects
		// the default.
		String value = joinTransfomer.executeQuery(keys);
		if(value != null)
			return value;
		
		return dvalue;
	}
	
	public void setSecondPhase(boolean b) {
		if(default_value != null)
			default_value.setSecondPhase(b);
		if(keycols != null) {
			for(TRExpression exp : keycols) {
				exp.setSecondPhase(b);
			}
		}
	}
	
	public boolean isAggregation() {
		if(default_value != null && default_value.isAggregation())
			return true;
		if(keycols != null) {
			for(TRExpression exp : keycols) {
				if(exp.isAggregation())
					return true;
			}
		}
		return false;
	}
	
	public void uninitialize() {
		if(default_value != null)
			default_value.uninitialize();
		for(TRExpression exp : keycols) {
			exp.uninitialize();
		}
	}

	
}
