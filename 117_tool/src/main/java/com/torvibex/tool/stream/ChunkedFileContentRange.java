/*
 * Serves a byte range of one file as successive chunks. position starts at start, and each
 * getNextPart call reads up to chunkSize bytes from there and advances it, until start +
 * contentSize is reached. getRemainingSize and getRequestedSize derive the bytes left and the
 * bytes already read from that same position.
 */
package com.torvibex.tool.stream;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

/**
 * This defines a chunked content provider reading from a file.
 * Note that only the specified range of the file is used.
 * 
 */
public final class ChunkedFileContentRange implements ChunkedContentProvider
{
    private String path;
    private long start;
    private long contentSize;
    private int chunkSize;
    private long position;
    
    public ChunkedFileContentRange( String path, long start, long contentSize, int chunkSize )
    {
        this.path = path;
        this.start = start;
        this.contentSize = contentSize;
        this.chunkSize = chunkSize;
        
        position = start;
    }
    
    public final long getContentSize()
    {
        return contentSize;
    }
    
    public final long getRemainingSize()
    {
        return start + contentSize - position;
    }
    
    public final long getRequestedSize()
    {
        return position - start;
    }
    
    public final byte[] getNextPart() throws Exception
    {
        // Clamps the read to the end of the range. With start 100, contentSize 250 and chunkSize
        // 100, the calls read 100, 100 and 50 bytes, and then return null.
        long endpos = start + contentSize;
        long readpos = position + chunkSize;
        
        if ( readpos > endpos )
            readpos = endpos;
        
        long readsize = readpos - position;
        
        if ( readsize <= 0 )
            return null;

        Message.print( "ChunkedFileContentRange", "Reading chunk " + position + " size " + readsize + " of '" + path + "'" );
        
        byte[] chunk = FileSystem.readFilePart( path, position, (int)readsize );
        position += readsize;

        return chunk;
    }
}
