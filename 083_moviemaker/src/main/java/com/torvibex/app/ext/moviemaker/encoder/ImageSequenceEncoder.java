package com.torvibex.app.ext.moviemaker.encoder;

import com.torvibex.tool.message.Message;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes each frame as a numbered PNG image (frame_00001.png, ...) into a folder, for tools that
 * make a video from images.
 */
public final class ImageSequenceEncoder implements MovieEncoder {

	private final File folder;
	private final int width, height;
	private int frames;

	/**
	 * @param folder The folder of the images, made when missing.
	 * @param width The frame width in pixels.
	 * @param height The frame height in pixels.
	 * @throws IOException When the folder cannot be made.
	 */
	public ImageSequenceEncoder(File folder, int width, int height) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("ImageSequenceEncoder : Cannot create folder '" + folder + "'");
		this.folder = folder;
		this.width = width;
		this.height = height;
	}

	@Override
	public void addFrame(BufferedImage frame) throws IOException {
		if ((frame.getWidth() != width) || (frame.getHeight() != height))
			throw new IOException("ImageSequenceEncoder : Frame of " + frame.getWidth() + "x" + frame.getHeight() + ", expected " + width + "x" + height);
		File file = new File(folder, String.format("frame_%05d.png", frames + 1));
		if (!ImageIO.write(frame, "png", file)) throw new IOException("ImageSequenceEncoder : No PNG writer");
		frames++;
	}

	@Override
	public int getFrameCount() {
		return frames;
	}

	@Override
	public void close() {
		/* Each image is complete when written: only the count is told. */
		Message.print("ImageSequenceEncoder", frames + " frames written to '" + folder + "'");
	}
}
