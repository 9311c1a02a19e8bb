package com.torvibex.toolx.image.ext.pgf;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * JNA binding of the native PGF codec library (PGFCodec): a file handle is wrapped in a stream,
 * an image object opens the stream and decodes levels or regions into a bitmap.
 */
public interface PFGLibrary extends Library {

    /**
     * @return the version of the library.
     */
    String GetLibraryVersion();

    /**
     * @param fileName the file to read.
     * @return a handle on the file opened for reading.
     */
    int GetFileReadHandle(String fileName);

    /**
     * @param fileHandle the file handle.
     */
    void CloseFileHandle(int fileHandle);

    /**
     * @param fileHandle the file handle.
     * @return a new stream on the file.
     */
    Pointer CreateFileStream(int fileHandle);

    /**
     * @param fileStream the stream to release.
     */
    void DestroyFileStream(Pointer fileStream);

    /**
     * @return a new image object.
     */
    Pointer CreateImage();

    /**
     * @param image the image object to release.
     */
    void DestroyImage(Pointer image);

    /**
     * Reads the header of the image of a stream.
     * @param image the image object.
     * @param fileStream the stream.
     */
    void Image_Open(Pointer image, Pointer fileStream);

    /**
     * @param image the image object.
     * @return true when the image is open.
     */
    boolean Image_IsOpen(Pointer image);

    /**
     * @param image the image object.
     * @param level the level.
     * @return the width of the level.
     */
    int Image_Width(Pointer image, int level);

    /**
     * @param image the image object.
     * @param level the level.
     * @return the height of the level.
     */
    int Image_Height(Pointer image, int level);

    /**
     * @param image the image object.
     * @return the number of levels.
     */
    byte Image_Levels(Pointer image);

    /**
     * @param image the image object.
     * @return the number of channels.
     */
    byte Image_Channels(Pointer image);

    /**
     * @param image the image object.
     * @return the number of bits of a channel sample.
     */
    byte Image_ChannelDepth(Pointer image);

    /**
     * @param image the image object.
     * @param channel the channel.
     * @return the width of the channel.
     */
    int Image_ChannelWidth(Pointer image, int channel);

    /**
     * @param image the image object.
     * @param channel the channel.
     * @return the height of the channel.
     */
    int Image_ChannelHeight(Pointer image, int channel);

    /**
     * @param image the image object.
     * @return the number of bits of a pixel.
     */
    byte Image_BPP(Pointer image);

    /**
     * @param image the image object.
     * @return the compression quality.
     */
    byte Image_Quality(Pointer image);

    /**
     * @param image the image object.
     * @return the image mode (color model).
     */
    byte Image_Mode(Pointer image);

    /**
     * @param image the image object.
     * @return the format version.
     */
    byte Image_Version(Pointer image);

    /**
     * @param image the image object.
     * @return true when regions of interest can be decoded.
     */
    boolean Image_ROIisSupported(Pointer image);

    /**
     * Decodes a region of a level.
     * @param image the image object.
     * @param level the level.
     * @param x the left column.
     * @param y the top row.
     * @param width the region width.
     * @param height the region height.
     * @return 0 on success, else an error code.
     */
    int Image_Read(Pointer image, int level, int x, int y, int width, int height);

    /**
     * Copies the decoded pixels into a bitmap.
     * @param image the image object.
     * @param buffer the bitmap.
     * @param pitch the number of bytes of a bitmap row.
     * @param bpp the bits of a bitmap pixel.
     * @param channelMap the channel of each bitmap sample, or null for the stored order.
     * @return 0 on success, else an error code.
     */
    int Image_GetBitmap(Pointer image, Pointer buffer, int pitch, byte bpp, int[] channelMap);
}
