/*
 * Saves a table's column layout and hash page count as the text file "cdc.meta" in a directory,
 * and later checks whether that file still matches a given column list. create writes, in order, a
 * header line, a pages line, a count line and one "<metacol ...>" line per column; compare reads
 * them back in that order and also requires every page file to exist. createDone writes the same
 * content to "cdc.meta.done", which isDone tests for, while exists and isMetaFileExisting test for
 * "cdc.meta".
 */
package com.lanmeren.dm.cdc.dev;

import com.lanmeren.dm.core.DMMetaColumn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class CDCMetaFile {
	private String parentPath = null;
	private String fullMetaFileName = null;
	private String fullMetaDoneFileName = null;
	private int hashPages = 0;
	
	private final String headerString = "Trinity CDC meta info, version 1.0";

	/**
	 * Both file names are fixed, so only the directory and the page count differ between
	 * instances.
	 */
	public CDCMetaFile(String path, int pages) {
		parentPath = path;
		hashPages = pages;
		fullMetaFileName = parentPath + File.separator + "cdc.meta";
		fullMetaDoneFileName = parentPath + File.separator + "cdc.meta.done";
	}
	
	public boolean create(List<DMMetaColumn> metaCols) {
		File fmeta = new File(fullMetaFileName);
		try {
			PrintWriter metaout = new PrintWriter(fmeta);
			metaout.println(getHeaderString());
			metaout.println(getPagesString());
			// The count is the list size plus one, so three columns give "metacol count:4";
			// compare builds the same string, so both must change together.
			metaout.println("metacol count:" + (metaCols.size() + 1));
			// getMetaColString already ends each line with a newline, so println adds a blank
			// line, which stops the reading loop in compare.
			metaout.println(getMetaColString(metaCols));
			metaout.close();
			
			// Write errors after the writer opens are not thrown but recorded, so the result comes
			// from checkError once the writer is closed.
			return !metaout.checkError();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}

	public boolean createDone(List<DMMetaColumn> metaCols) {
		File fmeta = new File(fullMetaDoneFileName);
		try {
			PrintWriter metaout = new PrintWriter(fmeta);
			metaout.println(getHeaderString());
			metaout.println(getPagesString());
			metaout.println("metacol count:" + (metaCols.size() + 1));
			metaout.println(getMetaColString(metaCols));
			metaout.close();
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}
	
	public boolean exists(){
		File fmeta = new File(fullMetaFileName);
		if( fmeta.exists()){
			return true;
		}
	
		return false;		
	}
	
	public static boolean isMetaFileExisting(String path){
		String metafile = path + File.separator + "cdc.meta";
		File fmeta = new File(metafile);
		if( fmeta.exists()){
			return true;
		}
	
		return false;		
	}

	public boolean isDone(){
		File fmeta = new File(fullMetaDoneFileName);
		if( fmeta.exists()){
			return true;
		}
	
		return false;		
	}

	/**
	 * Check whether meta info is same as current table meta
	 */
	public boolean compare(List<DMMetaColumn> metaCols) {
		File fmeta = new File(fullMetaFileName);
		BufferedReader metain = null;
		try {
			metain = new BufferedReader(new FileReader(fmeta));
			
			String header = metain.readLine();
			String pages = metain.readLine();
			String colcount = metain.readLine();
			// For the header, startsWith means a stored line with extra text after the expected
			// value still passes.
			if( header == null || ! header.startsWith(getHeaderString()) ){
				System.out.println("CDC meta info header string is not same");
				return false;
			}
			if( pages == null || ! pages.equals(getPagesString()) ){
				System.out.println("CDC pages number is not same");
				return false;
			}
			String smetacount = "metacol count:" + (metaCols.size() + 1);
			if( !smetacount.equals(colcount)){
				System.out.println("Meta column count is not same");
				return false;
			}
			// Page files are checked before the column lines are read; with zero pages this check
			// always passes.
			if( checkPageFile() == false ){
				System.out.println("Page file is missing");
				return false;
			}
			String smetaString = getMetaColString(metaCols);
			StringBuffer sbuf = new StringBuffer();
			// Collects the consecutive lines that start with "<" and adds back the newline that
			// readLine strips, so the text can match getMetaColString exactly; an empty column
			// list gives an empty string on both sides.
			while (true) {
				String line = metain.readLine();
				if( line == null ) break;
				if( line.startsWith("<")){
					sbuf.append(line).append("\n");
				}else{
					break;
				}
			}
			if( ! smetaString.equals(sbuf.toString())){
				System.out.println("Meta column definition is not same");
				return false;				
			}
			
			metain.close();			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if( metain != null ){
				try {
					metain.close();
				} catch (IOException ignored) {
				}
			}
		}
		
	}

	private boolean checkPageFile() {
		// Page files are numbered from 1 to hashPages inclusive, so two pages need cdc_1.page and
		// cdc_2.page.
		for(int i=1; i <= hashPages; i++){
			File pgf = new File(parentPath + File.separator + "cdc_" + i + ".page");
			if( !pgf.exists() ){
				return false;
			}
		}
		return true;
	}

	private String getHeaderString(){
		String s = "header" + ": " + headerString;
		return s;
	}

	private String getPagesString(){
		String s = "pages" + ": " + hashPages;
		return s;
	}

	private String getMetaColString(List<DMMetaColumn> metaCols) {
		StringBuffer sbuf = new StringBuffer();
		for(int i=0; i < metaCols.size(); i++){
			DMMetaColumn col = metaCols.get(i);
			
			// Ids are 1-based list positions, so reordering the same columns changes the stored
			// text.
			sbuf.append("<metacol: id=" + (i+1) 
					 + ", name=" + col.columnName
					 + ", key=" + (col.keyColumn ? "true" : "false")
					 + ", maxlen=" + col.dataMaxLength
					 + ">");
			sbuf.append("\n");
		
		}
		
		return sbuf.toString();
	}

}
