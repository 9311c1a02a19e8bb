/*
 * Holds one catalog row for a generic resource. The constructor fills display placeholders, and
 * setContentObject later reads the content object's properties to derive type, format, file count,
 * size and upload status. The table model pulls column values from these getters. The cell
 * renderer uses the text and tooltip getters and calls setResourceOpenInOrbit while drawing the
 * open column. Until a content object is set, bounds, properties and associated files are null and
 * availability is false.
 */
package com.torvibex.app.ext.catalog.generic.model;

import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.generic.server.ContentGenericResourceObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.formats.GeoGroupTypes;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;

public final class GenericResource {
    private ProjectDeclaration declaration;
    
    /**
     * Key that the table model uses to find and replace this row in setGenericResource; it is also
     * passed to the open checkbox.
     */
    private String internDirName;
    
    private Color color;
    
    private String groupType;
    private String objectSpatialType;
    private String name;
    private String format;
    private String formatDescription;
    private String files;
    /**
     * Numeric file count parsed from the files property, defaulting to 0; files keeps the text
     * shown in the cell.
     */
    private Long numberOfFiles;
    private String totalSize;
    /**
     * Size parsed from volume_size, defaulting to 0; totalSize holds its formatted text, or "0"
     * when the property is absent.
     */
    private Long volumeSize;
    /**
     * Upload status written as a digit, an underscore and a message, built in setContentObject and
     * shown by the web column.
     */
    private String web;
    private boolean canBeUpload;
    
    private ContentGenericResourceObject contentObject;
    
    /**
     * Set by the cell renderer each time it draws the open column, after looking the resource file
     * up in the desktop data set list.
     */
    private boolean resourceOpenInOrbit;
    
    /**
     * When true, getAvailable and getResourceOpenInOrbit return null instead of a status string.
     */
    private boolean skipStatus;
    
    
    
    public GenericResource(ProjectDeclaration declaration, String internDirName, boolean skipStatus) {
        this.declaration = declaration;
        this.internDirName = internDirName;
        this.color = CatalogUtil.DEFAULT_COLOR;
        this.groupType = null;
        this.objectSpatialType = null;
        this.name = "Generic Resource";
        this.format = " - ";
        this.formatDescription = null;
        this.files = " - ";
        this.numberOfFiles = 0L;
        this.totalSize = " - ";
        this.volumeSize = 0L;
        this.web = null;
        this.canBeUpload = false;
        this.contentObject = null;
        this.resourceOpenInOrbit = false;
        this.skipStatus = skipStatus;
    }
    
    public final String getDeclarationName() {
        return declaration.getName();
    }
    
    public final ProjectDeclaration getProjectDeclaration() {
        return declaration;
    }
    
    public final String getResourceFile() {
        return declaration.getProjectFile();
    }
    
    public final String getInternDirName() {
        return internDirName;
    }
    
    public final String getGroupType() {
        return groupType;
    }
    
    /**
     * With no group type, returns the spatial type, which may be null. For a vector group, returns
     * the spatial type, or the upper-cased ResourceDataType description when none is set. For any
     * other group, returns the group type in upper case.
     */
    public final String getTypeTooltip() {
        if (groupType == null) {
            return objectSpatialType;
        }
        if (groupType.equals("vector")) {
            if (objectSpatialType == null) {
                return ResourceDataType.describeType(50).toUpperCase();
            } else {
                return objectSpatialType;
            }
        } else {
            return groupType.toUpperCase();
        }
    }
    
    /**
     * Returns the group type alone, or the group and spatial types joined by an underscore; for
     * example, group "vector" with spatial type "point" gives "vector_point".
     */
    public final String getTypeForValueAt() {
        if (objectSpatialType == null) {
            return groupType;
        } else {
            return groupType + "_" + objectSpatialType;
        }
    }
    
    /**
     * Prefers the icon for the spatial type and falls back to the group type icon when there is
     * none.
     */
    public final ImageIcon getImageIcon() {
        ImageIcon icon = SpatialObjectUtil.getObjectSpatialTypeIcon(objectSpatialType);
        if (icon == null) {
            icon = GeoGroupTypes.getResourceIcon(groupType);
        }
        return icon;
    }
    
    public final void setColor(Color color) {
        this.color = color;
    }
    
    public final Color getColor() {
        return color;
    }
    
    public final CRSSpatialObject getBounds() {
        if (contentObject == null) {
            return null;
        }
        return contentObject.getBounds();
    }
    
    /**
     * Returns the same bounds as getBounds, repackaged as the CRS plus the geometry's bounding
     * box, or null without a content object.
     */
    public final CRSSpatialBounds getBounds2() {
        CRSSpatialObject o = getBounds();
        if (o == null) {
            return null;
        }
        return new CRSSpatialBounds(o.getCRS(), o.getObject().getBounds());
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final String getName() {
        return name;
    }
    
    public final String getFormat() {
        return format;
    }
    
    public final String getFormatDescription() {
        return formatDescription;
    }
    
    public final String getFiles() {
        return files;
    }
    
    public final Long getNumber_Of_Files() {
        return numberOfFiles;
    }
    
    public final String getTotalSize() {
        return totalSize;
    }
    
    public final Long getTotal_Size() {
        return volumeSize;
    }
    
    /**
     * Stores the content object and recomputes every derived field from its properties, so the
     * row's text changes only when this is called. The type property gives the format, its
     * description and the group type; without it the placeholders are restored.
     */
    public final void setContentObject(ContentGenericResourceObject contentObject) {
        this.contentObject = contentObject;
        
        String type = this.contentObject.getProperty("type");
        if (type == null) {
            groupType = null;
            format = " - ";
            formatDescription = null;
        } else {
            groupType = GeoGroupTypes.getTypeFromFormat(type);
            format = type;
            formatDescription = GeoDataFormats.getDescription(type);
        }
        objectSpatialType = this.contentObject.getProperty("object_spatial_type");
        
        // A missing files property leaves the count at 0 and shows " - ", because Numbers.getLong
        // is given 0 as its fallback.
        String strFiles = this.contentObject.getProperty("files");
        numberOfFiles = Numbers.getLong(strFiles, 0L);
        if (strFiles == null) {
            files = " - ";
        } else {
            files = strFiles;
        }
        
        // Size follows the same pattern: a missing volume_size yields 0 and the text "0";
        // otherwise the text is the formatted representation of the parsed value.
        String volume = this.contentObject.getProperty("volume_size");
        volumeSize = Numbers.getLong(volume, 0L);
        if (volume == null) {
            totalSize = "0";
        } else {
            totalSize = CloudUploadManager.getFileSizeRepresentation(volumeSize);
        }
        
        // Reset before the upload check so that a previous content object's status does not carry
        // over.
        web = null;
        canBeUpload = false;
        if (this.contentObject != null) {
            // If can_be_upload is absent, web gets "0_" and MESSAGE_0. If it is "true",
            // canBeUpload is set and web gets "1_" and MESSAGE_1, or "2_" and data_control when
            // that property has text. Any other value gives "0_" and check_reason, or MESSAGE_2
            // when the reason is blank.
            String strHTML5 = this.contentObject.getProperty("can_be_upload");
            if (strHTML5 == null) {
                // No check done
                web = "0_" + CloudUploadUtil.MESSAGE_0;
            } else if (strHTML5.equals("true")) {
                canBeUpload = true;
                String strData_Control = this.contentObject.getProperty("data_control");
                if (strData_Control == null || strData_Control.trim().length() == 0) {
                    web = "1_" + CloudUploadUtil.MESSAGE_1;
                } else {
                    web = "2_" + strData_Control;
                }
            } else {
                String strReason = this.contentObject.getProperty("check_reason");
                if (strReason == null || strReason.trim().length() == 0) {
                    strReason = CloudUploadUtil.MESSAGE_2;
                }
                web = "0_" + strReason;
            }
        }
    }
    
    public final Properties getProperties() {
        if (contentObject == null) {
            return null;
        } else {
            return contentObject.getProperties();
        }
    }
    
    /**
     * Builds an HTML tooltip that lists the associated files separated by line breaks. After the
     * entry at index 10 is added, an ellipsis line is appended and the loop stops, so a list of 15
     * names shows the first 11 and then "...". An empty list gives null.
     */
    public final String getAssociatedFiles() {
        if (contentObject == null) {
            return null;
        }
        ArrayList<String> list = contentObject.getAssociatedFiles();
        if (list == null) {
            return null;
        }
        String txt = "";
        for (int i=0; i<list.size(); i++) {
            if (txt.length() == 0) {
                txt = list.get(i);
            } else {
                txt = txt + "<br>" + list.get(i);
            }
            if (i == 10) {
                // Too many files displayed on the tooltip
                txt = txt + "<br>...";
                break;
            }
        }
        if (txt.length() == 0) {
            return null;
        } else {
            return "<html>" + txt + "</html>";
        }
    }
    
    public final String getWeb() {
        return web;
    }
    
    public final boolean canBeUpload() {
        return canBeUpload;
    }
    
    public final boolean isResourceOpenInOrbit() {
        return resourceOpenInOrbit;
    }
    
    /**
     * Returns "true" or "false" for the open column, or null when status is skipped or the
     * resource is unavailable.
     */
    public final String getResourceOpenInOrbit() {
        if (skipStatus) {return null;}
        if (!isAvailable()) {return null;}
        return "" + resourceOpenInOrbit;
    }
    public final void setResourceOpenInOrbit(boolean resourceOpenInOrbit) {
        this.resourceOpenInOrbit = resourceOpenInOrbit;
    }
    
    /**
     * Returns the availability column text: null when status is skipped, "false" without a content
     * object, and otherwise the content object's availability.
     */
    public final String getAvailable() {
        if (skipStatus) {return null;}
        if (contentObject == null) {return "false";}
        return "" + contentObject.isAvailable();
    }
    
    public final boolean isAvailable() {
        if (contentObject == null) {return false;}
        return contentObject.isAvailable();
    }
    
    public final boolean isArchive() {
        return contentObject.isArchive();
    }
    
    /**
     * Null or blank input matches every row. Otherwise the lowercased input is searched as a
     * substring in the name, format, files text and size text, and then in the tags property
     * through TagsManager.
     */
    public final boolean search(String input) {
        if (input == null      || input.trim().length() == 0) {return true;}
        
        String search = input.toLowerCase();
        
        if (name.toLowerCase().contains(search))               {return true;}
        if (format.toLowerCase().contains(search))             {return true;}
        if (files.toLowerCase().contains(search))              {return true;}
        if (totalSize.toLowerCase().contains(search))          {return true;}
        
        boolean isSearchedTags = false;
        if (contentObject != null) {
            String strTags = contentObject.getProperty("tags");
            isSearchedTags = TagsManager.searchTags(strTags, search);
        }
        if (isSearchedTags) {return true;}
        
        return false;
    }
}
