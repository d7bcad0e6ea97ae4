/*
 * Runs one command line as a child process and captures its combined output. exec prefixes "cmd /c
 * " on Windows, refuses lines that contain '*' together with rm or del, splits the line into
 * arguments with getProgramCmdList and starts it through the shared ProcessBuilder with stderr
 * merged into stdout. A daemon MonitorStdout thread collects output lines while exec waits for the
 * exit code, and exec then joins that thread so the log is complete before it is read.
 * getOutputLog and getExitCode report the results of the last exec.
 */
package com.lanmeren.dm.executor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DMSQLOSCommand
{
	private String  command 	= "";
	private String  osname  	= "";
	private String  outputLog 	= "";
	private int     exitCode	= 0;
	private ProcessBuilder pb	= null;
	private Process childProcess	= null;
	private boolean bStoppedFlag	= false;
	private boolean bForcedStopFlag	= false;

	/**
	 * Created anew by invokeExternalCommand for each started process; exec reads its buffer once
	 * the reader thread has finished.
	 */
	protected MonitorStdout mstdout	= null;

	/**
	 * DMSQLOSCommand构造函数, 用于指定要执行的命令行
	 *
	 * @param cmd	要执行的命令行
	 */
	public DMSQLOSCommand(String cmd)
	{
		command = cmd;
		// Lower-cased so the Windows check in exec can match "windows" whatever case the property
		// uses.
		osname  = System.getProperty("os.name").toLowerCase();

		pb = new ProcessBuilder();
	}

	/**
	 * 执行命令行对象
	 *
	 * @return		返回子进程的退出状态码, 无法执行时返回-1
	 */
	public int exec()
	{
		//如命令行为空, 直接返回
		if (command == null || command.equals(""))
		{
			outputLog = "Command is null or empty, can not run it!";
			return -1;
		}
		
		//在Windows系统下加入CMD /C命令前缀
		if (osname.indexOf("windows") != -1)
		{
			// The prefix is added before splitting, so "cmd" and "/c" become separate arguments
			// ahead of the user's words.
			command = "cmd /c " + command;
		}
		
		int idx1 = command.indexOf("*"); 
		int idx2 = command.indexOf("rm"); 
		int idx3 = command.toLowerCase().indexOf("del"); 
		
		// Example: "rm -f *.tmp" has '*' at index 6 and "rm" at index 0, so it is refused, while
		// "ls *.txt" passes. The del test ignores case and needs del after the first character, as
		// it is once the Windows prefix is in place.
		if (idx1 != -1 && (idx2 >= 0 || idx3 > 0)) {
			outputLog = "Can not run del * or rm * command.";
			return -1;
		}

		//解析命令行, 生成相应的命令和参数列表, 最后创建ProcessBuilder
		//标准错误合并到标准输出
		List<String> cmds = getProgramCmdList(command);
		pb.command(cmds);
		// Merging stderr into stdout lets the single MonitorStdout thread read everything the
		// child prints.
		pb.redirectErrorStream(true);

		//启动外部命令
		try
		{
			this.invokeExternalCommand();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			outputLog += e.getMessage();
			return -1;
		}

		//等待命令执行完毕, 并关闭输入输出流
		try
		{
			// The exit code comes first, then the reader is joined so its buffer holds all output
			// before the finally block copies it.
			exitCode = childProcess.waitFor();
			mstdout.t.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			// Restores the interrupt status that catching the exception cleared; the command then
			// reports -1.
			Thread.currentThread().interrupt();
			exitCode = -1;
		}
		finally
		{
			// Runs on success and on interrupt, appending the collected output after any earlier
			// messages.
			outputLog += mstdout.sbuf.toString();

			if (childProcess != null)
			{
				closeStreams(childProcess);
				childProcess.destroy();
			}
		}

		return exitCode;
	}

	/**
	 * 获取最后一条命令的输出的Log信息
	 *
	 * @return 	Log信息
	 */
	public String getOutputLog()
	{
		return outputLog;
	}

	/**
	 * 获取命令行执行后的退出状态码
	 *
	 * @return		最近一条命令执行后的退出状态码
	 */
	public int getExitCode()
	{
		return exitCode;
	}

	/**
	 * 执行外部命令并获取需要的结果数据
	 */
	protected void invokeExternalCommand() throws Exception
	{
		try
		{
			childProcess = pb.start();
			// The reader starts right after the process, so output is drained while the child
			// runs.
			mstdout = new MonitorStdout(childProcess.getInputStream());
		}
		catch(Throwable t)
		{
			outputLog += t.getMessage();
			throw new Exception(t);
		}
	}

	/**
     * 从字符串得到命令和参数列表, 该list可直接被ProcessBuilder使用
     *
     * 基本规则:
     * a. 命令行参数彼此间用空格分开
     * b. 如果命令行参数本身中有空格，则可用单引号或双引号将整个参数括起来
     * c. 引号内可使用转义字符\'、\"和\\
     * d. 引号外可使用转义字符\'和\\
     * e. 如果引号没有配对, 则剩余的字符作为最后一个命令行参数
	 *
	 * @param cmd      需要执行的命令和参数
	 * @return List    解析后的命令行参数列表
	 */
	private List<String> getProgramCmdList(String cmd)
	{
		// Worked example: echo "a b" c\'d x\\y parses to [echo, a b, c'd, x\y]. An unmatched quote
		// leaves the rest in sbuf, which is added as the last argument unless it is only spaces.
		List<String> cmdArgs = new ArrayList<String>();

		StringBuffer sbuf = new StringBuffer();
		boolean bFlag = false;
		char quotechar = ' ';

		for (int i=0; i<cmd.length(); i++)
		{
			char ch = cmd.charAt(i);

			//如bFlag=true, 则说明遇到了单引号或者双引号的其中一个
			//这时，字符必须遇到同样的另外一个引号
			if (bFlag == true)
			{
				//遇到第二个同样的引号, 表示一个命令行参数结束, 将其加入cmdArgs
				if (ch == quotechar)
				{
					// A closing quote ends the argument even when nothing was collected, so ""
					// yields an empty argument.
					cmdArgs.add(sbuf.toString());
					sbuf = null;
					sbuf = new StringBuffer();
					bFlag = false;
				}
				else
				{
					//处理转义字符
					if (ch == '\\' && i < cmd.length() -1)
					{
						char ch1 = cmd.charAt(i+1);
						// Inside quotes \', \" and \\ are unescaped; any other backslash is kept
						// as written.
						if (ch1== '\''|| ch1== '\"' || ch1== '\\')
						{
							i++;
							if (ch1 == '\'' || ch1 == '\"')
								ch = ch1;
							else if (ch1 == '\\')
								ch = '\\';
						}
					}

					//将该符号直接添加
					sbuf.append(ch);
				}

				continue;
			}

			//遇到空白符, 将解析到的命令行参数加入cmdArgs
			if (ch == ' ' && sbuf.length() > 0)
			{
				cmdArgs.add(sbuf.toString());
				sbuf = null;
				sbuf = new StringBuffer();
			}
			else if (ch == ' ' && sbuf.length() == 0)
				continue;
			else if (ch == '\"')
			{
				bFlag	  = true;
				quotechar = ch;
			}
			else if (ch == '\'')
			{
				bFlag	  = true;
				quotechar = ch;
			}
			else
			{
				//处理转义字符
				if (ch == '\\' && i < cmd.length() -1)
				{
					char ch1 = cmd.charAt(i+1);

					// Outside quotes only \' and \\ are unescaped.
					if (ch1== '\''|| ch1== '\\')
					{
						i++;
						if (ch1 == '\'' || ch1 == '\"')
							ch = ch1;
						else if (ch1 == '\\')
							ch = '\\';
					}
				}

				//将该符号直接添加
				sbuf.append(ch);
			}
		}

		//处理最后的命令行参数
		if (!sbuf.toString().trim().equals(""))
			cmdArgs.add(sbuf.toString());
		
		return cmdArgs;
	}
	
	//关闭子进程的输入输出流
	private void closeStreams(Process p)
	{
		// Closing is skipped when the forced-stop flag is set.
		if (bForcedStopFlag) return;

		try
		{
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		}
		catch (IOException e){}
	}

	//内部类, 用于启动一个线程接收子进程的标准输出
	protected class MonitorStdout implements Runnable
	{
		protected InputStreamReader  isr = null;
		protected BufferedReader stdout  = null;
		protected Thread t 				 = null;
		protected StringBuffer sbuf      = new StringBuffer();

		public MonitorStdout(InputStream is)
		{
			isr	   = new InputStreamReader(is);
			stdout = new BufferedReader(isr);
			t	   = new Thread(this);
			// A daemon thread does not keep the JVM alive if the child never closes its output.
			t.setDaemon(true);
			t.start();
		}

		public MonitorStdout(InputStream is, String encoding)
		{
			if (encoding.equals(""))
				isr	= new InputStreamReader(is);
			else
			{
				try
				{
					isr = new InputStreamReader(is, encoding);
				}
				catch(UnsupportedEncodingException e)
				{
					isr	= new InputStreamReader(is);
				}
			}

			stdout = new BufferedReader(isr);
			t	   = new Thread(this);
			t.setDaemon(true);
			t.start();
		}

		/**
		 * 运行线程
		 */
		@Override
		public void run()
		{
			try
			{
				String s;
				while ((s = stdout.readLine()) != null)
				{
					// readLine strips the line ending, so each line is stored with "\n" whatever
					// ending the child used.
					sbuf.append(s).append("\n");
				}
			}
			catch(Throwable t)
			{	
				t.printStackTrace();
			}

			//给用户显示一些提示
			if (bForcedStopFlag)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm:ss");
				sbuf.append("[" + sdf.format(Calendar.getInstance().getTime())
					    + "] This process was forced to stop!");
			}
		}
	}
	
        /**
         * 测试用的main函数
         */  
        public static void main(String[] args)
        {                
                DMSQLOSCommand cmd = new DMSQLOSCommand("ls -l /Users/someuser/tmp");
                
                int ret = cmd.exec();
                
                System.out.println("Exit code=" + ret);
                System.out.println(cmd.getOutputLog());
        }
}
