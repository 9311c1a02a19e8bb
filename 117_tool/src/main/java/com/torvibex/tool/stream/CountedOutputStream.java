package com.torvibex.tool.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts the bytes written to the stream it wraps.
 */
public final class CountedOutputStream extends FilterOutputStream
{
    private long count;

    /**
     * Wraps a stream.
     */
    public CountedOutputStream( OutputStream stream )
    {
        super( stream );
    }

    /**
     * Gets the wrapped stream.
     */
    public OutputStream getStream()
    {
        return out;
    }

    /**
     * Gets the number of bytes written so far.
     */
    public long getCount()
    {
        return count;
    }

    @Override
    public void write( int b ) throws IOException
    {
        out.write( b );
        count++;
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException
    {
        // Passed on as a whole, not byte by byte as FilterOutputStream would.
        out.write( b, off, len );
        count += len;
    }
}
