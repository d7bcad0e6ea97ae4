/*
 * Base for script command handlers, giving them variable substitution and name normalization.
 * replaceVar replaces each @name or @{expr} reference in a command's text with what the executor
 * context's engine returns for it. converVariableToLower lowercases the fixed set of built-in
 * status variable names so they match however the script spelled them.
 */
package com.lanmeren.dm.executor2;

public abstract class DMSQLCmdHandler implements IDMSQLCmdHandler {

	// variables definition
	private String[] variableList = { "errorcode", "sqlstate", "recordcnt",
			"updatecnt", "records", "step_return", "step_read", "step_insert",
			"step_delete", "step_update", "step_error1", "step_error2",
			"step_error3" };

	protected String pure(String var) {
		// replaceAll takes a regex, but "@" has no special meaning there, so every '@' is removed.
		return var.replaceAll("@", "");
	}

	// if varible, replace variable definition to value, else return orginal
	protected String replaceVar(DMSQLScriptExecutor context, String content)
	throws Exception {
		if (content.indexOf("@") == -1) {
			return content;
		}

		// The added ';' closes a reference at the very end, so a trailing @name is still
		// evaluated, and it keeps the look-ahead at i + 1 inside the string; a trailing ';' is
		// stripped before returning.
		if (!content.endsWith(";")) {
			content += ";";
		}
		StringBuffer retSb = new StringBuffer();
		StringBuffer tempSb = new StringBuffer();
		boolean findVar = false;
		boolean findBraces = false;

		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);

			if (c == '@') {
				tempSb.delete(0, tempSb.length());

				// For @{...} the whole text up to '}' is collected, so it may hold dots or spaces;
				// without a later '}' the reference is rejected.
				if (content.charAt(i + 1) == '{') {
					if (content.indexOf('}', i + 1) == -1) {
						throw new Exception(
								"Variable format illegal. @var or @{var}.");
					}
					findBraces = true;
				}

				findVar = true;
			} else {
				if (findVar) {
					if (findBraces) {
						if (c != '{') {
							if (c == '}') {
								retSb
								.append(context.engine.eval(
										tempSb.toString() + ";"));

								findVar = false;
								findBraces = false;
							} else {
								tempSb.append(c);
							}
						}
					} else {
						// Example: "select @x from t" collects "x", stops at the space, and
						// appends the result of eval("x;") followed by the space.
						if (Character.isJavaIdentifierPart(c)) {
							tempSb.append(c);
						} else {
							retSb
							.append(context.engine.eval(
									tempSb.toString() + ";"));
							retSb.append(c);

							findVar = false;
						}
					}
				} else {
					retSb.append(c);
				}
			}
		}

		String retStr = retSb.toString();
		if (retStr.endsWith(";")) {
			return retStr.substring(0, retStr.length() - 1);
		} else {
			return retStr;
		}
	}

	/* convert variable name in sql to lower case. */
	protected String converVariableToLower(String content) {
		// Tokens are split at whitespace and the operator characters below, delimiters are copied
		// unchanged, and a token equal to a built-in name in any case is lowercased, so
		// "RecordCnt>=0" becomes "recordcnt>=0".
		StringBuffer sbuf = new StringBuffer();
		StringBuffer stoken = new StringBuffer();

		char[] temps = content.toCharArray();
		boolean btoken = false;
		int n = 0;
		while (n < temps.length) {
			char ch = temps[n++];
			if (!isSpaceChar(ch) && !isOperator(ch)) {
				btoken = true;
				stoken.append(ch);
			} else {
				if (btoken) {
					if (isVariable(stoken.toString())) {
						sbuf.append(stoken.toString().toLowerCase());
					} else {
						sbuf.append(stoken);
					}
					stoken = new StringBuffer();
					btoken = false;
				}
				sbuf.append(ch);
			}
		}
		// Flushes a final token that has no delimiter after it.
		if (btoken) {
			if (isVariable(stoken.toString())) {
				sbuf.append(stoken.toString().toLowerCase());
			} else {
				sbuf.append(stoken);
			}
		}

		return sbuf.toString();
	}

	private boolean isSpaceChar(char ch) {
		if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
			return true;
		} else {
			return false;
		}
	}

	private boolean isOperator(char ch) {
		if (ch == '!' || ch == '&' || ch == '<' || ch == '>' || ch == '='
			|| ch == '+' || ch == '-' || ch == '*' || ch == '/'
				|| ch == '%' || ch == '(' || ch == ')') {
			return true;
		} else {
			return false;
		}
	}

	private boolean isVariable(String var) {
		for (int i = 0; i < variableList.length; i++) {
			if (var.equalsIgnoreCase(variableList[i])) {
				return true;
			}
		}

		return false;
	}
}
