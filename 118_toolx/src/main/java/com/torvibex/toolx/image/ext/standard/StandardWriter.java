package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.BandCachedImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.mapcompression.CompressorStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Class to write Standard Images to GIF and JPEG files
 */
public final class StandardWriter implements I_ImageWriter 
{
    
    /** 
     * Write a 24 bit RGB JPEG to the disk.
     * 
     * @param filename name of output file.
     * @param img
     * @param quality in range 0..100, 100 being the best quality.
     * @param monitor if NULL, no progess is printed.
     */   
    public static WriteStatus writeJPG(String filename, StandardImage img,
            int quality, ProgressMonitor monitor) throws Exception {
        return writeJPG(filename, img.asBufferedImage(), quality, monitor);
    }
    
    
    /** 
     * Write a 24 bit RGB JPEG to a stream.
     * 
     * @param os Output stream to write to.
     * @param img
     * @param quality in range 0..100, 100 being the best quality
     * @param monitor if NULL, no progess is printed.
     */   
    public static WriteStatus writeJPG(OutputStream os, StandardImage img,
            int quality, ProgressMonitor monitor) throws Exception {
        return writeJPG(os, img.asBufferedImage(), quality, monitor);
    }    
    
    /** 
     * Write a 24 bit RGB BufferedImage to the disk.
     * 
     * @param filename name of output file
     * @param image
     * @param quality in range 0..100, 100 being the best quality.
     * @param monitor if NULL, no progess is printed.
     */   
    public static WriteStatus writeJPG(String filename, BufferedImage image,
            int quality, ProgressMonitor monitor) throws Exception {
       BufferedOutputStream os = new BufferedOutputStream(FileSystem.
               openOutputStream(filename), 4096);
       try {
           return writeJPG(os, image, quality, monitor);
       } finally {
           os.close();
       }
    }
    
    
    public static WriteStatus writeJPG(OutputStream os, BufferedImage image,
            int quality, ProgressMonitor monitor) throws Exception {
        // JPEG has no alpha. The pixels are copied into an RGB int image, which needs w*h ints.
        if(image.getColorModel().hasAlpha()) {
            int w=image.getWidth();
            int h=image.getHeight();
            Message.printWarning("StandardWriter","Removing alpha channel from image ("+w+","+h+") for JPEG saving");
           int[] data=new int[w*h];
            image.getRGB(0,0,w,h,data,0,w);
            image=BufferedImageFactory.createRGBInt(w,h,data,false);
        }
        // Quality is scaled from 0..100 to 0.0..1.0, so 80 becomes 0.8.
        ImageUtil.encodeJPEG(image,((float)0.01)*quality,os);
        // Returns null. writeStream builds a WriteStatus only for an unknown type.
        return null;
    }

    /**
     * Write a GIF image to a file.
     * 
     * @param filename name of the file to write to'. 
     * @param img background image to write, GIF 8 bit image
     * @param interlaced if true, writes the image as a interlaced GIF
     */   
    public static WriteStatus writeGIF(String filename, BufferedImage img,
            boolean interlaced) throws Exception {
        return writeGIF(filename, img, interlaced, null);    
    }
    
    
    /**
     * Write a GIF image to a file.
     * 
     * @param filename name of the file to write to'. 
     * @param img background image to write, GIF 8 bit image
     * @param interlaced if true, writes the image as a interlaced GIF
     */   
    public static WriteStatus writeGIF(String filename, BufferedImage img,
            boolean interlaced,ProgressMonitor monitor) throws Exception {
        return writeGIF(filename, new WrapperBufferedImage(img), interlaced, monitor);    
    }
    

    /**
     * Write a GIF image to a file.
     */   
    public static WriteStatus writeGIF(String filename, StandardImage img,
            boolean interlaced, ProgressMonitor monitor) throws Exception {
        BufferedOutputStream os = new BufferedOutputStream(FileSystem.
                openOutputStream(filename), 4096);
        try {
            return writeGIF(os, img, interlaced, monitor);
        } finally {
            os.close();
        }
    }
    
    /**
     * Write a GIF image to an output stream.
     */   
    public static WriteStatus writeGIF(OutputStream os, StandardImage img, Color transparent, boolean interlaced,
            ProgressMonitor monitor) throws Exception {
        
        

        // Band-cached copy of the source, read back as ARGB rows
        StandardImage imgToCompress=new BandCachedImage(img, 20, 1);
        // Rows are read from the band-cached copy one at a time as ARGB ints.
        RawIntARGBImage argbimage = ImageARGB32.create(imgToCompress);

        int width = imgToCompress.getWidth();
        int height = imgToCompress.getHeight();

        // The task range is one unit per row. The interlaced branch keeps to it through lineCount.
        if(monitor!=null)
            monitor.newTask("Writing GIF",0,height);

        // Create ColorMap :
        final int maxColor=256;
        int[] colormap=new int[maxColor];
        // Fills at most 256 entries and returns how many are used. Pixel lookups search only that
        // prefix.
        int ncolors=ColorMap.makeColorMap(imgToCompress,0,0,width,height,colormap,maxColor,true,monitor);

        int cbits = 1;
        // Smallest code size whose table holds every colour, never below 1. For example, 5 colours
        // give cbits 3 and an 8-entry table, and 256 colours give 8.
        while ((1 << cbits) < ncolors) {cbits++;}

        // ---------------------------------------------------------------------
        // WRITE GIF HEADER
        // ---------------------------------------------------------------------

        os.write( 'G' );                            // GIF Header : GIF89a
        os.write( 'I' );
        os.write( 'F' );
        os.write( '8' );
        os.write( '9' );
        os.write( 'a' );

        // Values are little-endian, low byte first. Width and height must fit in 16 bits.
        os.write(width);                            // GIF Logical Screen Width
        os.write(width >> 8);

        os.write(height);                           // GIF Logical Screen Height
        os.write(height >> 8);

        /* Packed Field =
         * 1       : Global Color Table Flag
         * cbits-1 : Color Resolution
         * 0       : Sort Flag
         * cbits-1 : Size of Global Color Table
         * */
        int packedFields = 0x80 |                    // Global Color Table
                (cbits-1) << 4 |             // Color resolution
                (cbits-1);
        // Shift binds tighter than OR, so this is 0x80 | ((cbits-1)<<4) | (cbits-1). For cbits 8
        // that gives 0xF7.
        os.write(packedFields);
        os.write(0);                    // Background Color Index
        os.write(0);                    // Pixel aspect ratio

// ---------------------------------------------------------------------
// WRITE GLOBAL COLOR TABLE
// ---------------------------------------------------------------------
        final int numColors = 1 << cbits;
        // The global table must hold exactly 2^cbits entries, so slots past ncolors are padded
        // with black.
        for (int i=0; i<numColors; i++) {
            int rgb;
            if (i < ncolors) rgb = colormap[i];
            else
                rgb=0;
            // write() keeps only the low 8 bits, so each shift selects one channel.
            os.write(rgb >> 16); // red
            os.write(rgb >> 8);  // green
            os.write(rgb);       // blue
        }

// ---------------------------------------------------------------------
// WRITE GRAPHICS CONTROL EXTENSION
// ---------------------------------------------------------------------

        os.write(0x21);       // Extension Introducer
        // This is the graphic control extension. It affects the image that follows, so it must
        // come before the image descriptor.
        os.write(0xf9);       // Graphic Control Label

        // The 4 bytes are the packed field, the two delay bytes and the transparent index.
        os.write(4);                        // Block size
        // Only bit 0, the transparency flag, may be set. Disposal and user input stay 0.
        os.write( 0
                       | (transparent==null ? 0 : 1)  // Transparent Color FLag
                       );                              // Packed Fields
        os.write(0);                        // Delay Time
        os.write(0);

        // Alpha is forced to 0xFF, as for every pixel looked up below, so the transparent colour
        // is compared on the same terms as the colormap entries.
        int trans=transparent==null ? 0 : transparent.getRGB() |0xFF000000;
        os.write(transparent==null ? 0 :
                ColorMap.indexOf(trans,colormap,ncolors)); // Transparent Color Index
        os.write(0);                        // Block terminator





// ---------------------------------------------------------------------
// WRITE IMAGE DESCRIPTOR
// ---------------------------------------------------------------------

        os.write(0x2C);                      // Image Separator
        // The image sits at 0,0 and covers the whole logical screen.
        os.write(0);                    // Image Left Position
        os.write(0);
        os.write(0);                    // Image Top Position
        os.write(0);

        os.write(width);               // Image Width
        os.write(width >> 8);
        os.write(height);              // Image Height
        os.write(height >> 8);

        // No local colour table. Interlacing sets bit 6, which is 0x40.
        os.write( 0
                       | (interlaced ? 1 : 0) << 6  // Interlace Flag
                       );

        // GIF LZW needs a minimum code size of at least 2, so a 2-colour image still starts with
        // 2.
        int mincodesize = cbits < 2 ? 2 : cbits;
        os.write( mincodesize );             // GIF minimum code size



// ---------------------------------------------------------------------
// WRITE IMAGE DATA
// ---------------------------------------------------------------------

        final int[] lineRGBInt = new int[width];
        // GIF image data is made of length-prefixed sub-blocks, so the compressor writes through
        // blockStream rather than straight to os.
        final GIFBlockOutputStream blockStream = new GIFBlockOutputStream(os);
        // 12 is the largest LZW code width GIF allows.
        final CompressorStream cs =new CompressorStream(
                blockStream,
                mincodesize, 12,false);
        if (!interlaced) {
            for (int j=0; j<height; j++) {
                if(monitor!=null)
                    monitor.position(j);
                argbimage.grabIntARGB(0,j,width,1, lineRGBInt);
                for (int i=0; i<width; i++) {
                    int rgb = lineRGBInt[i];
                    // Alpha is forced opaque before the lookup, so source transparency cannot
                    // change which palette index a pixel gets.
                    int alpha=rgb | 0xFF000000;
                    int index = ColorMap.indexOf(alpha,colormap,ncolors);
                    cs.write( index );
                }
            }
        }
        else {
            // Now we need to re-divide the image into 4 distinct blocks
            int lineCount = 0;
            // The four passes visit every row exactly once in GIF interlace order. For height 10
            // that is rows 0,8, then 4, then 2,6, then 1,3,5,7,9, so lineCount still ends at
            // height and matches the monitor range.
            for (int pass=0; pass<4; pass++) {
                int start = 0;
                int increment = 0;
                switch (pass) {
                    case 0: //every 8th row, starting with row 0
                        start = 0;
                        increment = 8;
                        break;
                    case 1: //every 8th row, starting with row 4
                        start = 4;
                        increment = 8;
                        break;
                    case 2: //every 4th row, starting with row 2
                        start = 2;
                        increment = 4;
                        break;
                    case 3: //every 2nd row, starting with row 1
                        start = 1;
                        increment = 2;
                        break;
                }
                for (int j=start; j<height; j+=increment) {
                    if(monitor!=null)
                        monitor.position(lineCount++);
                    argbimage.grabIntARGB(0,j,width,1, lineRGBInt);
                    for (int i=0; i<width; i++) {
                        int rgb = lineRGBInt[i];
                        int alpha=rgb | 0xFF000000;
                        int index = ColorMap.indexOf(alpha,colormap,ncolors);
                        cs.write( index );
                    }
                }
            }
        }
        // The compressor must flush into blockStream before that is closed, and the 0x3b trailer
        // has to be the last byte of the file.
        cs.flush();
        cs.close();
        blockStream.flush();
        blockStream.close();
        os.write(0x3b);  // GIF Trailer

        if(monitor!=null)
            monitor.finishTask();
       
        return null;
    }



    public static WriteStatus writeGIF(OutputStream os, StandardImage img,
            boolean interlaced, ProgressMonitor monitor) throws Exception {
        return writeGIF(os,img,null,interlaced,monitor);
    }

  
    
    
    // **********************************************************************************
    // FROM I_ImageWriter
    // **********************************************************************************           

    public final String getDescription() {
        return "Meridian Standard Image Writer";
    }


    public final  ImageFormat[] getFormats() {
        return new ImageFormat[]{StandardReader.GIF_FORMAT,StandardReader.JPEG_FORMAT};
    }


    /**
     * Can we write a file with this name, width and height ?
     * @param fileName
     * @param width
     * @param height
     * @return null, as there is no constraint on the image size
     */
    public final WriteStatus canWrite(String fileName,int width,int height) {
        // Null means no constraint on name or size.
        return null;
    }
    
    
    public final void printPropertyInfo(String type) {
        // Other types print nothing.
        if (type.equalsIgnoreCase("jpg")) {
            System.out.println("Writing 24-bit JPG images :");
            System.out.println("    type : jpg");
            System.out.println("    quality : [1..100], default is 50, high quality is 75, small size is 25");
        }
        if (type.equalsIgnoreCase("gif")) {
            System.out.println("Writing 8-bit GIF images :");
            System.out.println("    type : gif");
            System.out.println("    interlaced : [true|false], default is true");
        }
    }
    
    
    public final WriteOptionsEditor getWriteOptionsEditor(String type) {
        if (type.equalsIgnoreCase("jpg")) {
            return new JPEGWriteOptionsEditor();
        }
        if (type.equalsIgnoreCase("jpeg")) {
            return new JPEGWriteOptionsEditor();
        }
        if (type.equalsIgnoreCase("gif")) {
            return new GIFWriteOptionsEditor();
        }
        // Types other than jpg, jpeg and gif have no editor.
        return null;
    }


    

    public final WriteStatus write(String fileName, BufferedImage img, Properties props,ProgressMonitor monitor) throws Exception {
        return write(fileName,new WrapperBufferedImage(img),props,monitor);
    }

    
    
    public final WriteStatus write(String fileName, StandardImage image, Properties props,ProgressMonitor monitor) throws Exception {
        BufferedOutputStream os = new BufferedOutputStream(FileSystem.
                openOutputStream(fileName), 16384);

        // WRITE IT
        WriteStatus status;
        try {
            status = writeStream(os, image, props, monitor);
        } finally {
            // CLOSE AND RETURN STATUS
            os.close();
        }
        return status;
    }



    public final boolean canWriteStream(String type) {
       // Accepts any type, but writeStream handles only jpg and gif and returns a WriteStatus for
       // anything else.
       return true;
    }
    
    
    public final WriteStatus writeStream(OutputStream ofs, StandardImage img, Properties p, ProgressMonitor monitor) throws Exception {
        // A missing "type" gives null, and the equalsIgnoreCase call below then throws a
        // NullPointerException.
        String type = p.getProperty("type");

        // ----------------------------------------------------
        // JPG WRITE
        // ----------------------------------------------------

        if (type.equalsIgnoreCase("jpg"))  {
            final long width=img.getWidth();
            final long height=img.getHeight();
            // The product is taken in long so an image whose pixel count cannot fit the int array
            // in writeJPG is rejected first. For example, 50000 x 50000 gives 2.5e9.
            if (width*height>Integer.MAX_VALUE)
                throw new RuntimeException("StandardWriter : Image is too big ("+width+","+height+") for JPEG ("+width*height+" pixels)");
            String qualityPropertyValue=p.getProperty("quality","80");
            int quality = Numbers.getInteger(qualityPropertyValue,80 );
            // Values are clamped to 1..100, so 0 becomes 1 and 150 becomes 100. A missing property
            // yields "80".
            if ( quality <= 0 )
                quality = 1;
            else if ( quality > 100 )
                quality = 100;

            return writeJPG(ofs, img, quality, monitor);
        }
        else if (type.equalsIgnoreCase("gif")) {
            // Only the text "true", in any case, enables interlacing. A missing property means
            // false.
            String interlacedPropertyValue = p.getProperty("interlaced","false");
            boolean interlaced = interlacedPropertyValue.equalsIgnoreCase("true");
            // The transparent colour comes from the properties and may be null, which means no
            // transparency.
            return writeGIF(ofs, img, ImageWriteManager.getTransparentColor(p), interlaced, monitor);
        }
        else return new WriteStatus(3);
    }


    public final boolean canWriteFileOutput(String type) {
        // Writing to FileOutput is never supported here, and writeFileOutput always throws.
        return false;
    }

    
    public final WriteStatus writeFileOutput(FileOutput fo, StandardImage image, Properties props, ProgressMonitor monitor) throws Exception {
        throw new RuntimeException("StandardWriter : File output is not implemented");
    }



}
