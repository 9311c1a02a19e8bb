/*
 * Appends each written byte to an in-memory StringBuffer as one char, and getStringBuffer exposes
 * that buffer. After close, single-byte writes and flush throw IOException.
 */
package com.torvibex.tool.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an OutputStream which writes its output to a StringBuffer.
 * 
 */
public class StringBufferOutputStream extends OutputStream
{
    private StringBuffer buffer = new StringBuffer();
    private boolean closed;

    public StringBuffer getStringBuffer()
    {
        return buffer;
    }
    
    /**
     * @see java.io.OutputStream#write( int )
     */
    public void write( int b ) throws IOException
    {
        if ( closed )
            throw new IOException( "The outputstream is closed." );
        
        buffer.append( (char)( b & 0xFF ) );
    }
    
    /**
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException
    {
        // A second close throws rather than being ignored.
        if ( closed )
            throw new IOException( "StringBufferOutputStream: The outputstream is already closed." );

        closed = true;
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException
    {
        if ( closed )
            throw new IOException( "StringBufferOutputStream: The outputstream is already closed." );
    }

    /**
     * @see java.io.OutputStream#write(byte[])
     */
    public void write( byte[] b ) throws IOException
    {
        write( b, 0, b.length );
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write( byte[] b, int off, int len ) throws IOException
    {
        // Routes each byte through write(int), so the closed check runs for every byte.
        for ( int i = off ; i < off + len ; ++i )
            write( b[i] );
    }
}
