package com.torvibex.app.ext.catalog.asset.model;

import com.torvibex.app.ext.catalog.asset.server.ContentAssetResourceObject;
import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.formats.GeoDataFormats;

import java.awt.Color;
import java.io.File;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 *  AssetResource class holds the properties of an asset resource shown in the catalog asset tab.
 */
public final class AssetResource {
	private ProjectDeclaration projectDeclaration;
	private String internDirName;
	private File directory;
	private String objectIdAttributeName;
	private File dataSetFile;
	private Color color;
	private String basedType;
	private String objectSpatialType;
	private boolean boxDataSet;
	private String format;
	private String formatDescription;
	private String objects;
	private String lastModified;
	private String crs;
	private String files;
	private Long numberOfFiles;
	private String totalSize;
	private Long volumeSize;
	private String web;
	private boolean uploadable;
	private ContentAssetResourceObject contentObject;
	private boolean openInOrbit;
	/** When true, the open and availability states are not reported */
	private boolean restricted;

	
	/**
	 * Constructor of the AssetResource class, with the projectDeclaration, internDirName, 
	 * and boolean restricted as parameters.
	 * 
	 * @param projectDeclaration projectDeclaration
	 * @param internDirName internDirName
	 * @param restricted boolean restricted
	 */
	public AssetResource(ProjectDeclaration projectDeclaration, String internDirName,
						 boolean restricted) {
		this.projectDeclaration = projectDeclaration;
		this.internDirName = internDirName;
		this.directory = null;
		this.objectIdAttributeName = null;
		this.dataSetFile = null;
		this.color = CatalogUtil.DEFAULT_COLOR;
		this.basedType = null;
		this.objectSpatialType = null;
		this.boxDataSet = false;
		// " - " is the placeholder for unknown text values. search() calls toLowerCase on format,
		// objects, lastModified, crs, files and totalSize, so these fields must never be set to
		// null.
		this.format = " - ";
		this.formatDescription = null;
		this.objects = " - ";
		this.lastModified = " - ";
		this.crs = " - ";
		this.files = " - ";
		// The numeric counterparts start at 0 while their display strings hold the placeholder.
		this.numberOfFiles = 0l;
		this.totalSize = " - ";
		this.volumeSize = 0l;
		this.web = null;
		this.uploadable = false;
		this.contentObject = null;
		this.openInOrbit = false;
		this.restricted = restricted;
	}

	/**
	 * Get the name of the project declaration 
	 * 
	 * @return name of the project declaration
	 */
	public final String getName() {
		return projectDeclaration.getName();
	}

	/**
	 * Get the special declaration project
	 * 
	 * @return the project declaration of the file
	 */
	public final ProjectDeclaration getProjectDeclaration() {
		return projectDeclaration;
	}

	/**
	 * Get the resource file of the folder
	 * 
	 * @return file of the resource
	 */
	public final File getResourceFile() {
		return new File(projectDeclaration.getProjectFile());
	}
	
	/**
	 * Get the asset resource directory
	 * 
	 * @return the asset resource directory
	 */
	public final File getDirectory() {
		return directory;
	}
	
	/**
	 * Get the name of the attribute containing the object identifier
	 * 
	 * @return the name of the attribute containing the object identifier
	 */
	public final String getObjectIdAttributeName() {
		return objectIdAttributeName;
	}

	/**
	 * Get the name of the data set file
	 * 
	 * @return the absolute path of the data set file
	 */
	public final String getDataSetName() {
		// Returns null until setContentObject has resolved a data set, which happens only for a
		// project file that AssetUtils recognises.
		if(dataSetFile==null) {
			return null;
		}
		else {
			return dataSetFile.getAbsolutePath();
		}
	}
	
	
	/**
	 * Get the data set file associated to the asset resource if exists
	 * 
	 * @return data set file associated to the asset resource
	 */
	public final File getExistingDataSetFile() {
		if(dataSetFile==null) {
			return null;
		}
		// Also returns null when a data set file was resolved but no longer exists on disk.
		if(!dataSetFile.exists()) {
			return null;
		}
		return dataSetFile;
	}
	
	/**
	 * Get the name of the directory where data resources are located
	 * 
	 * @return the name of the directory where data resources are located.
	 */
	public final String getInternDirName() {
		return internDirName;
	}

	/**
	 * Get the based type of the spatial data
	 * 
	 * @return the basedType
	 */
	public final String getBasedType() {
		return basedType;
	}
	
	/**
	 * Get the type of the spatial object samples
	 * 
	 * @return the objectSpatialType
	 */
	public final String getObjectSpatialType() {
		return objectSpatialType;
	}
	
	/**
	 * Get the type of the spatial object samples
	 * 
	 * @return the parsed spatial type, or -1 if no spatial type is available
	 */
	public final int getSpatialType() {
		if(objectSpatialType==null) {
			return -1;
		}
		return SpatialObjectUtil.parseType(objectSpatialType);
	}
	
	/**
	 * Get the boolean flagging if the data set id a 'box data set' or not
	 * 
	 * @return if the format is an 'box data set' 
	 */
	public final boolean isBoxDataSet() {
		return boxDataSet;
	}
	
	/**
	 * Get icon from the spatial type of the resources
	 * 
	 * @return the icon of the spatial type
	 */
	public final ImageIcon getImageIcon() {
		return SpatialObjectUtil.getObjectSpatialTypeIcon(objectSpatialType);
	}
	
	/**
	 * Set the color of the asset resource
	 * 
	 * @param color the color of the asset resource
	 */
	public final void setColor(Color color) {
		this.color = color;
	}
	
	/**
	 * Get the color of the asset resource
	 * 
	 * @return the color of the asset resource
	 */
	public final Color getColor() {
		return color;
	}

	/**
	 * Get the spatial bounds of the asset resource.
	 * 
	 * @return the spatial bounds of the asset resource.
	 */
	public final CRSSpatialObject getBounds() {
		if (contentObject==null) {
			return null;
		} else {
			return contentObject.getBounds();
		}
	}

	/**
	 * Get the spatial bounds of the asset resource.
	 * 
	 * @return the spatial bounds of the asset resource.
	 */
	public final CRSSpatialBounds getBounds2() {
		CRSSpatialObject cRSSpatialObject;
		// Returns null when no content object is set, because getBounds() returns null then.
		if ((cRSSpatialObject = getBounds()) == null) {
			return null;
		} else {
			return new CRSSpatialBounds(cRSSpatialObject.getCRS(),
					cRSSpatialObject.getObject().getBounds());
		}
	}

	/**
	 * Get the format key/identifier of the data set
	 * 
	 * @return the format key/identifier of the data set
	 */
	public final String getFormat() {
		return format;
	}
	
	/**
	 * Get the format description
	 * 
	 * @return the format description
	 */
	public final String getFormatDescription() {
		return formatDescription;
	}

	/**
	 * Get the asset projects that are using this asset
	 * 
	 * @return the asset projects that are using this asset
	 */
	public final String[] getProjects() {
		if (contentObject == null) {
			return null;
		} else {
			return contentObject.getProjects();
		}
	}

	/**
	 * Get the number of samples of the data set
	 * 
	 * @return the number of samples of the data set
	 */
	public final String getObjects() {
		return objects;
	}

	/**
	 * Get the last modified of the data set 
	 * 
	 * @return last modified of the data set 
	 */
	public final String getLastModified() {
		return lastModified;
	}

	/**
	 * Get the CRS of the data set
	 * 
	 * @return the CRS of the data set
	 */
	public final String getCRS() {
		return crs;
	}

	/**
	 * Get the number of files used to store the data set
	 * 
	 * @return the number of files
	 */
	public final String getFiles() {
		return files;
	}
	
	/**
	 * Get the number of files used to store the data set
	 * 
	 * @return the number of files
	 */
	public final Long getNumber_Of_Files() {
		return numberOfFiles;
	}

	/**
	 * Get the total size of the data set files 
	 * 
	 * @return the total size of the data set
	 */
	public final String getTotalSize() {
		return totalSize;
	}
	
	/**
	 * Get the total size of the data set files 
	 * 
	 * @return the total size of the data set
	 */
	public final Long getTotal_Size() {
		return volumeSize;
	}
	
	/**
	 * Set the content object associated to the asset resource
	 * 
	 * @param contentObject the content object
	 */
	public final void setContentObject(ContentAssetResourceObject contentObject) {
		this.contentObject = contentObject;
		// The directory, the object id attribute and the data set file change only when the
		// project file is an existing regular file that AssetUtils recognises. Otherwise they keep
		// their previous values, which are null on a new instance.
		File file = getResourceFile();
		if(file.isFile()) {
			if(AssetUtils.isAssetResourceFile(file)) {
				directory = AssetUtils.getAssetDirectory(file);
				objectIdAttributeName = AssetUtils.getAssetObjectIdAttributeName(directory);
				dataSetFile = AssetUtils.getAssetDataSetFile(directory);
			}
		}
		String typeFormat = null;
		// contentObject must not be null: it is dereferenced here, before the later null check.
		if ((typeFormat = this.contentObject
				.getProperty("type")) == null) {
			// A missing "type" resets basedType, format and formatDescription together, so the
			// three always describe the same format.
			basedType = null;
			format = " - ";
			formatDescription = null;
		} else {
			basedType = AssetControls.getBasedType(typeFormat);
			format = typeFormat;
			formatDescription = GeoDataFormats.getDescription(typeFormat);
		}
		//spatial types
		objectSpatialType = contentObject
				.getProperty("object_spatial_type");
		// A missing box_dataset property gives false as the default.
		boxDataSet = Numbers.getBoolean(
				contentObject.getProperty("box_dataset"), false);
		//number of samples
		String totalObjects = null;
		if ((totalObjects = this.contentObject
				.getProperty("object_count")) == null) {
			objects = " - ";
		} else {
			objects = totalObjects;
		}
		String lastModifiedRepresentation = null;
		if ((lastModifiedRepresentation = this.contentObject
				.getProperty("last_modified_date")) == null) {
			lastModified = " - ";
		} else {
			lastModified = lastModifiedRepresentation;
		}
		String crsProperty = null;
		if ((crsProperty = this.contentObject
				.getProperty("crs")) == null) {
			crs = " - ";
		} else {
			crs = crsProperty;
		}
		// Files
		String filesProperty = this.contentObject
				.getProperty("files");
		// "files" is kept twice: parsed as a Long for numeric use, and as the raw string for
		// display. For example, "12" gives 12 and "12", while a missing value gives 0 and " - ".
		numberOfFiles = Numbers.getLong(filesProperty, 0l);
		if (filesProperty == null) {
			files = " - ";
		} else {
			files = filesProperty;
		}
		// TotalSize
		String totalsizeProperty = this.contentObject.getProperty("volume_size");
		// A missing volume_size shows as "0", not " - ". Otherwise the byte count is formatted for
		// display, and volumeSize keeps the raw value for getTotal_Size().
		volumeSize = Numbers.getLong(totalsizeProperty, 0l);
		if (totalsizeProperty == null) {
			totalSize = "0";
		}
		else {
			totalSize = CloudUploadManager.getFileSizeRepresentation(volumeSize);
		}
		// web holds a status prefix followed by a message: "0_" means not uploadable, "1_" means
		// uploadable without a data control, and "2_" means uploadable with a data control result.
		// A missing can_be_upload gives "0_" plus MESSAGE_0.
		web = null;
		uploadable = false;
		if (this.contentObject!= null) {
			String value = this.contentObject.getProperty("can_be_upload");
			if (value!= null) {
				// Any value other than exactly "true" counts as not uploadable, so "TRUE" does
				// too. A blank check_reason falls back to MESSAGE_2.
				if (!value.equals("true")) {
					String alert = this.contentObject.getProperty("check_reason");
					if (alert== null || alert.trim().length()== 0) {
						alert = CloudUploadUtil.MESSAGE_2;
					}
					web = "0_"+ alert;
				}
				else {
					uploadable = true;
					value = this.contentObject.getProperty("data_control");
					// A blank data_control means uploadable with no data control yet, which gives
					// "1_" plus MESSAGE_1.
					if (value== null || value.trim().length()== 0) {
						value = CloudUploadUtil.MESSAGE_1;
						web = "1_"+ value;
					}
					else {
						web = "2_"+ value;
					}
				}
			}
			else {
				web = "0_"+ CloudUploadUtil.MESSAGE_0;
			}
		}
	}
	
	/**
	 * Get the properties 
	 * 
	 * @return the properties
	 */
	public final Properties getProperties() {
		if (contentObject == null) {
			return null;
		} else {
			return contentObject.getProperties();
		}
	}
	
	/**
	 * Get the information related to the web upload
	 * 
	 * 0_msg ==> Resources cannot be uploaded, with the reason
	 * 1_msg ==> Resources can be uploaded, Data Control not realized
	 * 2_msg ==> Resources can be uploaded, with the Data Control result
	 * 
	 * @return the information related to the web upload
	 */
	public final String getWeb() {
		return web;
	}
	
	/**
	 * Returns true if the Data Control has been realized before
	 * 
	 * @return true if the Data Control has been realized before
	 */
	public final boolean hasDataControl() {
		// Only the "2_" prefix counts. A "1_" status is uploadable but has no data control result.
		if (web!= null && web.startsWith("2_")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get if the resources can be uploaded
	 * 
	 * @return true if the resources can be uploaded, false otherwise
	 */
	public final boolean canBeUpload() {
		return uploadable;
	}

	/**
	 * Get if this asset resource is open into orbit
	 * 
	 * @return true if this asset resource is open into orbit, or false if not
	 */
	public final boolean isResourceOpenInOrbit() {
		return openInOrbit;
	}

	/**
	 * Get if this asset resource is open into orbit
	 * 
	 * @return true if this asset resource is open into orbit, null if restricted
	 *         or data set is not available, or false if not
	 */
	public final String getResourceOpenInOrbit() {
		// The open state is hidden (null) when the resource is restricted or its data set is
		// unavailable. Otherwise it is returned as the string "true" or "false".
		if (restricted) {
			return null;
		}
		if (!isAvailable()) {
			return null;
		}
		return "" + openInOrbit;
	}

	/**
	 * Set if this asset resource is open into orbit
	 * 
	 * @param openInOrbit argument if this asset resource is open into orbit or not
	 */
	public final void setResourceOpenInOrbit(boolean openInOrbit) {
		this.openInOrbit = openInOrbit;
	}

	/**
	 * Get the string flagging if the data set is online and available for
	 * consulting or not
	 * 
	 * @return if the data set is online and available for consulting or not
	 */
	public final String getAvailable() {
		// Restricted resources report null. A resource with no content object reports "false".
		if (restricted) {
			return null;
		}
		if (contentObject == null) {
			return "false";
		} else {
			return "" + contentObject.isAvailable();
		}
	}

	/**
	 * Get the boolean flagging if the data set is online and available for
	 * consulting or not
	 * 
	 * @return if the data set is online and available for consulting or not
	 */
	public final boolean isAvailable() {
		if (contentObject == null) {
			return false;
		} else {
			return contentObject.isAvailable();
		}
	}

	/**
	 * Get if the data set is archive or not
	 * 
	 * @return if the data set is archive or not
	 */
	public final boolean isArchive() {
		if (contentObject == null) {
			return false;
		}
		else {
			return contentObject.isArchive();
		}
	}
	
	
	/**
	 * Search the data in this resource that matches this search text
	 * 
	 * @param text
	 *            Search text
	 * @return True if text match
	 */
	public final boolean search(String text) {
		// A null or blank search text matches every resource.
		if (text == null || text.trim().length() == 0) {
			return true;
		}
		// Both sides are lower-cased, so matching is case-insensitive. The first field that
		// matches returns true, in this order: name, format, projects, statistics, tags.
		text = text.toLowerCase();
		if (getName().toLowerCase().contains(text)) {
			return true;
		}
		if (format.toLowerCase().contains(text)) {
			return true;
		}
		boolean projectsFound = false;
		String[] projects = getProjects();
		if (projects != null) {
			String testValue = null;
			for (int i = 0; i < projects.length; i++) {
				testValue = projects[i];
				// Null project names are skipped.
				if (testValue != null) {
					if (testValue.toLowerCase().contains(text)) {
						projectsFound = true;
						break;
					}
				}
			}
		}
		if (projectsFound) {
			return true;
		}
		if (objects.toLowerCase().contains(text)) {
			return true;
		}
		if (lastModified.toLowerCase().contains(text)) {
			return true;
		}
		if (crs.toLowerCase().contains(text)) {
			return true;
		}
		if (files.toLowerCase().contains(text)) {
			return true;
		}
		// totalSize is the formatted text, so the search matches the displayed size, not the raw
		// byte count.
		if (totalSize.toLowerCase().contains(text)) {
			return true;
		}
		String tags = null;
		// Tags are checked only when a content object is set, and the matching is left to
		// TagsManager.
		if (contentObject != null) {
			tags = contentObject
					.getProperty("tags");
			if (TagsManager.searchTags(tags, text)) {
				return true;
			}
		}
		return false;
	}

}
