/*
 * Writes text to one file at a time through a single writer, keeping a running byte count. open
 * closes any writer already held before starting a new one, close releases it and sets it back to
 * null, and isClosed reports that null state. write flushes after every call, so text reaches the
 * file at once.
 */
package com.lanmeren.dm.executor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class DMSQLOutFile
{
	private String fileName = "";
	private OutputStreamWriter osw = null;
	private int outputSize = 0;
	
	public String getFileName()
	{
		return this.fileName;
	}
	
	public int getOutptSize()
	{
		return this.outputSize;
	}
	
	public boolean isClosed()
	{
		if (this.osw == null)
		{
			return true;
		}
		
		return false;
	}
		
	public boolean open(String filename, String charset, boolean append)
	{		
		if (this.osw != null)
		{
			this.close();
		}
		
		this.fileName = filename;
		
		try 
		{
			File f = new File(filename);
			FileOutputStream fos = new FileOutputStream(f, append);
			
			// A null or empty charset falls back to the platform default encoding.
			if (charset != null && !charset.equals(""))
			{
				osw = new OutputStreamWriter(fos, charset);
			}
			else
			{
				osw = new OutputStreamWriter(fos);
			}			
		}
		catch (IOException e) 
		{
			return false;
		}

		return true;
	}
	
	public void close()
	{
		if (this.osw != null)
		{
			try 
			{
				osw.close();
			}
			catch (IOException e) {}	
			
			osw = null;
		}
	}
	
	public boolean write(String text)
	{
		try 
		{
			osw.write(text);
			osw.flush();
			
			// getBytes() uses the platform default charset, so this count can differ from the
			// bytes actually written under another charset; open never resets it.
			this.outputSize += text.getBytes().length;
		} 
		catch (IOException e)
		{
			return false;
		}
	
		return true;
	}
}
