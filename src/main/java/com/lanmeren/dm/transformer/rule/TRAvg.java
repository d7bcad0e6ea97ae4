/*
 * Computes a grouped average in two passes over the records. In the first pass, transform
 * evaluates the optional boolean filter and then adds the first argument's value to a running sum
 * and count for the row's group, whose key is the record's last field. The sum stays a Long until
 * a fractional value arrives, then continues as a BigDecimal. After setSecondPhase(true),
 * transform only looks up the group and returns its average as a plain string, computed once per
 * key and cached.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.util.CompactHashSet;
import com.lanmeren.util.Messages;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TRAvg implements ITransformRule
{
	private String returntype = "Number";
	private TRExpression arg1 = null;
	private TRExpression argCondition = null;											// support add condition for row filter
	private DecimalFormat df = null;
	private int column = 0;
	private int digits = 0;																//Number of digits to the right of the decimal point.
	private boolean bHasDigits = false;													//Has specified rule parameter " digits"
	private boolean bSecondPhase = false;
	private Set<String> hashSet = new CompactHashSet();									//store distinct value
	private Map<String, Long> ncountMap = new HashMap<String, Long>();							//store count
	private Map<String, Long> nsumMap = new HashMap<String, Long>();						//store  sum values of Integer type
	private Map<String, BigDecimal> dsumMap = new HashMap<String, BigDecimal>();			//store  sum values of Double type
	private Map<String, BigDecimal> davgMap = new HashMap<String, BigDecimal>();			//store  average values of Double type
	private Map<String, Boolean> bdoubleMap = new HashMap<String, Boolean>();				//store whether double type for each rule object
	
	
	public String getReturnType()
	{
		return this.returntype;
	}
	
	/**
	 * Accepts the value expression plus an optional filter expression, each parsed with DMRule
	 * against the same column, metadata, lookups and variables; parse or init failures are
	 * rethrown as DMTransformerException carrying only the message.
	 */
	public void init(final int col, final Object[] args, final List<DMMetaColumn> meta,final Map<String, Map<String, String>> lookupPool, final Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		if(args.length > 2)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "avg", this.column+1);
			throw new DMTransformerException(msg);
		}
		
		if(args.length == 2)				// filter condition
		{
			argCondition = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[1]);
				argCondition.init(this.column, localArgs, meta, lookupPool, mapVariable);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		
		arg1 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(this.column, localArgs, meta, lookupPool, mapVariable);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	
	
	public Object transform(final IDMRecord record) throws DMTransformerException
	{
		String hashvalue = null;
		Long nSum = null;
		BigDecimal dSum = null;
		Boolean bDouble = null;
		Long nCount = null;
		
		// The filter applies only in the first pass; a rejected row returns 0 and is neither
		// counted nor summed, and a non-Boolean result is an error.
		if(!this.bSecondPhase && argCondition != null)
		{
			Object obj2 = argCondition.doExpress(record).getValue();
			if(!(obj2 instanceof Boolean))
			{
				final String msg = "Transform rule 'avg' runtime exception: the return value of condition argument is not boolean";
				throw new DMTransformerException(msg);
			}
			else if (!(Boolean) obj2) {
				return new Long(0);
			}
		}
		
		hashvalue = record.getData(record.size()-1);		//get the hash of group-by columns
		// A key seen for the first time gets a zero sum, a zero count and integer mode in all four
		// maps, so later lookups for it find values.
		if(hashSet.contains(hashvalue))
		{
			nSum = nsumMap.get(hashvalue);
			dSum = dsumMap.get(hashvalue);
			bDouble = bdoubleMap.get(hashvalue);
			nCount = ncountMap.get(hashvalue);
		}
		else
		{
			hashSet.add(hashvalue);
			nSum = new Long(0);
			dSum = new BigDecimal(0);
			bDouble = new Boolean(false);
			nCount = new Long(0);
			nsumMap.put(hashvalue, nSum);
			dsumMap.put(hashvalue, dSum);
			bdoubleMap.put(hashvalue, bDouble);
			ncountMap.put(hashvalue, nCount);
		}
		
		// In the second pass a key first seen here has a count of 0, so getValue returns null for
		// it.
		if(this.bSecondPhase)
		{
			return (getValue(hashvalue));
		}
		else
		{
			Object obj = arg1.doExpress(record).getValue();			
			// Long and Boolean are immutable, so every updated total is put back into its map; the
			// count rises before the value is examined, so empty or untyped values still add one
			// to the divisor.
			nCount++;
			ncountMap.put(hashvalue, nCount);

			if(obj instanceof Long)
			{
				if(!bDouble)
				{
					nSum += (Long)obj;  				// Add with Long type
					nsumMap.put(hashvalue, nSum);
					bdoubleMap.put(hashvalue, bDouble);
					return (nSum);
				}
				else
				{
					dSum = dSum.add(BigDecimal.valueOf(((Long) obj).longValue())); 		// Add with Double type
					dsumMap.put(hashvalue, dSum);
					bdoubleMap.put(hashvalue, bDouble);
					return (dSum);
				}
			}
			else if(obj instanceof Double)
			{
				// For the first Double in a group, the Long sum so far seeds the BigDecimal sum;
				// for example, Longs 1 and 2 and then 0.5 give dSum 3.5. The group stays in
				// decimal mode from then on.
				if(!bDouble)			//nSum is not null
				{
					dSum = BigDecimal.valueOf(nSum.longValue()).add(BigDecimal.valueOf(((Double) obj).doubleValue())); 		// Add with Double type
					bDouble = true;
				}
				else
				{
					dSum = dSum.add(BigDecimal.valueOf(((Double) obj).doubleValue())); 		// Add with Double type
				}
				dsumMap.put(hashvalue, dSum);
				bdoubleMap.put(hashvalue, bDouble);
				return (dSum);
			}
			else if(obj instanceof String)
			{
				String v = (String)obj;
				// An empty string is treated as a null value: totals are stored unchanged and null
				// is returned.
				if(v.equals(""))	// null value
				{
					nsumMap.put(hashvalue, nSum);
					dsumMap.put(hashvalue, dSum);
					bdoubleMap.put(hashvalue, bDouble);
					return (null);
				}
				
				// A string must start with a number and parse through DMRule.parseNumber;
				// otherwise an exception is thrown.
				if(!DMRule.isStartWithNumber(v))
				{
					String msg = Messages.getString("Avg() the argument is not a number");
					throw new DMTransformerException(msg);
				}
				Object vn = DMRule.parseNumber(v);
				if(vn == null)
				{
					String msg = Messages.getString("Avg() the argument is not a number");
					throw new DMTransformerException(msg);
				}
				
				if(vn instanceof Long)
				{
					if(!bDouble)
					{
						nSum += (Long)(vn);  				// Add with Long type
						nsumMap.put(hashvalue, nSum);
						bdoubleMap.put(hashvalue, bDouble);
						return (nSum);
					}
					else
					{
						dSum = dSum.add(BigDecimal.valueOf(((Long) vn).longValue())); 		// Add with Double type
						dsumMap.put(hashvalue, dSum);
						bdoubleMap.put(hashvalue, bDouble);
						return (dSum);
					}
				}
				else if(vn instanceof Double)
				{

					// Unless digits was given, the widest fraction in any string value sets digits
					// for all groups; for example, "3.250" gives 3.
					if(!this.bHasDigits)
					{
						int d = v.length() - v.indexOf('.') - 1;
						if(d > this.digits) this.digits = d;
					}
					
					if(!bDouble)			//nSum is not null
					{
						dSum = BigDecimal.valueOf(nSum.longValue()).add(BigDecimal.valueOf(((Double) vn).doubleValue())); 		// Add with Double type
						bDouble = true;
					}
					else
					{
						dSum = dSum.add(BigDecimal.valueOf(((Double) vn).doubleValue())); 		// Add with Double type
					}
					dsumMap.put(hashvalue, dSum);
					bdoubleMap.put(hashvalue, bDouble);
					return (dSum);
				}
			}
		}
		// Reached for a null value, another value type, or a parsed string that is neither Long
		// nor Double.
		return null;
	}
	
	// compute the average
	private Object getValue(String hashvalue)
	{
		//get temporary sum and count
		Long nSum = nsumMap.get(hashvalue);
		BigDecimal dSum = dsumMap.get(hashvalue);
		Boolean bDouble = bdoubleMap.get(hashvalue);
		
		// The average is computed at most once per key and then read from davgMap.
		BigDecimal dAvg = davgMap.get(hashvalue);
		Long nCount = ncountMap.get(hashvalue); 
		//compute value into map
		if(dAvg == null)
		{
			if(nCount == null || nCount.longValue() == 0)
				return null;		// no accumulated rows for this group
			dAvg = new BigDecimal(0);
			// In decimal mode an exact division is tried first, so 3.5 / 2 gives 1.75. A
			// non-terminating quotient such as 10 / 3 throws and is redone to 5 places HALF_UP,
			// giving 3.33333. In integer mode the division always uses 5 places with trailing
			// zeros stripped, so 7 / 3 gives 2.33333 and 6 / 3 gives 2.
			if(bDouble)
			{
				try
				{
					dAvg = dSum.divide(BigDecimal.valueOf(nCount.longValue()));
				}
				catch(ArithmeticException e)
				{
					// non-terminating quotient, round it
					dAvg = dSum.divide(BigDecimal.valueOf(nCount.longValue()), 5, RoundingMode.HALF_UP).stripTrailingZeros();
				}
			}
			else
				dAvg = BigDecimal.valueOf(nSum.longValue()).divide(BigDecimal.valueOf(nCount.longValue()), 5, RoundingMode.HALF_UP).stripTrailingZeros();
			
			// The pattern is built once from digits: 0 gives "#" and 3 gives "#.000".
			if(this.df == null)
			{
				String dmf = "#";
				if(this.digits > 0) dmf += ".";
				for(int i=0; i<this.digits; i++) dmf += "0";
				this.df = new DecimalFormat(dmf);
			}
			davgMap.put(hashvalue, dAvg);
		}
		
		// toPlainString avoids the exponent form that stripTrailingZeros can leave; for example,
		// 10.00000 strips to 1E+1 but prints as 10.
		return dAvg.toPlainString();
	}

	
	/**
	 * Only the value expression is switched, because the filter is evaluated only in the first
	 * pass.
	 */
	public void setSecondPhase(boolean b)
	{
		this.bSecondPhase = b;
		this.arg1.setSecondPhase(b);
	}
	
	public boolean isAggregation()
	{
		return true;
	}

	public void uninitialize()
	{
		this.arg1.uninitialize();
		if (this.argCondition != null) {
			this.argCondition.uninitialize();
		}
	}
}
