/*
 * A transformer whose lifecycle methods and handle do nothing and whose transform returns null for
 * every record.
 */
package com.lanmeren.dm.handler;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

public class ErrorHandler extends DMTransformer {
	
	@Override
	public void initialize() throws DMTransformerException {
	}

	@Override
	protected void close() throws DMTransformerException {
	}
	
	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		return null;
	}
	
	
	public void handle(DMRecord rec)
	{}

}
