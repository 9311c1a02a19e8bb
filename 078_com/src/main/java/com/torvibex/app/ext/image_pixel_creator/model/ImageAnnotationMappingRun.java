package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.annotation.AnnotationManager;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;

/**
 * A mapping run (project) offered for image annotation: its images, either the sphericals
 * (panoramas) or the planars, each as an image annotation item telling which annotations it has.
 */
public final class ImageAnnotationMappingRun {

    private final Project project;
    private final String mappingRunFileName;
    private ArrayList<ImageAnnotationItem> imageAnnotationItems = new ArrayList<ImageAnnotationItem>();

    /**
     * Create the mapping run of a project; its images are read on request.
     *
     * @param project The project.
     */
    public ImageAnnotationMappingRun(Project project) {
        this.project = project;
        this.mappingRunFileName = project.getProjectFileName();
    }

    /**
     * @return The project file of the run.
     */
    public String getMappingRunFileName() {
        return mappingRunFileName;
    }

    /**
     * The project of the run as the application has it open now (the viewer showing the run),
     * else the project the run was made with.
     *
     * @param application The application, or null.
     * @return The project.
     */
    public Project getMappingRun(Application application) {
        if (application != null) {
            IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithProjectFileName(application, mappingRunFileName);
            if (viewer != null && viewer.getProject() != null) {
                return viewer.getProject();
            }
        }
        return project;
    }

    /**
     * @return true when the run has spherical images (panoramas).
     */
    public boolean hasSphericals() {
        return hasDataSet(Project.TYPE_PHOTO_PANORAMA);
    }

    /**
     * @return true when the run has planar images.
     */
    public boolean hasPlanars() {
        return hasDataSet(Project.TYPE_PHOTO_PLANAR);
    }

    private boolean hasDataSet(String name) {
        try {
            return project.getDataSet(name) != null;
        } catch (Exception e) {
            Message.printError("ImageAnnotationMappingRun", e, "Error while get the '" + name + "' images");
            return false;
        }
    }

    /**
     * @return true when the user chooses between the sphericals and the planars: the run has both.
     */
    public boolean showOptions() {
        return hasSphericals() && hasPlanars();
    }

    /**
     * @return The image annotation items read last (empty before the first read).
     */
    public ArrayList<ImageAnnotationItem> getImageAnnotationItems() {
        return imageAnnotationItems;
    }

    /**
     * Read the image annotation items of the sphericals or of the planars.
     *
     * @param sphericals  true for the sphericals, false for the planars.
     * @param application The application, or null.
     * @param monitor     The progress monitor, or null.
     * @return The items.
     */
    public ArrayList<ImageAnnotationItem> getImageAnnotationItems(boolean sphericals, Application application, ProgressMonitor monitor) {
        imageAnnotationItems = AnnotationManager.getImageAnnotationItems(getMappingRun(application), sphericals, monitor);
        Message.print("ImageAnnotationMappingRun", "Number of images = " + imageAnnotationItems.size());
        return imageAnnotationItems;
    }

    /**
     * Read again which annotations the items have.
     *
     * @param application  The application, or null.
     * @param pixels       true to read the 2D objects again.
     * @param segmentation true to read the 2D segmentations again.
     * @param monitor      The progress monitor, or null.
     */
    public void refreshImageAnnotationItems(Application application, boolean pixels, boolean segmentation, ProgressMonitor monitor) {
        AnnotationManager.refreshImageAnnotationItems(pixels, segmentation, imageAnnotationItems, monitor);
    }

    /**
     * Take over the items read by an earlier run object of the same project.
     *
     * @param items The items, or null to keep the current ones.
     */
    public void addImageAnnotationItems(ArrayList<ImageAnnotationItem> items) {
        if (items != null) {
            imageAnnotationItems = items;
        }
    }
}
