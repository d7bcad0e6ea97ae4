package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * Transform rule that splits a string and returns the piece at a 1-based position.
 */
public class TRSplit extends AbstractTransformRule implements ITransformRule 
{
	private String returntype = "String";

	private String pattern;
	private int index;

	/**
	 * Initialize 'Split' rule: Split(string, separator, index)
	 * For example: Split(abc~def~ghi, "~", 2)
	 * 
	 * @param col column index of target data row start with 0
	 * @param args arguments array
	 * @param meta source record metadata
	 * @param lookupPool lookup table pool, format(reference name, map)
	 * @param mapVariable variables map table, format(variable name, TRNodeObject)
	 * @throws DMTransformerException
	 */
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException
	{
		if (args.length<3)
			throw new DMTransformerException("Arguments list too short! You must at least provide 3 arguments.");
		super.init(col,args,meta,lookupPool,mapVariable);
		
		// The separator and the index are evaluated once, with no record, so both must be
		// constants.
		String stemp = (String)this.expressions.get(1).doExpress(null).getValue();
		if (stemp.length()==1)
		{
			// A single-character separator is used as it is; longer ones go through
			// getDelimiterString. Either way the result is passed to String.split as a regular
			// expression.
			this.pattern = stemp;
		}
		else
			this.pattern = StringUtil.getDelimiterString(stemp);
		
		this.index = ((Long)this.expressions.get(2).doExpress(null).getValue()).intValue() ;
		// The 1-based index becomes 0-based: Split("abc~def~ghi", "~", 2) gives "def".
		this.index -- ;
		
	}
	
	/**
	 * Get return data type
	 * 
	 * @return return data type
	 */	
	public String getReturnType()
	{
		return this.returntype;
	}
	
	/**
	 * Execute 'Split' rule
	 * 
	 * @param record source record
	 * @return return new value of target field
	 * @throws DMTransformerException
	 */
	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		String source = ((String)this.expressions.get(0).doExpress(record).getValue());
		String[] sa = source.split(this.pattern);
		// An index past the last piece gives an empty string.
		if (this.index>=0 && this.index<sa.length)
		{
			return sa[this.index];
		}
		return "";
	}
}
