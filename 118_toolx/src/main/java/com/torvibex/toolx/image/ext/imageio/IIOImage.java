package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A region of an image of a file read through javax.imageio. Each grab decodes the part it
 * needs with a reader of its own.
 */
final class IIOImage extends RawIntARGBImage {

    private final InternalReader reader;
    private final int imageNumber;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * @param reader the reader holding the input.
     * @param imageNumber the image index in the file.
     * @param x the left column of the region.
     * @param y the top row of the region.
     * @param width the region width.
     * @param height the region height.
     */
    IIOImage(InternalReader reader, int imageNumber, int x, int y, int width, int height) {
        this.reader = reader;
        this.imageNumber = imageNumber;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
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
    public void grabIntARGB(int gx, int gy, int gw, int gh, int[] argb) throws Exception {
        synchronized (reader.getLock()) {
            RandomItemInput input = reader.getInput();
            input.seek(0);
            ImageReader imageReader = InternalReader.openReader(input);
            try {
                ImageReadParam param = imageReader.getDefaultReadParam();
                param.setSourceRegion(new Rectangle(x + gx, y + gy, gw, gh));
                BufferedImage part = imageReader.read(imageNumber, param);
                part.getRGB(0, 0, gw, gh, argb, 0, gw);
            }
            finally {
                Object stream = imageReader.getInput();
                imageReader.dispose();
                if (stream instanceof ImageInputStream) ((ImageInputStream)stream).close();
            }
        }
    }
}
