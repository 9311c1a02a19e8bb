package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.counter.DoubleCounter;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.ChunkedContentProvider;
import com.torvibex.tool.test.TestResult;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerLogging;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.RejectionHandler;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSessionContext;

/**
 * Port server using a single thread for socket I/O and a non-blocking I/O socket channel selector for connection scheduling.
 * <p>
 * The port server adds incoming connections to the selector for read events (data available to read),
 * and adds connections to the selector for write events (accepting data to write to) when
 * they have output queued.
 * <p>
 * Input read from a connection is handed to a pool of workers, which process the requests.
 * The output of the workers is written to the connections by the port server thread.
 * <p>
 * The number of work threads indicates the maximum number of handlers that can handle
 * connections at the same time.
 */
public final class PortServer2 implements PortServer, Runnable {

	/**
	 * The context information for the port server.
	 */
	private PortServerContext context;

	/**
	 * Name of the port server, for information purposes.
	 */
	private String name;

	/**
	 * Server socket address.
	 */
	private InetSocketAddress address;

	/**
	 * true if SSL is to be used for connections.
	 */
	private boolean secure;

	/**
	 * The class that handles all requests.
	 */
	private ProtocolHandler protocolHandler;

	/**
	 * Maximum allowed pending request count.
	 */
	private int maxPendingTaskCount;

	/**
	 * The socket timeout, in milliseconds.
	 */
	private int socketTimeout;

	/**
	 * If true, run a garbage collect with every statistics report.
	 */
	private boolean autoGc;

	/**
	 * The current log level.
	 */
	private int logLevel;

	/**
	 * SSL context used to create the SSL engines.
	 */
	private SSLContext sslContext;

	/**
	 * Server socket this server is listening on.
	 */
	private ServerSocket serverSocket;

	/**
	 * Server socket channel this server is listening on.
	 */
	private ServerSocketChannel serverSocketChannel;

	/**
	 * Selector for waiting in accept, read and write.
	 */
	private Selector selector;

	/**
	 * Selection key for accepting connections on the selector.
	 */
	private SelectionKey acceptKey;

	/**
	 * Thread running the connection processing loop.
	 */
	private volatile Thread thread;

	/**
	 * Read buffer used for reading from connections.
	 */
	private ByteBuffer readBuffer;

	/**
	 * Worker pool thread group.
	 */
	private PortWorkerPool workerPool;

	/**
	 * Connections waiting to have write interest enabled.
	 */
	private ArrayList<PortConnection> pendingConnections;

	/**
	 * Number of requests received (connections accepted).
	 */
	private Counter requestCounter;

	/**
	 * Number of requests processed.
	 */
	private Counter processedCounter;

	/**
	 * Counter for failed requests.
	 */
	private Counter failedCounter;

	/**
	 * Number of connections created.
	 */
	private Counter createdConnectionCounter;

	/**
	 * Time spent in processing.
	 */
	private DoubleCounter processedTimeCounter;

	/**
	 * Input data size.
	 */
	private LongCounter inSizeCounter;

	/**
	 * Output data size.
	 */
	private LongCounter outSizeCounter;

	/**
	 * Counter for rejected requests.
	 */
	private Counter rejectCounter;

	/**
	 * Counter for slow requests.
	 */
	private Counter slowRequestCounter;

	public PortServer2 (
		PortServerContext context,
		String name,
		boolean secure,
		InetSocketAddress address,
		ProtocolHandler protocolHandler,
		int maxPendingTaskCount,
		int maxWorkerCount,
		int socketTimeout,
		Properties tlsProperties)
		throws Exception
	{
		if (name == null) {
			throw new IllegalArgumentException ("PortServer2 : Name is null");
		}

		if (address == null) {
			throw new IllegalArgumentException ("PortServer2 : Server address is null");
		}

		if (protocolHandler == null) {
			throw new IllegalArgumentException ("PortServer2 : Protocol handler is null");
		}

		// Zero pending requests is accepted. Only negative values are refused.
		if (maxPendingTaskCount < 0) {
			throw new IllegalArgumentException ("PortServer2 : Invalid maximum number of pending requests");
		}

		if (maxWorkerCount <= 0) {
			throw new IllegalArgumentException ("PortServer2 : Invalid number of work threads " + maxWorkerCount);
		}

		if (socketTimeout < 0) {
			throw new IllegalArgumentException ("PortServer2 : Invalid socket timeout " + socketTimeout);
		}

		this.context = context;
		this.name = name;
		this.address = address;
		this.secure = secure;
		this.protocolHandler = protocolHandler;
		this.maxPendingTaskCount = maxPendingTaskCount;
		this.socketTimeout = socketTimeout;

		String autoGcPort = Settings.get ("portserver.auto.gc.port", "");
		// Garbage collection is enabled only when the setting equals this server's port as text,
		// for example "8443" for port 8443.
		this.autoGc = (autoGcPort.equalsIgnoreCase ("" + address.getPort()));

		// Lower levels print more. Messages are guarded by logLevel <= N, so the default of 3
		// prints accept and close messages but not per-read and per-write byte messages. A
		// non-numeric setting makes parseInt throw.
		this.logLevel = Integer.parseInt (Settings.get ("portserver.log.level", "0"));
		if (this.logLevel <= 0) {
			this.logLevel = 3;
		}

		Message.print ("PortServer2", ("Creating non-blocking port server '" + name + "' on port " +
			address.getPort()));
		Message.print ("PortServer2", ("The maximum number of pending requests is " + maxPendingTaskCount));
		Message.print ("PortServer2", ("The number of work threads is " + maxWorkerCount));
		Message.print ("PortServer2", ("The socket timeout is " + socketTimeout + " (milliseconds)"));
		Message.print ("PortServer2", ("Secure? " + this.secure));
		Message.print ("PortServer2", ("Log level? " + this.logLevel));
		Message.print ("PortServer2", ("Auto GC port [" + autoGcPort + "]? " + this.autoGc));

		// If secure socket connections are enabled, set up the SSL context.

		if (this.secure) {
			// tlsProperties is read only for secure servers and must then be non-null.
			String keyStoreFile = tlsProperties.getProperty ("KEYSTORE_FILENAME");
			if (keyStoreFile == null) {
				throw new RuntimeException ("PortServer2 : Missing configuration property 'KEYSTORE_FILENAME' for secure port server creation");
			}

			// Initialize the SSL context...

			this.sslContext = SSLSetup.createSslContext (keyStoreFile);

			// Configure the SSL session cache...

			SSLSessionContext sslContext = this.sslContext.getServerSessionContext();
			if (sslContext == null) {
				Message.print ("PortServer2", ("No SSL session cache"));
			} else {
				Message.print ("PortServer2", ("The initial SSL session cache size is " +
					sslContext.getSessionCacheSize()));
				Message.print ("PortServer2", ("The initial SSL session cache timeout is " +
					sslContext.getSessionTimeout() + " (seconds)"));
				// The cache holds up to 1024 sessions, each kept for 3600 seconds.
				sslContext.setSessionCacheSize (1024);
				sslContext.setSessionTimeout (60 * 60); // 1 hour timeout
				Message.print ("PortServer2", ("The new SSL session cache size is " +
					sslContext.getSessionCacheSize()));
				Message.print ("PortServer2", ("The new SSL session cache timeout is " +
					sslContext.getSessionTimeout() + " (seconds)"));
			}
		}

		// Bind the server socket to the specified address with the default queue length.

		this.serverSocketChannel = ServerSocketChannel.open();
		// A channel must be non-blocking before it can be registered with a selector.
		this.serverSocketChannel.configureBlocking (false);
		this.serverSocket = this.serverSocketChannel.socket();
		this.serverSocket.bind (address);

		// Register the server socket (serverSocketChannel) with the selector.

		this.selector = Selector.open();
		Message.print ("PortServer2", ("Created selector"));
		this.acceptKey = this.serverSocketChannel.register (this.selector, SelectionKey.OP_ACCEPT);
		Message.print ("PortServer2", ("Registered ACCEPT key with selector"));

		// One 1 MB buffer is shared by all connections. This works because it is used only on the
		// selector thread.
		this.readBuffer = ByteBuffer.allocate (1024 * 1024);

		// Create the worker pool.

		this.workerPool = new PortWorkerPool (this, maxWorkerCount);

		this.pendingConnections = new ArrayList<PortConnection>();

		// Setup the statistics objects.

		this.requestCounter = new Counter (0, 1);
		this.processedCounter = new Counter (0, 1);
		this.failedCounter = new Counter (0, 1);
		this.createdConnectionCounter = new Counter (0, 1);
		this.processedTimeCounter = new DoubleCounter (0.0);
		this.inSizeCounter = new LongCounter (0L, 1L);
		this.outSizeCounter = new LongCounter (0L, 1L);
		this.rejectCounter = new Counter (0, 1);
		this.slowRequestCounter = new Counter (0, 1);

		// Register this port server with the PortServerLogging instance...

		PortServerLogging.getInstance().addServer (this);

		// Print out the available security providers and their key agreements.

		Message.print ("PortServer2", ("Printing the security providers, and their key agreements"));
		for (Provider provider: Security.getProviders()) {
			Message.print ("PortServer2", ("Provider: " + provider));
			for (Map.Entry<Object, Object> entry: provider.entrySet()) {
				String algorithm;
				if ((algorithm = (String)entry.getKey()).startsWith ("KeyAgreement.")) {
					Message.print ("PortServer2", ("    " + algorithm));
				}
			}
		}
	}

	/**
	 * Return the protocol handler.
	 * @return the protocol handler.
	 */
	public final ProtocolHandler getProtocolHandler() {
		return this.protocolHandler;
	}

	/**
	 * Return the name of the server, for information purposes.
	 * @return the name of the server, for information purposes.
	 */
	@Override
	public final String getName() {
		return this.name;
	}

	/**
	 * Return the server socket for the port server.
	 * @return the server socket for the port server.
	 */
	@Override
	public final ServerSocket getServerSocket() {
		return this.serverSocketChannel.socket();
	}

	/**
	 * Start an internal thread to handle connections.
	 */
	@Override
	public final void startProcessing() {
		// Calling start again while a thread is set does nothing.
		if (this.thread == null) {
			if (this.logLevel <= 4) {
				Message.print ("PortServer2", ("Start processing for port server '" + this.name + "'"));
			}

			// Create a thread and start it.

			this.thread = new Thread (this, "PortServer:" + this.name);
			this.thread.start();
		}
	}

	/**
	 * Stop checking incoming connections.
	 */
	@Override
	public final void stopProcessing() {
		if (this.thread == null) {
			return;
		}

		// Stop processing work threads...

		this.workerPool.stopAll ();

		if (this.logLevel <= 4) {
			Message.print ("PortServer2", ("Stop processing for port server '" + this.name + "'"));
		}

		// Clearing the field makes the run loop exit and allows startProcessing to create a new
		// thread.
		this.thread = null;
		this.selector.wakeup();
	}

	/**
	 * Close the port server, no longer accepting connections.
	 */
	@Override
	public final void close() {
		stopProcessing();

		if (this.logLevel <= 4) {
			Message.print ("PortServer2", ("Closing server socket of port server '" + this.name+ "'"));
		}

		try {
			this.serverSocket.close();
		} catch (Exception e) {
			// Just log.
			Message.printError ("PortServer2", e, "Error while closing serversocket");
		}

		if (this.selector.isOpen()) {
			for (SelectionKey key : this.selector.keys().toArray (new SelectionKey[0])) {
				try {
					key.channel().close();
				} catch (Exception e) {
					Message.printError ("PortServer2", e, "Error while closing channel");
				}
			}
			try {
				this.selector.close();
			} catch (Exception e) {
				Message.printError ("PortServer2", e, "Error while closing selector");
			}
		}
	}

	/**
	 * Change the selection interest for a selection key on a socket channel.
	 * The selection interest is not changed if it is already as requested.
	 * If the selection key is not valid, nothing is done.
	 * @param connection a port connection containing the selection key.
	 * @param op the selection operation to disable or enable, for example SelectionKey.OP_READ or SelectionKey.OP_WRITE
	 * @param enable if true, enable the specified interest in the selection key, if false, disable
	 * @param logLevel the log level, with 1 or lower showing the change
	 */
	private static void setInterest (PortConnection connection,
		int op, boolean enable, int logLevel)
	{
		try {
			// A cancelled or closed key is left alone. The catch also covers the key being
			// cancelled between this check and the interestOps call.
			if (!connection.selectionKey.isValid()) {
				return;
			}

			int interestOps = connection.selectionKey.interestOps();
			String opName;
			if (op == SelectionKey.OP_READ) {
				opName = "read";
			} else if (op == SelectionKey.OP_WRITE) {
				opName = "write";
			} else {
				opName = "" + op;
			}

			if (enable) {
				if ((interestOps & op) != 0) {
					// Already interested in the operation.
					return;
				}

				// The bit is known to be clear here, so the XOR sets it; in the disable branch it
				// is known to be set, so the same XOR clears it. Calling XOR without these checks
				// would flip the interest the wrong way.
				connection.selectionKey.interestOps (interestOps ^ op);
				if (logLevel <= 1) {
					Message.print ("PortServer2", ("Enabled " + opName + " interest for connection " +
						connection.connectionId));
				}
			} else {
				if ((interestOps & op) != 0) {
					// Need to drop the interest.
					connection.selectionKey.interestOps (interestOps ^ op);
					if (logLevel <= 1) {
						Message.print ("PortServer2", ("Disabled " + opName + " interest for connection " + connection.connectionId));
					}
				}
			}
		} catch (RuntimeException e) {
			Message.printError ("PortServer2", e, "Error while changing selection interest on connection " + connection.connectionId);
		}
	}

	/**
	 * Accept a client connection and return a port connection.
	 * This method is called from the selector processing loop in response to an OP_ACCEPT event.
	 * If an error happens when wrapping the channel for SSL (secure), null is returned.
	 * @param now current time in milliseconds
	 * @return the port connection if a new connection was created
	 */
	private PortConnection acceptConnection (long now)
		throws Exception
	{
		// In non-blocking mode accept returns null when no client is actually pending.
		SocketChannel clientChannel = this.serverSocketChannel.accept();
		if (clientChannel == null) {
			// This may be OK in a non-blocking system.
			return null;
		}

		// Configure the client channel as non-blocking because it is added to the selector...

		clientChannel.configureBlocking (false);

		// If we have gotten to this point then a new socket connection will be created.

		PortConnection connection = new PortConnection (this, now);
		// The id comes from requestCounter, so every accepted socket is counted, even one whose
		// SSL wrapping fails.
		connection.connectionId = this.requestCounter.next();
		connection.socket = clientChannel.socket();
		connection.lastAccessTime = now;

		if (this.logLevel <= 3) {
			Message.print ("PortServer2", ("Accepting connection " + connection.connectionId + " (" +
				(System.currentTimeMillis() - now) + " ms offset)"));
		}

		// The channel is wrapped with an SSL socket channel if the server is secure.

		try {
			ByteChannel channel;
			if (this.secure) {
				// Generate a new SSL engine.

				ArrayList sessions = SSLSetup.getSessionIds (this.sslContext);
				SSLEngine engine;
				String noSessionResume = Settings.get ("ssl.disable.session.resume", "false");
				boolean no = noSessionResume.equalsIgnoreCase ("true");
				// Passing the peer host and port lets the engine find a cached session for that
				// peer. Setting ssl.disable.session.resume to true always uses an engine with no
				// peer information.
				if (!no && (clientChannel.getRemoteAddress() instanceof InetSocketAddress)) {
					// Pass the peer host and port so that SSL sessions can be resumed.
					InetSocketAddress addr = ((InetSocketAddress)clientChannel.getRemoteAddress());
					String peerHost = addr.getHostString();
					int peerPort = addr.getPort();
					engine = this.sslContext.createSSLEngine (peerHost, peerPort);
					SSLSetup.logLevel++;
					if (this.logLevel <= 3) {
						Message.print ("PortServer2", ("Created SSL engine for client '" + peerHost + "' port " + peerPort + " (" + sessions.size() + " sessions)"));
					}
				}
				else {
					// Generate an SSL engine with no peer information.
					engine = this.sslContext.createSSLEngine();
					SSLSetup.logLevel++;
					if (this.logLevel <= 3) {
						Message.print ("PortServer2", ("Created SSL engine for unknown client (" + sessions.size() + " sessions), no-resume is " + no));
					}
				}

				// Server mode, since this end accepts the connection.
				engine.setUseClientMode (false);

				// Configure the engine for this connection.
				SSLSetup.configureEngine (engine, connection.connectionId, this.logLevel);

				channel = new SSLSocketChannel(connection.connectionId, clientChannel, engine, sessions, no, this.logLevel, now);
			}
			else {
				channel = clientChannel;
			}

			connection.channel = channel;
		} catch (Exception e) {
			// Error establishing the channel - log and return no new connection.
			Message.printError ("PortServer2", e, "Error while wrapping channel of connection " + connection.connectionId);
			try {
				clientChannel.close();
			} catch (IOException ce) {
				Message.printError ("PortServer2", ce, "Error while closing channel of connection " + connection.connectionId);
			}
			return null;
		}

		// Register the channel with the selector for reading, with the connection attached.

		connection.selectionKey = clientChannel.register (this.selector, SelectionKey.OP_READ, connection);
		if (this.logLevel <= 3) {
			Message.print ("PortServer2", ("Accepted connection " + connection.connectionId + " (" +
				(System.currentTimeMillis() - now) + " ms offset)"));
		}

		return connection;
	}

	/**
	 * Close a connection: its queued input and output are cleared, it is marked closed,
	 * the channel is closed and the selection key is cancelled.
	 * @param connection connection to close
	 */
	private static void closeConnection (PortConnection connection)
		throws Exception
	{
		// Clearing the input and output and setting closed all happen under the lock. A worker
		// therefore never sees a half-closed connection. Any unwritten output is dropped.
		synchronized (connection.lock) {
			connection.inputBuffers.clear();
			connection.needsMoreInput = true;
			connection.outputParts.clear();
			connection.closed = true;

			try {
				connection.channel.close();
			} catch (Exception e) {
				Message.printError ("PortServer2", e, "Error while closing channel of connection " + connection.connectionId);
			}

			try {
				connection.selectionKey.cancel();
			} catch (Exception e) {
				Message.printError ("PortServer2", e, "Error while cancelling selector of connection " + connection.connectionId);
			}
		}
	}

	/**
	 * Return whether the connection has input that has not been fully consumed.
	 * @param connection port connection containing input buffers to read
	 * @return true if there is more data to process, false if all data have been read
	 */
	private static boolean hasPendingInput (PortConnection connection)
	{
		// Buffers with nothing remaining do not count, so fully consumed input does not keep the
		// connection open.
		synchronized (connection.lock) {
			for (ByteBuffer inputBuffer : connection.inputBuffers) {
				if (inputBuffer.remaining() > 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Return whether the connection has output left to write.
	 * @param connection port connection containing output to write
	 * @return true if there is more data to write, false if the output is empty
	 */
	private static boolean hasPendingOutput (PortConnection connection)
	{
		synchronized (connection.lock) {
			// A part may hold a buffer, a provider, or both. Any bytes remaining in either count
			// as pending.
			for (ByteContent content : connection.outputParts) {
				if (content.hasBuffer()) {
					if (content.getBuffer().remaining() > 0) {
						return true;
					}
				}

				if (content.hasProvider()) {
					if (content.getProvider().getRemainingSize() > 0) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Read data from a connection.
	 * The input data are copied into a buffer that is added to the connection, and the connection
	 * is handed to the worker pool.
	 * @param connection port connection to process
	 * @return true if there was activity on the connection
	 * @throws Exception if there is an error reading data
	 */
	private boolean readConnection(PortConnection connection)
		throws Exception
	{
		if (connection.channel == null) {
			// Not valid for reading.
			return false;
		}

		if (!connection.channel.isOpen()) {
			// Socket will have been closed already anyhow.
			return false;
		}

		synchronized (connection.lock) {
			// needsMoreInput is set at end of stream and by closeConnection. Once it is set, no
			// further reads are attempted on the connection.
			if (connection.needsMoreInput) {
				return false;
			}
		}

		// Read the available data into the read buffer.

		int bytesRead = -1;

		try {
			this.readBuffer.clear();
			bytesRead = connection.channel.read (this.readBuffer);

		} catch (Exception e) {
			Message.printError ("PortServer2", e, "Error while reading, closing connection " + connection.connectionId);
			closeConnection (connection);
			// A read error is reported as activity so the access time is updated for the closed
			// connection.
			return true; // Activity on the connection
		}

		if (bytesRead < 0) {
			// The connection has been closed on the client end.
			if (this.logLevel <= 2) {
				Message.print ("PortServer2", ("Read " + bytesRead + " raw bytes for connection " + connection.connectionId));
			}

			synchronized (connection.lock) {
				connection.needsMoreInput = true;
			}

			// Stop trying to read with the selector for the connection...

			setInterest(connection, SelectionKey.OP_READ, false, this.logLevel);

			// If input is still being processed or output is still waiting to be written,
			// the connection is not closed yet.

			if (hasPendingInput (connection)) {
				return false;
			}

			PortWorker worker = connection.worker;
			if ((worker != null) && worker.isProcessing (connection)) {
				return false;
			}

			if (hasPendingOutput (connection)) {
				return false;
			}

			if (this.logLevel <= 3) {
				Message.print ("PortServer2", ("No more input, closing connection " + connection.connectionId));
			}

			// Close the connection now...

			closeConnection (connection);
			return false;
		}

		// This counts raw bytes, so for secure connections TLS overhead is included.
		this.inSizeCounter.add (bytesRead);
		int position = this.readBuffer.position();
		this.readBuffer.flip();

		// For an SSL channel, bytesRead counts raw bytes from the socket and position counts the
		// decrypted bytes. Position 0 with bytesRead above 0 means only handshake or partial
		// record bytes arrived, so nothing is handed to the workers.
		if (position == 0) {
			if (bytesRead <= 0) {
				// Nothing was read.  Just return.
				return false;
			}

			// Raw bytes were read but no data resulted.
			if (this.logLevel <= 2) {
				Message.print ("PortServer2", ("Read " + bytesRead + " raw bytes (net " + position + ") for connection " + connection.connectionId));
			}

			// Count the raw bytes and wait for the selector again.

			synchronized (connection.lock) {
				// lastInputTime adds up bytes read rather than holding a time. It stays 0 until
				// the first bytes arrive, and closeInactiveConnections uses that 0 to apply the 30
				// second limit instead of the 1 hour limit.
				connection.lastInputTime += bytesRead;
			}

			return true;
		}

		if (this.logLevel <= 2) {
			Message.print ("PortServer2", ("Read " + bytesRead + " raw bytes (net " + position + ") for connection " + connection.connectionId));
		}

		// Copy what was read into a buffer that exactly holds the data.

		ByteBuffer buffer = ByteBuffer.allocate (position);
		// Put the entire buffer, limited by its position.
		buffer.put (this.readBuffer);
		buffer.flip();

		synchronized (connection.lock) {
			connection.inputBuffers.add (buffer);
			connection.lastInputTime += bytesRead;
		}

		// Add the connection to the worker pool so it can be processed...

		if (!this.workerPool.addConnection (connection)) {
			// The worker pool rejected the connection, close the connection and return...

			if (this.protocolHandler instanceof RejectionHandler) {
				// Call the handler method to write out any information.
				RejectionHandler rejectionHandler = (RejectionHandler)this.protocolHandler;
				// The rejection handler gets the socket before it is closed, so it can still write
				// a response.
				try {
					rejectionHandler.reject (connection.socket, connection.connectionId);
				} catch (Exception e) {
					Message.printError ("PortServer2", e, "Error while rejecting connection " + connection.connectionId);
				}
			}

			closeConnection (connection);

			if (this.logLevel <= 3) {
				Message.print ("PortServer2", ("Closed connection " + connection.connectionId + " (max load)"));
			}

			this.rejectCounter.next();
		}

		return true;
	}

	/**
	 * Return the next available buffer to write.  This method checks for the next buffer in the current ByteContent, if not available, moves
	 * to the next ByteContent.  In this way only a single buffer is returned and the remaining bytes can be written before re-attempting the output.
	 * @param connection port connection to handle
	 * @return the next output buffer that can be written from the connection or null if there is no output ready to write
	 */
	private static ByteBuffer nextOutputBuffer(PortConnection connection)
		throws Exception
	{
		synchronized (connection.lock) {
			// The lock is held only while picking the next buffer. The channel write happens
			// outside it, so workers can append output parts meanwhile. A provider part stays at
			// the front until getNextBuffer returns null or an empty buffer.
			while (connection.outputParts.size() > 0) {
				// First output part should be available...
				ByteContent content = connection.outputParts.get (0);
				ByteBuffer buffer = null;
				if (content.hasBuffer() && ((buffer = content.getBuffer()) != null) && (buffer.remaining() > 0)) {
					return buffer;
				}
				else if (content.hasProvider() && ((buffer = content.getNextBuffer()) != null) && (buffer.remaining() > 0)) {
					return buffer;
				}
				// Content has been completely written.  Remove it from the array.
				connection.outputParts.remove (0);
			}
		}
		return null;
	}

	/**
	 * Write the output for a connection to the connection channel.
	 * This is called from the processing loop when the channel is ready for writing.
	 * @param connection port connection to process
	 * @param now current time in milliseconds
	 * @return true if any data was written or the connection was closed
	 * @throws Exception if there is an error writing data
	 */
	private boolean writeConnection(PortConnection connection, long now)
		throws Exception
	{
		// Write the queued output until a buffer can't be written completely.
		boolean didWrite = false;
		boolean doneWriting = true;
		ByteBuffer buffer;
		// Buffers are written one at a time, stopping at the first partial write. The rest waits
		// for the next OP_WRITE event, so the selector thread never blocks on a slow client.
		while ((buffer = nextOutputBuffer(connection)) != null) {
			// Write as much as possible.
			int loopSize = buffer.remaining();
			int writeBytes = -1;
			try {
				writeBytes = connection.channel.write (buffer);
			} catch (IOException e) {
				Message.printError ("PortServer2", e, "Error while writing, closing connection " + connection.connectionId);
				closeConnection (connection);
				return true;
			}
			if (writeBytes > 0) {
				// At least some data were written so indicate that to the caller.
				didWrite = true;
				this.outSizeCounter.add (writeBytes);
				synchronized (connection.lock) {
					connection.outputBytes += writeBytes;
				}
			}
			int netLoopSize = buffer.remaining();
			if (this.logLevel <= 2) {
				Message.print ("PortServer2", ("Written " + writeBytes + " raw bytes (net " + (loopSize - netLoopSize) + " of " + loopSize + ") for connection " + connection.connectionId));
			}

			if (netLoopSize > 0) {
				// Output for the channel is not finished.  Need to come back later.
				doneWriting = false;
				break;
			}
			// Else fully wrote the buffer so continue writing.
		}

		// TLS records can stay buffered inside the SSL channel after all application buffers are
		// consumed. doneWriting is cleared while a flush is still needed, so write interest stays
		// on until the records reach the socket.
		if (connection.channel instanceof SSLSocketChannel) {
			// If the channel is an SSL channel, flush its pending output.
			int flushBytes = 0;
			SSLSocketChannel s = (SSLSocketChannel)connection.channel;
			if (s.needsFlush()) {
				// The SSL engine needs to have data flushed.
				try {
					flushBytes = s.flush();
				} catch (IOException e) {
					Message.printError ("PortServer2", e, "Error while flushing, closing connection " + connection.connectionId);
					closeConnection (connection);
					return true;
				}
				if (flushBytes > 0) {
					// At least some data were flushed.
					didWrite = true;
					this.outSizeCounter.add (flushBytes);
				}
			}
			// Now check the needsFlush() to see if it still needs flush.
			if (s.needsFlush()) {
				if (this.logLevel <= 2) {
					Message.print ("PortServer2", ("SSL channel of connection " + connection.connectionId + " needs flush"));
				}
				doneWriting = false;
			}
		}

		// The output buffer for the connection is all written.

		if (doneWriting) {
			if (this.logLevel <= 2) {
				Message.print ("PortServer2", ("Written all output for connection " + connection.connectionId));
			}

			// Stop waiting for the connection to be ready for writing, unless an SSL channel is still handshaking or flushing.

			int logLevel = this.logLevel;
			// While the handshake is not complete, write interest is kept on so the selector keeps
			// calling writeConnection and the handshake output keeps moving.
			if (connection.channel instanceof SSLSocketChannel) {
				SSLSocketChannel s = (SSLSocketChannel)connection.channel;
				if (s.isHandshakeComplete() && !s.needsFlush()) {
					setInterest(connection, SelectionKey.OP_WRITE, false, logLevel);
				}
			}
			else {
				setInterest(connection, SelectionKey.OP_WRITE, false, logLevel);
			}

			// The close will have been set with addOutput().
			boolean closed;
			synchronized (connection.lock) {
				closed = connection.closed;
			}
			// closed is set by addOutput when the transaction asked to close. The channel is only
			// closed after all queued output has been written and flushed, never earlier.
			if (closed) {
				// The connection should be closed.
				closeConnection (connection);
				if (this.logLevel <= 3) {
					Message.print ("PortServer2", ("Closed connection " + connection.connectionId + " (+" + (now - connection.startTime) + " ms)"));
				}
				didWrite = true; // For logging purposes and idle check
			}
		}
		return didWrite;
	}

	/**
	 * Check for inactive connections and close them.
	 * @param now current time in milliseconds
	 */
	private void closeInactiveConnections(long now)
	{
		// The following limits are in place:
		// - connections that have received no input bytes and no activity in 30 seconds are closed
		// - connections that have received input and no activity in 1 hour are closed

		long timeout1Hour = now - (60 * 60 * 1000);
		// For example, at now = 100,000,000 ms, a connection with no input bytes and last access
		// before 99,970,000 is closed. A connection that has received input is closed only if its
		// last access is before 96,400,000.
		long timeout30Sec = now - (30 * 1000);

		ArrayList<SelectionKey> inactiveKeys = new ArrayList<SelectionKey>();
		int activeCount = 0;
		// Work on a copy of the key set, since the selector may change it while this loop runs.

		SelectionKey[] keys = (selector.keys().toArray (new SelectionKey[0]));
		for (SelectionKey selectionKey : keys) {
			PortConnection connection = (PortConnection)selectionKey.attachment();
			if (connection == null) {
				continue; // The accept key has no connection
			}
			long lastInputTime;
			long lastAccessTime;
			synchronized (connection.lock) {
				lastInputTime = connection.lastInputTime;
				lastAccessTime = connection.lastAccessTime;
			}
			if (lastInputTime == 0) {
				// No input received yet.
				if (lastAccessTime < timeout30Sec) {
					inactiveKeys.add (selectionKey);
				}
				else {
					++activeCount;
				}
			}
			else if (lastAccessTime < timeout1Hour) {
				// Client connection that has been inactive longer than an hour.
				inactiveKeys.add (selectionKey);
			}
			else {
				++activeCount;
			}
		}

		if (inactiveKeys.size() == 0) {
			// No inactive keys - return until the next check
			return;
		}
		else {
			if (this.logLevel <= 3) {
				Message.print ("PortServer2", ("Found " + inactiveKeys.size() + " inactive connections, " + activeCount + " active, " +
					(keys.length - inactiveKeys.size() - activeCount) + " other on server '" + this.name + "'"));
			}
		}

		// Loop through the inactive selection keys and close.

		for (SelectionKey selectionKey : inactiveKeys) {
			PortConnection connection = (PortConnection)selectionKey.attachment();
			try {
				closeConnection (connection);
			} catch (Exception e) {
				Message.printError ("PortServer2", null, "Error while closing connection " + connection.connectionId + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Running loop for the connection receive server:
	 * <ul> <li> Wait for incoming connection requests, or read/write events </li>
	 * <li> Process connection requests, or read/write events </li>
	 * <li> If input data are available, add the connection to the worker pool, which will process the data </li>
	 * <li> Periodically report statistics and close inactive connections </li>
	 * </ul>
	 */
	@Override
	public final void run()
	{
		Message.setThreadLabel ("<" + this.name + ">");
		// Main loop for processing the queue, running until processing is stopped.

        int port = this.serverSocketChannel.socket().getLocalPort();
		if (this.logLevel <= 4) {
			Message.print ("PortServer2", ("Started connection processing on port server '" + this.name + "' port " + port));
		}
		long lastHeartBeatTime = System.currentTimeMillis();
		long lastStatsTime = System.currentTimeMillis();
        long lastActiveTimeMs = System.currentTimeMillis();
		long acceptCount = 0L;
		// The loop runs until stopProcessing sets thread to null.
		while (this.thread != null) {
			try {
				// Wait for accept, read and write events, at most 30 seconds.
				selector.select (30000);

				// The keys of the channels that are ready to do work.
				Set<SelectionKey> selectedKeys = selector.selectedKeys();

				// Every 30 seconds, log the selection state and close inactive connections.

				long now = System.currentTimeMillis();
				if ((now - lastHeartBeatTime) > 30000) {
					lastHeartBeatTime = now;

					// Print the selection state once connections have been accepted.
					// Do inside a nested try/catch because statistics are optional.
                    if (acceptCount != 0) {
                	try {
						String localName = this.name;
						long localLastActiveTimeMs = lastActiveTimeMs;
						String selectionKeys;
						SelectionKey [] sanitizedSelectionKeys = selector.keys().toArray (new SelectionKey[0]);
						// Up to 10 keys are listed by connection id, for example "3
						// (accept,17,18)". More than 10 keys show only the count.
						if (sanitizedSelectionKeys.length == 0) {
							selectionKeys = "0";
						}
						else if (sanitizedSelectionKeys.length > 10) {
							// Only show the count.
							selectionKeys = ("" + sanitizedSelectionKeys.length);
						}
						else {
							StringBuilder builder = new StringBuilder();
							builder.append (sanitizedSelectionKeys.length);
							builder.append(" (");
							for (int i = 0; i < sanitizedSelectionKeys.length; i++) {
								SelectionKey sanitizedSelectionKey = sanitizedSelectionKeys[i];
								if (i > 0) {
									builder.append(",");
								}
								if (sanitizedSelectionKey == this.acceptKey) {
									builder.append ("accept");
								}
								else {
									PortConnection connection = (PortConnection)sanitizedSelectionKey.attachment();
									if (connection != null) {
										builder.append(connection.connectionId);
									}
									else {
										builder.append("?");
									}
								}
							}
							builder.append(")");
							selectionKeys = builder.toString();
						}
						Message.print ("PortServer2", ("Server '" + localName + "' on port " + port + " active selection keys: " + selectionKeys ));
						Message.print ("PortServer2", ("Last active time: " + (now - localLastActiveTimeMs) + " ms ago (idle? 0)"));
						Message.print ("PortServer2", ("Workers: " + getBusyWorkerCount() + " busy of " + this.workerPool.getWorkerCount() + " (" + this.workerPool.getMaximumWorkerCount() + " max)"));
						int createdEngines = SSLSetup.logLevel;
						int closedEngines = SSLSetup.errorCount;
						Message.print ("PortServer2", ("SSL engines: created " + createdEngines + ", closed " +
								closedEngines + ", open " + (createdEngines - closedEngines) + ", sessions: " + SSLSetup.getSessionIds(this.sslContext).size()));
                	}
                	catch (Exception e) {
                		// Statistics are optional.
                	}
                    }

					// Check for idle connections and close them.
					closeInactiveConnections (now);
				}
                // Print basic stats report for port server.
                if ((now - lastStatsTime) > (300000)) {
                	// Only do this every 5 minutes (300000 ms).
                	lastStatsTime = now;
                	try {
                		String localName = this.name;
                    	Message.print ("PortServer2", ("Server '" + localName + "' on port " + port + " statistics:"));
                    	Message.print ("PortServer2", ("Connections accepted: " + this.requestCounter.get()));
                    	Message.print ("PortServer2", ("Requests processed: " + this.processedCounter.get() +
                    		", slow: " + this.slowRequestCounter.get() +
                    		", failed: " + this.failedCounter.get() +
                    		", rejected: " + this.rejectCounter.get()));
                    	// - convert to ms
                    	double averageRequestTime = (this.processedTimeCounter.get()*1000.0)/((double)this. processedCounter.get());
                    	Message.print ("PortServer2", ("Processing time: " + Numbers.doubleToString(this.processedTimeCounter.get(),2) + " (sec), request average: " + Numbers.doubleToString(averageRequestTime, 2) + " (ms)" ));
                    	// Shifting by 20 turns bytes into whole megabytes, for example 3,145,728
                    	// >> 20 = 3.
                    	Message.print ("PortServer2", ("Traffic: in " + (this.inSizeCounter.get() >> 20) + " MB, out " + (this.outSizeCounter.get() >> 20) + " MB" ));
                    	Runtime runtime = Runtime.getRuntime();
                		if (this.autoGc) {
                			Message.print ("PortServer2", ("Running memory GC (garbage collect)"));
                			runtime.gc();
                		}
                    	long totalMB = runtime.totalMemory() >> 20;
                    	long freeMB = runtime.freeMemory() >> 20;
                    	Message.print ("PortServer2", ("Memory: " + totalMB + " MB total, " + (totalMB - freeMB) + " MB used, " + freeMB + " MB free, " + (runtime.maxMemory() >> 20) + " MB max" ));
                	}
                	catch (Exception e) {
                		// Ignore errors, statistics are optional.
                	}
                }

				// Process the selected keys.

				Iterator<SelectionKey> iterator = selectedKeys.iterator();

				while (iterator.hasNext()) {
					SelectionKey key = iterator.next();
					// Keys cancelled by closeConnection, including calls made from worker threads,
					// are invalid and are skipped.
					if (key.isValid()) {
						// Only one event kind is handled per key on each pass. A key that is both
						// readable and writable is read now and written on a later select.
						if (key.isAcceptable()) {
							// Incoming connection.
							++acceptCount;
							// Each acceptable event accepts at most one connection. Any further
							// pending clients keep the key ready and are accepted on later passes.
							PortConnection connection = acceptConnection (now);
							if (connection != null) {
								lastActiveTimeMs = now;
								// lastAccessTime is written under the lock because
								// closeInactiveConnections reads it under the same lock.
								synchronized (connection.lock) {
									connection.lastAccessTime = now;
								}
							}
						}
						else if (key.isReadable()) {
							// Read data from the connection.
							PortConnection connection = (PortConnection)key.attachment();
							if ((connection != null) && readConnection(connection)) {
								lastActiveTimeMs = now;
								synchronized (connection.lock) {
									connection.lastAccessTime = now;
								}
							}
						}
						else if (key.isWritable()) {
							// The channel can accept output, write the queued output of the connection.
							PortConnection connection = (PortConnection)key.attachment();
							if ((connection != null) && writeConnection(connection, now)) {
								lastActiveTimeMs = now;
								synchronized (connection.lock) {
									connection.lastAccessTime = now;
								}
							}
						}
					}

					// Need to remove from the set, otherwise next time through will be processed.
					iterator.remove();
				}
				// Enable write interest for the connections that have output queued since the last selector event...
				synchronized (pendingConnections) {
					// Workers only queue the connection and wake the selector. The write interest
					// is enabled here on the selector thread between select calls, so it takes
					// effect in the next select. A connection queued twice is harmless because
					// enabling an interest that is already set does nothing.
					for (PortConnection connection : pendingConnections) {
						setInterest (connection, SelectionKey.OP_WRITE, true, this.logLevel);
					}
					pendingConnections.size();
					pendingConnections.clear();
				}
			}
			catch (Exception e) {
				// close() closes the selector after stopping the loop; that is no error.
				if (this.thread != null)
					Message.printError ("PortServer2", e, ("Exception while processing requests on port server '" + this.name+"'"));
			}
			catch (Error e) {
				Message.printError ("PortServer2", e, ("Error while processing requests on port server '" + this.name+"'"));
			}
		}
		if (this.logLevel <= 4) {
			Message.print ("PortServer2", ("Stopped connection processing on port server '" + this.name + "' port " + port));
		}
	}

	/**
	 * Add a connection to the pending list and wake up the selector,
	 * so that write interest is enabled for the connection.
	 * @param connection connection with output to write
	 */
	final void requestWrite (PortConnection connection)
	{
		// Add the connection to the waiting list...
		synchronized (this.pendingConnections) {
			this.pendingConnections.add (connection);
		}

		// Wake up the selector (it will loop around and process the pending connections)...
		this.selector.wakeup();
	}

	/**
	 * Add output to an existing connection. The connection is woken up to write.
	 * @param connection existing socket connection object
	 * @param outputBuffer BufferOutputStream with output bytes
	 * @param provider if not null, the provider to use to get the output
	 * @param close true if the connection should be closed after output is processed
	 */
	final void addOutput (PortConnection connection, BufferOutputStream outputBuffer, ChunkedContentProvider provider, boolean close)
	{
		if (this.logLevel <= 2) {
			Message.print ("PortServer2", ("Adding output " + outputBuffer.getSize() + " bytes, chunked? " + (provider != null) + ", (close:" + close + ") for connection " + connection.connectionId));
		}

		// Copy the output so that it can be queued on the connection.
		ByteBuffer buffer = null;
		// Empty output adds no buffer part, so a provider or a close can be queued on its own.
		if (outputBuffer.getSize() > 0) {
			byte [] tempBuffer = outputBuffer.cloneBuffer();
			buffer = ByteBuffer.wrap (tempBuffer, 0, outputBuffer.getSize());
		}
		synchronized (connection.lock) {
			// Remove the input buffers at the front that have been fully consumed.
			while ((connection.inputBuffers.size() > 0) && (connection.inputBuffers.get(0).remaining() <= 0)) {
				connection.inputBuffers.remove (0);
			}
			// The buffered bytes are queued before the provider content, so they reach the client
			// first.
			if (buffer != null) {
				connection.outputParts.add (ByteContent.fromBuffer(buffer));
			}
			if (provider != null) {
				connection.outputParts.add (ByteContent.fromProvider(provider));
			}
			// Just set the close if actually closing.
			if (close) {
				connection.closed = true;
			}
		}
		// Wake up the selection thread.
		requestWrite (connection);
	}

	/**
	 * Finish a transaction for an open connection.
	 * This updates the statistics and queues the output of the transaction, or closes the connection if the transaction failed.
	 * @param connection current connection.
	 * @param transactionInfo transaction information.
	 */
	final void finishTransaction (PortConnection connection, TransactionInfo transactionInfo)
	{
		try {

		// Failed transactions are counted as failed, not processed, but their time still goes into
		// the processed time and slow counters.
		if (transactionInfo.getFailed()) {
			this.failedCounter.next();
		}
		else {
			this.processedCounter.next();
		}
		long time = transactionInfo.getEndTime() - transactionInfo.getStartTime();
		// The start and end times are in nanoseconds. For example, 2,500,000,000 divided by
		// 1,000,000,000 gives 2.5 seconds. 1000*1000*1000 still fits in an int.
		double processingSeconds = (double)time/(double)(1000*1000*1000);
		this.processedTimeCounter.add (processingSeconds);
		if (processingSeconds > 10.0) {
			this.slowRequestCounter.next();
		}

		if (transactionInfo.getFailed()) {
			// Close the connection on an error.
			closeConnection (connection);
			return;
		}

		// The connection stays open when the transaction asked to keep it open, or when it still
		// needs more input.
		boolean close = !transactionInfo.getKeepOpen(); // For multiple transactions.

		// Don't close if there is more input to read.
		if (transactionInfo.getNeedMoreInput()) {
			close = false;
		}

		// Queue the output for the transaction on the connection.
		addOutput (connection, transactionInfo.getOutputBuffer(), transactionInfo.getOutputChunks(), close);

		}
		catch (Exception e) {
			Message.printError ("PortServer2", e, ("Error while finishing work for connection " + connection.connectionId));
		}
	}

	@Override
	public final Counter getRequestCounter() {
		return this.requestCounter;
	}

	@Override
	public final Counter getRejectCounter() {
		return this.rejectCounter;
	}

	@Override
	public final Counter getProcessedCounter() {
		return this.processedCounter;
	}

	@Override
	public final Counter getSlowRequestCounter() {
		return this.slowRequestCounter;
	}

	@Override
	public final Counter getFailedToProcessCounter() {
		return this.failedCounter;
	}

	/**
	 * Return the count of active connections.
	 * This currently is done by iterating through the selection keys and looking for PortConnection objects.
	 * That number should be close to the active number of connections.
	 * @return number of active connections
	 */
	@Override
	public final int getActiveConnectionCount() {
		int activeCount = 0;
		SelectionKey [] keys = (selector.keys().toArray (new SelectionKey[0]));
		for (SelectionKey key: keys) {
			PortConnection connection = (PortConnection)key.attachment();
			// Only keys with an attached connection and a non-null handler are counted. The accept
			// key has no attachment and is never counted.
			if ((connection == null) || (connection.handler == null)) {
				continue;
			}
			else {
				++activeCount;
			}
		}
		return activeCount;
	}

	@Override
	public final Counter getCreatedConnectionCounter() {
		return this.createdConnectionCounter;
	}

	@Override
	public final DoubleCounter getProcessedTimeCounter() {
		return this.processedTimeCounter;
	}

	@Override
	public final LongCounter getInSizeCounter() {
		return this.inSizeCounter;
	}

	@Override
	public final LongCounter getOutSizeCounter() {
		return this.outSizeCounter;
	}

	@Override
	public final int getMaximumWorkerCount() {
		return this.workerPool.getMaximumWorkerCount ();
	}

	@Override
	public final int getBusyWorkerCount() {
		return this.workerPool.getBusyWorkerCount ();
	}

	@Override
	public final int getMaximumPendingTaskCount() {
		return this.maxPendingTaskCount;
	}

	@Override
	public final int getPendingTaskCount() {
		return this.workerPool.getPendingTaskCount();
	}

    @Override
    public final void runTests ( String testSuite, String testName, List<TestResult> testResults )
        throws Exception
    {
    	PortServerLogging.runTests(this, testSuite, testName, testResults );
    }
}
