/*
 * Reads images through the standard ImageIO plugins behind the I_ImageReader interface. open
 * stores and opens the item input, then builds an ImageIO reader with openReader only to record
 * each image's width and height, and releases that reader again. Later calls answer from those
 * cached sizes. getImage returns IIOImage objects built with a reference to this reader, which
 * hands out its input and a lock object through package-level getters. getFormats queries the
 * plugin registry separately for the suffixes the reader offers, leaving out the common formats it
 * lists.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.FileCacheImageInputStream;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;
import javax.imageio.stream.MemoryCacheImageInputStream;

/*
 * Generic image reader using the javax.imageio libraries
 */

final class InternalReader implements I_ImageReader {
    /**
     * Set by open and cleared by close; handed out through getInput.
     */
    private RandomItemInput input;
    /**
     * Shared monitor returned by getLock; nothing in this file synchronizes on it itself.
     */
    private Object lock=new Object();
    /**
     * One entry per image in the source, each an Object[] of two boxed Integers {width, height};
     * null until open succeeds, so getImageCount, getImageInfo and getImage must be called after
     * open.
     */
    private Object[] imageSizes;//Array of (int,int) sub-array
    /**
     * Static, so the format log is printed only on the first getFormats call of any instance;
     * later calls build the same list silently.
     */
    private static boolean formatsListed=false; 
    
	public final String getDescription() {
        return "Orbit ImageIO Reader";
    }
    
    /**
     * List all formats supported by the javax.imageio library,
     * except some well-known formats (Tif,Bmp,Gif,Jpeg,Png)
     */
    @Override
	public final ImageFormat[] getFormats() {
        ArrayList<ImageFormat> formatList=new ArrayList<ImageFormat>();
        // Lower-cased suffixes already emitted, so that two providers offering the same suffix
        // give a single entry, described by the first provider met.
        ArrayList<String> extNames=new ArrayList<String>();
        if (!formatsListed) {
            Message.print("InternalReader","Listing ImageIO reader formats");
        }
        IIORegistry iioReg=IIORegistry.getDefaultInstance();
        Iterator<ImageReaderSpi> readers=iioReg.getServiceProviders(
            ImageReaderSpi.class,true
        );
        while (readers.hasNext()) {
            ImageReaderSpi spi=readers.next();
            //For each extension
            String[] extensionNames=spi.getFileSuffixes();
            // A provider reporting no suffixes contributes nothing.
            if (extensionNames==null) extensionNames=new String[0];
            String[] fmtNames=spi.getFormatNames();
            if (fmtNames!=null) {
                // Format names describe suffixes only when both arrays have the same length and
                // can be paired by index; with 2 suffixes and 3 names the pairing is unknown, so
                // each suffix becomes its own description.
                if (fmtNames.length!=extensionNames.length)
                    fmtNames=null;//Unable to resolve names
            }
            for (int e=0;e<extensionNames.length;e++) {
                String fmt=(extensionNames[e].trim());
                String fmtDsc=fmtNames==null ? fmt : fmtNames[e].trim() ;
                // Suffixes that are blank after trimming are skipped.
                if (fmt.length()==0) continue;
                //Do not includes some well-known formats ...
                if (
                    fmt.equalsIgnoreCase("tif") || fmt.equalsIgnoreCase("tiff")||
                    fmt.equalsIgnoreCase("gif") || 
                    fmt.equalsIgnoreCase("bmp") ||
                    fmt.equalsIgnoreCase("jpg") || fmt.equalsIgnoreCase("jpeg")||
                    fmt.equalsIgnoreCase("png")
                ) continue;
                if (extNames.contains(fmt.toLowerCase()))
                    continue;//Already added
                // The duplicate key is stored in lower case, while the ImageFormat keeps the
                // provider's spelling.
                extNames.add(fmt.toLowerCase());
                ImageFormat nFmt=new ImageFormat(
                    IIOFormatNames.describeExtension(fmtDsc),
                    fmt,false,false,false
                ); 
                formatList.add(nFmt);
                if (!formatsListed) {
                    Message.print("InternalReader","Format '"+fmt+"', provider '"+
                        spi.getDescription(Locale.getDefault())+"'"
                    );
                }
            }
        }
        formatsListed=true;
        return formatList.toArray(new ImageFormat[0]);
    }
    
    /**
     * Opens an image reader on the input, caching large streams in a
     * temporary file and small ones in memory
     * @param rd RandomItemInput
     * @return ImageReader
     * @throws Exception if error
     */
    static ImageReader openReader(RandomItemInput rd)throws Exception {
        final ImageInputStreamImpl img;
        // When the input is backed by a named file, a FileImageInputStream is opened on that path
        // directly; any other input is wrapped in one of the ImageIO caching streams.
        if (rd.hasFile()!=null) {
            img=new FileImageInputStream(new File(rd.hasFile()));
        } else {
            // Inputs of 256 * 1024 = 262,144 bytes or more are cached in a temporary file, where
            // null lets ImageIO choose the default temp directory; anything smaller is cached in
            // memory.
            if (rd.getLength()>=256*1024) {
                //Create a cache on a temporary file
                img=new FileCacheImageInputStream(rd.getInputStream(),null);
            } else {
                img=new MemoryCacheImageInputStream(rd.getInputStream());
            }
        }
        //Find the best reader
        Iterator<ImageReader> readerIt = ImageIO.getImageReaders(img);
        // The first reader ImageIO offers for the stream's content is used; if none matches, an
        // exception names the input.
        if (!readerIt.hasNext()) {
            throw new RuntimeException("InternalReader : No image readers for input '"+
                rd.getDescription()+"'"
            );
        }
        ImageReader result=readerIt.next();
        result.setInput(img);
        return result;
    }
    
    @Override
	public final void open(String path)throws Exception {
        File file=new File(path);        
        if (file.exists()) {
            open(new RandomAccessFileInput(path));
        } else {
            throw new RuntimeException("InternalReader : Unable to find file '"+path+"'");
        }
    }
    
    @Override
	public final void open(RandomItemInput rd)throws Exception {
        // The input is kept even if a later step throws, so close can still release it.
        input=rd;
        //Open the input
        input.open();
        //Determine the reader, it's size ...
        ImageReader rdr=InternalReader.openReader(input);
        try {
            //Index all images
            int imageCount=rdr.getNumImages(true);
            imageSizes=new Object[imageCount];
            for (int i=0;i<imageCount;i++){
                final int width=rdr.getWidth(i);
                final int height=rdr.getHeight(i);
                imageSizes[i]=new Object[] {width,height};
            }
        } finally {
            //Close the reader
            Object stream=rdr.getInput();
            // The reader and its stream are released in the finally block, also when indexing
            // fails, because openReader opened a fresh ImageIO stream that no later call reuses.
            rdr.dispose();//Release resources
            if (stream instanceof ImageInputStreamImpl) {
                ((ImageInputStreamImpl)stream).close();
            }
        }
    }
    @Override
	public final void close()throws Exception {
        // Calling close twice, or before open, does nothing.
        if (input==null) {
            return;
        }
        try {
            input.close();
        } catch (Exception e) {
            // A failure while closing is logged, not thrown, and input is still cleared
            // afterwards.
            Message.printError("InternalReader", e, "Error while closing input");
        }
        input=null;
    }
    @Override
	public final int getImageCount()throws Exception {
        return imageSizes.length;
    }
    @Override
	public final ImageInfo getImageInfo(final int imageNumber)throws Exception {
        // Every image is reported with the same 3-band 8-bit sample model, ARGB colour model and
        // scale 1.0; only the width and height come from the file.
        final Object[] sizeObject=(Object[])imageSizes[imageNumber];
        final int imgWidth=((Integer)sizeObject[0]).intValue();
        final int imgHeight=((Integer)sizeObject[1]).intValue();
        return new ImageInfo(
            0,
            imgWidth,imgHeight,//Source image dimensions
            new double[] {1.0},
            StandardModels.SM_3BAND_8BIT,
            StandardModels.CM_ARGB,
            null,null,
            null,null,
            null,null
        );
    }
    @Override
	public final StandardImage getImage(final int imageNumber)throws Exception {
        final Object[] sizeObject=(Object[])imageSizes[imageNumber];
        final int imgWidth=((Integer)sizeObject[0]).intValue();
        final int imgHeight=((Integer)sizeObject[1]).intValue();
        // The returned image covers the whole image, starting at (0,0).
        return new IIOImage(
            this,
            imageNumber,
            0,0,imgWidth,imgHeight
        );
    }
    @Override
	public final StandardImage getImage(final int isImageNumber,
        final int xTarget,final int yTarget,
        final int wTarget,final int hTarget,final MDouble factor
    )throws Exception {
        // The requested region is passed on as given, and the scale factor written back to the
        // caller is always 1.0.
        if (factor!=null) {
            factor.set(1.0);
        }
        return new IIOImage(
            this,
            isImageNumber,
            xTarget,yTarget,
            wTarget,hTarget
        );
    }
    
    final Object getLock() {
        return lock;
    }
    final RandomItemInput getInput()throws Exception {
        return input;
    }
    
}
