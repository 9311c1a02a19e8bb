package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.BitRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.library.JNAUtil;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Class providing methods for reading PGF image files.
 * <p>
 * This reader uses the native PGF codec library through JNA.
 */
public final class PGFReader implements I_ImageReader {

    /** The format of produced readers. */
    private static ImageFormat format = new ImageFormat("PGF", "pgf", true, true, false);

    /** Synchronization lock. */
    private static final Object lock = new Object();

    /** The native library. */
    private static PFGLibrary library = null;

    /** Status of the library loading. */
    private static boolean libraryLoaded = false;

    //////////////////////////////////////////////////////////////
    // Private data.
    //////////////////////////////////////////////////////////////

    /** The file name of the image file. */
    private String fileName;

    /** The info associated to the file. */
    private PGFInfo info;

    /** Array of image rasters for each level. */
    private ImageSampleRaster[] rasterCache;

    //////////////////////////////////////////////////////////////
    // Library loading.
    //////////////////////////////////////////////////////////////

    /**
     * Loads the library at the first call, then always returns the loaded reference.
     */
    private static PFGLibrary loadLibrary() {
        // Once a load has been tried, the stored result (possibly null) is returned without trying
        // again. Callers hold the lock because these static fields are not otherwise guarded.
        if (libraryLoaded) return library;
        if (library == null) {
            // We need to load the library.
            String lib_name = "PGFCodec.dll";
            File f;
            // The library is used only when a path is found and the file exists there. Otherwise
            // library stays null and the failure is reported below.
            if ((f = Library.findLibrary(lib_name)) != null && f.exists()) {
                Message.print("PGFReader", "Loading the native PGF library '" + f.getPath() + "'");
                try {
                    // The synchronized wrapper serializes every native call. A link failure is
                    // swallowed so that it falls through to the single error message below.
                    library = (PFGLibrary)Native.synchronizedLibrary(Native.load(f.getPath(), PFGLibrary.class));
                } catch (UnsatisfiedLinkError e) {
                }
            }
            if (library == null) {
                Message.printError("PGFReader", "Unable to load the native PGF library '" + lib_name + "'");
            } else {
                Message.print("PGFReader", "Library version is '" + library.GetLibraryVersion() + "'");
            }
            // This is set on failure too, so a missing library is logged once and not searched for
            // again.
            libraryLoaded = true;
        }
        return library;
    }

    /**
     * Let's the caller know if the library is available or not.
     */
    public static boolean isAvailable() {
        // The lock makes the one-time load happen only once when several threads ask at the same
        // time.
        synchronized (lock) {
            return loadLibrary() != null;
        }
    }

    /**
     * Returns the description of this item.
     */
    public final String getDescription() {
        return "[PGF Reader to '" + fileName + "']";
    }

    /**
     * Returns all the formats supported for reading.
     */
    @Override
    public final ImageFormat[] getFormats() {
        // An empty list keeps this reader from being offered when the codec cannot be loaded.
        if (!isAvailable()) return new ImageFormat[0];
        return new ImageFormat[] { format };
    }

    //////////////////////////////////////////////////////////////
    // Methods related to initialisation.
    //////////////////////////////////////////////////////////////

    /**
     * Initializes the reading of PGF files.
     *
     * @param fileName The file to read.
     *
     * @throws Exception if an error occurs while initialising.
     */
    @Override
    public final void open(String fileName) throws Exception {
        // The file is checked before the library, so a missing file is reported as such even when
        // the codec is also absent.
        if (!new File(fileName).exists())
            throw new FileNotFoundException("PGFReader : File not found '" + fileName + "'");
        if (!isAvailable())
            throw new FileNotFoundException("PGFReader : PGF reading not available '" + fileName + "'");
        this.fileName = fileName;
        // This clears the previous header so that the reader counts as open only after this header
        // read completes.
        info = null;
        rasterCache = null;
        // Reads the image header.
        if (info == null) {
            synchronized (lock) {
                PFGLibrary lib;
                if ((lib = loadLibrary()) == null) throw new RuntimeException("PGFReader : Library is null");
                // The native handle, stream and image exist only for this header read and are
                // released before returning. No native object lives between calls.
                int impl_fileHandle = lib.GetFileReadHandle(this.fileName);
                Pointer impl_fileStream = lib.CreateFileStream(impl_fileHandle);
                Pointer impl_image = lib.CreateImage();
                lib.Image_Open(impl_image, impl_fileStream);
                info = new PGFInfo();
                // Level 0 is the full-resolution image, so these are the source dimensions.
                info.width = lib.Image_Width(impl_image, 0);
                info.height = lib.Image_Height(impl_image, 0);
                info.levels = lib.Image_Levels(impl_image);
                info.channels = lib.Image_Channels(impl_image);
                info.roiSupported = lib.Image_ROIisSupported(impl_image);
                info.quality = lib.Image_Quality(impl_image);
                info.mode = lib.Image_Mode(impl_image);
                info.bpp = lib.Image_BPP(impl_image);
                info.version = lib.Image_Version(impl_image);
                Message.print("PGFReader", "Opened PGF image '" + this.fileName + "' (version " + info.version + ")");
                Message.print("PGFReader", "Image size is " + info.width + "," + info.height + " (" + info.levels + " levels)");
                Message.print("PGFReader", "Number of bands is " + info.channels + " (" + info.bpp + " bpp)");
                Message.print("PGFReader", "Image quality " + info.quality);
                Message.print("PGFReader", "Image mode " + info.mode);
                Message.print("PGFReader", "ROI support? " + info.roiSupported);
                // This is called only after every header field has been filled in.
                info.init();
                // Native objects are released in reverse order of creation: image, then stream,
                // then handle.
                lib.DestroyImage(impl_image);
                lib.DestroyFileStream(impl_fileStream);
                lib.CloseFileHandle(impl_fileHandle);
            }
        }
    }

    /**
     * Initializes the reading of PGF files.
     *
     * @param in The file to read.
     *
     * @throws Exception if an error occurs while initialising.
     */
    @Override
    public final void open(RandomItemInput in) throws Exception {
        String path;
        // The native codec opens files by path, so a stream-only input cannot be read.
        if ((path = in.hasFile()) == null) throw new RuntimeException("PGFReader : Cannot read PGF from a non-file input");
        open(path);
    }

    /**
     * This object is no longer used.
     *
     * @throws Exception if an error occurs while closing this object.
     */
    @Override
    public final void close() throws Exception {
        // Only Java references are dropped here; no native resource stays open between reads.
        fileName = null;
        info = null;
        rasterCache = null;
    }

    /**
     * Checks the validity of this object.
     *
     * @throws RuntimeException if this object has not been set.
     */
    private void checkOpen() throws RuntimeException {
        if (info == null) throw new RuntimeException("PGFReader : This reader is not open");
    }

    /**
     * Returns the number of images in this file.
     *
     * @throws Exception if an error occurs while reading.
     */
    @Override
    public final int getImageCount() throws Exception {
        checkOpen();
        // A file always yields one image; its resolution levels are exposed as scales in
        // getImageInfo.
        return 1;
    }

    //////////////////////////////////////////////////////////////
    // Metadata.
    //////////////////////////////////////////////////////////////

    /**
     * Returns the information associated to an image.
     */
    @Override
    public final ImageInfo getImageInfo(int imageIndex) throws Exception {
        checkOpen();
        // Each level halves the scale. For example, 4 levels give 1, 0.5, 0.25, 0.125. Zero levels
        // give an empty array.
        double[] scales = new double[info.levels];
        double current = 1.0;
        for (int i=0 ; i<scales.length ; i++) {
            scales[i] = current;
            current *= 0.5;
        }
        return new ImageInfo(0, info.width, info.height, scales, info.sampleModel, info.colorModel, null, null, null, null, null, null);
    }

    //////////////////////////////////////////////////////////////
    // Image access methods.
    //////////////////////////////////////////////////////////////

    /**
     * Returns the main image in the file. The returned instance inherits all the methods and properties
     * of the {@link StandardImage} class.
     *
     * @throws Exception if an error occurs while reading.
     */
    @Override
    public final StandardImage getImage(int imageIndex) throws Exception {
        checkOpen();
        return getImage(imageIndex, 0, 0, info.width, info.height, null);
    }

    /**
     * Returns the sub-image in the file. The returned instance inherits all the methods and properties
     * of the {@link StandardImage} class.
     *
     * @throws Exception if an error occurs while reading.
     */
    @Override
    public final StandardImage getImage(int imageIndex, int x, int y, int width, int height, MDouble factor) throws Exception {
        checkOpen();
        // A null factor requests full resolution. A caller that passes its own MDouble gets back
        // the scale actually used.
        if (factor == null) factor = new MDouble(1.0);
        // Computes the level.
        int level = ImageUtil.getLevelBestQuality(factor.get(), info.levels);
        // The request is replaced by the chosen level's scale. For example, level 2 gives 1/(1<<2)
        // = 0.25.
        factor.set(1.0/(1 << level));
        // Creates the image.
        return new PGFImage(this, info, level, x, y, width, height);
    }

    //////////////////////////////////////////////////////////////
    // Reading methods.
    //////////////////////////////////////////////////////////////

    /**
     * Reads a region of the image.
     *
     * @param level The level of the image within the PGF image.
     * @param x The x position of the image region.
     * @param y The y position of the image region.
     * @param width The width of the image region.
     * @param height The height of the image region.
     */
    final ImageSampleRaster readRegion(int level, int x, int y, int width, int height) throws Exception {
        checkOpen();
        // All bounds are checked against the level-0 size from the header, whatever level is
        // requested.
        if (x < 0 || x >= info.width) throw new IllegalArgumentException("PGFReader : X " + x + " not in range (0," + info.width + ")");
        if (y < 0 || y >= info.height) throw new IllegalArgumentException("PGFReader : Y " + y + " not in range (0," + info.height + ")");
        if (width <= 0) throw new IllegalArgumentException("PGFReader : Invalid width " + width);
        if (height <= 0) throw new IllegalArgumentException("PGFReader : Invalid height " + height);
        if (x + width > info.width) throw new IllegalArgumentException("PGFReader : X+width " + (x+width) + " not in range (0," + info.width + ")");
        if (y + height > info.height) throw new IllegalArgumentException("PGFReader : Y+height " + (y+height) + " not in range (0," + info.height + ")");
        if (level < 0 || level >= info.levels) throw new IllegalArgumentException("PGFReader : Illegal level " + level + " for " + info.levels + " levels");
        Message.print("PGFReader", "Reading image part (" + x + "," + y + "," + width + "," + height + ") from level " + level);
        // We protect the opening of the native library.
        synchronized (lock) {
            // Let's load the library if possible.
            PFGLibrary lib;
            if ((lib = loadLibrary()) == null) throw new RuntimeException("PGFReader : The PGF library is not available");
            // Opens, reads, then closes the image.
            int impl_fileHandle = lib.GetFileReadHandle(fileName);
            Pointer impl_fileStream = lib.CreateFileStream(impl_fileHandle);
            Pointer impl_image = lib.CreateImage();
            lib.Image_Open(impl_image, impl_fileStream);
            // Reads the sub-image.
            int err;
            if ((err = lib.Image_Read(impl_image, level, x, y, width, height)) != 0) {
                lib.DestroyImage(impl_image);
                lib.DestroyFileStream(impl_fileStream);
                lib.CloseFileHandle(impl_fileHandle);
                throw new RuntimeException("PGFReader : Got error " + err + " from the 'Image_Read' method");
            }
            // Reads the bitmap.
            int len = (width*info.bpp + 7)/8;
            Memory mem = new Memory(len*height);
            // The channel map is null here, so the channel order is whatever the library produces.
            err = lib.Image_GetBitmap(impl_image, mem, len, info.bpp, null);
            // Copies the data.
            byte[] data = mem.getByteArray(0, len*height);
            // The buffer is freed before the error check so it is released on that error path too.
            JNAUtil.free(mem);
            if (err != 0) {
               lib.DestroyImage(impl_image);
               lib.DestroyFileStream(impl_fileStream);
               lib.CloseFileHandle(impl_fileHandle);
               throw new RuntimeException("PGFReader : Got error " + err + " from the 'Image_GetBitmapRGB' method");
            }
            lib.DestroyImage(impl_image);
            // Closes the image.
            lib.DestroyFileStream(impl_fileStream);
            lib.CloseFileHandle(impl_fileHandle);
            // Returns the created raster of this image with the format of the original raster.
            if (info.bpp == 1) {
                // At 1 bpp the rows are bit-packed, so a bit raster is used; any other depth is
                // treated as bytes.
                return new BitRaster(info.sampleModel, info.colorModel, width, height, data);
            }
            return new ByteRaster(info.sampleModel, info.colorModel, width, height, data);
        }
    }

    /**
     * Reads a level of the image. This level is cached.
     *
     * @throws Exception If an error occurs while reading the level.
     */
    final ImageSampleRaster readLevel(int level) throws Exception {
        // Cache creation.
        if (rasterCache == null) rasterCache = new ImageSampleRaster[info.levels];
        // Retrieves the cached level.
        ImageSampleRaster r;
        // Each level is decoded once and then served from memory until close. A level outside
        // 0..levels-1 fails on this array index before readRegion can check it.
        if ((r = rasterCache[level]) != null) return r;
        // Reads the level.
        r = readRegion(level, 0, 0, PGFInfo.levelWidth(info.width, level), PGFInfo.levelHeight(info.height, level));
        // Stores the level in the cache.
        rasterCache[level] = r;
        // The cached raster is returned as is, so every caller for a level shares the same
        // instance.
        return r;
    }
}
