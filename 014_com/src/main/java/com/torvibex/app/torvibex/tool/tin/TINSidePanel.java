/*
 * Builds a Swing side panel that gathers vector source files (one file, or a folder with optional
 * sub folders), a source and a target CRS, and an OVF target path, then passes them to the TIN
 * feature creator on a background thread. Input arrives through ToolAction callbacks, dropped
 * text, key releases and combo, check box and button events. Most handlers adjust the text fields
 * and then call updateEnabled, which recomputes enabled states, the matching format, the source
 * file list and whether Start is allowed. The running flag is shared by the Swing thread and the
 * worker: it is set before the worker starts and cleared through invokeLater when the worker ends.
 * loadSourceFormats fills the static extension arrays before the format combo and the file dialogs
 * read them.
 */
package com.torvibex.app.torvibex.tool.tin;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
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
import java.util.TreeMap;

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
 * Side panel to create a TIN file from vector source files.
 */
public class TINSidePanel implements ToolAction.Listener, DropTextField.TargetListener, ActionListener, KeyListener {
    // Supported source formats
    private static String[] sourceExtensions;

    /**
     * Parallel to sourceExtensions, with the same index for the same format. Both arrays are
     * static, so every panel instance shares them, and each constructor call refills them through
     * loadSourceFormats.
     */
    private static String[] sourceDescriptions;
    // Supported target formats
    private static final String[] targetExtensions = {"ovf"};

    /**
     * Paired by index with targetExtensions. Only the save dialog opened by browseTargetAction
     * uses the pair.
     */
    private static final String[] targetDescriptions = {"Orbit Vector File"};
    // Dialog title.
    static final String dialogTitle = Settings.getLanguage("torvibex_tools.create_tin.dialog.title", "Create TIN");
    // ////////////////////////////////////////////////////
    // Define actions
    // Main application.
    private Application application;
    // Desktop
    UIFDesktop desktop;
    // Main components.

    private JPanel panel;
    // (A.file) Actions for selecting source and destination.
    private ToolAction directoryAction;
    private ToolAction fileAction;
    /**
     * All three browse actions come from the same factory call. actionPerformed tells them apart
     * only by reference, so each field must hold its own distinct instance.
     */
    private ToolAction browseDirectoryAction;
    private ToolAction browseFileAction;
    private ToolAction browseTargetAction;
    // (B.start) Actions for the rest of the panel
    private ToolAction startAction;
    private ToolAction cancelAction;
    // ////////////////////////////////////////////////////
    // Define components
    // (A.file) Directory and file components, and selection.
    private JTextField sourceDirectoryField;
    private JTextField sourceFileField;
    private JTextField targetField;
    /**
     * Package-private. Its monitor is the one channel between the Swing thread and the worker:
     * Start and Cancel call requestCancel on it, and the worker reads shouldCancel from it.
     */
    ToolProgressBar progressBar;
    private JRadioButton directoryRadio;
    private JRadioButton fileRadio;
    // Source and target CRS components
    private JButton crsSourceButton;
    private JTextField crsSourceField; // the source crs
    private JButton crsTargetButton;
    private JTextField crsTargetField; // the target crs
    // Include sub folders option with directory source.
    private JCheckBox includeSubfoldersCheck;
    // Add result layer.
    private JCheckBox addResultCheck;
    // Overwrite if target already exists
    private JCheckBox overwriteCheck;
    // Detect format
    private JLabel formatLabel;
    // Red dot warning label: Overwrite existing
    private JLabel overwriteRedDotLabel;
    // Select format
    private JComboBox formatCombo;
    // Keep source files
    private ArrayList<String> sourceFiles;
    // If we are running.
    volatile boolean running;
    // If the format combo is updating
    private boolean updatingFormat;


    /**
     * Creates the side panel and its components.
     */
    public TINSidePanel(Application app) {

        this.application = app;
        // The desktop is kept because its viewport supplies the default CRS and the CRS of source
        // files in later handlers.
        desktop = application.getDesktop();

        // Load formats
        loadSourceFormats();

        // Create the components.

        this.startAction = ManageProjectUtils.getStartAction(this);
        cancelAction = ManageProjectUtils.getCancelAction(this);

        // The two radio actions switch between file mode and directory mode. actionPerformed
        // reacts to them by recomputing the target path from the field that belongs to the newly
        // chosen mode.
        directoryAction = ManageProjectUtils.getSourceDirectoryAction(this);
        fileAction = ManageProjectUtils.getSourceFileAction(this);

        browseDirectoryAction = ManageProjectUtils.getBrowseAction(this);
        browseFileAction = ManageProjectUtils.getBrowseAction(this);
        browseTargetAction = ManageProjectUtils.getBrowseAction(this);

        // The source fields cannot be edited and are filled only by browsing or by a drop. The
        // target field can be edited, and its key listener revalidates the target on every key
        // release.
        sourceDirectoryField = OrbitComponents.createTextFieldNotEditable();
        sourceFileField = OrbitComponents.createTextFieldNotEditable();
        targetField = OrbitComponents.createTextField();
        targetField.addKeyListener(this);

        progressBar = new ToolProgressBar();

        // Each DropTextField routes drops on its field to dropText with that field. dropText uses
        // the field reference to decide which kind of input arrived. The wrapper objects are not
        // kept.
        new DropTextField(sourceDirectoryField, this);
        new DropTextField(sourceFileField, this);
        new DropTextField(targetField, this);

        directoryRadio = directoryAction.createRadioButton(false, true, false, true);
        fileRadio = fileAction.createRadioButton(true, true, false, true);

        // Set initial path
        targetField.setText(defaultTargetPath(null));

        // Group
        ButtonGroup g = new ButtonGroup();
        // The button group makes the two modes mutually exclusive. Because of this, at most one of
        // sel_file and sel_directory is true in updateEnabled.
        g.add(directoryRadio);
        g.add(fileRadio);

        formatLabel = ManageProjectUtils.getLabelFormat();
        formatCombo = OrbitComponents.createComboBox();
        // updateEnabled casts every combo item to ItemHolder and its object to String, then
        // compares that with a file extension. Each holder built here must therefore wrap one of
        // the bare extension strings from sourceExtensions.
        List formats = ManageProjectUtils.getFormatHolders(sourceExtensions);
        formatCombo.setModel(new DefaultComboBoxModel(formats.toArray()));
        // A selection change in the combo reaches actionPerformed(ActionEvent). That handler
        // returns early while updatingFormat is set, so programmatic selections made inside
        // updateEnabled do not trigger another pass.
        formatCombo.addActionListener(this);

        includeSubfoldersCheck = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);

        // CRS Source
        crsSourceButton = OrbitLookAndFeel.getCRSSelectionButton();
        // The CRS buttons use the plain ActionEvent listener rather than a ToolAction. Choosing a
        // CRS only rewrites the fields and does not call updateEnabled.
        crsSourceButton.addActionListener(this);
        crsSourceField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel panelCrsSource = OrbitLookAndFeel.getCRSSelectionPanel(crsSourceField, crsSourceButton);

        // CRS Target
        crsTargetButton = OrbitLookAndFeel.getCRSSelectionButton();
        crsTargetButton.addActionListener(this);
        crsTargetField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel panelCrsTarget = OrbitLookAndFeel.getCRSSelectionPanel(crsTargetField, crsTargetButton);

        // This panel is not passed in, so toggling the check causes no revalidation. Its state is
        // read only when Start is pressed, to decide whether the result is opened.
        addResultCheck = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);
        overwriteCheck = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        // checkOverwriteExistingRedDot in updateEnabled receives this label together with the
        // overwrite check and the target text.
        overwriteRedDotLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
        JPanel overwritePanel = OrbitComponents.createPanel(new HorizontalLayout());
        overwritePanel.add(overwriteCheck, HorizontalLayout.place(0));
        overwritePanel.add(overwriteRedDotLabel, HorizontalLayout.place(0));

        // Source panel
        JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();

        JPanel sourceDirectoryPanel = ManageProjectUtils.fileSelectionPanel(sourceDirectoryField, browseDirectoryAction);
        JPanel sourceFilePanel = ManageProjectUtils.fileSelectionPanel(sourceFileField, browseFileAction);
        // File mode is laid out above directory mode. The include-subfolders check sits under the
        // directory field because updateEnabled enables it only in directory mode.
        sourcePanel.add(fileRadio, VerticalLayout.place(0, true, false));
        sourcePanel.add(sourceFilePanel, VerticalLayout.place(0, true, false));
        sourcePanel.add(directoryRadio, VerticalLayout.place(5, true, false));
        sourcePanel.add(sourceDirectoryPanel, VerticalLayout.place(0, true, false));
        sourcePanel.add(includeSubfoldersCheck, VerticalLayout.place(0, true, false));

        JPanel sourcePanelHeading = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        sourcePanelHeading.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourcePanelHeading.add(sourcePanel, VerticalLayout.place(5, true));

        // Format
        JPanel formatPanel = OrbitComponents.createPanel(new HorizontalLayout());
        formatPanel.add(formatLabel, HorizontalLayout.place(0));
        formatPanel.add(formatCombo, HorizontalLayout.place(0));
        JPanel sourceOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
        sourceOptionsPanel.add(formatPanel, VerticalLayout.place(0));
        JPanel sourceOptionsMainPanel = ManageProjectUtils.sourceOptionsPanel(sourceOptionsPanel);

        // Target panel
        JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
        // The target section holds the path selector, the target CRS, the overwrite option with
        // its red dot, and the add-result check, in that order.
        targetPanel.add(ManageProjectUtils.fileSelectionPanel(targetField, browseTargetAction), VerticalLayout.place(0, true, false));
        targetPanel.add(panelCrsTarget, VerticalLayout.place(5, true));
        targetPanel.add(overwritePanel, VerticalLayout.place(5, true));
        targetPanel.add(addResultCheck, VerticalLayout.place(0, true));

        JPanel targetPanelHeading = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        targetPanelHeading.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        targetPanelHeading.add(targetPanel, VerticalLayout.place(5, true));

        // Actions panel for main panel
        JPanel actionsPanel = ManageProjectUtils.actionPanel(OrbitNaming.getCreateText(), startAction.createButton(), cancelAction.createButton(), progressBar.getComponent());

        // Main panel
        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));

        panel.add(sourcePanelHeading, VerticalLayout.place(5, 0.5f, true, false));
        panel.add(sourceOptionsMainPanel, VerticalLayout.place(5, 0.5f, true, false));
        panel.add(targetPanelHeading, VerticalLayout.place(5, 0.5f, true, true));
        panel.add(actionsPanel, VerticalLayout.place(5, 0.5f, true, false));

        // The first validation pass has no source properties. It sets the enabled states for the
        // default mode and fills sourceFiles. Start stays disabled unless that list is non-empty
        // and checkOverwriteExistingRedDot accepts the placeholder target.
        updateEnabled(true, true, null);
    }

    /**
     * Load the supported source formats.
     */
    private static void loadSourceFormats() {
        // A read format is kept only when its name pattern equals one of the listed patterns,
        // ignoring case. Its bare extension and its description are then stored at the same index.
        // If any exception occurs, it is logged and the static arrays are left as they were.
        try {
            List<ResourceFormat> allFormats;

            allFormats = ResourceDriverManager.getReadFormatsNoImageBased();

            // Matching is exact string equality, ignoring case. "*.SHP" matches, but a pattern
            // with a different shape, such as one that combines several extensions, does not.
            String[] supportedNames = new String[]{"*.shp", "*.shp2", "*.gpx", "*.kml", "*.kmz", "*.ovf", "*.ovt", "*.dwg", "*.dxf", "*.dgn", "*.odb"};

            // Keep supported read formats
            List<String> extensions = new ArrayList<String>();
            List<String> descriptions = new ArrayList<String>();

            for (ResourceFormat format : allFormats) {
                String resourceNamePattern = format.getResourceNamePattern();
                boolean add = false;
                for (String supportedName : supportedNames) {
                    if (supportedName.equalsIgnoreCase(resourceNamePattern)) {
                        add = true;
                        break;
                    }
                }
                if (add) {
                    // Extract extension
                    resourceNamePattern = format.getResourceNamePattern();
                    // The text after the last dot becomes the extension, so "*.kmz" gives "kmz".
                    // Every listed pattern contains a dot, so lastIndexOf never returns -1 for a
                    // kept format.
                    resourceNamePattern = resourceNamePattern.substring(resourceNamePattern.lastIndexOf('.') + 1);
                    extensions.add(resourceNamePattern);
                    descriptions.add(format.getDescription());
                }
            }

            // The arrays are replaced only after the loop has finished. An exception inside the
            // loop therefore never leaves half-filled arrays.
            sourceExtensions = extensions.toArray(new String[0]);
            sourceDescriptions = descriptions.toArray(new String[0]);
        } catch (Exception dse) {
            Message.printError("TINSidePanel", dse, "Error while get source-formats");
        }
    }

    /**
     * Update components enabling which are enabled depending on other parameters.
     *
     * @param changeProgress       Change the progress bar
     * @param changeCRS            Change the CRS
     * @param sourceFileProperties Properties of the selected source directory, or null
     */
    protected void updateEnabled(boolean changeProgress, boolean changeCRS, Properties sourceFileProperties) {

        // While running, every input is disabled and only Cancel stays enabled. This branch does
        // not rescan files or touch the CRS fields, so no scan happens during a run.
        if (running) {
            // Disable all, cancel or close
            fileRadio.setEnabled(false);
            directoryRadio.setEnabled(false);
            sourceDirectoryField.setEnabled(false);
            browseDirectoryAction.setEnabled(false);
            sourceFileField.setEnabled(false);
            browseFileAction.setEnabled(false);
            targetField.setEnabled(false);
            browseTargetAction.setEnabled(false);
            includeSubfoldersCheck.setEnabled(false);
            addResultCheck.setEnabled(false);
            overwriteCheck.setEnabled(false);
            crsSourceButton.setEnabled(false);
            crsSourceField.setEnabled(false);
            crsTargetButton.setEnabled(false);
            crsTargetField.setEnabled(false);
            formatCombo.setEnabled(false);
            formatLabel.setEnabled(false);
            // Start or cancel
            startAction.setEnabled(false);
            cancelAction.setEnabled(true);
        } else {

            // The selection states are read once here. Format selections made later in this call
            // do not change them.
            boolean sel_file = fileRadio.isSelected();
            boolean sel_directory = directoryRadio.isSelected();
            boolean sel_subdirectoryTo = includeSubfoldersCheck.isSelected();

            boolean sel_sourceFile = ManageProjectUtils.hasInput(sourceFileField);
            boolean sel_sourceDirectory = ManageProjectUtils.hasInput(sourceDirectoryField);

            // Directory
            fileRadio.setEnabled(true);
            directoryRadio.setEnabled(true);
            // Directory controls follow the directory radio and file controls follow the file
            // radio. In both modes, both radios stay enabled.
            sourceDirectoryField.setEnabled(sel_directory);
            browseDirectoryAction.setEnabled(sel_directory);
            includeSubfoldersCheck.setEnabled(sel_directory);
            // File
            sourceFileField.setEnabled(sel_file);
            browseFileAction.setEnabled(sel_file);
            // Format
            if ((sel_file && !sel_sourceFile) || (sel_directory && !sel_sourceDirectory)) {
                addResultCheck.setEnabled(false);
                overwriteCheck.setEnabled(false);
                crsSourceButton.setEnabled(false);
                crsSourceField.setEnabled(false);
                crsTargetButton.setEnabled(false);
                crsTargetField.setEnabled(false);
                targetField.setEnabled(false);
                browseTargetAction.setEnabled(false);
                // Detect format.
                formatCombo.setEnabled(sel_directory);
                formatLabel.setEnabled(sel_directory);

            } else {
                addResultCheck.setEnabled(true);
                overwriteCheck.setEnabled(true);
                crsSourceButton.setEnabled(true);
                crsSourceField.setEnabled(true);
                crsTargetButton.setEnabled(true);
                crsTargetField.setEnabled(true);
                targetField.setEnabled(true);
                browseTargetAction.setEnabled(true);
                // Detect format.
                formatCombo.setEnabled(sel_directory);
                formatLabel.setEnabled(sel_directory);

            }

            // Select the format in the combo that matches the source
            Properties sourceFileProperties1 = sourceFileProperties;
            TINSidePanel sidePanel = this;
            // In file mode, the file's extension is compared, ignoring case, with each combo
            // item's extension, and the first match is selected. A blank file name, or an
            // extension with no matching item, leaves the current selection unchanged.
            if (sidePanel.fileRadio.isSelected()) {
                String fileName = sidePanel.sourceFileField.getText();
                if (fileName == null || fileName.trim().length() <= 0) {
                    // No source file, keep the current format
                } else {
                    String extension = Files.getExtension(fileName);
                    // Find extension
                    for (int i = 0; i < sidePanel.formatCombo.getItemCount(); i++) {
                        ItemHolder item = (ItemHolder) sidePanel.formatCombo.getItemAt(i);
                        String cabVal = (String) item.getObject();
                        if (cabVal.equalsIgnoreCase(extension)) {
                            // updatingFormat brackets setSelectedIndex. Without it, the combo's
                            // action event would call updateEnabled again from inside this call.
                            sidePanel.updatingFormat = true;
                            sidePanel.formatCombo.setSelectedIndex(i);
                            sidePanel.updatingFormat = false;
                            break;
                        }
                    }
                }
            } else if (sidePanel.directoryRadio.isSelected() && sourceFileProperties1 != null) {
                // Read properties for extension
                String extension = sourceFileProperties1.getProperty("file_extension");
                // In directory mode the format comes from the "file_extension" property. Only the
                // directory browse and the directory drop pass properties. Every other caller
                // passes null, which keeps the current combo selection.
                if (extension != null) {
                    // Find extension
                    for (int i = 0; i < sidePanel.formatCombo.getItemCount(); i++) {
                        ItemHolder item = (ItemHolder) sidePanel.formatCombo.getItemAt(i);
                        String cabVal = (String) item.getObject();
                        if (cabVal.equalsIgnoreCase(extension)) {
                            sidePanel.updatingFormat = true;
                            sidePanel.formatCombo.setSelectedIndex(i);
                            sidePanel.updatingFormat = false;
                            break;
                        }
                    }
                }
            }

            // Get source files
            String[] geometryTypes = new String[]{"TIN", "TIN3D"};
            // This runs after the format selection above, so getFileList2 receives the combo with
            // its updated selection. The geometry type names are passed along with the mode flags
            // and both source fields.
            sourceFiles = ManageProjectUtils.getFileList2(sel_file, sel_directory, sourceFileField, sourceDirectoryField, formatCombo, sel_subdirectoryTo, 6, geometryTypes);
            // getFileList2 must return a non-null list, because size() is called on it directly
            // and the list is kept as the Start snapshot source.
            Message.print("TINSidePanel", "Number of source files : " + sourceFiles.size());
            for (int i = 0; i < sourceFiles.size(); i++) {
                Message.print("TINSidePanel", "Source file " + i + " : '" + sourceFiles.get(i) + "'");
            }

            // Detect source CRS
            if (changeCRS) {
                // Read directory or file CRS and use that for source CRS
                // (Use first file if many files)
                if (sourceFiles.size() > 0) {
                    // Only the first file's CRS is read, and the target CRS is derived from it.
                    // When changeCRS is false, as for key releases, combo changes and target
                    // browsing, both CRS fields are left alone, so values the user picked survive.
                    String fileName = sourceFiles.get(0);
                    String sourceCrs = BrowseManagePanel.getSourceCRS(fileName, desktop.getViewport());
                    Message.print("TINSidePanel", "SOURCE CRS is : " + sourceCrs);
                    crsSourceField.setText(sourceCrs);
                    // Set target CRS
                    String targetCrs = CRSSourceTarget.getTargetCRS(sourceCrs);
                    crsTargetField.setText(targetCrs);
                }
            }

            // Examples of the target check: "/data/roads_tin.ovf" with an existing /data is valid.
            // ".ovf" and blank text are rejected. "/data/.ovf" becomes an empty name and is
            // rejected. "x.ovf" has a null parent and is rejected. "/data/roads.OVF" fails the
            // endsWith test, which is case-sensitive.
            boolean validTargets = false;
            File target;
            // Target OVF file
            String targetFileName = targetField.getText();
            if (targetFileName.trim().length() == 0 || targetFileName.equals(".ovf")) {
                // Invalid targetText
            } else {
                target = new File(targetFileName);
                if (target.getPath().endsWith(".ovf")) {
                    // File is in OVF format
                    File targetFileFolder = target.getParentFile();
                    // Must be existing target folder
                    if (targetFileFolder != null && targetFileFolder.isDirectory()) {
                        String targetName = target.getName();
                        // replace removes every ".ovf" in the name, so "a.ovf.ovf" leaves "a".
                        // Only an all-blank remainder makes the target invalid.
                        targetName = targetName.replace(".ovf", "");
                        if (targetName.trim().length() != 0) {
                            validTargets = true;
                        }
                    }
                }
            }
            // The validity flag and the target text go to checkOverwriteExistingRedDot together
            // with the overwrite check and its red dot label. Its result is the second condition
            // Start needs, besides a non-empty source list.
            boolean validRed = ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheck, overwriteRedDotLabel,
                    validTargets, targetFileName);
            // Enable or disable run button
            startAction.setEnabled(sourceFiles.size() > 0 && validRed);

            // Cancel is disabled whenever no run is in progress. The running branch above is the
            // only place that enables it.
            cancelAction.setEnabled(false);

            // The worker's final callback passes false here. That keeps the finished, cancelled or
            // error state of the progress bar visible after a run.
            if (changeProgress) {
                progressBar.resetTask();
            }
        }
    }


    /**
     * Default path for the target file.
     */
    private static String defaultTargetPath(String sourcePath) {
        // A null source gives the placeholder ".ovf". updateEnabled explicitly treats this
        // placeholder as an invalid target.
        if (sourcePath == null) {
            return ".ovf";
        }

        String sourceName;
        sourceName = FileSystem.getName(sourcePath, false);

        // The name from FileSystem.getName gets "_tin" and the "ovf" extension, and the file is
        // placed in the source file's parent folder. If getName yields "roads", the result is
        // "<parent>/roads_tin.ovf".
        String targetName = sourceName + "_tin" + '.' + "ovf";
        File fileFolder = new File(sourcePath).getParentFile();
        return new File(fileFolder, targetName).getPath();
    }

    /**
     * Default path for the target file of a source folder.
     */
    private static String folderTargetPath(String sourcePath) {
        // A null folder gives an empty target, which updateEnabled rejects as blank.
        if (sourcePath == null) {
            return "";
        }

        // Set the last folder name
        File folder = new File(sourcePath);
        // The target goes inside the source folder and is named after it. For example,
        // "/data/survey" gives "/data/survey/survey.ovf".
        return folder.getPath() + File.separator + folder.getName() + '.' + "ovf";
    }


    /**
     * Dispatches by comparing the action's identity with each stored ToolAction. Each branch ends
     * by revalidating, except the Start and Cancel branches, which manage the running state
     * themselves.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        // Source directory and file
        if (action == directoryAction) {
            // Read the current directory
            String dirName = sourceDirectoryField.getText();
            File dirFolder = new File(dirName);
            // When the directory radio is chosen, the target is rebuilt from the directory field.
            // A missing or empty directory gives an empty target.
            if (dirFolder.exists()) {
                targetField.setText(folderTargetPath(dirName));
            } else {
                // Set to ""
                targetField.setText(folderTargetPath(null));
            }
            updateEnabled(true, true, null);
        } else if (action == fileAction) {
            // Read the current file
            String fileName = sourceFileField.getText();
            File file = new File(fileName);
            // When the file radio is chosen, the target is rebuilt from the file field. A missing
            // file falls back to the ".ovf" placeholder.
            if (file.exists()) {
                targetField.setText(defaultTargetPath(fileName));
            } else {
                // Set to the default
                targetField.setText(defaultTargetPath(null));
            }
            updateEnabled(true, true, null);
        }// Browse source directory
        else if (action == browseDirectoryAction) {
            // Find the current name
            String dirName = sourceDirectoryField.getText();
            // Check if there are files
            Properties sourceFileProperties = new Properties();
            // The dialog fills sourceFileProperties and returns null when it is cancelled. In that
            // case the Properties object is still passed to updateEnabled as the dialog left it.
            String folderName = DataLicenseTypeRestrictions.selectReadDirectoryExt(null, panel, dirName, sourceExtensions,
                    sourceDescriptions, sourceFileProperties);
            if (folderName != null) {
                // Update
                String crsTarget = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                // Both CRS fields are reset to the viewport default. The following updateEnabled
                // call replaces them with the first source file's CRS whenever files are found.
                sourceDirectoryField.setText(folderName);
                crsSourceField.setText(crsTarget);
                targetField.setText(folderTargetPath(folderName));
                crsTargetField.setText(crsTarget);
                // checkSourceFileProperties returns the properties that updateEnabled then reads
                // "file_extension" from. That is how a chosen folder selects its format in the
                // combo.
                sourceFileProperties = ManageProjectUtils.checkSourceFileProperties(sourceFileProperties,
                        directoryRadio.isSelected(), sourceDirectoryField, sourceExtensions, includeSubfoldersCheck.isSelected());
            }
            updateEnabled(true, true, sourceFileProperties);
        }// Browse source file
        else if (action == browseFileAction) {
            // Find the current name
            String fileName = sourceFileField.getText();
            fileName = DataLicenseTypeRestrictions.selectReadFile(Settings.getLanguage("torvibex_tools.create_tin.select.file.title", "Select File"),
                    panel, fileName, sourceExtensions,
                    sourceDescriptions, true);
            // A cancelled file dialog returns null. Then the fields are left unchanged, but the
            // panel is still revalidated.
            if (fileName != null) {
                // Update CRS
                String crsTarget = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                sourceFileField.setText(fileName);
                crsSourceField.setText(crsTarget);
                targetField.setText(defaultTargetPath(fileName));
                crsTargetField.setText(crsTarget);
            }
            updateEnabled(true, true, null);
        }// Target
        else if (action == browseTargetAction) {
            // The overwrite state goes into the save dialog through props and is read back from
            // it. The dialog must leave a Boolean under "overwrite", because the value is unboxed
            // with a cast.
            Properties props = new Properties();
            // Set if it is overwriting
            props.put("overwrite", overwriteCheck.isSelected());
            // Find the current name
            String fileName = targetField.getText();
            fileName = FileSelection.selectWriteFile(null, panel, fileName, targetExtensions,
                    targetDescriptions, props);
            if (fileName != null) {
                // Update GUI with selected value
                boolean overwrite = (boolean) props.get("overwrite");
                overwriteCheck.setSelected(overwrite);
                targetField.setText(fileName);
            }
            // Choosing a target does not change the source, so the CRS fields are not recomputed.
            updateEnabled(true, false, null);
        }// If start button
        else if (action == startAction) {
            // Start also serves as a cancel request if it is triggered while a run is in progress.
            if (!running) {

                final TINSidePanel panel = this;
                // Get source file names
                final String[] sourceFiles = panel.sourceFiles.toArray(new String[0]);
                Message.print("TINSidePanel", "Source files : " + sourceFiles.length);
                // Get source CRS
                String sourceCrs = panel.crsSourceField.getText();
                if (sourceCrs == null) {
                    sourceCrs = BrowseManagePanel.getDefaultCRS(panel.desktop.getViewport());
                }
                Message.print("TINSidePanel", "Source CRS is : " + sourceCrs);
                // Get target CRS
                String targetCrs = panel.crsTargetField.getText();
                // A null field text falls back to the viewport's default CRS. An empty string is
                // passed on as it is.
                if (targetCrs == null) {
                    targetCrs = BrowseManagePanel.getDefaultCRS(panel.desktop.getViewport());
                }
                Message.print("TINSidePanel", "Target CRS is : " + targetCrs);
                // Set target extension
                String targetFileName = panel.targetField.getText();
                // If the text lacks the ovf extension, it is added. For example, "/data/out"
                // becomes "/data/out.ovf".
                if (!Files.hasExtension(targetFileName, "ovf")) {
                    targetFileName = targetFileName + ".ovf";
                }

                final File targetFile = new File(targetFileName);
                final String targetPath = targetFile.getPath();
                Message.print("TINSidePanel", "Target file : " + targetPath);

                // If to open the target file after creation
                final String resultPath;
                // resultPath is null when the add-result check is off. It is passed to
                // openTargetResultInDataSetList in either case.
                if (panel.addResultCheck.isSelected()) {
                    resultPath = targetFile.getPath();
                } else {
                    resultPath = null;
                }
                // Set as running
                panel.running = true;
                // Update to set to running
                panel.updateEnabled(false, false, null);
                // Start the processing in a new thread.
                final String finalTargetCrs = targetCrs;
                // The create runs off the Swing thread. Cancel calls requestCancel on the shared
                // progress monitor from the Swing thread while doCreate is running.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // running is set and the controls updated before the thread starts, so
                        // every control except Cancel is disabled during the create. Cancellation
                        // is only checked after doCreate returns normally.
                        try {
                            // Create the TIN
                            panel.doCreate(sourceFiles, targetPath, finalTargetCrs, panel.progressBar.getMonitor());
                            // Stop canceled
                            if (panel.progressBar.getMonitor().shouldCancel()) {
                                Message.print("TINSidePanel", "Cancelled the TIN create");
                                panel.progressBar.getMonitor().finishTask();
                                panel.progressBar.getMonitor().setMessage(OrbitNaming.getCancelledText());
                                MessageDialog.showInfoDialog(null,
                                        Settings.getLanguage("torvibex_tools.create_tin.dialog.message.cancel", "Cancelled the TIN create."),
                                        dialogTitle);

                            } else {
                                Message.print("TINSidePanel", "Successfully created TIN");
                                // Open in data-set manager
                                ManageProjectUtils.openTargetResultInDataSetList(panel.desktop, resultPath, false);
                                panel.progressBar.getMonitor().finishTask();
                            }
                        } catch (Exception e) {
                            // Any exception from doCreate or from the success branch is logged,
                            // ends the progress task, sets the error message and shows an error
                            // dialog.
                            Message.printError("TINSidePanel", e, "Error while creating TIN : " + e.getMessage());
                            panel.progressBar.getMonitor().finishTask();
                            // Update the progress and task bar to show that it finished with an error
                            panel.progressBar.getMonitor().setMessage(OrbitNaming.getErrorText());
                            // Display error
                            MessageDialog.showErrorDialog(null,
                                    Settings.getLanguage("torvibex_tools.create_tin.dialog.message.error", "Error while creating the TIN."),
                                    dialogTitle);
                        } finally {
                            // The finally block runs after success, cancellation or an error. It
                            // moves the cleanup onto the Swing thread, where updateEnabled must
                            // touch the components.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Update to set as not running (or with exception)
                                    panel.progressBar.getMonitor().resetCancel();
                                    // Set running false
                                    panel.running = false;
                                    // resetCancel runs before this call, so an old cancel request
                                    // does not carry over into the next run. Passing false for
                                    // changeProgress keeps the final progress message visible.
                                    panel.updateEnabled(false, false, null);
                                }
                            });
                        }
                    }
                });
                t.start();
            } else {
                progressBar.getMonitor().requestCancel();
            }
        }// If cancel button
        else if (action == cancelAction) {
            // Cancel disables itself so that repeated clicks do not send more requests. It is
            // enabled again only by the next run's updateEnabled pass.
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        }
    }

    /**
     * Do create.
     *
     * @param sourceFiles    Source files
     * @param targetFileName Target file name
     * @param crsTarget      Target crs
     * @param progressMonitor Progress monitor
     */
    protected void doCreate(String[] sourceFiles,
                            String targetFileName, String crsTarget, ProgressMonitor progressMonitor) throws Exception {

        // The TIN creator is looked up by type. If none is registered, the method logs and returns
        // without creating anything and without throwing.
        FeatureCreator featureCreator = CreatorManager.findCreator(CreatorManager.TYPE_TIN);
        if (featureCreator == null) {
            Message.printError("TINSidePanel", "Can't create TIN!");
            return;
        }

        // The creator reads its inputs from this map under the "creator." keys: the source paths
        // array, the target file name and the target CRS.
        TreeMap<String, Object> properties = new TreeMap<String, Object>();

        // Set source file names
        properties.put("creator.areas_paths", sourceFiles);

        // Target file name
        properties.put("creator.target_filename", targetFileName);

        // CRS of the target
        properties.put("creator.target_crs", crsTarget);

        // Print parameters
        PropertiesUtils.printParameters(properties);

        // Do the action
        TreeMap<String, Object> resultInfo = new TreeMap<String, Object>();
        // The progress monitor is passed through to the creator. resultInfo is not read after the
        // call.
        featureCreator.doAction(properties, resultInfo, progressMonitor);
    }

    /**
     * Response to a TextField having a value dropped on it
     */
    public boolean dropText(JTextField field) {
        // Not if running
        if (running) {
            // While a run is in progress every drop is refused. Returning false here reports that
            // the drop was not handled.
            return false;
        }
        // A dropped source file must pass the license check, be an existing regular file, and have
        // one of sourceExtensions. Any failure returns false and changes nothing.
        if (sourceFileField == field) {
            // Source file
            String fileName = field.getText();
            if (!DataLicenseTypeRestrictions.checkFileName(fileName)) {
                return false;
            }
            File file = new File(fileName);
            if (!file.isFile()) {
                return false;
            }
            // Check extension
            boolean readable = ManageProjectUtils.isFileWithExtension(sourceExtensions, file);
            if (!readable) {
                return false;
            }
            // Disable target
            targetField.setText("");
            // The target is cleared and the panel revalidated before the mode radio is switched.
            // The target is then set and the panel revalidated again, so the final pass sees the
            // selected mode.
            updateEnabled(true, true, null);
            if (!sourceFileField.isEnabled()) {
                fileRadio.setSelected(true);
            }
            // Update target
            if (file.exists()) {
                // isFile has already passed, so exists holds here and the default target is always
                // set.
                targetField.setText(defaultTargetPath(fileName));
            }
            updateEnabled(true, true, null);
            return true;
        } else if (sourceDirectoryField == field) {
            // Directory
            File directory = new File(field.getText());
            // A dropped directory must exist as a directory. Otherwise the drop is refused before
            // any field changes.
            if (!directory.isDirectory()) {
                return false;
            }
            // Disable target
            targetField.setText("");
            updateEnabled(true, true, null);
            if (!sourceDirectoryField.isEnabled()) {
                directoryRadio.setSelected(true);
            }
            // Update destination
            if (directory.exists()) {
                // The isDirectory check already passed, so this branch is taken with the absolute
                // path.
                targetField.setText(folderTargetPath(directory.getAbsolutePath()));
            } else {
                targetField.setText(folderTargetPath(null));
            }
            // Computing properties from the field lets updateEnabled pick the format for the
            // dropped folder, just as browsing does.
            updateEnabled(true, true, ManageProjectUtils.getSourceFileProperties(directoryRadio.isSelected(), sourceDirectoryField, sourceExtensions, includeSubfoldersCheck.isSelected()));
            return true;
        } else if (targetField == field) {
            // Target with OVF format
            String targetText = null;
            // A dropped target is accepted only while the target field is enabled. In file mode,
            // an existing file is used with its extension replaced by ovf.
            if (targetField.isEnabled()) {
                File file = new File(field.getText());
                if (fileRadio.isSelected()) {
                    if (file.isFile()) {
                        // Check the extension
                        String fileOvf = "ovf";
                        if (Files.hasExtension(file.getAbsolutePath(), fileOvf)) {
                            targetText = file.getPath();
                        } else {
                            // Exchange the current extension to the OVF extension
                            targetText = Files.replaceExtension(file.getAbsolutePath(), fileOvf);
                        }
                    }
                } else if (directoryRadio.isSelected()) {
                    // In directory mode the target becomes a folder path. That path lacks ".ovf",
                    // so updateEnabled marks it invalid until an OVF name is entered.
                    if (file.isDirectory()) {
                        targetText = file.getPath();
                    } else {
                        // Take the parent of the file
                        targetText = file.getParent();
                    }
                }
            }
            // If no rule produced a target text, the method falls through to return false.
            if (targetText != null) {
                // Update
                targetField.setText(targetText);
                updateEnabled(true, false, null);
                return true;
            }
        }
        return false;
    }

    public JPanel getPanel() {
        return panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {

    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Each key release revalidates the typed target and updates Start and the red dot. The CRS
        // fields are left unchanged.
        updateEnabled(true, false, null);
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events fired by programmatic combo selections inside updateEnabled are dropped here,
        // which prevents a recursive call.
        if (updatingFormat) {
            return;
        }
        // Updating the format
        if (e.getSource() == formatCombo) {
            // Format, subfolder and overwrite changes can change the file list or the overwrite
            // state, so each revalidates without touching the CRS.
            updateEnabled(true, false, null);
        } else if (e.getSource() == includeSubfoldersCheck) {
            updateEnabled(true, false, null);
        } else if (e.getSource() == overwriteCheck) {
            updateEnabled(true, false, null);
        } else if (e.getSource() == crsSourceButton) {
            // A new source CRS also resets the target CRS to the one derived from it, replacing
            // any target chosen by hand.
            final String choosedCrs = BrowseManagePanel.chooseCRS(desktop, crsSourceField.getText());
            crsSourceField.setText(choosedCrs);
            // Set target CRS
            String targetCrs = CRSSourceTarget.getTargetCRS(choosedCrs);
            crsTargetField.setText(targetCrs);
        } else if (e.getSource() == crsTargetButton) {
            // Choosing the target CRS changes only that field, and no revalidation follows.
            final String choosedCrs = BrowseManagePanel.chooseCRS(desktop, crsTargetField.getText());
            crsTargetField.setText(choosedCrs);
        }
    }
}
