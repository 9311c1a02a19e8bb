package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the several utility methods.
 */
public class Utils {
    
    /**
     * data1D must hold at least height * width values in row-major order. For example, with width
     * 3, index 5 becomes data2D[1][2].
     */
    protected static int[][] convert2D(int[] data1D, int height, int width){
        int[][] data2D = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                data2D[y][x] = data1D[i];
            }
        }
        return data2D;
    }
    
    /**
     * Returns each value other than BACKGROUND once, in order of first appearance. The first index
     * walks rows and the second walks columns.
     */
    protected static int[] getClasses(int[][] pixels, ProgressMonitor progressMonitor){

        List<Integer> classesList = new ArrayList<Integer>();
        int pixel = 0;
        
        for(int x=0; x<pixels.length; x++){
            for(int y=0; y<pixels[x].length; y++){
                if(progressMonitor != null){
                    if(progressMonitor.shouldStop() || progressMonitor.shouldCancel()){
                       break;
                    }
                } 
                pixel = pixels[x][y];
                if(pixel != ImageSegmentationEditor.BACKGROUND && !classesList.contains(pixel))
                    classesList.add(pixel);
            }
        }    
        int[] classes = new int[classesList.size()];

        for(int i=0; i<classesList.size(); i++){
            classes[i] = classesList.get(i);
        }
        
        return classes;
    }
    
    /**
     * Shifts existing backups up by one (.9 to .10, ..., .1 to .2), then copies the file to .1.
     * Counting down means no rename lands on a name not yet moved. Rename errors are ignored; a
     * failed copy throws, so the source is not overwritten without a backup.
     */
    protected static void saveCopyOfSourceFile(String filePath){
        Message.print(ImageSegmentationEditor.MODULE, "Saving backup files...");        
        // Rename old copies (from 1 to 9)
        int n = 9;        
        while(n>0){
            String oldFName = filePath.concat("." + n);
            if(new File(oldFName).exists()){
                String nextFName = filePath.concat("." + (n+1));
                try {
                    FileSystem.renameFile(oldFName, nextFName);
                } catch(Exception err){

                }              
            }
            n--;
        }
        // Create copy
        String destFilePath = filePath.concat(".1");
        try {
            FileSystem.copyFile(filePath, destFilePath);
        } catch(Exception err){
            throw new IllegalStateException("Could not save backup file " + destFilePath, err);
        }         
    }
    
}
