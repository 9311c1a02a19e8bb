package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.stream.ChunkedContentProvider;

import java.nio.ByteBuffer;

/**
 * Stores data with parts.
 *
 * @see PortConnection
 *
 */
final class ByteContent
{
	/**
	 * The underlying buffer.
	 *
	 */
	private ByteBuffer buffer;

	/**
	 * The underlying provider.
	 *
	 */
	private ChunkedContentProvider provider;

	/**
	 * The current part read from the provider, or {@code null}.
	 *
	 */
	private ByteBuffer currentPart;

	/**
	 * Construct.
	 *
	 * @param buffer The underlying buffer.
	 * @param provider The underlying provider.
	 *
	 */
	private ByteContent(ByteBuffer buffer, ChunkedContentProvider provider)
	{
		this.buffer = buffer;
		this.provider = provider;

		currentPart = null;
		return;
	}

	/**
	 * Create from buffer.
	 *
	 * @param buffer The underlying buffer.
	 *
	 * @return The new content.
	 *
	 */
	static ByteContent fromBuffer(ByteBuffer buffer)
	{
		// The provider is left null, so getNextBuffer must not be called on content made here;
		// check hasProvider() first.
		return new ByteContent(buffer,null);
	}

	/**
	 * Create from provider.
	 *
	 * @param provider The underlying provider.
	 *
	 * @return The new content.
	 *
	 */
	static ByteContent fromProvider(ChunkedContentProvider provider)
	{
		// The buffer is left null, so hasBuffer() is false and getBuffer() returns null for
		// content made here.
		return new ByteContent(null,provider);
	}

	/**
	 * Test if data are from buffer.
	 *
	 * @return Whether data are from buffer
	 *
	 */
	final boolean hasBuffer()
	{
		return (buffer == null ? false : true);
	}

	/**
	 * Get the underlying buffer.
	 *
	 * @return The underlying buffer.
	 *
	 */
	final ByteBuffer getBuffer()
	{
		return buffer;
	}

	/**
	 * Test if data are from provider.
	 *
	 * @return Whether data are from provider.
	 *
	 */
	final boolean hasProvider()
	{
		return (provider == null ? false : true);
	}

	/**
	 * Get the underlying provider.
	 *
	 * @return The underlying provider.
	 *
	 */
	final ChunkedContentProvider getProvider()
	{
		return provider;
	}

	/**
	 * Get the next buffer from the provider.
	 * Returns the same buffer on successive calls while the buffer has data remaining.
	 * Returns {@code null} when the provider has no more parts.
	 *
	 * @return The chunk to write.
	 *
	 * @throws Exception if an error occurs.
	 *
	 */
	final ByteBuffer getNextBuffer() throws Exception
	{
		// The same part is returned until all of it is used, so a caller that took only some bytes
		// continues from the part's position.
		if (currentPart != null)
		{
			if (currentPart.remaining() > 0)
				return currentPart;

			currentPart = null;
		}

		byte[] part;

		// A null part ends the content; currentPart stays null, so a later call asks the provider
		// again.
		if ((part = provider.getNextPart()) == null)
			return null;

		// An empty part is returned with 0 remaining and is dropped on the next call.
		currentPart = ByteBuffer.wrap(part,0,part.length);
		return currentPart;
	}
}
