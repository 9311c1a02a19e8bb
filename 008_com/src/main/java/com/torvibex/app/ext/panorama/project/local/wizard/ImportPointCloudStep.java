/*
 * Builds a wizard page where the user picks a coordinate kind (projected, geographic or
 * geocentric) and then point cloud files. The import runs through ImportPointCloud on a background
 * thread into the pointcloud folder next to the project file. While the volatile importing flag is
 * set, the choose-file button acts as a cancel button, and the shared progress bar monitor carries
 * both progress and cancel requests. A second button scans the project's point cloud directory for
 * .opc files whose reader supports a multiresolution it does not yet have, and builds them on
 * another thread. Activating the step enables that button only when such a file is pending.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.orbitx.pointcloud.format.las.file.LASReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Wizard step to import point cloud files into the project.
 */
public final class ImportPointCloudStep implements I_WizardStep2, ActionListener {

	/** The wizard. */
	private StandardWizard wizard;
	/** Panorama viewer. */
	private PanoramaViewer viewer;

	/**
	 * Serves as the file chooser and, while an import runs, as the cancel trigger; actionPerformed
	 * tells the two roles apart by the importing flag.
	 */
	JButton chooseFileButton;
	/**
	 * Enabled on step activation only if the check-only scan finds a pending .opc file, and
	 * disabled while its own background run is in progress.
	 */
	JButton createMrButton;
	/**
	 * The three radio buttons share one ButtonGroup, so at most one can be selected; none is
	 * selected at first, which makes the import ask for a choice.
	 */
	private JRadioButton projectedButton;
	private JRadioButton geographicButton;
	private JRadioButton geocentricButton;
	
	/** Progress bar to use. */
	ToolProgressBar progressBar;
	/** Whether importing. */
	volatile boolean importing;
	
	/** Panel to use. */
	private JPanel panel;

	/**
	 * Create a new instance of the importer.
	 * @param wizard wizard to use.
	 * @param viewer panorama viewer to use.
	 */
	public ImportPointCloudStep(StandardWizard wizard, PanoramaViewer viewer) {
		this.wizard = wizard;
		this.viewer = viewer;

		// Components are appended top to bottom: title, coordinate question, radio buttons, file
		// prompt, button row, progress bar and a closing note.
		this.panel = WizardStyle.getPanel();
		WizardStyle.stepTitle(panel, getDescription());
		WizardStyle.text(panel, Settings.getLanguage("ext_panorama.generic.importpointcloud.crs.choose", "Define the type of coordinates")+" : ", 10);
		
		projectedButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.generic.importpointcloud.crs.projected", "Projected (X,Y)"));
		projectedButton.setBorder(new EmptyBorder(0,15,0,0)); 
		geographicButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.generic.importpointcloud.crs.geographic", "Geographic (Lat,Lon)"));
		geographicButton.setBorder(new EmptyBorder(0,15,0,0)); 
		geocentricButton = OrbitComponents.createRadioButton(Settings.getLanguage("ext_panorama.generic.importpointcloud.crs.geocentric", "Geocentric (ECEF)"));
		geocentricButton.setBorder(new EmptyBorder(0,15,0,0)); 
		
		// The first radio button gets a gap of 3 above it and the other two none, so the three sit
		// as a block under the question.
		panel.add(projectedButton,VerticalLayout.place(3));
		panel.add(geographicButton,VerticalLayout.place(0));
		panel.add(geocentricButton,VerticalLayout.place(0));
		
		ButtonGroup group = new ButtonGroup();
		group.add(projectedButton); 
		group.add(geographicButton);
		group.add(geocentricButton);

		WizardStyle.text(panel, Settings.getLanguage("ext_panorama.generic.importpointcloud.text", "Select the point cloud file(s)")+" : ", 10);
		this.chooseFileButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
		this.chooseFileButton.addActionListener(this);
		this.createMrButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.generic.importpointcloud.createmr", "Create Multiresolution"));
		this.createMrButton.addActionListener(this);
		JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
		buttonPanel.add(this.chooseFileButton, HorizontalLayout.place(0));
		buttonPanel.add(this.createMrButton, HorizontalLayout.place(5));
		WizardStyle.components(panel, new JComponent[]{buttonPanel}, 5);

		// Created once and reused by every import and multiresolution run started from this step.
		this.progressBar = new ToolProgressBar();
		panel.add(progressBar.getComponent(), VerticalLayout.place(5, true));
		WizardStyle.text(panel, Settings.getLanguage("ext_panorama.generic.importpointcloud.text2", "Importing the point cloud can take quite some time."), 5);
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
		return panel;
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
	}

	@Override
	public boolean canProceed() {
		return true;
	}

	@Override
	public void processEvent(String mode, Object obj) {
		
		// Runs the check-only scan on the event thread, so each activation opens readers for .opc
		// files in the directory until the first pending one.
		if (mode.equals("activatedStep")) {
			// We activated this step. 
			// If we find at least one pending multiresolution file, then enable the 'create multiresolution'
			// button.
			this.createMrButton.setEnabled(processMultiResolution(true,null));
		}
		
		if (mode.equals("deactivatedStep")) {
			// We switched to another step. We ignore this event. 
		}
	}
	
	/**
	 * Either process all pending multiresolution files or simply check if some exists.
	 * @param checkOnly set if the pending multiresolution files are only checked, not processed.
	 * @param monitor related progress.
	 * @return True if some .opc files are available but need to be processed, false otherwise.
	 */
	final boolean processMultiResolution(boolean checkOnly, ProgressMonitor monitor) {
		
		// No project, no point cloud directory or an empty directory each give false before any
		// reader is opened, in both modes.
		MoMaDataType project = viewer.getContext().getProjectDataType();
		if (project == null) {
			return false;
		}
		File dirFile = project.getProject().getPointCloudFileDirectory();
		if (dirFile.exists() == false) {
			return false;
		}
		File[] files = dirFile.listFiles();
		if (files.length == 0) {
			return false;
		}
		
		// Files are handled one at a time; a failure on one is logged in the catch below and the
		// loop moves on to the next.
		for (File f : files) {
			PointCloudReader r = null;
			try {
				String fileName = f.getName();
				// The suffix test ignores letter case; other files are skipped without opening a
				// reader.
				if (fileName.toLowerCase().endsWith(".opc") == true) {
					// Check there is no multiresolution yet.
					r = StandardReaders.getReader(f.getPath());
					// A null reader means no reader was found for the path; that file is skipped
					// and there is nothing to close.
					if (r == null) {
						continue;
					}
					
					// Each early exit closes the reader first, so no file handle stays open across
					// iterations.
					if (r.supportsMultiResolution() == false) {
						r.close();
						continue;
					}
					
					if (r.hasMultiResolution() == true) {
						r.close();
						continue;
					}
					
					// In check mode the scan stops at the first pending file. Example: with a.opc
					// already multiresolved and b.opc not, it closes b's reader and returns true
					// without looking further.
					if (checkOnly == true) {
						// We found a multiresolution to process.
						r.close();
						return true;
					}

					// We have a multiresolution file to process.
					r.makeMultiResolution(monitor);
					// In processing mode each pending file is built in turn, so the same example
					// builds b.opc and carries on; the reader is closed only after building
					// finishes.
					r.close();
				}
				
			}
			catch (Exception e) {
				Message.printError("ImportPointCloudStep", e, "Error while making multi-resolution '" + f + "'");
				// The reader is null if the failure came before it was opened; closing has its own
				// catch so a close error is logged rather than escaping the loop.
				if (r != null) {
					try {
						r.close();
					}
					catch (Exception ce) {
						Message.printError("ImportPointCloudStep", ce, "Error while closing '" + f + "'");
					}
				}
			}
		}

		// Processing mode always ends here with false, so its return value says nothing about
		// success; only check mode can return true.
		return false;
	}

	/**
	 * We check if some multiresolution operations need to be done, without processing them.
	 */
	final boolean hasPendingMultiResolution() {
		// Same check-only scan as on step activation; no monitor is passed because nothing is
		// built.
		return this.processMultiResolution(true, null);
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == chooseFileButton) {
			// A second click while importing only asks the monitor to cancel and relabels the
			// button; the worker thread restores the label when it finishes.
			if (importing == true) {
				// We requested the cancellation of import.
				chooseFileButton.setText(OrbitNaming.getCancellingText());
				progressBar.getMonitor().requestCancel();
				return;
			}

			// Select files to import.
			// Coordinate types: 3 = geocentric, 5 = geographic, 6 = projected.
			int type = 0;
			
			// Geocentric is tested first, but the ButtonGroup allows one selection only, so the
			// test order does not change the result.
			if(geocentricButton.isSelected())
				type = 3;
			else if(geographicButton.isSelected())
				type = 5;
			else if(projectedButton.isSelected())
				type = 6;
			else {
				// With no kind selected the import does not start and an error dialog is shown
				// instead.
				String title = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.title", "Import");
				String message = Settings.getLanguage("ext_panorama.generic.importpointcloud.step.dialog.select.type.message", "Please select a type of coordinates");
				MessageDialog.showErrorDialog(panel, message, title);
				return;
			}
			// Logs the kind only when the chosen code equals the matching ImportPointCloud
			// constant.
			if(type == ImportPointCloud.TYPE_PROJECTED)	
				Message.print("ImportPointCloudStep","The CRS type is PROJECTED");
			if(type == ImportPointCloud.TYPE_GEOGRAPHIC)	
				Message.print("ImportPointCloudStep","The CRS type is GEOGRAPHIC");
			if(type == ImportPointCloud.TYPE_GEOCENTRIC)	
				Message.print("ImportPointCloudStep","The CRS type is GEOCENTRIC");

			// A null result means the chooser was dismissed; nothing changes then.
			String[] files = FileSelection.selectReadFiles(null, panel, null, null, null);
			if (files == null) {
				return;
			}

			// Read all selected files.
			for (String path : files) {
				Message.print("ImportPointCloudStep", "Selected file '" + 
						path + "' (" + new File(path).length() + " bytes)");
				// Check file exists.
				if (new File(path).exists() == false) {
					// One missing file stops the whole import before anything is removed from the
					// project.
					MessageDialog.showErrorDialog(panel, "File '" + path + "' not found", "Import");
					return;
				}
			}
			
			
			MoMaDataType project = viewer.getContext().getProjectDataType();
			
			// The target folder is pointcloud under the directory holding the project file, and
			// the project's version-2 flag becomes the transform argument.
			String tmpPathProject = viewer.getContext().getProject().getProjectFile().getParent();
			String tmpPathPointCloud = tmpPathProject + "/pointcloud";
			boolean transform = viewer.getContext().getProject().isVersion2();
			ImportPointCloud instance = new ImportPointCloud(files, type, tmpPathPointCloud, transform, progressBar.getMonitor());
			
			// A read failure is logged and, like a null result, replaced by empty Properties, so
			// prop is never null afterwards.
			Properties prop = null;
			try {
				prop = Resources.getProperties(tmpPathPointCloud+"/import/import.ini");
			} catch (Exception e) {
				Message.printError("ImportPointCloudStep", e, "Error while reading import properties");
			}
			if(prop == null) {
				prop = new Properties();
			}
			
			Message.print("ImportPointCloudStep", "LAS bounds ignore is true");
			// This is a static default on LASReader, set before the worker starts and left false
			// after it ends.
			LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS = false;
			
			// Captured as a final local so the dialog runnables on the worker thread can parent
			// their dialogs to this panel.
			final JPanel comp = panel;
			
			// Relabelling and setting the flag happen on the event thread before the worker
			// starts, so a quick second click is already treated as cancel.
			chooseFileButton.setText(Settings.getLanguage("ext_panorama.generic.importpointcloud.cancel", "Cancel"));
			importing = true;
	
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Existing data set items are removed before processing. Resources are
						// reset afterwards, also when a non-null code reports failure or when
						// processFiles throws.
						project.removeDataSetItems();
						Code code = instance.processFiles();
						project.resetResources();
						// A non-null code means failure; the dialog is posted to the event thread
						// with invokeLater because this code runs on the worker.
						if (code != null) {
							Message.print("ImportPointCloudStep", "Import point cloud not successful : " + code);
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									MessageDialog.showErrorDialog(comp, code.getDescription(), "Import");
								}
							});
						}
					}
					catch (Exception e) {
						// On an exception resources are still reset, inside their own catch so a
						// reset failure does not stop the error dialog from being shown.
						Message.printError("ImportPointCloudStep", e, "Import point cloud not successful");
						try {
							project.resetResources();
						}
						catch (Exception re) {
							Message.printError("ImportPointCloudStep", re, "Error while resetting resources");
						}
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								MessageDialog.showErrorDialog(comp, "Import point cloud not successful", "Import");
							}
						});
					}
					finally {
						// Runs on every exit path of the worker, so the flag and the button label
						// always return to the idle state, on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								importing = false;
								chooseFileButton.setText(OrbitNaming.getTextChooseFile());
							}
						});
					}
				}
			}).start();
			
			
			return;
			
		}
		if (evt.getSource() == createMrButton) {
			// Disabled at once so a second run cannot be started while this one works.
			this.createMrButton.setEnabled(false);
			
			Thread t = new Thread() {
				public void run() {
					try {
						// Now, we want to create multiresolutions.
						ImportPointCloudStep.this.processMultiResolution(false, progressBar.getMonitor());
						Message.print("ImportPointCloudStep", "Multiresolution processing completed");
					}
					catch (Exception e) {
						Message.printError("ImportPointCloudStep", e, "Error while creating multiresolution");
					}
					finally {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Re-enabled after every run, whether or not files remain pending.
								createMrButton.setEnabled(true);
							}
						});
					}
				}
			};
			t.start();
			
			return;
		}

	}
}
