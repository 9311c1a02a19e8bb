package com.torvibex.app.ext.panorama.publics;

import com.torvibex.app.ext.panorama.client.image.ImageViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.awt.Container;
import java.awt.image.BufferedImage;

/**
 * Public interface to give access to photo viewers
 */
public interface IPhotoViewer {

    /**
     * @return The photo viewer's ID (used to close it or find it)
     */
    public int getViewerId();


    /**
     * @return The photo viewer's display mode
     */
    public int getViewerMode();


    /**
     * Return the id of the photo
     * @return the id of the photo
     */
    public String getPhotoId ();


    /**
     * @return The photo viewer's current photo name.
     */
    public String getPhotoName ();


    /**
     * @return The photo camera name.
     */
    public String getCameraName ();


    /**
     * @return The ObjectWrapper displayed in the Photo Viewer
     */
    public ObjectWrapper getMapObject();


    /**
     * @return The ObjectWrapper that contain the nearby camera the planar image associated  to the photo viewer.
     */
    public ObjectWrapper getActiveNearbyPlanarPhoto();


    /**
     * @return The ObjectWrappers the nearby cameras viewers.
     */
    public ObjectWrapper[] getNearbyMapObjects();


    /**
     * @return The 3D viewer associated to the panoramic image of the photo viewer
     */
    public Viewer getSpatialViewer();


    /**
     * @return The 2D viewer associated to the planar image of the photo viewer
     */
    public ImageViewer getImageViewer();


    /**
     * @return The rotation angle of the image shown in the current view, in degrees
     */
    public double  getPan();


    /**
     * @return The inclination angle of the image, in degrees
     */
    public double  getTilt();


    /**
     * @return The current field of view
     */
    public double getFOV();


    /**
     * @return the control panel if it exists. Null otherwise.
     */
    public Container getControlPanel ();


    /**
     * @return the current viewer's snapshot in a BufferedImage object
     */
    public BufferedImage getSnapshot ();

    /**
     * @param aspect  the desired aspect (= Width/Height)
     * @return Snaphot of the panoramic image visible at the current Field of View, with a fixed aspect (= Width / Height)
     */
    public BufferedImage getFixedAspectSnapshot(float aspect);


    /**
     * Takes no size, unlike getDimensionSnapshot. The two flags choose whether overlays and labels
     * are drawn into the image.
     */
    public BufferedImage getFixedSnapshot(boolean overlays, boolean labels);


    /**
     * Get the rotation angle of the image shown, relative to the north (if asked) or camera axis
     * @param relativeToNorth true to form angle with north, false for angle with vehicle direction
     * @return the computed angle in radian
     */
    double getSnapshotPan(boolean relativeToNorth) throws Exception;


    /**
     * Uses the same overlay and label flags as getFixedSnapshot, but the output size is given
     * explicitly in pixels.
     */
    public BufferedImage getDimensionSnapshot(int width, int height, boolean overlays, boolean labels);


    /**
     * Turns the viewer's close function on with true and off with false.
     */
    public void setCloseFunction(boolean enable);


    public void reloadPhoto();


    /**
     * Legend panel for the point cloud layer. isPointCloudImageOn reports whether that image is
     * currently shown.
     */
    public PointCloudLayerControlPanel getPointCloudLegendPanel();


    public boolean isPointCloudImageOn();


    /**
     * @return The nearby planar photos (including the current photo).
     */
    public ObjectWrapper [] getAlternativePhotos();


    /**
     * @return The focus coordinate (XYZ) of the nearby planar photos
     */
    public CRSCoordinate getAlternativeFocusCoordinate();


    /**
     * Select the XYZ of a photo from the sidebar list
     * @param photo the selected photo
     */
    public void selectPhotoFromSidebar(ObjectWrapper photo);


    /**
     * Direction is a plain String, and no set of allowed values is declared here.
     * setImageDirection takes the same form.
     */
    public String getImageDirection();


    public void setImageDirection(String direction);


    public void setAutoPlayThroughPhoto();


    /**
     * Moves to activePhoto in one call, with the focus and vehicle positions and the sidebar
     * photos. updateNavigationView chooses whether the navigation view is refreshed as part of the
     * move.
     */
    void move (ObjectWrapper activePhoto, CRSCoordinate focusCoordinate, CRSCoordinate vehicleCoordinate, ObjectWrapper [] alternativePhotos, boolean updateNavigationView);


    /**
     * Refreshes only the navigation images from a focus coordinate and sidebar photos, without
     * taking a new active photo.
     */
    void refreshNavigationImages(CRSCoordinate focusCoordinate, ObjectWrapper[] sidebarPhotos);
}
