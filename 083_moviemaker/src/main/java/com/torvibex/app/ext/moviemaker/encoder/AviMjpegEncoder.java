package com.torvibex.app.ext.moviemaker.encoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes a video file: an AVI (RIFF) file of one video stream whose frames are JPEG images
 * (Motion-JPEG), as common players read it. The headers are written first with room for the
 * counts; the frames follow in the 'movi' list; closing writes the index and the counts.
 */
public final class AviMjpegEncoder implements MovieEncoder {

	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;

	private final RandomAccessFile file;
	private final int width, height;
	private final ImageWriter jpegWriter;
	private final ImageWriteParam jpegParam;

	/* File offsets of the fields filled in at the end. */
	private long riffSizeAt, totalFramesAt, maxBufferAt, lengthAt, streamBufferAt, moviSizeAt, moviStart;
	private final ArrayList<long[]> index = new ArrayList<long[]>();
	private int maxFrameSize;
	private boolean closed;

	/**
	 * @param target The video file, replaced when it exists.
	 * @param width The frame width in pixels.
	 * @param height The frame height in pixels.
	 * @param framesPerSecond The frame rate.
	 * @throws IOException When the file cannot be written.
	 */
	public AviMjpegEncoder(File target, int width, int height, int framesPerSecond) throws IOException {
		if ((width <= 0) || (height <= 0) || (framesPerSecond <= 0))
			throw new IllegalArgumentException("AviMjpegEncoder : Invalid size " + width + "x" + height + " at " + framesPerSecond + " fps");
		this.width = width;
		this.height = height;
		this.jpegWriter = ImageIO.getImageWritersByFormatName("jpeg").next();
		this.jpegParam = jpegWriter.getDefaultWriteParam();
		jpegParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		jpegParam.setCompressionQuality(0.9f);
		if (target.exists() && !target.delete()) throw new IOException("AviMjpegEncoder : Cannot replace '" + target + "'");
		this.file = new RandomAccessFile(target, "rw");
		writeHeaders(framesPerSecond);
	}

	/* Step: RIFF 'AVI ', LIST 'hdrl' (avih, LIST 'strl' (strh, strf)), then LIST 'movi' is opened. */
	private void writeHeaders(int framesPerSecond) throws IOException {
		fourCC("RIFF");
		riffSizeAt = file.getFilePointer();
		int32(0);
		fourCC("AVI ");

		fourCC("LIST");
		int32(4 + 8 + 56 + 8 + 4 + 8 + 56 + 8 + 40);
		fourCC("hdrl");

		fourCC("avih");
		int32(56);
		int32(1000000 / framesPerSecond);	// microseconds per frame
		int32(0);							// max bytes per second
		int32(0);							// padding granularity
		int32(AVIF_HASINDEX);
		totalFramesAt = file.getFilePointer();
		int32(0);							// total frames
		int32(0);							// initial frames
		int32(1);							// streams
		maxBufferAt = file.getFilePointer();
		int32(0);							// suggested buffer size
		int32(width);
		int32(height);
		for (int i = 0; i < 4; i++) int32(0);

		fourCC("LIST");
		int32(4 + 8 + 56 + 8 + 40);
		fourCC("strl");

		fourCC("strh");
		int32(56);
		fourCC("vids");
		fourCC("MJPG");
		int32(0);							// flags
		int16(0);							// priority
		int16(0);							// language
		int32(0);							// initial frames
		int32(1);							// scale
		int32(framesPerSecond);				// rate: rate / scale frames a second
		int32(0);							// start
		lengthAt = file.getFilePointer();
		int32(0);							// length in frames
		streamBufferAt = file.getFilePointer();
		int32(0);							// suggested buffer size
		int32(-1);							// quality
		int32(0);							// sample size
		int16(0);
		int16(0);
		int16(width);
		int16(height);

		fourCC("strf");
		int32(40);
		int32(40);							// BITMAPINFOHEADER size
		int32(width);
		int32(height);
		int16(1);							// planes
		int16(24);							// bits per pixel
		fourCC("MJPG");
		int32(width * height * 3);
		int32(0);
		int32(0);
		int32(0);
		int32(0);

		fourCC("LIST");
		moviSizeAt = file.getFilePointer();
		int32(0);
		moviStart = file.getFilePointer();
		fourCC("movi");
	}

	@Override
	public void addFrame(BufferedImage frame) throws IOException {
		if (closed) throw new IOException("AviMjpegEncoder : Closed");
		if ((frame.getWidth() != width) || (frame.getHeight() != height))
			throw new IOException("AviMjpegEncoder : Frame of " + frame.getWidth() + "x" + frame.getHeight() + ", expected " + width + "x" + height);
		byte[] jpeg = toJpeg(frame);
		long offset = file.getFilePointer() - moviStart;
		fourCC("00dc");
		int32(jpeg.length);
		file.write(jpeg);
		/* Chunks are padded to an even size. */
		if ((jpeg.length & 1) != 0) file.write(0);
		index.add(new long[] {offset, jpeg.length});
		maxFrameSize = Math.max(maxFrameSize, jpeg.length);
	}

	/* Step: the frame as JPEG, without alpha (the JPEG writer takes RGB only). */
	private byte[] toJpeg(BufferedImage frame) throws IOException {
		BufferedImage rgb = frame;
		if (frame.getType() != BufferedImage.TYPE_INT_RGB) {
			rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(frame, 0, 0, null);
			g.dispose();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
		jpegWriter.setOutput(out);
		jpegWriter.write(null, new IIOImage(rgb, null, null), jpegParam);
		out.close();
		return bytes.toByteArray();
	}

	@Override
	public int getFrameCount() {
		return index.size();
	}

	/**
	 * Finish the file: close the 'movi' list, write the index, fill in the counts and sizes.
	 */
	@Override
	public void close() throws IOException {
		if (closed) return;
		closed = true;
		try {
			long moviEnd = file.getFilePointer();
			fourCC("idx1");
			int32(index.size() * 16);
			for (long[] entry : index) {
				fourCC("00dc");
				int32(AVIIF_KEYFRAME);
				int32((int) entry[0]);
				int32((int) entry[1]);
			}
			long end = file.getFilePointer();
			patch(moviSizeAt, moviEnd - moviStart);
			patch(riffSizeAt, end - 8);
			patch(totalFramesAt, index.size());
			patch(lengthAt, index.size());
			patch(maxBufferAt, maxFrameSize);
			patch(streamBufferAt, maxFrameSize);
		} finally {
			jpegWriter.dispose();
			file.close();
		}
	}

	private void patch(long at, long value) throws IOException {
		long here = file.getFilePointer();
		file.seek(at);
		int32((int) value);
		file.seek(here);
	}

	private void fourCC(String code) throws IOException {
		file.write(code.getBytes(StandardCharsets.US_ASCII));
	}

	private void int32(int value) throws IOException {
		file.write(value & 0xff);
		file.write((value >>> 8) & 0xff);
		file.write((value >>> 16) & 0xff);
		file.write((value >>> 24) & 0xff);
	}

	private void int16(int value) throws IOException {
		file.write(value & 0xff);
		file.write((value >>> 8) & 0xff);
	}
}
