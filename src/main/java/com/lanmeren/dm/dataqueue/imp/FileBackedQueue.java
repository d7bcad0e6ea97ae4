package com.lanmeren.dm.dataqueue.imp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A queue which is backed by a temporary file to store objects which
 * have not been retrieved from the queue yet.
 **/
public class FileBackedQueue<E> {

	/**
	 * File which backs up the queue.
	 **/
	private File f;
	BufferedInputStream bis = null;
	BufferedOutputStream bos = null;

	private int count = 0;

	/**
	 * Ctor.
	 * 
	 * @throws IOException
	 *             if any I/O error occurs while trying to create an empty
	 *             temporary file.
	 **/
	public FileBackedQueue() throws IOException {
		// Each queue gets its own file under user.dir/tmp/queue, named with a random UUID.
		this(System.getProperty("user.dir", "C:/JCS/JCSAgent") + "/tmp/queue/q-" + UUID.randomUUID());
	}

	/**
	 * Ctor.
	 * 
	 * @param filename
	 *            Name of the file which backs up the queue.
	 * @throws IOException
	 *             if any I/O error occurs while trying to create an empty
	 *             temporary file.
	 **/
	public FileBackedQueue(String filename) throws IOException {

		this.f = new File(filename);
		// Only a missing file is created; an existing one is truncated to zero length by the
		// FileOutputStream below.
		if (!f.exists()) {
			if (f.getParent() != null) {
				f.getParentFile().mkdirs();
			}
			f.createNewFile();

		}
		// The read stream is opened before the write stream on the same file, so reads follow
		// writes in order.
		FileInputStream fis = new FileInputStream(f);
		bis = new BufferedInputStream(fis);
		FileOutputStream fos = new FileOutputStream(f);
		bos = new BufferedOutputStream(fos);
	}

	public synchronized int size() {
		return count;
	}

	public synchronized boolean offer(E e) {
		boolean retValue = false;

		try {
			ByteBuffer buffer = toByteBuffer(e);
			// Each record is a 4-byte big-endian length followed by the serialized object, e.g. a
			// 300-byte object gives 00 00 01 2C then 300 bytes.
			bos.write(toBytes(buffer.capacity()));
			bos.write(buffer.array());
			retValue = true;
			// count only grows when both writes succeed; a failed write returns false with
			// possibly a partial record in the file.
			count++;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return retValue;
	}

	// create a byte array of length 4
	private byte result[] = new byte[4];

	// integer to byte conversion
	private byte [] toBytes(int i) {
		result[0] = (byte) (i >> 24);
		result[1] = (byte) (i >> 16);
		result[2] = (byte) (i >> 8);
		result[3] = (byte) i;

		return result;
	}

	// convert back to integer
	private int toTnteger(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	/**
	 * Returns null when empty or when reading or deserializing fails.
	 */
	public synchronized E poll() {
		E ret = null;
		ByteBuffer	retBuffer = null;
		try {
			if (count > 0) {
			
				// flush data into file
				bos.flush();
				// read 4 bytes to get the capacity of the next object
				bis.read(result);
				// Assumes each read fills the whole array; short reads are not retried.
				int arraySize = toTnteger(result);
				byte[] array = new byte[arraySize];
				bis.read(array);
				retBuffer = ByteBuffer.allocate(array.length);
				retBuffer.put(array);
				retBuffer.flip();
				ret = fromByteBuffer(retBuffer);
				// count drops only after a full record is read and decoded.
				count--;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}



	/**
	 * Closes the streams but leaves the file; call delete to remove it.
	 */
	public void close() {
		if (bos != null) {
			try {
				bos.close();
			} catch (IOException e) {
			}
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}
	}
	
	public void delete(){
		if(f != null){
			f.delete();
		}
	}

	private ByteBuffer toByteBuffer(E e) throws IOException {
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ObjectOutputStream outStream = new ObjectOutputStream(outBytes);
		outStream.writeObject(e);
		outStream.close();
		return ByteBuffer.wrap(outBytes.toByteArray());
	}

	private E fromByteBuffer(ByteBuffer buffer)
			throws IOException, ClassNotFoundException {
		ByteArrayInputStream inBytes = new ByteArrayInputStream(buffer.array());
		ObjectInputStream inStream = new ObjectInputStream(inBytes);
		// Unchecked cast: a wrong stored type shows only where the caller uses the result.
		E copied = (E) inStream.readObject();
		inStream.close();
		return copied;
	}

}
