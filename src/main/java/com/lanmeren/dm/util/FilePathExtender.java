/*
 * Expands a path into absolute file paths, appends them to the caller's list and returns that
 * list. A path starting with one of the listed remote or command prefixes is appended unchanged,
 * with no file system access. Otherwise the last name component is given to WildcardFilter to
 * select files in its parent directory. The property-based overload passes the JDBC_URL property
 * as the connection string.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMProperty;

import java.io.File;
import java.util.List;

public class FilePathExtender implements IFilePathExtender {

	@Override
	public List<String> extendPath(List<String> files, String path, String connStr) throws DMException {
		if(path.startsWith("ssh:") || path.startsWith("ftp:") || path.startsWith("sftp:")
				|| path.startsWith("exe:") || path.startsWith("http://") || path.startsWith("https://")
				|| path.startsWith("gpfdist:") || path.startsWith("awss3:") || path.startsWith("gfs:")
				|| path.startsWith("azureblob:") || path.startsWith("azurefile:")){
			files.add(path);
			return files;
		}

		File target = new File(path);
		// Taking the absolute form first gives a bare name such as "*.csv" the working directory
		// as its parent instead of null.
		File dir = target.getAbsoluteFile().getParentFile();
		if(!dir.exists())
			throw new DMException("Directory " + dir.getAbsolutePath() + " doesn't exist!");
		if(!dir.isDirectory())
			throw new DMException("Path " + dir.getAbsolutePath() + " is not directory!");

        File[] extended;
        try {
            extended = dir.listFiles(new WildcardFilter(target.getName()));
            for(File f : extended)
                files.add(f.getAbsolutePath());
            return files;
        } catch (SecurityException e) {
            throw new DMException("No permission to read " + dir.getAbsolutePath(), e);
        }
	}
	
	@Override
	public List<String> extendPath(List<String> files, String path, DMProperty properties)
			throws DMException {
		return this.extendPath(files, path, properties.getProperty("JDBC_URL"));
	}
}
