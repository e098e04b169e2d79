package com.beldara.queue;

import com.midaro.TalteLorLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * File-backed queue: entries are appended to &lt;dir&gt;/&lt;name&gt;.dat as a 4-byte length and the
 * data; the first 8 bytes of the file hold the offset of the oldest entry. Once every entry has
 * been taken, the file is cut back to its header.
 * 
 */

public class FilePersistentQueue implements PersistentQueue {

	private RandomAccessFile file;
	private int maxBytes;
	private long head;
	private long count = 0L;

	public FilePersistentQueue(String dir, String name, int maxBytes, TalteLorLogger logger) throws IOException {
		this.maxBytes = maxBytes;
		new File(dir).mkdirs();
		file = new RandomAccessFile(new File(dir, name + ".dat"), "rwd");
		if (file.length() < 8L) {
			file.setLength(0L);
			file.writeLong(8L);
		}
		file.seek(0L);
		head = file.readLong();
		// Count the entries left from an earlier run
		long pos = head;
		for (; pos + 4L <= file.length(); count++) {
			file.seek(pos);
			long next = pos + 4L + file.readInt();
			if (next > file.length()) {
				break;
			}
			pos = next;
		}
		// Drop an entry that was only partly written
		if (pos < file.length()) {
			file.setLength(pos);
		}
	}

	@Override
	public synchronized void enqueue(byte[] data) throws IOException {
		if (file.length() + 4L + data.length > maxBytes) {
			throw new IOException("Queue file is full (" + maxBytes + " bytes)");
		}
		file.seek(file.length());
		file.writeInt(data.length);
		file.write(data);
		count++;
	}

	@Override
	public synchronized byte[] dequeue() throws IOException {
		byte[] data = peek();
		if (data != null) {
			head += 4L + data.length;
			count--;
			if (count == 0L) {
				file.setLength(8L);
				head = 8L;
			}
			file.seek(0L);
			file.writeLong(head);
		}
		return data;
	}

	@Override
	public synchronized byte[] peek() throws IOException {
		if (count == 0L) {
			return null;
		}
		file.seek(head);
		byte[] data = new byte[file.readInt()];
		file.readFully(data);
		return data;
	}

	@Override
	public synchronized long size() {
		return count;
	}

}
