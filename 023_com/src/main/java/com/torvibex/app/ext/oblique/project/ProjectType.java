package com.torvibex.app.ext.oblique.project;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.mutable.MBoolean;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Manages the data associated with a type of photo project.
 */
public interface ProjectType {

    /**
     * The type of project.
     *
     * @return The type.
     */
    public String getType();

    /**
     * Returns the user readable type description.
     *
     * @return The user readable type description.
     */
    public String getTypeDescription();

    // == Data loading ===========================================================================================

    /**
     * Closes the type.
     */
    public void close();

    /**
     * Resets the resources of the data type.
     *
     * @throws Exception If an error occurs while resetting the resources.
     */
    public void resetResources() throws Exception;

    // == Data source management =================================================================================

    /**
     * Returns the data set with the given local name.
     *
     * @param localName The local name, indicating the role of the data set in the project.
     * @return The associated data set.
     * @throws Exception If an error occurs while fetching the data set.
     */
    public I_DataSet getDataSet(String localName) throws Exception;

    /**
     * Returns the reference data sets.
     *
     * @return The reference data sets.
     * @throws Exception If an error occurs while fetching the data sets.
     */
    public ArrayList<I_DataSet> getReferenceDataSets() throws Exception;

    /**
     * Closes the data set identified by the local name.
     *
     * @param localName The object local name.
     * @throws Exception If the data set cannot be closed.
     */
    public void closeDataSet(String localName) throws Exception;

    // == Photo management =======================================================================================

    /**
     * Indicates if the photos are stored online.
     *
     * @return True if the photos are stored online.
     */
    public boolean hasOnlinePhotos();

    /**
     * Returns the total photo count.
     *
     * @param modifierMD5 Optional modifier MD5, or null if no modifier is wanted.
     * @return The total photo count.
     */
    public int getPhotoCount(String modifierMD5) throws Exception;

    /**
     * Searches for photos.
     *
     * @param modifierMD5 Optional modifier MD5, or null if no modifier is wanted.
     * @param user        The mapping user.
     * @param nameFilter  The name filter.
     * @param mapBounds   The map bounds that photos must touch.
     * @param clear       The clear flag.
     * @return The found photos.
     * @throws Exception If an error occurs while searching photos.
     */
    public ObjectWrapper[] findPhotos(String modifierMD5,
                                      MappingUser user,
                                      String nameFilter,
                                      SpatialBounds mapBounds,
                                      boolean clear) throws Exception;


    /**
     * Returns one wrapper rather than an array, chosen by photoId and timestamp. modifierMD5 and
     * user carry the same names as in findPhotos.
     */
    public ObjectWrapper findPhoto(String modifierMD5, MappingUser user, long photoId, long timestamp) throws Exception;

    /**
     * Finds the nearest photo at the given position.
     *
     * @param user      The mapping user.
     * @param position  The map position.
     * @return The photo data set object.
     */
    public ObjectWrapper findNearestPhoto(String modifierMD5, MappingUser user, Point2D.Double position) throws Exception;

    /**
     * Finds the photos near the given photo.
     *
     * @param user  The mapping user.
     * @param photo The photo.
     * @return The photos nearby.
     */
    public ObjectWrapper[] findNearbyPhotos(MappingUser user, ObjectWrapper photo) throws Exception;

    /**
     * Returns the local geographic coordinates system for the given photo.
     *
     * @param photo The photo.
     * @return The name of the local coordinates system.
     */
    public String getPhotoLocalCRS(ObjectWrapper photo);

    /**
     * Returns the names of the attributes used for calculation for the given photo.
     *
     * @param photo         The photo.
     * @param geographicCRS The geographic CRS.
     * @return The names of the attributes.
     */
    public String[] getPhotoAttributeName(ObjectWrapper photo, String geographicCRS) throws Exception;

    /**
     * Returns the value of an attribute of the given photo.
     * <p>The attribute is one of the names declared in {@link PhotoAttributes}:</p>
     * <ul>
     * <li>{@link PhotoAttributes#PHOTOID}</li>
     * <li>{@link PhotoAttributes#RUN_NAME}</li>
     * <li>{@link PhotoAttributes#PHOTO_NAME}</li>
     * <li>{@link PhotoAttributes#TIMESTAMP}</li>
     * <li>{@link PhotoAttributes#NORTH_PAN}</li>
     * <li>{@link PhotoAttributes#NORTH_TILT}</li>
     * <li>{@link PhotoAttributes#NORTH_ROLL}</li>
     * <li>{@link PhotoAttributes#VEHICLE_PAN}</li>
     * <li>{@link PhotoAttributes#GROUND_LEVEL_OFFSET}</li>
     * <li>{@link PhotoAttributes#PHOTO_CENTER_X}</li>
     * <li>{@link PhotoAttributes#PHOTO_CENTER_Y}</li>
     * <li>{@link PhotoAttributes#PHOTO_CENTER_Z}</li>
     * <li>{@link PhotoAttributes#PHOTO_ORIGIN_X}</li>
     * <li>{@link PhotoAttributes#PHOTO_ORIGIN_Y}</li>
     * </ul>
     *
     * @param photo         The photo.
     * @param attributeName The name of the attribute to return.
     * @param found         Output parameter, that will be set to true if the attribute has been found.
     * @return The attribute value.
     */
    public Object getPhotoAttribute(ObjectWrapper photo, String attributeName, MBoolean found) throws Exception;

    /**
     * Returns the names of the image files for the given photo.
     *
     * @param photo The photo.
     * @return The image file names.
     */
    public String[] getPhotoImageFileNames(ObjectWrapper photo) throws Exception;

    /**
     * Returns the names of the image files for the given photo.
     *
     * @param photo             The photo.
     * @param includeThumbnails Indicates if the thumbnails must be included.
     * @param includeOriginals  Indicates if the original images must be included.
     * @param found             Output parameter, that will be set to true if at least one image has been found.
     * @return The image names.
     */
    public String[] getPhotoImageFileNames(ObjectWrapper photo, boolean includeThumbnails, boolean includeOriginals, MBoolean found) throws Exception;

    /**
     * Returns the projection of the given photo.
     *
     * @param mappingUser    The mapping user.
     * @param photo          The photo.
     * @param projectionName The projection name.
     * @param alwaysDownload Always download the file from the server.
     * @return The projection.
     */
    public PhotoProjection getPhotoProjection(MappingUser mappingUser,
                                              ObjectWrapper photo,
                                              String projectionName,
                                              boolean alwaysDownload) throws Exception;


    /**
     * Returns the photo image structure of the given photo.
     *
     * @param mappingUser The mapping user.
     * @param photo       The photo.
     * @param imageName   The image name.
     * @return The photo image.
     * @throws Exception If the photo image cannot be fetched.
     */
    public PhotoImage getPhotoImage(MappingUser mappingUser, ObjectWrapper photo, String imageName) throws Exception;

    // == Editing ================================================================================================

    /**
     * Indicates if the project properties can be edited.
     *
     * @return True if the project properties can be edited.
     */
    public boolean canEditProjectProperties();

    /**
     * Edits the project properties.
     *
     * @param viewerManager The oblique viewer manager.
     */
    public void editProjectProperties(ObliqueViewerManager viewerManager);

    // == Miscellaneous ==========================================================================================

    /**
     * Returns the point cloud intersection at the given location in the given view.
     *
     * @param mappingUser The mapping user.
     * @param photo       The photo.
     * @param cameraX     The camera X axis position.
     * @param cameraY     The camera Y axis position.
     * @return The point cloud intersection descriptor.
     * @throws Exception If an error occurs while calculating the point cloud intersection.
     */
    public PointCloudMeasurement getPointCloudIntersection(MappingUser mappingUser,
                                                           ObjectWrapper photo,
                                                           double cameraX,
                                                           double cameraY) throws Exception;

}
