/*
 * Produces a random string for each record from a simple pattern of bracketed character classes,
 * each optionally followed by a {n} or {m,n} repeat count. init compiles the single pattern
 * argument into an expression. transform evaluates that expression and walks the pattern one
 * bracket at a time: parseCell turns the class into character ranges, parseCount picks the repeat
 * count, and parseRegular draws each character. All random draws in one instance share the RANDOM
 * field.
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
import java.util.Random;

/**
 * @DMBuildin gendata
 * @DMrule gendata
 * @DMruleDesc --- Description ---<br><br>
 *  Generate a string match the pattern, for example: gendata("[a-zA-Z0-9]")<br><br>
 *  --- Syntax ---<br><br>
 *  Map:      gendata(String pattern)<br><br>
 * @DMparamDesc1 pattern 
 * @DMparamDesc1Detail Regulation Pattern.
 * e.g.
 * <pre>
 * gendata('[a-zA-Z0-9]')        -- return a random string match the pattern
 * gendata('[a-zA-Z0-9]{20}')    -- return a random string, the length is 20, match the pattern
 * gendata('[a-zA-Z0-9]{15,25}') -- return a random string, the length is between 15 to 25, match the pattern  
 * </pre>
 */
public class TRGendata implements ITransformRule {
	
	/**
	 * Shared by parseCount and parseRegular, so the length picks and the character picks of one
	 * instance come from a single generator.
	 */
	private final Random RANDOM = new Random();
	private String returntype = "String";
	private TRExpression arg1 = null;
	private int column = 0;

	public TRGendata(){
		
	}
	
	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> meta, 
			Map<String, Map<String, String>> lookupPool, 
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		
		this.column = col;
		if(args.length != 1){
			String msg = Messages.getString("Error.Transform.RuleInitialArgument","gendata",Integer.valueOf(this.column + 1));
			throw new DMTransformerException(msg);
		}
		arg1=new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(column,localArgs,meta, lookupPool, mapVariable);    
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException {
		
		// The pattern is evaluated again for each record, so it can differ from row to row.
		Object obj1 = arg1.doExpress(record).getValue();
		
		String pattern = (String) obj1;
		
		
		StringBuffer str = new StringBuffer();
		
		String cell;
		String next;
		List<int[]> unit = new ArrayList<int[]>();
		int count;
		char ch;
		
		try {
			for(;;){
				
				// parseCell appends to the list it is given, so the list is cleared for each
				// bracket; otherwise ranges from earlier brackets would mix into this one.
				unit.clear();
				
				// Text before the first '[' is skipped. For "[a-c]{2}[0-9]" the first pass gets
				// cell "a-c" and next "{2}[0-9]", takes count 2, and leaves next as "[0-9]" for
				// the second pass.
				cell = pattern.substring(pattern.indexOf("[") + 1, pattern.indexOf("]"));
				
				next = pattern.substring(pattern.indexOf("]") + 1);
				
				unit = parseCell(cell, unit);
				
				if(0 != next.length() && next.charAt(0) == '{'){
					
					int i = next.indexOf("}");
					
					String nums = next.substring(1, i);
					
					count = parseCount(nums);
					
					next = next.substring(i + 1);

				}else{
					count = 1;
				}
				
				for(int j = 0; j < count; j++){
					
					ch = parseRegular(unit);
					str.append(ch);
				}
				
				if(0 == next.length())
					break;
				
				pattern = next;
			}
		}catch(Exception e){
			
		}
		
		// Any exception inside the loop ends generation, so the result holds only the characters
		// produced before it, and may be an empty string.
		return str.toString();
	}

	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
	}
	
	public boolean isAggregation() {
		return this.arg1.isAggregation();
	}
	
	/**
	 * Turns a class body into inclusive [start, end] character-code pairs: "a-z0" gives [a,z] and
	 * [0,0], and a lone character is a range of one.
	 */
	private List<int[]> parseCell(String cell, List<int[]> ret) {
		int i = 0;
		while(i < cell.length()){

			int[] v = new int[2];
			
			char c = cell.charAt(i);
			
			v[0] = c;
			
			if(i == cell.length() - 1){
				
				v[1] = c;
				
				ret.add(v);
				
				break;
			}
			
			char ch = cell.charAt(i + 1);
			
			if('-' == ch){
				
				c = cell.charAt(i + 2);
				
				v[1] = c;
				
				i += 3;
			}else{
				
				v[1] = c;
				
				i++;
			}
			
			ret.add(v);
		}
		
		return ret;
	}
	
	private int parseCount(String count){
			
		String[] n = count.split(",");
		
		int ret = 0;
		
		if(n.length == 1){
			
			 ret = Integer.parseInt(n[0]);
		}else{
			
			int start = Integer.parseInt(n[0]);
			int end = Integer.parseInt(n[1]);
			
			// Bounds are inclusive: "15,25" gives a gap of 11, so nextInt returns 0..10 and the
			// count is 15..25.
			int gap = end - start + 1;
			
			ret = start + RANDOM.nextInt(gap);
		}

		return ret;
	}
	
	/**
	 * Picks a range uniformly and then a character inside it, so every range is weighted equally
	 * whatever its width; for "a-z0" the digit '0' comes out half of the time.
	 */
	private char parseRegular(List<int[]> unit){
		
		int size = unit.size();
		
		int index = RANDOM.nextInt(size);
		
		int start = unit.get(index)[0];
		int end = unit.get(index)[1];
		
		int gap = end - start + 1;
		
		char r = (char) (start + RANDOM.nextInt(gap));
		
		return r;
		
	}

	public void uninitialize() {
		this.arg1.uninitialize();
	}

}
