/*
 * Upper-cases the string form of one sub-expression's value per record, and returns null for a
 * null value. init must succeed first, since it creates the TRExpression that the other methods
 * call into.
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

public class TRUpper implements ITransformRule {
	private TRExpression expr = null;
	private int column;

	@Override
	public String getReturnType() {
		return "String";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = col;
		// Only one argument, the rule text, is allowed.
		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "upper", column + 1);
			throw new DMTransformerException(msg);
		}
		this.expr = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			this.expr.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message is carried over; the original cause is lost.
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = this.expr.doExpress(record).getValue();
		if (obj != null) {
			// toUpperCase() uses the default locale, so results can differ by platform: under a
			// Turkish locale "i" becomes a dotted capital I.
			return obj.toString().toUpperCase();
		}
		return (String) null;
	}

	
	@Override
	public void setSecondPhase(boolean b) {
		this.expr.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		// True exactly when the wrapped expression aggregates.
		if (this.expr.isAggregation()) {
			return true;
		}
		return false;
	}

	
	@Override
	public void uninitialize() {
		expr.uninitialize();
	}		
}
