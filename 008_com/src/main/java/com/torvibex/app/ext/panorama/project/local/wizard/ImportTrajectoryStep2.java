package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.trajectory.DataSetReader2;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard step used to import a trajectory
 */
public final class ImportTrajectoryStep2 implements I_WizardStep2,
	ActionListener {

    private StandardWizard wizard;
    PanoramaViewer viewer;
    JButton chooseButton;
    JLabel statusLabel;
    ToolProgressBar progressBar;
    private JPanel panel;
    boolean importing;
    private String crs;

    /**
     * Build an instance for the selection of a file for a trajectory import.
     */
    public ImportTrajectoryStep2(StandardWizard wizard,
	    PanoramaViewer viewer) {
	// The CRS lookup is best effort: any failure is logged, crs stays null and the panel is still
	// built.
	this.wizard = wizard;
	this.viewer = viewer;
	try {
	    MoMaDataType panorama = this.viewer.getContext().getProjectDataType();
	    if(panorama!=null){
		File trajectoryDirectory = Project.getTrajectoryDirectory(panorama.getProject().getProjectDirectory());
		if (trajectoryDirectory.exists()){
		    File importTrajectoryDirectory = new File(trajectoryDirectory, "import");
		    if(importTrajectoryDirectory.exists()){
			// The CRS comes only from the descriptor at <trajectory
			// directory>/import/import_trajectory.ord; if any level is missing, crs stays null.
			File f= new File(importTrajectoryDirectory, "import_trajectory.ord");		
			if(f.exists()){
			    ResourceDescriptor dataDescriptor = ResourceDescriptor.read(f.getPath());
			    if(dataDescriptor!=null){
				this.crs = MappingFileUtil.findCRSAttribute(dataDescriptor);
				Message.print(ImportTrajectoryStep2.class.getSimpleName(),"CRS import : " + this.crs);
			    }
			}
		    }
		}
	    }
	} catch (Exception e) {
	  Message.printError(ImportTrajectoryStep2.class.getSimpleName(), e, "Error while set the import CRS.");
	}
	// Build the panel
	panel = WizardStyle.getPanel();
	// Title
	WizardStyle.stepTitle(panel, getDescription());
	// Choose file
	String txt = Settings.getLanguage("ext_panorama.generic.importtrajectory.text.file",
		"Select the file that contains the trajectory");
	// The prompt names the CRS only when one was found, e.g. "Select the file that contains the
	// trajectory (crs X) : ".
	if (crs==null) {
	    txt=txt + " : ";
	} else {
	    txt=txt + " (crs " + this.crs + ")" + " : ";
	}
	WizardStyle.text(panel,txt ,10);
	chooseButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
	chooseButton.addActionListener(this);
	statusLabel = OrbitComponents.createLabel("");
	JPanel temp = OrbitComponents.createPanel(new HorizontalLayout());
	temp.add(chooseButton, HorizontalLayout.place(0));
	temp.add(statusLabel, HorizontalLayout.place(5));
	WizardStyle.components(panel,
		new JComponent[] { temp },
		10);
	// Progress bar
	progressBar = new ToolProgressBar();
        // The progress bar is added last so it sits below the button and status row.
        panel.add(
                progressBar.getComponent(),
                VerticalLayout.place(5,true));
    }

    /**
     * Tell if there is trajectory imported.
     */
    public static boolean isTrajectoryEnabled(PanoramaViewer viewer) {
	MoMaDataType type = viewer.getContext().getProjectDataType();
	if (type == null) {
	    return false;
	}
	// Only the trajectory directory is tested, not any file in it, so an empty directory still
	// counts as an imported trajectory.
	File trajectoryDirectory = Project.getTrajectoryDirectory(type
		.getProject().getProjectDirectory());
	return (trajectoryDirectory.exists());
    }

    /**
     * Read a trajectory from the opened project in PANORAMA viewer.
     */
    public static Trajectory readTrajectory(Project projectPanorama)
	    throws Exception {
	// A null project or a missing used trajectory file gives null rather than an exception; only
	// the reader below can throw.
	if (projectPanorama == null) {
	    return null;
	}
	// Read the used file
	File trajectoryFile = projectPanorama.getUsedTrajectoryFile();
	if (!trajectoryFile.exists()) {
	    return null;
	}
	// Read the trajectory
	Message.print(ImportTrajectoryStep2.class.getSimpleName(),
		"Loading trajectory '" + trajectoryFile + "'");
	return (Trajectory) DataSetReader2.readFromFile(
		trajectoryFile.getPath(), 1.0);
    }

    /**
     * Read a trajectory from a msl project.
     */
    public static Trajectory readTrajectory(ProjectDeclaration project)
	    throws Exception {
	// Unlike the Project overload, the trajectory file is resolved from the directory holding the
	// project file, not from the used trajectory file.
	if (project == null) {
	    return null;
	}
	// Read the project directory
	File projectFile = new File(project.getProjectFile());
	if (!projectFile.exists()) {
	    return null;
	}
	File trajectoryFile = Project.getTrajectoryFile(projectFile
                .getParentFile());
	// If no trajectory file, return null
	if (!trajectoryFile.exists()) {
	    return null;
	}
	// Read the trajectory
	Message.print(ImportTrajectoryStep2.class.getSimpleName(),
		"Loading trajectory '" + trajectoryFile + "'");
	return (Trajectory) DataSetReader2.readFromFile(
		trajectoryFile.getPath(), 1.0);
    }

    // *******************************************************************
    // I_WizardStep methods
    // *******************************************************************

    /**
     * Get the name to be displayed in the wizard.
     */
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.importtrajectory.name", "Trajectory");
    }

     /**
     * Get the description of the wizard step.
     */
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.importtrajectory.description",
		"Import the trajectory");
    }

    /**
     * Get the component that enables the element control.
     */
    public JComponent getComponent() {
	return panel;
    }

    /**
     * Get the help for this step.
     */
    public JComponent getHelpComponent() {
	return null;
    }

    /**
     * Indicate whether the step is enabled or not.
     */
    public boolean isEnabled() {
	// The step never blocks the wizard: it is always enabled and completed and always lets the
	// user proceed.
	return true;
    }

    /**
     * Indicate whether the step is completed or not.
     */
    public boolean isCompleted() {
	return true;
    }

    /**
     * Called when the step is activated.
     */
    public void activatedStep() {
	// While an import runs, the "Importing" status is kept when the user returns to this step.
	if (!importing) {
	    statusLabel.setText("");
	}
    }

    /**
     * Called before proceeding to next step, in case
     * there are some checks to be performed there
     */
    public boolean canProceed () {
	return true;
    }

    /**
     * Process an event received.
     */
    public void processEvent(String event, Object o) {
    }

    /**
     * Import the trajectory from the file.
     */
    public final static boolean importTrajectory(Project projectMsl,
	    String sourcePath, ProgressMonitor monitor) {
	// This method never throws: any failure is logged and reported as false.
	try{
	    File projectDirectory = projectMsl.getProjectDirectory();
	    // Copy the content of the csv file
	    File sourceFile = new File(sourcePath);	    
	    File destFile = new File(projectDirectory, Project.getImportTrajectoryCSVFileName());
	    // Canonical paths make differently spelled paths to the same file match, e.g. a relative
	    // and an absolute one. In that case the file is not copied onto itself.
	    if(sourceFile.getCanonicalPath().equals(destFile.getCanonicalPath())){
		destFile = sourceFile;
	    }
	    else{
		//else copy the source to destFile
		Files.copyFile(sourceFile, destFile, null);
	    }
	    // An existing trajectory file's CRS takes precedence over the imported CSV's, so a
	    // re-import keeps the CRS already recorded for the project.
	    File trajectoryFile = Project.getTrajectoryFile(projectDirectory);	    
	    // Use the CRS of the trajectory file if possible
	    String srs = DataSetCRS.getResourceCRS(trajectoryFile.getPath());
	    // Else use the CRS of the imported file
	    if(srs==null){
		srs = DataSetCRS.getResourceCRS(destFile.getPath());
	    }
	    Message.print(ImportTrajectoryStep2.class.getSimpleName(), "Data CRS is '" + srs + "'");
	    // Read the trajectory file
	    Message.print(ImportTrajectoryStep2.class.getSimpleName(), "Importing trajectory '"	+ destFile + "'");
	    // The parse reads the project copy, or the source itself when they are the same file.
	    DataSetReader2 carReader = new DataSetReader2(destFile.getPath());
	    Trajectory trajectory = new Trajectory();
	    try {
		//read the ordinates and read the crs value
		trajectory.read(carReader, 1.0, true, srs);
	    } finally {
		carReader.close();
	    }
	    
	    // Save the trajectory
	    Message.print(ImportTrajectoryStep2.class.getSimpleName(), "Saving trajectory '"	+ trajectoryFile + "'");
	    //write to the TrajectoryFile and attached the ordinates csv to this new trajectory
	    DataSetReader2.writeToFile(trajectoryFile.getPath(), destFile.getPath(), trajectory, srs, monitor);
	    return true;
	}
	catch (Exception e){
	    Message.printError(ImportTrajectoryStep2.class.getSimpleName(), e, "Error while import trajectory.");
	    return false;
	}
    }

    // *******************************************************************
    // ActionListener methods
    // *******************************************************************

    /**
     * Called when an action is performed.
     */
    public final void actionPerformed(ActionEvent e) {
	// Button
	if (e.getSource() == chooseButton) {
	    // While an import runs, the same button acts as Cancel. It only requests cancellation; the
	    // worker restores the button text and the flag.
	    if (importing) {
		// Cancel
		chooseButton.setText(OrbitNaming.getCancellingText());
		progressBar.getMonitor().requestCancel();
		return;
	    } // End if
	    // Get the panorama
	    MoMaDataType type = viewer.getContext().getProjectDataType();
	    if (type == null) {
		return;
	    } // End if
	    String pathName = FileSelection.selectReadFile(null,
		    panel, null, null, null);
	    // let's import
	    if (pathName == null) {
		return;
	    } // End if
	    // Check the file
	    File file = new File(pathName);
	    if (!file.exists()) {
		MessageDialog.showErrorDialog(panel,
			"File '" + pathName + "' not found",
			"Import");
		return;
	    } // End if
	    // The flag is set before the worker starts, so a second click becomes a cancel request
	    // rather than a second import.
	    importing = true;
	    Message.print(ImportTrajectoryStep2.class.getSimpleName(), "Selected file '" + pathName
		    + "' (" + file.length() + " bytes)");
	    chooseButton.setText(Settings.getLanguage("ext_panorama.generic.importtrajectory.cancel",
		    "Cancel"));
	    statusLabel.setText("Importing");
	    // The import runs on its own thread so the panel stays responsive and the button can be
	    // used to cancel.
	    new Thread(new ImportTrajectoryStep2Worker(this, type,
		    pathName)).start();
	} // End if
    }

}
