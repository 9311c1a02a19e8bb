/*
 * Combines a list of data source names, an add, duplicate and delete toolbar, a DataSourceEditor
 * and a Test button into one panel for managing JDSA data sources. Changes are sent to the shared
 * JDSAConfiguration, and the list model is filled only by reloadList and the configuration
 * listener callbacks. Selecting a name loads that data source into the editor, and every editor
 * change runs the update action, which writes the editor contents back under the selected name.
 * The updating flag stops list selection events raised during a rebuild from reloading the editor.
 */
package com.torvibex.toolx.jdsa.editor;

import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.connection.JdbcConnector;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.toolx.jdsa.I_JDSAConfigurationListener;
import com.torvibex.toolx.jdsa.JDSAConfiguration;

import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DataSourcePanel implements ToolAction.Listener,
        I_JDSAConfigurationListener, DataSourceEditor.ChangeListener,
        ListSelectionListener {
    private JPanel panel;
    private JList list;
    private DefaultListModel<String> listModel;
    private DataSourceEditor editor;
    private JPanel testPanel;
    private OToolBar toolBar;

    // Actions
    private ToolAction addAction = ToolActionFactory.create("",
            "jdsa.datasource.add", "Add", "", "action_plus.png", this);
    /**
     * No button is created for this action; it runs only through dataSourceEditorChanged, once for
     * each editor change.
     */
    private ToolAction updateAction = ToolActionFactory.create("",
            "jdsa.datasource.update", "Update", "", "", this);
    private ToolAction deleteAction = ToolActionFactory.create("",
            "jdsa.datasource.delete", "Delete", "", "action_minus.png", this);
    private ToolAction duplicateAction = ToolActionFactory.create("",
            "jdsa.datasource.duplicate", "Duplicate", "", "action_plusplus.png", this);
    private ToolAction testAction = ToolActionFactory.create("",
            "jdsa.datasource.test", "Test", "", this);

    // Flags
    private boolean updating;

    // JDSAConfiguration
    private JDSAConfiguration config;

    /**
     * The editor must exist before reloadList, which reads its current data source to restore the
     * selection; setDataSource(null) afterwards leaves the form disabled until a name is selected.
     */
    public DataSourcePanel() {
        // Construct elements
        listModel = new DefaultListModel<String>();
        list = OrbitComponents.createList(listModel);
        list.addListSelectionListener(this);
        Components.setPreferredWidth(list, 150);

        // Toolbar
        toolBar = OrbitComponents.createToolBar();
        toolBar.add(addAction.createButton());
        toolBar.add(duplicateAction.createButton());
        toolBar.add(deleteAction.createButton());

        // Panel for the test button
        testPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER));
        testPanel.add(testAction.createButton());


        // Editor
        editor = new DataSourceEditor();
        editor.addChangeListener(this);

        // Layout
        JScrollPane listscroll = OrbitComponents.createScrollPane(list);
        listscroll.setBorder(OrbitBorders.createLineBorder());

        JPanel leftp = OrbitComponents.createPanel(new VerticalLayout());
        leftp.add(listscroll, VerticalLayout.place(0, true, true));
        leftp.add(toolBar, VerticalLayout.place(0, true, false));

        JPanel rightp = OrbitComponents.createPanel(new VerticalLayout());
        rightp.add(editor.getComponent(), VerticalLayout.place(0, true, true));
        rightp.add(testPanel, VerticalLayout.place(0, true, false));

        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        panel.add(leftp, HorizontalLayout.place(0, true, false));
        panel.add(rightp, HorizontalLayout.place(10, true, true));

        // Get configuration
        this.config = JDSAConfiguration.getInstance();

        // Register
        config.addListener(this);

        // Init
        reloadList();

        // No selection
        editor.setDataSource(null);
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Rebuilds the list from the configuration, then reselects the entry whose name matches the
     * editor's name field, so the same data source stays selected after a reload.
     */
    private void reloadList() {
        // Load datasources from datasource sources
        try {
            // Set so that the selection changes made while rebuilding do not reach valueChanged
            // and reload the editor.
            updating = true;

            // Reload
            listModel.removeAllElements();
            for (DataSource ds : config.listDataSources())
                listModel.addElement(ds.getName());

            // Adjust selection for editor
            DataSource ds = editor.getDataSource();
            if (listModel.contains(ds.getName())) {
                int idx = listModel.indexOf(ds.getName());
                list.setSelectedIndex(idx);
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Checks names against the configuration, not the list. If the name is taken, a space and the
     * lowest free counter from 1 are appended: with "Datasource" and "Datasource 1" taken, the
     * result is "Datasource 2".
     */
    private String uniqueName(String name) {
        if (config.getDataSource(name) == null)
            return name;
        else {
            int i = 1;
            String prefix = name + " ";
            String strAux;
            do {
                strAux = prefix + i;
                i++;
            } while (config.getDataSource(strAux) != null);
            return strAux;
        }
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == addAction) {
            //
            // Add action
            //

            DataSource ds = new DataSource();
            ds.setName(uniqueName("Datasource"));
            if (config.addDataSource(ds)) {
                // indexOf only finds the name if it is already in listModel; the list is filled
                // only by reloadList and the jdsaDataSourceAdded callback.
                list.setSelectedIndex(listModel.indexOf(ds.getName()));
            }
        }
        if (action == duplicateAction) {
            //
            // Duplicate selection
            //

            String name = (String) list.getSelectedValue();
            if (name != null) {
                // The copy gets a free name such as "Name 1" and is added to the configuration,
                // but the selection stays on the original.
                DataSource ds = new DataSource(config.getDataSource(name));
                ds.setName(uniqueName(ds.getName()));
                config.addDataSource(ds);
            }
        } else if (action == updateAction) {
            //
            // Update selection
            //

            // Get name
            String name = (String) list.getSelectedValue();

            // Update
            if (!config.updateDataSource(name, editor.getDataSource())) {
                // When the configuration refuses the update, the editor is reset to the stored
                // data source so the form shows what was actually kept.
                DataSource ds = config.getDataSource(name);
                editor.setDataSource(ds);
            }
        } else if (action == deleteAction) {
            //
            // Delete selection
            //

            int index = list.getSelectedIndex();
            // Nothing selected means nothing to delete.
            if (index == -1)
                return;

            String name = (String) list.getSelectedValue();
            if (config.deleteDataSource(name)) {
                // Keeps the same position, which holds the next name once the entry has left
                // listModel; when the last entry was deleted, the index steps back one.
                if (index >= listModel.getSize())
                    index--;
                list.setSelectedIndex(index);
            }
        } else if (action == testAction) {
            // Get driver
            DataSource ds = editor.getDataSource();
            // The test uses the editor's unsaved contents, not the stored data source, so settings
            // can be tried before they are saved.
            DataSourceDriver driver = config.getDriver(ds.getDriverName());
            if (driver == null) {
                MessageDialog.showErrorDialog("Please choose a driver.");
                return;
            }

            // The finally block clears the busy cursor even when testDataSource throws; such an
            // exception is not caught here and goes on to the caller.
            try {
                // Set busy cursor
                CursorManager.setBusyCursor();

                // Test
                String msg;
                JdbcConnector jdbc = new JdbcConnector();
                if (jdbc.testDataSource(ds.getURL(), driver.getJarUse(), driver
                        .getJarLocation(), driver.getClassName(), ds
                        .getUsername(), ds.getPassword())) {
                    msg = Settings.getLanguage("jdsa.testok.text",
                            "The test was satisfactory");
                    MessageDialog.showInfoDialog(panel, msg, Settings.getLanguage(
                            "jdsa.test.title", "Test Result"));
                } else {
                    msg = Settings.getLanguage("jdsa.testfailed.text",
                            "The test was NOT satisfactory");
                    MessageDialog.showInfoDialog(panel, msg, Settings.getLanguage(
                            "jdsa.test.title", "Test Result"));
                }
            } finally {
                // Reset cursor
                CursorManager.clearBusyCursor();
            }
        }
    }

    /**
     * Loads the stored data source for the selected name into the editor, which copies its values
     * into the fields.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Avoid event multiplier
        if (updating)
            return;

        // Get selected datasource
        String name = (String) list.getSelectedValue();
        DataSource ds = config.getDataSource(name);

        // Update
        editor.setDataSource(ds);
    }

    /**
     * Every key release or driver change in the editor is written to the configuration at once
     * under the name selected in the list.
     */
    @Override
    public void dataSourceEditorChanged(DataSourceEditor editor) {
        // Simulate broadcast
        actionPerformed(updateAction);
    }

    @Override
    public void jdsaConfigurationLoaded(JDSAConfiguration configuration) {
        // Reload
        reloadList();
    }

    @Override
    public void jdsaDataSourceAdded(JDSAConfiguration configuration,
            DataSource dataSource) {
        // Add to the list
        listModel.addElement(dataSource.getName());
    }

    /**
     * The name is compared with the editor's name field, since getDataSource builds a new object
     * from the fields; when they match, the editor is disabled.
     */
    @Override
    public void jdsaDataSourceDeleted(JDSAConfiguration configuration,
            DataSource dataSource) {
        // Remove from the list
        listModel.removeElement(dataSource.getName());

        // Clear editor if it's the selected datasource
        if (editor.getDataSource().getName().equals(dataSource.getName()))
            editor.setDataSource(null);
    }

    @Override
    public void jdsaDataSourceUpdated(JDSAConfiguration configuration,
            DataSource old, DataSource ndw) {
        // Update datasource list
        Object selected = list.getSelectedValue();
        // The new name replaces the old one at the same index, keeping the list order; a selected
        // entry is reselected and scrolled into view.
        int idx = listModel.indexOf(old.getName());
        listModel.set(idx, ndw.getName());
        if (old.getName().equals(selected))
            list.setSelectedValue(ndw.getName(), true);

        // Update editor if it's the selected datasource
        if (editor.getDataSource().getName().equals(old.getName()))
            if (!editor.getDataSource().equals(ndw))
                editor.setDataSource(ndw);
    }

    /**
     * Drivers are handled by the editor's own configuration listener, not by this panel.
     */
    @Override
    public void jdsaDriverAdded(JDSAConfiguration configuration,
            DataSourceDriver driver) {
        // Nothing to do here
    }

    @Override
    public void jdsaDriverDeleted(JDSAConfiguration configuration,
            DataSourceDriver driver) {
        // Nothing to do here
    }

    @Override
    public void jdsaDriverUpdated(JDSAConfiguration configuration,
            DataSourceDriver old, DataSourceDriver ndw) {
        // Nothing to do here
    }
}
