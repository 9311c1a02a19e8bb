/*
 * Builds a wizard page that lets the user set the project's reference ground height and
 * missing-sample value, import a terrain raster into the project's DTM folder, or remove that DTM.
 * The constructor lays out the fields and buttons once, and processEvent on "activatedStep"
 * refills them from the viewer's current project through updateComponents. Button clicks arrive in
 * actionPerformed, which sorts the chosen file into DEM, OMI or other raster, checks that kind's
 * prerequisites and hands the work to a matching import runnable on a new thread. Key releases in
 * the two text fields write parsed numbers straight into the project, and removal deletes DTM
 * files and resets the viewer's raster data type.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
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

/**
 * Wizard-step for importing a DTM (Digital Terrain Model).
 */
public final class ImportDtmStep implements I_WizardStep2, ActionListener,
		KeyListener {

	private StandardWizard wizard;
	private PanoramaViewer viewer;
	/**
	 * Decides whether the remove row is built at all; when true, removeButton stays null.
	 */
	private boolean readOnly;

	private JButton chooseFileButton;

	/**
	 * Cleared each time the step is activated and set to "Error" when an import attempt throws. It
	 * has package access rather than private.
	 */
	JLabel statusLabel;

	/**
	 * Null unless the project had a reference Z property when this step was constructed, so every
	 * later use checks it for null first.
	 */
	private JTextField referenceZField;
	private JTextField missingSampleField;
	/**
	 * Null for read-only steps, which the null checks in updateComponents rely on; a null field
	 * also never equals an event source, so the remove branch of actionPerformed cannot run.
	 */
	private JButton removeButton;

	private JPanel panel;

	/**
	 * Create a new step.
	 * 
	 * @param a_wizard
	 *            The wizard this step belongs to.
	 */
	public ImportDtmStep(StandardWizard a_wizard, PanoramaViewer viewer,
			boolean a_readOnly) {

		wizard = a_wizard;
		this.viewer = viewer;
		readOnly = a_readOnly;

		// construct panel
		panel = WizardStyle.getPanel();
		WizardStyle.stepTitle(panel, getDescription());

		WizardStyle.text(
				panel,
				Settings.getLanguage(
						"ext_panorama.generic.import.dtm.text",
						"Import dtm, specify dtm and height parameters."), 5);

		JPanel compsPanel = OrbitComponents
				.createPanel(new TableLayout(2, 10));
		JLabel cLabel;

		// Unlike updateComponents, the constructor reads the project without a null check, so a
		// project must already be loaded when the step is built.
		Project project = viewer.getProject();

		// A non-null string means the property exists; only then is the reference height row
		// created.
		String referenceZ = project.hasPropertyReferenceZ();

		if (referenceZ != null) {

			cLabel = OrbitComponents.createLabel(Settings
					.getLanguage("ext_panorama.generic.import.dtm.text2",
							"Estimated local ground height")
					+ " : ");

			referenceZField = OrbitComponents.createTextField(6);
			// set tool tip
			referenceZField
					.setToolTipText(Settings
							.getLanguage(
									"ext_panorama.generic.import.dtm.text2.tooltip",
									"Enter the estimated local height of the ground, referring to the used dtm."));
			// align text right
			referenceZField.setHorizontalAlignment(JTextField.RIGHT);
			// add key listener
			referenceZField.addKeyListener(this);
			// add to panel
			compsPanel.add(cLabel);
			compsPanel.add(referenceZField);
		}

		// create label and field
		cLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"ext_panorama.generic.import.dtm.text5", "Missing sample value")
				+ " : ");

		// Always created, unlike the reference height field, so updateComponents can set its text
		// without a null check.
		missingSampleField = OrbitComponents.createTextField(6);
		// set tool tip
		missingSampleField
				.setToolTipText(Settings
						.getLanguage(
								"ext_panorama.generic.import.dtm.text5.tooltip",
								"Enter the dtm missing sample value."));
		// align text right
		missingSampleField.setHorizontalAlignment(JTextField.RIGHT);
		// add key listener
		missingSampleField.addKeyListener(this);
		// add to panel
		compsPanel.add(cLabel);
		compsPanel.add(missingSampleField);

		cLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"ext_panorama.generic.import.dtm.text1",
				"Import raster resource")
				+ " : ");

		chooseFileButton = OrbitComponents.createButton(OrbitNaming
				.getTextChooseFile());
		chooseFileButton
				.setToolTipText(Settings
						.getLanguage(
								"ext_panorama.generic.import.dtm.choose.tooltip",
								"Select a supported raster resource to import as dtm."));
		chooseFileButton.addActionListener(this);

		statusLabel = OrbitComponents.createLabel("");

		// Puts the choose button and the status label side by side, so import errors show next to
		// the button that started them.
		JPanel buttonPanel = OrbitComponents
				.createPanel(new HorizontalLayout());
		buttonPanel.add(chooseFileButton, HorizontalLayout.place(0));
		buttonPanel.add(statusLabel, HorizontalLayout.place(5));

		compsPanel.add(cLabel);
		compsPanel.add(buttonPanel);

		// The remove row is left out for read-only steps, so the DTM can only be deleted when
		// editing is allowed.
		if (!readOnly) {

			cLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"ext_panorama.generic.import.dtm.text3",
					"Remove imported dtm")
					+ " : ");

			removeButton = OrbitComponents.createButton(Settings.getLanguage(
					"ext_panorama.generic.import.dtm.remove", "Remove dtm"));
			removeButton.setToolTipText(Settings.getLanguage(
					"ext_panorama.generic.import.dtm.remove.tooltip",
					"Remove the imported raster resource."));
			removeButton.addActionListener(this);

			compsPanel.add(cLabel);
			compsPanel.add(removeButton);
		}

		WizardStyle.components(panel, new JComponent[] { compsPanel }, 5);
	}

	@Override
	public final String getUserName() {
		return Settings.getLanguage(
				"ext_panorama.generic.import.dtm.name", "Import DTM");
	}

	@Override
	public final String getDescription() {
		return Settings.getLanguage(
				"ext_panorama.generic.import.dtm.tooltip", "Import DTM file");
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
		return true;
	}

	/**
	 * Only clears the status text; the fields are refilled from the project when processEvent
	 * receives "activatedStep".
	 */
	@Override
	public final void activatedStep() {
		// set components
		statusLabel.setText("");
	}

	@Override
	public final boolean canProceed() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvibex.tool.wizard2.I_WizardStep2#processEvent(java.lang.
	 * String, java.lang.Object)
	 */
	@Override
	public final void processEvent(String a_id, Object a_this) {

		// Only activation does work here; the stopped and cancelled branches are empty, so leaving
		// the wizard neither saves nor reverts anything.
		if (a_id.equals("activatedStep")) {
			updateComponents();
		} else if (a_id.equals("stoppedWizard")) {
		} else if (a_id.equals("cancelledWizard")) {
		}
	}

	/**
	 * Update the GUI elements according to project.
	 */
	protected final void updateComponents() {

		Project project = viewer.getProject();

		if (project != null) {

			if (removeButton != null) {

				// The remove button is enabled only when DemUtils.hasDtm finds a DTM under the
				// folder that holds the project file, so it greys out again after a removal.
				String parentPath = project.getProjectFile().getParent();
				boolean hasFile = DemUtils.hasDtm(parentPath);
				removeButton.setEnabled(hasFile);
			}

			if (referenceZField != null) {

				String referenceZ = project.hasPropertyReferenceZ();

				// If the property has disappeared, the field keeps its previous text instead of
				// being cleared.
				if (referenceZ != null) {
					referenceZField.setText(referenceZ);
				}
			}

			double missingValue = project.getMissingSampleValue();
			// String concatenation always prints a decimal part, so a stored value of -9999 shows
			// as "-9999.0".
			missingSampleField.setText("" + missingValue);
		}
	}

	/**
	 * Get the local DTM-folder path.
	 * 
	 * @return local DTM-folder path.
	 */
	private String getDtmFolder() {

		Project project = viewer.getProject();

		// Stays null when no project is loaded; both callers then skip their work without showing
		// any dialog.
		String dtmFolder = null;

		if (project != null) {
			// get file name of project file
			String projectFileName = project.getProjectFileName();
			// get folder dtm from project
			dtmFolder = DemUtils.getFolderDtm(projectFileName);
		}

		return dtmFolder;
	}

	/**
	 * Delete files from DTM-folder, keeping files with extension "ord".
	 * 
	 * @param dtmFolder
	 *            DTM-folder.
	 */
	private static void deleteDtmFiles(File dtmFolder) {

		// The only caller checks that the folder exists before passing it in.
		File[] filesList = dtmFolder.listFiles();

		for (int i = 0; i < filesList.length; i++) {

			File file = filesList[i];

			if (file.isFile()) {

				String filePath = file.getPath();
				String extension = Files.getExtension(filePath);

				boolean delete = true;

				// Files with no extension are deleted; for example "tile.ord" is kept while
				// "dem.tif" and "readme" are removed. Subfolders are never touched because only
				// plain files are considered.
				if (extension != null) {

					if (extension.equals("ord")) {
						delete = false;
					}
				}

				if (delete == true) {
					Message.print("ImportDtmStep", "Deleting file '"
							+ filePath + "'");
					// Each deletion is logged before it is attempted.
					file.delete();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(ActionEvent action) {

		// The choose and remove checks are separate ifs, but an event comes from only one source,
		// so at most one of them runs.
		if (action.getSource() == chooseFileButton) {
			// ////////////////////////////
			// choose file button //
			// ////////////////////////////

			try {

				// Returns null when the user picks nothing, in which case the whole handler does
				// nothing.
				String selectedFile = DemUtils.getDtmFile(panel);

				if (selectedFile != null) { // choosed file

					// get raster data type object
					MoMaDataType rasterDatatype = viewer.getProjectDataType();
					// get folder DTM
					String folderDtm = getDtmFolder();

					// show folder DTM for debug (!!)
					Message.print("ImportDtmStep", "Directory dtm : "
							+ folderDtm);

					// Without a project there is no DTM folder, so the selection is dropped
					// silently.
					if (folderDtm != null) {

						String demFile = null;

						// get file name for local dem
						File dir = new File(folderDtm);
						// The local DEM name is fetched once and compared against every file in
						// the DTM folder below.
						String fileNameDEM = DemUtils.getFileNameDtmDEM();

						if (dir.exists()) {
							File[] files = dir.listFiles();
							// check all file in local dem folder (!!)
							for (int i = 0; i < files.length; i++) {
								File file = files[i];

								if (file.isFile()) {
									// Matches when the expected DEM name ends with this file's
									// name. The loop does not stop at a match, so the last
									// matching file in listing order wins, and demFile stays null
									// if the folder is missing or nothing matches.
									if (fileNameDEM.endsWith(file.getName())) {
										// found existing DEM-file
										demFile = file.getPath();
									}
								}
							}
						}

						// show existing dem-file for debug (!!)
						Message.print("ImportDtmStep", "Existing DEM-file : "
								+ demFile);

						// check selected file for type (DEM, OMI, RASTER)
						if (DemUtils.isDemFile(selectedFile)) {

							// Reached when isDemFile matched; it is tested before isOmiFile and
							// checkRasterFile, so a file that passes more than one test always
							// takes this DEM branch.
							try {

								// show selected DEM-file for debug (!!)
								Message.print("ImportDtmStep",
										"Selected DEM file : "
												+ selectedFile);

								// The DEM branch needs properties read from the selected file;
								// when they are null the user only gets an info dialog and nothing
								// is imported.
								Properties dtmProperties = Resources
										.getProperties(selectedFile);

								if (dtmProperties == null) {

									// show info
									Message.print("ImportDtmStep",
											"Error while importing DEM file, no properties file selected");

									// get error message
									String errorMessage = Settings
											.getLanguage(
													"ext_panorama.generic.import.dtm.step.dialog.message.error0",
													"No properties file selected.");

									// get message title
									String title = Settings
											.getLanguage(
													"ext_panorama.generic.import.dtm.step.dialog.title",
													"Import");

									// show dialog
									MessageDialog.showInfoDialog(this.panel,
											errorMessage, title);

								} else {

									// check properties (!!??)
									DemUtils.checkDemProperties(dtmProperties,
											demFile);

									// get selected raster file by properties
									File oldDemFile = DemUtils.getRasterFile(
											dtmProperties, selectedFile);

									// The raster is resolved from the properties relative to the
									// selected file; a null result stops the import with a dialog.
									if (oldDemFile == null) {

										// show info
										Message.print("ImportDtmStep",
												"Error while importing DEM file, no raster file available");

										// get error message
										String errorMessage = Settings
												.getLanguage(
														"ext_panorama.generic.import.dtm.step.dialog.message.error2",
														"No raster file available.");

										// get message title
										String title = Settings
												.getLanguage(
														"ext_panorama.generic.import.dtm.step.dialog.title",
														"Import");

										// show dialog
										MessageDialog.showInfoDialog(
												this.panel, errorMessage,
												title);

									} else {

										// show selected raster file for debug (!!)
										Message.print(
												"ImportDtmStep",
												"Selected raster file : "
														+ oldDemFile.getPath());

										// get parent path Panorama-project
										String parentProjectPath = this.viewer
												.getProject().getProjectFile()
												.getParent();

										// import DEM-file
										ImportDemFileWiz importWizard = new ImportDemFileWiz(
												this,
												oldDemFile.getPath(),
												parentProjectPath + "/"
														+ DemUtils.getFileNameDtmDEM(),
												dtmProperties,
												rasterDatatype,
												this.panel);
										// The import runs on a new thread so the event handler
										// returns at once; exceptions thrown later on that thread
										// are not caught by the catch blocks here. The target path
										// is the project folder plus "/" plus the DEM file name.
										Thread worker = new Thread(importWizard);
										worker.start();
									}
								}

							} catch (Exception e) {

								// set status text
								statusLabel.setText("Error");

								// Each of the three branches has its own catch that marks the
								// status "Error" and logs which kind failed; the outer catch
								// covers failures before the branches, such as choosing the file.
								Message.printError("ImportDtmStep", e,
										"Error while import DEM file");
							}

						} else if (DemUtils.isOmiFile(selectedFile)) {

							try {

								// show selected OMI-file for debug (!!)
								Message.print("ImportDtmStep",
										"Selected OMI file : "
												+ selectedFile);

								// get name of world file
								String worldFileName = GeoreferenceFile
										.getWorldFileName(selectedFile);
								// The OMI branch needs a world file next to the selected file,
								// with its name derived by GeoreferenceFile; if it is missing, the
								// import stops with a dialog.
								File worldFile = new File(worldFileName);

								if (worldFile.exists() == false) {

									// show info
									Message.print("ImportDtmStep",
											"Error while importing OMI file, no world file found");

									// get error message
									String errorMessage = Settings
											.getLanguage(
													"ext_panorama.generic.import.dtm.step.dialog.message.error3",
													"No world file found.");

									// get message title
									String title = Settings
											.getLanguage(
													"ext_panorama.generic.import.dtm.step.dialog.title",
													"Import");

									// show dialog
									MessageDialog.showInfoDialog(this.panel,
											errorMessage, title);

								} else {

									// show world file for debug (!!)
									Message.print("ImportDtmStep",
											"World file is : " + worldFileName);

									// get parent path Panorama-project
									String parentProjectPath = this.viewer
											.getProject().getProjectFile()
											.getParent();

									// get CRS
									String crs = DemUtils.getCRS(
											selectedFile, parentProjectPath);

									// The CRS is resolved from the selected file together with the
									// project folder; when none is found the import is refused.
									if (crs == null) {

										// show info
										Message.print("ImportDtmStep",
												"Error while importing OMI file, no CRS found");

										// get error message
										String errorMessage = Settings
												.getLanguage(
														"ext_panorama.generic.import.dtm.step.dialog.message.error4",
														"No CRS found.");

										// get message title
										String title = Settings
												.getLanguage(
														"ext_panorama.generic.import.dtm.step.dialog.title",
														"Import");

										// show dialog
										MessageDialog.showInfoDialog(
												this.panel, errorMessage,
												title);

									} else {

										// show CRS for debug (!!)
										Message.print("ImportDtmStep", "CRS is : "
												+ crs);

										// check selected file for DEM-values
										boolean hasDem = DemUtils.hasDem(selectedFile);

										// show hasDem value for debug (!!)
										Message.print("ImportDtmStep",
												"Has dem? " + hasDem);

										// import OMI file
										ImportOmiFileWiz importWizard = new ImportOmiFileWiz(
												this,
												selectedFile,
												parentProjectPath + "/"
														+ DemUtils.getFileNameDtmOMI(),
												crs, hasDem, demFile,
												rasterDatatype,
												this.panel);
										// Unlike the DEM branch, the OMI import also receives the
										// CRS, whether the file carries DEM values, and the
										// existing DEM path found above, which may be null.
										Thread worker = new Thread(importWizard);
										worker.start();
									}
								}

							} catch (Exception e) {

								// set status text
								statusLabel.setText("Error");

								Message.printError("ImportDtmStep", e,
										"Error while import OMI file");
							}

						} else if (DemUtils.checkRasterFile(selectedFile)) {

							// A generic raster is converted using OMI write options, so it needs
							// those options as well as a CRS before any work starts.
							try {

								// show selected RASTER-file for debug (!!)
								Message.print("ImportDtmStep",
										"Selected RASTER file : "
												+ selectedFile);

								// get properties for omi-writer
								Properties omiWriteOptions = DemUtils
										.getOMIWriteOptions();

								// Missing write options stop this branch before the CRS is even
								// looked up.
								if (omiWriteOptions == null) {

									// show info
									Message.print(
											"ImportDtmStep",
											"Error while importing RASTER file, no write options found");

									// get error message
									String errorMessage = Settings
											.getLanguage(
													"ext_panorama.generic.import.dtm.step.dialog.message.error6",
													"No write options (omi) found.");

									// get message title
									String title = Settings
											.getLanguage(
													"ext_panorama.generic.import.dtm.step.dialog.title",
													"Import");

									// show dialog
									MessageDialog.showInfoDialog(this.panel,
											errorMessage, title);

								} else {

									// show write options for debug (!!)
									Message.print("ImportDtmStep",
											"Write options are : "
													+ omiWriteOptions);

									// get parent path Panorama-project
									String parentProjectPath = this.viewer
											.getProject().getProjectFile()
											.getParent();

									// get CRS
									String crs = DemUtils.getCRS(
											selectedFile, parentProjectPath);

									if (crs == null) {

										// show info
										Message.print("ImportDtmStep",
												"Error while importing RASTER file, no CRS found");

										// get error message
										String errorMessage = Settings
												.getLanguage(
														"ext_panorama.generic.import.dtm.step.dialog.message.error4",
														"No CRS found.");

										// get message title
										String title = Settings
												.getLanguage(
														"ext_panorama.generic.import.dtm.step.dialog.title",
														"Import");

										// show dialog
										MessageDialog.showInfoDialog(
												this.panel, errorMessage,
												title);

									} else {

										// show CRS for debug (!!)
										Message.print("ImportDtmStep", "CRS is : "
												+ crs);

										// check selected file for DEM-values
										boolean hasDem = DemUtils.hasDem(selectedFile);

										// show hasDem value for debug (!!)
										Message.print("ImportDtmStep",
												"Has dem? " + hasDem);

										// import RASTER file
										ImportRasterFileWiz importWizard = new ImportRasterFileWiz(
												this,
												selectedFile,
												parentProjectPath + "/"
														+ DemUtils.getFileNameDtmRASTER(Files.getExtension(selectedFile)),
												omiWriteOptions,
												crs, hasDem, demFile,
												rasterDatatype,
												this.panel);
										// The target name is built from the selected file's
										// extension, so rasters of different formats map to
										// different local file names.
										Thread worker = new Thread(importWizard);
										worker.start();
									}
								}

							} catch (Exception e) {

								// set status text
								statusLabel.setText("Error");

								Message.printError("ImportDtmStep", e,
										"Error while import RASTER file");
							}

						} else {

							// show info
							Message.print("ImportDtmStep",
									"Error while importing dtm, no correct file selected");

							// get error message
							String errorMessage = Settings
									.getLanguage(
											"ext_panorama.generic.import.dtm.step.dialog.message.error1",
											"No dtm file selected.");

							// get message title
							String title = Settings
									.getLanguage(
											"ext_panorama.generic.import.dtm.step.dialog.title",
											"Import");

							// show dialog
							MessageDialog.showInfoDialog(panel, errorMessage,
									title);
						}
					}
				}

			} catch (Exception e) {

				// set status text
				statusLabel.setText("Error");

				// Catches failures outside the three branches, such as a failing file chooser or a
				// missing project file, and marks the status "Error".
				Message.printError("ImportDtmStep", e, "Error while importing dtm");
			}
		}

		if (action.getSource() == removeButton) {
			// ////////////////////////////
			// remove button //
			// ////////////////////////////

			try {
				// show warning
				String title = Settings
						.getLanguage(
								"ext_panorama.generic.import.dtm.step.question.dialog.remove.title",
								"Remove dtm");
				String message = Settings
						.getLanguage(
								"ext_panorama.generic.import.dtm.step.question.dialog.remove.message",
								"This action will remove the dtm.\nThis cannot be undone, do you want to continue?");

				// An answer of 0 aborts before anything is deleted; any other answer goes on with
				// the removal.
				int answer = MessageDialog.showQuestionDialog(panel, message,
						title, 1);

				if (answer == 0) {
					return;
				}

				// get raster data type object
				MoMaDataType rasterDatatype = viewer.getProjectDataType();
				// get local dem
				String localDem = getDtmFolder();

				// show folder DTM for debug (!!)
				Message.print("ImportDtmStep", "Directory dtm : " + localDem);

				// With no DTM folder nothing is deleted, the resources are not reset and the GUI
				// is not refreshed.
				if (localDem != null) {

					File folder = new File(localDem);

					// The raster data type is reset and the components refreshed even when the
					// folder does not exist, so the remove button state follows whatever
					// DemUtils.hasDtm reports afterwards.
					if (folder.exists()) {
						deleteDtmFiles(folder);
					}
					
					// reset tiles
					rasterDatatype.resetResources();
					// update GUI
					updateComponents();
				}

			} catch (Exception e) {

				// Removal errors are only logged; unlike import errors, the status label is left
				// unchanged.
				Message.printError("ImportDtmStep", e, "Error while removing dtm");
			}
		}
	}

	/**
	 * Kept empty; only key releases are handled, by which time the field text already contains the
	 * typed character.
	 */
	@Override
	public final void keyPressed(KeyEvent key) {
	}

	@Override
	public final void keyReleased(KeyEvent key) {

		// Read once and shared by both field branches to detect Enter.
		int keyCode = key.getKeyCode();

		if (referenceZField != null) {

			if (key.getSource() == referenceZField) {
				// change reference z value
				Project project = viewer.getProject();

				if (project != null) {

					try {

						// Every key release, not only Enter, parses the field and writes the
						// result to the project, so partial input typed along the way is stored
						// too, as whatever Numbers.getDouble returns for it with the default 0.0.
						double doubleValue = Numbers.getDouble(
								referenceZField.getText(), 0.0);

						// show change value for debug (!!)
						Message.print("ImportDtmStep", "New 'reference Z' value : "
								+ doubleValue);

						// change value in project
						project.setReferenceZ(doubleValue);

						// focus out of txt-field on enter key pressed
						if (keyCode == KeyEvent.VK_ENTER) {
							// remove focus from field
							panel.requestFocusInWindow();

							// update project properties (!!)
							String referenceZ = project.hasPropertyReferenceZ();

							// On Enter the field is overwritten with the project's own stored
							// string, so the user sees the value as the project holds it.
							if (referenceZ != null) {
								referenceZField.setText(referenceZ);
							}
						}

					} catch (Exception e) {
						Message.printError("ImportDtmStep", e,
								"Error while change 'reference Z' value");
					}
				}
			}
		}

		// The constructor always creates this field, so this null check never fails while the step
		// exists.
		if (missingSampleField != null) {

			if (key.getSource() == missingSampleField) {
				// change missing sample value
				Project project = viewer.getProject();

				if (project != null) {

					try {

						double doubleValue = Numbers.getDouble(
								missingSampleField.getText(), 0.0);

						// show change value for debug (!!)
						Message.print("ImportDtmStep",
								"New 'missing sample' value : " + doubleValue);

						// change value in project
						project.setMissingSampleValue(doubleValue);

						// focus out of txt-field on enter key pressed
						if (keyCode == KeyEvent.VK_ENTER) {
							// remove focus from field
							panel.requestFocusInWindow();

							// update project properties (!!)
							double missingValue = project
									.getMissingSampleValue();
							// For example, typing "5" and pressing Enter stores 5.0 and redisplays
							// it as "5.0".
							missingSampleField.setText("" + missingValue);
						}

					} catch (Exception e) {
						Message.printError("ImportDtmStep", e,
								"Error while change 'missing sample' value");
					}
				}
			}
		}
	}

	/**
	 * Kept empty for the same reason as keyPressed; both field handlers live in keyReleased.
	 */
	@Override
	public final void keyTyped(KeyEvent key) {
	}

}
