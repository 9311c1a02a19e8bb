package com.torvibex.orbitx.server.iosx.flash;

import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.CoordTransform;
import com.flagstone.transform.fillstyle.BitmapFill;
import com.flagstone.transform.image.DefineImage;
import com.flagstone.transform.image.DefineImage2;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.linestyle.LineStyle1;
import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.shape.Line;
import com.flagstone.transform.shape.Shape;
import com.flagstone.transform.shape.ShapeStyle;
import com.torvibex.tool.image.util.colormap.ColorInfo;
import com.torvibex.tool.image.util.colormap.CountedColorMap;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Constructs an image that can be added to a Flash movie. This class is mainly
 * useful when you want to build a simple movie with a single background.<br>
 * If no more than 256 colors are used
 * 8-bit indexed color space will be used, otherwise the image is stored
 * as JPEG (opaque) or as 32-bit RGBA (transparent).<br>
 * Two methods are available to the creator program:
 * <ul>
 * <li>defineImage() - returns an ImageTag that can be used to add a bitmap
 * to a Flash movie. It is either a DefineJPEGImage2, DefineImage or
 * DefineImage2 object.</li>
 * <li>defineEnclosingShape() - returns a DefineShape3 that can be used to
 * add a bitmap to a Flash movie.</li>
 * </ul>
 *
 * @see DefineImage
 * @see DefineJPEGImage2
 * @see Shape
 */
public final class FSImageConstructor2 {
    /** available output pixel formats **/
    public static final int JPEG = 0;
    public static final int IDX8 = 1;
    public static final int IDXA = 2;
    public static final int RGB5 = 3;
    public static final int RGB8 = 4;
    public static final int RGBA = 5;
    /** rgba bitmap **/
    private int[] pixels;
    private int width;
    private int height;
    private boolean transparent;
    /** selected output mode (format) **/
    private int mode;
    /** color palette, null if the image has more than 256 colors **/
    private CountedColorMap colorMap;
    /**
     * Construct the FSImageConstructor2, if at the time of creation
     * image has more than 256 unique colors it will use Full-Color,
     * otherwise it will use Indexed-Color format.
     *
     * @param imagePixels the image data, 32 bit ARGB
     * @param width  the width the image
     * @param height the height of the image
     * @param transp image has some transparency
     */
    public FSImageConstructor2(final int[] imagePixels, final int width,
                               final int height, final boolean transp) {
        // Pixels are read row by row from index 0, so the array must hold at least width * height
        // ARGB values. It is kept by reference, so changes made to it before defineImage show up
        // in the output.
        this.pixels = imagePixels;
        this.width = width;
        this.height = height;
        this.transparent = transp;

        //try to reduce to a palette image
        colorMap = CountedColorMap.create(imagePixels, width, height, 256);
        // A null map selects a full-color mode and a non-null map an indexed one. So colorMap is
        // non-null exactly when mode is IDX8 or IDXA, and defineImage relies on that.
        if (colorMap == null) {
            mode = transp ? RGBA : JPEG;

        } else {
            mode = transp ? IDXA : IDX8;
        }

    }
    /**
     * writes whole image pixels in the selected output format.
     * Indexed image rows are padded to conform to DWORD boundaries.
     * If colormap is given indexed palette pixel format is used,
     * otherwise pixels values are directly rgb
     * @throws Exception
     */
    private void writePixels(final OutputStream out,
            final ColorInfo[] colorMapRef) throws Exception {
        int len;
        int x;
        int y;
        switch (mode) {
        case JPEG:
            // In ImageOutput the jpg path always converts to 24-bit RGB, and this color is never
            // used there as a transparent color.
            final Color initialColor = Color.white;
            ImageOutput.write("image/jpeg", pixels, width, height,
                    initialColor, out);
            break;
        case IDX8:
        case IDXA:
            /* DWORD boundary rule */
            len = width + 3 & ~0x3;
            int pos = 0;
            for (y = 0; y < height; ++y) {
                for (x = 0; x < width; ++x) {
                    final int pix = pixels[pos++];
                    // One byte per index, and write(int) keeps only the low 8 bits; the map has at
                    // most 256 entries. The index refers to colorMapRef, the same array whose
                    // entries compressWithPalette wrote as the palette.
                    out.write(colorMap.indexOf(pix, colorMapRef));
                }
                for (x = width; x < len; ++x) {
                    out.write(0);
                }
            }
            break;
        case RGB5:
            /* RGB data with no transparency uses two bytes per pixel
         * with five bits for each color. Each image row uses a
         * multiple of four bytes.
         */
            len = width + (width & 1);
            pos = 0;
            for (y = 0; y < height; ++y) {
                for (x = 0; x < width; ++x) {
                    final int pix = pixels[pos++];
                    // Keep the top five bits of each channel, then place red in bits 14..10, green
                    // in 9..5 and blue in 4..0. Pure red 0xFFFF0000 gives 0x7C00.
                    final int hi = (pix >>> 16) & 0xF8;
                    final int mid = (pix >>> 8) & 0xF8;
                    final int lo = pix & 0xF8;
                    final int rgb = (hi << 7) | (mid << 2) | (lo >> 3);
                    // High byte first; write(int) drops everything above the low 8 bits.
                    out.write(rgb >> 8);
                    out.write(rgb);
                }
                for (x = width; x < len; ++x) {
                    out.write(0);
                    out.write(0);
                }
            }
            break;
        case RGB8:
            /* RGB data with no alpha uses 4 bytes per pixel, the first byte
             * is ignored. Each row of the color bitmap is padded to
             * contain a multiple of four bytes.
             */
            pos = 0;
            for (y = 0; y < height; ++y) {
                for (x = 0; x < width; ++x) {
                    final int pix = pixels[pos++];
                    out.write(0xFF);
                    out.write(pix >>> 16); // R
                    out.write(pix >>> 8); // G
                    out.write(pix); // B
                }
            }
            break;
        case RGBA:
            // RGBA bitmap
            pos = 0;
            for (y = 0; y < height; ++y) {
                for (x = 0; x < width; ++x) {
                    final int pix = pixels[pos++];
                    // Alpha comes first here, while the indexed palette writes alpha after blue.
                    out.write(pix >>> 24); // A
                    out.write(pix >>> 16); // R
                    out.write(pix >>> 8); // G
                    out.write(pix); // B
                }
            }
            break;
        }
    }
    /**
     * Creates the zlib compressor
     * @return The zlib compressor
     */
    private static Deflater createDeflater() {
        // Level 8 with the HUFFMAN_ONLY strategy: bytes are entropy-coded without searching for
        // repeated strings.
        final Deflater def = new Deflater(8);
        def.setStrategy(Deflater.HUFFMAN_ONLY);
        return def;
    }
    /**
     * Wraps <code>out<code> in a zlib compressor
     * @param out The output stream
     * @param def The zlib compressor
     * @return A zlib compressed output stream
     */
    private static OutputStream createCompressedStream(final OutputStream out,
            final Deflater def) {
        // The buffer batches the single-byte writes from writePixels before they reach the
        // deflater.
        return new BufferedOutputStream(new DeflaterOutputStream(out, def), 1024);
    }
    /**
     * Compresses (zlib) the pixels of images without a palette
     * (16, 24 or 32 bits/pixel).
     * @return compressed pixels
     * @throws Exception
     */
    private byte[] compressPixels() throws Exception {
        final ByteArrayOutputStream localOut =
            new ByteArrayOutputStream(65536);

        final Deflater def = createDeflater();
        final OutputStream out = createCompressedStream(localOut, def);
        writePixels(out, null);
        // close() flushes the buffer and finishes the zlib stream, so it must come before end()
        // and before toByteArray(). The Deflater was passed in, so the stream does not end it, and
        // end() frees its native memory.
        out.close();
        def.end();
        return localOut.toByteArray();
    }
    /**
     * Compress the indexed color information, the palette is also output.
     * Palette and pixels are sent to the same compressed stream.
     * @param colorMapRef
     * @param hasAlpha
     * @return palette and pixels compressed together
     * @throws Exception
     */
    private byte[] compressWithPalette(final ColorInfo[] colorMapRef,
            final boolean hasAlpha) throws Exception {
        //-- output stream for compressed pixels array
        final ByteArrayOutputStream out =
            new ByteArrayOutputStream(65536);
        //-- the Compressor
        final Deflater def = createDeflater();
        // Palette and indices share one zlib stream: all palette bytes come first, then the padded
        // index rows.
        final OutputStream pngOut = createCompressedStream(out, def);

        //-- write the color map (RGB or RGBA)
        for (int i = 0; i < colorMapRef.length; i++) {
            final int argb = colorMapRef[i].getColor();
            pngOut.write(argb >>> 16); // R
            pngOut.write(argb >>> 8); // G
            pngOut.write(argb); // B
            if (hasAlpha) {
                // Alpha follows R, G and B, so an entry takes 4 bytes for IDXA and 3 for IDX8.
                pngOut.write(argb >>> 24);
            }
        }
        //-- and now image pixels
        writePixels(pngOut, colorMapRef);
        pngOut.close();
        def.end();
        return out.toByteArray();
    }
    // -----------------
    // public methods
    // -----------------
    /**
     * Outputs the image as a bitmap definition in the selected output format.
     *
     * @param identifier a unique identifier for the object.
     *
     * @return an ImageTag object that can be added to a Flash movie.
     * @throws Exception
     */
    public final ImageTag defineImage(final int identifier) throws Exception {
        final ColorInfo[] colorInfos;
        // colorInfos stays null in the full-color modes and is only read in the indexed cases,
        // where colorMap is set.
        if (colorMap != null) {
            //-- at most 256 distinct colors, the palette is used
            colorInfos = colorMap.getColors();
        } else {
            colorInfos = null;
        }
        ImageTag bitmap;
        ByteArrayOutputStream out;
        switch (mode) {
        case JPEG:
            // RGB 24bit (JPEG compressed)
            out = new ByteArrayOutputStream(65536);
            writePixels(out, null);
            out.close();
            bitmap = new DefineJPEGImage2(identifier, out.toByteArray());
            break;
        case IDX8:
            bitmap = new DefineImage(identifier, width, height,
                    colorInfos.length, compressWithPalette(colorInfos, false));
            break;
        case IDXA:
            bitmap = new DefineImage2(identifier, width, height,
                    colorInfos.length, compressWithPalette(colorInfos, true));
            break;
        case RGB5:
            // RGB15
            bitmap = new DefineImage(identifier, width, height,
                    compressPixels(), 16);
            break;
        case RGB8:
            // RGB24
            bitmap = new DefineImage(identifier, width, height,
                    compressPixels(), 24);
            break;
        case RGBA:
            // RGBA32 (alpha)
            bitmap = new DefineImage2(identifier, width, height,
                    compressPixels());
            break;
        default:
            bitmap = null;
            break;
        }
        return bitmap;
    }
    /**
     * Return a shape that uses the specified bitmap to define it's fill
     * pattern and a line style with a solid color.
     *
     * @param identifier an unique identifier for the object.
     *
     * @param bitmapId the unique identifier for the bitmap to use to create the
     * shapes fill pattern.
     *
     * @param x the x displacement of the image.
     *
     * @param y the y displacement of the image.
     *
     * @param line (if not null) style for drawing image's bounding box.
     *
     * @return a DefineShape3 object that can be added to a Flash movie.
     */
    public final DefineShape3 defineEnclosingShape(final int identifier,
            final int bitmapId, final int x, final int y, final LineStyle1 line) {
        int inset = 0;
        if (line != null) {
            // Half the stroke lies outside the edge, so the bounds grow by that much on every
            // side.
            inset = line.getWidth() / 2;
        }

        // Pixels become twips, 20 per pixel, with the image corner at (-x, -y). For width 100,
        // height 50, x = y = 0 and no line, the bounds run 0..2000 by 0..1000.
        final Bounds bounds = new Bounds(-x * 20 - inset, -y * 20 - inset,
                (width - x) * 20 + inset, (height - y) * 20 + inset);
        final Shape shape = new Shape();

        // Style indexes count from 1 in the shape's line and fill lists, and 0 means none. This
        // picks the optional line and the bitmap fill, then moves to the top-left corner.
        shape.add(new ShapeStyle().setLineStyle(line != null ? 1 : 0).setFillStyle(1).setAltFillStyle(0).setMove(-x * 20, -y * 20));
        // Relative moves that trace the rectangle clockwise from the top-left corner.
        shape.add(new Line(width * 20, 0));
        shape.add(new Line(0, height * 20));
        shape.add(new Line(-width * 20, 0));
        shape.add(new Line(0, -height * 20));
        final DefineShape3 vector = new DefineShape3(
                identifier,
                bounds,
                new ArrayList<>(),
                new ArrayList<>(),
                shape);

        // Scale 20 maps one bitmap pixel onto one pixel of the shape. The shape's translation is
        // reused so the bitmap lines up with the rectangle's corner.
        final CoordTransform transform = new CoordTransform(20.0f, 20.0f, 0.0f, 0.0f,
                -x * 20, -y * 20);
        if (line != null) {
            // Each style list gets at most one entry, which is what index 1 in the shape style
            // refers to.
            vector.add(line);
        }
        // A clipped, smoothed bitmap fill (SWF fill type 0x41).
        vector.add(new BitmapFill(false, true, bitmapId, transform));
        return vector;
    }
}
