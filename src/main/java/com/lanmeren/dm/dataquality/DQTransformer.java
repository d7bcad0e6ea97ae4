/*
 * Applies the registered rules to each record in turn. initialize verifies the first input and
 * output queues and the properties, then initializes each rule. transform runs every rule's check
 * on its column and writes the result back, so a later rule on the same column sees the earlier
 * rule's output.
 */
package com.lanmeren.dm.dataquality;

import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.Vector;

public class DQTransformer extends DMTransformer {

	private Vector<DQRule> ruleVector = new Vector<DQRule>();
	
	@Override
	protected void close() throws DMTransformerException {
	}

	@Override
	public void initialize() throws DMTransformerException {
		// Repeated calls return early, so rules added after the first successful call are not
		// initialized here.
		if (initialized) {
			return;
		}
		
		if (inputQueue[0] == null) {
			String s = Messages.getString("System.Initial.InputQueueObjectNull");
			DMTransformerException e = new DMTransformerException(s);
			throw e;
		}

		if (outputQueue[0] == null) {
			String s = Messages.getString("System.Initial.OutputQueueObjectNull");
			DMTransformerException e = new DMTransformerException(s);
			throw e;			
		}

		if (prop == null) {
			DMTransformerException e = new DMTransformerException("Property is null in DQTransformer");
			throw e;	
		}

		for (int i = 0; i < ruleVector.size(); i++) {
			DQRule rule = ruleVector.get(i);
			rule.initialize();
		}
		
		initialized = true;
	}

	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		try {
			for (int i = 0; i < ruleVector.size(); i++) {
				DQRule rule = ruleVector.get(i);
				
				int index = rule.getColumnIndex();
				String newdata = rule.check(record.getData(index));
				record.setData(index, newdata);
			}
			
			return record;
		}
		catch(DMTransformerException e) {
			String msg = "Data quality check failed at record count " + recordCount + "." + "\n" + record.toString();
			throw new DMTransformerException(msg, e);
		}
		
	}

	/**
	 * Rules run in the order they are added.
	 */
	public void addRule(DQRule rule) {
		ruleVector.add(rule);
	}
}
