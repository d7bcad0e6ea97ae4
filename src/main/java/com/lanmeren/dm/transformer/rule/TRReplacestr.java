/*
 * Transform rule that replaces substrings of a text value. The arguments are, in order, a case
 * flag, the subject text, one or more patterns and a final replacement; init requires at least
 * four and compiles each into a TRExpression. The case flag is evaluated once during init and
 * fixes the matching mode for every later call. transform evaluates the subject and the
 * replacement for each record. It then applies the patterns in argument order, each to the result
 * of the one before, and returns the final text.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class TRReplacestr implements ITransformRule
{
	private String returntype = "String";
	private TRExpression caseflag = null;
	private TRExpression arg1 = null;
	private List<TRExpression> replacer = new ArrayList<TRExpression>();
	private TRExpression newString = null;
	private boolean isCaseSensitive = false;
	private int column = 0;

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		column = col;
		if (args.length < 4)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument",
					"replacestr", column + 1);
			throw new DMTransformerException(msg);
		}
		caseflag = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			caseflag.init(column, localArgs, meta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		// The flag is evaluated with a null record, so it is computed once before any record
		// exists. Its text must be exactly "1" for case-sensitive or "0" for case-insensitive
		// matching.
		Object tempCase = caseflag.doExpress(null);
		String caseStr = tempCase.toString();
		if (!caseStr.equals("1") && !caseStr.equals("0"))
		{
			throw new DMTransformerException("Transform rule 'replacestr' init exception: case flag is not correct");
		}
		isCaseSensitive = caseStr.equals("1");
		arg1 = new TRExpression();
		int index = 2;
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[1]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		// Every argument between the subject and the last one becomes a pattern, so with exactly
		// four arguments there is a single pattern at index 2.
		while (index < args.length-1)
		{
			TRExpression tr = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[index]);
				tr.init(column, localArgs, meta, lookupPool, mapVariable);
				replacer.add(tr);
				index++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}

		newString = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[args.length-1]);
			newString.init(column, localArgs, meta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = newString.doExpress(record).getValue();

		// A null subject gives null without evaluating any pattern. A non-String subject, such as
		// a number, throws instead of being converted.
		if (obj1 == null)
		{
			return (String)null;
		}
		if (obj1 instanceof String)
		{
			String text = obj1.toString();
			for(TRExpression tr : replacer)
			{
				Object pattern = tr.doExpress(record).getValue();
				if (pattern instanceof String)
				{
					String rep = pattern.toString();
					
					// In case-sensitive mode the pattern is used as a Java regex exactly as given.
					// Otherwise regexCaseInsensitive rewrites it so each character matches
					// literally. An empty pattern becomes an empty regex, which matches at every
					// position, so subject "ab" with replacement "-" gives "-a-b-".
					rep = isCaseSensitive ? rep : regexCaseInsensitive(rep);
					if (obj2 == null)
					{
						throw new DMTransformerException("Transform rule 'replacestr' runtime exception: the return value of last argument is null");
					}
					// quoteReplacement makes any $ and \ in the replacement literal, so they are
					// not read as group references.
					text = text.replaceAll(rep, Matcher.quoteReplacement(obj2.toString()));
				}
				else
				{
					String msg = "Transform rule 'replacestr' runtime exception: the return value of argument is not String\n" + (pattern == null ? "null" : pattern.getClass().getName());
					throw new DMTransformerException(msg);
				}
			}
			return text;
		}
		else
		{
			String msg = "Transform rule 'replacestr' runtime exception: the return value of first argument is not String";
			throw new DMTransformerException(msg);
		}
	}
	
	// Builds a pattern with one character class per character, letters matching either case
	public String regexCaseInsensitive(String text)
	{
		char[] carray = text.toCharArray();
		String retext = "";
		for(char ch : carray)
		{
			// ASCII letters (codes 65-90 and 97-122) get both cases in one class, so 'a' gives
			// "[Aa]" and 'B' gives "[bB]". Other letters and digits go into a class unchanged, so
			// non-ASCII letters still match case-sensitively.
			if ((ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122))
			{
				retext += "[" + (ch <= 90 ? (ch + "").toLowerCase() : (ch + "").toUpperCase()) + ch + "]";
			}
			else
			{
				// Any other character is escaped with a backslash inside its class, so "." becomes
				// "[\.]" and matches only a literal dot. For example, "aB." yields "[Aa][bB][\.]".
				retext += "[" + (Character.isLetterOrDigit(ch) ? "" : "\\") + ch + "]";
			}
		}
		return retext;
	}

	public void setSecondPhase(boolean secondPhase)
	{
		arg1.setSecondPhase(secondPhase);
		newString.setSecondPhase(secondPhase);
	}

	public boolean isAggregation()
	{
		if (arg1.isAggregation())
		{
			return true;
		}
		if (newString.isAggregation())
		{
			return true;
		}
		return false;
	}

	@Override
	public void uninitialize()
	{
		if (arg1 != null)
		{
			arg1.uninitialize();
		}
		if (newString != null)
		{
			newString.uninitialize();
		}
		if (caseflag != null)
		{
			caseflag.uninitialize();
		}
	}
}
