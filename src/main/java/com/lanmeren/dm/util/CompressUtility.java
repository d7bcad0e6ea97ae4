/*
 * Compresses byte arrays into zlib-wrapped deflate data at the fastest level, or into GZIP data,
 * and expands both formats back into byte arrays. Each compress call builds a fresh Deflater or
 * GZIP stream, writes the input once and closes the stream so the trailer is flushed. The result
 * goes either to a caller's stream, which is closed as well, or to an in-memory buffer. Decompress
 * methods read 256 bytes at a time until end of stream. Output of compressData must be read back
 * by decompressData, and GZIP output by decompressDataGZIP; mixing the two formats raises an
 * IOException.
 */
package com.lanmeren.dm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressUtility {
	public void compressData(byte[] data, OutputStream out) throws IOException {
		// BEST_SPEED favours speed over ratio. The Deflater is passed in explicitly, so the stream
		// does not end it on close and end() must free it afterwards.
		Deflater d = new Deflater(Deflater.BEST_SPEED);
		DeflaterOutputStream dout = new DeflaterOutputStream(out, d);
		dout.write(data);
		// Closing writes the remaining compressed bytes and trailer, and also closes the caller's
		// out stream.
		dout.close();
		d.end();
	}

	public void compressData(byte[] data, int offset, int length, OutputStream out) throws IOException {
		Deflater d = new Deflater(Deflater.BEST_SPEED);
		DeflaterOutputStream dout = new DeflaterOutputStream(out, d);
		dout.write(data, offset, length);
		dout.close();
		d.end();
	}

	public byte[] compressData(byte[] data) throws IOException {
		// 256 is only the starting capacity; the buffer grows as needed.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
		Deflater d = new Deflater(Deflater.BEST_SPEED);
		DeflaterOutputStream dout = new DeflaterOutputStream(bout, d);
		dout.write(data);
		dout.close();
		d.end();
		return bout.toByteArray();
	}

	/**
	 * size only sets the buffer's initial capacity, for example an expected output length; it
	 * never limits the output.
	 */
	public byte[] compressData(byte[] data, int size) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
		Deflater d = new Deflater(Deflater.BEST_SPEED);
		DeflaterOutputStream dout = new DeflaterOutputStream(bout, d);
		dout.write(data);
		dout.close();
		d.end();
		return bout.toByteArray();
	}

	public byte[] compressData(byte[] data, int size, int offset, int length) throws IOException {

		// Starts with half of size, so 1000 gives 500 bytes; a negative result falls back to size
		// itself.
		int bufsize = (int)(size * 0.5);
		if (bufsize < 0)
			bufsize = size;

		ByteArrayOutputStream bout = new ByteArrayOutputStream(bufsize);
		Deflater d = new Deflater(Deflater.BEST_SPEED);
		DeflaterOutputStream dout = new DeflaterOutputStream(bout, d);
		dout.write(data, offset, length);
		dout.close();
		d.end();
		return bout.toByteArray();
	}

	/**
	 * GZIP output carries a header and a CRC trailer, which close writes; close also closes out.
	 */
	public void compressDataGZIP(byte[] data, OutputStream out) throws IOException {
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data);
		gz.close();
	}

	public byte[] compressDataGZIP(byte[] data) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
		GZIPOutputStream gz = new GZIPOutputStream(bout);
		gz.write(data);
		gz.close();
		return bout.toByteArray();
	}

	public byte[] compressDataGZIP(byte[] data, int size) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
		GZIPOutputStream gz = new GZIPOutputStream(bout);
		gz.write(data);
		gz.close();
		return bout.toByteArray();
	}

	public byte[] decompressData(byte[] ba) throws IOException {

		ByteArrayInputStream bai = new ByteArrayInputStream(ba);
		InflaterInputStream ifis = new InflaterInputStream(bai);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);

		byte[] b = new byte[256];
		int n = 0;
		// read returns -1 only at the end of the compressed data, and each chunk of up to 256
		// bytes is appended.
		while ((n = ifis.read(b)) != -1)
			bout.write(b, 0, n);
		ifis.close();

		// Closing a ByteArrayOutputStream has no effect, so its bytes stay readable.
		bout.close();
		return bout.toByteArray();
	}

	public byte[] decompressData(byte[] ba, int offset, int length) throws IOException {

		ByteArrayInputStream bai = new ByteArrayInputStream(ba, offset, length);
		InflaterInputStream ifis = new InflaterInputStream(bai);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);

		byte[] b = new byte[256];
		int n = 0;
		while ((n = ifis.read(b)) != -1)
			bout.write(b, 0, n);
		ifis.close();

		bout.close();
		return bout.toByteArray();
	}

	public byte[] decompressData(InputStream in) throws IOException {

		InflaterInputStream ifis = new InflaterInputStream(in);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);

		byte[] b = new byte[256];
		int n = 0;
		while ((n = ifis.read(b)) != -1)
			bout.write(b, 0, n);
		// Closing the inflater stream also closes the caller's in.
		ifis.close();

		bout.close();
		return bout.toByteArray();
	}

	public byte[] decompressDataGZIP(byte[] ba) throws IOException {

		ByteArrayInputStream bai = new ByteArrayInputStream(ba);
		GZIPInputStream gzipin = new GZIPInputStream(bai);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);

		byte[] b = new byte[256];
		while (true) {
			int n = gzipin.read(b);
			if (n == -1)
				break;
			bout.write(b, 0, n);
		}
		gzipin.close();

		bout.close();
		return bout.toByteArray();
	}

	public byte[] decompressDataGZIP(InputStream in) throws IOException {

		GZIPInputStream gzipin = new GZIPInputStream(in);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);

		byte[] b = new byte[256];
		while (true) {
			int n = gzipin.read(b);
			if (n == -1)
				break;
			bout.write(b, 0, n);
		}
		gzipin.close();

		bout.close();
		return bout.toByteArray();
	}
}
