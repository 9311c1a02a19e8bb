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

import javax.swing.ImageIcon;

/**
 * LocalResource
 */
public final class LocalResource {
    /**
     * Counts are zero and type, data type, description and classification are null until
     * setResourceInfo runs. Until then sameFile always gives false.
     */
    private String uploadType;
    private String resourceName;
    private File file;
    private boolean uploaded;
    private String defaultContentType;
    private ImageIcon groupIcon;
    
    private ArrayList<String> catalogFiles;
    
    private Long numberOfFiles;
    private Long numberOfBytes;
    private String resourceType;
    private String dataType;
    private String description;
    private String classification;

    /**
     * Constructor of Orbit LocalResource Object
     * @param uploadType Upload type
     * @param resourceName Resource name
     * @param path Path
     * @param defaultContentType Default content type
     * @param uploaded True or False
     * @param groupIcon Add an icon for a group header
     */
    public LocalResource(String uploadType, String resourceName, String path, 
            String defaultContentType, boolean uploaded, ImageIcon groupIcon) {
        
        this.uploadType = uploadType;
        // The name is taken as given, not derived from the path.
        this.resourceName = resourceName;
        this.file = new File(path);
        this.defaultContentType = defaultContentType;        
        this.uploaded = uploaded;
        this.groupIcon = groupIcon;
        
        catalogFiles = new ArrayList<String>();        
        numberOfFiles = 0L;
        numberOfBytes = 0L;
    }
    
    /**
     * Return the upload type
     * @return the upload type
     */
    public final String getUploadType() {
        return uploadType;
    }
    
    /**
     * Return true if it is an Asset
     * @return true if it is an Asset
     */
    public final boolean isAssetResource() {
        // Exact, case-sensitive match; uploadType must not be null here.
        return uploadType.equals("Asset");
    }
    
    /**
     * Return the resource name
     * @return the resource name
     */
    public final String getResourceName() {
        return resourceName;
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
     * Return the default content type
     * @return the default content type
     */
    public final String getDefaultContentType() {
        return defaultContentType;
    }

    /**
     * Return if the resource is already uploaded or not
     * @return true if already uploaded, false otherwise
     */
    public final boolean alreadyUploaded() {
        return uploaded;
    }

    /**
     * Return the group icon
     * @return the group icon
     */
    public final ImageIcon getGroupIcon() {
        return groupIcon;
    }
    
    /**
     * Set resource info : results of the catalog files
     */    
    public final void setResourceInfo(String action) {
        // A compare action empties the list, so no catalog files are read and both counts become
        // 0.
        if (ContextShareUploadControl.isCompareAction(action)) {
            catalogFiles.clear();
        } else {
            catalogFiles = ContextShareUploadControl.getCatalogResourceFiles(file);
        }
        Message.print("LocalResource", "Number of catalog files : " + catalogFiles.size());
        
        if (Settings.isDebug()) {
            for (int i=0;i<catalogFiles.size();i++) {
                Message.print("LocalResource",(i+1)+") " + catalogFiles.get(i));
            }
        }
        
        // Converted through a string by Numbers.getLong with 0 as the fallback.
        this.numberOfFiles = Numbers.getLong(catalogFiles.size() + "", 0L);
        
        this.numberOfBytes = Numbers.getLong(FileFilter.getFileSize(catalogFiles) + "", 0L);
        
        // Order matters: the type comes from the extension with every dot removed, dataType is
        // derived from the type, and classification from dataType.
        this.resourceType = Files.split3(file.getPath())[2].replace(".", "");

        this.dataType = GeoDataFormats.getDataTypeWithCatalogResource(resourceType);

        // Description is looked up from the resource type here, not from the data type.
        this.description = GeoDataFormats.getDescription(resourceType);
        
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
     * Return the description found with resource type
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
        // dataType stays null until setResourceInfo has run, so an unverified resource never
        // matches.
        if (this.dataType == null) {
            return false;
        }
        
        if (ctx.getDataType() == null || ctx.getRootFile() == null) {
            return false;
        }
                
        Message.print("LocalResource", "Check the data-type : " + 
                dataType + " <--> " + ctx.getDataType());
        
        if (!this.dataType.equals(ctx.getDataType())) {
            return false;
        }
        
        // Only the file name is compared; the directory is ignored. The check is case-sensitive.
        String rootA = file.getName();
        String rootB = ctx.getRootFile();

        Message.print("LocalResource", "Check the root-file : " + rootA + " <--> " + rootB);

        return rootA.equals(rootB);
    }    
}
