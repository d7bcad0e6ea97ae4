/*
 * Spreads record text over a fixed number of page files, cdc_data_hash1.tmp up to
 * cdc_data_hashN.tmp in the storage directory, choosing each file from a hash of the record's key.
 * Callers open all files, put records, then flush or close them; put and flush need openOutputFile
 * first.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CDCFileHashStorage
{
	/**
	 * Page count used by the one-argument constructor.
	 */
	private static final int MAX_PAGE_NUMBER= 128;
    private int number_of_page= MAX_PAGE_NUMBER;
	private String[] fileName= null;
	private PrintWriter[] outputFP= null;
	private String storagePath= null;
	
	public CDCFileHashStorage(String path)
	{
		this.storagePath= path;
	    fileName= new String[number_of_page];
	    outputFP= new PrintWriter[number_of_page];
	    // Names are numbered from 1 while the array is indexed from 0, so fileName[0] is
	    // cdc_data_hash1.tmp.
	    for(int i=1; i<=number_of_page;i++)
	    {
	      String fname= "cdc_data_hash"+i+".tmp";
	      fileName[i-1]= fname;
	    }
	}
	
	public CDCFileHashStorage(String path,int pages)
	{
		this.storagePath= path;
	    this.number_of_page= pages;
	    fileName= new String[number_of_page];
	    outputFP= new PrintWriter[number_of_page];
	    for(int i=1; i<=this.number_of_page;i++)
	    {
	      String fname= "cdc_data_hash"+i+".tmp";
	      fileName[i-1]= fname;
	    }
	}	
	
	public int getNumberOfPage()
	{
		return this.number_of_page;
	}
	
	/**
	 * Creates or truncates every page file; the writers do not autoflush, so lines stay buffered
	 * until flush or closeOutputFile.
	 */
	public void openOutputFile()
			throws DMTransformerException
	{
		try
		{
			for(int i=0; i<number_of_page;i++)
			{
			  String fname= storagePath+File.separator+fileName[i];
		      File targetFile= new File(fname);
		      FileWriter fileWriter= new FileWriter(targetFile);	
		      outputFP[i]= new PrintWriter(fileWriter, false);
			}
		}
	    catch (IOException e)
	    {
	      DMTransformerException ex = new DMTransformerException(e);
	      throw ex;
	    }
	}
	
	public void closeOutputFile()
			throws DMTransformerException
	{
		for(int i=0; i<number_of_page;i++)
		{
		  outputFP[i].flush();
		  outputFP[i].close();
		}
	}	
	
	public void put(DMRecord record)
			throws DMTransformerException
	{
	    // The remainder keeps the sign of the hash, and abs maps it into 0..n-1: a hash of -5 with
	    // 128 pages gives -5, then 5, so the line goes to cdc_data_hash6.tmp. With zero pages the
	    // remainder throws ArithmeticException.
	    int h = Math.abs(record.getKeyColumn().toString().hashCode() % this.number_of_page);
	    outputFP[h].println(record.toString());
	}
	
	public void flush()
	{
		for(int i=0; i<number_of_page;i++)
		{
		  outputFP[i].flush();
		}		
	}
	
	public String getFileName(int index)
	{
		return fileName[index];
	}
}
