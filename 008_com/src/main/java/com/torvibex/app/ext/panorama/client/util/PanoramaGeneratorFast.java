package com.torvibex.app.ext.panorama.client.util;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * Fast mode of PanoramaGenerator
 */
public final class PanoramaGeneratorFast {

    /** Data type */
    private MoMaDataType dataType;
    /** Project */
    private Project project;
    /** Photo */
    private ObjectWrapper photo;

    /**
     * Set the data type, project and photo to show
     *
     * @param dataType
     * @param project
     * @param photo
     */
    public final void showPhoto(MoMaDataType dataType, Project project, ObjectWrapper photo) {


        // All three values are replaced together, so getters always describe the same request.
        this.dataType = dataType;
        this.project = project;

        this.photo = photo;

    }

    /**
     * Get data type
     *
     * @return
     */
    public final MoMaDataType getDataType() {
        return dataType;
    }

    /**
     * Get the photo project for this generator
     *
     * @return
     */
    public final Project getPhotoProject() {
        return project;
    }

    /**
     * Get unique photo
     *
     * @return
     */
    public final ObjectWrapper getPhoto() {
        return photo;
    }

    /**
     * Get the panorama
     *
     * @return
     */
    public final PhotoImage getPanorama() throws Exception {
        PhotoImage panorama = null;
        // Returns null when no photo is set. When a photo is set, project must be non-null as
        // well, since showPhoto sets both together.
        if (photo != null) {
            panorama = project.getType().getPhotoPanoramaImage(photo);
        }
        return panorama;

    }
}
