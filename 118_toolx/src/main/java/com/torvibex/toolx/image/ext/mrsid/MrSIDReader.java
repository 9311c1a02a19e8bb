/*
 * Reads MrSID images through a JNA binding to a native C library whose loading is attempted once
 * per process and whose calls all run under one static lock. open checks the file, loads the
 * library, opens a native image handle and reads its size, level count, band count and
 * georeferencing into a MrSIDInfo; close releases the handle and the native band buffers. getImage
 * returns a MrSIDImage built from this reader, its info and a chosen level. readPixels and
 * readRaster validate a region, decode it at a given scale into per-band native buffers that are
 * reused across calls, then unpack those bytes into ARGB ints or raster samples.
 */
package com.torvibex.toolx.image.ext.mrsid;

import com.torvibex.tool.Platform;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.library.JNAUtil;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.setting.Settings;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

/**
 * MrSIDReader uses a native library to read MrSID images.
 */
public final class MrSIDReader implements I_ImageReader {
	/**
	 * Shared by all readers; getFormats returns it only when the native library could be loaded.
	 */
	private static ImageFormat format = new ImageFormat("MrSID", "sid", true, true, false);
	/**
	 * Static, so it serializes library loading and every native call across all reader instances,
	 * not just within one.
	 */
	private static final Object nativeLock = new Object();
	private static LTIC_API library = null;
	/**
	 * Set after the first load attempt whether it succeeded or not, so a failed load is never
	 * retried and later calls get the cached null.
	 */
	private static boolean libraryLoaded = false;
	private String path;
	/**
	 * Native handle from ltic_openMrSIDImageFile; null whenever the reader is closed, which
	 * checkOpen relies on.
	 */
	private Pointer image;
	private MrSIDInfo info;
	/**
	 * Per-instance lock for the band buffer arrays below; readPixels and readRaster take it inside
	 * nativeLock, and close takes it alone, so the nesting order is the same everywhere.
	 */
	private Object bufferLock = new Object();
	/**
	 * Capacity of each band buffer in bytes, which is also a pixel count because each band sample
	 * is one byte.
	 */
	private int bufferSize;
	/**
	 * Memory objects that own the native band storage; bandPointers and bandByteBuffers are views
	 * over the same memory, index for index.
	 */
	private Memory[] bandBuffers;
	private Pointer[] bandPointers;
	private ByteBuffer[] bandByteBuffers;

	/**
	 * Load the libary if needed.
	 * 
	 * @return Null on error.
	 */
	private static LTIC_API loadLibrary() {
		if (libraryLoaded) {
			return library;
		}
		if (library == null) {
			File lib;
			// Default is the Windows DLL name, replaced on macOS; the setting below can override
			// either, and name is reassigned so the error message reports the value actually
			// tried.
			String name = "lti_dsdk_cdll.dll";
			if (Platform.isOSX()) {
				name = "libltidsdk.dylib";
			}
            if((lib=Library.findLibrary(name = Settings.get("mrsid.c_api.library", name)))!=null&&lib.exists()) {
				Message.print("MrSIDReader", "Loading the native MrSID C-API library '" + lib.getPath() + "'");
				try {
                    // An UnsatisfiedLinkError is swallowed and leaves library null, which the next
                    // check reports as a load failure.
                    library=(LTIC_API)Native.synchronizedLibrary(Native.load(lib.getPath(), LTIC_API.class));
				}
				catch (UnsatisfiedLinkError e) {}
			}
			if (library == null) {
				Message.printError("MrSIDReader", "Unable to load the native MrSID C-API library '" + name + "'");
			}
			else {
				IntByReference maj = new IntByReference(0);
				IntByReference min = new IntByReference(0);
				IntByReference plv = new IntByReference(0);
				IntByReference pch = new IntByReference(0);
				PointerByReference version = new PointerByReference();
				int ret;
				// A non-zero status is only logged; the version line is printed anyway, showing
				// whatever values the references hold.
				if ((ret=library.ltic_getVersion(maj, min, plv, pch, version)) != 0) {
					Message.print("MrSIDReader", "Error while getting library version ("+ret+")");
				}
				Message.print("MrSIDReader", "Library version is " + 
					maj.getValue() + "." +
					min.getValue() + "." +
					plv.getValue() + "." +
					pch.getValue());
			}
			// Reached on both success and failure, which is what stops a second load attempt.
			libraryLoaded = true;
		}
		return library;
	}

	/**
	 * Test if the library is available.
	 * 
	 * @return True if available, false if not.
	 */
	public static boolean isAvailable() {
		synchronized (nativeLock) {
			return loadLibrary() != null;
		}
	}

	public final String getDescription() {
		return "[MrSID Reader to '" + path + "']";
	}

	@Override
	public final ImageFormat[] getFormats() {
		if (!isAvailable()) {
			return new ImageFormat[0];
		}
		return new ImageFormat[] { format };
	}
	/**
	 * Returns null only when the library is unavailable; a native error status or a null handle
	 * throws instead, so open never keeps a failed handle.
	 */
	private Pointer openImage() throws Exception {
		synchronized (nativeLock) {
			LTIC_API lib;
			if ((lib=loadLibrary()) == null) {
				return null;
			}
			PointerByReference ret = new PointerByReference();
			int res;
			if (LT_Status.isError(res=lib.ltic_openMrSIDImageFile(ret, path))) {
				throw new RuntimeException("MrSIDReader : Unable to open MrSID image '" +
					path + "' (" + LT_Status.describe(res) + ")");
			}
			Pointer pt;
			if ((pt=ret.getValue()) == null) {
				throw new RuntimeException("MrSIDReader : Failed to open MrSID image '" +
					path + "'");
			}
			Message.print("MrSIDReader", "Opened MrSID image '" + path + "'");
			return pt;
		}
	}
	/**
	 * Runs only while info is null, so the native metadata is read once per open.
	 */
	private void loadInfo() throws Exception {
		if (info == null) {
			if (image == null) {
				throw new RuntimeException("MrSIDReader : Image is null");
			}
			synchronized (nativeLock) {
				LTIC_API lib;
				if ((lib=loadLibrary()) == null) {
					throw new RuntimeException("MrSIDReader : Library is null");
				}
				int width = lib.ltic_getWidth(image);
				int height = lib.ltic_getHeight(image);
				int levels = 1;
				double min = lib.ltic_getMinMagnification(image);
				// Counts how many halvings of the minimum magnification reach 1. Example: 0.125
				// becomes 0.25, 0.5, then 1.0, giving 4 levels; a minimum of 1 or more leaves 1
				// level.
				while (min < 1.0) {
					min *= 2.0;
					levels++;
				}
				short bands = lib.ltic_getNumBands(image);
				double originX = lib.ltic_getGeoXOrigin(image);
				double originY = lib.ltic_getGeoYOrigin(image);
				double resolutionX = lib.ltic_getGeoXResolution(image);
				double resolutionY = lib.ltic_getGeoYResolution(image);
				double rotationX = lib.ltic_getGeoXRotation(image);
				double rotationY = lib.ltic_getGeoYRotation(image);

				info = new MrSIDInfo(width, height, levels, bands,
					originX, originY, resolutionX, 
					resolutionY, rotationX, rotationY);
			}
			Message.print("MrSIDReader", "Opened SID image '" + path + "'");
			Message.print("MrSIDReader", "Image size is " + info.width + "," + info.height);
			Message.print("MrSIDReader", "Number of levels is " + info.levels);
			Message.print("MrSIDReader", "Number of bands is " + info.bands);
			Message.print("MrSIDReader", "Origin is " + info.originX + "," + info.originY);
			Message.print("MrSIDReader", "Resolution is " + info.resolutionX + "," + info.resolutionY);
			Message.print("MrSIDReader", "Rotation is " + info.rotationX + "," + info.rotationY);
		}
	}

	@Override
	public final void open(String path) throws Exception {
		if (!(new File(path)).exists()) {
			throw new FileNotFoundException("MrSIDReader : File not found '" + path + "'");
		}
		if (!isAvailable()) {
			throw new FileNotFoundException("MrSIDReader : MrSID reading not available '" + path + "'");
		}
		// Releases any previous handle and buffers before path is replaced, so reopening one
		// reader does not leave a native image open.
		close();
		// Must be set before openImage, which opens the file named by this field.
		this.path = path;
		image = openImage();
		if (image == null) {
			throw new RuntimeException("MrSIDReader : The image is null");
		}
		info = null;
		loadInfo();
	}

	@Override
	public final void open(RandomItemInput in) throws Exception {
		String path;
		// The native library opens images by file path, so only inputs backed by a file can be
		// read.
		if ((path=in.hasFile()) == null) {
			throw new RuntimeException("MrSIDReader : Cannot read MrSID from a non-file input");
		}
		open(path);
	}


	@Override
	public final void close() throws Exception {
		if (image != null) {
			// A failure in the native close is logged rather than thrown, so the fields below are
			// always reset.
			try {
				synchronized (nativeLock) {
					LTIC_API lib;
					if ((lib=loadLibrary()) != null) {
						lib.ltic_closeImage(image);
						Message.print("MrSIDReader", "Closed MrSID image '" + path + "'");
					}
				}
			}
			catch (Exception e) {
				Message.printError("MrSIDReader", e, "Error while closing MrSID image");
			}
		}
		path = null;
		image = null;
		info = null;
		synchronized (bufferLock) {
			if (bandBuffers != null) {
				Message.print("MrSIDReader", "Freeing " + bandBuffers.length +
					" MrSID band buffers, size " + bufferSize);
			}
			// The buffers are sized for the previous image's band count, so they are freed here
			// and reallocated on the next read.
			JNAUtil.free(bandBuffers);
			bandBuffers = null;
			bandPointers = null;
			bandByteBuffers = null;
		}
	}

	private void checkOpen() throws RuntimeException {
		if (image == null) {
			throw new RuntimeException("MrSIDReader : This reader is not open");
		}
		if (info == null) {
			throw new RuntimeException("MrSIDReader : This reader is not open");
		}
	}

	@Override
	public final int getImageCount() throws Exception {
		checkOpen();
		return 1;
	}


	@Override
	public final ImageInfo getImageInfo(int imagendx) throws Exception {
		checkOpen();

		AffineTransform transform;
		AffineTransform invtransform;
		// The values here describe a plain pixel grid: origin at the bottom-left corner, unit
		// resolution with y flipped, and no rotation. The file is then treated as not
		// georeferenced and both transforms stay null.
		if (info.originX == 0.0 && info.originY == info.height &&
				info.rotationX == 0.0 && info.rotationY == 0.0 &&
				info.resolutionX == 1.0 && info.resolutionY == -1.0) {
			Message.print("MrSIDReader", "The MrSID file has no georeference information");
			transform = null;
			invtransform = null;
		}
		else {
			// The arguments are in the m00, m10, m01, m11, m02, m12 order, so x' = resolutionX*x +
			// rotationX*y + originX and y' = rotationY*x + resolutionY*y + originY.
			transform = new AffineTransform(
				info.resolutionX, 
				info.rotationY,
				info.rotationX, 
				info.resolutionY, 
				info.originX, 
				info.originY);
			// Concatenation applies the translation first, so the pixel-centre coordinate (0.5,
			// 0.5) maps exactly to the origin.
			transform.concatenate(AffineTransform.getTranslateInstance(-0.5, -0.5));
			invtransform = transform.createInverse();
		}
		// One scale factor per level, halving each time. Example: 4 levels give 1, 0.5, 0.25,
		// 0.125.
		double[] levels = new double[info.levels];
		double level = 1.0;
		for (int nl = 0; nl < levels.length; nl++) {
			levels[nl] = level;
			level *= 0.5;
		}
		// The index argument is not used, and the same 3-band 8-bit banked sample model with an
		// RGB color model is reported for every file.
		return new ImageInfo(0,
			info.width, info.height,
			levels,
			StandardModels.SM_3BAND_8BIT_BANK,
			StandardModels.CM_RGB,
			null, 
			null, 
			null, 
			transform,
			invtransform,
			null);
	}

	@Override
	public final StandardImage getImage(int imagendx) throws Exception {
		checkOpen();
		return getImage(imagendx, 0, 0, info.width, info.height, null);
	}


	@Override
	public final StandardImage getImage(int imagendx, 
			int left, int top, 
			int width, int height, MDouble quality) throws Exception {
		checkOpen();
		// quality is both input and output: the requested value picks a level, and the scale of
		// that level is written back.
		if (quality == null) {
			quality = new MDouble(1.0);
		}
		int ql = ImageUtil.getLevelBestQuality(quality.get(), info.levels);
		// Example: level 2 writes back 1/(1<<2) = 0.25.
		quality.set(1.0 / (1 << ql));
		return new MrSIDImage(this, info, ql, left, top, width, height);
	}

	/**
	 * Buffers are reused when there is one per band and each holds at least size bytes, so
	 * capacity only grows and a smaller read never reallocates.
	 */
	private boolean hasBuffers(int size) {
		if (bandBuffers == null) {
			return false;
		}
		int num = info.bands;
		if (bandBuffers.length != num) {
			return false;
		}
		if (bufferSize < size) {
			return false;
		}
		return true;
	}
	/**
	 * Each band gets size bytes, one byte per pixel. The Pointer views go to ltic_decode and the
	 * ByteBuffer views are used to read the decoded bytes back.
	 */
	private void allocateBuffers(int size) {
		bufferSize = size;
		int num = info.bands;
		Message.print("MrSIDReader", "Allocating " + num + " MrSID band buffers, size " + bufferSize);
		bandBuffers = new Memory[num];
		for (int n1 = 0; n1 < num; n1++) {
			bandBuffers[n1] = new Memory(bufferSize);
		}
		bandPointers = new Pointer[num];
		for (int n1 = 0; n1 < num; n1++) {
			bandPointers[n1] = bandBuffers[n1].share(0);
		}
		bandByteBuffers = new ByteBuffer[num];
		for (int n1 = 0; n1 < num; n1++) {
			bandByteBuffers[n1] = bandBuffers[n1].getByteBuffer(0, bufferSize);
		}
	}

	/**
	 * Unpack the 3 bands to a RGB integer buffer.
	 * 
	 * @param bands 3 byte buffers R,G,B.
	 * @param size Buffer size.
	 * @param rgb RGB buffer to fill.
	 */
	private static void unpackRgb(ByteBuffer[] bands, int size, int[] rgb) {
		ByteBuffer b1 = bands[0];
		ByteBuffer b2 = bands[1];
		ByteBuffer b3 = bands[2];
		// Relative get() advances the position and the buffers are reused across reads, so each
		// unpack restarts at 0.
		b1.position(0);
		b2.position(0);
		b3.position(0);
		for (int n1 = 0; n1 < size; n1++) {
			// Only the first three bands are read, and alpha is always opaque; & 0xFF undoes sign
			// extension of Java bytes. Example: bytes 200, 16, 0 give 0xFFC81000.
			rgb[n1] = 0xFF000000
				|((((int)b1.get())&0xFF)<<16)
				|((((int)b2.get())&0xFF)<<8)
				| (((int)b3.get())&0xFF);
		}
	}
	/**
	 * Unpack the first bands to a RGB integer buffer as a gray image.
	 * 
	 * @param bands Grayscale buffers.
	 * @param size Buffer size.
	 * @param rgb RGB buffer to fill.
	 */
	private static void unpackGray(ByteBuffer[] bands, int size, int[] rgb) {
		ByteBuffer b1 = bands[0];
		b1.position(0);
		for (int n1 = 0; n1 < size; n1++) {
			int v = (((int)b1.get())&0xFF);
			// The one value is copied to red, green and blue. Example: 0x80 gives 0xFF808080.
			rgb[n1] = 0xFF000000
				|(v<<16)
				|(v<<8)
				| v;
		}
	}

	/**
	 * scx is the level index, checked against the level count, while sc is the scale actually
	 * passed to the decoder; the two are not cross-checked. Region bounds are checked against the
	 * full-resolution image size.
	 */
	final void readPixels(
			int scx, double sc,
			int left, int top, 
			int width, int height, int[] pixels) throws Exception {
		checkOpen();
		if (left < 0 || left >= info.width) {
			throw new IllegalArgumentException("MrSIDReader : X " + 
				left + " not in range (0," + info.width + ")");
		}
		if (top < 0 || top >= info.height) {
			throw new IllegalArgumentException("MrSIDReader : Y " + 
				top + " not in range (0," + info.height + ")");
		}
		if (width <= 0) {
			throw new IllegalArgumentException("MrSIDReader : Invalid width " +
				width);
		}
		if (height <= 0) {
			throw new IllegalArgumentException("MrSIDReader : Invalid height " + 
				height);
		}
		if (left + width > info.width) {
			throw new IllegalArgumentException("MrSIDReader : X+width " + 
				(left+width) + " not in range (0," + info.width + ")");
		}
		if (top + height > info.height) {
			throw new IllegalArgumentException("MrSIDReader : Y+height " + 
				(top+height) + " not in range (0," + info.height + ")");
		}
		if (pixels.length < width * height) {
			throw new IllegalArgumentException("MrSIDReader : Buffer too small " + 
				pixels.length + " for " + (width*height) + " pixels");
		}
		if (scx < 0 || scx >= info.levels) {
			throw new IllegalArgumentException("MrSIDReader : Illegal level " + 
				scx + " for " + info.levels + " levels");
		}
		synchronized (nativeLock) {
			LTIC_API lib;
			if ((lib=loadLibrary()) == null) {
				throw new RuntimeException("MrSIDReader : Library is null");
			}
			int size = width * height;
			// Already excluded by the positive width and height checks unless width * height
			// overflows int.
			if (size <= 0) {
				return;
			}
			int bands = info.bands;
			if (bands <= 0) {
				throw new RuntimeException("MrSIDReader : Invalid number of bands: " +
					bands);
			}
			synchronized (bufferLock) {
				if (!hasBuffers(size)) {
					allocateBuffers(size);
				}
				int res;
				if (LT_Status.isError(res=lib.ltic_decode(
						image, left, top, width, height, sc, bandPointers))) {
					throw new RuntimeException("MrSIDReader : Unable to read " +
						"MrSID image '" + path + "' (" + LT_Status.describe(res) + ")");
				}
				// Three or more bands are read as color from the first three; one or two bands are
				// read as gray from the first.
				if (bands >= 3) {
					unpackRgb(bandByteBuffers, size, pixels);
				}
				else {
					unpackGray(bandByteBuffers, size, pixels);
				}
			}
		}
	}

	/**
	 * Copy the color bands to a raster.
	 * 
	 * @param bands Band buffers.
	 * @param width Width in pixels.
	 * @param height Height in pixels.
	 * @param raster Target raster.
	 */
	private static void copyToRaster(ByteBuffer[] bands, int width, int height, ImageSampleRaster raster) {
		int nb = bands.length;
		int rb = raster.getSampleModel().getSamplesPerPixel();
		// Never negative when called from readRaster, which rejects rasters with fewer samples per
		// pixel than the image has bands.
		int ab = rb - nb;
		for (int n1 = 0; n1 < bands.length; n1++) {
			bands[n1].position(0);
		}
		int r, v;
		RasterCursor csr = raster.createCursor();
		for (int y = 0; y < height; y++) {
			csr.setPosition(0, y);
			for (int x = 0; x < width; x++) {
				r = 0;
				for (int n1 = 0; n1 < ab; n1++) {
					raster.setInt1(csr, r++, 255);
				}
				for (int n1 = 0; n1 < nb; n1++) {
					v = (((int)bands[n1].get())&0xFF);
					raster.setInt1(csr, r++, v);
				}
				csr.next();
			}
		}
	}

	/**
	 * Applies the same region, level and lock checks as readPixels. The pixel-array length check
	 * is replaced by a check that the raster has at least as many samples per pixel as the image
	 * has bands.
	 */
	final void readRaster(
			int scx, 
			double scale,
			int left, int top, 
			int width, int height, ImageSampleRaster raster) throws Exception {
		if (left < 0 || left >= info.width) {
			throw new IllegalArgumentException("MrSIDReader : X " + 
				left + " not in range (0," + info.width + ")");
		}
		if (top < 0 || top >= info.height) {
			throw new IllegalArgumentException("MrSIDReader : Y " + 
				top + " not in range (0," + info.height + ")");
		}
		if (width <= 0) {
			throw new IllegalArgumentException("MrSIDReader : Invalid width " + width);
		}
		if (height <= 0) {
			throw new IllegalArgumentException("MrSIDReader : Invalid height " + height);
		}
		if (left + width > info.width) {
			throw new IllegalArgumentException("MrSIDReader : X+width " + 
				(left + width) + " not in range (0," + info.width + ")");
		}
		if (top + height > info.height) {
			throw new IllegalArgumentException("MrSIDReader : Y+height " + 
				(top + height) + " not in range (0,"+info.height + ")");
		}
		if (scx < 0 || scx >= info.levels) {
			throw new IllegalArgumentException("MrSIDReader : Illegal level " +
				scx + " for " + info.levels + " levels");
		}
		if (raster.getSampleModel().getSamplesPerPixel() < info.bands) {
			throw new IllegalArgumentException("MrSIDReader : Illegal raster " +
				"band count " + raster.getSampleModel().getSamplesPerPixel() + 
				" for " + info.bands + " bands");
		}
		synchronized (nativeLock) {
			LTIC_API lib;
			if ((lib=loadLibrary()) == null) {
				throw new RuntimeException("MrSIDReader : Library is null");
			}
			int size = width * height;
			if (size <= 0) {
				return;
			}
			int bands = info.bands;
			if (bands <= 0) {
				throw new RuntimeException("MrSIDReader : Invalid number of bands: " + bands);
			}
			synchronized (bufferLock) {
				if (!hasBuffers(size)) {
					allocateBuffers(size);
				}
				int res;
				if (LT_Status.isError(res=lib.ltic_decode(
						image, left, top, width, height, scale, bandPointers))) {
					throw new RuntimeException("MrSIDReader : Unable to read MrSID image '" + 
						path + "' (" + LT_Status.describe(res) + ")");
				}
				copyToRaster(bandByteBuffers, width, height, raster);
			}
		}
	}
}
