package com.torvibex.toolx.image.ext.mrsid;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA binding of the C API of the native MrSID decoding library. Functions returning an int
 * status return 0 on success (see {@link LT_Status}); images are opaque handles.
 */
public interface LTIC_API extends Library {

    /**
     * Gets the version of the library.
     * @param major receives the major version.
     * @param minor receives the minor version.
     * @param revision receives the revision.
     * @param build receives the build number.
     * @param branch receives the branch name (const char*).
     * @return the status.
     */
    int ltic_getVersion(IntByReference major, IntByReference minor, IntByReference revision,
            IntByReference build, PointerByReference branch);

    /**
     * Opens a MrSID image file.
     * @param image receives the image handle.
     * @param fileName the file name.
     * @return the status.
     */
    int ltic_openMrSIDImageFile(PointerByReference image, String fileName);

    /**
     * Closes an image.
     * @param image the image handle.
     * @return the status.
     */
    int ltic_closeImage(Pointer image);

    /**
     * @param image the image handle.
     * @return the width in pixels.
     */
    int ltic_getWidth(Pointer image);

    /**
     * @param image the image handle.
     * @return the height in pixels.
     */
    int ltic_getHeight(Pointer image);

    /**
     * @param image the image handle.
     * @return the number of bands.
     */
    short ltic_getNumBands(Pointer image);

    /**
     * @param image the image handle.
     * @return the smallest magnification the image can be decoded at.
     */
    double ltic_getMinMagnification(Pointer image);

    /**
     * @param image the image handle.
     * @return the world X of the upper left pixel.
     */
    double ltic_getGeoXOrigin(Pointer image);

    /**
     * @param image the image handle.
     * @return the world Y of the upper left pixel.
     */
    double ltic_getGeoYOrigin(Pointer image);

    /**
     * @param image the image handle.
     * @return the world width of a pixel.
     */
    double ltic_getGeoXResolution(Pointer image);

    /**
     * @param image the image handle.
     * @return the world height of a pixel (negative when rows go south).
     */
    double ltic_getGeoYResolution(Pointer image);

    /**
     * @param image the image handle.
     * @return the X rotation term.
     */
    double ltic_getGeoXRotation(Pointer image);

    /**
     * @param image the image handle.
     * @return the Y rotation term.
     */
    double ltic_getGeoYRotation(Pointer image);

    /**
     * Decodes a scene into one buffer per band, one byte per pixel.
     * @param image the image handle.
     * @param xUpperLeft the left column of the scene, at the magnification.
     * @param yUpperLeft the top row of the scene, at the magnification.
     * @param width the scene width.
     * @param height the scene height.
     * @param magnification the magnification (1 full resolution, 0.5 half...).
     * @param buffers the band buffers.
     * @return the status.
     */
    int ltic_decode(Pointer image, double xUpperLeft, double yUpperLeft, double width, double height,
            double magnification, Pointer[] buffers);
}
