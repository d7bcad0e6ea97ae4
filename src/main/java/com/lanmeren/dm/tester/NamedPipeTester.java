/*
 * Writes 100000 test records to a Windows named pipe and flushes after each one. Each record has
 * '|'-separated fields, one of which contains an embedded CRLF, and ends with a NUL character.
 */
package com.lanmeren.dm.tester;

import java.io.FileWriter;
import java.io.PrintWriter;

public class NamedPipeTester
{

	protected String pipename = "\\\\.\\pipe\\bcpinput.pipe\\";
	protected FileWriter namedPipeWriter = null;
	protected PrintWriter namedPipePrintWriter = null;
	
	protected boolean createNamedPipeOutput()
	{
		// Retries every 30 seconds until the pipe opens. An interrupt during the wait returns
		// false.
		while (true)
		{
			try
			{
				namedPipeWriter = new FileWriter(pipename, true);
				
				namedPipePrintWriter = new PrintWriter(namedPipeWriter);
				
				return true;
			}
			catch (Throwable e)
			{
				try
				{
					Thread.sleep(30 * 1000);
				}
				catch (InterruptedException e1)
				{
					return false;
				}
			}
		}
	}
	
	
	public static void main(String[] args)
	{
		NamedPipeTester pt = new NamedPipeTester();
		
		pt.createNamedPipeOutput();
		
		for (int i=0; i<100000; i++)
		{
			pt.namedPipePrintWriter.print((i+1) + "|TEST\r\nSTRING|'日月'|");
			if (i%2 == 0)
				pt.namedPipePrintWriter.print("ABC");
			pt.namedPipePrintWriter.print('\000');
			pt.namedPipePrintWriter.flush();
		}
		
		
		
	}

}
