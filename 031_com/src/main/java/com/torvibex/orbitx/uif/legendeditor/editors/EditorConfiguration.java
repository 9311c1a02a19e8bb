package com.torvibex.orbitx.uif.legendeditor.editors;

import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.renderer.Renderer;

import java.awt.Component;
import java.util.Map;

/**
 * How modifier set editors are set up: the renderer whose parameters they edit, the prefix of
 * the parameters they deal with, which parts are enabled and the component their dialogs are
 * shown over.
 */
public final class EditorConfiguration {

    private final Renderer renderer;
    private final ParameterManager parameterManager;
    private final String parameterPrefix;
    private final Map<String, Object> enableMap;
    private final Component parentComponent;

    /**
     * @param renderer the renderer whose parameters are edited
     * @param parameterPrefix the prefix of the parameters dealt with ("" for all)
     * @param enableMap the parts switched on or off, by name (see {@link EditorUtil})
     * @param parentComponent the component dialogs are shown over (may be null)
     */
    public EditorConfiguration(Renderer renderer, String parameterPrefix, Map<String, Object> enableMap,
            Component parentComponent) {
        this(renderer, renderer.getParameterManager(), parameterPrefix, enableMap, parentComponent);
    }

    /**
     * @param renderer the renderer whose parameters are edited
     * @param parameterManager the descriptions of the parameters
     * @param parameterPrefix the prefix of the parameters dealt with ("" for all)
     * @param enableMap the parts switched on or off, by name (groups of parameters or
     *        {@link EditorUtil} flags)
     * @param parentComponent the component dialogs are shown over (may be null)
     */
    public EditorConfiguration(Renderer renderer, ParameterManager parameterManager, String parameterPrefix,
            Map<String, Object> enableMap, Component parentComponent) {
        this.renderer = renderer;
        this.parameterManager = parameterManager;
        this.parameterPrefix = (parameterPrefix == null) ? "" : parameterPrefix;
        this.enableMap = enableMap;
        this.parentComponent = parentComponent;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public ParameterManager getParameterManager() {
        return parameterManager;
    }

    public String getParameterPrefix() {
        return parameterPrefix;
    }

    /** Get the parts switched on or off, by name; the map may be changed by the caller. */
    public Map<String, Object> getEnableMap() {
        return enableMap;
    }

    public Component getParentComponent() {
        return parentComponent;
    }

}
