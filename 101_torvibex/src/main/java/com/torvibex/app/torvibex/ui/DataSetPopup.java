/*
 * Builds and shows the context menu for entries of the application's data set list. The
 * constructor records the explorer and import/upload flags and registers the instance as a
 * listener of that list, which is how showContextMenu is reached. The popup is built on first use
 * and then reused. Each showing sets the check boxes from the chosen entry, hides every per-item
 * entry and shows again the ones that fit the entry's type, then updates the ActionCenter and
 * displays the menu. The Arrange and scale-limits submenus are created once per instance;
 * clearPopup drops only the top-level popup, so the next showing builds a fresh one around them.
 */
package com.torvibex.app.torvibex.ui;

import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.orbitx.uif.datasetlist.AbstractDataSetListListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Manage the context menu for the dataSetList.
 */
public class DataSetPopup extends AbstractDataSetListListener
    {

    //the context menu, built on first use.
    private JPopupMenu contextMenu;

    //the arrange menu.
    private JMenu arrangeMenu;

    //the scale limits menu.
    private JMenu scaleLimitsMenu;

    //the crs menu.
    private JMenu crsMenu;

    //Legend Display Visible item. [check]
    private JCheckBoxMenuItem legendDisplayCheckBox;

    //Solo Safe item. [check]
    private JCheckBoxMenuItem soloSafeCheckBox;

    //Solo View item. [check]
    private JCheckBoxMenuItem soloViewCheckBox;

    //close dataSet item.
    private JMenuItem closeDataSetItem;

    //close mapping resource item.
    private JMenuItem closeMappingResourceItem;

    //close Theme item.
    private JMenuItem closeThemeItem;

    //export Theme item.
    private JMenuItem exportThemeItem;

    //close asset resource item.
    private JMenuItem closeAssetResourceItem;

    //open import Asset resource wizard item.
    private JMenuItem openImportAssetWizardItem;

    //open insert Asset resource wizard item.
    private JMenuItem openInsertAssetWizardItem;

    //container.
    private TorviBexApplication application;

    //true if in explorer mode.
    private boolean explorerMode;

    //true if in import upload mode.
    private boolean importUploadMode;

    /**
     * Default constructor.
     *
     * @param application is the TorviBexApplication
     */
    public DataSetPopup(final TorviBexApplication application)
        {
        this.application = application;
        // Both mode flags are read once here; every later build of the menu uses these stored
        // values.
        this.explorerMode = this.application.getMainModule().isExplorer();
        this.importUploadMode = this.application.getMainModule().isImportUpload();
        // Registration with the application's data set list is what makes this object's
        // showContextMenu get called.
        this.application.getDataSetList().addListener(this);
        }

    /**
     * Clear the contextMenu.
     */
    public void clearPopup()
        {
        // Only the top-level popup is dropped; the submenus and the item fields remain, so the
        // next getContextMenu call builds a new popup that reuses the existing Arrange and
        // scale-limits submenus and reassigns the item fields it adds.
        this.contextMenu = null;
        }

    /**
     * A simple method for adding an ellipsis to an item.
     *
     * @param item is the JMenuItem.
     */
    private static void appendEllipsis(final JMenuItem item)
        {
        // Appends to whatever text the item already has, e.g. a label of Properties becomes
        // Properties ..., so calling it twice on one item would add a second ellipsis; here it is
        // applied only to items just returned by addTo.
        item.setText(item.getText() + " ...");
        }

    /**
     * {@link AbstractDataSetListListener} implementation.
     */
    public void showContextMenu(final DataSetList dataSetList, final DataSetListItem dataSetListItem, final Component component, final int x, final int y)
        {
        // Built first, so the check boxes of a new menu exist before their state is set; a mode
        // without one of them leaves its field null and the update below skips it.
        JPopupMenu contextMenu = this.getContextMenu();

        if (this.legendDisplayCheckBox != null)
            {
            // Legend visibility and solo safe come from the clicked entry, while solo view is read
            // from the list as a whole.
            this.legendDisplayCheckBox.setState(dataSetListItem.isLegendDisplayVisible());
            }

        if (this.soloViewCheckBox != null)
            {
            this.soloViewCheckBox.setState(dataSetList.isSoloView());
            }

        if (this.soloSafeCheckBox != null)
            {
            this.soloSafeCheckBox.setState(dataSetListItem.isSoloSafe());
            }

        // Runs on every showing because the popup is reused across entries, and the close and
        // export items depend on the clicked entry's type.
        this.updateDynamicItems(dataSetList, dataSetListItem);

        // The list receives the finished popup and the entry before the action update and before
        // the menu appears.
        dataSetList.showingDataSetPopup(contextMenu, dataSetListItem);
        
        // The ActionCenter is updated just before the menu appears, while the items for this entry
        // are already in place.
        this.application.getMainModule().getActionCenter().update();
        
        // Per JPopupMenu.show, x and y are in the coordinate space of the given component.
        contextMenu.show(component, x, y);
        
        Message.print("DataSetPopup", "Showing popup.");
        }

    /**
     * Return (and create if needed) the contextMenu.
     */
    private JPopupMenu getContextMenu()
        {
        ActionCenter actionCenter = this.application.getMainModule().getActionCenter();

        // Each submenu is created only while its field is null, independently of contextMenu, so
        // clearPopup never causes them to be rebuilt.
        if (this.arrangeMenu == null)
            {
            this.arrangeMenu = new JMenu(Settings.getLanguage("torvibex.menu.arrange.name", 
                                                              "Arrange"));
            actionCenter.getMoveDatasetFirst().addTo(this.arrangeMenu, true, false, true);
            actionCenter.getMoveDatasetUp().addTo(this.arrangeMenu, true, false, true);
            actionCenter.getMoveDatasetDown().addTo(this.arrangeMenu, true, false, true);
            actionCenter.getMoveDatasetLast().addTo(this.arrangeMenu, true, false, true);
            }

        if (this.scaleLimitsMenu == null)
            {
            this.scaleLimitsMenu = new JMenu(Settings.getLanguage("torvibex.menu.scalelimits.name", "Set Scale Limits"));
            actionCenter.getSetAsLargest().addTo(this.scaleLimitsMenu, true, false, true);
            actionCenter.getSetAsSmallest().addTo(this.scaleLimitsMenu, true, false, true);
            actionCenter.getRemoveScaleLimits().addTo(this.scaleLimitsMenu, true, false, true);
            }

        if (this.crsMenu == null)
            {
            this.crsMenu = new JMenu(Settings.getLanguage("torvibex.menu.crs.name"));
            actionCenter.getDefineDataSetCRS().addTo(this.crsMenu, true, true, true);
            actionCenter.getConvertToDataSetCRS().addTo(this.crsMenu, true, true, true);
            actionCenter.getConvertToViewCRS().addTo(this.crsMenu, true, true, true);
            }

        // Everything below runs once per popup, so the desktop's GL and 3D state are sampled at
        // build time; a later change in view mode only shows up after clearPopup.
        if (this.contextMenu == null)
            {
            //build the context menu.
            this.contextMenu = new JPopupMenu();

            //review properties.
            appendEllipsis(actionCenter.getShowDataSetProperties().addTo(this.contextMenu, true, false, true));

            //show dataSet details.
            appendEllipsis(actionCenter.getShowDataSetInspect().addTo(this.contextMenu, true, false, true));
            
            //show dataSet metadata.
            appendEllipsis(actionCenter.getShowDataSetMetadata().addTo(this.contextMenu, true, false, true));

            // The structure item is added only when neither explorer mode nor import/upload mode
            // is set.
            if (!this.explorerMode && !importUploadMode)
                {
                //show the structure (unless explorer mode)
                appendEllipsis(actionCenter.getShowDataSetStructure().addTo(this.contextMenu, true, false, true));
                }

            // When the desktop view is GL, the legend editor item is left out.
            if (!this.application.getDesktop().isViewGL())
                {
                //show a legend editor.
                appendEllipsis(actionCenter.getShowDataSetLegendEditor().addTo(this.contextMenu, true, false, true));
                }


            //show an attribute table.
            appendEllipsis(actionCenter.getShowDataSetAttributeTable().addTo(this.contextMenu, true, false, true));

            //separator
            this.contextMenu.addSeparator();

            //zoom to the dataSet extent.
            appendEllipsis(actionCenter.getZoomToDataSetExtent().addTo(this.contextMenu, true, false, true));

            // In import/upload mode no Arrange submenu and no check boxes are added; on a first
            // build their fields stay null, so showContextMenu skips them.
            if (!importUploadMode)
                {
                //arrange >
                this.contextMenu.add(this.arrangeMenu);
                
                // A 3D desktop gets only the legend check box; otherwise solo view, solo safe and
                // legend check boxes are added, followed by the scale-limits submenu.
                if (this.application.getDesktop().isView3D())
                    {
                    this.legendDisplayCheckBox = actionCenter.getToggleLegendDisplayVisible().addAsCheckBox(this.contextMenu, null, false, true, false, true);
                    }
                else //2D or folding
                    {
                    this.soloViewCheckBox = actionCenter.getToggleSoloView().addAsCheckBox(this.contextMenu, null, false, true, false, true);
                    this.soloSafeCheckBox = actionCenter.getToggleSoloSafe().addAsCheckBox(this.contextMenu, null, false, true, false, true);
                    this.legendDisplayCheckBox = actionCenter.getToggleLegendDisplayVisible().addAsCheckBox(this.contextMenu, null, false, true, false, true);

                    //separator
                    this.contextMenu.addSeparator();

                    //set scale limits >
                    this.contextMenu.add(this.scaleLimitsMenu);
                    }
                }

            //separator
            this.contextMenu.addSeparator();
            
            // Three cases: neither mode gives the full set of save, export, close and wizard
            // items; import/upload mode takes the branch below; explorer mode without
            // import/upload adds none of them, so on a first build every dynamic item field stays
            // null and updateDynamicItems finds nothing to change.
            if (!this.explorerMode && !importUploadMode)
                {
                //save as.
                actionCenter.getSaveAsDataSet().addTo(this.contextMenu, true, false, true);

                //export.
                actionCenter.getExportDataSet().addTo(this.contextMenu, true, false, true);
                
                //export a theme.
                this.exportThemeItem = actionCenter.getExportTheme().addTo(this.contextMenu, true, false, true);

                //close dataSet.
                this.closeDataSetItem = actionCenter.getCloseDataSet().addTo(this.contextMenu, true, false, true);

                //close mapping.
                this.closeMappingResourceItem = actionCenter.getCloseMappingResource().addTo(this.contextMenu, true, false, true);

                //close Theme.
                this.closeThemeItem = actionCenter.getCloseTheme().addTo(this.contextMenu, true, false, true);

                //close asset.
                this.closeAssetResourceItem = actionCenter.getCloseAssetResource().addTo(this.contextMenu, true, false, true);

                //open import asset wizard items.
                this.openImportAssetWizardItem = actionCenter.getOpenImportAssetResourceWizard().addTo(this.contextMenu, true, false, true);
                this.openInsertAssetWizardItem = actionCenter.getOpenInsertAssetResourceWizard().addTo(this.contextMenu, true, false, true);
                // The add-to-catalog item is kept in no field, so updateDynamicItems never hides
                // it; it appears only if the catalog manager had a catalog listener when the popup
                // was built.
                if (this.application.getDesktop().getCatalogManager().hasCatalogListener())
                    {
                    actionCenter.getAddToCatalog().addTo(this.contextMenu, true, false, true);
                    }
                }
            else if (importUploadMode)
                {
                // Only a simplified application in import/upload mode gets the close data set and
                // close mapping items; their visibility is then decided per entry as in the full
                // menu.
                if (Start.isSimplifiedApplication())
                    {
                    //close dataSet.
                    this.closeDataSetItem = actionCenter.getCloseDataSet().addTo(this.contextMenu, true, false, true);

                    //close mapping.
                    this.closeMappingResourceItem = actionCenter.getCloseMappingResource().addTo(this.contextMenu, true, false, true);
                    }

                if (this.application.getDesktop().getCatalogManager().hasCatalogListener())
                    {
                    actionCenter.getAddToCatalog().addTo(this.contextMenu, true, false, true);
                    }
                }
            }

        return this.contextMenu;
        }



    /**
     * Update dynamic items in the contextMenu.
     *
     * @param dataSetList is the dataSetList.
     * @param dataSetListItem is the selected dataSetListItem.
     */
    private void updateDynamicItems(final DataSetList dataSetList, final DataSetListItem dataSetListItem)
        {
        //hide all dynamic items first; the ones that apply are shown again below.
        if (this.exportThemeItem != null)
            {
            // Because the popup is reused, an item shown for the previous entry would otherwise
            // stay visible for this one.
            this.exportThemeItem.setVisible(false);
            }

        if (this.closeDataSetItem != null)
            {
            this.closeDataSetItem.setVisible(false);
            }

        if (this.closeMappingResourceItem != null)
            {
            this.closeMappingResourceItem.setVisible(false);
            }

        if (this.closeThemeItem != null)
            {
            this.closeThemeItem.setVisible(false);
            }

        if (this.closeAssetResourceItem != null)
            {
            this.closeAssetResourceItem.setVisible(false);
            }

        if (this.openImportAssetWizardItem != null)
            {
            this.openImportAssetWizardItem.setVisible(false);
            }

        if (this.openInsertAssetWizardItem != null)
            {
            this.openInsertAssetWizardItem.setVisible(false);
            }

        // With no list or no entry, all dynamic items stay hidden.
        if (dataSetList != null && dataSetListItem != null)
            {
            // The entry is matched to its data set by name; if none is found, everything stays
            // hidden.
            DataSetItem dataSetItem = dataSetList.find(dataSetListItem.getDataSetName());
            if (dataSetItem != null)
                {
                if (this.exportThemeItem != null)
                    {
                    // Shown only for a theme item and only while
                    // removeSomeAssetInventory1_0Components returns false; a theme item with that
                    // call returning true keeps the export item hidden.
                    if (!AssetInventoryManager.removeSomeAssetInventory1_0Components() && dataSetItem.isThemeItem())
                        {
                        this.exportThemeItem.setVisible(true);
                        }
                    }

                //dataSets belonging to a group can't be closed on their own.
                if (this.closeDataSetItem != null)
                    {
                    if (!dataSetItem.hasGroupName())
                        {
                        this.closeDataSetItem.setVisible(true);
                        }
                    }

                if (this.closeMappingResourceItem != null)
                    {
                    // The type checks are independent of each other, so an item for which several
                    // of isMappingItem, isThemeItem and isAssetItem hold shows each matching close
                    // entry.
                    if (dataSetItem.isMappingItem())
                        {
                        this.closeMappingResourceItem.setVisible(true);
                        }
                    }

                if (this.closeThemeItem != null)
                    {
                    if (dataSetItem.isThemeItem())
                        {
                        this.closeThemeItem.setVisible(true);
                        }
                    }

                if (this.closeAssetResourceItem != null)
                    {
                    if (dataSetItem.isAssetItem())
                        {
                        this.closeAssetResourceItem.setVisible(true);
                        }
                    }

                if (this.openImportAssetWizardItem != null)
                    {
                    // The import wizard item ignores the entry's type: for any found data set it
                    // follows ASSETS_AVAILABLE.
                    this.openImportAssetWizardItem.setVisible(AssetInventoryManager.ASSETS_AVAILABLE);
                    }

                if (this.openInsertAssetWizardItem != null)
                    {
                    // The insert wizard item stays hidden for theme items even when
                    // ASSETS_AVAILABLE is true; for other items it follows that flag.
                    if (!dataSetItem.isThemeItem())
                        {
                        this.openInsertAssetWizardItem.setVisible(AssetInventoryManager.ASSETS_AVAILABLE);
                        }
                    }
                }
            }
        }

    }
