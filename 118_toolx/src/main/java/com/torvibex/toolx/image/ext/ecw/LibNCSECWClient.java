package com.torvibex.toolx.image.ext.ecw;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA binding of the C API of the native ECW / JPEG 2000 decoding library (NCSEcw). Functions
 * returning an int return an NCSError code, 0 on success (see {@link LibNCSError}).
 */
public interface LibNCSECWClient extends Library {

    /**
     * Gets the version of the library.
     * @param major receives the major version.
     * @param minor receives the minor version.
     */
    void NCSGetLibVersion(IntByReference major, IntByReference minor);

    /**
     * Sets a configuration value.
     * @param type the configuration item (2 is the maximum cache size in bytes).
     * @param value the value.
     * @return the error code.
     */
    int NCSSetConfig(int type, int value);

    /**
     * Gets a configuration value.
     * @param type the configuration item.
     * @param value receives the value.
     * @return the error code.
     */
    int NCSGetConfig(int type, IntByReference value);

    /**
     * Opens a view on a file or an ecwp: URL.
     * @param path the path or URL.
     * @param view receives the view (NCSFileView*).
     * @param refreshCallback the callback of progressive views, null for blocking reads.
     * @return the error code.
     */
    int NCSOpenFileViewA(String path, PointerByReference view, Pointer refreshCallback);

    /**
     * Closes a view.
     * @param view the view.
     * @return the error code.
     */
    int NCSCloseFileView(Pointer view);

    /**
     * Gets the information of the file of a view.
     * @param view the view.
     * @param fileInfo receives the information (NCSFileViewFileInfo*, see {@link LibNCSFileInfo}).
     * @return the error code.
     */
    int NCSGetViewFileInfo(Pointer view, PointerByReference fileInfo);

    /**
     * Gets the current settings of a view.
     * @param view the view.
     * @param viewInfo receives the settings (NCSFileViewSetInfo*, see {@link LibNCSSetViewInfo}).
     * @return the error code.
     */
    int NCSGetViewInfo(Pointer view, PointerByReference viewInfo);

    /**
     * Sets the region and size a view reads.
     * @param view the view.
     * @param bandCount the number of bands read.
     * @param bandList the bands read.
     * @param topX the left column of the region.
     * @param leftY the top row of the region.
     * @param bottomX the right column of the region, included.
     * @param rightY the bottom row of the region, included.
     * @param sizeX the width of the view.
     * @param sizeY the height of the view.
     * @return the error code.
     */
    int NCSSetFileView(Pointer view, int bandCount, int[] bandList, int topX, int leftY, int bottomX,
            int rightY, int sizeX, int sizeY);

    /**
     * Reads the next line of a view as RGB bytes.
     * @param view the view.
     * @param rgbTriplets receives 3 bytes per pixel.
     * @return the read status, 0 on success.
     */
    int NCSReadViewLineRGB(Pointer view, Pointer rgbTriplets);
}
