package com.torvibex.app.ext.moviemaker.encoder;

import com.torvibex.tool.setting.Settings;

/**
 * The kinds of file a movie is written to.
 */
public enum MovieFormat {

	/** A video file: Motion-JPEG frames in an AVI container. */
	AVI_MJPEG("avi", "ext.flythrough.format.avi", "Video (AVI, Motion-JPEG)"),
	/** A folder of numbered PNG images, one a frame. */
	PNG_SEQUENCE("png", "ext.flythrough.format.png", "Image sequence (PNG)");

	private final String extension;
	private final String languageKey;
	private final String label;

	private MovieFormat(String extension, String languageKey, String label) {
		this.extension = extension;
		this.languageKey = languageKey;
		this.label = label;
	}

	/** @return The file extension of the format, without the dot. */
	public String getExtension() {
		return extension;
	}

	/**
	 * Open an encoder of this format.
	 * @param target The video file, or the folder of the images.
	 * @param width The frame width in pixels.
	 * @param height The frame height in pixels.
	 * @param framesPerSecond The frame rate.
	 * @return The encoder, ready for the first frame.
	 * @throws java.io.IOException When the target cannot be written.
	 */
	public MovieEncoder open(java.io.File target, int width, int height, int framesPerSecond) throws java.io.IOException {
		switch (this) {
			case AVI_MJPEG:
				return new AviMjpegEncoder(target, width, height, framesPerSecond);
			default:
				return new ImageSequenceEncoder(target, width, height);
		}
	}

	@Override
	public String toString() {
		return Settings.getLanguage(languageKey, label);
	}
}
