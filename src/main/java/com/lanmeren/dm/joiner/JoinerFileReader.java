/*
 * Loads a whole flat file into memory as a list of IDMRecord: one per line for delimited files,
 * one per fixed-size byte block for fixed-width files. Callers set the column metadata, encoding,
 * delimiter and start line through the setters, then call parseFile, which picks a parser from the
 * type given to the constructor. Both parsers walk columnMeta in order: constant columns (dataType
 * 4) take their value from the column name, other columns come from the input, and key columns are
 * also added to the record's DMKeyColumn. Failures inside the parsers are rethrown as
 * DMTransformerException.
 */
package com.lanmeren.dm.joiner;

import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.util.DMReaderEntryInfo;
import com.lanmeren.dm.util.DMReaderEntryUtil;
import com.lanmeren.util.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * JoinerFileReader reads records from a flat file, either delimited or fixed width.
 * It has to know more about column meta for exceptional handling
 * since handling is record level
 *
 */
public class JoinerFileReader
{
    protected List<DMMetaColumn> columnMeta = null;
    protected String filePath = "";
    protected String fileShortName = "";
    protected String fileEncoding = "";
    /**
     * Counts every line or block read, including skipped ones, and is compared with
     * startRecordLine.
     */
    protected int fileRecCount = 0;
    protected int startRecordLine = 0;
    protected int limitedRecordLine = 0;
    /**
     * Number of records handed to the parsers; it appears in error messages as the current line
     * number.
     */
    protected int recordCount = 0;
    
    protected boolean bUseEncoding = false;
    protected boolean bIgnoreEmptyLine = false;
    
    protected String delimiter = "|";
    /**
     * Kept in step with delimiter so the scan can step past delimiters longer than one character.
     */
    protected int deliLength = 1;
    protected String fileType = "vartext";	// vartext or fixed
    
    protected BufferedInputStream bufferedIS = null;
    
    /**
     * Allocated by parseFixedFile to recordTotalLength bytes, the widths of the non-constant
     * columns.
     */
    protected byte[] readbuf = null;
    protected int recordTotalLength = 0;
    
    public JoinerFileReader(String filename, String type) 
    {
    	this.filePath = filename;
        // Lowercased, so "VarText" selects the delimited parser; any other type selects the
        // fixed-width parser.
        this.fileType = type.toLowerCase();
    }
    
    public void setColumnMeta(List<DMMetaColumn> meta) 
    {
		this.columnMeta = meta;
    }
    
    public void setFileEncoding(String enc) 
    {
        this.fileEncoding = enc;
    }
    
    public void setDelimiter(String deli)
    {
        this.delimiter = deli;
        this.deliLength = delimiter.length();
    }
    
    public void setStartRecordLine(int line)
    {
        this.startRecordLine = line;
    }
    
    public void setLimitedRecordLine(int line)
    {
        this.limitedRecordLine = line;
    }
    
    public void setIgnoreEmptyLine(boolean b)
    {
        this.bIgnoreEmptyLine = b;
    }
    
    
    public List<IDMRecord> parseFile() throws DMTransformerException 
    {
        if (this.fileEncoding.equals("")) 
        {
			bUseEncoding = false;
		} else {
			bUseEncoding = true;
		}
		if (this.fileType.equals("vartext")) 
		{
			return parseVariableFile();
		} else {
			return parseFixedFile();
		}
    }

    public List<IDMRecord> parseVariableFile() throws DMTransformerException 
    {
        List<IDMRecord> records = new ArrayList<IDMRecord>();
        try {
			// DMReaderEntryUtil supplies both the reader and the entry name that %DATAFILE%
			// columns use.
			DMReaderEntryInfo ze = DMReaderEntryUtil.getReaderEntryInfo(this.filePath, this.fileEncoding);
			fileShortName = ze.getEntryName();
			BufferedReader br = new BufferedReader(ze.getEntryReader(), 16384);
			String line = null;
			while ((line = br.readLine()) != null) {
				this.fileRecCount++;
				
				// A line is skipped when it comes before startRecordLine, or when it is empty and
				// empty lines are ignored. The line equal to startRecordLine is kept.
				if ((this.startRecordLine > 0 && this.fileRecCount < this.startRecordLine)
					|| (bIgnoreEmptyLine && line.length() == 0)) {
					continue;
				}
				
				this.recordCount++;
				IDMRecord record = null;
				try {
					record = parseVariableRecord(line);
				} catch (DMReaderException e) {
					// The reader is closed before the parse error is rethrown, and the error is
					// then wrapped as DMTransformerException.
					try {
						br.close();
					} catch (IOException ce) {
					}
					throw e;
				}
				records.add(record);
			}
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				String str = Messages.getString("FileReader.FileCloseError", filePath); //$NON-NLS-1$
				throw new DMReaderException(str, e);
			}
		} catch (IOException e) {
			throw new DMTransformerException(e);
		} catch (DMReaderException e) {
			throw new DMTransformerException(e);
		}
		return records;
    }
    
    public List<IDMRecord> parseFixedFile() throws DMTransformerException 
    {
        List<IDMRecord> records = new ArrayList<IDMRecord>();
        recordTotalLength = 0;
        // Each record's byte width is the sum of dataMaxLength over the non-constant columns, e.g.
        // widths 5 and 10 plus a constant column give 15. Records are read back to back, so no
        // line-end bytes are skipped between them.
        for (int col = 0; col < columnMeta.size(); col++)
        {
            if (columnMeta.get(col).dataType != 4)
                recordTotalLength += columnMeta.get(col).dataMaxLength;
        }
        readbuf = new byte[recordTotalLength];
        try {
			DMReaderEntryInfo ze = DMReaderEntryUtil.getReaderEntryInfo(this.filePath, this.fileEncoding);
			fileShortName = ze.getEntryName();
			bufferedIS = new BufferedInputStream(ze.getEntryStream(), 16384);
			IDMRecord record = null;
			while ((record = parseFixedRecord()) != null) {
				// recordCount counts every record read, so error messages in parseFixedRecord
				// report line recordCount + 1.
				this.fileRecCount++;
				this.recordCount++;
				
				// Unlike the delimited parser, records before the start line are still fully
				// parsed before being dropped.
				if (this.startRecordLine > 0 && this.fileRecCount < this.startRecordLine) 
				{
					continue;
				}
				
				records.add(record);
			}
			try {
				if (bufferedIS != null)
					bufferedIS.close();
			} catch (IOException e) {
				String str = Messages.getString("FileReader.FileCloseError", filePath); //$NON-NLS-1$
				throw new DMReaderException(str, e);
			}
		} catch (DMReaderException e) {
			try {
				if (bufferedIS != null)
					bufferedIS.close();
			} catch (IOException ce) {
			}
			throw new DMTransformerException(e);
		}
		return records;
    }
    
    private IDMRecord parseVariableRecord(String line) throws DMReaderException 
    {
    	// Fields are read left to right: base marks where the next field starts, and lastcol
    	// records that the end of the line has already been used by a field.
    	IDMRecord record = new DMRecord(columnMeta.size());
        DMKeyColumn key = new DMKeyColumn();
        int col = 0;
        int base = 0;
        int index = 0;
        boolean lastcol = false;

		for(col=0; col<columnMeta.size(); col++)
        {
			// constant column: value comes from the column name, or the file name for %DATAFILE%
			if(columnMeta.get(col).dataType == 4)
			{
				String stemp = "";
				if(columnMeta.get(col).columnName.startsWith("%"))
				{
					if (columnMeta.get(col).columnName.equals("%DATAFILE%")) 
					{
					    stemp = fileShortName;
					} 
					else 
					{
					    stemp = columnMeta.get(col).columnName;
					}
				}
				else
				{
					stemp = columnMeta.get(col).columnName;
				}
				
				record.addData(stemp);
				if (columnMeta.get(col).keyColumn) 
				{
				    key.addKey(stemp);
				}
			}
			else
			{
				// A constant column takes no field from the line, so base does not move for it.
				index = line.indexOf(delimiter, base);
		        String stemp = "";
		        
				if (index == -1) 
				{
					// There is no field left for this column. With 3 columns, "a|b" throws at the
					// third column, while "a|b|" gives it an empty value. Fields beyond the last
					// column are ignored.
					if (lastcol && base == line.length()) 
					{
						String s = Messages.getString("FileReader.ParseRecord.ColumnNotMatch", 
								recordCount, columnMeta.size(), col);
						DMReaderException e = new DMReaderException(s);
						throw e;
					}	
					stemp = line.substring(base);
					base = line.length();
					lastcol = true;
				} 
				else 
				{
					stemp = line.substring(base, index);
					base = index + deliLength;
				}
				//check min and max length
				DMMetaColumn metacol = columnMeta.get(col);
			    int slen = stemp.length();
			    // The length limits apply to the raw field before nullif, trimming or formatting.
			    // For example, with limits 1 and 5, "abcdef" throws ColumnLengthGreater for the
			    // 1-based column number.
			    if (slen < metacol.dataMinLength || slen > metacol.dataMaxLength) 
			    {

				    if (slen < metacol.dataMinLength) 
				    {
					    String s = Messages.getString("FileReader.ParseRecord.ColumnLengthLess",
							    recordCount, col + 1, columnMeta.get(col).dataMinLength, slen);
					    DMReaderException e = new DMReaderException(s);
					    throw e;
				    }
				    else
				    {
					    String s = Messages.getString("FileReader.ParseRecord.ColumnLengthGreater",
							    recordCount, col + 1, columnMeta.get(col).dataMaxLength, slen);
					    DMReaderException e = new DMReaderException(s);
					    throw e;
				    }
			    }
                
			    // nullif is compared with the untrimmed field; a match gives null and skips
			    // trimming and formatting.
			    if(metacol.getNullif() != null && metacol.getNullif().equals(stemp)) 
			    {
					stemp = null;
			    } 
			    else 
			    {
					if(metacol.getTrim()) 
					{
					    stemp = stemp.trim();
					    char ch1 = (char) 26;
					    // Character 26 becomes a space here; since this runs after the trim, that
					    // space is kept.
					    stemp = stemp.replace(ch1,' ');
					}
	                
					if(metacol.useOutputFormat) 
					{
				    	switch(metacol.dataType) 
				    	{
		                	case 2:
		                	case 3:
		                	case 6:
		                	case 7:
		                		// The value is parsed with inSDF when an input format is set,
		                		// otherwise with outSDF, then formatted with outSDF. A parse
		                		// failure rejects the whole line.
		                		if(metacol.useInputFormat) 
		                		{
		                			try {
		                				stemp = metacol.outSDF.format(metacol.inSDF.parse(stemp));
		                			} catch (ParseException e) {
		                				String errmsg = e.getMessage();
		                				DMReaderException ex = new DMReaderException(errmsg);
		                				throw ex;
		                			}
		                		} 
		                		else 
		                		{
		                			try {
		                				stemp = metacol.outSDF.format(
		                				        metacol.outSDF.parse(stemp));
		                			} catch (ParseException e) {
		                				String errmsg = e.getMessage();
		                				DMReaderException ex = new DMReaderException(errmsg);
		                				throw ex;
		                			}
		                		}
		                		break;
				    	}
					}
			    }
                
			    record.addData(stemp);
			    if (metacol.keyColumn) 
				{
			        key.addKey(stemp);
				}
			}
        }

		record.setKeyColumn(key);
		return record;
    }
    
    protected IDMRecord parseFixedRecord() throws DMReaderException 
    {
        // Reads one block of recordTotalLength bytes and splits it into columns; returns null at
        // end of file.
        DMRecord record = new DMRecord(columnMeta.size());
        DMKeyColumn key = new DMKeyColumn();
		int readlen = 0;

		try {
			readlen = bufferedIS.read(readbuf, 0, recordTotalLength);

			if (readlen == -1) // end of file
			{
				return null;
			}
			if (readlen != recordTotalLength) 
			{
				String msg = "The data length is not equal with defined length" +
						" while read line " + (recordCount + 1) + " in file " + this.fileShortName;
				throw new DMReaderException(msg);
			}

			// Byte offset of the current column in readbuf.
			int start_idx = 0;

            for(int col=0; col<columnMeta.size(); col++)
		    {
                DMMetaColumn metacol = columnMeta.get(col);
                // constant column: value comes from the column name, or the file name for %DATAFILE%
                if(columnMeta.get(col).dataType == 4)
                {
                    String stemp = "";
                    if(columnMeta.get(col).columnName.startsWith("%"))
                    {
                        if (columnMeta.get(col).columnName.equals("%DATAFILE%")) 
                        {
                            stemp = fileShortName;
                        }
                        else 
                        {
                            stemp = columnMeta.get(col).columnName;
                        }
                    }
                    else 
                    {
                        stemp = columnMeta.get(col).columnName;
                    }
                    
                    record.addData(stemp);
                    if (columnMeta.get(col).keyColumn) 
                    {
                        key.addKey(stemp);
                    }
                }
                else
                {
                    // Columns that are not output add no value to the record but still use up
                    // their width (see the advance below).
                    if(columnMeta.get(col).getOutputColumn()) 
                    {
    					String coltemp = null;

    					// Without an encoding the bytes are decoded with the platform default
    					// charset; an unknown encoding name raises UnsupportedEncodingException,
    					// an IOException, which becomes a DMReaderException below.
    					if (bUseEncoding) 
    					{
    						coltemp = new String(readbuf, start_idx,
    								columnMeta.get(col).dataMaxLength, fileEncoding);
    					} 
    					else 
    					{
    						coltemp = new String(readbuf, start_idx,
    								columnMeta.get(col).dataMaxLength);
    					}
                        
    					// nullif is compared with the raw slice, padding included: a 6-byte field
    					// "AB    " does not match a nullif of "AB".
    					if (columnMeta.get(col).getNullif() == null
    							|| !columnMeta.get(col).getNullif().equals(coltemp)) 
    					{
        					if (columnMeta.get(col).getTrim()) 
        					{
        					    coltemp = coltemp.trim();
        					}
                            
        					if(metacol.useOutputFormat) 
        					{
        				    	switch(metacol.dataType) 
        				    	{
        		                    case 2:
        		                    case 3:
        		                    case 6:
        		                    case 7:
                                    if(metacol.useInputFormat) 
                                    {
                                        try {
                                            coltemp = metacol.outSDF.format(
                                                    metacol.inSDF.parse(coltemp));
                                        } catch (ParseException e) {
                                            // Unlike the delimited parser, a date that does not
                                            // parse is only printed, and the field keeps its
                                            // unformatted text.
                                            e.printStackTrace();
                                        }
                                    }
                                    else 
                                    {
                                        try {
                                            coltemp = metacol.outSDF.format(
                                                    metacol.outSDF.parse(coltemp));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
        				    	}
        					}
    					} else {
    						coltemp = null;
    					}

                        record.addData(coltemp);
                        if (columnMeta.get(col).keyColumn) 
                        {
                            key.addKey(coltemp);
                        }
				    }
					// Advances by the column's full width, even when it is not an output column.
					start_idx += columnMeta.get(col).dataMaxLength;
				}
			}
			record.setKeyColumn(key);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DMReaderException(e.getMessage());
		} catch(java.lang.RuntimeException e1) {
			throw new DMReaderException(e1.getMessage());
		}
		return record;
    }
    
}
