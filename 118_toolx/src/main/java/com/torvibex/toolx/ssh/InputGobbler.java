package com.torvibex.toolx.ssh;

import com.torvibex.tool.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream (the output or error stream of a remote command) to an output stream on
 * its own thread, until the input ends. Several gobblers may share one output stream; each write
 * is made while holding the output stream's lock.
 */
final class InputGobbler implements Runnable {
	/**
	 * The longest time stop() waits for the copying to end, in milliseconds.
	 */
	private static final long STOP_WAIT = 5000L;

	private final String name;
	private final InputStream input;
	private final OutputStream output;
	private final Thread thread;

	/**
	 * Starts copying.
	 * @param name the name of the stream, for messages.
	 * @param input the stream to read.
	 * @param output the stream to write to.
	 */
	InputGobbler(String name, InputStream input, OutputStream output) {
		this.name = name;
		this.input = input;
		this.output = output;
		thread = new Thread(this, "InputGobbler:" + name);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = input.read(buffer)) >= 0) {
				synchronized (output) {
					output.write(buffer, 0, n);
				}
			}
		} catch (IOException e) {
			// A stream closed with its session ends the copying.
			Message.print("InputGobbler", "Stopped reading the " + name + " stream: " + e.getMessage());
		}
	}

	/**
	 * Waits until the input has been copied (the input ends when its session is closed).
	 */
	final void stop() throws InterruptedException {
		thread.join(STOP_WAIT);
		if (thread.isAlive())
			Message.printWarning("InputGobbler", "The " + name + " stream is still being read");
	}
}
