package com.torvibex.app.ext.image_pixel_detection.control;

import com.torvibex.app.ext.image_pixel_detection.ImagePixelDetectionExtension;
import com.torvibex.app.ext.image_pixel_detection.analyze.AnalyzeImagePixelDetection;
import com.torvibex.app.ext.image_pixel_detection.datatype.ImagePixelDetectionDataType;
import com.torvibex.app.ext.image_pixel_detection.model.ImagePixelDetectionDetector;
import com.torvibex.app.ext.image_pixel_detection.model.ImageSegmentationDetectionDetector;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.detection.publics.ImagePixelListener;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow2;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The control panel to execute image pixel detection pipeline via a GUI.
 */
public final class ControlPanel implements IProjectListener, ImagePixelListener, DetectorParameterExtListener, IParameterListener, IDelegateJobListener,
            ITaskListener, ActionListener, ItemListener {

    /** The title of the main dialog.*/
    public static final String IMAGE_PIXEL_DETECTION_DIALOG_TITLE =
            Settings.getLanguage("image_pixel_detection.dialog.title", "Image Annotations to Objects");

    /** The label of the mapping run. */
    public static final String IMAGE_PIXEL_DETECTIONS_LABEL =
            Settings.getLanguage("image_pixel_detection.label", "Image Annotations");

    /** Name of the mapping run. */
    public static final String IMAGE_PIXEL_DETECTION_NAME =
            Settings.getLanguage("image_pixel_detection.name", "Image Annotations to Objects");

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------------------------------

    /** The extension of the image pixel detection procedure. */
    private ImagePixelDetectionExtension extension;

    /** The data type manager of the image pixel detection procedure. */
    private ImagePixelDetectionDataType dataType;

    /** The analyze image pixel detection based on parameters in a thread. */
    private AnalyzeImagePixelDetection analyzer;

    //-------------------------------------------------------------------------------------------------------------------------------------------------

    private JPanel mainPanel;

    /** Combo box to choose a project file. */
    private JComboBox<ItemHolder> mappingCombo;

    /** Label of the pixel definitions. */
    private JLabel pixelDefinitionsLabel;

    //-------------------------------------------------------------------------------------------------------------------------------------------------

    /** Button to choose pixel coordinates. */
    private JRadioButton coordinatesRadio;

    /** Button to choose pixel bounds. */
    private JRadioButton boundsRadio;

    /** Button to choose 2D segmentations. */
    private JRadioButton segmentationsRadio;

    /** Option to set the center of pixel bounds. */
    private JCheckBox useCenterCheckBox;

    /** To display message for source annotations. */
    private JLabel sourceAnnotationsLabel;

    /** Button to choose all annotations for execution. */
    private JRadioButton allAnnotationsRadio;

    /** Button to choose only the last mismatched annotations for execution. */
    private JRadioButton latestMismatchRadio;

    /** Button to choose only the previous mismatched annotations for execution. */
    private JRadioButton previousMismatchRadio;

    /** Button to open the procedure of the selected mapping resource. */
    private JButton openProcedureButton;

    /** Button to navigate to the image annotation creator sidebar. */
    private JButton openExtensionButton;

    /** To display the target location. */
    private JTextField targetTextField;

    /** Button to select the target location. */
    private JButton targetButton;

    /** To display the target CRS. */
    private JTextField crsTextField;

    /** Button to select the target CRS. */
    private JButton crsButton;

    /** Button to choose 3D coordinate outputs. */
    private JRadioButton coordinates3DRadio;

    /** Button to choose 3D box outputs. */
    private JRadioButton boxes3DRadio;

    /** To display the annotations information. */
    private JLabel annotationsLabel;

    /** To display the number of annotations. */
    private JLabel annotationsCountLabel;

    /** To display the segmentation files information. */
    private JLabel segmentationFilesLabel;

    /** To display the number of segmentation files. */
    private JLabel segmentationFilesCountLabel;

    /** To display the converted information. */
    private JLabel convertedLabel;

    /** To display the number of converted files. */
    private JLabel convertedCountLabel;

    /** To display the non converted information. */
    private JLabel notConvertedLabel;

    /** To display the number of non converted files. */
    private JLabel notConvertedCountLabel;

    /** The button to access all detection parameter for image pixel detection. */
    private JButton pixelParametersButton;

    /** The text button to access all detection parameter for image pixel detection. */
    private JButton pixelParametersTextButton;

    /** The window for editing all detection parameter windows for image pixel detection. */
    private DetectorAllParametersWindow2 pixelParametersWindow;

    /** Container to display the parameter text. */
    private JPanel pixelParametersContainer;

    /** The button to access all detection parameter for image segmentation detection. */
    private JButton segmentationParametersButton;

    /** The text button to access all detection parameter for image segmentation detection. */
    private JButton segmentationParametersTextButton;

    /** The window for editing all detection parameter for image segmentation detection. */
    private DetectorAllParametersWindow2 segmentationParametersWindow;

    /** Container to display the parameter text. */
    private JPanel segmentationParametersContainer;

    /** To display progress of the detection processing. */
    private ToolProgressBar progressBar;

    /** Panel to manage annotations. */
    private JPanel manageAnnotationsPanel;

    /** Panel to annotate images. */
    private JPanel annotateImagesPanel;

    /** Panel to display pixel parameters. */
    private JPanel pixelParametersPanel;

    /** Panel to display segmentation parameters. */
    private JPanel segmentationParametersPanel;

    /** Panel for the source annotations options. */
    private JPanel sourceOptionsPanel;

    /** Panel for the 3D output options. */
    private JPanel outputOptionsPanel;

    /** Sidebar panel for pixel parameters. */
    private JPanel pixelParametersSidebar;

    /** Sidebar panel for segmentation parameters. */
    private JPanel segmentationParametersSidebar;

    /** Sidebar panel for procedure results. */
    private JPanel resultsSidebar;

    /** Annotations information panel. */
    private JPanel annotationsInfoPanel;

    /** Segmentations information panel. */
    private JPanel segmentationInfoPanel;

    /** Converted annotations information panel. */
    private JPanel convertedInfoPanel;

    /** Non-converted annotations information panel. */
    private JPanel notConvertedInfoPanel;

    /** The task manager. */
    private TaskManager taskManager;

    /** Flag set while the mapping combo box is being filled. */
    private boolean fillingMappingCombo;

    //-------------------------------------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new control panel.
     * @param extension The extension of the procedure pack.
     */
    public ControlPanel(ImagePixelDetectionExtension extension) {
        // Construction order matters. Every widget is built before fillMappingCombo and
        // refreshPanel read them. The analyzer is created before refreshPanel because isProcessing
        // asks analyzer.busy(). fillMappingCombo can run before the analyzer exists only because
        // dataType is still null here, so it never reaches refreshPanel. Listeners on viewers,
        // pixels and detector parameters are added last, once the panel shows its empty state.
        this.extension = extension;

        // Task manager
        taskManager = getDesktop().getTaskManager();
        // This panel receives label, process and remove calls for task-series tasks; each of those
        // methods filters on the type "Image_Pixel_Detection".
        taskManager.addTaskListener(this);

        // Combo to choose a project
        mappingCombo = OrbitComponents.createComboBox();
        // The item listener is attached before the combo is filled. fillMappingCombo raises
        // fillingMappingCombo so that itemStateChanged ignores the selection events fired by
        // setModel and setSelectedIndex.
        mappingCombo.addItemListener(this);
        Components.setPreferredWidth(mappingCombo,120);

        // Pixel definitions label
        pixelDefinitionsLabel = OrbitComponents.createLabel(Settings.getLanguage("image_pixel_detection.label.pixel_definitions", "Pixel Definitions") + " : ");

        // Option coordinates
        coordinatesRadio = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_detection.radiobutton.pixel_coordinates", "Coordinates"));
        coordinatesRadio.addActionListener(this);

        // Option bounds
        boundsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_detection.radiobutton.pixel_bounds", "Bounds"));
        boundsRadio.addActionListener(this);

        // Option 2D segmentations
        segmentationsRadio = OrbitComponents.createRadioButton(Start.getBetaLabel(
                Settings.getLanguage("image_pixel_detection.radiobutton.segmentations", "Segmentations")));
        segmentationsRadio.addActionListener(this);

        // Bundle options
        ButtonGroup sourceGroup = new ButtonGroup();
        // Only one of the three pixel definitions can be selected at a time.
        sourceGroup.add(coordinatesRadio);
        sourceGroup.add(boundsRadio);
        sourceGroup.add(segmentationsRadio);

        // Option use center
        useCenterCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("image_pixel_detection.checkbox.use_center", "Use center"));
        useCenterCheckBox.addActionListener(this);

        // Source annotations label
        sourceAnnotationsLabel = OrbitComponents.createLabel(Settings.getLanguage("image_pixel_detection.label.source_annotations",
                "Source Annotations") + " : ");
        sourceAnnotationsLabel.setBorder(new EmptyBorder(10,0,0,0));

        // Option all annotations
        allAnnotationsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_detection.radiobutton.init", "All"));
        allAnnotationsRadio.addActionListener(this);

        // Option latest mismatch
        latestMismatchRadio = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_detection.radiobutton.latest_mismatch",
                "Current non-converted"));
        latestMismatchRadio.setToolTipText(Settings.getLanguage("image_pixel_detection.radiobutton.latest_mismatch.tooltip",
                "Run extension on the current non converted results"));
        latestMismatchRadio.addActionListener(this);
        previousMismatchRadio = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_detection.radiobutton.previous_mismatch",
                "Previous non-converted"));
        previousMismatchRadio.setToolTipText(Settings.getLanguage("image_pixel_detection.radiobutton.previous_mismatch.tooltip",
                "Run extension on the previous non converted results"));
        previousMismatchRadio.addActionListener(this);

        // Bundle options
        ButtonGroup sourceOptionsGroup = new ButtonGroup();
        sourceOptionsGroup.add(allAnnotationsRadio);
        sourceOptionsGroup.add(latestMismatchRadio);
        sourceOptionsGroup.add(previousMismatchRadio);

        // Buttons to manage annotations
        openProcedureButton = ManageProjectUtils.getOpenProcedureButton(this);
        openExtensionButton = ManageProjectUtils.getOpenExtensionButton(this);

        // Choose target
        targetTextField = OrbitLookAndFeel.getFileSelectionTextField();
        targetButton = OrbitLookAndFeel.getFileSelectionButton();
        targetButton.addActionListener(this);

        // Choose CRS
        crsTextField = OrbitLookAndFeel.getCRSSelectionTextField();
        crsButton = OrbitLookAndFeel.getCRSSelectionButton();
        crsButton.addActionListener(this);

        // Choose 3D Coordinates
        coordinates3DRadio = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_detection.radiobutton.3d_coordinates",
                "3D Coordinates"));
        coordinates3DRadio.setBorder(new EmptyBorder(5,0,0,0));
        coordinates3DRadio.addActionListener(this);

        // Option 3D boxes
        boxes3DRadio = OrbitComponents.createRadioButton(Settings.getLanguage("image_pixel_detection.radiobutton.3d_boxes", "3D Boxes"));
        boxes3DRadio.addActionListener(this);

        // Bundle options
        ButtonGroup outputOptionsGroup = new ButtonGroup();
        outputOptionsGroup.add(coordinates3DRadio);
        outputOptionsGroup.add(boxes3DRadio);

        // The progress bar
        progressBar = new ToolProgressBar();

        // Labels
        annotationsLabel = ManageProjectUtils.getLabelAnnotations();
        annotationsCountLabel = OrbitComponents.createLabel("");
        segmentationFilesLabel = OrbitComponents.createLabel(Settings.getLanguage("image_pixel_detection.label.segmentations",
                "Segmentations files") + " : ");
        segmentationFilesCountLabel = OrbitComponents.createLabel("");
        convertedLabel = ManageProjectUtils.getLabelConverted();
        convertedCountLabel = OrbitComponents.createLabel("");
        notConvertedLabel = ManageProjectUtils.getLabelNotConverted();
        notConvertedCountLabel = OrbitComponents.createLabel("");

        // Create main panel

        // Source options panel
        JPanel panelBoundsOptions = OrbitComponents.createPanel(new HorizontalLayout());
        panelBoundsOptions.add(boundsRadio, HorizontalLayout.place(0));
        panelBoundsOptions.add(useCenterCheckBox,HorizontalLayout.place(10));
        JPanel sourceRadioPanel = OrbitComponents.createPanel(new VerticalLayout());
        sourceRadioPanel.setBorder(new EmptyBorder(0,10,0,0));
        sourceRadioPanel.add(coordinatesRadio, VerticalLayout.place(0));
        sourceRadioPanel.add(panelBoundsOptions, VerticalLayout.place(0));
        // The segmentations radio is placed in the layout only for a beta startup; otherwise it
        // stays in the group but is never shown.
        if (Start.isStartupBeta(extension.getDesktop().isImportUpload(), "Image 2D Segmentations to Objects")) {
            sourceRadioPanel.add(segmentationsRadio, VerticalLayout.place(0));
        }
        sourceOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
        JPanel sourceOptionsContent = OrbitComponents.createPanel(new VerticalLayout());
        sourceOptionsContent.add(pixelDefinitionsLabel, VerticalLayout.place(0));
        sourceOptionsContent.add(sourceRadioPanel, VerticalLayout.place(0));
        sourceOptionsContent.add(sourceOptionsPanel, VerticalLayout.place(0));
        JPanel sourceSidebarPanel = OrbitLookAndFeel.createSideBarPanel();
        sourceSidebarPanel.add(mappingCombo, VerticalLayout.place(0, true));
        sourceSidebarPanel.add(sourceOptionsContent, VerticalLayout.place(2));

        // Panel to manage annotations
        JPanel openProcedurePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0,0));
        openProcedurePanel.add(openProcedureButton);
        JPanel manageAnnotationsSidebar = OrbitLookAndFeel.createSideBarPanel();
        manageAnnotationsSidebar.setLayout(new VerticalLayout(5, 0.5f));
        manageAnnotationsSidebar.add(openProcedurePanel, VerticalLayout.place(0, true));

        // Panel to annotate images
        JPanel openExtensionPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0,0));
        openExtensionPanel.add(openExtensionButton);
        JPanel annotateImagesSidebar = OrbitLookAndFeel.createSideBarPanel();
        annotateImagesSidebar.setLayout(new VerticalLayout(5, 0.5f));
        annotateImagesSidebar.add(openExtensionPanel, VerticalLayout.place(0, true));

        // Target panel
        JPanel selectTargetPanel = OrbitLookAndFeel.getFileSelectionPanel(targetTextField, targetButton);
        JPanel selectCRSPanel = OrbitLookAndFeel.getCRSSelectionPanel(crsTextField, crsButton);
        outputOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
        JPanel panelTarget = OrbitLookAndFeel.createSideBarPanel();
        panelTarget.add(selectTargetPanel, VerticalLayout.place(0));
        panelTarget.add(selectCRSPanel, VerticalLayout.place(5));
        panelTarget.add(outputOptionsPanel, VerticalLayout.place(0));

        // Pixel parameters panel
        pixelParametersButton = OrbitComponents.createAllParameterButton(this);
        pixelParametersTextButton = OrbitComponents.createAllParameterButtonWithText(this);
        pixelParametersSidebar = OrbitLookAndFeel.createSideBarPanel();
        pixelParametersContainer = OrbitComponents.createPanel(new BorderLayout());

        // Segmentation parameters panel
        segmentationParametersButton = OrbitComponents.createAllParameterButton(this);
        segmentationParametersTextButton = OrbitComponents.createAllParameterButtonWithText(this);
        segmentationParametersSidebar = OrbitLookAndFeel.createSideBarPanel();
        segmentationParametersContainer = OrbitComponents.createPanel(new BorderLayout());

        // Processing panel
        JPanel delegateJobPanel = getTaskManager().getDelegateJobPanel(this, progressBar, true, false, true);

        // Annotations info panel
        annotationsInfoPanel = OrbitComponents.createPanel(new HorizontalLayout());
        annotationsInfoPanel.add(annotationsLabel, HorizontalLayout.place(0));
        annotationsInfoPanel.add(annotationsCountLabel, HorizontalLayout.place(0));

        // Segmentations info panel
        segmentationInfoPanel = OrbitComponents.createPanel(new HorizontalLayout());
        segmentationInfoPanel.add(segmentationFilesLabel, HorizontalLayout.place(0));
        segmentationInfoPanel.add(segmentationFilesCountLabel, HorizontalLayout.place(0));

        // Converted annotations info panel
        convertedInfoPanel = OrbitComponents.createPanel(new HorizontalLayout());
        convertedInfoPanel.add(convertedLabel, HorizontalLayout.place(0));
        convertedInfoPanel.add(convertedCountLabel, HorizontalLayout.place(0));

        // Non-converted annotations info panel
        notConvertedInfoPanel = OrbitComponents.createPanel(new HorizontalLayout());
        notConvertedInfoPanel.add(notConvertedLabel, HorizontalLayout.place(0));
        notConvertedInfoPanel.add(notConvertedCountLabel, HorizontalLayout.place(0));

        // Results sidebar panel
        resultsSidebar = OrbitLookAndFeel.createSideBarPanel();

        // Main panel
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
        // From top to bottom, the panel shows source, manage annotations, annotate images, target,
        // pixel parameters, segmentation parameters, analyze and results. refreshParameters
        // toggles the visibility of the middle sections.
        mainPanel.add(ManageProjectUtils.getPanelSource(sourceSidebarPanel), VerticalLayout.place(0, true));
        manageAnnotationsPanel = ManageProjectUtils.getPanelManageAnnotations(manageAnnotationsSidebar);
        mainPanel.add(manageAnnotationsPanel, VerticalLayout.place(2, true));
        this.annotateImagesPanel = ManageProjectUtils.getPanelAnnotateImages(annotateImagesSidebar);
        mainPanel.add(this.annotateImagesPanel, VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelTarget(panelTarget), VerticalLayout.place(2, true));
        pixelParametersPanel = ManageProjectUtils.getPanelParameters(pixelParametersSidebar);
        mainPanel.add(pixelParametersPanel, VerticalLayout.place(2, true));
        segmentationParametersPanel = ManageProjectUtils.getPanelParameters(segmentationParametersSidebar);
        mainPanel.add(segmentationParametersPanel, VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelAnalyze(delegateJobPanel), VerticalLayout.place(2, true));
        mainPanel.add(ManageProjectUtils.getPanelResults(resultsSidebar), VerticalLayout.place(2, true));

        // Fill combobox to choose a project file
        fillMappingCombo();

        // Analyzer
        analyzer = new AnalyzeImagePixelDetection(this);

        // Refresh panel
        refreshPanel();

        // Add listeners
        addListeners();

        // Add detector parameter extension listener
        DetectorParameterExtUpdater.addDetectorParameterListener(this);
    }

    /**
     * Gets the extension directory.
     * @return File The extension directory.
     */
    public File getExtensionDirectory() {
        return extension.getExtensionDirectory();
    }

    /**
     * Fill the combobox to choose a project file.
     */
    private void fillMappingCombo() {
        try {
            // While this flag is true, itemStateChanged returns early. Rebuilding the list and
            // restoring the previous selection therefore neither closes nor reopens the current
            // project.
            fillingMappingCombo = true;

            // Project file name
            String projectFileName = getMappingResourceProjectFileName();

            // Model combo box
            DefaultComboBoxModel<ItemHolder> model = new DefaultComboBoxModel<ItemHolder>();
            // The first entry carries a null key and means that nothing is chosen.
            // getMappingResourceProjectFileName returns null for it, and the key loops here and in
            // doRefreshPanel skip it. The previous selection is read above, before setModel
            // replaces it.
            model.addElement(new ItemHolder(null, OrbitNaming.getTextChooseMappingResource2()));
            IPanoramaExtension[] exts = extension.getPanoramaExtensions();
            if (exts != null) {
                for (int i = 0; i < exts.length; i++) {
                    IPanoramaExtension ext = exts[i];
                    IPanoramaViewer viewer = ext.getPanoramaViewer();
                    Project project = viewer.getProject();
                    if (project != null) {
                        // Only viewers whose project has a "PointCloud" data set are offered.
                        // Viewers without a project, or projects without that data set, are left
                        // out.
                        I_DataSet dataset = project.getDataSet("PointCloud");
                        if (dataset != null) {
                            String key = project.getProjectFileName();
                            String value = project.getName();
                            model.addElement(new ItemHolder(key, value));
                        }
                    }
                }
            }
            // DefaultComboBoxModel selects its first added element. After this call the first
            // entry stays selected until the loop below restores the earlier project.
            mappingCombo.setModel(model);

            // Select the previously selected item if it is still present
            if (projectFileName != null) {
                boolean selected = false;
                for (int i = 0; i < model.getSize(); i++) {
                    ItemHolder item = model.getElementAt(i);
                    if (item.getObject() != null) {
                        String key = (String)item.getObject();
                        if (key.equals(projectFileName)) {
                            mappingCombo.setSelectedIndex(i);
                            selected = true;
                            break;
                        }
                    }
                }
                // The previously open project is no longer listed, so the combo stays on the first
                // entry. itemStateChanged is muted by the flag, so the data type and its parameter
                // windows are closed here instead, and the panel returns to its empty state.
                if (!selected) {
                    if (dataType != null) {

                        // Close data type
                        dataType.closeProject();
                        if (pixelParametersWindow != null) {
                            if (pixelParametersWindow.isVisible()) {pixelParametersWindow.close();}
                        }
                        if (segmentationParametersWindow != null) {
                            if (segmentationParametersWindow.isVisible()) {segmentationParametersWindow.close();}
                        }
                        dataType = null;
                        pixelParametersWindow = null;
                        segmentationParametersWindow = null;

                        // Refresh panel
                        refreshPanel();
                    }
                }
            }
            fillingMappingCombo = false;
        }
        catch (Exception error) {
            Message.printError("ControlPanel", error,"Fill combobox with Mapping Resources.");
        }
    }


    /**
     * Add listeners.
     */
    private void addListeners() {

        // Add listener to the panoramic viewer (IProjectListener)
        IPanoramaExtension[] exts = extension.getPanoramaExtensions();
        if (exts != null) {
            for (int i = 0; i < exts.length; i++) {
                IPanoramaExtension ext = exts[i];
                IPanoramaViewer viewer = ext.getPanoramaViewer();
                // Each viewer reports project changes through changedProject, which refills the
                // combo.
                viewer.addProjectListener(this);
            }
        }

        // Add image pixels listener
        PixelsManager.addImagePixelListener(this);
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    // Get protected fields
    //---------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Get the component of the control panel.
     * @return JComponent The swing component.
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Gets the TorviBex application.
     * @return Application The TorviBex application.
     */
    public Application getApplication() {return extension.getApplication();}

    /**
     * Gets the Orbit client.
     * @return The Orbit client.
     */
    public I_OrbitClient getOrbitClient() {return getApplication().getOrbitClient();}

    /**
     * Gets the data set list.
     * @return The data set list.
     */
    public DataSetList getDataSetList() {return getDesktop().getDataSetList();}

    /**
     * Gets the UIF desktop.
     * @return The UIF desktop.
     */
    public UIFDesktop getDesktop() {return extension.getDesktop();}

    /**
     * Gets the properties.
     * @return The properties.
     */
    public DataKey getProperties() {return extension.getProperties();}

    /**
     * Gets the viewport component 2D.
     * @return The viewport component 2D.
     */
    public I_ViewportComponent getViewportComponent2D() {return getDesktop().getViewportComponent2D();}

    /**
     * Gets the viewer component 3D.
     * @return The viewer component 3D.
     */
    public ViewerComponent getViewerComponent3D() {return getDesktop().getViewerComponent3D();}

    /**
     * Gets the viewer component GL.
     * @return The viewer component GL.
     */
    public ViewerComponent getViewerComponentGL() {return getDesktop().getViewerComponentGL();}

    /**
     * Gets the Preference Manager.
     * @return The Preference Manager.
     */
    public PreferenceManager getPreferenceManager() {return getDesktop().getPreferenceManager();}

    /**
     * Get the task manager.
     * @return The task manager.
     */
    public TaskManager getTaskManager() {return taskManager;}

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    // Refresh
    //---------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Gets the mapping resource project file name.
     * @return The file name.
     */
    private String getMappingResourceProjectFileName() {
        // Returns null when the combo has no selection and also when the first, keyless entry is
        // selected.
        Object selection = mappingCombo.getSelectedItem();
        if (selection != null) {
            ItemHolder item = (ItemHolder) selection;
            Object object = item.getObject();
            if (object == null) {return null;}
            String projectFileName = (String) object;
            return projectFileName;
        } else {return null;}
    }

    /**
     * Refresh the panel.
     */
    public void doRefreshPanel() {
        // With no project open, the extension may propose a project file name. Selecting its entry
        // fires itemStateChanged, which opens the project and refreshes everything; a name not in
        // the combo leaves the panel unchanged. With a project open, only options, option panels
        // and enabled states are refreshed, and parameter panels and counts stay as they are.
        if (dataType == null) {
            String projectFileName = extension.changeSourceSelectionForMappingRunBasedExtensions(true);
            Message.print("ControlPanel", "Change source selection? " + projectFileName);
            if (projectFileName != null) {
                String selectedProjectFileName = projectFileName;
                DefaultComboBoxModel<ItemHolder> model = (DefaultComboBoxModel<ItemHolder>) mappingCombo.getModel();
                for (int i = 0; i < model.getSize(); i++) {
                    ItemHolder item = model.getElementAt(i);
                    if (item.getObject() != null) {
                        String key = (String) item.getObject();
                        if (key.equals(selectedProjectFileName)) {
                            mappingCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                }
            }
        }
        else {
            refreshOptions();
            refreshSourceOptionsPanel();
            refreshComputationOptionsPanel();
            refreshResultsSidebarPanel();
            enabledComponents();
        }
    }

    /**
     * Refreshes all components of the panel, including the parameter panels and the labels.
     */
    private void refreshPanel() {

        // Check the source annotations options
        checkRadioButtonsSourceAnnotations();

        // Refresh components
        refreshOptions();
        // Order is significant. checkRadioButtonsSourceAnnotations may reset the data type to
        // "All" before refreshOptions copies the options into the radios. The option panels, the
        // results panel and refreshParameters then read segmentationsRadio. The parameter files
        // are loaded into the detectors before enabledComponents enables their components, and the
        // counts come last.
        refreshSourceOptionsPanel();
        refreshComputationOptionsPanel();
        refreshResultsSidebarPanel();
        refreshParameters();
        setPixelParametersPanel();
        setSegmentationParametersPanel();

        // Refresh enabled components
        enabledComponents();

        // Refresh labels
        setLabels();
    }

    /**
     * Refreshes the components of the panel, without the parameter panels and the labels.
     */
    private void refreshComponents() {
        // Unlike refreshPanel, this does not reload parameter files or update count labels.
        // Callers whose change can alter the counts call setLabels themselves.
        refreshOptions();
        refreshSourceOptionsPanel();
        refreshComputationOptionsPanel();
        refreshResultsSidebarPanel();

        // Refresh parameters
        refreshParameters();

        // Refresh enabled components
        enabledComponents();
    }

    /**
     * Refresh the parameters panel.
     */
    private void refreshParameters() {
        // The annotation management, image annotation and pixel parameter panels only apply to
        // pixel definitions. In segmentation mode only the segmentation parameters panel is shown,
        // and with no project all four are hidden.
        if (dataType == null) {
            manageAnnotationsPanel.setVisible(false);
            annotateImagesPanel.setVisible(false);
            pixelParametersPanel.setVisible(false);
            segmentationParametersPanel.setVisible(false);
        }
        else {
            manageAnnotationsPanel.setVisible(!segmentationsRadio.isSelected());
            annotateImagesPanel.setVisible(!segmentationsRadio.isSelected());
            pixelParametersPanel.setVisible(!segmentationsRadio.isSelected());
            segmentationParametersPanel.setVisible(segmentationsRadio.isSelected());
        }
    }

    /**
     * Return true if the process is running or the analyzer is busy.
     * @return True if the process is running or the analyzer is busy; false otherwise.
     */
    private boolean isProcessing() {
        // A run counts as in progress while either the task manager holds a process for this panel
        // or the analyzer is busy; either alone is enough.
        if (getTaskManager().isProcessing(this) == true || analyzer.busy() == true) {return true;}
        else {return false;}
    }

    /**
     * Refresh the source, target and output options with the values of the data type manager.
     */
    private void refreshOptions() {
        // Nothing changes while a run is in progress, so the radios, text fields and progress bar
        // keep showing the running configuration.
        if (isProcessing()) {return;}

        // Refresh options with default values
        if (dataType == null) {
            // Selecting one radio of a ButtonGroup deselects the others, so boundsRadio,
            // segmentationsRadio and boxes3DRadio need no explicit call. In this empty state the
            // progress bar is cleared and the counts are blanked.
            coordinatesRadio.setSelected(true);
            useCenterCheckBox.setSelected(false);
            allAnnotationsRadio.setSelected(true);
            latestMismatchRadio.setSelected(false);
            previousMismatchRadio.setSelected(false);
            targetTextField.setText("");
            crsTextField.setText("");
            coordinates3DRadio.setSelected(true);

            // Clear progress bar
            ManageProjectUtils.clearProgressMonitor(progressBar);

            // Clear labels
            annotationsCountLabel.setText("");
            segmentationFilesCountLabel.setText("");
            convertedCountLabel.setText("");
            notConvertedCountLabel.setText("");
        }
        else {
            // For grouped radios, setSelected(false) never clears the selected button; only a
            // radio whose option is true moves the group's selection. If no option of a group is
            // true, the previous selection stays.
            coordinatesRadio.setSelected(dataType.optionPixelCoordinates());
            boundsRadio.setSelected(dataType.optionPixelBounds());
            segmentationsRadio.setSelected(dataType.option2DSegmentations());
            useCenterCheckBox.setSelected(dataType.optionUseCenter());
            allAnnotationsRadio.setSelected(dataType.optionInit());
            latestMismatchRadio.setSelected(dataType.optionLatestMismatch());
            previousMismatchRadio.setSelected(dataType.optionPreviousMismatch());
            targetTextField.setText(dataType.getTargetLocation());
            crsTextField.setText(dataType.getTargetCRS());
            coordinates3DRadio.setSelected(dataType.option3DCoordinates());
            boxes3DRadio.setSelected(dataType.option3DBoxes());

            // Clear progress bar
            ManageProjectUtils.clearProgressMonitor(progressBar);
        }
    }

    /**
     * Refresh the source options panel.
     */
    private void refreshSourceOptionsPanel() {

        //------------------------------------------------------------------------------------------------------------------
        // Refresh source options panel
        //------------------------------------------------------------------------------------------------------------------

        // Refresh the panel
        sourceOptionsPanel.removeAll();

        // The All, current and previous non-converted choices exist only for pixel annotations, so
        // they are omitted in segmentation mode. The panel is emptied and rebuilt on every call,
        // and revalidate and repaint are needed after removeAll and add for the new layout to
        // appear.
        if (!segmentationsRadio.isSelected()) {

            // Add label
            sourceOptionsPanel.add(sourceAnnotationsLabel, VerticalLayout.place(0));

            // Add radio buttons
            JPanel sourceOptionsRadioPanel = OrbitComponents.createPanel(new VerticalLayout());
            sourceOptionsRadioPanel.setBorder(new EmptyBorder(0,10,0,0));
            sourceOptionsRadioPanel.add(allAnnotationsRadio, VerticalLayout.place(0));
            sourceOptionsRadioPanel.add(latestMismatchRadio, VerticalLayout.place(0));
            sourceOptionsRadioPanel.add(previousMismatchRadio, VerticalLayout.place(0));
            sourceOptionsPanel.add(sourceOptionsRadioPanel, VerticalLayout.place(0));
        }

        // Refresh the panel
        sourceOptionsPanel.revalidate();
        sourceOptionsPanel.repaint();
    }

    /**
     * Refresh the computation options panel.
     */
    private void refreshComputationOptionsPanel() {

        //------------------------------------------------------------------------------------------------------------------
        // Refresh geometric options panel
        //------------------------------------------------------------------------------------------------------------------

        // Refresh the panel
        outputOptionsPanel.removeAll();

        // The 3D output choices apply only to pixel definitions; segmentation mode shows no output
        // option.
        if (!segmentationsRadio.isSelected()) {

            // Add radio buttons
            outputOptionsPanel.add(coordinates3DRadio, VerticalLayout.place(0));
            outputOptionsPanel.add(boxes3DRadio, VerticalLayout.place(0));
        }

        // Refresh the panel
        outputOptionsPanel.revalidate();
        outputOptionsPanel.repaint();
    }

    /**
     * Refresh the results sidebar panel.
     */
    private void refreshResultsSidebarPanel() {

        //------------------------------------------------------------------------------------------------------------------
        // Refresh the results sidebar panel
        //------------------------------------------------------------------------------------------------------------------

        // Refresh the panel
        resultsSidebar.removeAll();

        // Segmentation mode lists segmentation files and converted objects only, with no
        // non-converted count.
        if (!segmentationsRadio.isSelected()) {
            resultsSidebar.add(annotationsInfoPanel, VerticalLayout.place(0, true));
            resultsSidebar.add(convertedInfoPanel, VerticalLayout.place(2, true));
            resultsSidebar.add(notConvertedInfoPanel, VerticalLayout.place(2, true));
        }
        else {
            resultsSidebar.add(segmentationInfoPanel, VerticalLayout.place(0, true));
            resultsSidebar.add(convertedInfoPanel, VerticalLayout.place(2, true));
        }

        // Refresh the panel
        resultsSidebar.revalidate();
        resultsSidebar.repaint();
    }

    /**
     * Gets the main geometric type in the box.
     * @return String The main geometric type in the box.
     */
    private String getGeometricMainType() {

        // Main geometric type
        String mainType = null;

        // If pixel coordinates and 3D coordinates are selected, return point from pixel point
        if (coordinatesRadio.isSelected() && coordinates3DRadio.isSelected()) {mainType = "point_from_pixel_point";}

        // If pixel coordinates and 3D boxes are selected, return box from pixel point
        else if (coordinatesRadio.isSelected() && boxes3DRadio.isSelected()) {mainType = "box_from_pixel_point";}

        // If pixel bounds and 3D coordinates are selected, return point from pixel bounds or point from pixel point (according to the use center option)
        else if (boundsRadio.isSelected() && coordinates3DRadio.isSelected()) {
            // With "Use center" the bounds are reduced to their center point, so the types match
            // those of plain pixel coordinates. For example, bounds with 3D coordinates give
            // "point_from_pixel_bounds", but "point_from_pixel_point" once the box is ticked.
            if (useCenterCheckBox.isSelected()) {mainType = "point_from_pixel_point";}
            else {mainType = "point_from_pixel_bounds";}
        }

        // If pixel bounds and 3D boxes are selected, return box from pixel bounds or box from pixel point (according to the use center option)
        else if (boundsRadio.isSelected() && boxes3DRadio.isSelected()) {
            // Likewise, bounds with 3D boxes give "box_from_pixel_bounds", or
            // "box_from_pixel_point" with "Use center".
            if (useCenterCheckBox.isSelected()) {mainType = "box_from_pixel_point";}
            else {mainType = "box_from_pixel_bounds";}
        }
        // The result is null when segmentations are selected or when no 3D output radio is
        // selected. Callers pass this null on to the pixel parameter window and the pixel
        // detector.
        return mainType;
    }

    /**
     * Enables components of the control panel.
     */
    public void enabledComponents() {
        // While a run is in progress every input is disabled, including the components of open
        // parameter windows and of both detectors, so the options the run reads cannot change
        // under it. Counts are greyed out as well, and setLabels blanks them for the same period.
        if (isProcessing()) {

            // Source option and source definitions
            mappingCombo.setEnabled(false);
            pixelDefinitionsLabel.setEnabled(false);
            // Open parameter windows stay visible but cannot be edited.
            if (pixelParametersWindow != null) {pixelParametersWindow.disabledParameterComponents();}
            if (segmentationParametersWindow != null) {segmentationParametersWindow.disabledParameterComponents();}

            // Source options
            coordinatesRadio.setEnabled(false);
            boundsRadio.setEnabled(false);
            segmentationsRadio.setEnabled(false);
            useCenterCheckBox.setEnabled(false);

                // Source annotations
                sourceAnnotationsLabel.setEnabled(false);
                allAnnotationsRadio.setEnabled(false);
                latestMismatchRadio.setEnabled(false);
                previousMismatchRadio.setEnabled(false);

                // Buttons to manage annotations
                openProcedureButton.setEnabled(false);
                openExtensionButton.setEnabled(false);

            // Target
            targetTextField.setEnabled(false);
            targetButton.setEnabled(false);
            crsTextField.setEnabled(false);
            crsButton.setEnabled(false);

            // Computation options
            coordinates3DRadio.setEnabled(false);
            boxes3DRadio.setEnabled(false);

            // Parameters
            if (dataType != null) {
                dataType.getImagePixelDetector().disabledComponents();
                dataType.getImageSegmentationDetector().disabledComponents();
            }

            // Enabled (false) the components of delegate and job panel
            getTaskManager().enabledComponents(this, isProcessing());

            // Disables labels
            annotationsLabel.setEnabled(false);
            annotationsCountLabel.setEnabled(false);
            segmentationFilesLabel.setEnabled(false);
            segmentationFilesCountLabel.setEnabled(false);
            convertedLabel.setEnabled(false);
            convertedCountLabel.setEnabled(false);
            notConvertedLabel.setEnabled(false);
            notConvertedCountLabel.setEnabled(false);

            // Set parameter button enabled.
            pixelParametersButton.setEnabled(false);
            pixelParametersTextButton.setEnabled(false);
            segmentationParametersButton.setEnabled(false);
            segmentationParametersTextButton.setEnabled(false);
        }
        else {
            // Source options
            mappingCombo.setEnabled(true);
            // The pixel window enables only the parameters that apply to the current geometric
            // type. The segmentation window has no such type and gets null.
            if (pixelParametersWindow != null) {pixelParametersWindow.enabledParameterComponents(getGeometricMainType(), null);}
            if (segmentationParametersWindow != null) {segmentationParametersWindow.enabledParameterComponents(null, null);}

            // If no data type manager is selected
            if (dataType == null) {

                // Disable source options
                pixelDefinitionsLabel.setEnabled(false);
                coordinatesRadio.setEnabled(false);
                boundsRadio.setEnabled(false);
                segmentationsRadio.setEnabled(false);
                useCenterCheckBox.setEnabled(false);

                    // Source options
                    sourceAnnotationsLabel.setEnabled(false);
                    allAnnotationsRadio.setEnabled(false);
                    latestMismatchRadio.setEnabled(false);
                    previousMismatchRadio.setEnabled(false);

                    // Buttons to manage annotations
                    openProcedureButton.setEnabled(false);
                    openExtensionButton.setEnabled(false);

                // Target
                targetTextField.setEnabled(false);
                targetButton.setEnabled(false);
                crsTextField.setEnabled(false);
                crsButton.setEnabled(false);

                // Computation options
                coordinates3DRadio.setEnabled(false);
                boxes3DRadio.setEnabled(false);

                // Set parameter button disabled.
                pixelParametersButton.setEnabled(false);
                pixelParametersTextButton.setEnabled(false);
                segmentationParametersButton.setEnabled(false);
                segmentationParametersTextButton.setEnabled(false);

                // Enabled (false) the components of delegate and job panel
                getTaskManager().enabledComponents(this, false);

                // Disables labels
                annotationsLabel.setEnabled(false);
                annotationsCountLabel.setEnabled(false);
                segmentationFilesLabel.setEnabled(false);
                segmentationFilesCountLabel.setEnabled(false);
                convertedLabel.setEnabled(false);
                convertedCountLabel.setEnabled(false);
                notConvertedLabel.setEnabled(false);
                notConvertedCountLabel.setEnabled(false);
            }

            // If a data type manager is selected
            else {

                // Enabled source options
                pixelDefinitionsLabel.setEnabled(true);
                coordinatesRadio.setEnabled(true);
                boundsRadio.setEnabled(true);
                segmentationsRadio.setEnabled(true);
                // "Use center" only has meaning for bounds. It stays disabled for coordinates and
                // segmentations even with a project open.
                useCenterCheckBox.setEnabled(boundsRadio.isSelected());

                // Source annotations options
                sourceAnnotationsLabel.setEnabled(true);
                allAnnotationsRadio.setEnabled(true);
                // Each mismatch option is enabled only when its non-converted file exists.
                // pixelsNotConverted is reused below for the non-converted count labels.
                boolean pixelsNotConverted = dataType.hasPixelsNotConvertedFile();
                latestMismatchRadio.setEnabled(pixelsNotConverted);
                boolean pixelsNotConvertedPrevious = dataType.hasPixelsNotConvertedPreviousFile();
                previousMismatchRadio.setEnabled(pixelsNotConvertedPrevious);

                // Buttons to manage annotations
                openProcedureButton.setEnabled(true);
                // The button opens the image annotation creator sidebar, so it is enabled only
                // when that extension is present.
                boolean exists = extension.getImagePixelCreatorExtension() != null;
                openExtensionButton.setEnabled(exists);

                // Target
                targetTextField.setEnabled(true);
                targetButton.setEnabled(true);
                crsTextField.setEnabled(true);
                crsButton.setEnabled(true);

                // Computation options
                coordinates3DRadio.setEnabled(true);
                boxes3DRadio.setEnabled(true);

                // Set enabled parameter components.
                dataType.getImagePixelDetector().enabledComponents(getGeometricMainType());
                dataType.getImageSegmentationDetector().enabledComponents(null);

                // Enabled parameter button.
                pixelParametersButton.setEnabled(true);
                pixelParametersTextButton.setEnabled(true);
                segmentationParametersButton.setEnabled(true);
                segmentationParametersTextButton.setEnabled(true);

                // Enabled (true or false) the components of delegate and job panel
                boolean hasTarget = dataType.hasTargetLocation() && dataType.hasTargetCRS();
                getTaskManager().enabledComponents(this, hasTarget);

                // Annotations information
                if (dataType.noAnnotationsChecked()) {
                    annotationsLabel.setEnabled(false);
                    annotationsCountLabel.setEnabled(false);
                }
                else {
                    annotationsLabel.setEnabled(true);
                    annotationsCountLabel.setEnabled(true);
                }

                // Segmentations files information
                if (dataType.noSegmentationFilesChecked()) {
                    segmentationFilesLabel.setEnabled(false);
                    segmentationFilesCountLabel.setEnabled(false);
                }
                else {
                    segmentationFilesLabel.setEnabled(true);
                    segmentationFilesCountLabel.setEnabled(true);
                }

                // Converted annotations information
                if (!dataType.hasDetectedFile()) {
                    convertedLabel.setEnabled(false);
                    convertedCountLabel.setEnabled(false);
                }
                else {
                    convertedLabel.setEnabled(true);
                    convertedCountLabel.setEnabled(true);
                }

                // Non converted annotations information
                if (!pixelsNotConverted) {
                    notConvertedLabel.setEnabled(false);
                    notConvertedCountLabel.setEnabled(false);
                }
                else {
                    notConvertedLabel.setEnabled(true);
                    notConvertedCountLabel.setEnabled(true);
                }
            }
        }
    }

    /**
     * Check the all annotations radio button when any other radio button is selected and the image pixel data does not have
     * a non converted file. This usually occurs when annotations of the previously processed file are deleted or imported
     * so as to be consistent.
     */
    public void checkRadioButtonsSourceAnnotations() {
        // Nothing needs correcting when "All" is already selected.
        if (allAnnotationsRadio.isSelected()) {return;}
        // If the file behind the chosen mismatch option is gone, the data type is reset to "All"
        // first and the radio follows, so the next refreshOptions agrees with it. With no project
        // open the radios are left as they are.
        if (latestMismatchRadio.isSelected() && dataType != null) {
            boolean pixelsNotConverted = dataType.hasPixelsNotConvertedFile();
            if (pixelsNotConverted == false) {
                dataType.setOptionInit();
                allAnnotationsRadio.setSelected(true);
                return;
            }
        }
        if (previousMismatchRadio.isSelected() && dataType != null) {
            boolean pixelsNotConverted = dataType.hasPixelsNotConvertedPreviousFile();
            if (pixelsNotConverted == false) {
                dataType.setOptionInit();
                allAnnotationsRadio.setSelected(true);
                return;
            }
        }
    }

    /**
     * Sets the labels of the panel.
     */
    public void setLabels() {

        // Annotations number
        if (dataType == null) {annotationsCountLabel.setText("");}
        else {
            // Counts are blanked while a run is in progress; the next call after the run reads
            // them from the data type again.
            if (this.isProcessing()) {annotationsCountLabel.setText("");}
            else {
                String number = dataType.getNumberOfAnnotations();
                annotationsCountLabel.setText(number);
            }
        }

        // Segmentations file number
        if (dataType == null) {segmentationFilesCountLabel.setText("");}
        else {
            if (this.isProcessing()) {segmentationFilesCountLabel.setText("");}
            else {
                String number = dataType.getNumberOfSegmentationFiles();
                segmentationFilesCountLabel.setText(number);
            }
        }

        // Converted images number
        if (dataType == null) {convertedCountLabel.setText("");}
        else {
            if (this.isProcessing()) {convertedCountLabel.setText("");}
            else {
                String number = dataType.getNumberOfDetectedObjects();
                convertedCountLabel.setText(number);
            }
        }

        // Non converted images number
        if (dataType == null) {notConvertedCountLabel.setText("");}
        else {
            if (this.isProcessing()) {notConvertedCountLabel.setText("");}
            else {
                String number = dataType.getNumberOfPixelsNotConverted();
                notConvertedCountLabel.setText(number);
            }
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    // Listeners
    //---------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Called when an action is done on a button.
     * @param event The action event.
     */
    @Override
    public void actionPerformed(ActionEvent event) {

        // Option coordinates
        if (event.getSource() == coordinatesRadio) {
            // Clicking an already selected radio still fires an action, so this path can run
            // without any change of option. The segmentation window is closed because it edits the
            // detector that is not in use. Data sets are closed before the option changes and
            // reopened after it, so what is open follows the new option. setLabels is needed
            // because refreshComponents leaves the counts alone.
            if (dataType == null) {return;}

            // Close the segmentation window
            if (segmentationParametersWindow != null) {if (segmentationParametersWindow.isVisible()) {segmentationParametersWindow.close();}}

            // Close datasets
            dataType.closeDataSets();

            // Change
            dataType.setOptionPixelCoordinates();
            refreshComponents();

            // Refresh labels (because refresh components not)
            setLabels();
            dataType.openDataSets();
        }

        // Option bounds
        else if (event.getSource() == boundsRadio) {
            // Same sequence as for coordinates, ending with the bounds option.
            if (dataType == null) {return;}

            // Close the segmentation window
            if (segmentationParametersWindow != null) {if (segmentationParametersWindow.isVisible()) {segmentationParametersWindow.close();}}

            // Close datasets
            dataType.closeDataSets();

            // Change
            dataType.setOptionPixelBounds();
            refreshComponents();

            // Refresh labels (because refresh components not)
            setLabels();
            dataType.openDataSets();
        }

        // Option 2D segmentation
        else if (event.getSource() == segmentationsRadio) {
            // Switching to segmentations closes the pixel parameters window instead, for the same
            // reason.
            if (dataType == null) {return;}

            // Close the pixel parameters window
            if (pixelParametersWindow != null) {if (pixelParametersWindow.isVisible()) {pixelParametersWindow.close();}}

            // Close datasets
            dataType.closeDataSets();

            // Change
            dataType.setOption2DSegmentations();
            refreshComponents();

            // Refresh labels (because refresh components not)
            setLabels();
            dataType.openDataSets();
        }

        // Use center
        else if (event.getSource() == useCenterCheckBox) {
            if (dataType == null) {return;}
            // The action arrives after the checkbox has toggled, so isSelected already holds the
            // new state.
            dataType.setOptionUseCenter(useCenterCheckBox.isSelected());
            refreshComponents();
        }

        // Init
        else if (event.getSource() == allAnnotationsRadio) {
            if (dataType == null) {return;}
            dataType.setOptionInit();
            refreshComponents();
        }

        // Latest mismatch
        else if (event.getSource() == latestMismatchRadio) {
            if (dataType == null) {return;}
            dataType.setOptionLatestMismatch();
            refreshComponents();
        }

        // Previous mismatch
        else if (event.getSource() == previousMismatchRadio) {
            if (dataType == null) {return;}
            dataType.setOptionPreviousMismatch();
            refreshComponents();
        }

        // Open procedure
        else if (event.getSource() == openProcedureButton) {

            // This acts only when a project entry is selected and a panoramic viewer holds that
            // project file; otherwise the click is ignored.
            String projectFileName = getMappingResourceProjectFileName();
            if (projectFileName == null) {return;}

            // Get panoramic viewer
            IPanoramaViewer viewer = PanoramaExtensionUtils.getPanoramaViewerWithProjectFileName(getApplication(), projectFileName);
            if (viewer == null) {return;}

            // Edit run in the viewer
            viewer.editRun(true, null, false);
        }

        // Open extension
        else if (event.getSource() == openExtensionButton) {
            // "openSidebar" with the id "image_annotation_creator" switches to that sidebar; a
            // failure is only logged.
            try {getApplication().doAction("openSidebar", new Object[]{"image_annotation_creator"});}
            catch (Exception error) {
                Message.printError("ControlPanel", error, "Error while navigate to 'Image Annotation Creator' sidebar.");
            }
        }

        // Option 3D coordinates
        else if (event.getSource() == coordinates3DRadio) {
            if (dataType == null) {return;}
            dataType.setOption3DCoordinates();
            refreshComponents();
        }

        // Option 3D boxes
        else if (event.getSource() == boxes3DRadio) {
            if (dataType == null) {return;}
            dataType.setOption3DBoxes();
            refreshComponents();
        }

        // Target
        else if (event.getSource() == targetButton) {
            if (dataType == null) {return;}

            // Set default directory
            String defaultDirectory = targetTextField.getText();
            // An empty or blank text field means the chooser gets no default directory.
            if (defaultDirectory != null) {if (defaultDirectory.trim().length() == 0) {defaultDirectory = null;}}

            // Choose target location
            String title = IMAGE_PIXEL_DETECTION_DIALOG_TITLE + " - "
                    + Settings.getLanguage("image_pixel_detection.target_dir", "Choose target location");
            String nameDir = FileSelection.selectDirectory(title, null, defaultDirectory);
            if (nameDir != null) {

                // Set target
                dataType.closeDataSets();
                // The target is cleared first, so choosing a path that is not an existing
                // directory leaves no target rather than the old one.
                dataType.setTargetLocation(null);
                File target = new File(nameDir);
                if (target.exists() && target.isDirectory()) {
                    dataType.setTargetLocation(target.getAbsolutePath());
                }
                // The source option is rechecked against the non-converted files after the target
                // changes. setLabels then updates the counts that refreshComponents leaves alone.
                checkRadioButtonsSourceAnnotations();
                refreshComponents();

                // Refresh labels (because refresh components not)
                setLabels();
                dataType.openDataSets();
            }
        }

        // CRS
        else if (event.getSource() == crsButton) {
            if (dataType == null) {return;}

            // Set default CRS
            String defaultCRS = crsTextField.getText();
            // An empty or blank text field means no default CRS; whatever the chooser returns is
            // stored as the target CRS.
            if (defaultCRS != null) {if (defaultCRS.trim().length() == 0) {defaultCRS = null;}}

            // Get CRS
            String crs = CRSChooser.editCRS(getDesktop(), getDesktop().getViewportComponent().getComponent(), defaultCRS);
            dataType.setTargetCRS(crs);
            refreshComponents();
        }

        // Pixel parameter button
        else if (event.getSource() == pixelParametersButton || event.getSource() == pixelParametersTextButton) {
            // Both pixel buttons toggle one window. A visible window is closed; otherwise it is
            // shown, and it is built from the open project's pixel detector on first use. Nothing
            // opens while no project is open.
            if (pixelParametersWindow != null) {
                if (pixelParametersWindow.isVisible()) {pixelParametersWindow.close();}
                else {
                    if (dataType != null) {
                        if (pixelParametersWindow != null) {pixelParametersWindow.show();}
                        else {
                            fillAllParametersPanel();
                            pixelParametersWindow.show();
                        }
                    }
                }
            }
            else {
                if (dataType != null) {
                    if (pixelParametersWindow != null) {pixelParametersWindow.show();}
                    else {
                        fillAllParametersPanel();
                        pixelParametersWindow.show();
                    }
                }
            }
        }

        // Segmentation parameter button
        else if (event.getSource() == segmentationParametersButton || event.getSource() == segmentationParametersTextButton) {
            // Same toggle for the segmentation parameters window and the segmentation detector.
            if (segmentationParametersWindow != null) {
                if (segmentationParametersWindow.isVisible()) {segmentationParametersWindow.close();}
                else {
                    if (dataType != null) {
                        if (segmentationParametersWindow != null) {segmentationParametersWindow.show();}
                        else {
                            fillAllSegmentationParametersPanel();
                            segmentationParametersWindow.show();
                        }
                    }
                }
            }
            else {
                if (dataType != null) {
                    if (segmentationParametersWindow != null) {segmentationParametersWindow.show();}
                    else {
                        fillAllSegmentationParametersPanel();
                        segmentationParametersWindow.show();
                    }
                }
            }
        }
    }

    /**
     * Creates the window of all pixel parameters.
     */
    private void fillAllParametersPanel() {
        // Needs an open project, since it reads the pixel detector of dataType. The window edits
        // the "automated" parameter set and is enabled right away for the current geometric type.
        FeatureDetector featureDetector = dataType.getImagePixelDetector().getFeatureDetector();
        String type = "automated";
        ArrayList<String> explicitParameters = dataType.getImagePixelDetector().getAllParameters(type);
        pixelParametersWindow = new DetectorAllParametersWindow2(getDesktop().getPreferenceManager(), getApplication().getFrame(), featureDetector,
                                    type, explicitParameters, pixelParametersSidebar, null);
        pixelParametersWindow.enabledParameterComponents(getGeometricMainType(), null);
    }

    /**
     * Creates the window of all segmentation parameters.
     */
    private void fillAllSegmentationParametersPanel() {
        // Same as fillAllParametersPanel, but for the segmentation detector; no geometric type
        // applies here.
        FeatureDetector featureDetector = dataType.getImageSegmentationDetector().getFeatureDetector();
        String type = "automated";
        ArrayList<String> explicitParameters = dataType.getImageSegmentationDetector().getAllParameters(type);
        segmentationParametersWindow = new DetectorAllParametersWindow2(getDesktop().getPreferenceManager(), getApplication().getFrame(),
                                    featureDetector, type, explicitParameters, segmentationParametersSidebar, null);
        segmentationParametersWindow.enabledParameterComponents(null, null);
    }

    /**
     * Sets the parameter panel with default values or with values set in the data type manager.
     */
    private void setPixelParametersPanel() {

        // Get pixel detector parameter panel
        JPanel parametersPanel = null;
        // The parameter file kept under the preferences is loaded into the detector before its
        // panel is taken, so the sidebar shows the stored values. With no project, fillParameters
        // receives a null panel.
        if (dataType != null) {

            // Set parameters and components of the detector
            ImagePixelDetectionDetector pixelDetector = dataType.getImagePixelDetector();
            PreferenceManager prefs = getDesktop().getPreferenceManager();
            File pPF = dataType.getPixelParametersFile(prefs);
            pixelDetector.setParametersAndComponentsWithFile(pPF);

            // Update parameters panel with the values of parameters, before refresh
            parametersPanel = pixelDetector.getParameterDetectorPanel();
        }

        // Update parameters panel
        PropertiesUtils.fillParameters(pixelParametersSidebar, pixelParametersContainer, parametersPanel,
                pixelParametersButton, pixelParametersTextButton);
    }

    /**
     * Sets the parameter panel with default values or with values set in the data type manager.
     */
    private void setSegmentationParametersPanel() {

        // Get segmentation detector parameter panel
        JPanel parametersPanel = null;
        // Same as the pixel panel, with the segmentation parameter file and detector.
        if (dataType != null) {

            // Set parameters and components of the detector
            ImageSegmentationDetectionDetector detector = dataType.getImageSegmentationDetector();
            PreferenceManager prefs = getDesktop().getPreferenceManager();
            File pPF = dataType.getSegmentationParametersFile(prefs);
            detector.setParametersAndComponentsWithFile(pPF);

            // Update parameters panel with the values of parameters, before refresh
            parametersPanel = detector.getParameterDetectorPanel();
        }

        // Update parameters panel
        PropertiesUtils.fillParameters(segmentationParametersSidebar, segmentationParametersContainer, parametersPanel,
                segmentationParametersButton, segmentationParametersTextButton);
    }


    /**
     * Each end-of-run method first sets the progress bar and then cancels this panel's process in
     * the task manager. That process is one of the two things isProcessing checks.
     */
    public void finishedAnalyzing() {

        // Set progress bar to 100%
        ManageProjectUtils.finishedAnalyzing(progressBar);

        // Cancel process
        getTaskManager().cancelProcess(this);

    }

    /**
     * Same pattern as finishedAnalyzing, with the failure state on the progress bar.
     */
    public void failedAnalyzing() {

        // Set progress bar to 0% (with error message)
        ManageProjectUtils.failedAnalyzing(progressBar);

        // Cancel process
        getTaskManager().cancelProcess(this);
    }

    public void cancelledAnalyzing() {

        // Set progress bar to 0% (with cancel message)
        ManageProjectUtils.cancelledAnalyzing(progressBar);

        // Cancel process
        getTaskManager().cancelProcess(this);
    }

    public void stoppedAnalyzing() {

        // Set progress bar to 0% (with stop message)
        ManageProjectUtils.stoppedAnalyzing(progressBar);

        // Cancel process
        getTaskManager().cancelProcess(this);
    }

    /**
     * Saves the run as a task to execute later instead of running it now. The type
     * "Image_Pixel_Detection" must match the one checked in getLabel, processTask and removeTask.
     * The method returns true only when a task id was issued and both files were written.
     */
    @Override
    public boolean delegateTo() {
        Message.print("ControlPanel", "Save Image Pixel Detection");

        // Save the procedure in the task series manager
        if (dataType != null) {

            // Save the procedure in the task series manager and get the taskId
            String sourceDirName = dataType.getExtensionDirectory().getName();
            String sourceFileName = dataType.getProjectFileName();
            String type = "Image_Pixel_Detection";
            String taskId = getTaskManager().saveTask(sourceDirName, type, sourceFileName, null, new Date());

            // Save parameters and properties in task series manager
            if (taskId != null) {

                // Create a detection detector
                TreeMap<String,Object> parameters = null;
                // Parameter values are read from a parameter window, so the window is built here
                // if it was never opened. Segmentation mode reads the segmentation window;
                // otherwise the pixel window is read.
                if (dataType.option2DSegmentations()) {
                    if (segmentationParametersWindow == null) {fillAllSegmentationParametersPanel();}
                    parameters = dataType.getDetectorParameters(segmentationParametersWindow);
                }
                else {
                    if (pixelParametersWindow == null) {fillAllParametersPanel();}
                    parameters = dataType.getDetectorParameters(pixelParametersWindow);
                }

                // Save parameters
                File parametersFile = TaskSeriesManager.saveParametersTaskIdFile(taskId, parameters);
                // A missing parameters or properties file throws, even though the task itself is
                // already saved at this point.
                if (parametersFile == null) {
                    throw new RuntimeException(ControlPanel.class.getSimpleName() + " : Unable to save parameters task-id file!");
                }
                File propertiesFile = TaskSeriesManager.savePropertiesTaskIdFile(taskId, dataType.getProperties());
                if (propertiesFile == null) {
                    throw new RuntimeException(ControlPanel.class.getSimpleName() + " : Unable to save properties task-id file!");
                }

                // Initialize the task series manager
                getTaskManager().init();

                // Return that the current procedure is saved in the task series manager with a task-id file (part of a series of tasks)
                return true;
            }

            // Return that the current procedure is not saved to do later in task-series manager
            return false;
        }

        // Return that the current procedure is not saved to do later in task-series manager
        return false;
    }

    /**
     * Parameters are read the same way as in delegateTo. The analyzer is then started, and the
     * method returns without waiting for the run to finish.
     */
    @Override
    public boolean startNow() {
        Message.print("ControlPanel", "Start Image Pixel Detection");

        // Start the analyze if a data type exists
        if (dataType != null) {

            // Clear the progress bar
            ManageProjectUtils.clearProgressMonitor(progressBar);

            // Create a detection detector
            TreeMap<String,Object> parameters = null;
            if (dataType.option2DSegmentations()) {
                if (segmentationParametersWindow == null) {fillAllSegmentationParametersPanel();}
                parameters = dataType.getDetectorParameters(segmentationParametersWindow);
            }
            else {
                if (pixelParametersWindow == null) {fillAllParametersPanel();}
                parameters = dataType.getDetectorParameters(pixelParametersWindow);
            }

            // Set parameters and start analyze in a thread
            analyzer.setAttributes(dataType, parameters, progressBar.getMonitor());
            analyzer.startAnalyze();

            // Return true, to indicate that the mapping run have started
            return true;
        }

        // Return false, to indicate that the image pixel detection have not started
        return false;
    }

    @Override
    public boolean cancelNow() {
        Message.print("ControlPanel", "Cancel Image Pixel Detection");
        // This only requests cancellation on the progress monitor; the run ends when it notices
        // the request. True means the request was sent.
        if (dataType != null) {

            // Cancel the analyze if a data type exists
            progressBar.getMonitor().requestCancel();

            // Return true, to indicate that the mapping run have been canceled
            return true;
        }
        else {
            // Return false, to indicate that the image pixel detection have not been canceled
            return false;
        }
    }

    @Override
    public boolean stopNow() {
        Message.print("ControlPanel", "Stop Image Pixel Detection");
        // This only requests a stop on the progress monitor; true means the request was sent.
        if (dataType != null) {

            // Stop the analyze if a data type exists
            progressBar.getMonitor().requestStop();

            // Return true, to indicate that the mapping run have been stop
            return true;
        }
        else {
            // Return false, to indicate that the image pixel detection have not been stop
            return false;
        }
    }

    @Override
    public boolean canDelegateToOrStartNow() {
        // Always true. The start and delegate controls are gated in enabledComponents instead,
        // which requires a target location and a CRS.
        return true;
    }

    @Override
    public void change(String parameterName) {
        // A parameter edit is written only to the parameter file of the active mode, using that
        // detector's current values. It is mirrored into that mode's window if one exists.
        if(dataType!=null){
            if(dataType.option2DSegmentations()) {
                PreferenceManager prefs = getDesktop().getPreferenceManager();
                File pPF = dataType.getSegmentationParametersFile(prefs);
                TreeMap<String, Object> parameters = dataType.getImageSegmentationDetector().getParameters();
                PropertiesUtils.changeParameter(pPF, parameters, parameterName);
                if (segmentationParametersWindow != null) {segmentationParametersWindow.setOneParameterAndComponents(parameterName);}
            }
            else {
                PreferenceManager prefs = getDesktop().getPreferenceManager();
                File pPF = dataType.getPixelParametersFile(prefs);
                TreeMap<String, Object> parameters = dataType.getImagePixelDetector().getParameters();
                PropertiesUtils.changeParameter(pPF, parameters, parameterName);
                if (pixelParametersWindow != null) {pixelParametersWindow.setOneParameterAndComponents(parameterName);}
            }
        }
    }

    @Override
    public void enabledComponentsWithDependentParameterNames(String parameterName) {
        // Dependent parameter components are refreshed in the active detector only. The pixel
        // detector also gets the geometric type, so only applicable parameters are enabled.
        if(dataType!=null) {
            if(dataType.option2DSegmentations()){
                PreferenceManager prefs = getDesktop().getPreferenceManager();
                File pPF = dataType.getSegmentationParametersFile(prefs);
                dataType.getImageSegmentationDetector().enabledComponentsWithDependentParameterNames(pPF, parameterName, null);
            }
            else {
                PreferenceManager prefs = getDesktop().getPreferenceManager();
                File pPF = dataType.getPixelParametersFile(prefs);
                dataType.getImagePixelDetector().enabledComponentsWithDependentParameterNames(pPF, parameterName, getGeometricMainType());
            }
        }
    }

    @Override
    public void selectComponentsWithDependentParameterNames(String parameterName) {
        // Selection of dependent components also goes to the active detector only.
        if(dataType!=null) {
            if (dataType.option2DSegmentations()) {
                dataType.getImageSegmentationDetector().selectComponentsWithDependentParameterNames(parameterName);
            } else {
                dataType.getImagePixelDetector().selectComponentsWithDependentParameterNames(parameterName);
            }
        }
    }

    /**
     * Invoked when an item has been selected or delected by the user.
     * @param event The item event.
     */
    @Override
    public void itemStateChanged(ItemEvent event) {

        // Event deselect
        if (event.getStateChange() == ItemEvent.DESELECTED) {return;}

        // If we are filling the mapping combo box
        if (fillingMappingCombo) {return;}

        // If the source of the event is the mapping combo
        if (mappingCombo == event.getSource()) {

            // Get the project file name
            String projectFileName = getMappingResourceProjectFileName();

            // Close the current data type
            if (dataType != null) {

                // Close data type
                dataType.closeProject();
                // Only SELECTED events reach this point, so a change of entry closes and opens a
                // project once. Parameter windows are closed together with the old project because
                // they edit its detectors.
                if (pixelParametersWindow != null) {
                    if (pixelParametersWindow.isVisible()) {pixelParametersWindow.close();}
                }
                if (segmentationParametersWindow != null) {
                    if (segmentationParametersWindow.isVisible()) {segmentationParametersWindow.close();}
                }
                dataType = null;
                pixelParametersWindow = null;
                segmentationParametersWindow = null;
            }

            // Open the procedure analyze data type with the new project if exist.
            if (projectFileName != null) {

                // Open data type with the project
                dataType = new ImagePixelDetectionDataType(this);
                // If the project cannot be opened, the panel falls back to the no-project state.
                // Data sets are opened only for a project that opened, and choosing the first,
                // keyless entry leaves no project open.
                boolean result = dataType.openProject(projectFileName, this);
                if (!result) {dataType = null;}
                else {dataType.openDataSets();}
            }

            // Refresh panel
            refreshPanel();
        }
    }

    /**
     * Notifies that project has changed in the specified viewer.
     * @param viewer The viewer where change occurs.
     */
    public void changedProject(IPanoramaViewer viewer) {

        // Fill combobox with Mapping Resources
        fillMappingCombo();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Task series manager
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public String getLabel(ProcessTask task) {
        // The checks run in a fixed order, and the first failure picks the message: empty
        // location, missing project file, missing properties, missing target, then no detected
        // file. Otherwise the OK message is returned. Any exception returns null, the same as a
        // task of another type.
        try {
            // Get task type
            String taskType = task.getTaskType();
            // Null tells the task manager that this task belongs to another type.
            if (!taskType.equals("Image_Pixel_Detection")) {return null;}

            // Get import task
            ImportTask importTask = task.getImportTask();
            if (importTask == null) {return null;}

            // Check import task arguments
            String projectFileName = importTask.getLocation();
            if (projectFileName == null || projectFileName.trim().length() == 0) {return TaskSeriesManager.MESSAGE_1;}
            if (!FileSystem.exists(projectFileName)) {return TaskSeriesManager.MESSAGE_2;}

            // Check properties
            String taskId = importTask.getId();
            Properties properties = TaskSeriesManager.getPropertiesWithTaskId(taskId);
            if (properties == null) {return TaskSeriesManager.MESSAGE_10;}

            // Check target
            String target = ImagePixelDetectionDataType.getTargetLocation(properties);
            if (target == null || !FileSystem.exists(target)) {return TaskSeriesManager.MESSAGE_11;}

            // Check detected file
            boolean detectedFile = ImagePixelDetectionDataType.hasDetectedFileWithProjectFile(target, projectFileName);
            if (!detectedFile) {return TaskSeriesManager.MESSAGE_3;}

            // Return OK label
            return TaskSeriesManager.MESSAGE_4;
        }
        catch (Exception error) {
            Message.printError("ControlPanel", error,"Error while get label 'Image_Pixel_Detection'");
            return null;
        }
    }

    @Override
    public void processTask(ProcessTask task) {

        // Get task type
        String taskType = task.getTaskType();
        // Tasks of other types are ignored.
        if (!taskType.equals("Image_Pixel_Detection")) {return;}
        Message.print("ControlPanel", "Process Task : " + taskType);

        // Get import task
        ImportTask importTask = task.getImportTask();
        if (importTask == null) {return;}
        // The task runs only from its saved files. A separate data type is opened from the task's
        // properties, so the project open in the panel is untouched. Missing inputs return without
        // setting any progress. A failed open or analysis marks the task as failed, and an
        // exception marks it as an error.
        try {

            // Check import task project file
            String projectFileName = importTask.getLocation();
            if (projectFileName == null || projectFileName.trim().length() == 0) {return;}
            Message.print("ControlPanel", "Location project file : " + projectFileName);
            if (!FileSystem.exists(projectFileName)) {return;}

            // Get task id
            String taskId = importTask.getId();
            Message.print("ControlPanel", "Task Id : " + taskId);

            // Get properties
            Properties properties = TaskSeriesManager.getPropertiesWithTaskId(taskId);
            if (properties == null) {return;}
            Message.print("ControlPanel", "Properties = " + properties);

            // Get parameters
            TreeMap<String,Object> parameters = TaskSeriesManager.getParametersWithTaskId(taskId);
            if (parameters == null) {return;}
            Message.print("ControlPanel", "Parameters = " + parameters);

            // Create data type manager and open the project
            ImagePixelDetectionDataType dataType = new ImagePixelDetectionDataType(this);
            boolean result = dataType.openProjectFromTaskManager(projectFileName, properties);
            if (!result) {
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return;
            }

            // Analyze
            boolean success = AnalyzeImagePixelDetection.analyze(dataType, parameters, null, task.getProgressMonitor());
            if (success) {task.setProgress(TaskSeriesManager.PROGRESS_READY);}
            else {task.setProgress(TaskSeriesManager.PROGRESS_FAILED);}
        }
        catch (Exception error) {
            Message.printError("ControlPanel", error,"Error while process task 'Image_Pixel_Detection'");
            task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
        }
    }

    @Override
    public void removeTask(ProcessTask task) {

        // Get task type
        String taskType = task.getTaskType();
        // No per-task cleanup is kept for this type.
        if (!taskType.equals("Image_Pixel_Detection")) {return;}
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Update panels
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void setExtensionAfterDeletingOrImportingFiles(Project project, ProgressMonitor monitor) {

        // Get current project file name
        String projectFileName = getMappingResourceProjectFileName();
        // This reacts only to deletions or imports in the project selected here, and not while the
        // analyzer is running. Counts are not updated here.
        if (projectFileName == null) {return;}
        if (!projectFileName.equals(project.getProjectFileName())) {return;}

        // If analyzer is busy, do nothing
        if (analyzer.busy()) {return;}

        // Check the source annotations options
        checkRadioButtonsSourceAnnotations();

        // Refresh components
        refreshComponents();
    }

    @Override
    public void detectorParameterExtChanged(String type, String detectorName) {
        // A detector parameter change made elsewhere applies only to the active detector, and only
        // when its feature type matches. It is applied from the same parameter file that change()
        // writes.
        if (dataType == null) {return;}
        if (dataType.option2DSegmentations()) {
            if (dataType.getImageSegmentationDetector().isFeatureType(type)) {
                PreferenceManager prefs = getDesktop().getPreferenceManager();
                File pPF = dataType.getSegmentationParametersFile(prefs);
                dataType.getImageSegmentationDetector().setOneParameterAndComponents(pPF, detectorName);
            }
        }
        else {
            if (dataType.getImagePixelDetector().isFeatureType(type)) {
                PreferenceManager prefs = getDesktop().getPreferenceManager();
                File pPF = dataType.getPixelParametersFile(prefs);
                dataType.getImagePixelDetector().setOneParameterAndComponents(pPF, detectorName);
            }
        }
    }

}
