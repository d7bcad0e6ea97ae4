/*
 * Runs one script statement as SQL on the executor's JDBC connection and reports the outcome
 * through the shared executor context. readContent rebuilds the statement text, execute runs it
 * and advances the script pointer, and executeSQL sends the result to query or update handling
 * depending on what the driver returns. Query rows are buffered up to settingBufSize to size the
 * columns, then a header and the buffered rows are written to the output file, and later rows are
 * written one by one. Failures set sqlstate, errorcode and exitcode on the context, and execute
 * rethrows them only when settingOnError is 0.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DMSQLCmdSql extends DMSQLCmdHandler implements IDMSQLCmdHandler {

	/**
	 * Set once in the constructor; when true, every line written to the output file ends in CRLF
	 * instead of LF.
	 */
	protected boolean bOSWindows = false;
	public DMSQLCmdSql(){
		String osname = System.getProperty("os.name").toLowerCase();
		if (osname.toLowerCase().indexOf("windows") != -1){
			this.bOSWindows = true; 
		}
	}

	public String getName(){
		return ".sql";
	}
	
	public String readContent(DMSQLScriptParser parser){
		String sql = parser.getSQLStatement();
		
		// A statement consisting only of ";" means the command token itself is the whole SQL;
		// otherwise the token is the first word and is rejoined with the rest, unless it is the
		// explicit ".sql" command word.
		if (sql.equals(";")){
			sql = parser.token;
		}
		else if (!parser.token.startsWith(".")) {
			sql  = parser.token + " " + sql;			
		}
		
		return sql;
	}
	
	/**
	 * Any exception from executeSQL is rethrown only when settingOnError is 0; otherwise it is
	 * swallowed and the script moves on.
	 */
	public void execute(int line, String content, DMSQLScriptExecutor context) throws DMException {
		try{
			executeSQL(content, context);
		}
		catch(Exception e){
			if (context.settingOnError == 0){
				throw new DMException(e);
			}
		}
		
		// The script pointer advances only if no exception escaped, so with settingOnError 0 a
		// failing statement leaves p where it was.
		context.p++;
	}

	public boolean isEnterScope(){
		return false;
	}
	
	public boolean isLeaveScope(){
		return false;
	}
	
	
	private void executeSQL(String content, DMSQLScriptExecutor context) throws DMException{
		
		// A connection must already be open on the context before any SQL command runs.
		if (context.dbcon == null){
			DMException ex = new DMException("DBConnection is null");
			throw ex;
		}
		
		// Clear the previous statement's error state so that a success here does not report an
		// earlier failure.
		context.errorcode = 0;
		context.sqlstate = "";
		
		boolean isQuery = false;
		long timeBegin = 0, timeEnd = 0;
    	PreparedStatement pstmt = null;
    	
		String sql = context.replaceSQL(content);
		// The replaced SQL is echoed only when variable replacement actually changed the text.
		if (!sql.equals(content)){
			context.log(">>>" + sql).append("\n"); // echo the SQL after variable replacement
		}
		
		try{
	    	timeBegin = System.currentTimeMillis(); 		
			// A forward-only, read-only cursor is enough because rows are read once, in order.
			pstmt = context.dbcon.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			try{
				// If the driver rejects the fetch size hint, the statement still runs with the
				// driver's default.
				pstmt.setFetchSize(context.settingFetchSize);
			}
			catch(SQLException e){
			}
			// True means the first result is a ResultSet; only that first result is processed.
			isQuery = pstmt.execute();
			if (isQuery){
				try{
					// A read failure inside the query handler has already been logged and has
					// already set errorcode and exitcode to 4, but swallowing it here means
					// execute's settingOnError check never sees it.
					executeSQLQuery(pstmt.getResultSet(), context, timeBegin);
				}
				catch(DMException e){
					//do nothing
				}
			}
			else {
				context.updatecnt = 0; 
				try{
					executeSQLUpdate(pstmt.getUpdateCount(), context, timeBegin);
				}
				catch(DMException e){
					//do nothing
				}
			}
			
			
		}
		catch(SQLException e){
			timeEnd = System.currentTimeMillis(); 
			// This logs the time and the whole chain of driver messages and sets the codes to 4,
			// then rethrows so execute can apply settingOnError.
			handleException(timeEnd, timeBegin, e, context);
			DMException ex = new DMException(e);
			throw ex;			
		}
		finally{
            // The statement is closed on every path, and errors while closing are ignored.
            if (pstmt != null){
        		try{
        			pstmt.close();
        		}
        		catch(SQLException sqle){
        			//do nothing
        		}
            }			
		}
	}
	
	/**
	 * Column widths are measured in bytes and start as the larger of the header name length and
	 * the display size. Rows 1 to settingBufSize are kept in context.records, which is cleared
	 * first so it holds only this query. When that count is reached, or at the end if it never is,
	 * the header and the buffered rows are written. Later rows are written at once using the
	 * widths already fixed.
	 */
	protected void executeSQLQuery(ResultSet rs, DMSQLScriptExecutor context, long timeBegin) throws DMException{
    	
    	long timeEnd = 0;
    	
    	List<Integer> columnWidth = new ArrayList<Integer>();
    	
    	ResultSetMetaData rsMeta = null;    
		int retrieveCols = 0;
		
		context.records.clear();
		boolean bTooBig = false;
		boolean bOutputAlready = false;
		
		try{
			
			rsMeta = rs.getMetaData();	
			retrieveCols = rsMeta.getColumnCount(); 
			
            for (int i=1; i<=retrieveCols; i++){
            	String name = rsMeta.getColumnName(i); 
            	// Header names are measured with the platform default charset.
            	int len1 = name.getBytes().length;
            	int len2 = rsMeta.getColumnDisplaySize(i);
            	// A display size over 1024 is replaced by the name length and flagged, so the
            	// width grows from real buffered values instead; e.g. a column named NOTE with
            	// display size 65535 starts at 4 and becomes 37 if a buffered value is 37 bytes.
            	if (len2 > 1024){
            		bTooBig = true;
            		len2 = len1;
            	}
            	if (len1 >= len2){
            		columnWidth.add(new Integer(len1)); 
            	}
            	else{
            		columnWidth.add(new Integer(len2)); 
            	}
			}
            
			if (context.settingEcho >= 3){
				context.log(">>>Query output:\n");

				for (int i=1; i<=retrieveCols; i++){
	            	String name = rsMeta.getColumnName(i);  
	            	context.log(name).append(((i==retrieveCols)?"\n":"\t"));
				}
			}

            
            context.recordcnt = 0; 
    		while (rs.next()){  
    			
    			context.recordcnt ++; 
    			
    			List<String> rec = new ArrayList<String>();
    			for (int i=1; i<=retrieveCols; i++){  
    				// SQL NULL becomes an empty string, which also keeps the trim below from
    				// getting null.
    				String obj = rs.getString(i); 
    				if (rs.wasNull()){  
    					obj = "";
    				}   
    				if (context.settingTrim == 1){
    					obj = obj.trim();
    				}
    				rec.add(obj); 
    				
    				if (context.settingEcho >= 3){
    					// The strict comparison echoes only rows below settingBufSize; with a
    					// buffer of 100, rows 1 to 99 reach the log.
    					if (context.recordcnt < context.settingBufSize){
    						context.log(obj).append(((i==retrieveCols)?"\n":"\t"));
    					}
    				}
    			}
    			
    			// write record to output file
    			
    			if (context.recordcnt > context.settingBufSize){

    				// Rows past the buffer are padded to the widths fixed during buffering; a
    				// longer value is written whole, with no padding.
    				if (context.outfile != null && !context.outfile.isClosed()){
    					StringBuffer sbuf = new StringBuffer();
    					for (int i=0; i<rec.size(); i++){
    						if (i > 0 && context.settingDelimiter == 1){
    							sbuf.append(context.delimiterValue); 
    						}
    						if (context.settingTrim == 1){
    							sbuf.append(rec.get(i).trim()); 
    						}
    						else{
    							String data = rec.get(i);
    							int width = columnWidth.get(i).intValue();
    							sbuf.append(getStringWithPadding(data,width,context));
    						}
    					}
    					if (bOSWindows){
    						sbuf.append("\r\n");
    					}
    					else{
    						sbuf.append("\n");
    					}
    					context.outfile.write(sbuf.toString()); 
    				}
    			}
    			else{
    				
    				// output col width required
    				if (bTooBig){ 
    					for (int i=0; i<rec.size(); i++){
    						int width = rec.get(i).getBytes().length;
    						if (width > columnWidth.get(i).intValue()){
    							columnWidth.set(i, new Integer(width));
    						}
    					}
    				}
    			}
    			
    			
    			// context.records holds at most settingBufSize rows.
    			if (context.recordcnt <= context.settingBufSize){
        			context.records.add(rec); 
    			}

    			//output immediately
    			
    			if (context.recordcnt == context.settingBufSize){
    				
    				// The flag stops the end-of-loop flush from writing the header and buffered
    				// rows a second time.
    				bOutputAlready = true;
    				if (context.outfile != null && !context.outfile.isClosed()){
    					
    					// Any settingTitle of 1 or more writes the column names; only exactly 1,
    					// without trimming, adds a dash underline.
    					if (context.settingTitle >= 1){
        					
        					StringBuffer sbuf = new StringBuffer();
        					
    						for (int i=1; i<=retrieveCols; i++){ 
    							
    							if (i > 1 && context.settingDelimiter == 1){
    								sbuf.append(context.delimiterValue);
    							}
    							
    			            	String name = rsMeta.getColumnName(i);
    							
    							if (context.settingTrim == 1){
    	    						sbuf.append(name.trim());
    	    					}
    	    					else{
    			        			sbuf.append(getStringWithPadding(name, columnWidth.get(i-1).intValue(), context));
    	    	    			}
    						}
    						
        					if (bOSWindows){
        						sbuf.append("\r\n");
        					}
        					else{
        						sbuf.append("\n");
        					}
        					
        					if (context.settingTrim == 0){
        						if (context.settingTitle == 1){
            						for (int i=1; i<=retrieveCols; i++){ 
            							if (i > 1 && context.settingDelimiter == 1){
            								sbuf.append(context.delimiterValue);
            							}
            			        		// Each underline is a run of dashes as wide as its column.
            			        		sbuf.append(getPadString(columnWidth.get(i-1).intValue(),"-"));
            						}
            						
                					if (bOSWindows){
                						sbuf.append("\r\n");
                					}
                					else{
                						sbuf.append("\n");
                					}
        						} 						
        					}
        					
        					context.outfile.write(sbuf.toString());
    					}
    					
    					for (int n=0; n<context.records.size(); n++){
    						List<String> record = context.records.get(n);
    						StringBuffer sbuf = new StringBuffer();
        					for (int i=0; i<record.size(); i++){
        						if (i > 0 && context.settingDelimiter == 1){
        							sbuf.append(context.delimiterValue);
        						}
        						if (context.settingTrim == 1){
        							sbuf.append(record.get(i).trim()); 
        						}
        						else{
        							String data = record.get(i);
        							int width = columnWidth.get(i).intValue();
        							sbuf.append(getStringWithPadding(data,width,context));
        						}
        					}
        					if (bOSWindows){
        						sbuf.append("\r\n");
        					}
        					else{
        						sbuf.append("\n");
        					}
    						context.outfile.write(sbuf.toString());
    					}
    				}
    			}
    			
    			
    			rec = null;
    		}


    		//output last records
			if (!bOutputAlready){
            	if (context.outfile != null && !context.outfile.isClosed()){
            		
            		if (context.settingTitle >= 1){
    					
    					StringBuffer sbuf = new StringBuffer();
    					
						for (int i=1; i<=retrieveCols; i++){ 
							
							if (i > 1 && context.settingDelimiter == 1){
								sbuf.append(context.delimiterValue);
							}
							
			            	String name = rsMeta.getColumnName(i);
							
							if (context.settingTrim == 1){
								sbuf.append(name.trim());
							}
							else{
			        			sbuf.append(getStringWithPadding(name, columnWidth.get(i-1).intValue(), context));
			    			}
						}
						
    					if (bOSWindows){
    						sbuf.append("\r\n");
    					}
    					else{
    						sbuf.append("\n");
    					}
    					
    					if (context.settingTrim == 0){
    						if (context.settingTitle == 1){
        						for (int i=1; i<=retrieveCols; i++){ 
        							if (i > 1 && context.settingDelimiter == 1){
        								sbuf.append(context.delimiterValue);
        							}
        			        		sbuf.append(getPadString(columnWidth.get(i-1).intValue(),"-"));
        						}
        						
            					if (bOSWindows){
            						sbuf.append("\r\n");
            					}
            					else{
            						sbuf.append("\n");
            					}
    						} 						
    					}
					
    					context.outfile.write(sbuf.toString());
    				}
            		
            		for (int n=0; n<context.records.size(); n++){
						List<String> record = context.records.get(n);
						StringBuffer sbuf = new StringBuffer();
    					for (int i=0; i<record.size(); i++){
    						if (i > 0 && context.settingDelimiter == 1){
    							sbuf.append(context.delimiterValue);
    						}
    						if (context.settingTrim == 1){
    							sbuf.append(record.get(i).trim()); 
    						}
    						else{
    							String data = record.get(i);
    							int width = columnWidth.get(i).intValue();
    							sbuf.append(getStringWithPadding(data,width,context));
    						}
    					}
    					if (bOSWindows){
    						sbuf.append("\r\n");
    					}
    					else{
    						sbuf.append("\n");
    					}
						context.outfile.write(sbuf.toString());
					}
            	}				
			}

			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = context.getElapsedTime(timeElapsed);
			if (context.settingEcho >= 1){
				context.log(">>>Elapsed time: ").append(elapsedTime).append(", Record Count=" + context.recordcnt + "\n");
			}
			
			context.errorcode = 0;
			// exitcode is lowered to 0 only if it was not positive, so an earlier failure's 4
			// survives later successful statements.
			if (context.exitcode <= 0){
				context.exitcode = 0;
			}
		}
		catch(SQLException e){			
	    	handleException(timeEnd, timeBegin, e, context);
			DMException ex = new DMException(e);
			throw ex;			
		}
		finally{
            // The result set is closed here even when reading fails.
            if (rs != null){
        		try{
        			rs.close();
        		}
        		catch(SQLException sqle){
        			//do nothing
        		}
            }			
		}
	}
	
	/**
	 * Records the driver's update count on the context, logs it with the elapsed time, and marks
	 * the statement as successful.
	 */
	private void executeSQLUpdate(int count, DMSQLScriptExecutor context, long timeBegin) throws DMException{
    	
    	long timeEnd = 0;
    	context.sqlstate = "";
    	context.updatecnt = count;

    	timeEnd = System.currentTimeMillis();
		long timeElapsed = timeEnd - timeBegin;
		String elapsedTime = context.getElapsedTime(timeElapsed);
		if (context.settingEcho >= 1){
			context.log(">>>Elapsed time: ").append(elapsedTime).append(", Update Count=" + context.updatecnt).append("\n");
		}
		
		context.errorcode = 0;
		if (context.exitcode <= 0){
			context.exitcode = 0;
		}
	}
	
	/**
	 * The timeEnd argument is overwritten with the current time. The codes are set to 4 whatever
	 * the echo level, and each exception chained through getNextException is logged on its own
	 * line.
	 */
	public void handleException(long timeEnd, long timeBegin, SQLException e, DMSQLScriptExecutor context){
		
		timeEnd = System.currentTimeMillis();
		long timeElapsed = timeEnd - timeBegin;
		String elapsedTime = context.getElapsedTime(timeElapsed);
		if (context.settingEcho >= 1){
			context.log(">>>Elapsed time: ").append(elapsedTime).append("\n");
		}
		
		context.sqlstate = e.getSQLState();
		context.errorcode = 4;
		context.exitcode = 4;
		
		String msg = ">>>" + e.getMessage() + ", SQL State=" + e.getSQLState() + ", Error Code=" + e.getErrorCode();
		context.log(msg).append("\n");
		
		SQLException nextex = e.getNextException(); 
		while (nextex != null){
			String nextmsg =">>>" + nextex.getMessage() + ", SQL State=" + nextex.getSQLState() + ", Error Code=" + nextex.getErrorCode();
			context.log(nextmsg).append("\n");
			
			nextex = nextex.getNextException(); 
		}		
	}
	
	
	/**
	 * Appends trailing spaces until the byte length reaches the target width; text already as long
	 * or longer comes back unchanged. Bytes use settingEncoding, or the default charset when it is
	 * empty. In UTF-8, "é" is 2 bytes, so a width of 3 adds one space.
	 */
	protected String getStringWithPadding(String text, int length, DMSQLScriptExecutor context){
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(text);
		
		try{
			byte[] b = null;
			if (context.settingEncoding.equals("")){
				b = text.getBytes();
			}
			else{
				b = text.getBytes(context.settingEncoding); 
			}
			if (length > b.length){
				sbuf.append(getPadString(length - b.length));
			}
		}
		catch(UnsupportedEncodingException e){
			// If settingEncoding is not a known charset, the default charset's byte count is used
			// instead.
			if (length > text.getBytes().length){
				sbuf.append(getPadString(length - text.getBytes().length));
			}
		}
		
		return sbuf.toString();
	}
	
	private String getPadString(int pad) {
		return getPadString(pad," ");
	}

	/**
	 * Repeats padstr pad times; a zero or negative pad gives an empty string.
	 */
	protected String getPadString(int pad, String padstr) {

		if (pad < 0){
			return "";
		}
		
		StringBuffer sbuf = new StringBuffer(pad);

		for (int i = 0; i < pad; i++) {
			sbuf.append(padstr);
		}

		return sbuf.toString();

	}
}
