package com.torvibex.app.ext.cc_insight.control;

import com.torvibex.app.ext.cc_insight.CCInsightExtension;
import com.torvibex.app.ext.cc_insight.model.DetectorData;
import com.torvibex.app.ext.cc_insight.model.DetectorsCellRenderer;
import com.torvibex.app.ext.cc_insight.model.DetectorsTableModel;
import com.torvibex.detection.insight.detector.model.ContextInsightsDetector;
import com.torvibex.detection.insight.detector.model.ContextInsightsMetadata;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * This class is used to construct the JPanel that manages the
 * preferences of the CC Insight extension.
 *
 * @see com.torvibex.app.ext.cc_insight.control.ControlPanel
 */
public class CCInsightPreferencesPanel implements ToolAction.Listener,
        SortedTableModel.SortListener, DropTextField.TargetListener,
        ActionListener, KeyListener, MouseListener {

    /** The associated extension */
    private CCInsightExtension extension;

    /** The preference manager available for the extension. */
    private PreferenceManager preferenceManager;

    /** The properties used to read and write the user configuration. */
    private Properties properties;

    /** Main panel */
    private JPanel mainPanel;

    /** Used to select the detector directory. */
    private ToolAction browseAction;
    private JLabel locationLabel;

    /** When clicking, opens a web page to download CC Insight detectors. */
    private JLabel downloadPageLabel;

    /** The detectors label */
    private JLabel detectorsLabel;

    /** The directory where the detectors can be found */
    private JTextField locationField;

    /** A search field to fill the table with detectors */
    private JTextField searchField;

    /** A label to display the number of displayed detectors on the total */
    private JLabel countLabel;

    /** To refresh the table when needed */
    private JButton refreshButton;

    /** The table that displays detectors */
    private JTable detectorsTable;

    /** Used to display the detectors list */
    private JScrollPane scrollPane;

    /** Used to display information about the detectors */
    private DetectorsTableModel detectorsTableModel;

    /** Used to sort the table columns */
    private SortedTableModel sortedTableModel;

    /** The display name label */
    private JLabel displayNameLabel;

    /** The field used to display or modify the display name of a detector */
    private JTextField displayNameField;

    /** The available and compliant detectors */
    private ArrayList<ContextInsightsDetector> detectors;

    /**
     * To create the main panel that contains graphic components.
     *
     * @param extension the associated extension
     */
    public CCInsightPreferencesPanel(CCInsightExtension extension) {

        this.extension = extension;
        preferenceManager = this.extension.getPreferenceManager();
        properties = new Properties();

        // Main panel
        locationLabel = OrbitComponents.createLabel(Settings.getLanguage(
            "cc_insight.label.location", "Select the directories") + " : ");
        downloadPageLabel = OrbitComponents.createUnderlinedLabel(
            Settings.getLanguage("cc_insight.label.download_page",
            "Download Page"), true);
        downloadPageLabel.addMouseListener(this);
        detectorsLabel = OrbitComponents.createLabel(Settings.getLanguage(
            "cc_insight.label.detectors", "Detectors") + " : ");
        locationField = OrbitComponents.createTextField();
        Components.setPreferredWidth(locationField, 500);
        new DropTextField(locationField, this);
        // The field is read-only, so its text only changes through the browse dialog or a drop
        // handled by dropText.
        locationField.setEditable(false);
        browseAction = ManageProjectUtils.getBrowseAction(this);
        searchField = OrbitComponents.createSearchTextFieldBig();
        Components.setPreferredHeight(searchField, 25);
        searchField.addKeyListener(this);
        // Placeholder text only; fillDetectorsTable overwrites it at the end of the constructor.
        countLabel = OrbitComponents.createLabel("1 / 10");
        refreshButton = OrbitLookAndFeel.createButtonRefresh(this,
                Settings.getLanguage("cc_insight.button.refresh.tooltip",
                        "Refresh the table with detectors"));
        Components.setPreferredWidth(refreshButton, 15);

        // Detectors Table (center)
        detectorsTableModel = new DetectorsTableModel();
        sortedTableModel = new SortedTableModel(detectorsTableModel);
        detectorsTable = OrbitComponents.createTable();
        detectorsTable.setModel(sortedTableModel);
        sortedTableModel.setTable(detectorsTable);
        sortedTableModel.addSortListener(this);
        detectorsTable.getTableHeader().setReorderingAllowed(false);
        detectorsTable.setAutoCreateRowSorter(false);
        detectorsTable.addMouseListener(this);
        detectorsTable.addKeyListener(this);
        detectorsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        DetectorsCellRenderer renderer = new DetectorsCellRenderer(
                sortedTableModel, detectorsTableModel);
        detectorsTable.setDefaultRenderer(Object.class, renderer);
        detectorsTableModel.setWidthTable(detectorsTable);
        scrollPane = OrbitComponents.createScrollPane(detectorsTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        Components.setPreferredHeight(scrollPane, 220);

        // Display Name (bottom)
        displayNameLabel = OrbitComponents.createLabel(
            Settings.getLanguage("cc_insight.label.display_name",
            "Display Name") + " : ");
        displayNameField = OrbitComponents.createTextField(20);
        displayNameField.addKeyListener(this);

        // Selected directory
        OToolBar toolBarLocation = OrbitComponents.createToolBar();
        toolBarLocation.addLeft(locationLabel);
        toolBarLocation.addRight(downloadPageLabel);
        JPanel panelLocation = OrbitComponents.createPanel(
                new TableLayout(3, new Insets(0, 0, 0, 0), 2, 2));
        panelLocation.add(detectorsLabel);
        panelLocation.add(locationField);
        panelLocation.add(ManageProjectUtils.
                fileSelectionButton(browseAction));
        JPanel panelLocationBorder = OrbitComponents.createPanel(
                new VerticalLayout());
        panelLocationBorder.setBorder(ManageProjectUtils.getBorderDirectory());
        panelLocationBorder.add(toolBarLocation,
                VerticalLayout.place(0, true));
        panelLocationBorder.add(panelLocation,
                VerticalLayout.place(4, true));

        // Search field
        JPanel searchPanel = OrbitComponents.createPanel(
                new FlowLayout(FlowLayout.CENTER, 0, 0));
        searchPanel.add(searchField);
        OToolBar toolBarSearch = OrbitComponents.createToolBar();
        toolBarSearch.addCenter(searchPanel);
        toolBarSearch.addCenter(countLabel);
        toolBarSearch.addRight(refreshButton);

        // Panel containing the search tool bar
        JPanel panelData = OrbitComponents.createPanel(new VerticalLayout());
        panelData.setBorder(ManageProjectUtils.getBorderDetectors());
        panelData.add(toolBarSearch, VerticalLayout.place(0, true));

        // Display Name
        JPanel panelDisplayName = OrbitComponents.createPanel(
                new HorizontalLayout());
        panelDisplayName.add(displayNameLabel,
                HorizontalLayout.place(0));
        panelDisplayName.add(displayNameField,
                HorizontalLayout.place(0));

        JPanel panelDetector = OrbitComponents.createPanel(
                new VerticalLayout());
        panelDetector.setBorder(OrbitComponents.createTitledBorder(
                Settings.getLanguage(
                "cc_insight.border.selected_detector", "Selected Detector")));
        panelDetector.add(panelDisplayName,
                VerticalLayout.place(0, true));

        mainPanel = OrbitComponents.createPanel(new VerticalLayout());
        mainPanel.add(panelLocationBorder,
                VerticalLayout.place(0, true));
        mainPanel.add(panelData,
                VerticalLayout.place(5, true));
        mainPanel.add(scrollPane,
                VerticalLayout.place(1, true));
        mainPanel.add(panelDetector,
                VerticalLayout.place(5, true));

        // Load the preferences
        try {
            PreferencePackage container = preferenceManager.getPackage(
                    "ext.cc_insight");
            container.getProperties(properties);

            // Initialize the location field
            Object obLocation = properties.get("Location");

            if (obLocation != null) {
                locationField.setText(obLocation.toString());
            }

        } catch (Exception e) {
            // If loading fails, the location field stays empty, so no detectors are read and the
            // table starts empty.
            Message.printError(CCInsightPreferencesPanel.class.getSimpleName(),
                    e, "Error while loading preferences");
        }

        // Initialize the detectors table
        getContextInsightsDetectors();
        // Fill must run after the getter above: fillDetectorsTable reads the cached detectors
        // field directly and shows an empty table while it is still null.
        fillDetectorsTable();
    }

    /**
     * Return the main component.
     *
     * @return the main component to be displayed
     */
    public JComponent getComponent() { return mainPanel; }

    /**
     * To enable or disable the components.
     *
     * @param enabled true if enabled, false otherwise.
     */
    public void enabledComponents(boolean enabled) {
        browseAction.setEnabled(enabled);
        locationField.setEnabled(enabled);
        searchField.setEnabled(enabled);
        refreshButton.setEnabled(enabled);

        // The display name field is editable only while a row is selected, matching
        // showSelectedDetector.
        if (enabled && getSelectedDetectorData() != null) {
            displayNameField.setEnabled(true);
        }
        else {
            displayNameField.setEnabled(false);
        }

        detectorsTable.setEnabled(enabled);
    }

    //////////////
    // Accesors //
    //////////////

    /**
     * Read and return all the CC Insight compliant detectors existing
     * in the location specified by the user.
     *
     * @return the CC Insight compliant detectors
     */
    public ArrayList<ContextInsightsDetector> getContextInsightsDetectors() {
        // The detectors are read from disk only while the cache is null. A blank location or a
        // path that is not a directory leaves it null, so a later call tries again; refreshTable
        // resets it to force a re-read.
        String strLocation = locationField.getText();
        if (detectors == null && strLocation != null &&
                strLocation.trim().length() > 0) {
            File fLocation = new File(strLocation);
            if (fLocation.isDirectory()) {
                detectors = InsightUtil.readDetectors(fLocation.getPath());
            }
        }
        return detectors;
    }

    /**
     * Return the detectors directory or null if it doesn't exist.
     *
     * @return the detectors directory
     */
    public File getDetectorsDirectory() {
        // Unlike the getter above, this reads nothing and caches nothing; it only checks the
        // current text.
        String strLocation = locationField.getText();
        if (strLocation == null || strLocation.trim().length() == 0) {
            return null;
        }
        File fLocation = new File(strLocation);
        if (fLocation.exists() && fLocation.isDirectory()) {
            return fLocation;
        }
        return null;
    }

    /**
     * Return the selected detector or null.
     *
     * @return the selected detector
     */
    private DetectorData getSelectedDetectorData() {
        int viewRow = detectorsTable.getSelectedRow();
        if (viewRow < 0) {
            return null;
        }
        // The sorted model reorders rows, so the view index must be mapped back to the unsorted
        // index before indexing detectorsTableModel; using the view index directly would return
        // another detector after a sort.
        int modelRow = sortedTableModel.getUnsortedRowIndex(viewRow);
        return detectorsTableModel.getRecord(modelRow);
    }

    /**
     * To clear the display name field.
     */
    private void clearDisplayNameField() {
        displayNameField.setText("");
        displayNameLabel.setEnabled(false);
        displayNameField.setEnabled(false);
    }

    /**
     * Show the display name of the selected detector
     */
    private void showSelectedDetector() {

        // Clearing first means that with no selection the field ends empty and disabled, not
        // showing the previous detector's name.
        clearDisplayNameField();

        DetectorData selectedDetector = getSelectedDetectorData();
        if (selectedDetector != null) {
            String displayName = selectedDetector.getDisplayName();
            displayNameField.setText(displayName);
            displayNameLabel.setEnabled(true);
            displayNameField.setEnabled(true);
        }
    }

    /**
     * Fill the table that displays detectors.
     */
    private void fillDetectorsTable() {

        try {

            CursorManager.setBusyCursor();

            // The selection is cleared before the rows are removed so it does not point at rows
            // that no longer exist.
            detectorsTable.clearSelection();
            detectorsTableModel.clearTable();
            detectorsTableModel.fireTableDataChanged();
            sortedTableModel.fireTableDataChanged();
            // The table stays disabled while it is rebuilt, so the sort, mouse and key listeners,
            // which all return early on a disabled table, ignore events fired by these model
            // updates.
            detectorsTable.setEnabled(false);

            if (detectors != null) {

                for (int i = 0; i < detectors.size(); i++) {

                    // A detector
                    ContextInsightsDetector detector = detectors.get(i);

                    // Get the detector information to be displayed
                    File directory = detector.getDirectory();
                    String displayName = detector.getDisplayName();
                    String folder = detector.getDirName();
                    ContextInsightsMetadata metadata = detector.getMetadata();
                    // " - " is shown in each metadata column when a detector has no metadata.
                    String taskType = " - ";
                    String subTaskType = " - ";
                    String date = " - ";
                    String version = " - ";
                    // The support flag is shown as the text "true" or "false".
                    String class_ = "" + detector.hasSupport();
                    if (metadata != null) {
                        taskType = metadata.getTaskType();
                        subTaskType = metadata.getSubTaskType();
                        date = DetectorsTableModel.
                                getDateTime(metadata.getDateTime());
                        version = metadata.getVersion();
                    }

                    DetectorData detectorData = new DetectorData(directory,
                            displayName, folder, taskType, subTaskType,
                            date, version, class_);

                    // Check string containment to display it in the table
                    if (detectorData.search(searchField.getText())) {
                        detectorsTableModel.addDetectorData(detectorData);
                    }
                }
            }

            detectorsTableModel.fireTableDataChanged();
            sortedTableModel.fireTableDataChanged();

            // Update the count label
            int nbOfDetectors = 0;
            if (detectors != null) {
                nbOfDetectors = detectors.size();
            }
            int nbOfDisplayedDetectors = detectorsTableModel.getRowCount();
            // The first number counts the filtered rows and the second counts all detectors read.
            // For example, 3 matches out of 10 gives "3 / 10".
            countLabel.setText(nbOfDisplayedDetectors + " / " + nbOfDetectors);

            // Never select a detector in the table at the beginning
            clearDisplayNameField();
        }
        catch (Exception e) {
            Message.printError(CCInsightPreferencesPanel.class.getSimpleName(),
                    e, "Error while set detectors table");
        }
        finally {
            // Runs even if the fill fails, so the busy cursor is always removed and the table is
            // enabled again.
            CursorManager.clearBusyCursor();
            detectorsTable.setEnabled(true);
        }
    }

    /**
     * To refresh the whole JPanel when needed.
     */
    private void refreshTable(boolean savePreferences) {
        // Dropping the cache makes the next getContextInsightsDetectors call read the directory
        // again.
        detectors = null;
        getContextInsightsDetectors();
        extension.refreshSidebar(true);
        fillDetectorsTable();
    }

    ////////////////////////////////////////
    // Methods dedicated to preferences ! //
    ////////////////////////////////////////

    /**
     * To save information into TorviBex preferences.
     */
    private void savePreferences() {

        // This package name and the "Location" key below must match those read in the constructor,
        // or the saved location is not restored.
        String key = "ext.cc_insight";

        try {
            // Get the directory
            String location = locationField.getText();
            // Properties rejects null values, so a missing location is stored as an empty string.
            if (location == null) {
                location = "";
            }

            properties.put("Location", location);

            // Export properties to the preference package
            PreferencePackage container = preferenceManager.getPackage(key);
            // The properties are attached to the package before flushing; flush is what writes
            // them.
            container.setProperties(properties);

            // Write the preferences
            preferenceManager.flush();
        }
        catch (Exception e) {
            Message.printError(CCInsightPreferencesPanel.class.getSimpleName(),
                    e, "Error while saving preferences");
        }
    }

    ///////////////////////////////////
    // Listeners and DropDown Target //
    ///////////////////////////////////

    /**
     * To create the listener allowing to browse and store the location
     * of the directory that contains CC Insight detectors.
     *
     * @param action the action
     */
    @Override
    public void actionPerformed(ToolAction action) {

        if (action == browseAction) {
            String fileLocation = locationField.getText();
            // A blank field is passed as null rather than as a blank path.
            if (fileLocation != null && fileLocation.trim().length() == 0) {
                fileLocation = null;
            }
            fileLocation = FileSelection.selectReadDirectory(
                    ControlPanel.CC_INSIGHT_DIALOG_TITLE,
                    mainPanel, fileLocation);
            // A null result changes nothing: no text, preferences or reload.
            if (fileLocation != null) {
                locationField.setText(fileLocation);
                // The location is saved before the reload, so the stored preference always matches
                // the directory being shown.
                savePreferences();
                refreshTable(true);
            }
        }
    }

    /**
     * To open CC Insight detectors download page on a mouse clicked event.
     *
     * @param e The mouse event.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == downloadPageLabel) {
            String url = Settings.getLanguage("cc_insight.value.download_page",
                "https://community.example/wiki/detectors-download-page");
            Message.print(CCInsightPreferencesPanel.class.getSimpleName(),
                    "Open document : " + url);
            Document.openDocument(url);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent e) {}

    /**
     * To display the selected detector.
     *
     * @param e the mouse
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        // A click in a detector row
        if (e.getSource() == detectorsTable) {
            // A disabled table means a fill is in progress or the panel is turned off, so the
            // selection is not read.
            if (!detectorsTable.isEnabled()) {
                return;
            }
            showSelectedDetector();
        }
    }

    /**
     * Manage a modification of the location of the directory
     * containing detectors with drag and drop method.
     *
     * @param textField the field where the location can be modified
     * @return true if success, false otherwise
     */
    @Override
    public boolean dropText(JTextField textField) {
        if (locationField == textField) {
            // No drop is accepted while the components are disabled.
            if (!locationField.isEnabled()) {
                return false;
            }
            String locationText = textField.getText();
            File locationDirectory = new File(locationText);
            // Only an existing directory triggers the save and reload; for anything else false is
            // returned and nothing is saved.
            if (locationDirectory.isDirectory()) {
                savePreferences();
                // Reload detectors and refresh
                refreshTable(true);
                return true;
            }
        }
        return false;
    }

    /**
     * An action is performed on the refresh.
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The search is cleared first so the reloaded table lists every detector.
        if (refreshButton == e.getSource()) {
            // Clear the search text field
            searchField.setText("");
            refreshTable(true);
        }
    }

    /**
     * After a sort of the table, clears the selection and the rendered fields.
     *
     * @param column the column the sort occurred on
     */
    @Override
    public void afterSort(int column) {

        // Do nothing if the table is disabled
        if (!detectorsTable.isEnabled()) {
            return;
        }

        // Clears the selection and the rendered fields
        detectorsTable.clearSelection();
        detectorsTable.revalidate();
        detectorsTable.repaint();
        clearDisplayNameField();
    }

    @Override
    public void beforeSort(int column) {

    }

    /**
     * After a click on a header column, clears the selection and the
     * rendered fields.
     *
     * @param column the clicked column
     */
    @Override
    public void afterOneClickOnHeaderColumn(int column) {

        // Do nothing if the table is disabled
        if (!detectorsTable.isEnabled()) {
            return;
        }

        // Clears the selection and the rendered fields
        detectorsTable.clearSelection();
        detectorsTable.revalidate();
        detectorsTable.repaint();
        clearDisplayNameField();
    }

    /**
     * A key pressed for a search or to change the display name.
     *
     * @param e the key event
     */
    @Override
    public void keyPressed(KeyEvent e) {

        // Refresh the table containing detectors
        if (e.getSource() == searchField) {

            if (!searchField.isEnabled()) {
                return;
            }

            // Enter arrives with key char '\n', which equals the VK_ENTER value, so the search
            // runs only when Enter is pressed.
            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                fillDetectorsTable();
            }
        }

        // Update the display name of the selected detector
        else if (e.getSource() == displayNameField) {

            if (!displayNameField.isEnabled()) {
                return;
            }

            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                DetectorData detectorData = getSelectedDetectorData();
                if (detectorData != null) {
                    String oldDisplayName = detectorData.getDisplayName();
                    String newDisplayName = displayNameField.getText();
                    // The file is written only when the name actually changed, so pressing Enter
                    // with an unchanged name does no disk write or reload.
                    if (!oldDisplayName.equals(newDisplayName)) {

                        // Update the text file containing information
                        File directory = detectorData.getDirectory();
                        // The new name is written into the detector's directory. The refresh then
                        // rebuilds the table and clears the selection, so the field is emptied
                        // afterwards.
                        InsightUtil.writeDisplayName(directory, newDisplayName);
                        // Update the table
                        refreshTable(true);
                    }
                }
            }
        }
    }

    /**
     * A key released in the table: up or down arrow, enter or A key.
     *
     * @param e the key event
     */
    @Override
    public void keyReleased(KeyEvent e) {

        // Up, down, enter or A key: show the display name of the selected detector
        if (e.getSource() == detectorsTable) {

            if (!detectorsTable.isEnabled()) {
                return;
            }

            // This is handled on release, so the selection has already moved when the arrow or
            // Enter key is processed.
            int keyCode = e.getKeyCode();
            if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP
                    || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_A) {
                showSelectedDetector();
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent keyEvent) {
    }
}
