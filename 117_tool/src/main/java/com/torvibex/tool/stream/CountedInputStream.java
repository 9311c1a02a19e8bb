package com.torvibex.tool.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read (and skipped) from the stream it wraps.
 */
public final class CountedInputStream extends FilterInputStream
{
    private long count;

    /**
     * Wraps a stream.
     */
    public CountedInputStream( InputStream stream )
    {
        super( stream );
    }

    /**
     * Gets the wrapped stream.
     */
    public InputStream getStream()
    {
        return in;
    }

    /**
     * Gets the number of bytes read so far.
     */
    public long getCount()
    {
        return count;
    }

    @Override
    public int read() throws IOException
    {
        int b = in.read();
        if ( b >= 0 )
            count++;
        return b;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        int n = in.read( b, off, len );
        if ( n > 0 )
            count += n;
        return n;
    }

    @Override
    public long skip( long n ) throws IOException
    {
        long skipped = in.skip( n );
        if ( skipped > 0 )
            count += skipped;
        return skipped;
    }

    /**
     * Marks are not supported, since a reset would spoil the count.
     */
    @Override
    public boolean markSupported()
    {
        return false;
    }
}
