/*
 * Builds the side panel of a tool that creates area features around one selected line. The
 * constructor turns the editable properties of the areas-from-line creator into parameter tables,
 * and adds a line selector, a start button and two output buttons. Start runs detection on a
 * background thread, writes the result to a temporary .ovf file, opens that file in the orbit
 * client and shows it in the dataset list. The output buttons then either save the temporary
 * dataset as a new dataset or copy its objects into the recordable dataset, and afterwards close
 * the temporary dataset. updateState decides which controls are enabled from the creator, the
 * running worker, the selected line, the last result and the recordable dataset. It is re-run from
 * the dataset-list, selection and worker callbacks.
 */
package com.torvibex.app.torvibex.tool.create_areas_around_line;

import com.torvibex.app.framework.Application;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.ParameterDetector;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.interactive.path3D.selected.GetSelectedObjects;
import com.torvibex.orbitx.interactive.path3D.selected.IGetSelectedObjects;
import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.util.DataSetSave;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * One instance serves as the parameter listener, the line-selection callback, the dataset-list
 * listener and the click handler for all three buttons, so every event source reports back to the
 * same shared fields.
 */
public class CreateAreasAroundLineSidePanel implements IParameterListener, IGetSelectedObjects, DataSetList.Listener, ActionListener {
    private Application application;
    private UIFDesktop desktop;
    private JPanel mainPanel;
    private PreferenceDetector preferenceDetector;
    private FeatureCreator featureCreator;
    /**
     * Holds one detector for each editable property of the creator. loadParameters fills it, and
     * refreshParameterPanels rebuilds the tables from it.
     */
    private ArrayList<ParameterDetector> parameterDetectors;
    private JPanel parameterPanel;
    // line select object
    private GetSelectedObjects selectedObjects;
    private JButton startButton;
    private JButton createDatasetButton;
    private JButton copyButton;
    /**
     * Set together with line by the selection callback. It stays null until a line is picked, and
     * while it is null updateState keeps the start button and the parameters disabled.
     */
    private String lineCrs;
    private SpatialLine line;
    /**
     * Holds the result of the last run. The worker thread writes it, and it is cleared when a run
     * starts and by closeTempDataSet. While it is non-null, the output buttons can be enabled once
     * the temporary dataset is open.
     */
    DetectedFeature[] detectedFeatures;
    /**
     * Every run reuses this path. createOVFFile closes and deletes any earlier file at the path
     * before writing the new one.
     */
    private String tempFilePath;

    // worker thread running the area creation
    Thread worker;

    /**
     * The order of steps matters. loadParameters must come first because the table panels and
     * updateState read preferenceDetector and featureCreator. The selector and the buttons must
     * exist before updateState enables or disables them.
     */
    public CreateAreasAroundLineSidePanel(Application application) {
        this.application = application;
        this.desktop = application.getDesktop();

        // load parameters
        loadParameters();
        // One table is built per category name. A table with no components is skipped below, so no
        // empty titled box is shown.
        JPanel abstractAlgorithmTitledPanel = ParameterDetector.getTablePanel(
                this.preferenceDetector, "algorithm", this.parameterDetectors);
        JPanel abstractFilteringTitledPanel = ParameterDetector.getTablePanel(
                this.preferenceDetector, "filtering", this.parameterDetectors);
        JPanel abstractOutputTitledPanel = ParameterDetector.getTablePanel(
                this.preferenceDetector, "output", this.parameterDetectors);

        // The same three-category assembly is repeated in refreshParameterPanels, which empties
        // and rebuilds this panel whenever the width type changes.
        this.parameterPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        if (abstractAlgorithmTitledPanel.getComponentCount() > 0) {
            this.parameterPanel.add(abstractAlgorithmTitledPanel,
                    VerticalLayout.place(0, true));
        }
        if (abstractFilteringTitledPanel.getComponentCount() > 0) {
            // filtering
            this.parameterPanel.add(abstractFilteringTitledPanel,
                    VerticalLayout.place(5, true));
        }
        if (abstractOutputTitledPanel.getComponentCount() > 0) {
            //output
            this.parameterPanel.add(abstractOutputTitledPanel,
                    VerticalLayout.place(5, true));
        }

        // selected object
        this.selectedObjects = new GetSelectedObjects(this.desktop, 2, this);

        // start button
        this.startButton = OrbitComponents.createButton(OrbitNaming.getStartText());
        // All three buttons share this listener, and actionPerformed tells them apart by the event
        // source.
        this.startButton.addActionListener(this);

        // create new dataset button
        this.createDatasetButton = OrbitComponents.createButton(Settings
                .getLanguage("torvibex_tools.create_areas_from_line.button.new",
                        "Create New Dataset"));
        this.createDatasetButton.addActionListener(this);
        // copy to feature button
        this.copyButton = OrbitComponents.createButton(Settings
                .getLanguage("torvibex_tools.create_areas_from_line.button.copy",
                        "Copy to Feature"));
        this.copyButton.addActionListener(this);

        // input
        JPanel sideBarPanelInput = OrbitLookAndFeel.createSideBarPanel();
        sideBarPanelInput.setLayout(new VerticalLayout(10, 0.5f));
        sideBarPanelInput.add(this.selectedObjects.getButton());
        sideBarPanelInput.add(this.parameterPanel, VerticalLayout.place(5, true));
        sideBarPanelInput.add(this.startButton);
        JPanel selectObjectsPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        selectObjectsPanel.add(ManageProjectUtils.getHeadingInput(), VerticalLayout.place(0, true));
        selectObjectsPanel.add(sideBarPanelInput, VerticalLayout.place(5, true));

        // output
        JPanel sideBarPanelOutput = OrbitLookAndFeel.createSideBarPanel();
        sideBarPanelOutput.setLayout(new VerticalLayout(5, 0.5f));
        sideBarPanelOutput.add(this.createDatasetButton);
        sideBarPanelOutput.add(this.copyButton);
        JPanel outputPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        outputPanel.add(ManageProjectUtils.getHeadingOutput(), VerticalLayout.place(0, true));
        outputPanel.add(sideBarPanelOutput, VerticalLayout.place(5, true));

        // add the panels
        this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        this.mainPanel.add(selectObjectsPanel, VerticalLayout.place(
                5, 0.5f, true, false));
        this.mainPanel.add(outputPanel, VerticalLayout.place(
                5, 0.5f, true, false));

        // display advanced panels: algorithm, filtering or output parameters
        refreshParameterPanels();

        // state
        this.updateState();

        // listener
        this.desktop.getDataSetList().addListener(this);

        // temp file path
        try {
            // createTempFile only reserves a unique name with this prefix and the .ovf suffix.
            this.tempFilePath = File.createTempFile(
                    "orbit.ovf.areas_from_line.", ".ovf").getPath();
        } catch (IOException e) {
            Message
                    .printError(
                            "CreateAreasAroundLineSidePanel",
                            e,
                            "Error while creating temporary work file");
        }

        // only the path is needed, remove the created file
        File tempFile = new File(tempFilePath);
        // Only the path is kept. Deleting the empty file means FileSystem.exists in updateState
        // reports false until a run has written real content.
        tempFile.delete();

        Message.print("CreateAreasAroundLineSidePanel",
                "Using temporary work file '" + tempFilePath + "'");
    }

    /**
     * Any exception is logged, not thrown, so the panel is still built. When no creator is
     * registered, featureCreator stays null and the list stays empty, and updateState treats that
     * as the fully disabled state.
     */
    private void loadParameters() {
        try {
            this.preferenceDetector = new PreferenceDetector(this.desktop
                    .getPreferenceManager());
            this.parameterDetectors = new ArrayList<ParameterDetector>();

            // areas from line detection target list
            this.featureCreator = CreatorManager.findCreator(
                    CreatorManager.TYPE_AREAS_FROM_LINE);
            if (this.featureCreator != null) {
                // A null or empty array from the creator adds no parameters, and the count message
                // below is then skipped as well.
                DetectionPropertyDefinition[] list = featureCreator.getDetectionPropertyTargetList(null);
                if (list != null && list.length > 0) {
                    ParameterDetector parameterDetector;
                    DetectionPropertyDefinition definition;
                    for (int i = 0; i < list.length; i++) {
                        // definition
                        definition = list[i];

                        // add parameter if the property is editable
                        if (definition.isEditable()) {
                            parameterDetector = new ParameterDetector(definition);
                            Message.print("CreateAreasAroundLineSidePanel",
                                    "- Add parameter (from areas-from-line creator) : " + parameterDetector.getName());
                            // Registers this panel as the parameter listener, so edits to the
                            // parameter call change with its name.
                            parameterDetector.setEditMode(this);

                            // add the new parameter detector to the list
                            parameterDetectors.add(parameterDetector);
                        } else {
                            Message.print("CreateAreasAroundLineSidePanel",
                                    "Not editable property : " + definition.getName());
                        }
                    }

                    Message.print("CreateAreasAroundLineSidePanel",
                            "Number of parameters (from areas-from-line creator) : " + parameterDetectors.size());
                }
            }
        } catch (Exception e) {
            Message
                    .printError(
                            "CreateAreasAroundLineSidePanel",
                            e,
                            "Error while getting areas-from-line parameters");
        }
    }

    /**
     * A width_type of 0 shows the fixed left and right widths and hides the four min/max values.
     * Any other number shows the min/max values and hides the fixed widths. For example, a stored
     * "1" gives option 1, so left_min, left_max, right_min and right_max become visible. If the
     * key is missing, visibility is left unchanged and only the tables are rebuilt.
     */
    private void refreshParameterPanels() {

        // show/hide width parameters
        TreeMap<String, Object> parameters = this.preferenceDetector
                .getEditParameters();
        Object object = parameters.get("areas_from_line_creator.width_type");
        if (object != null) {
            // The value is read through its string form, with 0 given as the fallback to
            // Numbers.getInteger.
            int option = Numbers.getInteger(object.toString(), 0);
            if (option == 0) {
                // display left/right width
                ArrayList<String> parameterNamesToEnable = new ArrayList<String>();
                parameterNamesToEnable
                        .add("areas_from_line_creator.left");
                parameterNamesToEnable
                        .add("areas_from_line_creator.right");
                this.preferenceDetector.setVisibleEditComponents(true,
                        parameterNamesToEnable);

                // hide min/max
                ArrayList<String> parameterNamesToDisable = new ArrayList<String>();
                parameterNamesToDisable
                        .add("areas_from_line_creator.left_min");
                parameterNamesToDisable
                        .add("areas_from_line_creator.left_max");
                parameterNamesToDisable
                        .add("areas_from_line_creator.right_min");
                parameterNamesToDisable
                        .add("areas_from_line_creator.right_max");
                this.preferenceDetector.setVisibleEditComponents(false,
                        parameterNamesToDisable);
            } else {
                // display min/max
                ArrayList<String> parameterNamesToEnable = new ArrayList<String>();
                parameterNamesToEnable
                        .add("areas_from_line_creator.left_min");
                parameterNamesToEnable
                        .add("areas_from_line_creator.left_max");
                parameterNamesToEnable
                        .add("areas_from_line_creator.right_min");
                parameterNamesToEnable
                        .add("areas_from_line_creator.right_max");
                this.preferenceDetector.setVisibleEditComponents(true,
                        parameterNamesToEnable);

                // hide left/right width
                ArrayList<String> parameterNamesToDisable = new ArrayList<String>();
                parameterNamesToDisable
                        .add("areas_from_line_creator.left");
                parameterNamesToDisable
                        .add("areas_from_line_creator.right");
                this.preferenceDetector.setVisibleEditComponents(false,
                        parameterNamesToDisable);
            }
        }

        // Reset components
        this.parameterPanel.removeAll();
        // Get the mandatory algorithm parameters panel
        JPanel abstractAlgorithmTitledPanel = ParameterDetector.refreshTablePanel(
                "algorithm", parameterDetectors);

        // Get the filtering parameters panel
        JPanel abstractFilteringTitledPanel = ParameterDetector.refreshTablePanel("filtering", parameterDetectors);

        // Get the output parameters panel
        JPanel abstractOutputTitledPanel = ParameterDetector.refreshTablePanel("output",
                parameterDetectors);

        if (abstractAlgorithmTitledPanel.getComponentCount() > 0) {
            this.parameterPanel.add(abstractAlgorithmTitledPanel,
                    VerticalLayout.place(0, true));
        }
        if (abstractFilteringTitledPanel.getComponentCount() > 0) {
            // filtering
            this.parameterPanel.add(abstractFilteringTitledPanel,
                    VerticalLayout.place(5, true));
        }
        if (abstractOutputTitledPanel.getComponentCount() > 0) {
            //output
            this.parameterPanel.add(abstractOutputTitledPanel,
                    VerticalLayout.place(5, true));
        }
        // Refresh components
        this.parameterPanel.revalidate();
        this.parameterPanel.repaint();
    }

    public JPanel getPanel() {
        return this.mainPanel;
    }

    /**
     * The cases are checked in order. A missing creator or a running worker disables every control
     * and returns early. Otherwise the selector is enabled, and the start button needs a line CRS.
     * Create needs a result, the temporary file on disk and that file open in the client. Copy
     * also needs a recordable item with a dataset, a model, editable content and spatial object
     * type 6.
     */
    protected void updateState() {
        // no creator
        if (this.featureCreator == null) {
            this.preferenceDetector.disabledComponents();
            this.selectedObjects.setEnabled(false);
            this.startButton.setEnabled(false);
            this.createDatasetButton.setEnabled(false);
            this.copyButton.setEnabled(false);
            return;
        }

        // worker
        if (this.worker != null) {
            this.preferenceDetector.disabledComponents();
            this.selectedObjects.setEnabled(false);
            this.startButton.setEnabled(false);
            this.createDatasetButton.setEnabled(false);
            this.copyButton.setEnabled(false);
            return;
        }

        this.selectedObjects.setEnabled(true);
        if (this.lineCrs == null) {
            this.preferenceDetector.disabledComponents();
            this.startButton.setEnabled(false);
        } else {
            this.preferenceDetector.enabledComponents(null, null);
            this.startButton.setEnabled(true);
        }
        // new and copy button
        if (detectedFeatures == null) {
            this.createDatasetButton.setEnabled(false);
            this.copyButton.setEnabled(false);
        } else {
            // Both checks are needed. After closeTempDataSet the file stays on disk but is no
            // longer open in the client, so both output buttons turn off.
            if (FileSystem.exists(this.tempFilePath)
                    && this.application.getOrbitClient().findDataSet(
                    this.tempFilePath) != null) {
                this.createDatasetButton.setEnabled(true);
                this.copyButton.setEnabled(false);
                ModelItem modelItem = this.desktop.getDataSetList()
                        .getRecordable();
                if (modelItem != null && modelItem.getDataSet() != null
                        && modelItem.getModel() != null
                        && modelItem.getDataSet().isContentEditable()
                        && modelItem.getModel().getSpatialObjectType() == 6) {
                    this.copyButton.setEnabled(true);
                }
            } else {
                this.createDatasetButton.setEnabled(false);
                this.copyButton.setEnabled(false);
            }
        }
    }

    /**
     * Static, with no panel fields, so it can run on the worker thread. A missing CRS, line or
     * creator, a creator error, or a missing or wrongly typed response all give null, meaning no
     * result. Only an exception thrown from doAction propagates to the caller.
     */
    protected static DetectedFeature[] detectAreasFromLine(
            String lineCrs, SpatialLine line, TreeMap<String, Object> detectParameters)
            throws Exception {

        // CRS needed
        if (lineCrs == null) {
            Message
                    .printWarning("CreateAreasAroundLineSidePanel",
                            "No line CRS found");
            return null;
        }

        // line needed
        if (line == null) {
            Message
                    .printWarning(
                            "CreateAreasAroundLineSidePanel",
                            "No line found");
            return null;
        }

        // find creator
        FeatureCreator creator = CreatorManager.findCreator(CreatorManager.TYPE_AREAS_FROM_LINE);
        if (creator == null) {
            Message.printWarning("CreateAreasAroundLineSidePanel",
                    "Failed to get creator");
            return null;
        }

        // Add the line to the input datas
        CRSSpatialObject crsSpatialObject = new CRSSpatialObject(
                lineCrs, line);
        // The line, wrapped with its CRS, is put into the caller's parameter map under the
        // creator's input key, and that same map is handed to doAction.
        detectParameters.put("creator.areas_from_line", crsSpatialObject);

        // execute
        TreeMap<String, Object> responses = new TreeMap<String, Object>();
        // doAction reports failure by returning a non-null error text. Its output is read from
        // responses under the key "creator.response".
        String error = creator.doAction(detectParameters,
                responses, null);

        // Test if an error occurs
        if (error != null) {
            // A non-null error from the creator is logged and null is returned. The caller then
            // passes null to createOVFFile, which only removes the previous result.
            Message.printWarning("CreateAreasAroundLineSidePanel",
                    "Creator error : " + error);
            return null;
        } else {
            // Get the detected features
            Object generatedObject = responses.getOrDefault(
                    "creator.response", null);
            if (generatedObject == null) {
                Message.printWarning(
                        "CreateAreasAroundLineSidePanel",
                        "Failed to get response");
                return null;
            } else if (generatedObject instanceof DetectedFeature[]) {
                return (DetectedFeature[]) generatedObject;
            } else {
                Message.printWarning(
                        "CreateAreasAroundLineSidePanel",
                        "Failed to get list with DetectedFeature");
                return null;
            }
        }
    }

    /**
     * First clears the path: it closes the dataset if it is open in the client, then releases and
     * deletes any existing file. If the deletion fails, it returns without writing anything. If
     * there are no features, it stops after this cleanup, so the previous result disappears.
     * Otherwise it builds one model, saves it as a file, writes the descriptor with the CRS and
     * display name, and reopens the file through the client.
     */
    protected static void createOVFFile(I_OrbitClient orbitClient,
                                        DetectedFeature[] detectedFeatures, String filePath, String CRS,
                                        String datasetName) throws Exception {

        // The dataset is closed before the file is touched, since the client may still hold the
        // file open.
        if (orbitClient.findDataSet(filePath) != null) {
            orbitClient.closeDataSet(filePath);
        }

        if (FileSystem.exists(filePath)) {
            try {
                // A failure to release the file is only logged, and the deletion is still
                // attempted.
                FileMonitor.releaseFile(filePath);
            } catch (Exception e) {
                Message.printError("CreateAreasAroundLineSidePanel", e,
                        "Error while releasing file '" + filePath + "'");
            }
            boolean isDeleted = FileSystem.deleteFile(filePath);
            if (!isDeleted) {
                Message.printError("CreateAreasAroundLineSidePanel",
                        "Failed to delete file '" + filePath + "'");
                // No exception is thrown here, so the caller goes on as if the file had been
                // written and the previous file stays in place.
                return;
            } else {
                Message.print("CreateAreasAroundLineSidePanel",
                        "Deleted file '" + filePath + "'");
            }
        }

        // No feature to create
        if (detectedFeatures == null || detectedFeatures.length == 0) {
            return;
        }

        // Create the OVFile
        ModelDefinition modelDefinition = detectedFeatures[0].getModel();
        // use "Attributes" set by default
        AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");
        if (attributeSetDefinition == null && modelDefinition.getAttributeSetCount() > 0) {
            attributeSetDefinition = modelDefinition.getAttributeSet(0);
        }
        Model model = Model.create(modelDefinition);

        SpatialInformationObject spatialInfoObject;
        DetectedFeature detectedFeature;
        for (int i = 0; i < detectedFeatures.length; i++) {
            detectedFeature = detectedFeatures[i];
            spatialInfoObject = detectedFeature.getObject();
            if (attributeSetDefinition != null) {
                // add default attributes
                spatialInfoObject.addAttributeSet(AttributeSet
                        .createDefault(attributeSetDefinition, 0L));
            }
            model.addNewObject(spatialInfoObject, true);
        }

        MemoryDataSet dataSet = new MemoryDataSet(
                new DataSetDescription(filePath),
                DataSetPermissions.FULL_EDITING,
                new Model[]{model}, null);
        // The memory dataset is saved first. The descriptor is written separately below because
        // the dataset was built without the CRS or the display name.
        dataSet.saveFile(filePath, false, false);

        DataSetDescription dataSetDescription = new DataSetDescription(
                filePath);
        dataSetDescription.setCRS(CRS);
        if (datasetName != null) {
            dataSetDescription.setUserName(datasetName);
        }
        // The CRS stored here is what copyToRecordable later reads back through
        // getDataSetDescription().getCRS() as the source CRS of the transform.
        ResourceDescriptor.writeFile(filePath, dataSetDescription,
                new ModelDefinition[]{modelDefinition});

        // The in-memory dataset is closed before the file is opened through the client. The
        // client's instance is the one that the dataset list, updateState and the output buttons
        // find by path.
        dataSet.close();

        orbitClient.openDataSet(filePath);
    }

    /**
     * Makes the listed item for the path visible and refreshes the list. A null path or an
     * unlisted path does nothing, and any exception is logged, not thrown.
     */
    protected static void activateDataSetInDataSetList(DataSetList datasetList,
                                                       String filePath) {
        try {
            if (filePath != null) {
                DataSetItem item = datasetList.find(filePath);
                if (item != null) {
                    item.setVisible(true);
                    datasetList.refreshDisplay();
                }
            }
        } catch (Exception e) {
            Message.printError("CreateAreasAroundLineSidePanel", e,
                    "Error while activate dataset in datasetlist.");
        }
    }

    /**
     * Copies every object of model 1 of the temporary dataset into the recordable dataset, inside
     * one transaction named "Create Areas from Line". Each geometry is converted from the
     * temporary CRS to the recordable CRS and gets a default attribute set of the recordable
     * model. If the temporary dataset is not listed, nothing happens. Errors are logged, and the
     * caller closes the temporary dataset in either case.
     */
    private void copyToRecordable() {
        try {
            // Get dataset
            DataSetItem datasetItem = this.desktop.getDataSetList().find(
                    this.tempFilePath);
            if (datasetItem != null) {
                I_DataSet dataset = datasetItem.getDataSet();
                Model model = dataset
                        .getModel(1L);
                String modelCRS = dataset.getDataSetDescription()
                        .getCRS();

                // Get recordable
                ModelItem recordableDatasetItem = this.desktop.getDataSetList()
                        .getRecordable();
                // The recordable item is not checked for null here. updateState enables the copy
                // button only when a suitable recordable item exists.
                I_DataSet recordable = recordableDatasetItem.getDataSet();
                ModelDefinition modelDefinition = recordableDatasetItem
                        .getModel();
                // use "Attributes" set by default
                AttributeSetDefinition attSetDefinition = modelDefinition
                        .findAttributeSet("Attributes");
                if (attSetDefinition == null
                        && modelDefinition.getAttributeSetCount() > 0) {
                    attSetDefinition = modelDefinition.getAttributeSet(0);
                }
                String recordableCRS = recordable.getDataSetDescription()
                        .getCRS();

                // new transaction
                Transaction transaction = new Transaction(this.desktop
                        .getDataSetEditor(), "Create Areas from Line",
                        new ObjectWrapper[]{});
                for (int i = 0; i < model.getObjectCount(); i++) {

                    // Get SpatialInfObject
                    SpatialInformationObject spatialInfoObject = model
                            .getObject(i);
                    SpatialObject spatialObject = spatialInfoObject
                            .getSpatialObject();
                    // The geometry is reprojected from the CRS stored in the temporary dataset's
                    // descriptor to the recordable dataset's CRS.
                    spatialObject = spatialObject.transformCRS(modelCRS,
                            recordableCRS);

                    // A new object with id 0L is built from the reprojected geometry, so
                    // attributes from the temporary object are not carried over.
                    SpatialInformationObject newSpatialInfoObject = new SpatialInformationObject(
                            0L, spatialObject, null);
                    // add default or "Attributes" set
                    if (attSetDefinition != null) {
                        newSpatialInfoObject.addAttributeSet(AttributeSet
                                .createDefault(attSetDefinition, 0L));
                    }

                    // add the object to create in the transaction
                    ObjectWrapper wrapperObject = new ObjectWrapper(recordable,
                            modelDefinition, newSpatialInfoObject);
                    transaction.getNewList().add(new NewObject(wrapperObject));

                }
                // All new objects are committed together, and the count of created objects comes
                // from the commit result.
                CommitResult result = transaction.commit();
                Message.print("CreateAreasAroundLineSidePanel",
                        "Number of created objects = "
                                + result.getNewObjects().length);
            }

        } catch (Exception e) {
            Message.printError("CreateAreasAroundLineSidePanel", e,
                    "Error while copying to recordable dataset.");
        }
    }

    /**
     * Closes the temporary dataset in the client if it is open, and clears the result, so
     * updateState disables both output buttons. The file stays on disk until the next run deletes
     * it.
     */
    private void closeTempDataSet() {
        try {
            I_DataSet dataset = this.desktop.getOrbitClient().findDataSet(
                    this.tempFilePath);
            if (dataset != null) {
                this.desktop.getOrbitClient().closeDataSet(this.tempFilePath);
            }
            this.detectedFeatures = null;
            this.updateState();
        } catch (Exception e) {
            Message.printError("CreateAreasAroundLineSidePanel", e,
                    "Error while closing temp dataset.");
        }
    }

    /**
     * The source of the event decides which of the three actions runs. Events from any other
     * source are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == this.startButton) {
            // reinitialize
            this.detectedFeatures = null;

            // final param
            final String lineCrs = this.lineCrs;
            final SpatialLine line = this.line;
            final TreeMap<String, Object> editParameters = this.preferenceDetector
                    .getEditParameters();
            final I_OrbitClient orbitClient = this.application.getOrbitClient();
            final String tempFilePath = this.tempFilePath;
            final DataSetList dataSetList = this.desktop.getDataSetList();

            // start worker
            if (this.worker == null) {
                this.worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // detection
                            CreateAreasAroundLineSidePanel.this.detectedFeatures = detectAreasFromLine(
                                    lineCrs, line,
                                    editParameters);

                            // create a ovfile
                            createOVFFile(orbitClient,
                                    CreateAreasAroundLineSidePanel.this.detectedFeatures,
                                    tempFilePath, lineCrs,
                                    "Areas from Line");

                            activateDataSetInDataSetList(dataSetList, tempFilePath);
                        } catch (Exception e) {
                            // Any exception from detection or from writing the file is logged and
                            // reported in an error dialog, and the finally block still runs.
                            Message
                                    .printError(
                                            "CreateAreasAroundLineSidePanel",
                                            e,
                                            "Error creating areas from 1 line.");
                            String title = Settings
                                    .getLanguage(
                                            "torvibex_tools.create_areas_from_line.dialog.error.title",
                                            "Create");
                            MessageDialog
                                    .showErrorDialog(
                                            null,
                                            Settings.getLanguage(
                                                    "torvibex_tools.create_areas_from_line.dialog.error.message",
                                                    "Error while creating areas from 1 line."),
                                            title);
                        } finally {
                            // worker is cleared before the state refresh, so updateState sees the
                            // run as finished. The refresh itself goes through invokeLater because
                            // Swing components must be changed on the event dispatch thread.
                            CreateAreasAroundLineSidePanel.this.worker = null;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    CreateAreasAroundLineSidePanel.this.updateState();
                                }
                            });

                        }
                    }
                });
                this.worker.start();

                // update state
                this.updateState();
            }
        } else if (e.getSource() == this.createDatasetButton) {
            try {
                DataSetItem item = this.desktop.getDataSetList().find(
                        this.tempFilePath);
                if (item != null) {
                    I_DataSet originalDataSet = item.getDataSet();
                    // If saveAs returns null, nothing is opened. If a dataset with the new name is
                    // already open in the client, the change event is fired on the returned
                    // dataset. Otherwise the new file is opened and the event is fired on the
                    // opened instance.
                    I_DataSet newDataSet = DataSetSave.saveAs(originalDataSet, null, true);
                    if (newDataSet != null) {
                        I_DataSet existingDataSet = this.desktop.getOrbitClient().findDataSet(newDataSet.getDataSetName());
                        if (existingDataSet == null) {
                            I_DataSet theOpenDataSet = this.desktop.getOrbitClient().openDataSet(newDataSet.getDataSetName());
                            theOpenDataSet.fireChangeEvent();
                        } else {
                            newDataSet.fireChangeEvent();
                        }
                    }
                }
            } catch (Exception e2) {
                Message
                        .printError("CreateAreasAroundLineSidePanel", e2,
                                "Error while creating new dataset.");
            }

            // The temporary dataset is closed whether or not the save worked, and this disables
            // both output buttons.
            this.closeTempDataSet();
        } else if (e.getSource() == this.copyButton) {
            this.copyToRecordable();
            // Closing after the copy leaves the copied objects only in the recordable dataset.
            this.closeTempDataSet();
        }
    }

    /**
     * Only changes of the recordable item and of the listed items affect this panel. The other
     * list callbacks do nothing.
     */
    @Override
    public void changedItem(DataSetList datasetList, int decalage,
                            DataSetListItem itemItem) {
    }

    @Override
    public void changedSelectedItem(DataSetList datasetList,
                                    DataSetListItem item) {
    }

    /**
     * A new recordable item may change whether the copy button can be enabled.
     */
    @Override
    public void changedRecordableItem(DataSetList datasetList,
                                      DataSetListItem item) {
        this.updateState();
    }

    @Override
    public void changedPrimaryItem(DataSetList datasetList,
                                   DataSetListItem item) {
    }

    @Override
    public void showContextMenu(DataSetList datasetList,
                                DataSetListItem itemItem, Component c, int x, int y) {
    }

    @Override
    public void moved(DataSetList datasetList, DataSetListItem copyItem) {
    }

    @Override
    public void save(DataSetList datasetList, DataSetListItem itemItem) {
    }

    @Override
    public void changedItems(DataSetList datasetList) {
        // Runs when the listed items change, for example when the temporary dataset is opened or
        // closed, so the output buttons follow.
        this.updateState();
    }

    @Override
    public void change(String parameterName) {
        // Only the width type changes which tables are shown. Other parameter values are read only
        // when a run starts.
        if (parameterName != null
                && parameterName.equals("areas_from_line_creator.width_type")) {
            this.refreshParameterPanels();
        }
    }

    @Override
    public void enabledComponentsWithDependentParameterNames(
            String parameterName) {
    }

    @Override
    public void selectComponentsWithDependentParameterNames(
            String parameterName) {
    }

    @Override
    public boolean canSelectNewObjects(GetSelectedObjects caller) {
        // Only this panel's own selector may pick new objects.
        if (caller == this.selectedObjects) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setNewLineObjectsGetSelectedObjects(
            GetSelectedObjects caller, String lineCrs,
            SpatialLine line, SpatialLine stop) {
        // Only the line and its CRS are kept, and the stop line is ignored. The controls are
        // refreshed later through updateStateGetSelectedObjects, not here.
        if (caller == this.selectedObjects) {
            this.lineCrs = lineCrs;
            this.line = line;
        }
    }

    /**
     * Area selections are ignored, because the tool works only from a line.
     */
    @Override
    public void setNewAreaObjectGetSelectedObjects(
            GetSelectedObjects caller, String areaCrs,
            SpatialArea area) {
    }

    @Override
    public void updateStateGetSelectedObjects(GetSelectedObjects caller) {
        // Re-runs updateState for this panel's own selector, for example after a line is picked,
        // so that the start button follows lineCrs.
        if (caller == this.selectedObjects) {
            this.updateState();
        }
    }

}
