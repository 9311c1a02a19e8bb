/*
 * Builds a Swing side panel that converts one vector file, or every matching file in a folder,
 * into another vector format and coordinate system. The constructor fills the static format lists,
 * creates and lays out the components, and then runs updateControls. Each user event ends in
 * updateControls: radio and browse actions, key releases in the target field, combo box and button
 * events, and text drops. updateControls recomputes which controls are enabled or visible,
 * rebuilds the sourceFiles list, fills the CRS fields, and decides whether Start is enabled. Start
 * checks the inputs, then runs a ConvertVectorData task on a new thread through startThisAction,
 * which reports the result and clears the shared isConverting flag back on the Swing event thread.
 * The isUpdatingFormat flag stops selections made by code from calling updateControls again from
 * inside itself.
 */
package com.torvibex.app.torvibex.tool.vector_data;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.ocr.OCRUtil;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Registers itself as the listener for its own ToolActions, drop fields, combo boxes, CRS buttons
 * and target-field key releases, so every event comes back into the handlers of this one object.
 */
public class ConvertVectorDataSidePanel implements ToolAction.Listener, DropTextField.TargetListener, ActionListener, KeyListener {

    /*
     * Static variables
     */
    private static String [] sourceFormatExtensions;
    /**
     * Parallel with sourceFormatExtensions: entry i here describes extension i there. Both are
     * static, so all panels share them, and each constructor call fills them again from the driver
     * manager.
     */
    private static String [] sourceFormatDescriptions;
    /**
     * Extensions and descriptions offered as targets for ordinary input. The two arrays are kept
     * in step by loadTargetFormats and used by the combo box, the browse dialog and target
     * validation.
     */
    private static String [] targetFormatExtensions;
    private static String [] targetFormatDescriptions;
    /**
     * Reduced target lists used instead of the ordinary ones whenever isOcrInput is true. They
     * only ever hold entries whose pattern is ovf or ovt.
     */
    private static String [] ocrTargetFormatExtensions;
    private static String [] ocrTargetFormatDescriptions;

    /**
     * Resolved once when the class loads, then used as the title of every validation and result
     * dialog.
     */
    private final static String dialogTitle = Settings.getLanguage("torvibex_tools.convertvectordata.dialog.title", "Convert Vector Data");

    /*
     * Variables
     */
    private BrowseManagePanel browsePanel;
    /**
     * The root panel returned by getPanel. It is also the parent for the file dialogs and the
     * error dialogs raised during validation.
     */
    private JPanel mainPanel;
    /**
     * Taken from the browse panel. It supplies the viewport for default and file CRS lookups and
     * the owner for the CRS chooser.
     */
    private UIFDesktop desktop;

    // Actions
    private ToolAction sourceDirectoryAction;
    /**
     * Together with sourceDirectoryAction, drives the two radio buttons.
     * actionPerformed(ToolAction) tells the actions apart by reference.
     */
    private ToolAction sourceFileAction;

    /**
     * The three browse actions come from the same factory method. Only the field each is stored in
     * lets actionPerformed pick the right branch.
     */
    private ToolAction browseSourceDirectoryAction;
    private ToolAction browseSourceFileAction;
    private ToolAction browseTargetAction;
    /**
     * While a task runs, updateControls disables Start and enables Cancel. Otherwise it does the
     * opposite.
     */
    private ToolAction startAction;
    private ToolAction cancelAction;

    /*
     * GUI components
     */
    private JTextField sourceDirectoryField;
    /**
     * The two source fields are filled only by browsing or dropping. targetField is editable, so a
     * key listener re-validates it on each key release.
     */
    private JTextField sourceFileField;
    private JTextField targetField;

    /**
     * Its monitor is handed to the conversion task and is also the object on which Cancel requests
     * the stop.
     */
    private ToolProgressBar progressBar;
    private JRadioButton sourceDirectoryRadio;
    private JRadioButton sourceFileRadio;

    private JButton sourceCRSButton;
    private JTextField sourceCRSField;
    private JButton targetCRSButton;
    private JTextField targetCRSField;
    /**
     * includeSubfoldersCheckBox decides both whether subfolders are searched and whether
     * reorganiseSubfoldersCheckBox can be enabled.
     */
    private JCheckBox includeSubfoldersCheckBox;
    private JCheckBox addToDataSetCheckBox;
    private JCheckBox overwriteCheckBox;
    private JCheckBox reorganiseSubfoldersCheckBox;
    private JCheckBox explodePartsCheckBox;
    private JLabel sourceFormatLabel;
    private JLabel targetFormatLabel;
    private JLabel overwriteRedDotLabel;
    /**
     * Both combo boxes hold ItemHolder entries whose getObject is a bare extension string such as
     * "shp", compared case-insensitively throughout.
     */
    private JComboBox sourceFormatComboBox;
    private JComboBox targetFormatComboBox;

    /*
     * Other variables
     */
    private ArrayList<String> sourceFiles;
    /**
     * Volatile because startThisAction sets it on the worker thread, while the event thread reads
     * it in updateControls, dropText and the other entry points. sourceFiles, above, is rebuilt on
     * every updateControls call.
     */
    private volatile boolean isConverting = false;
    /**
     * Set only around setSelectedIndex calls on the source combo inside updateControls.
     * actionPerformed(ActionEvent) then returns early instead of calling updateControls again from
     * within itself.
     */
    private boolean isUpdatingFormat;


    /**
     * Creates a side panel for vector data.
     * @param browsePanel BrowserManagePanel
     */
    public ConvertVectorDataSidePanel(BrowseManagePanel browsePanel) {

        // The browse panel must be non-null. The desktop is read from it once and kept for the
        // panel's lifetime.
        this.browsePanel = browsePanel;
        this.desktop = this.browsePanel.getDesktop();

        // The format arrays must be loaded before the combo models and browse dialogs below use
        // them. If a load throws, it only logs, and the array keeps its earlier value.
        loadSourceFormats();
        loadTargetFormats();
        loadOcrTargetFormats();

        // Each action is created with this as its listener, so triggering it lands in
        // actionPerformed(ToolAction).
        startAction = ManageProjectUtils.getStartAction(this);
        cancelAction = ManageProjectUtils.getCancelAction(this);

        sourceDirectoryAction = ManageProjectUtils.getSourceDirectoryAction(this);
        sourceFileAction = ManageProjectUtils.getSourceFileAction(this);

        browseSourceDirectoryAction = ManageProjectUtils.getBrowseAction(this);
        browseSourceFileAction = ManageProjectUtils.getBrowseAction(this);
        browseTargetAction = ManageProjectUtils.getBrowseAction(this);

        // Non-editable source fields mean a source path only changes through browse, radio or drop
        // handlers, all of which run updateControls afterwards.
        sourceDirectoryField = OrbitComponents.createTextFieldNotEditable();
        sourceFileField = OrbitComponents.createTextFieldNotEditable();
        targetField = OrbitComponents.createTextField();
        targetField.addKeyListener(this);
        
        progressBar = new ToolProgressBar();

        // Create a Drop list.
        new DropTextField(sourceDirectoryField, this);
        new DropTextField(sourceFileField, this);
        new DropTextField(targetField, this);

        // The ButtonGroup below makes the file and directory radios mutually exclusive. The file
        // radio is the one created with true as its first argument.
        sourceDirectoryRadio = sourceDirectoryAction.createRadioButton(false, true, false, true);
        sourceFileRadio = sourceFileAction.createRadioButton(true, true, false, true);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(sourceDirectoryRadio);
        buttonGroup.add(sourceFileRadio);

        // The subfolders and overwrite check boxes get this as their listener, but add-to-dataset
        // and reorganise get null. Changing either of the latter does not trigger updateControls.
        this.includeSubfoldersCheckBox = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
        this.addToDataSetCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);
        
        overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        // updateControls hands this label and overwriteCheckBox to checkOverwriteExistingRedDot
        // each time it decides whether Start can be enabled.
        overwriteRedDotLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();

        JPanel checkBoxOverwrite = OrbitComponents.createPanel(new HorizontalLayout());
        checkBoxOverwrite.add(overwriteCheckBox, HorizontalLayout.place(0));
        checkBoxOverwrite.add(overwriteRedDotLabel, HorizontalLayout.place(0));
        
        reorganiseSubfoldersCheckBox = ManageProjectUtils.getCheckBoxReorganiseSubfolders(null, true);
        
        // updateControls shows this box only when the target format is shp, and Start reads it
        // only in that case.
        explodePartsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex_tools.convertvectordata.checkbox.explode.parts",
                "Explode multiple parts"));
        explodePartsCheckBox.setToolTipText(Settings.getLanguage("torvibex_tools.convertvectordata.checkbox.explode.parts.tooltip",
                "Split path objects into individual objects that each have exactly one part"));
        
        // Format combo boxes.
        sourceFormatComboBox = OrbitComponents.createComboBox();
        // The combo items are built from the static extension arrays, so their order follows the
        // order of the driver's format list after filtering.
        List<ItemHolder> formats = ManageProjectUtils.getFormatHolders(sourceFormatExtensions);
        sourceFormatComboBox.setModel(new DefaultComboBoxModel<>(formats.toArray()));
        sourceFormatComboBox.addActionListener(this);

        targetFormatComboBox = OrbitComponents.createComboBox();
        // The target model is replaced later by refreshTargetFormats whenever the input switches
        // between OCR and non-OCR files.
        List<ItemHolder> targetFormats = ManageProjectUtils.getFormatHolders(targetFormatExtensions);
        targetFormatComboBox.setModel(new DefaultComboBoxModel<>(targetFormats.toArray()));
        targetFormatComboBox.addActionListener(this);
        
        sourceFormatLabel = ManageProjectUtils.getLabelFormat();
        targetFormatLabel = ManageProjectUtils.getLabelFormat();

        // CRS-panel
        sourceCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        sourceCRSButton.addActionListener(this);
        sourceCRSField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel crsPanelSource = OrbitLookAndFeel.getCRSSelectionPanel(sourceCRSField, sourceCRSButton);

        targetCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        targetCRSButton.addActionListener(this);
        targetCRSField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel crsPanelTarget = OrbitLookAndFeel.getCRSSelectionPanel(targetCRSField, targetCRSButton);

        // Source-Panel
        JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();

        JPanel panelSourceDirectory =
                ManageProjectUtils.fileSelectionPanel(sourceDirectoryField, browseSourceDirectoryAction);

        JPanel panelSourceFile = ManageProjectUtils.fileSelectionPanel(sourceFileField, browseSourceFileAction);

        // Add to the panel.
        sourcePanel.add(sourceFileRadio, VerticalLayout.place(0, true, false));
        sourcePanel.add(panelSourceFile, VerticalLayout.place(0, true, false));

        sourcePanel.add(sourceDirectoryRadio, VerticalLayout.place(5, true, false));
        sourcePanel.add(panelSourceDirectory, VerticalLayout.place(0, true, false));
        
        sourcePanel.add(includeSubfoldersCheckBox, VerticalLayout.place(0, true, false));
        
        sourcePanel.add(crsPanelSource, VerticalLayout.place(5, true));

        // Heading Source
        JPanel headingSource = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        headingSource.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        headingSource.add(sourcePanel, VerticalLayout.place(5, true));

        // Source Format Panel
        JPanel sourceFormatPanel = OrbitComponents.createPanel(new HorizontalLayout());

        sourceFormatPanel.add(sourceFormatLabel, HorizontalLayout.place(0));
        sourceFormatPanel.add(sourceFormatComboBox, HorizontalLayout.place(0));

        // The source format combo only filters which files of a directory are listed. In file mode
        // it is disabled and follows the file's extension.
        JPanel sourceOptionsPanel = ManageProjectUtils.sourceOptionsPanel(sourceFormatPanel);

        // Target-Panel
        JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();

        JPanel targetFilePanel =
                ManageProjectUtils.fileSelectionPanel(targetField, browseTargetAction);

        // Add to the panel.
        targetPanel.add(targetFilePanel, VerticalLayout.place(0, true, false));
        targetPanel.add(crsPanelTarget, VerticalLayout.place(5, true));
        targetPanel.add(reorganiseSubfoldersCheckBox, VerticalLayout.place(2, true, false));
        targetPanel.add(checkBoxOverwrite, VerticalLayout.place(0, true, false));
        targetPanel.add(addToDataSetCheckBox, VerticalLayout.place(0, true));
        
        // Heading Target
        JPanel headingTarget = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        headingTarget.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        headingTarget.add(targetPanel, VerticalLayout.place(5, true));
        
        JPanel panelExplodeParts = OrbitComponents.createPanel(new VerticalLayout(0, 0f));
        panelExplodeParts.add(explodePartsCheckBox, VerticalLayout.place(0));
        
        // Target Format panel
        JPanel targetOptionsPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        targetOptionsPanel.add(
                ManageProjectUtils.targetOptionsPanel(targetFormatLabel, targetFormatComboBox, panelExplodeParts),
                VerticalLayout.place(0, true, false));

        // Action-panel
        JPanel actions = ManageProjectUtils.actionPanel(OrbitNaming.getConvertText(), startAction.createButton(),
                cancelAction.createButton(), progressBar.getComponent());

        // All together.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        mainPanel.add(headingSource, VerticalLayout.place(5, 0.5f, true, false));
        mainPanel.add(sourceOptionsPanel, VerticalLayout.place(5, 0.5f, true, false));
        mainPanel.add(headingTarget, VerticalLayout.place(5, 0.5f, true, false));
        mainPanel.add(targetOptionsPanel, VerticalLayout.place(5, 0.5f, true, true));
        mainPanel.add(actions, VerticalLayout.place(5, 0.5f, true, false));

        // Select the default target format.
        selectTargetFormat(null);
        updateControls(true, true, null);

    }

    /**
     * Get the valid source format extensions.
     */
    private static void loadSourceFormats() {
        // Keeps each readable, non-image format whose name pattern equals one of the whitelisted
        // patterns, ignoring case, and stores the text after the last dot. For example,
        // "*.geojson" becomes "geojson", paired with the format's description.
        try {

            List<ResourceFormat> resourceFormats = ResourceDriverManager.getReadFormatsNoImageBased();

            // A format is kept only if its whole pattern equals one of these entries. A pattern
            // listing several extensions in one string would not match.
            String[] supportedExtensions = new String[]{"*.shp", "*.shp2", "*.gpx", "*.kml", "*.kmz",
                    "*.ovf", "*.ovt", "*.ocr", "*.dwg", "*.dxf", "*.dgn", "*.odb", "*.geojson"};

            List<String> extensionsAllowed = new ArrayList<>();
            List<String> descriptionsAllowed = new ArrayList<>();


            for (ResourceFormat format : resourceFormats) {
                String namePattern = format.getResourceNamePattern();

                boolean isSupportFormat = false;

                for (String allowedValue : supportedExtensions) {
                    if (allowedValue.equalsIgnoreCase(namePattern)) {
                        isSupportFormat = true;
                        break;
                    }
                }

                if (isSupportFormat) {
                    // Every whitelisted pattern contains a dot, so a matched pattern always yields
                    // a non-empty extension.
                    String namePatternExtension = format.getResourceNamePattern()
                            .substring(format.getResourceNamePattern().lastIndexOf('.') + 1);
                    extensionsAllowed.add(namePatternExtension);
                    descriptionsAllowed.add(format.getDescription());
                }
            }

            sourceFormatExtensions = extensionsAllowed.toArray(new String[0]);
            sourceFormatDescriptions = descriptionsAllowed.toArray(new String[0]);
        } catch (Exception e) {
            Message.printError("ConvertVectorDataSidePanel", e, "Error while get source-formats vector data");
        }

    }

    /**
     * Get the valid target format extensions.
     */
    private static void loadTargetFormats() {

        // Works like loadSourceFormats, but starts from the writable formats without image or
        // database formats, adds CSV when the driver offers it, and drops restricted formats.
        try {
            // All the write formats without image and database based ones.
            List<ResourceFormat> resourceFormats = ResourceDriverManager.getWriteFormatsNoImageAndDatabaseBased();

            // Add csv format to the list.
            ResourceDriverInfo[] resourceDriverInfoList = ResourceDriverManager.getResourceDriverInfo();
            ResourceFormat csvFormat = ResourceDriverManager.getCSVFormat(resourceDriverInfoList);

            // CSV is appended only when getCSVFormat finds one. It then survives only if its
            // pattern equals "*.csv" from the whitelist below.
            if (csvFormat != null) {
                resourceFormats.add(csvFormat);
            }

            // Check if has export/save restrictions.
            int licenceType = Resources.getLicenseType();
            boolean hasExportRestrictions = Resources.hasExportRestrictions(licenceType);

            // Only choose and show the next formats.
            String[] supportedExtensions = new String[]{"*.dxf", "*.shp", "*.ovf", "*.ovt", "*.gpx",
                    "*.kml", "*.kmz", "*.oxf", "*.csv", "*.dgn", "*.geojson"};

            // Determine the allowed extensions.
            List<String> extensionsAllowed = new ArrayList<>();

            List<String> descriptionsAllowed = new ArrayList<>();

            for (ResourceFormat format : resourceFormats) {
                String namePattern = format.getResourceNamePattern();
                boolean isSupportFormat = false;

                for (String allowedValue : supportedExtensions) {

                    if (allowedValue.equalsIgnoreCase(namePattern)) {
                        isSupportFormat = true;
                        break;
                    }
                }

                if (isSupportFormat) {
                    String namePatternExtension = format.getResourceNamePattern()
                            .substring(format.getResourceNamePattern().lastIndexOf('.') + 1);

                    // Under export restrictions, only extensions that isOrbitStorageFormat accepts
                    // are kept. The continue skips both adds, so the two arrays stay aligned.
                    if (hasExportRestrictions &&
                            !GeoDataFormats.isOrbitStorageFormat(namePatternExtension)) {
                        continue;
                    }

                    extensionsAllowed.add(namePatternExtension);
                    descriptionsAllowed.add(format.getDescription());
                }
            }

            // These arrays back the default target combo, the save-file dialog and the
            // hasAnyExtension check in updateControls.
            targetFormatExtensions = extensionsAllowed.toArray(new String[0]);
            targetFormatDescriptions = descriptionsAllowed.toArray(new String[0]);

        } catch (Exception e) {
            Message.printError("ConvertVectorDataSidePanel", e, "Error while get target formats vector data");
        }

    }

    /**
     * Get the target format extensions (only OVF and OVT formats).
     */
    private static void loadOcrTargetFormats() {

        // Same filtering as loadTargetFormats, restricted to ovf and ovt and without the CSV
        // addition. It yields the lists offered when the source file opens as OCR data.
        try {
            // All the write formats without image and database based ones.
            List<ResourceFormat> resourceFormats = ResourceDriverManager.getWriteFormatsNoImageAndDatabaseBased();

            // Check if has export/save restrictions.
            int licenceType = Resources.getLicenseType();
            boolean hasExportRestrictions = Resources.hasExportRestrictions(licenceType);

            // Only choose and show the next formats.
            String[] supportedExtensions = new String[]{"*.ovf", "*.ovt"};

            // Determine the allowed extensions.
            List<String> extensionsAllowed = new ArrayList<>();

            List<String> descriptionsAllowed = new ArrayList<>();

            for (ResourceFormat format : resourceFormats) {
                String namePattern = format.getResourceNamePattern();
                boolean isSupportFormat = false;

                for (String allowedValue : supportedExtensions) {

                    if (allowedValue.equalsIgnoreCase(namePattern)) {
                        isSupportFormat = true;
                        break;
                    }
                }

                if (isSupportFormat) {
                    String namePatternExtension = format.getResourceNamePattern()
                            .substring(format.getResourceNamePattern().lastIndexOf('.') + 1);

                    // Export restrictions apply here too. If neither ovf nor ovt passes
                    // isOrbitStorageFormat, the OCR target list is empty.
                    if (hasExportRestrictions &&
                            !GeoDataFormats.isOrbitStorageFormat(namePatternExtension)) {
                        continue;
                    }

                    extensionsAllowed.add(namePatternExtension);
                    descriptionsAllowed.add(format.getDescription());
                }
            }

            // refreshTargetFormats, updateControls and the target browse dialog use these arrays
            // in place of the ordinary target arrays whenever isOcrInput is true.
            ConvertVectorDataSidePanel.ocrTargetFormatExtensions = extensionsAllowed.toArray(new String[0]);
            ocrTargetFormatDescriptions = descriptionsAllowed.toArray(new String[0]);
        } catch (Exception e) {
            Message.printError("ConvertVectorDataSidePanel", e, "Error while get target formats (ocr) vector data");
        }

    }

    /**
     * Refresh of the buttons state.
     *
     * @param canResetProgress If you can reset the progressbar.
     * @param sourceChanged If the source has changed.
     * @param properties Properties.
     */
    private void updateControls(boolean canResetProgress, boolean sourceChanged,
                                Properties properties) {

        // Recomputes every control's state from the current fields, then rebuilds sourceFiles,
        // refreshes the CRS fields when sourceChanged is set, and enables Start only for a valid
        // source and target. While converting, it disables every input, enables only Cancel, and
        // returns before touching the file list or CRS fields.
        if (isConverting) {
            sourceFileRadio.setEnabled(false);
            sourceDirectoryRadio.setEnabled(false);
            sourceDirectoryField.setEnabled(false);
            browseSourceDirectoryAction.setEnabled(false);
            sourceFileField.setEnabled(false);
            browseSourceFileAction.setEnabled(false);
            targetField.setEnabled(false);
            browseTargetAction.setEnabled(false);
            includeSubfoldersCheckBox.setEnabled(false);
            overwriteCheckBox.setEnabled(false);
            addToDataSetCheckBox.setEnabled(false);

            sourceFormatComboBox.setEnabled(false);
            sourceFormatLabel.setEnabled(false);
            targetFormatComboBox.setEnabled(false);
            targetFormatLabel.setEnabled(false);

            reorganiseSubfoldersCheckBox.setEnabled(false);

            sourceCRSField.setEnabled(false);
            sourceCRSButton.setEnabled(false);
            targetCRSField.setEnabled(false);
            targetCRSButton.setEnabled(false);

            explodePartsCheckBox.setEnabled(false);
            
            startAction.setEnabled(false);
            cancelAction.setEnabled(true);
            return;
        }

        // The two radio states and whether each source field holds input drive most of the
        // enabling below.
        boolean isSelectSourceFile = sourceFileRadio.isSelected();
        boolean isSelectSourceDirectory = sourceDirectoryRadio.isSelected();

        boolean hasInputFile = ManageProjectUtils.hasInput(sourceFileField);
        boolean hasInputDirectory = ManageProjectUtils.hasInput(sourceDirectoryField);

        sourceFileRadio.setEnabled(true);
        sourceDirectoryRadio.setEnabled(true);

        // Only the field, browse button and options of the selected source mode are enabled. The
        // subfolders option applies only to directories.
        sourceDirectoryField.setEnabled(isSelectSourceDirectory);
        browseSourceDirectoryAction.setEnabled(isSelectSourceDirectory);
        includeSubfoldersCheckBox.setEnabled(isSelectSourceDirectory);
        sourceFileField.setEnabled(isSelectSourceFile);
        browseSourceFileAction.setEnabled(isSelectSourceFile);

        // && binds tighter than ||, so this reads: file mode without a file, or directory mode
        // without a directory. Until a source exists, every target control stays disabled. The
        // source format combo stays usable in directory mode so the filter can be picked first.
        if (isSelectSourceFile && !hasInputFile || isSelectSourceDirectory && !hasInputDirectory) {
            targetField.setEnabled(false);
            browseTargetAction.setEnabled(false);
            overwriteCheckBox.setEnabled(false);
            addToDataSetCheckBox.setEnabled(false);

            // Enable or Disable
            sourceFormatComboBox.setEnabled(isSelectSourceDirectory);
            sourceFormatLabel.setEnabled(isSelectSourceDirectory);
            targetFormatComboBox.setEnabled(false);
            targetFormatLabel.setEnabled(false);

            reorganiseSubfoldersCheckBox.setEnabled(false);

            sourceCRSField.setEnabled(false);
            sourceCRSButton.setEnabled(false);
            targetCRSField.setEnabled(false);
            targetCRSButton.setEnabled(false);

            explodePartsCheckBox.setEnabled(false);
        } else {
            targetField.setEnabled(true);
            browseTargetAction.setEnabled(true);

            overwriteCheckBox.setEnabled(true);
            addToDataSetCheckBox.setEnabled(true);

            // Enable or Disable
            sourceFormatComboBox.setEnabled(isSelectSourceDirectory);
            sourceFormatLabel.setEnabled(isSelectSourceDirectory);
            targetFormatComboBox.setEnabled(true);
            targetFormatLabel.setEnabled(true);

            // Reorganising subfolders only makes sense when a directory is searched together with
            // its subfolders.
            if (isSelectSourceFile) {
                reorganiseSubfoldersCheckBox.setEnabled(false);
            } else {
                reorganiseSubfoldersCheckBox.setEnabled(includeSubfoldersCheckBox.isSelected());
            }

            sourceCRSField.setEnabled(true);
            sourceCRSButton.setEnabled(true);
            targetCRSField.setEnabled(true);
            targetCRSButton.setEnabled(true);

            explodePartsCheckBox.setEnabled(true);
        }

        // Store if can add files to DataSetList.
        String targetFormat = getSelectedTargetFormat();

        addToDataSetCheckBox.setVisible(GeoDataFormats.isOrbitStorageFormat(targetFormat));

        if (targetFormat != null && targetFormat.equalsIgnoreCase("shp")) {
            explodePartsCheckBox.setVisible(true);
        } else {
            explodePartsCheckBox.setVisible(false);
        }

        // To make sure the source-format is equal to the extension of the source-file.
        if (sourceFileRadio.isSelected()) {

            String sourceValue = sourceFileField.getText();

            if (sourceValue != null && sourceValue.trim().length() > 0) {
                String extension = Files.getExtension(sourceValue);

                for (int i = 0; i < sourceFormatComboBox.getItemCount(); i++) {
                    ItemHolder selectedComboBoxItem = (ItemHolder) sourceFormatComboBox.getItemAt(i);
                    String selectedFormat = (String) selectedComboBoxItem.getObject();

                    if (selectedFormat.equalsIgnoreCase(extension)) {
                        // System will select the extension-value of the source.

                        isUpdatingFormat = true;
                        sourceFormatComboBox.setSelectedIndex(i);
                        isUpdatingFormat = false;
                        break;
                    }
                }
            }
        } else {

            // In directory mode, a "file_extension" value from the browse or drop properties
            // preselects the source format in the same guarded way. Without properties, the user's
            // choice is kept.
            if (sourceDirectoryRadio.isSelected() && properties != null) {
                String propertyExtension = properties.getProperty("file_extension");

                if (propertyExtension != null) {
                    for (int i = 0; i < sourceFormatComboBox.getItemCount(); i++) {
                        ItemHolder selectedComboBoxItem = (ItemHolder) sourceFormatComboBox.getItemAt(i);
                        String selectedFormat = (String) selectedComboBoxItem.getObject();

                        if (selectedFormat.equalsIgnoreCase(propertyExtension)) {
                            // system will select the extension-value of the source.
                            isUpdatingFormat = true;
                            sourceFormatComboBox.setSelectedIndex(i);
                            isUpdatingFormat = false;
                            break;
                        }
                    }
                }
            }
        }
        // The list depends on the mode, both source fields, the source format filter and the
        // subfolders flag, so it changes with any of them.
        sourceFiles = ManageProjectUtils.getFileList(isSelectSourceFile,
                isSelectSourceDirectory, sourceFileField, sourceDirectoryField,
                sourceFormatComboBox, includeSubfoldersCheckBox.isSelected());

        Message.print("ConvertVectorDataSidePanel", "Number of source files : " + sourceFiles.size());

        for (int i = 0; i < sourceFiles.size(); i++) {
            Message.print("ConvertVectorDataSidePanel",
                    "Source file " + i + " : '" + sourceFiles.get(i) + "'");
        }

        // Only when the source changed and at least one file exists, the CRS is read from the
        // first listed file and the target CRS derived from it. Calls with sourceChanged false
        // keep CRS values the user picked.
        if (sourceChanged && (sourceFiles.size() > 0)) {
            String sourceFile = sourceFiles.get(0);

            String sourceCRS = BrowseManagePanel.getSourceCRS(sourceFile, desktop.getViewport());
            Message.print("ConvertVectorDataSidePanel", "SOURCE CRS is : " + sourceCRS);

            sourceCRSField.setText(sourceCRS);

            String targetCRS = CRSSourceTarget.getTargetCRS(sourceCRS);
            targetCRSField.setText(targetCRS);
        }

        // Runs after the CRS lookup above, so a kml or kmz target always ends with target CRS
        // 4326, whatever was derived.
        updateCrsForFormat(targetFormat);

        // Check if Start-button can be enabled or not.

        // Check source
        boolean hasSourcePath = false;
        boolean isValidTarget = false;

        if (sourceFiles.size() > 0) {
            hasSourcePath = true;
        }

        // Check Target
        String target = targetField.getText();

        // A blank target is never valid. In directory mode the target must be an existing
        // directory.
        if (target.trim().length() != 0) {

            if (isSelectSourceDirectory) {
                File folder = new File(target);
                if (folder.isDirectory() && folder.exists()) {
                    isValidTarget = true;
                }
            } else if (isSelectSourceFile) {
                // In file mode the path must end with "." plus one of the currently offered
                // extensions (case-sensitive), have an existing parent, end with the selected
                // format, and keep a non-empty name. For example, "/out/roads.shp" with shp is
                // valid, "/out/.shp" leaves an empty name, and a bare "roads.shp" has no parent.
                File targetFile = new File(target);

                String[] extensions;
                if (!isOcrInput()) {
                    extensions = targetFormatExtensions;
                } else {
                    extensions = ocrTargetFormatExtensions;
                }

                boolean hasExtension = hasAnyExtension(extensions, targetFile.getPath());

                if (hasExtension && targetFile.getParentFile() != null &&
                        targetFile.getParentFile().exists()) {
                    String fileWithoutExtension = targetFile.getName().replace("." + targetFormat, "");

                    if (Files.hasExtension(targetFile.getPath(), targetFormat) &&
                            fileWithoutExtension.trim().length() != 0) {
                        isValidTarget = true;
                    }
                }
            }
        }

        // The red-dot helper combines isValidTarget with the overwrite state into the target part
        // of the Start decision.
        boolean isValidTargetOverwrite =
                // Check if Overwrite existing Red Dot must be shown (and overwriteCheckBox must be disabled).
                ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheckBox, overwriteRedDotLabel,
                        isValidTarget, isSelectSourceDirectory, isSelectSourceFile,
                        sourceFiles, targetFormat, target);

        final boolean enableStart = hasSourcePath && isValidTargetOverwrite;

        startAction.setEnabled(enableStart);
        // Cancel has nothing to stop outside a conversion, so it is disabled here and only the
        // early return above enables it.
        cancelAction.setEnabled(false);
        
        // Calls made as a conversion ends pass false, so the finished, cancelled or failed message
        // stays visible on the bar.
        if (canResetProgress) {
            progressBar.resetTask();
        }
    }

    /**
     * Update the CRS when the format is KML or KMZ.
     *
     * @param targetFormat Target-format.
     */
    private void updateCrsForFormat(String targetFormat) {

        // Only kml and kmz targets are changed. updateControls re-enables targetCRSButton earlier
        // in the same call whenever a source exists, so switching to another format unlocks the
        // button again.
        if (targetFormat != null &&
                (targetFormat.equalsIgnoreCase("kml") || targetFormat.equalsIgnoreCase("kmz"))) {
            // KML and KMZ uses coordinates from the EPSG:4326 (WGS 84) CRS.
            targetCRSField.setText("4326");
            targetCRSButton.setEnabled(false);
        }
    }

    /**
     * Check if any of the given extensions exist in the given path.
     *
     * @param extensions List with extensions.
     * @param path       Path to the file.
     * @return TRUE if the given path contains one or more extensions, otherwise false.
     */
    private static boolean hasAnyExtension(String [] extensions, String path) {

        // Case-sensitive suffix test with a dot added. With {"shp","kml"}, "a.kml" matches,
        // "a.KML" and "akml" do not, and an empty array always gives false.
        for (int i = 0; i < extensions.length; i++) {
            String extension = "." + extensions[i];

            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the provided input is an ocr shape file.
     *
     * @return TRUE if the provided input is an ocr shape file.
     */
    private boolean isOcrInput() {
        // Only file mode counts. The path must name an existing, readable regular file, which is
        // checked on the file system at each call before OCRUtil decides.
        if (sourceFileRadio.isSelected()) {
            File file = new File(sourceFileField.getText());

            if (file.exists() && file.isFile() && file.canRead()) {
                return OCRUtil.canOpen(file.getAbsolutePath());
            }
        }

        return false;
    }

    /**
     * Refreshing of the target-formats based on current selection (ex. ocr-input).
     * The Target-path will be refreshed too.
     */
    private void refreshTargetFormats() {

        // The current selection is read before the model is replaced, because a new
        // DefaultComboBoxModel starts with its first item selected.
        String selectedFormat = getSelectedTargetFormat();

        // OCR input gets the ovf and ovt list. Any other input gets the full target list, so a
        // previous "shp" choice reappears after leaving OCR input.
        if (isOcrInput()) {
            List<ItemHolder> formats = ManageProjectUtils.getFormatHolders(ocrTargetFormatExtensions);
            targetFormatComboBox.setModel(new DefaultComboBoxModel<>(formats.toArray()));
        } else {
            List<ItemHolder> formats = ManageProjectUtils.getFormatHolders(targetFormatExtensions);
            targetFormatComboBox.setModel(new DefaultComboBoxModel<>(formats.toArray()));
        }

        // Select the previous chosen format.
        selectTargetFormat(selectedFormat);

        // Refresh the target-field based on the format and if input = directory/file.
        updateTargetField(true);
    }

    /**
     * Select the format target combobox.
     *
     * @param targetFormat Target-format.
     */
    private void selectTargetFormat(String targetFormat) {

        // With null, "ovt" is chosen as the default. Matching ignores case, and a format missing
        // from the combo leaves the selection as it was.
        if (targetFormat == null) {
            targetFormat = "ovt";
        }

        for (int i = 0; i < targetFormatComboBox.getItemCount(); i++) {
            ItemHolder selectedComboBoxItem = (ItemHolder) targetFormatComboBox.getItemAt(i);
            String selectedFormat = (String) selectedComboBoxItem.getObject();

            if (selectedFormat.equalsIgnoreCase(targetFormat)) {
                // setSelectedIndex fires the combo's action event, and this panel's
                // actionPerformed(ActionEvent) then updates the target field and controls again.
                targetFormatComboBox.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Update the path to the file with the extension.
     *
     * @param path      Current path.
     * @param extension Extension to use.
     * @return Path to the file with the extension.
     */
    private static String targetPathForExtension(String path, String extension) {
        // Without a source path, the result is only ".ext", for example ".shp". That is a name
        // with no folder, which updateControls rejects as a file target.
        if (path == null) {
            return "." + extension;
        }

        return Files.replaceExtension(path, extension);
    }

    /**
     * Update the path to the file with the extension.
     *
     * @param path        Current path.
     * @param extension   Extension to use.
     * @param targetField Path from the target field.
     * @return Path to the file with the extension and parent.
     */
    private static String buildTargetPath(String path, String extension, String targetField) {
        // A target typed by the user wins if its parent folder exists. Only its extension is
        // swapped, and the path argument is ignored. Otherwise the path is derived from the source
        // path as in targetPathForExtension.
        String targetFile = targetField.trim();

        if (targetFile.length() > 0) {
            File parent = new File(targetField).getParentFile();

            if (parent != null && parent.exists()) {
                return Files.replaceExtension(targetField, extension);
            }
        }

        return targetPathForExtension(path, extension);
    }

    /**
     * Get the normalized version of the path.
     * @param candidate Path.
     * @return The normalized version of the path.
     */
    private static String normalizePath(String candidate) {
        // null gives "". Otherwise java.io.File normalises separators, so "/data//in/" becomes
        // "/data/in".
        if (candidate == null) {
            return "";
        } else {
            return new File(candidate).getPath();
        }
    }

    /**
     * Dispatches on the action's identity. Each source branch ends with refreshTargetFormats and
     * updateControls(true, true, …), so the format list, CRS and Start state follow the new
     * source.
     */
    @Override
    public void actionPerformed(ToolAction action) {

        // sourceDirectory-radio
        if (action == sourceDirectoryAction) {
            // Switching to directory mode points the target at the source directory itself, or
            // clears it when that directory does not exist.
            String directory = sourceDirectoryField.getText();
            File folder = new File(directory);

            if (folder.exists()) {
                targetField.setText(normalizePath(directory));
            } else {
                targetField.setText(normalizePath(null));
            }

            refreshTargetFormats();
            updateControls(true, true, null);
        } else if (action == sourceFileAction) {
            // sourceFile-radio
            String sourcePath = sourceFileField.getText();
            // Switching to file mode derives the target from the source path with the selected
            // extension. A missing source leaves only ".ext".
            File sourceFile = new File(sourcePath);

            if (sourceFile.exists()) {
                targetField.setText(targetPathForExtension(sourcePath, getSelectedTargetFormat()));
            } else {
                targetField.setText(targetPathForExtension(null, getSelectedTargetFormat()));
            }

            refreshTargetFormats();
            updateControls(true, true, null);
        } else {

            // The dialog fills props. Once a directory is chosen, the props are passed through
            // checkSourceFileProperties into updateControls, where a "file_extension" entry
            // preselects the source format.
            if (action == browseSourceDirectoryAction) {
                // Directory to start browse from.
                String directory = sourceDirectoryField.getText();

                // Select a source directory
                Properties props = new Properties();
                String sourceDirectory =
                        DataLicenseTypeRestrictions.selectReadDirectoryExt(null, mainPanel, directory,
                    sourceFormatExtensions, sourceFormatDescriptions, props);

                // If a directory is selected, set it to the source.
                if (sourceDirectory != null) {
                    // Both CRS fields start at the viewport's default. updateControls then
                    // replaces them with the first listed file's CRS when any file is found.
                    String sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                    sourceDirectoryField.setText(sourceDirectory);

                    // sourceCRS
                    sourceCRSField.setText(sourceCRS);

                    // targetdirectory
                    targetField.setText(normalizePath(sourceDirectory));

                    // targetCRS
                    targetCRSField.setText(sourceCRS);

                    props = ManageProjectUtils.checkSourceFileProperties(props, sourceDirectoryRadio.isSelected(),
                            sourceDirectoryField, sourceFormatExtensions, includeSubfoldersCheckBox.isSelected());
                }

                refreshTargetFormats();
                updateControls(true, true, props);
            } else if (action == browseSourceFileAction) {
                // Same flow for a single file. The target becomes the chosen file's path with the
                // selected target extension.
                String sourcePath = sourceFileField.getText();

                // Select a source file.
                String chooseSourcePath =
                        DataLicenseTypeRestrictions.selectReadFile(
                                Settings.getLanguage("torvibex_tools.convertvectordata.select.file.title",
                                        "Select File"),
                        mainPanel, sourcePath, sourceFormatExtensions, sourceFormatDescriptions, true);

                // After a source file is chosen.
                if (chooseSourcePath != null) {
                    String sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());

                    sourceFileField.setText(chooseSourcePath);

                    // sourceCRS
                    sourceCRSField.setText(sourceCRS);

                    // targetdirectory
                    targetField.setText(targetPathForExtension(chooseSourcePath, getSelectedTargetFormat()));

                    // targetCRS
                    targetCRSField.setText(sourceCRS);
                }

                refreshTargetFormats();
                updateControls(true, true, null);
            } else if (action == browseTargetAction) {
                // The overwrite flag goes into the save dialog through props and is read back
                // afterwards, so a choice made in the dialog updates the check box.
                Properties props = new Properties();
                props.put("overwrite", overwriteCheckBox.isSelected());

                String targetPath = targetField.getText();
                String chooseTargetPath = null;

                if (sourceFileRadio.isSelected()) {

                    String title = Settings.getLanguage("torvibex_tools.convertvectordata.save.file.title", "Save File");

                    // The dialog offers the same extension list that updateControls will accept,
                    // OCR or ordinary.
                    if (!isOcrInput()) {
                        chooseTargetPath =
                                FileSelection.selectWriteFile(title, mainPanel, targetPath, targetFormatExtensions, targetFormatDescriptions, props);
                    } else {
                        chooseTargetPath =
                                FileSelection.selectWriteFile(title, mainPanel, targetPath, ocrTargetFormatExtensions, ocrTargetFormatDescriptions, props);
                    }
                } else if (sourceDirectoryRadio.isSelected()) {
                    String title = Settings.getLanguage("torvibex_tools.convertvectordata.save.directory.title", "Save Directory");
                    chooseTargetPath = FileSelection.selectWriteDirectory(title, mainPanel, targetPath);
                }

                if (chooseTargetPath != null) {
                    // In file mode, the picked file's extension also selects the matching target
                    // format. An extension not in the combo leaves the format unchanged.
                    if (sourceFileRadio.isSelected()) {
                        boolean isOverwrite = (Boolean) props.get("overwrite");
                        overwriteCheckBox.setSelected(isOverwrite);

                        String targetExtension = Files.getExtension(chooseTargetPath);
                        selectTargetFormat(targetExtension);
                    }

                    targetField.setText(chooseTargetPath);
                }

                // sourceChanged is false here, so browsing for a target never resets the CRS
                // fields.
                updateControls(true, false, null);
            } else {

                // Start runs a chain of checks, each showing an error dialog and stopping at the
                // first failure. The order is: source files present, target extension equals the
                // lowercased selected format (file mode only), CRS fields set, targets free or
                // overwrite on, no two sources mapping to one target.
                if (action == startAction) {

                    // If already start converting, the button, which now trigger start, will cancel the task.
                    if (isConverting) {
                        // This cancel path shares the monitor with the Cancel action, which is the
                        // only one of the two enabled during a run.
                        progressBar.getMonitor().requestCancel();
                    } else {
                        Message.print("ConvertVectorDataSidePanel", "Source-files : " + sourceFiles.size());

                        // Does the source-file exists ?
                        if (sourceFiles.size() == 0) {
                            String message = Settings.getLanguage("torvibex_tools.convertvectordata.dialog.sourcefiles.message",
                                    "Please select source files.");
                            MessageDialog.showErrorDialog(mainPanel, message, dialogTitle);
                        } else {
                            // Does the format of the target not equal to the selected format ?
                            String targetFormat = getSelectedTargetFormat();

                            Message.print("ConvertVectorDataSidePanel", "Target Format : " + targetFormat);

                            String target = targetField.getText();

                            File targetFile = new File(target);


                            // Check the format and the target if the sourceFileRadio is selected.
                            if (sourceFileRadio.isSelected() && !Files.getExtension(targetFile.getPath()).equals(targetFormat)) {
                                String message = Settings.getLanguage("torvibex_tools.convertvectordata.dialog.extension.message",
                                        "The extension of the target is not equal to the choosen format.");
                                MessageDialog.showErrorDialog(mainPanel, message, dialogTitle);
                            } else {
                                String sourceCRS = sourceCRSField.getText();

                                Message.print("ConvertVectorDataSidePanel", "Source CRS is : " + sourceCRS);

                                if (sourceCRS == null) {
                                    String message = Settings.getLanguage("torvibex_tools.convertvectordata.dialog.source_crs",
                                            "The source CRS can be empty!");
                                    MessageDialog.showErrorDialog(mainPanel, message, dialogTitle);
                                } else {
                                    String targetCRS = targetCRSField.getText();

                                    Message.print("ConvertVectorDataSidePanel", "Target CRS is : " + targetCRS);

                                    if (targetCRS == null) {
                                        String message =
                                                Settings.getLanguage("torvibex_tools.convertvectordata.dialog.target_crs",
                                                        "The target CRS can be empty!");
                                        MessageDialog.showErrorDialog(mainPanel, message, dialogTitle);
                                    } else {
                                        boolean reorganiseSubfolders =
                                                reorganiseSubfoldersCheckBox.isSelected();

                                        Message.print("ConvertVectorDataSidePanel",
                                                "Organize subfolders ? " + reorganiseSubfolders);

                                        // A true result also covers the overwrite case, where
                                        // existing files are simply replaced.
                                        boolean isTargetAvailable = isTargetAvailable(targetFile, targetFormat, reorganiseSubfolders);

                                        Message.print("ConvertVectorDataSidePanel",
                                                "Overwrite existing file ? " + isTargetAvailable);

                                        if (!isTargetAvailable) {
                                            String message = Settings.getLanguage(
                                                    "torvibex_tools.convertvectordata.dialog.targetfile.message",
                                                    "Target file(s) already exists.");
                                            MessageDialog.showErrorDialog(mainPanel, message, dialogTitle);
                                        } else {
                                            // Checked only after availability. In directory mode,
                                            // mapping two sources to one path would make one
                                            // conversion overwrite the other.
                                            boolean existDuplicateTargetLocations = hasDuplicateTargets(targetFile, targetFormat,
                                                    reorganiseSubfolders);

                                            Message.print("ConvertVectorDataSidePanel",
                                                    "Same target locations ? " + existDuplicateTargetLocations);

                                            if (existDuplicateTargetLocations) {
                                                String message = Settings.getLanguage(
                                                        "torvibex_tools.convertvectordata.dialog.target_locations.message",
                                                        "The same target locations.");
                                                MessageDialog.showErrorDialog(mainPanel, message, dialogTitle);
                                            } else {
                                                // Transfer the input to a new converting.
                                                String[] sourceListFiles = sourceFiles.toArray(new String[0]);

                                                // Must be file.
                                                boolean isFile = sourceFileRadio.isSelected();

                                                Message.print("ConvertVectorDataSidePanel",
                                                        "Is the target a file ? " + isFile);

                                                // A box hidden for a non-storage format may still be
                                                // ticked, so visibility is required as well.
                                                boolean columnVisible = addToDataSetCheckBox.isVisible();

                                                boolean addToDataSetList =
                                                        columnVisible && addToDataSetCheckBox.isSelected();

                                                Message.print("ConvertVectorDataSidePanel",
                                                        "Add to datasetlist ? " + addToDataSetList);

                                                DefaultProgressMonitor monitor = progressBar.getMonitor();

                                                // Stays null in file mode. In directory mode it is
                                                // the root used for organised target paths.
                                                File sourceFolder = null;

                                                if (sourceDirectoryRadio.isSelected()) {
                                                    String sourceDirectory = sourceDirectoryField.getText();
                                                    sourceFolder = new File(sourceDirectory);
                                                }

                                                boolean explodeParts = false;

                                                // Explode is passed only for shp targets, so a tick
                                                // left from an earlier shp selection is ignored for
                                                // other formats.
                                                if (targetFormat.equalsIgnoreCase("shp")) {
                                                    explodeParts = explodePartsCheckBox.isSelected();
                                                }

                                                Message.print("ConvertVectorDataSidePanel", "Explode parts ? " + explodeParts);

                                                ConvertVectorData task = new ConvertVectorData(desktop,
                                                        sourceListFiles, sourceCRS, targetCRS, targetFormat, targetFile.getPath(),
                                                        sourceFolder, isFile, addToDataSetList, reorganiseSubfolders, explodeParts, monitor);

                                                // The flag is set and the controls locked on the
                                                // event thread before the thread starts, so a second
                                                // Start cannot launch another task. The worker keeps
                                                // the event thread free for Cancel.
                                                isConverting = true;
                                                updateControls(false, false, null);
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startThisAction(task);
                                                    }
                                                }).start();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {

                    if (action == cancelAction) {
                        // Cancel disables itself at once. It then sets the cancel request on the
                        // same monitor that was handed to the running task.
                        cancelAction.setEnabled(false);
                        progressBar.getMonitor().requestCancel();
                    }
                }
            }
        }
    }

    /**
     * Get the target file for the given source.
     *
     * @param sourceFile      Source folder.
     * @param targetDirectory target folder.
     * @param source          Source file.
     * @param targetExtension Extension.
     * @param hasSubFolders   Check if subfolders exists.
     * @return Target File.
     */
    public static File getNewTargetFile(File sourceFile, File targetDirectory,
                                         File source, String targetExtension,
                                         boolean hasSubFolders) {

        // Maps a source file to its output path, using the first argument as the source root.
        // Flat: "/in/a/b.shp" into "/out" with "kml" gives "/out/b.kml". Organised: the root text
        // "/in" is stripped, leaving "/a/b.shp", which gives "/out/a/b.kml".
        if (!hasSubFolders) {
            String path = null;

            String name = source.getName();
            path = targetDirectory.getPath() + "/" + name;

            path = Files.replaceExtension(path, targetExtension);

            return new File(path);
        } else {
            // In the flat mapping, sources with equal names in different subfolders produce the
            // same path. hasDuplicateTargets detects that case.
            String sourceRoot = sourceFile.getPath();
            String sourcePath = source.getPath();

            String fileName = sourcePath.replace(sourceRoot, "");

            String path = targetDirectory.getPath() + fileName;
            path = Files.replaceExtension(path, targetExtension);

            return new File(path);
        }
    }

    /**
     * Do the target-file exists already ?
     *
     * @param target          Target-file.
     * @param targetExtension Selected target-extension.
     * @param isOrganized     If is organized.
     * @return Does the target-file exists, return false, otherwise return true.
     */
    private boolean isTargetAvailable(File target, String targetExtension, boolean isOrganized) {

        // With overwrite on, every target counts as available. In file mode only the one target is
        // checked. In directory mode each mapped target is checked, and the first existing one
        // returns false.
        if (this.overwriteCheckBox.isSelected()) {
            return true;
        } else {
            if (this.sourceFileRadio.isSelected()) {
                if (target.exists()) {
                    return false;
                }
            } else {
                File sourceFolder = new File(this.sourceDirectoryField.getText());

                for (int i = 0; i < this.sourceFiles.size(); i++) {
                    String source = this.sourceFiles.get(i);

                    File newTarget = getNewTargetFile(sourceFolder, target, new File(source), targetExtension, isOrganized);
                    Message.print("ConvertVectorDataSidePanel", "New target file : " + newTarget.getPath());

                    if (newTarget.exists()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Do the target-file locations exists more then one time ?
     *
     * @param target          Browsed target file.
     * @param targetExtension Selected target extension.
     * @param isOrganized     If is organized.
     * @return False if no same targets exists.
     */
    private boolean hasDuplicateTargets(File target, String targetExtension, boolean isOrganized) {

        // Only directory mode can collide. The first mapped path seen twice returns true, for
        // example "/in/a/x.shp" and "/in/b/x.shp" flattened to "/out/x.kml".
        if (this.sourceDirectoryRadio.isSelected()) {
            List<String> targetLocations = new ArrayList<>();
            File sourceFolder = new File(this.sourceDirectoryField.getText());

            for (int i = 0; i < this.sourceFiles.size(); i++) {
                String source = this.sourceFiles.get(i);

                File newTarget = getNewTargetFile(sourceFolder, target, new File(source), targetExtension, isOrganized);
                String path = newTarget.getPath();

                if (targetLocations.contains(path)) {
                    Message.print("ConvertVectorDataSidePanel", "Same target location : " + path);
                    return true;
                }

                targetLocations.add(path);
            }

        }

        return false;
    }

    /**
     * After the start-button is pressed.
     *
     * @param task ConvertVectorData object.
     */
    protected void startThisAction(ConvertVectorData task) {

        // Runs on the worker thread. Control updates are posted to the event thread with
        // invokeLater, and the monitor is updated directly.
        try {
            isConverting = true;

            SwingUtilities.invokeLater(() -> updateControls(false, false, null));

            // The result is read as follows: a null Code means success, CANCELLED_BY_USER means
            // the user stopped it, and any other Code is a failure with a description.
            Code code = task.processFiles();

            // Operation is a Success.
            if (code == null) {
                Message.print("ConvertVectorDataSidePanel", "Successfully converted vector data");
                this.progressBar.getMonitor().finishTask();
            } else if (code == ConvertVectorData.CANCELLED_BY_USER) {
                Message.print("ConvertVectorDataSidePanel", "Cancelled the vector data convert");

                this.progressBar.getMonitor().finishTask();
                this.progressBar.getMonitor().setMessage(OrbitNaming.getCancelledText());

                MessageDialog.showInfoDialog(null,
                        Settings.getLanguage("torvibex_tools.convertvectordata.dialog.message.cancel",
                                "Cancelled the vector data convert."),
                        dialogTitle);
            } else {
                Message.print("ConvertVectorDataSidePanel", "Converting vector data failed : " + code.getDescription());
                this.progressBar.getMonitor().finishTask();
                this.progressBar.getMonitor().setMessage(OrbitNaming.getFailedText());

                // General error
                String message;
                // A code with identifier 2 shows its own description alone. Every other failure
                // code adds its description under the generic failure text.
                if (code.getIdentifier() == 2) {
                    message = code.getDescription();
                } else {
                    message =
                            Settings.getLanguage("torvibex_tools.convertvectordata.dialog.message.not.successfully",
                                    "Converting vector data is not successfully.") + "\n" + code.getDescription();
                }

                MessageDialog.showInfoDialog(null, message, dialogTitle);
            }
        } catch (Exception e) {
            Message.printError("ConvertVectorDataSidePanel", e,
                    "Error while converting vector data : " + e.getMessage());
            this.progressBar.getMonitor().finishTask();
            this.progressBar.getMonitor().setMessage(OrbitNaming.getErrorText());

            MessageDialog.showErrorDialog(null,
                    Settings.getLanguage("torvibex_tools.convertvectordata.dialog.message.error",
                            "Error while converting the vector data.\nThere is not enough diskspace."),
                    dialogTitle);
        } finally {
            // Clearing the cancel request here lets the next run start without a stale cancel. The
            // flag is reset on the event thread, with canResetProgress false so the final message
            // stays shown.
            this.progressBar.getMonitor().resetCancel();

            SwingUtilities.invokeLater(() -> {
                isConverting = false;
                updateControls(false, false, null);
            });
        }
    }

    /**
     * Get the whole panel.
     *
     * @return the JPanel.
     */
    public JPanel getPanel() {
        // Returns the same panel built by the constructor each time.
        return this.mainPanel;
    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Key release comes after the typed character is in the field, so updateControls sees the
        // new target text. sourceChanged is false, so the CRS fields are kept.
        updateControls(true, false, null);
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    private String getSelectedTargetFormat() {

        // Returns the selected entry's extension in lower case, for example "SHP" becomes "shp",
        // so the "shp", "kml" and "kmz" literal comparisons match.
        ItemHolder selectedComboBoxItem = (ItemHolder) targetFormatComboBox.getSelectedItem();

        String targetFormat = (String) selectedComboBoxItem.getObject();

        return targetFormat.toLowerCase();
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        // Events fired by the guarded source combo selections in updateControls end here without
        // further work.
        if (isUpdatingFormat) {
            return;
        }

        // A new source format only changes which directory files are listed, so the CRS fields are
        // left alone.
        if (event.getSource() == sourceFormatComboBox) {
            // Source format

            updateControls(true, false, null);
        } else if (event.getSource() == targetFormatComboBox) {
            // Target format

            updateTargetField(true);
            // The target path is rewritten to the new extension first, so updateControls validates
            // the rewritten path.
            updateControls(true, false, null);
        } else if (event.getSource() == includeSubfoldersCheckBox) {

            updateControls(true, false, null);
        } else if (event.getSource() == overwriteCheckBox) {

            updateControls(true, false, null);
        } else if (event.getSource() == sourceCRSButton) {
            // source EPSG

            String source = BrowseManagePanel.chooseCRS(this.desktop, this.sourceCRSField.getText());
            // The chooser starts from the current code. A new source CRS derives a new target CRS,
            // and the kml or kmz override still applies afterwards.
            this.sourceCRSField.setText(source);

            String target = CRSSourceTarget.getTargetCRS(source);
            this.targetCRSField.setText(target);

            this.updateCrsForFormat(this.getSelectedTargetFormat());
        } else if (event.getSource() == targetCRSButton) {
            // target EPSG

            String crsCode = BrowseManagePanel.chooseCRS(this.desktop, this.targetCRSField.getText());
            // A target CRS chosen here is kept until a later source change or a kml or kmz target
            // replaces it.
            this.targetCRSField.setText(crsCode);
        }
    }


    /**
     * Update the target-field.
     *
     * @param existingTarget True if the field must display the last viewed/selected target by the user,
     *                       false if the target must depend on the last browsed data (sourcefile or directory).
     */
    private void updateTargetField(boolean existingTarget) {

        // Only file mode has a target file to rename. In directory mode the target folder is left
        // as it is.
        if (sourceFileRadio.isSelected()) {

            String source = sourceFileField.getText();

            File sourceFile = new File(source);

            if (sourceFile.exists()) {

                // With true, a user-chosen target folder is kept when its parent exists. With
                // false, the target is always rebuilt next to the source.
                if (existingTarget) {

                    targetField.setText(
                            buildTargetPath(source, getSelectedTargetFormat(), targetField.getText()));
                } else {

                    targetField.setText(targetPathForExtension(source, getSelectedTargetFormat()));
                }
            } else {
                // With no existing source, false gives only ".ext". true still keeps a typed
                // target whose parent folder exists.
                if (!existingTarget) {
                    targetField.setText(
                            targetPathForExtension(null, getSelectedTargetFormat()));
                } else {
                    targetField.setText(
                            buildTargetPath(null, getSelectedTargetFormat(), targetField.getText()));
                }
            }
        } else if (sourceDirectoryRadio.isSelected()) {
            // Nothing to update for a source directory.

        }
    }

    /**
     * Select a vector data file to show the vector data convert interface.
     *
     * @param dataSet Dataset.
     */
    public void setVectorDataDataSet(I_DataSet dataSet) {

        // A null dataset is ignored. While converting, the request is refused with an error dialog
        // and nothing changes.
        if (dataSet == null) {
            return;
        }

        if (isConverting) {
            Message.printError("ConvertVectorDataSidePanel", "There is already converting a vector data file.");

            String title = Settings.getLanguage("torvibex_tools.convertvectordata.dialog.error.title",
                    "Vector Data conversion");
            String message = Settings.getLanguage("torvibex_tools.convertvectordata.dialog.error.message2",
                    "There is already converting a vector data file.");
            MessageDialog.showErrorDialog(null, message, title);

            return;
        }

        // setSelected does not fire the radio's action, so the field and target updates below are
        // done here directly.
        sourceFileRadio.setSelected(true);

        String value = dataSet.getDataSetName();
        sourceFileField.setText(value);

        // Target format should be extension of the source
        String extension = Files.getExtension(value);
        // Picks the target format equal to the source extension, for example "roads.shp" gives
        // shp. The path is then rebuilt from the source, and the format list is refreshed in case
        // the file is OCR data.
        selectTargetFormat(extension);

        updateTargetField(false);

        refreshTargetFormats();
        updateControls(true, true, null);
    }

    /**
     * Try to show this tab on the panel.
     *
     * @param file File.
     * @return True if the tab can be set, false otherwise.
     */
    public boolean tryToSetThisTab(File file) {

        // Returns false while converting or when the file's extension is not a supported source,
        // so the caller can offer the file elsewhere.
        if (isConverting) {
            return false;
        }

        if (ManageProjectUtils.isFileWithExtension(sourceFormatExtensions, file)) {
            // Look if really can select the sourcefileradio back again
            if (!sourceFileField.isEnabled()) {
                sourceFileRadio.setSelected(true);
            }

            sourceFileField.setText(file.getAbsolutePath());

            if (file.exists()) {
                targetField.setText(
                        targetPathForExtension(file.getAbsolutePath(), getSelectedTargetFormat()));
            } else {
                targetField.setText(
                        targetPathForExtension(null, getSelectedTargetFormat()));
            }

            refreshTargetFormats();
            updateControls(true, true, null);

            return true;
        }

        return false;
    }

    @Override
    public boolean dropText(JTextField field) {

        // Drops are refused while converting. For each field, true means the dropped text was
        // accepted and the controls refreshed.
        if (this.isConverting) {
            return false;
        } else {
            if (this.sourceFileField == field) {
                String sourceFile = field.getText();

                // A placeholder at the end of the dropped path is replaced before the licence
                // check and the file tests.
                if (GLUtils.endsWithPlaceholder(sourceFile)) {
                    sourceFile = GLUtils.replacePlaceHolder(sourceFile);
                }

                if (!DataLicenseTypeRestrictions.checkFileName(sourceFile)) {
                    return false;
                }

                File file = new File(sourceFile);

                if (!file.isFile()) {
                    return false;
                }

                // A regular file with an unsupported extension is passed to the browse panel's
                // other tabs and refused here.
                if (!ManageProjectUtils.isFileWithExtension(sourceFormatExtensions, file)) {
                    browsePanel.tryToSetOtherTab(getPanel(), file);
                    return false;
                }
                
                // Reset target field.
                targetField.setText("");
                updateControls(true, true, null);
                
                // Look if really can select the sourcefileradio back again
                if (!sourceFileField.isEnabled()) {
                    sourceFileRadio.setSelected(true);
                }

                if (file.exists()) {
                    this.targetField.setText(
                            targetPathForExtension(sourceFile, getSelectedTargetFormat()));
                } else {
                    this.targetField.setText(
                            targetPathForExtension(null, getSelectedTargetFormat()));
                }

                this.refreshTargetFormats();
                this.updateControls(true, true, null);

                return true;

            } else if (sourceDirectoryField == field) {
                // A directory drop must name an existing directory. Its target defaults to the
                // normalised directory path.
                File folder = new File(field.getText());

                if (!folder.isDirectory()) {
                    return false;
                }
                
                // Reset target field.
                targetField.setText("");
                updateControls(true, true, null);
                
                // Look if really can select the sourceDirectoryRadio back again
                if (!sourceDirectoryField.isEnabled()) {
                    sourceDirectoryRadio.setSelected(true);
                }
                
                if (folder.exists()) {
                    this.targetField.setText(normalizePath(folder.getAbsolutePath()));
                } else {
                    this.targetField.setText(normalizePath(null));
                }

                // Properties gathered from the dropped directory let updateControls preselect the
                // source format, as the directory browse does.
                Properties props = ManageProjectUtils.getSourceFileProperties(sourceDirectoryRadio.isSelected(),
                        sourceDirectoryField, sourceFormatExtensions, includeSubfoldersCheckBox.isSelected());
                this.updateControls(true, true, props);

                return true;
            } else if (this.targetField == field) {
                // A disabled target field means no source is set yet, so target drops are refused.
                if (!this.targetField.isEnabled()) {
                    return false;
                }

                String targetPath = null;
                File target = new File(field.getText());

                // File mode accepts only a dropped regular file and forces the selected extension.
                // For example, "/out/a.kml" dropped while shp is selected becomes "/out/a.shp".
                if (sourceFileRadio.isSelected()) {
                    if (target.isFile()) {
                        String selectedFormat = getSelectedTargetFormat();

                        if (Files.hasExtension(target.getAbsolutePath(), selectedFormat)) {
                            targetPath = target.getPath();
                        } else {
                            targetPath = Files.replaceExtension(target.getAbsolutePath(), selectedFormat);
                        }
                    }
                } else if (sourceDirectoryRadio.isSelected()) {
                    // Directory mode takes a dropped directory as is. For anything else it takes
                    // the parent folder.
                    if (target.isDirectory()) {
                        targetPath = target.getPath();
                    } else {
                        targetPath = target.getParent();
                    }
                }

                if (targetPath == null) {
                    return false;
                }

                this.targetField.setText(targetPath);
                // sourceChanged is false, so a target drop keeps the current CRS fields.
                this.updateControls(true, false, null);

                return true;
            } else {
                return false;
            }
        }
    }
}
