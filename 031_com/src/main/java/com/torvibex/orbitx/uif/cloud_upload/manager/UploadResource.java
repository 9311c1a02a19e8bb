/*
 * Holds the content type, group icon, file and username for an upload, all fixed at construction,
 * plus a growing list of IDs recorded as already uploaded. addUploadId appends an ID,
 * alreadyUploaded checks a numeric ID against that list by its decimal text, and print logs a
 * summary that includes the ID count.
 */
package com.torvibex.orbitx.uif.cloud_upload.manager;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import javax.swing.ImageIcon;

public final class UploadResource 
{

	private String defaultContentType;
        private ImageIcon groupIcon;
	private String uploadFile;
	private String uploadUsername;
	/**
	 * IDs are kept as text and compared by string equality, so the same ID added twice is stored
	 * twice and counted twice by sizeAlreadyUploadedIDs.
	 */
	private ArrayList<String> uploadIds;

	// Constructor 
	
	public UploadResource(String defaultContentType, ImageIcon groupIcon, String uploadFile, String uploadUsername)
	{
		this.defaultContentType = defaultContentType;
                this.groupIcon = groupIcon;
		this.uploadFile = uploadFile;
		this.uploadUsername = uploadUsername;
		uploadIds = new ArrayList<String>();
	}

	public final String getDefaultContentType() 
	{ return defaultContentType; }
        
        public final ImageIcon getGroupIcon()
	{ return groupIcon; }

	public final String getUploadFile()  
	{ return uploadFile; }

	public final String getUploadUsername()  
	{ return uploadUsername; }

	public final void addUploadId(String id)
	{
		uploadIds.add(id);
	} 

	public final int sizeAlreadyUploadedIDs()
	{ return uploadIds.size(); }

	/**
	 * Matches when a stored string equals the decimal form of the value, e.g. id 42 matches "42"
	 * but not "042"; id must be non-null because longValue is called on it.
	 */
	public final boolean alreadyUploaded(Long id)
	{
		for(int i=0; i<uploadIds.size(); i++)
		{
			String s_id = uploadIds.get(i);
			if(s_id.equals(""+id.longValue()))
				return true;
		}
		return false;
	}


	public final void print()
	{
		Message.print("UploadResource", defaultContentType+" : "+uploadFile+" can be uploaded (ID's : "+uploadIds.size()+")");
	}

}
