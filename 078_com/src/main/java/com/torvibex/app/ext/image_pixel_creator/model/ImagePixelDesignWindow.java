package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.app.ext.image_pixel_creator.control.ControlPanel;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Edits the 2D objects (rectangles) of one image on the map: the image is shown in pixel units
 * (pixel x, y at map x, height - y), the rectangles of its annotation file on it; in drawing mode
 * a drag draws a new rectangle. Save writes the annotation file beside the image with the points,
 * lines and areas it already had; Cancel leaves it as it was. The map view is restored after.
 */
public final class ImagePixelDesignWindow implements I_ViewportOverlay, MouseListener, MouseMotionListener {

    private final ControlPanel controlPanel;
    private ImageAnnotationItem item;
    private PixelDetectionObject pixelDetectionObject;
    private final ArrayList<PixelDetectionRectangle> rectangles = new ArrayList<PixelDetectionRectangle>();
    private PixelDetectionCoordinate[] coordinates;
    private PixelDetectionLine[] lines;
    private PixelDetectionArea[] areas;
    private BufferedImage image;
    private Dimension originalImageSize;
    private ViewDefinition previousView;
    private boolean drawing;
    private Point2D.Double dragStart;
    private Point2D.Double dragEnd;

    /**
     * Create the design window of a control panel; it draws on the map of the desktop.
     *
     * @param controlPanel The control panel.
     */
    public ImagePixelDesignWindow(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        controlPanel.getViewportComponent2D().addOverlay(this);
    }

    /**
     * Start annotating an image that has no 2D objects yet.
     *
     * @param item The image.
     */
    public void createNewImageAnnotationItem(ImageAnnotationItem item) {
        if (item == null) return;
        open(item, PixelsManager.getNewPixelDetectionObject(item.getOrbitFileName(), item.getOrbitCameraName(),
                item.getImagePath(), item.getImageCoordinate()));
    }

    /**
     * Edit the 2D objects of an image.
     *
     * @param item The image.
     */
    public void editImageAnnotationItem(ImageAnnotationItem item) {
        if (item == null) return;
        open(item, PixelsManager.getPixelDetectionObject(item.getOrbitFileName(), item.getOrbitCameraName(),
                item.getImagePath(), item.getImageCoordinate()));
    }

    private void open(ImageAnnotationItem item, PixelDetectionObject object) {
        /* Another image being edited is left without saving. */
        if (this.item != null) close();
        try {
            image = ImageIO.read(new File(item.getImagePath()));
        } catch (Exception e) {
            Message.printError("ImagePixelDesignWindow", e, "Error while read image '" + item.getImagePath() + "'");
            image = null;
        }
        originalImageSize = object.getPhotoDimension() != null ? object.getPhotoDimension()
                : image != null ? new Dimension(image.getWidth(), image.getHeight()) : null;
        if (originalImageSize == null) {
            Message.printError("ImagePixelDesignWindow", "No image size for '" + item.getImagePath() + "'");
            return;
        }
        this.item = item;
        this.pixelDetectionObject = object;
        rectangles.clear();
        rectangles.addAll(Arrays.asList(object.getPixelRectangles()));
        coordinates = object.getPixelCoordinates();
        lines = object.getPixelLines();
        areas = object.getPixelAreas();
        Message.print("ImagePixelDesignWindow", "Edit " + item.getImageName() + " (" + rectangles.size() + " rectangles)");

        /* The map shows the image; the side bar the editing panel. */
        I_ViewportComponent map = controlPanel.getViewportComponent2D();
        previousView = map.getViewDefinition();
        Component component = map.getComponent();
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        controlPanel.changeSideBarImageAnnotation(true);
        controlPanel.getImagePixelPanel().refresh();
        zoomToImageExtent();
    }

    /**
     * @return true while an image is edited.
     */
    public boolean isEditing() {
        return item != null;
    }

    /**
     * @return The image edited, or null.
     */
    public ImageAnnotationItem getImageAnnotationItem() {
        return item;
    }

    /**
     * @return The size of the image edited, or null.
     */
    public Dimension getOriginalImageSize() {
        return originalImageSize;
    }

    /**
     * @return The rectangles of the image edited.
     */
    public ArrayList<PixelDetectionRectangle> getPixelRectangles() {
        return rectangles;
    }

    /**
     * Set whether a drag on the map draws a rectangle.
     *
     * @param drawing true to draw rectangles.
     */
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
        dragStart = null;
        dragEnd = null;
    }

    /**
     * @return true when a drag on the map draws a rectangle.
     */
    public boolean isDrawing() {
        return drawing;
    }

    /**
     * Show the whole image on the map.
     */
    public void zoomToImageExtent() {
        if (originalImageSize == null) return;
        I_ViewportComponent map = controlPanel.getViewportComponent2D();
        ViewDefinition view = map.getViewDefinition().copy();
        view.setBoxSystemArea(-1, -1, originalImageSize.width + 1, originalImageSize.height + 1, 0.0);
        map.getViewport().setViewDefinition(view);
        map.render(true);
    }

    /**
     * Add a rectangle to the image, with the attributes and tags of the image pixel configuration.
     *
     * @param rectangle The rectangle in image pixels (y down), clipped to the image.
     * @param tags      The tags of the rectangle, or null.
     * @return The rectangle added, or null when nothing of it lies on the image.
     */
    public PixelDetectionRectangle addRectangle(Rectangle2D.Double rectangle, String tags) {
        if (item == null) return null;
        Rectangle2D clipped = rectangle.createIntersection(new Rectangle2D.Double(0, 0, originalImageSize.width, originalImageSize.height));
        if (clipped.getWidth() < 1 || clipped.getHeight() < 1) return null;
        Rectangle2D.Double pixels = ImagePixelUtils.getPixelRectangle((int) Math.round(clipped.getMinX()), (int) Math.round(clipped.getMinY()),
                (int) Math.round(clipped.getMaxX()), (int) Math.round(clipped.getMaxY()));
        PixelDetectionRectangle added = PixelsManager.createPixelDetectionRectangle(item.getImagePath(), pixels, tags);
        rectangles.add(added);
        controlPanel.getImagePixelPanel().refresh();
        controlPanel.getViewportComponent2D().render();
        return added;
    }

    /**
     * Delete a rectangle of the image.
     *
     * @param index Index of the rectangle.
     */
    public void deleteRectangle(int index) {
        if (index < 0 || index >= rectangles.size()) return;
        rectangles.remove(index);
        controlPanel.getImagePixelPanel().refresh();
        controlPanel.getViewportComponent2D().render();
    }

    /**
     * Write the annotation file of the image (its rectangles and the points, lines and areas it
     * had), refresh the overview of the annotations and stop editing.
     *
     * @return true when the file was written.
     */
    public boolean save() {
        if (item == null) return false;
        AnnotatedDataSetObject saved = PixelsManager.savePixelObjects(pixelDetectionObject,
                rectangles.toArray(new PixelDetectionRectangle[0]), coordinates, lines, areas);
        close();
        if (saved == null) {
            Message.printError("ImagePixelDesignWindow", "The annotations are not saved");
            return false;
        }
        ArrayList<AnnotatedDataSetObject> objects = new ArrayList<AnnotatedDataSetObject>();
        objects.add(saved);
        controlPanel.refreshAnnotationsDataSet(false, objects, null);
        controlPanel.refreshThisPanelAfterEdit();
        return true;
    }

    /**
     * Stop editing without saving.
     */
    public void cancel() {
        close();
    }

    private void close() {
        I_ViewportComponent map = controlPanel.getViewportComponent2D();
        map.getComponent().removeMouseListener(this);
        map.getComponent().removeMouseMotionListener(this);
        item = null;
        pixelDetectionObject = null;
        image = null;
        rectangles.clear();
        setDrawing(false);
        controlPanel.changeSideBarImageAnnotation(false);
        controlPanel.getImagePixelPanel().refresh();
        if (previousView != null) {
            map.getViewport().setViewDefinition(previousView);
            previousView = null;
        }
        map.render(true);
    }

    /** The image pixel of a point of the map component. */
    private Point2D.Double toImage(double x, double y) {
        Point2D.Double system = controlPanel.getViewportComponent2D().componentToSystem(new Point2D.Double(x, y));
        return new Point2D.Double(system.getX(), originalImageSize.height - system.getY());
    }

    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (item == null || !viewDefinition.hasSystemArea()) return;
        try {
            /* Image pixels to render pixels: flip y, then the view's transform. */
            AffineTransform imageToRender = new AffineTransform(viewDefinition.getWorkSet().getSystemToRenderTransform());
            imageToRender.translate(0, originalImageSize.height);
            imageToRender.scale(1, -1);
            if (image != null) {
                graphics.drawImage(image, imageToRender, null);
            }
            graphics.setStroke(new BasicStroke(2f));
            graphics.setColor(controlPanel.getExtension().getImagePixelColor());
            for (PixelDetectionRectangle rectangle : rectangles) {
                graphics.draw(imageToRender.createTransformedShape(rectangle.getRectangle()));
            }
            if (dragStart != null && dragEnd != null) {
                graphics.setColor(Color.YELLOW);
                graphics.draw(imageToRender.createTransformedShape(ImagePixelUtils.getPixelRectangle((int) dragStart.x, (int) dragStart.y,
                        (int) dragEnd.x, (int) dragEnd.y)));
            }
        } catch (Exception e) {
            Message.printError("ImagePixelDesignWindow", e, "Error while drawing the image annotations");
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        if (item == null || !drawing || !SwingUtilities.isLeftMouseButton(event)) return;
        dragStart = toImage(event.getX(), event.getY());
        dragEnd = dragStart;
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        if (dragStart == null) return;
        dragEnd = toImage(event.getX(), event.getY());
        controlPanel.getViewportComponent2D().render();
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (dragStart == null) return;
        Point2D.Double end = toImage(event.getX(), event.getY());
        Rectangle2D.Double rectangle = ImagePixelUtils.getPixelRectangle((int) dragStart.x, (int) dragStart.y, (int) end.x, (int) end.y);
        dragStart = null;
        dragEnd = null;
        addRectangle(rectangle, null);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }
}
