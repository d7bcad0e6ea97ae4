/*
 * Declares a file-system contract that takes a DMProperty and looks up reader or writer entry
 * information for a named entry, throwing reader or writer exceptions.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMWriterException;

public interface IDMFileSystem
{
	public void setDMProperty(DMProperty property);

	public DMReaderEntryInfo getDMReaderEntryInfo(String entry, String prefetchDelim) throws DMReaderException;

	public DMWriterEntryInfo getDMWriterEntryInfo(String entry, String flag) throws DMWriterException;
}
