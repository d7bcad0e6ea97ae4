/*
 * Recursive-descent parser that rewrites the tokenizer's stream into prefix order: each binary
 * operator is written before its left and right operands, all joined by the "<:>" separator, and
 * getStack splits the result into a deque. expression handles additive, compound-assignment and
 * logical operators, term handles multiplicative, comparison and assignment operators, and factor
 * reads single operands, keywords and bracketed groups, so term operators bind tighter. Every
 * method shares the tokenizer's lookahead token and moves it forward only through getToken.
 */
package com.lanmeren.dm.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;

public class PostExpressActionParser {
	private PostActionTokenizer tokenizer;
	/**
	 * Any element whose own text contains "<:>" is split apart by getStack into extra deque
	 * entries.
	 */
	private final String splitter = "<:>";
	/**
	 * Optional; when set, factor throws an instance of it for a missing ')', and the class must
	 * declare a String constructor. When null, a missing ')' is accepted silently.
	 */
	private Class<?> exceptionClass;
	
	public PostExpressActionParser(PostActionTokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}
	
	public void setException(Class<?> exceptionClass) {
		this.exceptionClass = exceptionClass;
	}
	
	public Deque<String> getStack() throws Exception {
		Deque<String> deq = new ArrayDeque<String>();
		String[] tokens = this.statement().split(splitter);
		for(String str : tokens) {
			deq.addLast(str);
		}
		return deq;
	}
	
	private String statement() throws Exception {
		String value = "";
		// Each pass overwrites value, so for ["1","2"] only "2" is returned.
		while(tokenizer.token != PostActionTokenizer.period) {
			value = this.expression();
			// An empty result with input left means factor matched nothing and consumed nothing,
			// as with a leading ")" or "{"; without this throw the loop would repeat forever.
			if(value.equals("") && tokenizer.token != PostActionTokenizer.period) {
				throw new Exception("Illegal syntax, unexpected token");
			}
		}
		return value;
	}
	
	private String expression() throws Exception {
		String left = this.term();
		while(tokenizer.token == PostActionTokenizer.plusop 
				|| tokenizer.token == PostActionTokenizer.minusop
				|| tokenizer.token == PostActionTokenizer.plusequalop
				|| tokenizer.token == PostActionTokenizer.minusequalop
				|| tokenizer.token == PostActionTokenizer.multipleequalop
				|| tokenizer.token == PostActionTokenizer.divideequalop
				|| tokenizer.token == PostActionTokenizer.modequalop
				|| tokenizer.token == PostActionTokenizer.andop
				|| tokenizer.token == PostActionTokenizer.orop
				|| tokenizer.token == PostActionTokenizer.plusplusop
				|| tokenizer.token == PostActionTokenizer.minusminusop) {
			// The operator code must be saved because getToken replaces tokenizer.token with the
			// next element's code.
			int saveToken = tokenizer.token;
			tokenizer.getToken();

			switch(saveToken) {
			case PostActionTokenizer.plusop:                     // plus
				// Operators chain left to right: "1 - 2 - 3" gives "-<:>-<:>1<:>2<:>3".
				left = "+" + splitter + left + splitter + this.term();
				break;
			
			case PostActionTokenizer.minusop:                     // minus
				left = "-" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.plusequalop:                     // plus equal
				left = "+=" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.minusequalop:                     // minus equal
				left = "-=" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.multipleequalop:                     // multiple equal
				left = "*=" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.divideequalop:                     // divide equal
				left = "/=" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.modequalop:                     // mod equal
				left = "%=" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.andop:                     // boolean and
				left = "&&" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.orop:                     // boolean or
				left = "||" + splitter + left + splitter + this.term();
				break;
				
			case PostActionTokenizer.plusplusop:
				left = left + splitter + "++";
				break;
				
			case PostActionTokenizer.minusminusop:
				left = left + splitter + "--";
				break;
				
			}
		}
		return left;
	}
	
	private String term() throws Exception {
		String left = this.factor();
		while(tokenizer.token == PostActionTokenizer.timesop
				|| tokenizer.token == PostActionTokenizer.divideop
				|| tokenizer.token == PostActionTokenizer.modop
				|| tokenizer.token == PostActionTokenizer.equalop
				|| tokenizer.token == PostActionTokenizer.assignequalop
				|| tokenizer.token == PostActionTokenizer.notequalop
				|| tokenizer.token == PostActionTokenizer.greaterop
				|| tokenizer.token == PostActionTokenizer.smallerop
				|| tokenizer.token == PostActionTokenizer.greatequalop
				|| tokenizer.token == PostActionTokenizer.smallequalop
				|| tokenizer.token == PostActionTokenizer.plusplusop
				|| tokenizer.token == PostActionTokenizer.minusminusop) {
			int saveToken = tokenizer.token;
			tokenizer.getToken();
			switch (saveToken) {
			case PostActionTokenizer.timesop:                     // times
				left = "*" + splitter + left + splitter + this.factor();
				break;
			
			case PostActionTokenizer.divideop:                     // divide
				left = "/" + splitter + left + splitter + this.factor();
				break;
			
			case PostActionTokenizer.modop:                     // mod
				left = "%" + splitter + left + splitter + this.factor();
				break;
				
			case PostActionTokenizer.equalop:                     // boolean equal (compare to)
				// Both "=" and "==" arrive as equalop and are emitted as "="; likewise ":=" and
				// "@=" are both emitted as "@=" below.
				left = "=" + splitter + left + splitter + this.factor();
				break;
				
			case PostActionTokenizer.assignequalop:                     // assign =
				left = "@=" + splitter + left + splitter + this.factor();
				break;
				
			case PostActionTokenizer.notequalop:                     // boolean not equal (compare to)
				left = "!=" + splitter + left + splitter + this.factor();
				break;
			
			case PostActionTokenizer.greaterop:                     // greater than
				left = ">" + splitter + left + splitter + this.factor();
				break;
				
			case PostActionTokenizer.smallerop:                     // small than
				left = "<" + splitter + left + splitter + this.factor();
				break;
				
			case PostActionTokenizer.greatequalop:                     // greater equal than
				left = ">=" + splitter + left + splitter + this.factor();
				break;
				
			case PostActionTokenizer.smallequalop:                     // smaller equal than
				left = "<=" + splitter + left + splitter + this.factor();
				break;
				
			case PostActionTokenizer.plusplusop:
				if(tokenizer.token == PostActionTokenizer.variable) {
					left = left + splitter + this.factor();
				} else {
					String val16 = this.factor();
					if(val16.equals("")) {
						left = left + splitter + "++";
					} else {
						throw new Exception("Illegal syntax follow by ++");
					}
				}
				break;
				
			case PostActionTokenizer.minusminusop:
				if(tokenizer.token == PostActionTokenizer.variable) {
					left = left + splitter + this.factor();
				} else {
					// Mirrors the ++ branch: "@i --" at end of input gives "@i<:>--".
					String val17 = this.factor();
					if(val17.equals("")) {
						left = left + splitter + "--";
					} else {
						throw new Exception("Illegal syntax follow by --");
					}
				}
				break;
			}
		}
		return left;
	}
	
	private String factor() throws Exception {
		String value = "";
		// Tokens with no case here, such as ")", "{", "}" or period, give an empty string and are
		// not consumed.
		switch (tokenizer.token) {
		// Operands and keywords are consumed and returned as their raw, untrimmed element text.
		case PostActionTokenizer.number:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.letter:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.variable:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statvar:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statif:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statelseif:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statelse:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statfor:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statwhile:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statlabel:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statgoto:
			value = tokenizer.getToken() + "";
			// The element after goto is consumed as its target and written first, so ["goto",
			// ":end"] gives ":end<:>goto"; goto as the last element makes getToken throw
			// IndexOutOfBoundsException.
			value = tokenizer.getToken() + splitter + value;
			break;
			
		case PostActionTokenizer.statreturn:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statcontinue:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.statbreak:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.plusequalop:
			// Compound-assignment tokens met where an operand is expected are consumed and passed
			// through as text.
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.minusequalop:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.multipleequalop:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.divideequalop:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.modequalop:
			value = tokenizer.getToken() + "";
			break;
			
		case PostActionTokenizer.plusplusop:
			// The ++ token is not consumed here, so term's loop still sees it next; ["++","@i"]
			// thus gives "++<:>@i".
			value = "++";
			break;
			
		case PostActionTokenizer.minusminusop:
			value = "--";
			break;

		case PostActionTokenizer.lparen:
			// The "(" is consumed and a full expression is parsed inside, so brackets override
			// term's tighter binding.
			tokenizer.getToken();
			value = this.expression();
			if (tokenizer.token != PostActionTokenizer.rparen && exceptionClass != null) {
				// raise the configured exception type with the message
				Constructor<?> ctor = exceptionClass.getDeclaredConstructor(String.class);
				// Lets a non-public String constructor be used; getDeclaredConstructor throws
				// NoSuchMethodException when none exists, and the cast needs the class to extend
				// Exception.
				AccessibleObject.setAccessible(new AccessibleObject[] {ctor}, true);
				throw (Exception) ctor.newInstance("Missing ')'");
			}
			// Only a present ")" is consumed; otherwise the token is left for the caller.
			if (tokenizer.token == PostActionTokenizer.rparen) {
				tokenizer.getToken();
			}
			break;
		}
		return value;
	}
	
	
}
