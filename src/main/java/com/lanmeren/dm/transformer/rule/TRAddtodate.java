/*
 * Transform rule that adds a number of years, months or days to a date. It takes three argument
 * expressions: the date (a Date or a String), the unit text, and an integer count. A Date input
 * returns a shifted Date. A String input is parsed with a format inferred from the first string
 * seen, shifted, and formatted back in that same format. The Calendar and the format are created
 * lazily on the first transform and kept in fields, so one instance carries state from one record
 * to the next.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class TRAddtodate implements ITransformRule {
	/**
	 * numberadd and addfield are overwritten on every transform from the count and unit arguments.
	 */
	private int numberadd=0;
	/**
	 * Set to the index of the first separator, which serves as the number of year digits.
	 */
	private int yearlength = 4;
	private String returntype = "Date";
	private String addfield="";
	private String yearformat="yyyy";
	/**
	 * Built once from the first String date value and reused for all later strings, even when
	 * those use a different layout.
	 */
	private SimpleDateFormat sdf = null;
	private  char splitter;
    
	private Calendar cal ;
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;
	
	public String getReturnType() {
		return returntype;
	}
	
	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool,Map<String,TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 3) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument",
					"addtodate", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs , inmeta,lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		arg2 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[1]);
			arg2.init(column, localArgs , inmeta,lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		arg3 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[2]);
			arg3.init(column, localArgs , inmeta,lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}		
	}

	public Object transform(IDMRecord inRecord) throws DMTransformerException  {
		if(cal==null)
			cal = new GregorianCalendar();
		Object obj1 = arg1.doExpress(inRecord).getValue();
		Object obj2 = arg2.doExpress(inRecord).getValue();
		Object obj3 = arg3.doExpress(inRecord).getValue();
		
		// The unit and count are evaluated and checked before the date, so a count that is not a
		// Long throws even when the date is null.
		addfield=obj2.toString();
		
		// Only a Long count is accepted, so a Double such as 1.0 is rejected; intValue narrows the
		// Long to int.
		if(obj3 instanceof Long)
			numberadd=((Long)obj3).intValue();
		else
		{
			String msg = Messages.getString(
					"Error.Transform.RuleRuntime", "addtodate",
					column + 1,
					"the return value of third argument is not number");
			throw new DMTransformerException(msg);
		}
		
		if (obj1 == null) {
			return (Date)null;
		} else if(obj1 instanceof Date) {
			cal.setTime((Date)obj1);

			// The unit is matched by letter: one that starts with Y adds years, else one holding M
			// months, else one holding D days; for example "days" adds days. An unmatched unit
			// leaves the date unchanged.
			if (addfield.toUpperCase().startsWith("Y"))
				cal.add(Calendar.YEAR  ,numberadd);
			else if (addfield.toUpperCase().indexOf('M')>-1)
				cal.add(Calendar.MONTH ,numberadd);
			else if (addfield.toUpperCase().indexOf('D')>-1)
				cal.add(Calendar.DATE  ,numberadd);
						
			return (cal.getTime());
		} else if(obj1 instanceof String) {
			// initialise reads addfield, which has already been set above for this record.
			if (sdf == null) 
				initialise((String)obj1);
			try {
				cal.setTime(sdf.parse((String)obj1));
				
				if (addfield.toUpperCase().startsWith("Y"))
					cal.add(Calendar.YEAR  ,numberadd);
				else if (addfield.toUpperCase().indexOf('M')>-1)
					cal.add(Calendar.MONTH ,numberadd);
				else if (addfield.toUpperCase().indexOf('D')>-1)
					cal.add(Calendar.DATE  ,numberadd);
			
				return sdf.format(cal.getTime());
			} catch (ParseException e) {}
			// A string that fails to parse is returned unchanged.
			return obj1;
		} else {
			String msg = Messages.getString(
					"Error.Transform.RuleRuntime", "addtodate",
					column + 1,
					"the return value of first argument is not Date");
			throw new DMTransformerException(msg);
		}
	}

	private void initialise(String obj) {
		// The separator is '-' if the value contains one, else '/' if it contains one, else ' ',
		// which means no separator.
		splitter = (obj.toString().indexOf("-") > -1) ? '-' : '/';

		if (splitter == '/')
			splitter = (obj.toString().indexOf("/") > -1) ? '/' : ' ';

		if (splitter == ' ') {
			// An 8-character value gets yyyyMMdd and a 6-character value gets yyMMdd. Any other
			// length falls back to yyyyMMdd.
			if (obj.length() == 8)
				sdf = new SimpleDateFormat("yyyyMMdd");
			else if (obj.length() == 6)
				sdf = new SimpleDateFormat("yyMMdd");
			else
				sdf = new SimpleDateFormat("yyyyMMdd");
		} else {
			// For example, a value whose first '-' is at index 4 gives a year width of 4 and the
			// format yyyy-MM-dd. A width above 4 hits the default case, which keeps yearformat at
			// yyyy.
			yearlength = obj.indexOf(splitter + "");
			if (sdf == null) {
				// When the unit starts with Y, the width comes from the unit text's length instead,
				// for example "YY" gives yy.
				switch (addfield.toUpperCase().startsWith("Y") ? addfield.length() : yearlength) {
				case 4:
					yearformat = "yyyy";
					break;
				case 3:
					yearformat = "yyy";
					break;
				case 2:
					yearformat = "yy";
					break;
				case 1:
					yearformat = "y";
					break;
				default:
					break;
				}
				sdf = new SimpleDateFormat(yearformat + splitter + "MM"
						+ splitter + "dd");
			}
		}
	}
	/**
	 * Passes the phase flag to all three argument expressions.
	 */
	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
		this.arg2.setSecondPhase(b);
		this.arg3.setSecondPhase(b);
	}

	/**
	 * The rule counts as an aggregation if any of its three arguments is one.
	 */
	public boolean isAggregation() {
		if (arg1.isAggregation() || arg2.isAggregation() || arg3.isAggregation()) {
			return true;
		}
		return false;
	}
	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
		arg3.uninitialize();
	}
}
