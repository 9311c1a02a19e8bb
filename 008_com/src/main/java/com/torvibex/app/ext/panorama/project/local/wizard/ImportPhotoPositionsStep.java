/*
 * Imports photo positions into the open panorama project as one wizard step, either from a chosen
 * CSV file or from JPEG comments, depending on the type given at construction. The constructor
 * builds the panel for one mode only: a choose-file button with a status label for CSV, or a
 * single import button for JPEG comments. Both modes get a progress bar. In CSV mode the
 * choose-file button starts the import on a background thread. While the importing flag is set,
 * the same button acts as a cancel button that asks the progress monitor to stop. Results from the
 * worker reach the panel through SwingUtilities.invokeLater.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class ImportPhotoPositionsStep implements I_WizardStep2, ActionListener
{

		/**
		 * Input type: the photo positions are in a CSV file
		 */
	 public static final String TYPE_CSV_FILE = "TypeCSV";

		/**
		 * Input type: the photo positions are in the jpeg comments
		 */
	 public static final String TYPE_JPEG_COMMENT = "TypeJpegComment";

	 /**
	  * Chooses which controls the constructor builds. It is compared against TYPE_CSV_FILE and
	  * TYPE_JPEG_COMMENT.
	  */
	 private String type;
	 private StandardWizard wizard;
	 /**
	  * Gives access to the project data type and desktop that both import paths work on.
	  */
	 PanoramaViewer viewer;
	 /**
	  * Null unless the type is CSV. Its label switches between the choose-file text and the cancel
	  * text.
	  */
	 JButton chooseFileButton;
	 /**
	  * Null unless the type is CSV. It shows "Importing", "Done", "Error" or nothing.
	  */
	 JLabel statusLabel;
	 /**
	  * Null unless the type is JPEG comment.
	  */
	 private JButton importButton;
	 ToolProgressBar progressBar;
	 private JPanel panel;

	 /**
	  * True from the click that starts a CSV import until the finally block's queued task clears
	  * it. While it is true, the choose-file button cancels instead of opening a file dialog.
	  */
	 boolean importing;



	/**
	 * Step to import the photo positions
	 * @param type The input type
	 * @param wizard Wizard
	 * @param local MoMa  viewer instance
	 */
	public ImportPhotoPositionsStep(String type, StandardWizard wizard, PanoramaViewer local)
	{
		this.type = type;
		this.wizard = wizard;
		this.viewer = local;

		panel = WizardStyle.getPanel();


		String text;
		JComponent [] out;

		WizardStyle.stepTitle(panel, getDescription());

		// The CSV test ignores case but the JPEG test uses exact equals. A type that matches
		// neither gets only the title and the progress bar.
		if(this.type.equalsIgnoreCase(TYPE_CSV_FILE))
		{
			text = Settings.getLanguage("ext_panorama.generic.importphotopositions.text.file", "Select the file that contains the photo positions:");
			WizardStyle.text(panel, text, 10);
			chooseFileButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
			chooseFileButton.addActionListener(this);
			statusLabel = OrbitComponents.createLabel("");
			// A one-element array, so that the horizontal row of button and label can be passed to
			// WizardStyle.components.
			out = new JComponent[]
			{
				OrbitComponents.createPanel(new HorizontalLayout())
			};
			out[0].add(chooseFileButton, HorizontalLayout.place(0));
			out[0].add(statusLabel, HorizontalLayout.place(5));
			WizardStyle.components(panel, out, 15);
		}
		else if(this.type.equals(TYPE_JPEG_COMMENT))
		{
			text = Settings.getLanguage("ext_panorama.generic.importphotopositions.text.button", "Press the button below to import the photo positions:");
			WizardStyle.text(panel, text, 10);
			importButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.generic.importphotopositions.button", "Import"));
			importButton.addActionListener(this);
			WizardStyle.component(panel, importButton, 15);
		}

		// Built in every mode. Its monitor carries cancel requests to the import code, and each
		// result handler calls finishTask on it.
		progressBar = new ToolProgressBar();
		panel.add(progressBar.getComponent(), VerticalLayout.place(5, true));
	}//ImportPhotoPositionsStep


	@Override
	public String getUserName()
	{
		return Settings.getLanguage("ext_panorama.generic.importphotopositions.name", "Photo Positions");
	}//getUserName


	@Override
	public String getDescription()
	{
		return Settings.getLanguage("ext_panorama.generic.importphotopositions.tooltip", "Import the photo positions file");
	}//getDescription


	@Override
	public JComponent getComponent()
	{
		return panel;
	}//getComponent


	@Override
	public JComponent getHelpComponent()
	{
		return null;
	}//getHelpComponent


	@Override
	public boolean isEnabled()
	{
		return true;
	}//isEnabled


	@Override
	public boolean isCompleted()
	{
		return true;
	}//isCompleted

	@Override
	public void activatedStep()
	{
		// Clears a leftover "Done" or "Error" when the step is shown again, but keeps "Importing"
		// while a run is still active. The null check covers the JPEG mode, which has no label.
		if (!importing && statusLabel != null)
        {
            statusLabel.setText("");
        }
	}//activatedStep


	@Override
	public boolean canProceed()
	{
		return true;
	}//canProceed


	@Override
	@SuppressWarnings("unused")
	public void processEvent(String event, Object information)
	{
		if (event.equals("activatedStep"))
		{

		}
		else if (event.equals("deactivatedStep"))
		{

		}
	}//processEvent


	@SuppressWarnings("null")
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// This branch either cancels a running CSV import or starts a new one, depending on the
		// importing flag.
		if (ae.getSource() == chooseFileButton)
		{
			final ImportPhotoPositionsStep step;
			final JPanel panel;

			// Final copies for use inside the anonymous Runnables. The local panel is the dialog
			// parent on the event thread.
			step = this;
			panel = this.panel;

			// Cancelling only sets the monitor's request. The worker has to notice it, and the
			// button text is restored later by the finally block.
			if (importing)
			{
				step.chooseFileButton.setText(OrbitNaming.getCancellingText());
				step.progressBar.getMonitor().requestCancel();
			}
			else
			{
				final String file;

				// A null result means the file dialog was dismissed, so nothing else happens.
				file = FileSelection.selectReadFile(null, step.panel, null, null, null);
				if (file != null)
				{
					if (!new File(file).exists())
					{
						MessageDialog.showErrorDialog(step.panel, "File '" + file + "' not found", "Import");
					}
					else
					{
						final ImportPhotoPositions positions;
						final Properties attr;

						Message.print("ImportPhotoPositionsStep", "Selected file '" + file + "' (" + new File(file).length() + " bytes)");
						// Both the processed and the target paths come from the project file's
						// location. Example: project file /data/p/site.prj gives
						// /data/p/import/temp_photo_positions.csv and /data/p/site.prj.
						final MoMaDataType dt = step.viewer.getContext().getProjectDataType();
						final String path = dt.getProject().getProjectFile().getParent();
						final String projectName = dt.getProject().getProjectFile().getName();
						attr = new Properties();
						attr.setProperty("FileNameSource", file);
						attr.setProperty("FileNameProcessed", path + "/import/temp_photo_positions.csv");
						attr.setProperty("FileNameTarget", path + "/" + projectName);


						positions = new ImportPhotoPositions(attr, step.progressBar.getMonitor(), null);

						step.chooseFileButton.setText(Settings.getLanguage("ext_panorama.generic.importphotopositions.cancel", "Cancel"));
						step.statusLabel.setText("Importing");

						// Set before the thread starts, so a second click during the run cancels
						// instead of starting another import.
						step.importing = true;
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
										// After conversion, the project envelopes are recomputed,
										// the resources are reset and the desktop zooms to the new
										// data bounds. All of this runs on the worker thread
										// before the result task is queued.
										int out = positions.processFile();
										// The zero-count check skips cancelled runs, so a
										// cancelled run that converted nothing is reported as
										// cancelled rather than as a structure mismatch.
										final long converted = positions.convertFile(out);
										dt.getProject().checkEnvelope(true);
										dt.getProject().checkDisplayEnvelope();
										dt.resetResources(true);
										ZoomBoundsAction.zoomToBounds(step.viewer.getDesktop(), dt.getDataBounds());
										SwingUtilities.invokeLater(new Runnable()
										{
											@Override
											public void run()
											{
										step.statusLabel.setText("");
										// Each result branch checks the monitor's cancel state,
										// shows its own dialog and calls finishTask. If the
										// monitor shows no cancel request and the converted count
										// is nonzero, the run counts as a success and the label
										// becomes "Done".
										if (converted == 0 && !step.progressBar.getMonitor().shouldCancel())
										{
											 Message.print("ImportPhotoPositionsStep", "No photo positions were imported.");
											String title = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.title", "Import");
											String text = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.message4", "Error while importing photo positions. \nThe structure of the file doesn't match with the Mapping Resource type.");
											MessageDialog.showInfoDialog(panel, text, title);
											step.progressBar.getMonitor().finishTask();
										}
										else if (step.progressBar.getMonitor().shouldCancel())
										{
											 Message.print("ImportPhotoPositionsStep", "Cancelled the photo positions import");
											String title = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.title", "Import");
											String text = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.message1", "Cancelled the photo positions import");
											MessageDialog.showInfoDialog(panel, text, title);
											step.progressBar.getMonitor().finishTask();
										}
										else
										{
											step.statusLabel.setText("Done");
                                            Message.print("ImportPhotoPositionsStep", "Import photo positions successful");
											String title = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.title", "Import");
											String text = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.message2", "Import the photo positions successful");
											MessageDialog.showInfoDialog(panel, text, title);
											step.progressBar.getMonitor().finishTask();
										}
											}
										});
								}
								catch (final Exception ex)
								{
									// Any exception from processing, conversion, the envelope
									// checks or the zoom ends up here. The status becomes "Error"
									// and the exception's message is appended to the dialog text.
									SwingUtilities.invokeLater(new Runnable()
									{
										@Override
										public void run()
										{
									step.statusLabel.setText("Error");
                                    Message.printError("ImportPhotoPositionsStep", ex, "Import photo positions not successful");
									String title = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.title", "Import");
									String text = Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.message3", "Import photo positions not successful");
									MessageDialog.showErrorDialog(panel, text + " : " + ex.getMessage(), title);
									step.progressBar.getMonitor().finishTask();
										}
									});
								}
								finally
								{
									// Runs after both success and failure. resetCancel clears the
									// monitor's cancel request, so the next import does not start
									// already cancelled.
									SwingUtilities.invokeLater(new Runnable()
									{
										@Override
										public void run()
										{
									step.chooseFileButton.setText(OrbitNaming.getTextChooseFile());
									step.importing = false;
									step.progressBar.getMonitor().resetCancel();
										}
									});
								}
							}
						}).start();
					}
				}
			}
		}

		if(ae.getSource() == importButton)
		{
			try
			{
				// The target resource name is fixed; the user does not choose it.
				String resourceName = "panorama1";

				// Runs on the calling thread with an empty Properties and StatusList. Failures are
				// logged and shown in an error dialog.
				ImportPhotoPositionsFromJPEGComment.doImport(resourceName, this.viewer.getContext().
						getProjectDataType(), new Properties(), new StatusList(), this.progressBar.getMonitor());
			}
			catch(Exception e)
			{
				Message.printError("ImportPhotoPositionsStep", e, "Error while importing photos");
				MessageDialog.showErrorDialog(this.panel, Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.message3", "Import photo positions not successful") + " : " + e.getMessage(), Settings.getLanguage("ext_panorama.generic.importphotopositions.step.dialog.title", "Import"));
			}


		}
	}//actionPerformed

}//ImportPhotoPositionsStep
