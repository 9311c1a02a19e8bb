/*
 * Builds a wizard page that collects point cloud files and either hands their import to the
 * viewer's task manager as a saved task or runs ImportPointCloud2 on a background thread. The
 * constructor reads a SourceCRS value from pointcloud/import/import.ini under the project
 * directory and shows it in the prompt. The task manager's delegate panel calls back into
 * delegateTo, startNow, cancelNow, stopNow and canDelegateToOrStartNow. They all work on the
 * selectedFiles array, which the select button fills and step activation clears. startRun removes
 * existing data set items, runs the import, refreshes the project envelopes and reports the
 * outcome through a dialog and the shared progress bar.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Listener both for the task manager's delegate panel and for the select button; both paths share
 * selectedFiles and progressBar.
 */
public final class ImportPointCloudStep2 implements IDelegateJobListener, I_WizardStep2, ActionListener {

	/** Panorama viewer. */
	private PanoramaViewer viewer;
	
	/** Button to select the files. */
	private JButton selectButton;
	
	/**
	 * Obtained from the viewer in the constructor; every reset path calls cancelProcess on it with
	 * this step as the key.
	 */
	private TaskManager taskManager;
	/** Progress bar to use. */
	private ToolProgressBar progressBar;
	
	/** Panel to use. */
	private JPanel panel;
	
	/**
	 * Null when the project, the pointcloud or import folder, the ini file or its SourceCRS entry
	 * is missing, or when reading throws; it is used only for the prompt text.
	 */
	private String sourceCrs;
	
	/**
	 * Never null: it starts empty, becomes an empty array when the chooser is dismissed or a file
	 * is missing, and is cleared on each activation.
	 */
	private String[] selectedFiles;
	
	/**
	 * Shows the selection size, for example 1 file, 3 files, or 0 files after a dismissed chooser.
	 */
	private JLabel fileCountLabel;
	
	public ImportPointCloudStep2(PanoramaViewer viewer) {
	
		// Initialize attributes.
		this.viewer = viewer;
		
		// Read the source CRS from the import settings, if any.
		try{
			// Any exception in this lookup is logged and the step is still built, with sourceCrs
			// left null.
			MoMaDataType project = viewer.getContext().getProjectDataType();
			if(project != null) {
				File pointCloud = new File(project.getProject().getProjectDirectory(), "pointcloud");
				if(pointCloud.exists()) {
					File importDir = new File(pointCloud, "import");
					if(importDir.exists()) {
						File importIni = new File(importDir,"import.ini");
						if(importIni.exists()) {
							Properties prop = Resources.getProperties(importIni.getPath());
							if(prop != null) {
								this.sourceCrs = prop.getProperty("SourceCRS", null);
							}
						}
					}
				}
			}
		}catch(Exception e) {
			Message.printError("ImportPointCloudStep2", e, "Error while set the source CRS.");
		}
		
		// We want to create a files selection.
		this.selectedFiles = new String[0];

		this.panel = WizardStyle.getPanel();
		WizardStyle.stepTitle(this.panel, this.getDescription());
		
		String text = Settings.getLanguage("ext_panorama.generic.importpointcloud.text", "Select the point cloud file(s)");
		
		// Example: with SourceCRS set to X, the prompt is the localised text followed by (crs X)
		// and a colon.
		if(sourceCrs == null)
			text += " : ";
		else
			text += " (crs "+sourceCrs+") : ";
		
		
		WizardStyle.text(this.panel, text, 10);
		this.selectButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.generic.importpointcloud.select", "Select Files"));
		this.selectButton.addActionListener(this);
		this.fileCountLabel = OrbitComponents.createLabel("");
		JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());

		buttonPanel.add(this.selectButton, HorizontalLayout.place(0));
		buttonPanel.add(this.fileCountLabel, HorizontalLayout.place(10));
		WizardStyle.components(this.panel, new JComponent[]{buttonPanel}, 10);

		text = Settings.getLanguage("ext_panorama.generic.importpointcloud.text1", "Delegate to Task Manager or start import now") + " : ";
		WizardStyle.text(this.panel, text, 10);

		this.progressBar = new ToolProgressBar();
		this.taskManager = this.viewer.getTaskManager();
		// The delegate panel gets this step as its listener and the shared progress bar; it drives
		// the start, delegate and cancel callbacks below.
		this.panel.add(this.taskManager.getDelegateJobPanel(this, this.progressBar, false, true, false), VerticalLayout.place(10, true));
		
		text = Settings.getLanguage("ext_panorama.generic.importpointcloud.text2", "Importing the point cloud can take quite some time.");
		WizardStyle.text(this.panel, text, 10);
		
	}
	
	@Override
	public String getUserName() {
		return Settings.getLanguage("ext_panorama.generic.importpointcloud.name", "Point Cloud");
	}

	@Override
	public String getDescription() {
		return Settings.getLanguage("ext_panorama.generic.importpointcloud.tooltip", "Import the point cloud file");
	}

	@Override
	public JComponent getComponent() {
		return this.panel;
	}

	@Override
	public JComponent getHelpComponent() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isCompleted() {
		return true;
	}

	@Override
	public void activatedStep() {
		// Forget any previously selected files.
		this.selectedFiles = new String[0];
		// The label, the delegate components and the progress state are reset together, so a
		// revisit starts with no selection.
		this.fileCountLabel.setText("");
		this.taskManager.enabledComponents(this, true);
		this.resetProgress();
	}

	@Override
	public boolean canProceed() {
		return true;
	}

	@Override
	public void processEvent(String mode, Object obj) {
	}

	/** RESET PROCESS  */

	private void failAnalysis() {
		// Marks the progress bar as failed before cancelling the task manager process for this
		// step.
		ManageProjectUtils.failedAnalyzing(this.progressBar);
		this.taskManager.cancelProcess(this);
	}

	private void resetProgress() {
		// Clears the progress monitor and cancels any task manager process tied to this step.
		ManageProjectUtils.clearProgressMonitor(this.progressBar);
		this.taskManager.cancelProcess(this);
	}
	
	/** EXECUTE IMPORT POINT CLOUD. */
	
	/**
	 * Run the import of the point cloud files and report the result.
	 */
	protected final void startRun(MoMaDataType project, ImportPointCloud2 pointCloud, JPanel panel) {

		try {
			// Existing data set items are removed before the import runs and are not restored when
			// it fails.
			project.removeDataSetItems();
			
			Code code = pointCloud.processFiles();

			// The first reset follows processing and comes before the envelope checks, the second
			// follows them; both run whatever code is returned, but neither runs when processFiles
			// throws.
			project.resetResources();

			// Check the envelope.
			project.getProject().checkEnvelope(true);

			// Check the display envelope.
			project.getProject().checkDisplayEnvelope();

			project.resetResources();

			// Four outcomes: null is success, two OPCFile codes get their own messages and
			// progress states, and any other code shows its description.
			if(code == null) {

				Message.print("ImportPointCloudStep2", "Import point cloud successful");
				
				String title = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.title", "Import");
				String message = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.message.successfully", "Import the point cloud successful");
				MessageDialog.showInfoDialog(panel, message, title);

				ManageProjectUtils.finishedAnalyzing(this.progressBar); 
				this.taskManager.cancelProcess(this);
				
			}else if(code == OPCFile.CRS_IS_NOT_GEOGRAPHIC) {

				// A CRS mismatch marks the progress as failed, the same as an unknown failure
				// code.
				Message.print("ImportPointCloudStep2", "Import point cloud not successful : "+code);

				String title = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.title", "Import");
				String message = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.message.invalid.crs", "The data does not match the chosen CRS");
				MessageDialog.showInfoDialog(panel, message, title);

				failAnalysis();
			}else if(code == OPCFile.CANCELLED_BY_USER) {
				
				// Cancellation sets the cancelled progress state rather than the failed one.
				Message.print("ImportPointCloudStep2", "Cancelled the point cloud import");
				
				String title = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.title", "Import");
				String message = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.message.cancel", "Cancelled the point cloud import");
				MessageDialog.showInfoDialog(panel, message, title);
				
				ManageProjectUtils.cancelledAnalyzing(this.progressBar); 
				this.taskManager.cancelProcess(this);
				
			}else{

				Message.print("ImportPointCloudStep2", "Import point cloud not successful : "+code);

				String title = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.title", "Import");
				String message = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.message.not.successfully", "Import point cloud not successful")
						+"\n"+code.getDescription();
				MessageDialog.showInfoDialog(panel, message, title);

				failAnalysis();
			}
			
			
		}
		catch (Exception e) {
			// An exception may skip the resets and envelope checks; the error dialog appends the
			// exception message.
			Message.printError("ImportPointCloudStep2", e, "Import point cloud not successful");

			String title = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.title", "Import");
			String message = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.message.error", "Import point cloud not successful");
			message += " : " + e.getMessage();
			MessageDialog.showErrorDialog(panel, message, title);

			failAnalysis();

		}
	}

	
	@Override
	public final boolean delegateTo() {
		Message.print("ImportPointCloudStep2", "Save Import Point Cloud");
		// Progress is reset first, so delegating never leaves a running state in the bar.
		this.resetProgress();
		// Returns true only when files are selected and a project is open; the saved task holds
		// the extension name, a fixed task key, the project file path, the files and the current
		// time.
		if (this.selectedFiles.length != 0) {
			MoMaDataType moma = this.viewer.getContext().getProjectDataType();
			if (moma != null) {
				String project = moma.getProject().getProjectFile().getPath();
				String extension = this.viewer.getContext().getExtensionHome().getName();
				this.taskManager.saveTask(extension, "Import_PointCloud", project, this.selectedFiles, new Date());
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean startNow() {
		Message.print("ImportPointCloudStep2", "Start Import Point Cloud");

		// With nothing selected, the monitor shows a prompt and the process is cancelled, yet the
		// method still returns true, as in the start branch.
		if(this.selectedFiles.length == 0) {
			this.progressBar.getMonitor().setMessage(Settings.getLanguage("ext_panorama.generic.importpointcloud.progressbar.message.select", "First select point cloud files"));
			this.taskManager.cancelProcess(this);
		}else{
			this.resetProgress();
			MoMaDataType project = this.viewer.getContext().getProjectDataType();
			String tmpPathProject = this.viewer.getContext().getProject().getProjectFile().getParent();
			String tmpPathPointCloud = tmpPathProject + "/pointcloud";
			boolean transform = this.viewer.getContext().getProject().isVersion2();
			
			// The files, the target folder next to the project file, the version-2 flag and the
			// monitor are fixed here; a later selection assigns a new array and does not change
			// this run.
			ImportPointCloud2 instance = new ImportPointCloud2(selectedFiles, tmpPathPointCloud, transform, progressBar.getMonitor());
			
			final JPanel comp = this.panel;
			// startRun runs on this new thread and the method returns without waiting for it.
			Thread t = new Thread(new Runnable() {
				public void run() {
					startRun(project, instance, comp);
				}
			});
			t.start();
		}
		return true;
	}

	/** Cancel the current import. */
	private boolean cancelImport() {
		try {
			// Only asks the monitor to cancel; returns false only if that request throws.
			progressBar.getMonitor().requestCancel();
			return true;
		}
		catch (Exception e) {
			Message.printError("ImportPointCloudStep2", e, "Error while cancelling import point cloud");
			return false;
		}
	}
	

	@Override
	public final boolean cancelNow() {
		Message.print("ImportPointCloudStep2", "Cancel Import Point Cloud");
		return this.cancelImport();
	}

	@Override
	public final boolean stopNow() {
		// Stopping is not offered; this always reports false.
		return false;
	}

	@Override
	public final boolean canDelegateToOrStartNow() {
		// The delegate panel's actions are allowed only with a non-empty selection.
		if(this.selectedFiles.length > 0)
			return true;
		return false;
	}
	

	@Override
	public final void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == selectButton) {
			// A dismissed chooser clears the previous selection rather than keeping it.
			String[] files = FileSelection.selectReadFiles(null, this.panel, null, null, null);
			if (files == null) {
				files = new String[0];
				
			}
			else {
			
				// Read all selected files.
				for (String path : files) {
					Message.print("ImportPointCloudStep2", "Selected file '" + 
							path + "' (" + new File(path).length() + " bytes)");
					// Check file exists.
					if (new File(path).exists() == false) {
						Message.printError("ImportPointCloudStep2", "File '" + path + "' not found");
						files = new String[0];
						break;
					}
				}
			}
			this.selectedFiles = files;

			// Singular only for exactly one file; zero and larger counts use files.
			if (this.selectedFiles.length == 1) {
				this.fileCountLabel.setText("1 file");
			}
			else {
				this.fileCountLabel.setText(this.selectedFiles.length + " files");

			}
			// After each selection the delegate components are re-enabled and the progress is
			// reset.
			this.taskManager.enabledComponents(this, true);
			this.resetProgress();
			return;
		}
	}


}
