/*
 * Shows a theme's inventories in a filterable SelectionTable and hands the user's selection to the
 * InventorySuiteClient. setModel builds the table, its labels, renderer and popup menus for a
 * theme, and it must run before any method that touches the table; the constructor ensures this by
 * calling it without a theme. When restrictions are applied, the typed column values become a
 * RowFilter, the client searches the theme's inventory table, and each returned record becomes an
 * Inventarisatie in the table model. Accepting rows or picking a popup item goes through
 * showSelectedInventarisaties, which checks the active wizard first and then passes one or several
 * selected inventories to the client.
 */
package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.stappen.Attribuut;
import com.torvibex.orbitx.uif.util.SelectionTable;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.ColumnValue;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStepList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Zoekpaneel met een SelectionTable voor de inventarisaties van een thema.
 */
public class InventarisatieZoekPanel implements SelectionTable.Listener, ActionListener {

    private InventorySuiteClient inventorySuiteClient;
    private ZoekPanel zoekPanel;
    private JPanel parentPanel;
    /**
     * Replaced on every setModel call; the listener methods compare the event's table against this
     * field, so events from an earlier table are ignored.
     */
    private SelectionTable selectionTable;
    private JPanel mainPanel;
    /**
     * Holds only the current table's panel; setModel empties it before adding the new one, while
     * mainPanel itself stays the same.
     */
    private JPanel tablePanel;

    /**
     * Shown for a single selected row; the edit item is only added for administrators, so the
     * multiple-selection menu never offers editing.
     */
    private JPopupMenu singleSelectionPopupMenu;
    private JPopupMenu multipleSelectionPopupMenu;
    private JMenuItem showItemMenuItem;
    private JMenuItem editItemMenuItem;
    private JMenuItem showItemsMenuItem;

    /**
     * The Constructor
     * @param zoekPanel ZoekPanel
     * @param inventorySuiteClient InventorySuiteClient
     * @param parentPanel JPanel
     */
    public InventarisatieZoekPanel(ZoekPanel zoekPanel,
                                   InventorySuiteClient inventorySuiteClient,
                                   JPanel parentPanel) {

        this.zoekPanel = zoekPanel;
        this.inventorySuiteClient = inventorySuiteClient;
        this.parentPanel = parentPanel;
        this.mainPanel = new JPanel(new BorderLayout());
        this.mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));

        this.tablePanel = new JPanel(new BorderLayout());
        this.mainPanel.add(this.tablePanel, BorderLayout.CENTER);

        // Builds an empty table straight away, so selectionTable is not null once the constructor
        // returns and the other methods can use it.
        setModel(null);
    }



    /**
     * Returns the outer panel, which survives every setModel rebuild, so callers can add it to
     * their layout once.
     */
    public JComponent getComponent() {
        return (JComponent) this.mainPanel;
    }



    /**
     * Het beperkingen-veld van ´SelectionTable´.
     */
    public String getRestrictionField() {
        // Reads from the table built by the most recent setModel call, so a rebuild discards text
        // typed into the previous table.
        String restriction = this.selectionTable.getRestrictionField().getText();
        return restriction;
    }



    /**
     * Bouwt de tabel opnieuw op voor het gegeven thema.
     * @param theme String
     */
    public void setModel(String theme) {
        // Drops the previous table before the new one is built; without this, tables would pile up
        // in the panel on each theme change.
        this.tablePanel.removeAll();
        InventarisatieModel inventarisatieModel = null;
        if (theme == null) {
            // With no theme an empty model made of four null parts is used, so the client is not
            // asked for anything.
            inventarisatieModel = new InventarisatieModel(null, null, null, null);
        } else {
            // Hidden attributes and column widths are fetched per theme and handed to the client
            // to build the model for that theme.
            String attributesHiddenByTheme = this.inventorySuiteClient.getAttributesHiddenByTheme(theme);
            java.lang.Integer[] widthsByTheme = this.inventorySuiteClient.getWidthsByTheme(theme);
            inventarisatieModel = this.inventorySuiteClient.maakModelInventaris(theme, attributesHiddenByTheme, widthsByTheme);
        }

        InventarisatieTableModel tableModel = new InventarisatieTableModel(inventarisatieModel);
        // Labels are passed to SelectionTable under short keys; each text entry is only added when
        // a text is available.
        Properties labels = new java.util.Properties();
        String labelAvailableList = null;
        if ((labelAvailableList = Settings.getLanguage("", null)) != null) {
            labels.put("AL", labelAvailableList);
        }
        String labelRestrictionBy = null;
        labelRestrictionBy = Settings.getLanguage("inventarisatie_suite.tab.find.restriction.by.label", "Lijst beperken : kolom");
        // Suffix appended after the lookup, so for example the default text becomes "Lijst
        // beperken : kolom : ".
        labelRestrictionBy += " : ";
        if (labelRestrictionBy != null) {
            labels.put("RL", labelRestrictionBy);
        }
        String labelRestrictionValue = null;
        String labelRestrictionValueBuffer = Settings.getLanguage("inventarisatie_suite.tab.find.restriction.value.label", "met waarde");
        // Padded on both sides, so the default becomes " met waarde : ".
        labelRestrictionValue = " " + labelRestrictionValueBuffer + " : ";
        if (labelRestrictionValue != null) {
            labels.put("RV", labelRestrictionValue);
        }
        String labelAcceptRowsButton = null;
        if ((labelAcceptRowsButton = Settings.getLanguage("inventarisatie_suite.tab.find.accepts.rows.button.label", "Toon op kaart")) != null) {
            labels.put("ACRBL", labelAcceptRowsButton);
        }
        String labelApplyBestrictionsButton = null;
        if ((labelApplyBestrictionsButton = Settings.getLanguage("inventarisatie_suite.tab.find.apply.restrictions.button.label", "Maak Lijst")) != null) {
            labels.put("APRBL", labelApplyBestrictionsButton);
        }
        String labelClearRestrictionsButton = null;
        if ((labelClearRestrictionsButton = Settings.getLanguage("inventarisatie_suite.tab.find.clear.restrictions.button.label", "Wis Restricties")) != null) {
            labels.put("CRBL", labelClearRestrictionsButton);
        }
        labels.put("MS", "true");
        // Which columns are visible, restrictable and used as value columns all come from the
        // table model, so they follow the theme's model.
        int[] visibleColumns = tableModel.getVisibleColumns();
        int[] columnRestrictions = tableModel.getRestrictableColumns();
        int[] valueColumns = tableModel.getLengthColumns();
        this.selectionTable = new SelectionTable(labels, tableModel, visibleColumns,
                                                 columnRestrictions,
                                                 valueColumns,
                                                 this.parentPanel,
                                                 false);

        this.selectionTable.setOptionDoAcceptWithSingleRowSelection(true);
        // Registers this panel on the new table; old tables are never unregistered, which is why
        // every listener method checks the table's identity.
        this.selectionTable.addActionListener(this);
        // One renderer covers every Object-class cell of the table.
        this.selectionTable.getTable().setDefaultRenderer(java.lang.Object.class,
                                                          new InventarisatieCellRenderer(this.selectionTable));
        // Each button can be absent, so tooltips are only set on the buttons the table returns.
        JButton buttonAccept = this.selectionTable.getAcceptButton();
        if (buttonAccept != null) {
            buttonAccept.setToolTipText(Settings.getLanguage("inventarisatie_suite.tab.find.accept.button.tooltip",
                                                             "Toon documenten."));
        }
        JButton buttonApply = this.selectionTable.getApplyButton();
        if (buttonApply != null) {
            buttonApply.setToolTipText(Settings.getLanguage("inventarisatie_suite.tab.find.apply.button.tooltip",
                                                            "Maak een lijst aan de hand van de restricties."));
        }
        JButton buttonClear = this.selectionTable.getClearButton();
        if (buttonClear != null) {
            buttonClear.setToolTipText(Settings.getLanguage("inventarisatie_suite.tab.find.clear.button.tooltip",
                                                            "Wis de restricties en maak de lijst leeg."));
        }

        // Local panel, separate from the field of the same name, that wraps the table's component
        // and goes into tablePanel.
        JPanel mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(this.selectionTable.getComponent(), BorderLayout.CENTER);

        // All three menu items report to actionPerformed, which tells them apart by comparing the
        // event source.
        this.showItemMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventarisatie_suite.tab.find.menu_item.show",
                                                                                    "Show item on map"));
        this.showItemMenuItem.addActionListener(this);
        this.editItemMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventarisatie_suite.tab.find.menu_item.edit",
                                                                                    "Edit item"));
        this.editItemMenuItem.addActionListener(this);
        this.showItemsMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("inventarisatie_suite.tab.find.menu_item.show_items",
                                                                                     "Show items on map"));
        this.showItemsMenuItem.addActionListener(this);
        /*
         * Bewerken enkel voor beheerders.
         */
        this.singleSelectionPopupMenu = OrbitComponents.createPopupMenu();
        this.singleSelectionPopupMenu.add(this.showItemMenuItem);
        if (this.inventorySuiteClient.isAdministrator()) {
            this.singleSelectionPopupMenu.add(this.editItemMenuItem);
        }
        this.multipleSelectionPopupMenu = OrbitComponents.createPopupMenu();
        this.multipleSelectionPopupMenu.add(this.showItemsMenuItem);

        // The table picks one of the two menus depending on how many rows are selected.
        this.selectionTable.setPopupMenuSingleSelection(this.singleSelectionPopupMenu);
        this.selectionTable.setPopupMenuMultipleSelection(this.multipleSelectionPopupMenu);

        // The panels may already be on screen, so validate and repaint are needed for the swapped
        // components to show.
        this.tablePanel.add(mainPanel);
        this.tablePanel.validate();
        this.tablePanel.repaint();

        this.mainPanel.validate();
        this.mainPanel.repaint();
    }



    /**
     *
     * @param categoryName String
     * @return InventarisatieModel
     */
    public InventarisatieModel getModel(String categoryName) {
        // Reads the model from the table model of the current SelectionTable.
        InventarisatieTableModel tableModel = (InventarisatieTableModel) this.selectionTable.getTableModel();
        InventarisatieModel model = tableModel.getInventarisatieModel();
        return model;
    }



    /**
     * Maakt een Inventarisatie per rij van de gegeven data.
     * @param data Object[][]
     * @return List
     */
    private List<Inventarisatie> buildInventarisaties(String categoryName, java.lang.Object[][] data) {
        // Always returns a list, never null; a null category or null data yields an empty list,
        // which empties the table when passed on.
        List<Inventarisatie> inventarisaties = new ArrayList<Inventarisatie>();
        if (categoryName == null) {
            return inventarisaties;
        }
        if (data == null) {
            return inventarisaties;
        }

        InventarisatieModel model = getModel(categoryName);
        // One Inventarisatie per record, all sharing the current model; for example three records
        // give a list of three.
        for (int i = 0; i < data.length; i++) {
            Inventarisatie inventarisatie = new Inventarisatie(model, data[i]);
            inventarisaties.add(inventarisatie);
        }

        return inventarisaties;
    }



    /*
     * Listeners
     */

    public void acceptRowsPerformed(SelectionTable selectionTable, boolean doAccept) {
        // Events from a table that setModel has already replaced are ignored.
        if (selectionTable == this.selectionTable) {
            showSelectedInventarisaties(doAccept);
        }
    }



    /**
     * Zoekt de inventarisaties die voldoen aan de kolomrestricties en toont ze in de tabel.
     * @param selectionTable SelectionTable
     */
    public void applyRestrictionsPerformed(SelectionTable selectionTable) {
        // Parsed as (selectionTable == this.selectionTable) == false, so any table other than the
        // current one returns here.
        if (selectionTable == this.selectionTable == false) {
            return;
        }

        // Without a selected theme or a model nothing is searched and the table keeps its rows.
        String categorie = this.zoekPanel.getSelectedThema();
        if (categorie == null) {
            return;
        }
        InventarisatieModel model = getModel(categorie);
        if (model == null) {
            return;
        }

        // From here on each path clears the busy cursor again, both after a filter error and after
        // the search.
        CursorManager.setBusyCursor();

        InventarisatieTableModel tableModel = (InventarisatieTableModel) selectionTable.getTableModel();
        RowFilter rowFilter = new RowFilter();

        /*
         * Attribuuttypes: 8 = tekst, 4 = geheel getal, 7 = decimaal getal, 1 = boolean.
         */
        try {
            int columnCount = tableModel.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                // An empty restriction leaves the column unrestricted, so only columns with typed
                // text add to the filter.
                String columnValue = selectionTable.getColumnRestriction(i);
                if (columnValue.length() > 0) {
                    // "null" in any letter case (for example "NULL") adds a restriction listing
                    // the type's empty value and null as alternatives; attribute types other than
                    // these four add no restriction.
                    if (columnValue.equalsIgnoreCase("null")) {
                        Attribuut attribuut = tableModel.getAttributeForColumn(i);
                        String attribuutNaam = attribuut.getNaam();
                        int attribuutType = attribuut.getType();
                        if ((attribuutType == Attribuut.TYPE_TEXT)) {
                            rowFilter.addRestriction(attribuutNaam, new Object[]{"", null});
                        } else if (attribuutType == Attribuut.TYPE_INTEGER) {
                            rowFilter.addRestriction(attribuutNaam, new Object[]{0, null});
                        } else if (attribuutType == Attribuut.TYPE_DOUBLE) {
                            rowFilter.addRestriction(attribuutNaam, new Object[]{0d, null});
                        } else if (attribuutType == Attribuut.TYPE_BOOLEAN) {
                            rowFilter.addRestriction(attribuutNaam, new Object[]{false, null});
                        }
                    } else {
                        Attribuut attribuut = tableModel.getAttributeForColumn(i);
                        int type = attribuut.getType();
                        // The text is first converted by ColumnValue into a value of the
                        // attribute's type.
                        Object value = ColumnValue.getValue(columnValue, type);
                        if (type == Attribuut.TYPE_TEXT) {
                            // Text and integer values get "%" appended and so become strings; for
                            // example an integer 12 is sent as "12%".
                            value += "%";
                        } else if (type == Attribuut.TYPE_INTEGER) {
                            value += "%";
                        } else if (type == Attribuut.TYPE_BOOLEAN) {
                            // A boolean that fails to convert becomes false; otherwise its text is
                            // read by Numbers.getBoolean with false as the default.
                            if (value == null) {
                                value = Boolean.FALSE;
                            } else {
                                value = Numbers.getBoolean(value.toString(), false);
                            }
                        }
                        // Other values go in as a single-value restriction under the attribute's
                        // name.
                        rowFilter.addRestriction(attribuut.getNaam(), new Object[]{value});
                    }
                }
            }
        } catch (Exception ex) {
            // If any column fails, the table is emptied and the cursor cleared before returning,
            // so no partly built filter reaches the search.
            Message.printError("InventarisatieZoekPanel", ex, "Error while making row filter");
            /*
             * Ook de getoonde resultaten wissen in de InventarisatieTableModel.
             */
            tableModel.setInventarisaties(null);
            CursorManager.clearBusyCursor();
            return;
        }

        Message.print("InventarisatieZoekPanel", "Searching records from available inventories.");
        rowFilter.printInfo();
        try {
            String dataSetName = this.inventorySuiteClient.getDataSetNameByTheme(categorie);
            String inventoryTableName = this.inventorySuiteClient.getTableNameByDataSetName(dataSetName);
            // An empty index array is passed along with the model's full list of column names.
            int[] columnIndices = new int[0];
            String[] columnNames = model.getKolomNamen();
            java.lang.Object[][] records = this.inventorySuiteClient.zoekData(categorie,
                                                                              rowFilter, inventoryTableName, columnIndices, columnNames);
            // The records are turned into inventories and replace the table's rows.
            List<Inventarisatie> inventarisaties = buildInventarisaties(categorie, records);
            Message.print("InventarisatieZoekPanel", "They are found " + records.length + " inventories.");
            tableModel.setInventarisaties(inventarisaties);
        } catch (Exception ex) {
            // If the search fails, the rows from the previous search stay in the table.
            Message.printError("InventarisatieZoekPanel", ex, "Error while processing row filter (find inventories)");
        }

        CursorManager.clearBusyCursor();
    }



    public void clearRestrictionsPerformed(SelectionTable selectionTable) {
        if (selectionTable != this.selectionTable) {
            return;
        }
        // Clears every column restriction and then reruns the search, so it runs with an empty
        // filter.
        selectionTable.clearAllColumnRestrictions();
        applyRestrictionsPerformed(selectionTable);
    }



    /**
     * Opruimen .
     */
    public void verwijderenRecordsTabel() {
        // The table is always emptied, but the client's current inventory is only reset when the
        // workspace has no wizard component.
        InventarisatieTableModel tableModel = (InventarisatieTableModel) this.selectionTable.getTableModel();
        tableModel.setInventarisaties(null);

        if (this.inventorySuiteClient.getWorkspace().hasWizardComponent()) {
            return;
        }

        this.inventorySuiteClient.setInventarisatie(null, null, false);
    }



    /**
     * Toont de geselecteerde inventarisatie(s):
     * -) Een enkel object
     * -) Een lijst van objecten.
     * Wordt genegeerd zolang een wizard dit niet toelaat.
     */
    private void showSelectedInventarisaties(boolean removeAllPreviousLayersOtherThanBase) {

        // Decides first whether the active wizard allows showing; only then is the selection read.
        I_Wizard wizard = this.inventorySuiteClient.getWorkspace().getWizard();
        boolean doAllowShow = true;
        if (wizard != null) {
            /*
             * EDIT + REMOVE Wizard
             */
            if (wizard == this.inventorySuiteClient.getEditItemWizard()
                || wizard == this.inventorySuiteClient.getRemoveItemWizard()) {
                /*
                 * Allow show only at the first step of the wizard.
                 */
                WizardStepList wizardStepList = wizard.getStepList();
                // For the edit and remove wizards, showing is allowed only at step index 0; a null
                // step list leaves it allowed.
                if (wizardStepList != null) {
                    int stepIndex = wizardStepList.getStepIndex();
                    if (stepIndex != 0) {
                        doAllowShow = false;
                    }
                } //End if (wizardStepList != null)
            } //End if (wizard == this.inventorySuiteClient.getEditItemWizard() ...
            else if (wizard == this.inventorySuiteClient.getNewItemWizard()
                     || wizard == this.inventorySuiteClient.getFastInventoryWizard()) {
                // The new-item and fast-inventory wizards block showing at any step; any other
                // wizard does not block.
                doAllowShow = false;
            }
        } //End if (wizard != null)

        Message.print("InventarisatieZoekPanel", "New Inventory-object ? " + doAllowShow);
        if (doAllowShow == false) {
            return;
        }


        int[] selectedRows = this.selectionTable.getSelectedRows();
        // No selection resets the client's current inventory.
        if (selectedRows == null || selectedRows.length == 0) {
            this.inventorySuiteClient.setInventarisatie(null, null, false);
            return;
        }

        /*
         * EEN INVENTARIS
         */
        if (selectedRows.length == 1) {
            // The cursor is cleared after the catch, so an error while showing still restores it;
            // the layer flag is passed on only in this single-row branch.
            CursorManager.setBusyCursor();
            try {
                InventarisatieTableModel tableModel = (InventarisatieTableModel) this.selectionTable.getTableModel();
                Inventarisatie inventarisatie = tableModel.getSelectedInventarisatie(selectedRows[0]);
                String categorie = this.zoekPanel.getSelectedThema();
                this.inventorySuiteClient.setInventarisatie(categorie, inventarisatie, removeAllPreviousLayersOtherThanBase);
            } catch (Exception ex) {
                Message.printError("InventarisatieZoekPanel", ex, "Error bij het tonen van een inventarisatie.");
            }
            CursorManager.clearBusyCursor();

            return;
        }

        /*
         * MEERDERE INVENTARISATIES
         */
        else {
            // The single current inventory is reset first, then all selected rows are handed over
            // as a list for the selected theme.
            this.inventorySuiteClient.setInventarisatie(null, null, false);
            ArrayList<Inventarisatie> inventarisaties = new ArrayList<Inventarisatie>();
            InventarisatieTableModel tableModel = (InventarisatieTableModel) this.selectionTable.getTableModel();
            for (int i = 0; i < selectedRows.length; i++) {
                int row = selectedRows[i];
                Inventarisatie inventarisatie = tableModel.getSelectedInventarisatie(row);
                inventarisaties.add(inventarisatie);
            }
            String categorie = this.zoekPanel.getSelectedThema();
            this.inventorySuiteClient.setInventarisaties(categorie, inventarisaties);
        }
    }



    /**
     * Acts on the accept button of the table from the most recent setModel call.
     */
    public void setButtonSelecteerDocumenten(boolean enabled) {
        JButton button = this.selectionTable.getAcceptButton();
        button.setEnabled(enabled);
    }



    /**
     * Fills the table directly from the given records without building a filter; a null category
     * or null data leaves the table empty.
     */
    final void loadInventarisaties(String categorie, java.lang.Object[][] data) {
        InventarisatieTableModel tableModel = (InventarisatieTableModel) this.selectionTable.getTableModel();
        List<Inventarisatie> inventarisaties = buildInventarisaties(categorie, data);
        tableModel.setInventarisaties(inventarisaties);
    }



    @Override
    public void actionPerformed(ActionEvent ev) {
        // Both show items call the same method; it reads the selection count itself, so one row or
        // several are handled there.
        if (this.showItemMenuItem == ev.getSource()) {
            showSelectedInventarisaties(true);
            return;
        }
        if (this.showItemsMenuItem == ev.getSource()) {
            showSelectedInventarisaties(true);
            return;
        }
        // The selected inventory is shown before the edit wizard is activated, so the wizard check
        // in showSelectedInventarisaties runs against the state before activation.
        if (this.editItemMenuItem == ev.getSource()) {
            showSelectedInventarisaties(true);
            this.inventorySuiteClient.activateWizard(InventorySuiteClient.WIZARD_EDIT_INVENTORY_ITEM);
        }
    }

}
