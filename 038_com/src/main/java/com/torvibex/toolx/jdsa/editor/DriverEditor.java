/*
 * Edits the fields of one driver definition in a two-column form and reports each user edit to
 * registered ChangeListeners. setDriver copies a driver's values into the fields while the
 * updating flag is set. getDriver builds a fresh DataSourceDriver from whatever the fields hold at
 * call time, so a listener reads the edit by calling getDriver after being notified. Notifications
 * come from three sources: key releases in the five text inputs, clicks on the jar checkbox, and a
 * path picked through the browse action. The jar location field and the browse button follow the
 * checkbox's selection through updateJarEnabled.
 */
package com.torvibex.toolx.jdsa.editor;

import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *  Component that edits or modifies a driver definition
 */
public class DriverEditor implements ToolAction.Listener, ActionListener,
        KeyListener {

    private ToolAction browseAction;
    private JPanel panel;
    private JTextField nameField;
    private JTextArea descriptionArea;
    private JTextField classNameField;
    private JTextField urlTemplateField;
    private JCheckBox useJarCheckBox;
    private JTextField jarLocationField;

    /**
     * Driver editor change notification listener
     */
    public interface ChangeListener {
        public void driverEditorChanged(DriverEditor driverEditor);
    }

    /**
     * Created on the first addChangeListener call, so it stays null until then and every notifier
     * checks for null first. The same listener added twice is held twice and notified twice.
     */
    private List<ChangeListener> changeListeners;

    /**
     * Add a changeListener to this editor
     * @param changeListener
     */
    public void addChangeListener(ChangeListener changeListener) {
        if (changeListeners == null) {
            changeListeners = new ArrayList<ChangeListener>();
        }
        changeListeners.add(changeListener);
    }

    /**
     * Remove a changeListener to this editor
     * @param changeListener
     */
    public void removeChangeListener(ChangeListener changeListener) {
        if (changeListeners == null) {
            return;
        }
        // List.remove drops only the first entry equal to the argument, so a listener added twice
        // needs two removals.
        changeListeners.remove(changeListener);
    }

    /**
     * True while setDriver loads values into the fields; keyReleased and
     * actionPerformed(ActionEvent) return early while it is set, so loading a driver is not
     * reported as a user change. It is reset in a finally block, so an exception during loading
     * cannot leave notifications switched off.
     */
    private boolean updating;

    /**
     * Default constructor
     */
    public DriverEditor() {
        // Create each action
        browseAction = ToolActionFactory.create("", "uif.browse", "Browse", "",
                this);

        panel = OrbitComponents.createPanel(new TableLayout(2, new Insets(0, 0,
                0, 0), 5, 4));
        nameField = new JTextField(15);
        nameField.addKeyListener(this);
        descriptionArea = OrbitComponents.createTextArea(3, 15);
        descriptionArea.addKeyListener(this);
        classNameField = new JTextField(25);
        classNameField.addKeyListener(this);
        urlTemplateField = new JTextField(25);
        urlTemplateField.addKeyListener(this);
        useJarCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage(
                "jdsa.driver.externaljar.use.label", "Use External Jar"));
        // This registration reports a checkbox toggle to change listeners; a second listener added
        // at the end of the constructor keeps the jar field's enabled state in step with the
        // checkbox.
        useJarCheckBox.addActionListener(this);
        jarLocationField = new JTextField(20);
        jarLocationField.setEditable(true);
        jarLocationField.addKeyListener(this);

        // Create the jar location field with button
        JPanel fileEditor = OrbitComponents.createPanel(new HorizontalLayout(5,
                0.0F));
        fileEditor.add(jarLocationField);
        fileEditor.add(browseAction.createButton());

        // Create the driver description editor with scroll bar
        JScrollPane descriptionScrollPane = OrbitComponents
                .createScrollPane(descriptionArea);
        descriptionScrollPane.setBorder(OrbitBorders.createLineBorder());
        Components.setPreferredWidth(descriptionScrollPane, 335);
        Components.setPreferredHeight(descriptionScrollPane, 60);

        // Add each field into the panel
        panel.add(new JLabel(Settings.getLanguage("jdsa.driver.name.label",
                "Name")));
        panel.add(nameField);
        panel.add(new JLabel(Settings.getLanguage(
                "jdsa.driver.description.label", "Description")));
        panel.add(descriptionScrollPane);
        panel.add(new JLabel(Settings.getLanguage(
                "jdsa.driver.classname.label", "Driver Class")));
        panel.add(classNameField);
        panel.add(new JLabel(Settings.getLanguage(
                "jdsa.driver.urltemplate.label", "URL Template")));
        panel.add(urlTemplateField);
        panel.add(useJarCheckBox);
        panel.add(fileEditor);

        // Listener for jar use checkbox
        useJarCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateJarEnabled();
            }
        });
        // Brings the jar field and the browse button into line with the checkbox's initial
        // selection, because no click has happened yet to trigger the listener.
        updateJarEnabled();
    }

    /**
     * Returns the edition area
     * @return {@link JComponent}
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Enable the jar location field and the browse action only if use jar is selected.
     */
    protected void updateJarEnabled() {
        jarLocationField.setEnabled(useJarCheckBox.isSelected());
        browseAction.setEnabled(useJarCheckBox.isSelected());
    }

    /**
     * Set a {@link DataSourceDriver} to edit.
     * @param driver DataSourceDriver to set
     */
    public void setDriver(DataSourceDriver driver) {
        try {
            updating = true;
            // With a null driver the panel is disabled but the fields keep their previous text, so
            // getDriver still returns the last values shown.
            Components.setEnabled(panel, driver != null);
            if (driver != null) {
                nameField.setText(driver.getName());
                descriptionArea.setText(driver.getDescription());
                classNameField.setText(driver.getClassName());
                urlTemplateField.setText(driver.getURLTemplate());
                useJarCheckBox.setSelected(driver.getJarUse());
                jarLocationField.setText(driver.getJarLocation());
                // setSelected does not fire the checkbox's action listeners, so the jar field's
                // enabled state is refreshed here explicitly.
                updateJarEnabled();
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Create a new driver using entered value
     * @return New {@link DataSourceDriver}
     */
    public DataSourceDriver getDriver() {
        // Always a new object, never null, built from the fields' current text. Two calls return
        // separate instances holding the same values, and changing the result does not touch the
        // editor.
        DataSourceDriver driver = new DataSourceDriver();
        driver.setName(nameField.getText());
        driver.setDescription(descriptionArea.getText());
        driver.setClassName(classNameField.getText());
        driver.setURLTemplate(urlTemplateField.getText());
        driver.setJarUse(useJarCheckBox.isSelected());
        driver.setJarLocation(jarLocationField.getText());
        return driver;
    }

    public void actionPerformed(ToolAction action) {
        // Opens a file chooser restricted to jar files and passes it the current jar location
        // text. A null result leaves both the field and the listeners untouched.
        if (action == browseAction) {
            // Find a file on the file system
            String fileName = FileSelection.selectReadFile(null, null,
                    jarLocationField.getText(), new String[]{"jar"},
                    "Driver Jar format");
            if (fileName != null) {
                // setText raises no key event, so a path chosen here is reported to change
                // listeners directly.
                jarLocationField.setText(fileName);
                if (changeListeners != null) {
                    for (ChangeListener changeListener : changeListeners)
                        changeListener.driverEditorChanged(this);
                }
            }
        }

    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        // Runs after every released key in any of the five text inputs, including keys that change
        // nothing, such as arrow keys. Listeners can therefore be notified even when the values
        // are unchanged.
        if (updating) {
            return;
        }
        if (changeListeners != null) {
            for (ChangeListener changeListener : changeListeners)
                changeListener.driverEditorChanged(this);
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void actionPerformed(ActionEvent e) {
        // The only component this object is registered on as an ActionListener is the jar
        // checkbox, so this handles checkbox toggles only.
        if (updating) {
            return;
        }
        if (changeListeners != null) {
            for (ChangeListener changeListener : changeListeners)
                changeListener.driverEditorChanged(this);
        }
    }
}
