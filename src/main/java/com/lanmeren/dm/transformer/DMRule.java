package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.transformer.rule.TRRuleFactory;
import com.lanmeren.dm.util.PostActionTokenizer;
import com.lanmeren.dm.util.PostExpressActionParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class DMRule {
	public static void addRule(String ruleName, Class<?> ruleClass) {
		TRRuleFactory.addRule(ruleName, ruleClass);
	}
	
	public static String removeQuote (String text) {
		String resulttext = text.trim();
		// The quote test and the stripping use the untrimmed text, so " 'a' " keeps its quotes and
		// comes back as "'a'", while "'a'" gives "a".
		if ( text.startsWith("'") && text.endsWith("'") ) {
			resulttext = text.substring(1, text.length()-1);
		}
		else if ( text.startsWith("\"") && text.endsWith("\"") ) {
			resulttext = text.substring(1, text.length()-1);
		}
		
		return resulttext;
	}
	
	public static boolean isStringValue (String s) {
		// A text made of a single quote character also counts, since it both starts and ends with
		// it.
		if ( s.startsWith("'") && s.endsWith("'") ) { 
			return true;
		}
		else if ( s.startsWith("\"") && s.endsWith("\"") ) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isStartWithNumber (String s) {
		// Only a leading digit, or a '-' or '.' directly followed by a digit, qualifies: "-7" and
		// ".5" pass, "-" and "-.5" fail.
		if ( s == null ) return false;
		char ch = s.charAt(0);
		if ( ch >= '0' && ch <= '9' ) {
			return true;
		}
		if ( ch == '-' ) {
			if ( s.length() > 1 ) {
				if ( s.charAt(1) >= '0' && s.charAt(1) <= '9' ) {
					return true;
				}
				else
					return false;
			}
			else
				return false;
		}
		if ( ch == '.' ) {
			if ( s.length() > 1 ) {
				if ( s.charAt(1) >= '0' && s.charAt(1) <= '9' ) {
					return true;
				}
				else
					return false;
			}
			else
				return false;
		}
		return false;
	}
	
	public static Object parseNumber (String s) {
		// A '.' anywhere selects Double, otherwise Long: "3.0" gives 3.0, "42" gives 42L, and
		// "1e5" or a value beyond the long range fails parsing and yields null.
		int idx = s.indexOf(".");
		try {
			if ( idx != -1 ) {
				Double d = Double.parseDouble(s);
				return d;
			}
			else {
				Long l = Long.parseLong(s);
				return l;
			}
		}
		catch (NumberFormatException e) {}
		
		return null;
	}
	
	public static int findColumn(List<DMMetaColumn> inmeta, String name) {
		// Returns the first case-insensitive match, or -1 when none matches; getColumnMeta below
		// does the same but returns the column itself or null.
		for (int i = 0; i < inmeta.size(); ++i) {
			if (inmeta.get(i).columnName.toLowerCase().equals(name.toString().toLowerCase())) {
				return i;
			}
		}
		
		return -1;
	}
	
	public static DMMetaColumn getColumnMeta(List<DMMetaColumn> inmeta, String name) {
		for (int i = 0; i < inmeta.size(); ++i) {
			if (inmeta.get(i).columnName.toLowerCase().equals(name.toString().toLowerCase())) {
				return inmeta.get(i);
			}
		}
		
		return null;
	}
	
	public static boolean isBooleanValue(String s) {
		String bs = s.toLowerCase();
		if (bs.equals("false") || bs.equals("true"))
			return true;
		else if ( bs.equals("0") || bs.equals("1") )
			return true;
		return false;
	}
	
	public static boolean getBooleanValue(String s) {
		String bs = s.toLowerCase();
		// Text that isBooleanValue rejects also yields false here, so callers need isBooleanValue
		// to tell "false" from an invalid value.
		if (bs.equals("false") || bs.equals("0"))
			return false;
		else if ( bs.equals("true") || bs.equals("1") )
			return true;
		return false;
	}
	
	public static char findNextNonWhiteSpace(String text, int pos) {
		char ch;
		do {
			if ( pos == text.length() ) return '\uFFFF';
			ch = text.charAt(pos++);
		} while ( ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' );
		return ch;
	}
	
	public static List<String> parseRule(String rule) throws Exception {
		List<String> expr = new ArrayList<String>();
		
		if ( rule == null ) return expr;
		
		rule = rule.trim();
		if ( rule.equals("") ) return expr;
		
		StringBuffer sbuf = new StringBuffer();
		// bFirst is set once a word or value has started in sbuf; a '(' arriving while it is set
		// opens a call group kept in sbuf as one token. pcount is the current depth and
		// inParentheseCount the depth just outside the open group.
		boolean bFirst = false;
		boolean bInParenthese = false;
		boolean bDoubleQuote = false;
		boolean bSingleQuote = false;
		boolean bComment = false;
		int inParentheseCount = 0;
		int pcount = 0;
		char ch = 0, lastch = 0;

		for (int index = 0; index < rule.length(); index++) {
			lastch = ch;
			
			ch = rule.charAt(index);
			
			if (bComment) {
				if (ch == '/') {
					if (lastch == '*') {
						bComment = false;
					}
					ch = 0;
					lastch = 0;
				}
				continue;
			}
			else if (bDoubleQuote) {
				if ( ch == '"' ) {
					// A backslash before '"' is replaced by the quote itself and the string stays
					// open.
					if ( lastch == '\\' ) {
						sbuf.deleteCharAt(sbuf.length()-1);
						sbuf.append(ch);
						continue;
					}
					
					sbuf.append(ch);
					// A closed string becomes its own token, except inside a call group, where it
					// stays part of the group text.
					if ( !bInParenthese ) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bDoubleQuote = false;
					continue;
				}
				else if ( ch == '/' && lastch == '\\' ) {
					ch = ' ';
					continue;
				}
				
				sbuf.append(ch);
				continue;
			}
			else if (bSingleQuote) {
				// Single-quoted text has no escape handling; the next quote always closes it.
				if ( ch == '\'' ) {
					sbuf.append(ch);
					if ( !bInParenthese ) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bSingleQuote = false;
					continue;
				}
				sbuf.append(ch);
				continue;
			}
			// check if it is comment block
			else if ( lastch == '/' && ch == '*' ) {
				bComment = true;
				continue;
			}
			else if ( ch == '/' && index + 1 < rule.length() ) {
				if ( rule.charAt(index+1) == '*' ) {
					continue;
				}
			}
			
			if (ch == '(') {
				// Example: "substr(a, 1) + 2" yields "substr(a, 1)", "+", "2", while "(a + 1)"
				// yields separate "(" and ")" tokens.
				if (bFirst) {
					sbuf.append(ch);
					if ( !bInParenthese ) {
						inParentheseCount = pcount;
					}
					bInParenthese = true;
				} else {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					expr.add("(");
				}

				pcount++;
			} else if (ch == ')') {
				pcount--;

				// Back at depth zero, an open group is emitted whole; otherwise the pending text
				// and a ")" token are.
				if (pcount == 0) {
					if ( bInParenthese ) {
						sbuf.append(ch);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						bInParenthese = false;
					}
					else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						}
						expr.add(")");
					}
					continue;
				}

				// More ')' than '(' so far aborts at once, reporting the position.
				if ( pcount < 0 ) {
					String s = "Unmatched left parentheses at position " + index + "\n" + rule;
					throw new Exception(s);
				}
				
				if (pcount > 0) {
					if ( bInParenthese ) {
						sbuf.append(ch);
						// A group opened inside outer parentheses ends when depth returns to its
						// starting level; its text stays in sbuf until the next separator emits
						// it, so "(f(x) + 1)" gives "(", "f(x)", "+", "1", ")".
						if ( pcount == inParentheseCount ){
							bInParenthese = false;
						}
					}
					else {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						}
						expr.add(")");
					}
				}
			} else if ( bInParenthese ){
				// Inside a group every character is copied as is; quotes switch to the string
				// states so parentheses within them leave the depth unchanged.
				sbuf.append(ch);
				if ( ch == '"' && !bSingleQuote ) {
					bDoubleQuote = true;
				}
				else if ( ch == '\'' && !bDoubleQuote ) {
					bSingleQuote = true;
				}
			}
			else if ( "+-*/%".indexOf(ch) >= 0 && index < rule.length() - 1
					&& ( rule.charAt(index + 1) == '=' || rule.charAt(index + 1) == ch && ( ch == '+' || ch == '-' ) ) ) {
				// "+=", "-=", "*=", "/=", "%=", "++" and "--" are one token each, as "@=" is
				if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
					bFirst = false;
				}
				expr.add(rule.substring(index, index + 2));
				// Advances past the second character and leaves it in ch, so the next iteration
				// sees it as lastch.
				ch = rule.charAt(++index);
			}
			else if (ch == '+') {
				if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
					bFirst = false;
				}
				expr.add("+");
			} else if (ch == '-') {
				// Right after a word character '-' is subtraction: "a-b" gives "a", "-", "b".
				if (bFirst) {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					}
					expr.add("-");
				} else if (lastch == 0) {
					// a leading '-' is part of the value
					sbuf.append(ch);
				} else if (lastch == ' ' || lastch == '\t' || lastch == '\r' || lastch == '\n' || lastch == ',' || lastch == '(' && lastch != ')') {
					// After whitespace, ',' or '(' the last emitted token decides: after one
					// ending in ")" this is subtraction, otherwise a sign, so "a -1" gives "a",
					// "-1" but "f(x) -1" gives "f(x)", "-", "1".
					String lastexpr = expr.get(expr.size() - 1);
					if (lastexpr.endsWith(")") && !lastexpr.equals("*") && !lastexpr.equals("/") && !lastexpr.equals("+") && !lastexpr.equals("-")) {
						if (sbuf.length() > 0) {
							expr.add(sbuf.toString());
							sbuf = new StringBuffer();
							bFirst = false;
						}
						expr.add("-");
					} else {
						sbuf.append(ch);
						bFirst = true;
					}
				} else {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					}
					expr.add("-");
				}
			} else if (ch == '*') {
				if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
					bFirst = false;
				}
				expr.add("*");
			} else if (ch == '/') {
				if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
					bFirst = false;
				}
				expr.add("/");
			} else if (ch == '%') {
				// With nothing pending and a non-blank next character, '%' starts a %name% token
				// that the next '%' closes, so "%HOME%" is one token, while "a%b" and "a % b" both
				// give "a", "%", "b".
				char nextch = ' ';
				if (index < rule.length() - 1)
					nextch = rule.charAt(index + 1);
				if (sbuf.length() > 0) {
					if (sbuf.charAt(0) == '%') {
						sbuf.append(ch);
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					} else {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
						expr.add("%");
					}
				} else if (nextch == ' ' || nextch == '\t') {
					expr.add("%");
				} else {
					sbuf.append(ch);
				}
			} else if (ch == '&' && lastch == '&') {
				// && operator
				if (sbuf.length() > 0) {
					// The first '&' was stored as an ordinary character, so it is removed before
					// the pending text is emitted: "a&&b" gives "a", "&&", "b".
					sbuf.deleteCharAt(sbuf.length() - 1);
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
				}
				expr.add("&&");
			} else if (ch == '|' && lastch == '|') {
				// || operator
				if (sbuf.length() > 0) {
					sbuf.deleteCharAt(sbuf.length() - 1);
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
					}
					bFirst = false;
				}
				expr.add("||");
			} else if (ch == '@') {
				// skip for @=
				if (index < rule.length() - 1 && rule.charAt(index + 1) == '=') {
					continue;
				}
				sbuf.append(ch);
				bFirst = true;
			} else if (ch == '!') {
				// skip for !=
				if (index < rule.length() - 1 && rule.charAt(index + 1) == '=') {
					continue;
				}
				sbuf.append(ch);
				bFirst = true;
			} else if (ch == '>') {
				// skip for >=
				if (index < rule.length() - 1 && rule.charAt(index + 1) == '=')
					continue;
				else {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					}
					expr.add(">");
				}
			} else if (ch == '<') {
				// skip for <=
				if (index < rule.length() - 1 && rule.charAt(index + 1) == '=')
					continue;
				else {
					if (sbuf.length() > 0) {
						expr.add(sbuf.toString());
						sbuf = new StringBuffer();
						bFirst = false;
					}
					expr.add("<");
				}
			} else if (ch == '=') {
				if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
					bFirst = false;
				}
				// lastch still holds the skipped '@', '>', '<' or '!', which turns the pair into
				// one token such as ">=".
				if (lastch == '@')
					expr.add("@=");
				else if (lastch == '>')
					expr.add(">=");
				else if (lastch == '<')
					expr.add("<=");
				else if (lastch == '!')
					expr.add("!=");
				else
					expr.add("=");
			} else if (ch == '"') {
				// An opening quote outside a group does not emit pending text, so the quoted part
				// joins any word already in sbuf.
				bDoubleQuote = true;
				sbuf.append(ch);
			}
			else if (ch == '\'') {
				bSingleQuote = true;
				sbuf.append(ch);
			}			
			else if (ch == ',') {
				if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
					bFirst = false;
				}
				expr.add(",");
			} else if ( !bFirst && ( ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' ) ) {
				// don't add char in the beginning
				continue;
			} else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
				// Whitespace ends a word unless the next non-blank is '(', so "func (a)" is
				// grouped as "func(a)".
				char nextch = findNextNonWhiteSpace(rule, index);
				if (nextch == '(') {
				}
				else if (sbuf.length() > 0) {
					expr.add(sbuf.toString());
					sbuf = new StringBuffer();
					bFirst = false;
				}
			} else {
				sbuf.append(ch);
				bFirst = true;
			}
		}

		// Text still pending at the end becomes the last token; an unclosed '(' then aborts the
		// parse.
		if (sbuf.length() > 0) {
			expr.add(sbuf.toString());
			sbuf = new StringBuffer();
			bFirst = false;
		}
		
		if (pcount < 0) {
			String s = "Unmatched left parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}
		else if (pcount > 0) {
			String s = "Missing left parentheses before end of rule\n" + rule;
			throw new Exception(s);
		}

		return expr;
	}
	
    public static Deque<String> listToDeque(List<String> strlist) throws Exception {
        // A null or empty token list gives an empty deque without invoking the parser; otherwise
        // the tokens go through PostActionTokenizer and PostExpressActionParser, with
        // DMTransformerException set as the parser's exception class, and its stack is returned.
        if ( strlist == null || strlist.size() == 0 ) return new ArrayDeque<String>();

        PostExpressActionParser parser = new PostExpressActionParser(new PostActionTokenizer(strlist));
        parser.setException(DMTransformerException.class);

        return parser.getStack();
    }    
}
