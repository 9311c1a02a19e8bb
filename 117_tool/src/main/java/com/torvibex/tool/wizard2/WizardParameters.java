package com.torvibex.tool.wizard2;

import com.torvibex.tool.ui.OrbitColor;

import java.awt.Color;
import java.awt.Dimension;

/**
 * List of standard wizard parameters <br>
 * The parameters should affect the entire set of wizards <br>
 * <br>
 */
public class WizardParameters {

    /**
     * Name for the main wizard panel <br>
     * Can be used to retrieve the main panel of the wizard <br>
     */
    public static final String NAME_WIZARD_PANEL = "WizardPanel";

    /**
     * Name for the wizard title panel (displayed at the top of the panel) <br>
     * Can be used to retrieve the title bar of the wizard <br>
     */
    public static final String NAME_WIZARD_PANEL_TITLE = "WizardPanelTitle";

    /**
     * Name for the wizard navigation panel (displayed at the center of the panel) <br>
     * Can be used to retrieve the navigation bar of the wizard <br>
     */
    public static final String NAME_WIZARD_PANEL_NAVIGATION = "WizardPanelNavigation";

    /**
     * Name for the wizard overview panel (displayed at the left of the panel) <br>
     * Can be used to retrieve the overview panel of the wizard <br>
     */
    public static final String NAME_WIZARD_PANEL_OVERVIEW = "WizardPanelOverview";

    /**
     * Preferred size for a extended wizard panel <br>
     */
    public static final Dimension SIZE_EXTENT = new Dimension(500, 450);

    /**
     * Preferred size for a standard wizard panel <br>
     */
    public static final Dimension SIZE_STANDARD = new Dimension(400, 350);

    /**
     * Preferred size for a wizard panel with table of content <br>
     */
    public static final Dimension SIZE_TABLE_OF_CONTENT = new Dimension(350, 350);

    /**
     * Preferred size for a single step wizard <br>
     */
    public static final Dimension SIZE_SINGLE_STEP = new Dimension(350, 350);

    /**
     * Preferred size for a compact wizard panel <br>
     */
    public static final Dimension SIZE_COMPACT = new Dimension(330, 180);

    /**
     * Background color of the overview panel <br>
     */
    public static final Color BACKGROUND_OVERVIEW = OrbitColor.GRAY_6;

    /**
     * Text color on the overview panel <br>
     */
    public static final Color FOREGROUND_OVERVIEW = OrbitColor.BLACK;

    /**
     * Background color of the card <br>
     */
    public static final Color BACKGROUND_CARD = OrbitColor.GRAY_7;

    /**
     * Text color on the card <br>
     */
    public static final Color FOREGROUND_CARD = OrbitColor.BLACK;

    /**
     * This spacing is a separate constant from WizardStyle.DEFAULT_SPACING, with the same value of
     * 5. Changing one does not change the other, so keep them in step if both are used for the
     * same layout.
     */
    public static final int DEFAULT_SPACING = 5;
    /**
     * This is the same left alignment of 0 that WizardStyle.stepPanel() and getPanel() use for
     * their vertical layouts.
     */
    public static final float DEFAULT_ALIGNMENTX = 0;

    /**
     * Default indentation of one unit <br>
     */
    public static final int INDENT_STEP = 20;
}
