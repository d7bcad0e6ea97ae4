package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRNodeObject;

import java.util.List;
import java.util.Map;

/**
 * TRIn
 * 
 * @DMBuildin in
 * @DMrule in
 * @DMruleDesc --- Description ---<br><br>
 * Determine a string value if it is in the set of sting value.<br><br>
 * --- Syntax ---<br><br>
 *  Map:      in(String src, String value1, String value2)<br>      
 *            in(String src, String value1)<br><br>             
 * @DMparamDesc1 src 
 * @DMparamDesc1Detail String type. The value which on the opration will run on.
 * @DMparamDesc2 param2
 * @DMparamDesc2Detail String type. value.
 * E.g. <pre>
 * in('n', 'n', 'y') return true
 * </pre>
 * @see AbstractTransformRule
 *
 */
public class TRIn extends AbstractTransformRule implements ITransformRule {
	
	private String returntype = "Boolean";

	/* (non-Javadoc)
	 * @see com.lanmeren.dm.core.ITransformRule#init(int, java.lang.Object[], java.util.List, java.util.Map, java.util.Map)
	 */
	@Override
	public void init(int col,Object[] args,List<DMMetaColumn> meta,
			Map<String,Map<String,String>> lookupPool, 
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException{
		// At least the source and one candidate value are required.
		if (args.length < 2) {
			throw new DMTransformerException("Arguments list too short! You must at least provide 2 arguments.");
		}
		super.init(col, args, meta, lookupPool,mapVariable);
	}
	
	@Override
	public String getReturnType(){
		return this.returntype;
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.dm.core.ITransformRule#transform(com.lanmeren.dm.core.IDMRecord)
	 */
	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		
		// The source and every candidate must evaluate to String or null. Any other type throws
		// ClassCastException; for candidates, that exception is wrapped in a
		// DMTransformerException.
		String source = (String) expressions.get(0).doExpress(record).getValue();
		String value = null;
		try {
			// Candidates are evaluated in order and evaluation stops at the first match. A null
			// source matches only a null candidate.
			for (int i = 1; i < expressions.size(); i++) {
				value = (String) expressions.get(i).doExpress(record).getValue();
				if (source == null) {
					if (value == null)
						return true;
				} else {
					if (source.equals(value))
						return true;
				}
			}
		} catch (Exception e) {
			String msg = "Transform rule 'in' runtime exception: " + e.getMessage();
			throw new DMTransformerException(msg, e);
		}
		return false;
	}

}
