package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;

/**
 * This interface declare the methods available for a session in the
 * storage
 */
public interface StorageServiceSession 
{
	/**
	 * Get the token of the session
	 */
	public String getAccessToken();
	
	/**
	 * Get the user of the session
	 */
	public User getUser();
	
	/**
	 * Update the access time of the session
	 */
	public void updateAccessTime();
	
	/**
	 * Find a resource by its id
	 * @param aFolderId
	 */
	Resource findResource(Long aFolderId);
	
	/**
	 * Both take the resource id that the file name belongs to. One maps a file name to its
	 * absolute form; the other maps an absolute name back.
	 */
	public String toAbsoluteFileName(Long aResourceId,String aFileName);
	public String fromAbsoluteFileName(Long aResourceId,String aAbsoluteFileName);
	
}
