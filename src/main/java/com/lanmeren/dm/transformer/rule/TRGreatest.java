/*
 * Returns the largest of one or more argument expressions for each record. init compiles each
 * argument into its own expression, and transform evaluates them in order. The first non-null
 * value sets the comparison mode: numeric for Long or Double, text for anything else. Later values
 * are compared in that mode. The phase, aggregation and uninitialize calls go to every argument
 * expression.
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

public class TRGreatest implements ITransformRule {
	
	private String returntype = "Var";
	
	/**
	 * Holds one compiled expression per argument, kept in argument order.
	 */
	private List<TRExpression> contentList = new ArrayList<TRExpression>();
	
	private int column = 0;
	
	public TRGreatest(){
		
	}
	
	public String getReturnType(){
		return returntype;
	}
	
	public void init(int col, Object[] args,List<DMMetaColumn> inmeta,Map<String, Map<String,String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException{
		
		this.column = col;
		
		if (args.length< 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "greatest", column + 1);
			throw new DMTransformerException(msg);
		}
		
		for(int i = 0; i < args.length; i++){
			
			TRExpression arg1 = new TRExpression();
			
			try {
				List<String> localArgs = DMRule.parseRule((String) args[i]);
				arg1.init(column, localArgs, inmeta, lookupPool,mapVariable);
				contentList.add(arg1);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException {
		
		Object greatest = null;
		
		// Set from the first non-null value: 1 for Long, 2 for Double, 0 otherwise. It fixes how
		// every later value is compared.
		int datatype = 0;
		
		for(TRExpression arg  : this.contentList){
			
			// Null values are skipped, both before and after the first non-null value.
			if(greatest == null){
				
				greatest = arg.doExpress(record).getValue();
				
				if(greatest instanceof Long){
					datatype = 1;
				}else if(greatest instanceof Double){
					datatype = 2;
				}else{
					datatype = 0;
				}
				
				continue;
			}
			
			Object obj = arg.doExpress(record).getValue();
			
			if(obj == null)
				continue;
			
			
			if(datatype == 1){	
				
				if(obj instanceof Long){
					
					if(((Long) obj).compareTo((Long) greatest) > 0)
						greatest = obj;
				}else{ 
					
					try {
						// Other types are parsed from their text. After a Long 5, the String "7"
						// becomes 7L and wins. A Double 7.5 cannot be parsed as a Long, so it is
						// skipped.
						Long next = new Long(obj.toString());
						
						if(next.compareTo((Long) greatest) > 0)
							greatest = next;
					}catch(NumberFormatException e){
						
					}
				}
			}else if(datatype == 2){
				
				if(obj instanceof Double){
					
					if(((Double) obj).compareTo((Double) greatest) > 0)
						greatest = obj;
				}else{
					
					try {
						Double next = new Double(obj.toString());
						
						if(next.compareTo((Double) greatest) > 0)
							greatest = next;
					}catch(NumberFormatException e){
						
					}
				}
			}else{
				
				// Compares by text order and keeps the winner as a String, so "9" beats "10"
				// because '9' sorts after '1'.
				if(obj.toString().compareTo(greatest.toString()) > 0)
					greatest = obj.toString();
			}
		}

		// Null only when every argument evaluates to null.
		return greatest;
	}
	
	public void setSecondPhase(boolean b) {
		
		for(int i = 0; i < this.contentList.size(); i++)
			this. contentList.get(i).setSecondPhase(b);
	}
	
	/**
	 * True as soon as any argument expression reports aggregation.
	 */
	public boolean isAggregation() {
		
		for(int i = 0; i < this.contentList.size(); i++){
			if(this. contentList.get(i).isAggregation())
				return true;
		}
		return false;
	}

	@Override
	public void uninitialize() {
		for(int i = 0; i < this.contentList.size(); i++)
			this. contentList.get(i).uninitialize();
	}
}
