package com.lanmeren.dm.reader;

import com.lanmeren.dm.cdc.dev.CDCVariableFileReader;
import com.lanmeren.dm.core.DMKeyColumn;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.io.IOException;

/**
 * Fixed-length file reader used by the CDC key-digest builders. Each line holds the columns one
 * after another, each as wide as its column's max length. File handling and the next-file
 * handshake are those of CDCVariableFileReader; no DELIMITER is needed.
 */
public class DMFixedFileReaderOld extends CDCVariableFileReader {

	@Override
	public void initialize() throws DMReaderException {
		if (initialized) {
			return;
		}
		if (dataQueue == null) {
			throw new DMReaderException(Messages.getString("System.Initial.QueueObjectNull"));
		}
		if (dataFileList.size() == 0) {
			throw new DMReaderException(Messages.getString("FileReader.DataFileEmpty"));
		}
		columnMeta = prop.getColumnMeta();
		if (columnMeta == null) {
			throw new DMReaderException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		initialized = true;
	}

	/**
	 * Cuts the next line into columns by width; a line shorter than the sum of the widths is an
	 * error. Returns null at end of file.
	 */
	@Override
	public IDMRecord getNextRecord() throws IOException, DMReaderException {
		String line = bufferedReader.readLine();
		if (line == null) {
			EOF = true;
			bufferedReader = null;
			return null;
		}
		recordCount++;
		DMRecord record = new DMRecord(columnMeta.size());
		DMKeyColumn key = new DMKeyColumn();
		record.setRawText(line);
		int base = 0;
		for (int col = 0; col < columnMeta.size(); col++) {
			DMMetaColumn meta = columnMeta.get(col);
			if (base + meta.dataMaxLength > line.length()) {
				throw new DMReaderException(Messages.getString("FileReader.ParseRecord.ColumnNotMatch",
						Long.valueOf(recordCount), Integer.valueOf(columnMeta.size()), Integer.valueOf(col)));
			}
			String value = line.substring(base, base + meta.dataMaxLength);
			base += meta.dataMaxLength;
			record.addData(value);
			if (meta.keyColumn)
				key.addKey(value);
		}
		record.setKeyColumn(key);
		return record;
	}
}
