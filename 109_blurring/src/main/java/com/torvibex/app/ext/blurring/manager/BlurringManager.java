package com.torvibex.app.ext.blurring.manager;

import com.torvibex.app.ext.blurring.BlurringExtension;
import com.torvibex.app.ext.blurring.control.ControlCenter;
import com.torvibex.app.ext.blurring.function.BlurFunction;
import com.torvibex.app.ext.blurring.objects.BlurRegion;
import com.torvibex.app.ext.blurring.objects.BlurViewer;
import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.ImageDirManager;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPanorama;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Runs the blurring tool on the photo viewers of the panorama viewer: it makes a blur viewer and
 * a blur function for each photo viewer, keeps the region being drawn, the selected and the
 * edited region, saves the regions to the zone files of the images, and maps regions between
 * photo pixels and the spatial (panorama) view.
 */
public final class BlurringManager {

    /** Points along each side of a region outline in the spatial view */
    private static final int SIDE_SAMPLES = 8;

    /** Distance in view pixels from a corner that grabs it */
    private static final int CORNER_RADIUS = 6;

    private final BlurringExtension extension;
    private final ArrayList<BlurViewer> blurViewers = new ArrayList<BlurViewer>();
    private final ArrayList<BlurFunction> blurFunctions = new ArrayList<BlurFunction>();
    private boolean blurConfiguration;
    private boolean eraseConfiguration;
    private boolean functionActive;
    private BlurRegion newBlurRegion;
    private BlurRegion selectedBlurRegion;
    private BlurRegion editBlurRegion;
    private Point firstPressedNewPoint;
    private Point firstPressedNewPointOnPhoto;

    /**
     * Constructor.
     *
     * @param extension the blurring extension
     */
    public BlurringManager(BlurringExtension extension) {
        this.extension = extension;
    }

    /** @return the control center */
    public ControlCenter getControlCenter() {
        return extension.getControlCenter();
    }

    // -------------------------------------------------------------------- configuration

    /** @param blur true when an image directory has a blur configuration */
    public void setBlurConfiguration(boolean blur) {
        this.blurConfiguration = blur;
    }

    /** @param erase true when an image directory has an erase configuration */
    public void setEraseConfiguration(boolean erase) {
        this.eraseConfiguration = erase;
    }

    /** @return true when an image directory has a blur configuration */
    public boolean hasBlurConfiguration() {
        return blurConfiguration;
    }

    /** @return true when an image directory has an erase configuration */
    public boolean hasEraseConfiguration() {
        return eraseConfiguration;
    }

    // -------------------------------------------------------------------- viewers

    /**
     * Follow the photo viewers of the panorama viewer: a blur viewer and function is made for
     * each new photo viewer, the ones whose viewer went are saved and dropped.
     *
     * @param panoramaViewer the panorama viewer, or null
     * @param reset          true to drop all blur viewers first (another panorama viewer)
     */
    public void changedViewers(IPanoramaViewer panoramaViewer, boolean reset) {
        if (reset) {
            savingAllBlurViewers();
            for (BlurFunction function : blurFunctions) {
                function.deactivate();
            }
            blurViewers.clear();
            blurFunctions.clear();
            clearRegionStates();
        }
        if (panoramaViewer == null) {
            return;
        }
        /* Drop viewers no longer shown or showing another photo. */
        ArrayList<IPhotoViewer> shown = new ArrayList<IPhotoViewer>();
        for (int i = 0; i < panoramaViewer.getPhotoViewerCount(); i++) {
            shown.add(panoramaViewer.getPhotoViewer(i));
        }
        for (int i = blurViewers.size() - 1; i >= 0; i--) {
            BlurViewer blurViewer = blurViewers.get(i);
            IPhotoViewer photoViewer = blurViewer.getPhotoViewer();
            if (!shown.contains(photoViewer) || photoViewer.getMapObject() != blurViewer.getPhoto()) {
                if (blurViewer.isChanged()) {
                    blurViewer.save();
                }
                blurFunctions.get(i).deactivate();
                blurViewers.remove(i);
                blurFunctions.remove(i);
            }
        }
        /* Add the new ones. */
        for (IPhotoViewer photoViewer : shown) {
            if (findBlurViewer(photoViewer) == null && photoViewer.getMapObject() != null) {
                addBlurViewer(new BlurViewer(panoramaViewer, photoViewer));
            }
        }
        clearRegionStates();
    }

    /**
     * Add a blur viewer with its blur function (active when the tool is).
     *
     * @param blurViewer the blur viewer
     * @return its blur function
     */
    public BlurFunction addBlurViewer(BlurViewer blurViewer) {
        BlurFunction function = new BlurFunction(this, blurViewer);
        blurViewers.add(blurViewer);
        blurFunctions.add(function);
        if (functionActive) {
            function.activate();
        }
        return function;
    }

    /* The blur viewer of a photo viewer. */
    private BlurViewer findBlurViewer(IPhotoViewer photoViewer) {
        for (BlurViewer blurViewer : blurViewers) {
            if (blurViewer.getPhotoViewer() == photoViewer) {
                return blurViewer;
            }
        }
        return null;
    }

    /**
     * Get the blur viewer of a spatial viewer.
     *
     * @param viewer the spatial viewer
     * @return the blur viewer, or null
     */
    public BlurViewer getBlurViewer(Viewer viewer) {
        for (BlurViewer blurViewer : blurViewers) {
            if (blurViewer.getViewer() == viewer) {
                return blurViewer;
            }
        }
        return null;
    }

    /** @return the blur viewers */
    public ArrayList<BlurViewer> getBlurViewers() {
        return blurViewers;
    }

    /** @return the number of blur viewers */
    public int sizeBlurViewers() {
        return blurViewers.size();
    }

    /** @return the number of regions over all blur viewers */
    public int sizeAllBlurRegions() {
        int size = 0;
        for (BlurViewer blurViewer : blurViewers) {
            size += blurViewer.getBlurRegions().size();
        }
        return size;
    }

    /**
     * Switch the blur functions on or off.
     *
     * @param activate true to switch on
     */
    public void activatedBlurFunction(boolean activate) {
        if (!activate) {
            deactivatedBlurFunction();
            return;
        }
        functionActive = true;
        for (BlurFunction function : blurFunctions) {
            function.activate();
        }
    }

    /** Switch the blur functions off, saving the changed regions, and untoggle the tool buttons. */
    public void deactivatedBlurFunction() {
        functionActive = false;
        for (BlurFunction function : blurFunctions) {
            function.deactivate();
        }
        savingAllBlurViewers();
        clearRegionStates();
        if (getControlCenter() != null) {
            getControlCenter().deselectBlurRegionsToggleButtons();
        }
    }

    /** Save the regions of every changed blur viewer. */
    public void savingAllBlurViewers() {
        for (BlurViewer blurViewer : blurViewers) {
            if (blurViewer.isChanged()) {
                blurViewer.save();
            }
        }
    }

    /** Write the photos of the blur viewers to the blur description dataset. */
    public void writeBlurDescriptions() {
        extension.writeBlurDescriptions(new ArrayList<BlurViewer>(blurViewers));
    }

    /** Render the image and spatial views of all blur viewers. */
    public void renderViewers() {
        for (BlurViewer blurViewer : blurViewers) {
            if (blurViewer.getImageViewer() != null) {
                blurViewer.getImageViewer().render();
            }
            Viewer viewer = blurViewer.getViewer();
            if (viewer != null && viewer.getViewComponent() != null) {
                viewer.getViewComponent().render(true);
            }
        }
    }

    /** Reload the photos of the blur viewers (after a blur or erase setting changed). */
    public void reloadPhotos() {
        for (BlurViewer blurViewer : blurViewers) {
            blurViewer.getPhotoViewer().reloadPhoto();
        }
    }

    // -------------------------------------------------------------------- search

    /**
     * Show the photo of an id of the open project.
     *
     * @param photoId the photo id
     */
    public void searchImage(String photoId) {
        Project project = extension.getOpenedProject();
        if (project == null || photoId == null || photoId.trim().length() == 0) {
            return;
        }
        openPhotoViewerWithPhotoId(project, photoId.trim());
    }

    /**
     * Open a photo viewer on the photo of an id.
     *
     * @param project the project holding the photo
     * @param photoId the photo id
     */
    public void openPhotoViewerWithPhotoId(Project project, String photoId) {
        try {
            if (project == null) {
                return;
            }
            I_DataSet dataSet = ImageDirManager.getPhotoDataSet(project);
            ObjectWrapper photo = dataSet == null ? null : Project.findPhotoInDataSet(dataSet, photoId);
            if (photo == null) {
                Message.printWarning("BlurringManager", "Photo '" + photoId + "' not found");
                return;
            }
            IPanoramaViewer panoramaViewer = extension.getPanoramaViewer();
            if (panoramaViewer != null) {
                panoramaViewer.addPhotoViewer(photo, null, null);
            }
        } catch (Exception e) {
            Message.printError("BlurringManager", e, "Error while open photo '" + photoId + "'");
        }
    }

    // -------------------------------------------------------------------- region states

    /* Drop the drawn, selected and edited region. */
    private void clearRegionStates() {
        newBlurRegion = null;
        selectedBlurRegion = null;
        editBlurRegion = null;
    }

    /**
     * @param viewer the spatial viewer
     * @return the regions of its blur viewer, or null
     */
    public ArrayList<BlurRegion> getBlurRegions(Viewer viewer) {
        BlurViewer blurViewer = getBlurViewer(viewer);
        return blurViewer == null ? null : blurViewer.getBlurRegions();
    }

    /**
     * @param viewer the spatial viewer
     * @return the region being drawn in the viewer, or null
     */
    public BlurRegion getNewBlurRegion(Viewer viewer) {
        return newBlurRegion != null && newBlurRegion.getViewer() == viewer ? newBlurRegion : null;
    }

    /** @param region the region being drawn */
    public void setNewBlurRegion(BlurRegion region) {
        this.newBlurRegion = region;
    }

    /** Drop the region being drawn. */
    public void clearNewBlurRegion() {
        newBlurRegion = null;
    }

    /**
     * Add the region being drawn in a viewer to its blur viewer; a region without area is dropped.
     *
     * @param viewer the spatial viewer
     */
    public void addNewBlurRegion(Viewer viewer) {
        BlurRegion region = getNewBlurRegion(viewer);
        BlurViewer blurViewer = getBlurViewer(viewer);
        if (region == null || blurViewer == null) {
            return;
        }
        Rectangle r = region.getPhotoRectangle();
        if (r == null || r.width <= 1 || r.height <= 1) {
            Message.print("BlurringManager", "Blur region without area dropped");
            return;
        }
        blurViewer.addBlurRegion(region);
        blurViewer.save();
        writeBlurDescriptions();
    }

    /**
     * Make or update the region being drawn in a spatial viewer from a rectangle of view pixels.
     *
     * @param viewer        the spatial viewer
     * @param display       the projection of the view
     * @param viewRectangle the rectangle in view pixels
     * @param type          "blur" or "erase", null for the type of the control center
     */
    public void createNewBlurRegion(Viewer viewer, ViewProjection display, Rectangle viewRectangle, String type) {
        BlurViewer blurViewer = getBlurViewer(viewer);
        PhotoProjection projection = getPanoramaProjection(blurViewer);
        if (projection == null) {
            return;
        }
        String blurType = type != null ? type : getControlCenter().getType();
        if (blurType == null) {
            return;
        }
        Rectangle photoRectangle = viewToPhoto(viewRectangle, display, projection);
        if (photoRectangle == null) {
            return;
        }
        int halfWidth = blurViewer.getPanoramaPhotoData().getPanoImage().getWidth() / 2;
        if (newBlurRegion == null || newBlurRegion.getViewer() != viewer) {
            newBlurRegion = new BlurRegion(viewer, blurType, blurViewer.getNextId(blurType),
                    blurViewer.getManualDescription(blurType), true, blurViewer.getBlurringType(blurType), photoRectangle);
        } else {
            newBlurRegion.setPhotoRectangle(photoRectangle);
        }
        newBlurRegion.setViewerPolygon(getViewerPolygon(display, projection, photoRectangle, halfWidth));
    }

    /** @return the first point pressed for the region being drawn, in view pixels */
    public Point getFirstPressedNewPoint() {
        return firstPressedNewPoint;
    }

    /** @param point the first point pressed for the region being drawn, in view pixels */
    public void setFirstPressedNewPoint(Point point) {
        this.firstPressedNewPoint = point == null ? null : new Point(point);
    }

    /** @return the first point pressed for the region being drawn, on the photo */
    public Point getFirstPressedNewPointOnPhoto() {
        return firstPressedNewPointOnPhoto;
    }

    /** @param point the first point pressed for the region being drawn, on the photo */
    public void setFirstPressedNewPointOnPhoto(Point point) {
        this.firstPressedNewPointOnPhoto = point == null ? null : new Point(point);
    }

    /**
     * @param viewer the spatial viewer
     * @return the selected region when it belongs to the viewer, or null
     */
    public BlurRegion getSelectedBlurRegion(Viewer viewer) {
        return selectedBlurRegion != null && selectedBlurRegion.getViewer() == viewer ? selectedBlurRegion : null;
    }

    /**
     * Select a region of a blur viewer.
     *
     * @param blurViewer the blur viewer
     * @param region     the region, or null to clear the selection
     */
    public void setSelectedBlurRegion(BlurViewer blurViewer, BlurRegion region) {
        this.selectedBlurRegion = region;
    }

    /** Clear the selection. */
    public void clearSelectedBlurRegions() {
        selectedBlurRegion = null;
    }

    /**
     * @param viewer the spatial viewer
     * @return the region edited in the viewer, or null
     */
    public BlurRegion getEditBlurRegion(Viewer viewer) {
        return editBlurRegion != null && editBlurRegion.getViewer() == viewer ? editBlurRegion : null;
    }

    /**
     * @param viewer the spatial viewer
     * @return the region of the viewer that is being edited (the edited one), or null
     */
    public BlurRegion getBlurRegionForEditing(Viewer viewer) {
        return getEditBlurRegion(viewer);
    }

    /** @param region the region to edit */
    public void setEditBlurRegion(BlurRegion region) {
        this.editBlurRegion = region;
    }

    /** Stop editing. */
    public void clearEditBlurRegion() {
        editBlurRegion = null;
    }

    /**
     * Keep the changes of the region edited in a viewer.
     *
     * @param viewer the spatial viewer
     * @param delete true to delete the region instead
     */
    public void editBlurRegion(Viewer viewer, boolean delete) {
        BlurRegion region = getEditBlurRegion(viewer);
        BlurViewer blurViewer = getBlurViewer(viewer);
        if (region == null || blurViewer == null) {
            return;
        }
        if (delete) {
            blurViewer.removeBlurRegion(region);
        } else {
            blurViewer.setChanged();
        }
        blurViewer.save();
    }

    /**
     * Delete a region from its blur viewer and save.
     *
     * @param region the region
     */
    public void deleteBlurRegion(BlurRegion region) {
        if (region == null) {
            return;
        }
        BlurViewer blurViewer = getBlurViewer(region.getViewer());
        if (blurViewer != null && blurViewer.removeBlurRegion(region)) {
            blurViewer.save();
        }
        if (sameBlurRegions(region, selectedBlurRegion)) {
            selectedBlurRegion = null;
        }
        if (sameBlurRegions(region, editBlurRegion)) {
            editBlurRegion = null;
        }
    }

    /** Delete all regions of all blur viewers and save. */
    public void deleteAllVisibleBlurRegions() {
        for (BlurViewer blurViewer : blurViewers) {
            for (BlurRegion region : new ArrayList<BlurRegion>(blurViewer.getBlurRegions())) {
                blurViewer.removeBlurRegion(region);
            }
            blurViewer.save();
        }
        clearRegionStates();
    }

    /**
     * Tell if two regions are the same: same viewer, type and number.
     *
     * @param a a region, or null
     * @param b a region, or null
     * @return true when both are the same region
     */
    public static boolean sameBlurRegions(BlurRegion a, BlurRegion b) {
        if (a == null || b == null) {
            return false;
        }
        return a == b || (a.getViewer() == b.getViewer() && a.getType().equals(b.getType()) && a.getId() == b.getId());
    }

    // -------------------------------------------------------------------- spatial view

    /**
     * Get the region of a spatial viewer whose outline holds a point.
     *
     * @param viewer the spatial viewer
     * @param point  the point in view pixels
     * @return the region, or null
     */
    public BlurRegion insideBlurRegion(Viewer viewer, Point point) {
        ArrayList<BlurRegion> regions = getBlurRegions(viewer);
        if (regions == null) {
            return null;
        }
        updateViewerPolygons(viewer);
        for (BlurRegion region : regions) {
            Polygon polygon = region.getViewerPolygon();
            if (polygon != null && polygon.npoints > 2 && polygon.contains(point)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Get the selected region of a spatial viewer when a point is on one of its two corners; the
     * region is then edited at that corner.
     *
     * @param viewer   the spatial viewer
     * @param point    the point in view pixels
     * @param function the blur function of the viewer
     * @return the region, or null
     */
    public BlurRegion resizeBlurRegion(Viewer viewer, Point point, BlurFunction function) {
        BlurRegion selected = getSelectedBlurRegion(viewer);
        if (selected == null) {
            return null;
        }
        updateViewerPolygons(viewer);
        Polygon polygon = selected.getViewerPolygon();
        if (polygon == null || polygon.npoints < 4 * SIDE_SAMPLES) {
            return null;
        }
        /* The outline starts at the top-left corner and reaches the bottom-right half way. */
        int[] corners = {0, 2 * SIDE_SAMPLES};
        for (int c = 0; c < corners.length; c++) {
            int i = corners[c];
            if (point.distance(polygon.xpoints[i], polygon.ypoints[i]) <= CORNER_RADIUS) {
                selected.setEditVertex(c + 1);
                editBlurRegion = selected;
                return selected;
            }
        }
        return null;
    }

    /**
     * Get the selected region of a spatial viewer when a point is inside it; the region is then
     * edited as a whole.
     *
     * @param viewer   the spatial viewer
     * @param point    the point in view pixels
     * @param function the blur function of the viewer
     * @return the region, or null
     */
    public BlurRegion moveBlurRegion(Viewer viewer, Point point, BlurFunction function) {
        BlurRegion selected = getSelectedBlurRegion(viewer);
        if (selected == null) {
            return null;
        }
        BlurRegion inside = insideBlurRegion(viewer, point);
        if (sameBlurRegions(inside, selected)) {
            selected.setEditVertex(0);
            editBlurRegion = selected;
            return selected;
        }
        return null;
    }

    /* Outline every region of a viewer in its current view. */
    private void updateViewerPolygons(Viewer viewer) {
        BlurViewer blurViewer = getBlurViewer(viewer);
        PhotoProjection projection = getPanoramaProjection(blurViewer);
        if (projection == null || viewer.getViewComponent() == null) {
            return;
        }
        ViewProjection display = viewer.getViewComponent().getDisplayViewProjection();
        if (display == null) {
            return;
        }
        int halfWidth = blurViewer.getPanoramaPhotoData().getPanoImage().getWidth() / 2;
        for (BlurRegion region : blurViewer.getBlurRegions()) {
            region.setViewerPolygon(getViewerPolygon(display, projection, region.getPhotoRectangle(), halfWidth));
        }
    }

    /* The projection of the panorama of a blur viewer, or null. */
    private static PhotoProjection getPanoramaProjection(BlurViewer blurViewer) {
        if (blurViewer == null) {
            return null;
        }
        PanoramaPhotoData data = blurViewer.getPanoramaPhotoData();
        if (data == null || data.getPanoImage() == null) {
            return null;
        }
        return data.getPanoImage().getProjection();
    }

    /**
     * Get the panorama of the photo of a spatial viewer as a view projection: a panorama raster
     * over the whole image, at the photo position and orientation.
     *
     * @param viewer the spatial viewer
     * @return the projection, or null without panorama
     */
    public ViewProjection getPhotoProjection(Viewer viewer) {
        BlurViewer blurViewer = getBlurViewer(viewer);
        PhotoProjection projection = getPanoramaProjection(blurViewer);
        if (projection == null) {
            return null;
        }
        PhotoImage image = blurViewer.getPanoramaPhotoData().getPanoImage();
        int w = image.getWidth(), h = image.getHeight();
        return new ViewProjection(projection.getPosition(), projection.getPositionCRS(), projection.getPan(),
                projection.getTilt(), projection.getRoll(), new ViewRasterPanorama(w, h, 0, 0, w, h));
    }

    /**
     * Map a pixel of one view to another: along the ray of the pixel in the source.
     *
     * @param point   the pixel in the source
     * @param source  the source projection
     * @param display the target projection
     * @return the pixel in the target, or null when it can't be seen there
     */
    public static Point photoToView(Point point, ViewProjection source, ViewProjection display) {
        if (point == null || source == null || display == null) {
            return null;
        }
        OLine3D ray = OLine3D.create();
        source.pixelToWorld(point.x, point.y, ray);
        OPoint3D pixel = OPoint3D.create();
        if (!display.worldToPixel(ray.getPoint1(), pixel)) {
            return null;
        }
        return new Point((int) Math.round(pixel.getX()), (int) Math.round(pixel.getY()));
    }

    /**
     * Outline a rectangle of panorama pixels in a view: points along its sides, from the top-left
     * corner clockwise, each mapped along the direction the panorama sees it. Pixel columns wrap
     * around the panorama width (twice the half width).
     *
     * @param display        the view projection
     * @param projection     the panorama projection
     * @param photoRectangle the rectangle in panorama pixels
     * @param halfWidth      half the panorama width
     * @return the outline (points that can't be seen are left out)
     */
    public static Polygon getViewerPolygon(ViewProjection display, PhotoProjection projection, Rectangle photoRectangle,
            int halfWidth) {
        Polygon polygon = new Polygon();
        if (display == null || projection == null || photoRectangle == null) {
            return polygon;
        }
        double x0 = photoRectangle.getMinX(), y0 = photoRectangle.getMinY();
        double x1 = photoRectangle.getMaxX(), y1 = photoRectangle.getMaxY();
        double[][] sides = {{x0, y0, x1, y0}, {x1, y0, x1, y1}, {x1, y1, x0, y1}, {x0, y1, x0, y0}};
        OPoint3D position = projection.getPosition();
        OPoint3D direction = OPoint3D.create();
        OPoint3D world = OPoint3D.create();
        OPoint3D pixel = OPoint3D.create();
        for (double[] side : sides) {
            for (int i = 0; i < SIDE_SAMPLES; i++) {
                double t = (double) i / SIDE_SAMPLES;
                double px = side[0] + t * (side[2] - side[0]);
                double py = side[1] + t * (side[3] - side[1]);
                if (halfWidth > 0) {
                    px = ((px % (2.0 * halfWidth)) + 2.0 * halfWidth) % (2.0 * halfWidth);
                }
                projection.getDirectionWorld(0, px, py, direction);
                world.setXYZ(position.getX() + direction.getX(), position.getY() + direction.getY(),
                        position.getZ() + direction.getZ());
                if (display.worldToPixel(world, pixel)) {
                    polygon.addPoint((int) Math.round(pixel.getX()), (int) Math.round(pixel.getY()));
                }
            }
        }
        return polygon;
    }

    /* A rectangle of view pixels as the rectangle of panorama pixels its corners see. */
    private static Rectangle viewToPhoto(Rectangle viewRectangle, ViewProjection display, PhotoProjection projection) {
        double[][] corners = {{viewRectangle.getMinX(), viewRectangle.getMinY()}, {viewRectangle.getMaxX(), viewRectangle.getMinY()},
                {viewRectangle.getMaxX(), viewRectangle.getMaxY()}, {viewRectangle.getMinX(), viewRectangle.getMaxY()}};
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        OLine3D ray = OLine3D.create();
        BufferPixelPosition position = BufferPixelPosition.create();
        for (double[] corner : corners) {
            display.pixelToWorld(corner[0], corner[1], ray);
            if (!projection.getPixelPositionWorld(ray.getPoint1(), position, false)) {
                return null;
            }
            minX = Math.min(minX, position.ix);
            minY = Math.min(minY, position.iy);
            maxX = Math.max(maxX, position.ix);
            maxY = Math.max(maxY, position.iy);
        }
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }
}
