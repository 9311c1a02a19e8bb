/*
 * Builds a two-column form for editing one data source (name, description, credentials, driver and
 * URL) and reports edits to registered ChangeListeners. setDataSource fills the fields from a data
 * source, and getDataSource builds a new one from the current field text, so the form never holds
 * the caller's object. Key releases in the text fields and driver combo events notify listeners,
 * except while the updating flag is set during setDataSource. It also listens to JDSAConfiguration
 * to keep the driver list in step and gives the selected driver to a DataSourceURLGenerator, whose
 * URL the Generate URL action copies into the URL field.
 */
package com.torvibex.toolx.jdsa.editor;

import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.toolx.jdsa.I_JDSAConfigurationListener;
import com.torvibex.toolx.jdsa.JDSAConfiguration;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DataSourceEditor implements ToolAction.Listener,
                                         I_JDSAConfigurationListener, ActionListener, KeyListener {

    public interface ChangeListener {
        public void dataSourceEditorChanged(DataSourceEditor editor);
    }

    private JPanel panel;
    private DataSourceURLGenerator urlGenerator;

    private JTextField nameField;
    private JTextField usernameField;
    private JTextField passwordField;
    private JTextArea descriptionArea;
    private JTextField urlField;
    private JComboBox driverCombo;
    /**
     * Created with this as listener, so its presses arrive at actionPerformed(ToolAction) at the
     * end of the class.
     */
    private ToolAction generateUrlAction = ToolActionFactory.create("",
                                                 "jdsa.datasource.generateurl",
                                                 "Generate URL", "", this);

    /**
     * Holds driver names only; the driver object is looked up again by name in JDSAConfiguration
     * whenever it is needed.
     */
    private DefaultComboBoxModel<String> driverModel;
    /**
     * Created lazily on the first addChangeListener and stays null until then, which is why every
     * notify loop checks for null.
     */
    private List<ChangeListener> listeners;
    /**
     * True only while setDataSource fills the fields, so combo events fired by that change from
     * code are not reported as user edits.
     */
    private boolean updating;

    public void addChangeListener(ChangeListener l) {
        if (listeners==null)
            listeners = new ArrayList<ChangeListener>();
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        if (listeners==null)
            return;
        listeners.remove(l);
    }

    public DataSourceEditor() {
        // Two columns: each label added below is followed by its field, so the order of the add
        // calls sets the rows.
        panel = OrbitComponents.createPanel(new TableLayout(2, new Insets(0, 0, 0, 0),5, 4));

        // Construct URL generator
        urlGenerator=new DataSourceURLGenerator();

        // Construct driver model
        driverModel = new DefaultComboBoxModel<String>();

        // Construct fields
        nameField   = new JTextField(15); nameField.addKeyListener(this);
        descriptionArea = OrbitComponents.createTextArea(2,25); descriptionArea.addKeyListener(this);
        usernameField   = new JTextField(12); usernameField.addKeyListener(this);
        // A JPasswordField held in a JTextField field, so its text is read back through getText in
        // getDataSource.
        passwordField   = new JPasswordField(12); passwordField.addKeyListener(this);
        driverCombo  = new JComboBox<String>(driverModel); driverCombo.addActionListener(this);
        urlField     = new JTextField(30);  urlField.addKeyListener(this);

        // Construct generator panel (URL generator + generate button)
        JPanel generatorPanel = OrbitComponents.createPanel(new VerticalLayout(5,0.5f));
        generatorPanel.add(urlGenerator.getComponent());
        generatorPanel.add(generateUrlAction.createButton());

        // Create description text field panel
        JScrollPane descriptionPanel = OrbitComponents.createScrollPane(descriptionArea);
        descriptionPanel.setBorder(OrbitBorders.createLineBorder());

        Components.setPreferredWidth(descriptionPanel, 335);
        Components.setPreferredHeight(descriptionPanel, 60);

        // Layout
        panel.add(new JLabel(Settings.getLanguage("jdsa.datasource.name.label", "Name")));
        panel.add(nameField);

        panel.add(new JLabel(Settings.getLanguage("jdsa.datasource.description.label", "Description")));
        panel.add(descriptionPanel);

        panel.add(new JLabel(Settings.getLanguage("jdsa.datasource.username.label", "Username")));
        panel.add(usernameField);

        panel.add(new JLabel(Settings.getLanguage("jdsa.datasource.password.label", "Password")));
        panel.add(passwordField);

        panel.add(new JLabel(Settings.getLanguage("jdsa.datasource.driver.label", "Driver")));
        panel.add(driverCombo);

        // An empty label fills the left column so that the generator panel sits under the field
        // column, between the driver and URL rows.
        panel.add(new JLabel());
        panel.add(generatorPanel);

        panel.add(new JLabel(Settings.getLanguage("jdsa.datasource.url.label", "URL")));
        panel.add(urlField);

        // Register to the JDSAConfiguration
        JDSAConfiguration.getInstance().addListener(this);

        // Load drivers
        loadDrivers();
    }

    /**
     * The selection is read first because removeAllElements clears it; after the refill the
     * previous driver name is selected again.
     */
    public void loadDrivers() {
        // Get current selection
        String oritem = (String) driverCombo.getSelectedItem();

        // Load drivers
        driverModel.removeAllElements();
        DataSourceDriver[] ds = JDSAConfiguration.getInstance().listDrivers();
        for (DataSourceDriver driver : ds) {
            driverModel.addElement(driver.getName());
        }

        // Select present
        if (oritem!=null)
            driverCombo.setSelectedItem(oritem);
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Null disables every component in the panel and leaves the old field text in place.
     */
    public void setDataSource(DataSource o) {
        updating = true;
        try {
            DataSource dataSource = o;
            Components.setEnabled(panel, dataSource!=null);
            if (dataSource!=null) {
                nameField.setText(dataSource.getName());
                descriptionArea.setText(dataSource.getDescription());
                usernameField.setText(dataSource.getUsername());
                passwordField.setText(dataSource.getPassword());
                urlField.setText(dataSource.getURL());
                // Clearing the selection first makes choosing the driver a real selection change
                // even when the name is the same; updateDriver is then called directly because
                // actionPerformed ignores events while updating is set.
                driverCombo.setSelectedItem(null);
                driverCombo.setSelectedItem(dataSource.getDriverName());
                updateDriver();
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Builds a new DataSource from the current field text on each call; the driver name is null
     * when no driver is selected.
     */
    public DataSource getDataSource() {
        DataSource ds = new DataSource();
        ds.setName(nameField.getText());
        ds.setDescription(descriptionArea.getText());
        ds.setUser(usernameField.getText());
        ds.setPassword(passwordField.getText());
        ds.setURL(urlField.getText());
        ds.setDriverName((String) driverCombo.getSelectedItem());
        return ds;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Don't care
    }

    /**
     * Every key release counts as a change, including keys that alter no text, and each listener
     * is told once per release.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        // Avoid double event handling
        if (updating)
            return;

        // propagate event
        if (listeners!=null) {
            for (ChangeListener l : listeners)
                l.dataSourceEditorChanged(this);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // Don't care
    }

    /**
     * Also fires for programmatic combo changes made outside setDataSource, such as driver list
     * reloads; listeners are told before the URL generator receives the newly selected driver.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Avoid double event handling
        if (updating)
            return;

        // propagate event
        if (listeners!=null) {
            for (ChangeListener l : listeners)
                l.dataSourceEditorChanged(this);
        }

        // Update the URL generator driver
        if (e.getSource()==driverCombo)
            updateDriver();
    }

    /**
     * Does nothing when no driver is selected; a name the configuration does not know sends
     * whatever getDriver returns for it to the generator.
     */
    private void updateDriver() {
        // Check
        if (driverCombo.getSelectedItem()==null)
            return;

        // Get
        DataSourceDriver driver = JDSAConfiguration.getInstance().getDriver((String) driverCombo.getSelectedItem());
        urlGenerator.setDriver(driver);
    }

    @Override
    public void jdsaConfigurationLoaded(JDSAConfiguration configuration) {
        // Reload drivers
        loadDrivers();
    }

    @Override
    public void jdsaDataSourceAdded(JDSAConfiguration configuration,
                                    DataSource dataSource) {
        // Nothing to do here
    }

    @Override
    public void jdsaDataSourceDeleted(JDSAConfiguration configuration,
                                      DataSource dataSource) {
        // Nothing to do here
    }

    @Override
    public void jdsaDataSourceUpdated(JDSAConfiguration configuration,
                                      DataSource old, DataSource ndw) {
        // Nothing to do here
    }

    @Override
    public void jdsaDriverAdded(JDSAConfiguration configuration,
                                DataSourceDriver driver) {
        // Appends the name at the end; in an empty model DefaultComboBoxModel selects the first
        // element added.
        driverModel.addElement(driver.getName());
    }

    @Override
    public void jdsaDriverDeleted(JDSAConfiguration configuration,
                                  DataSourceDriver driver) {
        driverModel.removeElement(driver.getName());
    }

    /**
     * The selected name is read before removeElement, because removing the selected element makes
     * DefaultComboBoxModel move the selection to a neighbour.
     */
    @Override
    public void jdsaDriverUpdated(JDSAConfiguration configuration,
                                  DataSourceDriver old, DataSourceDriver ndw) {
        // Get selected
        String item = null;
        if (driverCombo.getSelectedItem()!=null)
            item = driverCombo.getSelectedItem().toString();

        // Update model
        driverModel.removeElement(old.getName());
        // The renamed driver goes to the end of the list, not to its old position.
        driverModel.addElement(ndw.getName());

        // Update currently selected value
        if (item!=null && item.equals(old.getName())) {
            driverCombo.setSelectedItem(ndw.getName());
            urlGenerator.setDriver(ndw);
        }
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // setText from code fires no key event, so listeners are notified here to report the
        // generated URL as an edit.
        urlField.setText(urlGenerator.getURL());
        if (listeners!=null) {
            for (ChangeListener l : listeners) {
                l.dataSourceEditorChanged(this);
            }
        }
    }

}
