package com.torvibex.app.ext.oblique.service;

import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

/**
 * Class used to store photo information.
 */
public final class ServerPhoto
{
	/**
	 * Creates the object.
	 * @param Project Related project.
	 * @param Direction Photo direction (N, S, E or W).
	 * @param PhotoObject Photo object.
	 * @param PhotoProjection Photo projection.
	 */
	public ServerPhoto(final ServerProject Project, final String Direction,
		final DataSetObject PhotoObject, final PhotoProjection PhotoProjection)
	{
		project = Project;
		direction = Direction;
		photo = PhotoObject;
		photoProjection = PhotoProjection;
	}
	/**
	 * Gets the related project.
	 * @return Related project.
	 */
	public ServerProject getProject()
	{
		return project;
	}
	/**
	 * Gets the photo direction.
	 * @return Direction (N, S, E or W).
	 */
	public String getDirection()
	{
		return direction;
	}
	/**
	 * Gets the photo object.
	 * @return Photo object.
	 */
	public DataSetObject getPhoto()
	{
		return photo;
	}
	/**
	 * Gets the photo.
	 * @return Photo projection.
	 */
	public PhotoProjection getPhotoProjection()
	{
		return photoProjection;
	}
	/**Related project.*/
	private ServerProject project;
	/**Photo direction (N, S, E or W).*/
	private String direction;
	/**Photo object.*/
	private DataSetObject photo;
	/**Photo projection.*/
	private PhotoProjection photoProjection;
}
