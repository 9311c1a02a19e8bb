/*
 * Holds the display state of one catalog resource row: identity values fixed at construction, a
 * color, and text fields that start as placeholders. setContentObject refills those text fields
 * from a ContentResourceObject. Name and file come from the ProjectDeclaration. Bounds,
 * properties, associated files and availability come from the content object, and return null or
 * false until it is set. search matches a query against the displayed text and the content
 * object's tags.
 */
package com.torvibex.app.ext.catalog2.resources.model;

import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.catalog2.resources.server.ContentResourceObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.formats.GeoDataFormats;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

public final class ResourceData
{
	
	private String catalogType;
	private ProjectDeclaration projectDeclaration;
	private String resourceDirName;
	/**
	 * Starts as ControlCenter.DEFAULT_COLOR and changes only through setColor.
	 */
	private Color color;
	
	//content information
	
	private String title;

	private String type;
	private String typeDescription;
	private String files;
	private String totalSize;
	/**
	 * Status string of the form "<code>_<message>" built by setContentObject. It stays null until
	 * then.
	 */
	private String web;
	
	private boolean uploadable;

	//the content object
	
	private ContentResourceObject contentObject;
	
	//availability
	
	private boolean availabilityHidden;

	/**
	 * The " - " placeholders give the text fields values before any content arrives, and search
	 * calls toLowerCase on title, type, files and totalSize. typeDescription and web start null.
	 */
	public ResourceData(String p_catalogType, ProjectDeclaration p_projectDeclaration, String p_resourceDirName, boolean p_availabilityHidden)
	{
		catalogType = p_catalogType;
		projectDeclaration = p_projectDeclaration;
		resourceDirName = p_resourceDirName;
		
		color = ControlCenter.DEFAULT_COLOR;

		title = "Resource";
		type = " - ";
		typeDescription = null;
		files = " - ";
		totalSize = " - ";
		web = null;
		
		uploadable = false;
		
		contentObject = null;
		
		availabilityHidden = p_availabilityHidden;
	}
	
	public final String getCatalogType()
	{
		return catalogType;
	}
	
	public final String getName()
	{
		return projectDeclaration.getName();
	}
	
	public final ProjectDeclaration getProjectDeclaration()
	{
		return projectDeclaration;
	}
	
	public final String getResourceFile()
	{
		return projectDeclaration.getProjectFile();
	}
	
	public final String getResourceDirName()
	{
		return resourceDirName;
	}
	
	public final void setColor(Color p_color)
	{
		color = p_color;
	}
	
	public final Color getColor()
	{
		return color;
	}
	
	public final CRSSpatialObject getBounds()
	{
		if(contentObject == null)
			return null;
		else
			return contentObject.getBounds();
	}
	
	/**
	 * Builds bounds in the same CRS from the bounds of the spatial object's inner object. Returns
	 * null while no content object is set.
	 */
	public final CRSSpatialBounds getBounds2()
	{
		CRSSpatialObject bounds;
		
		bounds = getBounds();
		
		if(bounds == null)
			return null;
		else
			return new CRSSpatialBounds(bounds.getCRS(), bounds.getObject().getBounds());
	}
	
	public final void setTitle(String p_title)
	{
		title = p_title;
	}
	
	public final String getTitle()
	{
		return title;
	}
	
	public final String getType()
	{
		return type;
	}
	
	public final String getTypeDescription()
	{
		return typeDescription;
	}
	
	public final String getFiles()
	{
		return files;
	}
	
	public final String getTotalSize()
	{
		return totalSize;
	}
	
	/**
	 * Each call recomputes type, typeDescription, files, totalSize, web and uploadable from the
	 * new object's properties. The object is dereferenced at once, so the argument must not be
	 * null.
	 */
	public final void setContentObject(ContentResourceObject p_contentObject)
	{
		String value;

		contentObject = p_contentObject;
		
		//set information about content object

		value = contentObject.getProperty("type");
		if(value == null)
		{
			type = " - ";
			typeDescription = null;
		}
		else
		{
			type = value;
			// GeoDataFormats supplies a description for the type value, while the raw value stays
			// in type for display and search.
			typeDescription = GeoDataFormats.getDescription(value);
		}
		
		value = contentObject.getProperty("files");
		files = (value == null) ? " - " : value;
		
		value = contentObject.getProperty("volume_size");
		// A missing volume_size shows "0". Otherwise the value is read as a long through
		// Numbers.getLong and formatted as a file size by CloudUploadManager.
		totalSize = (value == null) ? "0" : CloudUploadManager.getFileSizeRepresentation(Numbers.getLong(value, 0));
		
		// Reset before the checks, so upload state from a previous content object is not kept.
		web = null;
		uploadable = false;

		if(contentObject != null)
		{
			//if web status has been provided, set it
			
			value = contentObject.getProperty("can_be_upload");
			
			if(value != null)
			{
				// Only the exact lowercase "true" counts; "TRUE" or "yes" take the not-uploadable
				// branch.
				if(value.equals("true"))
				{
					uploadable = true;
					
					value = contentObject.getProperty("data_control");
		
					if((value == null) || (value.trim().length() == 0))
						web = "1" + "_" + CloudUploadUtil.MESSAGE_1;
					else
						web = "2" + "_" + value;
				}
				else
				{
					value = contentObject.getProperty("check_reason");
					
					if((value == null) || (value.trim().length() == 0))
						value = CloudUploadUtil.MESSAGE_2;
					
					web = "0" + "_" + value;
				}
			}
			else
				web = "0" + "_" + CloudUploadUtil.MESSAGE_0;
		}
	}
	
	public final Properties getProperties()
	{
		if(contentObject == null)
			return null;
		else
			return contentObject.getProperties();
	}	
	
	/**
	 * Builds an HTML tooltip listing associated file names separated by <br>. Once the name at
	 * index 10 is appended, "..." is added and the loop stops, so at most 11 names appear; a list
	 * of 15 gives names 0 to 10 followed by "...". Returns null when there is no content object,
	 * no list, or an empty result.
	 */
	public final String getAssociatedFiles()
	{
		String result, fileName;
		ArrayList<String> associatedFiles;
		int i;
		
		if(contentObject == null)
			return null;
		
		associatedFiles = contentObject.getAssociatedFiles();
		
		if(associatedFiles == null)
			return null;

		result = "";
		
		for(i=0; i<associatedFiles.size(); i++)
		{
			fileName = associatedFiles.get(i);
			
			if(result.length() == 0)
				result = fileName;
			else
				result += "<br>" + fileName;
			
			if(i == 10)
			{
				result += "<br>" + "...";
				break;
			}
		}
		
		if(result.length() == 0)
			return null;
		else
			return "<html>" + result + "</html>";
	}	
	
	public final String getWeb()
	{
		return web;
	}
	
	public final boolean canBeUpload()
	{
		return uploadable;
	}

	/**
	 * Text form of availability. It is null when availability is hidden and "false" with no
	 * content object; otherwise it is "true" or "false" from the content object.
	 */
	public final String getAvailable()
	{
		if(availabilityHidden == true)
			return null;
		else if(contentObject == null)
			return "false";
		else
			return "" + contentObject.isAvailable();
	}

	public final boolean isAvailable()
	{
		if(contentObject == null)
			return false;
		else
			return contentObject.isAvailable();
	}

	public final boolean isArchive()
	{
		return contentObject.isArchive();
	}
	
	/**
	 * Case-insensitive substring match over title, type, files and total size, then over the
	 * content object's tags via TagsManager. A null or blank query matches everything. The query
	 * is lowercased but not trimmed, so " shp" matches only text that contains the leading space.
	 */
	public final boolean search(String p_search)
	{
		String tags;

		if((p_search == null) || (p_search.trim().length() == 0))
			return true;
		
		p_search = p_search.toLowerCase();
		
		if(title.toLowerCase().contains(p_search))
			return true;
		if(type.toLowerCase().contains(p_search))
			return true;
		if(files.toLowerCase().contains(p_search))
			return true;
		if(totalSize.toLowerCase().contains(p_search))
			return true;
		
		if(contentObject == null)
			return false;
		
		tags = contentObject.getProperty("tags");
		
		if(TagsManager.searchTags(tags, p_search) == true)
			return true;
		
		return false;
	}
	
}
