package com.torvibex.tool.stream;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An input stream over a list of byte buffers. Reading does not change the buffers: the bytes
 * read are taken out of them (their positions advanced) only by {@link #consumeBuffers()}, so
 * input that turns out to be incomplete can be read again later.
 */
public final class ByteBufferListInputStream extends InputStream
{
    private final ByteBuffer[] buffers;
    private int index;
    private int offset;

    /**
     * Reads from the remaining bytes (position to limit) of the buffers, in order.
     */
    public ByteBufferListInputStream( ByteBuffer[] buffers )
    {
        this.buffers = buffers;
    }

    /**
     * Takes the bytes read so far out of the buffers.
     */
    public void consumeBuffers()
    {
        for ( int i = 0; i < index && i < buffers.length; i++ )
            buffers[i].position( buffers[i].limit() );

        if ( index < buffers.length )
            buffers[index].position( buffers[index].position() + offset );

        offset = 0;
    }

    @Override
    public int read()
    {
        while ( index < buffers.length )
        {
            ByteBuffer buffer = buffers[index];
            int position = buffer.position() + offset;

            if ( position < buffer.limit() )
            {
                offset++;
                return buffer.get( position ) & 0xFF;
            }

            index++;
            offset = 0;
        }

        return -1;
    }

    @Override
    public int read( byte[] b, int off, int len )
    {
        if ( len == 0 )
            return 0;

        int count = 0;

        while ( count < len && index < buffers.length )
        {
            ByteBuffer buffer = buffers[index];
            int position = buffer.position() + offset;
            int n = Math.min( len - count, buffer.limit() - position );

            if ( n <= 0 )
            {
                index++;
                offset = 0;
                continue;
            }

            // Absolute reads through a duplicate leave the buffer's own position alone.
            ByteBuffer view = buffer.duplicate();
            view.position( position );
            view.get( b, off + count, n );
            offset += n;
            count += n;
        }

        return ( count == 0 ) ? -1 : count;
    }

    @Override
    public int available()
    {
        long total = 0;

        for ( int i = index; i < buffers.length; i++ )
            total += buffers[i].remaining() - ( ( i == index ) ? offset : 0 );

        return (int) Math.min( total, Integer.MAX_VALUE );
    }
}
