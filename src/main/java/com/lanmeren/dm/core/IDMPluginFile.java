/*
 * Data-file contract for plug-ins: addDataFile returns an int, and the per-file setters take an
 * int index to attach a record count, size or control file.
 */
package com.lanmeren.dm.core;

public interface IDMPluginFile {
   public String getDataFile() ;
   public void setDataFile(String dataFile);
   public int addDataFile(String dataFile);
   public int addDataFile(String dataFile, Long recordCount, Long size);
   public void setDataFileRecordCount(int index, Long recordCount) ;
   public void setDataFileSize(int index, Long size) ;
   public void setControlFile(int index, String controlFile) ;
}
