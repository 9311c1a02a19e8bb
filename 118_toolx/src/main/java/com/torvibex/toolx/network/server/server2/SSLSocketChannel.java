package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Byte channel that encrypts and decrypts through an SSLEngine over a raw channel. Between calls
 * the three buffers are kept in read mode: position to limit holds bytes still to be processed or
 * sent. Each method that fills one compacts or clears it first and flips it back afterwards.
 */
final class SSLSocketChannel implements ByteChannel
    {
    /**
     * rawChannel and engine must be non-null, and knownSessionIds must be non-null because it is
     * cleared and iterated. If the first wrap is not OK or the first send fails, the channel is
     * closed, the id list is cleared and a RuntimeException is thrown.
     */
    SSLSocketChannel(int channelId, ByteChannel rawChannel, SSLEngine engine, ArrayList<byte[]> knownSessionIds,
                     boolean invalidateSession, int logLevel, long startTimeMs) throws IOException
        {
        if (rawChannel == null)
            {
            throw new IllegalArgumentException("SSLSocketChannel : No channel " + channelId);
            }

        if (engine == null)
            {
            throw new IllegalArgumentException("SSLSocketChannel : No engine for channel " + channelId);
            }

        this.channelId = channelId;
        this.rawChannel = rawChannel;
        this.engine = engine;
        this.knownSessionIds = knownSessionIds;
        this.invalidateSession = invalidateSession;
        this.handshakeIterations = 0;
        this.handshakeDone = false;

        // Any value other than "true", case ignored, makes isHandshakeComplete rely on the engine
        // status instead of handshakeDone.
        String scl = Settings.get("ssl.enable.handshake.complete.state", "true");
        this.useCompleteState = (scl.equalsIgnoreCase("true"));

        this.logLevel = logLevel;
        this.handshakeStartTime = startTimeMs;
        this.bytesReadRaw = 0;
        this.bytesWrittenRaw = 0;
        this.closed = false;

        // Create buffers and handshake

        logEngineDetails(this.engine);

        // Buffers must exist before the first wrap, which compacts netOutBuffer.
        allocateBuffers(this.engine.getSession());

        // First step is to handshake, with nothing to send for now

        this.wrapResult = new SSLEngineResult(SSLEngineResult.Status.BUFFER_UNDERFLOW,
                this.engine.getHandshakeStatus(), 0, 0);

        // Starting from BUFFER_UNDERFLOW makes the first unwrap step read from the raw channel
        // before unwrapping.
        this.unwrapResult = this.wrapResult;

        // With an empty source the engine produces only handshake bytes.
        ByteBuffer emptyBuffer = ByteBuffer.allocate(0);

        // Wrap (i.e. encrypt) data and send them to the receiver

        ByteBuffer dataToSend = wrap(emptyBuffer);

        SSLEngineResult.Status status = this.wrapResult.getStatus();

        if (status != SSLEngineResult.Status.OK)
            {
            close();
            this.knownSessionIds.clear();
            Message.print(TAG, "Expected SSL engine status OK, not " + status +
                " when creating secure channel " + this.channelId);
            SSLEngineResult engineResult = this.wrapResult;
            SSLSocketChannel pp = this;
            if (pp.logLevel <= 1)
                {
                Message.print(TAG, "Engine handshake status " + engineResult.getHandshakeStatus() +
                    " on channel " + pp.channelId);
                }
            if (pp.logLevel <= 1)
                {
                Message.print(TAG, "Engine status " + engineResult.getStatus() +
                    " on channel " + pp.channelId);
                }
            throw new RuntimeException("SSLSocketChannel : Expected SSL engine status OK, not " + status +
                " when creating secure channel " + this.channelId);
            }

        try
            {
            // Handshake write: retried, and it throws if not fully sent.
            int n = SSLSocketChannel.writeFully(this, this.channelId, this.rawChannel, dataToSend, true, this.logLevel);

            this.bytesWrittenRaw += n;

            if (this.logLevel <= 1)
                {
                Message.print(TAG, "Started handshake on channel " + this.channelId);
                }
            }
        catch (IOException ex)
            {
            close();
            this.knownSessionIds.clear();
            Message.printError(TAG, ex, "Error when sending first handshake data packet on channel " +
                this.channelId);
            throw new RuntimeException("SSLSocketChannel : Error when sending first handshake data packet on channel " +
                this.channelId, ex);
            }
        }

    /**
     * Uses a static flag, so the engine details are logged only by the first instance.
     */
    private static void logEngineDetails(SSLEngine engine)
        {
        if (handshakeLogged)
            {
            return;
            }

        handshakeLogged = true;
        Message.print(TAG, "Listing SSL engine protocols:");

        for (String s : engine.getSupportedProtocols())
            {
            Message.print(TAG, "Supported protocol '" + s + "'");
            }

        for (String s : engine.getEnabledProtocols())
            {
            Message.print(TAG, "Enabled protocol '" + s + "'");
            }

        Message.print(TAG, "Listing SSL engine cipher suites:");

        for (String s : engine.getSupportedCipherSuites())
            {
            Message.print(TAG, "Supported cipher '" + s + "'");
            }

        for (String s : engine.getEnabledCipherSuites())
            {
            Message.print(TAG, "Enabled cipher '" + s + "'");
            }
        }

    /**
     * Sizes come from the session, and the application buffer is at least the packet size. For
     * example, packet 16709 and application 16384 give an application buffer of 16709. The first
     * call allocates all three buffers empty. Later calls, such as after the handshake when the
     * negotiated session may need more room, enlarge each buffer or compact it in place. Pending
     * bytes are kept and each buffer is left in read mode.
     */
    private void allocateBuffers(SSLSession session)
        {
        int packetBufferSize = session.getPacketBufferSize();
        int appBufferSize = session.getApplicationBufferSize();
        appBufferSize = Math.max(appBufferSize, packetBufferSize);

        if (this.netInBuffer == null)
            {
            // Byte buffers used to send (wrap) and get (unwrap) data
            // Data is exchanged with the rawChannel, with encryption/decryption

            this.netInBuffer = ByteBuffer.allocate(packetBufferSize);
            // flip on a new buffer sets limit 0, so it starts empty in read mode.
            this.netInBuffer.flip();
            this.appInBuffer = ByteBuffer.allocate(appBufferSize);
            this.appInBuffer.flip();
            this.netOutBuffer = ByteBuffer.allocate(packetBufferSize);
            this.netOutBuffer.flip();

            return;
            }

        // Buffers must be enlarged if necessary

        boolean error = false;

        // The old buffer is in read mode, so only its pending bytes are copied over.
        if (this.netInBuffer.capacity() < packetBufferSize)
            {
            ByteBuffer buffer = netInBuffer;
            this.netInBuffer = ByteBuffer.allocate(packetBufferSize);
            if (buffer.remaining() > 0)
                {
                this.netInBuffer.put(buffer);
                }
            if (buffer.remaining() > 0)
                {
                error = true;
                }
            this.netInBuffer.flip();
            }
        else
            {
            // Push the buffer ahead of the line, compacting data

            netInBuffer.compact();
            // compact moves pending bytes to the front and flip restores read mode with the same
            // bytes.
            netInBuffer.flip();
            }

        if (this.appInBuffer.capacity() < appBufferSize)
            {
            ByteBuffer buffer = appInBuffer;
            this.appInBuffer = ByteBuffer.allocate(appBufferSize);
            if (buffer.remaining() > 0)
                {
                this.appInBuffer.put(buffer);
                }
            if (buffer.remaining() > 0)
                {
                error = true;
                }
            this.appInBuffer.flip();
            }
        else
            {
            // Push the buffer ahead of the line, compacting data

            appInBuffer.compact();
            appInBuffer.flip();
            }

        if (this.netOutBuffer.capacity() < packetBufferSize)
            {
            ByteBuffer buffer = netOutBuffer;
            this.netOutBuffer = ByteBuffer.allocate(packetBufferSize);
            if (buffer.remaining() > 0)
                {
                this.netOutBuffer.put(buffer);
                }
            if (buffer.remaining() > 0)
                {
                error = true;
                }
            this.netOutBuffer.flip();
            }
        else
            {
            // Push the buffer ahead of the line, compacting data

            netOutBuffer.compact();
            netOutBuffer.flip();
            }

        if (error)
            {
            close();
            throw new RuntimeException("SSLSocketChannel : Unable to reallocate the buffers on channel " +
                channelId);
            }
        }

    /**
     * Returns the bytes actually written. A non-handshake write makes one attempt and may be
     * partial. The rest stays in netOutBuffer, where needsFlush reports it and flush or the next
     * wrap picks it up. A handshake write retries up to 10 times, 100 ms apart, so a stalled
     * channel blocks for about one second. If it is still short, the socket is closed and an
     * IOException is thrown.
     */
    private static int writeFully(SSLSocketChannel socket, int channelId, ByteChannel channel,
                                  ByteBuffer buffer, boolean isHandshake, int logLevel) throws IOException
        {
        int n2, n = buffer.remaining();
        n2 = channel.write(buffer);

        if (logLevel <= 1 && isHandshake)
            {
            Message.print(TAG, "Written " + n2 + "/" + n + " on channel " + channelId);
            }

        if (isHandshake && n2 != n)
            {
            // Handshake specific: data should be written fully

            final int MAX_TRIES = 10;
            int extra = 0;

            while (extra < MAX_TRIES)
                {
                int n3 = channel.write(buffer);
                n2 += n3;
                if (n2 == n)
                    {
                    break;
                    }
                try
                    {
                    // An interrupt does not cut the retries short.
                    Thread.sleep(100);
                    }
                catch (InterruptedException e)
                    {
                    // Ignored: this runs on the selector thread, whose select would return at
                    // once for as long as a restored interrupt flag stayed set.
                    }
                extra++;
                if (logLevel <= 1)
                    {
                    Message.print(TAG, "Retry attempt " + extra + " to write " + buffer.remaining() +
                        " of " + n + " bytes on channel " + channelId);
                    }
                }

            if (n2 != n)
                {
                socket.close();
                throw new IOException("SSLSocketChannel : Should have written " + n + ", not " + n2 +
                    " on channel " + channelId);
                }
            }

        return n2;
        }

    private static int readChannel(int channelId, ByteChannel channel, ByteBuffer buffer, int logLevel)
            throws IOException
        {
        int n = channel.read(buffer);

        if (logLevel <= 1)
            {
            Message.print(TAG, "Read " + n + " on channel " + channelId);
            }

        return n;
        }

    /**
     * Compacting first keeps unsent encrypted bytes ahead of the new ones. The returned
     * netOutBuffer, in read mode, holds both. The caller checks wrapResult for the status.
     */
    private ByteBuffer wrap(ByteBuffer sourceBuffer) throws SSLException
        {
        int n = sourceBuffer.remaining();
        int n2;

        // Encrypt (wrap into) the source

        this.netOutBuffer.compact();
        n2 = this.netOutBuffer.position();

        this.wrapResult = engine.wrap(sourceBuffer, netOutBuffer);
        // Bytes produced by this call only. For example, 30 unsent bytes give position 30. A wrap
        // adding 100 moves it to 130, so n2 is 100.
        n2 = netOutBuffer.position() - n2;
        netOutBuffer.flip();

        if (logLevel <= 1)
            {
            Message.print(TAG, "Wrapped " + (n - sourceBuffer.remaining()) + "/" + n + " net into " +
                n2 + " raw on channel " + channelId);

            }

        return netOutBuffer;
        }

    /**
     * Decrypts into appInBuffer, which the caller must first put in write mode with compact or
     * clear. Rounds repeat while the engine reports OK and either the last round produced
     * application bytes or the engine still needs to unwrap. This drains a netInBuffer holding
     * several records in one call. After 100 rounds the channel is closed and a RuntimeException
     * is thrown. On return appInBuffer is flipped to read mode, and unwrapResult holds the last
     * result, where BUFFER_UNDERFLOW means more raw bytes must be read.
     */
    private ByteBuffer unwrap(ByteBuffer sourceBuffer) throws SSLException
        {
        int n = 0;
        int rem1;

        do
            {
            if (++n > 100)
                {
                close();
                throw new RuntimeException("SSLSocketChannel : Too many SSL unwraps on channel " + channelId);
                }

            // Decrypt (unwrap) the source

            rem1 = appInBuffer.remaining();
            int rem2 = sourceBuffer.remaining();

            unwrapResult = engine.unwrap(sourceBuffer, appInBuffer);

            if (logLevel <= 1)
                {
                Message.print(TAG, "Unwrapped " + (rem1 - appInBuffer.remaining()) + " net from " +
                    (rem2 - sourceBuffer.remaining()) + " raw for channel " + channelId);
                }
            }
        // Stops on BUFFER_UNDERFLOW, BUFFER_OVERFLOW or CLOSED, or when a round produced nothing
        // and the engine no longer asks for unwrap.
        while (this.unwrapResult.getStatus() == SSLEngineResult.Status.OK &&
                ((appInBuffer.remaining() != rem1 ? true : false) ||
                (this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP ? true : false)));

        appInBuffer.flip();

        return appInBuffer;
        }

    /**
     * Marks the handshake done and resizes the buffers for the negotiated session. The known
     * session ids only decide whether the log says "new" or "existing". They are cleared after
     * every finished handshake.
     */
    private void onHandshakeFinished()
        {
        this.handshakeDone = true;
        SSLSession session = engine.getSession();
        allocateBuffers(session);
        String sesType = "new";
        byte[] sid = session.getId();

        for (byte[] s : this.knownSessionIds)
            {
            if (SSLSetup.areEqual(s, sid))
                {
                // The session was already used
                sesType = "existing";
                break;
                }
            }

        if (this.logLevel <= 3)
            {
            Message.print(TAG, "Finished SSL handshake, channel " + this.channelId + ", protocol '" +
                this.engine.getSession().getProtocol() + "', cipher '" +
                this.engine.getSession().getCipherSuite() + "', " + sesType +
                " session, use-complete-state: " + this.useCompleteState);
            }

        this.knownSessionIds.clear();
        }

    /**
     * Each pass handles NEED_UNWRAP, then NEED_TASK, then NEED_WRAP, in that order. It returns as
     * soon as the engine is only waiting for network input. After 10 passes in one call it returns
     * with a warning. It throws instead if more than 10000 ms have passed since the construction
     * start time.
     */
    private void doHandshake(String methodName) throws IOException
        {
        // Drives the SSL handshake over the raw channel: unwrap what the peer
        // sent, run the engine tasks, wrap and send what the engine produces.
        // Data can arrive in several chunks over NIO, so this is re-entrant
        // and may need several calls before the handshake completes.

        int n = 0;
        boolean doExit = false;

        while (!doExit)
            {
            boolean unwrapFinished = false;

            if (this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
                {
                if (logLevel <= 1)
                    {
                    Message.print(TAG, "Handshake NEED_UNWRAP step");
                    }

                // Raw bytes are read only after an underflow, so bytes already buffered are tried
                // first.
                if (this.unwrapResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                    {
                    // Read using the raw channel in netInBuffer

                    netInBuffer.compact();
                    // compact put netInBuffer in write mode after any pending bytes, so the read
                    // appends to them.
                    int n2 = readChannel(channelId, rawChannel, netInBuffer, logLevel);
                    if (n2 > 0)
                        {
                        this.bytesReadRaw += n2;
                        }

                    if (n2 == -1)
                        {
                        close();
                        throw new IOException("SSLSocketChannel : The SSL handshake on channel " + channelId +
                            " has been aborted (input stream closed)");
                        }

                    netInBuffer.flip();
                    }

                // unwrap requires appInBuffer in write mode.
                appInBuffer.compact();

                // Unwrap to get the HandshakeStatus.FINISHED that is passed to unwrapResult

                unwrap(netInBuffer);

                if (this.unwrapResult.getHandshakeStatus() ==
                    SSLEngineResult.HandshakeStatus.FINISHED)
                    {
                    // Handshake is done, the task and wrap steps are skipped

                    onHandshakeFinished();
                    unwrapFinished = true;
                    }
                }

            // Once FINISHED has been seen, the task and wrap steps are skipped for this pass.
            if (!unwrapFinished && this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
                {
                if (logLevel <= 1)
                    {
                    Message.print(TAG, "Handshake NEED_TASK step");
                    }

                int nTasks = 0;
                Runnable sslTask;
                // Delegated tasks run on the calling thread and block it. More than 100 tasks
                // close the channel and throw.
                while ((sslTask = engine.getDelegatedTask()) != null)
                    {
                    sslTask.run();
                    nTasks++;
                    if (nTasks > 100)
                        {
                        close();
                        throw new RuntimeException("SSLSocketChannel : Too many SSL engine tasks on channel " +
                            channelId);
                        }
                    }
                }

            if (!unwrapFinished && this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                {
                if (logLevel <= 1)
                    {
                    Message.print(TAG, "Handshake NEED_WRAP step");
                    }

                // Wrap and send the data

                ByteBuffer dataToSend = wrap(ByteBuffer.allocate(0));

                int n2 = writeFully(this, channelId, rawChannel, dataToSend, true, logLevel);
                if (n2 > 0)
                    {
                    this.bytesWrittenRaw += n2;
                    }

                if (this.wrapResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
                    {
                    // Handshake is done

                    onHandshakeFinished();
                    }
                }

            doExit = true;
            SSLEngineResult.HandshakeStatus handshakeStatus = this.engine.getHandshakeStatus();
            // Looping only makes sense when the engine can progress without new network input.
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP &&
                    netInBuffer.hasRemaining())
                {
                // Data is left to unwrap
                doExit = false;
                }
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK)
                {
                // We process a task
                doExit = false;
                }
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP)
                {
                // we send something back
                doExit = false;
                }

            if (doExit)
                {
                return;
                }

            handshakeIterations++;

            n++;
            // n counts passes within this call only, while the elapsed time runs from the start
            // time given to the constructor. For example, a call making 11 passes 12 s after that
            // start throws.
            if (n > 10)
                {
                double elapsedMs = System.currentTimeMillis() - handshakeStartTime;

                if (elapsedMs > 10000)
                    {
                    close();
                    throw new RuntimeException("SSLSocketChannel : Handshake timeout (" + elapsedMs +
                        ") on channel " + channelId + ", done " + handshakeIterations + " iterations");
                    }

                if (logLevel <= 3)
                    {
                    Message.printWarning(TAG, "Failed to process channel " + channelId +
                        " SSL handshake sequence (" + n + " tries), method '" + methodName +
                        "', status is " + handshakeStatus + ", incrypt remaining is " + this.netInBuffer.hasRemaining());
                    }

                return;
                }
            }
        }

    /**
     * When useCompleteState is set, only onHandshakeFinished makes this true. Otherwise FINISHED
     * or NOT_HANDSHAKING from the engine counts as complete.
     */
    final boolean isHandshakeComplete()
        {
        if (this.useCompleteState)
            {
            return this.handshakeDone;
            }

        SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();

        if (status == SSLEngineResult.HandshakeStatus.FINISHED ||
                status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
            {
            return true;
            }

        return false;
        }

    /**
     * Copies the smaller of the two remaining counts and advances both buffers. For example, 500
     * bytes in src and room for 200 copy 200 and leave 300 in src.
     */
    private static int transferBuffer(ByteBuffer src, ByteBuffer dest)
         {
         int n1 = src.remaining();
         int n2 = dest.remaining();

         if (n2 >= n1)
             {
             dest.put(src);
             return n1;
             }

         // Only copy what fits into dest

         for (int i = 0; i < n2; i++)
             {
             dest.put(src.get());
             }

         return n2;
         }

    /**
     * Reads decrypted data into the remaining space of the
     * given buffer. If there is no space, 0 is returned.
     * -1 is returned upon EOF, i.e. the underlying channel
     * is closed, or when the engine is closed.
     *
     * @param dest
     *     The buffer to read data into
     * @return
     *     The number of raw bytes read from the underlying channel
     *     during this call, or -1 upon EOF
     * @exception IOException
     *     If there is an error during read.
     */
    @Override
    public final int read(ByteBuffer dest) throws IOException
        {
        int n, n1, n2;

        if (closed)
            {
            Message.print(TAG, "Cannot read from closed channel " + channelId);
            return -1;
            }

        if (!dest.hasRemaining())
            {
            return 0;
            }

        // The return values below count raw bytes read from the network during this call, not
        // decrypted bytes put in dest. The result is 0 when dest was filled only from data
        // buffered earlier.
        long nByteCount = this.bytesReadRaw;

        if (!isHandshakeComplete())
            {
            // Complete the handshake, write the data on wire
            // Then see if we can return something

            doHandshake("read");

            if (!isHandshakeComplete())
                {
                // If we did not complete the handshake, return the byte count
                // that we transferred.

                return (int)(this.bytesReadRaw - nByteCount);
                }
            }

        // We place the located data in the dest buffer

        ByteBuffer src = appInBuffer;
        SSLSocketChannel pp = this;
        // Data decrypted by an earlier call is handed out first, without touching the network.
        if (src.hasRemaining())
            {
            // We transfer data located in the application input buffer

            n1 = transferBuffer(pp.appInBuffer, dest);
            n = n1;
            }
        else
            {
            // appInBuffer is empty, so it is put in write mode for unwrap.
            pp.appInBuffer.clear();
            if (!pp.netInBuffer.hasRemaining())
                {
                n2 = 0;
                }
            else
                {
                pp.unwrap(pp.netInBuffer);
                SSLEngineResult result = pp.unwrapResult;
                // A CLOSED result closes the channel and reports EOF.
                if (result.getStatus() == SSLEngineResult.Status.CLOSED)
                    {
                    pp.close();
                    n2 = -1;
                    }
                else
                    {
                    n2 = transferBuffer(pp.appInBuffer, dest);
                    }
                }

            n = n2;
            }

        if (n < 0)
            {
            return n;
            }

        if (n > 0)
            {
            // We have received and read data

            n = (int)(this.bytesReadRaw - nByteCount);
            return n;
            }

        // Nothing was transferred: read more data from the network
        // into netInBuffer and unwrap it.

        this.appInBuffer.clear();

        // Unprocessed raw bytes are kept at the front. If there are none, the buffer is just
        // reset.
        if (this.netInBuffer.hasRemaining())
            {
            this.netInBuffer.compact();
            }
        else
            {
            this.netInBuffer.clear();
            }

        // The network is read only when the last unwrap needed more bytes.
        if (this.unwrapResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
            {
            // At that point, we need to read data more to process the result
            // Read using the raw channel in netInBuffer

            n2 = readChannel(channelId, rawChannel, netInBuffer, logLevel);
            if (n2 > 0)
                {
                this.bytesReadRaw += n2;
                }

            if (n2 == -1)
                {
                // We have read -1: the connection is closed

                this.netInBuffer.flip();
                this.appInBuffer.flip();
                return -1;
                }
            }

        // Back to read mode before unwrapping.
        this.netInBuffer.flip();
        unwrap(this.netInBuffer);

        // Decrypted bytes that do not fit in dest stay in appInBuffer for the next read.
        transferBuffer(this.appInBuffer, dest);

        n = (int)(this.bytesReadRaw - nByteCount);
        return n;
        }

    /**
     * Writes a sequence of bytes to this socket from the
     * given buffer.
     *
     * @param src
     *     The buffer from which bytes are to be retrieved
     * @return
     *     The number of raw bytes written.
     * @exception IOException
     *     If some other I/O error occurs
     */
    @Override
    public final int write(ByteBuffer src) throws IOException
        {
        int n, n2;

        if (closed)
            {
            throw new IOException("SSLSocketChannel : Cannot write to closed channel " + channelId);
            }

        long nByteCount = this.bytesWrittenRaw;

        // During the handshake nothing of src is consumed and 0 is returned, so the caller has to
        // retry the write.
        if (!isHandshakeComplete())
            {
            doHandshake("write");

            // Nothing of src is written while handshaking

            n = (int)(this.bytesWrittenRaw - this.bytesWrittenRaw);
            return n;
            }

        // We write encrypted data to the channel

        wrap(src);
        // Any part of src the engine did not take stays in src.
        SSLEngineResult result = this.wrapResult;
        if (result.getStatus() == SSLEngineResult.Status.CLOSED)
            {
            close();
            throw new IOException("SSLSocketChannel : Socket channel is closed");
            }

        // A single write attempt. Leftover bytes stay in netOutBuffer for flush.
        n2 = writeFully(this, channelId, rawChannel, netOutBuffer, false, logLevel);
        this.bytesWrittenRaw += n2;

        // Counts encrypted bytes sent, not bytes taken from src.
        n = (int)(this.bytesWrittenRaw - nByteCount);
        return n;
        }

    /**
     * Checks whether we need to flush data, i.e. whether some
     * encrypted data is left in the net output buffer.
     *
     * @return
     *     True if we need to flush, false otherwise
     */
    public final boolean needsFlush()
        {
        int rem;

        if (closed)
            {
            return false;
            }

        // In read mode, remaining bytes are encrypted data not yet sent.
        if ((rem = netOutBuffer.remaining()) > 0)
            {
            return true;
            }

        return false;
        }

    /**
     * Flushes the encrypted data left in the net output buffer
     * after write operations.
     */
    public final int flush() throws IOException
        {
        // One write attempt, so bytes may still remain afterwards.
        int rem, n = 0;

        if (closed)
            {
            Message.print(TAG, "Cannot flush a closed channel " + channelId);
            return 0;
            }

        // Flush the data in netOutBuffer

        if ((rem = netOutBuffer.remaining()) > 0)
            {
            if (logLevel <= 1)
                {
                Message.print(TAG, "Flushing channel " + channelId);
                }

            n = writeFully(this, channelId, rawChannel, netOutBuffer, false, logLevel);
            this.bytesWrittenRaw += n;
            }

        return n;
        }

    /** {@inheritDoc} . */
    @Override
    public final boolean isOpen()
        {
        if (closed)
            {
            return false;
            }

        return rawChannel.isOpen();
        }

    /** {@inheritDoc} . */
    @Override
    public final void close()
        {
        // A second call does nothing. Engine errors are logged and not rethrown. engine and
        // rawChannel are set to null here, which is why the public methods test closed first.
        if (closed)
            {
            return;
            }

        closed = true;

        if (engine != null)
            {
            if (invalidateSession)
                {
                if (logLevel <= 3)
                    {
                    Message.print(TAG, "Closing engine and session" + " of channel " + channelId);
                    }
                }

            if (invalidateSession == false)
                {
                if (logLevel <= 3)
                    {
                    Message.print(TAG, "Closing engine" + " of channel " + channelId);
                    }
                }

            try
                {
                engine.closeOutbound();
                }
            catch (RuntimeException ex)
                {
                Message.printError(TAG, ex, "Error while closing SSL engine outbound");
                }

            // An invalidated session cannot be resumed by later connections.
            if (invalidateSession)
                {
                // Close the session, so that it cannot be resumed

                try
                    {
                    engine.getSession().invalidate();
                    }
                catch (RuntimeException ex)
                    {
                    Message.printError(TAG, ex, "Error while invalidating SSL session");
                    }
                }

            engine = null;
            // Incremented on every first close of a channel with an engine, whatever the cause.
            SSLSetup.errorCount++;
            }

        if (rawChannel != null)
            {
            try
                {
                rawChannel.close();
                }
            catch (IOException ex)
                {
                Message.printError(TAG, ex, "Error while closing SSL raw socket channel");
                }

            rawChannel = null;
            }
        }

    //
    // Fields
    //

    /** Source of messages. */
    private static final String TAG = "SSLSocketChannel";

    /** Channel id. */
    private int channelId;

    /** Raw channel: network-level and non-encrypted. */
    private ByteChannel rawChannel;

    /** When it is set to true, the session is invalidated. */
    private boolean invalidateSession;

    /** Have the engine protocols and cipher suites been logged? */
    private static boolean handshakeLogged = false;

    /** i/o engine used for SSL. */
    private SSLEngine engine;

    /** Set when handshake is finished, instead of relying on the engine state. */
    private boolean handshakeDone;

    /** If set to true, uses the SSL handshake complete state, not the engine handshake status. */
    private boolean useCompleteState;

    /** Network input buffer. */
    private ByteBuffer netInBuffer;

    /** Application input buffer. */
    private ByteBuffer appInBuffer;

    /** Network output buffer. */
    private ByteBuffer netOutBuffer;

    /** Holding the previous SSL session ids. */
    private ArrayList<byte[]> knownSessionIds;

    /** The number of handshake iterations. */
    private int handshakeIterations;

    /** The start of the handshake time. */
    private double handshakeStartTime;

    /** The number of bytes written over the raw channel. */
    private long bytesWrittenRaw;

    /** The number of bytes read over the raw channel. */
    private long bytesReadRaw;

    /** Result of the last wrap call. */
    private SSLEngineResult wrapResult;

    /** Result of the last unwrap call. */
    private SSLEngineResult unwrapResult;

    /** When the channel has been closed. */
    private boolean closed;

    /** Logging level. */
    private int logLevel;
    }
