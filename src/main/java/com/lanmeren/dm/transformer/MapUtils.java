/*
 * Selects and copies entries of a name-to-value map according to how each name is used in a token
 * list. DeepcopyMap decides per key, using declaration and assignment positions from
 * indexOfAdjacent and a return check from variableInReturn. FindMatchingBlockend pairs braces for
 * that check.
 */
package com.lanmeren.dm.transformer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MapUtils {

	/**
	 * Tokens that count as an assignment right after a name in indexOfAdjacent.
	 */
	static  List<String> Assignment = Arrays.asList(":=","@=",">=","<=","+=","-=","*=","/=","%=","++","--" );
	
	/**
	 * Keeps only keys that occur as tokens. A key declared with var, or after a comma, is
	 * deep-copied when an assignment to it comes before the declaration, dropped when the return
	 * does not use it, and shared otherwise. A key that is not declared is deep-copied if assigned
	 * and shared if not. Deep copies require TRNodeVariable values.
	 */
	public static <T> Map<String, T> DeepcopyMap(Map<String, T> original,List<String> args) {
		Map<String, T> copy = new HashMap<String, T>();
		boolean isdeepcopy = false;
		for (Map.Entry<String, T> entry : original.entrySet()) {
			isdeepcopy = false;
			String key = entry.getKey();
			if (!args.contains(key))
				continue;
			
			boolean hasVariableInReturn = variableInReturn(args,key);
			// Falls back to a comma-led match only when there is no var-led match.
			int varindex = indexOfAdjacent(args,"var",key)==-1?indexOfAdjacent(args,",",key):indexOfAdjacent(args,"var",key);
			// Passing the key twice matches the key followed by itself or by an assignment token
			// such as += or ++.
			int assignindex = indexOfAdjacent(args,key,key);

			if (varindex!=-1) {
				if (assignindex != -1 && assignindex < varindex)
					isdeepcopy = true;
				else if (!hasVariableInReturn)
					continue;
			} else {
				if (assignindex != -1)
					isdeepcopy = true;
			}

			Object newvalue = null;
			if (isdeepcopy) {
				TRNodeVariable value = (TRNodeVariable) entry.getValue();
				newvalue = (Object) value.deepcopynode();
			} else
				newvalue = entry.getValue();

			try {
				copy.put(key, (T) newvalue);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return copy;
	}

	/**
	 * Scans backward from the second-last token to the nearest return and records the lowest
	 * block-end index found after it. If a block follows the return and its matching end is that
	 * recorded index, the result is whether the key occurs from the return onward. A return not
	 * followed by a block reports whether any block end lies after it.
	 */
	private static boolean variableInReturn(List<String> args, String key) {
		int STAT_BLOCKEND_index = -1;
		boolean returnexpreinBlock = false;

		int i;// find the return index.
		for (i = args.size() - 2; i >= 0; i--) {
			String token = args.get(i);
			int nodeType = TRNode.getNodeTypeNew(token, null);
			// return statement
			if (nodeType == 99)
				break;

			// block end
			if (nodeType == 51)
				STAT_BLOCKEND_index = i;
		}

		if (args.get(i + 1).equals("{")) {
			returnexpreinBlock = FindMatchingBlockend(args.subList(i + 1, args.size())) + i + 1 == STAT_BLOCKEND_index ? true
					: false;
			if (returnexpreinBlock)
				return args.subList(i, args.size()).indexOf(key) != -1 ? true: false;
			else
				return false;
		}

		return STAT_BLOCKEND_index != -1 ? true : false;

	}

	/**
	 * Returns the index of the brace that closes the first {, counting nested blocks. For { a { }
	 * } x it pushes at 0 and 2, pops at 3 and 4, stops at 5 and returns 4.
	 */
	public static int FindMatchingBlockend(List<String> args) {
		 Stack<String> stack = new Stack<String>();
	        int out_blockbegin = args.indexOf("{");
	        int n;
	        for (n= out_blockbegin; n < args.size(); n++) {
	            if (!stack.isEmpty() || n == out_blockbegin) {
	                String token = args.get(n);
	                int nodeType = TRNode.getNodeTypeNew(token, null);
	                // 50 = block begin, 51 = block end
	                if (nodeType == 50)
	                    stack.push(token);
	                else if (nodeType == 51)
	                    stack.pop();     
	            }
	            else
	                break;
	        }
	        
	       return n-1;
	}

	/**
	 * Returns one less than the index of the first head token that is followed by rear or by an
	 * assignment token; -1 means no match.
	 */
	private static int indexOfAdjacent(List<String> args, String head, String rear) {
		for (int i = 0; i < args.size() - 1; i++) {
			if (args.get(i).equals(head) && (args.get(i + 1).equals(rear) || isAssignment(args.get(i + 1))))
				return i - 1;
		}
		return -1;
	}

	private static boolean isAssignment(String s) {
		return Assignment.contains(s);
	}
}
