package com.torvibex.orbitx.server.request;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;

/**
 * Request to the orbit server, from a service of the same container, to draw layers of the
 * datasets of a login into a view. The server draws into the graphics of the request; there is
 * no reply.
 */
public final class RenderRequest {

    private final String loginIdentifier;
    private final String applicationName;
    private final ViewDefinition view;
    private final LayerList layerList;
    private final ViewGraphics graphics;

    /**
     * Creates a request.
     *
     * @param loginIdentifier the identifier of an open login
     * @param applicationName the name of the caller, for messages
     * @param view            the view (with its system area and CRS)
     * @param layerList       the layers, the first one on top
     * @param graphics        the graphics to draw into
     */
    public RenderRequest(String loginIdentifier, String applicationName, ViewDefinition view, LayerList layerList,
                         ViewGraphics graphics) {
        this.loginIdentifier = loginIdentifier;
        this.applicationName = applicationName;
        this.view = view;
        this.layerList = layerList;
        this.graphics = graphics;
    }

    /**
     * @return the identifier of the login
     */
    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    /**
     * @return the name of the caller
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * @return the view
     */
    public ViewDefinition getView() {
        return view;
    }

    /**
     * @return the layers
     */
    public LayerList getLayerList() {
        return layerList;
    }

    /**
     * @return the graphics to draw into
     */
    public ViewGraphics getGraphics() {
        return graphics;
    }
}
