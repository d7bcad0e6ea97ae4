/*
 * Checks or completes a digit string whose last digit is a check digit computed by getChecksum.
 * transform removes hyphens and spaces, then picks a path by where a '?' sits. If the '?' is at
 * the end it is replaced by the computed digit; if there is no '?' the string is validated to
 * "True" or "False"; a '?' anywhere else raises an exception. The single argument expression comes
 * from the base class's init, which must run before transform.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRCidCheck extends AbstractTransformRule implements ITransformRule
{
	private String returntype = "String";
	private TRExpression arg1 = null;
	/**
	 * Rebuilt on each transform call and handed to replace or validate; replace edits it in place.
	 */
	private StringBuffer sb;

	public TRCidCheck()
	{
		requiredArgs = 1;
	}

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		super.init(col, args, meta, lookupPool, mapVariable);

		arg1 = expressions.get(0);
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		Object obj1 = arg1.doExpress(record).getValue();
		String src = (String)obj1;
		String result = "";
		// Hyphens and spaces go before the length and '?' checks, so "4111-1111-1111-111?" becomes
		// "411111111111111?", 16 characters with '?' at index 15.
		src = src.replaceAll("-", "").replaceAll(" ", "");
		sb = new StringBuffer(src);
		int len = src.length();
		int index = sb.indexOf("?");
		// An empty string also lands here, since indexOf gives -1 and len - 1 is -1; replace then
		// returns its wrong-pattern text.
		if (index == len - 1)
		{
			try
			{
				result = replace(sb);
			}
			catch (NumberFormatException e)
			{
				// A non-digit before the '?' makes getChecksum's parseInt fail, and that is
				// reported as a rule error for this column, shown 1-based.
				String msg = Messages.getString("Error.Transform.RuleRuntime", "sidcheck", Integer.valueOf(column + 1), "the argument cannot be parsed");
				throw new DMTransformerException(msg);
			}
		}
		else if (index == -1)
			result = validate(sb);
		else
		{
			System.out.println("error src = " + src);
			String msg = Messages.getString("Error.Transform.RuleRuntime", "sidcheck", Integer.valueOf(column + 1), "the argument cannot be parsed");
			throw new DMTransformerException(msg);
		}
		return result;
	}

	private String validate(StringBuffer src)
	{
		String result = "False";
		try
		{
			int len = src.length();
			// Only exactly 16 digits are checked; any other length or character gives "False", and
			// any exception is swallowed into the same result.
			if (src.toString().matches("[0-9]{16}"))
			{
				String checksum = getChecksum(src, len);
				if (checksum.equals(src.toString().substring(len - 1)))
					result = "True";
			}
		}
		catch (Exception e) {}
		return result;
	}

	/**
	 * Sums every digit except the last, doubling every other one starting next to the last and subtracting 9 when the
	 * double exceeds 9, then returns the amount that rounds the sum up to a multiple of 10.
	 * Example: sum 47 gives 3, sum 50 gives 0.
	 */
	private String getChecksum(StringBuffer src, int len)
	{
		int sum = 0;
		int checksum = 0;
		for (int i = len - 2; i >= 0; i--)
		{
			String x = Character.toString(src.charAt(i));
			// Parity is counted from the check digit, so 15 and 16 characters double the same
			// positions relative to it.
			if ((len - 2 - i) % 2 == 0)
			{
				int y = Integer.parseInt(x) * 2;
				if (y > 9)
					y -= 9;
				sum += y;
			}
			else
			{
				sum += Integer.parseInt(x);
			}
		}
		if (sum % 10 != 0)
			checksum = 10 - sum % 10;
		return String.valueOf(checksum);
	}

	private String replace(StringBuffer src)
	{
		int len = src.length();
		// The length counts the '?', so 14 or 15 digits are accepted. Tracing "411111111111111?":
		// the doubled positions sum to 8 + 7*2 = 22, the rest to 7, for a total of 29, so the '?'
		// becomes 1.
		if ((len != 16) && (len != 15))
			return "Wrong pattern for this method";

		String checksum = getChecksum(src, len);
		src.replace(len - 1, len, checksum);
		return src.toString();
	}
}
