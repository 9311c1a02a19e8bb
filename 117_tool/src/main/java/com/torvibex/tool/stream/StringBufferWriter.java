package com.torvibex.tool.stream;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that appends its output to a string builder.
 */
public final class StringBufferWriter extends Writer
{
    private final StringBuilder buffer;
    private boolean closed;

    /**
     * Creates a writer that appends to a builder.
     */
    public StringBufferWriter( StringBuilder buffer )
    {
        this.buffer = buffer;
    }

    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException
    {
        if ( closed )
            throw new IOException( "StringBufferWriter : The writer is closed" );
        buffer.append( cbuf, off, len );
    }

    @Override
    public void write( String str ) throws IOException
    {
        if ( closed )
            throw new IOException( "StringBufferWriter : The writer is closed" );
        buffer.append( str );
    }

    @Override
    public void flush()
    {
        // Nothing is held back.
    }

    @Override
    public void close()
    {
        closed = true;
    }
}
