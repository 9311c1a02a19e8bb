package com.torvibex.app.ext.blurring.objects;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.image.ImageViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurZone;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseZone;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * A photo viewer of the panorama viewer seen by the blurring tool: its photo, the image file of
 * the photo and the blur and erase regions of that image, read from and saved to the zone files
 * (`<image>_blur.xml`, `<image>_erase.xml`) of the image directory.
 */
public final class BlurViewer {

    /** Type of the blur regions */
    public static final String BLUR = "blur";

    /** Type of the erase regions */
    public static final String ERASE = "erase";

    private final IPanoramaViewer panoramaViewer;
    private final IPhotoViewer photoViewer;
    private final ObjectWrapper photo;
    private final String imagePath;
    private final ArrayList<BlurRegion> blurRegions = new ArrayList<BlurRegion>();
    private PanoramaPhotoData panoramaPhotoData;
    private boolean changed;

    /**
     * Create the blur viewer of a photo viewer and read the zones of its image.
     *
     * @param panoramaViewer the panorama viewer
     * @param photoViewer    the photo viewer
     */
    public BlurViewer(IPanoramaViewer panoramaViewer, IPhotoViewer photoViewer) {
        this.panoramaViewer = panoramaViewer;
        this.photoViewer = photoViewer;
        this.photo = photoViewer.getMapObject();
        this.imagePath = findImagePath();
        loadRegions();
    }

    /* The first image file of the photo. */
    private String findImagePath() {
        try {
            Project project = panoramaViewer.getProject();
            if (project == null || photo == null) {
                return null;
            }
            String[] names = project.getType().getPhotoImageFileNames(photo);
            return names == null || names.length == 0 ? null : names[0];
        } catch (Exception e) {
            Message.printError("BlurViewer", e, "Error while get the image file of the photo");
            return null;
        }
    }

    /** Read the regions of the zone files of the image again; unsaved changes are dropped. */
    public void loadRegions() {
        blurRegions.clear();
        changed = false;
        if (imagePath == null) {
            return;
        }
        BlurManager.BlurType[] blurTypes = BlurManager.getBlurTypes(imagePath);
        if (blurTypes != null) {
            for (int t = 0; t < blurTypes.length; t++) {
                for (BlurZone zone : blurTypes[t].getZones(imagePath)) {
                    blurRegions.add(new BlurRegion(getViewer(), BLUR, getNextId(BLUR), blurTypes[t].getName(), false, t, zone.getRectangle()));
                }
            }
        }
        EraseManager.EraseType[] eraseTypes = EraseManager.getEraseTypes(imagePath);
        if (eraseTypes != null) {
            for (int t = 0; t < eraseTypes.length; t++) {
                for (EraseZone zone : eraseTypes[t].getZones(imagePath)) {
                    blurRegions.add(new BlurRegion(getViewer(), ERASE, getNextId(ERASE), eraseTypes[t].getName(), false, t, zone.getRectangle()));
                }
            }
        }
    }

    /**
     * Save the regions to the zone files of the image, each in the file of its type.
     *
     * @return true when saved
     */
    public boolean save() {
        if (imagePath == null) {
            return false;
        }
        try {
            BlurManager.BlurType[] blurTypes = BlurManager.getBlurTypes(imagePath);
            if (blurTypes != null) {
                for (int t = 0; t < blurTypes.length; t++) {
                    ArrayList<BlurZone> zones = new ArrayList<BlurZone>();
                    for (BlurRegion region : blurRegions) {
                        if (BLUR.equals(region.getType()) && region.getLabelType() == t && region.getPhotoRectangle() != null) {
                            zones.add(new BlurZone(region.getPhotoRectangle()));
                        }
                    }
                    blurTypes[t].saveZones(imagePath, zones);
                }
            }
            EraseManager.EraseType[] eraseTypes = EraseManager.getEraseTypes(imagePath);
            if (eraseTypes != null) {
                for (int t = 0; t < eraseTypes.length; t++) {
                    ArrayList<EraseZone> zones = new ArrayList<EraseZone>();
                    for (BlurRegion region : blurRegions) {
                        if (ERASE.equals(region.getType()) && region.getLabelType() == t && region.getPhotoRectangle() != null) {
                            zones.add(new EraseZone(region.getPhotoRectangle()));
                        }
                    }
                    eraseTypes[t].saveZones(imagePath, zones);
                }
            }
            changed = false;
            Message.print("BlurViewer", "Saved " + blurRegions.size() + " region(s) of " + imagePath);
            return true;
        } catch (Exception e) {
            Message.printError("BlurViewer", e, "Error while save the regions of " + imagePath);
            return false;
        }
    }

    /** @return the photo viewer */
    public IPhotoViewer getPhotoViewer() {
        return photoViewer;
    }

    /** @return the spatial viewer of the photo viewer */
    public Viewer getViewer() {
        return photoViewer.getSpatialViewer();
    }

    /** @return the image viewer of the photo viewer */
    public ImageViewer getImageViewer() {
        return photoViewer.getImageViewer();
    }

    /** @return the photo shown when the blur viewer was made */
    public ObjectWrapper getPhoto() {
        return photo;
    }

    /** @return the image file of the photo, or null */
    public String getImagePath() {
        return imagePath;
    }

    /** @return the panorama data of the photo (loaded once), or null */
    public PanoramaPhotoData getPanoramaPhotoData() {
        if (panoramaPhotoData == null && photo != null) {
            try {
                Project project = panoramaViewer.getProject();
                if (project != null) {
                    panoramaPhotoData = PanoramaPhotoData.createPanoramaData(panoramaViewer.getProjectDataType(), project,
                            photo, project.getType().getPhotoPanoramaImage(photo), null);
                }
            } catch (Exception e) {
                Message.printError("BlurViewer", e, "Error while load the panorama of the photo");
            }
        }
        return panoramaPhotoData;
    }

    /** @return the regions (live list) */
    public ArrayList<BlurRegion> getBlurRegions() {
        return blurRegions;
    }

    /**
     * Add a region.
     *
     * @param region the region
     */
    public void addBlurRegion(BlurRegion region) {
        blurRegions.add(region);
        changed = true;
    }

    /**
     * Remove a region.
     *
     * @param region the region
     * @return true when it was there
     */
    public boolean removeBlurRegion(BlurRegion region) {
        boolean removed = blurRegions.remove(region);
        changed |= removed;
        return removed;
    }

    /** Mark the regions changed (a region was moved or resized). */
    public void setChanged() {
        changed = true;
    }

    /** @return true when the regions changed since reading or saving */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Get the next region number of a type.
     *
     * @param type "blur" or "erase"
     * @return the highest number of the type plus one
     */
    public int getNextId(String type) {
        int max = 0;
        for (BlurRegion region : blurRegions) {
            if (region.getType().equals(type)) {
                max = Math.max(max, region.getId());
            }
        }
        return max + 1;
    }

    /**
     * Get the description of a region drawn by the user.
     *
     * @param type "blur" or "erase"
     * @return the description
     */
    public String getManualDescription(String type) {
        return "manual " + type + " " + getNextId(type);
    }

    /**
     * Get the index of the type of the image directory a new region of the type goes to: the
     * first one of the configuration.
     *
     * @param type "blur" or "erase"
     * @return the index, 0
     */
    public int getBlurringType(String type) {
        return 0;
    }
}
