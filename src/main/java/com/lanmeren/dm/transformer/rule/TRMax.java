/*
 * Computes a maximum per group of records in two phases. In the first phase, each record that
 * passes the optional condition has its value compared with the running maximum for its group key,
 * which is read from the record's last column. Integer and decimal maxima are kept in separate
 * maps. After setSecondPhase(true), transform stops accumulating and returns the final maximum for
 * the record's group through getValue. init must run before transform, and the condition is only
 * evaluated in the first phase.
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
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TRMax implements ITransformRule{
	private String returntype = "Number";
	private TRExpression arg1 = null;
	/**
	 * Optional second argument; it stays null when init receives one argument, and then every
	 * record is accumulated.
	 */
	private TRExpression argCondition = null;
	private DecimalFormat df = null;
	private int column = 0;
	/**
	 * Largest number of characters after the decimal point seen in a string parsed as a Double,
	 * e.g. "3.125" gives 3; getValue uses it to build a number pattern.
	 */
	private int digits = 0;
	private boolean bHasDigits = false;
	/**
	 * While false, records are accumulated; once set through setSecondPhase, transform only reads
	 * stored results.
	 */
	private boolean bSecondPhase = false;
	/**
	 * Group keys seen so far; a key not yet in it starts from fresh seed values instead of a map
	 * lookup.
	 */
	private Set<String> hashSet = new CompactHashSet();
	/**
	 * Running integer maximum per group key; each accumulating call that does not throw writes
	 * this map and dmaxMap together.
	 */
	private Map<String, Long> nmaxMap = new HashMap<String, Long>();
	private Map<String, BigDecimal> dmaxMap = new HashMap<String, BigDecimal>();
	
	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		column = col;
		// One or two arguments are accepted; more than two is rejected, and the column is reported
		// 1-based.
		if(args.length>2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "max", column + 1);
			throw new DMTransformerException(msg);
		}
		if(args.length==2) {
			argCondition = new TRExpression();
			try {
				// The condition text is tokenised and compiled; any parse or init failure is
				// rethrown as DMTransformerException with the same message.
				List<String> localArgs = DMRule.parseRule((String)args[1]);
				argCondition.init(column, localArgs, meta, lookupPool, mapVariable);
			}catch(Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		arg1 = new TRExpression();
		try {
			// args[0] is read inside the try, so an empty argument array also ends up as a
			// DMTransformerException here.
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		}catch(Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException{
		//check condition
		String hashvalue = null;
		Long nMax = null;
		BigDecimal dMax = null;
		if(!bSecondPhase) {
			// A non-Boolean result, null included, is an error; false returns Long 0 without
			// touching group state, so the record adds nothing to its group.
			if(argCondition!=null) {
				Object obj2 = argCondition.doExpress(record).getValue();
				if(!(obj2 instanceof Boolean)) {
					String msg = "Transform rule 'max' runtime exception: the return value of condition argument is not boolean";
					throw new DMTransformerException(msg);
				}
				if(!((Boolean)obj2).booleanValue()) {
					return new Long(0);
				}
			}
		}
		// the group key is kept in the last column of the record
		hashvalue = record.getData(record.size()-1);
		// A new key starts from Long.MIN_VALUE and the most negative double, so any real value
		// replaces the seed.
		if(hashSet.contains(hashvalue)) {
			nMax = nmaxMap.get(hashvalue);
			dMax = dmaxMap.get(hashvalue);
		}else {
			hashSet.add(hashvalue);
			nMax = new Long(Long.MIN_VALUE);
			dMax = new BigDecimal(-Double.MAX_VALUE);
		}
		// The seeds above are discarded here; a key that was never accumulated has no map entries,
		// so getValue gives null for it.
		if(bSecondPhase) {
			//the second phase
			return getValue(hashvalue);
		}
		// The value is dispatched by runtime type: a Long updates the integer maximum, a Double
		// updates the decimal maximum, and numeric strings are parsed first. In this phase the
		// return value is the group's running maximum so far.
		Object obj = arg1.doExpress(record).getValue();
		if(obj instanceof Long) {
			if(nMax<(Long)obj) {
				nMax = (Long)obj;
			}
			// Both maps are written back even though only one changed, so the other map keeps its
			// seed for a new key.
			nmaxMap.put(hashvalue, nMax);
			dmaxMap.put(hashvalue, dMax);
			return nMax;
		}else if(obj instanceof Double) {
			if(dMax.doubleValue()<(Double)obj) {
				dMax = BigDecimal.valueOf(((Double)obj).doubleValue());
			}
			nmaxMap.put(hashvalue, nMax);
			dmaxMap.put(hashvalue, dMax);
			return dMax;
		}else if(obj instanceof String) {
			String v = (String)obj;
			// An empty string counts as missing: the state is stored unchanged and null is
			// returned.
			if(v.equals("")) {
				nmaxMap.put(hashvalue, nMax);
				dmaxMap.put(hashvalue, dMax);
				return null;
			}
			if(DMRule.isStartWithNumber(v) == false) {
				String msg = Messages.getString("Max() the argument is not a number");
				throw new DMTransformerException(msg);
			}
			// parseNumber decides between Long and Double; null means the text could not be
			// parsed.
			Object vn = DMRule.parseNumber(v);
			if(vn==null) {
				String msg = Messages.getString("Max() the argument is not a number");
				throw new DMTransformerException(msg);
			}else if(vn instanceof Long) {
				if(nMax<(Long)vn) {
					nMax = (Long)vn;
				}
				nmaxMap.put(hashvalue, nMax);
				dmaxMap.put(hashvalue, dMax);
				return nMax;
			}else if(vn instanceof Double) {
				if(bHasDigits==false) {
					// Counts the characters after the dot; e.g. "12.50" has length 5 with '.' at
					// index 2, so d = 5 - 3 = 2. Text with no '.' counts its whole length.
					int d = v.length() - (v.indexOf('.')+1);
					if(d>digits) {
						digits = d;
					}
				}
				if(dMax.doubleValue()<(Double)vn) {
					dMax = BigDecimal.valueOf(((Double)vn).doubleValue());
				}
				nmaxMap.put(hashvalue, nMax);
				dmaxMap.put(hashvalue, dMax);
				return dMax;
			}
		}
		// Other types, null included, leave the group unchanged and yield null.
		nmaxMap.put(hashvalue, nMax);
		dmaxMap.put(hashvalue, dMax);
		return null;
	}
	
	/**
	 * Reports the decimal maximum as a plain string only when it is strictly greater than the
	 * integer maximum, otherwise the Long. E.g. values 7 and 7.5 give "7.5"; values 3 and 9 leave
	 * the decimal at its seed, so 9 is returned.
	 */
	private Object getValue(String hashvalue) {
		Long nMax = nmaxMap.get(hashvalue);
		BigDecimal dMax = dmaxMap.get(hashvalue);
		if(nMax==null || dMax==null) {
			return null;
		}
		// On a tie the integer wins; a group holding only decimals keeps nMax at Long.MIN_VALUE,
		// so its decimal wins.
		if(dMax.doubleValue()>new Double(nMax)) {
			// Built once, lazily, from digits; e.g. digits 2 gives the pattern "#.00" and digits 0
			// gives "#".
			if(df==null) {
				String dmf = "#";
				if(digits>0) {
					dmf += ".";
				}
				for(int i=0;i<digits;i++) {
					dmf+="0";
				}
				df = new DecimalFormat(dmf);
			}
			return dMax.toPlainString();
		}else {
			return nMax;
		}
	}

	@Override
	public void setSecondPhase(boolean b) {
		// The condition is not switched, since it is never evaluated in the second phase.
		bSecondPhase = b;
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		// Always an aggregation, whatever the argument expression is.
		return true;
	}
	
	@Override
	public void uninitialize() {
		arg1.uninitialize();
		if(argCondition!=null) {
			argCondition.uninitialize();
		}
	}

}
