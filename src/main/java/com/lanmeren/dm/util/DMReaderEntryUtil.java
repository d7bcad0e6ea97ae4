/*
 * Turns a source location string into a DMReaderEntryInfo that holds an open input stream and the
 * names used to describe what is read. The public method that takes a reader class first looks for
 * a DMFileSystemTarget annotation on that class and hands the whole job to the named file system.
 * Without one, it checks the password settings and then falls back to the location-based
 * dispatcher. The dispatcher picks a handler by prefix (http, https, exe:) or by suffix (.zip,
 * .tgz, .tar.gz, .gz, .gzip, .7z), and treats anything else as a plain file. Each handler fills in
 * the entry name, encoding, stream and detail name, and turns I/O and archive errors into
 * DMReaderException; closing the stream is left to the caller.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.util.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public abstract class DMReaderEntryUtil {

	public static DMReaderEntryInfo getReaderEntryInfo(String UrlFilePath, String encoding) throws DMReaderException {
		if (UrlFilePath.toLowerCase().startsWith("http://") || UrlFilePath.toLowerCase().startsWith("https://")) {
			return getHttpEntryInfo(UrlFilePath, encoding);
		}
		if (UrlFilePath.toLowerCase().startsWith("exe:")) {
			return getExeEntryInfo(UrlFilePath, encoding);
		}
		if (UrlFilePath.toLowerCase().endsWith(".zip")) {
			return getFirstZipEntryInfo(UrlFilePath, encoding);
		}
		// .tgz and .tar.gz are tested before .gz, so "data.tar.gz" is read as a tar archive and
		// not as a single gzip stream.
		if (UrlFilePath.toLowerCase().endsWith(".tgz") || UrlFilePath.toLowerCase().endsWith(".tar.gz")) {
			return getTgzEntryInfo(UrlFilePath, encoding);
		}
		if (UrlFilePath.toLowerCase().endsWith(".gz") || UrlFilePath.toLowerCase().endsWith(".gzip")) {
			return getGZipEntryInfo(UrlFilePath, encoding);
		}
		if (UrlFilePath.toLowerCase().endsWith(".7z")) {
			return get7ZipEntryInfo(UrlFilePath, encoding);
		}
		return getFileEntryInfo(UrlFilePath, encoding);
	}

	/**
	 * Runs the text after "exe:" as a child process and reads what it prints;
	 * redirectErrorStream(true) merges stderr into the same returned stream.
	 */
	private static DMReaderEntryInfo getExeEntryInfo(String UrlFilePath, String encoding) throws DMReaderException {
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
			// Drops the four-character prefix; the prefix test was case-insensitive, so "EXE:" is
			// stripped the same way.
			String cmd = UrlFilePath.substring(4);
			// The ^/ and ^\ markers become spaces and so act as argument separators:
			// "exe:tool^/-a^/x" becomes "tool -a x" and then the tokens [tool, -a, x].
			// StringTokenizer splits on whitespace only, so quotes do not group words.
			cmd = cmd.replace("^/", " ");
			cmd = cmd.replace("^\\", " ");
			List<String> cmdList = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(cmd);
			while (st.hasMoreTokens()) {
				cmdList.add(st.nextToken());
			}
			Process p = new ProcessBuilder(cmdList).redirectErrorStream(true).start();
			ce.compressType = DMReaderEntryInfo.EXE;
			ce.entryName = cmd;
			ce.encoding = encoding;
			ce.entryStream = p.getInputStream();
			ce.entryDetailName = cmd;
		} catch (IOException ioe) {
			throw new DMReaderException(ioe.getMessage(), ioe);
		}
		return ce;
	}

	/**
	 * Streams an http or https resource with URL.openStream; a malformed URL and connection
	 * failures are both IOExceptions and come out as DMReaderException.
	 */
	private static DMReaderEntryInfo getHttpEntryInfo(String UrlFilePath, String encoding) throws DMReaderException {
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
			URL url = new URL(UrlFilePath);
			ce.compressType = DMReaderEntryInfo.HTTP;
			ce.entryName = url.getPath();
			ce.encoding = encoding;
			ce.entryStream = url.openStream();
			ce.entryDetailName = UrlFilePath;
		} catch (IOException ioe) {
			throw new DMReaderException(ioe.getMessage(), ioe);
		}
		return ce;
	}

	/**
	 * A file system named by the reader class's DMFileSystemTarget takes precedence and gets the
	 * properties before it is asked for the entry. Without one, the password settings decide
	 * between the password-aware archive path and the plain dispatcher.
	 */
	public static DMReaderEntryInfo getReaderEntryInfo(Class<? extends DMReader> clazz, String UrlFilePath, String encoding, DMProperty property) throws DMReaderException {
		IDMFileSystem source = null;
		try {
			source = getDMFileSource(clazz);
		} catch (Exception e) {
			throw new DMReaderException(e.getMessage(), e);
		}
		if (source != null) {
			source.setDMProperty(property);
			return source.getDMReaderEntryInfo(UrlFilePath, encoding);
		} else {
			// When ZIP_PASSWORD_PROTECTED is true, .7z and .zip paths are opened through
			// 7-Zip-JBinding with the decrypted password. The other known remote, command, tar and
			// gzip forms are rejected outright.
			boolean isZipPassword = property.getBooleanProperty("ZIP_PASSWORD_PROTECTED", false);
			if (isZipPassword) {
				String value = property.getPropertyDecrypt("ZIP_PASSWORD", "");
				// A missing or empty password stops here, before any file is opened.
				if (null == value || value.isEmpty()) {
					throw new DMReaderException("missing \"ZIP_PASSWORD\" property value.");
				}
				// The 4 and 1 passed along are stored unchanged as the entry's compressType.
				if (UrlFilePath.toLowerCase().endsWith(".7z")) {
					return getPwdZipEntryInfo(UrlFilePath, encoding, value, 4);
				}
				else if (UrlFilePath.toLowerCase().endsWith(".zip")) {
					return getPwdZipEntryInfo(UrlFilePath, encoding, value, 1);
				}
				else if (UrlFilePath.toLowerCase().startsWith("http://")) {
					throw new DMReaderException("compressed file with password protection does not support http protocol.");
				}
				else if (UrlFilePath.toLowerCase().startsWith("https://")) {
					throw new DMReaderException("compressed file with password protection does not support https protocol.");
				}
				else if (UrlFilePath.toLowerCase().startsWith("exe:")) {
					throw new DMReaderException("compressed file with password protection does not support exe file type.");
				}
				else if (UrlFilePath.toLowerCase().endsWith(".tgz")) {
					throw new DMReaderException("compressed file with password protection does not support .tgz file type.");
				}
				else if (UrlFilePath.toLowerCase().endsWith(".tar.gz")) {
					throw new DMReaderException("compressed file with password protection does not support .tar.gz file type.");
				}
				else if (UrlFilePath.toLowerCase().endsWith(".gz")) {
					throw new DMReaderException("compressed file with password protection does not support .gz file type.");
				}
				else if (UrlFilePath.toLowerCase().endsWith(".gzip")) {
					throw new DMReaderException("compressed file with password protection does not support .gzip file type.");
				}
			}
			
			// Reached when no password is required, or when one is but the path matches none of
			// the forms above, e.g. a plain "data.csv". The file is then read without a password.
			return getReaderEntryInfo(UrlFilePath, encoding);
		}
	} 

	/**
	 * Creates the annotation's file system class by reflection, which needs an accessible
	 * no-argument constructor. Returns null when the class has no DMFileSystemTarget.
	 */
	private static IDMFileSystem getDMFileSource(Class<? extends DMReader> clazz) throws Exception {
		DMFileSystemTarget target = clazz.getAnnotation(DMFileSystemTarget.class);
		IDMFileSystem source = null;
		if (target != null) {
			Class<? extends IDMFileSystem> fsc = target.value();
			source = fsc.newInstance();
		}
		return source;
	}
	
	/**
	 * Takes the first zip entry whose size is not zero. A size of -1 (unknown) also passes the
	 * test, so such an entry is taken.
	 */
	private static DMReaderEntryInfo getFirstZipEntryInfo(String UrlFilePath, String encoding)
			throws DMReaderException {
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
			final ZipFile zf = new ZipFile(UrlFilePath);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			ZipEntry firstEntry = null;
			while (entries.hasMoreElements()) {
				firstEntry = entries.nextElement();
				if (firstEntry.getSize() != 0) {
					break;
				}
			}
			// An archive with no entries ends up here. Because the FileNotFoundException is caught
			// below, it is reported with the FileReader.FileNotExist message.
			if (firstEntry == null) {
				zf.close();
				throw new FileNotFoundException("Zip file contains no valid entry!");
			}
			ce.entryName = firstEntry.getName();
			ce.encoding = encoding;
			try {
				// Closing the returned stream also closes the ZipFile, so the archive stays open
				// for as long as the caller reads. The finally closes it even when closing the
				// entry stream fails.
				ce.entryStream = new FilterInputStream(zf.getInputStream(firstEntry)) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							zf.close();
						}
					}
				};
			} catch (IOException e) {
				// No stream owns the ZipFile yet, so it has to be closed here or it would stay
				// open.
				zf.close();
				throw e;
			}
			// e.g. "/in/a.zip::rows.csv", using the name the ZipFile reports for the archive.
			ce.entryDetailName = zf.getName() + "::" + ce.entryName;
		} catch (FileNotFoundException fnfe) {
			String str = Messages.getString("FileReader.FileNotExist", UrlFilePath);
			throw new DMReaderException(str, fnfe);
		} catch (IOException ioe) {
			throw new DMReaderException(ioe.getMessage(), ioe);
		}
		return ce;
	}

	private static DMReaderEntryInfo getGZipEntryInfo(String UrlFilePath, String encoding) throws DMReaderException {
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
			File zf = new File(UrlFilePath);
			ce.compressType = DMReaderEntryInfo.GZIP;
			// A .gz file holds one compressed stream, so the entry is named after the file itself,
			// e.g. "rows.csv.gz".
			ce.entryName = zf.getName();
			FileInputStream in = new FileInputStream(zf);
			ce.encoding = encoding;
			// The GZIPInputStream constructor reads the gzip header, so a non-gzip file fails here
			// with an IOException and not later during reading.
			ce.entryStream = new GZIPInputStream(in);
			ce.entryDetailName = ce.entryName;
		} catch (FileNotFoundException fnfe) {
			String str = Messages.getString("FileReader.FileNotExist", UrlFilePath);
			throw new DMReaderException(str, fnfe);
		} catch (IOException ioe) {
			throw new DMReaderException(ioe.getMessage(), ioe);
		}
		return ce;
	}

	private static DMReaderEntryInfo getTgzEntryInfo(String UrlFilePath, String encoding) throws DMReaderException {
		TarArchiveInputStream is = null;
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
			is = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(UrlFilePath)));
			TarArchiveEntry firstEntry = null;

			// Skips zero-size entries, which include directory entries. The tar stream is left
			// positioned at the chosen entry, so reads return only that entry's bytes.
			while ((firstEntry = is.getNextTarEntry()) != null) {
				if (firstEntry.getSize() != 0) {
					break;
				}
			}
			if (firstEntry == null) {
				throw new FileNotFoundException("Zip file contains no valid entry!");
			}
			ce.entryName = firstEntry.getName();
			ce.encoding = encoding;
			// The whole tar stream is handed over; closing it also closes the gzip and file
			// streams beneath it.
			ce.entryStream = is;
			ce.entryDetailName = UrlFilePath + "::" + ce.entryName;
		} catch (FileNotFoundException fnfe) {
			String str = Messages.getString("FileReader.FileNotExist", UrlFilePath);
			throw new DMReaderException(str, fnfe);
		} catch (IOException ioe) {
			throw new DMReaderException(ioe.getMessage(), ioe);
		}
		return ce;
	}

	/**
	 * Opens a local file as is. The only checked failure is FileNotFoundException, which carries
	 * the FileReader.FileNotExist message.
	 */
	private static DMReaderEntryInfo getFileEntryInfo(String UrlFilePath, String encoding) throws DMReaderException {
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
			File file = new File(UrlFilePath);
			ce.compressType = DMReaderEntryInfo.NO_COMPRESS;
			ce.entryName = file.getName();
			ce.encoding = encoding;
			ce.entryStream = new FileInputStream(file);
			ce.entryDetailName = ce.entryName;
		} catch (FileNotFoundException e) {
			String str = Messages.getString("FileReader.FileNotExist", UrlFilePath);
			throw new DMReaderException(str, e);
		}
		return ce;
	}

	/**
	 * Opens the archive with 7-Zip-JBinding; the null format means the format is detected from the
	 * file. The first item that is not a folder is taken.
	 */
	private static DMReaderEntryInfo get7ZipEntryInfo(String UrlFilePath, String encoding) throws DMReaderException {
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
		    RandomAccessFile randomAccessFile = new RandomAccessFile(UrlFilePath, "r");
		    IInArchive inArchive = null;
		    try {
		    	inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
		    	ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();
		    	for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
		    	    if (!item.isFolder()) {
		    	    	ce.entryStream = new DM7ZipInputStreamHandler(item).getInputStream();
		    	    	ce.entryName = item.getPath();
		    	        break;
		    	    }
		    	}
		    } finally {
		    	// The entry is extracted into memory, so the archive and its file can be closed now.
		    	try {
		    		if (inArchive != null) {
		    			inArchive.close();
		    		}
		    	} finally {
		    		randomAccessFile.close();
		    	}
		    }
			// An archive that holds only folders, or nothing at all, reaches this point with no
			// stream.
			if (ce.entryStream == null) {
				throw new DMReaderException("File " + UrlFilePath + " contains no valid entry for processing.");
			}
			ce.compressType = DMReaderEntryInfo.SEVENZ;
			ce.encoding = encoding;
			ce.entryDetailName = ce.entryName;
		} catch (FileNotFoundException fnfe) {
			String str = Messages.getString("FileReader.FileNotExist", UrlFilePath);
			throw new DMReaderException(str, fnfe);
		} catch (SevenZipException e) {
			throw new DMReaderException("7z file processing error", e);
		} catch (IOException ioe) {
			throw new DMReaderException(ioe.getMessage(), ioe);
		}
		return ce;
	}

	/**
	 * Follows the same steps as get7ZipEntryInfo, but opens the chosen item with the password and
	 * records the caller's type as compressType. It serves both .7z and .zip paths.
	 */
	private static DMReaderEntryInfo getPwdZipEntryInfo(String UrlFilePath, String encoding, String password, int type) throws DMReaderException {
		DMReaderEntryInfo ce = new DMReaderEntryInfo();
		try {
		    RandomAccessFile randomAccessFile = new RandomAccessFile(UrlFilePath, "r");
		    IInArchive inArchive = null;
		    try {
		    	inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
		    	ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();
		    	for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
		    	    if (!item.isFolder()) {
		    	    	ce.entryStream = new DM7ZipInputStreamHandler(item).getInputStream(password);
		    	    	ce.entryName = item.getPath();
		    	        break;
		    	    }
		    	}
		    } finally {
		    	// The entry is extracted into memory, so the archive and its file can be closed now.
		    	try {
		    		if (inArchive != null) {
		    			inArchive.close();
		    		}
		    	} finally {
		    		randomAccessFile.close();
		    	}
		    }
			if (ce.entryStream == null) {
				throw new DMReaderException("File " + UrlFilePath + " contains no valid entry for processing.");
			}
			ce.compressType = type;
			ce.encoding = encoding;
			ce.entryDetailName = ce.entryName;
		} catch (FileNotFoundException fnfe) {
			String str = Messages.getString("FileReader.FileNotExist", UrlFilePath);
			throw new DMReaderException(str, fnfe);
		} catch (SevenZipException e) {
			throw new DMReaderException("compressed file with password protection processing error", e);
		} catch (IOException ioe) {
			throw new DMReaderException(ioe.getMessage(), ioe);
		}
		return ce;
	}
}
