/*
 * Copies one file into another: copy sizes the destination to the source length, then doCopy reads
 * and writes one buffer's worth at a time until the range is done.
 */
package com.jalvito.jnlp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

	public static void doCopy (RandomAccessFile fromFile, RandomAccessFile toFile, long fp,
			long length, byte[] buffer) throws IOException {
		long maxLen = fromFile.length() - fp;
		
		if (fp < 0 || length <= 0 || maxLen <= 0) {
			return;
		}
		
		// Length is capped to the bytes that remain, so offset 100 in a 150-byte file copies at
		// most 50 bytes.
		if (length > maxLen) {
			length = maxLen;
		}
		
		fromFile.seek(fp);

		while (true) {
			int len = (int) Math.min(buffer.length, length);
			int read = fromFile.read(buffer, 0, len);

			// Stops at end of file even if some of the requested length is still left.
			if (read <= 0) {
				break;
			}

			toFile.write(buffer, 0, read);
			fp += read;
			length -= read;
		}
	}

	public static void copy(File fromFile, File toFile, byte[] buffer) throws IOException {
		RandomAccessFile fromRaFile = new RandomAccessFile(fromFile, "r");
		RandomAccessFile toRaFile = new RandomAccessFile(toFile, "rw");
		
		// Ensure the destination is the correct length.
		toRaFile.setLength(fromFile.length());
	
		doCopy(fromRaFile, toRaFile, 0, fromFile.length(), buffer);		
		fromRaFile.close();
		toRaFile.close();
	}
}
