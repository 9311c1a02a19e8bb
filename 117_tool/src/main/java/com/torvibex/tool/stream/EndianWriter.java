package com.torvibex.tool.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers in a fixed byte order to byte arrays and streams.
 */
public final class EndianWriter
{
    /** Little endian (least significant byte first). */
    public static final EndianWriter LITTLE = new EndianWriter( true );

    private final boolean little;

    private EndianWriter( boolean little )
    {
        this.little = little;
    }

    /**
     * Writes a float at an index of a buffer.
     */
    public void writeBufferFloat( byte[] buffer, int index, float value )
    {
        int bits = Float.floatToIntBits( value );
        for ( int i = 0; i < 4; i++ )
        {
            int shift = little ? 8 * i : 8 * ( 3 - i );
            buffer[index + i] = (byte) ( bits >>> shift );
        }
    }

    /**
     * Writes a long at an index of a buffer.
     */
    public void writeBufferLong( byte[] buffer, int index, long value )
    {
        for ( int i = 0; i < 8; i++ )
        {
            int shift = little ? 8 * i : 8 * ( 7 - i );
            buffer[index + i] = (byte) ( value >>> shift );
        }
    }

    /**
     * Writes a float to a stream.
     */
    public void writeStreamFloat( OutputStream stream, float value ) throws IOException
    {
        byte[] bytes = new byte[4];
        writeBufferFloat( bytes, 0, value );
        stream.write( bytes );
    }

    /**
     * Writes the low byte of a value to a stream.
     */
    public void writeStreamByte( OutputStream stream, int value ) throws IOException
    {
        stream.write( value );
    }
}
