package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JComponent;

/**
 * A Swing component showing a 2D viewport, with the overlays drawn on top of the rendering.
 * A buffered component keeps the last rendering in an image and renders again only when the
 * viewport was invalidated; a resizing component gives the viewport the size of the component.
 */
public final class ViewportComponent extends JComponent implements I_ViewportComponent, ComponentListener {

    private static final long serialVersionUID = 1L;

    /** The viewport */
    private I_Viewport viewport;
    /** True if the rendering is kept in an image */
    private boolean buffered;
    /** True if the viewport follows the size of the component */
    private boolean resizeEnabled;
    /** The overlays, in drawing order */
    private ArrayList<I_ViewportOverlay> overlays;
    /** The properties passed to the overlays */
    private TreeMap<String, Object> overlayProperties;
    /** The function manager (may be null) */
    private ViewportFunctionManager functionManager;
    /** The image holding the last rendering (buffered components only) */
    private BufferedImage buffer;

    /**
     * Create a viewport component.
     * @param viewport - the viewport
     * @param buffered - true to keep the rendering in an image
     * @param resizeEnabled - true to give the viewport the size of the component
     */
    public ViewportComponent(I_Viewport viewport, boolean buffered, boolean resizeEnabled) {
        this.viewport = viewport;
        this.buffered = buffered;
        this.resizeEnabled = resizeEnabled;
        this.overlays = new ArrayList<I_ViewportOverlay>();
        this.overlayProperties = new TreeMap<String, Object>();
        setBackground(Color.white);
        setOpaque(true);
        addComponentListener(this);
    }

    /** See {@link I_ViewportComponent#getComponent()} */
    @Override
    public Component getComponent() {
        return this;
    }

    /** See {@link I_ViewportComponent#getViewport()} */
    @Override
    public I_Viewport getViewport() {
        return viewport;
    }

    /** See {@link I_ViewportComponent#getViewDefinition()} */
    @Override
    public ViewDefinition getViewDefinition() {
        return viewport.getViewDefinition();
    }

    /** See {@link I_ViewportComponent#render()} */
    @Override
    public void render() {
        render(false);
    }

    /** See {@link I_ViewportComponent#render(boolean)} */
    @Override
    public void render(boolean invalidate) {
        if (invalidate) {
            viewport.invalidate();
        }
        repaint();
    }

    /** Get the transform from viewport (render) pixels to component pixels: the insets. */
    public AffineTransform getViewportToComponentTransform() {
        Insets insets = getInsets();
        return AffineTransform.getTranslateInstance(insets.left, insets.top);
    }

    /** See {@link I_ViewportComponent#getComponentToViewportTransform()} */
    @Override
    public AffineTransform getComponentToViewportTransform() {
        Insets insets = getInsets();
        return AffineTransform.getTranslateInstance(-insets.left, -insets.top);
    }

    /** See {@link I_ViewportComponent#componentToSystem(Point2D.Double)} */
    @Override
    public Point2D.Double componentToSystem(Point2D.Double componentCoord) {
        Point2D.Double result = new Point2D.Double();
        getComponentToViewportTransform().transform(componentCoord, result);
        getViewDefinition().getWorkSet().getRenderToSystemTransform().transform(result, result);
        return result;
    }

    /** See {@link I_ViewportComponent#systemToComponent(Point2D.Double)} */
    @Override
    public Point2D.Double systemToComponent(Point2D.Double systemCoord) {
        Point2D.Double result = new Point2D.Double();
        getViewDefinition().getWorkSet().getSystemToRenderTransform().transform(systemCoord, result);
        getViewportToComponentTransform().transform(result, result);
        return result;
    }

    /** See {@link I_ViewportComponent#getOverlayProperties()} */
    @Override
    public TreeMap<String, Object> getOverlayProperties() {
        return overlayProperties;
    }

    /** See {@link I_ViewportComponent#addOverlay(I_ViewportOverlay)} */
    @Override
    public void addOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) {
            return;
        }
        synchronized (overlays) {
            overlays.add(overlay);
        }
        repaint();
    }

    /** See {@link I_ViewportComponent#removeOverlay(I_ViewportOverlay)} */
    @Override
    public void removeOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) {
            return;
        }
        synchronized (overlays) {
            overlays.remove(overlay);
        }
        repaint();
    }

    /**
     * Move an overlay to the end of the drawing order, so it is drawn on top of the others.
     * @param overlay - an overlay of this component
     */
    public void moveOverlayToFront(I_ViewportOverlay overlay) {
        synchronized (overlays) {
            if (!overlays.remove(overlay)) {
                return;
            }
            overlays.add(overlay);
        }
        repaint();
    }

    /** See {@link I_ViewportComponent#getOverlays()} */
    @Override
    public I_ViewportOverlay[] getOverlays() {
        synchronized (overlays) {
            return overlays.toArray(new I_ViewportOverlay[0]);
        }
    }

    /** See {@link I_ViewportComponent#getFunctionManager()} */
    @Override
    public ViewportFunctionManager getFunctionManager() {
        return functionManager;
    }

    /** See {@link I_ViewportComponent#setFunctionManager(ViewportFunctionManager)} */
    @Override
    public void setFunctionManager(ViewportFunctionManager functionManager) {
        this.functionManager = functionManager;
    }

    /**
     * Get the image of the last rendering, rendering the viewport first when it is invalid.
     * Only a buffered component has an image.
     */
    public BufferedImage getImageBuffer() {
        if (!buffered) {
            throw new IllegalStateException("ViewportComponent : The viewport component is not buffered");
        }
        try {
            updateBuffer();
        } catch (Exception e) {
            Message.printError("ViewportComponent", e, "Error while rendering viewport");
        }
        return buffer;
    }

    /** Give the viewport the size of the component (without its insets). */
    private void resizeViewport() {
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        int height = getHeight() - insets.top - insets.bottom;
        if (width <= 0 || height <= 0) {
            return;
        }
        ViewDefinition definition = viewport.getViewDefinition();
        if (definition.getViewWidth() != width || definition.getViewHeight() != height) {
            definition.setViewSize(width, height);
            viewport.setViewDefinition(definition);
        }
    }

    /** Render the viewport into the buffer image when it is invalid or has another size. */
    private void updateBuffer() throws Exception {
        if (resizeEnabled) {
            resizeViewport();
        }
        ViewDefinition definition = viewport.getViewDefinition();
        int width = Math.max(1, definition.getViewWidth());
        int height = Math.max(1, definition.getViewHeight());
        boolean newSize = buffer == null || buffer.getWidth() != width || buffer.getHeight() != height;
        if (newSize) {
            buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        if (newSize || viewport.isInvalid()) {
            Graphics2D g = buffer.createGraphics();
            try {
                g.setColor(getBackground());
                g.fillRect(0, 0, width, height);
            } finally {
                g.dispose();
            }
            ViewGraphics graphics = new ViewGraphics(buffer);
            try {
                viewport.render(graphics, null, null);
            } finally {
                graphics.dispose();
            }
        }
    }

    /** Paint the rendering of the viewport and the overlays. */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform transform = g2.getTransform();
        if (viewport == null || viewport.isClosed()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            CursorManager.clearBusyCursor();
            return;
        }
        Color background = viewport.getViewDefinition().getBackground();
        if (background != null) {
            setBackground(background);
        }
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            if (buffered) {
                updateBuffer();
                g2.drawImage(buffer, getViewportToComponentTransform(), null);
            } else {
                if (resizeEnabled) {
                    resizeViewport();
                }
                Graphics2D viewGraphics = (Graphics2D) g2.create();
                try {
                    viewGraphics.transform(getViewportToComponentTransform());
                    ViewGraphics graphics = new ViewGraphics(viewGraphics);
                    viewport.render(graphics, null, null);
                    graphics.dispose();
                } finally {
                    viewGraphics.dispose();
                }
            }
        } catch (Exception e) {
            Message.printError("ViewportComponent", e, "Error while rendering viewport");
        }
        // Draw the overlays in viewport coordinates
        AffineTransform overlayTransform = new AffineTransform(transform);
        overlayTransform.concatenate(getViewportToComponentTransform());
        for (I_ViewportOverlay overlay : getOverlays()) {
            try {
                g2.setTransform(overlayTransform);
                overlay.renderViewportOverlay(g2, viewport.getViewDefinition(), overlayProperties);
            } catch (Exception e) {
                Message.printError("ViewportComponent", e, "Error while rendering overlay");
            }
        }
        g2.setTransform(transform);
        CursorManager.clearBusyCursor();
    }

    /** Give the viewport the new size of the component and render it again. */
    @Override
    public void componentResized(ComponentEvent e) {
        if (viewport == null || !resizeEnabled || viewport.isClosed()) {
            return;
        }
        try {
            resizeViewport();
            if (isShowing()) {
                CursorManager.setBusyCursor();
                repaint();
            }
        } catch (Exception ex) {
            Message.printError("ViewportComponent", ex, "Error while processing resize");
        }
    }

    /** See {@link ComponentListener#componentMoved(ComponentEvent)}: the position does not matter. */
    @Override
    public void componentMoved(ComponentEvent e) {
        // The viewport depends on the size only.
    }

    /** See {@link ComponentListener#componentShown(ComponentEvent)}: painting follows. */
    @Override
    public void componentShown(ComponentEvent e) {
        // Showing the component paints it.
    }

    /** See {@link ComponentListener#componentHidden(ComponentEvent)}: nothing is painted. */
    @Override
    public void componentHidden(ComponentEvent e) {
        // A hidden component is not painted.
    }
}
