/*
 * Contract for a rule: init takes its index, parameters, column metadata, join tables and config
 * nodes, and transform then maps one record to an Object; the other methods cover return type,
 * phase, aggregation and uninitialize.
 */
package com.lanmeren.dm.core;

import com.lanmeren.dm.transformer.TRNodeObject;

import java.util.List;
import java.util.Map;

public interface ITransformRule {
	/**
	 * 
	 * @param ruleIndex
	 * @param params
	 * @param columnMeta
	 * @param joinTables
	 * @param configNode
	 * @throws DMTransformerException
	 */
	public void init(
			int ruleIndex, 
			Object[] params,
			List<DMMetaColumn> columnMeta,
			Map<String, Map<String, String>> joinTables,
			Map<String, TRNodeObject> configNode
	) throws DMTransformerException;
	
	public Object transform(IDMRecord iRecord) throws DMTransformerException;
	
	public String getReturnType();
	
	public void setSecondPhase(boolean secondPhase);
	
	public void uninitialize();
	
	public boolean isAggregation();
}
