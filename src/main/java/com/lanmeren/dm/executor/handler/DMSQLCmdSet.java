/*
 * Handles .set, which parses an option and a value from the rest of the line and writes the
 * matching setting onto the shared executor, where other handlers read fields such as settingEcho
 * and settingOnError. Invalid values for onerror, echo and autocommit log a warning and raise the
 * exit code to at least 2, and a connection failure while changing autocommit raises it to at
 * least 4. The exit code is only ever raised here, never lowered.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;
import com.lanmeren.util.StringUtil;

import java.sql.SQLException;

public class DMSQLCmdSet extends DMSQLCmdHandler implements IDMSQLCmdHandler {

  @Override
  public String getName(){
    return ".set";
  }

  @Override
  public String readContent(DMSQLScriptParser parser){
    String content = parser.getRestContent();
    return content;
  }

  @Override
  public void execute(int line, String content, DMSQLScriptExecutor context)
      throws DMException {

    // Space, '=' or tab each separate the option from its value, so "echo=2" and "echo 2" both
    // give option "echo" and value "2"; both parts are lowercased, which also affects encoding and
    // delimiter values.
    String s[] = content.split("[ =\t]");
    String option = s[0].toLowerCase();
    String value = s.length > 1 ? s[1].toLowerCase() : "";

    if (option.equals("onerror")){
      if (value.equals("stop")){
        context.settingOnError = 0;
        // Switching to stop clears any error code left by earlier statements.
        context.errorcode = 0;
        if (context.settingEcho >= 1){
          context.log(">>>Set onerror to stop.\n");
        }
      }else if(value.equals("continue")){
        context.settingOnError = 1;
        if (context.settingEcho >= 1){
          context.log(">>>Set onerror to continue.\n");
        }
      }else{
        context.log(">>>WARNING - Use .set onerror [stop|continue]\n");
        if (context.exitcode < 2) {
          context.exitcode = 2;
        }
      }
    }else if (option.equals("echo")){
      if(value.equals("0")){
        context.settingEcho = 0;
      }else if (value.equals("1")){
        context.settingEcho = 1;
      }else if (value.equals("2")){
        context.settingEcho = 2;
      }else if (value.equals("3")){
        context.settingEcho = 3;
      }else{
        context.log(">>>WARNING - Use .set echo [0|1|2|3]\n");
        if (context.exitcode < 2){
          context.exitcode = 2;
        }
      }
      // This runs after the branch, so an invalid value still reports the unchanged level, and
      // setting level 0 prints nothing.
      if (context.settingEcho >= 1){
        context.log(">>>Set echo level to " + context.settingEcho + ".\n");
      }
    }else if (option.equals("autocommit")){
      if (value.equals("off")){
        context.settingAutoCommit = 0;
      }else if (value.equals("on")){
        context.settingAutoCommit = 1;
      }else{
        context.log(">>>WARNING - Use .set autocommit [on|off]\n");
        if (context.exitcode < 2){
          context.exitcode = 2;
        }
        return;
      }
      if (context.settingEcho >= 1){
        context.log(">>>Set autocommit mode to " + value + ".\n");
      }
      try{
        // The setting field is already updated before this call, so it keeps the new value even if
        // the connection rejects it.
        if (context.settingAutoCommit == 0){
          context.dbcon.setAutoCommit(false);
        }else{
          context.dbcon.setAutoCommit(true);
        }
      }catch(SQLException e){
        context.log(">>>ERROR - " + e.getMessage()).append("\n");
        if (context.exitcode < 4){
          context.exitcode = 4;
        }
      }
    }else if (option.equals("bufsize")){
      int bufsize = 1024;
      try{
        // On a non-numeric value the current settingBufSize is kept and the exit code is not
        // changed.
        bufsize = Integer.parseInt(value);
        context.settingBufSize = bufsize;
        if (context.settingEcho >= 1){
          context.log(">>>Set bufsize to " + bufsize + "\n");
        }
      }catch (NumberFormatException e){
        context.log(">>>WARNING - Use .set bufsize [size]\n");
      }
    }else if (option.equals("title")){
      if(value == null || value.equals("") || value.equals("0")){
        context.settingTitle = 0;
      }else if (value.equals("1")){
        context.settingTitle = 1;
      }
    }else if (option.equals("delimiter")){
      if(value == null || value.equals("")){
        context.settingDelimiter = 0;
        context.delimiterValue = "";
      }else {
        context.settingDelimiter = 1;
        // The value is already lowercased, so this matches "tab" in any case; any other value goes
        // through StringUtil.getDelimiterString.
        if (value.equalsIgnoreCase("TAB")) {
          context.delimiterValue = "\t";
        } else {
          context.delimiterValue = StringUtil.getDelimiterString(value);
        }
      }
    }else if (option.equals("trim")){
      if(value == null || value.equals("") || value.equals("0")){
        context.settingTrim = 0;
      }else if (value.equals("1")){
        context.settingTrim = 1;
      }
    }else if (option.equals("encoding")){
      if(value == null || value.equals("")){
        context.settingEncoding = "";
      }else {
        context.settingEncoding = value;
        if (context.settingEcho >= 1) {
          context.log(">>>Set encoding to " + value + "\n");
        }
      }
    }else if ("fetchsize".equals(option)){
      int fetchsize = 1024;
      try{
        fetchsize = Integer.parseInt(value);
        context.settingFetchSize = fetchsize;
        if (context.settingEcho >= 1){
          context.log(">>>Set fetchsize to " + fetchsize + "\n");
        }
      }catch (NumberFormatException e){
        context.log(">>>WARNING - Use .set fetchsize [size]\n");
      }
    }else{
      // An unknown option is only logged; the exit code is untouched and execution continues with
      // the next statement.
      context.log(">>>ERROR - unknown setting option '" + option + "' at line " + line + "\n");
    }

    context.p++;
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
