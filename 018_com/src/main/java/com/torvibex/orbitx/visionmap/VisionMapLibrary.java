package com.torvibex.orbitx.visionmap;

import com.torvibex.tool.library.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Singleton wrapper around the native library
 *
 */
public final class VisionMapLibrary {
    /**
     * Loaded on the first call; later calls reuse this instance.
     */
    private static VMQuasiPanoramicModel library = null;
    /**
     * PhotoTypeVisionMap locks the returned library instance rather than this object.
     */
    private static Object libraryLock = new Object();

    private VisionMapLibrary() {
    }

    /**
     * Get access to the VisionMap library
     *
     * @return Library instance
     * @throws Exception Errors trying to load the library
     */
    public static VMQuasiPanoramicModel getLibrary() throws Exception {
        if (library == null) {
            final File libraryFile = Library.findLibrary("VMQuasiPanoramicModel.dll");
            // Checked first so a missing file reports its resolved path instead of a native load
            // error.
            if (!libraryFile.exists())
                throw new FileNotFoundException("VisionMapLibrary : Library file '" + libraryFile + "' not found");
            library = Native.load(libraryFile.getCanonicalPath(), VMQuasiPanoramicModel.class);
        }
        return library;
    }

    /**
     * Get an object that can be used for thread synchronization (if needed)
     *
     * @return Object to be used for synchronization
     */
    public static Object getLibraryLock() {
        return libraryLock;
    }
}
