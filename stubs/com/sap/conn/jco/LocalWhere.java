// Stand-in for SAP JCo (no registry serves it): row selection of the local file-backed SAP system.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A plain subset of an ABAP WHERE condition over the fields of one record: comparisons
 * (= &lt;&gt; != &lt; &gt; &lt;= &gt;= EQ NE LT GT LE GE) of a field with a 'quoted' or numeric
 * literal, field LIKE 'pattern' (% and _), field [NOT] IN ( literal, ... ), NOT, AND, OR and
 * parentheses. Keywords and field names ignore case; CHAR values compare without trailing blanks;
 * numeric fields compare as numbers, DATE fields as yyyyMMdd.
 */
final class LocalWhere
{
	private interface Node
	{
		boolean test(Object[] row);
	}

	private final LocalMetaData meta;
	private final List<String> tokens = new ArrayList<String>();
	private int pos = 0;
	private final Node root;

	/**
	 * Parses the condition; a blank one selects every row. A syntax error or unknown field raises
	 * IllegalArgumentException.
	 */
	LocalWhere(String condition, LocalMetaData meta)
	{
		this.meta = meta;
		tokenize(condition == null ? "" : condition);
		if (tokens.isEmpty())
			root = null;
		else
		{
			root = or();
			if (pos < tokens.size())
				throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in condition: " + condition);
		}
	}

	boolean matches(Object[] row)
	{
		return root == null || root.test(row);
	}

	private void tokenize(String s)
	{
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (c == '\'')
			{
				StringBuilder b = new StringBuilder("'");
				i++;
				while (true)
				{
					if (i >= s.length())
						throw new IllegalArgumentException("Unterminated literal in condition: " + s);
					if (s.charAt(i) == '\'')
					{
						if (i + 1 < s.length() && s.charAt(i + 1) == '\'')
						{
							b.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					b.append(s.charAt(i++));
				}
				tokens.add(b.toString());
			}
			else if ("()=,".indexOf(c) >= 0)
			{
				tokens.add(String.valueOf(c));
				i++;
			}
			else if (c == '<' || c == '>' || c == '!')
			{
				String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
				if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!="))
				{
					tokens.add(two);
					i += 2;
				}
				else if (c == '!')
					throw new IllegalArgumentException("Unexpected '!' in condition: " + s);
				else
				{
					tokens.add(String.valueOf(c));
					i++;
				}
			}
			else
			{
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=,<>!'".indexOf(s.charAt(j)) < 0)
					j++;
				tokens.add(s.substring(i, j));
				i = j;
			}
		}
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean accept(String word)
	{
		if (word.equalsIgnoreCase(peek()))
		{
			pos++;
			return true;
		}
		return false;
	}

	private String next(String what)
	{
		if (pos >= tokens.size())
			throw new IllegalArgumentException("Condition ends where " + what + " is expected");
		return tokens.get(pos++);
	}

	private Node or()
	{
		Node left = and();
		while (accept("OR"))
		{
			final Node l = left, r = and();
			left = row -> l.test(row) || r.test(row);
		}
		return left;
	}

	private Node and()
	{
		Node left = not();
		while (accept("AND"))
		{
			final Node l = left, r = not();
			left = row -> l.test(row) && r.test(row);
		}
		return left;
	}

	private Node not()
	{
		if (accept("NOT"))
		{
			final Node n = not();
			return row -> !n.test(row);
		}
		if (accept("("))
		{
			Node n = or();
			if (!accept(")"))
				throw new IllegalArgumentException("Missing ')' in condition");
			return n;
		}
		return comparison();
	}

	private Node comparison()
	{
		String field = next("a field name");
		final int index = meta.indexOf(field);
		if (index < 0)
			throw new IllegalArgumentException("Field '" + field + "' is not in " + meta.getName());
		final String type = meta.getTypeAsString(index);
		if (accept("LIKE"))
		{
			String lit = literal(next("a pattern"));
			StringBuilder re = new StringBuilder();
			for (char c : lit.toCharArray())
				re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			final Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL);
			return row -> p.matcher(text(row[index], type)).matches();
		}
		boolean negate = accept("NOT");
		if (accept("IN"))
		{
			if (!accept("("))
				throw new IllegalArgumentException("Missing '(' after IN");
			final List<String> values = new ArrayList<String>();
			do
				values.add(literal(next("a literal")));
			while (accept(","));
			if (!accept(")"))
				throw new IllegalArgumentException("Missing ')' after IN list");
			final boolean neg = negate;
			return row -> {
				boolean found = false;
				for (String v : values)
					found |= compare(row[index], type, v) == 0;
				return found != neg;
			};
		}
		if (negate)
			throw new IllegalArgumentException("NOT after field '" + field + "' must be followed by IN");
		String op = next("an operator").toUpperCase();
		final String lit = literal(next("a literal"));
		switch (op)
		{
		case "=": case "EQ":
			return row -> compare(row[index], type, lit) == 0;
		case "<>": case "!=": case "NE":
			return row -> compare(row[index], type, lit) != 0;
		case "<": case "LT":
			return row -> compare(row[index], type, lit) < 0;
		case ">": case "GT":
			return row -> compare(row[index], type, lit) > 0;
		case "<=": case "LE":
			return row -> compare(row[index], type, lit) <= 0;
		case ">=": case "GE":
			return row -> compare(row[index], type, lit) >= 0;
		default:
			throw new IllegalArgumentException("Unknown operator '" + op + "'");
		}
	}

	/** Text of a 'quoted' literal or a number. */
	private static String literal(String token)
	{
		if (token.startsWith("'"))
			return token.substring(1);
		try
		{
			new BigDecimal(token);
			return token;
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("'" + token + "' is not a literal");
		}
	}

	private static boolean numeric(String type)
	{
		return type.equals(LocalMetaData.INT) || type.equals(LocalMetaData.BCD) || type.equals(LocalMetaData.FLOAT)
				|| type.equals(LocalMetaData.NUM);
	}

	private static String text(Object value, String type)
	{
		if (value instanceof Date)
			return new SimpleDateFormat("yyyyMMdd").format((Date) value);
		return rtrim(LocalMetaData.text(value));
	}

	private static String rtrim(String s)
	{
		int e = s.length();
		while (e > 0 && s.charAt(e - 1) == ' ')
			e--;
		return s.substring(0, e);
	}

	private static int compare(Object value, String type, String literal)
	{
		if (numeric(type))
		{
			try
			{
				String v = LocalMetaData.text(value).trim();
				return new BigDecimal(v.isEmpty() ? "0" : v).compareTo(new BigDecimal(literal.trim()));
			}
			catch (NumberFormatException e)
			{
				// not a number on one side: compare as text
			}
		}
		if (type.equals(LocalMetaData.DATE))
			literal = literal.replace("-", "");
		return text(value, type).compareTo(rtrim(literal));
	}
}
