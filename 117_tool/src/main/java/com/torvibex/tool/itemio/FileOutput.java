package com.torvibex.tool.itemio;

import com.torvibex.tool.stream.CountedOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Output target that is written by appending and can be read back, for instance a temporary file
 * that is assembled into a larger file later.
 */
public abstract class FileOutput {
    /**
     * Returns the stream that appends to this output; every call returns the same stream.
     * @return the append stream, counting the bytes written
     * @throws IOException when the output cannot be opened
     */
    public abstract CountedOutputStream getAppendStream() throws IOException;

    /**
     * Creates a sibling output whose name is this output's name plus a suffix.
     * @param suffix the name suffix
     * @return the new output
     * @throws IOException when the output cannot be created
     */
    public abstract FileOutput openFileOutput(String suffix) throws IOException;

    /**
     * Opens a stream reading the written bytes from an offset.
     * @param offset first byte to read
     * @return the stream
     * @throws IOException when the output cannot be read
     */
    public abstract InputStream openInputStream(long offset) throws IOException;

    /**
     * Opens a random input on the written bytes.
     * @return the opened input
     * @throws IOException when the output cannot be read
     */
    public abstract RandomItemInput openRandomInput() throws IOException;

    /**
     * Copies the written bytes to a stream.
     * @param out the destination
     * @param delete true to delete this output afterwards
     * @throws IOException on a read or write error
     */
    public abstract void appendTo(CountedOutputStream out, boolean delete) throws IOException;

    /**
     * Closes the append stream if open and removes the output.
     * @throws IOException when the stream cannot be closed
     */
    public abstract void delete() throws IOException;

    /**
     * Returns a description of the output, such as its path.
     * @return the description
     */
    public abstract String getDescription();
}
