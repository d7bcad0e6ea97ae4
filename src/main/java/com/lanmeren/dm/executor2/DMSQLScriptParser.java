package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor.handler.DMSQLCmdEnd;
import com.lanmeren.dm.executor.handler.DMSQLCmdFor;
import com.lanmeren.dm.util.DMPluginUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 
 * SQL script parser, Tokenize script to SQL statement, built-in command and variable.<br/>
 *
 */
public class DMSQLScriptParser {
	public StringBuffer linebuf=new StringBuffer();
	public int currentPos=0;
	public int linecount=0;
	public String token;
	public boolean bNewline=false;
	public boolean debug=false; 
	public List<String> lines=new ArrayList<String>();
	public List<DMSQLCommand> statement=new ArrayList<DMSQLCommand>();
	private Stack<Scope> scopeStack = new Stack<Scope>();
	
	private String script = null;
	private Map<String,IDMSQLCmdHandler> cmdMap=new HashMap<String,IDMSQLCmdHandler>();

	
	/**
	 * Parsing shares one cursor (currentPos), line buffer and line counter, so an instance parses
	 * one script once and is not reentrant.
	 */
	public DMSQLScriptParser(String scriptText) {
		// The appended newline makes the last line end with a line break, so it is flushed into
		// lines and linecount advances even when the script text has no trailing newline.
		script = scriptText + "\n";
		initCmdHandler();
	}

	/**
	 * Registered handlers are keyed by lowercase name, because parse() lowercases dot commands
	 * before lookup; a later put with the same name replaces the earlier handler.
	 */
	public void initCmdHandler(){
		for (DMSQLCmdHandler handler : DMSQLCommand.handlers)
			cmdMap.put(handler.getName(), handler);
	}
	
	public void putDMSQLCommand(DMSQLCmdHandler handler){
		cmdMap.put(handler.getName(), handler);
	}
	
	public void removeDMSQLCommand(String cmdName){
		cmdMap.remove(cmdName);
	}
	
	/**
	 * Parse SQL script<br>
	 * 
	 * @throws DMException
	 */
	public void parse() throws DMException{
		
		int startline=0;
		linecount=1;
		
		for(;;){
			// Exact equality is enough because every reader advances currentPos one character at a
			// time and stops at script.length().
			if(currentPos==script.length()) break;
			
			token=getToken();
			// Empty tokens, stray semicolons and bare line breaks separate statements, so they
			// produce no command.
			if(token.equals("") || token.equals(";") || token.equals("\n")) continue;
			// startline is taken after the first real token, so a command's start line skips any
			// blank or comment lines before it.
			startline=linecount;
			
			String content=null;
			IDMSQLCmdHandler handler=null;

			if(token.charAt(0)=='.'){
				if(debug)System.out.println("Token='"+token+"'");
				// A dot command written as ".print;" loses its trailing semicolon here, so it
				// still matches the handler name.
				if(token.charAt(token.length()-1)==';'){
					token=token.substring(0,token.length()-1);
				}
				String ctrlcmd=token.toLowerCase();
				handler=cmdMap.get(ctrlcmd);
			}
			else if(token.charAt(0)=='@'){
				// A token starting with @ is routed to the ".script" handler, while anything not
				// starting with a dot goes to ".sql".
				if(debug)System.out.println("VARToken='"+token+"'");
				handler=cmdMap.get(".script");
			}
			else{
				if(debug)System.out.println("SQLToken='"+token+"'");
				handler=cmdMap.get(".sql");
			}
			
			if(handler==null){
				DMException e=new DMException("Unknown command "+token.toString()+" at line "+linecount);
				throw e;
			}
			
			// Block commands open and close scopes here, so a block closed by the wrong command,
			// or never opened, fails at parse time.
			boolean loop = handler instanceof DMSQLCmdFor || handler instanceof DMSQLCmdEnd;
			if(handler.isLeaveScope()){
				if(scopeStack.isEmpty() || scopeStack.pop().type != (loop ? Scope.SCOPE_LOOP : Scope.SCOPE_IF)){
					throw new DMException("Script nested error at line "+startline);
				}
			}
			if(handler.isEnterScope()){
				scopeStack.push(loop ? Scope.LOOP(token) : Scope.IF(token));
			}
			
			// The handler reads its own content through this parser's cursor, so it decides where
			// the command ends.
			content=handler.readContent(this);
			if(content!=null) content=content.trim();
			if(debug)System.out.println("Content='"+content+"'");
			
			DMSQLCommand cmd=new DMSQLCommand(content,handler,startline,linecount);
			statement.add(cmd);
		}
		//If any text after last line
		if(linebuf.length()>0) lines.add(linebuf.toString());
		
		// Any scope still open when the script ends means a block was not closed.
		if(scopeStack.size()!=0){
			throw new DMException("Script nested error, not ended properly.");
		}
		
	}

	/**
	 * Parse SQL statement.<br>
	 * 
	 * @return SQL statement text 
	 */
	public String getSQLStatement(){
		StringBuffer tokenbuf=new StringBuffer();
		boolean bInString=false;
		char chQuote=0;
		
		while(true){
			if(currentPos==script.length()) break;
			char ch=script.charAt(currentPos++);
			char nextchar=' ';
			if(currentPos<script.length()) nextchar=script.charAt(currentPos);
			
			//Replace linebreak with white space
			if(ch!='\r' && ch!='\n') linebuf.append(ch);
			if(ch=='\n'){
				if(debug)System.out.println("Line "+linecount+":"+linebuf.toString());
				lines.add(linebuf.toString());
				linebuf.delete(0, linebuf.length());
				//Increase linecount
				linecount++;	
				
				bNewline=true;
				//Add whitespace to tokenbuffer if already has value
				if(tokenbuf.length()>0) tokenbuf.append(" ");					
			}
			
			//skip whitespace if nothing before it
			if(isSpaceChar(ch)){
				if(tokenbuf.length()==0) continue;			
			}
			
			//Check single line comment
			if(tokenbuf.length()>=1){
				//" select 1--"
				if(!bInString && tokenbuf.charAt(tokenbuf.length()-1)=='-' && ch=='-'){
					tokenbuf.deleteCharAt(tokenbuf.length()-1);
					//Skip comment line
					ignoreCommentLine();
					continue;
				}
				//check multiline comment
				if(!bInString && tokenbuf.length()>=1 && tokenbuf.charAt(tokenbuf.length()-1)=='/' && ch=='*'&&nextchar!='+'){
					tokenbuf.deleteCharAt(tokenbuf.length()-1);
					//Skip comment block
					ignoreCommentBlock();
					continue;
				}
			}
			
			//Handle escaped character \" and \' and \;
			if(!bInString && ch=='\\' && currentPos<=script.length()-1){
				char nextch=script.charAt(currentPos);
				if(nextch=='"' || nextch=='\''){
					ch=nextch;
					currentPos++;
				}
				else if(nextch==';'){
					ch=nextch;
					currentPos++;
					// The ';' is kept in the statement, which goes on after it.
					tokenbuf.append(";");
					linebuf.append(ch);
					continue;
				}
			}
			
			//Handle quoted string
			if(bInString){
				tokenbuf.append(ch);
				if(ch==chQuote){
					bInString=false;
					chQuote=0;
				}
				continue;
			}
			else{
				if(ch==' ' || ch=='\t'){
					if(tokenbuf.length()<=0) continue; //Skip whitespace at the beginning
					//Otherwise add whitespace
					tokenbuf.append(ch);
				}
				else if(ch==';'){
					//Run SQL statement if already has string
					if(tokenbuf.length()==0){
						tokenbuf.append(ch);
					}
					else{
						//Remove last ; and return
						linebuf.deleteCharAt(linebuf.length()-1);
						// Stepping back leaves the ';' for the next read, and the ';' is removed
						// from linebuf here so that it is not copied into lines twice.
						currentPos--;
					}
				}
				//Skip linebreak
				else if(ch=='\r' || ch=='\n'){
				}
				else tokenbuf.append(ch);
				
				if(ch=='"'||ch=='\''){
					bInString=true;
					chQuote=ch;
				}
				else if(ch==';') break;
			}
		}
		return tokenbuf.toString();
	}
	
	/**
	 * Get the rest of the command options in the current line.<br>
	 * 
	 * @return command options
	 */
	public String getRestContent(){

		StringBuffer sbuf=new StringBuffer();
		String token;
		do {
			// The flag is reset before every token so the loop stops on the first line break seen
			// after this call.
			bNewline=false;
			token=getToken();
			if(debug)System.out.println("Rest Token="+token);
			if(!token.equals("\n") && !token.equals(";")){
				if(sbuf.length()>0) sbuf.append(" ");
				sbuf.append(token);
			}
		} while(!token.equals(";") && !bNewline);
		return sbuf.toString();
		
	}

	/**
	 * Get the string of the next condition expression.<br>
	 * 
	 * @return condition expression
	 */
	public String getRestCondition(){
		StringBuffer sbuf=new StringBuffer();
		String token;
		bNewline=false;
		boolean bflag=false;
		int nestcnt=0;
		token=getToken();
		if(token.equals("(")) bflag=true;
		for(;;){
			if(token.equals("(")) nestcnt++;
			else if(token.equals(")")) nestcnt--;
			
			if(token.equals("\n") || token.equals(";")) {}
			else{
				if(sbuf.length()>0) sbuf.append(" ");
				sbuf.append(token);
			}
			
			if(bflag){
				if(token.equals(")")) {
					if(nestcnt==0) break;
				}
			}
			else if(bNewline || token.equals(";")) break;
			
			token=getToken();
		}
		if(!bflag){
			sbuf.insert(0, "(");
			sbuf.append(")");
		}
		return sbuf.toString();
	}

	/**
	 * Get next token.<br>
	 * 
	 * @return next token
	 */
	public String getToken(){
		StringBuffer tokenbuf=new StringBuffer();
		boolean bInString=false;
		char chQuote=0;
		
		while(true){
			if(currentPos==script.length()) {
				if(tokenbuf.length()==0){
					tokenbuf.append(";");
				}
				break;
			}
			
			char ch=script.charAt(currentPos++);
			
			if(ch=='\n'){
				if(debug)System.out.println("Line "+linecount+":"+linebuf.toString());
				lines.add(linebuf.toString());
				linebuf.delete(0, linebuf.length());
					
				//Increase linecount
				linecount++;	
				bNewline=true;
			}
			
			//Return words or symbols when encounter whitespace or symbols
			if(!bInString && isSpaceChar(ch)){
				if(tokenbuf.length()>0) {
					//Add charactor to buffer
					if(ch=='\r' || ch=='\n');
					else linebuf.append(ch);
					
					//Return token
					return tokenbuf.toString(); 
				}
			}
			
			//Handle terminal symbol for function, procedure, trigger
			if(!bInString && (ch=='(' || ch==')') && tokenbuf.length()>0){
				// The parenthesis is left unread so it comes back as its own token on the next
				// call.
				currentPos--;
				return tokenbuf.toString();
			}
			if(!bInString && (ch=='(' || ch==')') && tokenbuf.length()==0){
				linebuf.append(ch);
				tokenbuf.append(ch);
				return tokenbuf.toString();
			}
			
			//Handle terminal symbol ;
			if(!bInString && ch==';' && tokenbuf.length()>0){
				currentPos--;
				return tokenbuf.toString();
			}
			if(!bInString && ch==';' && tokenbuf.length()==0){
				linebuf.append(ch);
				tokenbuf.append(ch);
				return tokenbuf.toString();
			}

			//Add charactor to buffer
			if(ch=='\r' || ch=='\n');
			else linebuf.append(ch);

			
			//Check single line comment
			if(tokenbuf.length()>=1){
				//" select 1--"
				if(!bInString && tokenbuf.charAt(tokenbuf.length()-1)=='-' && ch=='-'){
					tokenbuf.deleteCharAt(tokenbuf.length()-1);
					//Skip comment line
					ignoreCommentLine();
					//Return if reach the end of line
					if(bNewline) return tokenbuf.toString();
					else continue;
				}
				//check multiline comment
				if(!bInString && tokenbuf.length()>=1 && tokenbuf.charAt(tokenbuf.length()-1)=='/' && ch=='*'){
					tokenbuf.deleteCharAt(tokenbuf.length()-1);
					//Skip comment block
					ignoreCommentBlock();
					//Return if reach the end of line
					if(bNewline) return tokenbuf.toString();
					else continue;
				}
			}
			
			//Handle escaped character \" and \' 
			if(ch=='\\' && currentPos<script.length()){
				char nextch=script.charAt(currentPos);
				if(nextch=='"' || nextch=='\''){
					//The escaped quote is a plain character and does not end or open a string
					currentPos++;
					linebuf.append(nextch);
					tokenbuf.append(nextch);
					continue;
				}
			}

			//Handle quoted string
			if(bInString){
				tokenbuf.append(ch);
				if(ch==chQuote){
					bInString=false;
					chQuote=0;
				}
				continue;
			}
			else{
				if(ch==' '||ch=='\t'){
					if(tokenbuf.length()<=0) continue; //Skip whitespace at the beginning
					//Otherwise add whitespace
					tokenbuf.append(ch);
				}
				else if(ch==';'){
					//Run SQL statement if already has string
					if(tokenbuf.length()==0){
						tokenbuf.append(ch);
					}
					else{
						//Remove last ; and return
						linebuf.deleteCharAt(linebuf.length()-1);
						currentPos--;
					}
				}
				//Skip linebreak
				else if(ch=='\r' || ch=='\n'){
				}
				else tokenbuf.append(ch);
				
				if(ch=='"' || ch=='\''){
					bInString=true;
					chQuote=ch;
				}
				else if(ch==';') break;
				else if(ch=='\n') {
					bNewline=true;
					break; 
				}
			}
			
		}
		return tokenbuf.toString();
	}
	
	
	
	/**
	 * Check if the input character is white space character.<br>
	 * 
	 * @param ch input character
	 * @return true if the input character is white space, false otherwise
	 */
	public boolean isSpaceChar(char ch){
		if(ch==' ' || ch=='\t' || ch=='\n' || ch=='\r') return true;
		else return false;
	}
	
	/**
	 * Skip single line comment.<br>
	 * 
	 */
	public void ignoreCommentLine(){
		while(currentPos<script.length()){
			char ch=script.charAt(currentPos++);
			if(ch=='\r') continue;
			else if(ch=='\n'){
				currentPos--;
				break;
			}
			else linebuf.append(ch);
		}
	}
	
	/**
	 * Skip multi-line comments.<br>
	 * 
	 */
	public void ignoreCommentBlock(){
		char lastch=0;
		while(currentPos<script.length()){
			char ch=script.charAt(currentPos++);
			
			if(ch=='\n'){
				if(debug)System.out.println("Line "+linecount+":"+linebuf.toString());
				lines.add(linebuf.toString());
				linebuf.delete(0, linebuf.length());
				//Increase linecount
				linecount++;	
			}
			
			if(ch!='\r' && ch!='\n') linebuf.append(ch);
			if(ch=='\n'){
				bNewline=true;
			}
			
			//If reach the end of the comment block termator
			if(lastch=='*' && ch=='/') break; 
			lastch=ch;
		}
	}
	
	/**
	 * Function to perform unit test.<br>
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
	    String script = ".var @v = new String('abc');\n.print '' + v;";
	    DMSQLScriptParser parser = new DMSQLScriptParser(script);
	    try{
	    	parser.debug=true;
	    	parser.parse();
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	    
		String jdbcDriverClass="org.postgresql.Driver";
		String jdbcURL="jdbc:postgresql://localhost:5432/trinity";
		String jdbcUser="trinity";
		String jdbcPassword="<password>";
		Driver driver;
		Connection dbcon = null;
		try {
			driver = (Driver) Class.forName(jdbcDriverClass).newInstance();
			dbcon=DMPluginUtil.connect(driver, jdbcURL, jdbcUser, jdbcPassword);
		}
		catch (SQLException e){
			System.out.println("Connect to URL failed:"+jdbcURL);
			System.out.println(e.getMessage());
			e.printStackTrace();
			return;
		}
		catch (Exception e) {
			System.out.println("Load JDBC driver failed:"+jdbcDriverClass);
			e.printStackTrace();
			return;
		}
	    
	    DMSQLScriptExecutor executor = new DMSQLScriptExecutor(parser.lines, parser.statement, dbcon);
	    try{
	    	executor.execute();
	    }
	    catch(DMException e){
	    	e.printStackTrace();
	    }
	    
	    System.out.println("================");
	    System.out.print(executor.getLog());
	    System.out.println("================");
	    
	    try{dbcon.close();}catch(SQLException e){}
	}
	
}
