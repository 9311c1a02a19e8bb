package com.torvibex.app.ext.softcopy.manager;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.softcopy.model.SoftCopyObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Holds the softcopy objects of one project: one per photo of its photo dataset, with the camera
 * position, the pan of the photo and the ground height below it (from the DEM of the project,
 * else its reference height). A pair of them opens in the stereo viewer, looking down from
 * between the two cameras.
 */
public final class SoftCopyManager {

    /** The photo datasets of a project, in the order they are looked for. */
    private static final String[] PHOTO_DATASETS = {Project.TYPE_PHOTO_PLANAR, Project.TYPE_PHOTO_PANORAMA};

    private Project project;
    private final ArrayList<SoftCopyObject> objects = new ArrayList<SoftCopyObject>();

    /**
     * Keep the objects when they belong to the given project, else drop them and follow the new
     * project (null when the project is closed).
     *
     * @param project The project now opened, or null.
     */
    public void checkObjects(Project project) {
        /* Objects of another project are dropped. */
        if (project != this.project) {
            objects.clear();
        }
        this.project = project;
    }

    /**
     * Compute the softcopy objects of a project, one per photo, ordered by photo id.
     *
     * @param project The project.
     * @param dem     The elevation model of the project, or null to use its reference height.
     */
    public void createObjects(Project project, DEM dem) {
        this.project = project;
        objects.clear();
        if (project == null) {
            return;
        }
        try {
            /* The photos of the project. */
            I_DataSet photoDataSet = null;
            for (String name : PHOTO_DATASETS) {
                if ((photoDataSet = project.getDataSet(name)) != null) {
                    break;
                }
            }
            if (photoDataSet == null) {
                Message.printWarning("SoftCopyManager", "No photos in project '" + project.getName() + "'");
                return;
            }
            ObjectWrapper[] photos = Project.getPhotosFromDataSet(photoDataSet, null, null);

            /* One object a photo, with the ground below its camera. */
            for (ObjectWrapper photo : photos) {
                CRSCoordinate position = project.getPhotoPosition2(photo);
                double ground = project.getReferenceZ();
                MDouble height = new MDouble(0);
                if (dem != null && dem.getHeightValue(position, height, true)) {
                    ground = height.get();
                }
                objects.add(new SoftCopyObject(project.getPhotoId(photo), position, project.getNorthPanAngle(photo), ground));
            }
            objects.sort(Comparator.comparing(SoftCopyObject::getPhotoId));
            Message.print("SoftCopyManager", "Created " + objects.size() + " softcopy objects");
        } catch (Exception e) {
            Message.printError("SoftCopyManager", e, "Error while creating the softcopy objects");
            objects.clear();
        }
    }

    /**
     * Drop the softcopy objects; the project stays.
     */
    public void clearObjects() {
        objects.clear();
    }

    /**
     * @return true when softcopy objects were computed for the project.
     */
    public boolean hasObjects() {
        return !objects.isEmpty();
    }

    /**
     * @return The softcopy objects (empty when none).
     */
    public ArrayList<SoftCopyObject> getObjects() {
        return objects;
    }

    /**
     * Find a softcopy object by its photo id.
     *
     * @param photoId The photo id.
     * @return The object, or null.
     */
    public SoftCopyObject findObject(String photoId) {
        for (SoftCopyObject object : objects) {
            if (object.getPhotoId().equals(photoId)) {
                return object;
            }
        }
        return null;
    }

    /**
     * @return The reference pan of the project ('absolute pan', degrees), or the default.
     */
    public double getReferencePan() {
        return project == null ? Project.DEFAULT_REFERENCE_PAN : project.getReferencePan();
    }

    /**
     * @return The near margin of the project, or the default.
     */
    public double getNearMargin() {
        return project == null ? Project.DEFAULT_NEAR_MARGIN : project.getNearMargin();
    }

    /**
     * Open a photo pair in the stereo viewer: the viewer turns stereo and looks straight down from
     * the middle of the two cameras, along the pan of the left photo.
     *
     * @param stereoViewer The stereo viewer of the desktop.
     * @param leftPhotoId  Id of the left photo.
     * @param rightPhotoId Id of the right photo.
     * @return true when the pair was opened.
     */
    public boolean openPhotoPair(ViewerComponent stereoViewer, String leftPhotoId, String rightPhotoId) {
        SoftCopyObject left = findObject(leftPhotoId);
        SoftCopyObject right = findObject(rightPhotoId);
        if (stereoViewer == null || left == null || right == null) {
            Message.printWarning("SoftCopyManager", "Cannot open the photo pair " + leftPhotoId + " - " + rightPhotoId);
            return false;
        }
        /* The middle of the two cameras, in the CRS of the left one. */
        String crs = left.getPosition().getCRS();
        Coordinate a = left.getPosition().getCoordinate();
        Coordinate b = right.getPosition().transformTo(crs).getCoordinate();
        OPoint3D middle = new OPoint3D((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2, false);
        Message.print("SoftCopyManager", "Open the photo pair " + leftPhotoId + " - " + rightPhotoId + " (base "
                + left.getBase(right) + ")");

        MapViewer viewer = stereoViewer.getMapViewer();
        viewer.setStereo(true);
        /* A perspective viewer keeps its tilt within a range: let it look straight down. */
        viewer.setViewTiltRange(-90, viewer.getViewTiltMax());
        viewer.setViewPositionAndAngles(crs, middle, left.getPan(), -90, 0, 0, true);
        return true;
    }
}
