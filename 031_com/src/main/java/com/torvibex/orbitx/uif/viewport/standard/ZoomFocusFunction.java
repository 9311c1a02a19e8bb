package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.viewer.viewing.ViewFocusListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

/**
 * Lets the 2D map follow the focus of the other views: while it is switched on, each focus
 * position centers the map and each focus area becomes the view of the map.
 */
public final class ZoomFocusFunction extends AbstractFunction implements ViewportFunction, ViewFocusListener,
        ToolAction.Listener {

    /** The name of this function */
    public static final String NAME = "ZoomFocus";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private ToolAction action;
    /** True while the map follows the focus */
    private boolean following;

    /**
     * Create the zoom focus function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component of the map
     */
    public ZoomFocusFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        action = ToolActionFactory.create("", "function.zoomfocus", this);
        ViewingManager.addViewFocusListener(this);
    }

    /** Get the action that switches following the focus on and off. */
    @Override
    public ToolAction getAction() {
        return action;
    }

    /** See {@link ViewportFunction#getGroup()} */
    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    /** See {@link ViewportFunction#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** See {@link ViewportFunction#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        action.setEnabled(enabled);
    }

    /** Stop following the focus. */
    @Override
    public void close() {
        ViewingManager.removeViewFocusListener(this);
    }

    /** Switch following the focus on or off. */
    @Override
    public void actionPerformed(ToolAction toolAction) {
        if (toolAction == action) {
            following = !following;
            Message.print("ZoomFocusFunction", "Following the focus of the views is " + (following ? "on" : "off"));
        }
    }

    /** The map takes part in the two-way focus between the map and the other views. */
    @Override
    public boolean isFocusMapListener() {
        return true;
    }

    /** Center the map on the focus position, or show the focus area. */
    @Override
    public void focusAllViews(CRSCoordinate crsCoordinate, CRSSpatialBounds crsSpatialBounds, boolean focusMapOnly) {
        if (!following) {
            return;
        }
        try {
            I_Viewport viewport = viewportComponent.getViewport();
            ViewDefinition definition = viewport.getViewDefinition();
            if (!definition.hasSystemArea()) {
                return;
            }
            if (crsSpatialBounds != null) {
                CRSSpatialBounds bounds = crsSpatialBounds.transformTo(definition.getCRS());
                definition.setBoundsSystemArea(bounds.getBounds());
            } else if (crsCoordinate != null) {
                Coordinate position = crsCoordinate.transformTo(definition.getCRS()).getCoordinate();
                definition.setPointSystemArea(position.getX(), position.getY(), definition.getScale(), definition.getOrientation());
            } else {
                return;
            }
            viewport.setViewDefinition(definition);
            viewportComponent.render();
        } catch (Exception e) {
            Message.printError("ZoomFocusFunction", e, "Error while following the focus");
        }
    }
}
