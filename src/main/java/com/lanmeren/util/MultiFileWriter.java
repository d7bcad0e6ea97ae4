/*
 * Routes text to files named relative to one folder, caching one BufferedWriter per name in a
 * most-recently-used map with a bound of 20. close must be called to flush and release the writers
 * still cached.
 */
package com.lanmeren.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Writes to many files while keeping only a bounded number of them open;
// evicted writers are closed and their files reopened in append mode on demand.
public class MultiFileWriter {
	private String filePath;
	private String encoding;
	private MostRecentlyUsedMap<String, BufferedWriter> wmap;
	private final int FileOpenBound = 20;
	private Set<String> openedFiles;
	private boolean append = false;
	
	public MultiFileWriter( String filePath, String encoding, boolean append ) {
		
		// One trailing separator is stripped so that the join in write adds exactly one.
		if( filePath.endsWith("/") || filePath.endsWith("\\") )
			this.filePath = filePath.substring(0, filePath.length()-1);
		else
			this.filePath = filePath;
		this.append = append;
		// A null or blank encoding falls back to the platform default charset.
		if( encoding == null || encoding.trim().equals("") )
			this.encoding = Charset.defaultCharset().name();
		else
			this.encoding = encoding;
		wmap = new MostRecentlyUsedMap<String, BufferedWriter>(FileOpenBound) {
			private static final long serialVersionUID = 1L;
			@Override
			protected boolean removeEldestEntry( Map.Entry<String, BufferedWriter> eldest) {
				// When the superclass drops the eldest entry, its writer is closed first, which
				// flushes its buffered text; a close failure is only printed and the entry is
				// removed anyway.
				if( super.removeEldestEntry(eldest)) {
                    try {
                             eldest.getValue().close();
                    } catch (IOException e) {
                             e.printStackTrace();
                   }
                    return true;
               }
				return false;
			}
		};
		openedFiles = new HashSet<String>();
	}

	public void write(String name, String text) throws IOException {
		BufferedWriter w = wmap.get(name);
		if( w == null ) {
			String fileFullPath = filePath + File.separatorChar + name;
			// A file this instance opened before is reopened in append mode whatever the append
			// flag, so text written before eviction is kept.
			if( openedFiles.contains(fileFullPath) ) {
				FileOutputStream fo = new FileOutputStream(fileFullPath, true /* append */);
				OutputStreamWriter ow = new OutputStreamWriter(fo, encoding);
				w = new BufferedWriter(ow);
			} else {
				
				File f = new File(fileFullPath);
				f.getParentFile().mkdirs();
				
				// Only the first open follows the append flag; false truncates an existing file.
				FileOutputStream fo = new FileOutputStream(fileFullPath, append);
				OutputStreamWriter ow = new OutputStreamWriter(fo, encoding);
				w = new BufferedWriter(ow);
				openedFiles.add(fileFullPath);
			}
			wmap.put(name, w);
		} 
		w.append(text);
	}
	public void close() throws IOException {
		IOException firstException = null;
		// Evicted writers were closed on eviction, so this closes only the cached ones; it tries
		// every one and rethrows the first failure.
		for( BufferedWriter bw : wmap.values() ) {
			try {
				bw.close();
			} catch (IOException e) {
				if( firstException == null )
					firstException = e;
				e.printStackTrace();
			}
		}
		if( firstException != null )
			throw firstException;
	}
	
	public static void main( String[] args ) throws IOException {
		MultiFileWriter w = new MultiFileWriter( "c:/temp/mw", "UTF8", false );
		// Ten names "0" to "9" get 1000 lines each; this stays under the bound of 20, so no writer
		// is evicted.
		for(int i = 0; i < 10000; i++ ) {
			w.write("" + (i%10), i + "\n");
		}
		w.close();
	}
}
