package com.torvibex.tool.stream;

/**
 * Provides content that is sent one part (chunk) at a time, so a large content never has to be
 * held in memory as a whole.
 */
public interface ChunkedContentProvider
{
    /**
     * Gets the next part of the content.
     * @return the next part, or null when all content has been provided.
     */
    byte[] getNextPart() throws Exception;

    /**
     * Gets the number of bytes not yet provided.
     */
    long getRemainingSize();
}
