package com.torvibex.tool.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads numbers in a fixed byte order from byte arrays and streams. Bytes and shorts are read
 * unsigned.
 */
public final class EndianReader
{
    /** Little endian (least significant byte first). */
    public static final EndianReader LITTLE = new EndianReader( true );

    /** Big endian (most significant byte first). */
    public static final EndianReader BIG = new EndianReader( false );

    private final boolean little;

    private EndianReader( boolean little )
    {
        this.little = little;
    }

    /**
     * Reads an unsigned byte (0 to 255) at an index of a buffer.
     */
    public int readBufferByte( byte[] buffer, int index )
    {
        return buffer[index] & 0xFF;
    }

    /**
     * Reads an unsigned short (0 to 65535) at an index of a buffer.
     */
    public int readBufferShort( byte[] buffer, int index )
    {
        return (int) readBuffer( buffer, index, 2 );
    }

    /**
     * Reads an int at an index of a buffer.
     */
    public int readBufferInt( byte[] buffer, int index )
    {
        return (int) readBuffer( buffer, index, 4 );
    }

    /**
     * Reads a long at an index of a buffer.
     */
    public long readBufferLong( byte[] buffer, int index )
    {
        return readBuffer( buffer, index, 8 );
    }

    /**
     * Reads a float at an index of a buffer.
     */
    public float readBufferFloat( byte[] buffer, int index )
    {
        return Float.intBitsToFloat( readBufferInt( buffer, index ) );
    }

    /**
     * Reads a double at an index of a buffer.
     */
    public double readBufferDouble( byte[] buffer, int index )
    {
        return Double.longBitsToDouble( readBufferLong( buffer, index ) );
    }

    /**
     * Reads an unsigned byte (0 to 255) from a stream.
     * @throws EOFException at the end of the stream.
     */
    public int readStreamByte( InputStream stream ) throws IOException
    {
        int b = stream.read();
        if ( b < 0 )
            throw new EOFException( "EndianReader : Unexpected end of stream" );
        return b;
    }

    /**
     * Reads a float from a stream.
     * @throws EOFException at the end of the stream.
     */
    public float readStreamFloat( InputStream stream ) throws IOException
    {
        byte[] bytes = new byte[4];
        for ( int i = 0; i < bytes.length; i++ )
            bytes[i] = (byte) readStreamByte( stream );
        return readBufferFloat( bytes, 0 );
    }

    /**
     * Combines size bytes at an index into a number, in this byte order.
     */
    private long readBuffer( byte[] buffer, int index, int size )
    {
        long value = 0;
        for ( int i = 0; i < size; i++ )
        {
            int b = buffer[index + ( little ? size - 1 - i : i )] & 0xFF;
            value = ( value << 8 ) | b;
        }
        return value;
    }
}
