/*
 * Shows two viewports blended into one Swing component: updateBuffers renders viewport1 into
 * buffer1 and viewport2 into buffer2, then draws buffer2 over buffer1 with the AlphaComposite rule
 * and alpha into buffer. paintComponent draws that blend, clipped, offset by the insets, and then
 * paints the registered overlays in viewport coordinates. The three pixel arrays and
 * lastWidth/lastHeight are shared state; resizeViewports keeps both viewports at the component's
 * inner size. Only viewport1 is registered as a listener. While active, each viewport1 render
 * first copies viewport1's view definition onto viewport2, so both show the same view.
 */
package com.torvibex.app.ext.compare.viewport;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.buffer.BufferImage;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JComponent;

public class OverlayViewportComponent extends JComponent implements
        ViewportListener, I_ViewportComponent, ComponentListener {
    /**
     * Rule used when the three-argument constructor is called; with SRC_OVER the second viewport
     * is laid over the first, scaled by alpha.
     */
    private int defaultRule = AlphaComposite.SRC_OVER;
    protected I_Viewport viewport1;
    protected I_Viewport viewport2;
    /**
     * Passed to AlphaComposite.getInstance, which throws IllegalArgumentException outside 0..1, so
     * an out-of-range value fails at blend time, not when it is set.
     */
    private float alpha = 0.5f;
    private int rule = defaultRule;
    /**
     * Row-major RGB int pixels of the blended result; buffer1 and buffer2 hold the two viewports'
     * renders and are always reallocated together with it.
     */
    private int[] buffer;
    private int[] buffer1;
    private int[] buffer2;
    /**
     * Guarded by synchronizing on the list itself, so changes from other threads do not disturb
     * the painting snapshot.
     */
    private ArrayList<I_ViewportOverlay> overlays;
    private ViewportFunctionManager functionManager;
    private TreeMap<String, Object> overlayProperties;
    /**
     * When false, componentResized ignores resize events and the viewports keep their last size.
     */
    private boolean resizable = true;
    /**
     * When false, getBuffer and getImageBuffer throw and paintComponent draws no blended image.
     */
    private boolean buffered = true;
    /**
     * -1 means no size has been pushed yet, so the first positive size always counts as a change.
     */
    private int lastHeight = -1;
    private int lastWidth = -1;
    /**
     * Gates repainting in viewportChanged and the view-definition copy in viewportPreRender.
     */
    private boolean active;
    /**
     * When non-null, paintComponent draws this image in place of the blended buffers.
     */
    private BufferedImage temporaryImage;

    /**
     * The rule is not checked here; an invalid value only fails when updateBuffers asks
     * AlphaComposite for an instance.
     */
    public OverlayViewportComponent(I_Viewport viewport1, I_Viewport viewport2, int rule, float alpha) {
        this(viewport1, viewport2, alpha);
        this.rule = rule;
    }


    /**
     * viewport1 must be non-null because it is dereferenced here; viewport2 gets no listener and
     * is driven only through viewport1's events.
     */
    public OverlayViewportComponent(I_Viewport viewport1,
                                    I_Viewport viewport2, float alpha) {
        super();
        this.alpha = alpha;
        this.viewport1 = viewport1;
        this.viewport2 = viewport2;
        overlayProperties = new TreeMap<String, Object>();
        overlays = new ArrayList<I_ViewportOverlay>();
        addComponentListener(this);
        setBackground(Color.white);
        this.viewport1.addListener(this);
    }

    public Component getComponent() {
        return this;
    }

    public I_Viewport getViewport() {
        return viewport1;
    }

    /**
     * Moves the listener registration from the old viewport1 to the new one; null is allowed and
     * makes paintComponent fill with the background only. viewport2 stays unchanged.
     */
    public void setViewport(I_Viewport viewport) {
        if (this.viewport1 != null) {
            this.viewport1.removeListener(this);
        }
        this.viewport1 = viewport;
        if (viewport != null) {
            viewport.addListener(this);
        }
    }

    public ViewDefinition getViewDefinition() {
        return getViewport().getViewDefinition();
    }

    /**
     * Transformation from the Viewport to the component coordinate system
     *
     * @return A new transform from the viewport to the component system
     */
    public AffineTransform getViewportToComponentTransform() {
        // A pure translation by the insets: with left 5 and top 3, viewport (0,0) maps to
        // component (5,3).
        Insets insets = this.getInsets();

        AffineTransform vt2DeviceTransform = new AffineTransform(1.0, 0.0,
                0.0, 1.0, insets.left, insets.top);
        return vt2DeviceTransform;
    }

    /**
     * Inverse of getViewportToComponentTransform: component (5,3) maps back to viewport (0,0) for
     * the same insets.
     */
    public AffineTransform getComponentToViewportTransform() {
        Insets insets = this.getInsets();

        AffineTransform vt2DeviceTransform = new AffineTransform(1.0, 0.0,
                0.0, 1.0, -insets.left, -insets.top);
        return vt2DeviceTransform;
    }

    /**
     * Transform a component coordinate to system coordinate.
     *
     * @param p Double point in component coordinates.
     */
    public Point2D.Double componentToSystem(Point2D.Double p) {
        Point2D.Double wp = new Point2D.Double();
        // The insets are removed first, because the workset's render-to-system transform expects
        // viewport pixel coordinates.
        getComponentToViewportTransform().transform(p, wp);

        getViewport().getViewDefinition().getWorkSet().getRenderToSystemTransform().transform(wp, wp);

        return wp;
    }


    /**
     * Transform system coordinates to component coordinates.
     *
     * @param p Point in system coordinates.
     */
    public Point2D.Double systemToComponent(Point2D.Double p) {
        Point2D.Double wp = new Point2D.Double();

        // Reverse order of componentToSystem: system to render coordinates first, then the inset
        // offset.
        getViewport().getViewDefinition().getWorkSet().getSystemToRenderTransform().transform(p, wp);
        getViewportToComponentTransform().transform(wp, wp);
        return wp;
    }


    public void render() {
        render(false);
    }

    /**
     * Only viewport1 is invalidated; viewport2 re-renders only if it is already invalid itself.
     */
    public void render(boolean clearCache) {
        if (clearCache) {
            viewport1.invalidate();
        }
        repaint();
    }

    public TreeMap<String, Object> getOverlayProperties() {
        return overlayProperties;
    }


    public DisplayHotspotList getViewOverlayHotspotList() {
        return null;
    }

    public void addOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) {
            return;
        }
        // Locking the list keeps adds from interleaving with the snapshot taken in getOverlays
        // during painting.
        synchronized (overlays) {
            overlays.add(overlay);
        }
        getComponent().repaint();
    }

    public void removeOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) {
            return;
        }
        synchronized (overlays) {
            overlays.remove(overlay);
        }
        getComponent().repaint();
    }

    public I_ViewportOverlay[] getOverlays() {
        I_ViewportOverlay o[];
        synchronized (overlays) {
            // Returns a snapshot array, so painting iterates without holding the lock and overlays
            // can change meanwhile.
            o = overlays.toArray(new I_ViewportOverlay[0]);
        }
        return o;
    }

    /**
     * Wraps buffer as it stands without refreshing it, so it holds whatever the last updateBuffers
     * produced; the array may be longer than w*h after a shrink.
     */
    public BufferImage getBuffer() {
        if (!buffered) {
            throw new RuntimeException("OverlayViewportComponent : The viewport component is not buffered");
        }
        ViewDefinition view = viewport1.getViewDefinition();
        int w = view.getViewWidth();
        int h = view.getViewHeight();

        BufferImage bi = new IntBufferImage(IntBufferImage.TYPE_RGB, buffer, w, h);
        return bi;
    }

    public BufferedImage getImageBuffer() {
        if (!buffered) {
            throw new RuntimeException("OverlayViewportComponent : The viewport component is not buffered");
        }
        // Refreshes the blend first; a failure is only logged, and the image is built from the
        // buffer's previous contents.
        try {
            updateBuffers();
        } catch (Exception e) {
            Message.printError("OverlayViewportComponent", e, "Error while checking buffer");
        }
        ViewDefinition view = viewport1.getViewDefinition();
        int w = view.getViewWidth();
        int h = view.getViewHeight();
        BufferedImage image = BufferedImageFactory.createRGBInt(w, h, buffer, false);
        return image;
    }

    public ViewportFunctionManager getFunctionManager() {
        return functionManager;
    }

    public void setFunctionManager(ViewportFunctionManager functionManager) {
        this.functionManager = functionManager;
    }

    public void setTemporaryImage(BufferedImage image) {
        this.temporaryImage = image;
        repaint();
    }

    /**
     * Renders both viewports into their own buffers and blends the second one
     * over the first into the main buffer.
     */
    private void updateBuffers() throws Exception {

        // Resizing comes first so that w and h read below match the component's current inner
        // size.
        resizeViewports();

        ViewDefinition view = viewport1.getViewDefinition();
        int w = view.getViewWidth();
        int h = view.getViewHeight();

        int viewportSize = w * h;
        // Arrays only grow. After 100x50 and then 80x40, the 5000-entry arrays are kept and the
        // first 3200 entries are used, row-major with width 80.
        if (buffer == null || buffer.length < viewportSize) {
            buffer = new int[viewportSize];
            buffer1 = new int[viewportSize];
            buffer2 = new int[viewportSize];

            // New arrays are filled with the background, so pixels a viewport does not draw show
            // the background.
            int backgroundColor = getBackground().getRGB();

            for (int i = 0; i < viewportSize; i++) {
                buffer[i] = backgroundColor;
            }

            for (int i = 0; i < viewportSize; i++) {
                buffer1[i] = backgroundColor;
            }

            for (int i = 0; i < viewportSize; i++) {
                buffer2[i] = backgroundColor;
            }
        }
        BufferedImage buffImage1 = BufferedImageFactory.createRGBInt(w, h, buffer1, false);

        // A viewport renders only when invalid; a valid one skips drawing and its previous pixels
        // are blended again.
        if (viewport1.isInvalid()) {
            ViewGraphics vg1 = new ViewGraphics(buffImage1);
            viewport1.render(vg1, null, null);
            vg1.dispose();
        }

        BufferedImage buffImage2 = BufferedImageFactory.createRGBInt(w, h, buffer2, false);
        if (viewport2.isInvalid()) {
            ViewGraphics vg2 = new ViewGraphics(buffImage2);
            viewport2.render(vg2, null, null);
            vg2.dispose();
        }

        BufferedImage image = BufferedImageFactory.createRGBInt(w, h, buffer, false);
        // buffImage1 is drawn with the default composite, then the configured one applies to
        // buffImage2; with SRC_OVER and alpha 0.5, red (255,0,0) under blue (0,0,255) gives about
        // (128,0,128).
        Graphics2D g2 = image.createGraphics();
        g2.drawImage(buffImage1, new AffineTransform(), this);
        g2.setComposite(AlphaComposite.getInstance(rule, alpha));
        g2.drawImage(buffImage2, new AffineTransform(), this);
        g2.dispose();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        render();
    }

    public void viewportChanged(I_Viewport subject) {
        // Invalidating makes the next updateBuffers re-render this viewport; the repaint happens
        // only while active.
        subject.invalidate();
        if (active) render();
    }

    protected void paintComponent(Graphics g) {

        Graphics2D g2 = (Graphics2D) g;
        AffineTransform savedTransform = g2.getTransform();
        if (viewport1 == null || viewport1.isClosed()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            CursorManager.clearBusyCursor();
        } else {

            // Takes over the viewport's background, which also fills newly allocated buffers and
            // the error fallback.
            Color background = viewport1.getViewDefinition().getBackground();
            if (background != null) {
                setBackground(background);
            }

            try {
                if (temporaryImage != null) {
                    Graphics2D g2d = (Graphics2D) g;
                    AffineTransform oldt = g2d.getTransform();
                    ViewDefinition view = viewport1.getViewDefinition();
                    // The device transform given to the view combines the insets with the current
                    // graphics transform; the image itself is drawn unscaled at the graphics
                    // origin.
                    AffineTransform tr = getViewportToComponentTransform();
                    tr.preConcatenate(oldt);
                    view.setDeviceTransform(tr);
                    viewport1.setViewDefinition(view);
                    g2d.drawImage(temporaryImage, 0, 0, temporaryImage.getWidth(), temporaryImage.getHeight(),
                            0, 0, temporaryImage.getWidth(), temporaryImage.getHeight(), null);
                    g2d.setTransform(oldt);
                } else if (buffered) {

                    Graphics2D g2d = (Graphics2D) g;
                    updateBuffers();

                    ViewDefinition viewDefinition = viewport1.getViewDefinition();
                    int w = viewDefinition.getViewWidth();
                    int h = viewDefinition.getViewHeight();

                    BufferedImage image = BufferedImageFactory.createRGBInt(w, h, buffer, false);

                    Insets insets = getInsets();

                    // Copies only the clipped part. With insets 2,2, clip (10,5,50,40) and view
                    // 40x30: x=8, y=3, ww=32, hh=27, drawn at (10,5).
                    Rectangle r = g2d.getClipBounds();

                    if (r == null) {
                        g2d.drawImage(image, new AffineTransform(1.0, 0.0, 0.0, 1.0, insets.left, insets.top), null);
                    } else {
                        int x, y, ww, hh;

                        x = r.x - insets.left;
                        if (x < 0) x = 0;

                        y = r.y - insets.top;
                        if (y < 0) y = 0;

                        ww = r.width;
                        if ((x + ww) > w) ww = w - x;

                        hh = r.height;
                        if ((y + hh) > h) hh = h - y;

                        // Skips drawing when the clip lies entirely outside the view area.
                        if (ww > 0 && hh > 0) {
                            g2d.drawImage(image.getSubimage(x, y, ww, hh), new AffineTransform(1.0, 0.0, 0.0, 1.0, insets.left + x, insets.top + y), null);
                        }
                    }
                }

            } catch (Exception ex) {
                // On any render failure the whole component is cleared to the background; the
                // overlays below are still painted.
                Message.printError("OverlayViewportComponent", ex, "Error while rendering viewport");

                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            /**
             * Paint Overlays
             */

            AffineTransform transform = new AffineTransform(savedTransform);
            // Overlays draw in viewport coordinates on top of whatever transform the caller's
            // Graphics already had.
            transform.concatenate(getViewportToComponentTransform());

            I_ViewportOverlay o[] = getOverlays();

            for (int i = 0; i < o.length; i++) {
                try {
                    // The transform is reset before each overlay so changes made by one do not
                    // carry over; a failing overlay is logged and the rest still draw.
                    g2.setTransform(transform);
                    o[i].renderViewportOverlay(g2, getViewport().getViewDefinition(), overlayProperties);
                } catch (Exception ex) {
                    Message.printError("OverlayViewportComponent", ex, "Error while rendering overlay");
                }
            }

            g2.setTransform(savedTransform);

            // Ends the busy cursor that componentResized sets before repainting.
            CursorManager.clearBusyCursor();
        }
    }

    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    private Dimension computeViewSize() {
        Insets insets = getInsets();

        // Inner size without the insets; it can be zero or negative for a small component, which
        // resizeViewports ignores.
        int w = getWidth() - insets.left - insets.right;
        int h = getHeight() - insets.top - insets.bottom;
        return new Dimension(w, h);
    }

    private void resizeViewports() {
        Dimension size = computeViewSize();

        int w = size.width;
        int h = size.height;

        // Pushes a new size only when both sides are positive and differ from the last pushed
        // size; both viewports always get the same size.
        if (w > 0 && h > 0 && (w != lastWidth || h != lastHeight)) {
            Message.print("OverlayViewportComponent", "Sizing viewport '" + viewport1.getViewName() + "' to size (" + w + "," + h + ")");

            ViewDefinition viewDefinition = viewport1.getViewDefinition();
            viewDefinition.setViewSize(w, h);
            viewport1.setViewDefinition(viewDefinition);

            viewDefinition = viewport2.getViewDefinition();
            viewDefinition.setViewSize(w, h);
            viewport2.setViewDefinition(viewDefinition);

            lastHeight = h;
            lastWidth = w;
        }
    }


    public void componentResized(ComponentEvent e) {
        if (viewport1 == null) {
            return;
        }
        if (!resizable) {
            return;
        }
        try {
            resizeViewports();
            // The busy cursor is set only when a repaint will follow, because paintComponent
            // clears it.
            if (isShowing()) {
                CursorManager.setBusyCursor();
                repaint();
            }
        } catch (Exception ex) {
            Message.printError("OverlayViewportComponent", ex, "Error while processing resize");
        }
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void viewportPreRender(I_Viewport subject) {
        // Before each viewport1 render, viewport2 receives a copy() of viewport1's view
        // definition, so both blend the same view while active.
        if (active) {
            ViewDefinition copy = viewport1.getViewDefinition().copy();
            viewport2.setViewDefinition(copy);
        }
    }

    public void viewportPostRender(I_Viewport subject) {
    }

    public void setActive(boolean active) {
        this.active = active;
        // Resetting lastWidth makes the next resizeViewports push the size to both viewports
        // again, even if it has not changed.
        if(active)lastWidth = -1;
    }
}
