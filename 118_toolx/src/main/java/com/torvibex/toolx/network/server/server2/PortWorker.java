package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.stream.ByteBufferListInputStream;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Represents a port worker.
 *
 */
class PortWorker implements Runnable
{
	/**
	 * The server handle.
	 *
	 */
	private PortServer2 server;

	/**
	 * The index in the worker array.
	 *
	 */
	private int index;

	/**
	 * The worker name.
	 *
	 */
	private String name;

	/**
	 * Queued requests for processing.
	 *
	 */
	private LinkedBlockingQueue<PortConnection> workQueue;

	/**
	 * True while worker is busy, false while waiting for a connection.
	 *
	 */
	private volatile boolean busy;

	/**
	 * Currently processed connection if any.
	 *
	 */
	private volatile PortConnection currentConnection;

	/**
	 * The worker thread that can be stopped by setting member {@code thread} to {@code null}.
	 *
	 */
	private Thread thread;

	/**
	 * Construct and start worker.
	 *
	 * @param server The server handle.
	 * @param index The index in the worker array.
	 * @param name The worker name.
	 * @param queueCapacity The capacity of the work queue or 0 for unlimited.
	 *
	 */
	PortWorker(PortServer2 server,int index,String name,int queueCapacity)
	{
		this.server = server;
		this.index = index;
		this.name = name;
		busy = false;

		// A capacity of 0 or less gives an unbounded queue; a bounded one makes enqueue fail
		// instead of block when full.
		if (queueCapacity > 0)
			workQueue = new LinkedBlockingQueue<>(queueCapacity);
		else
			workQueue = new LinkedBlockingQueue<>();

		// All fields are set before start(), so run() sees them.
		thread = new Thread(this,"PortServer:" + name);
		thread.start();
		return;
	}

	/**
	 * Stop the worker.
	 *
	 */
	final void stop()
	{
		Thread t;
		t = thread;
		thread = null;
		if (t != null)
			t.interrupt();

		return;
	}

	/**
	 * Test if worker is busy or not.
	 *
	 * @return Whether the worker is busy.
	 *
	 */
	final boolean isBusy()
	{
		return busy;
	}

	/**
	 * Test if worker is currently processing the given connection.
	 *
	 * @param connection The connection to be tested.
	 *
	 * @return Whether the worker is processing the connection.
	 *
	 */
	final boolean isProcessing(PortConnection connection)
	{
		// A null connection never matches, not even while the worker is idle.
		if (connection == null || connection != currentConnection)
			return false;
		else
			return true;
	}

	/**
	 * Sum the remaining bytes of the given buffers.
	 *
	 * @param buffers The buffers.
	 *
	 * @return The total number of remaining bytes.
	 *
	 */
	private static int totalRemaining(ByteBuffer[] buffers)
	{
		int total = 0;
		for (ByteBuffer buffer : buffers)
			total += buffer.remaining();

		return total;
	}

	/**
	 * Process pending data from a connection.
	 *
	 * @param connection The connection to process.
	 *
	 * @throws Exception if an error occurs.
	 *
	 */
	private void processConnection(PortConnection connection) throws Exception
	{
		// Get input data:

		ByteBuffer[] inputBuffers;
		boolean needsMoreInput;

		// The list is copied under the lock; buffers added later are not seen in this call.
		synchronized (connection.lock){
			inputBuffers = new ByteBuffer[connection.inputBuffers.size()];
			inputBuffers = connection.inputBuffers.toArray(inputBuffers);
			needsMoreInput = connection.needsMoreInput;
		}

		int totalRemaining;

		// The loop repeats while input remains and stops when a pass consumed nothing. With 100
		// bytes, consuming 40 leaves 60 and loops again; staying at 100 breaks.
		while ((totalRemaining = totalRemaining(inputBuffers)) > 0){
			long t;
			boolean needCheck;
			boolean newConnection;

			// needsMoreInput is read once per call. If the connection was already waiting and the
			// handler still needs more, the transaction is marked failed.
			needCheck = needsMoreInput;
			t = System.currentTimeMillis();
			// A connection without a handler counts as new; this only controls logging.
			newConnection = connection.handler == null;

			if (newConnection)
				Message.print("PortWorker","Processing connection " + connection.connectionId + " with " + totalRemaining(inputBuffers) + " input available (+" + (t - connection.startTime) + " ms)");

			// Set up streams:

			ByteBufferListInputStream input;
			BufferOutputStream bufferOutput;
			PortOutputStream finalOutput;

			input = new ByteBufferListInputStream(inputBuffers);
			bufferOutput = new BufferOutputStream(4096);
			finalOutput = new PortOutputStream(connection,input,bufferOutput);

			// Execute request:

			TransactionInfo info = null;

			info = new TransactionInfo();
			info.setStartTime(System.nanoTime());
			info.setRequestIdentifier(connection.connectionId);
			info.setInputBuffer(input);
			info.setInputStream(input);
			info.setOutputBuffer(bufferOutput);
			info.setOutputStream(finalOutput);
			info.setKeepOpen(false);

			try {
				// A missing socket throws here and is handled like any handler failure.
				info.setRemoteSocketAddress(connection.socket.getRemoteSocketAddress());
				server.getProtocolHandler().process(connection,info);

				// Flush remaining output if the handler replaced the output stream:

				if (info.getOutputStream() != finalOutput)
					info.getOutputStream().flush();
			}
			catch (Throwable e){
				String host;

				// An empty host is kept if the lookup fails, so the original error is still
				// logged.
				host = "";
				try {
					host = connection.socket.getInetAddress().getHostAddress();
				}
				catch (Exception e2){
					// Nothing
				}

				Message.printError("PortWorker",e,"Error while processing request " + info.getRequestIdentifier() + " of client '" + host + "'");
				info.setFailed(true);
			}

			// Transaction is ended if info.getNeedMoreInput() is false.

			info.setEndTime(System.nanoTime());

			if (info.getNeedMoreInput()){
				// Output while waiting for more input is treated as fatal. The exception leaves
				// this method, and run() logs it.
				if (bufferOutput.getSize() > 0)
					throw new RuntimeException("PortWorker : Did not expect " + bufferOutput.getSize() + " output while waiting for more input on connection " + connection.connectionId);

				if (needCheck)
					info.setFailed(true);
			}
			else {
				// Input is released only when the transaction completed.
				input.consumeBuffers();

				if (info.getKeepOpen() == false && newConnection)
					Message.print("PortWorker",TransactionInfo.getLogLabel(info));

				// Output that flush did not send is attached as chunks before the transaction is
				// finished.
				info.setOutputChunks(finalOutput.getChunkedContent());
				server.finishTransaction(connection,info);
			}

			// Continue only while the transaction consumed input:

			if (totalRemaining(inputBuffers) >= totalRemaining)
				break;
		}

		return;
	}

	@Override
	public void run()
	{
		Message.setThreadLabel("<" + name + ">");
		Message.print("PortWorker","Started worker thread '" + name + "'");
		// stop() clears thread and interrupts. The interrupt is swallowed, so only the null field
		// ends the loop; the one-minute poll limits how long an uninterrupted wait takes to
		// notice.
		while (thread != null){
			try {
				PortConnection connection;

				// These are reset before each wait, so isBusy and isProcessing report idle while
				// polling.
				busy = false;
				currentConnection = null;
				connection = workQueue.poll(1,TimeUnit.MINUTES);
				if (connection != null){
					busy = true;
					currentConnection = connection;
					processConnection(connection);
				}
			}
			catch (InterruptedException e){
				// Nothing
			}
			catch (Exception e){
				// A failure on one connection is logged and the worker keeps serving the queue.
				Message.printError("PortWorker",e,"Exception while processing request");
			}
			catch (Error e){
				Message.printError("PortWorker",e,"Error while processing request");
			}
		}

		Message.print("PortWorker","Stopped worker thread '" + name + "'");
		return;
	}

	/**
	 * Get size of work queue.
	 *
	 * @return The size of the work queue.
	 *
	 */
	final int queueSize()
	{
		int s;
		s = workQueue.size();
		return s;
	}

	/**
	 * Enqueue a connection.
	 *
	 * @param connection The connection to enqueue.
	 *
	 * @return {@code true} on success, {@code false} if the worker's queue is full.
	 *
	 */
	final boolean enqueue(PortConnection connection)
	{
		boolean enqueued;
		int queueSize;

		synchronized (connection.lock){
			// The size is read before the offer, so the message appears only when the connection
			// had to wait behind others.
			queueSize = workQueue.size();
			enqueued = workQueue.offer(connection);
		}

		if (enqueued && queueSize > 0)
			Message.print("PortWorker","Added connection " + connection.connectionId + " to work queue <" + index + "> of size " + queueSize);

		return enqueued;
	}
}
