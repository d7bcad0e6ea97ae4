package com.lanmeren.dm.executor2;

import com.lanmeren.dm.core.DMException;

/**
 * 
 * Handler of a script command.<br/>
 *
 */
public interface IDMSQLCmdHandler {
	
	/**
	 * Get handler name.<br>
	 * 
	 * @return handler's name
	 */
	public String getName();
	
	/**
	 * Read content from parser.<br>
	 * 
	 * @param parser - script parser
	 * @return command content
	 */
	public String readContent(DMSQLScriptParser parser);
	
	/**
	 * Execute handler's action.<br>
	 * 
	 * @param rowno - row number
	 * @param content - command content
	 * @param executor - script executor
	 * @throws DMException
	 */
	public void execute(int rowno, String content, DMSQLScriptExecutor executor) throws DMException; 
	
	/**
	 * Check whether enter current scope.<br>
	 * 
	 * @return true for enter current scope, false otherwise
	 */
	public boolean isEnterScope();
	
	/**
	 * Check whether leave current scope.<br>
	 * 
	 * @return true for leave current scope, false otherwise
	 */
	public boolean isLeaveScope();
	
}
