package com.lanmeren.dm.executor;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.util.DMPluginUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * process a string as a SQL script
 */
public class DMSQLScriptParser {
	/**
	 * Raw text of each source line, stored as the scanner passes its newline, so the element at
	 * index n is line n+1. Comment text is kept; line breaks and carriage returns are not. After
	 * parse it goes to the executor together with statement.
	 */
	public List<String> originalLine = new ArrayList<String>();
    /**
     * Commands in source order. interpret appends one for every control command except .comment,
     * and parse routes SQL and '@' statements through interpret as well.
     */
    public List<DMSQLCommand> statement = new ArrayList<DMSQLCommand>();
    /**
     * Maps a lower-cased label name to the position its .label command takes in statement.
     * interpretLabel fills it and uses it to reject duplicates.
     */
    private Map<String,Integer> mapLabel = new HashMap<String,Integer>();
	/**
	 * Open .if and .for blocks, innermost on top. .elseif, .else and .endif need an IF scope on
	 * top and .end needs a LOOP scope, so the two kinds must nest strictly; parse fails if
	 * anything is still open at the end.
	 */
	private Stack<Scope> scopeStack = new Stack<Scope>();
	/**
	 * Characters of the current source line seen so far. Every reader appends what it consumes,
	 * except '\r' and '\n', and flushes the buffer into originalLine when it meets '\n'.
	 */
	private StringBuffer linebuf = new StringBuffer();
	/**
	 * Current line number, starting at 1 once parse runs. It goes up each time a newline is
	 * consumed, including newlines inside block comments.
	 */
	private int linecount = 0;
    /**
     * Index of the next unread character of script, shared by every reader. A reader that stops in
     * front of a ';' or a parenthesis decrements it so the next call sees that character again.
     */
    private int currentPos = 0;
    /**
     * Set when a newline has been consumed. getRestContent and getRestCondition clear it before
     * reading and test it to end a statement at the line break.
     */
    private boolean bNewline = false;
    /**
     * Built-in variable names that converVariableToLower turns to lower case wherever they appear
     * as separate words; the match ignores case.
     */
    private String variableList[] = {"errorcode","sqlstate","recordcnt","updatecnt","records","step_return","step_read","step_insert","step_delete","step_update",
    		"step_error1","step_error2","step_error3"};
    private String script = null;

    /**
     * When true, the scanner and the interpreters print each line, token and scope change to
     * standard output.
     */
    public boolean debug = false;
    
    Date d;
    
    public DMSQLScriptParser(String script)
    {
        // The appended newline guarantees the last line is terminated, so it is flushed into
        // originalLine like any other, and a -- comment on it always finds its line end.
        this.script = script + "\n"; // append a line breaker to make source clean
    }
    
    /**
     * Returns the text before the first space or tab, lower-cased, so ".IF x" gives ".if"; text
     * without a blank is returned whole.
     */
    private String getFirstWord(String context)
    {
        StringBuffer sbuf = new StringBuffer();
        
        for(int i = 0; i < context.length(); i++)
        {
            if (context.charAt(i) == ' ' || context.charAt(i) == '\t')
                break;
            sbuf.append(context.charAt(i));
        }
        return sbuf.toString().toLowerCase();
    }
    
    /**
     * Unlike getFirstWord, this also counts '\r' and '\n' as blanks.
     */
    private boolean isSpaceChar(char ch)
    {
        if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
            return true;
        return false;
    }    
    
    /**
     * Maps a command word to its interpretX builder and appends the resulting command to
     * statement, where line is the line on which the statement began. A token not starting with
     * '.' is ignored, and every call that does not throw returns 0.
     */
    private int interpret(int line, String token, String content) throws DMException
    {
        if (token.charAt(0) != '.')
            return 0;

        String cmd = getFirstWord(token);
        DMSQLCommand ctrlcmd = null;
        
        // No command is produced, so a .comment takes no slot in statement and does not shift the
        // positions recorded for later labels.
        if (cmd.equals(".comment")) {
        	// ignore comment
        }
        else if (cmd.equals(".commit")) {
            ctrlcmd = interpretCommit(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".exec")) {
            ctrlcmd = interpretExec(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".label")) {
            ctrlcmd = interpretLabel(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".goto")) {
            ctrlcmd = interpretGoto(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".if")) {
            ctrlcmd = interpretIf(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".elseif")) {
            ctrlcmd = interpretElseIf(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".else")) {
            ctrlcmd = interpretElse(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".endif")) {
            ctrlcmd = interpretEndIf(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".output")) {
            ctrlcmd = interpretOutputSQL(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".print")) {
            ctrlcmd = interpretPrint(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".quit")) {
            ctrlcmd = interpretQuit(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".rollback")) {
            ctrlcmd = interpretRollback(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".set")) {
            ctrlcmd = interpretSet(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".sql")) {
            ctrlcmd = interpretSQL(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".var")) {
            ctrlcmd = interpretVar(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".script")) {
            ctrlcmd = interpretScript(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".os")) {
            ctrlcmd = interpretOSCommand(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".outfile")) {
            ctrlcmd = interpretOutfile(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".closefile")) {
            ctrlcmd = interpretClosefile(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".opencursor")) {
            ctrlcmd = interpretOpenCursor(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".for")) {
            ctrlcmd = interpretFor(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".end")) {
            ctrlcmd = interpretEnd(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".openfile")) {
            ctrlcmd = interpretOpenFile(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".export")) {
            ctrlcmd = interpretExport(line,content);
            statement.add(ctrlcmd);
        }
        else if (cmd.equals(".metadata")) {
            ctrlcmd = interpretMetadata(line,content);
            statement.add(ctrlcmd);
        }
        else {
            // parse checks the word with DMSQLCommand.isControlCommand before calling here, so
            // this branch is reached only for a word that check accepts but this chain does not
            // list.
            DMException ex = new DMException("Unknown command " + cmd + " at line " + line);
            throw ex;
        }
        
        return 0;
    }
    
    private DMSQLCommand interpretLabel(int line, String content) throws DMException
    {
        content = content.trim();
        // Labels are compared after lower-casing, so "Loop1" after "loop1" counts as a duplicate.
        String label = content.toLowerCase();
        if (mapLabel.containsKey(label))
        {
            DMException ex = new DMException("The label " + content + " is already defined at line "+line);
            throw ex;
        }
        
        // Each command stores the line where its statement began and linecount, the line the
        // scanner has reached after reading the content.
        DMSQLCommand cmd = new DMSQLCommand(label, DMSQLCommand.CMD_TYPE_LABEL,line,linecount);
        // statement.size() is taken before interpret appends this command, so it is the index the
        // label command itself will occupy; with three commands already parsed, the label maps to
        // 3.
        Integer location = new Integer(statement.size());
        mapLabel.put(label, location);

        return cmd;
    }
    
    private DMSQLCommand interpretGoto(int line, String content) throws DMException
    {
        content = content.trim();

        // The target name is stored trimmed and with its case as written.
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_GOTO,line,linecount);
    }
    
    private DMSQLCommand interpretCommit(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_COMMIT,line,linecount);
    }
    
    private DMSQLCommand interpretRollback(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_ROLLBACK,line,linecount);
    }
    
    private DMSQLCommand interpretPrint(int line, String content) throws DMException
    {
        // Built-in variable names are lower-cased before trimming, so ".print ErrorCode" stores
        // "errorcode"; other words keep their case.
        content = converVariableToLower(content);
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_PRINT,line,linecount);
    }
    
    private DMSQLCommand interpretQuit(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_QUIT,line,linecount);
    }
    
    private DMSQLCommand interpretSet(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_SET,line,linecount);
    }
    
    private DMSQLCommand interpretVar(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_VAR,line,linecount);
    }
    
    private DMSQLCommand interpretScript(int line, String content) throws DMException
    {
        content = converVariableToLower(content);
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_SCRIPT,line,linecount);
    }
    
    private DMSQLCommand interpretIf(int line, String content) throws DMException
    {
    	content = converVariableToLower(content);

    	// The tag carries the starting line, for example "ifstack:12", and is shown only in debug
    	// output.
    	String stackmark = "ifstack:" + line;
    	scopeStack.push(Scope.IF(stackmark));

    	if (debug) System.out.println(">>>IF ["+content+"] <"+scopeStack.peek()+"> *"+scopeStack.size());    	
    	
        // The content is the bracketed condition produced by getRestCondition, with variable names
        // already lower-cased.
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_IF,line,linecount);
    }
    
    private DMSQLCommand interpretElseIf(int line, String content) throws DMException
    {
    	// Only checks that the innermost open block is an .if; nothing is pushed or popped, so the
    	// .if scope stays open until .endif.
    	if (scopeStack.isEmpty() || scopeStack.peek().type != Scope.SCOPE_IF) {
            DMException ex = new DMException("Preceding if statement not found for elseif at line "+line);
            throw ex;
    	}
    	
    	// stackmark is used only in the debug message below.
    	String stackmark = "stack-" + (linecount-1);
    	if (debug) System.out.println("Enter .if logical statement "+stackmark);
    	
    	if (debug) System.out.println(">>>ELSEIF ["+content+"] <"+scopeStack.peek()+">");
    	
    	content = converVariableToLower(content);
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_ELSEIF,line,linecount);
    }
    
    private DMSQLCommand interpretElse(int line, String content) throws DMException
    {
    	// Like .elseif, .else leaves the scope stack unchanged.
    	if (scopeStack.isEmpty() || scopeStack.peek().type != Scope.SCOPE_IF) {
            DMException ex = new DMException("Preceding if statement not found for else at line "+line);
            throw ex;
    	}

    	if (debug) System.out.println(">>>ELSE <"+scopeStack.peek()+">");
    	
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_ELSE,line,linecount);
    }
    
    private DMSQLCommand interpretEndIf(int line, String content) throws DMException
    {
    	if (scopeStack.isEmpty() || scopeStack.peek().type != Scope.SCOPE_IF) {
            DMException ex = new DMException("Preceding if statement not found for endif at line "+line);
            throw ex;
    	}

    	// Popping closes the block. A .endif directly inside an open .for fails the check above
    	// because the loop scope is on top.
    	String stackmark = scopeStack.pop().string;
    	if (debug) System.out.println(">>>ENDIF <"+stackmark+"> *"+scopeStack.size());
    	
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_ENDIF,line,linecount);
    }
    
    private DMSQLCommand interpretOutputSQL(int line, String content) throws DMException
    {
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_OUTPUT,line,linecount);
    }
    
    private DMSQLCommand interpretSQL(int line, String content) throws DMException
    {
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_SQL,line,linecount);
    }
    
    private DMSQLCommand interpretExec(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_EXEC,line,linecount);
    }
    
    private DMSQLCommand interpretOSCommand(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_OSCMD,line,linecount);
    }
    
    private DMSQLCommand interpretOutfile(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_OUTFILE,line,linecount);
    }
    
    private DMSQLCommand interpretClosefile(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_CLOSEFILE,line,linecount);
    }
    
    private DMSQLCommand interpretOpenCursor(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_OPENCURSOR,line,linecount);
    }
    
    private DMSQLCommand interpretOpenFile(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_OPENFILE,line,linecount);
    }
    
    private DMSQLCommand interpretExport(int line, String content) throws DMException
    {
        content = content.trim();

        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_EXPORT,line,linecount);
    } 
    
    private DMSQLCommand interpretFor(int line, String content) throws DMException
    {
    	String stackmark = "forstack:" + line;
    	// Pushes a LOOP scope so the matching .end can be checked; unlike .if, the content keeps
    	// its case.
    	scopeStack.push(Scope.LOOP(stackmark));

    	if (debug) System.out.println(">>>FOR ["+content+"] <"+scopeStack.peek()+"> *"+scopeStack.size());    	
    	
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_FOR,line,linecount);
    }
    
    private DMSQLCommand interpretEnd(int line, String content) throws DMException
    {
    	// .end must close the innermost block, and that block must be a .for.
    	if (scopeStack.isEmpty() || scopeStack.peek().type != Scope.SCOPE_LOOP) {
            DMException ex = new DMException("Preceding loop statement not found for end at line "+line);
            throw ex;
    	}

    	String stackmark = scopeStack.pop().string;
    	if (debug) System.out.println(">>>ENDIF <"+stackmark+"> *"+scopeStack.size());
    	
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_END,line,linecount);
    }

    private DMSQLCommand interpretMetadata(int line, String content) throws DMException
    {
        content = content.trim();
        
        return new DMSQLCommand(content, DMSQLCommand.CMD_TYPE_METADATA,line,linecount);
    }  
    
    /**
     * Skips the rest of a -- comment, copying it into linebuf so originalLine keeps it. It returns
     * the index of the '\n' rather than the position after it, so the caller reads the newline
     * itself and does the line counting. -1 comes back only when no newline follows, which the
     * constructor's trailing newline rules out for any start position before the end.
     */
    private int ignoreCommentLine(String script, int p)
    {
        while (p < script.length()) 
        {
        	char ch = script.charAt(p++);
        	
        	if (ch == '\r')
        		continue;
        	
        	if (ch == '\n')
        		return (p-1);
        	
       		linebuf.append(ch);
        }
        return -1;
    }

    private int ignoreCommentBlock(String script, int p)
    {
        char lastch = 0;
        
        while (p < script.length()) 
        {
        	char ch = script.charAt(p++);
        	
        	if (ch == '\n')
        	{
        		if (debug) System.out.println("Line "+linecount+":"+linebuf.toString());
        		originalLine.add(linebuf.toString());
        		linebuf.delete(0, linebuf.length());
        		linecount++;
        	}
        	
        	// The comment text stays in linebuf so the recorded source line still shows it.
        	if (ch != '\r' && ch != '\n')
       			linebuf.append(ch);	// record comment content

       		if (ch == '\n')
        		bNewline = true;
        	
        	// detect comment end sign
        	if (lastch == '*' && ch == '/')
        		return p;
        	
        	lastch = ch;
        }
        return -1;
    }    
    
    /**
     * Get next token. A token is a continuous valid characters string.
     * Comment, redundant white character and line breaker are ignored. 
     */
    private String getToken()
    {
        // Tokens end at unquoted blanks, parentheses and ';'. A parenthesis or ';' met after other
        // characters is pushed back so the next call returns it alone; for "(a>0);" successive
        // calls give "(", "a>0", ")" and ";".
        StringBuffer tokenbuf = new StringBuffer();
        boolean bInString = false;
        char chQuote = 0;
        
        for(;;)
        {
            if (currentPos == script.length())
            {
                // At the end of input an empty token becomes ";", so callers waiting for a
                // terminator stop there.
                if (tokenbuf.length() == 0)
                    tokenbuf.append(";");
                return tokenbuf.toString();
            }
            
            char ch = script.charAt(currentPos++);

            char nextchar = ' ';
            if (currentPos < script.length()) 
            {
                nextchar = script.charAt(currentPos);
            }
            
            // Newline bookkeeping comes before any other check, so line numbers and originalLine
            // stay right even when the newline is what ends the token.
            if (ch == '\n')
            {
            	if (debug) System.out.println("Line "+linecount+":"+linebuf.toString());
            	originalLine.add(linebuf.toString());
            	linebuf.delete(0, linebuf.length());
            	linecount++;
            	bNewline = true;
            }
            
            // A blank ends a non-empty token. A space or tab is still recorded in linebuf, a line
            // break is not. Quoted text is exempt, so 'a b' stays one token.
            if (!bInString && isSpaceChar(ch) && tokenbuf.length() > 0)
            {
            	if (ch == '\r' || ch == '\n')
            		;
                else
                	linebuf.append(ch);
                return tokenbuf.toString();
            }
            
            if (!bInString && (ch == '(' || ch == ')') && tokenbuf.length() > 0)
            {
                // The character has not been added to linebuf yet, so it is recorded once, when
                // the next call consumes it.
                currentPos--;
                return tokenbuf.toString();
            }
            else if (!bInString && (ch == '(' || ch == ')') && tokenbuf.length() == 0)
            {
            	// A lone parenthesis is its own token; getRestCondition counts these tokens to
            	// match brackets.
            	linebuf.append(ch);
            	tokenbuf.append(ch);
            	return tokenbuf.toString();
            }
            
            
            // stop when there is an unquoted ;
            if (!bInString && ch == ';' && tokenbuf.length() > 0)
            {
                // put back the ';' character for next check
                currentPos--;
                return tokenbuf.toString();
            }
            else if (!bInString && ch == ';' && tokenbuf.length() == 0)
            {
            	linebuf.append(ch);
            	tokenbuf.append(ch);
            	return tokenbuf.toString();
            }
            
            
        	// Every other consumed character except line breaks goes into linebuf, comment markers
        	// included.
        	if (ch == '\r' || ch == '\n')
        		;
        	else
            	linebuf.append(ch);
            
            // process comment 
            // Oracle line comment symbol : --  multiple line comment symbol /* */
            if (tokenbuf.length() >= 1)
            {
                // Two dashes in a row start a line comment. The first dash, already in tokenbuf
                // from the previous iteration, is dropped and the rest of the line is skipped up
                // to its newline, so "x--note" yields "x".
                if (!bInString && tokenbuf.charAt(tokenbuf.length()-1) == '-' && ch == '-')
                {
                	tokenbuf.deleteCharAt(tokenbuf.length()-1); // remove previous '-'
                	
                    currentPos = ignoreCommentLine(script,currentPos);
                  	// If bNewline is already set, the token is returned at once; otherwise
                  	// scanning continues and the newline left by ignoreCommentLine ends the token.
                  	if (bNewline)
                  	{
                  		return tokenbuf.toString();
                  	}
                  	else
                  		continue;
                }
                else if (!bInString && tokenbuf.length() >= 1 && tokenbuf.charAt(tokenbuf.length()-1) == '/' && ch == '*' && nextchar != '+') // /*+ keep for hint text
                {
                	tokenbuf.deleteCharAt(tokenbuf.length()-1); // remove previous '/'

                	currentPos = ignoreCommentBlock(script,currentPos);
                	// An unterminated block comment yields -1; jumping to the end lets the
                	// end-of-input branch return the token.
                	if (currentPos < 0)
                		currentPos = script.length();
                  	if (bNewline)
                  	{
                  		return tokenbuf.toString();
                  	}
                  	else
                  		continue;
                }
            }            
            
            // process escape character, suported format escaped:  \" \' 
            if (ch == '\\' && currentPos < script.length())
            {
                // A backslash before a quote adds the quote as a plain character without opening
                // or closing a string, while the backslash itself goes only to linebuf. So it\'s
                // stays the single token it's.
                char nextch = script.charAt(currentPos);
                
                if (nextch == '"' || nextch == '\'')
                {
                	currentPos++; // take the escaped quote as a plain character
                	linebuf.append(nextch);
                	tokenbuf.append(nextch);
                	continue;
                }
            }
            
            if (bInString)
            {
                // Inside quotes every character, blanks and line breaks included, is kept until
                // the same quote character closes the string, so a single-quoted string may
                // contain double quotes.
                tokenbuf.append(ch);
                
                if (ch == chQuote)
                {
                    bInString = false;
                    chQuote = 0;
                }
                continue;
            }
            else
            {
            	if (ch == ' ' || ch == '\t')
            	{
            		// Leading blanks are skipped, so a token never starts with one.
            		if (tokenbuf.length() <= 0)
            			continue;	// skip redundant white space character
                    
            		tokenbuf.append(ch);
            	}
            	else if (ch == ';')
            	{
            		if (tokenbuf.length() == 0)
            			tokenbuf.append(ch);
            		else
            		{
                        // put back the ';' character for next check
                		linebuf.deleteCharAt(linebuf.length()-1);
            			currentPos--;
            		}
            	}
            	else if (ch == '\r' || ch == '\n')
            		;
            	else
            		tokenbuf.append(ch);
            }
            
            if (ch == '"' || ch == '\'')
            {
                // The opening quote was appended above, so the token keeps its quotes; 'abc' is
                // returned with both of them.
                chQuote = ch;
                bInString = true;
            }
            else if (ch == ';')	// return when met ';'
                return tokenbuf.toString();
            else if (ch == '\n')
            {
            	// A line break met while tokenbuf is still empty returns "" with bNewline set.
            	// parse skips that empty token, and getRestContent treats it as the end of the
            	// statement.
            	bNewline = true;
                return tokenbuf.toString();
            }
        }
    }
    
    /**
     * the pure SQL or PL/SQL that contain {;} can not use common getToken() function as it is too complex, so use other
     * methods to parse the SQL statment.
     * 
     * @return the extracted string that is embedded into {.sql XXXXXXX;}
     */
    protected String getSQLStatement()
    {
        // Reads raw text up to the next unquoted ';' or the end of input, without splitting on
        // blanks or parentheses. The ';' is pushed back rather than returned, so "* from t;"
        // yields "* from t" and the following getToken returns ";". If nothing precedes the ';',
        // the result is ";" itself, which parse uses to recognise a one-word statement.
        StringBuffer tokenbuf = new StringBuffer();
        boolean bInString = false;
        char chQuote = 0;
        
        while(currentPos != script.length())
        {
            char ch = script.charAt(currentPos++);

            char nextchar = ' ';
            if (currentPos < script.length()) 
                nextchar = script.charAt(currentPos);
            
        	if (ch == '\r' || ch == '\n')
        		;
        	else
        		linebuf.append(ch);
        	
            // Each line break becomes one space once text has started, so a statement spread over
            // several lines is joined into one line; blank lines before it add nothing.
            if (ch == '\n')
            {
            	if (debug) System.out.println("Line "+linecount+":"+linebuf.toString());
            	originalLine.add(linebuf.toString());
            	linebuf.delete(0, linebuf.length());
            	linecount++;
            	bNewline = true;
            	
            	// add a space when met '\n'
        		if (tokenbuf.length() > 0)
        			tokenbuf.append(" ");
            }
            
            // This check runs after the newline bookkeeping, so leading line breaks still count as
            // lines.
            if (isSpaceChar(ch) && tokenbuf.length() == 0) // skip leading white space
                continue;

            if (tokenbuf.length() >= 1)
            {
                // Comments are removed as in getToken but without returning early; the newline
                // left by ignoreCommentLine is then read normally and becomes a space.
                if (!bInString && tokenbuf.charAt(tokenbuf.length()-1) == '-' && ch == '-')
                {
                	tokenbuf.deleteCharAt(tokenbuf.length()-1); // remove previous '-'
                	
                    currentPos = ignoreCommentLine(script,currentPos);
                    continue;
                }
                else if (!bInString && tokenbuf.length() >= 1 && tokenbuf.charAt(tokenbuf.length()-1) == '/' && ch == '*' && nextchar != '+') // /*+ keep for hint text
                {
                	tokenbuf.deleteCharAt(tokenbuf.length()-1); // remove previous '/'

                	currentPos = ignoreCommentBlock(script,currentPos);
                  	continue;
                }
            }            
            
            // Escapes apply only outside quotes. \; puts a literal ';' into the text without
            // ending it, which lets a PL/SQL block carry inner semicolons: through parse, "begin
            // x:=1\; end;" becomes "begin x:=1; end". With \" or \', the backslash is dropped and
            // the quote is then handled as if it stood alone.
            if (!bInString && ch == '\\' && currentPos <= script.length()-1)
            {
                char nextch = script.charAt(currentPos);
                
                if (nextch == '"' || nextch == '\'')
                {
                	ch = nextch;
                	currentPos++; // skip the escaped quote so it is not read again
                }
                else if (nextch == ';')
                {
                    ch = nextch;
                    currentPos++; // combine '\' and ';' into ';' character
                    
                    // The ';' is appended here and the statement goes on after it.
                    tokenbuf.append(";");
                    linebuf.append(ch);
                    continue;
                }
            }
            
            // Inside quotes, neither ';' nor a line break ends the statement, and every character
            // is kept.
            if (bInString)
            {
                tokenbuf.append(ch);
                
                if (ch == chQuote)
                {
                    bInString = false;
                    chQuote = 0;
                }
                continue;
            }
            else
            {
            	if (ch == ' ' || ch == '\t')
            	{
            		if (tokenbuf.length() <= 0)
            			continue;	// skip redundant white space character
                    
            		tokenbuf.append(ch);
            	}
            	else if (ch == ';')
            	{
            		if (tokenbuf.length() == 0)
            			tokenbuf.append(ch);
            		else
            		{
                        // put back the ';' character for next check
                		linebuf.deleteCharAt(linebuf.length()-1);
            			// Removing the ';' from linebuf and stepping back leaves it to be recorded
            			// and returned by the next reader.
            			currentPos--;
            		}
            	}
            	else if (ch == '\r' || ch == '\n')
            		;
            	else
            		tokenbuf.append(ch);
            }
            
            if (ch == '"' || ch == '\'')
            {
                // The quote is already in tokenbuf; from here on the closing quote must match it.
                chQuote = ch;
                bInString = true;
            }
            else if (ch == ';')	// return when met ';'
                return tokenbuf.toString();
        }
        
        return tokenbuf.toString();
    }
    
    /**
     * concat the remaining tokens of the current control statement, up to a ';' or the end of the line.
     * 
     * @return the rest content joined by single spaces
     */
    public String getRestContent()
    {
        StringBuffer sbuf = new StringBuffer();

        // Each token is read with bNewline cleared, so the loop ends after the first token that
        // consumed a line break, or at a ";" token, including the ";" getToken returns at end of
        // input. For ".set a = 1\n" it gathers "a", "=" and "1" into "a = 1". A terminating ";" is
        // consumed here, so parse never sees it.
        do {
        	bNewline = false;
            String token = getToken();
            if (debug) System.out.println("Rest Token="+token);
            
            if (token.equals("\n") || token.equals(";"))
            	;   // ignore new line and ';'
            else
            {
            	if (sbuf.length() > 0)
                	sbuf.append(" ");
            	sbuf.append(token);
            }
            
            if (token.equals(";"))
            	break;
        }while(!bNewline);
        
        return sbuf.toString();
    }
    
    /**
     * concat the rest optional condition as a whole statement.
     * 
     * the end of optional condition could be a ';' or a trailing line breaker. so the conditional combination must be specially processed.
     * Optional content = {( cond-content-1 )} - {cond-content-2}
     * 
     * 1. once met a '(', then stop after met the last straight ')';
     * 2. if there is not leading '(', stop right after met unquoted site of ';' or '\n' character;
     * 
     * @return the condition, always enclosed by a pair of "()"
     */
    public String getRestCondition()
    {
        StringBuffer sbuf = new StringBuffer();
        int nestcnt = 0;
        
        bNewline = false;

        // bflag records whether the condition began with "(". In that mode only the bracket depth
        // ends it, so a bracketed condition may span lines, and any ';' inside it is dropped.
        boolean bflag = false;
        
    	String token = getToken();
    	if (token.equals("("))
            bflag = true;
        
        while(true)
        {
        	// Depth is counted on the lone "(" and ")" tokens that getToken returns. For ".if
        	// (a>0)" the tokens "(", "a>0" and ")" take the depth to 1, 1 and 0, and the result is
        	// "( a>0 )"; any text after that closing bracket is left for parse.
        	if (token.equals("("))
        		nestcnt++;
        	else if (token.equals(")"))
        		nestcnt--;
            
            if (token.equals("\n") || token.equals(";"))
            	;   // ignore new line and ';'
            else
            {
            	if (sbuf.length() > 0)
                	sbuf.append(" ");
            	sbuf.append(token);
            }
            
        	if (bflag)
        	{
        		if (token.equals(")"))
        		{
        			if (nestcnt == 0)
        				break;
        		}
        	}
        	else
            {
            	// Without a leading bracket the condition ends at the token that met a line break,
            	// or at ";", so "errorcode = 0;" gives "(errorcode = 0)".
            	if (bNewline || token.equals(";"))
            		break;
            }
        	
        	// The loop also stops at end of input, even while brackets are still open.
        	if (currentPos == script.length())
        		break;
        	
        	token = getToken();
        }
        
        if (!bflag)
        {
        	sbuf.insert(0, "(");
        	sbuf.append(")");
        }
        
        return sbuf.toString();
    }    
    
    private boolean isVariable(String name)
    {
    	// The comparison ignores case, so "ErrorCode" matches "errorcode".
    	for(int i = 0; i < variableList.length; i++)
    	{
    		if (name.equalsIgnoreCase(variableList[i]))
    			return true;
    	}
    	
    	return false;
    }
    
    private boolean isOperator(char ch)
    {
        // These characters split words in converVariableToLower. Quotes and commas are not among
        // them, so a name written inside quotes stays joined to its quotes and keeps its case.
        if (ch == '!' || ch == '&' || ch == '<' || ch == '>' || ch == '=' || ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '(' || ch == ')')
            return true;
        return false;
    }    
    
    /**
     * Splits content at blanks and operator characters and lower-cases only whole words that match
     * variableList; separators and all other words pass through unchanged, so "RecordCnt>0 AND X"
     * becomes "recordcnt>0 AND X".
     */
    private String converVariableToLower(String content)
    {
    	StringBuffer sbuf = new StringBuffer();
    	StringBuffer stoken = new StringBuffer();
    	char[] temps = content.toCharArray();
    	boolean btoken = false; // tracking if met token content
    	
    	for(int n = 0; n < temps.length; n++)
    	{
    		char ch = temps[n];
    		
    		if (isSpaceChar(ch) || isOperator(ch)) // 判断是否是分隔字符
    		{
    			if (btoken)	// 是否已经有字符缓冲
    			{
        			if (isVariable(stoken.toString()))
        				sbuf.append(stoken.toString().toLowerCase()); // 处理字符，如果是变量则转换成小写，否则原样追加
        			else
        				sbuf.append(stoken);
        			
        			// 清空并重置状态
        			stoken = new StringBuffer();
        			btoken = false;
    			}

    			sbuf.append(ch); // 追加非字符
    		}
    		else
    		{
    			btoken = true;
    			stoken.append(ch); // 持续追加字符
    		}
    		
    	}
    	
    	// The last word has no separator after it, so it is flushed here.
    	if (btoken)
    	{
			if (isVariable(stoken.toString()))
				sbuf.append(stoken.toString().toLowerCase());
			else
				sbuf.append(stoken);
    	}
    	
    	return sbuf.toString();
    }
    
    /**
     * the main parser for the supplied script text.
     * 
     * @throws DMException on an unknown command or improperly nested statements
     */
    public void parse()
    throws DMException
    {
        String token;
        int startline = 0;

        // Line numbers are 1-based; linecount is set here, not in the constructor.
        linecount = 1;
        
        for(;;)
        {
        	// At end of input whatever is left in linebuf is stored as the last line, and then any
        	// .if or .for still on scopeStack makes the script invalid.
        	if (currentPos == script.length())
        	{
        		if (linebuf.length() > 0)
        			originalLine.add(linebuf.toString());
        		
        		if (scopeStack.size() != 0)
        			throw new DMException("Script nested error, not ended properly.");
        		
        		break;
        	}
        	
            token = getToken();
            
            // Empty tokens come from blank lines, and ";" tokens from terminators left behind by
            // getSQLStatement or from a lone semicolon.
            if (token.equals(""))
            {
                // ignore blank token
            }
            else if (token.equals(";"))
            {
                // ignore ;
            }
            else if (token.equals("\n"))
            {
                // ignore new line
            }
            else
            {
            	// startline is taken after the first token has been read, and it is the line
            	// number that interpret records for the command.
            	startline = linecount;
            	
                // get token
                if (token.charAt(0) == '.')
                {
                	if (debug) System.out.println("Token='"+token+"'"); // token is leading by control sign '.' enter control handling process
                	
                	 // strip a trailing ';'
                    if (token.charAt(token.length()-1) == ';')
                        token = token.substring(0, token.length()-1);
                    
                    // judge the token is a valid statement or not (if it is found in the command list)
                    if (!DMSQLCommand.isControlCommand(token))
                    {
                        DMException e = new DMException("Unknown command "+token.toString()+" at line "+linecount);
                        throw e;
                    }
                    
                    // decompose control token as different pieces
                    String content = "";
                    String ctrlcmd = token.toLowerCase();
                    
                	// .else, .endif, .commit and .rollback read nothing more. Anything after them
                	// on the same line is handled by the next loop turn as a new statement, so
                	// ".commit;" leaves a ";" that is then ignored.
                	if (!(ctrlcmd.equals(".else") || ctrlcmd.equals(".endif") || ctrlcmd.equals(".commit") || ctrlcmd.equals(".rollback")))
                	{
                        // .output and .metadata use getSQLStatement, so their text may span lines
                        // and runs to the next unquoted ';'. Other commands end at the line break
                        // or at ';'.
                        if (ctrlcmd.equals(".if") || ctrlcmd.equals(".elseif"))
                            content = getRestCondition(); 
                        else if (ctrlcmd.equals(".output"))
                        	content = getSQLStatement();
                        else if (ctrlcmd.equals(".metadata"))
                        	content = getSQLStatement();                        
                        else
                            content = getRestContent();
                	}
                    
                    // .opencursor takes its first line through getRestContent and then the
                    // following statement through getSQLStatement, so ".opencursor c1\nselect *
                    // from t;" gives "c1 select * from t".
                    if (ctrlcmd.equals(".opencursor"))
                    	content = content + " " + getSQLStatement();
                    
                    if (debug) System.out.println("Content='"+content+"'");
                    
                    // parse the control script interpretation module
                    interpret(startline,ctrlcmd,content);
                }
                else if (token.charAt(0) == '@')
                {
                	// The text up to the next ';' is read as one statement and stored through
                	// interpret as a .script command, so "@run a b;" becomes "@run a b".
                	if (debug) System.out.println("VARToken='"+token+"'"); // token is leading by control sign '@' enter control handling process
                	
                    // This local shadows the script field; getSQLStatement still reads the field.
                    String script = getSQLStatement();
                    // A ";" result means the first token was the whole statement.
                    if (script.equals(";"))
                        script = token;
                    else
                        script = token + " " + script;
                    
                    if (debug) System.out.println("[VAR]" + script);
                    
                    interpret(startline, ".script", script);
                }
                else
                {
                	// SQL text statement is parsed here, while command script is handled in above statements.
                	
                	if (debug) System.out.println("SQLToken='"+token+"'");
                	
                    // Any other token starts plain SQL. The rest is read to the next unquoted ';'
                    // and stored as a .sql command, so "select * from t;" becomes "select * from
                    // t".
                    String sql = getSQLStatement();
                    if (sql.equals(";"))
                        sql = token;
                    else
                        sql = token + " " + sql;
                    
                    if (debug) System.out.println("[SQL]" + sql);
                    
                    interpret(startline, ".sql", sql);
                    // process sql statement
                }
            }
        }
    }

    /**
     * Demonstration entry point. It parses a sample script with debug output, connects through
     * JDBC with the hard-coded driver class and URL, runs the parsed commands with
     * DMSQLScriptExecutor and prints its log.
     */
    public static void main(String args[])
    {
        String script = ".var @v = new String('abc');\n.print '' + v;";
        DMSQLScriptParser parser = new DMSQLScriptParser(script);
        try {
        	parser.debug = true;
        	// A parse error is only printed; the code below still runs with whatever commands were
        	// added before the error.
        	parser.parse();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        String jdbcDriverClass = "org.postgresql.Driver";
        String jdbcURL = "jdbc:postgresql://localhost:5432/trinity";
        String jdbcUser = "trinity";
        String jdbcPassword = "<password>";
        Connection dbcon = null;

       try {
            // An SQLException is reported as a connection failure and any other exception as a
            // driver loading failure; both end main before anything is executed.
            Driver driver = (Driver) Class.forName(jdbcDriverClass).newInstance();
            dbcon = DMPluginUtil.connect(driver, jdbcURL, jdbcUser, jdbcPassword);
       }
       catch(SQLException e) {
           System.out.println("Connect to URL failed:" + jdbcURL);
           System.out.println(e.getMessage());
           e.printStackTrace();
           return;
       }
       catch (Exception e) {
           System.out.println("Load JDBC driver failed:" + jdbcDriverClass);
           e.printStackTrace();
           return;
       }    	
       
       // The executor receives the source lines and the commands, both filled by parse.
       DMSQLScriptExecutor executor = new DMSQLScriptExecutor(parser.originalLine,parser.statement,dbcon);
       try {
    	   executor.execute();
       }
       catch(DMException e)
       {
    	   e.printStackTrace();
       }
       
       System.out.println("================");
       System.out.print(executor.getLog());
       System.out.println("================");
       
       try {
    	   // Errors while closing the connection are ignored.
    	   dbcon.close();
       }
       catch(SQLException e)
       {}
    }
}
