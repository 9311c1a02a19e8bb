package com.torvibex.toolx.network.server;

import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.ByteBufferListInputStream;
import com.torvibex.tool.stream.ChunkedContentProvider;
import com.torvibex.tool.stream.ChunkedOutputStream;
import com.torvibex.tool.stream.CountedInputStream;
import com.torvibex.tool.stream.CountedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

/**
 * Holds the state of a single request handled by the server:
 * its streams, buffers, byte counts and timing.
 */
public final class TransactionInfo {
    private int requestIdentifier;
    private long inByteCount;
    private long outByteCount;
    /**
     * Only endTime minus startTime is used here, so both must be in the same unit.
     */
    private long startTime;
    private long endTime;
    private boolean failed;
    private InputStream inputStream;
    private ByteBufferListInputStream inputBuffer;
    private OutputStream outputStream;
    private BufferOutputStream outputBuffer;
    private ChunkedContentProvider outputChunks;
    private SocketAddress remoteSocketAddress;
    /**
     * Both flags start false: a fresh instance asks for no more input and lets its streams be
     * closed.
     */
    private boolean needMoreInput = false;
    private boolean keepOpen = false;

    public final int getRequestIdentifier() {
        return requestIdentifier;
    }

    public final void setRequestIdentifier(int requestIdentifier) {
        this.requestIdentifier = requestIdentifier;
    }

    /**
     * @return Number of bytes read from the client.
     */
    public final long getInByteCount() {
        return inByteCount;
    }

    /**
     * @param inByteCount Number of bytes read from the client.
     */
    public final void setInByteCount(long inByteCount) {
        this.inByteCount = inByteCount;
    }

    /**
     * @return Number of bytes written to the client.
     */
    public final long getOutByteCount() {
        return outByteCount;
    }

    /**
     * @param outByteCount Number of bytes written to the client.
     */
    public final void setOutByteCount(long outByteCount) {
        this.outByteCount = outByteCount;
    }

    /**
     * @return Time at which processing of the request started.
     */
    public final long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime Time at which processing of the request started.
     */
    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * @return Time at which processing of the request finished.
     */
    public final long getEndTime() {
        return endTime;
    }

    /**
     * @param endTime Time at which processing of the request finished.
     */
    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @return True if the request was not successfully processed.
     */
    public final boolean getFailed() {
        return failed;
    }

    /**
     * @param failed True if the request was not successfully processed.
     */
    public final void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * @return The stream for receiving from the client.
     */
    public final InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @param inputStream The stream for receiving from the client.
     */
    public final void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * @return The buffer that was received from the client.
     */
    public final ByteBufferListInputStream getInputBuffer() {
        return inputBuffer;
    }

    /**
     * @param inputBuffer The buffer that was received from the client.
     */
    public final void setInputBuffer(ByteBufferListInputStream inputBuffer) {
        this.inputBuffer = inputBuffer;
    }

    /**
     * @return The stream for sending data to the client.
     */
    public final OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * @param outputStream The stream for sending data to the client.
     */
    public final void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * @return The buffer to be sent to the client.
     */
    public final BufferOutputStream getOutputBuffer() {
        return outputBuffer;
    }

    /**
     * @param outputBuffer The buffer to be sent to the client.
     */
    public final void setOutputBuffer(BufferOutputStream outputBuffer) {
        this.outputBuffer = outputBuffer;
    }

    /**
     * @return The content provider for data to be sent to the client one chunk at a time.
     */
    public final ChunkedContentProvider getOutputChunks() {
        return outputChunks;
    }

    /**
     * @param outputChunks The content provider for data to be sent to the client one chunk at a time.
     */
    public final void setOutputChunks(ChunkedContentProvider outputChunks) {
        this.outputChunks = outputChunks;
    }

    /**
     * @return The address of the connected client.
     */
    public final SocketAddress getRemoteSocketAddress() {
        return remoteSocketAddress;
    }

    /**
     * @param remoteSocketAddress The address of the connected client.
     */
    public final void setRemoteSocketAddress(SocketAddress remoteSocketAddress) {
        this.remoteSocketAddress = remoteSocketAddress;
    }

    /**
     * Indicates more data must be read from the client
     * before the request can be processed.
     * @return True if more data is required from the client.
     */
    public final boolean getNeedMoreInput()
    {
        return needMoreInput;
    }

    /**
     * Indicates more data must be read from the client
     * before the request can be processed.
     * @param needMoreInput True if more data is required from the client.
     */
    public final void setNeedMoreInput(boolean needMoreInput)
    {
        this.needMoreInput = needMoreInput;
    }

    /**
     * If true then the streams are to be kept open
     * after the request has been processed.
     * @return True if streams should not be closed.
     */
    public final boolean getKeepOpen()
    {
        return keepOpen;
    }

    /**
     * If true then the streams are to be kept open
     * after the request has been processed.
     * @param keepOpen True if streams should not be closed.
     */
    public final void setKeepOpen(boolean keepOpen)
    {
        this.keepOpen = keepOpen;
    }

    /**
     * Returns true if the stream is not buffered or is not a buffer stream,
     * otherwise returns false.
     * @param stream
     * @return True if the stream is not buffered, otherwise false.
     */
    public static boolean needInputBuffer(InputStream stream)
    {
        // Unwraps any number of CountedInputStream layers and judges the innermost stream. For
        // example, a counted stream around a BufferedInputStream needs no extra buffer. Null and
        // any type not listed here give true.
        while(true)
        {
            if(stream instanceof BufferedInputStream)
            {
                return false;
            }
            if(stream instanceof ByteBufferListInputStream)
            {
                return false;
            }
            if(stream instanceof CountedInputStream)
            {
                stream = ((CountedInputStream)stream).getStream();
                continue;
            }
            return true;
        }
    }

    /**
     * Returns true if the stream is not buffered, not a buffer stream
     * and not a chunked stream, otherwise returns false.
     * @param stream
     * @return True if the stream is not buffered, otherwise false.
     */
    public static boolean needOutputBuffer(OutputStream stream)
    {
        // Uses the same unwrapping as needInputBuffer. A ChunkedOutputStream counts as buffered
        // itself and is not looked into; null and unlisted types give true.
        while(true)
        {
            if(stream instanceof BufferedOutputStream)
            {
                return false;
            }
            if(stream instanceof BufferOutputStream)
            {
                return false;
            }
            if(stream instanceof CountedOutputStream)
            {
                stream = ((CountedOutputStream)stream).getStream();
                continue;
            }
            if(stream instanceof ChunkedOutputStream)
            {
                return false;
            }
            return true;
        }
    }

    private static void appendElapsedSeconds(StringBuffer builder, long ms)
    {
        long seconds = ms / 1000;

        StringBuffer secondsBuf = new StringBuffer();
        secondsBuf.append(seconds);
        // Pads to at least four digits so a digit always precedes the dot inserted before the last
        // three, e.g. 7 becomes 0007 and then 0.007.
        while(secondsBuf.length() < 4)
        {
            secondsBuf.insert(0, '0');
        }
        secondsBuf.insert(secondsBuf.length() - 3, '.');

        builder.append(secondsBuf);
    }

    /**
     * Builds "Processed <id> in <elapsed> ms (in=<bytes>,out=<bytes>)" from the fields of info.
     */
    public static String getLogLabel(TransactionInfo info)
    {
        StringBuffer builder = new StringBuffer();

        builder.append("Processed ");
        builder.append(info.getRequestIdentifier());
        builder.append(" in ");
        appendElapsedSeconds(builder, info.getEndTime() - info.getStartTime());
        builder.append(" ms (in=");
        builder.append(info.getInByteCount());
        builder.append(",out=");
        builder.append(info.getOutByteCount());
        builder.append(")");

        return builder.toString();
    }
}
