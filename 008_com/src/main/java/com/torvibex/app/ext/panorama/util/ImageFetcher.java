package com.torvibex.app.ext.panorama.util;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MLong;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

/**
 * Reads images of photos into pixel buffers: from files, or from encoded bytes (a downloaded
 * JPEG or PNG), timing the decoding.
 */
public final class ImageFetcher {

	private ImageFetcher() {
	}

	/**
	 * Format a file name: backslashes become slashes and "/./" becomes "/". URLs are kept.
	 *
	 * @param fileName file name
	 * @return formatted name
	 */
	public static String formatFileName(final String fileName) {
		if (fileName == null || fileName.startsWith("http:") || fileName.startsWith("https:")) return fileName;
		String result = fileName.replace('\\', '/');
		while (result.contains("/./")) result = result.replace("/./", "/");
		return result;
	}

	/**
	 * Decode an encoded image (JPEG, PNG...).
	 *
	 * @param data     bytes
	 * @param offset   offset of the image in the bytes
	 * @param length   length of the image
	 * @param readTime receives the time to decode (ms), or null
	 * @param grabTime receives the time to take the pixels (ms), or null
	 * @return pixels (ARGB)
	 * @throws Exception when the bytes are no image
	 */
	public static IntBufferImage readToolkit(final byte[] data, final int offset, final int length, final MLong readTime,
			final MLong grabTime) throws Exception {
		long start = System.currentTimeMillis();
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
		if (image == null) throw new RuntimeException("ImageFetcher : Unable to decode image of " + length + " bytes");
		if (readTime != null) readTime.set(System.currentTimeMillis() - start);
		start = System.currentTimeMillis();
		final IntBufferImage pixels = toPixels(image);
		if (grabTime != null) grabTime.set(System.currentTimeMillis() - start);
		return pixels;
	}

	/**
	 * Read an image file.
	 *
	 * @param fileName image file
	 * @param decodeBytes true to read the bytes and decode them as {@link #readToolkit} does,
	 *                    false to use the image readers of the program (any image format)
	 * @return pixels (ARGB)
	 * @throws Exception when the file can't be read
	 */
	public static IntBufferImage readImage(final String fileName, final boolean decodeBytes) throws Exception {
		final String name = formatFileName(fileName);
		if (decodeBytes) {
			final byte[] data = FileSystem.readFile(name);
			return readToolkit(data, 0, data.length, null, null);
		}
		final BufferedImage image = ImageReadManager.readBufferedImage(name);
		if (image == null) throw new RuntimeException("ImageFetcher : Unable to read image '" + name + "'");
		Message.print("ImageFetcher", "Read image '" + name + "' (" + image.getWidth() + "," + image.getHeight() + ")");
		return toPixels(image);
	}

	/*
	 * The ARGB pixels of an image.
	 */
	private static IntBufferImage toPixels(final BufferedImage image) {
		final int width = image.getWidth(), height = image.getHeight();
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		return new IntBufferImage(IntBufferImage.TYPE_ARGB, pixels, width, height);
	}
}
