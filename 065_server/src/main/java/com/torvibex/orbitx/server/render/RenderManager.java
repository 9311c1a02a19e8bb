package com.torvibex.orbitx.server.render;

import com.torvibex.tool.progress.ProgressMonitor;

/**
 * The rendering of the orbit server: every view the server draws runs under one monitor, so that
 * the server can stop all drawing at once when it is unloaded.
 */
public final class RenderManager {

    private static final ProgressMonitor renderMonitor = new ProgressMonitor();

    private RenderManager() {
    }

    /**
     * @return the monitor of all views drawn by the server
     */
    public static ProgressMonitor getRenderMonitor() {
        return renderMonitor;
    }
}
