package com.torvibex.tool.application;

/**
 * Is told when an element of a {@link ToolWorkspace} changes (for example is made visible).
 */
public interface WorkspaceElementListener {

    /**
     * An element of the workspace changed.
     *
     * @param workspace   the workspace
     * @param action      what changed, such as "setElementVisible"
     * @param elementName the name of the element (may be null)
     */
    void changedWorkspaceElement(ToolWorkspace workspace, String action, String elementName);
}
