/*
 * Runs a parsed list of script commands in order against one JDBC connection and a JavaScript
 * engine. Each command's handler is called with this executor and can read or change its session
 * settings and system variables, write to the log, or move the program counter p to jump. System
 * variables are copied into the engine's global scope before conditions are evaluated, and
 * replaceSQL substitutes @name references through the same engine. Call the setters first and then
 * execute() once; execute always clears the bindings and closes any output file, even when it
 * throws.
 */
package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.executor.handler.DMSQLCmdGoto;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

public class DMSQLScriptExecutor {
	public static final int ERROR_CODE_SUCCESS = 0;
	/**
	 * Error codes are bit values: 0 is success, 2 is a warning and 4 is an error.
	 */
	public static final int ERROR_CODE_WARNING = (1 << 1);
	public static final int ERROR_CODE_ERROR   = (1 << 2);
	
	public List<String> lines=null;
	public List<DMSQLCommand> statement=null;
	public DMSQLVarBindings bindings=null;
	public DMReader hostReader=null;
	private boolean bLastCmdGoto=false;

	//some session settings
	public int settingOnError = 0;
	public int settingEcho = 2;
	public int settingAutoCommit = 1;
	public int settingBufSize = 1024;
	public int settingFetchSize = 1024;
	public int settingTitle = 0;
	public int settingDelimiter = 0;
	public int settingTrim = 0;
	public String settingEncoding = ""; // default
	public String delimiterValue = "";
	 
	//system global variables
	public int exitcode=0;
	public int errorcode=0;
	public int recordcnt=0;
	public int updatecnt=0;
	public String sqlstate="";
	public int cmdexitcode=0;	

	//internal variables
	private int BREAK_PROCESSING;	

	public DMQueue dataQueue;
	
	private int showline=0;

	public List<List<String>> records = new ArrayList<List<String>>();	

	public Connection dbcon = null;

	private StringBuffer log = new StringBuffer();

	public DMSQLOutFile outfile = null;

	/**
	 * Index of the command being run. Handlers set it to jump, and executeSandbox advances it only
	 * when a handler left it unchanged.
	 */
	public int p = 0;

	private ScriptEngineManager factory = new ScriptEngineManager();
	public ScriptEngine engine = factory.getEngineByName("JavaScript");

	public static final int FIND_PREV=-1;
	public static final int FIND_NEXT=1;
	
	public DMSQLScriptExecutor(List<String> lines, List<DMSQLCommand> statlist, Connection con){
		this.lines=lines;
		this.statement = statlist;
		BREAK_PROCESSING = statement.size();
		this.dbcon=con;
	}
	
	public void setHostReader(DMReader reader){
		this.hostReader=reader;
	}
	
	public void setDataQueue(DMQueue q){
	    this.dataQueue=q;
	}

	public void setStatement(List<DMSQLCommand> statlist){
		this.statement = statlist;
		BREAK_PROCESSING = (statlist == null) ? 0 : statlist.size();
	}

	public void setConnection(Connection con){
		this.dbcon = con;
	}

	public String getLog(){
		return log.toString();
	}	
	
	 // trick: add records
	private String appendFuncRecordJSScript(String src){
		 src += "importPackage(java.util);\n"
		     + "function record(row, col) {" 
		     + "  var recs = records.toArray();"
		     + "  var rec = recs[row].toArray();"
		     + "  return rec[col];"
		     + "}";
		 return src;
    }
	    
	/**
	 * The global scope becomes a DMSQLVarBindings holding the system variables. Under Nashorn the
	 * Mozilla compatibility script is loaded first so importPackage works, and the script runs in
	 * a fresh context that reuses the engine scope. A ScriptException is only printed, and
	 * execution goes on without record().
	 */
	private void initScriptEngine() throws DMException{
		bindings = new DMSQLVarBindings();

		// check script engine is nashorn 
		boolean nashorn = false;
	    String engineName = engine.getFactory().getEngineName();
	    if (engineName != null && engineName.toLowerCase().indexOf("nashorn") >= 0) {
	        nashorn = true;	        
	    }

		engine.setBindings(bindings,ScriptContext.GLOBAL_SCOPE);
		bindingVariable(); // prepare system variables
		
		String script = "";
		try {
			// compatible for nashorn engine
		    if (nashorn) {     
	            script += "load(\"nashorn:mozilla_compat.js\");";
	            script = this.appendFuncRecordJSScript(script);	            
	            // seperate script engine scope & global scope (featured for nashorn) 
	            ScriptContext  context = new SimpleScriptContext();
				Bindings globalBindings = new SimpleBindings();
				context.setBindings(globalBindings, ScriptContext.GLOBAL_SCOPE);
				context.setBindings(engine.getBindings(ScriptContext.ENGINE_SCOPE), ScriptContext.ENGINE_SCOPE);
				engine.eval(script, context); 
		    }
		    else{
			    script = this.appendFuncRecordJSScript(script);
				engine.eval(script, engine.getBindings(ScriptContext.GLOBAL_SCOPE));
			}					
		}catch (ScriptException e){ 
			e.printStackTrace(); 
		} 
	}

	/**
	 * Numbers go in as boxed copies, so later field changes reach scripts only after another call;
	 * records is shared by reference.
	 */
	public void bindingVariable(){
		Bindings bindings = engine.getBindings(ScriptContext.GLOBAL_SCOPE);
		bindings.put("errorcode", errorcode);
		bindings.put("sqlstate", sqlstate);
		bindings.put("recordcnt", recordcnt);
		bindings.put("updatecnt", updatecnt);
		bindings.put("records", records);
		bindings.put("cmdexitcode", cmdexitcode);
		bindings.put("step_return", DMContext.return_code); 
		bindings.put("step_read",   DMContext.record_read);     
		bindings.put("step_insert", DMContext.record_insert);
		bindings.put("step_delete", DMContext.record_delete); 
		bindings.put("step_update", DMContext.record_update);     
		bindings.put("step_error1", DMContext.record_error1); 
		bindings.put("step_error2", DMContext.record_error2); 
		bindings.put("step_error3", DMContext.record_error3);		 
	}
	
	public StringBuffer log(String message){
		log.append(message);
		return log;
	}
	
	public void breakProcessing(){
		this.p=BREAK_PROCESSING;
	}

	private void showText(int beginline, int endline){
		if(showline >= endline)
			return;

		
		if(settingEcho>=2){
			if(showline < beginline)
				beginline = showline;
			if(endline>=lines.size())
				endline = lines.size();
			for(int i=beginline;i<endline;i++){
				if(bLastCmdGoto && i==endline-1){
					log.append(">>>Skip above script.\n");
				}

				log.append(lines.get(i)).append("\n");
			}
		}
		showline = endline;
	}

	public int execute() throws DMException{
		try{
			return executeSandbox();
		}finally{
			if(bindings != null){
				bindings.clear();
			}
			if(outfile != null && !outfile.isClosed()){
				outfile.close();
			}
		}
	}

	private int executeSandbox() throws DMException{
		if(statement == null || statement.size() == 0){
			DMException ex = new DMException("No statement to execute");
			throw ex;
		}
		initScriptEngine();
		
		DMSQLCommand cmd = null;
		IDMSQLCmdHandler handler = null;
		
		p = 0;
		int line1 = 0;
		int line2 = 0;
		int oldP=-1;
		// A handler that leaves p unchanged moves the script on by one; one that changes p makes
		// that command run next. A jump to the command's own index also counts as unchanged, so it
		// advances.
		while(p != BREAK_PROCESSING){
			if(p == oldP){
				p++;
			}
			if(p == BREAK_PROCESSING) break;
			oldP = p;

			cmd = statement.get(p);
			handler = cmd.getHandler();
			line1 = cmd.getLine();
			line2 = cmd.getEndLine();
			
			showText(line1,line2);
			handler.execute(line1, cmd.getContent(), this);
			// With settingOnError 0, any nonzero errorcode after a command stops the script.
			if(settingOnError==0 && errorcode != 0){
				this.breakProcessing();
			}
			bLastCmdGoto = (handler instanceof DMSQLCmdGoto);
		}
		log.append(">>>Quit script with exit code " + exitcode + "\n"); 
		return this.exitcode;
	}
	
	/**
	 * Omits zero hours, minutes and seconds but always shows milliseconds, for example 3723456
	 * gives "1 hour 2 minutes 3 seconds 456 ms".
	 */
	public String getElapsedTime(long t){
		StringBuffer sbuf = new StringBuffer();
		int ms = (int)(t % 1000L);
		long s = t / 1000L;
		long m = s / 60L;
		int hh = (int)(m / 60L);
		int ss = (int)(s % 60L);
		int mm = (int)(m % 60L);
		if(hh>0){
			sbuf.append(hh).append(" hour").append((hh>1)?"s":"").append(" ");
		}
		if(mm > 0){
			sbuf.append(mm).append(" minute").append((mm>1)?"s":"").append(" ");
		}
		if(ss > 0){
			sbuf.append(ss).append(" second").append((ss>1)?"s":"").append(" ");
		}
		sbuf.append(ms).append(" ms");
		return sbuf.toString();
	}

	/**
	 * Scans from the command after p (FIND_NEXT) or before it (FIND_PREV) and returns the first
	 * index at nesting level 0 whose handler class matches any given type, or -1. Entering a scope
	 * adds the direction and leaving subtracts it, so a nested block is skipped whichever way the
	 * scan runs. A handler that both enters and leaves keeps the level, and a negative level means
	 * the scan has left the enclosing block.
	 */
	public int findCmdAtSameLevel(int direction, Class<?> ... cmdType){
		int level=0;
		int start = p + direction;
		int end = (direction == FIND_NEXT) ? statement.size() : -1;
		
		DMSQLCommand cmd;
		IDMSQLCmdHandler handler;
		
		for(int i=start; i != end ; i+= direction){
			cmd = statement.get(i);
			handler = cmd.getHandler();
			
			if(level == 0){
				// The match is tested before the level changes, so a block-closing command at
				// level 0 can itself be returned.
				for (Class<?> aCls : cmdType) {
				    if( aCls.isAssignableFrom(handler.getClass()) ){
				        return i;
				    }
				}
			}
			if(handler.isEnterScope()){
				level+=direction;
			}
			if(handler.isLeaveScope()){
				level-=direction;
			}
			if(level < 0)
				return -1;
		}

		return -1;
	}

	public boolean evalCondition(int line, String content) throws DMException{
		this.bindingVariable();
		try{
			// Every '@' is removed, so "@cnt > 0" becomes "(cnt > 0)?'1':'0';" and the result is
			// true only when the engine returns '1'; any failure sets errorcode to
			// ERROR_CODE_ERROR and is rethrown.
			content = content.replaceAll("@","");
			return engine.eval("(" + content + ")?'1':'0';").equals("1");
		}catch(Exception e){
			errorcode = ERROR_CODE_ERROR;
			e.printStackTrace();
			DMException ex = new DMException(e.getMessage());
			throw ex;
		}
	}
	
	public String replaceSQL(String sql){
		StringBuffer sbuf = new StringBuffer();
		char ch, ch1;
		StringBuffer varbuf ;
		String varname;
		Object varvalue;
		
		for(int i=0;i<sql.length();i++){
			ch = sql.charAt(i);
			if(ch=='@'){
				varbuf = new StringBuffer();
				// The name runs from after '@' to the first space, quote, comma, semicolon, line
				// break, '%', parenthesis or arithmetic sign.
				for(int j=i+1;j<sql.length();j++){
					ch1 = sql.charAt(j);
					if(ch1==' ' || ch1=='\t' || ch1=='\'' || ch1 == '"'
							|| ch1 == ',' || ch1=='\r' || ch1=='\n' || ch1 == ';'
							|| ch1 == '%' || ch1 == '(' || ch1 == ')' || ch1=='+' || ch1=='-' || ch1 == '*' 
							|| ch1=='/')
						break;
					varbuf.append(ch1);
				}
				varname = varbuf.toString();
				
				varvalue = null;
				try{
					varvalue = engine.eval(varname);
				}catch(ScriptException e){
					
				}
				// A name that does not evaluate, or evaluates to null, leaves the '@' and the name
				// as plain text; otherwise the value replaces both, so "id=@id;" with id 5 gives
				// "id=5;".
				if(varvalue == null){
					sbuf.append(ch);
				}else{
					sbuf.append(String.valueOf(varvalue));
					i += varname.length();
				}					
			}else{
				sbuf.append(ch);
			}
		}
		return sbuf.toString();
	}
}
