/*
 * Wraps one GroovyShell and one compiled Script: compile() parses the text, setBinding() and
 * getVariable() read and write the script's variables, and execute() or invokeMethod() run it.
 * Every use needs a prior compile, else DMException is thrown. Groovy failures are rethrown as
 * DMException with a tagged message, and getVariableLong() turns a variable's text into a long.
 * close() drops the script and shell.
 */
package com.lanmeren.dm.groovy.executor;

import com.lanmeren.dm.core.DMException;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.codehaus.groovy.control.CompilationFailedException;

public class DMGroovyScriptExecutor {
    
    private GroovyShell shell;
    private Script precompile;
    
    public DMGroovyScriptExecutor(){
        initShell();
    }
    
    private void initShell() {
        if(null != shell)
            close();
        shell = new GroovyShell();
    }
    
    public DMGroovyScriptExecutor(String script) throws DMException {
        this();
        // Compiling in the constructor lets callers bind and run at once; a compile error is
        // raised from the constructor.
        compile(script);
    }
    
    public void compile(String script) throws DMException {
        try{
            // Compiling again replaces the held script, and bindings made on the earlier one are
            // lost.
            precompile = shell.parse(script);
        }catch(CompilationFailedException e) {
            throw new DMException("[Groovy][script compile error]"+e.getMessage(),e);
        }
    }
    
    public void setBinding(String name, Object value) throws DMException {
        if(null == precompile)
            throw new DMException("[Groovy][script is not compiled]");
        // On a Groovy Script this sets a binding variable unless the script declares a property of
        // that name.
        precompile.setProperty(name, value);
    }
    
    public Object invokeMethod(String methodName, Object... args) throws DMException {
        if(null == precompile)
            throw new DMException("[Groovy][script is not compiled]");
        try{
            Object result =precompile.invokeMethod(methodName, args);
            return result;
        } catch (Exception e){
            throw new DMException("[Groovy][script invokeMethod error]"+e.getMessage(),e.getCause());
        }
    }
    
    public Object execute() throws DMException {
        if(null == precompile)
            throw new DMException("[Groovy][script is not compiled]");
        try{
            Object result = precompile.run();
            return result;
        } catch (Exception e) {
            // Any failure, errors included, is reported as DMException; the cause attached is the
            // thrown exception's own cause.
            throw new DMException("[Groovy][script execute error]"+e.getMessage(),e.getCause());
        } catch (Throwable t) {
            throw new DMException("[Groovy][script execute error]"+t.getMessage(),t.getCause());
        }
    }
    
    public Object getVariable(String variableName) throws DMException {
        if(null == precompile)
            throw new DMException("[Groovy][script is not compiled]");
        return precompile.getProperty(variableName);
    }
    
    public Long getVariableLong(String variableName, Long defaultValue) throws DMException {
        Object obj = getVariable(variableName);
        try {
            // The value's text is parsed, so an Integer 7 or the string "7" gives 7L, while "7.5"
            // or "abc" raises DMException naming the variable.
            return null == obj ? defaultValue.longValue() : Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            throw new DMException("[Groovy][\""+variableName+"\" value is invalid]: "+obj.toString());
        }
    }
    
    public void close() {
        precompile = null;
        // Clears the classes the shell loaded; after this the executor has no shell and must not
        // be used again.
        shell.resetLoadedClasses();
        shell = null;
    }


}
