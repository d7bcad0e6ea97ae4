/*
 * Reformats a date value. A Date is formatted directly. A String is parsed strictly with the
 * source pattern, its whole text must be consumed, and the parsed date is formatted with the
 * destination pattern, which defaults to the source pattern. Null or empty input is formatted as
 * time 0 instead of failing, and transform returns the formatted String.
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

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Transform rule: todate(expr1, srcformat_[yyyyMM] [, destformat_[yyyy-MM]])
 * <p>
 * Return Value: a String
 * 
 */
public class TRTodate implements ITransformRule {
	private String returntype = "Date";
	private TRExpression arg1 = null;
	private SimpleDateFormat sdf_in = null;
	private SimpleDateFormat sdf_out = null;
	@SuppressWarnings("unused")
	private int column = 0;
	/**
	 * Date formatted for null or empty input: time 0, the epoch, shown in the time zone of the
	 * output format.
	 */
	private Date dt_null = new Date(0);

	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length < 2 || args.length > 3) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "todate", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		try {
			// Quotes around the pattern argument are stripped; non-lenient parsing rejects
			// out-of-range fields such as month 13 instead of rolling them over.
			sdf_in = new SimpleDateFormat(DMRule.removeQuote((String) args[1]));
			sdf_in.setLenient(false);
		} catch (IllegalArgumentException e) {
			throw new DMTransformerException(
					"Transform rule 'todate' init exception: the input date format is not correct '"
							+ args[1] + "'");
		}

		if (args.length == 3) {
			try {
				sdf_out = new SimpleDateFormat(
						DMRule.removeQuote((String) args[2]));
			} catch (IllegalArgumentException e) {
				throw new DMTransformerException(
						"Transform rule 'todate' init exception: the output date format is not correct '"
								+ args[2] + "'");
			}
		} else {
			// Without a third argument the output uses the source pattern, so dates come out in
			// the layout they were read in.
			try {
				sdf_out = new SimpleDateFormat(
						DMRule.removeQuote((String) args[1]));
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null) {
			return sdf_out.format(dt_null);
		}
		if (obj instanceof Date) {
			return sdf_out.format(obj);
		} else if (obj instanceof String) {
			if (((String) obj).equals("")) {
				return sdf_out.format(dt_null);
			}
			try {
				String s = (String) obj;
				// Parsing with a ParsePosition returns null instead of throwing and stops at the
				// first unmatched character, so trailing text such as "202401xx" for yyyyMM is
				// caught only by comparing the index with the length.
				ParsePosition pos = new ParsePosition(0);
				Date d = sdf_in.parse(s, pos);
				if (d == null || pos.getIndex() != s.length()) {
					// Both failures become a ParseException, so a single catch reports them with
					// the input text.
					throw new ParseException(s, pos.getErrorIndex());
				}
				return sdf_out.format(d);

			} catch (ParseException e) {
				String msg = "Transform rule 'todate' runtime exception: the return value of first argument is not Date format:"
						+ obj.toString();
				throw new DMTransformerException(msg);
			}
		}
		// Any value that is neither a Date nor a String, e.g. a Long, is rejected.
		String msg = "Transform rule 'todate' runtime exception: the return value of first argument is not Date";
		throw new DMTransformerException(msg);
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;
		else
			return false;
	}

	@Override
	public void uninitialize() {
		arg1.uninitialize();
	}
}
