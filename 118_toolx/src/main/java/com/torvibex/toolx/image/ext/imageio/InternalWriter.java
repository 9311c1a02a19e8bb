/*
 * Writes images through ImageIO writer plugins behind the I_ImageWriter interface. Each write path
 * wraps its destination in an ImageOutputStream and, where needed, turns a StandardImage into a
 * RenderedImage with toRenderable. Both are then handed to writeImage, which picks the first
 * plugin for the 'type' property, sets tiling and the destination type, logs the parameters
 * through print, and writes. It then closes the stream and disposes the writer. getFormats lists
 * the plugin format names for callers choosing a type.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

final class InternalWriter implements I_ImageWriter {
    /**
     * Static, so the format log is printed only on the first getFormats call.
     */
    private static boolean formatsListed=false; 
    
	public final String getDescription() {
        return "Orbit ImageIO Writer";
    }
    
	public final ImageFormat[] getFormats() {
        // Format names are listed, not suffixes, and ImageIO often reports one format under
        // several spellings.
        String extensions[]=javax.imageio.ImageIO.getWriterFormatNames();
        if (!formatsListed) {
            Message.print("InternalWriter", "Listing ImageIO writer formats");
        }
        ArrayList<String> distinctExt=new ArrayList<String>(extensions.length);
        // Lower-casing and then deduplicating keeps the first-seen order, e.g.
        // {"JPEG","jpeg","jpg"} yields {"jpeg","jpg"}.
        for (int i=0;i<extensions.length;i++) {
            String extension=extensions[i].toLowerCase();
            if (distinctExt.contains(extension)) {
                continue;
            }
            if (!formatsListed) {
                Message.print("InternalWriter", "Format '"+extension+"'");
            }
            distinctExt.add(extension);
        }
        ImageFormat allFormats[]=new ImageFormat[distinctExt.size()];
        for (int i=0;i<allFormats.length;i++) {
            String extension=distinctExt.get(i);
            allFormats[i]=new ImageFormat(
                IIOFormatNames.describeExtension(extension),
                extension,false,false,false
            );            
        }
        formatsListed=true;
        return allFormats;
    }
    
	public final WriteStatus canWrite(String suggestedTypeName,int width,int height) {
        return null;
    }
    
	public final void printPropertyInfo(String type) {
        System.out.println("Writing ImageIO options not yet available");
    }
    
	public final WriteOptionsEditor getWriteOptionsEditor(String type) {
        return null;
    }
    /**
     * Logs the capabilities and current settings of a write parameter set; writeImage calls it
     * just before writing, so the log shows what the plugin received.
     */
    public static void print(javax.imageio.ImageWriteParam param) {
        Message.print("InternalWriter","Writer Capabilities:");
        Message.print("InternalWriter"," >" +"CanWriteCompressed: "+param.canWriteCompressed());
        Message.print("InternalWriter"," >" +"CanWriteProgressive: "+param.canWriteProgressive());
        Message.print("InternalWriter"," >" +"CanOffsetTiles: "+param.canOffsetTiles());
        
        if (param.canWriteCompressed()) {
            Message.print("InternalWriter","Compression:");
            // Falls back to the numeric mode text when none of the four constants matches.
            String mode=param.getCompressionMode()+"";
            if (param.getCompressionMode()==javax.imageio.ImageWriteParam.MODE_DISABLED)
                mode="MODE_DISABLED";
            if (param.getCompressionMode()==javax.imageio.ImageWriteParam.MODE_DEFAULT)
                mode="MODE_DEFAULT";
            if (param.getCompressionMode()==javax.imageio.ImageWriteParam.MODE_EXPLICIT)
                mode="MODE_EXPLICIT";
            if (param.getCompressionMode()==javax.imageio.ImageWriteParam.MODE_COPY_FROM_METADATA)
                mode="MODE_COPY_FROM_METADATA";
            Message.print("InternalWriter"," >" +"CompressionMode: "+mode);
            // Type, quality and lossless queries are made only in explicit mode, where
            // ImageWriteParam permits them; in the other modes several of these getters throw
            // IllegalStateException.
            if (param.getCompressionMode()==javax.imageio.ImageWriteParam.MODE_EXPLICIT) {
                Message.print("InternalWriter"," >" +"Available compression types:");
                String[] allTypes = param.getCompressionTypes();
                // Null means the plugin offers no selectable compression types.
                if (allTypes!=null) {
                    for (int i=0;i<allTypes.length;i++) {
                        Message.print("InternalWriter"," >" +"Type '"+allTypes[i]+"'");
                    }
                } else {
                    Message.print("InternalWriter"," >" +"None");
                }
                Message.print("InternalWriter"," >" +"CompressionType: "+param.getCompressionType());
                                
                String[] descriptions=param.getCompressionQualityDescriptions();
                float[] values=param.getCompressionQualityValues();
                Message.print("InternalWriter"," >" +"Available compression qualities:");
                if (descriptions!=null) {
                    for (int i=0;i<descriptions.length;i++) {
                        Message.print("InternalWriter"," >" +"Quality '"+descriptions[i]+"' : "+values[i]);
                    }                
                } else {
                    Message.print("InternalWriter"," >" +"None");
                }
                Message.print("InternalWriter"," >" +"CompressionQuality: "+param.getCompressionQuality());
                if (param.canWriteCompressed()) {
                    Message.print("InternalWriter"," >" +"IsCompressionLossless: "+param.isCompressionLossless());
                }
                if (param.canWriteProgressive()) {
                    Message.print("InternalWriter"," >" +"ProgressiveMode: "+param.getProgressiveMode());
                }
            }
        }
        if (param.canOffsetTiles()) {
            Message.print("InternalWriter","Tiling:");
            String mode=param.getTilingMode()+"";
            if (param.getTilingMode()==javax.imageio.ImageWriteParam.MODE_DISABLED)
                mode="MODE_DISABLED";
            if (param.getTilingMode()==javax.imageio.ImageWriteParam.MODE_DEFAULT)
                mode="MODE_DEFAULT";
            if (param.getTilingMode()==javax.imageio.ImageWriteParam.MODE_EXPLICIT)
                mode="MODE_EXPLICIT";
            if (param.getTilingMode()==javax.imageio.ImageWriteParam.MODE_COPY_FROM_METADATA)
                mode="MODE_COPY_FROM_METADATA";
            Message.print("InternalWriter"," >" +"TilingMode: "+mode);
            if (param.getTilingMode()==javax.imageio.ImageWriteParam.MODE_EXPLICIT) {
                Message.print("InternalWriter"," >" +"Preferred tile sizes:");
                java.awt.Dimension[] preferredTileSizes=param.getPreferredTileSizes();
                if (preferredTileSizes!=null) {
                    for (int i=0;i<preferredTileSizes.length;i++)
                        Message.print("InternalWriter"," >" +"Size: "+preferredTileSizes[i]);
                } else {
                    Message.print("InternalWriter"," >" +"None");
                }
                // The tile getters throw IllegalStateException while explicit tiling has no tile
                // parameters set, so that case is logged as undefined instead of aborting the
                // write.
                try {
                    Message.print("InternalWriter"," >" +"TileWidth: "+param.getTileWidth());
                    Message.print("InternalWriter"," >" +"TileHeight: "+param.getTileHeight());
                    Message.print("InternalWriter"," >" +"TileGridXOffset: "+param.getTileGridXOffset());
                    Message.print("InternalWriter"," >" +"TileGridYOffset: "+param.getTileGridYOffset());
                } catch (IllegalStateException e) {
                    Message.print("InternalWriter"," >" +"TileGrid undefined");
                }
            }
        }
        if (param.getClass().getName().equals("com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam")) {
            
        }
    }
    
    /**
     * Wrapped BufferedImages are unwrapped directly. Other images are fully materialised only
     * below 4,000,000 pixels: 1999x2000 = 3,998,000 becomes a BufferedImage, while 2000x2000 =
     * 4,000,000 becomes a RenderedStandardImage built with 256, which writeImage then treats as
     * tiled.
     */
    private static RenderedImage toRenderable(StandardImage stdImage)throws Exception {
        RenderedImage result;
        if (stdImage instanceof WrapperBufferedImage) {
            result=stdImage.asBufferedImage();
        } else {
            // Multiplying as long avoids int overflow, since 50,000 x 50,000 = 2,500,000,000
            // exceeds Integer.MAX_VALUE.
            final long total=((long)stdImage.getWidth())*((long)stdImage.getHeight());
            long maxSize=4000000L;
            if (total<maxSize)
                result=stdImage.asBufferedImage();
            else
                result=new RenderedStandardImage(stdImage,256);
        }
        return result;
    }
    private static WriteStatus writeImage(
            ImageOutputStream output,
            RenderedImage image,
            Properties p,
            ProgressMonitor pm)throws Exception {
        ImageWriter writer=null;
        try {
        // The properties must carry a 'type' entry naming an ImageIO format; it is lower-cased
        // before lookup, so "PNG" and "png" are looked up the same way.
        String type = p.getProperty("type").toLowerCase();
        Message.print("InternalWriter","Listing ImageIO writer for type '"+type+"':");
        Iterator<ImageWriter> it=ImageIO.getImageWritersByFormatName(type);
        while (it.hasNext()) {
            ImageWriter wt=it.next();
            Message.print("InternalWriter","Writer '"+wt.getClass().getName()+"'");
        }        
        // The logging loop used up the first iterator, so a fresh one is requested before a writer
        // is chosen.
        it=ImageIO.getImageWritersByFormatName(type);
        if (!it.hasNext()) {
            throw new RuntimeException("InternalWriter : No image writers for type '"+type+"'");
        }
        writer=it.next();
        Message.print("InternalWriter","Using ImageIO writer: "+writer.getClass().getName());
        // Output types are only logged; the writer is given the ImageOutputStream in any case.
        ImageWriterSpi wSPI=writer.getOriginatingProvider();
        if (wSPI!=null) {
            Class[] outputTypes =wSPI.getOutputTypes();
            if (outputTypes==null) outputTypes=new Class[0];
            Message.print("InternalWriter","Listing output types:");
            for (int i=0;i<outputTypes.length;i++) {
                Message.print("InternalWriter","Output type is '"+outputTypes[i].getName()+"'");
            }
        }        
        
        writer.setOutput(output); 
      //Configure encoder parameters
        ImageWriteParam iwp = writer.getDefaultWriteParam();
        // Only RenderedStandardImage inputs count as tiled, that is images of 4,000,000 pixels or
        // more coming from toRenderable; the BufferedImage write path never tiles.
        boolean isTiled=image instanceof RenderedStandardImage;
        final ImageWriteParam iio_parameters=iwp;
        final RenderedImage targetImage=image;
        final Properties properties=p;
        final boolean t=isTiled;
        //Set parameters
        Message.print("InternalWriter","Setting ImageIO parameters");
        //Optimize image writing : tile partition if possible
        if (t) {
            // Tiling is requested only when the plugin supports it, as 256x256 tiles with no grid
            // offset; otherwise the plugin's default layout is kept.
            if (iio_parameters.canWriteTiles()) {
                iio_parameters.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
                iio_parameters.setTiling(256,256,0,0);
            }
        }
                 
        //Set image type
        iio_parameters.setDestinationType(
            new javax.imageio.ImageTypeSpecifier(
                targetImage.getColorModel(),
                targetImage.getSampleModel()
            )
        );
        if (properties.getProperty("compression")!=null) {
        }
        if (iio_parameters.getClass().getName().equals("com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam")) {
            
        }
        print(iwp);
        if(pm!=null) {
            pm.newIndeterminateTask(type.toUpperCase()+" "+"Writing ...");
        }
        Message.print(
            "InternalWriter","Writing rendered image ["+image.getClass().getName()+"], size ("+image.getWidth()+","+image.getHeight()+")"
        );
        // No stream metadata, thumbnails or image metadata are supplied, so the plugin writes its
        // own defaults.
        writer.write(
            null,
            new javax.imageio.IIOImage(
                image,
                null,
                null
            ),
            iwp
        );
        if(pm!=null) {
            pm.finishTask();
        }
        } finally {
            // Closing flushes the ImageOutputStream, and the writer is released after it, also
            // when the setup or the write throws.
            try {
                output.close();//Flush internal cache
            } finally {
                if (writer!=null) {
                    writer.dispose();
                }
            }
        }
        Message.print("InternalWriter","Written image");
        // Success is signalled by returning normally; the status returned is null.
        return null;
    }
	public final WriteStatus write(
        String filePath,
        BufferedImage image,
        Properties p,
        ProgressMonitor pm
    )throws Exception {
        // A 64 KiB buffer sits between the ImageIO stream and the file.
        BufferedOutputStream output=new BufferedOutputStream(
            new FileOutputStream(new File(filePath)),
            64*1024
        );
        ImageOutputStream iOutput=ImageIO.createImageOutputStream(output);
        try {
            // writeImage closes iOutput first, pushing its cached bytes into the buffer, and
            // output.close then flushes them to the file, so reversing this order would lose data.
            // The ImageIO cache stream does not close the stream it wraps, hence the explicit
            // close here.
            writeImage(iOutput,image,p,pm);
        } finally {
            output.close();
        }
        return null;
    }
	public final WriteStatus write(
        String filePath,
        StandardImage image,
        Properties p,
        ProgressMonitor pm)throws Exception {
        ImageOutputStream output=ImageIO.createImageOutputStream(
            new File(filePath)
        );

        //Convert if needed
        RenderedImage renderable;
        // If the conversion fails, writeImage is never reached to close the file stream, so it is
        // closed here before rethrowing.
        try {
            renderable=InternalWriter.toRenderable(image);
        } catch (Exception e) {
            output.close();
            throw e;
        }
        return writeImage(output,renderable,p,pm);
    }
	/**
	 * Accepts every MIME type; the format actually written comes from the 'type' property.
	 */
	public final boolean canWriteStream(String mimeType) {
        return true;
    }
	/**
	 * The caller's stream stays open: writeImage closes only the ImageIO wrapper, which flushes
	 * into that stream but leaves it to the caller.
	 */
	public final WriteStatus writeStream(
        OutputStream output,
        StandardImage image,
        Properties p,
        ProgressMonitor pm
    )throws Exception {
        //Prepare output
        ImageOutputStream imOutput=ImageIO.createImageOutputStream(
            output
        );

        //Convert if needed
        return writeImage(imOutput,InternalWriter.toRenderable(image),p,pm);
    }
	/**
	 * Reports false so that callers use the path or stream methods; writeFileOutput below throws
	 * on every call.
	 */
	public final boolean canWriteFileOutput(String mimeType) {
        return false;
    }
	public final WriteStatus writeFileOutput(
        FileOutput output,
        StandardImage image,
        Properties p,
        ProgressMonitor pm
    )throws Exception {
        throw new RuntimeException("InternalWriter : File output is not implemented");
    }
}
