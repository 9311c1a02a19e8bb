package com.torvibex.app.ext.contextshare.model;

import com.torvibex.app.ext.contextshare.control.ContextShareUploadControl;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.formats.GeoDataFormats;

import java.util.Date;

/**
 * RealityData
 */
public class RealityDataResource {
    private String id;
    private String rootFile;
    private String name;
    private String description;
    private String dataType;
    private String dataTypeLabel;
    private String contentType;
    private long numberOfBytes;
    private String size;
    private String root;
    private String resourceType;
    private String owner;
    private Date createdDate;
    private String createdDateText;
    private Date modifiedDate;
    private String modifiedDateText;

    /**
     * Constructor from a resource
     * @param resource resource
     */
    public RealityDataResource(Resource resource) {
        this.id = resource.id2;
        this.rootFile = resource.file;
        
        // A blank root file becomes null, so hasRootFile and sameFile treat it as missing.
        if (rootFile != null && rootFile.trim().length() == 0) {
            rootFile = null;
        }
        
        this.name = resource.name;
        this.description = resource.description;
        
        // A missing type becomes "" so the label lookup and search get a string.
        this.dataType = resource.type;
        if (this.dataType == null) {
            this.dataType = "";
        }
        
        this.dataTypeLabel = GeoDataFormats.getLabel(dataType);

        // A missing ContentType or Owner becomes "" so search can lowercase it.
        this.contentType = resource.resource_metadata.getProperty("ContentType", null);
        if (contentType == null) {
            contentType = "";
        }
        
        // numberOfBytes keeps the raw num_bytes, while the size text uses num_bytes times the
        // multiplier; with a multiplier of m, 5 gives 5·m. A null num_bytes leaves both at 0.
        this.numberOfBytes = 0;
        long bytes = 0;
        
        if (resource.num_bytes != null) {
            numberOfBytes = resource.num_bytes;
            bytes = numberOfBytes * CloudUploadManager.getSizeMultiplier();
        }
        
        this.size = CloudUploadManager.getFileSizeRepresentation(bytes);

        // "-" stays when there is no root file or the split does not give three parts.
        this.root = "-";
        this.resourceType = "-";
        
        if (rootFile != null) {
            String[] split = Files.split3(rootFile);
            
            if (split != null && split.length == 3) {
                this.root = split[1];
                this.resourceType = split[2].replace(".", "");
            }
        }
        
        this.owner = resource.resource_metadata.getProperty("Owner", null);
        if (owner == null) {
            owner = "";
        }
        
        // Dates are parsed once; the text forms are kept for display and search.
        this.createdDate = ContextShareUploadControl.getDate(resource.created_at);
        this.createdDateText = ContextShareUploadControl.getOrbitDate(createdDate);
        
        this.modifiedDate = ContextShareUploadControl.getDate(resource.modified_at);
        this.modifiedDateText = ContextShareUploadControl.getOrbitDate(modifiedDate);
    }
    
    /**
     * Return the ID
     * @return the ID
     */
    public String getId() {
        return id;
    }
    
    /**
     * Return the root file
     * @return the root file
     */
    public String getRootFile() {
        return rootFile;
    }
    
    /**
     * Indicate if a root file is found
     * @return true if a root file is found
     */
    public boolean hasRootFile() {
        return (rootFile != null);
    }
    
    /**
     * Return the name
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Return the description
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return the datatype
     * @return the datatype
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Return the size
     * @return the size
     */
    public String getSize() {
        return size;
    }

    /**
     * Return the resource type
     * @return the resource type
     */
    public String getResourceType() {
        return resourceType;
    }

    /**
     * Return the created date
     * @return the created date
     */
    public String getCreatedDate() {
        return createdDateText;
    }

    /**
     * Return the modified date
     * @return the modified date
     */
    public String getModifiedDate() {
        return modifiedDateText;
    }
    
    /**
     * Return Object
     * @return Object
     */
    public Object[] getObjects() {
        // Gives the raw byte count and the Date objects, not the size and date text.
        return new Object[] {this.name, this.dataTypeLabel, this.contentType,
            this.numberOfBytes, this.root, this.owner, this.createdDate,
            this.modifiedDate};
    }

    /**
     * Search
     * @param text text
     * @return true if the text is empty or found in one of the displayed fields
     */
    public boolean search(String text) {
        // Null or blank text matches everything. The text is lowercased but not trimmed, so " abc"
        // searches with its leading space. Only the displayed fields are searched, not id or
        // description.
        if (text != null && text.trim().length() != 0) {
            String t = text.toLowerCase();

            if (name.toLowerCase().contains(t)) {
                return true;
            }
            
            if (dataTypeLabel.toLowerCase().contains(t)) {
                return true;
            }

            if (contentType.toLowerCase().contains(t)) {
                return true;
            }            
            
            if (size.toLowerCase().contains(t)) {
                return true;
            }            

            if (root.toLowerCase().contains(t)) {
                return true;
            }            
            
            if (owner.toLowerCase().contains(t)) {
                return true;
            }            
            
            if (createdDateText.toLowerCase().contains(t)) {
                return true;
            }            
            
            if (modifiedDateText.toLowerCase().contains(t)) {
                return true;
            }            
            
            return false;
        }
        return true;
    }
}
