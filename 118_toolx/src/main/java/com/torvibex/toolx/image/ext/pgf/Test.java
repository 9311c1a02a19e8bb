/*
 * Opens a PGF file directly through the codec library loaded by JNA from a given path and prints
 * its header values. It decodes level 2, prints the first decoded bytes, then rebuilds a
 * BufferedImage from them and writes it to the output path. Native objects are created in a fixed
 * order: file handle, stream, image, then Image_Open. They are released in reverse order once the
 * bitmap bytes have been copied.
 */
package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.library.JNAUtil;
import com.torvibex.tool.start.Start;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;

/**
 * Simple class for testing the reading PGF images through JNA.
 */
public final class Test {

    /**
     * Opens the file given as -file:path directly through the codec library given as
     * -library:path, reads level 2, dumps the first bytes, then writes the result out as BMP to
     * -output:path.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Start");
        Arguments arguments = new Arguments(args);
        String dll_path = arguments.getValue("library");
        String file_path = arguments.getValue("file");
        String output_path = arguments.getValue("output");
        if (dll_path == null || file_path == null || output_path == null)
            throw new IllegalArgumentException("Test : Usage -library:<PGFCodec library> -file:<pgf file> -output:<bmp file>");
        System.out.println("Loading library '" + dll_path + "'");
        // The library is loaded without the Native.synchronizedLibrary wrapper that PGFReader
        // uses, so calls here are not serialised by JNA.
        PFGLibrary lib = Native.load(dll_path, PFGLibrary.class);
        System.out.println("Loaded library '" + lib + "'");
        int impl_fileHandle = lib.GetFileReadHandle(file_path);
        System.out.println("File handle is " + impl_fileHandle);
        Pointer impl_fileStream = lib.CreateFileStream(impl_fileHandle);
        System.out.println("FileStream object is " + impl_fileStream);
        Pointer impl_image = lib.CreateImage();
        System.out.println("Image object is " + impl_image);
        // Printing Image_IsOpen before and after Image_Open shows whether the open call took
        // effect.
        System.out.println("Image open? " + lib.Image_IsOpen(impl_image));
        lib.Image_Open(impl_image, impl_fileStream);
        System.out.println("Image open? " + lib.Image_IsOpen(impl_image));
        byte levels = lib.Image_Levels(impl_image);
        int width = lib.Image_Width(impl_image, 0);
        int height = lib.Image_Height(impl_image, 0);
        byte channels = lib.Image_Channels(impl_image);
        byte bpp = lib.Image_BPP(impl_image);
        System.out.println("Image Levels? " + levels);
        System.out.println("Image Channels? " + channels);
        System.out.println("Image ChannelDepth? " + lib.Image_ChannelDepth(impl_image));
        System.out.println("Image ChannelWidth[0]? " + lib.Image_ChannelWidth(impl_image, 0));
        System.out.println("Image ChannelHeight[0]? " + lib.Image_ChannelHeight(impl_image, 0));
        System.out.println("Image Quality? " + lib.Image_Quality(impl_image));
        System.out.println("Image Mode? " + lib.Image_Mode(impl_image));
        System.out.println("Image BPP? " + bpp);
        System.out.println("Image ROIisSupported? " + lib.Image_ROIisSupported(impl_image));
        System.out.println("Image Version? " + lib.Image_Version(impl_image));
        System.out.println("Image width[0]? " + width);
        System.out.println("Image height[0]? " + height);
        // Reads the image at level 2.
        int w = width >> 2;
        int h = height >> 2;
        System.out.println("Image Read (" + w + "," + h + ") at level " + 2);
        int err = lib.Image_Read(impl_image, 2, 0, 0, w, h);
        System.out.println("Image Read error " + err);
        // Row length is one byte per channel per pixel, so 3 channels at w=250 gives 750 bytes. At
        // 1 bpp, pixels are packed eight per byte, so w=250 gives (250+7)/8 = 32 bytes.
        int len = channels*w;
        if (bpp == 1) len = (w+7)/8;
        Memory mem = new Memory(len*h);
        System.out.println("Image GetBitmap");
        // The array passed as the last argument of Image_GetBitmap depends on the format. It stays
        // null at 1 bpp, is {0} for one channel and {2,1,0} for three. Four channels use
        // {2,1,0,3}, keeping the fourth channel last. Any other channel count also leaves it null.
        int[] palette = null;
        if (bpp == 1) {
            palette = null;
        } else if (channels == 1) {
            palette = new int[] { 0 };
        } else if (channels == 3) {
            palette = new int[] { 2, 1, 0 };
        } else if (channels == 4) {
            palette = new int[] { 2, 1, 0, 3 };
        }
        err = lib.Image_GetBitmap(impl_image, mem, len, bpp, palette);
        System.out.println("Image GetBitmap error " + err);
        // The bytes are copied onto the Java heap before the native block is freed, because data
        // is still used afterwards.
        byte[] data = mem.getByteArray(0, len*h);
        JNAUtil.free(mem);
        for (int i=0 ; i<15 ; i++) {
            // Each byte is masked with 0xff so that negative values print as two hex digits rather
            // than a sign-extended int.
            System.out.println("Buffer[" + i + "]? " + Integer.toHexString(((int)data[i]) & 0xff));
        }
        lib.DestroyImage(impl_image);
        lib.DestroyFileStream(impl_fileStream);
        lib.CloseFileHandle(impl_fileHandle);

        // Writes the files again using the standard library.
        Start.init(args);
        BufferedImage im = null;
        // The factory is chosen by the same bpp and channel tests as the array above; im stays
        // null for other channel counts.
        if (bpp == 1) {
            im = BufferedImageFactory.createBinaryByte(w, h, data, false);
        } else if (channels == 1) {
            im = BufferedImageFactory.createGrayByte(w, h, data, false);
        } else if (channels == 3) {
            im = BufferedImageFactory.createRGBByte(w, h, data, false);
        } else if (channels == 4) {
            im = BufferedImageFactory.createRGBAByte(w, h, data, false);
        }
        ImageWriteManager.write(output_path, im);
        System.out.println("Done");
        // Halts.
        System.exit(0);
    }
}
