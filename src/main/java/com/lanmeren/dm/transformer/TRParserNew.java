/*
 * Turns rule text into a TRExpression. Rules wrapped in curly braces are rejected as unsupported
 * enhanced syntax; the rest are tokenized by DMRule.parseRule and handed to TRExpression.init with
 * the column, input metadata, lookup pool and variable map. The three parse entry points differ
 * only in whether a keep-null flag reaches the TRExpression constructor, and whether parseprerule
 * first inserts "var" before each variable's first use, as parseInPrerule does. isNewSyntax and
 * hasCurlyBrackets are standalone brace tests.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TRParserNew {
	public static TRExpression parse(int column, String trrule, List<DMMetaColumn> columnMetaInput, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) 
		throws DMTransformerException {
		
		List<String> args = null;
		
		boolean bNewSyntax = isNewSyntax(trrule);
		if (bNewSyntax) {
			// enhanced syntax is not supported
			String msg = "Unsupport enhanced rule syntax.\n" + trrule; 
			throw new DMTransformerException(msg);
		}
		try {
			args = DMRule.parseRule(trrule);
		}
		catch(Exception e) {
			throw new DMTransformerException(e);
		}
		
		TRExpression expr = new TRExpression();
		// bNewSyntax is false here, since a true result was rejected above.
		expr.setNewSyntax(bNewSyntax);
		expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
		
		return expr;
	}
	
	private static void parseprerule(List<String> args) {
		int count = 0;
		Map<String,Integer> prerulevariable = new HashMap<String,Integer>();
		List<String> forStatVar=new ArrayList<>();
		
		for (int i=0;i<args.size();i++) {
			//remember the first position of each variable
			if(!args.get(i).equalsIgnoreCase("@=") && args.get(i).startsWith("@")) {
				if(prerulevariable.containsKey(args.get(i))) 
					continue;
				prerulevariable.put(args.get(i), i);
			}
			//variables defined in a for statement get no "var"
			if(args.get(i).toLowerCase().startsWith("for")) {
				try {
					forStatVar=new TRExpressionStatFor().parseforPrerule(args.get(i));
				} catch (DMTransformerException e) {
					e.printStackTrace();
				}
			}
		}
		
		//sort the map by value order
		Map<String, Integer> sortMap = prerulevariable.entrySet().stream().sorted(Map.Entry.comparingByValue()).
		       collect(Collectors.toMap(Map.Entry::getKey,  Map.Entry::getValue,
		                                (e1, e2) -> e1,  LinkedHashMap::new));

		for(Map.Entry<String, Integer> entry : sortMap.entrySet()) {    
			String varName = entry.getKey().toLowerCase();
			Integer varindex = entry.getValue();
			// count is the number of var tokens already inserted ahead of this position, so
			// varindex+count is the token's current index.
			if (varindex>0&&!args.get(varindex+count-1).equalsIgnoreCase("var") && !args.get(varindex+count-1).equals(",")&&!forStatVar.contains(varName)) {
				args.add(varindex+count, "var");
				count++;
			} else if(varindex==0) {
				args.add(varindex, "var");
				count++;
			}
		}
	}
	
	public static TRExpression parse(int column, String trrule, List<DMMetaColumn> columnMetaInput, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable, boolean bKeepNull) 
			throws DMTransformerException {
			
			List<String> args = null;
			
			boolean bNewSyntax = isNewSyntax(trrule);
			if (bNewSyntax) {
				// enhanced syntax is not supported
				String msg = "Unsupport enhanced rule syntax.\n" + trrule; 
				throw new DMTransformerException(msg);
			}
			try {
				args = DMRule.parseRule(trrule);
			}
			catch(Exception e) {
				throw new DMTransformerException(e);
			}
			
			// This overload differs from the first one only in passing bKeepNull to the
			// TRExpression constructor.
			TRExpression expr = new TRExpression(bKeepNull);
			expr.setNewSyntax(bNewSyntax);
			expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
			
			return expr;
	}
	
	public static TRExpression parseInPrerule(int column, String trrule, List<DMMetaColumn> columnMetaInput, Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable, boolean bKeepNull) 
			throws DMTransformerException {
			
			List<String> args = null;
			
			boolean bNewSyntax = isNewSyntax(trrule);
			if (bNewSyntax) {
				// enhanced syntax is not supported
				String msg = "Unsupport enhanced rule syntax.\n" + trrule; 
				throw new DMTransformerException(msg);
			}
			try {
				args = DMRule.parseRule(trrule);
			}
			catch(Exception e) {
				throw new DMTransformerException(e);
			}
			
			//for init rule,we should automatic add "var" before the variable which user have not define yet.
			try {
				// If this step fails, the trace is printed and parsing goes on with whatever
				// insertions were already made.
				parseprerule(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			TRExpression expr = new TRExpression(bKeepNull);
			expr.setNewSyntax(bNewSyntax);
			expr.init(column, args, columnMetaInput, lookupPool, mapVariable);
			
			return expr;
	}
	
	/**
	 * After trimming, returns true only when the first character is { and the last is }; for
	 * example " {x} " gives true and "a{x}" gives false.
	 */
	public static boolean isNewSyntax(String rule) {
		
		if (rule == null || rule.trim().equals(""))
			return false;
		
		rule = rule.trim();
		
		if (rule.charAt(0) == '{' && rule.charAt(rule.length()-1) == '}') {
				return true;
		}
	
		return false;
	}
	
	/**
	 * Does not trim and searches anywhere in the text: true when some { comes before the last },
	 * e.g. "a{b}c" is true and "}{" is false.
	 */
	public static boolean hasCurlyBrackets(String rule) {
		if (rule == null || rule.equals(""))
			return false;
		
		int idx1 = rule.indexOf('{');
		int idx2 = rule.lastIndexOf('}');
		if (idx1 != -1 && idx2 != -1) {
			if (idx2 < idx1) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	} 
}
