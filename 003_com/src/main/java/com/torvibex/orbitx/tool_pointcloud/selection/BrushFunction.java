package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.GestureMoveParallel;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Brush function to interactively change the point cloud selection by brush.<br>
 */
final class BrushFunction extends AbstractFunction
    implements I_ViewportOverlay, ToolAction.Listener {

    /** Calling panel. */
    private PointCloudSelectionPanel panel;

    /** Managed viewer. */
    private Viewer viewer;

    /** Prepared function action. */
    private ToolAction action;

    /** Button to activate the action in the side-bar. */
    private JButton button;

    /** Gesture to start and stop the brush. */
    private BrushSweepClick clickGesture;
    /** Gesture to apply the brush. */
    private BrushSweepMove moveGesture;

    /** Array with brush mask. Array may be <i>greater</i> to be reused. */
    private int[] brushMask;
    /** Image associated with the mask - to draw faster. */
    private BufferedImage brushImage;
    /** Graphics object of this 'brushImage'. */
    private Graphics2D brushGraphics;

    /**
     * Creates a new instance of the brush function.
     *
     * @param panParent calling panel.
     * @param viewParent managed viewer.
     */
    BrushFunction(PointCloudSelectionPanel panParent, Viewer viewParent) {
        // Set parent panel and viewer
        panel = panParent;
        viewer = viewParent;

        // Create gestures
        clickGesture = new BrushSweepClick(viewer, this);
        // Both gestures share this function and report active only while it is the viewer's active
        // function.
        moveGesture = new BrushSweepMove(viewer, this);

        // Create action for the side-bar
        action = ToolAction.create("","function.brush.activate","Brush",
                "Select by brushing", this);
        // Load icon for action
        action.setIcon(ToolAction.loadIcon("3D_select_brush.png"));

        // First time create empty array
        brushMask = new int[0];
    }

    /**
     * Gets the action assigned to this brush function.
     *
     * @return the action.
     */
    public final ToolAction getAction() {
        return action;
    }

    /**
     * Gets the button that have assigned this function.<br>
     *
     * @return the button.
     */
    final JComponent getButton() {
        // Check if we have to create it
        if (button == null) {
            // Some settings for this sidebar button
            button = OrbitLookAndFeel.createSideBarPanelButton(action);
            // Define button text
            button.setText("Brush");
        }
        return button;
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return panel.getFunctionGroup();
    }

    @Override
    public final String getName() {
        return "BrushFunction";
    }

    @Override
    public final String getDisplayName() {
        return action.getLabel();
    }

    @Override
    public final Image getDisplayIcon() {
        return getDisplayIcon(action);
    }

    @Override
    public final void addToToolBar(JToolBar toolbar) {
    }

    @Override
    public final void addToPopup(JPopupMenu popupMenu) {
    }

    @Override
    public final void setEnabled(boolean enabled) {
    }

    @Override
    public final void activate() {
        // Register overlay
        viewer.getViewComponent().addDynamicViewOverlay(this);

        // Check viewer - it 2D or 3D
        String viewerId = viewer.getViewerId();
        // The viewer id selects the gestures. "sliceViewer" keeps only parallel move and wheel
        // zoom. Any other viewer has all its gestures cleared and gets the pan function's basic
        // gestures.
        if (viewerId != null && viewerId.equals("sliceViewer")) {
            // We are in the 2D mode (slice viewer)
            // We remove all gestures excluding move parallel and wheel zoom.
            ArrayList<MouseGesture> gestures =
                viewer.getViewComponent().getMouseController().getGestures();
            for (int i = 0; i < gestures.size(); i++) {
                MouseGesture g = gestures.get(i);
                if (g instanceof GestureMoveParallel) {
                } else if (g instanceof GestureZoomWheel) {
                } else {
                    viewer.getViewComponent().getMouseController().
                        removeGesture(g);
                }
            }

            // Add gestures
            viewer.getViewComponent().getMouseController().
                addGesture(clickGesture);
            viewer.getViewComponent().getMouseController().
                addGesture(moveGesture);

        } else {
            // We are in the 3D mode (map-canvas-3D view)
            // Clear all gestures
            viewer.getViewComponent().getMouseController().clearGestures();

            // Activate pan function
            PanFunction3D panFunction = (PanFunction3D)
                viewer.getViewFunctionManager().findFunction(
                PanFunction3D.class);
            // If no PanFunction3D is found, only the two brush gestures remain on this viewer.
            if (panFunction != null) {
                // Add all gestures of the function
                for (MouseGesture g : panFunction.getBasicGestures(true)) {
                    viewer.getViewComponent().getMouseController().addGesture(g);
                }
            }

            // Add gestures
            viewer.getViewComponent().getMouseController().
                addGesture(clickGesture);
            viewer.getViewComponent().getMouseController().
                addGesture(moveGesture);
        }
    }

    /**
     * Gestures stay registered here; they report inactive once another function becomes the active
     * one.
     */
    @Override
    public final void deactivate() {
        // Remove overlay
        viewer.getViewComponent().removeDynamicViewOverlay(this);
    }

    @Override
    public final boolean isActive() {
        // This is active only while the viewer reports this function as its active one.
        if (viewer.getActiveFunction() == this) {
            return true;
        }
        return false;
    }

    @Override
    public final void actionPerformed(ToolAction action) {
        // Check if change function to this
        if (action == this.action) {
            // Set active function
            viewer.getViewFunctionManager().setActiveFunction(this);
            // Check if it is the 3D mode (map canvas 3D view) to show controls
            String viewerId = viewer.getViewerId();
            // Brush size controls and sub-viewers are shown only for "mapCanvas3D", not for the
            // slice viewer.
            if (viewerId != null && viewerId.equals("mapCanvas3D")) {
                panel.showBrushSizeControls();
                panel.activateFunctionSubViewers(true, 0);
            }
        }
    }



    /**
     * Starts the brush - create new mask.
     */
    final void startBrush() {
        Message.print("BrushFunction", "Brush start");

        // Create mask of view's size - initial mask
        ViewProjection view = viewer.getViewComponent().
            getDisplayViewProjection();
        int width = view.getWidth();
        int height = view.getHeight();
        // The mask is kept across strokes and regrown only when it is too small, with 64*64 = 4096
        // spare ints. For example, 800x600 needs 480000 ints and allocates 484096.
        int length = width * height;

        // Check mask array
        if (brushMask.length < length) {
            // Create a bigger mask - for multiple use
            brushMask = new int[length + 64 * 64];
        }

        // Fill mask with zero
        for (int i = 0; i < length; i++) {
            // Only the first width*height entries are cleared; the spare tail is not part of this
            // stroke's image.
            brushMask[i] = 0;
        }

        // Create buffered image of mask
        brushImage = BufferedImageFactory.createARGBInt(
            width, height, brushMask, false);

        // Create graphics for image - and fill the image
        brushGraphics = brushImage.createGraphics();
        // Filled circles are drawn in blue into the image made over brushMask, and stopBrush hands
        // brushMask to the panel.
        brushGraphics.setColor(Color.BLUE);
    }

    /**
     * Stops the brush.
     *
     * @param shift <i>true</i> if the shift key is pressed.
     * @param control <i>true</i> if the control key is pressed.
     */
    final void stopBrush(boolean shift, boolean control) {
        // Destroy image and graphics
        brushGraphics.dispose();
        // A null brushImage makes isBrushing false, so the next click starts a new stroke.
        // brushMask itself is kept for selectByIndices.
        brushGraphics = null;
        brushImage = null;
        Message.print("BrushFunction", "Brush stop");

        // Apply the selection - based on brush mask
        panel.selectByIndices(viewer, brushMask, shift, control);
    }

    /**
     * Gets if currently a brush is active.
     *
     * @return <i>true</i> if a brush is active, <i>false</i> if not.
     */
    final boolean isBrushing() {
        // The brushing state is defined only by whether brushImage is set.
        if (brushImage == null) {
            return false;
        }
        return true;
    }

    /**
     * Draws a brush at the given point (view point).
     *
     * @param point view point.
     */
    final void drawBrush(Point point) {
        // Moves outside a stroke paint nothing.
        if (brushImage == null) {
            return;
        }

        // Build a circle with the currently selected brush size and fill it
        int width = panel.getBrushSize();
        int height = width;
        // The circle is centred on the point. A size of 20 gives a box from (px-10, py-10) that is
        // 20 wide. An odd size such as 21 still uses an offset of 10.
        int x = width / 2;
        int y = x;
        brushGraphics.fill(new Arc2D.Double(point.getX() - x, point.getY() - y,
            width, height, 0.0, 360.0, Arc2D.OPEN));

        // Re-paint view - to adapt 'marked' pixels
        viewer.getViewComponent().render(false);
    }

    @Override
    public final void renderViewportOverlay(Graphics2D graphics,
            ViewDefinition definition, TreeMap<String, Object> options) {
        // Check if viewer is available
        if (viewer == null) {
            return;
        }

        // Check if brush is active
        if (viewer.getActiveFunction() != this) {
            // The overlay draws nothing unless the brush is the viewer's active function.
            return;
        }

        // Draw results - semi-transparent on the canvas
        Composite origin = graphics.getComposite();
        // At 0.35 alpha the scene stays visible under the mask. The original composite is restored
        // so the outline below is drawn opaque.
        graphics.setComposite(AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 0.35f));
        graphics.drawImage(brushImage, 0, 0, null);
        graphics.setComposite(origin);

        // We want to display the area of the 'mouse'
        Point position = panel.getMousePosition2(viewer);
        // When the panel gives no mouse position, only the mask is drawn and no outline.
        if (position == null) {
            return;
        }

        // Build a circle with the currently selected brush size and display
        int width = panel.getBrushSize();
        int height = width;
        int x = width / 2;
        int y = x;
        // Uses the same size and centring as drawBrush, so the outline matches the area that will
        // be painted.
        graphics.setColor(Color.BLUE);
        graphics.setStroke(new BasicStroke(1));
        graphics.draw(new Arc2D.Double(position.getX() - x, position.getY() - y,
            width, height, 0.0, 360.0, Arc2D.OPEN));
    }

}
