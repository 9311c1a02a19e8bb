package com.torvibex.script.runtime;

import java.awt.Component;

/**
 * The application side a script runs in, for example an extension panel.
 */
public interface RuntimeContext {

    /**
     * @param name name of the property
     * @return the property value, null if there is none
     */
    Object getParameterValue(String name);

    /**
     * @param name  name of the property
     * @param value the new value
     */
    void setParameterValue(String name, Object value);

    /**
     * Does an action on the context.
     *
     * @param name    the action
     * @param context the action data
     * @return the action result
     */
    Object doContextAction(String name, Object[] context);

    /**
     * Shows a component in the context.
     *
     * @param component the component
     */
    void showApplicationComponent(Component component);
}
