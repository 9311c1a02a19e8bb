package com.torvibex.app.ext.blurring.objects;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * A blur or erase zone of a photo: a rectangle in photo pixels, its outline in the spatial
 * (panorama) view, and its state while the user edits it.
 */
public final class BlurRegion {

    private final Viewer viewer;
    private final String type;
    private final int id;
    private final String description;
    private final boolean manual;
    private final int labelType;
    private Rectangle photoRectangle;
    private Polygon viewerPolygon;
    private int editVertex;

    /**
     * Constructor.
     *
     * @param viewer         spatial viewer of the photo
     * @param type           "blur" or "erase"
     * @param id             number of the region in its type
     * @param description    description of the region
     * @param manual         true when drawn by the user
     * @param labelType      index of the blur or erase type of the image directory
     * @param photoRectangle rectangle in photo pixels
     */
    public BlurRegion(Viewer viewer, String type, int id, String description, boolean manual, int labelType,
            Rectangle photoRectangle) {
        this.viewer = viewer;
        this.type = type;
        this.id = id;
        this.description = description;
        this.manual = manual;
        this.labelType = labelType;
        this.photoRectangle = photoRectangle == null ? null : new Rectangle(photoRectangle);
    }

    /** @return the spatial viewer of the photo */
    public Viewer getViewer() {
        return viewer;
    }

    /** @return "blur" or "erase" */
    public String getType() {
        return type;
    }

    /** @return the number of the region in its type */
    public int getId() {
        return id;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @return true when drawn by the user */
    public boolean isManual() {
        return manual;
    }

    /** @return the index of the type of the image directory */
    public int getLabelType() {
        return labelType;
    }

    /** @return the rectangle in photo pixels */
    public Rectangle getPhotoRectangle() {
        return photoRectangle;
    }

    /** @param photoRectangle the rectangle in photo pixels */
    public void setPhotoRectangle(Rectangle photoRectangle) {
        this.photoRectangle = photoRectangle == null ? null : new Rectangle(photoRectangle);
    }

    /** @return the outline in the spatial view, or null */
    public Polygon getViewerPolygon() {
        return viewerPolygon;
    }

    /** @param viewerPolygon the outline in the spatial view */
    public void setViewerPolygon(Polygon viewerPolygon) {
        this.viewerPolygon = viewerPolygon;
    }

    /** @return the vertex being dragged: 1 top-left, 2 bottom-right, 0 none */
    public int getEditVertex() {
        return editVertex;
    }

    /** @param editVertex the vertex being dragged: 1 top-left, 2 bottom-right, 0 none */
    public void setEditVertex(int editVertex) {
        this.editVertex = editVertex;
    }

    /**
     * Get the rectangle in view pixels of the image view: the photo y runs against the system y,
     * flipped against the photo height.
     *
     * @param viewDefinition view of the image viewer
     * @param localSizeY     photo height in system units
     * @return the rectangle, or null without rectangle or system area
     */
    public Rectangle getImageRectangle(ViewDefinition viewDefinition, int localSizeY) {
        if (photoRectangle == null || viewDefinition == null || !viewDefinition.hasSystemArea()) {
            return null;
        }
        AffineTransform toRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
        Point2D.Double p0 = new Point2D.Double(photoRectangle.getMinX(), localSizeY - photoRectangle.getMinY());
        Point2D.Double p1 = new Point2D.Double(photoRectangle.getMaxX(), localSizeY - photoRectangle.getMaxY());
        toRender.transform(p0, p0);
        toRender.transform(p1, p1);
        int x0 = (int) Math.min(p0.x, p1.x), y0 = (int) Math.min(p0.y, p1.y);
        int x1 = (int) Math.max(p0.x, p1.x), y1 = (int) Math.max(p0.y, p1.y);
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Get the place of the delete icon: centered on the top-right corner of the region.
     *
     * @param viewDefinition view of the image viewer
     * @param deleteImage    the delete icon
     * @param localSizeY     photo height in system units
     * @return the rectangle in view pixels, or null
     */
    public Rectangle getDeleteImageRectangle(ViewDefinition viewDefinition, BufferedImage deleteImage, int localSizeY) {
        Rectangle r = getImageRectangle(viewDefinition, localSizeY);
        if (r == null || deleteImage == null) {
            return null;
        }
        int w = deleteImage.getWidth(), h = deleteImage.getHeight();
        return new Rectangle(r.x + r.width - w / 2, r.y - h / 2, w, h);
    }

    @Override
    public String toString() {
        return type + " " + id + " " + photoRectangle;
    }
}
