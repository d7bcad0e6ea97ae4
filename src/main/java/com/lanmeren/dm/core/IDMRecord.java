/*
 * Record contract consumed by writers: fields are reached by int index, which DMWriter lines up
 * with column metadata from position 0, and can be held as String, byte[] or Object. A record also
 * carries raw text, a delimiter and an optional DMKeyColumn that DMWriter falls back to when
 * logging key values.
 */
package com.lanmeren.dm.core;

public interface IDMRecord {

    public void addData(String data);
    public void addData(int index, String data);
    public String getData(int index);
    public void setData(int index, String data);

    public void addData(byte[] data);
    public void addData(int index, byte[] data);
    public void addData(int index, byte[] data, int offset, int length);
    public byte[] getDataBytes(int index);
    public void setData(int index, byte[] data);
    public void setData(int index, byte[] data, int offset, int length);

    public void addData(Object data);
    public void setData(int index, Object data);
    public Object getDataObject(int index);

    public DMKeyColumn getKeyColumn();
    public void setKeyColumn(DMKeyColumn keyColumn);

    public void clear();
    public String getRawText();
    public void setRawText(String data);
    public void setRawText(byte[] data);
    public void setRawText(byte[] data, int offset, int length);
    public String getRecordText(char delimiter);
    public void setDelimiter(char delimiter);

    public int size();
    public String toString();

}
