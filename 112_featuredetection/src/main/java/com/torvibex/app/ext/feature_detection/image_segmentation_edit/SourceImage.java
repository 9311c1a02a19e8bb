/*
 * Loads a segmentation label image from disk into a flat, row-major int array with its width and
 * height. Files ending in "omi" go through the toolkit's 16-bit raster reader. Every other file is
 * decoded by ImageIO, which also keeps the decoded color model and raster so callers can later
 * rebuild or write an image of the same kind. loadImage is the entry point and picks the path by
 * extension. getPixels2D reshapes the stored array into rows for code that indexes by [y][x].
 */
package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.message.Message;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

/**
 * This class contains the source image fields and image loading methods.
 */
public class SourceImage {
    /**
     * Row-major layout: the pixel at (x, y) sits at index y * width + x, so with width 4 the pixel
     * x=1, y=2 is at index 9.
     */
    private int[] pixels;
    private int width;
    private int height;    
    /**
     * Set by the loader that built the object; an instance made directly through the constructor
     * has both flags false.
     */
    private boolean omi = false;
    private boolean png = false;
    /**
     * Filled only on the ImageIO path; an image loaded from an "omi" file leaves both this and
     * raster null.
     */
    private ColorModel colorModel;
    private WritableRaster raster;
    
    public SourceImage(int[] pixels, int width, int height){
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Builds a new [height][width] array on each call, so changes to the result do not reach the
     * stored pixels.
     */
    protected int[][] getPixels2D(){
        return Utils.convert2D(pixels, height, width);
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    protected boolean isOMI() {
        return omi;
    }

    protected boolean isPNG() {
        return png;
    }

    protected ColorModel getColorModel() {
        return colorModel;
    }

    protected WritableRaster getRaster() {
        return raster;
    }
    
    
    /**
     * Returns null when the chosen loader throws, after printing the stack trace, so callers must
     * check for null. Any file not ending in "omi" is marked png whatever its real format, as long
     * as an ImageIO reader accepts it.
     */
    protected static SourceImage loadImage(String filePath){
        
        Message.print(ImageSegmentationEditor.MODULE, "Loading source segmentation image from: " + filePath);
        SourceImage sourceImage = null;
        
        if(Files.hasExtension(filePath, "omi")){
            try {
                sourceImage = loadOmi(filePath);
            } catch(Exception err){
                err.printStackTrace();
                return null;
            }
        } else {
            FileImageInputStream stream = null;
            ImageReader reader = null;
            try {
                // Load PNG image as Raster object
                stream = new FileImageInputStream(new File(filePath));
                // If no installed reader handles the format, next() throws NoSuchElementException,
                // which the catch below turns into a null result.
                Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
                reader = readers.next();
                reader.setInput(stream);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Only the first image (index 0) of a multi-image file is decoded, and its size
                // comes from the same index.
                BufferedImage image = reader.read(0, reader.getDefaultReadParam());
                WritableRaster raster = image.getRaster();
                // Closing here and setting the variable to null keeps the finally block from
                // closing the stream a second time.
                stream.close();
                stream = null;
                // Convert to 1D vector
                int[] data = new int[width*height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int i = y * width + x;
                        // Only band 0 is read, so for a multi-band image the other bands are
                        // dropped and each label is that band's sample.
                        data[i] = raster.getSample(x, y, 0);
                    }
                }
                sourceImage = new SourceImage(data, width, height);
                sourceImage.png = true;
                sourceImage.colorModel = image.getColorModel();
                // This is the raster the decoded image holds, so writing to it also changes that
                // BufferedImage.
                sourceImage.raster = raster;
            } catch(Exception err){
                err.printStackTrace();
                return null;
            } finally {
                if(reader != null){
                    reader.dispose();
                }
                if(stream != null){
                    try {
                        stream.close();
                    } catch(Exception closeErr){
                        closeErr.printStackTrace();
                    }
                }
            }
        }
       
        return sourceImage;            
    }
    
    /**
     * Pixels and size come from two separate reads of the file; a failure in either is printed and
     * skipped, and the object is built with whatever values were read.
     */
    private static SourceImage loadOmi(String filePath) {

        int[] pixels = null;
        int width = 0, height = 0;
        
        // Load pixels as 1D vector
        try {
            pixels = ImageReadManager.readRasterInt16(filePath);
        } catch(Exception err){
            err.printStackTrace();
        }
        
        // Load width and height
        try {
            FileImage fInImg = new FileImage(filePath);
            width = fInImg.getWidth();
            height = fInImg.getHeight();
            fInImg.close(true);
        } catch(Exception err){
            err.printStackTrace();
        }

        SourceImage sourceImage = new SourceImage(pixels, width, height);
        sourceImage.omi = true;

        return sourceImage;
    }
    
}
