/*
 * Opens the output stream a writer will fill and wraps it in a DMWriterEntryInfo. A
 * DMFileSystemTarget annotation on the writer class hands the job to the named file system, after
 * giving it the properties. Without one, the path's suffix picks a zip, gzip or plain file stream,
 * and tar.gz or tgz is refused. Failures reach the caller as IOException, and the caller closes
 * the returned stream to finish the file.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public abstract class DMWriterEntryUtil {

	/**
	 * Get Writer Entry Info through the file system named by the writer's
	 * DMFileSystemTarget annotation, or by file extension when there is none.
	 */
	public static DMWriterEntryInfo getWriterEntryInfo(Class<? extends DMWriter> clazz, String UrlFilePath, String encoding, DMProperty property) throws IOException {
		IDMFileSystem source = null;
		try {
			source = getDMFileSource(clazz);
		} catch (Exception e) {
			// Reflection failures, such as a file system class without a usable no-argument
			// constructor, are wrapped so that this method declares only IOException.
			throw new IOException(e);
		}
		if (source != null) {
			source.setDMProperty(property);
			try {
				return source.getDMWriterEntryInfo(UrlFilePath, encoding);
			} catch (DMWriterException e) {
				throw new IOException(e);
			}
		} else {
			return getWriterEntryInfo(UrlFilePath, encoding);
		}
	}

	/**
	 * Get Writer Entry Info for a local output file, chosen by file extension
	 */
	public static DMWriterEntryInfo getWriterEntryInfo(String UrlFilePath, String encoding) throws IOException {
		// Suffixes are compared in lower case. .tgz and .tar.gz are refused before the .gz test,
		// so "out.tar.gz" throws instead of becoming a plain gzip file.
		if (UrlFilePath.toLowerCase().endsWith(".zip")) {
			return getZipEntryInfo(UrlFilePath, encoding);
		}
		if (UrlFilePath.toLowerCase().endsWith(".tgz") || UrlFilePath.toLowerCase().endsWith(".tar.gz")) {
			throw new IOException("tar.gz or tgz file format for writer is not yet supported!");
		}
		if (UrlFilePath.toLowerCase().endsWith(".gz") || UrlFilePath.toLowerCase().endsWith(".gzip")) {
			return getGZipEntryInfo(UrlFilePath, encoding);
		}
		return getFileEntryInfo(UrlFilePath, encoding);
	}

	private static IDMFileSystem getDMFileSource(Class<? extends DMWriter> clazz) throws Exception {
		DMFileSystemTarget target = clazz.getAnnotation(DMFileSystemTarget.class);
		IDMFileSystem source = null;
		if (target != null) {
			Class<? extends IDMFileSystem> fsc = target.value();
			source = fsc.newInstance();
		}
		return source;
	}

	private static DMWriterEntryInfo getZipEntryInfo(String UrlFilePath, String encoding) throws IOException {
		DMWriterEntryInfo ce = new DMWriterEntryInfo();
		// Strips the four-character ".zip" and names the single entry after what is left:
		// "/out/data.csv.zip" gives entry "data.csv", and "/out/report.zip" gives "report.out".
		String entryName = UrlFilePath.substring(0, UrlFilePath.length() - 4);
		if (!new File(entryName).getName().contains(".")) { // No extension left after stripping ".zip": append ".out"
			entryName = entryName + ".out";
		}
		// Only the base name is stored, so the folders of the path never appear inside the
		// archive. The extension test above also works on the base name, so a dot in a folder name
		// does not count.
		entryName = new File(entryName).getName();
		// Creates the archive file, or overwrites it if it exists.
		FileOutputStream dest = new FileOutputStream(UrlFilePath);
		ZipOutputStream out = new ZipOutputStream(dest);
		ZipEntry ze = new ZipEntry(entryName);
		// The entry is already open, so bytes written to the returned ZipOutputStream go into it;
		// closing that stream completes the archive.
		out.putNextEntry(ze);
		ce.compressType = DMWriterEntryInfo.ZIP;
		ce.entryName = entryName;
		ce.entryDetailName = UrlFilePath + "::" + entryName;
		ce.encoding = encoding;
		ce.entryStream = out;
		return ce;
	}

	private static DMWriterEntryInfo getGZipEntryInfo(String UrlFilePath, String encoding) throws IOException {
		DMWriterEntryInfo ce = new DMWriterEntryInfo();
		File zf = new File(UrlFilePath);
		ce.compressType = DMWriterEntryInfo.GZIP;
		// A gzip file has no inner entries, so its own name, e.g. "rows.csv.gz", serves as the
		// entry name.
		ce.entryName = zf.getName();
		ce.entryDetailName = ce.entryName;
		FileOutputStream out = new FileOutputStream(zf);
		ce.encoding = encoding;
		// GZIPOutputStream writes the header at once but the trailer only on close, so the stream
		// must be closed for the file to be complete.
		ce.entryStream = new GZIPOutputStream(out);
		return ce;
	}

	private static DMWriterEntryInfo getTgzEntryInfo(String UrlFilePath, String encoding) throws IOException {
		DMWriterEntryInfo ce = new DMWriterEntryInfo();
		String entryName = null;
		if (UrlFilePath.toLowerCase().endsWith(".tgz")) {
			entryName = UrlFilePath.substring(0, UrlFilePath.length() - 4) + ".tar";
		} else if (UrlFilePath.toLowerCase().endsWith(".tar.gz")) {
			entryName = UrlFilePath.substring(0, UrlFilePath.length() - 3);
		}
		entryName = new File(entryName).getName();
		TarArchiveOutputStream dest = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(UrlFilePath)));
		dest.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
		dest.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
		TarArchiveEntry entry = new TarArchiveEntry(entryName);
		dest.putArchiveEntry(entry);
		ce.compressType = DMWriterEntryInfo.TGZ;
		ce.entryName = entryName;
		ce.entryDetailName = UrlFilePath + "::" + entryName;
		ce.encoding = encoding;
		ce.entryStream = dest;
		return ce;
	}

	private static DMWriterEntryInfo getFileEntryInfo(String UrlFilePath, String encoding) throws IOException {
		DMWriterEntryInfo ce = new DMWriterEntryInfo();
		File file = new File(UrlFilePath);
		ce.compressType = DMWriterEntryInfo.NO_COMPRESS;
		ce.entryName = file.getName();
		ce.entryDetailName = ce.entryName;
		ce.encoding = encoding;
		// Creates or truncates the file. Bytes go straight to it, with no buffering or
		// compression.
		ce.entryStream = new FileOutputStream(file);
		return ce;
	}
}
