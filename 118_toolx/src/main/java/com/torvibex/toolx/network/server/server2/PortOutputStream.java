package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.ByteBufferListInputStream;
import com.torvibex.tool.stream.ChunkedOutputStream;

import java.io.IOException;

/**
 * Output stream for a buffer output stream provider.
 *
 */
final class PortOutputStream extends ChunkedOutputStream
{
	/**
	 * The connection.
	 *
	 */
	private PortConnection connection;

	/**
	 * The transaction input.
	 *
	 */
	private ByteBufferListInputStream input;

	/**
	 * The output buffer.
	 *
	 */
	private BufferOutputStream buffer;

	/**
	 * Construct.
	 *
	 * @param connection The connection.
	 * @param input The transaction input.
	 * @param buffer The output buffer.
	 *
	 */
	PortOutputStream(PortConnection connection,ByteBufferListInputStream input,BufferOutputStream buffer)
	{
		this.connection = connection;
		this.input = input;
		this.buffer = buffer;
		return;
	}

	@Override
	public final void write(int c) throws IOException
	{
		// Writes only fill the buffer; nothing reaches the server until flush sees enough bytes.
		buffer.write(c);
		return;
	}

	@Override
	public final void write(byte[] data) throws IOException
	{
		buffer.write(data);
		return;
	}

	@Override
	public final void write(byte[] data,int offset,int length) throws IOException
	{
		buffer.write(data,offset,length);
		return;
	}

	@Override
	public final void close() throws IOException
	{
		buffer.close();
		return;
	}

	@Override
	public final void flush() throws IOException
	{
		// Send the output only once at least 4096 bytes are pending and release consumed input:

		if (buffer.getSize() >= 4096){
			// From 4096 pending bytes everything goes out in one call, e.g. all 5000. At 4095
			// nothing is sent and the bytes stay in the buffer for the worker.
			connection.server.addOutput(connection,buffer,null,false);
			buffer.clear();
			input.consumeBuffers();
		}

		return;
	}
}
