/*
 * Takes no arguments and yields null for every record, with declared type "String"; it keeps no
 * state and ignores phases.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRNull implements ITransformRule{
	private int column = 0;
	
	@Override
	public String getReturnType() {
		return "String";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		column = col;
		// Any argument at all is rejected; the column is reported 1-based.
		if(args.length>0) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "null", column + 1);
			throw new DMTransformerException(msg);
		}
	}

	@Override
	public Object transform(IDMRecord record)throws DMTransformerException {
		return null;
	}

	@Override
	public void setSecondPhase(boolean b) {
	}

	@Override
	public boolean isAggregation() {
		// Never an aggregation, so the phase and uninitialize calls have nothing to do.
		return false;
	}
	
	@Override
	public void uninitialize() {
		
	}

}
