/*
 * Converts a compact all-digit year-month or year-month-day string, whose leading year digits are
 * offset by 1911, into a four-digit-year form and checks that the result is a real calendar date.
 * The first argument gives the source. An optional second one gives a default, returned when the
 * source has the wrong shape or is not a valid date; with no default the trimmed source is
 * returned. Argument parsing is left to AbstractTransformRule.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRNodeObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class TRCalconvert extends AbstractTransformRule implements ITransformRule {

	private String returntype = "String";

	@Override
	public void init(final int col, final Object[] args, final List<DMMetaColumn> meta, final Map<String, Map<String, String>> lookupPool, final Map<String, TRNodeObject> varMap) throws DMTransformerException {
		if (args.length < 1){
			String mgs = "Arguments list too short! You must at least provide 1 arguments.";
			throw new DMTransformerException(mgs);
		}
		super.init(col, args, meta, lookupPool, varMap);
	}

	@Override
	public String getReturnType() {
		return this.returntype;
	}

	@Override
	public Object transform(final IDMRecord record) throws DMTransformerException {
		//get source
		Object obj = expressions.get(0).doExpress(record).getValue();
		String source = (obj == null ? null : obj.toString());
		//get defValue
		String defVal = null;
		if (expressions.size() > 1) {
			// The default is built by string concatenation, so it is never null once a second
			// argument exists.
			defVal = "" + expressions.get(1).doExpress(record).getValue();
		}
		//get value after transform
		return convert(source, defVal);
	}
	private static String convert(String source, String defVal){
		source = (source == null ? "" :source.trim());
		int len = source.length();
		// Inputs of 4 or 6 digits carry a two-digit year and 5 or 7 digits a three-digit year,
		// with month or month and day after it; for example, year digits 99 become 99 + 1911 =
		// 2010.
		if ((len == 4 || len == 6) && isAllDigit(source))  {
			String twYear = source.substring(0, 2);
			String monthDay = source.substring(2);
			String westYear = String.valueOf(Integer.valueOf(twYear) + 1911);
			return valideDate(westYear + monthDay, source, defVal);
		} else if ((len == 5 || len == 7) && isAllDigit(source)) {
			String twYear = source.substring(0, 3);
			String monthDay = source.substring(3);
			String westYear = String.valueOf(Integer.valueOf(twYear) + 1911);
			return valideDate(westYear + monthDay, source, defVal);
		} else {
			return ((defVal == null ? source : defVal));
		}
	}
	private static boolean isAllDigit(String str){
		for(int i = str.length() - 1; i>=0; i--){
			if ((str.charAt(i)< '0') || (str.charAt(i)>'9')){
				return false;
			}
		}
		return true;
	}
	protected static String valideDate(String date, String source, String defValue){
		int srcLen = source.length();
		String dateFormat = "";
		// An input of 4 or 5 characters is checked as yyyyMM and 6 or 7 as yyyyMMdd. Non-lenient
		// parsing rejects values such as month 13 or day 31 in a 30-day month.
		if (srcLen == 4 || srcLen == 5) {
			dateFormat = "yyyyMM";
		}
		else if (srcLen == 6 || srcLen == 7) {
			dateFormat = "yyyyMMdd";
		}
			
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setLenient(false);
		try{
			sdf.parse(date);
			return date;
		} catch (ParseException e){
			return ((defValue == null ? source : defValue));
		}
	}
}
