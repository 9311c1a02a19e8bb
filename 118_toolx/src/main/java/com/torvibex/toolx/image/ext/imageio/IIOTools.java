package com.torvibex.toolx.image.ext.imageio;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

/**
 *
 * Utility class to read information not supported by the
 * abstract image representation.
 */
public final class IIOTools {
    /**
     * Static methods only, so no instances are created.
     */
    private IIOTools() {
        
    }
    
    /**
     * Reads the sample values of one band of an image
     * @param filePath String
     * @param imageNumber int
     * @param sampleBand int
     * @param sizeResult Dimension : returned image size
     * @return int[] samples (size = width x height)
     * @throws Exception
     */
    public static int[] readBandSamplesAsInt32(String filePath,
            int imageNumber,int sampleBand,Dimension sizeResult)throws Exception {
        FileImageInputStream fileInput=null;
        ImageReader rd=null;
        Iterator<ImageReader> it=null;
        //Open image reader
        fileInput=new FileImageInputStream(new File(filePath));
        try {
        it=ImageIO.getImageReaders(fileInput);
        // Takes the first reader that recognises the file; if none does, next() throws
        // NoSuchElementException.
        rd=it.next();
        rd.setInput(fileInput);
        //Determine images count
        int imageCount=rd.getNumImages(true);
        //Determine current file image dimensions
        sizeResult.width=rd.getWidth(imageNumber);
        sizeResult.height=rd.getHeight(imageNumber);
        //Load 
        BufferedImage bufferedImage=rd.read(imageNumber,rd.getDefaultReadParam());
        //Get samples values
        final java.awt.image.WritableRaster raster=bufferedImage.getRaster();
        // One int per pixel for the chosen band, so width 100 and height 50 give 5000 samples.
        int[] elevationSamples=new int[sizeResult.width*sizeResult.height];
        for (int y=0;y<sizeResult.height;y++) {
            for (int x=0;x<sizeResult.width;x++) {
                // Rows are stored one after another: with width 100, pixel (3,2) lands at index
                // 2*100+3 = 203.
                elevationSamples[(y*sizeResult.width)+x]=raster.getSample(x,y,sampleBand);
            }
        }
        return elevationSamples;
        } finally {
            if (rd!=null) {
                rd.dispose();
            }
            fileInput.close();
        }
    }

    
    
}
