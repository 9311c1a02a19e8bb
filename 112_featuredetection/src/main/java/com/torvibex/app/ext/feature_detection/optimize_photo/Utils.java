package com.torvibex.app.ext.feature_detection.optimize_photo;

import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Transforms the given 1D-pixels matrix into a corresponding [rows][columns] 2D matrix.
     * @param pixels the 1D pixel matrix to convert.
     * @param rows the totalNumber of rows.
     * @param cols the total cols.
     * @return the 2D matrix.
     */
    protected static int[][] convert2D(final int[] pixels, final int rows, final int cols){
        // pixels must hold at least rows*cols values in row-major order. With cols=4, row 2, col 1
        // reads index 9.
        int[][] pixels2D = new int[rows][cols];
        for(int row=0; row<rows; row++){
            for(int col=0; col<cols; col++){
                pixels2D[row][col] = pixels[(row*cols)+col];
            }
        }
        return pixels2D;
    }


    /**
     * Makes a back up of the source image.
     * @param sourceImageAbsolutePath the absolute path of the file.
     */
    protected static void saveCopyOfSourceFile(String sourceImageAbsolutePath){
        Message.print(OptimizedPhotoCreator.MODULE, "Saving backup files...");
        int totalBackupFiles = 9;
        /*
        shift:
        -if file x.png.2 exist, rename it to x.png.3
        -if file x.png.1 exist, rename it to x.png.2
        -copy x.png to x.png.1
        */
        for(int shift=totalBackupFiles; shift>0; shift--){
            String sourcePath = sourceImageAbsolutePath.concat(("." + shift));
            File sourceFile = new File(sourcePath);
            if(!sourceFile.exists()){
                continue;
            }
            String targetPath = sourceImageAbsolutePath.concat(("." + (shift+1)));
            try {
                FileSystem.renameFile(sourcePath, targetPath);
            }
            catch (Exception e){}
        }
        //copy x.png to x.png.1
        String targetPath = sourceImageAbsolutePath.concat(".1");
        try{
            FileSystem.copyFile(sourceImageAbsolutePath, targetPath);
        }
        catch (Exception e){
            throw new IllegalStateException("Could not save backup file " + targetPath, e);
        }
    }

    //image selection


    public static List<PhotoImage> getImages(Project project, I_DataSet dataSet, String selectedCamera, OPoint3D position, String cameraType, double radius) throws Exception {
        //get images close to the selected point
        ObjectWrapper[] wrappers = MobileMapping.findPhotos(dataSet, cameraType, position, radius);
        List<PhotoImage> list = new ArrayList<PhotoImage>();
        //keep only those corresponding to the selected camera
        for (int i = 0; i < wrappers.length; i++) {
            ObjectWrapper wrapper = wrappers[i];
            PhotoImage photoImage = project.getType().getPhotoImage(null, wrapper, null, null, null, null);
            if (photoImage != null) {
                PhotoCamera camera = photoImage.getCamera();
                // A null selectedCamera keeps every photo. Camera names are compared ignoring
                // case.
                if (selectedCamera == null || camera.getName().equalsIgnoreCase(selectedCamera)) {
                    list.add(photoImage);
                }
            }
        }
        return list;
    }

    protected static String getImageFilename(String imageLabel){
        System.out.println(" *** get image filename from path = " + imageLabel);
        // Returns the first quote-delimited segment containing ".jpg" or ".png". For example,
        // "open 'a/b.jpg' now" gives "a/b.jpg". The match is case-sensitive.
        String[] parts = imageLabel.split("'");
        for(String part : parts){
            if(part.contains(".jpg") || part.contains(".png")){
                return part;
            }
        }
        return null;
    }

    protected static int[] convertFrom2D(int[][] array){
        // The row length is taken from the first row, so all rows must be that long. An empty
        // array throws.
        int[] pixels = new int[array.length * array[0].length];
        int index = 0;
        for(int[] row : array){
            for(int value : row){
                pixels[index] = value;
                index++;
            }
        }
        return pixels;
    }

    protected static int[] getRGB(int color){
        // Alpha is discarded, so 0xFF0A141E gives {10, 20, 30}.
        int red = (color >> 16) & 0x000000FF;
        int green = (color >> 8) & 0x000000FF;
        int blue = (color) & 0x000000FF;
        return new int[] {red, green, blue};
    }
}
