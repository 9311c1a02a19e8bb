package com.torvibex.orbitx.visionmap;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * JNA Interface for the VMQuasiPanoramicModel library
 *
 */
public interface VMQuasiPanoramicModel extends Library {
    /// Logical values
    static final int FALSE = 0;
    /**
     * Mirrors the native int result; callers only compare against FALSE.
     */
    static final int TRUE = 1;

    /// Functions in the VMQuasiPanoramicModel library

    /// Convert an image coordinate to a ground ray
    int VMQuasiPanoramicImage2Ray(Pointer vmqpmHandle,
                                  double[] imagePos,
                                  double[] ray);

    /// Convert a ground coordinate to an image position
    int VMQuasiPanoramicGround2Image(Pointer vmqpmHandle,
                                     double[] groundPos,
                                     double[] image);

    /// Read a quasi panoramic model into memory
    Pointer ReadVMQuasiPanoramicModel(String fileName);

    /// Free memory associated with a quasi panoramic model
    int FreeVMQuasiPanoramicModel(Pointer vmqpmHandle);

    /// Check if a model handle is valid
    int ValidVMQuasiPanoramicModelHandle(Pointer vmqpmHandle);

    /// Read the width and height of a model
    int VMQuasiPanoramicModelBounds(Pointer vmqpmHandle, int[] imageWidth, int[] imageHeight);
}
