/*
 * Describes one column: its type code, lengths and scale, flags such as key, input, output and
 * nullable, and optional text settings such as name, rule, null marker and date formats. Type
 * codes are indexes into TypeName, which getTypeName and toString read. setInputFormat and
 * setOutputFormat also build a SimpleDateFormat and switch useInputFormat or useOutputFormat. The
 * setters keep these fields in step; assigning the public fields directly does not.
 */
package com.lanmeren.dm.core;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DMMetaColumn implements Serializable
{
	// CONSTANTS //////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = -1675925356396243022L;
	/**
	 * TYPE_ values are positions in TypeName: TYPE_DOUBLE (12) maps to "double" and TYPE_FLOAT
	 * (13) to "float". The constants and the array must stay aligned when a type is added.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_DATETIME = 3;
	public static final int TYPE_SYSTEM = 4;
	public static final int TYPE_DECIMAL = 5;
    public static final int TYPE_TIME = 6;
    public static final int TYPE_TIMESTAMP = 7;
    public static final int TYPE_BLOB = 8;
    public static final int TYPE_CLOB = 9;
    public static final int TYPE_OTHER = 10;
    public static final int TYPE_UNKNOWN = 11;
    public static final int TYPE_DOUBLE = 12;
    public static final int TYPE_FLOAT = 13;

	// MEMBERS /////////////////////////////////////////////////////////////////////////
	protected static final String TypeName[] = { "text", "number", "date", "datetime", "system", "decimal", "time", "timestamp", "blob", "clob", "other", "unknown", "double", "float" };

	public int dataType      = TYPE_TEXT;
	public int dataMinLength = 0;
	public int dataMaxLength = 0;
	public int dataScale     = 0;
	public boolean keyColumn = false;
	public boolean inputColumn = true;
	public boolean outputColumn = false;
	public boolean groupBy      = false;
	public boolean normalize    = false;
	public boolean sequence     = false;
	public boolean useInputFormat = false;
    public boolean useOutputFormat = false;
	public boolean trim         = false;
	public boolean filternewline = false;
	public boolean returnColumn = false;
	public boolean nullable     = true;
	public String  columnName   = null;
    public String  dbType       = null;
	public String  nullif       = null;
	public String  rule         = null;
	public String  desc         = null;
	public String  informat     = null;
    public String  outformat    = null;
    public String  delimiter    = null;
    // XML Reader용 컬럼의 경로를 지정해주는 속성
    public String  xmlSelectPath = null;
    // Mapping Column Name
    public String  mapping       = null;
    // Source Column Name
    public String  source       =  null;
    
	/**
	 * Byte form of nullif, set only by setNullif. It uses the platform default charset, so for
	 * non-ASCII text the bytes can differ between machines.
	 */
	public byte nullifBytes[] = null;
	
	public SimpleDateFormat inSDF = null;
	public SimpleDateFormat outSDF = null;
 
	// CONSTRUCTOR /////////////////////////////////////////////////////////////////////
	public DMMetaColumn() { }
	
	public DMMetaColumn(int type, int minlen, int maxlen, int scale, boolean key, String name)
	{
		this.dataType      = type;
		this.dataMinLength = minlen;
		this.dataMaxLength = maxlen;
		this.dataScale     = scale;
		this.keyColumn  = key;
		this.columnName = name;
		nullif = null;
	}
	
	// PUBLIC GETTER & SETTER METHODS //////////////////////////////////////////////////
	public String getColumnName() { return columnName; }
	public void setColumnName(String c) { columnName = c; }
	
	public int getType() { return dataType; }
	/**
	 * Throws ArrayIndexOutOfBoundsException when dataType is outside 0 to 13, as toString does.
	 */
	public String getTypeName() { return TypeName[dataType]; }
	public void setType(int t) { dataType = t; }
    
    public String getDBType() { return dbType; }
    public void setDBType(String t) { dbType = t; }
    
    public int getMinLength() { return dataMinLength; }
    public void setMinLength(int n) { dataMinLength = n; }
    
    public int getMaxLength() { return dataMaxLength; }
    public void setMaxLength(int n) { dataMaxLength = n; }
    
    public int getScale() { return dataScale; }
    public void setScale(int n) { dataScale = n; }
    
    public String getNullif() { return nullif; }
    public byte [] getNullifBytes() { return nullifBytes; }
    /**
     * s must not be null, because getBytes is called on it. The string and its bytes are set
     * together.
     */
    public void setNullif(String s) 
    { 
    	nullif = s;
    	nullifBytes = s.getBytes();    	
    }

    public boolean getNullable() { return nullable; }
    public void setNullable(boolean b) { nullable = b; }
    
    public boolean getTrim() { return trim; }
    public void setTrim(boolean b) { trim = b; }
    
    public boolean getFileterNewline() { return filternewline; }
    public void setFilterNewline(boolean b) { filternewline = b; }
    
    public boolean getGroupBy() { return groupBy; }
    public void setGroupBy(boolean b) { groupBy = b; }
    
    public boolean getNormalize() { return normalize; }
    public void setNormalize(boolean b) { normalize = b; }
    
    public boolean getSequence() { return sequence; }
    public void setSequence(boolean b) { sequence = b; }

    public boolean getKeyColumn() { return keyColumn; }
    public void setKeyColumn(boolean b) { keyColumn = b; }

    public boolean getInputColumn() { return inputColumn; }
    public void setInputColumn(boolean b) { inputColumn = b; }
    
    public boolean getOutputColumn() { return outputColumn; }
    public void setOutputColumn(boolean b) { outputColumn = b; }
    
    public boolean getReturnColumn() { return returnColumn; }
    public void setReturnColumn(boolean b) { returnColumn = b; }
    
    /**
     * The getter returns "" for a null rule. setRule keeps null as null and trims anything else,
     * so "  r1 " is stored as "r1". setDesc and getDesc below work the same way.
     */
    public String getRule() { return (rule == null) ? "" : rule; }
    public void setRule(String r) 
    {  
    	if (r == null)
    		rule = r;
    	else
    		rule   = r.trim();
    }
    public String getDesc() { return (desc == null) ? "" : desc; }
    public void setDesc(String d) 
    {
    	if (d == null)
    		desc = d;
    	else
    		desc   = d.trim();
    }

    public String getInputFormat() { return informat; }
    /**
     * A format that begins with "[" carries a locale before "]": "[en]dd MMM yyyy" builds a
     * SimpleDateFormat for the pattern "dd MMM yyyy" with Locale("en"). An invalid pattern makes
     * SimpleDateFormat throw IllegalArgumentException, which turns useInputFormat off and clears
     * inSDF. informat is stored in every case, even when building the format failed.
     */
    public void setInputFormat(String f) 
    {
    	if ( (f != null) && !(f.equals("")) )
    	{
			useInputFormat = true;
			try
			{
				if(!f.startsWith("[")) {
					inSDF = new SimpleDateFormat(f);
				} else {
					// When there is no "]", idx1 is -1 and an IllegalArgumentException is
					// thrown, so the catch below turns the format off.
					int idx1 = f.indexOf("]");
					if (idx1 < 0) throw new IllegalArgumentException(f);
					String lang = f.substring(1, idx1);
					inSDF = new SimpleDateFormat(f.substring(idx1 + 1), new Locale(lang));
				}
				 
			}
			catch(IllegalArgumentException e)
			{
				inSDF = null;
				useInputFormat = false;
			}
        }
    	else
    		useInputFormat = false;

    	informat = f;
    }
    
    public String getOutputFormat() { return outformat; }
    /**
     * Handles "[locale]pattern" the same way as setInputFormat, except that a pattern containing
     * "#" sets useOutputFormat to true without building outSDF.
     */
    public void setOutputFormat(String f) 
    {
    	if ( (f != null) && !(f.equals("")) )
    	{
    		useOutputFormat = true;
			if (f.indexOf("#") == -1)
			{ 
				try					
				{
					if(!f.startsWith("[")) {
						outSDF = new SimpleDateFormat(f);
					} else {
						int idx1 = f.indexOf("]");
						if (idx1 < 0) throw new IllegalArgumentException(f);
						String lang = f.substring(1, idx1);
						outSDF = new SimpleDateFormat(f.substring(idx1 + 1), new Locale(lang));
					}
				}
				catch(IllegalArgumentException e)
				{
					outSDF = null;
					useOutputFormat = false;
				}
			}
    	}
    	else
    		useOutputFormat = false;

    	outformat = f;
    }
    
    public String getDelimiter() { return delimiter; }
    public void setDelimiter(String s)
    {
    	this.delimiter = s;
    }
    
    public String getXmlSelectPath() { return this.xmlSelectPath; }
    public void setXmlSelectPath(String xmlSelectPath) 
    {
    	this.xmlSelectPath = xmlSelectPath;
	}
    
    public String getMapping() { return mapping; }
    public void setMapping(String s)
    {
    	mapping = s;
    }
    
    public String getSource() { return source; }
    /**
     * Unlike setRule, a null source becomes "" instead of staying null; other values are trimmed.
     */
    public void setSource(String s)
    {
    	if (s == null)
    		source = "";
    	else
    		source = s.trim();
    }
    
	/**
	 * Reports only the type, name, key flag and lengths; the other flags and the formats are left
	 * out.
	 */
	public String toString ()
	{
	    StringBuffer str = new StringBuffer();

		str.append("Data Type=" + dataType + ", ");
		str.append(TypeName[dataType]);
		str.append(", Name='" + columnName + "', ");
		str.append("Key=" + ( (keyColumn) ? "yes" : "no" ) + ", ");
		str.append("Min Length=" + dataMinLength + ", ");
		str.append("Max Length=" + dataMaxLength);

	    return str.toString();
	}	
}
