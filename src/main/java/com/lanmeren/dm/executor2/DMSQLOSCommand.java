/*
 * Runs one operating-system command line and captures its combined output. exec() adds "cmd /c "
 * on Windows, refuses some wildcard deletes, and splits the line into arguments with
 * getProgramCmdList. It then starts the process and lets a MonitorStdout daemon thread collect
 * output while it waits. getOutputLog and getExitCode report the result once exec has returned.
 */
package com.lanmeren.dm.executor2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//The class should properly execute an OS command.
public class DMSQLOSCommand {
	private String command = "";
	private String osname = "";
	private String outputLog = "";
	private int    exitCode = 0;
	
	private ProcessBuilder pb = null;
	private Process childProcess = null;
	private boolean bStoppedFlag = false;
	private boolean bForcedStopFlag = false;
	
	protected MonitorStdout mstdout= null;
	
	public DMSQLOSCommand(String cmd) {
		command = cmd;
		osname = System.getProperty("os.name").toLowerCase();
		pb = new ProcessBuilder();
	}
	
	//execute OS command
	public int exec(){
		// Empty input, a refused command and a failed start each return -1 with the reason in
		// outputLog, and these early returns leave exitCode as it was.
		if(command == null || command.equals("")) {
			outputLog = "Command is null or empty, can not run it!";
			return -1;
		}
		if (osname.indexOf("windows") != -1) {
			command = "cmd /c " + command;
		}
		
    	//check the security issue like: del C:\*.* or rm /*, we will not execute it, for safe
    	int idx1 = command.indexOf("*");
    	int idx2 = command.indexOf("rm");
    	int idx3 = command.toLowerCase().indexOf("del");
    	if(idx1 != -1 && (idx2 >= 0 || idx3 > 0)) {
    		outputLog = "Can not run del * or rm * command.";
    		return -1;
    	}
		
		List<String> cmds = getProgramCmdList(command);
		pb.command(cmds);
		// Stderr is merged into stdout so the one monitor thread captures both streams.
		pb.redirectErrorStream(true);
		
		try{
			invokeExternalCommand();
		}catch(Exception e) {
			e.printStackTrace();
    		outputLog += e.getMessage();
			return -1;
		}
		
		try{
			// join waits for the reader thread to reach the end of output, so sbuf is complete
			// before it is copied into outputLog; after an interrupt the copy may be partial.
			exitCode = childProcess.waitFor();
			mstdout.t.join();
		}catch(InterruptedException e){
			e.printStackTrace();
			Thread.currentThread().interrupt();
			exitCode = -1;
		}finally{
			outputLog += mstdout.sbuf.toString();
			if(childProcess != null) {   
			    closeStreams(childProcess);   
			    childProcess.destroy();   
			}
		}

		return exitCode;
	}
	
	public String getOutputLog() {
		return outputLog;
	}
	
	public int getExitCode() {
		return exitCode;
	}

	protected void invokeExternalCommand() throws Exception{   
		try{
			childProcess = pb.start();
			mstdout = new MonitorStdout(childProcess.getInputStream());
		}catch(Throwable t){
		    outputLog += t.getMessage();
			throw new Exception(t);
		}
	}
	
    // program name and arguments
    private List<String> getProgramCmdList(String cmdLine){
    	List<String> cmdArgs = new ArrayList<String>();
    	StringBuffer sbuf = new StringBuffer();
    	boolean bFlag=false;
    	char quotechar=' ';
    	char ch,ch1;
    	for(int i=0;i<cmdLine.length();i++) {
    		ch = cmdLine.charAt(i);
    		if(bFlag){
    			if(ch == quotechar){
    				cmdArgs.add(sbuf.toString());
    				sbuf = null;
    				sbuf = new StringBuffer();
    				bFlag = false;
    				continue;
    			}
    			if(ch=='\\' && i < cmdLine.length()-1){
    				ch1 = cmdLine.charAt(i+1);
    				if(ch1=='\'' || ch1 == '"' || ch1=='\\'){
    					i++;
    					if(ch1=='\'' || ch1 == '"')
    						ch = ch1;
    					else if(ch1=='\\')
    						ch = '\\';
    				}
    			}
    			sbuf.append(ch);
    		}else{
    			if(ch == ' ' && sbuf.length()>0){
    				cmdArgs.add(sbuf.toString());
    				sbuf = null;
    				sbuf = new StringBuffer();
    				continue;
    			}
    			if(ch == ' ' && sbuf.length() == 0){
    				continue;
    			}
    			if(ch == '"'){
    				bFlag = true;
    				quotechar = ch;
    				continue;
    			}
    			if(ch == '\''){
    				bFlag = true;
    				quotechar = ch;
    				continue;
    			}
    			if(ch=='\\' && i < cmdLine.length()-1){
    				ch1 = cmdLine.charAt(i+1);
    				if(ch1=='\'' || ch1 == '"' || ch1 == '\\'){
    					i++;
    					if(ch1=='\'' || ch1 == '"')
    						ch = ch1;
    					else if(ch1=='\\')
    						ch = '\\';
    				}
    			}
    			sbuf.append(ch);
    		}
    	}
    	if(!sbuf.toString().trim().equals("")){
    		cmdArgs.add(sbuf.toString());
    	}
    	
    	return cmdArgs;
    }
	
    /**
     * Closes all three pipes of the finished child; close errors are ignored.
     */
    private void closeStreams(Process process){   
		if(bForcedStopFlag){
		    return;   
		}   

	   try {   
	       process.getInputStream().close();   
	       process.getOutputStream().close();   
	       process.getErrorStream().close();   
	   }catch (IOException e){   
       }   
	}
	
	/**
	 * Reads the child's output line by line on a daemon thread, so the thread does not keep the
	 * JVM alive. readLine drops line terminators, and each line is stored with "\n".
	 */
	protected class MonitorStdout implements Runnable {
		protected InputStreamReader isr; 
		protected BufferedReader stdout;
		protected Thread t = null;

		protected StringBuffer sbuf = new StringBuffer();

		public MonitorStdout(InputStream is){
			isr = new InputStreamReader(is);
			this.stdout = new BufferedReader(isr);
			this.t = new Thread(this);
			this.t.setDaemon(true);
			this.t.start();
		}

		/**
		 * An empty or unsupported encoding falls back to the platform default charset.
		 */
		public MonitorStdout(InputStream is, String encoding){
			if(encoding.equals(""))
				isr = new InputStreamReader(is);
			else{
				try{
					isr = new InputStreamReader(is,encoding);
				}catch(UnsupportedEncodingException e){
					isr = new InputStreamReader(is);
				}
			}
			
			this.stdout = new BufferedReader(isr);
			this.t = new Thread(this);
			this.t.setDaemon(true);
			this.t.start();
		}

		@Override
		public void run()	{		
			try {
			    String line;
			    
				while((line = stdout.readLine()) != null) {
					sbuf.append(line).append("\n");
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if(bForcedStopFlag){
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm:ss");
				sbuf.append("[" + sdf.format(Calendar.getInstance().getTime()) + "] This process was forced to stop!");
			}
				
		}
	}
		
	public static void main(String[] args) {
		DMSQLOSCommand cmd = new DMSQLOSCommand("ls -l /Users/demo/tmp");
		int ret = cmd.exec();
		System.out.println("Exit code=" + ret);
		System.out.println(cmd.getOutputLog());
	}

}
