/*
 * Interprets a parsed script: execute walks the DMSQLCommand list with the program counter p,
 * dispatches each command by type and echoes the matching source lines into the log. Expressions
 * and variables are evaluated by a JavaScript engine whose engine scope is a DMSQLVarBindings and
 * whose global scope is refreshed from the status fields before evaluations. .goto, .if blocks and
 * .for loops search the list by nesting level and rewrite p. SQL, procedure, commit and rollback
 * commands update errorcode, exitcode and row counts, may write rows to an output file or data
 * queue, and settingOnError decides whether a failure stops the script.
 */
package com.lanmeren.dm.executor;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class DMSQLScriptExecutor {
	/**
	 * Codes rise with severity; failures raise exitcode, and success paths reset it only while it
	 * is at or below zero, so an earlier warning or error stays in the final result.
	 */
	public static final int ERROR_CODE_SUCCESS = 0;
	public static final int ERROR_CODE_WARNING = 2;
	public static final int ERROR_CODE_ERROR = 4;
	
	/**
	 * Source lines of the script, indexed by the line numbers that commands report; showText
	 * echoes from it.
	 */
	private List<String> original = null;
	private List<DMSQLCommand> statement = null;
	/**
	 * One entry per open .if block: "ifstack:false" until one of its branches runs, then
	 * "ifstack:true" so the later .elseif or .else branches are skipped.
	 */
	private Stack<String> ifstack = new Stack<String>();
	/**
	 * Variable store used as the engine scope; it also holds the loop marks and the "#loop" and
	 * "#reloop" flags shared by .for and .end.
	 */
	private DMSQLVarBindings bindings;
	/**
	 * Source of the metadata provider setting and receiver of the running row count of output
	 * queries.
	 */
	private DMReader hostReader;
	
	/**
	 * Tells showText that the command before the current one was a .goto, so the lines it jumped
	 * over are marked when echoed.
	 */
	private boolean bLastCmdGoto = false;
	private boolean exeCommit = true;
	/**
	 * 0 stops the script on a failed SQL, procedure, commit or rollback; 1 goes on with the next
	 * command.
	 */
	private int settingOnError = 0;
	/**
	 * Echo level 0 to 3 as listed in executeSetting; each log point compares it with >=.
	 */
	private int settingEcho = 2;
	private int settingAutoCommit = 1;
	/**
	 * Largest number of query rows kept in records; rows past it are only streamed to the output
	 * file.
	 */
	private int settingBufSize = 1024;
	private int settingFetchSize = 1024;
	private int settingTitle = 0;
	/**
	 * 1 puts delimiterValue between the fields of output file lines; 0 leaves padded columns side
	 * by side.
	 */
	private int settingDelimiter = 0;
	/**
	 * 1 trims column values and headers in the output file and drops padding.
	 */
	private int settingTrim = 0;
	/**
	 * Encoding used to count bytes when padding columns; empty means the platform default.
	 */
	private String settingEncoding = "";
	private String delimiterValue = "";
	
	/**
	 * exitcode is the script result returned by execute, while errorcode holds the outcome of the
	 * last command and is what the main loop tests.
	 */
	private int exitcode = ERROR_CODE_SUCCESS;
	private int errorcode = 0;
	private int sqlerrorcode = 0;
	private int recordcnt = 0;
	private int updatecnt = 0;
	private String sqlstate = "";
	/**
	 * Index of the first original line not yet echoed.
	 */
	private int showline = 0;
	/**
	 * Rows of the last query or procedure as strings, shared with scripts as the "records" binding
	 * that record(row, col) reads.
	 */
	private List<List<String>> records = new ArrayList<List<String>>();
	private Connection dbcon = null;
	private StringBuffer log = new StringBuffer();
	/**
	 * Number of logs entries already handed out by fetchLog.
	 */
	private AtomicInteger fetchSize = new AtomicInteger();
	/**
	 * Timestamped begin and completed entries for each statement, read in increments by fetchLog
	 * from a snapshot copy.
	 */
	private CopyOnWriteArrayList<String> logs = new CopyOnWriteArrayList<String>();

	private SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Receives the rows of output queries; executeOutputQuery checks it for null before use.
	 */
	private DMQueue dataQueue = null;
	
	private DMSQLOutFile outfile = null;
	
	private ScriptEngineManager factory = new ScriptEngineManager();
	private ScriptEngine engine = factory.getEngineByName("JavaScript");
	
	/**
	 * Selects "\r\n" line endings for the output file.
	 */
	private boolean bOSWindows =false;

	/**
	 * 	ctor(List, List, Connection)
	 */
	public DMSQLScriptExecutor(List<String> originalText,
			List<DMSQLCommand> statlist, Connection con) {
		this.original = originalText;
		this.statement = statlist;
		this.dbcon = con;
		//judge the os
		String osname = System.getProperty("os.name").toLowerCase();
		if (osname.toLowerCase().indexOf("windows") != -1 ) {
			bOSWindows = true;
		}
	}
	
	public void setHostReader(DMReader reader) {
		this.hostReader = reader;
	}
	
	public void setDataQueue(DMQueue q) {
		this.dataQueue = q;
	}

	public void setStatement(List<DMSQLCommand> statlist) {
		this.statement = statlist;
	}

	public void setConnection(Connection con) {
		this.dbcon = con;
	}

	public String getLog() {
		return this.log.toString();
	}

	/**
	 * 	Whether the connection is committed after an output query finishes
	 */
	public void setExeCommit(boolean exeCommit) {
		this.exeCommit = exeCommit;
	}

	public int getSqlErrorCode() {
		return sqlerrorcode;
	}

	/**
	 * 	initScriptEngine
	 */
	private void initScriptEngine() throws DMException {
		// The global bindings get the status values first; then a fresh DMSQLVarBindings becomes
		// the engine scope, where variable, file, cursor and loop commands store their values and
		// record() is defined.
		bindingVariable(engine.getBindings(ScriptContext.GLOBAL_SCOPE));
		bindings = new DMSQLVarBindings();
		engine.setBindings((Bindings)bindings, ScriptContext.ENGINE_SCOPE);
		try {
			// Nashorn needs mozilla_compat for importPackage, and keeps functions in the global of
			// the bindings they were evaluated with, so record() is defined in the engine scope
			// that later expressions run in.
			engine.eval("load(\"nashorn:mozilla_compat.js\");\n" +
					"importPackage(java.util);\n" +
					"function record(row, col) {" +
					"  var recs = records.toArray();" +
					"  var rec = recs[row].toArray();" +
					"  return rec[col];" +
					"}");
		} catch (ScriptException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 	bindingVariable
	 */
	private void bindingVariable(Bindings bindings) {
		// Integer fields are boxed when put, so the script sees a copy that goes stale after the
		// next command; this is why print, if, script and export call bindingVariable before
		// evaluating. records is put as a list reference, so its later contents are visible
		// without a refresh. The step_ values come from static DMContext counters.
		bindings.put("errorcode", errorcode);
		bindings.put("sqlstate", sqlstate);
		bindings.put("recordcnt", recordcnt);
		bindings.put("updatecnt", updatecnt);
		bindings.put("records", records);
		bindings.put("step_return", Long.valueOf(DMContext.return_code));
		bindings.put("step_read", Long.valueOf(DMContext.record_read));
		bindings.put("step_insert", Long.valueOf(DMContext.record_insert));
		bindings.put("step_delete", Long.valueOf(DMContext.record_delete));
		bindings.put("step_update", Long.valueOf(DMContext.record_update));
		bindings.put("step_error1", Long.valueOf(DMContext.record_error1));
		bindings.put("step_error2", Long.valueOf(DMContext.record_error2));
		bindings.put("step_error3", Long.valueOf(DMContext.record_error3));
	}

	/*
	 * 	Echo the original script lines up to endline when echo level >= 2
	 */
	private void showText(int beginline, int endline) {
		if (showline >= endline)
			return;
		
		beginline = showline < beginline ? showline: beginline;
		for (int i=beginline; i<endline && i!=original.size(); i++) {
			if (settingEcho >= 2) {
				if (this.bLastCmdGoto && i == endline-1) {
					log.append(">>>Skip above script.\n");
				}
				log.append(original.get(i)).append("\n");
			}
		}
		this.showline = endline;
	}
	
	/**
	 * Program counter, the index of the command being run in statement. findCmdAtSameLevel
	 * searches from it, and executeFor and executeEnd move it themselves.
	 */
	int p = 0;
	/*
	 * Execute the script
	 */
	public int execute() throws DMException {
		// The finally block clears the script variables and closes an open output file even when a
		// command throws.
		try {
			return executeSandbox();
		} finally {
			if (bindings != null)
				bindings.clear();
			if (outfile != null && !outfile.isClosed())
				outfile.close();
		}
	}

	/**
	 * 	executeSandbox
	 * @throws DMException
	 */
	private int executeSandbox() throws DMException {
		if (statement == null || statement.size() == 0) {
			DMException ex = new DMException("No statement to execute");
			throw ex;
		}

		// Each run gets a fresh engine-scope variable store.
		initScriptEngine();

		DMSQLCommand cmd = statement.get(0);
		p = 0;
		while (p != statement.size()) {
			// Tested before cmd is reassigned below, so it reflects the command of the previous
			// pass; on the first pass cmd is the first command itself.
			if (cmd.getType() == DMSQLCommand.CMD_TYPE_GOTO)	// goto
				this.bLastCmdGoto = true;
			else
				this.bLastCmdGoto = false;
			cmd = statement.get(p);
			
			int line1 = cmd.getLine();
			int line2 = cmd.getEndLine();
			showText(line1, line2);
			
			if (cmd.getType() == DMSQLCommand.CMD_TYPE_SET) {	// setting
				executeSetting(cmd.getLine(), cmd.getContent());
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_PRINT) {	// print
				executePrint(cmd.getLine(), cmd.getContent());
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_VAR) {	// var
				executeVar(cmd.getLine(), cmd.getContent());
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_GOTO) {	// goto
				// findLabel searches only forward from the .goto. The loop continues without p++,
				// so the label command is visited and its lines echoed next.
				p = findLabel(p, cmd.getContent());
				if (p == -1) {
					DMException ex = new DMException("Can not find label " +
							cmd.getContent() + " when execute goto at line "
							+ cmd.getLine());
					throw ex;
				}
				if (this.settingEcho >= 1)
					log.append(">>>Goto label: " + cmd.getContent() + "\n");
				continue;
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_IF) {	// if
				// A false entry and a new scope are pushed before the test. On false, p moves to
				// the next branch command of this block at the same level, which is then handled
				// by its own case here.
				ifstack.push("ifstack:false");
				bindings.enterScope();
				boolean bret = executeIfCondition(cmd.getLine(), cmd.getContent());
				if (!bret) {
					p = this.findNextIfStatement(p);
					if (p == -1) {
						DMException ex = new DMException(
								"Unable to find next condition when execute" +
								" at line " + cmd.getLine());
						throw ex;
					}
					if (this.settingEcho >= 1)
						log.append(">>>Skip above script.\n");
					continue;
				}
				// Marking the block true makes any following .elseif or .else jump onward.
				ifstack.pop();
				ifstack.push("ifstack:true");
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_ELSEIF) {	// elseif
				if (ifstack.isEmpty()) {
					DMException ex = new DMException(
							"Reach unrecognized ELSEIF statement" +
							" at line " + cmd.getLine());
					throw ex;
				}
				else {
					// Leaving and re-entering drops variables made in the previous branch while
					// keeping one scope open for this branch, which .endif later leaves.
					bindings.leaveScope();
					bindings.enterScope();
					String stack = ifstack.peek();
					if (stack.endsWith("true")) {
						p = this.findNextIfStatement(p);
						if (p == -1) {
							DMException ex = new DMException(
									"Unable to find next condition when execute" +
									" at line " + cmd.getLine());
							throw ex;
						}
						if (this.settingEcho >= 1)
							log.append(">>>Skip above script.\n");
						continue;
					}
					boolean bret = executeIfCondition(cmd.getLine(), cmd.getContent());
					if (!bret) {
						p = this.findNextIfStatement(p);
						if (p == -1) {
							DMException ex = new DMException(
									"Unable to find next condition when execute" +
											" at line " + cmd.getLine());
							throw ex;
						}
						if (this.settingEcho >= 1)
							log.append(">>>Skip above script.\n");
						continue;
					}
					else {
						ifstack.pop();
						ifstack.push("ifstack:true");
					}
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_ELSE) {	// else
				if (ifstack.isEmpty()) {
					DMException ex = new DMException(
							"Reach unrecognized ENDIF statement" +
							" at line " + cmd.getLine());
					throw ex;
				}
				else {
					bindings.leaveScope();
					bindings.enterScope();
					String stack = ifstack.peek();
					if (stack.endsWith("true")) {
						p = this.findNextIfStatement(p);
						if (p == -1) {
							DMException ex = new DMException(
									"Unable to find next condition when execute" +
											" at line " + cmd.getLine());
							throw ex;
						}
						if (this.settingEcho >= 1)
							log.append(">>>Skip above script.\n");
						continue;
					}
					else {
						ifstack.pop();
						ifstack.push("ifstack:true");
					}
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_ENDIF) {	// endif
				if (ifstack.isEmpty()) {
					DMException ex = new DMException(
							"Reach unrecognized ENDIF statement" +
							" at line " + cmd.getLine());
					throw ex;
				}
				else {
					// Leaves the scope opened by .if and closes the block.
					bindings.leaveScope();
					ifstack.pop();
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_OUTPUT) {	// query into data queue
				try {
					// A failed output query ends the script whatever the onerror setting; an
					// exception is wrapped and thrown.
					executeOutputQuery(cmd.getContent());
					if (errorcode != 0)
						break;
				} catch (Exception e) {
					throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_SQL) {	// sql
				try {
					// executeSQL reports SQL failures through errorcode instead of throwing; under
					// onerror stop the loop breaks and execute returns the raised exitcode, under
					// continue the next command runs. Exceptions that still escape, such as a
					// missing connection, end the script only under stop.
					executeSQL(cmd.getContent());
					if (errorcode != 0 && settingOnError == 0)
						break;
				} catch (Exception e) {
					if (settingOnError == 0) {
						throw new DMException(e);
					}
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_EXEC) {	// procedure
				try {
					executeProcedure(cmd.getContent());
					if (errorcode != 0 && settingOnError == 0)
						break;
				} catch (Exception e) {
					if (settingOnError == 0)
						throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_COMMIT) {	// commit
				try {
					executeCommit();
					if (errorcode != 0 && settingOnError == 0)
						break;
				} catch (Exception e) {
					if (settingOnError == 0)
						throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_ROLLBACK) {	// rollback
				try {
					executeRollback();
					if (errorcode != 0 && settingOnError == 0)
						break;
				} catch (Exception e) {
					if (settingOnError == 0)
						throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_QUIT) {	// quit
				// A bare .quit ends with the current exitcode. Otherwise @variables are
				// substituted and the text is parsed as a double and truncated: "@rc" with rc 3
				// gives 3, "2.9" gives 2, and text that is not a number throws.
				if (cmd.getContent().equals(""))
					break;
				String res = null;
				try {
					res = this.replaceSQL(cmd.getContent());
					int retcode = Double.valueOf(res).intValue();
					this.exitcode = retcode;
					break;
				} catch (NumberFormatException e) {
					throw new DMException("Unable to quit with none integer" +
							" value " + res + ".", e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_SCRIPT) {	// script
				try {
					executeScript(cmd.getLine(), cmd.getContent());
				} catch (Exception e) {
					throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_OSCMD) {	// os command
				try {
					executeOSCmd(cmd.getLine(), cmd.getContent());
				} catch (Exception e) {
					throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_OUTFILE) {	// outfile
				try {
					executeOutfile(cmd.getLine(), cmd.getContent());
				} catch (Exception e) {
					throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_CLOSEFILE) {	// closefile
				try {
					executeClosefile(cmd.getLine());
				} catch (Exception e) {
					throw new DMException(e);
				}
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_OPENCURSOR) {	// open cursor
				executeOpenCursor(cmd.getLine(), cmd.getContent());
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_FOR) {	// for
				// .for and .end set p themselves, so the common p++ is skipped.
				executeFor(cmd.getLine(), cmd.getContent());
				continue;
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_END) {	// end
				executeEnd(cmd.getLine(), cmd.getContent());
				continue;
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_OPENFILE) {	// open file
				executeOpenFile(cmd.getLine(), cmd.getContent());
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_EXPORT) {	// export
				executeExport(cmd.getLine(), cmd.getContent());
			}
			else if (cmd.getType() == DMSQLCommand.CMD_TYPE_METADATA) {	// metadata
				executeMetadata(cmd.getLine(), cmd.getContent());
			}
			// Commands with no case above, such as labels, just advance.
			p++;
		}
		this.log.append(">>>Quit script with exit code " + this.exitcode + "\n");
		return exitcode;
	}

	/**
	 * 	getElapsedTime
	 */
	private String getElapsedTime(long t) {
		// Example: 3723456 ms gives ms 456, s 3723 and m 62, so hh 1, mm 2, ss 3 and "1 hour 2
		// minutes 3 seconds 456 ms". Zero units are left out except ms, so 0 gives "0 ms".
		StringBuffer sbuf = new StringBuffer();
		int ms = (int) (t % 1000);
		long s = t / 1000;
		long m = s / 60;
		int hh = (int) (m / 60);
		int ss = (int) (s % 60);
		int mm = (int) (m % 60);
		if (hh > 0)
			sbuf.append(hh).append(" hour").append(hh>1?"s":"").append(" ");
		if (mm > 0)
			sbuf.append(mm).append(" minute").append(mm>1?"s":"").append(" ");
		if (ss > 0)
			sbuf.append(ss).append(" second").append(ss>1?"s":"").append(" ");
		sbuf.append(ms).append(" ms");
		return sbuf.toString();
	}
	
	/**
	 *  Find Label element. 
	 *  @param:p
	 *  @return
	 *  >0:The Position of the label
	 *  =-1:if the label wasn't found, return -1.
	 */
	
	private int findLabel(int p, String label) {
		// Scans forward from p+1, comparing labels without regard to case and counting blocks
		// entered on the way. A label inside a block opened after the .goto (level above 0) is
		// refused with an error. A scope-leaving command met at level 0 closes a block the .goto
		// jumps out of, so its binding scope is left during the scan. Returns -1 when no label
		// matches.
		int level = 0;
		for (int i=p+1; i<statement.size(); i++) {
			DMSQLCommand cmd = statement.get(i);
			if (cmd.getType() == DMSQLCommand.CMD_TYPE_LABEL) {	// label
				if (cmd.getContent().equalsIgnoreCase(label)) {
					if (level > 0) {
						errorcode = ERROR_CODE_ERROR;
						this.exitcode = ERROR_CODE_ERROR;
						log.append(">>>Goto Error: Invalid target location!\n");
						return -1;
					}
					return i;
				}
			}
			else {
				if (cmd.isEnterScope())
					level++;
				if (cmd.isLeaveScope()) {
					if (level == 0)
						bindings.leaveScope();
					else
						level--;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Find the .ELSEIF or .ELSE or .ENDIF under the level. Return the position to give pointer.
	 * */
	private int findNextIfStatement(int p) {
		return findCmdAtSameLevel(FIND_NEXT, 4, 5, 6);
	}

	private final int FIND_PREV = -1;
	private final int FIND_NEXT = 1;

	/**
	 * Steps from p in the given direction, keeping a nesting level that block openers raise and
	 * closers lower (the reverse when going backward). A command of a wanted type counts only at
	 * level 0 and is tested before its own scope change, so a wanted opener can match itself.
	 * Example going forward from an .if: a nested block raises the level to 1, its closer returns
	 * it to 0, and the outer block's next wanted command is returned. A closer met at level 0
	 * drives the level negative and gives -1.
	 */
	private int findCmdAtSameLevel(int direction, int ...cmdType) {
		int level = 0;
		int start = p + direction;
		int end = direction==FIND_NEXT?statement.size():-1;
		for (int i=start; i!=end; i+=direction) {
			DMSQLCommand cmd = statement.get(i);
			// is command we want?
			if (level == 0) {
				for (int aCmd: cmdType) {
					if (aCmd == cmd.getType())
						return i;
				}
			}

			// level move forward/enter scope
			if (cmd.isEnterScope()) {
				level += direction;
			}
			if (cmd.isLeaveScope()) {
				level -= direction;
			}
			if (level < 0) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * 	Setting command event.
	 * 	Set settingOnError level:
	 * 	0: stop when any error
	 * 	1: continue when error
	 */
	

	private void executeSetting(int line, String content) {
		// The value is the token right after the option, so one separator is expected: "echo 3"
		// and "echo=3" give "3", while "echo = 3" gives an empty value. Option and value are
		// lower-cased, which also applies to delimiter and encoding values.
		String[] s = content.split("[ =\t]");
		String option = s[0].toLowerCase();
		String value = s.length > 1 ? s[1].toLowerCase() : "";
		
		if (option.equals("onerror")) {
			if (value.equals("stop")) {
				this.settingOnError = 0;
				if (this.settingEcho >= 1)
					log.append(">>>Set onerror to stop.\n");
			}
			else if (value.equals("continue")) {
				this.settingOnError = 1;
				if (this.settingEcho >= 1)
					log.append(">>>Set onerror to continue.\n");
			}
			else {
				log.append(">>>WARNING - Use .set onerror [stop|continue]\n");
				if (this.exitcode < ERROR_CODE_WARNING)
					this.exitcode = ERROR_CODE_WARNING;
			}
		}
		//	Set settingEcho level:
		//	0: show nothing
		//	1: show command result only
		//	2: display the script lines
		//	3: display all the results
		//	default 2
		else if (option.equals("echo")) {
			// An unknown value keeps the previous level, logs a warning and raises exitcode to at
			// least the warning code.
			if (value.equals("0"))
				this.settingEcho = 0;
			else if (value.equals("1"))
				this.settingEcho = 1;
			else if (value.equals("2"))
				this.settingEcho = 2;
			else if (value.equals("3"))
				this.settingEcho = 3;
			else {
				log.append(">>>WARNING - Use .set echo [0|1|2|3]\n");
				if (this.exitcode < ERROR_CODE_WARNING)
					this.exitcode = ERROR_CODE_WARNING;
			}
			if (this.settingEcho >= 1)
				log.append(">>>Set echo level to " + this.settingEcho + ".\n");
		}
		else if (option.equals("autocommit")) {
			if (value.equals("off")) {
				this.settingAutoCommit = 0;
				if (this.settingEcho >= 1)
					log.append(">>>Set autocommit mode to off.\n");
			}
			else if (value.equals("on")) {
				this.settingAutoCommit = 1;
				if (this.settingEcho >= 1)
					log.append(">>>Set autocommit mode to on.\n");
			}
			else {
				log.append(">>>WARNING - Use .set autocommit [on|off]\n");
				if (this.exitcode < ERROR_CODE_WARNING)
					this.exitcode = ERROR_CODE_WARNING;
				// Returns before touching the connection when the value is invalid.
				return;
			}
			// The connection switches mode at once; a driver failure is logged and raises exitcode
			// to the error code.
			try {
				if (this.settingAutoCommit == 0)
					this.dbcon.setAutoCommit(false);
				else
					this.dbcon.setAutoCommit(true);
			} catch (SQLException e) {
				log.append(">>>ERROR - " + e.getMessage()).append("\n");
				if (this.exitcode < ERROR_CODE_ERROR)
					this.exitcode = ERROR_CODE_ERROR;
			}
		}
		else if (option.equals("bufsize")) {
			int bufsize = 1024;
			try {
				// A non-number keeps the previous size and logs a warning without changing
				// exitcode.
				bufsize = Integer.parseInt(value);
				this.settingBufSize = bufsize;
				if (this.settingEcho >= 1)
					log.append(">>>Set bufsize to " + bufsize + "\n");
			} catch (NumberFormatException e) {
				log.append(">>>WARNING - Use .set bufsize [size]\n");
			}
		}
		else if (option.equals("fetchsize")) {
			int fetchSize = 1024;
			try {
				fetchSize = Integer.parseInt(value);
				this.settingFetchSize = fetchSize;
				if (this.settingEcho >= 1)
					log.append(">>>Set fetchSize to " + fetchSize + "\n");
			} catch (NumberFormatException e) {
				log.append(">>>WARNING - Use .set fetchSize [size]\n");
			}
		}
		else if (option.equals("title")) {
			// Values other than empty, "0" and "1" leave the setting unchanged.
			if (value == null || value.equals("") || value.equals("0")) {
				this.settingTitle = 0;
			}
			else if (value.equals("1")) {
				this.settingTitle = 1;
			}
		}
		else if (option.equals("delimiter")) {
			if (value == null || value.equals("")) {
				this.settingDelimiter = 0;
				this.delimiterValue = "";
			}
			else {
				this.settingDelimiter = 1;
				// The value is already lower-case here, so "TAB" in the script arrives as "tab";
				// other values go through StringUtil.getDelimiterString.
				if (value.equalsIgnoreCase("TAB"))
					this.delimiterValue = "\t";
				else
					this.delimiterValue = StringUtil.getDelimiterString(value);
			}
		}
		else if (option.equals("trim")) {
			if (value == null || value.equals("") || value.equals("0")) {
				this.settingTrim = 0;
			}
			else if (value.equals("1")) {
				this.settingTrim = 1;
			}
		}
		else if (option.equals("encoding")) {
			if (value == null || value.equals("")) {
				this.settingEncoding = "";
			}
			else {
				this.settingEncoding = value;
				if (this.settingEcho >= 1) {
					log.append(">>>Set encoding to " + value + "\n");
				}
			}
		}
		else {
			// An unknown option is logged but neither changes exitcode nor stops the script.
			log.append(">>>ERROR - unknown setting option '" + option + "' at" +
					" line " + line + ":" + content + "\n");
		}
	}

	/**
	 * 	Print information to log.
	 * 	@param:
	 * 	line, content
	 */
	private void executePrint(int line, String content) throws DMException {
		// Globals are refreshed first so names such as recordcnt are current. Every '@' is removed
		// before evaluation: ".print @recordcnt" evaluates "recordcnt;". A failure sets errorcode
		// and throws, which ends execute regardless of onerror.
		bindingVariable(engine.getBindings(ScriptContext.GLOBAL_SCOPE));
		try {
			String script = pure(content) + ";";
			Object ret = engine.eval(script);
			if (this.settingEcho >= 1)
				log.append(">>>").append(String.valueOf(ret)).append("\n");
		} catch (Exception e) {
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			e.printStackTrace();
			DMException ex = new DMException(e.getMessage());
			throw ex;
		}
	}

	/**
	 * 	Define variable
	 * 	@param:
	 * 	line, content
	 */
	private void executeVar(int line, String content) throws DMException {
		// Splits at the first '=' only: "@x = 1 + 2" stores 3 under x, and "@s = 'a=b'" keeps the
		// quoted '='. A bare "@x" declares x with a null value. The expression loses every '@'
		// through pure, including any inside quoted text.
		String[] s = content.split("[=]", 2);
		String var = s[0].trim();
		if (!var.startsWith("@")) {
			String msg = "The variable name must be started with @" +
					" at line " + line + "\n"
					+ content;
			DMException ex = new DMException(msg);
			throw ex;
		}
		var = var.substring(1);
		// let var  => define var only
		if (s.length == 1) {
			bindings.var(var, null);
			return ;
		}
		if (s.length != 2) {
			String msg = "Variable assignment syntax error at " +
					"line " + line + "\n"
					+ content;
			DMException ex = new DMException(msg);
			throw ex;
		}
		try {
			String script = s[1].trim();
			Object val = engine.eval(pure(script));
			bindings.var(var, val);
		} catch (ScriptException e) {
			throw new DMException(e);
		}
	}

	/**
	 * 	Open the input data file
	 */
	private void executeOpenFile(int line, String content) throws DMException {
		// Name and path are split at the first whitespace run; a quote is removed from each end
		// separately, so 'data.txt' and "data.txt" both give data.txt. The iterator is only bound
		// here; .for opens it.
		String[] sa = content.split("[\\s]+", 2);
		String cursorName = sa[0];
		if (!cursorName.startsWith("@")) {
			String msg = "The variable name must be started with @." +
					" at line " + line + "\n" + content;
			DMException ex = new DMException(msg);
			throw ex;
		}
		if (sa.length != 2) {
			String msg = "File name missing at line " + line + "\n" + content;
			DMException ex = new DMException(msg);
			throw ex;
		}
		String src = sa[1].trim();
		if (src.startsWith("'") || src.startsWith("\"")) {
			src = src.substring(1);
		}
		if (src.endsWith("'") || src.endsWith("\"")) {
			src = src.substring(0, src.length()-1);
		}

		DMSQLIterator res = new DMSQLFileIterator(src);
		bindings.var(cursorName.substring(1), res);
	}
	
	/**
	 * variable export to main program
	 * */
	private void executeExport(int line, String content) throws DMException {
		// Accepts ".export NAME VALUE", ".export NAME" and ".export global NAME VALUE", and writes
		// the evaluated value to the log as a marker line. Example: ".export global @n @recordcnt"
		// with 42 records logs "@@JCS_GLOBAL_VAR n 42".
		String[] sa = content.split("\\s+", 2);
		boolean exGlobal = false;
		String varName = null;
		String varValue = null;
		if (sa.length < 1) {
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			throw new DMException(".export syntax error at line " + line
					+ ". Syntax: .export <global> VAR_NAME <VAR_VALUE>");
		}
		// check param 1 is 'VAR_NAME' or 'GLOBAL'
		if ("global".equalsIgnoreCase(sa[0])) {
			if (sa.length < 2) {
				this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
				throw new DMException(".export syntax error at line " + line
						+ ". Syntax: .export <global> VAR_NAME <VAR_VALUE>");
			}
			exGlobal = true;
			sa = sa[1].split("\\s+", 2);
		}

		varName = sa[0];
		// With no value the name itself is evaluated, so ".export @total" exports the value of
		// total.
		varValue = sa.length == 2 ? sa[1] : sa[0];
		varName = pure(varName);
		varValue = pure(varValue);

		try {
			bindingVariable(engine.getBindings(ScriptContext.GLOBAL_SCOPE));
			String string = null;
			if (exGlobal) {
				string = "@@JCS_GLOBAL_VAR " +
						varName + " " + engine.eval(varValue) + "\n";
			} else {
				string = "@@JCS_STEP_VAR " +
						varName + " " + engine.eval(varValue) + "\n";
			}
			this.log.append(string);
		} catch (Exception e) {
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			e.printStackTrace();
			throw new DMException(e.getMessage());
		}
	}

	/**
	 * 	Open Cursor Result
	 */
	private void executeOpenCursor(int line, String content) throws DMException {
		// Content splits at the first space into the @name and the SQL; the cursor iterator takes
		// the current fetch size and is opened later by .for.
		String[] sa = content.split(" ", 2);
		String cursorName = sa[0];
		if (!cursorName.startsWith("@")) {
			String msg = "The variable name must be started with @." +
					" at line " + line + "\n"
					+ content;
			DMException ex = new DMException(msg);
			throw ex;
		}
		String sql = sa[1];

		DMSQLIterator res = new DMSQLCursorIterator(dbcon, sql, settingFetchSize);
		bindings.var(cursorName.substring(1), res);
	}

	/**
	 * 	Cursor Loop
	 */
	private void executeFor(int line, String content) throws DMException {
		// .end sets "#reloop" before jumping back, so this branch runs only on first entry: it
		// opens the loop scope and records p as the mark .end returns to.
		if (bindings.var("#reloop") == null) {
			bindings.enterScope();
			bindings.enterMark(p);
		}
		// Splits on single whitespace characters, so "@row in @cur" needs one space between words;
		// a doubled space yields empty tokens and a syntax error.
		String[] sa = content.split("\\s");
		if (sa.length != 3 || !sa[1].equalsIgnoreCase("in")) {
			throw new DMException("For loop syntax error at line " +
					line + "\n" + content);
		}
		if (sa[2].startsWith("@") && sa[0].startsWith("@")) {
			String cursorName = sa[2].substring(1);
			String varName = sa[0].substring(1);
			DMSQLIterator res = (DMSQLIterator)bindings.get(cursorName);
			// The iterator is opened once per entry into the loop, not on each pass, since opening
			// resets its position.
			if (bindings.var("#reloop") == null) {
				try {
					res.open();
				} catch (Exception e) {
					log.append(">>> ERROR - " + e.getMessage() + "\n");
					this.errorcode = ERROR_CODE_ERROR;
					if (settingOnError == 0)
						throw new DMException("Unable to open " + sa[2] + " at line " + line, e);
				}
			}
			// Cleared every pass, so a later arrival here counts as first entry unless .end sets
			// the flag again.
			bindings.varDelete("#reloop");
			if (res.hasNext()) {
				// Tells .end that a row was taken and it must jump back to the .for.
				bindings.var("#loop", "1");
				DMSQLIndexable indexer = res.next();
				List<Object> keys = indexer.getKeys();
				try {
					// The row becomes a plain script object, each key copied from the indexer
					// bound as name_obj. Example: keys "id" and 0 for variable row evaluate
					// row['id']=row_obj.get('id') and row[0]=row_obj.get(0).
					bindings.var(varName, engine.eval("new Object();"));
					bindings.var(varName + "_obj", indexer);
					for (Object key : keys) {
						if (key instanceof String) {
							engine.eval(varName + "['" + key + "']=" + varName + "_obj.get('" + key + "')");
						} else {
							engine.eval(varName + "[" + key + "]=" + varName + "_obj.get(" + key + ")");
						}
					}
				} catch (ScriptException e) {
					log.append(">>> ERROR - " + e.getMessage() + "\n");
					this.errorcode = ERROR_CODE_ERROR;
					if (settingOnError == 0)
						throw new DMException("Unable to assign " + sa[0] + " at line " + line, e);
				}
				
				// Moves into the loop body.
				this.p++;
				return;
			} else {
				// With no row left, p jumps forward to the loop's closing command at the same
				// level; that .end finds no "#loop" flag, leaves the loop scope and steps past.
				p = this.findCmdAtSameLevel(FIND_NEXT, 22);
				if (p == -1) {
					throw new DMException("Cann't find corresponding .end" +
							" statement at line " + line);
				}
				return;
			}
		} else {
			String msg = "The variable name must be started with @" +
					" at line " + line + "\n" + content;
			DMException ex = new DMException(msg);
			throw ex;
		}
	}
	
	/**
	 * End of the cursor loop
	 * */
	public void executeEnd(int line, String content) throws DMException {
		// No "#loop" means the loop ran out of rows: leave its scope and go on. Otherwise p
		// returns to the mark recorded by the .for, and "#reloop" makes the .for take the next row
		// without a new scope or reopening.
		if (bindings.var("#loop") == null) {
			bindings.leaveScope();
			this.p++;
			return;
		}
		else {
			bindings.varDelete("#loop");
			p = bindings.enterMark();
			if (p == -1)
				throw new DMException("Cann't find corresponding .for statement" +
									" at line " + line);
			bindings.var("#reloop", "1");
			return;
		}
	}

	/**
	 * 	If condition execute
	 */
	public boolean executeIfCondition(int line, String content)
			throws DMException {
		bindingVariable(engine.getBindings(ScriptContext.GLOBAL_SCOPE));
		try {
			// The condition becomes a ternary returning '1' or '0', so any script truthiness
			// works: "@recordcnt > 0" evaluates "(recordcnt > 0)?'1':'0';".
			return (engine.eval("(" + pure(content) + ")?'1':'0';")).equals("1");
		} catch (Exception e) {
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			e.printStackTrace();
			DMException ex = new DMException(e.getMessage());
			throw ex;
		}
	}

	/**
	 * 	Calculate script
	 */
	private boolean executeScript(int line, String content) throws DMException {
		bindingVariable(engine.getBindings(ScriptContext.GLOBAL_SCOPE));

		// Requires "@var = expression" with whitespace around '=': "@x = @y + 1" passes and
		// evaluates "x = y + 1", while "@x=1" fails because the second token is not "=".
		String[] s = content.split("[ \t]", 3);
		String var = s[0].toLowerCase();
		if (!var.startsWith("@")) {
			String msg = "The variable name must be started with @." +
					" at line " + line + "\n" + content;
			DMException ex = new DMException(msg);
			throw ex;
		}
		if (s.length < 2 || !s[1].equals("=")) {
			String msg = "Only support equal operation at line " + line + "\n" + content;
			DMException ex = new DMException(msg);
			throw ex;
		}
		
		try {
			engine.eval(pure(content));
		} catch (Exception e) {
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			e.printStackTrace();
			DMException ex = new DMException(e.getMessage());
			throw ex;
		}

		return true;
	}

	private String pure(String content) {
		return content.replaceAll("@", "");
	}

	/**
	 *  Execute SQL
	 */
	private void executeSQL(String content) throws DMException {
		// A missing connection throws at once; errorcode and sqlstate are then reset so the main
		// loop sees only this statement's outcome.
		if (dbcon == null) {
			DMException ex = new DMException("DBConnection is null");
			throw ex;
		}
		errorcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
		sqlstate = "";

		// Newlines and tabs become spaces so " into " is found across lines. SELECT without INTO
		// and SHOW take the query path; anything else, including "SELECT a INTO t FROM s", goes
		// through executeSQLUpdate.
		String lowerContent = content.toLowerCase().trim().replaceAll("[\r\n\t]", " ");
		if ((lowerContent.startsWith("select") && !lowerContent.contains(" into ")
				|| lowerContent.startsWith("show"))) {
			try {
				executeSQLQuery(content);
			} catch (DMException e) {
				// Failures are absorbed here and signalled through errorcode, which the main loop
				// checks.
				markUnreportedError(e);
			}
		}
		else {
			updatecnt = 0;
			try {
				executeSQLUpdate(content);
			} catch (DMException e) {
				markUnreportedError(e);
			}
		}
	}

	/**
	 * A failure that did not set the error code itself is logged and sets it now.
	 */
	private void markUnreportedError(DMException e) {
		// Paths that already logged a SQL failure set errorcode first, so only failures such as a
		// statement that could not be prepared are logged and flagged here.
		if (this.errorcode == ERROR_CODE_SUCCESS) {
			log.append(">>>ERROR - " + e.getMessage() + "\n");
			this.errorcode = ERROR_CODE_ERROR;
			this.exitcode = ERROR_CODE_ERROR;
		}
	}
	
	protected int putIntoQueue(Object record) throws DMReaderException {
		
		// A -1 result is an error only when the queue's right end is closed; otherwise it is
		// returned to the caller.
		int r = this.dataQueue.add(record);
		
		if (r == -1 && this.dataQueue.isRightEndClosed()) {
			
			String s = Messages.getString("DMReader.11");//$NON-NLS-1$
			DMReaderException e = new DMReaderException(s);
			throw e;
			
		}
		return r;
		
	}

	/**
	 * 	Execute the SQL Query and put the rows into the data queue
	 * 	@param:
	 * 	content
	 */
	private void executeOutputQuery(String content) throws DMException {
		
		// Problems found before running are reported through errorcode without an exception, which
		// makes the main loop stop.
		if (this.dataQueue == null) {
			this.log.append(">>> ERROR - Output data queue is null.\n");
			this.errorcode = ERROR_CODE_ERROR;
			return;
		}
		
		if (this.dataQueue.isRightEndClosed()) {
			this.log.append(">>> ERROR - Output data queue's right end is closed.\n");
			this.errorcode = ERROR_CODE_ERROR;
			return;
		}
		
		long timeBegin = 0;
		long timeEnd = 0;
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsMeta = null;
		int retrieveCols = 0;
		
		try {
			content = this.replaceSQL(content);
			pstmt = dbcon.prepareStatement(content, 
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			
			try {
				// A driver that rejects a fetch size keeps its default; the exception is ignored.
				pstmt.setFetchSize(this.settingFetchSize);
			} catch (SQLException e) {// not support this method
			}
		} catch (SQLException e) {
			log.append(">>> ERROR - " + e.getMessage() + "\n")
				.append("SQL = " + content + "\n");
			this.errorcode = ERROR_CODE_ERROR;
			return;
		}

		timeBegin = System.currentTimeMillis();
		try {
			
			this.appendLog("begin executeOutputQuery [" + content + "]");
			rs = pstmt.executeQuery();
			
			this.appendLog("completed executeOutputQuery [" + content + "]");
			rsMeta = rs.getMetaData();
			retrieveCols = rsMeta.getColumnCount();
			this.recordcnt = 0;

			// Each row becomes a DMRecord of column strings in column order; SQL NULL stays null
			// here, whereas executeSQLQuery stores "". The host reader sees the running count
			// after each row.
			while (rs.next()) {
				this.recordcnt++;
				
				if (this.hostReader != null) {			
					this.hostReader.setRecordCount(this.recordcnt);
				}
				
				IDMRecord dmrecord = new DMRecord();
				
				String obj = null;
				
				for (int i = 1; i <= retrieveCols; i++) {
				
					obj = rs.getString(i);
					
					dmrecord.addData(obj);
					
				}
					
				// A closed queue end makes putIntoQueue throw and leave the loop; the finally
				// block still counts the rows read and commits.
				this.putIntoQueue(dmrecord);
				
			}

			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				this.log.append(">>>Elapsed time: ")
						.append(elapsedTime).append(", Record Count="
								+ this.recordcnt + "\n");
			this.errorcode = ERROR_CODE_SUCCESS;
			if (this.exitcode <= 0)
				this.exitcode = ERROR_CODE_SUCCESS;
		} catch (SQLException e) {
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				log.append(">>>Elapsed time: ").append(elapsedTime)
					.append("\n");
			this.sqlstate = e.getSQLState();
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.exitcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.sqlerrorcode = e.getErrorCode();
			String msg = ">>>" + e.getMessage() +
					", SQL State=" + e.getSQLState() +
					", Error Code=" + e.getErrorCode();
			log.append(msg).append("\n");
			SQLException nextex = e.getNextException();
			while (nextex != null) {
				String nextmsg = ">>>" + nextex.getMessage() +
						", SQL State=" + nextex.getSQLState() +
						", Error Code=" + nextex.getErrorCode();
				log.append(nextmsg).append("\n");
				nextex = nextex.getNextException();
			}
			this.errorcode = ERROR_CODE_ERROR;
			return;
		} finally {
			// Added even when the query fails, counting the rows already queued.
			DMContext.addRecordRead(this.recordcnt);
			
			try {
				// With exeCommit on and autocommit off, the work of this query is committed before
				// closing, after a failure too.
				if (this.exeCommit && !dbcon.getAutoCommit())
					dbcon.commit();				
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 	Execute the SQL Query
	 * 	@param:
	 * 	content
	 */
	private void executeSQLQuery(String content) throws DMException {
		long timeBegin = 0;
		long timeEnd = 0;
		List<Integer> columnWidth = new ArrayList<Integer>();

		// When substitution changed the text, the SQL actually run is echoed.
		String sql = this.replaceSQL(content);

		if (!sql.equals(content)) {
			this.log.append(">>>" + sql).append("\n");
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsMeta = null;
		int retrieveCols = 0;
		try {
			pstmt = dbcon.prepareStatement(sql, 
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			try {
				pstmt.setFetchSize(this.settingFetchSize);
			} catch (SQLException e) {// not support this method
			}
		} catch (SQLException e) {
			DMException ex = new DMException(e);
			throw ex;
		}

		this.records.clear();
		timeBegin = System.currentTimeMillis();
		boolean bTooBig = false;
		boolean bOutputAlready = false;
		try {
			this.appendLog("begin executeSQLQuery [" + sql + "]");
			rs = pstmt.executeQuery();
			this.appendLog("completed executeSQLQuery [" + sql + "]");
			rsMeta = rs.getMetaData();
			retrieveCols = rsMeta.getColumnCount();
			
			// Each column width is the larger of the name's byte length and the display size. A
			// display size over 1024 marks the result as too big: the width starts at the name
			// length and grows to fit the buffered rows. Example: "ID" with size 10 gets 10;
			// "NOTE" with size 4000 starts at 4.
			for (int i = 1; i <= retrieveCols; i++) {
				String name = rsMeta.getColumnName(i);
				int len1 = name.getBytes().length;
				int len2 = rsMeta.getColumnDisplaySize(i);
				if (len2 > 1024) {
					bTooBig = true;
					len2 = len1;
				}
				if (len1 >= len2)
					columnWidth.add(new Integer(len1));
				else
					columnWidth.add(new Integer(len2));
			}
			
			if (this.settingEcho >= 3) {
				this.log.append(">>>Query output:\n");
				for (int i = 1; i <= retrieveCols; i++) {
					String name = rsMeta.getColumnName(i);
					this.log.append(name);
					this.log.append(i == retrieveCols ? "\n" : "\t");
				}
			}

			this.recordcnt = 0;
			
			while (rs.next()) {
				this.recordcnt++;
				List<String> rec = new ArrayList<String>();
				String obj = null;
				for (int i = 1; i <= retrieveCols; i++) {
					obj = rs.getString(i);
					// SQL NULL becomes "" so trimming and padding always get a string.
					if (rs.wasNull())
						obj = "";
					if (this.settingTrim == 1)
						obj = obj.trim();
					
					rec.add(obj);
					// The level 3 echo covers rows numbered below bufsize.
					if (this.settingEcho >= 3 && this.recordcnt < this.settingBufSize) {
						this.log.append(obj);
						this.log.append(i == retrieveCols ? "\n" : "\t");
					}
				}
				
				// Rows past bufsize are not kept; they go straight to an open output file, padded
				// to the widths fixed by then.
				if (this.recordcnt > this.settingBufSize) {
					if (outfile != null && !outfile.isClosed()) {
						StringBuffer sbuf = new StringBuffer();
						for (int i = 0; i < rec.size(); i++) {
							if (i > 0 && this.settingDelimiter == 1)
								sbuf.append(this.delimiterValue);
							if (this.settingTrim == 1)
								sbuf.append(rec.get(i).trim());
							else {
								String data = rec.get(i);
								int width = columnWidth.get(i);
								sbuf.append(getStringWithPadding(data, width));
							}
						}
						if (this.bOSWindows) {
							sbuf.append("\r\n");
						} else {
							sbuf.append("\n");
						}
						outfile.write(sbuf.toString());
					}
				}
				else {
					// widen the columns to fit the buffered record data
					if (bTooBig) {
						for (int i = 0; i < rec.size(); i++) {
							int width = rec.get(i).getBytes().length;
							if (width > columnWidth.get(i))
								columnWidth.set(i, new Integer(width));
						}
					}
				}
				
				// records holds the first bufsize rows, for record() and the deferred file output.
				if (this.recordcnt <= this.settingBufSize)
					this.records.add(rec);

				// once bufsize records are buffered, write them to the output file
				if (this.recordcnt == this.settingBufSize) {
					// At exactly bufsize the header and all buffered rows are written before any
					// later row is streamed, keeping file order; the flag keeps the end-of-query
					// write from repeating them.
					bOutputAlready = true;
					if (outfile != null && !outfile.isClosed()) {
						// display with title
						if (this.settingTitle >= 1) {
							StringBuffer sbuf = new StringBuffer();
							for (int i = 1; i <= retrieveCols; i++) {
								if (i > 1 && this.settingDelimiter == 1)
									sbuf.append(this.delimiterValue);
								String name = rsMeta.getColumnName(i);
								if (this.settingTrim == 1)
									sbuf.append(name.trim());
								else {
									sbuf.append(getStringWithPadding(name, 
											columnWidth.get(i-1)));
								}
							}
							if (this.bOSWindows) {
								sbuf.append("\r\n");
							} else {
								sbuf.append("\n");
							}
							
							// Dashes go under the header only in padded mode with title 1, each
							// run as wide as its column.
							if (this.settingTrim == 0 && this.settingTitle == 1) {
								for (int i = 1; i <= retrieveCols; i++) {
									if (i > 1 && this.settingDelimiter == 1)
										sbuf.append(this.delimiterValue);
									sbuf.append(getPadString(columnWidth.get(i-1),"-"));
								}
								if (this.bOSWindows) {
									sbuf.append("\r\n");
								} else {
									sbuf.append("\n");
								}
							}
							outfile.write(sbuf.toString());
						}
						for (int n = 0; n < this.records.size(); n++) {
							List<String> record = this.records.get(n);
							StringBuffer sbuf = new StringBuffer();
							for (int i = 0; i < record.size(); i++) {
								if (i > 0 && this.settingDelimiter == 1)
									sbuf.append(this.delimiterValue);
								if (this.settingTrim == 1)
									sbuf.append(record.get(i).trim());
								else {
									String data = record.get(i);
									int width = columnWidth.get(i);
									sbuf.append(getStringWithPadding(data, width));
								}
							}
							if (this.bOSWindows) {
								sbuf.append("\r\n");
							} else {
								sbuf.append("\n");
							}
							outfile.write(sbuf.toString());
						}
					}
				}
				
				rec = null;
			}

			// Results with fewer rows than bufsize never reached the flush above and are written
			// here with their header.
			if (!bOutputAlready && outfile != null && !outfile.isClosed()) {
				// display with title
				if (this.settingTitle >= 1) {
					StringBuffer sbuf = new StringBuffer();
					for (int i = 1; i <= retrieveCols; i++) {
						if (i > 1 && this.settingDelimiter == 1)
							sbuf.append(this.delimiterValue);
						String name = rsMeta.getColumnName(i);
						if (this.settingTrim == 1)
							sbuf.append(name.trim());
						else {
							sbuf.append(getStringWithPadding(name, 
									columnWidth.get(i-1)));
						}
					}
					if (this.bOSWindows) {
						sbuf.append("\r\n");
					} else {
						sbuf.append("\n");
					}
					
					if (this.settingTrim == 0 && this.settingTitle == 1) {
						for (int i = 1; i <= retrieveCols; i++) {
							if (i > 1 && this.settingDelimiter == 1)
								sbuf.append(this.delimiterValue);
							sbuf.append(getPadString(columnWidth.get(i-1),"-"));
						}
						if (this.bOSWindows) {
							sbuf.append("\r\n");
						} else {
							sbuf.append("\n");
						}
					}
					outfile.write(sbuf.toString());
				}
				for (int n = 0; n < this.records.size(); n++) {
					List<String> record = this.records.get(n);
					StringBuffer sbuf = new StringBuffer();
					for (int i = 0; i < record.size(); i++) {
						if (i > 0 && this.settingDelimiter == 1)
							sbuf.append(this.delimiterValue);
						if (this.settingTrim == 1)
							sbuf.append(record.get(i).trim());
						else {
							String data = record.get(i);
							int width = columnWidth.get(i);
							sbuf.append(getStringWithPadding(data, width));
						}
					}
					if (this.bOSWindows) {
						sbuf.append("\r\n");
					} else {
						sbuf.append("\n");
					}
					outfile.write(sbuf.toString());
				}
			}

			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				this.log.append(">>>Elapsed time: ")
						.append(elapsedTime).append(", Record Count="
								+ this.recordcnt + "\n");
			this.errorcode = ERROR_CODE_SUCCESS;
			if (this.exitcode <= 0)
				this.exitcode = ERROR_CODE_SUCCESS;
		} catch (SQLException e) {
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				log.append(">>>Elapsed time: ").append(elapsedTime)
					.append("\n");
			this.sqlstate = e.getSQLState();
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.exitcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.sqlerrorcode = e.getErrorCode();
			String msg = ">>>" + e.getMessage() +
					", SQL State=" + e.getSQLState() +
					", Error Code=" + e.getErrorCode();
			log.append(msg).append("\n");
			SQLException nextex = e.getNextException();
			while (nextex != null) {
				String nextmsg = ">>>" + nextex.getMessage() +
						", SQL State=" + nextex.getSQLState() +
						", Error Code=" + nextex.getErrorCode();
				log.append(nextmsg).append("\n");
				nextex = nextex.getNextException();
			}
			// The error is logged with its whole chain of next exceptions and thrown; executeSQL's
			// handler then finds errorcode set and does not log again.
			DMException ex = new DMException(e);
			throw ex;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Pads with spaces to a width counted in bytes of settingEncoding, or of the platform default
	 * when unset or unsupported, so wide characters line up. Example: two CJK characters take 6
	 * bytes in UTF-8, so width 10 adds 4 spaces. Text at or over the width is returned unchanged.
	 */
	private String getStringWithPadding(String text, int length) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(text);
		try {
			byte[] b = null;
			if (this.settingEncoding.equals(""))
				b = text.getBytes();
			else
				b = text.getBytes(this.settingEncoding);
			if (length > b.length) {
				sbuf.append(getPadString(length-b.length));
			}
		} catch (UnsupportedEncodingException e) {
			if (length > text.getBytes().length) {
				sbuf.append(getPadString(length-text.getBytes().length));
			}
		}

		return sbuf.toString();
	}

	private String getPadString(int pad) {
		return getPadString(pad, " ");
	}

	/**
	 * A zero or negative count gives an empty string.
	 */
	private String getPadString(int pad, String padstr) {
		if (pad < 0)
			return "";
		StringBuffer sbuf = new StringBuffer(pad);
		for (int i = 0; i < pad; i++)
			sbuf.append(padstr);
		
		return sbuf.toString();
	}

	/**
	 * 	Execute the SQL Insert/Update/Delete
	 * 	@param:
	 * 	content
	 */
	private void executeSQLUpdate(String content) throws DMException {
		long timeBegin = 0;
		long timeEnd = 0;

		String sql = this.replaceSQL(content);

		if (!sql.equals(content)) {
			this.log.append(">>>" + sql).append("\n");
		}
		
		Statement stmt = null;
		try {
			// A plain Statement run with execute() takes any statement kind; getUpdateCount then
			// gives the affected rows, or -1 when the statement yields no count.
			stmt = dbcon.createStatement();
		} catch (SQLException e) {
			DMException ex = new DMException(e);
			throw ex;
		}

		this.sqlstate = "";
		
		timeBegin = System.currentTimeMillis();
		try {
			this.appendLog("begin executeSQLUpdate [" + sql + "]");
			stmt.execute(sql);
			this.appendLog("completed executeSQLUpdate [" + sql + "]");
			this.updatecnt = stmt.getUpdateCount();

			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				this.log.append(">>>Elapsed time: ")
						.append(elapsedTime).append(", Update Count="
								+ this.updatecnt).append("\n");
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
			if (this.exitcode <= 0)
				this.exitcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
		} catch (SQLException e) {
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				log.append(">>>Elapsed time: ").append(elapsedTime)
					.append("\n");
			this.sqlstate = e.getSQLState();
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.exitcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.sqlerrorcode = e.getErrorCode();
			String msg = ">>>" + e.getMessage() +
					", SQL State=" + e.getSQLState() +
					", Error Code=" + e.getErrorCode();
			log.append(msg).append("\n");
			SQLException nextex = e.getNextException();
			while (nextex != null) {
				String nextmsg = ">>>" + nextex.getMessage() +
						", SQL State=" + nextex.getSQLState() +
						", Error Code=" + nextex.getErrorCode();
				log.append(nextmsg).append("\n");
				nextex = nextex.getNextException();
			}
			DMException ex = new DMException(e);
			throw ex;
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * 	Execute stored procedure
	 * 	@param:
	 * 	content
	 */
	private void executeProcedure(String content) throws DMException {
		// "@rc = proc(1)" becomes "{ ? = call proc(1)}" with an INTEGER out parameter in position
		// 1, stored in variable rc once all results are read; other content becomes "{ call
		// content}". Both use JDBC escape syntax after @variable substitution.
		StringBuffer sbuf = new StringBuffer();
		CallableStatement csstmt = null;
		
		String retVar = null;
		try {
			if (content.startsWith("@")) {
				String token[] = content.split("=", 2);
				if (token.length != 2) {
					this.errorcode = ERROR_CODE_ERROR;
					this.exitcode = ERROR_CODE_ERROR;
					log.append(">>>.exec syntext error!\n");
					throw new DMTransformerException(".exec syntext error!");
				}
				
				// Out variable name without its '@'.
				retVar = token[0].trim().substring(1);
				content = token[1].trim();

				sbuf.append("{ ");
				sbuf.append("? = call ").append(this.replaceSQL(content));
				sbuf.append("}");
				csstmt = dbcon.prepareCall(sbuf.toString());
				csstmt.registerOutParameter(1, Types.INTEGER);
			}
			else {
				sbuf.append("{ ");
				sbuf.append("call ").append(this.replaceSQL(content));
				sbuf.append("}");
				csstmt = dbcon.prepareCall(sbuf.toString());
			}
		} catch (SQLException e) {
			this.sqlstate = e.getSQLState();
			this.errorcode = ERROR_CODE_ERROR;
			this.exitcode = ERROR_CODE_ERROR;
			log.append(">>>" + e.getMessage() + ", SQL State=" + e.getSQLState() +
					", Error Code=" + e.getErrorCode()).append("\n");
			DMTransformerException ex = new DMTransformerException(e.getMessage(), e);
			throw ex;
		}

		long timeBegin = 0;
		long timeEnd = 0;

		// records and recordcnt are reset so scripts see only this call's rows.
		records.clear();
		recordcnt = 0;
		
		timeBegin = System.currentTimeMillis();
		try {
			this.appendLog("begin executeProcedure [" + content + "]");
			csstmt.execute();
			this.appendLog("completed executeProcedure [" + content + "]");
			SQLWarningHandler csswarning = new SQLWarningHandler(csstmt);
			
			// loop until there is neither an update count nor a result set
			while (true) {
				// Each pass logs the warnings added since the previous pass.
				csswarning.logWarning();
				updatecnt = csstmt.getUpdateCount();
				ResultSet rs = csstmt.getResultSet();
				
				if (this.settingEcho >= 4)
					log.append("updatecnt=" + updatecnt + ", rs=" + 
							(rs==null?"NO":"Yes") + "\n");
				
				// JDBC result walk: an update count of -1 with no result set means the results are
				// exhausted; otherwise the current result is consumed and getMoreResults advances.
				if (updatecnt != -1 || rs != null) { 
					if (rs != null) {
						ResultSetMetaData rsMeta = rs.getMetaData();
						int retrieveCols = rsMeta.getColumnCount();
						if (retrieveCols > 0 && this.settingEcho >= 3) {
							this.log.append(">>>Procedure output:\n");
							for (int i = 1; i <= retrieveCols; i++) {
								this.log.append(rsMeta.getColumnName(i));
								this.log.append(i == retrieveCols ? "\n" : "\t");
							}
						}
						
						while (rs.next()) {
							recordcnt++;
							List<String> rec = null;
							// Only rows numbered below bufsize are kept; later rows are read and
							// dropped. SQL NULL appears as "<NULL>".
							if (recordcnt < settingBufSize)
								rec = new ArrayList<String>();
							
							for (int i = 0; i < retrieveCols; i++) {
								int n = i + 1;
								Object retobj = rs.getObject(n);
								String retStr = retobj == null ? "<NULL>" : 
									retobj.toString();
								if (this.recordcnt < this.settingBufSize) {
									rec.add(retStr);
									if (this.settingEcho >= 3) {
										this.log.append(retStr);
										this.log.append(n == retrieveCols ? "\n" : "\t");
									}
								}
							}
							
							if (this.recordcnt < this.settingBufSize) {
								records.add(rec);
								// At echo level 3 the result set's warnings are checked once per
								// kept row.
								if (this.settingEcho >= 3) {// for Warnings
									new SQLWarningHandler(rs).logWarning();
								}
							}
						}
						rs.close();
					}
				} else {
					// The return value is read only in this final branch, after every result has
					// been consumed.
					if (retVar != null) {
						int value = csstmt.getInt(1);
						bindings.var(retVar, Integer.valueOf(value));
					}
					timeEnd = System.currentTimeMillis();
					long timeElapsed = timeEnd - timeBegin;
					String elapsedTime = this.getElapsedTime(timeElapsed);
					if (this.settingEcho >= 1)
						this.log.append(">>>Elapsed time: ")
								.append(elapsedTime).append(", Update Count="
										+ this.updatecnt).append("\n");
					this.errorcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
					if (this.exitcode <= 0)
						this.exitcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
					break;
				}
				csstmt.getMoreResults();
			}
		} catch (SQLException e) {
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				log.append(">>>Elapsed time: ").append(elapsedTime)
					.append("\n");
			this.sqlstate = e.getSQLState();
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.exitcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.sqlerrorcode = e.getErrorCode();
			String msg = ">>>" + e.getMessage() +
					", SQL State=" + e.getSQLState() +
					", Error Code=" + e.getErrorCode();
			log.append(msg).append("\n");
			SQLException nextex = e.getNextException();
			while (nextex != null) {
				String nextmsg = ">>>" + nextex.getMessage() +
						", SQL State=" + nextex.getSQLState() +
						", Error Code=" + nextex.getErrorCode();
				log.append(nextmsg).append("\n");
				nextex = nextex.getNextException();
			}
			DMException ex = new DMException(e);
			throw ex;
		} finally {
			try {
				csstmt.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * 	SQL Warning Handler for Statement&ResultSet
	 */
	class SQLWarningHandler 
	{
		/**
		 * Logs a warning chain in increments: prev is the last warning already logged, so a later
		 * call starts after it and logs only warnings appended since. The first call takes the
		 * chain head from the statement or result set; below echo level 3 nothing happens.
		 */
		SQLWarning prev;
		SQLWarning warning;
		Statement stmt;
		ResultSet rs;
		
		SQLWarningHandler(Statement stmt) {
			this.stmt = stmt;
		}
		
		SQLWarningHandler(ResultSet rs) {
			this.rs = rs;
		}

		void logWarning() {
			if (settingEcho < 3)
				return ;
			if (prev != null)
				warning = prev.getNextWarning();
			else if (stmt != null)
				try {
					warning = stmt.getWarnings();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			else if (rs != null)
				try {
					warning = rs.getWarnings();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			
			while( (warning != prev) && (warning != null) ) {
				log.append(warning.getMessage() + "\n");
				prev = warning;
				warning = warning.getNextWarning();
			}
			
			// Resetting to prev keeps the next call's starting point at the last logged warning.
			warning = prev;
		}
	}

	/**
	 * 	Execute Commit
	 */
	private void executeCommit() throws DMException {
		long timeBegin = 0;
		long timeEnd = 0;

		timeBegin = System.currentTimeMillis();
		try {
			// A failed commit is logged with its chained exceptions and thrown; the main loop then
			// stops or goes on according to onerror.
			dbcon.commit();
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				this.log.append(">>>Commit Succeed. Elapsed time: ")
						.append(elapsedTime).append("\n");
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
			if (this.exitcode <= 0)
				this.exitcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
		} catch (SQLException e) {
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				this.log.append(">>>Commit Failed. Elapsed time: ")
						.append(elapsedTime).append("\n");
			this.sqlstate = e.getSQLState();
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.exitcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.sqlerrorcode = e.getErrorCode();
			String msg = ">>>" + e.getMessage() +
					", SQL State=" + e.getSQLState() +
					", Error Code=" + e.getErrorCode();
			log.append(msg).append("\n");
			SQLException nextex = e.getNextException();
			while (nextex != null) {
				String nextmsg = ">>>" + nextex.getMessage() +
						", SQL State=" + nextex.getSQLState() +
						", Error Code=" + nextex.getErrorCode();
				log.append(nextmsg).append("\n");
				nextex = nextex.getNextException();
			}
			DMException ex = new DMException(e);
			throw ex;
		}
	}

	/**
	 * 	Execute Rollback
	 */
	private void executeRollback() throws DMException {
		long timeBegin = 0;
		long timeEnd = 0;

		timeBegin = System.currentTimeMillis();
		try {
			dbcon.rollback();
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				this.log.append(">>>Rollback Succeed. Elapsed time: ")
						.append(elapsedTime).append("\n");
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
			if (this.exitcode <= 0)
				this.exitcode = DMSQLScriptExecutor.ERROR_CODE_SUCCESS;
		} catch (SQLException e) {
			timeEnd = System.currentTimeMillis();
			long timeElapsed = timeEnd - timeBegin;
			String elapsedTime = this.getElapsedTime(timeElapsed);
			if (this.settingEcho >= 1)
				this.log.append(">>>Rollback Failed. Elapsed time: ")
						.append(elapsedTime).append("\n");
			this.sqlstate = e.getSQLState();
			this.errorcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.exitcode = DMSQLScriptExecutor.ERROR_CODE_ERROR;
			this.sqlerrorcode = e.getErrorCode();
			String msg = ">>>" + e.getMessage() +
					", SQL State=" + e.getSQLState() +
					", Error Code=" + e.getErrorCode();
			log.append(msg).append("\n");
			SQLException nextex = e.getNextException();
			while (nextex != null) {
				String nextmsg = ">>>" + nextex.getMessage() +
						", SQL State=" + nextex.getSQLState() +
						", Error Code=" + nextex.getErrorCode();
				log.append(nextmsg).append("\n");
				nextex = nextex.getNextException();
			}
			DMException ex = new DMException(e);
			throw ex;
		}
	}

	/**
	 * 	Execute os command
	 * 	@param:
	 * 	content
	 */
	private void executeOSCmd(int line, String content) throws DMException {
		long timeBegin = 0;
		long timeEnd = 0;

		try {
			// @name and @{expression} are replaced with their script values before the command
			// line is parsed.
			content = replaceVar(content);
		} catch (Exception e) {
			throw new DMException(e.getMessage());
		}
		DMSQLOSCommand command = new DMSQLOSCommand(content);
		
		timeBegin = System.currentTimeMillis();
		// The command's exit code is only logged and leaves errorcode and exitcode unchanged; its
		// output appears at echo level 3.
		int exit = command.exec();
		timeEnd = System.currentTimeMillis();
		long timeElapsed = timeEnd - timeBegin;
		String elapsedTime = this.getElapsedTime(timeElapsed);

		if (this.settingEcho >= 1)
			this.log.append(">>>Execute os command exit code=").append(exit)
					.append(". Elapsed time: ")
					.append(elapsedTime).append("\n");
		if (this.settingEcho >= 3)
			this.log.append(command.getOutputLog()).append("\n");
	}

	/**
	 * 	open output file
	 * 	@param:
	 * 	line, content
	 */
	private void executeOutfile(int line, String content) throws DMException {
		// One output file object is kept and reused by later .outfile commands.
		if (outfile == null)
			outfile = new DMSQLOutFile();

		try {
			content = replaceVar(content);
		} catch (Exception e) {
			throw new DMException(e.getMessage());
		}

		// Tokens are file name, charset (default "utf8") and append or overwrite (default
		// overwrite); quotes allow spaces, e.g. "out file.txt" gbk append.
		List<String> cmds = getCmdList(content);
		String filename = cmds.get(0);
		
		String charset = "utf8";
		boolean append = false;
		
		if (cmds.size() >= 2) {
			charset = cmds.get(1);
		}
		if (cmds.size() >= 3) {
			String s = cmds.get(2).toLowerCase();
			if (s.equals("append"))
				append = true;
			else if (s.equals("overwrite"))
				append = false;
		}
		
		boolean bret = outfile.open(filename, charset, append);
		if (this.settingEcho >= 2) {
			if (bret)
				log.append(">>>Open output file succeed.\n");
			else
				log.append(">>>Open output file failed.\n");
		}
		
		if (!bret) {
			// A failed open ends the command with an exception, which the main loop wraps and
			// throws.
			throw new DMException("Open output file " + filename + " failed.");
		}
	}

	/**
	 * 	close output file
	 */
	private void executeClosefile(int line) {
		
		if (outfile != null && !outfile.isClosed())
			outfile.close();
	}

	/**
	 * 	Replace @variables in the sql with their script values
	 * 	@param:
	 * 	sql
	 * 	@return:
	 * 	replace result
	 */
	private String replaceSQL(String sql) {

		// For each '@' the name runs up to a space, tab, quote, comma, CR, LF, ';' or '%' and is
		// evaluated in the script engine. A non-null result replaces "@name"; otherwise, or when
		// evaluation fails, the '@' is copied and scanning goes on, leaving the text as written.
		// Example: "where id=@id and x='a'" with id 7 gives "where id=7 and x='a'". Other
		// characters such as ')' do not end the name, so in "(@id)" the name read is "id)".
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == '@') {
				StringBuffer varbuf = new StringBuffer();
				for (int j = i+1; j < sql.length(); j++) {
					char ch1 = sql.charAt(j);
					if ( ch1==' ' || ch1=='\t' || ch1=='\'' || ch1=='"' ||
							ch1==',' || ch1=='\r' || ch1=='\n' || ch1==';' ||
							ch1 == '%') {
						break;
					}
					varbuf.append(ch1);
				}
				String varname = varbuf.toString();
				Object varvalue = null;
				try {
					varvalue = engine.eval(varname);
				}  catch (ScriptException e) {
				}
				// 或许只是@开头的正常字符串，而非变量示意
				if (varvalue != null) {
					sbuf.append(String.valueOf(varvalue));
					// Skips the name's characters, which the value now stands for.
					i += varname.length();
				}
				else {
					sbuf.append(ch);
				}
			}
			else
					sbuf.append(ch);
		}
		
		return sbuf.toString();
	}
	
	/**
	 * 	divide the string into string list with check of quotes and blanks
	 * @param:
	 * 	str
	 * @return:
	 * 	cmd list
	 */
	private List<String> getCmdList(String str) {
		// Same splitting rules as the command parser in DMSQLOSCommand: spaces separate tokens,
		// quotes group them, and a closed quote yields a token even when empty. Inside quotes \',
		// \" and \\ are unescaped; outside only \' and \\.
		List<String> cmdArgs = new ArrayList<String>();
		StringBuffer sbuf = new StringBuffer();
		boolean bFlag = false;
		char quotechar = ' ';
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (bFlag) {
				if (ch == quotechar) {
					cmdArgs.add(sbuf.toString());
					sbuf = null;
					sbuf = new StringBuffer();
					bFlag = false;
				}
				else {
					if (ch == ('\\') && i < str.length()-1) {
						char ch1 = str.charAt(i+1);
						if (ch1 == '\'' || ch1 == '"' || ch1 == '\\') {
							i++;
							if (ch1 == '\'' || ch1 == '"')
								ch = ch1;
							else if (ch1 == '\\')
								ch = '\\';
						}
					}
					sbuf.append(ch);
				}
			}
			else {
				if (ch == ' ' && sbuf.length() > 0) {
					cmdArgs.add(sbuf.toString());
					sbuf = null;
					sbuf = new StringBuffer();
				}
				else if (ch == ' ' && sbuf.length() == 0) {
					continue;
				}
				else if (ch == '"') {
					bFlag = true;
					quotechar = ch;
				}
				else if (ch == '\'') {
					bFlag = true;
					quotechar = ch;
				}
				else {
					if (ch == ('\\') && i < str.length()-1) {
						char ch1 = str.charAt(i + 1);
						if (ch1 == '\'' || ch1 == '\\') {
							i++;
							if (ch1 == '\'' || ch1 == '"')
								ch = ch1;
							else if (ch1 == '\\')
								ch = '\\';
						}
					}
					sbuf.append(ch);
				}
			}
		}
		if (!sbuf.toString().trim().equals(""))
			cmdArgs.add(sbuf.toString());
		
		return cmdArgs;
	}

	/**
	 * 	replace the variables (@var or @{var}) of the given string
	 * @param:
	 * 	content
	 * @return:
	 * 	replace result
	 */
	private String replaceVar(String content) throws Exception {
		// Two forms: @name takes Java identifier characters and ends at the first other character,
		// which is copied after the value; @{expression} evaluates everything up to '}', dropping
		// any '{'. Example: "cp @src @{dir + '/x'}" with src "a" and dir "b" gives "cp a b/x".
		// Text without '@' is returned as is.
		if (content.indexOf("@") == -1)
			return content;
		
		StringBuffer retSb = new StringBuffer();
		StringBuffer tempSb = new StringBuffer();
		boolean findVar = false;
		boolean findBraces = false;
		
		for (int i=0; i<content.length(); i++) {
			char c = content.charAt(i);
			if (c == '@') {
				tempSb.delete(0, tempSb.length());
				// Only checks that some '}' follows; the expression then ends at the first one.
				if (content.charAt(i+1) == '{') {// @{var}
					if (content.indexOf('}', i+1) == -1) {
						throw new Exception("Variable format illegal. @var " +
								"or @{var}.");
					}
					findBraces = true;
				}
				findVar = true;
			} else {
				if (findVar) {
					if (findBraces) {
						if (c == '{') {

						} else if (c == '}') {
							retSb.append(engine.eval(tempSb.toString() + ";")
									.toString());
							findVar = false;
							findBraces = false;
						} else {
							tempSb.append(c);
						}
					} else {
						if (Character.isJavaIdentifierPart(c)) {
							tempSb.append(c);
						} else {
							retSb.append(engine.eval(tempSb.toString() + ";")
									.toString());
							retSb.append(c);
							findVar = false;
						}
					}
				} else {
					retSb.append(c);
				}
			}
		}
		// a variable at the very end of the string
		if (findVar && !findBraces && tempSb.length() > 0) {
			retSb.append(engine.eval(tempSb.toString() + ";")
					.toString());
		}
		
		return retSb.toString();
	}
	
	/**
	 * The provider class name comes from the host reader's "metadata.provider" property. It is
	 * loaded through the host reader's class loader first, then Class.forName; a first miss logs a
	 * warning and sets warning codes, which remain if the second lookup succeeds. The class needs
	 * a public (Connection, DMProperty) constructor, and the connection it returns afterwards
	 * replaces the one later commands use.
	 */
	private void executeMetadata(int line, String content) throws DMException {

		String provider = null;

		if (hostReader != null) {

			provider = this.hostReader.getProperty().getProperty("metadata.provider");
			if (provider == null) {
				throw new DMException("Metadata provider is null");
			}

			Class cls = null;
			try {
				cls = hostReader.getClass().getClassLoader().loadClass(provider);
			} catch (ClassNotFoundException e) {
				errorcode = ERROR_CODE_WARNING;
				exitcode = ERROR_CODE_WARNING;
				log.append(">>>warning: metadata provider class [");
				log.append(provider);
				log.append("]is not found\n");
			}

			try {
				if (cls == null)
					cls = Class.forName(provider);
			} catch (ClassNotFoundException e) {
				errorcode = ERROR_CODE_ERROR;
				exitcode = ERROR_CODE_ERROR;
				String msg = String.format("cannot find metadata provider class [%s]", provider);
				log.append(">>>error: ");
				log.append(msg);
				log.append("\n");
				throw new DMException(msg, e);
			}

			try {
				Constructor constructor = cls.getConstructor(Connection.class, DMProperty.class);
				DMSQLMetaData metadata = (DMSQLMetaData) constructor.newInstance(dbcon,
						this.hostReader.getProperty());
				metadata.execute(content);
				this.dbcon = metadata.getConnection();
			} catch (Exception e) {
				log.append(">>>error: ");
				log.append(e.getMessage());
				log.append("\n");
				this.errorcode = ERROR_CODE_ERROR;
				this.exitcode = ERROR_CODE_ERROR;
				throw new DMException(e);
			}

		} else {
			throw new DMException("Excutor is null");
		}

	}
	
	private void appendLog(String message) {
		java.util.Date dt = new java.util.Date(System.currentTimeMillis());
		// A null message is stored as "null" after the timestamp.
		this.logs.add("["+this.logDateFormat.format(dt)+"] "+(message == null ? message : message.trim()));
	}
	
	/**
	 * Returns only entries added since the previous call: fetchSize holds how many were handed out
	 * and moves to the snapshot size. Example: with 5 entries the first call returns entries 0 to
	 * 4; after 3 more the next returns 5 to 7. Any failure gives an empty list.
	 */
	public List<String> fetchLog() {

		List<String> fetch;
		try {
			List<String> snapshot = new ArrayList<String>(this.logs);
			fetch = snapshot.subList(this.fetchSize.getAndSet(snapshot.size()), snapshot.size());
		} catch (Exception e) {
			fetch = Collections.emptyList();
		}

		return fetch;

	}
}
