/*
 * Turns equisolid fisheye pictures into planar (rectilinear) views by inverse mapping. For each
 * output pixel it computes the viewing angle, finds the fisheye radius for that angle and copies
 * the source pixel found there, so the output has no holes. One entry point stitches 4x4 tiles
 * into each camera face, projects every face and lays the faces side by side. The other entry
 * point initialises through Start and passes a folder to a panorama import. Both entry points
 * report through Message and call Start.exit(1) on any exception.
 */
package com.torvibex.orbitx.photo.photo;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;

public final class FisheyeTools {



    /**
     * Reads a 4x4 grid of tiles named filename_x_y.jpg into one mosaic, saves it as _face.jpg,
     * then saves and returns its planar projection as _planarface.jpg.
     */
    private static BufferedImage assembleAndProjectFace(String filename, int nbCol, int nbRow) throws Exception {
        // The tile size and the shared pixel buffer come from tile 0_0, so every tile must be at
        // least that size or getRGB will fail.
        BufferedImage first=ImageReadManager.readBufferedImage(filename+"_0_0.jpg");
        int width=first.getWidth();
        int height=first.getHeight();
        int[] pixels=new int[width*height];
        BufferedImage img=new BufferedImage(width*4, height*4, BufferedImage.TYPE_INT_RGB);
        for (int y=0; y<4; y++){
            for (int x=0; x<4; x++){
                // x picks the column and y the row, so tile _2_1 lands at offset (2*width,
                // height).
                BufferedImage part=ImageReadManager.readBufferedImage(filename+"_"+x+"_"+y+".jpg");
                part.getRGB(0, 0, width, height, pixels, 0, width);
                img.setRGB(x*width,y*height, width, height, pixels, 0, width);
            }
        }
        ImageWriteManager.write(filename+"_face.jpg", img);
        // The result has the same size as the mosaic because no output image is passed in.
        img=equisolidToPlanar(img, null, 0.83, 0.83);
        ImageWriteManager.write(filename+"_planarface.jpg", img);
        return img;        
    }
    
    /**
     * Builds the four faces F, R, B and L from the fixed path and writes them as one horizontal
     * strip named _joined.jpg.
     */
    public static void mainCyclomedia(String[] args) {
        try{
            Message.print("FisheyeTools", "Exporting fisheye images");
            Arguments arguments=new Arguments(args);
            Start.init(arguments);
            
            
            String file="D:/drive_r/Users/SampleClient/20201019_Equisolid_fisheye_projection/WE1NIC3N";
            BufferedImage a1=assembleAndProjectFace(file+"_3_F", 4, 4);
            BufferedImage a2=assembleAndProjectFace(file+"_3_R", 4, 4);
            BufferedImage a3=assembleAndProjectFace(file+"_3_B", 4, 4);
            BufferedImage a4=assembleAndProjectFace(file+"_3_L", 4, 4);
            
            // One buffer sized from a1 is reused for every face, so a2 to a4 must be at least as
            // large as a1.
            int[] rgb = new int[a1.getWidth()*a1.getHeight()];
            BufferedImage r = new BufferedImage(5*a1.getWidth(),a1.getHeight(), BufferedImage.TYPE_INT_RGB);
            //Front
            a1.getRGB(0, 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            r.setRGB(0*a1.getWidth(), 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            //Right
            a2.getRGB(0, 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            r.setRGB(1*a1.getWidth(), 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            //Rear
            a3.getRGB(0, 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            r.setRGB(2*a1.getWidth(), 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            //Left
            a4.getRGB(0, 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            r.setRGB(3*a1.getWidth(), 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            //Front (again)
            a1.getRGB(0, 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            // The strip ends with the face it starts with, so the seam between Left and Front is
            // also continuous inside the strip.
            r.setRGB(4*a1.getWidth(), 0, a1.getWidth(), a1.getHeight(), rgb, 0, a1.getWidth());
            

            ImageWriteManager.write(file+"_joined.jpg", r);


            Message.print("FisheyeTools", "Done");
            Start.exit(0);
        }
        catch (Exception ex){
            Message.printError("FisheyeTools", ex, "Error");
            Start.exit(1);
        }
    }
    
    /**
     * Equidistant variant. It uses a fixed source center, radius and field of view, and focal_mm
     * and sensor_mm are not read.
     */
    public static BufferedImage equisolidToPlanar2(BufferedImage in, BufferedImage out, double focal_mm, double sensor_mm){
        if (out==null){
            out=new BufferedImage(2000,2000, BufferedImage.TYPE_INT_RGB);
        }
        // tan(pi/4)=1, so for the default 2000-pixel output targetFocal is 1000 and the output
        // edge lies 45 degrees off-axis.
        double targetFocal=0.5*out.getWidth()/Math.tan(Math.PI/4);
        double x0=2083.0;
        double y0=3000.0;

        double r=2426.0;
        double fov=1.265363707695889;
        Message.print("FisheyeTools", "CENTER Y IS "+y0);
        Message.print("FisheyeTools", "RADIUS IS "+r);
        Message.print("FisheyeTools", "target FOCAL IS "+targetFocal);

        double xi,yi,r0_2,dist;
        double cx=0.5*out.getWidth();
        double cy=0.5*out.getHeight();
        // For each output pixel, look up the matching pixel of the fisheye source
        for (int y=0; y<out.getHeight(); y++){
            for (int x=0; x<out.getWidth(); x++){
                xi=0.5+x-cx;
                yi=-(0.5+y-cy);
                r0_2=Math.sqrt(xi*xi+yi*yi);
                // The source radius is linear in angle, with r pixels at fov radians. Example:
                // xi=1000 gives atan(1)=0.785 rad, which maps to 0.785*2426/1.265, about 1506 px,
                // so sx is about 3589.
                dist=Math.atan(r0_2/targetFocal)*r/fov;
                int sx=(int)Math.round(x0+dist*(xi/r0_2));
                int sy=(int)Math.round(y0-dist*(yi/r0_2));
                // Samples outside the source are skipped. A freshly created output stays black
                // there, and a supplied one keeps its earlier pixels.
                if (sx>=0 && sy>=0 && sx<in.getWidth() && sy<in.getHeight())
                    out.setRGB(x, y, in.getRGB(sx, sy));
            }
        }
        return out;
    }
    
    
    /**
     * Maps an equisolid fisheye centered in the image, with the half width as its unit radius,
     * into a planar view.
     */
    public static BufferedImage equisolidToPlanar(BufferedImage in, BufferedImage out, double focal_mm, double sensor_mm){
        if (out==null){
            out=new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        }
        double x0=0.5*in.getWidth();
        double y0=0.5*in.getHeight();
        double r0=x0;
        // Here scale*2*sin(pi/8) equals sensor_mm*r0, so a ray at 45 degrees lands sensor_mm*r0
        // from the center. With 0.83 that is 0.83 of the half width.
        double scale=sensor_mm*r0/Math.sin(Math.PI/8)/2.0;
        // The planar focal length, in pixels, is focal_mm half widths. A pixel this far from the
        // center therefore looks 45 degrees off-axis.
        double focal=focal_mm*r0;
        
        double xi,yi,r0_2,dist;
        double cx=0.5*out.getWidth();
        double cy=0.5*out.getHeight();
        // For each output pixel, look up the matching pixel of the fisheye source
        for (int y=0; y<out.getHeight(); y++){
            for (int x=0; x<out.getWidth(); x++){
                // The 0.5 offset samples pixel centers. For even sizes, xi and yi are
                // half-integers, so r0_2 is never zero.
                xi=0.5+x-cx;
                yi=-(0.5+y-cy);
                r0_2=Math.sqrt(xi*xi+yi*yi);
                // Equisolid law: the source radius is 2*scale*sin(theta/2), where
                // theta=atan(r0_2/focal) is the planar viewing angle.
                dist=scale*2.0*Math.sin(Math.atan(r0_2/focal)*0.5);
                int sx=(int)Math.round(x0+dist*(xi/r0_2));
                // yi was negated to point up, so it is subtracted here to return to image rows.
                int sy=(int)Math.round(y0-dist*(yi/r0_2));
                if (sx>=0 && sy>=0 && sx<in.getWidth() && sy<in.getHeight())
                    out.setRGB(x, y, in.getRGB(sx, sy));
            }
        }
        return out;
    }


    /**
     * Start.init must run before the import and the image helpers.
     */
    public static void main(String[] args) {
        try{
            Message.print("FisheyeTools", "Exporting fisheye images");
            Arguments arguments=new Arguments(args);
            Start.init(arguments);
            
            
            String rootFolder="D:/drive_o/Sample Utility/20220525_FisheyePanorama/OriginalData/SLR 6 Photos each";
            
            ModelNorthernIrelandElectricity.importPanoramas(rootFolder, null);
            
            System.exit(0);
            
            
            
            
            String imageName="D:/drive_o/Sample Utility/20220525_FisheyePanorama/OriginalData/SLR 6 Photos each/Pano 2/DSC_";
            
            BufferedImage img=ImageReadManager.readBufferedImage(imageName+5047+".JPG");
            img=ImageUtil.rotate90(img);
            
            img=equisolidToPlanar2(img, null, 1.0, 1.0);
            ImageWriteManager.write(imageName+"_s"+Numbers.doubleToString(1.0, 2)+".jpg", img);
            
            Message.print("FisheyeTools", "Done");
            Start.exit(0);
        }
        catch (Exception ex){
            Message.printError("FisheyeTools", ex, "Error");
            Start.exit(1);
        }
        
    }
}
