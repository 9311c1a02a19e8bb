package com.torvibex.app.ext.panorama.util.mesh;

import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/** This class contains helpers for the mesh files and directory used in the mapping application. */
public final class MeshMappingUtils {
    
    /** Private constructor to hide public */
    private MeshMappingUtils() {
        // Nothing to do.
    }
    
    /**
     * Get the mesh directory of the specified project directory.
     * 
     * @param projectDirectory Path of the project directory 
     * @return Mesh directory file
     */
    public static File getMeshDirectory(File projectDirectory) {
        // Only builds the path projectDirectory/mesh and does not check that it exists.
        return new File(projectDirectory, "mesh");
    }
    
    /**
     * Check if the mesh directory file can be find in the specified project directory.
     * 
     * @param projectDirectory Path of the project directory 
     * @return True if exists else return false.
     */
    public static boolean hasMeshDirectory(File projectDirectory) {
        File meshDirectory = MeshMappingUtils.getMeshDirectory(projectDirectory);

        // A plain file named "mesh" does not count as a mesh directory.
        if (meshDirectory.exists() && meshDirectory.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Get the mesh file of the specified mesh directory.
     * 
     * @param meshDirectory Path of the mesh directory 
     * @return Mesh file
     */
    public static File getMeshFile(File meshDirectory) {
        // mesh.w3sm takes precedence. When it is absent, the mesh.3dtiles path is returned whether
        // or not that file exists, so callers must test exists() themselves.
        File meshFile = new File(meshDirectory, "mesh.w3sm");
        
        if (meshFile.exists()) {
            return meshFile;
        } else {
            // else use mesh.3dtiles
            return new File(meshDirectory, "mesh.3dtiles");
        }
    }
    
    /**
     * Get the mesh file of the specified project directory.
     * 
     * @param projectDirectory Path of the project directory 
     * @return Mesh file
     */
    public static File getMeshFileWithProjectDirectory(File projectDirectory) {
        // Get mesh directory
        File meshDirectory = MeshMappingUtils.getMeshDirectory(projectDirectory);
        
        return getMeshFile(meshDirectory);
    }
    
    /**
     * Get the mesh json file of the specified mesh directory.
     * 
     * @param projectDirectory Path of the mesh directory 
     * @return Mesh json file
     */
    public static File getMeshJsonFile(File projectDirectory) {
        // Get mesh file
        File meshFile = MeshMappingUtils.getMeshFile(projectDirectory);
        
        // The parameter is a mesh directory, not a project directory. The json path is built from
        // the file chosen by getMeshFile, so it follows whichever of mesh.w3sm or mesh.3dtiles was
        // picked.
        return new File(Files.replaceExtension(meshFile.getAbsolutePath(), "json"));
    }
    
    /**
     * Get any W3SM file of the specified mesh directory other than 'mesh.w3sm'.
     * 
     * @param meshDirectory Path of the mesh directory 
     * @return W3SM file or null if none is found
     */
    public static File getW3smFile(File meshDirectory) {
        File[] files = meshDirectory.listFiles();
        
        if (files == null) {
            return null;
        }
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (!file.isDirectory()) {
                // mesh.w3sm is skipped because it is the copy target in
                // createMeshFilesWithW3smFile. The name test is case-sensitive while the extension
                // test is not. listFiles has no defined order, so with several candidates the one
                // returned is arbitrary.
                if (!file.getName().equals("mesh.w3sm") 
                    && file.getAbsolutePath().toLowerCase().endsWith(".w3sm")) {
                    
                    // Return first other found W3SM file
                    return file;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Check if the specified project directory contains a mesh file 
     * together with its .ord and .ini files.
     * 
     * @param projectDirectory Path of the project directory 
     * @return Mesh file if no error or null if a file is missing
     */
    public static File canOpenMeshDataSet(File projectDirectory) {
        // Check ordinate file is next mesh file
        try {
            // Get file
            File meshFile = MeshMappingUtils.getMeshFileWithProjectDirectory(projectDirectory);
            
            // Checks run in order: the mesh file, then .ord, then .ini. Both sibling names derive
            // from the chosen mesh file, so the mesh.3dtiles fallback needs mesh.ord and mesh.ini.
            if (!meshFile.exists()) {
                return null;
            }
            
            String absolutePath = meshFile.getAbsolutePath();
            
            // Check ordinate file
            File ordFile = new File(Files.replaceExtension(absolutePath, "ord"));
            if (!ordFile.exists()) {
                return null;
            }
            
            // Check ini file
            File iniFile = new File(Files.replaceExtension(absolutePath, "ini"));
            
            if (iniFile.exists()) {
                return meshFile;
            }
            
            return null;
        } catch (Exception e) {
            // Errors are logged and reported as null, the same result as a missing file.
            Message.printError("MeshMappingUtils", e, "Error while check mesh dataset can be open.");
            return null;
        }
    }
    
    /**
     * Return a list of missing files expected next the specified file.
     * 
     * @param absolutePath Path of the mesh file 
     * @param useW3sm True for retrieve W3SM file else 3DTILES file will be used
     * @return List of required files not exists
     */
    public static ArrayList<File> getMissingFiles(String absolutePath, boolean useW3sm) {
        // The result is never null. After an exception it keeps the files already found missing.
        // Entries are added in the order ord, ini, then the mesh file.
        ArrayList<File> missingFiles = new ArrayList<>();
        
        try {
            // Check .ord file
            File fileOrpphanThemeFile = new File(Files.replaceExtension(absolutePath, "ord"));
            
            if (!fileOrpphanThemeFile.exists()) {
                missingFiles.add(fileOrpphanThemeFile);
            }
            
            // Check ini file
            fileOrpphanThemeFile = new File(Files.replaceExtension(absolutePath, "ini"));
            if (!fileOrpphanThemeFile.exists()) {
                missingFiles.add(fileOrpphanThemeFile);
            }
            
            // The extension of absolutePath is replaced, so the mesh file itself is checked under
            // the chosen extension too.
            if (useW3sm) {
                // Get .w3sm file
                fileOrpphanThemeFile = new File(Files.replaceExtension(absolutePath, "w3sm"));
                if (!fileOrpphanThemeFile.exists()) {
                    missingFiles.add(fileOrpphanThemeFile);
                }
            } else {
                // Get .3dtiles file
                fileOrpphanThemeFile = new File(Files.replaceExtension(absolutePath, "3dtiles"));
                if (!fileOrpphanThemeFile.exists()) {
                    missingFiles.add(fileOrpphanThemeFile);
                }
            }
        } catch (Exception e) {
            Message.printError("MeshMappingUtils", e, "Error while get missing files.");
        }
        
        return missingFiles;
    }
    
    /**
     * Check that the specified mesh directory file contains also a json file.
     * If the expected mesh json file is missing, the first json file of the 
     * directory is copied to it.
     * 
     * @param fileMeshDirectory Path of the mesh directory 
     * @throws java.lang.Exception
     * @return True if the mesh json file exists or could be created else false
     */
    public static boolean checkJsonFileWithMeshDir(File fileMeshDirectory) throws Exception {
        // Get json file
        File meshJsonFile = MeshMappingUtils.getMeshJsonFile(fileMeshDirectory);

        // An existing json is left as is. A copy is made only when it is missing.
        if (!meshJsonFile.exists()) {
            // Retrieves first json file available in mesh directory

            File fileJson = null;

            File[] files = fileMeshDirectory.listFiles();

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (!file.isDirectory()) {
                    // Check file extension
                    if (file.getAbsolutePath().toLowerCase().endsWith(".json")) {
                        
                        // Only the first json found is used, and listFiles gives no defined order.
                        fileJson = file;
                        break;
                    }
                }
            }
            
            if (fileJson == null) {
                Message.printWarning("MeshMappingUtils", 
                        "No json file available in mesh directory '" + fileMeshDirectory.getAbsolutePath() + "'!");
                // false means no json exists at all. A failed copy throws instead.
                return false;
            }

            // Copy json file to mesh directory

            Files.copyFile(fileJson.getAbsoluteFile(), meshJsonFile.getAbsoluteFile(), null);
        }
        
        return true;
    }
    
    /**
     * Check that the specified mesh file contains also a json file.
     * In addition it returns the json file available next the mesh file.
     * 
     * @param fileMesh Path of the mesh file 
     * @return Json file available next the mesh file
     */
    public static File checkJsonFileWithMeshFile(File fileMesh) {
        // Get json file
        File meshJsonFile = new File(Files.replaceExtension(fileMesh.getAbsolutePath(), "json"));

        if (!meshJsonFile.exists()) {
            Message.printWarning("MeshMappingUtils", 
                "No json file available next mesh file '" + fileMesh.getAbsolutePath() + "'!");
            
            return null;
        }
        
        return meshJsonFile;
    }
    
    /** Create mesh file(s), json file exist and textures are present in GL folder 
     * for specify project directory 
     * @param projectDirectory
     * @return 
     * @throws java.lang.Exception */
    public static boolean createMeshFilesWithProjectDir(File projectDirectory) throws Exception {
        // Get mesh directory
        File fileMeshDirectory = MeshMappingUtils.getMeshDirectory(projectDirectory);
        
        // Check for W3SM file
        File fileW3SMFile = MeshMappingUtils.getW3smFile(fileMeshDirectory);

        // A W3SM file with no json beside it ends at the final return false, and mesh.3dtiles is
        // not tried in that case.
        if (fileW3SMFile != null) {
            // Check json file with next w3sm file
            File jsonFileWithMeshFile = checkJsonFileWithMeshFile(fileW3SMFile);

            if (jsonFileWithMeshFile != null) {
                return createMeshFilesWithW3smFile(fileMeshDirectory, fileW3SMFile, jsonFileWithMeshFile);
            }
        } else {
            // When no other W3SM file exists, mesh.3dtiles is checked even if mesh.w3sm is
            // present, unlike createMeshFilesWithMeshDir, which prefers mesh.w3sm.
            File fileMesh = new File(fileMeshDirectory, "mesh.3dtiles");

            // Check json file and textures directly in the mesh folder
            return GLUtils.checkFilesNextGLFile(fileMesh.getAbsolutePath(), null, "Mesh");
        }
        
        return false;
    }
    
    /** Create mesh file(s), json file exist and textures are present in GL folder 
     * for specify mesh directory
     * @param fileMeshDirectory
     * @return 
     */
    public static boolean createMeshFilesWithMeshDir(File fileMeshDirectory) {

        // Prefers mesh.w3sm, otherwise mesh.3dtiles, with no CRS.
        File fileMesh = MeshMappingUtils.getMeshFile(fileMeshDirectory);

        // Check json file and textures directly in the mesh folder
        return GLUtils.checkFilesNextGLFile(fileMesh.getAbsolutePath(), null, "Mesh");
    }
    
    /** Create mesh file(s), json file exist and textures are present in GL folder 
     * for specify W3SM file.
     * @param fileMeshDirectory
     * @param w3smFile
     * @param jsonFile
     * @return 
     * @throws java.lang.Exception 
     */
    public static boolean createMeshFilesWithW3smFile(File fileMeshDirectory, 
            File w3smFile, File jsonFile) throws Exception {
        
        // Copy w3sm file in the mesh folder
        // and create json file
        
        File meshW3SMFile = new File(fileMeshDirectory, "mesh.w3sm");
        
        // Get CRS from w3sm file
        String projection = DataSetCRS.getResourceCRS(w3smFile.getAbsolutePath());
        
        // Copy w3sm file in the mesh folder
        Files.copyFile(w3smFile.getAbsoluteFile(), meshW3SMFile.getAbsoluteFile(), null);
        
        // Copy json file to be next the w3sm file
        File meshW3SMJsonFile = new File(Files.replaceExtension(meshW3SMFile.getAbsolutePath(), "json"));

        // The CRS is read from the source W3SM before copying. The json is renamed so it sits next
        // to mesh.w3sm under the same base name.
        Files.copyFile(jsonFile.getAbsoluteFile(), meshW3SMJsonFile.getAbsoluteFile(), null);
        
        // Check that ini file is available
        File iniFile = new File(Files.replaceExtension(jsonFile.getAbsolutePath(), "ini"));
        
        // The ini file is looked up next to the source json, not next to the source W3SM. It is
        // optional, and no copy happens when it is absent.
        if (iniFile.exists()) {
            // Copy ini file to the mesh folder
            File meshW3SMIniFile = new File(Files.replaceExtension(meshW3SMFile.getAbsolutePath(), "ini"));
            Files.copyFile(iniFile.getAbsoluteFile(), meshW3SMIniFile.getAbsoluteFile(), null);
        }
        
        // Check json file and textures directly in the mesh folder
        return GLUtils.checkFilesNextGLFile(meshW3SMFile.getAbsolutePath(), projection, "Mesh");
    }
    
    /** Delete the mesh folder of the specified project directory.
     * @param projectDirectory */
    public static void deleteMeshDirectory(File projectDirectory) {

        try {
            // Get mesh directory
            File fileMeshDirectory = MeshMappingUtils.getMeshDirectory(projectDirectory);
            
            if (fileMeshDirectory.exists()) {
                // Failures are only logged, so the caller gets no signal that the folder remains.
                Files.deleteFile(fileMeshDirectory, true);
            }
        } catch (Exception e) {
            Message.printError("MeshMappingUtils", e, "Error while delete mesh directory.");
        }
    }
    
    /** Copy mesh directory to the specified project directory.
     * @param projectDirFrom 
     * @param projectDirTo */
    public static void copyMeshDirectory(File projectDirFrom, File projectDirTo) {
            
        try {
            // Get mesh directory
            File fileMeshDirectory = MeshMappingUtils.getMeshDirectory(projectDirFrom);

            if (fileMeshDirectory.exists()) {
                // Does nothing when the source has no mesh folder. The target path is derived the
                // same way from projectDirTo.
                Files.copyDirectory(fileMeshDirectory, MeshMappingUtils.getMeshDirectory(projectDirTo), true, null);
            }
        } catch (Exception e) {
            Message.printError("MeshMappingUtils", e, "Error while copy mesh directory to new location.");
        }
    }
}
