/*
 * Strips every control character below the space character from the string form of one
 * sub-expression's value per record, and passes null through. init must succeed first, because it
 * builds the one TRExpression that every other method delegates to.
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

public class TRTrimIvc implements ITransformRule {
	private TRExpression expr = null;
	private int column = 0;

	@Override
	public String getReturnType() {
		return "String";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = col;
		// Only one argument is accepted, the rule text of the sub-expression, and any other count
		// fails before anything is parsed.
		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "trimnewline", column + 1);
			throw new DMTransformerException(msg);
		}
		this.expr = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			expr.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			// Parse or init failures are rethrown with only their message, so the original
			// exception type and cause are dropped.
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = this.expr.doExpress(record).getValue();
		if (obj == null) {
			return (String) null;
		}
		String data = obj.toString();
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			// Keeps characters with code 32 or higher, dropping tab, CR, LF and NUL but keeping
			// DEL; for example "a\tb\r\n" becomes "ab".
			if (ch >= ' ') {
				sbuf.append(ch);
			}
		}
		return sbuf.toString();
	}

	
	@Override
	public void setSecondPhase(boolean b) {
		this.expr.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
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
