/*
 * Builds and runs one wizard step that imports a digital terrain model into the open project's
 * folder or removes it. The same step edits the project's reference Z, its missing-sample value
 * and, in visionmap mode, its local height offset. The constructor lays out label/control rows and
 * creates some controls only under conditions; later code treats a null control as absent. Button
 * clicks reach actionPerformed, which picks a DEM, OMI or raster branch from the chosen file and
 * runs the copy or conversion on a new thread, then posts updateComponents back to the event
 * thread. Key releases in the text fields write values straight into the Project, and the wizard's
 * "activatedStep" event resynchronises the fields with it.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Acts as its own ActionListener and KeyListener for every control, so the handlers tell controls
 * apart by comparing the event source with the component fields below.
 */
public final class ImportDtmStep implements I_WizardStep2, ActionListener, KeyListener {

    //==============  Global ==============

    private SetupWizard wizard;

    /**
     * Supplies the Project, its data type and the extension. The constructor calls getProject() on
     * it without a null check, so a project must be open when the step is built.
     */
    private ObliqueViewerManager viewerManager;

    /**
     * Only the value "visionmap" changes behaviour, by adding the local height offset row. A null
     * mode makes the constructor throw at mode.equals.
     */
    private String mode;
    
    /**
     * When true, no remove row is built and removeButton stays null; updateComponents and
     * actionPerformed both depend on that.
     */
    private boolean hideRemove;

    // ============== Components ==============

    private JButton chooseButton;

    /**
     * Stays null unless the project reported a reference Z when the step was built; keyReleased
     * and updateComponents skip it when it is null.
     */
    private JTextField referenceZField;

    /**
     * Always created, so updateComponents writes to it without a null check.
     */
    private JTextField missingSampleField;

    /**
     * Created only in visionmap mode. activatedStep and keyReleased depend on it staying null in
     * every other mode.
     */
    private JTextField localHeightOffsetField;

    /**
     * Null when hideRemove is true. Otherwise updateComponents refreshes its enabled state after
     * each import or removal.
     */
    private JButton removeButton;

    /**
     * Root panel returned by getComponent. It is also the parent for the file chooser and for
     * every message dialog, including the dialogs raised from worker threads.
     */
    private JPanel panel;

    // ============== Builder ==============

    public ImportDtmStep(SetupWizard wizard, ObliqueViewerManager viewerManager, String mode, boolean hideRemove) {
        // viewerManager must be assigned before the project lookup further down in the
        // constructor.
        this.wizard = wizard;
        this.viewerManager = viewerManager;
        this.mode = mode;
        this.hideRemove = hideRemove;

        // Create panel

        panel = WizardStyle.getPanel();

        // Header

        WizardStyle.stepTitle(panel, getDescription());

        WizardStyle.text(panel, Settings.getLanguage("oblique.generic.import.dtm.text", "Importing or removing the digital terrain model."), 5);

        // Fields panel

        JPanel heightPanel = OrbitComponents.createPanel(new TableLayout(2, 10));

        // Local height offset (only if mode is equal to visionmap)

        if (mode.equals("visionmap")) {
            // Rows are added as label-then-control pairs, so the order of the blocks below fixes
            // the row order: offset, reference Z, missing sample, file, remove.
            JLabel localHeightOffsetLabel = OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.importcamera.visionmap.label.local_height_offset", "Local Height Offset") + " : ");
            // The field starts empty; activatedStep fills it from the project.
            localHeightOffsetField = OrbitComponents.createTextField(6);
            localHeightOffsetField.setToolTipText(Settings.getLanguage("oblique.generic.importcamera.visionmap.label.local_height_offset.tooltip", "Enter the estimated local height of the geoid used by the dtm, referring to the WGS84 ellipsoid."));
            localHeightOffsetField.setHorizontalAlignment(JTextField.RIGHT);
            // With this listener, every released key pushes the parsed value into the project (see
            // keyReleased).
            localHeightOffsetField.addKeyListener(this);
            heightPanel.add(localHeightOffsetLabel);
            heightPanel.add(localHeightOffsetField);
        }

        // Estimated height of ground level

        Project project = viewerManager.getProject();
        String referenceZValue;
        // Reference Z is read here only to decide whether the row exists; updateComponents fills
        // in its text later. A project that has no reference Z when the step is built never gets
        // this row in this step, even if a value is set afterwards.
        if (( referenceZValue = project.hasPropertyReferenceZ()) != null) {
            JLabel referenceZLabel = OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.import.dtm.text2", "Enter estimated ground height") + " : ");
            referenceZField = OrbitComponents.createTextField(6);
            referenceZField.setToolTipText(Settings.getLanguage("oblique.generic.import.dtm.text2.tooltip", "Enter the estimated local height of the ground, referring to the used dtm."));
            referenceZField.setHorizontalAlignment(JTextField.RIGHT);
            referenceZField.addKeyListener(this);
            heightPanel.add(referenceZLabel);
            heightPanel.add(referenceZField);
        }

        // Missing sample value

        JLabel missingSampleLabel = OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.import.dtm.text5", "Enter dtm missing sample value") + " : ");
        // Unlike the two rows above, the missing-sample row is built unconditionally.
        missingSampleField = OrbitComponents.createTextField(6);
        missingSampleField.setToolTipText(Settings.getLanguage("oblique.generic.import.dtm.text5.tooltip", "Enter the dtm missing sample value."));
        missingSampleField.setHorizontalAlignment(JTextField.RIGHT);
        missingSampleField.addKeyListener(this);
        heightPanel.add(missingSampleLabel);
        heightPanel.add(missingSampleField);

        // File

        JLabel fileLabel = OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.import.dtm.text1", "Select the file that contains the Digital Terrain Model") + " : ");
        // A click on this button runs the import branch of actionPerformed.
        chooseButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
        chooseButton.setToolTipText(Settings.getLanguage("oblique.generic.import.dtm.choose.tooltip", "Select a supported raster resource to import as dtm."));
        chooseButton.addActionListener(this);
        heightPanel.add(fileLabel);
        heightPanel.add(chooseButton);

        // Removal (unless hidden)

        if(!hideRemove){
            // This block is skipped when hideRemove is set. removeButton then stays null, so the
            // source comparison in actionPerformed never matches it.
            JLabel removeLabel = OrbitComponents.createLabel(Settings.getLanguage("oblique.generic.import.dtm.text3", "Remove the Digital Terrain Model") + " : ");
            removeButton = OrbitComponents.createButton(Settings.getLanguage("oblique.generic.import.dtm.remove", "Remove"));
            removeButton.setToolTipText(Settings.getLanguage("oblique.generic.import.dtm.remove.tooltip", "Remove the imported raster resource."));
            removeButton.addActionListener(this);
            heightPanel.add(removeLabel);
            heightPanel.add(removeButton);
        }

        // All rows go into one panel, so they are laid out together in the step body.
        WizardStyle.components(panel, new JComponent[]{heightPanel}, 5);

        WizardStyle.text(panel, Settings.getLanguage("oblique.generic.import.dtm.text4", "Proceed to the next step when done."), 5);
    }

    // ============== I_WizardStep methods ==============

    @Override
    public final String getUserName() {
        return Settings.getLanguage("oblique.generic.import.dtm.name", "Import DTM");
    }

    @Override
    public final String getDescription() {
        // The constructor also uses this text as the step title.
        return Settings.getLanguage("oblique.generic.import.dtm.tooltip", "Import DTM file");
    }

    @Override
    public final JComponent getComponent() {
        return panel;
    }

    @Override
    public final JComponent getHelpComponent() {
        return null;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isCompleted() {
        // Like isEnabled and canProceed, this is always true, so the wizard can move past this
        // step whether or not a DTM was imported.
        return true;
    }

    /**
     * Refreshes only the local height offset field, and only when that field exists (visionmap
     * mode) and a project is open. The other fields are refreshed by updateComponents through
     * processEvent.
     */
    public final void activatedStep() {
    	
    	// Update local height offset field from the project
    	
    	if(localHeightOffsetField != null){
    		Project project = viewerManager.getProject();
            if(project != null){
            	double value = project.getLocalHeightOffsetValue();
            	// Concatenating with "" renders the double in Java's default form; for example, 35
            	// becomes "35.0".
            	localHeightOffsetField.setText(""+value);
            }
    	}
    }

    @Override
    public final boolean canProceed() {
        return true;
    }

    /**
     * Reacts to three event names by exact string match and ignores every other name; a null
     * eventType would throw at equals.
     */
    @Override
    public final void processEvent(String eventType, Object details) {
        // Update components at activation

        if (eventType.equals("activatedStep")) {
            // Update components

            updateComponents();
        }
        // Mark the wizard as closed when it is stopped or cancelled
        if(eventType.equals("stoppedWizard")){
        	// Stopping and cancelling both clear the extension's wizard-open flag, so either way
        	// of leaving the wizard is handled the same.
        	ObliqueViewerManager viewerManager = this.viewerManager;
        	viewerManager.getExtension().setWizardOpen(false);
        }
        if(eventType.equals("cancelledWizard")){
        	ObliqueViewerManager viewerManager = this.viewerManager;
        	viewerManager.getExtension().setWizardOpen(false);
        }
    }

    /**
     * This resynchronises the fields with the project and is also called on the event thread after
     * an import. The remove button is enabled only while a DTM exists beside the project file.
     */
    protected final void updateComponents() {
        Project project = viewerManager.getProject();
        if(project != null) {

            // Determine if the 'remove' button can be enabled

            if (removeButton != null) {
                // The DTM check looks in the project file's parent folder, which is the same
                // folder the imports copy into.
                String projectFile = project.getProjectFile().getParent();
                boolean hasDtm = DemUtils.hasDtm(projectFile);
                removeButton.setEnabled(hasDtm);
            }

            // Check if reference z is already defined

            if (referenceZField != null) {
                // The field is overwritten only when the project has a value, so typed text is
                // kept when none is stored.
                String referenceZValue = project.hasPropertyReferenceZ();
                if (referenceZValue != null) {
                    referenceZField.setText(referenceZValue);
                }
            }

            // Get missing sample value

            String textValue;

            double missingSampleValue = project.getMissingSampleValue();
            // The value is shown in default double form; for example, a stored 0 appears as "0.0".
            textValue = "" + missingSampleValue;
            missingSampleField.setText(textValue);
        }

        // This call sits outside the project check, so it runs even when no project is open.
        viewerManager.getExtension().getObliqueViewInterface().setProjectInControlCenter(true);
    }

    // ============== Local methods ==============

    private String getDtmFolder() {
        // Derives the DTM folder from the project file name, or returns null when no project is
        // open. Both action branches stop when the result is null.
        Project project = viewerManager.getProject();

        if (project != null) {
            String projectFileName = project.getProjectFileName();
            String dtmDirectory =  DemUtils.getFolderDtm(projectFileName);
            return dtmDirectory;
        }

        return null;
    }

    /**
     * Deletes each regular file directly in folder whose extension is not exactly "ord";
     * subfolders and their contents are left alone. The comparison is case-sensitive, so a file
     * ending in .ORD is deleted, and so is a file whose extension comes back null.
     */
    private static void deleteNonOrdFiles(File folder) {
        File[] list = folder.listFiles();

        // The only caller checks that the folder exists before calling this method.
        for (int i = 0; i < list.length; i++) {
            File file = list[i];
            if (file.isFile()) {
                String filePath = file.getPath();
                String ext = Files.getExtension(filePath);
                if (ext == null || !ext.equals("ord")) {
                    Message.print("ImportDtmStep", "Deleting file '" + filePath + "'");
                    file.delete();
                }
            }
        }
    }

    // ============== ActionListener implementation ==============

    public final void actionPerformed(ActionEvent evt) {
        // Choose

        if(evt.getSource() == chooseButton) {
            // Exceptions in this synchronous part are only logged here; failures inside the worker
            // threads are reported in error dialogs instead.
            try {
                // The anonymous Runnables below capture this alias to call updateComponents on the
                // step.
                ImportDtmStep st = this;

                // Select the dtm file

                String filePath = DemUtils.getDtmFile(st.panel);

                // A null path means the chooser returned nothing, and the click does nothing
                // further.
                if (filePath != null) {
                    ObliqueDataType dataType = st.viewerManager.getProjectDataType();
                    // The DTM folder is used only to look for an existing DEM file; every import
                    // writes into the project file's parent folder instead.
                    String dtmDirectory = st.getDtmFolder();
                    Message.print("ImportDtmStep", "Directory dtm : " + dtmDirectory);

                    // Without a project the folder is null, and the whole import is skipped
                    // without a message.
                    if (dtmDirectory != null) {
                        // Determine if an existing DEM-file already exists

                        String demFileExisting = null;

                        File dtmFolder = new File(dtmDirectory);
                        String demFileName = DemUtils.getFileNameDtmDEM();

                        if (dtmFolder.exists()) {
                            File[] list = dtmFolder.listFiles();
                            for (int i = 0; i < list.length; i++) {
                                File file = list[i];
                                if (file.isFile()) {
                                    // A file counts as the existing DEM when the expected DEM file
                                    // name ends with its name, and the last match in listing order
                                    // wins. For example, if the expected name were "base.x", files
                                    // named "base.x" and "e.x" would both match.
                                    if (demFileName.endsWith(file.getName())) {
                                        demFileExisting = file.getPath();
                                    }
                                }
                            }
                        }

                        // demFileExisting stays null when the folder is missing or nothing
                        // matched. The file is then tested as DEM first, then OMI, then generic
                        // raster, so a file that passes several tests takes the first branch.
                        Message.print("ImportDtmStep", "Existing DEM-file : " + demFileExisting);

                        // If DEM-file selected

                        if (DemUtils.isDemFile(filePath)) {
                            try {
                                Message.print("ImportDtmStep", "Selected DEM file : " + filePath);

                                // Get DEM properties

                                Properties demProperties;
                                // The properties are read from the selected file. A null result
                                // stops the import with an info dialog, not an error dialog.
                                demProperties = Resources.getProperties(filePath);
                                if (demProperties == null) {
                                    Message.print("ImportDtmStep", "Error while importing DEM file, no properties file selected");
                                    String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error0", "No properties file selected.");
                                    String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                    MessageDialog.showInfoDialog(st.panel, msg, title);
                                }
                                else {
                                    // Check the DEM properties against the existing DEM-file

                                    DemUtils.checkDemProperties(demProperties, demFileExisting);

                                    // Get DEM raster file

                                    File rasterFile = DemUtils.getRasterFile(demProperties, filePath);
                                    // The raster is resolved from the properties and the selected
                                    // path; without a raster, nothing is copied.
                                    if (rasterFile == null) {
                                        Message.print("ImportDtmStep", "Error while importing DEM file, no raster file available");
                                        String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error1", "No raster file available.");
                                        String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                        MessageDialog.showInfoDialog(st.panel, msg, title);
                                    }
                                    else {
                                        // Copy DEM to output directory

                                        Message.print("ImportDtmStep", "Selected raster file : " + rasterFile.getPath());

                                        // Output goes next to the project file, not into the DTM
                                        // folder scanned above.
                                        String folder = st.viewerManager.getProject().getProjectFile().getParent();

                                        // The worker can only read final or effectively final
                                        // locals, so these final copies are taken here.
                                        final String sourceFilePath = rasterFile.getPath();
                                        final String targetFilePath = folder + "/" + DemUtils.getFileNameDtmDEM();
                                        final Properties properties = demProperties;

                                        final JPanel panel = st.panel;

                                        // Copying runs on a new thread so that it does not block
                                        // the event thread. The order is: update the properties,
                                        // copy the raster, copy the world, ORD and OLG files, then
                                        // reset the resources.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Get extension of source RASTER file

                                                    String rasterTmpPath = sourceFilePath;
                                                    String rasterTmpExt = Files.getExtension(rasterTmpPath);

                                                    // Define the path of the target RASTER file

                                                    String demTmpFilePath = targetFilePath;
                                                    // replaceExtension receives the DEM target path and
                                                    // the source raster's extension, so a .tif source is
                                                    // copied to the target path with a .tif ending.
                                                    String rasterFilePath = Files.replaceExtension(demTmpFilePath, rasterTmpExt);

                                                    // Modify and save properties with sufficient information

                                                    DemUtils.setRasterFile(properties, sourceFilePath, rasterFilePath, targetFilePath);

                                                    // Copy RASTER file

                                                    File srcFile = new File(sourceFilePath);
                                                    File dstFile = new File(rasterFilePath);
                                                    // The world, ORD and OLG copies below use the same
                                                    // source/destination pair as the raster copy.
                                                    MappingFileUtil.copyFile(srcFile, dstFile);

                                                    // Copy world file

                                                    MappingFileUtil.copyWorldFile(srcFile, dstFile);

                                                    // Copy ORD file

                                                    MappingFileUtil.copyOrdFile(srcFile, dstFile);

                                                    // Copy OLG file

                                                    MappingFileUtil.copyOlgFile(srcFile, dstFile);

                                                    // Refresh the project

                                                    dataType.resetResources();

                                                    // Update components

                                                    SwingUtilities.invokeLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // updateComponents changes Swing controls, so it is
                                                            // posted to the event thread rather than called from
                                                            // the worker.
                                                            st.updateComponents();
                                                        }
                                                    });
                                                }
                                                catch (Exception e) {
                                                    // Any failure ends the worker here. Files already
                                                    // copied stay in place, and resetResources is not
                                                    // reached.
                                                    Message.printError("ImportDtmStep", e, "Error while importing DEM file");
                                                    String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error", "Error while importing the DEM file") + ": " + e.getMessage();
                                                    String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                                    MessageDialog.showErrorDialog(panel, msg, title);
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            }
                            catch (Exception e) {
                                // This only logs. No dialog appears for failures before the worker
                                // starts, such as an exception from checkDemProperties.
                                Message.printError("ImportDtmStep", e, "Error while import DEM file");
                            }
                        }

                        // If OMI-file selected

                        else if (DemUtils.isOmiFile(filePath)) {

                            // demFileExisting is reassigned in the scan loop, so the Runnable
                            // cannot capture it; it reads this final copy instead.
                            final String demFileExisting2 = demFileExisting;

                            try {
                                Message.print("ImportDtmStep", "Selected OMI file : " + filePath);

                                // Determine if a world file exists

                                String worldFilePath = GeoreferenceFile.getWorldFileName(filePath);
                                // An OMI file is imported only when the world file named by
                                // getWorldFileName exists.
                                File worldFile = new File(worldFilePath);
                                if (!worldFile.exists()) {
                                    Message.print("ImportDtmStep", "Error while importing OMI file, no world file found");
                                    String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error3", "No world file found.");
                                    String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                    MessageDialog.showInfoDialog(st.panel, msg, title);
                                } else {
                                    Message.print("ImportDtmStep", "World file is : " + worldFilePath);

                                    String folder = st.viewerManager.getProject().getProjectFile().getParent();

                                    // Get the CRS

                                    final String crs = DemUtils.getCRS(filePath, folder);
                                    // Without a CRS, the import stops with an info dialog. crs is
                                    // final so that the worker can pass it to copyDemFile.
                                    if (crs != null) {

                                        Message.print("ImportDtmStep", "CRS is : " + crs);

                                        // Determine if OMI has a DEM-file associated

                                        boolean ok = DemUtils.hasDem(filePath);

                                        Message.print("ImportDtmStep", "Has dem? " + ok);
                                        // The worker hands hasDem, crs and demFileExisting2 to
                                        // copyDemFile together.
                                        final boolean hasDem = ok;

                                        // Copy OMI file to output directory

                                        final String inFilePath = filePath;
                                        // The output is the project folder plus the OMI file name
                                        // that DemUtils supplies.
                                        final String outFilePath = folder + "/" + DemUtils.getFileNameDtmOMI();
                                        final JPanel panel = st.panel;

                                        // Follows the same worker pattern as the DEM branch,
                                        // except that the OMI file itself is copied first and
                                        // copyDemFile runs before the side-file copies.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    File srcFile = new File(inFilePath);
                                                    File dstFile = new File(outFilePath);

                                                    // Copy OMI file to output directory

                                                    MappingFileUtil.copyFile(srcFile, dstFile);

                                                    // Copy DEM-file to output directory

                                                    DemUtils.copyDemFile(srcFile, dstFile, crs, hasDem, demFileExisting2);

                                                    // Copy world file

                                                    MappingFileUtil.copyWorldFile(srcFile, dstFile);

                                                    // Copy ORD-file

                                                    MappingFileUtil.copyOrdFile(srcFile, dstFile);

                                                    // Copy OLG-file

                                                    MappingFileUtil.copyOlgFile(srcFile, dstFile);

                                                    // Refresh the project

                                                    dataType.resetResources();

                                                    // Update components

                                                    SwingUtilities.invokeLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            st.updateComponents();
                                                        }
                                                    });
                                                }
                                                catch (Exception e) {
                                                    // As in the DEM branch, copies that already finished
                                                    // stay in place and resetResources is skipped.
                                                    Message.printError("ImportDtmStep", e, "Error while importing OMI file");
                                                    String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error5", "Error while importing the OMI file") + ": " + e.getMessage();
                                                    String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                                    MessageDialog.showErrorDialog(panel, msg, title);
                                                }
                                            }
                                        }).start();
                                    } else {
                                        Message.print("ImportDtmStep", "Error while importing OMI file, no CRS found");
                                        String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error4", "No CRS found.");
                                        String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                        MessageDialog.showInfoDialog(st.panel, msg, title);
                                    }
                                }
                            }
                            catch (Exception e) {
                                Message.printError("ImportDtmStep", e, "Error while import OMI file");
                            }
                        }

                        // If raster file selected

                        else if (DemUtils.checkRasterFile(filePath)) {
                            // demFileExisting2 is a final copy for the worker, for the same reason
                            // as in the OMI branch.
                            final String demFileExisting2 = demFileExisting;
                            try {
                                Message.print("ImportDtmStep", "Selected RASTER file : " + filePath);

                                // Get OMI write options

                                Properties properties = DemUtils.getOMIWriteOptions();
                                // The OMI write options are not derived from the selected file; a
                                // null result stops the import with an info dialog.
                                if (properties == null) {
                                    Message.print("ImportDtmStep", "Error while importing RASTER file, no write options found");
                                    String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error6", "No write options (omi) found.");
                                    String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                    MessageDialog.showInfoDialog(st.panel, msg, title);
                                }
                                else {
                                    Message.print("ImportDtmStep", "Write options are : " + properties);

                                    String folder = st.viewerManager.getProject().getProjectFile().getParent();

                                    // Get the CRS

                                    String crs = DemUtils.getCRS(filePath, folder);
                                    // crs is never reassigned, so it is effectively final and the
                                    // worker can read it without a final copy.
                                    if (crs != null) {

                                        Message.print("ImportDtmStep", "CRS is : " + crs);

                                        // Determine if RASTER has a DEM-file associated

                                        boolean ok = DemUtils.hasDem(filePath);

                                        Message.print("ImportDtmStep", "Has dem? " + ok);
                                        final boolean hasDem = ok;

                                        // Convert RASTER to OMI-file

                                        final String rasterFilePath = filePath;
                                        // Files.getExtension returns the extension without a dot
                                        // (compare the "ord" test above), so a .tif input asks
                                        // getFileNameDtmRASTER for "tif".
                                        String rasterFileExt = Files.getExtension(filePath);
                                        final String outFilePath = folder + "/" + DemUtils.getFileNameDtmRASTER(rasterFileExt);

                                        final JPanel panel = st.panel;

                                        // Runs the conversion and the side-file copies on a new
                                        // thread, then resets the resources and posts
                                        // updateComponents, as the other branches do.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Define the path of the OMI-file to produce

                                                    String tmpOmiFilePath = Files.replaceExtension(rasterFilePath, DemUtils.getOmiExtension());
                                                    // Both paths swap in the OMI extension.
                                                    // tmpOmiFilePath sits beside the input raster
                                                    // (/data/area.tif becomes /data/area with the OMI
                                                    // extension), while omiFilePath sits in the project
                                                    // folder. The conversion writes directly to
                                                    // omiFilePath.
                                                    String omiFilePath = Files.replaceExtension(outFilePath, DemUtils.getOmiExtension());

                                                    // Convert RASTER to OMI-file

                                                    WriteStatus writeStatus = MappingFileUtil.convertImage(rasterFilePath, omiFilePath, properties);
                                                    // A non-zero error code resets the resources and
                                                    // ends the worker with the error dialog. A null
                                                    // status counts as success and the side files are
                                                    // still copied.
                                                    if (writeStatus != null) {
                                                        if (writeStatus.getErrorCode() != 0) {
                                                            dataType.resetResources();
                                                            throw new Exception("Conversion failed with error code " + writeStatus.getErrorCode());
                                                        }
                                                    }

                                                    // srcFile names the OMI path beside the input
                                                    // raster, which the conversion did not write. It
                                                    // serves only as the source location for the DEM,
                                                    // world, ORD and OLG copies.
                                                    File srcFile = new File(tmpOmiFilePath);
                                                    File dstFile = new File(omiFilePath);

                                                    // Copy DEM-file to output directory

                                                    DemUtils.copyDemFile(srcFile, dstFile, crs, hasDem, demFileExisting2);

                                                    // Copy world file

                                                    MappingFileUtil.copyWorldFile(srcFile, dstFile);

                                                    // Copy ORD-file

                                                    MappingFileUtil.copyOrdFile(srcFile, dstFile);

                                                    // Copy OLG-file

                                                    MappingFileUtil.copyOlgFile(srcFile, dstFile);

                                                    // Refresh the project

                                                    dataType.resetResources();

                                                    // Update components

                                                    SwingUtilities.invokeLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            st.updateComponents();
                                                        }
                                                    });
                                                }
                                                catch (Exception e) {
                                                    // Both a failed conversion and a failed copy end
                                                    // here. Side files copied before the failure stay in
                                                    // place.
                                                    Message.printError("ImportDtmStep", e, "Error while importing raster file");
                                                    String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error7", "Error while importing the RASTER file") + ": " + e.getMessage();
                                                    String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                                    MessageDialog.showErrorDialog(panel, msg, title);
                                                }
                                            }
                                        }).start();
                                    } else {
                                        Message.print("ImportDtmStep", "Error while importing RASTER file, no CRS found");
                                        String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error4", "No CRS found.");
                                        String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                                        MessageDialog.showInfoDialog(st.panel, msg, title);
                                    }
                                }
                            }
                            catch (Exception e) {
                                // This only logs. Exceptions before the worker starts produce no
                                // dialog.
                                Message.printError("ImportDtmStep", e, "Error while import RASTER file");
                            }
                        }
                        else {
                            // Reached when the selected file passes none of the three type checks.
                            Message.print("ImportDtmStep", "Error while importing dtm, no correct file selected");
                            String msg = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.message.error1", "No dtm file selected.");
                            String title = Settings.getLanguage("oblique.generic.import.dtm.step.dialog.title", "Import");
                            MessageDialog.showInfoDialog(st.panel, msg, title);
                        }
                    }
                }
            }
            catch (Exception e) {
                Message.printError("ImportDtmStep", e, "Error while importing dtm");
            }
        }

        // Remove

        else if (evt.getSource() == removeButton) {
            // Removal runs synchronously on the event thread, unlike the imports.
            try {
                ImportDtmStep st = this;

                // Ask for removal

                String title = Settings.getLanguage("oblique.generic.import.dtm.step.question.dialog.remove.title", "Remove dtm");
                String msg = Settings.getLanguage("oblique.generic.import.dtm.step.question.dialog.remove.message", "This action will remove the dtm.\nThis cannot be undone, do you want to continue?");
                // A returned option of 0 ends the action before anything is deleted.
                int option = MessageDialog.showQuestionDialog(st.panel, msg, title, 1);
                if (option == 0) {
                    return;
                }

                ObliqueDataType dataType = st.viewerManager.getProjectDataType();
                String dtmDirectory = st.getDtmFolder();
                Message.print("ImportDtmStep", "Directory dtm : " + dtmDirectory);

                // With no project there is nothing to remove, and resetResources is not called.
                if (dtmDirectory == null) {
                    return;
                }

                // Remove dtm data: remove all files, except ORD-files

                File dtmFolder = new File(dtmDirectory);
                // A missing folder skips the deletion, but the resources are still reset and the
                // controls refreshed.
                if (dtmFolder.exists()) {

                    deleteNonOrdFiles(dtmFolder);
                }

                // Refresh the project

                dataType.resetResources();

                // Update components

                st.updateComponents();
            }
            catch (Exception e) {
                // Failures are only logged; files already deleted stay deleted.
                Message.printError("ImportDtmStep", e, "Error while removing dtm");
            }
        }
    }

    // ============== KeyListener implementation ==============

    public final void keyPressed(KeyEvent evt) {

    }

    /**
     * Handles all three text fields. Every released key, not only Enter, parses the field text and
     * stores it in the project, so the project follows each keystroke. Enter also moves focus to
     * the panel and rewrites the field from the project.
     */
    public final void keyReleased(KeyEvent evt) {
        int keyCode = evt.getKeyCode();

        // Change the estimated z value of dtm

        Project project;

        // The null check keeps this branch inactive when the reference Z row was not built.
        if (referenceZField != null) {
            if (evt.getSource() == referenceZField) {
                project = viewerManager.getProject();
                if(project != null){
                    try {
                        // Parsing and storing share one try block, so an exception is logged and
                        // the field keeps the text as typed.
                        double value = Numbers.getDouble(referenceZField.getText(), 0.0);
                        Message.print("ImportDtmStep", "New 'reference Z' value : " + value);

                        project.setReferenceZ(value);

                        // Update field

                        if (keyCode == KeyEvent.VK_ENTER) {
                            panel.requestFocusInWindow();
                            // After Enter the field shows the project's stored text, which may
                            // differ from what was typed.
                            String referenceZValue = project.hasPropertyReferenceZ();
                            if (referenceZValue != null) {
                                referenceZField.setText(referenceZValue);
                            }
                        }
                    }
                    catch (Exception e) {
                        Message.printError("ImportDtmStep", e, "Error while change 'reference Z' value");
                    }
                }
            }
        }

        // Change the missing value of dtm

        if (missingSampleField != null) {
            if (evt.getSource() == missingSampleField) {
                project = viewerManager.getProject();
                if(project != null){
                    try {
                        double value = Numbers.getDouble(missingSampleField.getText(), 0.0);
                        Message.print("ImportDtmStep", "New 'missing sample' value : " + value);

                        project.setMissingSampleValue(value);

                        // Update field

                        if (keyCode == KeyEvent.VK_ENTER) {
                            // For example, typing 12 and pressing Enter shows "12.0" if the
                            // project returns 12.
                            panel.requestFocusInWindow();

                            String textValue;

                            double missingSampleValue = project.getMissingSampleValue();
                            textValue = "" + missingSampleValue;
                            missingSampleField.setText(textValue);
                        }
                    }
                    catch (Exception e) {
                        Message.printError("ImportDtmStep", e, "Error while change 'missing sample' value");
                    }
                }
            }
        }

        // Change the local height offset of the project

        if (evt.getSource() == localHeightOffsetField){
        	// The field needs no null check here: outside visionmap mode it is null, and an AWT
        	// event source is never null, so the comparison above fails.
        	project = viewerManager.getProject();
        	if(project != null){
        		try{
        			double value = Numbers.getDouble(localHeightOffsetField.getText(), 0.0);
                    Message.print("ImportDtmStep", "New 'local height offset' value : " + value);

                    project.setLocalHeightOffsetValue(value);

                    // Update field

                    if (keyCode == KeyEvent.VK_ENTER) {
                    	panel.requestFocusInWindow();
                    	double localHeightOffsetValue = project.getLocalHeightOffsetValue();
                        localHeightOffsetField.setText("" + localHeightOffsetValue);
                    }
        		}
        		catch (Exception e) {
                    Message.printError("ImportDtmStep", e, "Error while change 'local height offset' value");
                }
        	}
        }
    }

    /**
     * keyPressed and keyTyped do nothing; all editing happens on key release.
     */
    public final void keyTyped(KeyEvent evt) {

    }
}
