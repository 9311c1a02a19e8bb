package com.torvibex.tool.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream that writes to a random access file at its current file pointer.
 */
public final class RandomAccessFileOutputStream extends OutputStream
{
    private final RandomAccessFile file;

    /**
     * Writes to a file; the file pointer advances with each write.
     */
    public RandomAccessFileOutputStream( RandomAccessFile file )
    {
        this.file = file;
    }

    @Override
    public void write( int b ) throws IOException
    {
        file.write( b );
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException
    {
        file.write( b, off, len );
    }

    /**
     * Closes the file.
     */
    @Override
    public void close() throws IOException
    {
        file.close();
    }
}
