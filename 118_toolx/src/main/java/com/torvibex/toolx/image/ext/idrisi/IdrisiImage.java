package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A region of an Idrisi raster, read row by row from the binary data file: samples of a pixel
 * side by side, little-endian, rows from the top.
 */
public final class IdrisiImage implements StandardImage {

    private final IdrisiReader reader;
    private final int columns;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final ImageInfo imageInfo;
    private final ImageSampleModel sampleModel;
    private final ImageColorModel colorModel;

    /**
     * @param reader the reader holding the data file.
     * @param header the documentation of the raster.
     * @param x the left column of the region.
     * @param y the top row of the region.
     * @param width the region width.
     * @param height the region height.
     * @param imageInfo the information of the whole raster.
     */
    IdrisiImage(IdrisiReader reader, IdrisiInfo header, int x, int y, int width, int height, ImageInfo imageInfo) {
        this.columns = header.getInt(IdrisiInfo.COLUMNS, "0");
        int rows = header.getInt(IdrisiInfo.ROWS, "0");
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > columns || y + height > rows)
            throw new IllegalArgumentException("IdrisiImage : Region (" + x + "," + y + "," + width + "," + height
                    + ") is outside the raster (" + columns + "," + rows + ")");
        this.reader = reader;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.imageInfo = imageInfo;
        String dataType = header.getString(IdrisiInfo.DATA_TYPE, "byte");
        // The models follow the data type as the reader reports them.
        String[] bandNames = {"Gray"};
        int[] colorTable = null;
        int type = 102;
        int bands = 1;
        if (dataType.equalsIgnoreCase("integer")) type = 105;
        else if (dataType.equalsIgnoreCase("real")) type = 108;
        else if (dataType.equalsIgnoreCase("RGB8")) {
            bandNames = new String[] {"ColorIndex"};
            colorTable = ColorTableStore.getColorTable();
        }
        else if (dataType.equalsIgnoreCase("RGB24")) {
            bands = 3;
            bandNames = new String[] {"Red", "Green", "Blue"};
        }
        this.sampleModel = new ImageSampleModel(bands, 1, type, 0, false);
        Double background = null;
        Double missing = null;
        String flag = header.getString(IdrisiInfo.FLAG_VALUE, "none");
        if (!flag.equalsIgnoreCase("none")) {
            String definition = header.getString(IdrisiInfo.FLAG_DEFINITION, "none");
            if (definition.equalsIgnoreCase("background")) background = Double.valueOf(flag);
            else if (definition.equalsIgnoreCase("missing data")) missing = Double.valueOf(flag);
        }
        this.colorModel = new ImageColorModel(bandNames, colorTable, background, missing, false);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public ImageColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public AffineTransform getGeoTransform() {
        AffineTransform t = imageInfo.getTransform();
        if (t != null) t.translate(x, y);
        return t;
    }

    @Override
    public ImageSampleRaster grab(int gx, int gy, int gw, int gh) throws Exception {
        int pixelBytes = sampleModel.getBitsPerPixel() / 8;
        int rowBytes = gw * pixelBytes;
        byte[] data = new byte[rowBytes * gh];
        synchronized (reader.getLock()) {
            RandomItemInput input = reader.getInput();
            for (int row = 0; row < gh; row++) {
                input.seek(((long)(y + gy + row) * columns + x + gx) * pixelBytes);
                input.readBytes(data, row * rowBytes, rowBytes);
            }
        }
        return new ByteRaster(sampleModel, colorModel, gw, gh, data);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        ImageSampleRaster raster = grab(0, 0, width, height);
        try {
            return BufferedImages.create(raster, true);
        }
        finally {
            raster.close();
        }
    }

    /**
     * The data file belongs to the reader, which closes it.
     */
    @Override
    public void close(boolean flush) {
    }
}
