/*
 * Builds one wizard step that gathers settings for processing panorama imagery (JPEG quality,
 * output resolution, mask, blurring and segmentation) for a single camera directory, or for all
 * cameras when imageDirectory is null. On each activation the step reads the first image's size to
 * get a width/height ratio, and keyReleased uses that ratio to keep the resolution fields
 * proportional. The chosen settings either run at once on a background thread (startNow) or are
 * saved as a "Process_Imagery_Panorama" task (delegateTo). processTask later decodes a saved
 * task's values, turning its "W_H" resolution string into properties, and calls
 * ProcessImagery.processAll. The ratio, the mask list and the selected mask are shared between the
 * event handlers. updateControlsState disables every input while the task manager reports this
 * step as processing.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.client.ImagePixelPreferencesManager;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.LicenseRestriction;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.util.ImageDirManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.detection.util.mask.IMaskParametersListener;
import com.torvibex.detection.util.mask.ImageMaskObject;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;
import com.torvibex.toolx.image.ext.standard.JPEGWriteOptionsEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Local panorama project -- Process imagery step
 */
public final class ProcessImageryStep implements IMaskParametersListener, IDelegateJobListener, ITaskListener, I_WizardStep2, ActionListener,
        ItemListener, KeyListener {

	/** Wizard */
    StandardWizard wizard;

	/** Viewer */
	PanoramaViewer viewer;

	/** Image directory (can be null) */
    private File imageDirectory;

	/** Camera name , for step label (can be null) */
    private String cameraName;

	/** Task manager for delegate */
    private TaskManager taskManager;

	/** Resolution label */
	private JLabel resolutionLabel;

	/** 'x' label */
	private JLabel xLabel;

	/** Pixels label */
	private JLabel pixelsLabel;

	/** Progress bar (created for step). */
    ToolProgressBar progressBar;

    /** Main panel */
    private JPanel stepPanel;

	/** Check-box apply blurring */
	JCheckBox blurringCheckBox;

	/** Panel apply blurring */
	private JPanel blurringPanel;

    /** Check-box apply segmentation */
    private JCheckBox segmentationCheckBox;

	/** Check-box apply mask */
    private JCheckBox maskCheckBox;

	/** Combo-box for selection the mask */
    private JComboBox maskComboBox;

	/** The selected mask */
    private ImageMaskObject selectedMask;

	/** Editor Jpeg */
    JPEGWriteOptionsEditor jpegOptionsEditor;

	/** Width text-field */
	private ONumericTextField widthField;

	/** Height text-field */
	private ONumericTextField heightField;

	/** Image Dimensions */
	private Integer[] imageDimensions;

	/** Status list */
    StatusList statusList;

	// ------------
	// Calculate ratio
	// ------------
	
	/** Ratio */
	private double ratio;

	/** Masks */
    private ArrayList<ImageMaskObject> maskObjects;

	/**
     * Creates a new process imagery step
     * @param wizard wizard
     * @param viewer viewer
     * @param imageDirectory image directory (can be null)
     */
    public ProcessImageryStep(StandardWizard wizard, PanoramaViewer viewer, File imageDirectory) {
        // Every field is set through the alias step, which is this instance, so assignment order
        // matters: cameraName has to be set before getDescription is called for the title below.
        final ProcessImageryStep step = this;
        step.wizard = wizard;
        step.viewer = viewer;
        step.imageDirectory = imageDirectory;

        // Created before any listener is registered, because fillMaskList and refreshMaskComboBox
        // read this list without a null check.
        step.maskObjects = new ArrayList<ImageMaskObject>();

        // Read before the title is built, because getDescription uses cameraName and falls back to
        // the "all cameras" text when it is null.
        step.cameraName = MappingFileUtil.getCameraName(imageDirectory);

        step.stepPanel = WizardStyle.getPanel();
        WizardStyle.stepTitle(stepPanel, step.getDescription());
        WizardStyle.text(stepPanel, Settings.getLanguage("ext_panorama.generic.process.imagery.text1", "Process all images for faster viewing performances."),2);

        // Editor Jpeg
        step.jpegOptionsEditor = new JPEGWriteOptionsEditor(true);
        // The editor starts at quality 75, which is also the value getJPEGQuality falls back to
        // when the property is missing or cannot be parsed.
        Properties properties = new Properties();
        properties.setProperty("quality", "75");
        step.jpegOptionsEditor.setProperties(properties);
        final JComponent component = step.jpegOptionsEditor.getComponent();
        final JPanel jpegPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        jpegPanel.add(component);
        stepPanel.add(jpegPanel, VerticalLayout.place(5, false));

		// ------
		// Resolution panel
		// ------

		step.widthField = OrbitComponents.createNumericTextField(8000.0, 3, 3);
		// Both size fields start at 8000 x 4000 and report key events to this step, so keyReleased
		// can rescale the other field; activation then overwrites both with the first image's
		// size.
		step.widthField.addKeyListener(step);
		step.heightField = OrbitComponents.createNumericTextField(4000.0, 3, 3);
		step.heightField.addKeyListener(step);

		final JPanel sizePanel = OrbitComponents.createPanel(new HorizontalLayout());
		step.resolutionLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.generic.process.imagery.label.resolution", "Resolution") + " : ");
		sizePanel.add(step.resolutionLabel, HorizontalLayout.place(0));
		sizePanel.add(step.widthField, HorizontalLayout.place(2));
		step.xLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.generic.process.imagery.label.x", "x"));
		sizePanel.add(step.xLabel, HorizontalLayout.place(2));
		sizePanel.add(step.heightField, HorizontalLayout.place(2));
		step.pixelsLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.generic.process.imagery.label.pixels", "pixels"));
		sizePanel.add(step.pixelsLabel, HorizontalLayout.place(2));
		final JPanel resolutionPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		resolutionPanel.add(sizePanel);

		// Allow apply an image resolution
        if((step.imageDirectory != null) && LicenseRestriction.canDo(LicenseRestriction.Task.RESOLUTION)) {
            // The resolution row is shown only for a per-camera step whose licence allows
            // RESOLUTION, but the fields always exist because other methods use them without
            // checks.
            stepPanel.add(resolutionPanel, VerticalLayout.place(0, false));
        }

        // Apply Mask
        step.taskManager = step.viewer.getTaskManager();
        // Only the main step, whose imageDirectory is null, registers as a task listener, so
        // getLabel, processTask and removeTask are reached through that instance.
        if(step.imageDirectory == null) {
            step.taskManager.addTaskListener(step);
        }

        final JPanel maskPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        step.maskCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.generic.process.imagery.checkbox.mask", "Apply mask"));
        // Checking or unchecking the box goes to actionPerformed, which fills the mask list and
        // rebuilds the combo box.
        step.maskCheckBox.addActionListener(step);

		final JPanel checkmaskPanel = OrbitComponents.createPanel(new HorizontalLayout());
		checkmaskPanel.add(step.maskCheckBox, HorizontalLayout.place(0));
        step.maskComboBox = OrbitComponents.createComboBox();
		// Selections in the combo box go to itemStateChanged, which stores the chosen mask in
		// selectedMask.
		step.maskComboBox.addItemListener(step);
		checkmaskPanel.add(step.maskComboBox, HorizontalLayout.place(5));
		maskPanel.add(checkmaskPanel);

		// Allow apply a mask
        if((step.imageDirectory != null) && LicenseRestriction.canDo(LicenseRestriction.Task.MASK)) {
            // Same rule as the resolution row: the mask controls appear only for a per-camera step
            // whose licence allows MASK.
            stepPanel.add(maskPanel, VerticalLayout.place(5, false));
        }

		// ------
		// Blurring
		// ------

		step.blurringPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		// The blurring panel is always added, as an empty holder. refreshBlurringPanel fills it at
		// construction and again on each activation, because whether a blurring check-box exists
		// depends on the current project.
		stepPanel.add(step.blurringPanel, VerticalLayout.place(0, false));

		// ------
		// Segmentation
		// ------

		step.segmentationCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.generic.process.imagery.checkbox.segmentation", "Apply Segmentation"));
        // The segmentation choice is shown for every step, whatever the directory or licence.
        stepPanel.add(step.segmentationCheckBox, VerticalLayout.place(5, false));

        // Progress bar
		step.progressBar = new ToolProgressBar();
		final JLabel progressText = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.generic.process.imagery.text4", "Processing the images can take some time."));
		final JPanel progressPanel = OrbitComponents.createPanel(new VerticalLayout());
		// Passes this step as the delegate-job listener, which implements delegateTo, startNow,
		// stopNow and cancelNow, together with the progress bar that the end-of-run methods
		// update.
		progressPanel.add(step.taskManager.getDelegateJobPanel(step, step.progressBar, false, false, true), VerticalLayout.place(0, true));
        progressPanel.add(progressText, VerticalLayout.place(2, true));
        stepPanel.add(progressPanel, VerticalLayout.place(10, true));

		// Blurring
		step.refreshBlurringPanel();

		// Add mask list listener
        if(step.imageDirectory != null) {
            // Only per-camera steps listen for mask list changes, which matches that only they can
            // show the mask controls.
            MaskParameters.addMaskListener(step);
        }
    }

    /**
     * @return TRUE if it is the main Processing step (all cameras)
     */
    public final boolean isMainStep() {
        // The main step is the one built without an image directory; it covers all cameras.
        return imageDirectory == null;
    }

	/**
	 * @return Create the check-box for apply blurring or null if no blur or erase configuration is available.
	 */
	private JCheckBox createBlurringCheckBox() {
		// There are four early exits that return null: no blur/erase extension, no project, no
		// image sub-directories, or neither a blur nor an erase configuration. Callers must
		// therefore null-check blurringCheckBox.
		if(!viewer.isBlurAndEraseExtensionAvailable()) {
			return null;
		}

		final Project project = viewer.getContext().getProject();
		if(project == null) {
			return null;
		}

		// Get the image sub-directories
		final File[] imageSubDirectories = ImageDirManager.getImageSubDirectoriesFast(project);
		if(imageSubDirectories == null) {
			return null;
		}

		// Check for the blur and erase configurations
		final boolean hasBlur = BlurManager.hasConfigurationBlur(imageSubDirectories);
		// Both configurations are checked, so a project with only an erase configuration still
		// gets the check-box.
		final boolean hasErase = EraseManager.hasConfigurationErase(imageSubDirectories);
		if(!hasBlur && !hasErase) {
			return null;
		}

		// Ok, create the blurring check-box
		final JCheckBox cb = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.generic.process.imagery.checkbox.blurring", "Apply blurring"));
		cb.setBorder(new EmptyBorder(5, 0, 0, 0));
		return cb;
	}

	/**
	 * Refresh the check-box for apply blurring.
	 */
	private void refreshBlurringPanel() {
		// Clears the previous check-box first, so repeated activations never stack more than one
		// check-box in the panel.
		blurringPanel.removeAll();
		blurringCheckBox = createBlurringCheckBox();
		if(blurringCheckBox != null) {
			blurringPanel.add(blurringCheckBox);
		}
		// revalidate and repaint are needed because the panel may already be on screen when its
		// children change.
		blurringPanel.revalidate();
		blurringPanel.repaint();
	}

    /**
     * Refresh mask combo-box.
     */
    private void refreshMaskComboBox() {
        // selectedMask is cleared on every rebuild because the old items are discarded; it is set
        // again only through itemStateChanged or the reselection in changeMask.
        selectedMask = null;
        if(maskCheckBox.isSelected()) {
            final JComboBox comboBox = maskComboBox;
            final ArrayList<ImageMaskObject> list = maskObjects;
	        final DefaultComboBoxModel model = new DefaultComboBoxModel();
			// The first entry is a placeholder holding a null object, so leaving it selected means
			// no mask and getApplyMask returns an empty string.
			model.addElement(new ItemHolder(null, Settings.getLanguage("ext_panorama.generic.process.imagery.combobox.mask.default", "- Choose mask -")));
            for(int i=0; i<list.size(); i++) {
	            final ImageMaskObject maskObject = list.get(i);
				final String text = maskObject.getLabel();
	            final ItemHolder item = new ItemHolder(maskObject, text);
	            model.addElement(item);
            }
            // The new model is swapped in only after it is fully built; each item wraps the mask
            // object with its label.
            comboBox.setModel(model);
        }
        else {
			// When the box is unchecked, the existing model is emptied in place instead of being
			// replaced.
			final DefaultComboBoxModel model = (DefaultComboBoxModel)maskComboBox.getModel();
			model.removeAllElements();
        }

		// Enabled the controls
        updateControlsState();
    }

    /**
     * Fill-up the mask object list
     */
    private void fillMaskList() {
        final String extensionId = viewer.getContext().getExtensionHome().getName();
        // imageDimensions is the size read at the last activation, and it is null for the main
        // step or when no size was found.
        MaskParameters.fillListWithImageMaskObjectsFromUserDirectory(extensionId, maskObjects, imageDimensions);
    }

	/* (non-Javadoc)
	 * @see I_WizardStep#getUserName()
	 */
	public final String getUserName() {
		// The main step's name is the localised "All cameras"; a per-camera step uses its camera
		// name.
		if(cameraName == null) {
			return Settings.getLanguage("ext_panorama.generic.process.imagery.all", "All cameras");
		}
		else {
			return cameraName;
		}
	}

	/* (non-Javadoc)
	 * @see I_WizardStep#getDescription()
	 */
	public final String getDescription() {
		// Used as the step title in the constructor; per-camera steps read as "Optimize" followed
		// by the camera name.
		if(cameraName == null) {
			return Settings.getLanguage("ext_panorama.generic.process.imagery.tooltip", "Optimize All Cameras");
		}
		else {
			return Settings.getLanguage("ext_panorama.generic.process.imagery.optimize", "Optimize") + " " + cameraName;
		}
	}

	/* (non-Javadoc)
	 * @see I_WizardStep#getComponent()
	 */
	public final JComponent getComponent() {
		return stepPanel;
	}

	/* (non-Javadoc)
	 * @see I_WizardStep#getHelpComponent()
	 */
	public final JComponent getHelpComponent() {
		return null;
	}

	/* (non-Javadoc)
	 * @see I_WizardStep#isEnabled()
	 */
	public final boolean isEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see I_WizardStep#isCompleted()
	 */
	public final boolean isCompleted() {
		// The step always reports itself complete and canProceed always returns true, so the
		// wizard can move past it whether or not any processing ran.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.torvibex.tool.wizard2.I_WizardStep2#activatedStep()
	 */
	public final void activatedStep() {
	}

	/* (non-Javadoc)
	 * @see com.torvibex.tool.wizard2.I_WizardStep2#canProceed()
	 */
	public final boolean canProceed() {
		return true;
	}

	// ----------------------
	// Update controls state
	// ----------------------

	/**
	 * Update the state of the resolution fields
	 */
	private void updateResolutionFields() {
		// A negative ratio means activation found no image size. The fields are then disabled,
		// matching getResolutionSize, which returns null in that case.
		if(ratio < 0) {
			widthField.setEnabled(false);
			heightField.setEnabled(false);
			xLabel.setEnabled(false);
			pixelsLabel.setEnabled(false);
		}
		else {
			widthField.setEnabled(true);
			heightField.setEnabled(true);
			xLabel.setEnabled(true);
			pixelsLabel.setEnabled(true);
		}
	}

	// ----------------------
	// Events
	// ----------------------

	/* (non-Javadoc)
	 * @see I_WizardStep#processEvent(String, Object)
	 */
	public final void processEvent(String event, Object parameter) {

        // Active the step
        if(event.equals("activatedStep")) {
	        // Re-initialising is skipped while this step is processing, so reactivating it during
	        // a run leaves the fields, the mask choice and the progress bar untouched.
	        if(!taskManager.isProcessing(this)) {

				// Blurring
				refreshBlurringPanel();

		        // Image dimensions
		        imageDimensions = getFirstImageSize(viewer, imageDirectory);

				// The labelled block lets the last fallback break out before the fields are set,
				// leaving ratio at -1 and both fields at 0.
				ratioCalculation:
				try {
					// Ratio width & height of the first image
					ratio = -1.0;
					// The fields are reset before the lookup, so every failure path ends with zero
					// values and a negative ratio, which disables them.
					widthField.setValue(0.0);
					heightField.setValue(0.0);
	                // The main step always takes this branch, so it never gets a ratio and never
	                // applies a resolution.
	                if(imageDirectory == null) {
		                Message.printError("ProcessImageryStep", "Calculate image ratio --> no image directory!");
	                }
	                else {
		                final Project project = viewer.getContext().getProject();
		                if(project == null) {
			                Message.printError("ProcessImageryStep", "Calculate image ratio --> no project!");
		                }
		                else {
							// The size comes from the first image file in the directory if
							// possible; otherwise it comes from the project's stored image size.
							final File imageFile = ImageDirManager.getFirstImageFileInOriginalDirectory(project, imageDirectory);
							if(imageFile == null) {
				                Message.printError("ProcessImageryStep", "Calculate image ratio --> no image file (" + imageDirectory + ")!");
							}
							else {
								Dimension size = ImageUtil.getImageSize(imageFile.getPath());
								// A null size from the file is logged but not fatal; the project
								// property is tried next, and if that is also null the block ends.
								if(size == null) {
					                Message.printError("ProcessImageryStep", "Calculate image ratio --> no image size " + imageFile.getPath() + "!");
									size = project.getOriginalImageSize();
									if(size == null) {
						                Message.printError("ProcessImageryStep", "Calculate image ratio --> no original image size from project properties!");
						                break ratioCalculation;
									}
								}
								final int imageWidth = size.width;
								widthField.setValue(imageWidth);
								final int imageHeight = size.height;
								heightField.setValue(imageHeight);
								// The cast to double avoids integer division: 6000 x 4000 gives
								// 1.5, not 1, and 8000 x 4000 gives 2.0.
								ratio = (double)imageWidth / imageHeight;
								Message.print("ProcessImageryStep", "Calculated RATIO : " + ratio);
							}
		                }
					}

				} catch(Exception e) {
					// Any exception is logged and swallowed, leaving whatever ratio and field
					// values were set before it.
					Message.printError("ProcessImageryStep", e, "Calculate the ratio of the first image");
				}

				// De-select the mask
				maskCheckBox.setSelected(false);
				// Unchecking the mask and refreshing empties the combo box, clears selectedMask,
				// and through updateControlsState applies the new ratio to the resolution fields'
				// enabled state.
				refreshMaskComboBox();

                // Wizard
                wizard.getEventManager().fireCanFinish(true);
                // The wizard is told it may finish and cancel from this step, and it redraws its
                // step states.
                wizard.getEventManager().fireCanCancel(true);
                wizard.getEventManager().fireStepStatesChange();

                // Clears any cancel request left from an earlier run, so the next run started from
                // this bar is not stopped at once.
                progressBar.getMonitor().resetCancel();
                progressBar.resetTask();
	        }
        }

		// De-activate the step : nothing to do
		if(event.equals("deactivatedStep")) {
		}

		// Cancelled the wizard
		if(event.equals("cancelledWizard")) {
			// Cancelling the wizard during a run shows a notice and then requests cancellation
			// through the progress bar's monitor.
			if(taskManager.isProcessing(this)) {
				final String title = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.title", "Process");
				final String text = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.message6", "Processing all images not finished yet.\nThe process will be cancel.");
		        MessageDialog.showInfoDialog(stepPanel, text, title);
				progressBar.getMonitor().requestCancel();
			}
		}

		// Stopped the wizard
		if(event.equals("stoppedWizard")) {
			// Stopping the wizard only shows a notice; no cancel is requested, so the run goes on.
			if(taskManager.isProcessing(this)) {
				final String title = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.title", "Process");
				final String text = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.message4", "Processing all images not finished yet.\nProcessing will continue in background.");
		        MessageDialog.showInfoDialog(stepPanel, text, title);
			}
		}
	}

    // ----------------------
    // Process images
    // ----------------------

	/**
	 * @return Directory name (can be null)
	 */
	private String getImageDirectoryName() {
		// Null for the main step. delegateTo saves this as the task value, and processTask turns a
		// null or blank value into null before calling processAll.
		String directoryName = null;
		if(imageDirectory != null) {
			directoryName = imageDirectory.getName();
        }
		return directoryName;
	}

	/**
	 * @param editor editor
	 * @return Quality of the Jpeg file
	 */
	protected static int getJPEGQuality(JPEGWriteOptionsEditor editor) {
		final Properties properties = editor.getProperties();
		final String jpegQuality = properties.getProperty("quality");
		// A missing or non-numeric "quality" property yields 75.
		return Numbers.getInteger(jpegQuality, 75);
	}

	/**
	 * @return Width and height of the resolution or null if error
	 */
	private Integer[] getResolutionSize() {
		// Returns null when no ratio is known or either field is zero, so both callers then send
		// no resolution at all.
		if(ratio < 0) {
			return null;
		}
		// Each field value is turned into text and parsed with 0 as the fallback, so an unparsable
		// value counts as zero.
		final double w = Numbers.getDouble("" + widthField.getValue(), 0.0);
		if(w == 0) {
			return null;
		}
		final double h = Numbers.getDouble("" + heightField.getValue(), 0.0);
		if(h == 0) {
			return null;
		}
		// Fractions are cut off by the int cast: 1000 wide with ratio 3.0 gives a height of
		// 333.33, stored as 333.
		return new Integer[] { (int)w, (int)h };
	}

	/**
	 * @param width image width
	 * @param height image height
	 * @return Resolution properties
	 */
	private static Properties createResolutionProperties(int width, int height) {
		// Both the immediate path and the saved-task path end here, so these two keys carry the
		// resolution into processAll.
		final Properties properties = new Properties();
		properties.setProperty("processedImageWidth", "" + width);
		properties.setProperty("processedImageHeight", "" + height);
		return properties;
	}

	/**
	 * Update the state of the controls
	 */
	private void updateControlsState() {
		// Updating ...
		if(taskManager.isProcessing(this)) {
			// Mask
			maskCheckBox.setEnabled(false);
			// While processing, every input is disabled, including the mask combo box whatever the
			// check-box state.
			maskComboBox.setEnabled(false);
			// Jpeg
			jpegOptionsEditor.enabledComponents(false);
			// Resolution
			widthField.setEnabled(false);
			heightField.setEnabled(false);
			// Blurring
			if(blurringCheckBox != null) {
				// The blurring check-box may not exist, because createBlurringCheckBox returns
				// null when there is no configuration.
				blurringCheckBox.setEnabled(false);
			}
			// Segmentation
			segmentationCheckBox.setEnabled(false);
			// Resolution
			resolutionLabel.setEnabled(false);
			xLabel.setEnabled(false);
			pixelsLabel.setEnabled(false);
		}

		// Not updating ...
		else {
			// Mask
			maskCheckBox.setEnabled(true);
			// The combo box is usable only while the mask check-box is checked.
			maskComboBox.setEnabled(maskCheckBox.isSelected());
			// Jpeg
			jpegOptionsEditor.enabledComponents(true);
			// Blurring
			if(blurringCheckBox != null) {
				blurringCheckBox.setEnabled(true);
			}
			// Segmentation
			segmentationCheckBox.setEnabled(true);
			// Resolution
			resolutionLabel.setEnabled(true);
			// The size fields and their labels are not enabled directly; updateResolutionFields
			// enables them only when a ratio is known.
			updateResolutionFields();
		}
	}

    /**
     * Finished the monitor
     */
    protected final void finishedMonitor() {
	    // The three end-of-run methods differ only in how they mark the progress bar; each then
	    // ends this step's process in the task manager and re-enables the controls.
	    ManageProjectUtils.finishedAnalyzing(progressBar);
        taskManager.cancelProcess(this);
		updateControlsState();
    }

    /**
     * Stopped the monitor
     */
    protected final void stoppedMonitor() {
        // Same sequence as finishedMonitor, with the bar marked as stopped.
        ManageProjectUtils.stoppedAnalyzing(progressBar);
        taskManager.cancelProcess(this);
	    updateControlsState();
    }

    /**
     * Failed the monitor
     */
    protected final void failedMonitor() {
        // Same sequence, with the bar marked as failed.
        ManageProjectUtils.failedAnalyzing(progressBar);
        taskManager.cancelProcess(this);
	    updateControlsState();
    }

    /**
     * Reset the processing
     */
    private void resetProcessing() {
        // Used by startNow's early exits to clear the bar and restore the controls when nothing
        // was started.
        ManageProjectUtils.clearProgressMonitor(progressBar);
        taskManager.cancelProcess(this);
	    updateControlsState();
    }

	/**
	 * Apply blurring or not, ie. change the blurring state of the local project (if is local project)
	 * @param project project
	 * @param blurringState blurring state
	 */
	protected static void applyBlurring(Project project, boolean blurringState) {
		// Only a LocalProject type has its blurring flag changed; a null project or any other type
		// is ignored. Errors are logged, not thrown, so processing carries on.
		try {
			if(project != null) {
				final ProjectType projectType = project.getType();
				if(projectType instanceof LocalProject) {
					((LocalProject)projectType).setBlurringEnabled(blurringState);
				}
			}
		} catch(Exception e) {
			Message.printError("ProcessImageryStep", e, "Error while apply blurring");
		}
	}

    /**
     * @return Apply blurring or not
     */
    protected final boolean isApplyBlurring() {
	    // False when there is no blurring check-box.
	    boolean withBlurring = false;
	    if(blurringCheckBox != null) {
		    withBlurring = blurringCheckBox.isSelected();
	    }
		return withBlurring;
    }

    /**
     * @return Apply segmentation or not
     */
    protected final boolean isApplySegmentation() {
        return segmentationCheckBox.isSelected();
    }

    /**
     * @return Name of the applied mask
     */
    protected final String getApplyMask() {
        // Returns an empty string, never null, when no mask applies; both the check-box and a real
        // selection are required.
        String applyMask = "";
        if(maskCheckBox.isSelected() && (selectedMask != null)) {
	        applyMask = selectedMask.getImageMaskPath();
        }
	    return applyMask;
    }

	// -----------------------------------------
	// Change of the state of the controls
	// -----------------------------------------

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public final void actionPerformed(ActionEvent event) {
		// Check-box mask
		if(event.getSource() == maskCheckBox) {
			// The list is read from disk only when the box is checked; unchecking just empties the
			// combo box.
			if(maskCheckBox.isSelected()) {
	            fillMaskList();
            }
            refreshMaskComboBox();
		}
	}

	// -----------------------------------------
	// Delegated job
	// -----------------------------------------

	/* (non-Javadoc)
	 * @see ITaskListener#getLabel(ProcessTask)
	 */
	public final String getLabel(ProcessTask task) {
		try {
			// Tasks of any other type get a null label.
			if(!TaskSeriesManager.correctTaskType(task, viewer.getContext().getExtensionHome().getName(), "Process_Imagery_Panorama")) {
				// The task type is not the correct task type
				return null;
			}

			// Running path
			final String runningPath = task.getRunFile().getPath();

			// The project directory is the parent of the task's run file; if it no longer exists,
			// the MESSAGE_12 text is returned.
			final File projectDirectory = (new File(runningPath)).getParentFile();
			if(projectDirectory.exists()) {
				// Image count
                final Properties properties = Resources.getProperties(runningPath);
				final String photoFileExtension = Project.getPhotoFileExtension(properties);
				final Long[] imageCounts = ImageDirManager.getImageCounts(projectDirectory, photoFileExtension, task.getValue());
				String label = "";
				// The label shows the second count over the first; counts {120, 45} give "45 /
				// 120".
				label += imageCounts[1] + " / " + imageCounts[0];
				return label;
			}
			return TaskSeriesManager.MESSAGE_12;

		} catch(Exception e) {
			// Any failure while counting gives a null label.
			Message.printError("ProcessImageryStep", e, "Error while get label 'Process_Imagery_Panorama'");
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see ITaskListener#processTask(ProcessTask)
	 */
	public final void processTask(ProcessTask task) {
		// Tasks of other types are ignored, because this listener receives every task the manager
		// handles.
		if(!TaskSeriesManager.correctTaskType(task, viewer.getContext().getExtensionHome().getName(), "Process_Imagery_Panorama")) {
			// The task type is not the correct task type
			return;
		}

		try {
			// Running path
			final String runningPath = task.getRunFile().getPath();
			Message.print("ProcessImageryStep", "Mapping Resource location : " + runningPath);

			final ProgressMonitor monitor = task.getProgressMonitor();

	        // Load the project
			final Project project = viewer.getRun(runningPath);
	        // A run file that loads no project marks the task failed before any processing starts.
	        if(project == null) {
				Message.print("ProcessImageryStep", "Processing imagery failed, no Mapping Resource found");
		        task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		        return;
	        }

	        // Status lists
	        final StatusList statusList = new StatusList();
	        final StatusList errorList = new StatusList();

            // Process the images
			try {
				String value = task.getValue();
				// A blank task value is turned into null before it is passed to processAll.
				if((value == null) || (value.trim().length() == 0)) {
					value = null;
				}
		        final boolean blurring = task.applyBlurring();

				Message.print("ProcessImageryStep", "Apply Blurring : " + blurring);

		        // The task's blurring choice is written to the project before processing. After
		        // processAll it is set back to true whatever was chosen, but that reset is skipped
		        // if processing throws.
		        applyBlurring(project, blurring);

				final boolean segmentation = task.applyImageSegmentations();

				Message.print("ProcessImageryStep", "Apply Segmentation : " + segmentation);

		        final String applyMask = task.getApplyMask();

				Message.print("ProcessImageryStep", "Apply Mask : " + applyMask);

				final int quality = task.getJpegQuality();

				Message.print("ProcessImageryStep", "Jpeg Quality : " + quality);

				final String resolution = task.getResolution();

				Message.print("ProcessImageryStep", "Resolution : " + resolution);

				// Colour and transparency come from the saved task strings, with the preference
				// default colour and 0.2 as fallbacks.
				final Color segmentationColor = Colors.parseColor(task.getColor(), ImagePixelPreferencesManager.DEFAULT_SEGMENTATION_COLOR);

				Message.print("ProcessImageryStep", "Segmentation Color : " + segmentationColor);

				final double segmentationTransparency = Numbers.getDouble(task.getTransparency(), 0.2);

				Message.print("ProcessImageryStep", "Segmentation Transparency : " + segmentationTransparency);

				// Convert resolution from string to properties
				Properties properties = null;
				if(resolution != null) {
					// Decodes delegateTo's "W_H" form: "3000_2000" gives width 3000 and height
					// 2000. The empty string saved when there is no resolution splits into one
					// part, so properties stays null, as it does for zero or non-numeric parts.
					final String[] resolutionStrings = resolution.split("_");
					if((resolutionStrings != null) && (resolutionStrings.length == 2)) {
						final int width = Numbers.getInteger(resolutionStrings[0], 0);
						if(width != 0) {
							final int height = Numbers.getInteger(resolutionStrings[1], 0);
							if(height != 0) {
								properties = createResolutionProperties(width, height);
							}
						}
					}
				}

				final String user = viewer.getContext().getApplication().getUserLoginName();
				// The pixel size properties are null unless a valid resolution was decoded above;
				// the login name of the current user is passed along.
				ProcessImagery.processAll(project, value, statusList, errorList, monitor,
						blurring, segmentation, segmentationColor, segmentationTransparency,
						applyMask, user, null,
						quality, 1, null, properties);

				// De-apply blurring
				applyBlurring(project, true);

			} catch (Exception e) {
		        Message.printError("ProcessImageryStep", e, "Error while processing images");
		        // On a processing exception the task is marked failed and the project is closed
		        // before returning.
		        task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
		        project.close();
		        return;
			}

			// Close the project
			project.close();

            // Check if the process was canceled --> cancel done
            if(monitor.shouldCancel()) {
				// Cancellation is checked before errors, so a cancelled run is reported as stopped
				// even if errors were also collected.
				Message.print("ProcessImageryStep", "Stopped the images processing");
                task.setProgress(TaskSeriesManager.PROGRESS_STOPPED);
                return;
            }

            // Check if an error was detected --> error --> log all errors
            if(errorList.size() != 0) {
	            // Any collected error marks the whole task failed, and each error's detail is
	            // logged.
	            Message.print("ProcessImageryStep", "Process the images not successful");
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                for(int i=0; i<errorList.size(); i++) {
	                final Status status = errorList.get(i);
	                Message.print("ProcessImageryStep", "Error-detail : " + status.getDetail());
                }
                return;
            }

			Message.print("ProcessImageryStep", "Process the images successful");

            // Done
            task.setProgress(TaskSeriesManager.PROGRESS_READY);

		} catch(Exception e) {
			// Failures outside the inner block are only logged; the task's progress is not updated
			// here.
			Message.printError("ProcessImageryStep", e, "Error while process task 'Process_Imagery_Panorama'");
		}
	}

	/* (non-Javadoc)
	 * @see ITaskListener#removeTask(ProcessTask)
	 */
	public final void removeTask(ProcessTask task) {
		// Beyond the type check there is nothing to clean up when a task is removed.
		if(!TaskSeriesManager.correctTaskType(task, viewer.getContext().getExtensionHome().getName(), "Process_Imagery_Panorama")) {
			// The task type is not the correct task type
			return;
		}
	}

	/**
	 * @param viewer viewer
	 * @param directory image directory (can be null)
	 * @return Width and height of the first image of the original directory, or of the project, or null if error
	 */
	private static Integer[] getFirstImageSize(PanoramaViewer viewer, File directory) {
		// The main step never has image dimensions, so its mask list is filled with null
		// dimensions.
		if(directory == null) {
			return null;
		}
		try {
			// Returns null when there is no project data type.
			final MoMaDataType projectDataType = viewer.getContext().getProjectDataType();
			if(projectDataType == null) {
				return null;
			}
			final Project project = projectDataType.getProject();
			final String projectPath = project.getProjectFile().getPath();
			final Properties properties = Resources.getProperties(projectPath);
			final String photoFileExtension = Project.getPhotoFileExtension(properties);
			// Looks in the "original" sub-directory, resolved through checkLinkDirectory, using
			// the photo extension read from the project file's properties.
			final File originalDirectory = MappingUtil.checkLinkDirectory(new File(directory, "original"), false);
			final Integer[] size = MappingUtil.getWidthAndHeightOfFirstImageFile(originalDirectory, photoFileExtension);
			// A found size is returned directly; otherwise the project's stored image size is
			// used, and null is returned if that is missing as well.
			if(size != null) {
				return size;
			}

			// Fall back to the original image size of the project
			final Dimension originalImageSize = project.getOriginalImageSize();
			if(originalImageSize == null) {
				return null;
			}
			return new Integer[] { originalImageSize.width, originalImageSize.height };

		} catch(Exception e) {
			Message.printError("ProcessImageryStep", e, "Error while get width and height of the first photo");
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.torvibex.orbitx.uif.task.manager.IDelegateJobListener#delegateTo()
	 */
	public final boolean delegateTo() {
		Message.print("ProcessImageryStep", "Save Process Imagery");

		// Saves the current choices as a task instead of running them; nothing is processed here.
		final ProcessImageryStep step = this;
		
		// ---------------------------------
        // Project :
        // ---------------------------------
        final MoMaDataType projectDataType = viewer.getContext().getProjectDataType();
        // Without a project data type nothing is saved and false is returned.
        if(projectDataType == null) {
            return false;
        }

		// File
		final String filePath = projectDataType.getProject().getProjectFile().getPath();

		// ---------------------------------
		// User input :
		// ---------------------------------

		final String value = step.getImageDirectoryName();

		// Blurring
		final Boolean applyBlurring = (step.blurringCheckBox==null)? false : step.blurringCheckBox.isSelected();

		// Segmentation
		final Boolean applySegmentations = step.isApplySegmentation();

		// Mask
		final String applyMask = step.getApplyMask();

		// Quality
		final Integer jpegQuality = getJPEGQuality(step.jpegOptionsEditor);

		// Resolution
		final Integer[] resolutionSize = step.getResolutionSize();
		// Encoded as "W_H", for example {3000, 2000} gives "3000_2000", or an empty string when
		// getResolutionSize returns null; processTask decodes it back.
		final String resolution = (resolutionSize == null)? "" : resolutionSize[0] + "_" + resolutionSize[1];

		// Color
		final String segmentationColor = Colors.toString(viewer.getContext().getSegmentationColor());
		// Segmentation colour and transparency come from the viewer context at save time, not from
		// this step's controls.
		final String segmentationTransparency = "" + viewer.getContext().getSegmentationTransparency();

		// Holds the directory name, the blurring choice (false when there is no check-box),
		// segmentation, mask path, quality, resolution string, colour and transparency;
		// processTask reads the same settings back from the saved task.
		final Object[] values = new Object[] {
				value,
				Boolean.TRUE, applyBlurring, applySegmentations, applyMask,
				jpegQuality,
				resolution,
				segmentationColor, segmentationTransparency
		};

		final String extensionId = viewer.getContext().getExtensionHome().getName();
		// The task is stored under this extension's id and the project file path, stamped with the
		// current time.
		step.taskManager.saveTask(extensionId, "Process_Imagery_Panorama", filePath, values, new Date(System.currentTimeMillis()));

		return true;
	}

	/* (non-Javadoc)
	 * @see com.torvibex.orbitx.uif.task.manager.IDelegateJobListener#startNow()
	 */
	public final boolean startNow() {
		// Runs the processing now on a new thread instead of saving a task.
		Message.print("ProcessImageryStep", "Start Process Imagery");

		final ProcessImageryStep step = this;

        // ---------------------------------
        // Project :
        // ---------------------------------
        final MoMaDataType projectDataType = viewer.getContext().getProjectDataType();
        // A missing project resets the bar and still returns true, with nothing started.
        if(projectDataType == null) {
            step.resetProcessing();
            return true;
        }
		final Project project = projectDataType.getProject();
		if(project == null) {
            step.resetProcessing();
            return true;
		}
		Message.print("ProcessImageryStep", "Start the processing of images for project '" + project.getProjectFileName() + "'");

		// Only version-2 or version-3 project
		if(project.isVersion1()) {
			// Version-1 projects are refused with a dialog, then the step is reset.
			Message.print("ProcessImageryStep", "No version-2 or version-3 project");
            final String title = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.title", "Process");
            final String text = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.message5", "We need a version-2 or version-3 project");
	        MessageDialog.showInfoDialog(step.stepPanel, text, title);
            step.resetProcessing();
            return true;
		}

		// Refreshes the controls from the task manager's processing state before the worker
		// starts.
		step.updateControlsState();

		// ---------------------------------
        // Start the image processing
        // ---------------------------------
		final String imageDirectoryName = step.getImageDirectoryName();

		// User
        final String user = step.viewer.getContext().getApplication().getUserLoginName();

		// ---------------------------------
		// Resolution
		// ---------------------------------
		final Integer[] resolutionSize = step.getResolutionSize();
		// The properties stay null when there is no usable resolution, so the worker gets no pixel
		// size.
		Properties properties = null;
		if(resolutionSize != null) {
			properties = createResolutionProperties(resolutionSize[0], resolutionSize[1]);
		}

        // ---------------------------------
        // Thread for the processing
        // ---------------------------------
        new Thread(new ProcessImageryStepWorker(this, project, imageDirectoryName, user, properties, stepPanel)).start();

		// Returns as soon as the worker thread is started; it does not wait for the result.
		return true;
	}

    /**
     * @return TRUE if the request was done
     */
    private boolean requestStop() {
        // Only asks the progress bar's monitor to cancel; returns false only if that request
        // throws.
        try {
            progressBar.getMonitor().requestCancel();
            return true;

        } catch(Exception e) {
            Message.printError("ProcessImageryStep", e, "Error while stopping process imagery");
            return false;
        }
    }

	/* (non-Javadoc)
	 * @see com.torvibex.orbitx.uif.task.manager.IDelegateJobListener#cancelNow()
	 */
	public final boolean cancelNow() {
		// Cancelling is not handled here: it always returns false and does nothing.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.torvibex.orbitx.uif.task.manager.IDelegateJobListener#stopNow()
	 */
	public final boolean stopNow() {
		Message.print("ProcessImageryStep", "Stop Process Imagery");
		// Stopping goes through the same cancel request on the progress monitor.
		return requestStop();
    }

	/* (non-Javadoc)
	 * @see com.torvibex.orbitx.uif.task.manager.IDelegateJobListener#canDelegateToOrStartNow()
	 */
	public final boolean canDelegateToOrStartNow() {
		// Delegating and starting are always allowed, whatever the current choices.
		return true;
	}

	/* (non-Javadoc)
	 * @see IMaskParametersListener#changeMask(String)
	 */
	public final void changeMask(String extensionName) {
		final String extensionId = viewer.getContext().getExtensionHome().getName();
		// Notices for other extensions are ignored.
		if(extensionId.equals(extensionName)) {
			// The selected mask's file is kept before the rebuild, because refreshMaskComboBox
			// clears selectedMask.
			File selectedMaskFile = null;
			if(selectedMask != null) {
				selectedMaskFile = selectedMask.getImageMaskFile();
			}

			// The list is reread only while masks are in use; otherwise the combo box is just
			// emptied.
			if(maskCheckBox.isSelected()) {
				fillMaskList();
			}
			refreshMaskComboBox();

			if(selectedMaskFile == null) {
				return;
			}
			final DefaultComboBoxModel model = (DefaultComboBoxModel)maskComboBox.getModel();
			// Looks for the rebuilt item whose mask matches the kept file; the placeholder, whose
			// object is null, is skipped.
			for(int i=0; i<model.getSize(); i++) {
				final ItemHolder item = (ItemHolder)model.getElementAt(i);
				final Object object = item.getObject();
				if(object != null) {
					final ImageMaskObject maskObject = (ImageMaskObject)object;
					if(maskObject.sameImageMask(selectedMaskFile)) {
						// Selecting through the model makes the combo box fire a selection event,
						// so itemStateChanged sets selectedMask again.
						model.setSelectedItem(item);
						return;
					}
				}
			}
		}
	}

	// ----------------------
	// Controls
	// ----------------------

    /* (non-Javadoc)
     * @see ItemListener#itemStateChanged(ItemEvent)
     */
    public final void itemStateChanged(ItemEvent event) {
	    // Ignore deselectable event
        if(event.getStateChange() == ItemEvent.DESELECTED) {
            // A change of selection sends a DESELECTED event for the old item as well; only the
            // SELECTED event is acted on.
            return;
        }

		// Combo-Box mask
		if(maskComboBox == event.getSource()) {
			try {
	            // Cleared first, so the placeholder item, whose object is null, leaves no mask
	            // chosen.
	            selectedMask = null;
	            final ItemHolder item = (ItemHolder)maskComboBox.getSelectedItem();
	            final Object object = item.getObject();
	            if(object != null) {
		            selectedMask = (ImageMaskObject)object;
	            }

				// Update controls
				updateControlsState();
	            return;

            } catch(Exception e) {
                // On any error here, it is logged and selectedMask stays null.
                Message.printError("ProcessImageryStep", e, "Error while getting the mask");
                return;
            }
		}
    }

	// ----------------------
	// Key listener
	// ----------------------
	
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	public final void keyPressed(KeyEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	public final void keyReleased(KeyEvent e) {
		// With no known ratio the fields are not linked, and they are disabled in that case
		// anyway.
		if(ratio < 0) {
			return;
		}
		// Width
		if(widthField == e.getSource()) {
			double w = widthField.getValue();
			// Width drives height: 3000 with ratio 1.5 gives 2000.0. Fractional results are kept
			// here and cut off later by getResolutionSize.
			final double h = w / ratio;
			heightField.setValue(h);
		}
		// Height
		if(heightField == e.getSource()) {
			double h = heightField.getValue();
			// Height drives width: 1000 with ratio 2.0 gives 2000.0.
			final double w = h * ratio;
			widthField.setValue(w);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	public final void keyTyped(KeyEvent e) {
	}
}
