package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.trajectory.DataSetReader;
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
public final class ImportTrajectoryStep implements I_WizardStep2,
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
     * Tell if there is trajectory imported.
     */
    public static boolean isTrajectoryEnabled(PanoramaViewer viewer) {
	// Without an open project data type there is no project directory to look in, so no trajectory
	// is reported.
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
	Message.print(ImportTrajectoryStep.class.getSimpleName(),
		"Loading trajectory '" + trajectoryFile + "'");
	// The cast assumes the reader yields a Trajectory for this file; any other result throws
	// ClassCastException.
	return (Trajectory) DataSetReader.readFromFile(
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
	Message.print(ImportTrajectoryStep.class.getSimpleName(),
		"Loading trajectory '" + trajectoryFile + "'");
	return (Trajectory) DataSetReader.readFromFile(
		trajectoryFile.getPath(), 1.0);
    }

    /**
     * Build an instance for the selection of a file for a trajectory import.
     */
    public ImportTrajectoryStep(StandardWizard wizard,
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
				Message.print(ImportTrajectoryStep.class.getSimpleName(),"CRS import : " + this.crs);
			    }
			}
		    }
			 
		    
		}
	    }
	} catch (Exception e) {
	  Message.printError(ImportTrajectoryStep.class.getSimpleName(), e, "Error while set the import CRS.");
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
		15);
	// Progress bar
	progressBar = new ToolProgressBar();
        // The progress bar is added last so it sits below the button and status row.
        panel.add(
                progressBar.getComponent(),
                VerticalLayout.place(5,true));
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
	// user proceed, whether or not a file was imported.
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
        // Both step events are accepted and ignored.
        if (event.equals("activatedStep")) {
        } // End if
	else if (event.equals("deactivatedStep")) {}
    }

    /**
     * Import the trajectory from the source file.
     */
    final static void importTrajectoryFile(MoMaDataType project,
	    String sourcePath, ToolProgressBar bar) throws Exception {
	// The source is copied into the project directory under the import CSV name, overwriting any
	// earlier copy. The CRS lookup and the parse both read that copy, so the copy must come first.
	// Any failure is thrown to the caller.
	File projectDirectory = project.getProject().getProjectDirectory();
	// Copy the content of the file
	File sourceFile = new File(sourcePath);
	File csvFile = new File(projectDirectory,
	    Project.getImportTrajectoryCSVFileName());
	Files.copyFile(sourceFile, csvFile, null);
	// Read the trajectory file
	Message.print(ImportTrajectoryStep.class.getSimpleName(), "Importing trajectory '"
		+ csvFile + "'");	
	String srs = DataSetCRS.getResourceCRS(csvFile.getPath());
	DataSetReader carReader = new DataSetReader(csvFile.getPath());
	Trajectory trajectory = new Trajectory();
	try {
	    trajectory.read(carReader, 1.0, true, srs);
	} finally {
	    carReader.close();
	}
	// Save the trajectory
	File trajectoryFile = Project.getTrajectoryFile(projectDirectory);
	Message.print(ImportTrajectoryStep.class.getSimpleName(), "Saving trajectory '"
		+ trajectoryFile + "'");
	// Only this write receives the monitor, so the copy and the parse do not report progress and
	// cannot be cancelled.
	DataSetReader.writeToFile(trajectoryFile.getPath(), trajectory,
		bar.getMonitor());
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
	    // A click with no open project is ignored without a message.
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
	    Message.print(ImportTrajectoryStep.class.getSimpleName(), "Selected file '" + pathName
		    + "' (" + file.length() + " bytes)");
	    chooseButton.setText(Settings.getLanguage("ext_panorama.generic.importtrajectory.cancel",
		    "Cancel"));
	    statusLabel.setText("Importing");
	    // The import runs on its own thread so the panel stays responsive and the button can be
	    // used to cancel.
	    new Thread(new ImportTrajectoryStepWorker(this, type,
		    pathName)).start();
	} // End if
    }
}
