package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.app.ext.image_pixel_creator.control.ControlPanel;
import com.torvibex.app.ext.image_pixel_creator.overlay.ImageSegmentationMap2DOverlay;
import com.torvibex.app.ext.panorama.util.annotation.model.ImageAnnotationItem;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.detector.segmentation.SegmentationUtils;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Edits the 2D segmentations of one image on the map: the image is shown in pixel units (pixel
 * x, y at map x, height - y) and, for each segmentation configured beside it, a buffer of its
 * pixels (filled from its segmentation file) is painted with the segmentation overlay. Save
 * writes each buffer as its segmentation image (one grey value, the class label, a pixel);
 * Cancel leaves the files as they were. The map view is restored after.
 */
public final class ImageSegmentationDesignWindow implements I_ViewportOverlay {

    private final ControlPanel controlPanel;
    private final ImageSegmentationMap2DOverlay segmentationOverlay;
    private ImageAnnotationItem item;
    private ImageSegmentationObject imageSegmentationObject;
    private SegmentationConfigObject selectedConfigObject;
    private BufferedImage image;
    private Dimension originalImageSize;
    private ViewDefinition previousView;
    private boolean removeActive;
    private boolean editActive;

    /**
     * Create the design window of a control panel; it draws the image on the map of the desktop,
     * under the segmentation overlay.
     *
     * @param controlPanel The control panel.
     */
    public ImageSegmentationDesignWindow(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        controlPanel.getViewportComponent2D().addOverlay(this);
        this.segmentationOverlay = new ImageSegmentationMap2DOverlay(controlPanel);
    }

    /**
     * @return The segmentation overlay (painting tools) of the map.
     */
    public ImageSegmentationMap2DOverlay getSegmentationOverlay() {
        return segmentationOverlay;
    }

    /**
     * Start segmenting an image that has no segmentation files yet.
     *
     * @param item The image.
     */
    public void createNewImageAnnotationItem(ImageAnnotationItem item) {
        open(item);
    }

    /**
     * Edit the segmentations of an image.
     *
     * @param item The image.
     */
    public void editImageAnnotationItem(ImageAnnotationItem item) {
        open(item);
    }

    private void open(ImageAnnotationItem item) {
        if (item == null) return;
        if (this.item != null) close();
        try {
            image = ImageIO.read(new File(item.getImagePath()));
        } catch (Exception e) {
            Message.printError("ImageSegmentationDesignWindow", e, "Error while read image '" + item.getImagePath() + "'");
            image = null;
        }
        if (image == null) {
            Message.printError("ImageSegmentationDesignWindow", "No image '" + item.getImagePath() + "'");
            return;
        }
        originalImageSize = new Dimension(image.getWidth(), image.getHeight());
        ImageSegmentationObject segmentation = new ImageSegmentationObject(item, originalImageSize);
        if (segmentation.getConfigObjects() == null || segmentation.getConfigObjects().isEmpty()) {
            Message.printWarning("ImageSegmentationDesignWindow", "No segmentations configured beside '" + item.getImagePath() + "'");
            image = null;
            originalImageSize = null;
            return;
        }

        /* A buffer a configured segmentation, filled with the pixels read from its file. */
        File imageFile = new File(item.getImagePath());
        for (SegmentationConfigObject config : segmentation.getConfigObjects()) {
            SegmentationBuffer buffer = new SegmentationBuffer(config,
                    SegmentationUtils.getSegmentationFile(config, imageFile).getPath(), originalImageSize.width, originalImageSize.height);
            for (SegmentationObject read : segmentation.getPixelObjects()) {
                if (config.same(read.getConfigObject())) {
                    for (SegmentationPixelObject pixels : read.getPixelObjects()) {
                        fill(buffer, pixels.getPixelArea(), pixels.getClassLabel());
                    }
                }
            }
            segmentation.getBuffers().add(buffer);
            segmentation.getRectangles().add(new SegmentationRectangles(config.getDetectorName()));
        }
        this.item = item;
        this.imageSegmentationObject = segmentation;
        this.selectedConfigObject = segmentation.getConfigObjects().get(0);
        Message.print("ImageSegmentationDesignWindow", "Edit " + item.getImageName() + " (" + segmentation.getBuffers().size() + " segmentations)");

        /* The map shows the image; the side bar the editing panel. */
        I_ViewportComponent map = controlPanel.getViewportComponent2D();
        previousView = map.getViewDefinition();
        controlPanel.changeSideBarImageAnnotation(true);
        controlPanel.getImageSegmentationPanel().refresh();
        segmentationOverlay.setDrawOnMapcanvas(true);
        zoomToImageExtent();
        ImageSegmentationMap2DOverlay.createPixelBounds(controlPanel);
    }

    /** Set the pixels of a buffer inside an area (map coordinates of the image) to a class label. */
    private void fill(SegmentationBuffer buffer, SPath area, int label) {
        SpatialBounds bounds = new SpatialBounds();
        area.addBounds(bounds);
        int height = originalImageSize.height;
        int[] pixels = buffer.getPixelBuffer();
        int minColumn = Math.max(0, (int) Math.floor(bounds.getMinX()));
        int maxColumn = Math.min(originalImageSize.width - 1, (int) Math.ceil(bounds.getMaxX()));
        int minRow = Math.max(0, (int) Math.floor(height - bounds.getMaxY()));
        int maxRow = Math.min(height - 1, (int) Math.ceil(height - bounds.getMinY()));
        for (int row = minRow; row <= maxRow; row++) {
            for (int column = minColumn; column <= maxColumn; column++) {
                if (area.contains(column + 0.5, height - row - 0.5)) {
                    pixels[row * originalImageSize.width + column] = label;
                }
            }
        }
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
     * @return The segmentations of the image edited, or null.
     */
    public ImageSegmentationObject getImageSegmentationObject() {
        return imageSegmentationObject;
    }

    /**
     * @return The size of the image edited, or null.
     */
    public Dimension getOriginalImageSize() {
        return originalImageSize;
    }

    /**
     * @return The segmentation painted into, or null.
     */
    public SegmentationConfigObject getSelectedConfigObject() {
        return selectedConfigObject;
    }

    /**
     * Choose the segmentation painted into (and shown).
     *
     * @param configObject The segmentation.
     */
    public void setSelectedConfigObject(SegmentationConfigObject configObject) {
        this.selectedConfigObject = configObject;
        controlPanel.getViewportComponent2D().render();
    }

    /**
     * @return true when a click on a painted box removes it.
     */
    public boolean actionNewRemoveActive() {
        return removeActive;
    }

    /**
     * @param active true to remove painted boxes with a click.
     */
    public void setNewRemoveActive(boolean active) {
        this.removeActive = active;
    }

    /**
     * @return true when the segmentation is painted.
     */
    public boolean actionEditActive() {
        return editActive;
    }

    /**
     * @param active true to paint the segmentation.
     */
    public void setEditActive(boolean active) {
        this.editActive = active;
    }

    /**
     * Set the cursor of the map: a predefined cursor, or -1 for the cursor of the current tool
     * (a cross while painting, else the default).
     *
     * @param cursor The cursor type, or -1.
     */
    public void setActiveCursor(int cursor) {
        int type = cursor >= 0 ? cursor : (editActive ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR);
        controlPanel.getViewportComponent2D().getComponent().setCursor(Cursor.getPredefinedCursor(type));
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
        ImageSegmentationMap2DOverlay.createPixelBounds(controlPanel);
    }

    /**
     * Save the image edited and edit the one some steps further in the list.
     *
     * @param step Number of images forward.
     */
    public void goToNextImageAnnotationItem(int step) {
        goTo(step);
    }

    /**
     * Save the image edited and edit the one some steps back in the list.
     *
     * @param step Number of images back.
     */
    public void goToPreviousImageAnnotationItem(int step) {
        goTo(-step);
    }

    private void goTo(int step) {
        if (item == null) return;
        ImageAnnotationItem next = controlPanel.tryToGetImageAnnotationItemWithImagePathAndStep(item.getImagePath(), step);
        if (next == null) return;
        save();
        open(next);
    }

    /**
     * Write each segmentation as its image (the class label as grey value of each pixel) and stop
     * editing.
     *
     * @return true when all segmentation images were written.
     */
    public boolean save() {
        if (item == null) return false;
        boolean written = true;
        int width = originalImageSize.width;
        for (SegmentationBuffer buffer : imageSegmentationObject.getBuffers()) {
            BufferedImage segmentation = new BufferedImage(width, originalImageSize.height, BufferedImage.TYPE_BYTE_GRAY);
            WritableRaster raster = segmentation.getRaster();
            int[] pixels = buffer.getPixelBuffer();
            for (int index = 0; index < pixels.length; index++) {
                raster.setSample(index % width, index / width, 0, Math.max(0, Math.min(255, pixels[index])));
            }
            try {
                ImageIO.write(segmentation, "png", new File(buffer.getFileName()));
                Message.print("ImageSegmentationDesignWindow", "Written segmentation '" + buffer.getFileName() + "' (" + buffer.countPixels() + " pixels)");
            } catch (Exception e) {
                Message.printError("ImageSegmentationDesignWindow", e, "Error while write segmentation '" + buffer.getFileName() + "'");
                written = false;
            }
        }
        ImageAnnotationItem saved = item;
        close();
        saved.setSegmentationFiles(SegmentationManager.getSegmentationFilesNextImageFile(saved.getImagePath(), null));
        controlPanel.refreshThisPanelAfterEdit();
        return written;
    }

    /**
     * Stop editing without saving.
     */
    public void cancel() {
        close();
    }

    private void close() {
        segmentationOverlay.setDrawOnMapcanvas(false);
        item = null;
        imageSegmentationObject = null;
        selectedConfigObject = null;
        image = null;
        removeActive = false;
        editActive = false;
        controlPanel.changeSideBarImageAnnotation(false);
        controlPanel.getImageSegmentationPanel().refresh();
        I_ViewportComponent map = controlPanel.getViewportComponent2D();
        if (previousView != null) {
            map.getViewport().setViewDefinition(previousView);
            previousView = null;
        }
        map.render(true);
    }

    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (item == null || image == null || !viewDefinition.hasSystemArea()) return;
        AffineTransform imageToRender = new AffineTransform(viewDefinition.getWorkSet().getSystemToRenderTransform());
        imageToRender.translate(0, originalImageSize.height);
        imageToRender.scale(1, -1);
        graphics.drawImage(image, imageToRender, null);
    }
}
