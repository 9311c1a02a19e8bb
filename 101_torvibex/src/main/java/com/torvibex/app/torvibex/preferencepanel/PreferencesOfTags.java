/*
 * Shows a read-only two-column table of the datasets of the desktop's Orbit client with their
 * tags. The table is refreshed whenever the page becomes visible or Refresh is pressed. Editing
 * opens TagsChooser for the selected row. When the user confirms, the new tags go into the dataset
 * description and then into the dataset's resource descriptor file. This page has no copy methods
 * and holds no preferences context: tags are stored with each dataset, not with the preferences.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.tags.TagsChooser;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Tags preferences page: the tags of the open datasets, listed by dataset; the tags of the
 * selected dataset are edited and written to its resource descriptor.
 */
public class PreferencesOfTags implements ActionListener {

    private final UIFDesktop desktop;
    private final PreferencesPanel preferencesPanel;
    private final DefaultTableModel model;
    private final JTable table;
    private final JButton editButton;
    private final JButton refreshButton;

    /**
     * @param desktop the desktop holding the open datasets
     */
    public PreferencesOfTags(UIFDesktop desktop) {
        this.desktop = desktop;
        // The anonymous subclass makes every cell read-only, so the table changes only through
        // refresh and actionPerformed.
        model = new DefaultTableModel(new Object[] {
                Settings.getLanguage("torvibex.preferences.tags.dataset", "Dataset"),
                Settings.getLanguage("torvibex.preferences.tags.tags", "Tags") }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(model);
        // Single selection, so getSelectedRow in actionPerformed always names the one row to edit.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(300, 200));
        editButton = OrbitComponents.createButton(Settings.getLanguage("torvibex.preferences.tags.edit", "Edit Tags..."));
        editButton.addActionListener(this);
        refreshButton = OrbitComponents.createButton(Settings.getLanguage("torvibex.preferences.tags.refresh", "Refresh"));
        refreshButton.addActionListener(this);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(editButton);
        buttons.add(refreshButton);
        JPanel content = OrbitComponents.createPanel(new BorderLayout());
        content.add(scrollPane, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        JPanel tagsPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.tags.title", "Dataset Tags"), true);
        tagsPanel.add(content);
        preferencesPanel = new PreferencesPanel();
        preferencesPanel.add(tagsPanel);

        /* The list follows the open datasets each time the page shows. */
        preferencesPanel.getComponent().addHierarchyListener(event -> {
            // The hierarchy listener fires for many kinds of change. Only a change that leaves the
            // page showing rebuilds the list, so hiding the page costs nothing.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && preferencesPanel.getComponent().isShowing()) {
                refresh();
            }
        });
    }

    /** @return the component of the page */
    public JComponent getComponent() {
        return preferencesPanel.getComponent();
    }

    /** List the open datasets with their tags. */
    private void refresh() {
        // Clearing first means a missing client leaves an empty table rather than rows for
        // datasets that are no longer open.
        model.setRowCount(0);
        if (desktop.getOrbitClient() == null) {
            return;
        }
        for (I_DataSet dataSet : desktop.getOrbitClient().listDataSets()) {
            String tags;
            // A dataset whose description cannot be read still gets a row with empty tags, so one
            // failure does not stop the rest of the list.
            try {
                tags = dataSet.getDataSetDescription().getTags();
            } catch (Exception e) {
                Message.printError("PreferencesOfTags", e, "Unable to read the tags of '" + dataSet.getDataSetName() + "'");
                tags = null;
            }
            // Null tags show as an empty string, which editTags then receives as the current tags
            // for that row.
            model.addRow(new Object[] { dataSet.getDataSetName(), (tags == null) ? "" : tags });
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Refresh is handled apart; any other source here is the edit button.
        if (e.getSource() == refreshButton) {
            refresh();
            return;
        }
        int row = table.getSelectedRow();
        if (row < 0 || desktop.getOrbitClient() == null) {
            return;
        }
        // The table holds only names, so the dataset is looked up again by the name in column 0.
        // If it is gone since the last refresh, the list is rebuilt instead of editing.
        String name = (String) model.getValueAt(row, 0);
        I_DataSet dataSet = desktop.getOrbitClient().findDataSet(name);
        if (dataSet == null) {
            refresh();
            return;
        }
        String tags = TagsChooser.editTags(desktop, preferencesPanel.getComponent(), (String) model.getValueAt(row, 1));
        // A null result from editTags is taken as a cancel, and nothing is written.
        if (tags == null) {
            return;
        }
        try {
            /* Store the tags with the dataset. */
            DataSetDescription description = dataSet.getDataSetDescription();
            description.setTags(tags);
            dataSet.setDataSetDescription(description);
            // The file is written from the description read back after setDataSetDescription,
            // together with the dataset's model definitions.
            ResourceDescriptor.writeFile(name, dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
            // The cell is updated only after the file write succeeds, so after a failure the table
            // still shows the old tags.
            model.setValueAt(tags, row, 1);
        } catch (Exception ex) {
            // Any failure while storing is reported with the dataset name, and the edit is not
            // retried.
            Message.printError("PreferencesOfTags", ex, "Unable to write the tags of '" + name + "'");
        }
    }
}
