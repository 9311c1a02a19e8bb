/*
 * Builds and drives a wizard step for managing a project's image annotations. The user picks a
 * type (blur, erase or object), a source (one XML/CSV file per resource, or per-image files) and a
 * replace or add mode, then starts an import, delete or refresh. The constructor creates every
 * control once, and updateLayout refills three dynamic panels from the current radio selections.
 * enabledComponents sets what can be used from the running flag and from whether the path field
 * names an existing file. Button events go through actionPerformed to startAction, which runs
 * doAction, doActionDelete or doActionReprocess on a worker thread that reports through the
 * progress bar's monitor. createImagePixelFiles is a static entry point that imports boxes from
 * asset snapshots without this panel.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.annotation.AnnotationManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurEraseActions;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.detector.annotations.AnnotationUtil;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UserLevel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Manage annotations (segmentations + boxes)
 */
public final class AnnotationsStep implements DropTextField.TargetListener, I_WizardStep2, ActionListener {

    /**
     * Resolved once when the class loads and used only as the prefix of the browse dialog title.
     */
    private static final String DIALOG_TITLE = Settings.getLanguage("ext_panorama.annotations.dialog.title", "Annotations");
    /**
     * Supplies the context used by every action: the project data type, the extension home
     * directory, and closeAllViewers, which is called before an action runs.
     */
    private PanoramaViewer viewer;
    private JPanel mainPanel;
    private JRadioButton blurButton;
    private JRadioButton eraseButton;
    private JRadioButton objectButton;
    private JRadioButton perResourceButton;
    private JRadioButton perImageButton;
    private JRadioButton replaceButton;
    private JRadioButton addButton;
    private JLabel copyLabel;
    private JTextField filePathField;
    private JButton objects2DButton;
    private JButton segmentations2DButton;
    private JButton genericButton;
    private JButton deleteAllButton;
    private JButton openLocationButton;
    private JButton updateButton;
    private JButton browseButton;
    /**
     * importPanel, modePanel and actionPanel are emptied and refilled by updateLayout.
     * fileSelectionPanel is built once and only placed into importPanel while the per-resource
     * source is selected.
     */
    private JPanel importPanel;
    private JPanel fileSelectionPanel;
    private JPanel modePanel;
    private JPanel actionPanel;
    private ToolProgressBar progressBar;
    /**
     * Set to true on the event thread in startAction before the worker starts, and reset through
     * invokeLater once the worker ends. While it is true, enabledComponents disables every
     * control, and setOptionalFile, dropText, startAction, activatedStep and the open-location
     * handler return without doing anything.
     */
    private boolean running;

    public AnnotationsStep(PanoramaViewer viewer) {
        this.viewer = viewer;
        this.mainPanel = WizardStyle.getPanel();
        WizardStyle.stepTitle(mainPanel, getDescription());


        blurButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("ext_panorama.annotations.radiobutton.blur", "Blur"));
        blurButton.addActionListener(this);

        eraseButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("ext_panorama.annotations.radiobutton.erase", "Erase"));
        eraseButton.addActionListener(this);


        objectButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("ext_panorama.annotations.radiobutton.object", "Object"));
        objectButton.addActionListener(this);

        // Blur and erase join the group and the type row only when BlurEraseActions reports
        // blurring listeners. Otherwise object is the only visible type choice, which matches the
        // default that activatedStep selects.
        ButtonGroup bg1 = new ButtonGroup();
        if (BlurEraseActions.hasBlurringListeners()) bg1.add(blurButton);
        if (BlurEraseActions.hasBlurringListeners()) bg1.add(eraseButton);
        bg1.add(objectButton);

        JPanel annotationPanel = OrbitComponents.createPanel(new HorizontalLayout());
        annotationPanel.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama." +
                "annotations.text0", "Type") + " : "));
        if (BlurEraseActions.hasBlurringListeners()) annotationPanel.add(blurButton, HorizontalLayout.place(10));
        if (BlurEraseActions.hasBlurringListeners()) annotationPanel.add(eraseButton, HorizontalLayout.place(10));
        annotationPanel.add(objectButton, HorizontalLayout.place(10));


        perResourceButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("ext_panorama.annotations.radiobutton.per_resource", "XML/CSV per Resource"));
        perResourceButton.addActionListener(this);
        perImageButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("ext_panorama.annotations.radiobutton.per_image", "XML per Image"));
        perImageButton.addActionListener(this);

        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(perResourceButton);
        bg2.add(perImageButton);

        JPanel sourcePanel = OrbitComponents.createPanel(new HorizontalLayout());
        sourcePanel.add(OrbitComponents.createLabel(OrbitNaming.getTextSource() + " : "), HorizontalLayout.place(0));
        sourcePanel.add(perResourceButton, HorizontalLayout.place(10));
        sourcePanel.add(perImageButton, HorizontalLayout.place(10));

        // actionPerformed recognises events by comparing the event source with these fields, so
        // the buttons stored here must be the same instances that fire events to this step.
        replaceButton = ManageProjectUtils.getRadioButtonReplace(this);
        addButton = ManageProjectUtils.getRadioButtonAdd(this);

        ButtonGroup bg3 = new ButtonGroup();
        bg3.add(replaceButton);
        bg3.add(addButton);

        // Starts empty. Whether it later holds the replace/add pair or the copy label depends on
        // the source selection at the time updateLayout runs.
        modePanel = OrbitComponents.createPanel(new HorizontalLayout());

        objects2DButton = ManageProjectUtils.get2DObjectsButton(this);
        segmentations2DButton = ManageProjectUtils.get2DSegmentationsButton(this);

        genericButton = ManageProjectUtils.getGenericButton(this);

        deleteAllButton = ManageProjectUtils.getDeleteAllButton(this);

        copyLabel = OrbitComponents.createLabel(
                Settings.getLanguage("ext_panorama.annotations.label.copy",
                        "Move all image annotation files in the camera directory"));
        openLocationButton = ManageProjectUtils.getOpenFileLocationButton(this);
        updateButton = OrbitComponents.createButton(Settings.getLanguage(
                "ext_panorama.annotations.button.update", "Update Image Annotation Dataset"));
        updateButton.addActionListener(this);

        actionPanel = OrbitComponents.createPanel(new HorizontalLayout());

        progressBar = new ToolProgressBar();


        filePathField = OrbitLookAndFeel.getFileSelectionTextField(270);
        // With this step registered as the TargetListener, a drop onto the path field leads to a
        // dropText call that validates the dropped path.
        new DropTextField(filePathField, this);
        browseButton = OrbitLookAndFeel.getFileSelectionButton();
        browseButton.addActionListener(this);

        fileSelectionPanel = OrbitLookAndFeel.getFileSelectionPanel(filePathField, browseButton);
        importPanel = OrbitComponents.createPanel(new HorizontalLayout());

        // The order of these additions fixes the vertical order of the rows: type, source, the
        // Import heading, file selection, mode, actions, delete-all and the progress bar.
        this.mainPanel.add(annotationPanel, VerticalLayout.place(5));
        this.mainPanel.add(sourcePanel, VerticalLayout.place(15));
        WizardStyle.text(mainPanel, Settings.getLanguage("ext_panorama.annotations.text2", "Import") + " : ", 15);
        WizardStyle.components(mainPanel, new JComponent[]{importPanel}, 0);
        WizardStyle.components(mainPanel, new JComponent[]{modePanel}, 2);
        WizardStyle.components(mainPanel, new JComponent[]{actionPanel}, 2);
        WizardStyle.components(mainPanel, new JComponent[]{deleteAllButton}, 8);
        this.mainPanel.add(progressBar.getComponent(), VerticalLayout.place(5, true));

        // Fills the dynamic panels from whatever selection exists now. activatedStep later sets
        // the defaults and rebuilds the panels again.
        updateLayout();
        enabledComponents();
    }

    /**
     * true : user level 2 and the project has a "Panorama" or "Planar" dataset
     */
    public static boolean canImportDeleteAnnotations(Project project) {
        // Any exception from the user-level lookup or the dataset access is logged and treated as
        // false. For example, user level 2 with only a "Planar" dataset gives true, while level 1
        // returns false before the project is touched.
        try {
            if (UserLevel.getUserLevel() != 2) return false;

            I_DataSet panorama = project.getDataSet("Panorama");
            I_DataSet planar = project.getDataSet("Planar");

            if (panorama != null || planar != null) return true;
            return false;
        } catch (Exception e) {
            Message.printError("AnnotationsStep", e, "Error while check annotations availability.");
            return false;
        }
    }

    /**
     * Each check that fails returns silently and leaves the field and selections untouched. With
     * checkAnnotation set, an accepted file also forces the object type, the per-resource source
     * and add mode, so the import buttons appear at once.
     */
    public final void setOptionalFile(String fileName, boolean checkAnnotation) {

        //check fileName
        if (fileName == null || fileName.trim().length() == 0) {
            return;
        }
        Message.print("AnnotationsStep", "Try to set optional filename : " + fileName);

        //check running
        if (running) {
            return;
        }

        //check enabled filePathField
        if (!filePathField.isEnabled()) {
            return;
        }

        //check validity
        File f = new File(fileName);
        // isFile rejects both paths that do not exist and directories.
        if (!f.isFile()) {
            return;
        }
        // The suffix test is case-sensitive, so "/data/boxes.CSV" is rejected even though the file
        // exists.
        if (!hasAllowedExtension(f.getPath(), new String[]{".xml", ".csv"})) {
            return;
        }

        filePathField.setText(f.getPath());
        if (checkAnnotation) {
            objectButton.setSelected(true);
            perResourceButton.setSelected(true);
            addButton.setSelected(true);
        }
        // The layout is rebuilt before enablement is refreshed, so the buttons for the new
        // selection are in place when their enabled state is set.
        updateLayout();
        enabledComponents();
    }

    /**
     * For the per-resource source, shows the file selector and the replace/add pair. The action
     * buttons appear only once a mode is chosen, and the segmentations button only for the object
     * type. For the per-image source, shows the copy label, open-location and update buttons. With
     * no source selected, all three panels stay empty. revalidate and repaint are needed because
     * the panels' children change after they are displayed.
     */
    private void updateLayout() {
        importPanel.removeAll();
        modePanel.removeAll();
        actionPanel.removeAll();

        if (perResourceButton.isSelected()) {
            importPanel.add(fileSelectionPanel, HorizontalLayout.place(0));

            modePanel.add(replaceButton, HorizontalLayout.place(0));
            modePanel.add(addButton, HorizontalLayout.place(10));

            if (replaceButton.isSelected() || addButton.isSelected()) {
                actionPanel.add(objects2DButton, HorizontalLayout.place(0));
                if (objectButton.isSelected()) {
                    actionPanel.add(segmentations2DButton, HorizontalLayout.place(5));
                }
                actionPanel.add(genericButton, HorizontalLayout.place(5));
            }
        } else if (perImageButton.isSelected()) {
            modePanel.add(copyLabel, HorizontalLayout.place(0));
            actionPanel.add(openLocationButton, HorizontalLayout.place(0));
            actionPanel.add(updateButton, HorizontalLayout.place(5));
        }

        importPanel.revalidate();
        importPanel.repaint();

        modePanel.revalidate();
        modePanel.repaint();

        actionPanel.revalidate();
        actionPanel.repaint();
    }

    /**
     * Uses a plain suffix match. With {".xml", ".csv"}, "a.xml" passes but "a.XML" and a bare
     * "xml" fail. A null or blank name returns false before the list is read.
     */
    private static boolean hasAllowedExtension(final String fileName, final String[] allowedExts) {
        if (fileName == null || fileName.trim().length() == 0) {
            return false;
        }

        for (int i = 0; i < allowedExts.length; i++) {
            String ext = allowedExts[i];
            if (fileName.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only the suffix of the field text, not whether the file exists. The caller gets null
     * on a mismatch and then aborts with the wrong-file message. For example, with {".xml"} a
     * ".csv" path yields null.
     */
    private String getValidFilePath(String[] allowedExts) {

        String fileName = filePathField.getText();

        if (hasAllowedExtension(fileName, allowedExts)) {
            File f = new File(fileName);
            return f.getPath();
        }

        return null;
    }

    /**
     * Has two regimes. While running, everything is disabled. Otherwise the type, source, delete
     * and per-image controls are enabled, while replace, add and the three import buttons follow
     * fileAvailable.
     */
    protected final void enabledComponents() {

        if (running) {
            blurButton.setEnabled(false);
            eraseButton.setEnabled(false);
            objectButton.setEnabled(false);
            perResourceButton.setEnabled(false);
            perImageButton.setEnabled(false);
            replaceButton.setEnabled(false);
            addButton.setEnabled(false);
            objects2DButton.setEnabled(false);
            segmentations2DButton.setEnabled(false);
            genericButton.setEnabled(false);
            deleteAllButton.setEnabled(false);
            copyLabel.setEnabled(false);
            openLocationButton.setEnabled(false);
            updateButton.setEnabled(false);
            filePathField.setEnabled(false);
            browseButton.setEnabled(false);
            return;
        }

        boolean fileAvailable = false;

        String fileName = filePathField.getText();
        // Blankness is tested on the trimmed text, but the File is built from the untrimmed text.
        // exists() also holds for directories, so a directory path enables the import buttons.
        if (fileName != null && fileName.trim().length() != 0) {
            File f = new File(fileName);
            if (f.exists()) {
                fileAvailable = true;
            }
        }

        blurButton.setEnabled(true);
        eraseButton.setEnabled(true);
        objectButton.setEnabled(true);
        perResourceButton.setEnabled(true);
        perImageButton.setEnabled(true);
        replaceButton.setEnabled(fileAvailable);
        addButton.setEnabled(fileAvailable);
        objects2DButton.setEnabled(fileAvailable);
        segmentations2DButton.setEnabled(fileAvailable);
        genericButton.setEnabled(fileAvailable);
        deleteAllButton.setEnabled(true);
        copyLabel.setEnabled(true);
        openLocationButton.setEnabled(true);
        updateButton.setEnabled(true);
        filePathField.setEnabled(true);
        browseButton.setEnabled(true);
    }

    /**
     * The name and description are localised through Settings and fall back to the English
     * defaults shown.
     */
    @Override
    public final String getUserName() {
        return Settings.getLanguage("ext_panorama.annotations.name", "Annotations");
    }

    @Override
    public final String getDescription() {
        return Settings.getLanguage("ext_panorama.annotations.description", "Manage annotations");
    }

    @Override
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * This step provides no help panel.
     */
    @Override
    public final JComponent getHelpComponent() {
        return null;
    }

    /**
     * This step is always enabled and complete, and canProceed also returns true, so it never
     * blocks wizard navigation.
     */
    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isCompleted() {
        return true;
    }

    /**
     * Resets the step to its defaults each time it is shown, unless a task is still running, in
     * which case the step is left as it is. Clearing the path disables the file-dependent controls
     * until a file is chosen again.
     */
    @Override
    public final void activatedStep() {
        if (running) return;

        if (BlurEraseActions.hasBlurringListeners()) {
            blurButton.setSelected(true);
        } else {
            objectButton.setSelected(true);
        }

        perResourceButton.setSelected(true);
        replaceButton.setSelected(true);
        filePathField.setText("");
        // Clears any finished state and message left on the progress bar by an earlier run before
        // the panels are rebuilt.
        ManageProjectUtils.finishedAnalyzing(progressBar);
        ManageProjectUtils.clearProgressMonitor(progressBar);
        updateLayout();
        enabledComponents();
    }

    @Override
    public final boolean canProceed() {
        return true;
    }

    /**
     * This step ignores wizard events.
     */
    @Override
    public final void processEvent(String event, Object param) {
    }

    /**
     * Runs action 4, triggered by the update button. For blur or erase, the count is the size of
     * the list from refreshOverviewDataSet, and a null list ends the method without finishing the
     * task or setting a message. For object, the count comes from refreshing the annotations file
     * in the extension home. If neither type is selected, nothing happens.
     */
    protected final void doActionReprocess(final Project project, final ProgressMonitor monitor) {

        if (blurButton.isSelected() || eraseButton.isSelected()) {
            final ArrayList counters = BlurEraseActions.refreshOverviewDataSet(project, monitor);
            if (counters == null) return;
            final int counter = counters.size();

            String msg = Settings.getLanguage("ext_panorama.annotations.reprocess",
                    "Number of refreshed dataset objects") + " : " + counter;
            monitor.finishTask();
            monitor.setMessage(msg);
        } else if (objectButton.isSelected()) {
            final File dir = viewer.getContext().getExtensionHome();
            final int counter = AnnotationManager.refreshAnnotationsFile(dir, project, monitor);

            // The pixel extension is updated only when at least one object was refreshed.
            if (counter > 0) {
                PixelsManager.setExtensionAfterDeletingOrImportingFiles(project, monitor);
            }

            String msg = Settings.getLanguage("ext_panorama.annotations.reprocess",
                    "Number of refreshed dataset objects") + " : " + counter;
            monitor.finishTask();
            monitor.setMessage(msg);
        }
    }

    /**
     * Runs action 3. For blur or erase, the blur flag tells deleteAllFiles which kind to delete,
     * and getSumItems totals the returned counters. For object, segmentation files are deleted
     * first, then pixel files, and then the annotations file is rewritten with false and no
     * counters. For example, 3 segmentation files and 5 box files report 8.
     */
    protected final void doActionDelete(final Project project, final ProgressMonitor monitor) {

        if (blurButton.isSelected() || eraseButton.isSelected()) {
            final ArrayList counters = BlurEraseActions.deleteAllFiles(project, blurButton.isSelected(), monitor);

            int counter = AnnotatedDataSet.getSumItems(counters);

            String msg = Settings.getLanguage("ext_panorama.annotations.delete", "Number of deleted files") + " : " + counter;
            monitor.finishTask();
            monitor.setMessage(msg);
        } else if (objectButton.isSelected()) {
            int segmentation_counter;
            int box_counter;

            segmentation_counter = SegmentationManager.deleteSegmentationFiles(project, monitor);
            box_counter = PixelsManager.deletePixelFiles(project, monitor);
            AnnotationUtil.writeAnnotationsFile(project.getProjectDirectory(), false, null, viewer.getContext().getExtensionHome(), monitor);

            // Only deleted box files trigger the extension update. Deleting segmentations alone
            // does not.
            if (box_counter > 0) {
                PixelsManager.setExtensionAfterDeletingOrImportingFiles(project, monitor);
            }

            int counter = segmentation_counter + box_counter;

            String msg = Settings.getLanguage("ext_panorama.annotations.delete", "Number of deleted files") + " : " + counter;
            monitor.finishTask();
            monitor.setMessage(msg);
        }
    }

    /**
     * Action codes are 0 for 2D objects (XML only), 1 for 2D segmentations (XML only, handled only
     * for the object type) and 2 for a generic XML or CSV file. Nothing happens unless a replace
     * or add mode is selected. Each branch finishes the monitor task with a count or the
     * wrong-file message.
     */
    protected final void doAction(final Project project, final int action, final ProgressMonitor monitor) {

        if (blurButton.isSelected() || eraseButton.isSelected()) {
            final boolean isBlur = blurButton.isSelected();

            if (replaceButton.isSelected() || addButton.isSelected()) {
                final boolean isAdding = addButton.isSelected();

                // Imports blur or erase boxes from the XML file. The overview dataset is refreshed
                // only when at least one box was imported.
                if (action == 0) {
                    String filePath = getValidFilePath(new String[]{".xml"});
                    if (filePath == null) {
                        monitor.finishTask();
                        monitor.setMessage(Settings.getLanguage("ext_panorama.annotations.wrong_file", "Selected file can't be used!"));
                        return;
                    }
                    final int counter = BlurEraseActions.import2DBoxesWithInsightFile2(project, isBlur, isAdding, filePath, monitor);

                    if (counter > 0) {
                        BlurEraseActions.refreshOverviewDataSet(project, monitor);
                    }

                    // The replace text is the default and is swapped for the add text when add
                    // mode is selected. The same pattern is used in every branch below.
                    String msg = Settings.getLanguage("ext_panorama.annotations.box.replace", "Number of replaced boxes") + " : " + counter;
                    if (isAdding) {
                        msg = Settings.getLanguage("ext_panorama.annotations.box.add", "Number of added boxes") + " : " + counter;
                    }
                    monitor.finishTask();
                    monitor.setMessage(msg);
                } else if (action == 2) {
                    String filePath = getValidFilePath(new String[]{".xml", ".csv"});
                    if (filePath == null) {
                        monitor.finishTask();
                        monitor.setMessage(Settings.getLanguage("ext_panorama.annotations.wrong_file", "Selected file can't be used!"));
                        return;
                    }
                    // Generic imports return per-dataset counters, and the reported number is
                    // their sum.
                    final ArrayList counters = BlurEraseActions.import2DBoxesWithGenericFile(project, isBlur, isAdding, filePath, monitor);
                    final int counter = AnnotatedDataSet.getSumItems(counters);

                    String msg = Settings.getLanguage("ext_panorama.annotations.box.replace", "Number of replaced boxes") + " : " + counter;
                    if (isAdding) {
                        msg = Settings.getLanguage("ext_panorama.annotations.box.add", "Number of added boxes") + " : " + counter;
                    }
                    monitor.finishTask();
                    monitor.setMessage(msg);
                }
            }
        } else if (objectButton.isSelected()) {

            // Replacing is derived from the replace button, the inverse of the isAdding flag
            // above, and the pixel and segmentation managers take this replace flag.
            if (replaceButton.isSelected() || addButton.isSelected()) {
                final boolean isReplacing = replaceButton.isSelected();

                if (action == 0) {
                    String filePath = getValidFilePath(new String[]{".xml"});
                    if (filePath == null) {
                        monitor.finishTask();
                        monitor.setMessage(Settings.getLanguage("ext_panorama." +
                                "annotations.wrong_file", "Selected file can't be used!"));
                        return;
                    }
                    final File dir = viewer.getContext().getExtensionHome();
                    // When something is imported, the annotations file is refreshed first and the
                    // pixel extension is updated second, each only when the count is positive.
                    final int counter = PixelsManager.importPixelBoxesWithInsightsFile2(isReplacing, project, filePath, monitor);

                    if (counter > 0) {
                        AnnotationManager.refreshAnnotationsFile(dir, project, monitor);
                    }

                    if (counter > 0) {
                        PixelsManager.setExtensionAfterDeletingOrImportingFiles(project, monitor);
                    }

                    String msg = Settings.getLanguage("ext_panorama.annotations.replace", "Number of replaced annotations") + " : " + counter;
                    if (!isReplacing) {
                        msg = Settings.getLanguage("ext_panorama.annotations.add", "Number of added annotations") + " : " + counter;
                    }
                    monitor.finishTask();
                    monitor.setMessage(msg);
                } else if (action == 1) {
                    String filePath = getValidFilePath(new String[]{".xml"});
                    if (filePath == null) {
                        monitor.finishTask();
                        monitor.setMessage(Settings.getLanguage("ext_panorama.annotations.wrong_file", "Selected file can't be used!"));
                        return;
                    }
                    final File dir = viewer.getContext().getExtensionHome();
                    // For segmentations, only the annotations file is refreshed; the pixel
                    // extension is not touched.
                    final int counter = SegmentationManager.import2DSegmentationsWithInsightsFile(isReplacing, project, filePath, monitor);

                    if (counter > 0) {
                        AnnotationManager.refreshAnnotationsFile(dir, project, monitor);
                    }

                    String msg = Settings.getLanguage("ext_panorama.annotations.segmentation.replace",
                            "Number of replaced segmentations") + " : " + counter;
                    if (!isReplacing) {
                        msg = Settings.getLanguage("ext_panorama.annotations.segmentation,add",
                                "Number of added segmentations") + " : " + counter;
                    }
                    monitor.finishTask();
                    monitor.setMessage(msg);
                } else if (action == 2) {
                    String filePath = getValidFilePath(new String[]{".xml", ".csv"});
                    if (filePath == null) {
                        monitor.finishTask();
                        monitor.setMessage(Settings.getLanguage("ext_panorama.annotations.wrong_file", "Selected file can't be used!"));
                        return;
                    }

                    // When counters are returned, they are written straight into the annotations
                    // file with the true flag instead of going through a refresh from the
                    // extension home.
                    final ArrayList counters = PixelsManager.importPixelObjectsWithGenericFile(isReplacing, project, filePath, monitor);
                    if (counters != null)
                        AnnotationUtil.writeAnnotationsFile(project.getProjectDirectory(), true, counters, viewer.getContext().getExtensionHome(), monitor);
                    final int counter = AnnotatedDataSet.getSumItems(counters);

                    if (counter > 0) {
                        PixelsManager.setExtensionAfterDeletingOrImportingFiles(project, monitor);
                    }

                    String msg = Settings.getLanguage("ext_panorama.annotations.replace", "Number of replaced annotations") + " : " + counter;
                    if (!isReplacing) {
                        msg = Settings.getLanguage("ext_panorama.annotations.add", "Number of added annotations") + " : " + counter;
                    }
                    monitor.finishTask();
                    monitor.setMessage(msg);
                }
            }
        }
    }

    /**
     * Aborts without feedback while a task runs or when no project data type or project exists.
     * Viewers are closed and controls are disabled on the event thread before the worker starts,
     * so a second click is ignored. The worker maps 3 to delete, 4 to refresh and any other code
     * to doAction.
     */
    private void startAction(final int action) {

        if (running) {
            return;
        }

        final MoMaDataType dataType = viewer.getContext().getProjectDataType();
        if (dataType == null) {
            return;
        }

        final Project project = dataType.getProject();
        if (project == null) {
            return;
        }

        this.viewer.closeAllViewers();

        running = true;
        enabledComponents();

        Message.print("AnnotationsStep", "Start manage annotations");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (action == 3) {
                        doActionDelete(project, progressBar.getMonitor());
                    } else if (action == 4) {
                        doActionReprocess(project, progressBar.getMonitor());
                    } else {
                        doAction(project, action, progressBar.getMonitor());
                    }

                    // Data sets are reloaded on the worker thread only when the action returns
                    // normally. An exception is logged and skips this refresh.
                    dataType.refreshDataSets();
                } catch (Exception e) {
                    Message.printError("AnnotationsStep", e, "Error while manage annotations");
                }

                // Reached after both success and a caught exception. Swing state is reset through
                // invokeLater because the worker is not the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                        enabledComponents();
                    }
                });
                Message.print("AnnotationsStep", "Manage annotations done");
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and does not use the running flag or this step's controls. In
     * replace mode, existing pixel files are deleted before the snapshots are imported. The
     * annotations file, the pixel extension and the data sets are updated only when at least one
     * box was imported. A missing data type or project is logged and ends the method without
     * touching the monitor.
     */
    public static void createImagePixelFiles(final PanoramaViewer viewer, final ArrayList<AssetSnapshot> asses,
                                             final boolean isReplacing, final ProgressMonitor pm) {
        try {
            final MoMaDataType dataType = viewer.getContext().getProjectDataType();
            if (dataType == null) {
                Message.printError("AnnotationsStep", "No project datatype found!");
                return;
            }

            final Project project = dataType.getProject();
            if (project == null) {
                Message.printError("AnnotationsStep", "No project found!");
                return;
            }

            viewer.closeAllViewers();

            Message.print("AnnotationsStep", "Number of asset snapshots = " + asses.size());

            final File dir = viewer.getContext().getExtensionHome();

            if (isReplacing) PixelsManager.deletePixelFiles(project, pm);

            final int counter = PixelsManager.importPixelBoxesWithAssetSnapshots(isReplacing, project, asses, pm);
            Message.print("AnnotationsStep", "Imported counter = " + counter);

            if (counter > 0) {
                AnnotationManager.refreshAnnotationsFile(dir, project, pm);
            }

            if (counter > 0) {
                PixelsManager.setExtensionAfterDeletingOrImportingFiles(project, pm);
            }

            if (counter > 0) {
                dataType.refreshDataSets();
            }

            String msg = Settings.getLanguage("ext_panorama.annotations.replace", "Number of replaced annotations") + " : " + counter;
            if (!isReplacing) {
                msg = Settings.getLanguage("ext_panorama.annotations.add", "Number of added annotations") + " : " + counter;
            }
            pm.finishTask();
            pm.setMessage(msg);
        } catch (Exception ex) {
            // Any exception is logged and ends the method, and no result message is set on the
            // monitor.
            Message.printError("AnnotationsStep", ex, "Error while creating image pixel files.");
        }
    }

    /**
     * Radio-button events only rebuild the layout, because enablement depends on running and the
     * path, not on selections. Buttons map to action codes: objects 0, segmentations 1, generic 2,
     * delete all 3, update 4.
     */
    @Override
    public final void actionPerformed(ActionEvent ev) {

        if (ev.getSource() == blurButton) {
            updateLayout();
        } else if (ev.getSource() == eraseButton) {
            updateLayout();
        } else if (ev.getSource() == objectButton) {
            updateLayout();
        } else if (ev.getSource() == perResourceButton) {
            updateLayout();
        } else if (ev.getSource() == perImageButton) {
            updateLayout();
        } else if (ev.getSource() == replaceButton) {
            updateLayout();
        } else if (ev.getSource() == addButton) {
            updateLayout();
        } else if (ev.getSource() == objects2DButton) {
            startAction(0);
        } else if (ev.getSource() == segmentations2DButton) {
            startAction(1);
        } else if (ev.getSource() == genericButton) {
            startAction(2);
        } else if (ev.getSource() == deleteAllButton) {
            startAction(3);
        } else if (ev.getSource() == openLocationButton) {
            // Runs directly on the event thread without setting running. For each image-type
            // directory of the project, it opens the "original" subfolder when that folder exists.
            if (running) {
                return;
            }
            final MoMaDataType pdt = viewer.getContext().getProjectDataType();
            if (pdt == null) {
                return;
            }
            final Project p = pdt.getProject();
            if (p == null) {
                return;
            }
            final ArrayList<File> imgRoots = MappingUtil.getImageTypeDirectories(p.getProjectDirectory());

            for (int i = 0; i < imgRoots.size(); i++) {
                File imgRoot = imgRoots.get(i);
                File assetRoot = new File(imgRoot, "original");
                if (assetRoot.exists()) {
                    Document.openDocument(assetRoot.getAbsolutePath());
                }
            }
        } else if (ev.getSource() == updateButton) {
            startAction(4);
        } else if (ev.getSource() == browseButton) {

            // The current path, if any, is preselected in the dialog. A chosen file is kept only
            // if its suffix passes the same dotted-extension check. Only enablement is refreshed
            // afterwards, since the path does not affect the layout.
            String title = DIALOG_TITLE + " - " + Settings.getLanguage("ext_panorama.annotations.import.title", "Select file");
            String currentFileName = null;
            String fileName = filePathField.getText();
            if (fileName != null && fileName.trim().length() > 0) {
                File f = new File(fileName);
                currentFileName = f.getPath();
            }
            String fn = FileSelection.selectReadFile(title, null, currentFileName, new String[]{"xml", "csv"},
                    new String[]{"Extensible Markup Language format", "Comma-Separated Values format"});

            if (fn != null) {
                if (hasAllowedExtension(fn, new String[]{".xml", ".csv"})) {
                    filePathField.setText(fn);
                    enabledComponents();
                }
            }
        }
    }

    /**
     * Validates the text currently in the target field and reports acceptance to DropTextField. A
     * rejection returns false without clearing the field here. Any field other than filePathField
     * is refused.
     */
    @Override
    public final boolean dropText(JTextField target) {

        if (running) {
            return false;
        }

        //filePathField
        if (filePathField == target) {
            if (!filePathField.isEnabled()) {
                return false;
            }

            File f = new File(target.getText());

            if (!f.isFile()) {
                return false;
            }

            if (!hasAllowedExtension(f.getPath(), new String[]{".xml", ".csv"})) {
                return false;
            }

            enabledComponents();
            return true;
        }

        return false;
    }
}
