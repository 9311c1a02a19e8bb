/*
 * Builds a Swing side panel with two modes. Import converts one context-scene XML file, or every
 * .xml file in a directory, into .ovf vector files. Export turns an .ovf file, optionally together
 * with an original XML file, back into XML. Browse buttons, radio buttons, check boxes, drops and
 * key releases all lead to refreshPanels, updateTargetField and updateEnabled, which swap the
 * visible rows, derive a default target path and allow Start only when the paths check out. Start
 * copies the field values into an ImportTask or ExportTask and runs it on workerThread. While that
 * field is non-null the panel counts as busy and its inputs stay disabled, until the task clears
 * the field and calls updateEnabled on the event thread.
 */
package com.torvibex.app.torvibex.tool.insights;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.detection.insight.publics.InsightUtil;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.FlowLayout;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A side panel to import context-scene xml files into vector files and to export vector files back to xml.
 *
 */
public class ContextInsightsSidePanel implements ToolAction.Listener,
        DropTextField.TargetListener, ActionListener, KeyListener {

    /** File select extensions for xml (Extensible Markup Language) reading */
    private static final String xmlReadExtensions[] = {"xml"};
    /** File select extension descriptions for xml (Extensible Markup Language) reading */
    private static final String xmlReadDescriptions[] = {"Extensible Markup Language format"};

    /** File select extensions for (Orbit Vector File) writing */
    private static final String ovfWriteExtensions[] = {"ovf"};
    /** File select extension descriptions for (Orbit Vector File) writing */
    private static final String ovfWriteDescriptions[] = {"Orbit Vector File"};

    /** File select extensions for (Orbit Vector File) reading */
    private static final String ovfReadExtensions[] = {"ovf"};
    /** File select extension descriptions for (Orbit Vector File) reading */
    private static final String ovfReadDescriptions[] = {"Orbit Vector File"};

    /** File select extensions for xml (Extensible Markup Language) writing */
    private static final String xmlWriteExtensions[] = {"xml"};
    /** File select extension descriptions for xml (Extensible Markup Language) writing */
    private static final String xmlWriteDescriptions[] = {"Extensible Markup Language format"};

    /** Panel of this side panel */
    private JPanel mainPanel;

    /** Desktop */
    UIFDesktop desktop;

    /**
     * Selects import mode and is selected at start. It shares a ButtonGroup with
     * exportRadioButton, and whichever is selected decides the rows refreshPanels shows and the
     * branch every update and start method takes.
     */
    private JRadioButton importRadioButton;

    /**
     * Selects export mode: .ovf source, XML target and an optional original XML file.
     */
    private JRadioButton exportRadioButton;

    /**
     * In import mode, makes sourceFileField the source and means targetField holds a single .ovf
     * file path.
     */
    private JRadioButton sourceFileRadioButton;

    /**
     * In import mode, makes every .xml file directly inside sourceDirectoryField the source and
     * means targetField holds a directory path.
     */
    private JRadioButton sourceDirectoryRadioButton;

    /**
     * Import source file path. It is filled by browsing, by a drop or by
     * setContextSceneFileAsImport, and is created through the not-editable factory.
     */
    private JTextField sourceFileField;

    /**
     * Import source directory path; it is filled only by browsing.
     */
    private JTextField sourceDirectoryField;

    /**
     * Import target: a file or a directory, depending on the source radio button. It is editable,
     * and each key release re-validates it through updateEnabled.
     */
    private JTextField targetField;

    /**
     * Each browse action is a separate instance, because actionPerformed(ToolAction) tells them
     * apart only by identity.
     */
    private ToolAction browseSourceFileAction;

    private ToolAction browseSourceDirectoryAction;

    private ToolAction browseTargetAction;

    /**
     * Export: the original XML file that is passed to the export only while originalFileCheckBox
     * is ticked.
     */
    private JTextField originalFileField;

    /**
     * Export source .ovf path; typing it also drives the default in targetXmlField.
     */
    private JTextField vectorFileField;

    /**
     * Export target XML path. It is editable and re-validated on key release.
     */
    private JTextField targetXmlField;

    private ToolAction browseOriginalFileAction;

    private ToolAction browseVectorFileAction;

    private ToolAction browseTargetXmlAction;

    /**
     * Starts the import or export; updateEnabled enables it only while no worker runs and the
     * fields pass validation.
     */
    private ToolAction startAction;

    /**
     * Requests cancellation through the progress monitor; updateEnabled enables it only while a
     * worker runs.
     */
    private ToolAction cancelAction;

    /** Tool progress bar */
    ToolProgressBar progressBar;

    /** Overwrite existing files */
    private JCheckBox overwriteCheckBox;

    /** Add result to dataset list */
    JCheckBox addResultCheckBox;

    /** Save as UTM projection */
    private JCheckBox utmCheckBox;

    /**
     * When ticked, the export reads originalFileField as well. That path must then end in ".xml",
     * exist and differ from the target before Start is enabled.
     */
    private JCheckBox originalFileCheckBox;

    /** Spatial type of source objects */
    private JLabel objectsLabel;

    /** Spatial type combo box */
    private JComboBox spatialTypeComboBox;

    /**
     * Heading shown above the vector file row in export mode.
     */
    private JLabel vectorFileLabel;

    /** Panel of the source options */
    private JPanel sourcePanel;

    /** Panel of the target options */
    private JPanel targetPanel;

    /**
     * Prebuilt field-and-button rows; refreshPanels adds or removes them as the mode changes
     * instead of rebuilding them.
     */
    private JPanel sourceFileSelectionPanel;

    private JPanel sourceDirectorySelectionPanel;

    private JPanel targetSelectionPanel;

    private JPanel originalFileSelectionPanel;

    private JPanel vectorFileSelectionPanel;

    private JPanel targetXmlSelectionPanel;

    /** Worker thread */
    Thread workerThread;

    /**
     * Creates a new context insights side panel.
     */
    public ContextInsightsSidePanel(UIFDesktop desktop) {

        // Kept so ImportTask can close and add target data sets on this desktop.
        this.desktop = desktop;

        // All actions get this panel as listener, so their callbacks arrive in
        // actionPerformed(ToolAction).
        this.startAction = ManageProjectUtils.getStartAction(this);
        this.cancelAction = ManageProjectUtils.getCancelAction(this);

        this.browseSourceFileAction = ManageProjectUtils.getBrowseAction(this);
        this.browseSourceDirectoryAction = ManageProjectUtils.getBrowseAction(this);
        this.browseTargetAction = ManageProjectUtils.getBrowseAction(this);

        this.browseOriginalFileAction = ManageProjectUtils.getBrowseAction(this);
        this.browseVectorFileAction = ManageProjectUtils.getBrowseAction(this);
        this.browseTargetXmlAction = ManageProjectUtils.getBrowseAction(this);

        // Import is the initial mode, so the first refreshPanels shows the import rows.
        this.importRadioButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("torvibex_tools.context_insights.radiobutton.option_import", "Import"));
        importRadioButton.setSelected(true);
        importRadioButton.addActionListener(this);
        this.exportRadioButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("torvibex_tools.context_insights.radiobutton.option_export", "Export"));
        exportRadioButton.addActionListener(this);
        // The group keeps the two modes exclusive. Clicks reach actionPerformed(ActionEvent),
        // which rebuilds the rows.
        ButtonGroup bg = new ButtonGroup();
        bg.add(importRadioButton);
        bg.add(exportRadioButton);

        this.sourceFileField = OrbitComponents.createTextFieldNotEditable(".xml");
        this.sourceDirectoryField = OrbitComponents.createTextFieldNotEditable();
        this.targetField = OrbitComponents.createTextField();
        // Key releases in the target field re-run validation, so Start follows hand-typed paths.
        this.targetField.addKeyListener(this);
        // Registers the source file field for drops, which arrive in dropText with this panel as
        // the target listener.
        new DropTextField(sourceFileField, this);
        // Removes the drop target from the directory and target fields, so dropped paths are
        // accepted only on the source file fields.
        sourceDirectoryField.setDropTarget(null);
        targetField.setDropTarget(null);

        // The radio buttons are built with this panel passed in; their clicks are handled in
        // actionPerformed(ActionEvent).
        this.sourceFileRadioButton = ManageProjectUtils.getRadioButtonSourceFile(this);
        // Single file is the default source kind; the second group keeps file and directory
        // exclusive.
        this.sourceFileRadioButton.setSelected(true);
        this.sourceDirectoryRadioButton = ManageProjectUtils.getRadioButtonSourceDirectory(this);
        ButtonGroup bg1 = new ButtonGroup();
        bg1.add(sourceFileRadioButton);
        bg1.add(sourceDirectoryRadioButton);

        // Each selection panel pairs a path field with its browse button. They are only built
        // here; refreshPanels places them.
        this.sourceFileSelectionPanel = ManageProjectUtils.fileSelectionPanel(sourceFileField, browseSourceFileAction);
        this.sourceDirectorySelectionPanel = ManageProjectUtils.fileSelectionPanel(sourceDirectoryField,
                browseSourceDirectoryAction);
        this.targetSelectionPanel = ManageProjectUtils.fileSelectionPanel(targetField, browseTargetAction);

        this.originalFileField = OrbitComponents.createTextFieldNotEditable(".xml");
        this.vectorFileField = OrbitComponents.createTextFieldNotEditable(".ovf");
        this.targetXmlField = OrbitComponents.createTextField();
        this.targetXmlField.addKeyListener(this);
        // Both export source fields accept drops; the editable target XML field does not.
        new DropTextField(originalFileField, this);
        new DropTextField(vectorFileField, this);
        targetXmlField.setDropTarget(null);

        // Ticking or unticking re-runs updateEnabled, which enables the original file row and adds
        // or removes its checks.
        this.originalFileCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("torvibex_tools.context_insights.checkbox.original_file", "Use Original File"));
        originalFileCheckBox.addActionListener(this);

        this.vectorFileLabel = OrbitComponents.createLabel(
                Settings.getLanguage("torvibex_tools.context_insights.label.vector_file", "Vector File"));

        this.originalFileSelectionPanel = ManageProjectUtils.fileSelectionPanel(originalFileField,
                browseOriginalFileAction);
        this.vectorFileSelectionPanel = ManageProjectUtils.fileSelectionPanel(vectorFileField,
                browseVectorFileAction);
        this.targetXmlSelectionPanel = ManageProjectUtils.fileSelectionPanel(targetXmlField, browseTargetXmlAction);

        // One overwrite check box serves both modes; refreshPanels places the same instance in
        // either target layout.
        this.overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(null);
        this.addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);
        // UTM output starts ticked; the value is read only when an import starts.
        this.utmCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("torvibex_tools.context_insights.checkbox.utm", "Save as UTM projection"));
        utmCheckBox.setSelected(true);
        this.progressBar = new ToolProgressBar();

        // create mode panel
        JPanel modeButtonsPanel = OrbitLookAndFeel.createSideBarPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        modeButtonsPanel.add(importRadioButton);
        modeButtonsPanel.add(exportRadioButton);
        JPanel modePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        // The mode block is a heading above the centred pair of mode radio buttons.
        modePanel.add(ManageProjectUtils.getHeadingOption(), VerticalLayout.place(0, true));
        modePanel.add(modeButtonsPanel, VerticalLayout.place(5, true));

        // create source panel
        sourcePanel = OrbitLookAndFeel.createSideBarPanel();
        // sourcePanel is wrapped under a heading here but stays a field, because refreshPanels
        // empties and refills it on every mode change.
        JPanel sourcePanel3 = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        sourcePanel3.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourcePanel3.add(sourcePanel, VerticalLayout.place(5, true));

        // create source option panel
        objectsLabel = ManageProjectUtils.getLabelObjects();
        spatialTypeComboBox = OrbitComponents.createComboBox();
        // The items come from InsightUtil. Start casts the selected item to ItemHolder and its
        // object to Integer, so the list must hold ItemHolders wrapping Integers.
        List contextSceneSupportedImportSpatialTypes = InsightUtil.getListOfContextSceneSupportedImportSpatialTypes();
        spatialTypeComboBox.setModel(new DefaultComboBoxModel(contextSceneSupportedImportSpatialTypes.toArray()));
        spatialTypeComboBox.addActionListener(this);
        JPanel sourcePanel2 = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        sourcePanel2.add(ManageProjectUtils.getHeadingSourceOptions(), VerticalLayout.place(0, true));
        JPanel sourceOptionsPanel = OrbitLookAndFeel.createSideBarPanel();
        sourcePanel2.add(sourceOptionsPanel, VerticalLayout.place(5, true));
        JPanel objectsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        objectsPanel.add(objectsLabel, HorizontalLayout.place(0));
        objectsPanel.add(spatialTypeComboBox, HorizontalLayout.place(0));
        sourceOptionsPanel.add(objectsPanel);

        // create target panel
        targetPanel = OrbitLookAndFeel.createSideBarPanel();
        JPanel targetPanel2 = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        targetPanel2.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        targetPanel2.add(targetPanel, VerticalLayout.place(5, true));

        // create target option panel
        JPanel targetOptionsPanel = OrbitLookAndFeel.createSideBarPanel();
        // Only the UTM option lives in this block; it is enabled only in the idle, valid state.
        targetOptionsPanel.add(utmCheckBox, VerticalLayout.place(0));
        JPanel targetPanel3 = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        targetPanel3.add(ManageProjectUtils.getHeadingOptions(), VerticalLayout.place(0, true));
        targetPanel3.add(targetOptionsPanel, VerticalLayout.place(5, true, false));

        // create action panel
        JPanel actionsPanel = ManageProjectUtils.actionPanel(OrbitNaming.getCreateText(), startAction.createButton(),
                cancelAction.createButton(), progressBar.getComponent());

        // create main panel
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, .5f));
        // The blocks are stacked in a fixed order: mode, source, source options, target, target
        // options, actions.
        mainPanel.add(modePanel, VerticalLayout.place(0, .5f, true, false));
        mainPanel.add(sourcePanel3, VerticalLayout.place(5, .5f, true, false));
        mainPanel.add(sourcePanel2, VerticalLayout.place(5, .5f, true, false));
        mainPanel.add(targetPanel2, VerticalLayout.place(5, .5f, true, true));
        mainPanel.add(targetPanel3, VerticalLayout.place(5, .5f, true, false));
        mainPanel.add(actionsPanel, VerticalLayout.place(5, .5f, true, false));

        // The order matters: rows are placed first, then the states are set, then the target
        // default is derived. With an empty source the target becomes ".ovf", which still fails
        // validation because it has no parent directory.
        refreshPanels();
        updateEnabled(true);
        updateTargetField();
    }

    /**
     * Returns the created panel
     */
    public JPanel getPanel() {
        // The panel is built fully in the constructor, so this can be called at any time
        // afterwards.
        return mainPanel;
    }
    /**
     * Sets the given context-scene file as source file for the import.
     *
     * @param contextSceneFullFileName Full file path and name of context-scene source file
     */
    public void setContextSceneFileAsImport(String contextSceneFullFileName) {

        // A null name is ignored without a message.
        if(contextSceneFullFileName == null) {

            return;
        }

        // While a worker runs the call only warns, so the fields and the mode stay as the running
        // task started them.
        if(workerThread != null) {

            Message.printWarning("ContextInsightsSidePanel", "Already busy with importing or exporting data!");

            return;
        }

        // Only names that pass the xml extension check are accepted; anything else only warns.
        if(!ContextInsightsSidePanel.hasXmlExtension(contextSceneFullFileName)) {

            Message.printWarning("ContextInsightsSidePanel", "Context-scene has no correct format!");

            return;
        }

        Message.print("ContextInsightsSidePanel", "Set this tool with context-secen file : " + contextSceneFullFileName);

        // Calling setSelected does not fire action events, so refreshPanels is called explicitly
        // to show the import rows.
        importRadioButton.setSelected(true);
        sourceFileRadioButton.setSelected(true);
        refreshPanels();

        // The target is derived after the text is set and before validation, because updateEnabled
        // checks the derived .ovf path.
        sourceFileField.setText(contextSceneFullFileName);
        updateTargetField();
        updateEnabled(true);
    }

    /**
     * Refreshes the source and target panels for the selected mode
     */
    private void refreshPanels() {

        // Both panels are emptied first, so a mode switch never leaves rows from the other mode
        // behind.
        sourcePanel.removeAll();
        targetPanel.removeAll();

        if(importRadioButton.isSelected()) {

            sourcePanel.add(sourceFileRadioButton, VerticalLayout.place(0, true, false));
            sourcePanel.add(sourceFileSelectionPanel, VerticalLayout.place(0, true, false));
            sourcePanel.add(sourceDirectoryRadioButton, VerticalLayout.place(5, true, false));
            sourcePanel.add(sourceDirectorySelectionPanel, VerticalLayout.place(0, true, false));

            targetPanel.add(targetSelectionPanel, VerticalLayout.place(0, true, false));
            // In import mode the overwrite and add-result options sit under the target row; export
            // omits add-result.
            targetPanel.add(overwriteCheckBox, VerticalLayout.place(2, true, false));
            targetPanel.add(addResultCheckBox, VerticalLayout.place(0, true, false));
        }
        else if(exportRadioButton.isSelected()) {

            // Export shows the vector file first and the optional original file below it, with
            // extra spacing before the check box.
            sourcePanel.add(vectorFileLabel, VerticalLayout.place(0, true, false));
            sourcePanel.add(vectorFileSelectionPanel, VerticalLayout.place(2, true, false));
            sourcePanel.add(originalFileCheckBox, VerticalLayout.place(5, true, false));
            sourcePanel.add(originalFileSelectionPanel, VerticalLayout.place(2, true, false));

            targetPanel.add(targetXmlSelectionPanel, VerticalLayout.place(0, true, false));
            targetPanel.add(overwriteCheckBox, VerticalLayout.place(2, true, false));
        }

        // Revalidate and repaint so the swapped rows are laid out and drawn.
        sourcePanel.revalidate();
        sourcePanel.repaint();
    }

    /**
     * Returns true if file ends with an <font color="#ff0000">xml</font> extension.
     *
     * @param name File name or path.
     * @return True if file has an <font color="#ff0000">xml</font> extension.
     */
    private static boolean hasXmlExtension(String name) {

        // Checks the name against each entry of the one-element extension array through
        // Files.hasExtension; this returns true on the first match.
        for(int i = 0; i <= 0; i++) {

            if(Files.hasExtension(name, ContextInsightsSidePanel.xmlReadExtensions[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if file ends with an <font color="#ff0000">ovf</font> extension.
     *
     * @param name File name or path.
     * @return True if file has an <font color="#ff0000">ovf</font> extension.
     */
    private static boolean hasOvfWriteExtension(String name) {

        // Same pattern, using the .ovf write extension.
        for(int i = 0; i <= 0; i++) {

            if(Files.hasExtension(name, ContextInsightsSidePanel.ovfWriteExtensions[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if file ends with an <font color="#ff0000">ovf</font> extension.
     *
     * @param name File name or path.
     * @return True if file has an <font color="#ff0000">ovf</font> extension.
     */
    private static boolean hasOvfReadExtension(String name) {

        // Same pattern, using the .ovf read extension; it gates the vector source in export mode.
        for(int i = 0; i <= 0; i++) {

            if(Files.hasExtension(name, ContextInsightsSidePanel.ovfReadExtensions[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if file ends with an <font color="#ff0000">xml</font> extension.
     *
     * @param name File name or path.
     * @return True if file has an <font color="#ff0000">xml</font> extension.
     */
    private static boolean hasXmlWriteExtension(String name) {

        // Same pattern, using the XML write extension; it gates the export target.
        for(int i = 0; i <= 0; i++) {

            if(Files.hasExtension(name, ContextInsightsSidePanel.xmlWriteExtensions[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * Updates the target field from the source file or source directory selection.
     */
    private void updateTargetField() {

        // Any text already in the target field is replaced whenever this runs. It runs after each
        // source change, mode change and source kind change.
        if(importRadioButton.isSelected()) {

            if(sourceFileRadioButton.isSelected()) {

                String name = sourceFileField.getText();

                // An empty source gives the bare ".ovf" target. updateEnabled then rejects it,
                // because that path has no parent directory.
                if(name.trim().length() == 0) {

                    targetField.setText(".ovf");

                    return;
                }

                // A name without the xml extension keeps its full text and gets ".ovf" appended,
                // so "scene.txt" becomes "scene.txt.ovf".
                if(!hasXmlExtension(name)) {

                    targetField.setText(name + ".ovf");

                    return;
                }

                // A proper XML source keeps its folder and base name, with the extension swapped
                // to ovf by Files.replaceExtension.
                targetField.setText(Files.replaceExtension(name, "ovf"));
            }
            else if(sourceDirectoryRadioButton.isSelected()) {

                String sourceDirectory = sourceDirectoryField.getText();
                // An empty field gives a File that does not exist, so the target is cleared.
                File gdaSourceDir = new File(sourceDirectory);

                if(!gdaSourceDir.exists()) {

                    targetField.setText("");

                    return;
                }

                // In directory mode the target defaults to the source directory itself, so the
                // .ovf files are written next to the XML files unless the user picks another
                // directory.
                targetField.setText(new File(sourceDirectory).getPath());
            }
            else {

                // Reached only when neither source radio button is selected; the target is
                // cleared.
                targetField.setText("");
            }
        }
        else if(exportRadioButton.isSelected()) {

            String name = vectorFileField.getText();

            // An empty vector field gives the bare ".xml" target, which fails the parent check in
            // updateEnabled.
            if(name.trim().length() == 0) {

                targetXmlField.setText(".xml");

                return;
            }

            // A .ovf source maps to the same path with an xml extension.
            if(hasOvfReadExtension(name)) {

                targetXmlField.setText(Files.replaceExtension(name, "xml"));

                return;
            }

            // Any other name keeps its text and gets ".xml" appended.
            targetXmlField.setText(name + ".xml");
        }
    }

    /**
     * Updates the enabled state of the components.
     */
    protected void updateEnabled(boolean resetProgress) {

        // aux is true when idle. It gates every input, and its negation enables Cancel.
        boolean aux = workerThread == null;

        // fieldsOK starts false and is set only by a branch whose checks all pass. It gates Start
        // and the three option check boxes.
        boolean fieldsOK = false;

        if(importRadioButton.isSelected()) {

            if(sourceFileRadioButton.isSelected()) {

                String sourceFileName = sourceFileField.getText();
                String targetFileName = targetField.getText();

                // Both names must carry the right extension before touching the file system.
                if(ContextInsightsSidePanel.hasXmlExtension(sourceFileName) &&
                        ContextInsightsSidePanel.hasOvfWriteExtension(targetFileName)) {

                    File sourceFile = new File(sourceFileName);
                    File targetFile = new File(targetFileName);

                    // The source must exist and the target's parent directory must exist. A bare
                    // name such as "out.ovf" has a null parent and fails.
                    if(sourceFile.exists() && (targetFile.getParentFile() != null) && targetFile.getParentFile().exists()) {

                        fieldsOK = true;
                    }
                }
            }
            else if(sourceDirectoryRadioButton.isSelected()) {

                String sourceDirectoryName = sourceDirectoryField.getText();
                String targetDirectoryName = targetField.getText();

                if((sourceDirectoryName != null) && (targetDirectoryName != null)) {

                    File sourceDirectory = new File(sourceDirectoryName);
                    File targetDirectory = new File(targetDirectoryName);

                    // Both must be existing directories; they may be the same directory, which is
                    // the derived default.
                    if(sourceDirectory.exists() && (sourceDirectory.isDirectory()) && targetDirectory.exists() &&
                            (targetDirectory.isDirectory())) {

                        fieldsOK = true;
                    }
                }
            }
        }
        else if(exportRadioButton.isSelected()) {

            String vectorFileName = vectorFileField.getText();

            // The vector file must carry the ovf extension and be an existing regular file.
            if(ContextInsightsSidePanel.hasOvfReadExtension(vectorFileName)) {

                File vectorFile = new File(vectorFileName);

                if(vectorFile.exists() && vectorFile.isFile()) {

                    String targetFileName = targetXmlField.getText();

                    if(ContextInsightsSidePanel.hasXmlWriteExtension(targetFileName)) {

                        File targetFile = new File(targetFileName);

                        // The target XML's parent directory must exist; the target file itself may
                        // be absent.
                        if((targetFile.getParentFile() != null) && targetFile.getParentFile().exists()) {

                            if(!originalFileCheckBox.isSelected()) {

                                fieldsOK = true;
                            }
                            else {

                                String originalFileName = originalFileField.getText();

                                // Unlike the other checks, this one is a literal, case-sensitive
                                // ".xml" suffix test.
                                if(originalFileName.endsWith(".xml")) {

                                    File originalFile = new File(originalFileName);

                                    if(originalFile.exists() && originalFile.isFile()) {

                                        // Paths are compared as text, so the original file is
                                        // rejected as target only when its path string equals the
                                        // target's.
                                        if(!originalFile.getPath().equals(targetFile.getPath())) {

                                            fieldsOK = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Mode switching is locked while a worker runs.
        importRadioButton.setEnabled(aux);
        exportRadioButton.setEnabled(aux);

        // The option check boxes are usable only when idle and all paths validate.
        if(fieldsOK && aux) {

            overwriteCheckBox.setEnabled(true);
            addResultCheckBox.setEnabled(true);
            utmCheckBox.setEnabled(true);
        }
        else {

            overwriteCheckBox.setEnabled(false);
            addResultCheckBox.setEnabled(false);
            utmCheckBox.setEnabled(false);
        }

        if(importRadioButton.isSelected()) {

            // Each source field and its browse button are enabled only while idle and while their
            // own radio button is selected.
            sourceFileRadioButton.setEnabled(aux);
            sourceDirectoryRadioButton.setEnabled(aux);

            if(sourceFileRadioButton.isSelected()) {

                browseSourceFileAction.setEnabled(aux);
                sourceFileField.setEnabled(aux);
            }
            else {

                browseSourceFileAction.setEnabled(false);
                sourceFileField.setEnabled(false);
            }
            if(sourceDirectoryRadioButton.isSelected()) {

                browseSourceDirectoryAction.setEnabled(aux);
                sourceDirectoryField.setEnabled(aux);
            }
            else {

                browseSourceDirectoryAction.setEnabled(false);
                sourceDirectoryField.setEnabled(false);
            }

            browseTargetAction.setEnabled(aux);
            targetField.setEnabled(aux);

            objectsLabel.setEnabled(aux);
            // The spatial type applies to import only; export disables it below.
            spatialTypeComboBox.setEnabled(aux);
        }
        else if(exportRadioButton.isSelected()) {

            originalFileCheckBox.setEnabled(aux);

            // The original file row is usable only while idle and while its check box is ticked.
            boolean ok = originalFileCheckBox.isSelected() && aux;

            browseOriginalFileAction.setEnabled(ok);
            originalFileField.setEnabled(ok);

            vectorFileLabel.setEnabled(aux);
            browseVectorFileAction.setEnabled(aux);
            vectorFileField.setEnabled(aux);

            browseTargetXmlAction.setEnabled(aux);
            targetXmlField.setEnabled(aux);

            objectsLabel.setEnabled(false);
            spatialTypeComboBox.setEnabled(false);

        }

        // Start and Cancel are enabled in opposite states, both following aux.
        startAction.setEnabled(aux && fieldsOK);
        cancelAction.setEnabled(!aux);

        // The worker tasks pass false, so the final progress message stays visible after a run.
        if(resetProgress) {

            progressBar.resetTask();
        }
    }

    /**
     * Returns the source file(s).
     *
     * @return File(s)
     */
    private File[] getSourceFiles() {

        // Single-file mode returns one File even when it does not exist; Start checks existence
        // before calling this.
        ArrayList<File> fileList = new ArrayList<File>();

        if(sourceFileRadioButton.isSelected()) {

            fileList.add(new File(sourceFileField.getText()));
        }
        else if(sourceDirectoryRadioButton.isSelected()) {

            File dir = new File(sourceDirectoryField.getText());
            // The directory is scanned one level deep.
            File[] list = dir.listFiles();

            for(int i = 0; i < list.length; i++) {

                File file = list[i];

                // Only regular files whose absolute path ends in lower-case ".xml" are kept, in
                // listFiles order.
                if(file.isFile() && file.getAbsolutePath().endsWith(".xml")) {

                    fileList.add(file);
                }
            }
        }

        // An empty directory gives an empty array, which Start reports as "No source files".
        return (File[]) fileList.toArray((File[]) new File[0]);
    }

    /**
     * Returns the target file(s).
     *
     * @return File(s)
     */
    private File[] getTargetFiles(File[] files) {

        // The result is index-aligned with files; doImport pairs them by position.
        ArrayList<File> fileList = new ArrayList<File>();

        if(sourceFileRadioButton.isSelected()) {

            // Single-file mode uses the target field as is, whatever files holds.
            fileList.add(new File(targetField.getText()));
        }
        else if(sourceDirectoryRadioButton.isSelected()) {

            for(int i = 0; i < files.length; i++) {

                File sourceFile = files[i];
                File targetDir = new File(targetField.getText());

                // Each target is the source's name with an ovf extension, placed in the target
                // directory. For example, /in/a.xml with target /out gives /out/a.ovf.
                File targetFileAux = new File(Files.replaceExtension(sourceFile.getAbsolutePath(), "ovf"));

                fileList.add(new File(targetDir, targetFileAux.getName()));
            }
        }

        return (File[]) fileList.toArray((File[]) new File[0]);
    }

    /**
     * Does the real import.
     *
     * @throws Exception If something went wrong during import.
     */
    protected static void doImport(File[] gdaSourceFiles, int objectType, File[] gdaTargetFiles, boolean utmProjection,
                                   ProgressMonitor pm) throws Exception {

        // Sources and targets are paired by index. The caller makes sure both arrays have the same
        // length.
        for(int i = 0; i < gdaSourceFiles.length; i++) {

            String sourceFilePath = gdaSourceFiles[i].getAbsolutePath();
            Message.print("ContextInsightsSidePanel", "Source file =" + sourceFilePath);
            String targetFilePath = gdaTargetFiles[i].getAbsolutePath();
            Message.print("ContextInsightsSidePanel", "Target file =" + targetFilePath);

            // All files share one monitor. An exception stops the loop, leaving the files already
            // converted in place, and propagates to ImportTask.
            InsightUtil.convert(sourceFilePath, objectType, targetFilePath, utmProjection, pm);
        }
    }

    /**
     * Does the real export.
     *
     * @throws Exception If something went wrong during export.
     */
    protected static void doExport(String gdaOriginalSourceFile, String gdaSourceFile, String gdaTargetFile,
                                   ProgressMonitor pm) throws Exception {

        // A null original file selects the two-file export; otherwise the original XML is passed
        // first.
        if(gdaOriginalSourceFile != null) {

            InsightUtil.export(gdaOriginalSourceFile, gdaSourceFile, gdaTargetFile, pm);
        }
        else {

            InsightUtil.export(gdaSourceFile, gdaTargetFile, pm);
        }
    }

    /**
     * This method is called to let the tool manage the user actions.
     *
     * @param action that was performed
     */
    public void actionPerformed(ToolAction action) {

        // Dispatches by action identity. Each browse branch ends with updateEnabled, so states
        // refresh even when the dialog returns null.
        if(action == browseSourceFileAction) {

            String fileName = sourceFileField.getText();
            String title = Settings.getLanguage("torvibex_tools.context_insights.select.file.title", "Select File");

            // A null result leaves the field as it was; a chosen name without the xml extension
            // clears the field.
            fileName = DataLicenseTypeRestrictions.selectReadFile(title, mainPanel, fileName, xmlReadExtensions,
                    xmlReadDescriptions);
            if(fileName != null) {

                if(!ContextInsightsSidePanel.hasXmlExtension(fileName)) {

                    fileName = "";
                }

                sourceFileField.setText(fileName);

                updateTargetField();
            }

            updateEnabled(true);
        }
        else if(action == browseSourceDirectoryAction) {

            String dirName = sourceDirectoryField.getText();
            String title = Settings.getLanguage("torvibex_tools.context_insights.select.dir.title", "Select Directory");

            // Directory selection gets the XML filter and a null extra argument; a returned path
            // that does not exist clears the field.
            dirName = DataLicenseTypeRestrictions.selectReadDirectoryExt(title, mainPanel, dirName, xmlReadExtensions,
                    xmlReadDescriptions, null);

            if(dirName != null) {

                if(!new File(dirName).exists()) {

                    dirName = "";
                }

                sourceDirectoryField.setText(dirName);

                updateTargetField();
            }

            updateEnabled(true);
        }
        else if(action == browseTargetAction) {

            // The target browse offers a file dialog or a directory dialog, following the selected
            // source kind.
            if(sourceFileRadioButton.isSelected()) {

                String fileName = targetField.getText();

                // An empty field gives the dialog ".ovf" as its starting name.
                if(fileName.equals("")) {

                    fileName = ".ovf";
                }

                // The overwrite choice goes into the dialog through Properties and is read back
                // after it. This expects a Boolean under "overwrite" when a name is returned.
                Properties props = new Properties();
                props.put("overwrite", new Boolean(overwriteCheckBox.isSelected()));

                String title = Settings.getLanguage("torvibex_tools.context_insights.save.file.title", "Save File");

                fileName = FileSelection.selectWriteFile(title, mainPanel, fileName, ovfWriteExtensions,
                        ovfWriteDescriptions, props);

                if(fileName != null) {

                    overwriteCheckBox.setSelected(((Boolean) props.get("overwrite")).booleanValue());

                    if(!ContextInsightsSidePanel.hasOvfWriteExtension(fileName)) {

                        // A name without the ovf extension gets it appended, so "result" becomes
                        // "result.ovf".
                        fileName = fileName + ".ovf";
                    }

                    targetField.setText(fileName);
                }

                updateEnabled(true);
            }
            else if(sourceDirectoryRadioButton.isSelected()) {

                String dirName = targetField.getText();
                String title = Settings.getLanguage("torvibex_tools.context_insights.save.directory.title",
                        "Save Directory");
                // A null result keeps the previous target directory.
                dirName = FileSelection.selectWriteDirectory(title, mainPanel, dirName);

                if(dirName != null) {

                    targetField.setText(dirName);
                }

                updateEnabled(true);
            }
        }
        else if(action == browseOriginalFileAction) {

            String fileName = originalFileField.getText();
            String title = Settings.getLanguage("torvibex_tools.context_insights.select.file.title", "Select File");
            // These local arrays hold the same values as the XML read fields.
            String xmlReadExtensions1[] = {"xml"};
            String xmlReadDescriptions1[] = {"Extensible Markup Language format"};

            fileName = DataLicenseTypeRestrictions.selectReadFile(title, mainPanel, fileName, xmlReadExtensions1,
                    xmlReadDescriptions1);

            if(fileName != null) {

                // A pick without a ".xml" suffix is replaced by the bare ".xml", which then fails
                // updateEnabled's existence check.
                if(!fileName.endsWith(".xml")) {

                    fileName = ".xml";
                }

                originalFileField.setText(fileName);
            }

            updateEnabled(true);
        }
        else if(action == browseVectorFileAction) {

            String fileName = vectorFileField.getText();
            String title = Settings.getLanguage("torvibex_tools.context_insights.select.file.title", "Select File");

            fileName = DataLicenseTypeRestrictions.selectReadFile(title, mainPanel, fileName, ovfReadExtensions,
                    ovfReadDescriptions);

            if(fileName != null) {

                if(!ContextInsightsSidePanel.hasOvfReadExtension(fileName)) {

                    // A pick without the ovf extension becomes ".ovf". The target XML is then
                    // derived again from whatever was kept.
                    fileName = ".ovf";
                }

                vectorFileField.setText(fileName);

                updateTargetField();
            }

            updateEnabled(true);
        }
        else if(action == browseTargetXmlAction) {

            String fileName = targetXmlField.getText();

            if(fileName.equals("")) {

                fileName = ".xml";
            }

            String title = Settings.getLanguage("torvibex_tools.context_insights.save.file.title", "Save File");

            // The XML target dialog is given no Properties, so the overwrite check box is not
            // exchanged here.
            fileName = FileSelection.selectWriteFile(title, mainPanel, fileName, xmlWriteExtensions,
                    xmlWriteDescriptions);

            if(fileName != null) {

                if(!ContextInsightsSidePanel.hasXmlWriteExtension(fileName)) {

                    // A name without the xml extension gets ".xml" appended.
                    fileName = fileName + ".xml";
                }

                targetXmlField.setText(fileName);
            }

            updateEnabled(true);
        }
        else if(action == startAction) {

            // Start checks the paths again at click time and reports problems on the progress
            // monitor instead of starting.
            if(importRadioButton.isSelected()) {

                File sourceFile = null;

                if(sourceFileRadioButton.isSelected()) {

                    String sourceFileName = sourceFileField.getText();
                    sourceFile = new File(sourceFileName);

                    if(!sourceFile.exists()) {

                        progressBar.getMonitor().setMessage(
                                Settings.getLanguage("torvibex_tools.context_insights.source_file",
                                        "No source file available."));

                        return;
                    }
                }
                else if(sourceDirectoryRadioButton.isSelected()) {

                    String sourceDirectory = sourceDirectoryField.getText();
                    sourceFile = new File(sourceDirectory);

                    if(!sourceFile.exists()) {

                        progressBar.getMonitor().setMessage(
                                Settings.getLanguage("torvibex_tools.context_insights.source_dir", "No source directory."));

                        return;
                    }
                }

                // sourceFile stays null only when neither source radio button is selected.
                if(sourceFile == null) {

                    progressBar.getMonitor().setMessage(
                            Settings.getLanguage("torvibex_tools.context_insights.source_field", "No source field."));

                    return;
                }

                Message.print("ContextInsightsSidePanel", "Source field = " + sourceFile.getAbsolutePath());

                File[] sourceFiles = getSourceFiles();
                Message.print("ContextInsightsSidePanel", "Source files = " + sourceFiles.length);

                // A directory with no matching .xml files stops here.
                if(sourceFiles.length == 0) {

                    progressBar.getMonitor().setMessage(
                            Settings.getLanguage("torvibex_tools.context_insights.source_files", "No source files."));

                    return;
                }

                Message.print("ContextInsightsSidePanel", "Target field = " + targetField.getText());

                File[] targetFiles = getTargetFiles(sourceFiles);
                Message.print("ContextInsightsSidePanel", "Target files = " + targetFiles.length);

                if(targetFiles.length == 0) {

                    progressBar.getMonitor().setMessage(
                            Settings.getLanguage("torvibex_tools.context_insights.target_files", "No target files."));

                    return;
                }

                // doImport pairs files by index, so the two counts must match.
                if(sourceFiles.length != targetFiles.length) {

                    progressBar.getMonitor().setMessage(
                            Settings.getLanguage("torvibex_tools.context_insights.same_count", "Not the same count!"));

                    return;
                }

                // A false result stops the run and puts the overwrite notice on the progress
                // monitor.
                boolean ovr = ManageProjectUtils.overwriteExisting(overwriteCheckBox, targetFiles);
                Message.print("ContextInsightsSidePanel", "Overwrite existing? " + ovr);

                if(!ovr) {

                    ManageProjectUtils.setProgressMonitorOverwriteExists(progressBar.getMonitor());

                    return;
                }

                //Create a parallel thread to do the work.
                boolean utmProjection = utmCheckBox.isSelected();
                Message.print("ContextInsightsSidePanel", "Save as UTM projection = " + utmProjection);

                // The cast expects an ItemHolder whose object is an Integer spatial type code;
                // anything else throws here.
                ItemHolder holder = ((ItemHolder) spatialTypeComboBox.getSelectedItem());
                int spatialType = (Integer) holder.getObject();
                Message.print("ContextInsightsSidePanel", "Import spatial type = " + spatialType);

                // A worker is started only when none is running. The values are captured now, so
                // later edits to the fields do not reach the task.
                if(workerThread == null) {

                    workerThread = new Thread(new ImportTask(this, targetFiles, sourceFiles, spatialType, utmProjection));

                    workerThread.start();

                    // Called after start so aux is false: inputs lock and Cancel enables.
                    updateEnabled(true);
                }
            }
            else if(exportRadioButton.isSelected()) {

                // The original file is sent only when its check box is ticked; null selects the
                // two-file export.
                String gdaOriginalSourceFile = null;

                if(originalFileCheckBox.isSelected()) {

                    gdaOriginalSourceFile = originalFileField.getText();
                }
                Message.print("ContextInsightsSidePanel", "Original source file = " + gdaOriginalSourceFile);

                String gdaSourceFile = vectorFileField.getText();
                Message.print("ContextInsightsSidePanel", "Vector source file = " + gdaSourceFile);

                String gdaTargetFile = targetXmlField.getText();
                Message.print("ContextInsightsSidePanel", "Target file = " + gdaTargetFile);

                // Export checks overwriting for its single target file the same way import does
                // for its list.
                boolean ovr = ManageProjectUtils.overwriteExisting(overwriteCheckBox, new File(gdaTargetFile));
                Message.print("ContextInsightsSidePanel", "Overwrite existing? " + ovr);

                if(!ovr) {

                    ManageProjectUtils.setProgressMonitorOverwriteExists(progressBar.getMonitor());

                    return;
                }

                //Create a parallel thread to do the work.
                if(workerThread == null) {

                    // The strings are passed as they were when Start was clicked.
                    workerThread = new Thread(new ExportTask(this, gdaOriginalSourceFile, gdaSourceFile, gdaTargetFile));

                    workerThread.start();

                    updateEnabled(true);
                }
            }
        }
        else if(action == cancelAction) {

            // Cancel disables itself at once. The request stays on the monitor until the task's
            // finishing code reports "Canceled..." and resets it.
            cancelAction.setEnabled(false);

            this.progressBar.getMonitor().requestCancel();
        }
    }

    /**
     * Mode changes rebuild the rows before deriving the target, because updateTargetField and
     * updateEnabled both read the current mode.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        if(importRadioButton == evt.getSource()) {

            refreshPanels();
            updateTargetField();
            updateEnabled(true);
        }
        else if(exportRadioButton == evt.getSource()) {

            refreshPanels();
            updateTargetField();
            updateEnabled(true);
        }
        else if(sourceFileRadioButton == evt.getSource()) {

            // A source kind change swaps the target between file and directory form, so the target
            // is derived again.
            updateTargetField();
            updateEnabled(true);
        }
        else if(sourceDirectoryRadioButton == evt.getSource()) {

            updateTargetField();
            updateEnabled(true);
        }
        else if(originalFileCheckBox == evt.getSource()) {

            // Only the enabled states and validation change; no target is derived.
            updateEnabled(true);
        }
    }

    @Override
    public void keyPressed(KeyEvent ke) {
    }

    @Override
    public void keyReleased(KeyEvent ke) {

        // Re-validates after each release in either target field, so Start follows the typed path.
        if(ke.getSource() == targetField) {

            updateEnabled(true);
        }
        else if(ke.getSource() == targetXmlField) {

            updateEnabled(true);
        }
    }

    @Override
    public void keyTyped(KeyEvent ke) {
    }

    /**
     * Handles text dropped on one of the file fields.
     */
    @Override
    public boolean dropText(JTextField dtf) {

        // Drops are honoured only on fields belonging to the current mode.
        if(importRadioButton.isSelected()) {

            if(sourceFileField == dtf) {

                // A disabled field, for example while a worker runs, refuses the drop.
                if(sourceFileField.isEnabled() == false) {

                    return false;
                }

                // DataLicenseTypeRestrictions.checkFileName can reject the dropped name; the drop
                // is then refused.
                if(DataLicenseTypeRestrictions.checkFileName(dtf.getText()) == false) {

                    return false;
                }

                // The dropped text is already in the field. A name without the xml extension is
                // cleared instead of being kept.
                String fileName = sourceFileField.getText();

                if(!ContextInsightsSidePanel.hasXmlExtension(fileName)) {

                    sourceFileField.setText("");
                }

                updateTargetField();
                updateEnabled(true);

                // True reports the drop as handled.
                return true;
            }
        }
        else if(exportRadioButton.isSelected()) {

            if(originalFileField == dtf) {

                if(originalFileField.isEnabled() == false) {

                    return false;
                }

                if(DataLicenseTypeRestrictions.checkFileName(dtf.getText()) == false) {

                    return false;
                }

                String fileName = originalFileField.getText();

                // The original file uses the literal ".xml" suffix test, the same as
                // updateEnabled.
                if(!fileName.endsWith(".xml")) {

                    originalFileField.setText("");
                }

                updateEnabled(true);

                return true;
            }
            else if(vectorFileField == dtf) {

                if(vectorFileField.isEnabled() == false) {

                    return false;
                }

                if(DataLicenseTypeRestrictions.checkFileName(dtf.getText()) == false) {

                    return false;
                }

                String fileName = vectorFileField.getText();

                // A dropped non-ovf name is cleared; the target XML is then derived again.
                if(!ContextInsightsSidePanel.hasOvfReadExtension(fileName)) {

                    vectorFileField.setText("");
                }

                updateTargetField();
                updateEnabled(true);

                return true;
            }
        }

        // Drops on any other field, or in the other mode, are refused.
        return false;
    }

}
