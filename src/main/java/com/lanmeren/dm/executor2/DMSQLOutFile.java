/*
 * Wraps one text writer to a file. A null writer marks the closed state, and open closes any
 * current writer before starting another. Write sends text, flushes it and adds its encoded byte
 * length to a running total that open never resets.
 */
package com.lanmeren.dm.executor2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class DMSQLOutFile {
	private String fileName="";
	private OutputStreamWriter osw=null;
	private int outputSize=0;
	
	public DMSQLOutFile(){
	}
	
	public String getFileName(){
		return fileName;
	}
	
	public int getOutptSize(){
		return outputSize;
	}
	
	public boolean isClosed(){
		if(osw==null)
			return true;
		return false;
	}

	public boolean open(String filename, String charset, boolean append){
		if(osw != null){
			close();
		}		
		fileName = filename;
		try{
			File f = new File(filename);
			FileOutputStream fos = new FileOutputStream(f, append);
			// A null or empty charset falls back to the platform default encoding.
			if(charset==null || charset.equals(""))
				osw = new OutputStreamWriter(fos);
			else{	
				try{
					osw = new OutputStreamWriter(fos, charset);
				}catch(IOException e){
					// Closes the stream when the charset name is rejected, so it is not left open.
					fos.close();
					throw e;
				}
			}
		}catch(IOException e){
			return false;
		}
		
		return true;
	}
	
	public void close(){
		if(osw != null){
			try{
				osw.close();
			}catch(IOException e){
			}
			osw=null;
		}
	}
	
	public boolean write(String s){
		try{
			osw.write(s);
			osw.flush();
			// Counts bytes, not characters: in UTF-8 "é" adds 2.
			outputSize += s.getBytes(osw.getEncoding()).length;
		}catch(IOException e){
			return false;
		}		
		return true;
	}		
	
}
