/*
 * Handles .rollback, which takes no argument and rolls back the executor's database connection.
 * execute delegates to executeRollback; when onerror is continue it swallows the failure so the
 * script moves on, and when onerror is stop the failure propagates and the statement pointer is
 * not advanced. The outcome is recorded in the executor's error and exit codes.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.sql.SQLException;

public class DMSQLCmdRollback extends DMSQLCmdHandler implements IDMSQLCmdHandler {

  @Override
  public String getName(){
    return ".rollback";
  }

  @Override
  public String readContent(DMSQLScriptParser parser){
    // Null because the command reads no further text from the line.
    return null;
  }

  @Override
  public void execute(int line, String content, DMSQLScriptExecutor context)
      throws DMException {

    try{
      executeRollback(context);
    }catch(Exception e){
      if (context.settingOnError == 0){
        throw new DMException(e);
      }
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

  private void executeRollback(DMSQLScriptExecutor context) throws DMException {
    long tbegin=0;
    long tend=0;

    tbegin = System.currentTimeMillis();

    try{
      context.dbcon.rollback();

      tend = System.currentTimeMillis();
      long timeElapsed = tend - tbegin;
      String s = context.getElapsedTime(timeElapsed);

      if (context.settingEcho >= 1){
        context.log(">>>Rollback Succeed. Elapsed time: ").append(s).append("\n");
      }

      context.errorcode = 0;
      // A success lowers only a negative exit code to 0; a positive code from an earlier step is
      // kept.
      if (context.exitcode <= 0){
        context.exitcode = 0;
      }
    }catch(SQLException e){
      tend = System.currentTimeMillis();
      long timeElapsed = tend - tbegin;
      String s = context.getElapsedTime(timeElapsed);

      if (context.settingEcho >= 1){
        context.log(">>>Rollback Failed. Elapsed time: ").append(s).append("\n");
      }

      context.sqlstate = e.getSQLState();
      // A failure overwrites both codes with 4, whatever they held before.
      context.errorcode = 4;
      context.exitcode = 4;

      // Error details are logged at every echo level, followed by each chained exception reached
      // through getNextException.
      String msg = ">>>" + e.getMessage() + ", SQL State=" + e.getSQLState() + ", Error Code=" + e.getErrorCode();
      context.log(msg).append("\n");

      SQLException nextex = e.getNextException();
      while(nextex != null){
        String nextmsg = ">>>" + nextex.getMessage() + ", SQL State=" + nextex.getSQLState() + ", Error Code=" + nextex.getErrorCode();
        context.log(nextmsg).append("\n");
        nextex = nextex.getNextException();
      }

      DMException ex = new DMException(e);
      throw ex;
    }
  }
}
