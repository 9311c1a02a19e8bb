package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.io.FileSystem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the little-endian fields of an OMI record from a byte array, and writes them to a stream.
 */
public final class FileBuffer
{
	private final byte[] buffer;
	private int position;

	/**
	 * Create a buffer reading from a position.
	 *
	 * @param buffer The bytes.
	 * @param position The position of the first field to read.
	 */
	public FileBuffer (byte[] buffer, int position)
	{
		this.buffer = buffer;
		this.position = position;
	}

	/**
	 * Read a part of a file.
	 *
	 * @param fileName File name.
	 * @param location Position of the part.
	 * @param length Length of the part.
	 * @return Buffer reading the part from its start.
	 * @exception java.lang.Exception If the file cannot be read.
	 */
	public static FileBuffer readFromFile (String fileName, long location, int length)
		throws Exception
	{
		return new FileBuffer (FileSystem.readFilePart (fileName, location, length), 0);
	}

	/**
	 * @return Number of bytes of the buffer.
	 */
	public final int getLength()
	{
		return buffer.length;
	}

	/**
	 * @param position Position of the next field to read.
	 */
	public final void setPosition (int position)
	{
		this.position = position;
	}

	/**
	 * Read an unsigned value of some bytes.
	 *
	 * @param n Number of bytes, 1 to 8.
	 * @return Value.
	 */
	public final long readLongN (int n)
	{
		long value = 0L;
		for (int i = 0; i < n; i++)
		{
			value |= ((long)(buffer [position++] & 0xFF)) << (8 * i);
		}
		return value;
	}

	/**
	 * @return Unsigned byte.
	 */
	public final int readByte()
	{
		return buffer [position++] & 0xFF;
	}

	/**
	 * @return Unsigned 16-bit value.
	 */
	public final int readShort()
	{
		return (int)readLongN (2);
	}

	/**
	 * @return Unsigned 24-bit value.
	 */
	public final int readInt3()
	{
		return (int)readLongN (3);
	}

	/**
	 * @return 32-bit value.
	 */
	public final int readInt()
	{
		return (int)readLongN (4);
	}

	/**
	 * @return 64-bit value.
	 */
	public final long readLong()
	{
		return readLongN (8);
	}

	/**
	 * @return 64-bit floating point value.
	 */
	public final double readDouble()
	{
		return Double.longBitsToDouble (readLong());
	}

	/**
	 * @param count Number of values.
	 * @return 32-bit values.
	 */
	public final int[] readInts (int count)
	{
		int[] values = new int [count];
		for (int i = 0; i < count; i++)
		{
			values [i] = readInt();
		}
		return values;
	}

	/**
	 * Write the lowest bytes of a value.
	 *
	 * @param out Stream.
	 * @param value Value.
	 * @param n Number of bytes, 1 to 8.
	 * @exception java.io.IOException If writing fails.
	 */
	public static void writeLongN (OutputStream out, long value, int n)
		throws IOException
	{
		for (int i = 0; i < n; i++)
		{
			out.write ((int)(value >>> (8 * i)) & 0xFF);
		}
	}

	/**
	 * @param out Stream.
	 * @param value Byte.
	 * @exception java.io.IOException If writing fails.
	 */
	public static void writeByte (OutputStream out, int value)
		throws IOException
	{
		out.write (value & 0xFF);
	}

	/**
	 * @param out Stream.
	 * @param value 16-bit value.
	 * @exception java.io.IOException If writing fails.
	 */
	public static void writeShort (OutputStream out, int value)
		throws IOException
	{
		writeLongN (out, value, 2);
	}

	/**
	 * @param out Stream.
	 * @param value 24-bit value.
	 * @exception java.io.IOException If writing fails.
	 */
	public static void writeInt3 (OutputStream out, int value)
		throws IOException
	{
		writeLongN (out, value, 3);
	}

	/**
	 * @param out Stream.
	 * @param value 32-bit value.
	 * @exception java.io.IOException If writing fails.
	 */
	public static void writeInt (OutputStream out, int value)
		throws IOException
	{
		writeLongN (out, value, 4);
	}

	/**
	 * @param out Stream.
	 * @param value 64-bit value.
	 * @exception java.io.IOException If writing fails.
	 */
	public static void writeLong (OutputStream out, long value)
		throws IOException
	{
		writeLongN (out, value, 8);
	}

	/**
	 * @param out Stream.
	 * @param value 64-bit floating point value.
	 * @exception java.io.IOException If writing fails.
	 */
	public static void writeDouble (OutputStream out, double value)
		throws IOException
	{
		writeLong (out, Double.doubleToLongBits (value));
	}
}
