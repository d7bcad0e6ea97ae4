/*
 * main does nothing, while testForWrite writes one million fixed digest entries to page 1 under a
 * local path and prints the values read back.
 */
package com.lanmeren.dm.cdc.hashdigest;

/*
 * CDC Hash Digest unit test for page storage
 * 
 */
public class CDCHashDigestTest {	
	public static void main(String args[]) {
	}
	
	public static void testForWrite(){
		CDCRecordDigestPage page = new CDCRecordDigestPage("C:\\temp\\cdc",1);
		try {
			page.openPageFileForWrite();
		}catch (Exception e){
			e.printStackTrace();
		}
		byte[] keydigest = new byte[16];
		byte[] recdigest = new byte[16];
		short fileid = 16;
		long offset = 0;
		for(int i=0; i<1000*1000; i++){
			offset+=1000;
			CDCRecordDigest digest = page.addRecord(keydigest, recdigest, fileid, offset, 0);
			short fileid1 = digest.getFileId();
			long offset1 = digest.getOffset();
			// For i below one million, this holds only at i == 0, so one set of values is printed.
			if(i % 1000000 == 0){
				System.out.println(i);
				System.out.println("FileId=" + fileid1);
				System.out.println("Offset=" + offset1);
			}
		}
		try {
			page.closePageFile();
		}catch (Exception e){
			
		}

	}
}
