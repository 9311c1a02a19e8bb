/*
 * Finds a project's image data set and image directories, and lists or counts the image files in
 * their "original" and "processed" sub-folders. getImageFilesInOriginalDirectory feeds the
 * first-file, find-by-name and name-list lookups. The counting and lookup paths resolve link
 * directories through MappingUtil.checkLinkDirectory, while getImageSubDirectories does not.
 * Errors are logged and turn into empty arrays, empty lists or null rather than exceptions.
 */
package com.torvibex.app.ext.panorama.util;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

public final class ImageDirManager {
    
    /**
     * The Panorama data set takes priority over Planar. A null project, or one with neither data
     * set, gives null.
     */
    public static I_DataSet getPhotoDataSet(Project project) throws Exception {
        if (project==null) {
            return null;
        }
        
        //Check if it is Panorama
        I_DataSet dataSet = project.getPhotoDataSet("Panorama");
        if (dataSet!=null) {
            return dataSet;
        }
        
        //Check if it is Planar
        dataSet = project.getPhotoDataSet("Planar");
        if (dataSet!=null) {
            return dataSet;
        }    
        
        //No image folder found
        return null;
    }
    
    /**
     * Returns two entries: index 0 is the count of original images matching the given extension,
     * and index 1 is the count of processed images using the project's processed extension. Counts
     * are summed over all image directories, or only over the one whose name equals dataSetName
     * when that is non-null.
     */
    public static Long[] getImageCounts(File projectDirectory, String extension, String dataSetName) {
        long countOriginal = 0;
        long countProcessed = 0;
        final File[] list = projectDirectory.listFiles();
        for (int i=0; i<list.length; i++) {
            final File done = list[i];
            if (MappingUtil.isImageDirectory(done)) {
                if (dataSetName==null || dataSetName.equals(done.getName())) {
                    File f = new File(done, "original");
                    // The link is resolved before the existence test, so a linked "original"
                    // folder is counted at its target.
                    f = MappingUtil.checkLinkDirectory(f, false);
                    if (f.exists()) {
                        final String[] children = Files.listFiles(f, "*"+extension, true);
                        countOriginal += (children.length);
                    }
                    f = new File(done, "processed");
                    f = MappingUtil.checkLinkDirectory(f, false);
                    if (f.exists()) {
                        final String[] children = Files.listFiles(f, "*"+Project.getProcessedPhotoFileExtension(), true);
                        countProcessed += (children.length);
                    }
                }
            }
        }
        Long[] result = new Long[2];
        result[0] = countOriginal;
        result[1] = countProcessed;
        return result;
    }
    
    /**
     * Each image directory can contribute its "original" folder and then its "processed" folder,
     * but only those that exist, and without link resolution. If an error occurs, the folders
     * found so far are returned.
     */
    private static ArrayList<File> getImageSubDirectories(File projectDir) {
        final ArrayList<File> result = new ArrayList<>();
        try {
            final File[] list = projectDir.listFiles();
            for (int i=0; i<list.length; i++) {
                final File subDir = list[i];
                if (MappingUtil.isImageDirectory(subDir)) {
                    File f = new File(subDir, "original");
                    if (f.exists()) {
                        result.add(f);
                    }
                    f = new File(subDir, "processed");
                    if (f.exists()) {
                        result.add(f);
                    }
                }
            }
        }
        catch (Exception ex) {
            Message.printError(ImageDirManager.class.getSimpleName(), ex, 
                    "Error while get sub-directories of the images");
        }
        return result;
    }

    /**
     * Get the image sub-directories.
     * 
     * @param project The project.
     * @return Image sub-directories.
     */
    public static File[] getImageSubDirectoriesFast(Project project) {
        // A null project or an error leads to an empty array, never null.
        ArrayList<File> result = new ArrayList<>();
        try {
            if (project != null) {
                final File projectDir = project.getProjectDirectory();
                result = ImageDirManager.getImageSubDirectories(projectDir);
            }
        }
        catch (Exception ex) {
            Message.printError(ImageDirManager.class.getSimpleName(), ex, 
                    "Error while get sub-directories of the images");
        }
        return result.toArray(new File[0]);
    }
    
    /**
     * Returns null when the project is null, the directory is not an image directory, the resolved
     * "original" folder does not exist, or an error occurs. Otherwise, files are matched by the
     * project's photo file extension.
     */
    private static String[] getImageFilesInOriginalDirectory(Project project, File imageDirectory) {
        try {
            if (project!=null && MappingUtil.isImageDirectory(imageDirectory)) {
                File f1 = new File(imageDirectory, "original");
                final File f2 = MappingUtil.checkLinkDirectory(f1, false);
                if (f2.exists()) {
                    f1 = f2;
                    return Files.listFiles(f1, "*"+project.getPhotoFileExtension(), true);
                }
            }
        }
        catch (Exception ex) {
            Message.printError(ImageDirManager.class.getSimpleName(), ex, 
                    "Error while get image files in original directory");
        }
        return null;
    }
    
    /**
     * Gives the first entry in the order Files.listFiles returns, or null when there is none.
     */
    public static File getFirstImageFileInOriginalDirectory(Project project, File imageDirectory) {
        final String[] files = getImageFilesInOriginalDirectory(project, imageDirectory);
        if (files!=null) {
            if (files.length>0) {
                return new File(files[0]);
            }
        }
        return null;
    }

    /**
     * The file name must match exactly, and the first matching entry is returned.
     */
    public static File findImageFileInOriginalDirectory(Project project, File imageDirectory, String imageName) {
        if (imageName==null) {
            return null;
        }
    	final String[] files = getImageFilesInOriginalDirectory(project, imageDirectory);
        if (files!=null) {
            for (int i=0; i<files.length; i++) {
                final File f = new File(files[i]);
                if (f.getName().equals(imageName)) {
                    return f;
                }
            }
        }
        return null;
    }
    
    /**
     * Each file name appears once even if several listed paths share it, and first-seen order is
     * kept.
     */
    public static ArrayList<String> getImageNamesInOriginalDirectory(Project project, File imageDirectory) {
        final ArrayList<String> result = new ArrayList<>();
        final String[] files = getImageFilesInOriginalDirectory(project, imageDirectory);
        if (files!=null) {
            for (int i=0; i<files.length; i++) {
                final File f = new File(files[i]);
                final String name = f.getName();
                if (!result.contains(name)) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * A null directory or an error gives an empty array. The entries are the directory paths that
     * Files.listDirectories returns, turned into File objects.
     */
    public static File[] getSubFoldersInImageSubdirectory(File subDir) {
        final ArrayList<File> result = new ArrayList<File>();
        try {
            if (subDir!=null) {
                final String[] children = Files.listDirectories(subDir, true);
                for (int i=0; i<children.length; i++) {
                    result.add(new File(children[i]));
                }
            }
        }
        catch (Exception ex) {
            Message.printError(ImageDirManager.class.getSimpleName(), ex, "Error while get sub-folders of the images");
        }
        return result.toArray(new File[0]);
    }
}
