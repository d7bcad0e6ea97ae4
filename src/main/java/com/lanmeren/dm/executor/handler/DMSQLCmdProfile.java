/*
 * Runs the .profile command by launching profilecmd.jar as a separate Java process with the rest
 * of the script line as its arguments. execute stores the process exit code in the executor's
 * cmdexitcode, logs timing at echo level 1 and above and the process output at level 3, and
 * advances the statement pointer only when no exception occurs.
 */
package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLOSCommand;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

import java.io.File;

public class DMSQLCmdProfile extends DMSQLCmdHandler implements IDMSQLCmdHandler {

  @Override
  public String getName(){
    return ".profile";
  }

  @Override
  public String readContent(DMSQLScriptParser parser){
    String content = parser.getRestContent();
    return content;
  }

  @Override
  public void execute(int line, String content, DMSQLScriptExecutor context)
      throws DMException {
    try {
      long tbegin=0;
      long tend=0;
      String cmd=null;
      // Paths are relative to the working directory, and bin is checked before the current
      // directory.
      String cmdpath1 = "bin"+File.separator+"profilecmd.jar";
      String cmdpath2 = "profilecmd.jar";
      if(new File(cmdpath1).exists()){
        cmd = cmdpath1;
      }else if(new File(cmdpath2).exists()){
        cmd = cmdpath2;
      }else {
        // This exception is caught by the catch below and wrapped in a new DMException.
        throw new DMException("profilecmd.jar not found in JCSAgent/bin directory!");
      }
      // For arguments "-x 1" the command becomes "java -jar bin/profilecmd.jar -x 1 -config
      // cfg/profilecmd.conf", using the platform separator.
      content = "java -jar "+ cmd + " " + content + " -config cfg/profilecmd.conf";
      DMSQLOSCommand ossql = new DMSQLOSCommand(content);

      tbegin = System.currentTimeMillis();
      int exit = ossql.exec();
      tend = System.currentTimeMillis();
      context.cmdexitcode = exit;
      long timeElapsed = tend - tbegin;
      String s = context.getElapsedTime(timeElapsed);

      if (context.settingEcho >= 1){
        context.log(">>>Execute Profile command exit code=").append(exit).append(". Elapsed time: ").append(s).append("\n");
      }

      if (context.settingEcho >= 3){
        context.log(ossql.getOutputLog()).append("\n");
      }

    }catch(Exception e){
      throw new DMException(e);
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
