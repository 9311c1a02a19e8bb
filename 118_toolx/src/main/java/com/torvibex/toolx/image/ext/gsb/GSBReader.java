/*
 * Serves each grid of a GSB file as a single-band float raster image. open reads and checks all
 * headers through GSBHeader, and the image calls then look grids up by index. getImage seeks to
 * each requested row, takes one of four floats from each 16-byte sample and applies the header's
 * unit scale. It then attaches the grid's transform, shifted to the region origin. The reader must
 * be opened before any image call.
 */
package com.torvibex.toolx.image.ext.gsb;

import com.torvibex.tool.Transforms;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;

public final class GSBReader implements I_ImageReader {
    /**
     * All five extensions share one description; the suffixes gsb0 to gsb3 choose which float of
     * each sample getImage returns.
     */
    private static final ImageFormat gsbFormat = new ImageFormat("GSB raster format", "gsb", false, false, false, true);
    private static final ImageFormat gsb0Format = new ImageFormat("GSB raster format", "gsb0", false, false, false, true);
    private static final ImageFormat gsb1Format = new ImageFormat("GSB raster format", "gsb1", false, false, false, true);
    private static final ImageFormat gsb2Format = new ImageFormat("GSB raster format", "gsb2", false, false, false, true);
    private static final ImageFormat gsb3Format = new ImageFormat("GSB raster format", "gsb3", false, false, false, true);

    private RandomItemInput input = null;
    /**
     * Serializes getImage's seek-then-read pairs on the shared input, so that two callers cannot
     * interleave and read from each other's positions.
     */
    private Object lock = new Object();

    private GSBHeader header = null;

    public GSBReader() {
    }

    public final String getDescription() {
        return "[GSB Reader to '" + input.getDescription() + "']";
    }

    @Override
    public final ImageFormat[] getFormats() {
        return new ImageFormat[] {
                gsbFormat,
                gsb0Format,
                gsb1Format,
                gsb2Format,
                gsb3Format
        };
    }

    @Override
    public final void open(String fileName) throws Exception {
        if (!FileSystem.exists(fileName)) {
            throw new RuntimeException("GSBReader : Unable to find file '" + fileName + "'");
        }
        open(new RandomAccessFileInput(fileName));
    }

    @Override
    public final void open(RandomItemInput input) throws Exception {
        // The input is stored before the header is read, so if read throws, the reader still holds
        // the opened input and close can release it.
        this.input = input;
        this.input.open();

        this.header = new GSBHeader();
        this.header.read(input);
    }

    @Override
    public final void close() throws Exception {
        if (this.input == null) {
            return;
        }
        try {
            this.input.close();
        }
        catch (Exception e) {
            Message.printError("GSBReader", e, "Error while closing input");
        }
        this.input = null;
    }

    private void checkOpen() throws RuntimeException {
        if (this.input == null) {
            throw new RuntimeException("GSBReader : This reader is not open");
        }
    }

    @Override
    public final int getImageCount() throws Exception {
        checkOpen();
        return this.header.fileCount;
    }

    @Override
    public final ImageInfo getImageInfo(int index) throws Exception {
        checkOpen();
        GridHeader grid = this.header.grids[index];
        double[] dist = new double[] {
                1.0
        };
        return new ImageInfo(0, grid.width, grid.height, dist, StandardModels.SM_RASTER_FLOAT,
                StandardModels.CM_GRAY, null, null, null, grid.transform, grid.inverseTransform, null);
    }

    @Override
    public final StandardImage getImage(int index) throws Exception {
        checkOpen();
        GridHeader grid = this.header.grids[index];
        return getImage(index, 0, 0, grid.width, grid.height, null);
    }

    @Override
    public final StandardImage getImage(int index, int x, int y, int w, int h, MDouble scaling) throws Exception {
        checkOpen();

        // Regions are read at full resolution, so the scaling reported back is 1.0.
        if (scaling != null) {
            scaling.set(1.0);
        }

        // Create raster

        float[] data = new float[w*h];
        int didx = 0;

        // Read data

        GridHeader grid = this.header.grids[index];
        // Holds one row of the region: w samples of 16 bytes each.
        byte[] buffer = new byte[(w << 4)];
        // Select the record value from the file extension
        int gindex = 0;
        String name = input.hasFile();
        if (name != null) {
            if (name.endsWith(".gsb0")) {
                gindex = 0;
            }
            if (name.endsWith(".gsb1")) {
                gindex = 1;
            }
            if (name.endsWith(".gsb2")) {
                gindex = 2;
            }
            if (name.endsWith(".gsb3")) {
                gindex = 3;
            }
        }
        // Read buffer
        double scale = this.header.getUnitScale();
        // The second float is returned with its sign flipped after unit scaling.
        if (gindex == 1) {
            scale = -scale;
        }
        synchronized (this.lock) {
            for (int yy = 0; yy < h; yy++) {
                // Seeks to sample (x, y + yy) in row-major order, 16 bytes per sample. With width
                // 100, x 5, y 2 and yy 0, the position is dataOffset + 205 * 16 = dataOffset +
                // 3280.
                this.input.seek(grid.dataOffset+((((long)(y+yy)*grid.width)+x) << 4));
                this.input.readBytes(buffer, 0, buffer.length);
                // Read values from buffer
                for (int ix = 0; ix < w; ix++) {
                    // Sample ix starts at byte 16 * ix of the row, and float gindex starts 4 *
                    // gindex bytes into that sample.
                    float value = this.header.endianReader.readBufferFloat(buffer, 16*ix+4*gindex);
                    data[didx++] = (float)(scale*value);
                }
            }
        }

        // Create transform

        AffineTransform transform = Transforms.copy(grid.transform);
        // Translating by (x, y) makes pixel (0, 0) of the region map to the same place as pixel
        // (x, y) of the full grid.
        transform.translate(x, y);

        // Create image

        FloatRaster raster = new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, w, h, data);
        return new RasterImage(raster, raster.getColorModel(), transform);
    }
}
