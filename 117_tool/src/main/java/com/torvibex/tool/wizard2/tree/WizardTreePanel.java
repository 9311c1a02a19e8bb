package com.torvibex.tool.wizard2.tree;

import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.RoundLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * The wizard panel.
 *
 */
public final class WizardTreePanel
{
    // the component tree
    private WizardTree wizardTree;
    // the wizard panel
    private JPanel panel;


    /**
     * Constructs the wizard tree panel.
     * 
     * @param wizardTree the wizard tree
     */
    public WizardTreePanel(WizardTree wizardTree)
    {
        this.wizardTree = wizardTree;
        JScrollPane scrollPane = OrbitComponents.createScrollPane(this.wizardTree.getComponent());
        // The scroll pane's own border is removed; the rounded border on the panel draws the frame
        // instead.
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.panel = OrbitComponents.createPanel(new BorderLayout());
        // Sizes are in pixels: at least 120 by 270, preferably 210 by 295.
        this.panel.setMinimumSize(new Dimension(120, 270));
        this.panel.setPreferredSize(new Dimension(210, 295));
        this.panel.add(scrollPane, BorderLayout.CENTER);
        Color color = OrbitComponents.getWorkspaceColor();
        // The insets leave 4 pixels on the right side only.
        this.panel.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding,
            OrbitComponents.WORKSPACE_BACKGROUND_PANEL, color, null, new Insets(0, 0, 0, 4)));
    }


    /**
     * This method returns the panel component.
     *
     * @return the panel component
     */
    public final JComponent getComponent()
    {   return panel;   }


    /**
     * This method returns the popup menu.
     *
     * @return the popup menu
     */
    public final JPopupMenu getPopupMenu()
    {   return wizardTree.getPopupMenu();   }


    /**
     * This method updates the font and enabled state of the popup menu items
     * according to the currently activated wizard.
     *
     * @param popupMenu the popup menu
     */
    public final void setFontAndEnabledPopupMenu(JPopupMenu popupMenu)
    {   wizardTree.setFontAndEnabledPopupMenu(popupMenu);   }


    /**
     * This method should be used to rebuild the wizard tree.
     */
    public final void resetTree()
    {   wizardTree.resetTree();   }


    /**
     * This method revalidates and repaints the panel.
     */
    public final void repaintTree()
    {
        // Revalidating before repainting lets the layout update before the panel is drawn.
        panel.revalidate();
        panel.repaint();
    }
}
