package com.torvibex.tool.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that can also take content from a {@link ChunkedContentProvider}. The
 * provider is not read here: the owner of the stream sends its parts after the bytes written to
 * the stream, fetching them one at a time.
 */
public abstract class ChunkedOutputStream extends OutputStream
{
    private ChunkedContentProvider chunkedContent;

    /**
     * Adds content from a provider after the bytes written so far. Nothing may be written to the
     * stream after this call.
     * @param provider the provider of the content.
     * @throws IOException if chunked content was added already.
     */
    public void writeChunkedContent( ChunkedContentProvider provider ) throws IOException
    {
        if ( chunkedContent != null )
            throw new IOException( "ChunkedOutputStream : Chunked content was added already" );

        flush();
        chunkedContent = provider;
    }

    /**
     * Gets the chunked content added to this stream.
     * @return the provider, or null if none was added.
     */
    public ChunkedContentProvider getChunkedContent()
    {
        return chunkedContent;
    }
}
