/*
 * Classifies the elements of a pre-split string list into integer token codes, one element of
 * lookahead at a time. The constructor classifies the first element. Each getToken call returns
 * the current element's raw text, advances, and classifies the next element into the public token
 * field, which the parser reads directly. Matching uses trimmed, lower-cased text, so "AND" or "
 * If " are still keywords, and period doubles as the end-of-input code.
 */
package com.lanmeren.dm.util;

import java.util.List;

public class PostActionTokenizer {
	
	/**
	 * Each code also indexes spelling, so the order of these constants and that array must stay in
	 * step; period is set only at end of input, since a "." element classifies as letter.
	 */
	public static final int semicolon 	= 0; // ;
	public static final int period 		= 1; // .
	public static final int plusop     	= 2; // +
	public static final int minusop    	= 3; // -
	public static final int timesop    	= 4; // *
	public static final int divideop   	= 5; // /
	public static final int modop      	= 6; // %
	public static final int equalop		= 7; // = ==
	public static final int assignequalop	= 8; // @= :=
	public static final int notequalop	= 9; // !=
	public static final int greaterop	= 10; // >
	public static final int smallerop    = 11; // <
	public static final int greatequalop	= 12; // >=
	public static final int smallequalop	= 13; // <=
	public static final int plusequalop  = 14; // +=
	public static final int minusequalop = 15; // -=
	public static final int multipleequalop = 16; // *=
	public static final int divideequalop = 17; // /=
	public static final int modequalop	= 18; // %=
	public static final int plusplusop	= 19; // ++
	public static final int minusminusop	= 20; // --
	public static final int andop		= 21; // && and 
	public static final int orop			= 22; // || or
	public static final int lparen     	= 23; // (
	public static final int rparen     	= 24; // )
	public static final int letter     	= 25;
	public static final int number     	= 26;
	public static final int statvar     	= 27; // var
	public static final int statif		= 28; // if
	public static final int statelseif	= 29; // elseif
	public static final int statelse		= 30; // else
	public static final int statfor		= 31; // for
	public static final int statwhile	= 32; // while
	public static final int statlabel	= 33; // :label
	public static final int statgoto		= 34; // goto
	public static final int statreturn	= 35; // return
	public static final int statbreak	= 36; // break
	public static final int statcontinue	= 37; // continue
	public static final int variable		= 38;
	public static final int blockbegin	= 39;
	public static final int blockend		= 40;
     
	
	/**
	 * Entries give one form per code, not every accepted one: equalop is spelled "==" though "="
	 * is also accepted, and statlabel is spelled "label" though labels are matched by a leading
	 * colon.
	 */
	private static String[] spelling={";", ".", "+", "-", "*", "/", "%", "==", ":=", "!=", ">", "<", ">=", "<=", "+=",
			"-=", "*=", "/=", "%=", "++", "--", "&&", "||", "(", ")", "letter", "number","var", "if", "elseif", "else",
			"for", "while", "label", "goto", "return", "break", "continue", "variable", "{", "}"};

	public static String toString(int i) {

		// Only codes 0 through statvar are mapped; statif (28) and higher, and negative codes,
		// give an empty string.
		if (i >= 0 && i <= statvar) {
			return spelling[i];
		} else {
			return "";
		}
	}
	
	private List<String> paramlist;
	/**
	 * Index of the element currently classified in token; equals the list size once the input is
	 * used up.
	 */
	private int pointer;
	public int token;
	
	public PostActionTokenizer(List<String> paramlist){
		this.paramlist=paramlist;
		pointer = 0;
		// Classifying here makes token valid before the first getToken; an empty list yields
		// period at once.
		this.proToken();
	}
	
	
	public String getToken() {
		// Calling this once token is period throws IndexOutOfBoundsException, because pointer
		// already equals the list size.
		String temp = paramlist.get(pointer);
		pointer++;
		this.proToken();
		return temp;
	}

	private void proToken() {
		if ((pointer+1) > paramlist.size()) {
			token = period;
			return;
		} else {
			String s = paramlist.get(pointer);
			s = s.trim().toLowerCase();
			if (s.equals("+")) {
				token = plusop;
			} else if (s.equals("-")) {
				token = minusop;
			} else if (s.equals("*")) {
				token = timesop;
			} else if (s.equals("/")) {
				token = divideop;
			} else if (s.equals("%")) {
				token = modop;
			} else if (s.equals("=") || s.equals("==")) {
				token = equalop;
			} else if (s.equals("@=") || s.equals(":=")) {
				token = assignequalop;
			} else if (s.equals("!=")) {
				token = notequalop;
			} else if (s.equals(">")) {
				token = greaterop;
			} else if (s.equals("<")) {
				token = smallerop;
			} else if (s.equals(">=")) {
				token = greatequalop;
			} else if (s.equals("<=")) {
				token = smallequalop;
			} else if (s.equals("+=")) {
				token = plusequalop;
			} else if (s.equals("-=")) {
				token = minusequalop;
			} else if (s.equals("*=")) {
				token = multipleequalop;
			} else if (s.equals("/=")) {
				token = divideequalop;
			} else if (s.equals("%=")) {
				token = modequalop;
			} else if (s.equals("++")) {
				token = plusplusop;
			} else if (s.equals("--")) {
				token = minusminusop;
			} else if (s.equals("&&") || s.equals("and")) {
				token = andop;
			} else if (s.equals("||") || s.equals("or")) {
				token = orop;
			} else if (s.equals("(")) {
				token = lparen;
			} else if (s.equals(")")) {
				token = rparen;
			} else if (s.equals("{")) {
				token = blockbegin;
			} else if (s.equals("}")) {
				token = blockend;
			} else if (s.equals("var")) {
				token = statvar;
			} else if (s.equals("if")) {
				token = statif;
			} else if (s.equals("elseif")) {
				token = statelseif;
			} else if (s.equals("else")) {
				token = statelse;
			} else if (s.equals("for")) {
				token = statfor;
			} else if (s.equals("while")) {
				token = statwhile;
			} else if (s.startsWith(":") && s.length() >= 2) {
				token = statlabel;
			} else if (s.equals("goto")) {
				token = statgoto;
			} else if (s.equals("return")) {
				token = statreturn;
			} else if (s.equals("break")) {
				token = statbreak;
			} else if (s.equals("continue")) {
				token = statcontinue;
			} else if (s.startsWith("@") && s.length() > 1) {
				token = variable;
			} else {
				try {
					// Any text Double.parseDouble accepts, such as "-2" or "1e3", is a number; the
					// parse is only a test and its value is discarded.
					Double.parseDouble(s);
				} catch (NumberFormatException e) {
					token = letter;
					return;
				}
				token = number;
			}
		}
	}


	public List<String> getParamlist() {
		return paramlist;
	}


	/**
	 * Swaps the list without resetting pointer or token, so token still describes the old list
	 * until the next getToken call.
	 */
	public void setParamlist(List<String> paramlist) {
		this.paramlist = paramlist;
	}
}
