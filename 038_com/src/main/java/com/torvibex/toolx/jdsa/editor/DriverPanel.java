/*
 * Maintains the driver definitions held in the shared JDSAConfiguration: a name list on the left,
 * a DriverEditor on the right, and add, duplicate, delete and test actions. Selecting a name loads
 * the stored driver into the editor, and each edit the editor reports is written back at once
 * through updateAction, using the selected name as the key. The list model is kept in step by the
 * configuration's listener callbacks. The reloading flag stops selection events fired during a
 * rebuild from pushing drivers into the editor. The panel registers with the configuration in its
 * constructor and no removal appears here.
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
import com.torvibex.tool.message.Message;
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

/**
 * Uses to configure {@link DataSourceDriver drivers}.
 *
 */
public class DriverPanel implements ToolAction.Listener,
        I_JDSAConfigurationListener, DriverEditor.ChangeListener,
        ListSelectionListener {

    private JPanel mainPanel;
    private JList driverList;
    private DefaultListModel<String> driverListModel;
    private DriverEditor driverEditor;
    private JPanel buttonPanel;
    private OToolBar toolBar;
    private ToolAction addAction;
    private ToolAction testAction;
    private ToolAction duplicateAction;
    private ToolAction updateAction;
    private ToolAction deleteAction;
    /**
     * Set while reloadDrivers rebuilds the model; valueChanged ignores selection events while it
     * is true, so clearing and refilling the list does not replace the editor's contents.
     */
    private boolean reloading;
    private JDSAConfiguration configuration;

    /**
     * Default constructor
     */
    public DriverPanel() {
        // Create each action
        addAction = ToolActionFactory.create("", "jdsa.driver.add", "Add", "",
                "action_plus.png", this);
        // No button is created for this action; it runs only when driverEditorChanged calls
        // actionPerformed with it.
        updateAction = ToolActionFactory.create("", "jdsa.driver.update",
                "Update", "", this);
        deleteAction = ToolActionFactory.create("", "jdsa.driver.delete",
                "Delete", "", "action_minus.png", this);
        duplicateAction = ToolActionFactory.create("", "jdsa.driver.duplicate",
                "Duplicate", "", "action_plusplus.png", this);
        testAction = ToolActionFactory.create("", "jdsa.driver.test", "Test",
                "", this);

        // Create each component

        driverListModel = new DefaultListModel<String>();
        driverList = OrbitComponents.createList(driverListModel);
        driverList.addListSelectionListener(this);
        Components.setPreferredWidth(driverList, 150);
        toolBar = OrbitComponents.createToolBar();
        toolBar.add(addAction.createButton());
        toolBar.add(duplicateAction.createButton());
        toolBar.add(deleteAction.createButton());
        buttonPanel = OrbitComponents.createPanel(new FlowLayout(
                FlowLayout.CENTER));
        buttonPanel.add(testAction.createButton());
        driverEditor = new DriverEditor();
        driverEditor.addChangeListener(this);

        // Left panel

        JScrollPane driverListScrollPane = OrbitComponents
                .createScrollPane(driverList);
        driverListScrollPane.setBorder(OrbitBorders.createLineBorder());

        JPanel leftPanel = OrbitComponents.createPanel(new VerticalLayout());
        leftPanel.add(driverListScrollPane, VerticalLayout.place(0, true, true));
        leftPanel.add(toolBar, VerticalLayout.place(0, true, false));

        // Right panel

        JPanel rightPanel = OrbitComponents.createPanel(new VerticalLayout());
        rightPanel.add(driverEditor.getComponent(),
                VerticalLayout.place(0, true, true));
        rightPanel.add(buttonPanel, VerticalLayout.place(0, true, false));

        // Create main panel
        mainPanel = OrbitComponents.createPanel(new HorizontalLayout());
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        mainPanel.add(leftPanel, HorizontalLayout.place(0, true, false));
        mainPanel.add(rightPanel, HorizontalLayout.place(10, true, true));

        
        // Listen to data source configuration change
        configuration = JDSAConfiguration.getInstance();
        configuration.addListener(this);

        reloadDrivers();
        // Leaves the editor disabled until a driver is selected or added.
        driverEditor.setDriver(null);
    }

    /**
     * Returns the main panel that contains all components.
     *
     * @return The main panel
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Reload drivers into the driver list.
     */
    private void reloadDrivers() {
        Message.printDebug("DriverPanel", "reloadDrivers()");
        try {
            reloading = true;
            driverListModel.removeAllElements();
            for (DataSourceDriver driver : configuration.listDrivers()) {
                driverListModel.addElement(driver.getName());
            }

            // The editor's current name chooses the entry to reselect after the rebuild. After
            // setDriver(null) the editor still holds the last name shown, because clearing keeps
            // the fields' text.
            DataSourceDriver driver = driverEditor.getDriver();
            if (driverListModel.contains(driver.getName())) {
                int index = driverListModel.indexOf(driver.getName());
                driverList.setSelectedIndex(index);
            }
        } finally {
            reloading = false;
        }
    }

    /**
     * Create a driver name not used.
     * @param name The based name
     * @return A driver name not used
     */
    private String uniqueName(String name) {
        if (configuration.getDriver(name) == null) {
            return name;
        }
        // Appends a space and a counter starting at 1 until no driver has that name. For example,
        // with "Driver" and "Driver 1" both taken, the result is "Driver 2". Each candidate costs
        // one getDriver lookup.
        int number = 1;
        String newName = name + " ";
        while (true) {
            newName = name + " " + (number++);
            if (configuration.getDriver(newName) == null) {
                break;
            }
        }
        return newName;
    }

    public void actionPerformed(ToolAction action) {
        if (action == addAction) {

            // Add a new driver
            DataSourceDriver driver = new DataSourceDriver();
            driver.setName(uniqueName("Driver"));
            if (configuration.addDriver(driver)) {
                // setSelectedValue selects nothing unless the name is already in the model, which
                // outside reloadDrivers only jdsaDriverAdded extends. The editor is then set to
                // the new driver directly.
                driverList.setSelectedValue(driver.getName(), true);
                driverEditor.setDriver(driver);
            }

        } else if (action == duplicateAction) {

            String name = (String) driverList.getSelectedValue();
            if (name != null) {
                // Copies the driver stored under the selected name, then suffixes the copy's name:
                // duplicating "Oracle" gives "Oracle 1", or "Oracle 2" if that name is taken.
                // Neither the selection nor the editor moves to the copy.
                DataSourceDriver driver = new DataSourceDriver(configuration
                        .getDriver(name));
                driver.setName(uniqueName(driver.getName()));
                configuration.addDriver(driver);
            }

        } else if (action == updateAction) {

            String oldName = (String) driverList.getSelectedValue();
            // The editor's values replace the driver stored under the selected name, which can
            // differ from the name now typed in the editor. If the configuration refuses the
            // update, the editor is reset to the stored driver and the edit is discarded.
            if (!configuration.updateDriver(oldName, driverEditor.getDriver())) {
                DataSourceDriver driver = configuration.getDriver(oldName);
                driverEditor.setDriver(driver);
            }

        } else if (action == deleteAction) {
            
            String name = (String) driverList.getSelectedValue();
            // On success the editor is cleared here; jdsaDriverDeleted also clears it when the
            // editor shows the deleted name.
            if (configuration.deleteDriver(name)) {
                driverEditor.setDriver(null);
                Message.printDebug("DriverPanel", "Delete");
            }

        } else if (action == testAction) {
            try {
                CursorManager.setBusyCursor();
                // Tests the values currently in the editor, saved or not, using only the jar flag,
                // the jar path and the class name. The finally block restores the cursor even if
                // the test throws.
                DataSourceDriver driver = driverEditor.getDriver();
                JdbcConnector jdbcConnector = new JdbcConnector();
                boolean result = jdbcConnector.testDriver(driver.getJarUse(),
                        driver.getJarLocation(), driver.getClassName());
                if (result) {
                    String message = Settings.getLanguage(
                            "jdsa.testok.text", "The test was satisfactory");
                    MessageDialog.showInfoDialog(mainPanel, message, Settings.getLanguage(
                            "jdsa.test.title", "Test Result"));
                } else {
                    String message = Settings.getLanguage(
                            "jdsa.testfailed.text", "The test was NOT satisfactory");
                    MessageDialog.showInfoDialog(mainPanel, message, Settings.getLanguage(
                            "jdsa.test.title", "Test Result"));
                }
            } finally {
                CursorManager.clearBusyCursor();
            }
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        if (reloading) {
            return;
        }
        // Every selection change replaces the editor's contents with the stored driver of that
        // name. Edits survive only because driverEditorChanged has already saved them as they were
        // typed.
        String name = (String) driverList.getSelectedValue();
        DataSourceDriver driver = configuration.getDriver(name);
        driverEditor.setDriver(driver);
    }

    public void driverEditorChanged(DriverEditor driverEditor) {
        // Saves on every reported edit, such as a keystroke, a checkbox click or a browsed path,
        // by running the update branch against the currently selected name.
        actionPerformed(updateAction);
    }

    public void jdsaConfigurationLoaded(JDSAConfiguration configuration) {
        reloadDrivers();
    }

    public void jdsaDataSourceAdded(JDSAConfiguration configuration,
            DataSource dataSource) {
    }

    public void jdsaDataSourceDeleted(JDSAConfiguration configuration,
            DataSource dataSource) {
    }

    public void jdsaDataSourceUpdated(JDSAConfiguration configuration,
            DataSource oldDataSource, DataSource dataSource) {
    }

    public void jdsaDriverAdded(JDSAConfiguration configuration,
            DataSourceDriver driver) {
        // Appends at the end, so a newly added driver appears below the existing names.
        driverListModel.addElement(driver.getName());
    }

    public void jdsaDriverDeleted(JDSAConfiguration configuration,
            DataSourceDriver driver) {
        // Compares by name, because the editor's getDriver builds a new object on each call.
        driverListModel.removeElement(driver.getName());
        if (driverEditor.getDriver().getName().equals(driver.getName())) {
            driverEditor.setDriver(null);
        }
    }

    public void jdsaDriverUpdated(JDSAConfiguration configuration,
            DataSourceDriver oldDriver, DataSourceDriver driver) {

        // Read before the entry is replaced, because afterwards the selected value would already
        // be the new name and the comparison with the old name would fail.
        Object selected = driverList.getSelectedValue();

        int index = driverListModel.indexOf(oldDriver.getName());
        driverListModel.set(index, driver.getName());

        // If the driver was selected
        if (oldDriver.getName().equals(selected)) {
            driverList.setSelectedValue(driver.getName(), true);
        }
        // If the updated driver is edited
        if (driverEditor.getDriver().getName().equals(oldDriver.getName())
                && !driverEditor.getDriver().equals(driver)) {
            driverEditor.setDriver(driver);
        }
    }
}
