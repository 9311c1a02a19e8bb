/*
 * Identifies a photo by a required photo id plus an optional resource id and camera name. It
 * converts both ways between that data and a string form in which each known field is a bracketed
 * "Name:value" prefix. toString writes "[CameraName:front][ResourceId:12]IMG1", and
 * createFromString reads fields in any order. createFromObject takes the three values from a
 * PhotoObject's run resource, camera directory and photo id.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.publisher.mobile.PhotoObject;

public class PhotoIdentifier
{
	private Long resourceId;
	private String cameraName;
	private String photoId;

	public PhotoIdentifier(Long resourceId, String cameraName, String photoId)
	{
		this.resourceId=resourceId;
		this.cameraName=cameraName;
		this.photoId=photoId;
	}

	public static PhotoIdentifier createFromObject(PhotoObject photoObject)
	{
		Long resourceId = photoObject.run.getResource().id;
		String cameraName = photoObject.cameraDirectory;
		String photoId = photoObject.photoId;
		return new PhotoIdentifier(resourceId,cameraName,photoId);
	}

	/**
	 * For "[ResourceId:12]IMG1", the field spans indices 0 to 14, giving resource id 12, and
	 * scanning restarts at 15. No further "[" is found, so the rest, "IMG1", becomes the photo id.
	 * Unknown field names are skipped. A non-numeric ResourceId makes Long.valueOf throw.
	 */
	public static PhotoIdentifier createFromString(String s)
	{
		Long resourceId=null;
		String cameraName=null;
		String photoId=null;

		int fromIndex = 0;
		do
		{
			int beginIndex = s.indexOf("[",fromIndex);
			if(beginIndex>=0)
			{
				int colonIndex = s.indexOf(":",beginIndex);
				int endIndex = s.indexOf("]",colonIndex);

				if(colonIndex<0)
				{
					throw new RuntimeException("Photo identifier parameter field must contain a colon.");
				}

				if(endIndex<0)
				{
					throw new RuntimeException("Photo identifier parameter field must be closed.");
				}

				String fieldName = s.substring(beginIndex+1,colonIndex);
				String fieldValue = s.substring(colonIndex+1,endIndex);
				if(fieldName.equals("CameraName")) cameraName=fieldValue;
				if(fieldName.equals("ResourceId")) resourceId=Long.valueOf(fieldValue);

				fromIndex=endIndex+1;
			}
			else
			{
				photoId = s.substring(fromIndex);
				fromIndex=-1;
			}
		}
		while (fromIndex>=0);

		if(photoId==null)
		{
			throw new RuntimeException("No photoId found. ("+s+")");
		}

		return new PhotoIdentifier(resourceId,cameraName,photoId);
	}

	@Override
	public String toString()
	{
		String s = photoId;
		// The resource id is prepended first and the camera name is prepended after it, so the
		// camera name ends up leftmost.
		if(resourceId!=null) s="[ResourceId:"+resourceId.toString()+"]"+s;
		if(cameraName!=null) s="[CameraName:"+cameraName+"]"+s;
		return s;
	}
	
	public Long getResourceId()
	{
		return resourceId;
	}
	
	public String getCameraName()
	{
		return cameraName;
	}
	
	public String getPhotoId()
	{
		return photoId;
	}

	/**
	 * Two nulls count as equal and exactly one null as unequal. Only when both are present is the
	 * comparison passed to PhotoObject.
	 */
	public static boolean equalsObject(PhotoObject obj1,PhotoObject obj2)
	{
		if(obj1==null && obj2==null) return true;
		if(obj1==null) return false;
		if(obj2==null) return false;
		return PhotoObject.equalsObject(obj1,obj2);
	}
}
