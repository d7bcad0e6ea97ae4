/*
 * Maps a string through a MapConverter. init builds the two argument expressions through the
 * parent rule, then evaluates the second one once, with no record, to get the map name, and builds
 * the converter from it. Each transform call then evaluates the first expression against the
 * record and returns what the converter gives back. init must run before transform, since mc stays
 * null until then.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRNodeObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TRStrMap extends AbstractTransformRule implements ITransformRule 
{
	private String returntype="String";
	private MapConverter mc = null;
	
	public  TRStrMap(){
		super();
		// Set in the constructor, so the value is already in place when init runs.
		requiredArgs = 2;
	}
//	StrMap(origin, mapfile)
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException
	{
		super.init(col,args,meta,lookupPool,mapVariable);
		
		try {
			String mapName = (String)this.expressions.get(1).doExpress(null).getValue();
			// An IOException while building the converter is wrapped in DMTransformerException
			// with its cause kept, so a bad map name fails the rule at init rather than on the
			// first record.
			mc = new MapConverter(mapName);
		} catch (IOException e) {
			throw new DMTransformerException("TRStrMap:initial MapConverter error",e);
		}
	}
	
	/**
	 * Get return data type
	 * 
	 * @return return data type
	 */	
	public String getReturnType()
	{
		return returntype;
	}

	
	/**
	 * Execute 'strmap' rule
	 * 
	 * @param record source record
	 * @return return new value of target field
	 * @throws DMTransformerException
	 */
	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		String text = (String)this.expressions.get(0).doExpress(record).getValue();
		try {
			// Any failure during conversion, checked or unchecked, is wrapped in
			// DMTransformerException with its cause kept.
			return mc.convert(text);
		} catch (Exception e) {
			throw new DMTransformerException("TRStrMap:Error convert string",e);
		}
	}
}
