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

/**
 * This class can be used to create a component displaying the result
 * of two viewports side by side
 */
public class SplitViewportComponent extends JComponent
        implements ViewportListener, I_ViewportComponent, ComponentListener {

    /** Module name */
    public static final String MODULE = "SplitViewportComponent";

    /** viewport display mode */
    public static final int MODE_ADJACENT = 10;

    /** viewport display mode */
    public static final int MODE_SAME = 20;

    /** Viewport mode */
    private int mode = 10;

    /** Associated viewport - should be connected to a Datasource */
    private I_Viewport leftViewport;

    /** Associated viewport - should be connected to a Datasource */
    private I_Viewport rightViewport;

    /** Used to cache the pixels of the viewports rendering */
    private int[] pixels;

    /** used to cache the buffer of the 'left' viewport */
    private int[] leftBuffer;

    /** used to cache the buffer of the 'right' viewport */
    private int[] rightBuffer;

    /** Overlay list */
    private ArrayList<I_ViewportOverlay> overlayList;

    /** Function manager associated to this viewport */
    private ViewportFunctionManager functionManager;

    /** Properties of overlay */
    private TreeMap<String,Object> overlayProperties;

    /** Indicates if resize events of this component are processed */
    private boolean resizeEnabled = true;

    /** If this flag is true, an image buffer is kept internally */
    private boolean buffered = true;

    /** Last rendered width */
    private int lastWidth = -1;
    /** Last rendered height */
    private int lastHeight = -1;

    /** Color used for the split line */
    private Color splitColor = Color.red;

    /** If the component is active.
     * If it is not, only the left viewport is updated */
    private boolean active = false;

    /** If not null, an image to paint on this component */
    private BufferedImage temporaryImage;


    /**
     * Create a viewport component
     * @param leftViewport Viewport
     * @param rightViewport Viewport
     * @param color Color of the split
     */
    public SplitViewportComponent(I_Viewport leftViewport,
            I_Viewport rightViewport, Color color) {
        this(leftViewport,rightViewport);
        // The color is set after the other constructor, so it replaces the default red.
        this.splitColor = color;
    }

    /**
     * Create a viewport component
     * @param leftViewport Viewport
     * @param rightViewport Viewport
     */
    public SplitViewportComponent(I_Viewport leftViewport,
            I_Viewport rightViewport) {
        super();
        this.leftViewport = leftViewport;
        this.rightViewport = rightViewport;
        this.overlayProperties = new TreeMap<String, Object>();
        this.overlayList = new ArrayList<I_ViewportOverlay>();

        addComponentListener(this);
        setBackground(Color.white);
        // Only the left viewport is listened to. The right viewport is driven from
        // viewportPreRender and never notifies this component itself.
        this.leftViewport.addListener(this);
     }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public I_Viewport getViewport() {
        // The left viewport stands for the whole component, both for overlays and for coordinate
        // conversions.
        return leftViewport;
    }

    /**
     * Set the viewport associated to this component
     * @param viewport viewport to associate
     */
    public void setViewport(I_Viewport viewport) {
        // Only the left viewport is replaced; the right viewport stays as it was, and the
        // listener moves from the old left viewport to the new one.
        if (this.leftViewport != null) {
            this.leftViewport.removeListener(this);
        }
        this.leftViewport = viewport;
        if (viewport != null) {
            viewport.addListener(this);
        }
    }

    public ViewDefinition getViewDefinition() {
        return getViewport().getViewDefinition();
    }

    @Override
    public void render() {
        render(false);
    }

    /**
     * Render the viewport
     * @param invalidate indicate if the viewport has to be invalidated
     */
    public void render(boolean invalidate) {
        if(invalidate){
           leftViewport.invalidate();
        }
        repaint();
    }

    /**
     * This method creates a new AffineTransform that transforms from the
     * viewport definition workset coordinates to the device location where
     * the viewport is displayed.
     * @return Transform from workset coordinates to device coordinates
     */
    public AffineTransform getViewportToComponentTransform(){
        Insets ins = getInsets();
        // This is a pure translation by the insets with no scale. For example, with left=2 and
        // top=3, viewport point (10,10) maps to (12,13).
        AffineTransform viewport2component = new AffineTransform(
                1.0, 0.0, 0.0, 1.0, ins.left, ins.top);
        return viewport2component;
    }


    /**
     * This method creates a new AffineTransform transforms from the device
     * location where the viewport definition is displayed to the
     *  workset coordinates.
     * @return Transform from device coordinates to workset coordinates
     */
    @Override
    public AffineTransform getComponentToViewportTransform(){
        Insets ins = getInsets();
        // This is the inverse of getViewportToComponentTransform: it subtracts the insets.
        AffineTransform viewport2component = new AffineTransform(
                1.0, 0.0, 0.0, 1.0, -(double) ins.left, -(double) ins.top);
        return viewport2component;
    }

    /**
     * Get the coordinates in the viewport coordinate system of the point
     * whose location is defined in the component coordinate system
     * @param componentCoord coordinates for a point in the
     * component coordinate system
     * @return The coordinate of the same point in workset coordinates
     */
    public Point2D.Double componentToSystem(Point2D.Double componentCoord) {
        Point2D.Double viewportCoord = new Point2D.Double();
        // The insets are removed first, then the left workset maps render coordinates to system
        // coordinates; the order matters.
        getComponentToViewportTransform().transform(componentCoord,
                viewportCoord);
        getViewport().getViewDefinition().getWorkSet().
                getRenderToSystemTransform().transform(
                viewportCoord, viewportCoord);
        return viewportCoord;
    }

    /**
     * Get the coordinates in the viewport component coordinate system of
     * the point whose location is defined in the viewport coordinate system
     * @param systemCoord coords for a point in the viewport coordinate system
     * @return The coordinates of same point in the device coordinate system
     */
    public Point2D.Double systemToComponent(Point2D.Double systemCoord) {
        Point2D.Double componentCoord = new Point2D.Double();
        // This is the reverse order of componentToSystem: system to render through the left
        // workset, then the inset offset is added.
        getViewport().getViewDefinition().getWorkSet().
                getSystemToRenderTransform().transform(
                systemCoord, componentCoord);
        getViewportToComponentTransform().transform(
                componentCoord, componentCoord);
        return componentCoord;
    }

    /**
     * Get the properties passed to the overlays when they are rendered
     * @return The overlay properties
     */
    public TreeMap<String, Object> getOverlayProperties() {
        return overlayProperties;
    }

    /**
     * Hotspots are not supported by this component
     * @return null
     */
    public DisplayHotspotList getViewOverlayHotspotList() {
        return null;
    }

    /**
     * Add a view overlay to this component. Once added, the overlay will be
     * inluded in the set of overlays called to render this component
     * @param overlay The overlay to add
     */
    public void addOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) {
            return;
        }
        synchronized (overlayList) {
            overlayList.add(overlay);
        }
        getComponent().repaint();
    }

    /**
     * Remove a view overlay from this component. If the element
     * is not in the overlay list, nothing is performed
     * @param overlay The overlay to remove
     */
    public void removeOverlay(I_ViewportOverlay overlay) {
        if (overlay == null) {
            return;
        }
        synchronized (overlayList) {
            overlayList.remove(overlay);
        }
        getComponent().repaint();
    }

    /**
     * Get the overlays set for this component
     * @return The overlays of this component
     */
    public I_ViewportOverlay[] getOverlays() {
        synchronized (overlayList) {
        // A copy is returned so painting can loop over the overlays without holding the lock while
        // others are added or removed.
        return overlayList.toArray(new I_ViewportOverlay[0]);
        }
    }

    /**
     * Get the buffer used to cache the last rendering of the left viewport
     * @return The buffer used in the last viewport rendering
     */
    public BufferImage getBuffer() {
        if(!buffered){
            throw new RuntimeException(
        "SplitViewportComponent : The viewport component is not buffered");
        }
        ViewDefinition viewDefinition = leftViewport.getViewDefinition();
        int viewport_width = viewDefinition.getViewWidth();
        int viewport_height = viewDefinition.getViewHeight();

        // Unlike getImageBuffer, this does not call updateBuffers. It wraps the leftBuffer left by
        // the last update, using the left view's current size.
        return new IntBufferImage(
                                IntBufferImage.TYPE_RGB,
                                leftBuffer,viewport_width,viewport_height);
    }

    /**
     * Get the buffer used to cache the last rendering of the left viewport
     * for this buffered viewport component
     * @return The buffer used in the last viewport rendering
     */
    public BufferedImage getImageBuffer() {
        if(!buffered){
           throw new RuntimeException(
        "SplitViewportComponent : The viewport component is not buffered");
        }

        try {
            // Errors are only logged; the image is then built from whatever leftBuffer already
            // holds.
            updateBuffers();
        } catch (Exception ex) {
            Message.printError(MODULE,ex,"Error while checking buffer");
        }
        ViewDefinition viewDefinition = leftViewport.getViewDefinition();
        int viewport_width = viewDefinition.getViewWidth();
        int viewport_height = viewDefinition.getViewHeight();

        BufferedImage img = BufferedImageFactory.createRGBInt(
                viewport_width,viewport_height,leftBuffer,false);

        return img;

    }

    /**
     * Returns the function manager associated with this viewport component,
     * or null if no function is associated with this component
     * @return The function manager associated with this component, or null
     */
    public ViewportFunctionManager getFunctionManager() {
        return functionManager;
    }

    /**
     * Set the function manager associated with this viewport,
     * or null if no function is associated with this component
     * @param functionManager The function manager
     */
    public void setFunctionManager(ViewportFunctionManager functionManager) {
        this.functionManager = functionManager;
    }

    /**
     * This method can be used to draw a transient image on the component.
     * The image is displayed instead of the viewports rendering until
     * it is reset to null
     * @param image The image to display
     */
    public void setTemporaryImage(BufferedImage image) {
        this.temporaryImage = image;
        repaint();
    }

    /**
     * This method is used to check if the buffers have to be
     * updated and to update them if necessary. If they
     * are invalid, new viewports renderings are created
     * @throws Exception if an error occures while creating the
     * result of the invalid viewports
     */
    private void updateBuffers() throws Exception {

        // Sizes are applied first so the view widths and heights read below match the current
        // content area.
        resizeViewports();
        
        ViewDefinition defLeft = leftViewport.getViewDefinition();
        ViewDefinition defRight= rightViewport.getViewDefinition();

        // The height comes from the left view only, which is valid because resizeViewports gives
        // both views the same height.
        int viewport_width = defLeft.getViewWidth() + defRight.getViewWidth();
        int viewport_height = defLeft.getViewHeight();

        int size = viewport_width * viewport_height;
        // Arrays are reallocated only when the needed size grows; after a shrink the larger arrays
        // are kept, and their extra tail is never drawn.
        if (pixels == null || pixels.length < size) {
            //Create and initalize a pixel array buffer for viewport
            pixels = new int[size];
            // Both views always get the same width (w/2 in resizeViewports), so viewport_width is
            // even and size splits exactly into two halves. For example, a 401x300 content area
            // gives views of 200x300, a composite of 400x300, size 120000 and 60000 pixels per
            // half.
            leftBuffer = new int[size/2];
            rightBuffer = new int[size/2];
            // The background fill happens only when the arrays are allocated, so a later
            // background change shows only where a viewport renders over it.
            int color = getBackground().getRGB();
            for (int i = 0; i < size; i++) {
                pixels[i] = color;
            }
            for (int i = 0; i < size/2; i++) {
                leftBuffer[i] = color;
            }
            for (int i = 0; i < size/2; i++) {
                rightBuffer[i] = color;
            }
        }

        //If one of the viewport is invalid, we have to update the rendering

        if (leftViewport.isInvalid() || rightViewport.isInvalid()) {

            // Only the invalid viewport is rendered again; the other half keeps its previous
            // pixels. The composite is rebuilt whenever either side is invalid.
            ViewGraphics vg;
            
            // Create a buffer for the left viewport
            BufferedImage leftBI = BufferedImageFactory.createRGBInt(
                viewport_width/2, viewport_height, leftBuffer, false);

            // updating rendering of left viewport
            if(leftViewport.isInvalid()){
                vg = new ViewGraphics(leftBI);
                leftViewport.render(vg,null,null);
                vg.dispose();
            }

            // Create a buffer for the right viewport
            BufferedImage rightBI = BufferedImageFactory.createRGBInt(
                viewport_width/2, viewport_height, rightBuffer, false);

            // updating rendering of right viewport
            if(rightViewport.isInvalid()){
                vg = new ViewGraphics(rightBI);
                rightViewport.render(vg,null,null);
                vg.dispose();
            }
            
            //finally copy the rendering of both viewport in the global buffer
            BufferedImage vi = BufferedImageFactory.createRGBInt(
                viewport_width, viewport_height, pixels, false);
            
            // Create image buffer & graphics
            Graphics2D g = vi.createGraphics();
            // Draw the children
            g.drawImage(leftBI, null, 0, 0);
            // The right half starts at viewport_width/2, the left view width, and the split line
            // is drawn on that column over the full height.
            g.drawImage(rightBI, null, viewport_width/2, 0);
            g.setColor(splitColor);
            g.drawLine(viewport_width/2,0,viewport_width/2,viewport_height);            
            // Dispose buffer
            g.dispose();

            
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        
        Graphics2D g2 = (Graphics2D) g;
        // The incoming transform is kept so it can be restored at the end; the overlay loop
        // replaces it.
        AffineTransform at = g2.getTransform();

        // If there is no Viewport, fill with background color and exit...
        if (leftViewport == null || leftViewport.isClosed()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            CursorManager.clearBusyCursor();
            return;
        }

        // Update viewport background
        Color viewportBg = leftViewport.getViewDefinition().getBackground();
        if (viewportBg != null) {
            // The left view's background becomes the component background, which updateBuffers
            // uses to fill newly allocated buffers.
            setBackground(viewportBg);
        }

        try {
            //If there is a temporary image, we simply draw it
            if(temporaryImage != null){
                
                Graphics2D g2d = (Graphics2D)g;

                SplitViewportComponent of = this;
                ViewDefinition def;
                AffineTransform tia = g2d.getTransform();

                // Update the viewport's transform so we can image the effects
                // of processes happening in the viewport
                def = of.leftViewport.getViewDefinition();
                AffineTransform vpToComp = of.getViewportToComponentTransform();
                vpToComp.preConcatenate(tia);
                // While the temporary image is shown, the left view definition gets the device
                // transform the component is really drawn with. This is the inset translation
                // combined with the current Graphics transform. The right viewport is not updated.
                def.setDeviceTransform(vpToComp);
                of.leftViewport.setViewDefinition(def);

                //We draw the image
                g2d.drawImage(of.temporaryImage,0,0,of.temporaryImage.getWidth(),
                of.temporaryImage.getHeight(),0,0,of.temporaryImage.getWidth(),
                of.temporaryImage.getHeight(),null);

                // This restores the transform read before the definition was changed, so the
                // overlays below start from the same state as in the buffered path.
                g2d.setTransform(tia);
            } else if (buffered) {

                // updating the buffers if necessary (viewports are invalid)
                updateBuffers();

                // Create the viewport image
                ViewDefinition defLeft  = leftViewport.getViewDefinition();
                ViewDefinition defRight = rightViewport.getViewDefinition();

                int viewport_width = defLeft.getViewWidth()+defRight.getViewWidth();
                int viewport_height = defLeft.getViewHeight();

                BufferedImage image = BufferedImageFactory.createRGBInt(
                        viewport_width, viewport_height, pixels, false);

                // Account for the viewport's position, because we want to draw over it
                Insets insets = getInsets();

                // If possible, use the clipping area to draw only that
                // which needs to be drawin
                Rectangle clip = g2.getClipBounds();

                if (clip != null) {
                    // Determine the starting coordinates of the image
                    int x1 = clip.x - insets.left, y1 = clip.y - insets.top;
                    if (x1 < 0) {
                        x1 = 0;
                    }
                    if (y1 < 0) {
                        y1 = 0;
                    }

                    // Determine the image size
                    int w = clip.width, h = clip.height;
                    if (x1 + w > viewport_width) {
                        w = viewport_width - x1;
                    }
                    if (y1 + h > viewport_height) {
                        h = viewport_height - y1;
                    }

                    // A clip lying wholly outside the image gives w or h <= 0; getSubimage would
                    // throw for such a region.
                    if (w > 0 && h > 0) {
                        BufferedImage subImage = image.getSubimage(x1, y1, w, h);
                        g2.drawImage(subImage,
                                new AffineTransform(
                                1.0, 0.0, 0.0, 1.0,
                                insets.left + x1, insets.top + y1), null);
                    }
                } else {
                    // Cannot determine the clip area, show the entire image
                    g2.drawImage(image, new AffineTransform(
                            1.0, 0.0, 0.0, 1.0, insets.left, insets.top), null);

                }
            }

        } catch (Exception e) {
            // On failure the whole component is cleared to the background, and the overlays are
            // still drawn afterwards.
            Message.printError(MODULE,e,"Error while rendering viewport");
            // Draw background
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // Now we must add the overlays to the image
        I_ViewportOverlay[] overlays = getOverlays();
        // Overlays draw in viewport coordinates: the incoming transform plus the inset
        // translation.
        AffineTransform transform = new AffineTransform(at);
        transform.concatenate(getViewportToComponentTransform());
        for (int i = 0; i < overlays.length; i++) {
            try {
                // concatenate affine transfor
                g2.setTransform(transform);
                // overlays receive viewport's definition as is
                overlays[i].renderViewportOverlay(g2, getViewport().
                        getViewDefinition(), overlayProperties);
            } catch (Exception e) {
                Message.printError(MODULE, e, "Error while rendering overlay");
            }
        }

        // restore previous transform
        g2.setTransform(at);

        // unset busy cursor
        CursorManager.clearBusyCursor();
    }

    @Override
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    /**
     * Compute the content size of the viewport component,
     * not counting the border
     * @return size of content (that is everything but border included)
     */
    private Dimension contentSize(){
        Insets borders = getInsets();

        // These values may be zero or negative when the borders are larger than the component.
        int w = getWidth() - borders.left - borders.right;
        int h = getHeight() - borders.top - borders.bottom;

        return new Dimension(w,h);
    }
    
    /**
     * This method resizes the viewports if they have been resized that is
     * if their size do not match the size currently allocated for them in
     * the split panel
     */
    private void resizeViewports(){

        // resize viewport
        Dimension dim = contentSize();
        int w = dim.width;
        int h = dim.height;

        // Nothing to do for an empty content area
        if (w <= 0 || h <= 0)
            return;

        // Check size, and update viewport definition if required
        if(w != lastWidth || h != lastHeight) {
            Message.print(MODULE,"Resizing viewport '"
            +leftViewport.getViewName()
            +"' to size ("+w+","+h+")");
            // Update view definition
            ViewDefinition def = leftViewport.getViewDefinition();
            // An odd content width loses one pixel. For example, 401 gives 200 per view, and the
            // last column is not covered by the image.
            def.setViewSize(w/2, h);
            leftViewport.setViewDefinition(def);
            def = rightViewport.getViewDefinition();
            def.setViewSize(w/2, h);
            rightViewport.setViewDefinition(def);
            // save new size for next check
            lastHeight = h;
            lastWidth = w;
        }

    }

    /**
     * Set the view definition used for rendering.
     * @param def The view definition
     */
    public void setViewDefinition(ViewDefinition def) {
        if (def == null) {
            return;
        }
        // A copy is stored, not the caller's instance. A null definition is ignored.
        leftViewport.setViewDefinition(def.copy());
    }

    @Override
    public void componentResized(ComponentEvent e) {
        if (leftViewport == null) {
            return;
        }

        if (!resizeEnabled) {
            return;
        }

        try {
            resizeViewports();
            if (isShowing()) {
                // The busy cursor is set only when the component is showing, since paintComponent
                // is what clears it.
                CursorManager.setBusyCursor();
                repaint();
            }
        } catch (Exception ex) {
            Message.printError(MODULE,ex,"Error while processing resize");
        }

    }

    @Override
    public void componentHidden(ComponentEvent e) {
        //Nothing to do
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        //Nothing to do
    }

    @Override
    public void componentShown(ComponentEvent e) {
        //Nothing to do
    }

    public void viewportPreRender(I_Viewport vp) {
        // When inactive, the right view definition is left as it was.
        if(active){
            //If we are in adjacent mode, the right viewport shows the area
            //next to the one of the left viewport
            if (mode == MODE_ADJACENT) {

                //we zoom to the center of the right image, by
                //shifting the zoom
                I_Viewport target = rightViewport;
                ViewDefinition source = leftViewport.getViewDefinition();
                ViewDefinition def = source.copy();
                // The zoom point lies one view width to the right of the left view's centre. For
                // example, with a 200x300 left view it is (300,150), the centre of a same-sized
                // area just right of the left view, so the right viewport shows the neighbouring
                // area.
                def.zoomToPoint(source.getViewWidth() + source.getViewWidth() / 2,
                        source.getViewHeight() / 2, 1.0);
                target.setViewDefinition(def);
            } else {
                //if we show the same content, just update the view definition
                rightViewport.setViewDefinition(leftViewport.getViewDefinition().copy());
            }
        }
    }

    public void viewportPostRender(I_Viewport vp) {
        //nothing to do
    }
    
    /**
     * This method can be used to define the way the viewports are displayed
     * It can currently take the following value :
     * <ul><li>MODE_ADJACENT : the right viewport shows the area adjacent
     * to the one shown by the left viewport</li>
     * <li>MODE_SAME : both viewports show the same area</li>
     * </ul>
     * Default is MODE_ADJACENT
     * @param mode Mode to set for the viewports display mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Set whether the right viewport follows the left one and the
     * component is rendered on viewport changes
     * @param active true to activate the component
     */
    public void setActive(boolean active) {
        this.active = active;
        if(active){
            //force the viewports size to be checked again
            //on the next rendering
            lastWidth = -1;
        }
    }

    public void viewportChanged(I_Viewport vp) {
        // The changed viewport is always invalidated, but it is repainted only when the component
        // is active.
        vp.invalidate();
        if(active){
            render();
        }
    }
}
