package com.lanmeren.dm.reader;

import com.lanmeren.dm.core.DMReader;

/**
 * Base of the file readers that read a list of data files one after another. With
 * waitForNextFile set, the reader queues the EOF mark "*** EOF ***" after each file but the last
 * and waits until the consumer calls setReadyForNextFile(true) before opening the next file.
 */
public abstract class DMFileReader extends DMReader {

	public abstract int addDataFile(String file);

	public abstract void setWaitForNextFile(boolean b);

	public abstract void setReadyForNextFile(boolean b);
}
