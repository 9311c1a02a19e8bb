/*
 * Builds a Swing side panel that gathers point-cloud sources (one file, or a directory with
 * optional subfolders), source and target coordinate systems, read and write options and one OPC
 * target path, then runs an OptimizePointCloud job on a background thread. Almost every user event
 * ends in updateEnabled: radio and browse actions, drops, key releases in the target field, format
 * and checkbox actions, write-option changes and filter picks. updateEnabled recomputes enabled
 * states, the source file list, the CRS fields, the filename filter, the write options and whether
 * Start is allowed. The processing flag is shared state between these handlers and the worker's
 * completion callback; while it is set, inputs are disabled and setSourceFile, tryToSetThisTab and
 * dropText refuse new input. suppressActionEvents stops format selections made in code from
 * re-entering updateEnabled through the combo listener.
 */
package com.torvibex.app.torvibex.tool.pointcloud;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.app.torvibex.tool.util.FileTools;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.pointcloud.format.las.file.LASReader;
import com.torvibex.orbitx.pointcloud.util.PointCloudReadOptionsPanel;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.PointCloudWriteOptionsListener;
import com.torvibex.orbitx.pointcloud.util.PointCloudWriteOptionsPanel;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.combobox.SearchableComboBox;
import com.torvibex.tool.ui.combobox.SearchableComboBoxListener;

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
 * This side-bar-panel is used to optimize point-cloud-files into an OPC-file
 */
public class OptimizePointCloudSidePanel implements PointCloudWriteOptionsListener, ToolAction.Listener, DropTextField.TargetListener, SearchableComboBoxListener, ActionListener, KeyListener {
    /**
     * Readable source formats; entry i pairs with formatDescriptions[i] in the browse dialogs, and
     * the same list fills the format combo and gates which dropped or selected files this tab
     * accepts.
     */
    private static final String[] extensions = {"las", "laz", "ovt", "txt", "pts", "xyz", "csv", "e57", "opc", "pod", "3dtiles", "w3sm", "slpk", "ply"};
    /**
     * Must keep the same length and order as extensions, because both arrays are handed together
     * to the file and directory selection dialogs.
     */
    private static final String[] formatDescriptions = {"Laser exchange format", "LASzip exchange format", "Orbit Vector Tiled", "Ascii Text format", "Points format", "XYZ format", "Comma-Separated Values format", "ASTM E57 format", "Orbit Point Cloud", "Pointools POD format", "Multi-resolution Cesium 3D TileSet format", "Web Ready 3D Scalable Mesh", "Scene Layer Package", "Polygon File Format"};
    /**
     * OPC is the only output format offered by the target browse dialog; writeDescriptions pairs
     * with it by index.
     */
    private static final String[] writeExtensions = {"opc"};
    private static final String[] writeDescriptions = {"Orbit Point Cloud"};
    /**
     * Used as the layer title when a finished result is auto-added and as the error dialog title
     * on failure.
     */
    static final String dialogTitle = Settings.getLanguage("torvibex_tools.optimizepointcloud.dialog.title", "Optimize Point Cloud");
    private BrowseManagePanel browsePanel;
    private JPanel panel;
    /**
     * Taken from the browse panel; supplies the viewport for CRS lookups, the orbit client for
     * split jobs, and addResult for loading the output.
     */
    UIFDesktop desktop;
    /**
     * The three browse actions come from the same factory call, and actionPerformed tells them
     * apart only by reference, so each field must keep its own action object.
     */
    private ToolAction sourceDirectoryAction, sourceFileAction, sourceDirectoryBrowseAction, sourceFileBrowseAction, targetBrowseAction, startAction, cancelAction;
    private JTextField sourceDirectoryField, sourceFileField, targetField;
    ToolProgressBar progressBar;
    private JRadioButton sourceDirectoryRadio, sourceFileRadio;
    private JButton sourceCRSButton, targetCRSButton;
    private JTextField sourceCRSField, targetCRSField;
    private JCheckBox includeSubfoldersCheckBox;
    private JCheckBox addResultCheckBox, overwriteCheckBox;
    private JLabel formatLabel, filenameFilterLabel, overwriteRedDotLabel;
    private JComboBox formatComboBox;
    private PointCloudReadOptionsPanel readOptionsPanel;
    private PointCloudWriteOptionsPanel writeOptionsPanel;
    private SearchableComboBox filenameFilterComboBox;
    /**
     * Rebuilt on every non-processing updateEnabled call from the current mode, fields, format and
     * subfolder flag; Start reads it, so it must be filled before Start can fire, which the
     * constructor's final updateEnabled call ensures.
     */
    private ArrayList<String> sourceFiles;
    /**
     * Set on the event thread just before the worker starts and cleared inside invokeLater after
     * compute returns; the worker thread itself never reads it.
     */
    boolean processing;
    /**
     * True only around setSelectedIndex calls inside updateEnabled, so the resulting combo event
     * is dropped instead of recursing into updateEnabled.
     */
    private boolean suppressActionEvents;


    /**
     * Create the 'Optimize Point Cloud'-tab
     */
    public OptimizePointCloudSidePanel(BrowseManagePanel browsePanel) {

        // browsePanel must be stored first because the desktop is read from it on the next line.
        this.browsePanel = browsePanel;
        this.desktop = this.browsePanel.getDesktop();

        // >>>>> ACTIONS <<<<<

        startAction = ManageProjectUtils.getStartAction(this);
        // Start and Cancel share this object as listener; actionPerformed(ToolAction) branches on
        // which one fired.
        cancelAction = ManageProjectUtils.getCancelAction(this);

        // Toggling either source radio recalculates the target name from the chosen source in
        // actionPerformed.
        sourceDirectoryAction = ManageProjectUtils.getSourceDirectoryAction(this);
        sourceFileAction = ManageProjectUtils.getSourceFileAction(this);

        sourceDirectoryBrowseAction = ManageProjectUtils.getBrowseAction(this);
        // Browse action for the source file field.
        sourceFileBrowseAction = ManageProjectUtils.getBrowseAction(this);
        // Browse action for the target field.
        targetBrowseAction = ManageProjectUtils.getBrowseAction(this);

        // >>>>> SOURCE & TARGET <<<<<

        sourceDirectoryField = OrbitComponents.createTextFieldNotEditable();
        // The source fields are not typed into; they are filled by browse dialogs, drops or
        // setSourceFile.
        sourceFileField = OrbitComponents.createTextFieldNotEditable();
        targetField = OrbitComponents.createTextField();
        // Only the target is typed into, so each key release revalidates it (see keyReleased).
        targetField.addKeyListener(this);


        // PROGRESS-BAR
        progressBar = new ToolProgressBar();

        // DROP-TEXT-FIELDS
        new DropTextField(sourceDirectoryField, this);
        // Drops onto any of the three fields come back through dropText, which checks which field
        // received the text.
        new DropTextField(sourceFileField, this);
        new DropTextField(targetField, this);

        // RADIO-BUTTONS
        sourceDirectoryRadio = sourceDirectoryAction.createRadioButton(false, true, false, true);
        // File mode is the mode selected at construction.
        sourceFileRadio = sourceFileAction.createRadioButton(true, true, false, true);
        // Starts as the bare ".opc" placeholder, which updateEnabled rejects as a target, so Start
        // stays disabled until a real source is chosen.
        targetField.setText(targetFileName(null));

        // The group makes file and directory mode mutually exclusive, which updateEnabled relies
        // on when it reads both radios.
        ButtonGroup rbGroup = new ButtonGroup();
        rbGroup.add(sourceDirectoryRadio);
        rbGroup.add(sourceFileRadio);

        // FORMAT

        formatLabel = ManageProjectUtils.getLabelFormat();

        formatComboBox = OrbitComponents.createComboBox();
        List<ItemHolder> supportedFormats = ManageProjectUtils.getFormatHolders(extensions);
        // Each item is an ItemHolder whose getObject() is the extension string; updateEnabled
        // casts it back to String to match extensions and pick write options.
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(supportedFormats.toArray());
        formatComboBox.setModel(comboBoxModel);
        // Changes made by the user re-run updateEnabled; selections made in code are muted with
        // suppressActionEvents.
        formatComboBox.addActionListener(this);


        // FILTER
        filenameFilterLabel = ManageProjectUtils.getLabelFilenameFilter();
        filenameFilterComboBox = new SearchableComboBox(this, false, 200);
        // The searchable filter is given the default dialog frame as its window owner.
        filenameFilterComboBox.createWindow(MessageDialog.getDefaultFrame());
        filenameFilterComboBox.setToolTipText(OrbitNaming.getTooltipFilenameFilter());
        filenameFilterComboBox.setSearchText(OrbitNaming.getSearchTextFilenameFilter());


        // >>>>> SOURCE-LAYOUT <<<<<

        // SUB-FOLDER & SOURCE-CRS CHECK-BOX/BUTTON & FIELD
        includeSubfoldersCheckBox = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);

        sourceCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        // CRS buttons are handled in actionPerformed(ActionEvent) and open a CRS chooser.
        sourceCRSButton.addActionListener(this);
        sourceCRSField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel sourceCRSPanel = OrbitLookAndFeel.getCRSSelectionPanel(sourceCRSField, sourceCRSButton);

        // TARGET-CRS BUTTON & FIELD
        targetCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        // Choosing a target CRS does not change the source CRS, unlike the source button.
        targetCRSButton.addActionListener(this);
        targetCRSField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel targetCRSPanel = OrbitLookAndFeel.getCRSSelectionPanel(targetCRSField, targetCRSButton);

        // >>>>> TARGET-LAYOUT <<<<<

        addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);

        // Toggling overwrite re-runs updateEnabled so the red dot and Start state follow the
        // checkbox.
        overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        // The red dot is shown or hidden by checkOverwriteExistingRedDot during updateEnabled.
        overwriteRedDotLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
        JPanel overwriteLayout = OrbitComponents.createPanel(new HorizontalLayout());
        overwriteLayout.add(overwriteCheckBox, HorizontalLayout.place(0));
        overwriteLayout.add(overwriteRedDotLabel, HorizontalLayout.place(0));


        // >>>>> OPTIONS-PANEL FOR FILE-CONVERSION <<<<<

        readOptionsPanel = new PointCloudReadOptionsPanel();
        writeOptionsPanel = new PointCloudWriteOptionsPanel(true, true);
        // Edits in the write options panel arrive in propertyChanged, which revalidates without
        // touching the CRS fields.
        writeOptionsPanel.addWriteOptionsEditorListener(this);

        // >>>>> FINAL LAYOUT <<<<<

        // SOURCE

        JPanel sourceSidebar = OrbitLookAndFeel.createSideBarPanel();

        JPanel fileSelectionPanel = ManageProjectUtils.fileSelectionPanel(sourceDirectoryField, sourceDirectoryBrowseAction);
        JPanel fileSelectionPanel2 = ManageProjectUtils.fileSelectionPanel(sourceFileField, sourceFileBrowseAction);

        // File mode is listed first, then directory mode with its subfolder checkbox, then the
        // source CRS selector.
        sourceSidebar.add(sourceFileRadio, VerticalLayout.place(0, true, false));
        sourceSidebar.add(fileSelectionPanel2, VerticalLayout.place(0, true, false));
        sourceSidebar.add(sourceDirectoryRadio, VerticalLayout.place(5, true, false));
        sourceSidebar.add(fileSelectionPanel, VerticalLayout.place(0, true, false));
        sourceSidebar.add(includeSubfoldersCheckBox, VerticalLayout.place(0, true, false));
        sourceSidebar.add(sourceCRSPanel, VerticalLayout.place(5, true));

        // Source heading above the source sidebar.
        JPanel sourcePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        sourcePanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourcePanel.add(sourceSidebar, VerticalLayout.place(5, true));

        JPanel formatPanel = OrbitComponents.createPanel(new HorizontalLayout());
        formatPanel.add(formatLabel, HorizontalLayout.place(0));
        formatPanel.add(formatComboBox, HorizontalLayout.place(0));

        JPanel filterPanel = OrbitComponents.createPanel(new VerticalLayout());
        filterPanel.add(filenameFilterLabel, VerticalLayout.place(0));
        filterPanel.add(filenameFilterComboBox.getComponent(), VerticalLayout.place(0));

        // Format, filename filter and read options are stacked in one panel that is then wrapped
        // as the source options section.
        JPanel add = OrbitComponents.createPanel(new VerticalLayout());
        add.add(formatPanel, VerticalLayout.place(0));
        add.add(filterPanel, VerticalLayout.place(5));


        // The LAS and mesh parts of this panel are shown or hidden later by updateEnabled, based
        // on the source files found.
        add.add(this.readOptionsPanel.getOptionsPanel(), VerticalLayout.place(0));

        JPanel optionsPanel = ManageProjectUtils.sourceOptionsPanel(add);

        // TARGET

        JPanel fileSelectionPanel3 = ManageProjectUtils.fileSelectionPanel(targetField, targetBrowseAction);

        JPanel targetSidebar = OrbitLookAndFeel.createSideBarPanel();
        targetSidebar.add(fileSelectionPanel3, VerticalLayout.place(0, true, false));
        targetSidebar.add(targetCRSPanel, VerticalLayout.place(5, true));
        targetSidebar.add(overwriteLayout, VerticalLayout.place(5, true));
        targetSidebar.add(addResultCheckBox, VerticalLayout.place(0, true));

        JPanel targetPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        targetPanel.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        targetPanel.add(targetSidebar, VerticalLayout.place(5, true));

        // Write options get their own section below the target.
        JPanel targetOptionsPanel = OrbitLookAndFeel.createSideBarPanel();
        targetOptionsPanel.add(writeOptionsPanel.getOptionsPanel(), VerticalLayout.place(0, true));

        JPanel targetOptionsOuter = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        targetOptionsOuter.add(ManageProjectUtils.getHeadingTargetOptions(), VerticalLayout.place(0));
        targetOptionsOuter.add(targetOptionsPanel, VerticalLayout.place(5, true));

        // ACTIONS

        JPanel actionPanel = ManageProjectUtils.actionPanel(
                OrbitNaming.getOptimizeText(), startAction.createButton(),
                cancelAction.createButton(), progressBar.getComponent());

        // FINAL
        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5F));
        // Final order top to bottom: source, source options, target, target options, then the
        // start/cancel/progress row.
        panel.add(sourcePanel, VerticalLayout.place(5, 0.5F, true, false));
        panel.add(optionsPanel, VerticalLayout.place(5, 0.5F, true, false));
        panel.add(targetPanel, VerticalLayout.place(5, 0.5F, true, false));
        panel.add(targetOptionsOuter, VerticalLayout.place(5, 0.5F, true, true));
        panel.add(actionPanel, VerticalLayout.place(5, 0.5F, true, false));


        // UPDATE-ENABLED
        updateEnabled(true, true, null);
    }

    /**
     * Set the 'Optimize Point Cloud'-side-menu with a source-file.
     * The target-field is set with an opc-file in the same directory
     * (with same filename)
     */
    public void setSourceFile(String file) {
        // Refuses a new source while a job runs so the running job's inputs stay stable.
        if (processing) {
            Message.printWarning("OptimizePointCloudSidePanel", "Already processing!");
            return;
        }
        Message.print("OptimizePointCloudSidePanel", "Set 'Optimize Point Cloud'-sidebar with file : " + file);
        // Always add the result-file
        addResultCheckBox.setSelected(true);
        // Forces file mode, because the given path is a single file.
        sourceFileRadio.setSelected(true);
        sourceFileField.setText(file);

        // The target is derived from the source path with its extension swapped for opc; a null
        // path would give the ".opc" placeholder.
        String targetFilename = targetFileName(file);
        targetField.setText(targetFilename);

        // Try to set good initial target-block-size !
        writeOptionsPanel.setBlockSizeOption(PointCloudUtils.getMetricCellSize(file));

        // setTargetCRS is true, so the source CRS is detected from the new file and the target CRS
        // is derived from it.
        updateEnabled(true, true, null);
    }

    /**
     * Set enabled/disabled of the side-bar-components
     */
    protected void updateEnabled(boolean updateProgressView, boolean setTargetCRS, Properties properties) {
        // Processing (or not)
        if (processing) {
            // While a job runs, every input is disabled and only Cancel stays enabled; the early
            // return leaves the source list, CRS fields and filter as they were when the job
            // started.
            sourceFileRadio.setEnabled(false);
            sourceDirectoryRadio.setEnabled(false);
            sourceDirectoryField.setEnabled(false);
            sourceDirectoryBrowseAction.setEnabled(false);
            sourceFileField.setEnabled(false);
            sourceFileBrowseAction.setEnabled(false);
            targetField.setEnabled(false);
            targetBrowseAction.setEnabled(false);
            includeSubfoldersCheckBox.setEnabled(false);
            addResultCheckBox.setEnabled(false);
            overwriteCheckBox.setEnabled(false);
            sourceCRSButton.setEnabled(false);
            sourceCRSField.setEnabled(false);
            targetCRSButton.setEnabled(false);
            targetCRSField.setEnabled(false);
            formatComboBox.setEnabled(false);
            formatLabel.setEnabled(false);
            filenameFilterComboBox.setEnabled(false);
            filenameFilterLabel.setEnabled(false);
            readOptionsPanel.visibleComponents(false, false);
            writeOptionsPanel.disabledComponents();
            startAction.setEnabled(false);
            cancelAction.setEnabled(true);
            return;
        }
        // Exactly one of file and directory is expected to be true because both radios share a
        // ButtonGroup.
        boolean file = sourceFileRadio.isSelected();
        boolean directory = sourceDirectoryRadio.isSelected();
        boolean subfolders = includeSubfoldersCheckBox.isSelected();

        // >> A. Sources

        // Do not enable stuff that is not ready to be enabled !
        boolean hasSourceFile = ManageProjectUtils.hasInput(sourceFileField);
        // The has-input checks decide below whether target, CRS and overwrite controls can be used
        // yet.
        boolean hasSourceDirectory = ManageProjectUtils.hasInput(sourceDirectoryField);

        sourceFileRadio.setEnabled(true);
        sourceDirectoryRadio.setEnabled(true);
        // Only the controls of the active source mode are enabled; the other mode's field keeps
        // its text but is greyed out.
        sourceDirectoryField.setEnabled(directory);
        sourceDirectoryBrowseAction.setEnabled(directory);
        includeSubfoldersCheckBox.setEnabled(directory);
        sourceFileField.setEnabled(file);
        sourceFileBrowseAction.setEnabled(file);

        // Format + Format-Filter
        if ((file && !hasSourceFile) || (directory && !hasSourceDirectory)) {
            // With no input for the active mode, target, CRS, overwrite and filter controls are
            // disabled, because no source files exist yet to derive them from.
            addResultCheckBox.setEnabled(false);
            overwriteCheckBox.setEnabled(false);
            sourceCRSButton.setEnabled(false);
            sourceCRSField.setEnabled(false);
            targetCRSButton.setEnabled(false);
            targetCRSField.setEnabled(false);
            targetField.setEnabled(false);
            targetBrowseAction.setEnabled(false);
            // The format combo is user-selectable only in directory mode, since in file mode the
            // format follows the file's extension below.
            formatComboBox.setEnabled(directory);
            formatLabel.setEnabled(directory);
            filenameFilterComboBox.setEnabled(false);
            filenameFilterLabel.setEnabled(false);
        } else {
            addResultCheckBox.setEnabled(true);
            overwriteCheckBox.setEnabled(true);
            sourceCRSButton.setEnabled(true);
            sourceCRSField.setEnabled(true);
            targetCRSButton.setEnabled(true);
            targetCRSField.setEnabled(true);
            targetField.setEnabled(true);
            targetBrowseAction.setEnabled(true);
            formatComboBox.setEnabled(directory);
            formatLabel.setEnabled(directory);

            // The filename filter is only offered when subfolders are scanned, where several
            // folders can hold files with the same name.
            filenameFilterComboBox.setEnabled(directory && subfolders);
            filenameFilterLabel.setEnabled(directory && subfolders);

        }

        // Select the format matching the source extension
        if (sourceFileRadio.isSelected()) {
            // Matches the extension case-insensitively, so "scan.LAZ" selects the "laz" item; if
            // nothing matches, the previous selection is kept.
            String srcFile = sourceFileField.getText();
            if (srcFile != null && srcFile.trim().length() > 0) {
                String fileExt = Files.getExtension(srcFile);
                for (int i = 0; i < formatComboBox.getItemCount(); i++) {
                    ItemHolder itemHolder = (ItemHolder) formatComboBox.getItemAt(i);
                    String extension = (String) itemHolder.getObject();
                    if (extension.equalsIgnoreCase(fileExt)) {
                        // setSelectedIndex fires the combo's action listener; without this flag
                        // that event would call updateEnabled again from inside itself.
                        suppressActionEvents = true;
                        formatComboBox.setSelectedIndex(i);
                        suppressActionEvents = false;
                        break;
                    }
                }
            }
        } else if (sourceDirectoryRadio.isSelected()) {
            // In directory mode the format is preselected only from a "file_extension" property
            // passed in by the browse or drop handlers; other callers pass null and leave the
            // format as it is.
            if (properties != null) {
                String ext = properties.getProperty("file_extension");
                if (ext != null) {
                    for (int i = 0; i < formatComboBox.getItemCount(); i++) {
                        ItemHolder itemHolder = (ItemHolder) formatComboBox.getItemAt(i);
                        String extension = (String) itemHolder.getObject();
                        if (extension.equalsIgnoreCase(ext)) {
                            suppressActionEvents = true;
                            formatComboBox.setSelectedIndex(i);
                            suppressActionEvents = false;
                            break;
                        }
                    }
                }
            }
        }

        // Source-files
        sourceFiles = ManageProjectUtils.getFileList(file, directory, sourceFileField, sourceDirectoryField, formatComboBox, subfolders);
        // The list is built from the active mode, both source fields, the selected format and the
        // subfolder flag; the filename filter is not applied here but only at Start.
        Message.print("OptimizePointCloudSidePanel", "Number of source files : " + sourceFiles.size());
        for (int i = 0; i < sourceFiles.size(); i++) {
            Message.print("OptimizePointCloudSidePanel", "Source file " + i + " : '" + sourceFiles.get(i) + "'");
        }

        // Update source- and target-CRS (WKT)
        if (setTargetCRS && sourceFiles.size() > 0) {
            // Only the first source file is used to detect the source CRS; callers pass
            // setTargetCRS false when they must keep CRS values the user already chose.
            String sourceFile = sourceFiles.get(0);
            String sourceCRS = BrowseManagePanel.getSourceCRS(sourceFile, desktop.getViewport());
            Message.print("OptimizePointCloudSidePanel", "SOURCE CRS is : " + sourceCRS);
            sourceCRSField.setText(sourceCRS);
            String targetCRS = CRSSourceTarget.getTargetCRS(sourceCRS);
            targetCRSField.setText(targetCRS);
        }

        // The current filter choice is saved before clearHolders so it can be restored if the same
        // name is still among the new source files.
        String lastFilter = filenameFilterComboBox.getSelectedItem();

        // Update filter
        filenameFilterComboBox.clearHolders();
        // Outside directory-plus-subfolders mode the filter is left with no entries.
        if (directory && subfolders) {
            ArrayList uniqueFileNames = FileTools.getUniqueListWithFilenames(sourceFiles);
            if (uniqueFileNames.size() > 0) {
                List itemHolders = FileTools.getSortedList(uniqueFileNames);
                filenameFilterComboBox.setHolders(itemHolders);
                if (lastFilter != null && uniqueFileNames.contains(lastFilter)) {
                    filenameFilterComboBox.setSelectedItem(lastFilter);
                }
            } else {
                // No distinct filenames were found, so the filter is disabled even though the
                // branch above enabled it.
                filenameFilterComboBox.setEnabled(false);
            }
        }

        //  Write-Options
        if ((file && !hasSourceFile) || (directory && !hasSourceDirectory)) {
            // Without source input the write options cannot be derived, so they are disabled.
            writeOptionsPanel.disabledComponents();
        } else {
            // Important to use original source-files (filter does not affect this one)
            ItemHolder selectedItem = (ItemHolder) formatComboBox.getSelectedItem();
            // The combo model is built from the non-empty extensions array, so a selected item is
            // expected here; the extension is lowercased before the write options are set up.
            String ext = ((String) selectedItem.getObject()).toLowerCase();
            PointCloudUtils.setWriteOptionsPanel(writeOptionsPanel, sourceFiles, ext);
        }

        // Source OK ?
        boolean sourceOK = false;
        // A source is valid as soon as at least one file was found; the filename filter is not
        // considered here.
        if (sourceFiles.size() > 0) {
            sourceOK = true;
        }


        // B. Target

        // Target OK ?
        boolean targetOK = false;
        // A target passes only if it is non-blank, is not the bare ".opc" placeholder, is an OPC
        // path, has an existing parent directory and has a name besides the extension. Example:
        // "C:\out\site.opc" with C:\out present passes, while "site.opc" fails because a relative
        // name has a null parent file.
        String target = targetField.getText();
        if (target.trim().length() != 0 && !target.equals(".opc")) {
            File t = new File(target);
            if (PointCloudUtils.isOPCFile(t.getPath())) {
                File parentFile = t.getParentFile();
                if (parentFile != null && parentFile.isDirectory()) {
                    // String.replace removes every ".opc" in the name, so "x.opc" leaves "x" and
                    // the name check passes.
                    String nameOnly = t.getName().replace(".opc", "");
                    if (nameOnly.trim().length() != 0) {
                        targetOK = true;
                    }
                }
            }
        }

        // Combines the target check with the overwrite checkbox and shows the red dot; only this
        // combined result gates Start.
        boolean overwriteTargetExistingOK = ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheckBox,
                overwriteRedDotLabel, targetOK, target);


        // C. Options

        // Read-options : show the LAS- and mesh-specific components when such sources are present
        readOptionsPanel.visibleComponents(PointCloudUtils.hasSourceLasFile(sourceFiles), PointCloudUtils.hasSourceOrbitUsedMeshFile(sourceFiles));

        // D. Start

        startAction.setEnabled((sourceOK && overwriteTargetExistingOK));
        // Start needs both a non-empty source list and an accepted target; Cancel is only
        // meaningful during processing, so it is disabled here.
        cancelAction.setEnabled(false);

        // Clears the progress display from any earlier run when the caller asks for it.
        if (updateProgressView) progressBar.resetTask();
    }


    /**
     * Target-file replaced extension with 'opc'.
     */
    private static String targetFileName(String sourceFile) {
        // A null source gives the bare ".opc" placeholder, which updateEnabled explicitly treats
        // as no target.
        if (sourceFile == null) return ".opc";
        return Files.replaceExtension(sourceFile, "opc");
    }

    /**
     * Target-file for OPC-directory-file.
     */
    private static String targetDirectoryFileName(String sourceDirectory) {
        // A null directory gives an empty target, which updateEnabled rejects as blank.
        if (sourceDirectory == null) return "";
        File dir = new File(sourceDirectory);
        // getPath is the directory itself, not its parent, so the OPC file lands inside the source
        // directory: "D:\scans" gives "D:\scans\scans.opc", with the backslash written as-is.
        String parent = dir.getPath();
        String targetName = dir.getName();
        return parent + "\\" + targetName + ".opc";
    }


    /**
     * Action performed on one of the tools buttons
     *
     * @param action Tool-Action
     */
    @Override
    public void actionPerformed(ToolAction action) {
        // Actions are identified by reference against the fields set in the constructor.
        if (action == sourceDirectoryAction) {
            // Switching to directory mode takes the target from the directory only if it exists;
            // otherwise the target is cleared to "".
            String directory = sourceDirectoryField.getText();
            File dir = new File(directory);
            if (dir.exists()) {
                targetField.setText(targetDirectoryFileName(directory));
            } else {
                targetField.setText(targetDirectoryFileName(null));
            }
            updateEnabled(true, true, null);
        } else if (action == sourceFileAction) {
            // Switching to file mode works the same way, falling back to the ".opc" placeholder
            // when the file does not exist.
            String sourceFile = sourceFileField.getText();
            File sourceF = new File(sourceFile);
            if (sourceF.exists()) {
                targetField.setText(targetFileName(sourceFile));
            } else {
                targetField.setText(targetFileName(null));
            }
            updateEnabled(true, true, null);
        } else if (action == sourceDirectoryBrowseAction) {
            String directory = sourceDirectoryField.getText();
            Properties properties = new Properties();
            // The dialog may fill properties, and returns null when no directory is chosen;
            // updateEnabled still runs below either way.
            directory = DataLicenseTypeRestrictions.selectReadDirectoryExt(null, panel, directory, extensions, formatDescriptions, properties);
            if (directory != null) {
                // The viewport's default CRS is written first; the following updateEnabled call
                // replaces it with the detected CRS when source files are found.
                String sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                sourceDirectoryField.setText(directory);
                sourceCRSField.setText(sourceCRS);

                String targetDir = targetDirectoryFileName(directory);
                targetField.setText(targetDir);
                String targetCRS = sourceCRS;
                targetCRSField.setText(targetCRS);

                // The properties are rechecked against the chosen directory and the subfolder
                // flag; their "file_extension" value then preselects the format in updateEnabled.
                properties = ManageProjectUtils.checkSourceFileProperties(properties, sourceDirectoryRadio.isSelected(),
                        sourceDirectoryField, extensions, includeSubfoldersCheckBox.isSelected());
            }
            updateEnabled(true, true, properties);
        } else if (action == sourceFileBrowseAction) {
            String file = sourceFileField.getText();
            String title = Settings.getLanguage("torvibex_tools.optimizepointcloud.select.file.title", "Select File");
            file = DataLicenseTypeRestrictions.selectReadFile(title, panel, file, extensions, formatDescriptions, true);
            if (file != null) {
                String sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                sourceFileField.setText(file);
                sourceCRSField.setText(sourceCRS);
                String targetFile = targetFileName(file);
                targetField.setText(targetFile);
                String targetCRS = sourceCRS;
                targetCRSField.setText(targetCRS);
                // Suggests a block size based on the newly chosen file.
                writeOptionsPanel.setBlockSizeOption(PointCloudUtils.getMetricCellSize(file));


            }
            // Runs even when the dialog was cancelled, so the panel is revalidated against
            // whatever the fields now hold.
            updateEnabled(true, true, null);
        } else if (action == targetBrowseAction) {
            // The overwrite flag is sent into the save dialog and read back as a Boolean, so a
            // choice made in the dialog updates the checkbox.
            Properties properties = new Properties();
            boolean overwriteExisting = overwriteCheckBox.isSelected();
            properties.put("overwrite", overwriteExisting);
            String file = targetField.getText();
            file = FileSelection.selectWriteFile(null, panel, file, writeExtensions, writeDescriptions, properties);
            if (file != null) {
                overwriteExisting = (Boolean) properties.get("overwrite");
                overwriteCheckBox.setSelected(overwriteExisting);
                targetField.setText(file);
            }
            // setTargetCRS is false because changing the target path must not reset the CRS
            // fields.
            updateEnabled(true, false, null);
        } // A. START - action
        else if (action == startAction) {
            // If Start fires during a run it acts as a cancel request, although updateEnabled
            // normally disables Start while processing.
            if (processing) {
                progressBar.getMonitor().requestCancel();
                return;
            }

            // Source-files
            String[] sources = sourceFiles.toArray(new String[0]);
            // Copies the list built by the most recent updateEnabled call.
            Message.print("OptimizePointCloudSidePanel", "Source-files : " + sources.length);

            // After the filters ?
            String selectedItem = filenameFilterComboBox.getSelectedItem();
            // The filename filter is applied only here, so the write options, which were computed
            // from the unfiltered list, may cover more files than are processed.
            if (selectedItem != null) {
                sources = FileTools.filterListByFilename(sources, selectedItem);
                Message.print("OptimizePointCloudSidePanel", "Source-files after filter by filename : " + sources.length);
            }

            String sourceCRS = sourceCRSField.getText();
            // Falls back to the viewport's default CRS when the field gives no text.
            if (sourceCRS == null) sourceCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
            Message.print("OptimizePointCloudSidePanel", "Source CRS is : " + sourceCRS);

            String targetCRS = targetCRSField.getText();
            if (targetCRS == null) targetCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
            Message.print("OptimizePointCloudSidePanel", "Target CRS is : " + targetCRS);

            String target = targetField.getText();
            String ext = "opc";
            // Appends the extension when it is missing, for example "C:\out\site" becomes
            // "C:\out\site.opc".
            if (!Files.hasExtension(target, ext)) {
                target += ("." + ext);
            }

            File targetFile = new File(target);

            // READ-OPTIONS
            Properties readOptions = readOptionsPanel.getReadOptions();
            Message.print("OptimizePointCloudSidePanel", "* The read options are : " + readOptions.toString());

            // LAS : IGNORE BOUNDS ?
            boolean ignoreBounds = Numbers.getBoolean(readOptions.getProperty("IgnoreLASBounds"), true);
            Message.print("OptimizePointCloudSidePanel", "Ignore LAS bounds? " + ignoreBounds);
            LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS = !ignoreBounds;

            // The sample mode may be null when the read options do not set it; it is passed to the
            // job unchanged.
            String mode = readOptions.getProperty("mode", null);
            Message.print("OptimizePointCloudSidePanel", "Sample mode = " + mode);

            // WRITE-OPTIONS
            ext = "opc";
            // Write options are requested for the opc format, matching the only target format.
            Properties targetWriteOptions = writeOptionsPanel.getTargetWriteOptions(ext);
            Message.print("OptimizePointCloudSidePanel", "The target write options are : " + targetWriteOptions.toString());

            // IMPORT-AS-CLASSIFICATION ? (1 = import, 2 = split)
            int cl = Numbers.getInteger(targetWriteOptions.getProperty("classification"), 0);
            boolean importAsClassification = cl == 1;
            Message.print("OptimizePointCloudSidePanel", "Import classification? " + importAsClassification);
            boolean splitOnClassification = cl == 2;
            Message.print("OptimizePointCloudSidePanel", "Split classification? " + splitOnClassification);

            // Add result ?
            String resultFile = null;
            I_OrbitClient orbitClient = null;
            // A single result path is recorded for auto-add only when not splitting; when
            // splitting, the desktop's orbit client is handed to the job instead, and when the
            // add-result box is unchecked both stay null.
            if (addResultCheckBox.isSelected() && !splitOnClassification) {
                resultFile = targetFile.getPath();
            }
            if (addResultCheckBox.isSelected() && splitOnClassification) orbitClient = desktop.getOrbitClient();

            // Final copy so the anonymous Runnable below can capture it.
            final String finalResult = resultFile;
            OptimizePointCloud optimizePointCloud = new OptimizePointCloud(sources,
                    sourceCRS, targetCRS, targetFile.getPath(), targetWriteOptions, importAsClassification, splitOnClassification, mode, orbitClient, progressBar.getMonitor());
            // processing must be true before this updateEnabled call so that it takes the disabled
            // branch and enables Cancel.
            processing = true;
            updateEnabled(true, true, null);
            // compute runs on its own thread so the event thread stays free for Cancel and
            // progress updates; the job was built on the event thread from the field values.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = optimizePointCloud.compute();
                    // Swing components must be updated on the event thread, so the result is
                    // handed back through invokeLater.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before updateEnabled so the panel returns to normal enabled
                            // states.
                            processing = false;
                            updateEnabled(true, true, null);
                            if (result) {
                                // The result is added only on success and only when a single
                                // result path was recorded; a false result shows an error pointing
                                // to the console.
                                if (finalResult != null) {
                                    // Auto-Add to Layer-Manager
                                    desktop.addResult("opc", finalResult, dialogTitle);
                                }
                            } else {
                                MessageDialog.printAndShowError(dialogTitle, "Problem: Check console!");
                            }
                        }
                    });
                }
            }).start();


        } else if (action == cancelAction) {
            // Cancel disables itself so it is not pressed twice; the job stops only when it
            // notices the monitor's request, and processing stays true until compute returns.
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        }
    }

    /**
     * Get the side-bar content
     */
    public JPanel getPanel() {
        // The root panel built in the constructor, ready for embedding in the browse panel.
        return panel;
    }


    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Only the target field has this listener, so each key release revalidates the typed
        // target without re-detecting the CRS.
        updateEnabled(true, false, null);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }


    /**
     * Action from checkboxes and combo-boxes
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Drops the combo event caused by setSelectedIndex inside updateEnabled.
        if (suppressActionEvents) return;
        if (e.getSource() == formatComboBox) {
            updateEnabled(true, false, null);
        } else if (e.getSource() == includeSubfoldersCheckBox) {
            updateEnabled(true, false, null);
        } else if (e.getSource() == overwriteCheckBox) {
            updateEnabled(true, false, null);
        } else if (e.getSource() == sourceCRSButton) {
            // Choosing a source CRS also derives a new target CRS, overwriting any target CRS
            // chosen before; neither CRS button calls updateEnabled.
            String crsName = BrowseManagePanel.chooseCRS(desktop, sourceCRSField.getText());
            sourceCRSField.setText(crsName);
            String targetCRS = CRSSourceTarget.getTargetCRS(crsName);
            targetCRSField.setText(targetCRS);
        } else if (e.getSource() == targetCRSButton) {
            String crsName = BrowseManagePanel.chooseCRS(desktop, targetCRSField.getText());
            targetCRSField.setText(crsName);
        }
    }

    /**
     * This file was selected to set this tab ?
     * <p>
     * Returns true if the file was used to set this tab.
     */
    public boolean tryToSetThisTab(File file) {
        // While a job runs the file is refused, so the caller can try another tab.
        if (processing) {
            return false;
        }
        // The content-type check receives "PointCloud" and these two extensions; a file failing it
        // is not taken by this tab.
        String[] string = new String[2];
        string[0] = "3dtiles";
        string[1] = "w3sm";
        String expectedType = "PointCloud";
        if (!ManageProjectUtils.correctContentType(file.getAbsolutePath(), expectedType, string)) {
            return false;
        }
        if (ManageProjectUtils.isFileWithExtension(extensions, file)) {
            // The source field is disabled only in directory mode here, so this switches to file
            // mode before filling the field.
            if (!this.sourceFileField.isEnabled()) {
                this.sourceFileRadio.setSelected(true);
            }
            this.sourceFileField.setText(file.getAbsolutePath());
            // The target is only rewritten for an existing file; otherwise the previous target
            // text remains.
            if (file.exists()) {
                this.targetField.setText(targetFileName(file.getAbsolutePath()));
            }

            // Try to set good initial target-block-size !
            writeOptionsPanel.setBlockSizeOption(PointCloudUtils.getMetricCellSize(file.getAbsolutePath()));
            // Runs with setTargetCRS true so the CRS fields follow the newly set file.
            this.updateEnabled(true, true, null);
            return true;
        }
        return false;
    }

    /**
     * A text-location was dropped on a TextField (the field is passed in). Returns if the text could be handled.
     */
    @Override
    public boolean dropText(JTextField dropTarget) {
        // Drops are refused while a job runs; the dropped text is already in the target field, and
        // this method decides whether to keep and act on it.
        if (processing) {
            return false;
        }
        if (sourceFileField == dropTarget) {
            String text = dropTarget.getText();
            boolean endsWithPlaceHolder = false;
            // A trailing placeholder is replaced for checking; the replaced text is written back
            // to the field only after all checks pass.
            if (GLUtils.endsWithPlaceholder(text)) {
                text = GLUtils.replacePlaceHolder(text);
                endsWithPlaceHolder = true;
            }
            // The file name must pass the data-license check before anything else is done with it.
            if (!DataLicenseTypeRestrictions.checkFileName(text)) {
                return false;
            }
            File src = new File(text);
            if (!src.isFile()) {
                return false;
            }
            String expectedType = "PointCloud";
            String[] string = new String[2];
            string[0] = "3dtiles";
            string[1] = "w3sm";
            if (!ManageProjectUtils.correctContentType(text, expectedType, string)) {
                // A file of the wrong content type or extension is offered to another tab through
                // the browse panel, and this drop is rejected.
                this.browsePanel.tryToSetOtherTab(this.getPanel(), src);
                return false;
            }
            if (!ManageProjectUtils.isFileWithExtension(extensions, src)) {
                this.browsePanel.tryToSetOtherTab(this.getPanel(), src);
                return false;
            }
            if (endsWithPlaceHolder) {
                dropTarget.setText(text);
            }
            // The target is cleared and the panel revalidated before the mode switch; the target
            // is then derived from the file and the panel revalidated again.
            this.targetField.setText("");
            this.updateEnabled(true, true, null);
            if (!this.sourceFileField.isEnabled()) {
                this.sourceFileRadio.setSelected(true);
            }
            if (src.exists()) {
                this.targetField.setText(targetFileName(text));
            }

            // Try to set good initial target-block-size !
            writeOptionsPanel.setBlockSizeOption(PointCloudUtils.getMetricCellSize(src.getPath()));
            this.updateEnabled(true, true, null);
            return true;
        }
        if (sourceDirectoryField == dropTarget) {
            // A directory drop is rejected unless the text names an existing directory.
            File dir = new File(dropTarget.getText());
            if (!dir.isDirectory()) {
                return false;
            }
            this.targetField.setText("");
            this.updateEnabled(true, true, null);
            if (!this.sourceDirectoryField.isEnabled()) {
                this.sourceDirectoryRadio.setSelected(true);
            }
            if (!dir.exists()) {
                this.targetField.setText(targetDirectoryFileName(null));
            } else {
                this.targetField.setText(targetDirectoryFileName(dir.getAbsolutePath()));
            }
            // Scans the dropped directory for source properties so that updateEnabled can
            // preselect the matching format.
            Properties properties = ManageProjectUtils.getSourceFileProperties(this.sourceDirectoryRadio.isSelected(),
                    this.sourceDirectoryField, extensions, this.includeSubfoldersCheckBox.isSelected());
            this.updateEnabled(true, true, properties);
            return true;
        }
        if (targetField == dropTarget) {
            // The target is only accepted while its field is enabled, that is when a source is
            // present and no job runs.
            if (!this.targetField.isEnabled()) {
                return false;
            }
            String path = null;
            File dropped = new File(dropTarget.getText());
            // In file mode only a dropped file is accepted; an .opc file is used as-is, and any
            // other file gets its extension swapped for opc.
            if (this.sourceFileRadio.isSelected() && !dropped.isFile()) {
                return false;
            }
            if (this.sourceFileRadio.isSelected() && dropped.isFile()) {
                String ext;
                if (Files.hasExtension(dropped.getAbsolutePath(), ext = "opc")) {
                    path = dropped.getPath();
                } else {
                    path = Files.replaceExtension(dropped.getAbsolutePath(), ext);
                }
            }
            // In directory mode a dropped directory is kept, and a dropped file is replaced by its
            // parent directory.
            if (this.sourceDirectoryRadio.isSelected()) {
                if (dropped.isDirectory()) {
                    path = dropped.getPath();
                } else {
                    path = dropped.getParent();
                }
            }
            // When no path could be derived, the drop falls through and returns false.
            if (path != null) {
                this.targetField.setText(path);
                this.updateEnabled(true, false, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Property-Changed
     */
    @Override
    public void propertyChanged() {
        // Fired by the write options panel; revalidates without touching the CRS fields.
        updateEnabled(true, false, null);
    }

    /**
     * Changed-state on the filter-selection
     */
    @Override
    public void itemHolderStateChanged(ItemHolder source) {
        // A filename filter choice may rewrite the target to use the chosen name with the opc
        // extension; a null result leaves the target unchanged.
        String newTarget = ManageProjectUtils.getNewTargetWithSelectedFilename(source, targetField, "opc");
        if (newTarget != null) {
            this.targetField.setText(newTarget);
            updateEnabled(true, true, null);
        }
    }


}
