package com.torvibex.detection.multiset.publics;

import com.torvibex.detection.multiset.MultisetServiceAdvanced;

import java.io.File;

/**
 * Read-side facade. Every lookup here goes through the ...WithoutCreateDirs methods of
 * MultisetServiceAdvanced. MultisetWriteAdvanced calls the plain variants with the same names
 * instead, so the two classes are not interchangeable.
 */
public final class MultisetReadAdvanced {



    /**
     * Check if is a multiset sub-directory.
     * @param directory
     * @return
     */
    public static boolean isProjectSubDir(File directory){
        return MultisetServiceAdvanced.isProjectSubDir(directory);
    }

    /**
     * Get the main file to candidate/detected/simulation ...
     * @param extFile
     * @param directory
     * @param isCandidateFile
     * @return
     */
    public static File getProjectMainFile(String extFile, File directory,boolean isCandidateFile){
        // isCandidateFile chooses between the candidates file and the detected file for the same
        // extension and directory. There is no third choice here.
        if(isCandidateFile){
            return MultisetServiceAdvanced.getCandidatesFileWithoutCreateDirs(extFile,directory);
        }else{
            return MultisetServiceAdvanced.getDetectedFileWithoutCreateDirs(extFile,directory);
        }
    }

    /**
     * Get a raster file.
     * @param detectedDirectory
     * @param rasterUniqueKey
     * @return
     */
    public static File getProjectRasterFile(File detectedDirectory,boolean isServer,String rasterUniqueKey){
        // Two overloads exist. This one finds the raster by a unique key string, and the next one
        // by band index plus extension.
        return MultisetServiceAdvanced.getProjectRasterFileWithoutCreateDirs(detectedDirectory,isServer,rasterUniqueKey);
    }

    /**
     * Get a raster file.
     * @param detectedDirectory
     * @param ext
     * @return
     */
    public static File getProjectRasterFile(File detectedDirectory,boolean isServer,int bandIndex,String ext){
        return MultisetServiceAdvanced.getProjectRasterFileWithoutCreateDirs(detectedDirectory,isServer,bandIndex,ext);
    }


    /**
     * Get a vector file.
     * @param detectedDirectory
     * @param vectorUniqueKey
     * @return
     */
    public static File getProjectVectorFile(File detectedDirectory,boolean isServer,String vectorUniqueKey){
        // The vector overloads split the same way: a key string here, band index plus extension
        // below.
        return MultisetServiceAdvanced.getProjectVectorFileWithoutCreateDirs(detectedDirectory,isServer,vectorUniqueKey);
    }

    /**
     * Get a vector file.
     * @param detectedDirectory
     * @param ext
     * @return
     */
    public static File getProjectVectorFile(File detectedDirectory,boolean isServer,int bandIndex,String ext){
        return MultisetServiceAdvanced.getProjectVectorFileWithoutCreateDirs(detectedDirectory,isServer,bandIndex,ext);
    }

    /**
     * Get the main point cloud file.
     * @param detectedDirectory
     * @param isServer
     */
    public static File getProjectMainPointCloudFile(File detectedDirectory,boolean isServer){
        return MultisetServiceAdvanced.getProjectMainPointCloudFileWithoutCreateDirs(detectedDirectory,isServer);
    }

    /**
     * Get the main attributes file.
     * @param detectedDirectory
     * @param isServer
     */
    public static File getProjectMainAttributeFile(File detectedDirectory,boolean isServer){
        return MultisetServiceAdvanced.getProjectMainAttributeFileWithoutCreateDirs(detectedDirectory,isServer);
    }

    /**
     * Get the main selection file.
     * @param detectedDirectory
     * @param isServer
     */
    public static File getProjectMainSelectionFile(File detectedDirectory,boolean isServer){
        return MultisetServiceAdvanced.getProjectMainSelectionFileWithoutCreateDirs(detectedDirectory,isServer);
    }

    /**
     * Get a part of the attributes file.
     * @param detectedDirectory
     * @param isServer
     */
    public static File getProjectAttributeFile(File detectedDirectory,boolean isServer,int detectionType){
        // detectionType selects the per-type part. The main attribute file is fetched separately
        // through getProjectMainAttributeFile.
        return MultisetServiceAdvanced.getProjectAttributeFileWithoutCreateDirs(detectedDirectory,isServer,detectionType);
    }

    /**
     * Get a part of the selection file.
     * @param detectedDirectory
     * @param isServer
     */
    public static File getProjectSelectionFile(File detectedDirectory,boolean isServer,int detectionType){
        return MultisetServiceAdvanced.getProjectSelectionFileWithoutCreateDirs(detectedDirectory,isServer,detectionType);
    }

    /**
     * Get the main statistics file.
     * @param directory
     * @param isCandidate
     * @return
     */
    public static File getProjectMainStatisticsFile(File directory,boolean isCandidate){
        // This takes isCandidate where most helpers take isServer. Both are the second argument
        // and both are boolean, so passing the wrong flag still compiles.
        return MultisetServiceAdvanced.getProjectMainStatisticsFileWithoutCreateDirs(directory,isCandidate);
    }

    /**
     * Get a point cloud file.
     * @param detectedDirectory
     * @param pointCloudKey
     * @return
     */
    public static File getProjectPointCloudFile(File detectedDirectory,boolean isServer,String pointCloudKey){
        return MultisetServiceAdvanced.getProjectPointCloudFileWithoutCreateDirs(detectedDirectory,isServer,pointCloudKey);
    }

}
