package com.torvibex.app.torvibex.sidebar;

/**
 * What the other tools of the tools side bar ask of the application.
 */
public interface ToolsOtherContext {

    /**
     * Show the list of the tools again (leave the tool shown).
     */
    void navigateToTools();
}
