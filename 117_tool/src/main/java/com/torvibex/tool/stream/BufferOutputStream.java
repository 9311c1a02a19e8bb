/*
 * Collects written bytes in a byte array that grows on demand, with size counting the valid
 * prefix. Callers read the result either as the live backing array plus getSize, or as a copy from
 * getTrimmedBuffer or cloneBuffer. clear and setSize only move the count, so later writes
 * overwrite the old bytes in place.
 */
package com.torvibex.tool.stream;

import com.torvibex.tool.Numbers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A lightweight, growable buffer output stream. Note that this class is not thread safe.
 *
 */
public final class BufferOutputStream extends OutputStream
{
	private byte[] buffer;
	private int size;
	
	/**
	 * pos is the number of bytes of initialBuffer already treated as written, so writing resumes
	 * after them.
	 */
	public BufferOutputStream( byte[] initialBuffer, int pos )
	{
		if ( initialBuffer == null )
			throw new IllegalArgumentException( "BufferOutputStream : Initial buffer is null" );
		
		if ( initialBuffer.length == 0 )
			throw new IllegalArgumentException( "BufferOutputStream : Initial buffer has length 0" );
		
		this.buffer = initialBuffer;
		this.size = pos;
	}

	public BufferOutputStream( byte[] initialBuffer )
	{
		this( initialBuffer, 0 );
	}

	public BufferOutputStream( int initialCapacity )
	{
		this( new byte[initialCapacity] );
	}
	
	public BufferOutputStream()
	{
		this( 256 );
	}

	public final void clear()
	{
		size = 0;
	}
	
	public final int getSize()
	{
		return size;
	}
	
	public final void setSize( int newSize )
	{
		size = newSize;
	}
	
	public final byte[] getBuffer()
	{
		return buffer;
	}


	/**
	 * When the count equals the array length, the backing array itself is returned rather than a
	 * copy.
	 */
	public final byte[] getTrimmedBuffer()
	{
		if ( size == buffer.length )
			return buffer;
		
		byte[] arr = new byte[size];
		Numbers.byteArrayCopy( buffer, 0, arr, 0, size );
		return arr;
	}

	public final byte getBufferValue( int pos )
	{
		return Numbers.getArrayByte( buffer, pos );
	}

	public final byte[] cloneBuffer()
	{
		byte[] arr = new byte[size];
		Numbers.byteArrayCopy( buffer, 0, arr, 0, arr.length );
		return arr;
	}
    
    /**
     * @see java.io.OutputStream#write(int)
     */
	public final void write( int b ) throws IOException 
	{
		// A full array is doubled before the byte is stored, for example from 256 to 512.
		if ( size == buffer.length )
		{
			byte[] newBuffer = buffer;
			buffer = new byte[buffer.length << 1];
			Numbers.byteArrayCopy( newBuffer, 0, buffer, 0, newBuffer.length );
		}

		Numbers.setArrayByteAsInt( buffer, size, b );
		++size;
	}

	public final void write( byte[] data, int offset, int dataLength ) throws IOException
	{
		// Grows to the larger of double the length and the needed size plus 1024 spare bytes. For
		// example, length 256 with 200 used and 100 incoming needs 300, so the array becomes
		// max(512, 1324) = 1324.
		if ( size + dataLength > buffer.length )
		{
			int lminreq = size + dataLength + 1024;
			
			byte[] newBuffer = buffer;
			buffer = new byte[ Numbers.maxInt( buffer.length << 1, lminreq ) ];
			Numbers.byteArrayCopy( newBuffer, 0, buffer, 0, newBuffer.length );
		}

		Numbers.byteArrayCopy( data, offset, buffer, size, dataLength );
		size += dataLength;
	}
}
