/*
 * Builds the toolbar shown with the data set list, with every button and menu item wired to
 * actions from the application's ActionCenter. A [+] menu button and a [-] close button go on the
 * left, and outside import/upload mode a gear menu button goes on the right. The main module's
 * mode flags are read once in the constructor and decide which items and buttons exist. The
 * instance listens to its own [+] button, so each time that menu opens, openMenu refreshes the
 * theme wizard item's visibility and repacks the popup. The auto-folding check box is kept so
 * callers can read its current state through useAutoFolding.
 */
package com.torvibex.app.torvibex.ui;

import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * The dataSetListToolBar should automatically perform all the
 * necessary layout.
 */
public final class DataSetListToolBar implements OMenuButton.MenuButtonListener
    {

    /**
     * Container for the dataSetListToolBar.
     */
    private TorviBexApplication application;

    /**
     * ActionCenter.
     */
    private ActionCenter actionCenter;

    /**
     * Internal ToolBar.
     */
    private OToolBar toolBar;

    /**
     * Add MenuButton. [+]
     */
    private OMenuButton addMenuButton;

    /**
     * Gear MenuButton. [gear]
     */
    private OMenuButton gearMenuButton;

    /**
     * Open ThemeWizard Item. [add theme]
     */
    private JMenuItem openThemeWizardItem;
    
    /**
     * Auto-folding CheckBox. [check]
     */
    private JCheckBoxMenuItem autoFoldingCheckBox;

    /////////////////////////////////////////////


    /**
     * Default constructor.
     * 
     * @param application is the TorviBexApplication
     */
    public DataSetListToolBar(final TorviBexApplication application)
        {
        this.application = application;
        // Every action placed in both menus and on the close button comes from this one
        // ActionCenter.
        this.actionCenter = this.application.getMainModule().getActionCenter();

        DataSetListToolBar me = this;

        me.addMenuButton = new OMenuButton(Resources.getImageIcon("action_plus.png"));
        // Registering the toolbar as listener is what routes this button's menu openings to
        // openMenu; the gear button gets no listener.
        me.addMenuButton.addListener(me);
        me.addMenuButton.setMenuItemDefaults(true, true, false);
        me.addMenuButton.add(me.actionCenter.getAddResource());
        
        // In explorer mode the [+] menu holds only the add-resource action and openThemeWizardItem
        // stays null, which openMenu checks before touching it.
        if (!me.application.getMainModule().isExplorer())
            {
            me.openThemeWizardItem = me.addMenuButton.add(me.actionCenter.getShowOpenThemeWizard());
            me.addMenuButton.add(me.actionCenter.getShowAddMappingResourcesWizard());
            }


        me.gearMenuButton = new OMenuButton(Resources.getImageIcon("action_gear.png"));
        me.gearMenuButton.setMenuItemDefaults(true, true, false);
        me.gearMenuButton.add(me.actionCenter.getShowDataSetConfigHUD());
        me.gearMenuButton.addSeparator();
        me.gearMenuButton.add(me.actionCenter.getSetAllDataSetsVisible());
        me.gearMenuButton.add(me.actionCenter.getSetAllDataSetsInvisible());
        me.gearMenuButton.addSeparator();
        me.gearMenuButton.add(me.actionCenter.getAddDataSetListView());
        me.gearMenuButton.add(me.actionCenter.getRenameDataSetListView());
        me.gearMenuButton.add(me.actionCenter.getRemoveDataSetListview());
        me.gearMenuButton.addSeparator();
        me.gearMenuButton.add(me.actionCenter.getSetAllLegendDisplaysVisible());
        me.gearMenuButton.add(me.actionCenter.getSetAllLegendDisplaysInvisible());
        
        //Check the default preference.
        boolean useAutoFolding = me.application.getMainModule().getViewModule().getDataSetList().getUseAutoFolding();
        // The check box starts from the data set list's current auto-folding setting; from then on
        // useAutoFolding reports the menu item's own state.
        me.autoFoldingCheckBox = me.actionCenter.getDSLUseAutoFolding().addAsCheckBox(me.gearMenuButton.getPopupMenu(), useAutoFolding);


        JButton closeDataSetButton;
        closeDataSetButton = me.actionCenter.getCloseDataSet().createButton();
        closeDataSetButton.setIcon(Resources.getImageIcon("action_minus.png"));

        me.toolBar = OrbitComponents.createToolBar();
        // Both branches put [+] and [-] on the left; import/upload mode only leaves the gear menu
        // off, so its items can't be reached from this toolbar.
        if (!me.application.getMainModule().isImportUpload())
            {
            me.toolBar.addLeft(me.addMenuButton.getComponent());
            me.toolBar.addLeft(closeDataSetButton);

            me.toolBar.addRight(me.gearMenuButton.getComponent());
            }
        else
            {
            //import/upload mode only shows the [+] button and the [-] button.
            me.toolBar.addLeft(me.addMenuButton.getComponent());
            me.toolBar.addLeft(closeDataSetButton);
            }

        // Disabled after layout, so the [+] button stays visible but can't be used.
        if (me.application.isOrbitClient())
            {
            //don't allow new layers inside server map.
            me.addMenuButton.getComponent().setEnabled(false);
            }
        }

    /**
     * Return the internal JComponent.
     * 
     * @return component
     */
    public final JComponent getComponent()
        {
        return this.toolBar;
        }

    /**
     * Return true if the menu command related to auto-folding is checked.
     * 
     * @return true or false
     */
    public final boolean useAutoFolding()
        {
        return this.autoFoldingCheckBox.isSelected();
        }
    
    
    public final void openMenu(final OMenuButton menuButton)
        {
        // Compared by identity; only the [+] button leads to any work here.
        if (this.addMenuButton == menuButton)
            {
            if (this.openThemeWizardItem != null)
                {
                // THEMES_AVAILABLE is read at each opening rather than at construction, so the
                // item follows its current value.
                this.openThemeWizardItem.setVisible(ThemeInventoryManager.THEMES_AVAILABLE);
                }
            
            // Repacking lets the popup resize after an item was shown or hidden.
            this.addMenuButton.getPopupMenu().pack();
            }
        }
    
    }
