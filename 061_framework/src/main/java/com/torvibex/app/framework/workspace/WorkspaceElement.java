package com.torvibex.app.framework.workspace;

import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;

/**
 * WorkspaceElements that highlight the different parts of
 * the torvibex workspace.
 * <p/>
 * This class contains a set of <code>WorkspaceElement</code> that are just names.
 *
 */

public class WorkspaceElement extends UIFWorkspaceElement {
    /**
     * The sidebar of the app.
     */
    public final static String SIDEBAR = "torvibex_tool";
    /**
     * The sidebar names share the "torvibex_" prefix.
     */
    public final static String SIDEBAR_LIBRARY = "torvibex_library";
    public final static String SIDEBAR_EXTENSIONS = "torvibex_extension";
    /**
     * This differs from SIDEBAR only by the trailing "s", so the two are easy to confuse.
     */
    public final static String SIDEBAR_TOOLS = "torvibex_tools";
    public final static String SIDEBAR_MEASURE = "torvibex_measure";


    /**
     * Preferences tree branch
     */
    public final static String PREFERENCES = "torvibex_preferences";

    /**
     * This name refers to the tab area of the workspace.
     */
    public final static String TABS = "torvibex_tabs";

    /**
     * Main toolbar area of the application
     */
    public final static String MAIN_TOOLBAR = "torvibex_main_toolbar";


}
