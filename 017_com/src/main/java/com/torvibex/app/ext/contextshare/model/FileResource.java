package com.torvibex.app.ext.contextshare.model;

import com.torvibex.app.ext.contextshare.control.ContextShareUploadControl;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * FileResource
 */
public final class FileResource {
    /**
     * Counts and sizes are zero and description and classification are null until setResourceInfo
     * is called.
     */
    private String path;
    private String resourceName;
    private File file;
    private String resourceType;
    private String dataType;
    private ArrayList<String> otherFiles;
    
    private boolean includeSubfolders;
    private boolean includeHidden;
    
    private Long numberOfFiles;
    private Long numberOfBytes;
    private String description;
    private String classification;
    
    /**
     * Constructor of Orbit FileResource Object
     * @param includeHidden include hidden files when searching other files for a resource
     * @param includeSubfolders include subfolders when searching other files for a resource
     * @param dataType data type
     * @param path path of the resource
     */
    public FileResource(boolean includeHidden, boolean includeSubfolders, String dataType, String path) {
        this.includeHidden = includeHidden;
        this.includeSubfolders = includeSubfolders;
        this.dataType = dataType;
        this.path = path;
        
        file = new File(this.path);
 
        // Part 1 is kept as the resource name, and part 2 with every dot removed is kept as the
        // type; for example ".las" becomes "las".
        String[] split = Files.split3(file.getPath());
        
        resourceName = split[1];
        resourceType = split[2].replace(".", "");
                
        otherFiles = new ArrayList<String>();          
        numberOfFiles = 0L;
        numberOfBytes = 0L;
    }

    /**
     * Return the resource name
     * @return the resource name
     */
    public final String getResourceName() {
        // For formats with no subfolders the parent folder name is used instead of the file's own
        // part.
        if (GeoDataFormats.isFormatWithNoSubfolders(dataType)) {
            return file.getParentFile().getName();
        } else {
            return resourceName;
        }
    }
    
    /**
     * Return the path to upload
     * @return the path to upload
     */
    public final String getUploadPath() {
        return file.getPath();
    }
    
    /**
     * Return the root
     * @return the root
     */
    public final String getRoot() {
        // Uses the absolute path, while the name in the constructor comes from the path as given.
        return Files.split3(file.getAbsolutePath())[1];
    }
    
    /**
     * Return the file to upload
     * @return the file to upload
     */
    public final File getUploadFile() {
        return file;
    }
    
    /**
     * Set resource info : results of the other files
     */    
    public final void setResourceInfo(String action) {
        // A compare action empties the list, so no files are searched and both counts become 0.
        if (ContextShareUploadControl.isCompareAction(action)) {
            otherFiles.clear();
        } else {
            otherFiles = ContextShareUploadControl.getOtherResourceFiles(file, includeHidden, includeSubfolders);
        }
        Message.print("FileResource", "Number of other files : " + otherFiles.size());
        
        if (Settings.isDebug()) {
            for (int i=0;i<otherFiles.size();i++) {
                Message.print("FileResource",(i+1)+") " + otherFiles.get(i));
            }
        }
        
        // Converted through a string by Numbers.getLong with 0 as the fallback.
        this.numberOfFiles = Numbers.getLong(otherFiles.size() + "", 0L);
        
        this.numberOfBytes = Numbers.getLong(FileFilter.getFileSize(otherFiles) + "", 0L);

        // Description and classification are recomputed from dataType on every call.
        this.description = GeoDataFormats.getDescriptionWithDataType(dataType);
        
        this.classification = GeoDataFormats.getClassificationWithDataType(dataType);
    }                
        
    /**
     * Return the number of files for the resource
     * @return the number of files for resource
     */
    public final Long getNumberOfFiles() {
        return numberOfFiles;
    }
    
    /**
     * Return the number of bytes of the resource
     * @return the number of bytes of the resource
     */
    public final Long getNumberOfBytes() {
        return numberOfBytes;
    }

    /**
     * Return the resource type
     * @return the resource type
     */
    public final String getResourceType() {
        return this.resourceType;
    }
    /**
     * Return the data type
     * @return the data type
     */
    public final String getDataType() {
        return this.dataType;
    }
    
    /**
     * Return the description found with data type
     * @return the description 
     */
    public final String getDescription() {
        return description;
    }
    
    /**
     * Return the classification found with data type
     * @return the classification 
     */
    public final String getClassification() {
        return classification;
    }
    
    /**
     * Indicate if the resource is a same file
     * @param ctx context
     * @return true if it is the same file
     */
    public final boolean sameFile(RealityDataResource ctx) {
        // Gives false when either data type is null or ctx has no root file. Otherwise it needs
        // equal data types and a file name equal to the root file; both tests are case-sensitive.
        if (this.dataType == null) {
            return false;
        }
        
        if (ctx.getDataType() == null || ctx.getRootFile() == null) {
            return false;
        }
                
        Message.print("FileResource", "Check the data-type : " + 
                dataType + " <--> " + ctx.getDataType());
        
        if (!this.dataType.equals(ctx.getDataType())) {
            return false;
        }
        
        // Only the file name is compared; the directory is ignored.
        String rootA = file.getName();
        String rootB = ctx.getRootFile();

        Message.print("FileResource", "Check the root-file : " + rootA + " <--> " + rootB);

        return rootA.equals(rootB);
    }
}
