package com.lanmeren.dm.reader;

import com.lanmeren.dm.cdc.dev.CDCVariableFileReader;

/**
 * Delimited file reader used by the CDC key-digest builders; the reading is done by
 * CDCVariableFileReader.
 */
public class DMVariableFileReaderOld extends CDCVariableFileReader {
}
