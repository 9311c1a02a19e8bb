package com.torvibex.app.ext.feature_detection.optimize_photo;

import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

/**
 * Pixels are stored row-major. Non-OMI sources hold packed ARGB values, while OMI sources hold the
 * raw int16 raster values.
 */
public class SourceImage{
	//source image used for optimization (segmentation image)
	
    private int[] pixels;
    private int width;
    private int height;
    
    private boolean fromOmi = false;
    private boolean fromPng = false;
    //fields needed to generate a new png
    private ColorModel colorModel;
    private WritableRaster raster;

    public SourceImage(int[] pixels, int width, int height){
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    protected int[][] getPixels2D(){
        // convert2D takes rows first, so height is passed before width.
        return Utils.convert2D(pixels, height, width);
    }

    protected int getWidth(){
        return width;
    }

    protected int getHeight(){
        return height;
    }
    
    protected boolean isOMI(){
    	return fromOmi;
    }
    
    protected boolean isPNG(){
    	return fromPng;
    }

    protected ColorModel getColorModel() {
		return colorModel;
	}

	protected WritableRaster getRaster() {
		return raster;
	}

	/**
     * Loads the source image from the specified path. 
     * @param path the absolute path of the source file to load.
     * @return a SourceImage object corresponding to the loaded image, or null on failure.
     */
    protected static SourceImage loadImage(String path){
        Message.print(OptimizedPhotoCreator.MODULE, "Loading source segmentation image from: "+path);
        SourceImage sourceImage = null;
        if(Files.hasExtension(path, "omi")){
            try {
            	// Any exception during the OMI load makes the whole load return null.
            	sourceImage = loadOmiImage(path);
            }
            catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }else{
            //source image of a format other than .omi
            FileImageInputStream stream = null;
            try {
                //load source image
                File input = new File(path);
                stream = new FileImageInputStream(input);
                Iterator readers = ImageIO.getImageReaders(stream);
                // next() throws when no reader matches the file. The catch below then returns
                // null.
                ImageReader reader = (ImageReader) readers.next();
                reader.setInput(stream);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                BufferedImage image = reader.read(0, reader.getDefaultReadParam());
                WritableRaster raster = image.getRaster();
                stream.close();
                //set pixel vector     
                int[] pixels = new int[width*height];
                for(int row=0; row<height; row++){
                    for(int col=0; col<width; col++){
                        // At least three bands are required. Images with fewer bands throw here,
                        // and the load returns null.
                        int r = raster.getSample(col, row, 0);
                        int g = raster.getSample(col, row, 1);
                        int b = raster.getSample(col, row, 2);
                        // Alpha is forced to 255, so r=10, g=20, b=30 packs to 0xFF0A141E.
                        pixels[(row*width)+col] = new Color(r, g, b, 255).getRGB();
                    }
                }
                sourceImage = new SourceImage(pixels, width, height);
                //for PNG
                sourceImage.fromPng = true;
                sourceImage.colorModel = image.getColorModel();
                // The colour model and raster are kept so a new PNG can be written with the same
                // layout.
                sourceImage.raster = raster;
            }catch (Exception e) {
            	e.printStackTrace();
                if(stream != null){
                    try { stream.close(); } catch (IOException ignored) {}
                }
                return null;
            }
        }
        return sourceImage;
    }

    /**
     * Reads the raster values and the dimensions of the input OMI file.
     * @param path the path of the OMI file to read.
     * @return a SourceImage holding the raster values of the file.
     */
    private static SourceImage loadOmiImage(String path) {
    	// Read failures are printed here and make this method return null.
    	int[] pixels = null;
        try {
        	pixels = ImageReadManager.readRasterInt16(path);
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
        
        int width = 0;
        int height = 0;
        try {
        	FileImage omi = new FileImage(path);
        	width = omi.getWidth();
        	height = omi.getHeight();
        	omi.close(true);
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
        SourceImage sourceImage = new SourceImage(pixels, width, height);
        sourceImage.fromOmi = true;
        return sourceImage;
    }


}
