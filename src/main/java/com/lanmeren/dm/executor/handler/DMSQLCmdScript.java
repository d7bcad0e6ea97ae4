package com.lanmeren.dm.executor.handler;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.executor2.DMSQLCmdHandler;
import com.lanmeren.dm.executor2.DMSQLScriptExecutor;
import com.lanmeren.dm.executor2.DMSQLScriptParser;
import com.lanmeren.dm.executor2.IDMSQLCmdHandler;

public class DMSQLCmdScript extends DMSQLCmdHandler implements IDMSQLCmdHandler {

  @Override
  public String getName(){
    return ".script";
  }

  @Override
  public String readContent(DMSQLScriptParser parser){
    String content = parser.getRestContent();
    // A bare ";" after the token means the whole statement is the token itself. Otherwise the
    // token and the rest are joined with one space, except an explicit ".script" command word,
    // which is not part of the statement.
    if (content.equals(";")){
      content = parser.token;
    }else if (!parser.token.startsWith(".")){
      content = parser.token + " " + content;
    }
    return content;
  }

  @Override
  public void execute(int line, String content, DMSQLScriptExecutor context)
      throws DMException {

    // Variables are bound into the engine before evaluating, so the expression can refer to
    // current values.
    context.bindingVariable();

    content = converVariableToLower(content);

    // Limit 3 keeps the expression whole: "@a = x + 1" splits into "@a", "=" and "x + 1".
    String s[] = content.split("[ \t]",3);
    String var = s[0].toLowerCase();
    if (!var.startsWith("@")){
      String msg = "The variable name must be started with @. at line " + line + "\n" + content;
      DMException ex = new DMException(msg);
      throw ex;
    }else{
      if (s.length < 2 || !s[1].equals("=")){
        String msg = "Only support equal operation at line " + line + "\n" + content;
        DMException ex = new DMException(msg);
        throw ex;
      }
      try{
        context.engine.eval(pure(content));
      }catch(Exception e){
        // Evaluation errors always abort with error code 4, whatever the onerror setting.
        context.errorcode = 4;
        e.printStackTrace();
        DMException ex = new DMException(e.getMessage());
        throw ex;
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

}
