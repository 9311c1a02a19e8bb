package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;

import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;

/**
 * A connection that stores data for incoming and outgoing messages.
 *
 * @see ByteContent
 *
 */
final class PortConnection implements ProtocolHandlerContext
{
	/**
	 * The server to which the connection belongs.
	 *
	 */
	PortServer2 server;

	/**
	 * The request start time as returned by {@code System.currentTimeMillis()}.
	 *
	 */
	long startTime;

	/**
	 * The request identifier or connection identifier.
	 *
	 */
	int connectionId;

	/**
	 * The selection key.
	 *
	 */
	SelectionKey selectionKey;

	/**
	 * The socket channel.
	 *
	 */
	ByteChannel channel;

	/**
	 * The socket.
	 *
	 */
	Socket socket;

	/**
	 * The worker of the connection.
	 *
	 */
	PortWorker worker;

	/**
	 * The general connection handler.
	 *
	 */
	Object handler;

	/**
	 * Lock guarding the connection state.
	 *
	 */
	Object lock;

	/**
	 * List of input buffers passed to the worker.
	 *
	 */
	ArrayList<ByteBuffer> inputBuffers;

	/**
	 * The time at which the last request started or {@code 0}.
	 *
	 */
	long lastInputTime;

	/**
	 * Input state checked by the worker when a transaction needs more input.
	 *
	 */
	boolean needsMoreInput;

	/**
	 * Output content.
	 *
	 */
	ArrayList<ByteContent> outputParts;

	/**
	 * Number of output bytes waiting to be processed.
	 *
	 */
	long outputBytes;

	/**
	 * Tells whether this connection has been closed.
	 *
	 */
	boolean closed;

	/**
	 * Last access time.
	 *
	 */
	long lastAccessTime;

	/**
	 * Create connection.
	 *
	 * @param server The server.
	 * @param startTime The start time.
	 *
	 */
	PortConnection(PortServer2 server, long startTime)
	{
		// connectionId, selectionKey, channel, socket and worker are not set here and keep their
		// defaults (0 or null) until assigned.
		this.server = server;
		this.startTime = startTime;
		handler = null;
		lock = new Object();
		inputBuffers = new ArrayList<>();
		lastInputTime = 0;
		needsMoreInput = false;
		outputParts = new ArrayList<>();
		outputBytes = 0;
		needsMoreInput = false;
		lastAccessTime = 0;
		return;
	}

	@Override
	public final int getConnectionId()
	{
		return connectionId;
	}

	@Override
	public final Object getHandler()
	{
		return handler;
	}

	@Override
	public final void setHandler(Object handler){
		// Only a change from no handler to a handler is counted. Replacing one handler with
		// another adds nothing, but clearing it and setting one again counts twice.
		if (this.handler == null && handler != null)
			server.getCreatedConnectionCounter().add(1);

		this.handler = handler;
		return;
	}

	@Override
	public final void writeData(byte[] data,int length) throws Exception
	{
		BufferOutputStream buffer;
		buffer = new BufferOutputStream(data,length);
		// Data written here goes through the same server output path as worker output.
		server.addOutput(this,buffer,null,false);
		return;
	}

	@Override
	public final void shutdownInput() throws Exception
	{
		throw new RuntimeException("PortConnection : Not yet implemented");
	}

	@Override
	public final void shutdownOutput() throws Exception
	{
		// The flag is set under the lock so isClosed() sees it from other threads; queueing
		// happens after the lock is released.
		synchronized (lock){
			closed = true;
		}

		server.requestWrite(this);
		return;
	}

	@Override
	public final boolean isClosed()
	{
		synchronized (lock){
			return closed;
		}
	}

	@Override
	public final void printDiagnostics(PrintStream stream)
	{
		stream.println("The request identifier: " + connectionId);
		return;
	}

	@Override
	public final PortServer getPortServer()
	{
		return server;
	}
}
