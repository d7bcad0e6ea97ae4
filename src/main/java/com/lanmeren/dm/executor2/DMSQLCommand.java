/*
 * Holds one parsed script command: its text, the handler that runs it, and the first and last
 * source lines it spans. The static handlers array is the one shared set of handler instances, and
 * the executor scans their names to decide whether SQL_STATEMENT is a command script.
 */
package com.lanmeren.dm.executor2;

import com.lanmeren.dm.executor.handler.DMSQLCmdCloseFile;
import com.lanmeren.dm.executor.handler.DMSQLCmdCommit;
import com.lanmeren.dm.executor.handler.DMSQLCmdElse;
import com.lanmeren.dm.executor.handler.DMSQLCmdElseIf;
import com.lanmeren.dm.executor.handler.DMSQLCmdEnd;
import com.lanmeren.dm.executor.handler.DMSQLCmdEndIf;
import com.lanmeren.dm.executor.handler.DMSQLCmdExec;
import com.lanmeren.dm.executor.handler.DMSQLCmdExport;
import com.lanmeren.dm.executor.handler.DMSQLCmdFor;
import com.lanmeren.dm.executor.handler.DMSQLCmdGoto;
import com.lanmeren.dm.executor.handler.DMSQLCmdIf;
import com.lanmeren.dm.executor.handler.DMSQLCmdJCS;
import com.lanmeren.dm.executor.handler.DMSQLCmdLabel;
import com.lanmeren.dm.executor.handler.DMSQLCmdOS;
import com.lanmeren.dm.executor.handler.DMSQLCmdOpenCursor;
import com.lanmeren.dm.executor.handler.DMSQLCmdOpenFile;
import com.lanmeren.dm.executor.handler.DMSQLCmdOutFile;
import com.lanmeren.dm.executor.handler.DMSQLCmdOutput;
import com.lanmeren.dm.executor.handler.DMSQLCmdPrint;
import com.lanmeren.dm.executor.handler.DMSQLCmdProfile;
import com.lanmeren.dm.executor.handler.DMSQLCmdQuit;
import com.lanmeren.dm.executor.handler.DMSQLCmdRollback;
import com.lanmeren.dm.executor.handler.DMSQLCmdScript;
import com.lanmeren.dm.executor.handler.DMSQLCmdSet;
import com.lanmeren.dm.executor.handler.DMSQLCmdSql;
import com.lanmeren.dm.executor.handler.DMSQLCmdVar;

public class DMSQLCommand {

	private int line = 0;
	private int endline = 0;
	private String content = "";

	private IDMSQLCmdHandler handler = null;

	public DMSQLCommand(String content, IDMSQLCmdHandler handler,
			int line, int endline) {
		this.content = content;
		this.handler = handler;
		this.line = line;
		this.endline = endline;
	}

	public int getEndLine() {
		return endline;
	}

	public int getLine() {
		return line;
	}

	public String getContent() {
		return content;
	}

	public IDMSQLCmdHandler getHandler() {
		return handler;
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("LINE ").append(line).append(":");
		if (handler != null) {
			sbuf.append(handler.getName().substring(1).toUpperCase());
		}
		sbuf.append("-").append(content);
		return sbuf.toString();
	}

	/**
	 * One instance of each command handler, created once and shared by every command and executor
	 * in the JVM, so a handler cannot keep per-run state in its own fields without it carrying
	 * over between runs.
	 */
	public static final DMSQLCmdHandler[] handlers = {
			new DMSQLCmdCloseFile(),
			new DMSQLCmdCommit(),
			new DMSQLCmdElse(),
			new DMSQLCmdElseIf(),
			new DMSQLCmdEnd(),
			new DMSQLCmdEndIf(),
			new DMSQLCmdExec(),
			new DMSQLCmdExport(),
			
			new DMSQLCmdFor(),
			new DMSQLCmdGoto(),
			new DMSQLCmdIf(),
			new DMSQLCmdJCS(),
			new DMSQLCmdLabel(),
			new DMSQLCmdOpenCursor(),
			new DMSQLCmdOpenFile(),
			new DMSQLCmdOS(),
			
			new DMSQLCmdOutFile(),
			new DMSQLCmdOutput(),
			new DMSQLCmdProfile(),
			new DMSQLCmdPrint(),
			new DMSQLCmdQuit(),
			new DMSQLCmdRollback(),
			new DMSQLCmdScript(),
			new DMSQLCmdSet(),
			new DMSQLCmdSql(),
			new DMSQLCmdVar() };

}
