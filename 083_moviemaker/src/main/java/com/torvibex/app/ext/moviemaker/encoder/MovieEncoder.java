package com.torvibex.app.ext.moviemaker.encoder;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the frames of a movie, one after the other, to a file; closing it finishes the file.
 */
public interface MovieEncoder extends Closeable {

	/**
	 * Add the next frame.
	 * @param frame The image of the frame, of the size the encoder was opened with.
	 * @throws IOException When the frame cannot be written.
	 */
	public void addFrame(BufferedImage frame) throws IOException;

	/** @return The number of frames written so far. */
	public int getFrameCount();
}
