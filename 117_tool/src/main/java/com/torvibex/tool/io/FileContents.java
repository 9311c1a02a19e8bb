package com.torvibex.tool.io;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * A set of file parts to load in one go ({@link FileSystem#readFileContents}), and afterwards
 * their contents. A requested part is kept once, however often it is requested.
 */
public final class FileContents {
	private final ArrayList<String> fileNames = new ArrayList<String>();
	private final ArrayList<Long> offsets = new ArrayList<Long>();
	private final ArrayList<Integer> lengths = new ArrayList<Integer>();
	private ArrayList<byte[]> contents;

	/**
	 * Creates an empty request.
	 */
	public FileContents() {
	}

	/**
	 * Requests a part of a file; the length is cut off at the end of the file.
	 * @param fileName the file.
	 * @param fileLength the length of the file.
	 * @param offset the position of the part.
	 * @param length the length of the part.
	 */
	public void requestFilePart(String fileName, long fileLength, long offset, int length) {
		if (offset + length > fileLength)
			length = (int) Math.max(0, fileLength - offset);
		if (findPart(fileName, offset, length, false) >= 0)
			return;
		fileNames.add(fileName);
		offsets.add(offset);
		lengths.add(length);
	}

	/**
	 * Gets loaded data: the bytes of a range inside one of the requested parts.
	 * @return the bytes, or null if no loaded part holds the range.
	 */
	public byte[] readFilePart(String fileName, long offset, int length) {
		if (contents == null) return null;
		int i = findPart(fileName, offset, length, true);
		if (i < 0) return null;
		byte[] part = contents.get(i);
		int start = (int) (offset - offsets.get(i));
		if (start == 0 && length == part.length) return part;
		byte[] data = new byte[length];
		System.arraycopy(part, start, data, 0, length);
		return data;
	}

	/**
	 * Finds the part that holds a range.
	 * @param loaded true to look at the loaded bytes, false at the requested lengths.
	 * @return the part index, or -1.
	 */
	private int findPart(String fileName, long offset, int length, boolean loaded) {
		for (int i = 0; i < fileNames.size(); i++) {
			if (!fileNames.get(i).equals(fileName)) continue;
			long partOffset = offsets.get(i);
			int partLength = loaded ? ((contents.get(i) == null) ? 0 : contents.get(i).length) : lengths.get(i);
			if (offset >= partOffset && offset + length <= partOffset + partLength) return i;
		}
		return -1;
	}

	/**
	 * Gets the number of requested parts.
	 */
	public int getPartCount() {
		return fileNames.size();
	}

	/**
	 * Gets the file of a part.
	 */
	public String getPartFileName(int i) {
		return fileNames.get(i);
	}

	/**
	 * Gets the position of a part.
	 */
	public long getPartOffset(int i) {
		return offsets.get(i);
	}

	/**
	 * Gets the length of a part.
	 */
	public int getPartLength(int i) {
		return lengths.get(i);
	}

	/**
	 * Gets the total length of the requested parts.
	 */
	public long getTotalLength() {
		long total = 0;
		for (int length : lengths) total += length;
		return total;
	}

	/**
	 * Sets the loaded contents, one array for each part in the order of the parts.
	 */
	public void setPartContents(ArrayList<byte[]> contents) {
		if (contents.size() != fileNames.size())
			throw new IllegalArgumentException("FileContents : Got " + contents.size() + " contents for " + fileNames.size() + " parts");
		this.contents = contents;
	}

	/**
	 * Prints the requested parts to the log.
	 */
	public void printInfo() {
		Message.print("FileContents", "Requested " + getPartCount() + " parts, " + getTotalLength() + " bytes" + ((contents == null) ? "" : " (loaded)"));
	}
}
