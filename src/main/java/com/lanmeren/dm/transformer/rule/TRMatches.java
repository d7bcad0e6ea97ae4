package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.util.WildcardFilter;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * matches(source, expression[, option])
 * Without option, returns true if the expression is found in the source string.
 * option is a number: returns that group of the first match, or "" if none.
 * option starts with 'w': the expression is a wildcard, returns true or false.
 * option starts with 'g': returns the groups of all matches; groups are separated
 * 		by the second option character (default tab), matches by the third (default newline).
 */
public class TRMatches extends AbstractTransformRule implements ITransformRule {
	private TRExpression source = null;
	private String expression = null;

	private Pattern pattern;

	/**
	 * 'm' is a plain find, 'e' extracts one group, 'w' is a wildcard find, and 'g' collects all
	 * groups.
	 */
	private char pattenType = 'm'; // 'e', 'm', 'w' or 'g'
	private char delim1 = '\t';
	private char delim2 = '\n';
	private int groupNum = -1;

	public String getReturnType() {
		// Find and wildcard modes return Boolean; group modes return String.
		if (pattenType == 'm' || pattenType == 'w') {
			return "Boolean";
		} else {
			return "String";
		}
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		super.init(col, args, meta, lookupPool, mapVariable);
		if (args.length < 2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument",
					getClass().getSimpleName().substring(2), column + 1);
			throw new DMTransformerException(msg);
		}

		try {
			source = expressions.get(0);

			TRExpression arg1 = expressions.get(1);
			// Evaluated with a null record, so a column reference cannot be used here.
			expression = "" + arg1.doExpress(null).getValue();
			if (args.length >= 3) {
				TRExpression arg2 = expressions.get(2);
				Object exp = arg2.doExpress(null).getValue();
				// An integer option selects the group number; group 0 is the whole match.
				if (exp instanceof Long || exp instanceof Integer) {
					groupNum = ((Number) exp).intValue();
					pattenType = 'e';
				} else {
					String expS = exp.toString();
					// Any other option is read by its first character; a string starting with
					// neither 'w' nor 'g' keeps plain find mode.
					if (expS.charAt(0) == 'w') { // wildcard match
						pattenType = 'w';
						expression = WildcardFilter.wildcardToRegex(expression);
					} else if (expS.charAt(0) == 'g') { // global match
						pattenType = 'g';
						if (expS.length() >= 2) {
							delim1 = expS.charAt(1);
						}
						if (expS.length() >= 3) {
							delim2 = expS.charAt(2);
						}
					}
				}
			}
			pattern = Pattern.compile(expression);

		} catch (Exception e) { 
			throw new DMTransformerException("Unable to start match rule: "+e.getMessage(), e);
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		String value = (String) source.doExpress(record).getValue();
		try {
			// Every mode except 'g' returns exactly one value; execution reaches the final throw
			// only when the mode is unknown.
			if (value == null || pattern == null) { return (pattenType == 'e' || pattenType == 'g') ? "" : (Object) true; }

			Matcher m = pattern.matcher(value);
			if (pattenType == 'm' || pattenType == 'w') {
				return m.find();
			} else if (pattenType == 'e') {
				if (m.find()) {
					// A group number outside 0..groupCount gives "" rather than an exception.
					if (groupNum <= m.groupCount() && groupNum >= 0) {
						return m.group(groupNum);
					} else {
						return "";
					}
				} else {
					return "";
				}
			} else if (pattenType == 'g') {
				StringBuffer ret = new StringBuffer();
				int matchCount = 0;
				while (m.find()) {
					// Matches are joined by delim2 and groups within a match by delim1. Example:
					// (\d)(\d) on "12 34" gives "1\t2\n3\t4". A pattern without groups adds only
					// separators.
					if (matchCount++ != 0) {
						ret.append(delim2);
					}
					for (int i = 1; i <= m.groupCount(); i++) {
						ret.append(m.group(i));
						if (i != m.groupCount()) {
							ret.append(delim1);
						}
					}
				}
				return ret.toString();
			}
		} catch (Exception e) {
			
			String msg = "Transform rule 'matches' runtime exception:\n  source = '" + source 
				+ "'\n" + "  value = '" + value
				+ "'\n" + "  expression = '" + expression + "'.";
			
			throw new DMTransformerException(msg, e);
		}
		throw new DMTransformerException("Rule matches in column " + (column+1)  + ", unknown operation!");
	}

}
