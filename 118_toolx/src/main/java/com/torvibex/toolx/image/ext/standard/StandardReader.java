/*
 * Reads a single GIF, JPEG or PNG image through the AWT toolkit and serves whole images or
 * regions, optionally at reduced resolution. open only records the input; the first request for
 * info or pixels decodes the whole image once into a buffered image and caches it. Region requests
 * below full resolution build a pyramid of half-size copies once, then serve each request from the
 * smallest level still at or above the requested scale. close drops the cached image, info and
 * pyramid so that the next request decodes again from the same input.
 */
package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.images.WrapperImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.image.util.Tracker;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public final class StandardReader implements I_ImageReader {
	// =============================================================
	// Supported formats

	static final ImageFormat GIF_FORMAT = new ImageFormat(
			"Graphics Interchange Format", "gif", false, false, false);

	static final ImageFormat JPEG_FORMAT = new ImageFormat(
			"Joint Photographic Group format", "jpg", false, false, false);
	private static ImageFormat JPEG_EXPERTS_FORMAT = new ImageFormat(
			"Joint Photographic Experts Group format", "jpeg", false, false,
			false);
	private static ImageFormat PNG_FORMAT = new ImageFormat(
			"Portable Network Graphics format", "png", false, false, false);

	// =============================================================
	// Global variables

	private RandomItemInput input;

	/**
	 * Caches the decoded width and height; it is filled by getImageInfo and used by both getImage
	 * methods.
	 */
	private StandardInfo info;

	private Image image;

	/**
	 * Marks that the pyramid has been worked out, even when no levels were needed, so the
	 * calculation runs only once per decode.
	 */
	private boolean multiresComputed;
	private BufferedImage[] multiresLevels;

	// =============================================================
	// I_ImageReader methods

	public final String getDescription() {
		return "[Standard Reader to '" + input.getDescription() + "']";
	}

	@Override
	public final ImageFormat[] getFormats() {
		return new ImageFormat[] { GIF_FORMAT, JPEG_FORMAT, JPEG_EXPERTS_FORMAT, PNG_FORMAT };
	}

	private Image loadImage() throws Exception {
		long time = System.currentTimeMillis();
		String path = null;
		Image img = null;
		// A local file is handed to the toolkit by path; any other input is read fully into memory
		// and decoded from the bytes.
		if (input.hasFile() != null && FileSystem.isLocalFile(input.hasFile())) {
			path = input.hasFile();
			img = Toolkit.getDefaultToolkit().createImage(path);
		} else {
			input.open();
			byte[] buf = null;
			try {
				// The whole input is buffered at once, with its length cast to int.
				int length = (int) input.getLength();
				buf = new byte[length];
				input.readBytes(buf, 0, length);
			} finally {
				input.close();
			}
			path = input.getDescription();
			img = Toolkit.getDefaultToolkit().createImage(buf);
		}
		Tracker.trackImage(img);
		boolean hasAlpha = false;
		// Blank for inputs with neither a file nor a description, so the extension checks below
		// can still run.
		if (path == null) {
			path = "";
		}

		// Alpha is kept only for gif or png extensions, judged from the file path or, for non-file
		// input, the input description.
		if (Files.hasExtension(path, "gif")) {
			hasAlpha = true;
		}

		if (Files.hasExtension(path, "png")) {
			hasAlpha = true;
		}

		// Convert to a buffered image.
		BufferedImage rgbImg = ImageUtil.toBufferedImage(img, hasAlpha);
		// The toolkit image is flushed only when the conversion produced a separate object, so a
		// returned image is never flushed.
		if (rgbImg != img) {
			img.flush();
		}
		long elapsed = System.currentTimeMillis() - time;
		if (elapsed > 100L) {
			Message.print("StandardReader", "Read image '" + input.hasFile()
					+ "' (" + rgbImg.getWidth() + "x" + rgbImg.getHeight()
					+ ") (" + elapsed + " ms)");
		}
		return rgbImg;
	}

	private Image getDecodedImage() throws Exception {
		if (image == null) {
			image = loadImage();
		}
		return image;
	}

	@Override
	public final void open(String path) throws Exception {
		if (!FileSystem.fileExists(path)) {
			throw new RuntimeException(
					"StandardReader : Unable to find file '" + path + "'");
		}
		open(new RandomAccessFileInput(path));
	}

	@Override
	public final void open(RandomItemInput pInput) throws Exception {
		// Only stores the input; nothing is read until info or pixels are requested.
		input = pInput;
	}

	/**
	 * Clears the decoded image, info and pyramid so they are rebuilt on next use. input is
	 * left as it is.
	 */
	@Override
	public final void close() {
		image = null;
		info = null;
		multiresComputed = false;
		multiresLevels = null;
	}

	@Override
	public final int getImageCount() throws Exception {
		return 1;
	}

	@Override
	public final ImageInfo getImageInfo(int index) throws Exception {
		if (info == null) {
			Image img = getDecodedImage();
			info = new StandardInfo(img.getWidth(null), img.getHeight(null));
		}
		// A new ImageInfo is built on each call from the cached size, with a single resolution of
		// 1.0 and ARGB packing.
		return new ImageInfo(index, info.width, info.height, new double[] { 1.0 },
				StandardModels.SM_4BAND_8BIT_PACKED,
				StandardModels.CM_ARGB, null, null,
				null, null, null, null);
	}

	@Override
	public final StandardImage getImage(int index) throws Exception {
		if (info == null) {
			getImageInfo(index);
		}
		Image img = getDecodedImage();
		if (img instanceof BufferedImage) {
			return new WrapperBufferedImage((BufferedImage) img, 0, 0, info.width,
					info.height);
		}
		return new WrapperImage(img, 0, 0, info.width, info.height);
	}

	@Override
	public final StandardImage getImage(int index, int pX, int pY, int pW,
			int pH, MDouble resolution) throws Exception {
		if (info == null) {
			getImageInfo(index);
		}
		Image img = getDecodedImage();
		// Do we need to create multiresolution levels?
		if (resolution != null && resolution.get() != 1) {
			// How many multi-resolution levels do we need?
			// One level is created for each halving of the image while one
			// of its dimensions is bigger than 500.
			if (!multiresComputed) {
				BufferedImage[] tempLevels = null;
				int width = img.getWidth(null);
				if (width <= 0) {
					tempLevels = null;
				} else {
					int height = img.getHeight(null);
					if (height <= 0) {
						tempLevels = null;
					} else {
						int levels = 0;
						// For example, 2000x1200 halves to 1000x600 and then to 500x300, where
						// neither side exceeds 500, giving 2 levels.
						while ((width > 500) || (height > 500)) {
							// Stops halving before a side would fall below 1 pixel.
							if (width < 2 || height < 2) {
								break;
							}
							width /= 2;
							height /= 2;
							levels++;
						}
						if (levels == 0) {
							tempLevels = null;
						} else {
							// Create necessary number of multiresolution
							// levels.
							long time = System.currentTimeMillis();
							tempLevels = new BufferedImage[levels];
							for (int i = 0; i < levels; i++) {
								Image source = null;
								if (i == 0) {
									source = img;
								} else {
									source = tempLevels[i - 1];
								}
								// Each level is half of the one before, using integer division, so
								// 2000x1200 gives 1000x600 and then 500x300.
								int w = source.getWidth(null);
								int h = source.getHeight(null);
								BufferedImage bi = new BufferedImage(w / 2,
										h / 2, BufferedImage.TYPE_INT_ARGB);
								Graphics2D g2 = bi.createGraphics();
								g2.drawImage(source, AffineTransform
										.getScaleInstance(1.0 / 2, 1.0 / 2),
										null);
								g2.dispose();
								tempLevels[i] = bi;
							}
							// The width and height printed are the values left after the halving
							// loop, which is the size of the smallest level.
							Message.print(
									"StandardReader",
									"Created "
											+ levels
											+ " multiresolution levels for image ("
											+ width
											+ ","
											+ height
											+ ") ("
											+ (System.currentTimeMillis() - time)
											+ " ms)");
						}
					}
				}
				multiresLevels = tempLevels;
			}
			multiresComputed = true;

			if (multiresLevels != null) {
				int level = 0;
				double current = 1.0;
				// The scale keeps halving while the next half is still above the request: for 0.3,
				// the 0.5 level is used, because 0.25 would fall below it; for 0.6, none is used
				// and full resolution is served.
				while ((current * 1.0 / 2) > resolution.get()) {
					if (level >= multiresLevels.length) {
						break;
					}
					level++;
					current *= 1.0 / 2;
				}
				if (level > 0) {
					// The requested region is given in full-resolution coordinates, so it is
					// scaled down and truncated to fit the chosen level.
					int x = (int) (pX * current);
					int y = (int) (pY * current);
					int w = (int) (pW * current);
					int h = (int) (pH * current);
					// Tells the caller the scale actually served, which can be higher than the one
					// asked for.
					resolution.set(current);
					return new WrapperBufferedImage(multiresLevels[level - 1],
							x, y, w, h);
				}
			}
		}
		// Requests at scale 1, above 1, or too close to 1 for any level fall back to the full
		// image and report a scale of 1.
		if (resolution != null) {
			resolution.set(1d);
		}
		if (img instanceof BufferedImage) {
			return new WrapperBufferedImage((BufferedImage) img, pX, pY, pW,
					pH);
		}
		return new WrapperImage(img, pX, pY, pW, pH);
	}
}
