/*
 * Handles .quit, which stops script processing and, when text follows the command, first sets the
 * executor's exit code from that text after variable substitution.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdQuit extends DMSQLCmdHandler implements IDMSQLCmdHandler {

  @Override
  public String getName(){
    return ".quit";
  }

  @Override
  public String readContent(DMSQLScriptParser parser){
    String content = parser.getRestContent();
    return content;
  }

  @Override
  public void execute(int line, String content, DMSQLScriptExecutor context)
      throws DMException {
    if (!content.isEmpty()){
      String res = null;
      try {
        res = context.replaceSQL(content);
        // Parsing as a double accepts decimal text and truncates toward zero, so "3.7" gives exit
        // code 3.
        int retcode = java.lang.Double.valueOf(res).intValue();
        context.exitcode = retcode;
      }catch(NumberFormatException e){
        throw new DMException("Unable to quit with none integer value " + res + ".", e);
      }
    }
    // The statement pointer is not advanced; breakProcessing ends the run instead, also when the
    // argument is empty.
    context.breakProcessing();
  }

  @Override
  public boolean isEnterScope(){
    return false;
  }

  @Override
  public boolean isLeaveScope(){
    return false;
  }

}
