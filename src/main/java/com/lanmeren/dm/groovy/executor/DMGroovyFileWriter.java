/*
 * Reads the output file settings from the writer properties and hands them to the Groovy executor
 * as script bindings, so the script itself does the file writing. initializeAdditional validates
 * and stores the delimiter, encoding and title flag in fields. preExecuteBindingAdditional copies
 * those fields and the current data file path into the executor binding, so the script sees
 * whatever values they hold at that moment.
 */
package com.lanmeren.dm.groovy.executor;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMPluginFile;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

public class DMGroovyFileWriter extends DMGroovyWriter implements IDMPluginFile {
	
	protected String filePath = null;
	protected String delimiter = "|";
	protected String fileEncoding = "";
	protected boolean isOutputTitle = false;

	@Override
	public String getDataFile() {
		return filePath;
	}
	
	@Override
	public void setDataFile(String filePath) {
		this.filePath = filePath;
	}
	
	@Override
	public int addDataFile(String file) {
		// Only one path is kept: each call replaces the previous path, and the returned index is
		// always 0.
		filePath = file;
		return 0;
	}

	@Override
	public int addDataFile(String file, Long count, Long size) {
		filePath = file;
		return 0;
	}

	/**
	 * The record count, file size and control file setters discard their arguments, since this
	 * writer tracks none of them.
	 */
	@Override
	public void setDataFileRecordCount(int n, Long count) {
	}

	@Override
	public void setDataFileSize(int n, Long size) {
	}

	@Override
	public void setControlFile(int n, String controlFile) {
	}

	@Override
	protected void initializeAdditional() throws DMWriterException {
		String stemp = prop.getProperty("DELIMITER");
		if (StringUtil.isBlank(stemp)) {
			// the delimiter is required
			DMWriterException ex = new DMWriterException(
					Messages.getString("System.Initial.DelimiterEmpty"));
			throw ex;
		}
		else {
			// set delimiter
		    if (stemp.length() == 1) {
		    	// single character, good
		    	delimiter = stemp;
		    }
		    else {
		    	// string, get the correct ascii character
		    	delimiter = StringUtil.getDelimiterString(stemp);
		    	// An empty result means the multi-character text could not be converted to a
		    	// delimiter, so initialization stops here rather than writing with a wrong
		    	// separator.
		    	if (delimiter.equals("")) {
					// illegal delimiter format found
					DMWriterException ex = new DMWriterException(
							Messages.getString("System.Initial.DelimiterIllegal"));
					throw ex;	
				}
		    }
		}
		log.message("The delimiter is '" + delimiter + "'");
		
		// get encoding
		stemp = prop.getProperty("ENCODING");
		if (!StringUtil.isBlank(stemp)) {
			fileEncoding=stemp;
		}
		
		// get output title
	    stemp = prop.getProperty("OUTPUT_TITLE");
		if (!StringUtil.isBlank(stemp)) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other
			// non-blank text turns the title off.
			isOutputTitle = Boolean.parseBoolean(stemp);
		}
	}

	@Override
	protected void preExecuteBindingAdditional() throws DMException {
		executor.setBinding(DMGroovyProperty.BINDING_PARA_IS_OUTPUT_TITLE, isOutputTitle);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_DELIMITER, delimiter);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_ENCODING, fileEncoding);
		executor.setBinding(DMGroovyProperty.BINDING_PARA_OUTPUT_FILE_PATH, filePath);
	}
}
