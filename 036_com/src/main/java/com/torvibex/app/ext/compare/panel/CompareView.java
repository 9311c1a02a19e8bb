package com.torvibex.app.ext.compare.panel;

import com.torvibex.app.ext.compare.viewport.OverlayViewportComponent;
import com.torvibex.app.ext.compare.viewport.SplitViewportComponent;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.tool.cursor.CursorManager;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Compare view showing two viewports overlaid or split.
 */
public class CompareView
        extends JPanel {

    // Compare view mode
    private int mode         = -1;
    /**
     * Both fields start at -1, which matches no mode. The first setMode call therefore always
     * counts as a change and installs a child component.
     */
    private int previousMode = -1;

    /**
     * This must stay distinct from the two split constants, since setMode tells the modes apart by
     * value alone.
     */
    public static final int MODE_OVERLAY  = 2002;
    public static final int MODE_ADJACENT = SplitViewportComponent.MODE_ADJACENT;
    public static final int MODE_SAME     = SplitViewportComponent.MODE_SAME;

    // Viewports
    private I_Viewport leftViewport;
    private I_Viewport rightViewport;

    // Viewport components
    private OverlayViewportComponent overlayViewport;
    private SplitViewportComponent   splitViewport;

    /**
     * Create a new compare view.
     * @param orbitClient  The orbit client.
     * @param viewDefinition View definition from main extension.
     * @throws Exception
     */
    public CompareView(I_OrbitClient orbitClient, ViewDefinition viewDefinition)
            throws Exception {
        leftViewport  = orbitClient.openViewport("Compare 1", viewDefinition.copy());
        rightViewport = orbitClient.openViewport("Compare 2", viewDefinition.copy());
        splitViewport = new SplitViewportComponent(leftViewport,rightViewport);
        overlayViewport = new OverlayViewportComponent(leftViewport,rightViewport,0.5f);
        setLayout(new BorderLayout());
    }

    /**
     * Set the left layers.
     * @param layerList The layer list.
     */
    public void setLeftLayers(LayerList layerList) {
        leftViewport.setLayerList(layerList);
        // Both components are told of the change, including the one not currently shown.
        overlayViewport.viewportChanged(leftViewport);
        splitViewport.viewportChanged(leftViewport);
        CursorManager.clearBusyCursor();
    }

    /**
     * Set the right layers.
     * @param layerList The layer list.
     */
    public void setRightLayers(LayerList layerList) {
        rightViewport.setLayerList(layerList);
        overlayViewport.viewportChanged(rightViewport);
        splitViewport.viewportChanged(rightViewport);
        CursorManager.clearBusyCursor();
    }

    /**
     * Set the current view mode.
     * @param mode The view mode.
     */
    public void setMode(int mode) {
        boolean modeChanged = (mode!=this.mode);
        previousMode = this.mode;
        this.mode = mode;
        // Split modes are passed on even when the mode is unchanged. Overlay is never forwarded to
        // the split component.
        switch(mode) {
            case MODE_SAME:
            case MODE_ADJACENT:
                splitViewport.setMode(mode);

        }
        if ( modeChanged ) {
            // Only one child is shown at a time, and only that component is set active.
            this.removeAll();
            if ( this.mode == MODE_OVERLAY ) {
                add(overlayViewport,BorderLayout.CENTER);
                splitViewport.setActive(false);
                overlayViewport.setActive(true);
                // The left view is moved only when coming from a split mode, and the right view is
                // left as is. For an 800 by 600 view the point is (800, 300), while entering a
                // split mode from overlay uses (200, 300).
                if ( previousMode==MODE_ADJACENT||previousMode==MODE_SAME) {
                    ViewDefinition viewDefinition = leftViewport.getViewDefinition();
                    viewDefinition.zoomToPoint(viewDefinition.getViewWidth(),viewDefinition.getViewHeight()/2,1.0);
                    leftViewport.setViewDefinition(viewDefinition);
                }
                overlayViewport.render();
            } else {
                add(splitViewport,BorderLayout.CENTER);
                splitViewport.setActive(true);
                overlayViewport.setActive(false);
                if ( previousMode==MODE_OVERLAY) {
                    ViewDefinition viewDefinition = leftViewport.getViewDefinition();
                    viewDefinition.zoomToPoint(viewDefinition.getViewWidth()/4,viewDefinition.getViewHeight()/2,1.0);
                    leftViewport.setViewDefinition(viewDefinition);
                }
                splitViewport.render();
            }
            updateUI();
        }
     }

    /**
     * Show the area of a view in both viewports; each keeps its own size once it has one.
     *
     * @param viewDefinition The view whose area is shown.
     */
    public void showArea(ViewDefinition viewDefinition) {
        for (I_Viewport viewport : new I_Viewport[] {leftViewport, rightViewport}) {
            ViewDefinition own = viewport.getViewDefinition();
            ViewDefinition view = viewDefinition.copy();
            if (own.getViewWidth() > 0 && own.getViewHeight() > 0) {
                view.setViewSize(own.getViewWidth(), own.getViewHeight());
            }
            viewport.setViewDefinition(view);
        }
    }

    /**
     * Set alpha values for overlaid images.
     */
    public void setAlpha(float alpha) {
        // Only the overlay component uses alpha, so split modes are not affected.
        overlayViewport.setAlpha(alpha);
    }

    public SplitViewportComponent getSplitViewport() {
        return splitViewport;
    }

    public OverlayViewportComponent getOverlayViewport() {
        return overlayViewport;
    }

    /**
     * Get the current view mode.
     * @return The view mode.
     */
    public int getMode() {
        return mode;
    }
}
