package com.torvibex.orbitx.uif.datasetproperties.metadata;

import com.torvibex.orbit.core.coordinate.system.util.MetaDataTypes;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.metadata.MetadataProperties;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.util.DataSetUtil;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.SettingsUtil;
import com.torvibex.tool.timezone.TimeZoneDb;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.combobox.SearchableComboBox;
import com.torvibex.tool.ui.plaf.PlaceholderTextField;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Managing the metadata properties.
 */
public class DataSetMetadataProperties implements ActionListener {
    /**
     * Desktop
     */
    private UIFDesktop desktop;
    /**
     * Dataset
     */
    private I_DataSet dataSet;
    //Component
    private JComponent component;
    //Panels
    private JPanel fieldsPanel;
    //Buttons
    private JButton autoFillButton;
    /**
     * The three memory buttons work on one shared properties file, not on the dataset; clear and
     * paste are enabled only while that file loads.
     */
    private JButton copyButton;
    private JButton clearButton;
    private JButton pasteButton;
	//Labels
    private JLabel jobLabel;
    /**
     * Each label is paired with the field of the same metadata key in layoutFields, and it is
     * enabled or disabled together with that field in updateEnabledState.
     */
    private JLabel commentLabel;
    private JLabel collectionDateLabel;
    private JLabel collectionDateStopLabel;
    private JLabel vehicleLabel;
    private JLabel systemLabel;
    private JLabel driverLabel;
    private JLabel operatorLabel;
    private JLabel timezoneLabel;
    private JLabel copyrightLabel;
    private JLabel copyrightUrlLabel;
    //Fields
    private JTextField jobField;
    /**
     * Field values move under the metadata_type_* keys in updateView, collectProperties and the
     * memory buttons; a new field needs its key in all of those to round-trip.
     */
    private JTextField commentField;
    private JTextField collectionDateField;
    private JTextField collectionDateStopField;
    private JTextField vehicleField;
    private JTextField systemField;
    private JTextField driverField;
    private JTextField operatorField;
    /**
     * Time zone is a searchable combo, not a text field, so it is set with setSelectedItem and
     * read with getSelectedText or getSelectedItem instead of setText and getText.
     */
    private SearchableComboBox timezoneComboBox;
    private JTextField copyrightField;
    private JTextField copyrightUrlField;
    //messages
    private JLabel dateFormatLabel;
    /**
     * Both format hints show the same upper-cased date pattern; they stay hidden until
     * collectProperties finds a date that fails MetaDataTypes.isDateCorrect.
     */
    private JLabel dateStopFormatLabel;

    /////////////////////////////////////
    // INITIALISATION
    /////////////////////////////////////


    /**
     * UIF Interface with the metadata properties.
     *
     * @param desktop Desktop
     */
    public DataSetMetadataProperties(UIFDesktop desktop) {
        // desktop must be stored before updateView, which uses it to look up the mapping type;
        // dataSet is still null here, so the first updateView leaves every field blank and
        // disables the editors.
        this.desktop = desktop;
        createButtons();
        buildLabels();
        buildFields();
        // Assigns component; without it the updateView call that follows would return early and
        // the panel would never get its first rows.
        buildLayout();
        updateView();
    }


    //Buttons
    private void createButtons() {
        //Auto fill button
        autoFillButton = OrbitComponents.createButton(Settings.getLanguage("datasetproperties.metadata.button.auto", "Autofill"));
        // Autofill is the only button that reads from the dataset: actionPerformed takes a time
        // range from the mapping or the point cloud and fills the two date fields.
        autoFillButton.setToolTipText(Settings.getLanguage("datasetproperties.metadata.button.auto.tooltip", "Calculate start and stop date"));
        Components.setPreferredHeight(autoFillButton, 22);
        autoFillButton.addActionListener(this);
        //Copy properties as file properties
        copyButton = OrbitComponents.createButton(new ImageIcon(Resources.getImage("oi_ac_mem_copy.gif")));
        copyButton.setToolTipText(Settings.getLanguage("datasetproperties.metadata.button.copy.tooltip", "Memorize the current metadata values"));
        Components.setPreferredHeight(copyButton, 22);
        copyButton.addActionListener(this);
        //Remove file properties
        clearButton = OrbitComponents.createButton(new ImageIcon(Resources.getImage("oi_ac_mem_clear.gif")));
        clearButton.setToolTipText(Settings.getLanguage("datasetproperties.metadata.button.clear.tooltip", "Clear the memorized metadata values"));
        Components.setPreferredHeight(clearButton, 22);
        clearButton.addActionListener(this);
        //Paste the saved file properties
        pasteButton = OrbitComponents.createButton(new ImageIcon(Resources.getImage("oi_ac_mem_paste.gif")));
        pasteButton.setToolTipText(Settings.getLanguage("datasetproperties.metadata.button.paste.tooltip", "Paste the memorized metadata values"));
        Components.setPreferredHeight(pasteButton, 22);
        pasteButton.addActionListener(this);
    }


    /**
     * Build the labels.
     */
    private void buildLabels() {
        //Labels
        jobLabel = createMetadataLabel("metadata_type_job");
        commentLabel = createMetadataLabel("metadata_type_comment");
        collectionDateLabel = createMetadataLabel("metadata_type_collection_date");
        collectionDateStopLabel = createMetadataLabel("metadata_type_collection_date_stop");
        systemLabel = createMetadataLabel("metadata_type_collection_system");
        vehicleLabel = createMetadataLabel("metadata_type_collection_vehicle");
        operatorLabel = createMetadataLabel("metadata_type_collection_operator");
        timezoneLabel = createMetadataLabel("metadata_type_collection_timezone");
        driverLabel = createMetadataLabel("metadata_type_collection_driver");
        copyrightLabel = createMetadataLabel("metadata_type_copyright");
        copyrightUrlLabel = createMetadataLabel("metadata_type_copyright_url");
        //Date information
        dateFormatLabel = ManageProjectUtils.getRedDotLabelDateFormat(MetaDataTypes.getDatePattern().toUpperCase());
        dateStopFormatLabel = ManageProjectUtils.getRedDotLabelDateFormat(MetaDataTypes.getDatePattern().toUpperCase());
    }


    /**
     * Construct the different input fields.
     */
    private void buildFields() {
        //Fields
        jobField = createMetadataTextField("metadata_type_job");
        commentField = createMetadataTextField("metadata_type_comment");
        // The date fields use createDateTextField, so the upper-cased pattern shows as placeholder
        // text while they are empty.
        collectionDateField = createDateTextField(MetaDataTypes.getDatePattern().toUpperCase(), "metadata_type_collection_date");
        collectionDateStopField = createDateTextField(MetaDataTypes.getDatePattern().toUpperCase(), "metadata_type_collection_date_stop");
        systemField = createMetadataTextField("metadata_type_collection_system");
        vehicleField = createMetadataTextField("metadata_type_collection_vehicle");
        operatorField = createMetadataTextField("metadata_type_collection_operator");
        // The combo is created without items; fillTimezones supplies every name from TimeZoneDb
        // right after.
        timezoneComboBox = new SearchableComboBox(null, false, 280);
        timezoneComboBox.setSearchText(OrbitNaming.getSearchTextTimezoneFilter());
        timezoneComboBox.setToolTipText(MetaDataTypes.getTooltip("metadata_type_collection_timezone"));
        fillTimezones(timezoneComboBox);
        driverField = createMetadataTextField("metadata_type_collection_driver");
        copyrightField = createMetadataTextField("metadata_type_copyright");
        copyrightUrlField = createMetadataTextField("metadata_type_copyright_url");
        //Panel
        fieldsPanel = OrbitComponents.createPanel(new TableLayout(3));
        fieldsPanel.setBorder(new EmptyBorder(5, 0, 0, 0));

    }

    /**
     * Build the UI with the textfields.
     */
    private void buildLayout() {
        //Button layout
        JPanel buttonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonsPanel.add(autoFillButton, HorizontalLayout.place(0));
        buttonsPanel.add(copyButton, HorizontalLayout.place(5));
        buttonsPanel.add(clearButton, HorizontalLayout.place(5));
        buttonsPanel.add(pasteButton, HorizontalLayout.place(5));
        //Fields
        JPanel mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.add(buttonsPanel, BorderLayout.NORTH);
        mainPanel.add(fieldsPanel, BorderLayout.CENTER);
        //Titled border
        JPanel borderPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        borderPanel.setBorder(OrbitBorders.createTitledBorder(Settings.getLanguage("datasetproperties.metadata.title", "Editing")));
        borderPanel.add(mainPanel);
        //Main component
        component = OrbitComponents.createPanel(new BorderLayout());
        component.add(borderPanel, BorderLayout.CENTER);
    }

    /**
     * Create the search window of the time zone combo box.
     *
     * @param window  The workbench window
     */
    public void createWindowTimezones(Window window){
        // Passes the owner window on to the combo box; the combo exists from construction on, so
        // this can be called at any time after the constructor.
        timezoneComboBox.createWindow(window);
    }

    /////////////////////////////////////
    // PUBLIC
    /////////////////////////////////////

    /**
     * Get the properties component.
     *
     * @return Property component
     */
    public JComponent getComponent() {
        return component;
    }


    /**
     * Lay out the input fields; mapped datasets show all fields.
     */
    private void layoutFields(boolean isMapped) {
        //Field panel
        fieldsPanel.removeAll();
        // Mapped datasets get eleven rows; the unmapped layout drops the vehicle, system and
        // driver rows, which leaves eight. Those three fields still hold the values updateView
        // set, but they are not shown.
        if (isMapped) {
            fieldsPanel.add(jobLabel);
            fieldsPanel.add(jobField);
            // Each row is added as a triple of label, editor and third cell; on rows without a
            // date hint a blank label fills the third cell, so the triples after it do not shift
            // by one.
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(commentLabel);
            fieldsPanel.add(commentField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(collectionDateLabel);
            fieldsPanel.add(collectionDateField);
            fieldsPanel.add(dateFormatLabel);
            fieldsPanel.add(collectionDateStopLabel);
            fieldsPanel.add(collectionDateStopField);
            fieldsPanel.add(dateStopFormatLabel);
            fieldsPanel.add(vehicleLabel);
            fieldsPanel.add(vehicleField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(systemLabel);
            fieldsPanel.add(systemField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(driverLabel);
            fieldsPanel.add(driverField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(operatorLabel);
            fieldsPanel.add(operatorField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(timezoneLabel);
            fieldsPanel.add(timezoneComboBox.getComponent());
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(copyrightLabel);
            fieldsPanel.add(copyrightField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(copyrightUrlLabel);
            fieldsPanel.add(copyrightUrlField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
        } else {
            fieldsPanel.add(jobLabel);
            fieldsPanel.add(jobField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(commentLabel);
            fieldsPanel.add(commentField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(collectionDateLabel);
            fieldsPanel.add(collectionDateField);
            fieldsPanel.add(dateFormatLabel);
            fieldsPanel.add(collectionDateStopLabel);
            fieldsPanel.add(collectionDateStopField);
            fieldsPanel.add(dateStopFormatLabel);
            fieldsPanel.add(operatorLabel);
            fieldsPanel.add(operatorField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(timezoneLabel);
            fieldsPanel.add(timezoneComboBox.getComponent());
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(copyrightLabel);
            fieldsPanel.add(copyrightField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
            fieldsPanel.add(copyrightUrlLabel);
            fieldsPanel.add(copyrightUrlField);
            fieldsPanel.add(OrbitComponents.createLabel(""));
        }
        // After removeAll and re-adding, revalidate recomputes the TableLayout and repaint clears
        // the previous rows from the screen.
        fieldsPanel.revalidate();
        fieldsPanel.repaint();
    }


    /**
     * Enable or disable the buttons and fields.
     *
     * @param properties Properties
     */
    private void updateEnabledState(Properties properties) {
        //Activation
        boolean activated = properties != null;
        // activated is true only when updateView found properties, that is, for a local dataset
        // whose description or mapping supplied them; a null result disables every label, field
        // and button.
        autoFillButton.setEnabled(activated);
        // When properties are present, autofill is limited further to datasets with a time source,
        // either a mapping type or a point cloud; any other dataset keeps autofill disabled even
        // though its fields can be edited.
        if(activated && dataSet!=null){
            String mappingType = MappingManager.getMappingType(desktop, dataSet.getDataSetName());
            if(mappingType != null){
                autoFillButton.setEnabled(true);
            }else if(ResourceUtils.isPointCloudDataSet(dataSet)){
                autoFillButton.setEnabled(true);
            }else{
                autoFillButton.setEnabled(false);
            }
        }
        updateButtonsState(activated);
        jobLabel.setEnabled(activated);
        commentLabel.setEnabled(activated);
        collectionDateLabel.setEnabled(activated);
        collectionDateStopLabel.setEnabled(activated);
        systemLabel.setEnabled(activated);
        vehicleLabel.setEnabled(activated);
        operatorLabel.setEnabled(activated);
        timezoneLabel.setEnabled(activated);
        driverLabel.setEnabled(activated);
        copyrightLabel.setEnabled(activated);
        copyrightUrlLabel.setEnabled(activated);
        jobField.setEnabled(activated);
        commentField.setEnabled(activated);
        collectionDateField.setEnabled(activated);
        collectionDateStopField.setEnabled(activated);
        systemField.setEnabled(activated);
        vehicleField.setEnabled(activated);
        operatorField.setEnabled(activated);
        timezoneComboBox.setEnabled(activated);
        driverField.setEnabled(activated);
        copyrightField.setEnabled(activated);
        copyrightUrlField.setEnabled(activated);
    }

    /**
     * Update the button bar.
     */
    private void updateButtonsState(boolean activated) {
        // All three buttons are first set to activated, so a deactivated panel disables them
        // whatever the file holds.
        copyButton.setEnabled(activated);
        clearButton.setEnabled(activated);
        pasteButton.setEnabled(activated);
        if (activated) {
            // Clear and paste depend on whether the memorized file loads, while copy stays enabled
            // whenever the panel is active. The file is reread on each call, so this also
            // refreshes the buttons after copy and clear.
            Properties localSettings = loadSystemProperties();
            clearButton.setEnabled(localSettings != null);
            pasteButton.setEnabled(localSettings != null);
        }
    }


    /**
     * Hide the date format error labels.
     */
    private void hideDateErrors() {
        // Runs before every refresh of the dates (view reload, autofill, paste), so a hint from an
        // earlier failed save does not linger over new values.
        dateFormatLabel.setVisible(false);
        dateStopFormatLabel.setVisible(false);
    }

    /////////////////////////////////////
    // METHODS
    /////////////////////////////////////


    /**
     * Create a label for the metadata type.
     *
     * @param type Type
     * @return Label
     */
    private static JLabel createMetadataLabel(String type) {
        // The label text is the type's user name followed by " : "; for example, a user name Job
        // gives "Job : ".
        String label = MetaDataTypes.getUserName(type);
        return OrbitComponents.createLabel(label + " : ");
    }

    /**
     * Create a text field for the metadata type.
     *
     * @param type Type
     * @return Text field
     */
    private static JTextField createMetadataTextField(String type) {
        // Every plain metadata field gets a preferred width of 300 and the type's tooltip;
        // createDateTextField gives the date fields the same width.
        JTextField textField = OrbitComponents.createTextField();
        Components.setPreferredWidth(textField, 300);
        textField.setToolTipText(MetaDataTypes.getTooltip(type));
        return textField;
    }

    /**
     * Create the information date field.
     *
     * @param format    Date format
     * @param typeDescr Type description
     * @return Text field
     */
    private static JTextField createDateTextField(String format, String typeDescr) {
        // buildFields always passes the upper-cased date pattern, so both date fields show it as
        // placeholder and add it to the tooltip in parentheses.
        PlaceholderTextField textField = new PlaceholderTextField(0);
        Components.setPreferredWidth(textField, 300);
        if (format != null) {
            textField.setPlaceholder(format);
        }
        textField.setToolTipText(MetaDataTypes.getTooltip(typeDescr) + " (" + format + ")");
        return textField;
    }


    /**
     * Add the time zones into the combo box for selecting.
     *
     * @param timezoneComboBox combo box
     */
    private static void fillTimezones(SearchableComboBox timezoneComboBox) {
        List<ItemHolder> timezones = new ArrayList<>();
        String[] names = TimeZoneDb.getTimeZoneNames();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // Each zone name is used for both arguments of its ItemHolder, and the list keeps
            // TimeZoneDb's order.
            ItemHolder itemHolder = new ItemHolder(name, name);
            timezones.add(itemHolder);
        }
        timezoneComboBox.setHolders(timezones);
    }


    /**
     * Get a property value, or an empty string if missing.
     *
     * @param properties Properties
     * @param key        Key
     * @return Value
     */
    private static String getPropertyOrEmpty(Properties properties, String key) {
        // A null Properties (no dataset, a non-local dataset, or nothing returned) gives "" for
        // every key, which is how updateView clears all fields when the panel moves away from a
        // dataset.
        if (properties == null) {
            return "";
        }
        String value = properties.getProperty(key);
        // A missing key also gives "", so the field is blanked instead of keeping the previous
        // dataset's value.
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * Get the local saved properties from the system.
     *
     * @return Properties or null
     */
    private static Properties loadSystemProperties() {
        try {
            // The memorized values live in one file at SettingsUtil.getMetadataLocation(), shared
            // by every dataset this panel shows.
            String path = SettingsUtil.getMetadataLocation();
            Properties properties = Resources.getProperties(path);
            return properties;
        } catch (Exception e) {
            // Any failure is logged and turned into a null result, which updateButtonsState reads
            // as no memorized values.
            Message.printError("DataSetMetadataProperties", e, "Error while get system properties.");
        }
        return null;
    }


    /**
     * Save the properties locally, or delete the saved file if null.
     */
    private static void saveSystemProperties(Properties properties) {
        try {
            // null means clear: the memorized file is deleted, not written empty.
            if (properties == null) {
                String path = SettingsUtil.getMetadataLocation();
                File file = new File(path);
                Files.deleteFile(file, false);
            } else {
                String path = SettingsUtil.getMetadataLocation();
                // Writes to the same path that loadSystemProperties reads, so paste sees the set
                // that copy stored.
                Resources.setProperties(path, properties, "Nimbus Metadata");
            }
        } catch (Exception e) {
            // Errors are only logged; the callers still run updateButtonsState afterwards, and it
            // rereads the file to show the outcome.
            Message.printError("DataSetMetadataProperties", e, "Error while write system properties.");
        }
    }


    /**
     * Update the view.
     */
    private void updateView() {
        try {
            // Returns without touching any widget until buildLayout has assigned component.
            if (component == null) {
                return;
            }
            // properties stays null for a missing or non-local dataset, which clears all fields
            // and disables editing below.
            Properties properties = null;
            boolean isMapped = false;
            //Get properties
            if (dataSet != null && dataSet.isLocal()) {
                // A non-null mapping type means the dataset name is mapped: the properties then
                // come from the MappingManager for that type and the full layout is used;
                // otherwise they come from the dataset description's metadata.
                String mappingType = MappingManager.getMappingType(desktop, dataSet.getDataSetName());
                if (mappingType != null) {
                    isMapped = true;
                    MappingManager manager = desktop.getMappingManager();
                    properties = manager.getMetadataProperties(mappingType);
                } else {
                    properties = dataSet.getDataSetDescription().getMetadataProperties().getProperties();
                }
            }
            //Update properties
            jobField.setText(getPropertyOrEmpty(properties, "metadata_type_job"));
            commentField.setText(getPropertyOrEmpty(properties, "metadata_type_comment"));
            collectionDateField.setText(getPropertyOrEmpty(properties, "metadata_type_collection_date"));
            collectionDateStopField.setText(getPropertyOrEmpty(properties, "metadata_type_collection_date_stop"));
            systemField.setText(getPropertyOrEmpty(properties, "metadata_type_collection_system"));
            vehicleField.setText(getPropertyOrEmpty(properties, "metadata_type_collection_vehicle"));
            operatorField.setText(getPropertyOrEmpty(properties, "metadata_type_collection_operator"));
            // The time zone combo is set from the stored name, or "" when none is stored.
            timezoneComboBox.setSelectedItem(getPropertyOrEmpty(properties, "metadata_type_collection_timezone"));
            driverField.setText(getPropertyOrEmpty(properties, "metadata_type_collection_driver"));
            copyrightField.setText(getPropertyOrEmpty(properties, "metadata_type_copyright"));
            copyrightUrlField.setText(getPropertyOrEmpty(properties, "metadata_type_copyright_url"));
            // Order: the fields are filled, stale date hints hidden, the rows rebuilt for the
            // mapping state, and then the enabled state applied from the same properties.
            hideDateErrors();
            layoutFields(isMapped);
            updateEnabledState(properties);
        } catch (Exception e) {
            Message.printError("DataSetMetadataProperties", e, "Error while update the view.");
        }
    }

    /**
     * Collect the user properties.
     *
     * @param hasTimestamps True for mapped datasets, which also collect system, vehicle and driver
     * @return Properties
     */
    private Properties collectProperties(boolean hasTimestamps) {
        // hasTimestamps is true only for mapped datasets (see updateProperties); the true branch
        // adds the system, vehicle and driver keys that the false branch leaves out.
        Properties properties = new Properties();
        if (hasTimestamps) {
            properties.put("metadata_type_job", jobField.getText());
            properties.put("metadata_type_comment", commentField.getText());
            String date = collectionDateField.getText();
            // A date that fails isDateCorrect is stored as "" and its hint label is shown, so the
            // save goes ahead anyway; the rejected text stays in the field, because nothing here
            // resets it.
            if (MetaDataTypes.isDateCorrect(date)) {
                dateFormatLabel.setVisible(false);
                properties.put("metadata_type_collection_date", date);
            } else {
                dateFormatLabel.setVisible(true);
                properties.put("metadata_type_collection_date", "");
            }
            String dateStop = collectionDateStopField.getText();
            if (MetaDataTypes.isDateCorrect(dateStop)) {
                dateStopFormatLabel.setVisible(false);
                properties.put("metadata_type_collection_date_stop", dateStop);
            } else {
                dateStopFormatLabel.setVisible(true);
                properties.put("metadata_type_collection_date_stop", "");
            }
            properties.put("metadata_type_collection_system", systemField.getText());
            properties.put("metadata_type_collection_vehicle", vehicleField.getText());
            properties.put("metadata_type_collection_operator", operatorField.getText());
            properties.put("metadata_type_collection_timezone", timezoneComboBox.getSelectedText());
            properties.put("metadata_type_collection_driver", driverField.getText());
            properties.put("metadata_type_copyright", copyrightField.getText());
            properties.put("metadata_type_copyright_url", copyrightUrlField.getText());
        } else {
            properties.put("metadata_type_job", jobField.getText());
            properties.put("metadata_type_comment", commentField.getText());
            String date = collectionDateField.getText();
            if (MetaDataTypes.isDateCorrect(date)) {
                dateFormatLabel.setVisible(false);
                properties.put("metadata_type_collection_date", date);
            } else {
                dateFormatLabel.setVisible(true);
                properties.put("metadata_type_collection_date", "");
            }
            String dateStop = collectionDateStopField.getText();
            if (MetaDataTypes.isDateCorrect(dateStop)) {
                dateStopFormatLabel.setVisible(false);
                properties.put("metadata_type_collection_date_stop", dateStop);
            } else {
                dateStopFormatLabel.setVisible(true);
                properties.put("metadata_type_collection_date_stop", "");
            }
            properties.put("metadata_type_collection_operator", operatorField.getText());
            properties.put("metadata_type_collection_timezone", timezoneComboBox.getSelectedText());
            properties.put("metadata_type_copyright", copyrightField.getText());
            properties.put("metadata_type_copyright_url", copyrightUrlField.getText());
        }
        // Every key of the chosen branch is in the result, with "" for an empty field or a
        // rejected date, unlike the copy button, which skips blanks.
        return properties;
    }

    //////////////////////////////////////////////////
    // SETTER
    ///////////////////////////////////////////////////

    /**
     * Define the dataset.
     *
     * @param dataSet Dataset
     */
    public void setDataSet(I_DataSet dataSet) {
        try {
            // The view reloads only when DataSetUtil.same reports a different dataset; selecting
            // the same one again keeps unsaved edits, and setProperties forces a reload.
            if (!(DataSetUtil.same(this.dataSet, dataSet))) {
                this.dataSet = dataSet;
                updateView();
            }
        } catch (Exception e) {
            // updateView logs its own errors, so this catch only sees failures from
            // DataSetUtil.same.
            Message.printError("DataSetMetadataProperties", e, "Error while setting dataset.");
        }
    }

    /**
     * Save the entered properties to the dataset description or the mapping.
     */
    public void updateProperties() {
        try {
            // With no local dataset there is nothing to save to, so edits are dropped.
            if (dataSet == null || !dataSet.isLocal()) {
                return;
            }
            // The mapping type is looked up again at save time, so the target follows the
            // dataset's current mapping state, not the layout on screen.
            String mappingType = MappingManager.getMappingType(desktop, dataSet.getDataSetName());
            if (mappingType == null) {
                // The edited metadata goes onto the result of copy(); the description is saved
                // through DataSetPropertiesView before setDataSetDescription, so if saving throws,
                // the dataset is never given the edited description.
                DataSetDescription description = dataSet.getDataSetDescription().copy();
                Properties properties = collectProperties(false);
                MetadataProperties metaProperties = description.getMetadataProperties();
                metaProperties.setProperties(properties);
                DataSetPropertiesView.saveResourceDescriptor(dataSet.getDataSetName(), description, dataSet.getModelDefinitions());
                dataSet.setDataSetDescription(description);
            } else {
                // Mapped datasets store the full key set through the MappingManager; a false
                // return is reported as an error message, not as an exception.
                Properties properties = collectProperties(true);
                MappingManager mappingManager = desktop.getMappingManager();
                boolean isSaved = mappingManager.saveMetadataProperties(mappingType, properties);
                if (isSaved) {
                    Message.print("DataSetMetadataProperties", "Metadata properties saved!");
                } else {
                    Message.printError("DataSetMetadataProperties", "Metadata properties not saved!");
                }
            }
        } catch (Exception e) {
            Message.printError("DataSetMetadataProperties", e, "Error while updating dataset properties!");
        }
    }

    /**
     * Reload the view from the dataset properties.
     */
    public void setProperties() {
        // Unlike setDataSet, this rereads every time and discards unsaved edits in the fields.
        updateView();
    }

    //////////////////////////////////////////////////
    // LISTENER
    ///////////////////////////////////////////////////
    /**
     * Load a field from the properties if the value exists.
     *
     * @param field      TextField
     * @param properties Properties
     * @param type       Type
     */
    private static void loadField(JTextField field, Properties properties, String type) {
        // A key missing from the memorized set leaves the field untouched, so paste only
        // overwrites fields that held a non-blank value at copy time.
        String value = properties.getProperty(type, null);
        if (value == null) {
            return;
        }
        field.setText(value);
    }

    /**
     * Save a field if it is not blank.
     * @param field TextField
     * @param properties Properties
     * @param type Type
     */
    private static void saveField(JTextField field, Properties properties, String type) {
        String value = field.getText();
        // Blank or whitespace-only text is skipped: a job field holding "  " adds no key, and a
        // later paste leaves the job field as it is at that moment.
        if (value == null || value.trim().length() <= 0) {
            return;
        }
        properties.setProperty(type, value);
    }


    /**
     * Handle the button actions.
     *
     * @param e Event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // All four buttons share this listener, and they are told apart by the event source.
        if (e.getSource() == autoFillButton) {
            //Autofill times
            if (dataSet != null) {
                //Hide errors
                hideDateErrors();
                //Get mapping type
                String type = MappingManager.getMappingType(desktop, dataSet.getDataSetName());
                // Mapped datasets take their range from MappingManager.getTimeRange, already
                // formatted with the date pattern; index 0 fills the start field and index 1 the
                // stop field, and a null range leaves both unchanged.
                if (type != null) {
                    // The busy cursor is shown while the range is computed and cleared once the
                    // fields are set.
                    CursorManager.setBusyCursor();
                    MappingManager manager = desktop.getMappingManager();
                    String[] timeSpan = manager.getTimeRange(type, MetaDataTypes.getDatePattern());
                    if (timeSpan != null) {
                        collectionDateField.setText(timeSpan[0]);
                        collectionDateStopField.setText(timeSpan[1]);
                    }
                    CursorManager.clearBusyCursor();
                } else {
                    try {
                        // Unmapped datasets autofill only when they are point clouds; any other
                        // kind does nothing here.
                        if(ResourceUtils.isPointCloudDataSet(dataSet)){
                            CursorManager.setBusyCursor();
                            String dataSetName = dataSet.getDataSetName();
                            // The point cloud range holds raw timestamps that are formatted one at
                            // a time; each conversion is logged, and a null formatted value leaves
                            // that date field unchanged.
                            String[] timeSpan = StandardAttributes.getPointCloudTimeRange(dataSetName);
                            if (timeSpan != null) {
                                String dateStr1 = StandardAttributes.getDateFormat(timeSpan[0], MetaDataTypes.getDatePattern());
                                Message.print("DataSetMetadataProperties", "Timestamp (min) "+timeSpan[0]+ " formatted to "+dateStr1);
                                if(dateStr1 != null){
                                    collectionDateField.setText(dateStr1);
                                }
                                String dateStr2 = StandardAttributes.getDateFormat(timeSpan[1], MetaDataTypes.getDatePattern());
                                Message.print("DataSetMetadataProperties", "Timestamp (max) "+timeSpan[1]+ " formatted to "+dateStr2);
                                if(dateStr2 != null){
                                    collectionDateStopField.setText(dateStr2);
                                }
                            }
                            CursorManager.clearBusyCursor();
                        }
                    } catch (Exception ex) {
                        // The catch clears the busy cursor too, because an exception skips the
                        // clear inside the try.
                        CursorManager.clearBusyCursor();
                        Message.printError("DataSetMetadataProperties", ex, "Error while get timestamp from point cloud dataset.");
                    }
                }
            }
        } else if (e.getSource() == copyButton) {
            //Memorize the non-blank properties in the system
            Properties properties = new Properties();
            // Hidden fields are memorized as well, so copying from an unmapped dataset can still
            // store vehicle, system or driver values that updateView filled in.
            saveField(jobField, properties, "metadata_type_job");
            saveField(commentField, properties, "metadata_type_comment");
            saveField(collectionDateField, properties, "metadata_type_collection_date");
            saveField(collectionDateStopField, properties, "metadata_type_collection_date_stop");
            saveField(systemField, properties, "metadata_type_collection_system");
            saveField(vehicleField, properties, "metadata_type_collection_vehicle");
            saveField(operatorField, properties, "metadata_type_collection_operator");
            // The combo has no saveField helper, so its selected item gets the same blank check
            // inline.
            String timezone = timezoneComboBox.getSelectedItem();
            if (timezone != null && timezone.trim().length() > 0) {
                properties.setProperty("metadata_type_collection_timezone", timezone);
            }
            saveField(driverField, properties, "metadata_type_collection_driver");
            saveField(copyrightField, properties, "metadata_type_copyright");
            saveField(copyrightUrlField, properties, "metadata_type_copyright_url");
            // Only the keys gathered here are passed to saveSystemProperties; nothing is merged
            // from an earlier copy.
            saveSystemProperties(properties);
            // Rereads the file, so clear and paste become enabled once the write has succeeded.
            updateButtonsState(true);
        } else if (e.getSource() == clearButton) {
            //Remove the memorized properties
            saveSystemProperties(null);
            // Rereads the file, so clear and paste show whether memorized values still load after
            // the delete.
            updateButtonsState(true);
        } else if (e.getSource() == pasteButton) {
            //Paste memorized properties
            hideDateErrors();
            // Paste does not check dates; the format hints were just hidden and only come back
            // when collectProperties runs on save.
            Properties properties = loadSystemProperties();
            if (properties != null) {
                loadField(jobField, properties, "metadata_type_job");
                loadField(commentField, properties, "metadata_type_comment");
                loadField(collectionDateField, properties, "metadata_type_collection_date");
                loadField(collectionDateStopField, properties, "metadata_type_collection_date_stop");
                loadField(systemField, properties, "metadata_type_collection_system");
                loadField(vehicleField, properties, "metadata_type_collection_vehicle");
                loadField(operatorField, properties, "metadata_type_collection_operator");
                // The time zone is handled inline, as in copy; a missing key keeps the current
                // selection.
                String timezone = properties.getProperty("metadata_type_collection_timezone", null);
                if (timezone != null) {
                    timezoneComboBox.setSelectedItem(timezone);
                }
                loadField(driverField, properties, "metadata_type_collection_driver");
                loadField(copyrightField, properties, "metadata_type_copyright");
                loadField(copyrightUrlField, properties, "metadata_type_copyright_url");
            }
        }
    }

}
