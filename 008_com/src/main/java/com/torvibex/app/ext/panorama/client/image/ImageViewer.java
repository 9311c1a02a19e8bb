package com.torvibex.app.ext.panorama.client.image;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.ZoomInFunction;
import com.torvibex.orbitx.uif.viewport.standard.ZoomOutFunction;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows the image file of a photo flat, in a 2D viewport of its own, with pan and zoom; the
 * photo viewer switches between this view and its spatial (3D) view. The system coordinates of
 * the viewport are the image pixels: x to the right, y up, the image from (0, -height) to
 * (width, 0). The gamma of the panorama layer applies to the image.
 */
public final class ImageViewer implements I_ViewportOverlay, ActionListener {
    private final PanoramaViewer panoramaViewer;
    private final I_Viewport viewport;
    private final ViewportComponent component;
    private final ViewportFunctionManager functionManager;
    private final BasicFunctionGroup functionGroup;
    private final JMenuItem fitMenuItem;
    private boolean showing;
    private ObjectWrapper photo;
    /** The image file as read, and as shown (gamma applied). */
    private BufferedImage original;
    private BufferedImage image;

    /**
     * Create the image viewer of a photo viewer.
     * @param panoramaViewer the panorama viewer
     * @param viewer the spatial viewer of the photo viewer (gives the orbit client)
     * @throws Exception when the viewport cannot be opened
     */
    public ImageViewer(PanoramaViewer panoramaViewer, Viewer viewer) throws Exception {
        this.panoramaViewer = panoramaViewer;
        ViewDefinition view = new ViewDefinition(1, 1, 0, ViewDefinition.DEFAULT_RESOLUTION);
        this.viewport = viewer.getOrbitClient().openViewport("ImageViewer:" + viewer.getViewerId(), view);
        this.component = new ViewportComponent(viewport, true, true);
        this.component.setBackground(Color.DARK_GRAY);
        this.component.addOverlay(this);
        this.functionManager = new ViewportFunctionManager(panoramaViewer.getPreferenceManager(), component);
        this.functionGroup = new BasicFunctionGroup(functionManager, "Image");
        PanFunction panFunction = new PanFunction(functionGroup, component, null);
        functionGroup.addFunction(panFunction);
        functionGroup.addFunction(new ZoomInFunction(functionGroup, component, null, null));
        functionGroup.addFunction(new ZoomOutFunction(functionGroup, component, null, null));
        functionManager.add(functionGroup);
        functionManager.setDefaultFunction(panFunction);
        functionManager.setActiveFunction(panFunction);
        this.fitMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.image_viewer.fit", "Fit Image"));
        this.fitMenuItem.addActionListener(this);
    }

    /**
     * Get the component showing the image.
     * @return the component
     */
    public final JComponent getViewComponent() {
        return component;
    }

    /**
     * Get the component receiving the mouse events (the view component).
     * @return the component
     */
    public final Component getComponent() {
        return component;
    }

    /**
     * Get the viewport.
     * @return the viewport
     */
    public final I_Viewport getViewport() {
        return viewport;
    }

    /**
     * Get the function manager of the viewport.
     * @return the function manager
     */
    public final ViewportFunctionManager getViewportFunctionManager() {
        return functionManager;
    }

    /**
     * Get the group of the standard functions (pan, zoom in, zoom out).
     * @return the group
     */
    public final ViewportFunctionGroup getStandardFunctionGroup() {
        return functionGroup;
    }

    /**
     * Tell if the image viewer is the view shown by its photo viewer.
     * @return true when shown
     */
    public final boolean isShowing() {
        return showing;
    }

    /**
     * Set whether the image viewer is the view shown by its photo viewer.
     * @param showing true when shown
     */
    public final void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * Show the image of a photo, fitted in the view.
     * @param photo the photo (null clears the view)
     */
    public final void showImage(ObjectWrapper photo) {
        this.photo = photo;
        this.original = readImage(photo);
        applyGamma();
        fitImage();
        render();
    }

    /**
     * Read the image of the photo shown again and apply the current gamma, keeping the view.
     */
    public final void reloadImage() {
        this.original = readImage(photo);
        applyGamma();
        render();
    }

    /* The first image file of the photo that can be read. */
    private BufferedImage readImage(ObjectWrapper photo) {
        if (photo == null) {
            return null;
        }
        Project project = panoramaViewer.getProject();
        if (project == null) {
            return null;
        }
        try {
            String[] fileNames = project.getType().getPhotoImageFileNames(photo);
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    File file = new File(fileName);
                    if (file.isFile()) {
                        BufferedImage read = ImageIO.read(file);
                        if (read != null) {
                            return read;
                        }
                    }
                }
            }
            Message.printWarning("ImageViewer", "No image file for photo " + photo);
        } catch (Exception exception) {
            Message.printError("ImageViewer", exception, "Error while reading the image of photo " + photo);
        }
        return null;
    }

    /* The shown image: the original with the gamma of the panorama layer. */
    private void applyGamma() {
        if (original == null) {
            image = null;
            return;
        }
        float gamma = 1.0f;
        MoMaDataType dataType = panoramaViewer.getProjectDataType();
        if (dataType != null) {
            gamma = dataType.getPanoramaRenderParameters().getGammaCorrection();
        }
        if (gamma == 1.0f || gamma <= 0.0f) {
            image = original;
            return;
        }
        int[] table = ImageUtil.gammaTable256(1.0 / gamma);
        BufferedImage result = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < original.getHeight(); y++) {
            for (int x = 0; x < original.getWidth(); x++) {
                int argb = original.getRGB(x, y);
                int r = table[(argb >> 16) & 0xFF], g = table[(argb >> 8) & 0xFF], b = table[argb & 0xFF];
                result.setRGB(x, y, (argb & 0xFF000000) | (r << 16) | (g << 8) | b);
            }
        }
        image = result;
    }

    /**
     * Fit the whole image in the view.
     */
    public final void fitImage() {
        if (image == null) {
            return;
        }
        ViewDefinition view = viewport.getViewDefinition();
        int width = Math.max(1, component.getWidth()), height = Math.max(1, component.getHeight());
        ViewDefinition fitted = new ViewDefinition(width, height, view.getSystemUnit(), view.getRenderResolution());
        fitted.setBoxSystemArea(0.0, -image.getHeight(), image.getWidth(), 0.0, 0.0);
        viewport.setViewDefinition(fitted);
    }

    /**
     * Add the actions of the image viewer to a popup menu.
     * @param popup the menu
     */
    public final void addToPopupMenu(JPopupMenu popup) {
        fitMenuItem.setEnabled(image != null);
        popup.add(fitMenuItem);
    }

    /**
     * Render the view again.
     */
    public final void render() {
        component.render(true);
    }

    /**
     * Close the viewport; the viewer cannot be used afterwards.
     */
    public final void close() {
        component.removeOverlay(this);
        functionGroup.close();
        try {
            viewport.close();
        } catch (Exception exception) {
            Message.printError("ImageViewer", exception, "Error while closing the image viewport");
        }
        original = null;
        image = null;
    }

    /**
     * Draw the image at its system position.
     */
    @Override
    public final void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        BufferedImage shown = image;
        if (shown == null || !viewDefinition.hasSystemArea()) {
            return;
        }
        AffineTransform toRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
        Point2D.Double topLeft = new Point2D.Double(0.0, 0.0);
        Point2D.Double bottomRight = new Point2D.Double(shown.getWidth(), -shown.getHeight());
        toRender.transform(topLeft, topLeft);
        toRender.transform(bottomRight, bottomRight);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(shown, (int) Math.round(topLeft.getX()), (int) Math.round(topLeft.getY()),
                (int) Math.round(bottomRight.getX() - topLeft.getX()), (int) Math.round(bottomRight.getY() - topLeft.getY()), null);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == fitMenuItem) {
            fitImage();
            render();
        }
    }
}
