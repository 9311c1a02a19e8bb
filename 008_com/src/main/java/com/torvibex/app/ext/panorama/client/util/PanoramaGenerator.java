package com.torvibex.app.ext.panorama.client.util;

import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Colors;

import java.util.Properties;

/**
 * Generates the image of a photo for a photo viewer: the data type, project and photo to show
 * are set first, the image is made when FuturePanorama loads it. While navigation plays, the
 * segmentations are left out so the images come fast; they return when the photo is loaded
 * again.
 */
public final class PanoramaGenerator {

    /** Data type */
    private MoMaDataType dataType;
    /** Project */
    private Project project;
    /** Photo */
    private ObjectWrapper photo;
    /** Viewer told when a partly loaded image is complete (may be null) */
    private PhotoSpatialViewer photoSpatialViewer;

    /**
     * Set the data type, project and photo to show, and the viewer showing it.
     *
     * @param dataType the data type
     * @param project the project of the photo
     * @param photo the photo
     * @param photoSpatialViewer the viewer (may be null)
     */
    public final void showPhoto(MoMaDataType dataType, Project project, ObjectWrapper photo, PhotoSpatialViewer photoSpatialViewer) {
        // All values are replaced together, so getters always describe the same request.
        this.dataType = dataType;
        this.project = project;
        this.photo = photo;
        this.photoSpatialViewer = photoSpatialViewer;
    }

    /**
     * Get data type
     *
     * @return the data type
     */
    public final MoMaDataType getDataType() {
        return dataType;
    }

    /**
     * Get the photo project for this generator
     *
     * @return the project
     */
    public final Project getPhotoProject() {
        return project;
    }

    /**
     * Get the photo
     *
     * @return the photo
     */
    public final ObjectWrapper getPhoto() {
        return photo;
    }

    /**
     * Get the options of the image of the photo: the segmentations of the data type, unless
     * navigation plays.
     *
     * @param navigationPlaying true while navigation plays
     * @return the options
     */
    final Properties getImageOptions(boolean navigationPlaying) {
        Properties options = new Properties();
        boolean segmentation = !navigationPlaying && dataType != null && dataType.showSegmentations();
        options.setProperty("SegmentationEnabled", "" + segmentation);
        if (segmentation) {
            options.setProperty("SegmentationColor", Colors.toString(dataType.getSegmentationColor()));
            options.setProperty("SegmentationTransparency", "" + dataType.getSegmentationTransparency());
        }
        return options;
    }

    /**
     * Get the image of the photo.
     *
     * @param navigationPlaying true while navigation plays (no segmentations)
     * @return the image, or null when no photo is set or it has no image
     * @throws Exception when the image cannot be read
     */
    public final PhotoImage getPanorama(boolean navigationPlaying) throws Exception {
        if (photo == null) {
            return null;
        }
        return project.getType().getPhotoImage(null, photo, null, getImageOptions(navigationPlaying), photoSpatialViewer, null);
    }
}
