package com.torvibex.orbit.tool.image.database;

import com.torvibex.orbit.tool.image.GroupedImage;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * The most detailed level of an Orbit Image Database as one image: the mosaic of its images
 * (see {@link GroupedImage}).
 */
public final class DatabaseAsImage implements StandardImage {

    private final GroupedImage mosaic;

    /**
     * Opens the images of the most detailed level of an OID file.
     * @param fileName Path of the OID file
     * @param properties Properties of the mosaic: "FixedPixelSize" and "TransparentColor", both optional
     * @throws Exception If the file or an image cannot be read
     */
    public DatabaseAsImage(String fileName, Properties properties) throws Exception {
        OrbitImageDatabase database = new OrbitImageDatabase(fileName);
        if ((database.getImageSpaceCount() == 0) || (database.getImageSpace(0).getImageCount() == 0)) {
            throw new RuntimeException("DatabaseAsImage : Image database '" + fileName + "' has no images");
        }
        ImageSpace space = database.getImageSpace(0);
        StandardImage[] images = new StandardImage[space.getImageCount()];
        AffineTransform[] transforms = new AffineTransform[images.length];
        try {
            for (int i = 0; i < images.length; i++) {
                images[i] = space.getImage(i).openImage();
                transforms[i] = space.getImage(i).getTransform();
            }
        } catch (Exception e) {
            for (StandardImage image : images) {
                if (image != null) image.close(false);
            }
            throw e;
        }
        this.mosaic = new GroupedImage(images, transforms, 0, properties);
    }

    @Override
    public final int getWidth() {
        return mosaic.getWidth();
    }

    @Override
    public final int getHeight() {
        return mosaic.getHeight();
    }

    @Override
    public final ImageSampleModel getSampleModel() {
        return mosaic.getSampleModel();
    }

    @Override
    public final ImageColorModel getColorModel() {
        return mosaic.getColorModel();
    }

    @Override
    public final AffineTransform getGeoTransform() {
        return mosaic.getGeoTransform();
    }

    @Override
    public final ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        return mosaic.grab(x, y, width, height);
    }

    @Override
    public final BufferedImage asBufferedImage() throws Exception {
        return mosaic.asBufferedImage();
    }

    @Override
    public final void close(boolean flush) {
        mosaic.close(flush);
    }
}
