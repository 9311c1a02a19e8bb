/*
 * Builds a tabbed component with the connection and driver editors, registers with the shared
 * JDSAConfiguration, loads that configuration if it is not yet loaded, and saves the file after
 * every add, update or delete callback. Save notifies with an event type that notifyListeners does
 * not dispatch, so saving from inside a callback triggers no further callbacks.
 */
package com.torvibex.toolx.jdsa;

import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.toolx.jdsa.editor.DataSourcePanel;
import com.torvibex.toolx.jdsa.editor.DriverPanel;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Main Panel with tabs for connections and drivers.
 * Saves the configuration whenever it changes.
 */
public class JDSAPanel implements I_JDSAConfigurationListener {
    private JTabbedPane tabs;
    private DriverPanel driverPanel;
    private DataSourcePanel dataSourcePanel;
    /**
     * The flag is static, so only the first panel created in the JVM registers. Later panels rely
     * on that first panel's listener to save.
     */
    private static boolean listenerRegistered;

    /**
     * Construct the JDSA panel and load the configuration if needed.
     */
    public JDSAPanel() {

        driverPanel = new DriverPanel();
        dataSourcePanel = new DataSourcePanel();
        tabs = OrbitComponents.createTabbedPane();
        tabs.add("Connection", dataSourcePanel.getComponent());
        tabs.add("Driver", driverPanel.getComponent());
        tabs.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Only the first panel registers, before loading, so it also receives the load notification,
        // which it ignores.
        if (!listenerRegistered) {
            listenerRegistered = true;
            JDSAConfiguration.getInstance().addListener(this);
        }

        try {
            // isLoaded becomes true only when a connections file exists. Without a file, each new
            // panel calls load again, which first clears the in-memory lists.
            if (!JDSAConfiguration.getInstance().isLoaded()) {
                JDSAConfiguration.getInstance().load();
            }
        } catch (Exception e) {
            // A failed load is only logged, and the panel is still returned with whatever lists
            // load left behind.
            Message.printError("", e, "Error loading JDSA config!");
        }
    }

    /**
     * Get the actual component
     *
     * @return
     */
    public JComponent getComponent() {
        return tabs;
    }

    private static void saveConfiguration() {
        try {
            JDSAConfiguration.getInstance().save();
        } catch (Exception ex) {
            Message.printError("JDSAPanel", ex, "Error saving JDSA configuration.");
        }
    }

    @Override
    public void jdsaConfigurationLoaded(JDSAConfiguration jdsaConfiguration) {
    }

    @Override
    public void jdsaDataSourceAdded(JDSAConfiguration jdsaConfiguration, DataSource dataSource) {
        saveConfiguration();
    }

    @Override
    public void jdsaDataSourceDeleted(JDSAConfiguration jdsaConfiguration, DataSource dataSource) {
        saveConfiguration();
    }

    @Override
    public void jdsaDataSourceUpdated(JDSAConfiguration jdsaConfiguration, DataSource oldDataSource, DataSource newDataSource) {
        saveConfiguration();
    }

    @Override
    public void jdsaDriverAdded(JDSAConfiguration jdsaConfiguration, DataSourceDriver driver) {
        saveConfiguration();
    }

    @Override
    public void jdsaDriverDeleted(JDSAConfiguration jdsaConfiguration, DataSourceDriver driver) {
        saveConfiguration();
    }

    @Override
    public void jdsaDriverUpdated(JDSAConfiguration jdsaConfiguration, DataSourceDriver oldDriver, DataSourceDriver newDriver) {
        // Renaming a driver fires this callback and then one data source update for each source
        // that uses the driver, so renaming a driver used by 2 sources saves 3 times.
        saveConfiguration();
    }
}
