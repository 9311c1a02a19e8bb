package com.torvibex.toolx.image.ext.oif.compression;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Output stream into a growing byte array that can be reset and reused. The array is handed
 * out as it is: only its first {@link #getSize()} bytes are data.
 */
public final class ArrayOutputStream extends OutputStream {

	private byte[] array;
	private int size;

	/**
	 * Create an empty stream.
	 */
	public ArrayOutputStream() {
		this(1024);
	}

	/**
	 * Create an empty stream.
	 * @param initialSize The initial array size.
	 */
	public ArrayOutputStream(int initialSize) {
		this.array = new byte[Math.max(16, initialSize)];
		this.size = 0;
	}

	/**
	 * Create a stream holding data already.
	 * @param array The array.
	 * @param size The number of data bytes at its start.
	 */
	public ArrayOutputStream(byte[] array, int size) {
		this.array = array;
		this.size = size;
	}

	private void ensure(int needed) {
		if (needed > array.length) {
			array = Arrays.copyOf(array, Math.max(needed, array.length * 2));
		}
	}

	@Override
	public void write(int b) {
		ensure(size + 1);
		array[size++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(size + len);
		System.arraycopy(b, off, array, size, len);
		size += len;
	}

	/**
	 * Drops the data, keeping the array.
	 */
	public void reset() {
		size = 0;
	}

	/**
	 * @return The array; its first {@link #getSize()} bytes are data.
	 */
	public byte[] getArray() {
		return array;
	}

	/**
	 * @return The number of data bytes.
	 */
	public int getSize() {
		return size;
	}
}
