/*
 * Returns the current time as a String, using a pattern fixed at init: the default pattern when no
 * argument is given, otherwise the text of the single argument expression.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Transform rule: sysdate [
 * (format_[yyyy-MM-dd_HH:mm:ss.SSS^yyyy-MM-dd_hh:mm:ss.SSS^yyyy/MM/dd/_HH:mm:ss])
 * ] <p> Return Value: a String
 * 
 */
public class TRSysdate implements ITransformRule {
	private SimpleDateFormat sdf = null;
	@SuppressWarnings("unused")
	private String default_fmt = "yyyy-MM-dd hh:mm:ss.SSS";
	private TRExpression arg1 = null;
	@SuppressWarnings("unused")
	private int column = 0;

	@Override
	public String getReturnType() {
		return "String";
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length > 1) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "sysdate",
					column + 1);
			throw new DMTransformerException(msg);
		}

		// The default pattern uses hh, the 12-hour clock field, and has no AM/PM marker.
		if (args.length == 0) {
			sdf = new SimpleDateFormat(default_fmt);
			return;
		}

		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		// The pattern expression is evaluated once, here, with no record, so every transform uses
		// the same pattern, and a bad pattern fails init rather than transform.
		Object obj = arg1.doExpress(null).getValue();
		String fmt = obj.toString();
		try {
			sdf = new SimpleDateFormat(fmt);
		} catch (IllegalArgumentException e) {
			throw new DMTransformerException(
					"Transform rule 'sysdate' init exception: format is not correct '"
							+ fmt + "'");
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		String data = null;
		// Each call reads the clock anew and ignores the record, so records processed at different
		// moments may get different values.
		data = sdf.format(Calendar.getInstance().getTime());
		return data;
	}

	@Override
	public void setSecondPhase(boolean b) {
		if (arg1 != null)
			arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		// Aggregates only if the pattern expression does; with no argument it never does.
		if ((arg1 != null) && arg1.isAggregation())
			return true;
		else
			return false;
	}

	@Override
	public void uninitialize() {
		if (arg1 != null)
			arg1.uninitialize();
	}
}
