/*
 * Sums a numeric expression per group over two phases. When a second, boolean expression is given,
 * only records for which it is true are counted. Groups are keyed by the record's last field. In
 * the first phase each call adds the value to its group's total and returns the running total.
 * After setSecondPhase(true), each call returns the group's final total without adding. A group's
 * total stays Long until a fractional value arrives; it then continues as a Double, and the second
 * phase formats it as a String with the most fractional digits seen in any input.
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

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transform rule: sum(expr1 [, expr2])
 * <p>
 * Return Value: a Long or Double (a formatted String for Double sums in the second phase)
 */
public class TRSum implements ITransformRule {
	private String returntype = "Number";
	private TRExpression arg1 = null;
	private TRExpression argCondition = null;
	private DecimalFormat df = null;
	@SuppressWarnings("unused")
	private int column = 0;
	/**
	 * Largest count of fractional digits seen in any Double input, shared by all groups; getValue
	 * uses it as the fixed decimal count for every Double total.
	 */
	private int digits = 0;
	private boolean bHasDigits = false;
	private boolean bSecondPhase = false;
	/**
	 * Group keys seen so far; the three maps below get their entry for a key together, the first
	 * time it appears.
	 */
	private Set<String> hashSet = new CompactHashSet();
	private Map<String, Long> nsumMap = new HashMap<String, Long>();
	private Map<String, Double> dsumMap = new HashMap<String, Double>();
	/**
	 * True once a group has received a fractional value; from then on its total lives in dsumMap
	 * and its nsumMap entry stops changing.
	 */
	private Map<String, Boolean> bdoubleMap = new HashMap<String, Boolean>();

	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length > 2) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "sum", column + 1);
			throw new DMTransformerException(msg);
		}
		if (args.length == 2) {
			argCondition = new TRExpression();
			try {
				List<String> localArgs = DMRule.parseRule((String) args[1]);
				argCondition.init(column, localArgs, meta, lookupPool,
						mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		String hashvalue = null;
		Long nSum = null;
		Double dSum = null;
		Boolean bDouble = null;
		// The filter applies only in the first phase; a false result returns 0 without creating or
		// touching the record's group.
		if ((!bSecondPhase) && (argCondition != null)) {
			Object obj2 = argCondition.doExpress(record).getValue();
			if (obj2 instanceof Boolean) {
				boolean cond = ((Boolean) obj2).booleanValue();
				if (cond == false)
					return new Long(0);
			} else {
				String msg = "Transform rule 'sum' runtime exception: the return value of condition argument is not boolean";
				throw new DMTransformerException(msg);
			}
		}
		hashvalue = record.getData(record.size() - 1);
		if (hashSet.contains(hashvalue)) {
			nSum = nsumMap.get(hashvalue);
			dSum = dsumMap.get(hashvalue);
			bDouble = bdoubleMap.get(hashvalue);
		} else {
			hashSet.add(hashvalue);
			nSum = new Long(0);
			dSum = new Double(0);
			bDouble = new Boolean(false);
			nsumMap.put(hashvalue, nSum);
			dsumMap.put(hashvalue, dSum);
			bdoubleMap.put(hashvalue, bDouble);
		}

		// In the second phase nothing is added; a key not seen in the first phase gets zero totals
		// and yields Long 0.
		if (bSecondPhase)
			return getValue(hashvalue);

		Object obj = arg1.doExpress(record).getValue();
		if (obj instanceof Long) {
			if (bDouble == false) {
				// Boxed totals are immutable, so each new total must be put back into its map to
				// persist.
				nSum = nSum + (Long) obj;
				nsumMap.put(hashvalue, nSum);
				bdoubleMap.put(hashvalue, bDouble);
				return nSum;
			}
			dSum = dSum + (Long) obj;
			dsumMap.put(hashvalue, dSum);
			bdoubleMap.put(hashvalue, bDouble);
			return dSum;
		} else if (obj instanceof Double) {
			// Its fractional digits count as those of string input do, e.g. 4.5 gives 1.
			String t = obj.toString();
			int d = t.length() - t.indexOf('.') - 1;
			if (d > digits)
				digits = d;
			if (bDouble == false) {
				// The first fractional value carries the integer total over and switches the group
				// to Double mode, e.g. nSum 3 plus 2.5 gives dSum 5.5.
				dSum = nSum + (Double) obj;
				bDouble = true;
			} else {
				dSum = dSum + (Double) obj;
			}
			dsumMap.put(hashvalue, dSum);
			bdoubleMap.put(hashvalue, bDouble);
			return dSum;
		} else if (obj instanceof String) {
			String v = (String) obj;
			// An empty string leaves the totals unchanged and yields null for this record.
			if (v.equals("")) {
				nsumMap.put(hashvalue, nSum);
				dsumMap.put(hashvalue, dSum);
				bdoubleMap.put(hashvalue, bDouble);
				return null;
			} else {
				if (!DMRule.isStartWithNumber(v)) {
					String msg = Messages
							.getString("Sum() the argument is not a number");
					throw new DMTransformerException(msg);
				}
				Object vn = DMRule.parseNumber(v);
				if (vn == null) {
					String msg = Messages
							.getString("Sum() the argument is not a number");
					throw new DMTransformerException(msg);
				}
				if (vn instanceof Long) {
					if (bDouble == false) {
						nSum = nSum + (Long) vn;
						nsumMap.put(hashvalue, nSum);
						bdoubleMap.put(hashvalue, bDouble);
						return nSum;
					}
					dSum = dSum + new Double((Long) vn);
					dsumMap.put(hashvalue, dSum);
					bdoubleMap.put(hashvalue, bDouble);
					return dSum;
				} else if (vn instanceof Double) {
					// Digits are counted from the text as written, e.g. "2.50" gives 2.
					if (bHasDigits == false) {
						int d = v.length() - v.indexOf('.') - 1;
						if (d > digits)
							digits = d;
					}
					if (bDouble == false) {
						dSum = new Double(nSum) + (Double) vn;
						bDouble = true;
					} else {
						dSum = dSum + (Double) vn;
					}
					dsumMap.put(hashvalue, dSum);
					bdoubleMap.put(hashvalue, bDouble);
					return dSum;
				}
			}
		}
		// Values of any other type, including null, add nothing and yield null.
		return null;
	}

	private Object getValue(String hashvalue) {
		Long nSum = nsumMap.get(hashvalue);
		Double dSum = dsumMap.get(hashvalue);
		Boolean bDouble = bdoubleMap.get(hashvalue);
		if (bDouble) {
			// The pattern is built once, on the first Double group read, so digits must be final
			// before the second phase; e.g. digits 2 gives "#.00", and 5.5 formats as "5.50".
			if (df == null) {
				String dmf = "#";
				if (digits > 0)
					dmf += ".";
				for (int i = 0; i < digits; i++)
					dmf += "0";
				df = new DecimalFormat(dmf);
			}
			return df.format(dSum);
		} else {
			return nSum;
		}
	}

	@Override
	public void setSecondPhase(boolean b) {
		// Only the summed expression is switched; the filter is skipped in the second phase
		// anyway.
		bSecondPhase = b;
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		return true;
	}

	@Override
	public void uninitialize() {
		if (arg1 != null)
			arg1.uninitialize();
		if (argCondition != null)
			argCondition.uninitialize();
	}
}
