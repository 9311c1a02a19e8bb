package com.torvibex.tool.stream;

import com.torvibex.tool.io.FileSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads a file one page at a time through {@link FileSystem#readFilePart},
 * so it works for every file store.
 */
public final class PagedFileInputStream extends InputStream
{
    private final String fileName;
    private final long fileLength;
    private final int pageSize;
    private long position;
    private byte[] page;
    private long pageOffset;

    /**
     * Opens a file.
     * @param fileName the file.
     * @param fileLength the length of the file; reading stops there.
     * @param offset the position to start reading.
     * @param pageSize the number of bytes read at a time.
     */
    public PagedFileInputStream( String fileName, long fileLength, long offset, int pageSize )
    {
        if ( pageSize <= 0 )
            throw new IllegalArgumentException( "PagedFileInputStream : Illegal page size " + pageSize );

        this.fileName = fileName;
        this.fileLength = fileLength;
        this.pageSize = pageSize;
        this.position = offset;
    }

    /**
     * Makes sure the current position is in the loaded page.
     * @return false at the end of the file.
     */
    private boolean loadPage() throws IOException
    {
        if ( position >= fileLength )
            return false;

        if ( page != null && position >= pageOffset && position < pageOffset + page.length )
            return true;

        int size = (int) Math.min( pageSize, fileLength - position );

        try
        {
            page = FileSystem.readFilePart( fileName, position, size );
        }
        catch ( IOException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new IOException( "PagedFileInputStream : Error while reading '" + fileName + "' at " + position, e );
        }

        pageOffset = position;

        // A short page means the file is shorter than announced.
        return page != null && page.length > 0;
    }

    @Override
    public int read() throws IOException
    {
        if ( !loadPage() )
            return -1;

        int b = page[(int) ( position - pageOffset )] & 0xFF;
        position++;
        return b;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException
    {
        if ( len == 0 )
            return 0;

        if ( !loadPage() )
            return -1;

        int index = (int) ( position - pageOffset );
        int n = Math.min( len, page.length - index );
        System.arraycopy( page, index, b, off, n );
        position += n;
        return n;
    }

    @Override
    public long skip( long n )
    {
        long skipped = Math.max( 0, Math.min( n, fileLength - position ) );
        position += skipped;
        return skipped;
    }

    @Override
    public int available()
    {
        if ( page == null || position < pageOffset || position >= pageOffset + page.length )
            return 0;

        return (int) ( pageOffset + page.length - position );
    }
}
