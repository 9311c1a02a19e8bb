package com.torvibex.tool.ui;

import java.awt.Color;

/**
 * Workspace colors of the "bentley" look-and-feel style.
 */
public final class BentleyColor {

    /** Background behind the workspace panels, and of new frames. */
    public static final Color WORKSPACE_BACKGROUND = new Color(218, 223, 229);

    /** Background of the workspace panels themselves. */
    public static final Color WORKSPACE_BACKGROUND_PANEL = new Color(245, 247, 249);

    private BentleyColor() {
    }
}
