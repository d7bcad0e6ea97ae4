/*
 * Returns Boolean true when an expression's value, read as text, is a real calendar date in one of
 * twelve fixed layouts. init parses the first argument into an expression and turns the optional
 * second argument into a layout name once. It maps that name to a mode number and a
 * SimpleDateFormat; with no second argument the layout is yyyy-MM-dd. transform rejects values of
 * the wrong length for the mode and pads year-month layouts to the first day, then validateDate
 * parses and re-formats the text and accepts it only if the round trip gives back the same string.
 * init must run before transform.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TRIsdateformat implements ITransformRule 
{
    private String returntype = "Boolean";
    private TRExpression arg1 = null;
    private TRExpression arg2 = null;
    
    /**
     * Layout name taken from the second argument, or yyyy-MM-dd by default.
     */
    private String format = null;
    /**
     * Selects the length check and padding in transform; modes 0, 2 and 4 are the year-month
     * layouts that get a day appended.
     */
    private int mode = 0;
    /**
     * Parser used by validateDate; for year-month layouts its pattern includes dd, so the padded
     * string can be parsed.
     */
    private SimpleDateFormat dateFormat = null;
    private int column = 0;
    
    public String getReturnType()
    {
        return returntype;
    }
    
    public void init(int column, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        this.column = column;
        // One or two arguments are accepted; column+1 gives a 1-based column number in the error
        // message.
        if (args.length < 1 || args.length > 2)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "isdateformat", column+1);
            throw new DMTransformerException(msg);
        }
        
        arg1 = new TRExpression();
        try
        {
            List<String> argList = DMRule.parseRule((String) args[0]);
            arg1.init(column, argList, inmeta, lookupPool, mapVariable);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
        
        if (args.length == 2)
        {
            arg2 = new TRExpression();
            try
            {
                List<String> argList = DMRule.parseRule((String) args[1]);
                arg2.init(column, argList, inmeta, lookupPool, mapVariable);
                // Evaluated once with a null record, and the result fixes the layout for every
                // later record; a name not matched below falls through to the error branch.
                Object o = arg2.doExpress(null).getValue();
                format = o.toString();
            }
            catch (Exception e)
            {
                throw new DMTransformerException(e.getMessage());
            }
            
            // Check format
            if (format.equals("yyyyMM"))
            {
                mode = 0;
                dateFormat = new SimpleDateFormat("yyyyMMdd");
            }
            else if (format.equals("yyyyMMdd"))
            {
                mode = 1;
                dateFormat = new SimpleDateFormat("yyyyMMdd");
            }
            else if (format.equals("yyyy-MM"))
            {
                mode = 2;
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            else if (format.equals("yyyy-MM-dd"))
            {
                mode = 3;
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            else if (format.equals("yyyy/MM"))
            {
                mode = 4;
                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            }
            else if (format.equals("yyyy/MM/dd"))
            {
                mode = 5;
                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            }
            else if (format.equals("ddMMyyyy"))
            {
                mode = 6;
                dateFormat = new SimpleDateFormat("ddMMyyyy");
            }
            else if (format.equals("dd-MM-yyyy"))
            {
                mode = 7;
                dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            }
            else if (format.equals("dd/MM/yyyy"))
            {
                mode = 8;
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }
            else if (format.equals("ddMMMyyyy"))
            {
                mode = 9;
                // The MMM layouts read month abbreviations in the JVM default locale, because the
                // SimpleDateFormat is built without a Locale.
                dateFormat = new SimpleDateFormat("ddMMMyyyy");
            }
            else if (format.equals("dd/MMM/yyyy"))
            {
                mode = 10;
                dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
            }
            else if (format.equals("dd-MMM-yyyy"))
            {
                mode = 11;
                dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            }
            else
            {
                String msg = Messages.getString("Error.Transform.RuleInitialDateFormat", "isdateformat", column+1, format);
                throw new DMTransformerException(msg);
            }
            
        }
        // Default format
        else
        {
            mode = 3;
            format = "yyyy-MM-dd";
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException 
    {
        Object o = arg1.doExpress(record).getValue();
        // A null value counts as not a date rather than as an error.
        if (o == null) return new Boolean(false);
        
        String s = o.toString();
        
        // Length check per mode; for example, mode 9 (ddMMMyyyy) needs exactly 9 characters, such
        // as 05Jan2024, and values that fail return false without being parsed.
        switch (mode) {
        case 0:
            if (s.length() != 6)
            {
                return new Boolean(false);
            }
            // A year-month such as 202402 becomes 20240201, so the yyyyMMdd parser can check that
            // the month exists.
            s = s + "01";
            break;
        case 1:
            if (s.length() != 8)
            {
                return new Boolean(false);
            }
            break;
        case 2:
            if (s.length() != 7)
            {
                return new Boolean(false);
            }
            s = s + "-" + "01";
            break;
        case 3:
            if (s.length() != 10)
            {
                return new Boolean(false);
            }
            break;
        case 4:
            if (s.length() != 7)
            {
                return new Boolean(false);
            }
            s = s + "/" + "01";
            break;
        case 5:
            if (s.length() != 10)
            {
                return new Boolean(false);
            }
            break;
        case 6:
            if (s.length() != 8)
            {
                return new Boolean(false);
            }
            break;
        case 7:
            if (s.length() != 10)
            {
                return new Boolean(false);
            }
            break;
        case 8:
            if (s.length() != 10)
            {
                return new Boolean(false);
            }
            break;
        case 9:
            if (s.length() != 9)
            {
                return new Boolean(false);
            }
            break;
        case 10:
            if (s.length() != 11)
            {
                return new Boolean(false);
            }
            break;
        case 11:
            if (s.length() != 11)
            {
                return new Boolean(false);
            }
            break;
        }
        
        return new Boolean(validateDate(s));
    }
    
    /**
     * Round-trip check: the default lenient parser accepts 20241301 as a date in January 2025, but
     * formatting it gives 20250101, which differs from the input, so false is returned; text that
     * cannot be parsed also gives false.
     */
    private boolean validateDate(String datestring)
    {
        try 
        {
            Date d = dateFormat.parse(datestring);
            String test = dateFormat.format(d);
            if (!test.equals(datestring))
            {
                return false;
            }
        } 
        catch (ParseException e) 
        {
            return false;
        }

        return true;
    }

    /**
     * Only the value expression gets the phase flag; the layout expression is used only in init.
     */
    public void setSecondPhase(boolean b) 
    {
        arg1.setSecondPhase(b);
    }

    /**
     * The rule aggregates only when its value expression does.
     */
    public boolean isAggregation() 
    {
        if (arg1.isAggregation()) return true;
        
        return false;
    }
    
    public void uninitialize()
    {
        arg1.uninitialize();
    }

}
