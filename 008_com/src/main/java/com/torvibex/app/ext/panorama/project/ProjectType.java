package com.torvibex.app.ext.panorama.project;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.mutable.MBoolean;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * The project type provides a unique interface to all available project types
 * in TorviBex. This is the single entry point to access data of a MoMa project
 * or an OpenCamera project.
 */
public interface ProjectType
{
	/**
	 * Type identifier of this project type.
	 *
	 * @return project type identifier
	 */
	public String getType();

	/**
	 * Returns a description of this project type.
	 *
	 * @return project type description
	 */
	public String getTypeDescription();

	/**
	 * Closes all opened resources.
	 */
	public void close();

	/**
	 * Resets all resources, i.e. closes and refreshes them.
	 * 
	 * @throws Exception if an I/O error occurs
	 */
	public void resetResources() throws Exception;

	/**
	 * Returns a specific dataset instance of this project.
	 *
	 * @param inDataSetName dataset name
	 * @return dataset instance
	 * @throws Exception if an I/O error occurs
	 */
	public I_DataSet getDataSet(String inDataSetName) throws Exception;

	/**
	 * Close a specific dataset instance of this project.
	 *
	 * @param inDataSetName dataset name
	 * @throws Exception if an I/O error occurs
	 */
	public void closeDataSet(String inDataSetName) throws Exception;

	/**
	 * Returns whether this project type contains projects with online photos.
	 *
	 * @return true if it contains online photos, false if no photos are available
	 */
	public boolean hasOnlinePhotos();

	/**
	 * Number of objects within the given layer.
	 *
	 * @param inLayerName layer name
	 * @return object count
	 * @throws Exception if an I/O error occurs
	 */
	public int getPhotoCount(String inLayerName) throws Exception;

	/**
	 * Gives all objects of the given layer within the given spatial bounds.
	 *
	 * @param inLayerName layer name
	 * @param inUser current user
	 * @param inCamera (optional) camera name
	 * @param inBounds requested spatial bounds
	 * @param inCenterOnly true for only center points, false for full object bounds
	 * @return objects within the given layer
	 * @throws Exception if an I/O error occurs
	 */
	public ObjectWrapper[] findPhotos(String inLayerName, MappingUser inUser, String inCamera, SpatialBounds inBounds, boolean inCenterOnly) throws Exception;

	/**
	 * Find a specific object of the given layer.
	 *
	 * @param inLayerName layer name
	 * @param inUser current user
	 * @param inTime object timestamp
	 * @param inCameraId (optional) camera id
	 * @return related object
	 * @throws Exception if an I/O error occurs
	 */
	public ObjectWrapper findPhoto(String inLayerName, MappingUser inUser, long inTime, long inCameraId) throws Exception;

	/**
	 * Find the nearest object of the given layer.
	 *
	 * @param inLayerName layer name
	 * @param inUser current user
	 * @param inPosition 2d coordinate
	 * @return related object
	 * @throws Exception if an I/O error occurs
	 */
	public ObjectWrapper findNearestPhoto(String inLayerName, MappingUser inUser, Point2D.Double inPosition) throws Exception;

	/**
	 * Returns all nearest objects of the given object.
	 *
	 * @param inUser current user
	 * @param inPhoto user object
	 * @return related objects
	 * @throws Exception if an I/O error occurs
	 */
	public ObjectWrapper[] findNearbyPhotos(MappingUser inUser, ObjectWrapper inPhoto) throws Exception;

	/**
	 * Returns the local photo CRS value from the current project.
	 *
	 * @param inPhoto user object
	 * @return CRS value
	 */
	public String getPhotoLocalCRS(ObjectWrapper inPhoto);

	/**
	 * Returns the valid attribute name used to store info about the photo.
	 *
	 * @param inPhoto user object
	 * @param inKey general attribute name
	 * @return valid attribute name
	 * @throws Exception if an I/O error occurs
	 */
	public String[] getPhotoAttributeName(ObjectWrapper inPhoto, String inKey) throws Exception;

	/**
	 * Returns the photo attribute stored in the current project.
	 *
	 * @param inPhoto user object
	 * @param inAttribute attribute name
	 * @param inFound (mutable) result flag
	 * @return attribute value
	 * @throws Exception if an I/O error occurs
	 */
	public Object getPhotoAttribute(ObjectWrapper inPhoto, String inAttribute, MBoolean inFound) throws Exception;

	/**
	 * Returns the photo image filename.
	 *
	 * @param inPhoto user object
	 * @return photo image filename
	 * @throws Exception if an I/O error occurs
	 */
	public String[] getPhotoImageFileNames(ObjectWrapper inPhoto) throws Exception;

	/**
	 * Returns the photo image filename.
	 *
	 * @param inPhoto user object
	 * @param inCameraName camera name
	 * @return photo image filename
	 * @throws Exception if an I/O error occurs
	 */
	public String[] getPhotoImageFileNames(ObjectWrapper inPhoto, String inCameraName) throws Exception;

	/**
	 * Returns the virtual photo image filename.
	 *
	 * @param inPhoto user object
	 * @param inProcessed processed option
	 * @param inVirtual virtual option
	 * @param inSynchronized synchronized option
	 * @return photo image filename
	 * @throws Exception if an I/O error occurs
	 */
	public String[] getPhotoImageFileNames(ObjectWrapper inPhoto, boolean inProcessed, boolean inVirtual, MBoolean inSynchronized) throws Exception;

	/**
	 * Returns the related photoprojection of this project
	 *
	 * @param inUser current user
	 * @param inPhoto user object
	 * @param inCameraName camera name
	 * @param inOriginal true for original images, false for processed images
	 * @param inCached true to search in image cache
	 * @return photoprojection of the given object
	 * @throws Exception if an I/O error occurs
	 */
	public PhotoProjection getPhotoProjection(MappingUser inUser, ObjectWrapper inPhoto, String inCameraName, boolean inOriginal, boolean inCached) throws Exception;

	/**
	 * Returns the related photoprojection of this project
	 *
	 * @param inUser current user
	 * @param inPhoto user object
	 * @param inCameraName camera name
	 * @param inOriginal true for original images, false for processed images
	 * @param inVirtual true for virtual photos, false for real photos
	 * @param inSynchronized true for synchronizsd photos, false otherwise
	 * @return photoprojection of the given object
	 * @throws Exception if an I/O error occurs
	 */
	public PhotoProjection getPhotoProjection(MappingUser inUser, ObjectWrapper inPhoto, String inCameraName, boolean inOriginal, boolean inVirtual, boolean inSynchronized) throws Exception;

	/**
	 * Gives the photo image linked to the given photo.
	 *
	 * @param inUser current user
	 * @param inPhoto user object
	 * @param inCameraName camera name
	 * @param inOptions image options
	 * @param inListener image update listener
	 * @param inMask image mask
	 * @return photo image
	 * @throws Exception if an I/O error occurs
	 */
	public PhotoImage getPhotoImage(MappingUser inUser, ObjectWrapper inPhoto, String inCameraName, Properties inOptions, ImageUpdateListener inListener, BufferedImage inMask) throws Exception;

	/**
	 * Gives the background photo image linked to the given photo.
	 *
	 * @param inPhoto user object
	 * @return photo image
	 * @throws Exception if an I/O error occurs
	 */
	public PhotoImage getPhotoPanoramaImage(ObjectWrapper inPhoto) throws Exception;

	/**
	 * Returns a process part of the photo image. Returns null if not available or if the
	 * image is not a processed image.
	 *
	 * @param inUser current user
	 * @param inPhoto user object
	 * @param inPartX top-left corner x position
	 * @param inPartY top-left corner y position
	 * @param inPartWidth part width
	 * @param inPartHeight part height
	 * @param inImageWidth image width
	 * @param inImageHeight image height
	 * @param inOptions image processing options used to compute the image
	 * @return processed part of the photo image or null
	 * @throws Exception if an I/O error occurs
	 */
	public BufferedImage getProcessedPhotoPart(MappingUser inUser, ObjectWrapper inPhoto, int inPartX, int inPartY, int inPartWidth, int inPartHeight, int inImageWidth, int inImageHeight, Properties inOptions) throws Exception;

	/**
	 * Returns virtual panoramas related to the current project.
	 *
	 * @param inPhoto user object
	 * @return virtual panoramas related to the current project
	 * @throws Exception if an I/O error occurs
	 */
	public PhotoProject getVirtualPanoramas(ObjectWrapper inPhoto) throws Exception;

	/**
	 * Gives true if a point cloud is available for this project type.
	 *
	 * @param inUser current user
	 * @param inProject selected project panorama
	 * @return true if a point cloud is available
	 * @throws Exception if an I/O error occurs
	 */
	public boolean hasPointCloud(MappingUser inUser, ObjectWrapper inProject) throws Exception;

	/**
	 * Gives the point cloud intersection of the given panorama.
	 *
	 * @param inUser current user
	 * @param inProject selected project panorama
	 * @param inX point x relative to the image size (in [0:width])
	 * @param inY point y relative to the image size (in [0:height])
	 * @return measurement related to the given panorama
	 * @throws Exception if an I/O error occurs
	 */
	public PointCloudMeasurement getPointCloudIntersection(MappingUser inUser, ObjectWrapper inProject, double inX, double inY) throws Exception;

	/**
	 * Returns the trajectories of the current project. May return one or more
	 * trajectories, if multiple cameras are available.
	 *
	 * @return trajectories or gnss coordinates of the current project
	 * @throws Exception if an I/O error occurs
	 */
	public Trajectory[] getTrajectories() throws Exception;

	/**
	 * Gives true if project properties can be edited.
	 *
	 * @return true if project properties can be editable
	 */
	public boolean canEditProjectProperties();

	/**
	 * Edit current project properties. Call this method only if project
	 * properties can be edited.
	 * 
	 * @param inPanorama current viewer to reload
	 */
	public void editProjectProperties(PanoramaViewer inPanorama);

	/**
	 * Shows or hides the given annotations step in the current project.
	 * 
	 * @param inStep annotations step
	 * @param inShow true to show the step
	 */
	public void showAnnotationsStep(String inStep, boolean inShow);

	/**
	 * Gives true if current project type can have multiple directories, i.e.
	 * several runs or several projects.
	 * 
	 * @return true if we can open another run or project
	 */
	public boolean canOpenAnotherRunOrProject();
}
