package com.torvibex.app.ext.imagecalculator;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.ByteRaster;

import java.awt.geom.AffineTransform;
import java.io.File;

/** Small rasters as the tools get them: a float band written as TIFF, 8-bit class images with their legend. */
public final class RasterFiles {

    private RasterFiles() {
    }

    /**
     * A float raster whose sample is twice its column (0, 2, 4...), one world unit a pixel, origin (100, 200).
     * @return the file
     */
    public static String gradient(File dir, String name, int width, int height) throws Exception {
        float[] samples = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                samples[y * width + x] = 2 * x;
            }
        }
        String file = new File(dir, name).getPath();
        AffineTransform transform = new AffineTransform(1, 0, 0, -1, 100, 200);
        ImageWriteManager.writeRasterFloat32(file, width, height, samples, -9999, transform, null);
        return file;
    }

    /**
     * A one-band 8-bit image of the given samples (rows of columns), with its legend file.
     * @return the file
     */
    public static String classes(File dir, String name, int[][] samples) throws Exception {
        int width = samples[0].length;
        byte[] data = new byte[width * samples.length];
        for (int y = 0; y < samples.length; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) samples[y][x];
            }
        }
        String file = new File(dir, name).getPath();
        ImageSampleModel sampleModel = new ImageSampleModel(1, 1, 102, 0, false);
        ImageColorModel colorModel = new ImageColorModel(new String[] {"Gray"}, null, null, null, true);
        ImageWriteManager.write(file, new RasterImage(new ByteRaster(sampleModel, colorModel, width, samples.length, data), colorModel, null));
        ModelDefinition definition = new ModelDefinition(1, "Image", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        LegendStore.writeLegend(Files.replaceExtension(file, "olg"), "legend",
                Legend.createDefault(new DataSetDescription(file), new ModelDefinition[] {definition}), false);
        return file;
    }
}
