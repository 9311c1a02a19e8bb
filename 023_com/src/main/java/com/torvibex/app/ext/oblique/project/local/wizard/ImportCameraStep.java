/*
 * A wizard step that brings one camera's image positions and images into an oblique project, with
 * one of two layouts chosen by the subtype. The constructor reads stored camera attributes from
 * the project directory, or falls back to the directory name, and then builds either a "visionmap"
 * panel with a Process button and progress bar or a panel with a button for choosing a positions
 * file. Both buttons go through actionPerformed, which starts background threads. processPhotos
 * runs the visionmap processing, while the chooser path passes the selected file to
 * ImportPhotoPositions.doImport and turns the returned statuses into dialogs. The volatile
 * processing flag is shared between the Swing thread and the worker thread, and it drives the
 * Process/Cancel toggle and the prompts in processEvent.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.visionmap.PhotoTypeVisionMap;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class ImportCameraStep implements I_WizardStep2, ActionListener
{	
	/**
	 * Used only from the worker threads, which call setCanCloseParameter(false) before processing
	 * starts and after a successful position import.
	 */
	SetupWizard wizard;
	ObliqueViewerManager viewerManager;

	/**
	 * Read once in the constructor: "visionmap" selects the processing layout, and any other value
	 * selects the file-chooser layout.
	 */
	private String subtype;
	private File projectDirectory; 	
	private String cameraName;
	private String userName;
	private String cameraDescription;
	/**
	 * Null when no camera attributes are stored; otherwise it is shown in the chooser description
	 * so the user knows which CRS the positions file is expected in.
	 */
	private String crs;

	/**
	 * Null in the visionmap layout, just as processButton and progressBar are null in the other
	 * layout; actionPerformed compares event sources by identity, so a null field never matches.
	 */
	JButton chooseFileButton;

	private JButton processButton;
	private JPanel stepPanel;
	
		
	private JLabel directoryLabel;

	private ToolProgressBar progressBar;
	/**
	 * Volatile because the worker thread clears it at the end of processing while the event thread
	 * reads it in processEvent and processPhotos.
	 */
	private volatile boolean processing;
		
	
	/**
	 * 	 
	 * @param subtype : subtype of the oblique project (can not be 'null')
	 * @param cameraName  name for the imported camera
	 * @param projectDirectory
	 */
	public ImportCameraStep(SetupWizard wizard, ObliqueViewerManager viewerManager, String subtype, String cameraName, File projectDirectory)
	{
		// Rejected early because the layout choice below calls subtype.equals and would otherwise
		// fail partway through building the panel.
		if(subtype == null)
		{
			throw new RuntimeException("ImportCameraStep : Suptype of the oblique project can not be 'null'");
		}
		
		this.wizard = wizard;
		this.viewerManager = viewerManager;
		
		this.subtype 		 = subtype;
				
		this.cameraName = cameraName;			
		this.projectDirectory = projectDirectory;
		
		userName = "";
		cameraDescription = "";
		
		
		// Without stored attributes, both userName and cameraDescription become the directory
		// name, so a directory named "cam1" yields the label "cam1 : cam1" and no CRS hint.
		CameraAttributes attributes = MappingFileUtil.getCameraAttributes(projectDirectory);
		if(attributes==null)
		{
			this.userName = this.projectDirectory.getName();	
			this.cameraDescription = this.projectDirectory.getName();
			this.crs = null;
		}
		else
		{
			this.userName = attributes.getCameraName();
			this.cameraDescription = attributes.getCameraDescription();
			this.crs = attributes.getCameraCRS();
		}					
				
		this.stepPanel = WizardStyle.getPanel();
		// getDescription reads userName, so the title must be built after userName has been
		// assigned above.
		WizardStyle.stepTitle(this.stepPanel, getDescription());
					
		WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.text1", "Import positions and move images for camera")+" : ", 5);
	
		JLabel cameraLabel = OrbitComponents.createLabel(this.userName+" : "+this.cameraDescription);		
		cameraLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
		WizardStyle.label(this.stepPanel, cameraLabel, 1);
					
		if(this.subtype.equals("visionmap"))
		{			
				WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.visionmap.substep1.title", "1. Move images and .dat files"), 10);
				WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.visionmap.substep1.description", "Move all images and .dat files in the project directory")+" : ", 0);
								
				this.directoryLabel = OrbitComponents.createLabel("");
				this.directoryLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
				// The label must exist before this call because updateDirectoryLabel writes into
				// it.
				this.updateDirectoryLabel(this.projectDirectory);
				this.stepPanel.add(this.directoryLabel, 	VerticalLayout.place(1, true));			
						
				WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.visionmap.substep2.title", "2. Process images and positions"), 10);
						
				this.processButton = OrbitComponents.createButton(Settings.getLanguage("oblique.generic.importcamera.visionmap.process", "Process"));
				this.processButton.addActionListener(this);
		
				JPanel panel = OrbitComponents.createPanel(new FlowLayout());
				panel.add(this.processButton);
		
				WizardStyle.components(this.stepPanel, new JComponent[]{panel}, 2);
						
				// Created only in this layout; processEvent and processPhotos rely on it being
				// non-null whenever processing can be true.
				this.progressBar = new ToolProgressBar();			
				this.stepPanel.add(this.progressBar.getComponent(), VerticalLayout.place(0, true));				
		}
		else
		{
			WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.substep1.title", "1. Import Positions"), 10);
			String description = Settings.getLanguage("oblique.generic.importcamera.substep1.description", "Select the file that contains the image positions"); 			
			// With a CRS the description ends in " (crs <value>) : ", and without one it ends in "
			// : ".
			if (this.crs == null) {
			description+=" : ";
			} else {
			description+=" (crs "+crs+") : ";
			}
			WizardStyle.text(this.stepPanel, description, 0);						
			this.chooseFileButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
			this.chooseFileButton.addActionListener(this);
			JPanel chooseFilePanel = OrbitComponents.createPanel(new HorizontalLayout());
			chooseFilePanel.add(this.chooseFileButton, HorizontalLayout.place(0));
			WizardStyle.components(this.stepPanel, new JComponent[]{chooseFilePanel}, 2);
										
			WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.substep2.title", "2. Move Images"), 10);
			WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.substep2.description", "Move all images in the camera project directory")+" : ", 0);
								
			this.directoryLabel = OrbitComponents.createLabel("");
			this.directoryLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
			this.updateDirectoryLabel(this.projectDirectory);
			this.stepPanel.add(this.directoryLabel, VerticalLayout.place(1, true));			
		}
			
		WizardStyle.text(this.stepPanel, Settings.getLanguage("oblique.generic.importcamera.text2", "Proceed to the next step when done."), 5);
	}

	/**
	 * split the text into lines of at most 47 characters, joined as html paragraphs
	 */
	private static String wrapHtml(String text)
	{
		List<String> list = new ArrayList<String>();
		
		int size = 47;
		// Strict comparison keeps a text of exactly 47 characters as a single chunk.
		while(text.length() > size)
		{
			list.add(text.substring(0, size));
			text = text.substring(size);
		}
		list.add(text);
		
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < list.size(); i++)
		{
			if(i > 0)
			{
				builder.append("<p>");
			}
			
			builder.append(list.get(i));
		}
		return "<html>"+builder.toString()+"</html>";
	}
	public final String getUserName()
	{
		return this.userName;
	}
	
	/**
	 * Prefixes userName with the localized word "Import"; it is also used as the step title built
	 * in the constructor.
	 */
	public final String getDescription()
	{
		String use = Settings.getLanguage("oblique.generic.importcamera.tooltip", "Import");		
		return use+" "+this.userName;
	}

	public final JComponent getComponent() 
	{
		return this.stepPanel;
	}
	
	public final JComponent getHelpComponent()
	{
		return null;
	}

	public final boolean isEnabled()
	{
		return true;
	}
	
	/**
	 * Both isCompleted and canProceed return true unconditionally, so the user can move on without
	 * importing or processing anything.
	 */
	public final boolean isCompleted()
	{	
		return true;
	}

	public final void activatedStep()
	{
	}
		
	public final boolean canProceed()
	{
		return true;
	}

	/**
	 * Events are matched by name in three independent checks, and any other event name is ignored.
	 */
	public final void processEvent(String event, Object source)
	{
		if(event.equals("activatedStep"))
		{
			// Resets only when no run is active and only in the visionmap layout, restoring the
			// button label and clearing a cancel flag left over from an earlier run so the next
			// run starts clean.
			if(!this.processing && (this.progressBar != null))
			{
				this.processButton.setText(Settings.getLanguage("oblique.generic.importcamera.visionmap.process", "Process"));
				this.progressBar.getMonitor().resetCancel();
				this.progressBar.resetTask();
			}
		}
		
		if(event.equals("stoppedWizard"))
		{
			// On stop, a running process is not cancelled; the user is only told that it continues
			// in the background.
			if(this.processing)
			{
				String title   = Settings.getLanguage("oblique.generic.importcamera.visionmap.info.dialog.title",   "Process");
				String message = Settings.getLanguage("oblique.generic.importcamera.visionmap.info.dialog.message", "Processing all images not finished yet.\nProcessing will continue in background.");
				MessageDialog.showInfoDialog(this.stepPanel, message, title);
			}
			this.viewerManager.getExtension().setWizardOpen(false);
		}
		
		if(event.equals("cancelledWizard"))
		{
			if(this.processing)
			{
				String title   = Settings.getLanguage("oblique.generic.importcamera.visionmap.question.dialog.title",   "Process");
				String message = Settings.getLanguage("oblique.generic.importcamera.visionmap.question.dialog.message", "Processing all images not finished yet.\nAre you sure you want to stop this process?");
				int result = MessageDialog.showQuestionDialog(this.stepPanel, message, title, 2);
				
				// Any answer other than Yes returns before any cancel request and leaves the
				// wizard-open flag unchanged.
				if(result != 1)
				{
					return;
				}
				// progressBar is non-null here, because processing is only set by
				// processPhotos, which runs only in the visionmap layout.
				this.progressBar.getMonitor().requestCancel();
			}
			this.viewerManager.getExtension().setWizardOpen(false);
		}
	}
	
	/**
	 * update the directory label for the images
	 * @param projectDirectory 
	 */
	private void updateDirectoryLabel(File projectDirectory)
	{
		try
		{			
			// Resolves the "original" subdirectory in the same way processPhotos does, so the
			// label shows exactly the directory that processing will read.
			File directory = MappingUtil.checkLinkDirectory(projectDirectory, "original", true);
			if(directory.exists())
			{
				this.directoryLabel.setText(ImportCameraStep.wrapHtml(directory.getCanonicalPath()));
			}
			else
			{
				this.directoryLabel.setText(Settings.getLanguage("oblique.generic.importcamera.no.directory", "No camera project directory found!"));
			}
		}
		catch(Exception exception)
		{
			Message.printError("ImportCameraStep", exception, "Error while getting canonical path '"+projectDirectory.getPath()+"'");
		}
	}
	
	/**
	 * update all components associated with this camera
	 */
	protected final void updateComponents()
	{
		// Called from both worker threads after a successful run, to mark the project in the
		// control center.
		this.viewerManager.getExtension().getObliqueViewInterface().setProjectInControlCenter(true);		
	}
	
	/**
	 * process all photos
	 */
	protected final void processPhotos()
	{
		// A second click while a run is active acts as Cancel: it only requests cancellation, and
		// the worker thread restores the button label when it ends.
		if(this.processing)
		{
			this.processButton.setText(OrbitNaming.getCancellingText());
			this.progressBar.getMonitor().requestCancel();
			return;
		}
		
		Message.print("ImportCameraStep", "Process Photos subtype 'visionmap'");
		double cameraHeightOffset = 0.0;		
	    
		// DEM
		DEM model = null;
		ObliqueDataType projectDataType = this.viewerManager.getProjectDataType();
		DEMDataType demDataType = projectDataType.getDtmDataType();
		// A missing DTM data type and a data type without a DEM both end in the same error dialog,
		// and no thread is started.
		if(demDataType != null)
		{
			model = demDataType.getDEM();
		}
		if(model == null)
		{
			Message.printError("ImportCameraStep", "There is no ground model.");
			String message = Settings.getLanguage("oblique.generic.importcamera.step.visionmap.dialog.message.no_ground_model", "There is no ground model.");			
			String title = Settings.getLanguage("oblique.generic.importcamera.step.visionmap.dialog.title", "Process");
			MessageDialog.showErrorDialog(this.stepPanel, message, title);
			return;
		}
		
		// original directory	
		File originalDirectory = MappingUtil.checkLinkDirectory(this.projectDirectory, "original", true);
		if(!originalDirectory.exists())
		{
			Message.printError("ImportCameraStep", "There is no 'original' directory.");
			String message = Settings.getLanguage("oblique.generic.importcamera.step.visionmap.dialog.message.no_original_directory", "There is no 'original' directory.");			
			String title = Settings.getLanguage("oblique.generic.importcamera.step.visionmap.dialog.title", "Process");			
			MessageDialog.showErrorDialog(this.stepPanel, message, title);
			return;
		}
		Message.print("ImportCameraStep", "Original directory '"+originalDirectory.getPath()+"'");		
		
		// locations
		String targetFileName = new File(this.projectDirectory, "locations.ovt").getPath();
		Message.print("ImportCameraStep", "Target filename '"+targetFileName+"'");
		
		// resetResources is called on this data type after processing succeeds.
		ObliqueDataType dataType = this.viewerManager.getProjectDataType();
			
		// The project's local height offset is passed to processing as the camera height offset.
		cameraHeightOffset = projectDataType.getProject().getLocalHeightOffsetValue();
		Message.print("ImportCameraStep", "Local height offset '"+cameraHeightOffset+"'");

		final boolean produceSmallImage = true;
		final boolean produceShadowImage = true;
				
		// Final copies let the anonymous Runnable capture these values.
		final JPanel panel = this.stepPanel;
		
		final File originalDir 		= originalDirectory;
		final DEM groundModel 		= model;
		final double heightOffset 	= cameraHeightOffset;
		
		this.processButton.setText(Settings.getLanguage("oblique.generic.importcamera.visionmap.cancel", "Cancel"));
		// Set on the event thread before the thread starts, so a quick second click already sees a
		// run in progress and takes the cancel branch.
		this.processing = true;
		// Runs off the event thread. processing is set before the thread starts, and everything after the
		// try block runs after both success and failure, which re-enables a new run.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{					
					wizard.setCanCloseParameter(false);
					PhotoTypeVisionMap.processPhotos(originalDir, groundModel, heightOffset, targetFileName, produceSmallImage, produceShadowImage, progressBar.getMonitor());
					dataType.resetResources();
					updateComponents();
				}
				catch(Exception exception)
				{
					Message.printError("ImportCameraStep", exception, "Error while process photos");
					String message = Settings.getLanguage("oblique.generic.importcamera.step.visionmap.dialog.message.error", "Error while process photos")+": "+exception.getMessage();
					String title   = Settings.getLanguage("oblique.generic.importcamera.step.visionmap.dialog.title", "Process");
					MessageDialog.showErrorDialog(panel, message, title);
				}				
				processButton.setText(Settings.getLanguage("oblique.generic.importcamera.visionmap.process", "Process"));				
				processing = false;
				// finishTask and resetCancel leave the monitor ready for the next run, so a cancel
				// requested during this run does not stop the next one.
				progressBar.getMonitor().finishTask();
				progressBar.getMonitor().resetCancel();				
			}
		});
		
		thread.start();
	}
	
	
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public final void actionPerformed(java.awt.event.ActionEvent event)
	{
		// The chooser exists only in the non-visionmap layout.
		if(event.getSource() == this.chooseFileButton)
		{
			// A null result ends the handler without any change to the panel or the viewers.
			String fileName = FileSelection.selectReadFile(null, this.stepPanel, null, null, null);			
			if (fileName != null)
			{		
				// Checked before any UI state changes, so a missing file leaves the button label
				// and viewer focus untouched.
				if(!new File(fileName).exists())
				{
					MessageDialog.showErrorDialog(this.stepPanel, "File '"+fileName+"' not found", "Import");
					return;
				}
				
				final ObliqueDataType projectDataType = this.viewerManager.getProjectDataType();
				Message.print("ImportCameraStep", "Selected file '"+fileName+"' ("+new File(fileName).length()+" bytes)");
				
				// This name becomes the key "ImportPhotoPositions.<cameraName>.FileNameSource".
				// doImport looks up keys only for subdirectories whose names start with "planar",
				// so a name that matches no such directory imports nothing and yields no status.
				String cameraName = this.cameraName;
				Message.print("ImportCameraStep", "Camera name '"+cameraName+"'");

				final JPanel panel	   = this.stepPanel;
				final String sourcePath = fileName;
								
				// The label, the viewer focus and the repaint are restored at the end of the
				// thread after both success and failure.
				this.chooseFileButton.setText(Settings.getLanguage("oblique.generic.importcamera.cancel", "Cancel"));				
				this.viewerManager.setFocusViewers(false);
				this.viewerManager.getExtension().repaint(true);
												
				Thread thread = new Thread(new Runnable()
				{
					/**
					 * @see java.lang.Runnable#run()
					 */
					public void run()
					{
						try
						{
							Properties properties = new Properties();
							StatusList statusList = new StatusList();							
							
							ImportPhotoPositions.setProperties(properties, cameraName, sourcePath);								
							// With a null monitor, doImport skips its progress tasks and
							// cancellation checks, so a CANCELLED status cannot occur here.
							ImportPhotoPositions.doImport(projectDataType, properties, statusList, new JLabel(), null);
														
							projectDataType.resetResources();								

							updateComponents();							
							viewerManager.setNewViewDefinition(projectDataType);
							
							// message after import
							for(Status status : statusList.list())
							{
								if(status.getCode() == ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_OK)
								{
									wizard.setCanCloseParameter(false);
								}
								else if(status.getCode() == ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID)
								{
									Message.printError("ImportCameraStep", "Nothing was imported.");
									String message = Settings.getLanguage("oblique.generic.importcamera.step.dialog.message.nodata", "Error while importing photo positions. \nThe structure of the file doesn't match with the Project type.");									
									String title   = Settings.getLanguage("oblique.generic.importcamera.step.dialog.title", "Import");
									MessageDialog.showErrorDialog(panel, message, title);
								}
								else if(status.getCode() == ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_EXCEPTION)
								{
									Message.printError("ImportCameraStep", "Nothing was imported.");
									String message = Settings.getLanguage("oblique.generic.importcamera.step.dialog.message.exception", "Imported photo positions with error.");									
									String title   = Settings.getLanguage("oblique.generic.importcamera.step.dialog.title", "Import");									
									MessageDialog.showErrorDialog(panel, message, title);
								}
								else if(status.getCode() == ImportPhotoPositions.IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND)
								{
									Message.printError("ImportCameraStep", "Nothing was imported.");
									String message = Settings.getLanguage("oblique.generic.importcamera.step.dialog.message.source_not_found", "Source file not found.");									
									String title   = Settings.getLanguage("oblique.generic.importcamera.step.dialog.title", "Import");
									MessageDialog.showErrorDialog(panel, message, title);
								}															
							}							
						}
						catch(Exception exception)
						{
							Message.printError("ImportCameraStep", exception, "Error while importing camera");
							String message = Settings.getLanguage("oblique.generic.importcamera.step.dialog.message.error", "Error while importing the camera")+": "+exception.getMessage();
							String title   = Settings.getLanguage("oblique.generic.importcamera.step.dialog.title", "Import");
							MessageDialog.showErrorDialog(panel, message, title);
						}				
						
						chooseFileButton.setText(OrbitNaming.getTextChooseFile());						
						viewerManager.setFocusViewers(true);
						viewerManager.getExtension().repaint(true);													
					}
				});
				
				thread.start();
			}
		}				
		// The Process button exists only in the visionmap layout; processPhotos toggles between
		// starting a run and cancelling it.
		if(event.getSource() == this.processButton)
		{
			this.processPhotos();		
		}
	}
}
