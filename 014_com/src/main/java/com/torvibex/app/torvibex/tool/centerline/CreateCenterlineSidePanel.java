/*
 * Builds a side panel that creates a centerline from two selected lines and lets the user keep the
 * result. A selection callback stores the CRS and the two lines; the start button hands them to a
 * worker thread that runs the center-line creator, writes the result into a scratch OVF dataset
 * and opens it. When the thread finishes, the event thread stores the result and clears the
 * running thread. The two output buttons then save the scratch dataset as a new one or copy its
 * objects into the recordable dataset, and both close the scratch dataset afterwards. updateState
 * turns the controls on and off from this shared state and is called again on every dataset list
 * or selection change.
 */
package com.torvibex.app.torvibex.tool.centerline;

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
 * Create center line tool side panel.
 */
public class CreateCenterlineSidePanel implements IParameterListener,
        IGetSelectedObjects, DataSetList.Listener, ActionListener
{
    private Application application;
    private UIFDesktop desktop;
    private JPanel panel;
    private PreferenceDetector preferenceDetector;
    private FeatureCreator creator;
    private ArrayList<ParameterDetector> parameterDetectors;
    private GetSelectedObjects selectedObjects;
    private JButton startButton;
    private JButton newDatasetButton;
    private JButton copyButton;
    /**
     * CRS of the current two-line selection; it is null until a selection arrives, and the start
     * button stays disabled while it is null.
     */
    private String crs;
    /**
     * First and second selected lines; both are set together with crs in
     * setNewLineObjectsGetSelectedObjects.
     */
    private SpatialLine line;
    private SpatialLine secondLine;
    /**
     * Result of the last run. It is null before any run, during a run, after a run that produced
     * nothing and after the scratch dataset is closed, and both output buttons need it to be
     * non-null.
     */
    DetectedFeature detectedFeature;
    /**
     * Path of the scratch OVF file that every run rewrites.
     */
    private String tempFilePath;
    /**
     * Non-null only while a detection run is going on. It is set on the event thread and cleared
     * there through invokeLater, and while it is set updateState disables every control.
     */
    Thread workThread;

    /**
     * Create side panel.
     *
     * @param application Application
     */
    public CreateCenterlineSidePanel(Application application)
    {
        this.application = application;
        this.desktop = this.application.getDesktop();

        // Has to run before the getTablePanel calls, which read preferenceDetector and
        // parameterDetectors.
        createParameterDetectors();
        // Each call builds a table for one parameter group; a group with no parameters gives an
        // empty panel, which the checks below leave out of the layout.
        JPanel panel1 = ParameterDetector.getTablePanel(preferenceDetector,
                "algorithm", parameterDetectors);

        JPanel panel2 = ParameterDetector.getTablePanel(preferenceDetector,
                "filtering", parameterDetectors);

        JPanel panel3 = ParameterDetector.getTablePanel(preferenceDetector,
                "output", parameterDetectors);

        // Add the parameters panel

        JPanel parametersPanel = OrbitComponents.createPanel(new
                VerticalLayout(5, 0));
        if (panel1.getComponentCount() > 0)
        {
            parametersPanel.add(panel1, VerticalLayout.place(0, true));
        }
        if (panel2.getComponentCount() > 0)
        {
            parametersPanel.add(panel2, VerticalLayout.place(5, true));
        }
        if (panel3.getComponentCount() > 0)
        {
            parametersPanel.add(panel3, VerticalLayout.place(5, true));
        }

        // Passes this panel as the callback, so it receives the line selections and state requests
        // handled at the end of the class.
        selectedObjects = new GetSelectedObjects(desktop, 0, this);
        startButton = OrbitComponents
                .createButton(OrbitNaming.getStartText());
        startButton.addActionListener(this);
        newDatasetButton = OrbitComponents.createButton(Settings
                .getLanguage(
                        "torvibex_tools.create_centerline.button.new",
                        "Create New Dataset"));
        newDatasetButton.addActionListener(this);
        copyButton = OrbitComponents.createButton(Settings.getLanguage(
                "torvibex_tools.create_centerline.button.copy",
                "Copy to Feature"));
        copyButton.addActionListener(this);

        // Add input panel

        JPanel inputPanel = OrbitLookAndFeel.createSideBarPanel();
        inputPanel.setLayout(new VerticalLayout(10, 0.5f));
        inputPanel.add(selectedObjects.getButton());
        inputPanel.add(parametersPanel, VerticalLayout.place(5, true));
        inputPanel.add(startButton);

        JPanel workPanel = OrbitComponents.createPanel(new
                VerticalLayout(5, 0));
        workPanel.add(ManageProjectUtils.getHeadingInput(), VerticalLayout
                .place(0, true));
        workPanel.add(inputPanel, VerticalLayout.place(5, true));

        // Add output panel

        JPanel outputPanel = OrbitLookAndFeel.createSideBarPanel();
        outputPanel.setLayout(new VerticalLayout(5, 0.5f));
        outputPanel.add(newDatasetButton);
        outputPanel.add(copyButton);

        JPanel outputPanel2 = OrbitComponents.createPanel(new
                VerticalLayout(5, 0));
        outputPanel2.add(ManageProjectUtils.getHeadingOutput(),
                VerticalLayout.place(0, true));
        outputPanel2.add(outputPanel, VerticalLayout.place(5, true));

        // Add the whole panel

        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        panel.add(workPanel, VerticalLayout.place(5, 0.5f, true, false));
        panel.add(outputPanel2, VerticalLayout.place(5, 0.5f, true, false));

        // Sets the first enabled state; with no center-line creator every control starts disabled.
        updateState();

        // Sync with dataset list

        desktop.getDataSetList().addListener(this);

        // Create temp file path

        try
        {
            // createTempFile reserves a unique name in the temp directory.
            tempFilePath = File.createTempFile("orbit.ovf.centerline.", ".ovf").getPath();
        }
        catch(IOException e)
        {
            Message.printError("CreateCenterlineSidePanel",
                    e, "Error while creating temporary work file");
        }
        // The reserved file is removed at once, so it exists only after a run writes it;
        // updateState checks for the file, so the output buttons stay off until then.
        new File(tempFilePath).delete();
        Message.print("CreateCenterlineSidePanel",
                "Using temporary work file '" + tempFilePath + "'");
    }

    /**
     * Create the parameter detectors.
     */
    private void createParameterDetectors()
    {
        // Any failure here is only logged, and the fields keep whatever was assigned before it.
        try
        {
            preferenceDetector = new PreferenceDetector(desktop.getPreferenceManager());
            parameterDetectors = new ArrayList<>();
            // When no center-line creator is registered, creator stays null, no parameters are
            // added and updateState disables the whole panel.
            creator = CreatorManager.findCreator(CreatorManager.TYPE_CENTER_LINE);

            if(creator!=null)
            {
                DetectionPropertyDefinition[] propertyDefinitions =
                        creator.getDetectionPropertyTargetList(null);
                if(propertyDefinitions!=null && propertyDefinitions.length>0)
                {
                    for(int i=0; i<propertyDefinitions.length; ++i)
                    {
                        DetectionPropertyDefinition propertyDefinition =
                                propertyDefinitions[i];
                        // Properties that cannot be edited get no input row; they are only logged.
                        if(!propertyDefinition.isEditable()){
                            Message.print("CreateCenterlineSidePanel",
                                    "Not editable property : " + propertyDefinition.getName());
                            continue;
                        }
                        ParameterDetector p = new ParameterDetector(propertyDefinition);
                        Message.print("CreateCenterlineSidePanel",
                                "- Add parameter (from centerline creator) : " +
                                        p.getName());
                        // Hands this panel over as the IParameterListener; its parameter callbacks
                        // in this class do nothing.
                        p.setEditMode(this);
                        parameterDetectors.add(p);
                    }
                    Message.print("CreateCenterlineSidePanel",
                            "Number of parameters (from centerline creator) : " +
                                    parameterDetectors.size());
                }
            }
        }
        catch(Exception e)
        {
            Message.printError("CreateCenterlineSidePanel",
                    e, "Error while getting centerline parameters");
        }
    }

    /**
     * Get panel.
     *
     * @return Panel
     */
    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * Update state.
     */
    protected void updateState()
    {
        // The checks run in order: a missing creator, then a run in progress, each of which
        // disables everything and stops.
        if(creator==null)
        {
            preferenceDetector.disabledComponents();
            selectedObjects.setEnabled(false);
            startButton.setEnabled(false);
            newDatasetButton.setEnabled(false);
            copyButton.setEnabled(false);
            return;
        }

        if(workThread!=null)
        {
            preferenceDetector.disabledComponents();
            selectedObjects.setEnabled(false);
            startButton.setEnabled(false);
            newDatasetButton.setEnabled(false);
            copyButton.setEnabled(false);
            return;
        }

        // The selector is usable whenever no run is going on, even if nothing has been selected
        // yet.
        selectedObjects.setEnabled(true);

        // Parameter editing and the start button follow whether a selection has supplied a CRS.
        if (this.crs == null)
        {
            preferenceDetector.disabledComponents();
            startButton.setEnabled(false);
        } else
        {
            preferenceDetector.enabledComponents(null,null);
            startButton.setEnabled(true);
        }

        // The output buttons need three things in turn: a result, the scratch file on disk and
        // that file open as a dataset in the client. The first one missing turns both buttons off.
        if(detectedFeature==null)
        {
            newDatasetButton.setEnabled(false);
            copyButton.setEnabled(false);
            return;
        }

        if(!FileSystem.exists(tempFilePath))
        {
            newDatasetButton.setEnabled(false);
            copyButton.setEnabled(false);
            return;
        }

        if(application.getOrbitClient().findDataSet(tempFilePath)==null)
        {
            newDatasetButton.setEnabled(false);
            copyButton.setEnabled(false);
            return;
        }

        // Saving as a new dataset needs nothing beyond the three checks above.
        newDatasetButton.setEnabled(true);

        copyButton.setEnabled(false);

        // Copying also needs a recordable item whose dataset and model are both present, whose
        // content can be edited and whose model has spatial object type 5.
        ModelItem modelItem = desktop.getDataSetList().getRecordable();
        if (modelItem != null && modelItem.getDataSet()!= null &&
                modelItem.getModel()!= null && modelItem.getDataSet().isContentEditable() &&
                modelItem.getModel().getSpatialObjectType() == 5)
        {
            copyButton.setEnabled(true);
        }
    }

    /**
     * Detect centerline from the initial 2 lines.
     *
     * @param crs CRS
     * @param line First line
     * @param secondLine Second line.
     * @param parameters Parameters
     * @return Detected feature
     */
    protected static DetectedFeature detectCenterline(String crs,
                                                      SpatialLine line, SpatialLine secondLine, TreeMap<String,Object> parameters) throws Exception
    {
        // This method is static and runs on the worker thread; it reads only its arguments and the
        // creator registry, and each failure gives null instead of an exception.
        if (crs == null)
        {
            Message.printWarning("CreateCenterlineSidePanel",
                    "No line CRS found");
            return null;
        }
        if (line == null || secondLine == null)
        {
            Message.printWarning("CreateCenterlineSidePanel",
                    "No lines found");
            return null;
        }

        // Get creator

        FeatureCreator featureCreator = CreatorManager.findCreator(
                CreatorManager.TYPE_CENTER_LINE);
        if (featureCreator == null)
        {
            Message.printWarning("CreateCenterlineSidePanel",
                    "Failed to get creator");
            return null;
        }

        // Set the input lines

        parameters.put("creator.center_line", new CRSSpatialObject[]
                {
                        new CRSSpatialObject(crs, line),
                        new CRSSpatialObject(crs, secondLine),
                });

        // Do action

        TreeMap<String, Object> resultMap = new TreeMap<>();
        // A non-null message means the creator failed; the method then returns null without
        // logging anything.
        String errorMessage = featureCreator.doAction(parameters,
                resultMap, null);
        if (errorMessage != null)
        {
            return null;
        }

        // Get  detected feature

        Object response = resultMap.getOrDefault("creator.response", null);
        // The result is read from creator.response; a missing value or one that is not a
        // DetectedFeature gives null with a warning.
        if (response == null)
        {
            Message.printWarning("CreateCenterlineSidePanel",
                    "Failed to get response");
            return null;
        }
        if (response instanceof DetectedFeature)
        {
            return (DetectedFeature) response;
        }
        Message.printWarning("CreateCenterlineSidePanel",
                "Failed to get DetectedFeature");
        return null;
    }

    /**
     * Create a new OVF file with the given feature.
     *
     * @param orbitClient Orbit client
     * @param feature Feature
     * @param datasetPath Dataset path
     * @param crs CRS
     * @param userName User name
     * @throws Exception error
     */
    protected static void createOVFFile(I_OrbitClient orbitClient,
                                        DetectedFeature feature, String datasetPath, String crs,
                                        String userName)
            throws Exception
    {
        // The dataset is closed in the client before the file is released and deleted, so no open
        // dataset holds on to the old result.
        if(orbitClient.findDataSet(datasetPath) != null){
            orbitClient.closeDataSet(datasetPath);
        }
        if (FileSystem.exists(datasetPath))
        {
            try
            {
                FileMonitor.releaseFile(datasetPath);
            }
            catch(Exception e)
            {
                Message.printError("CreateCenterlineSidePanel",
                        e, "Error while releasing file '" + datasetPath + "'");
            }
            // If the old file cannot be deleted, nothing new is written and the method returns
            // without an exception.
            if(!FileSystem.deleteFile(datasetPath))
            {
                Message.printError("CreateCenterlineSidePanel",
                        "Failed to delete file '" + datasetPath + "'");
                return;
            }
            Message.print("CreateCenterlineSidePanel",
                    "Deleted file '" + datasetPath + "'");
        }
        // With no feature the old file is removed and nothing replaces it, so updateState finds no
        // file and keeps the output buttons off.
        if (feature == null)
        {
            return;
        }

        // Create dataset

        ModelDefinition modelDefinition = feature.getModel();
        // The attribute set named Attributes is preferred, then the first set of the model; with
        // neither, the object gets no attributes.
        AttributeSetDefinition attributeSetDefinition =
                modelDefinition.findAttributeSet("Attributes");
        if(attributeSetDefinition==null && modelDefinition.getAttributeSetCount()>0){
            attributeSetDefinition = modelDefinition .getAttributeSet(0);
        }
        Model model = Model.create(modelDefinition);

        SpatialInformationObject object = feature.getObject();
        if(attributeSetDefinition!=null){
            object.addAttributeSet(AttributeSet.createDefault(
                    attributeSetDefinition, 0L));
        }
        model.addNewObject(object, true);

        // Wraps the single model in an in-memory dataset with full editing rights, which is then
        // written to the path.
        MemoryDataSet dataSet = new MemoryDataSet
                (
                        new DataSetDescription(datasetPath),
                        DataSetPermissions.FULL_EDITING,
                        new Model[]{model},
                        null
                );
        dataSet.saveFile(datasetPath, false, false);

        // Write the resource descriptor

        DataSetDescription modelDataSet = new DataSetDescription(datasetPath);
        modelDataSet.setCRS(crs);
        if(userName!=null){
            modelDataSet.setUserName(userName);
        }
        ResourceDescriptor.writeFile(datasetPath, modelDataSet,
                new ModelDefinition[]{modelDefinition});

        // Reopen file

        dataSet.close();
        orbitClient.openDataSet(datasetPath);
    }

    /**
     * Activate the specified dataset in the dataset list.
     *
     * @param datasetList     Dataset list
     * @param datasetPath     Dataset path
     */
    protected static void activateDataSetInDataSetList(DataSetList
            datasetList, String datasetPath)
    {
        try
        {
            // A null path, or a path not found in the list, does nothing; errors are only logged.
            if(datasetPath!=null)
            {
                DataSetItem datasetItem = datasetList.find(datasetPath);
                if(datasetItem!=null)
                {
                    datasetItem.setVisible(true);
                    datasetList.refreshDisplay();
                }
            }
        }
        catch(Exception e)
        {
            Message.printError
                    (
                            "CreateCenterlineSidePanel",
                            e,
                            "Error while activate dataset in datasetlist."
                    );
        }
    }

    /**
     * Copy the created objects of the temporary dataset to the recordable dataset.
     */
    private void copyToRecordable()
    {
        try
        {
            // Get source model

            DataSetItem dataSetItem = desktop.getDataSetList().
                    find(tempFilePath);
            // Does nothing if the scratch dataset is not in the dataset list.
            if (dataSetItem != null)
            {
                I_DataSet sourceDataSet = dataSetItem.getDataSet();
                Model sourceModel = sourceDataSet.getModel(1L);
                String sourceCRS = sourceDataSet.getDataSetDescription().
                        getCRS();

                // Get recordable model

                // Get model, dataset and CRS

                ModelItem modelItem = desktop.getDataSetList().getRecordable();
                I_DataSet dataSet = modelItem.getDataSet();
                ModelDefinition modelDefinition = modelItem.getModel();
                AttributeSetDefinition attributeSetDefinition =
                        modelDefinition.findAttributeSet("Attributes");
                if (attributeSetDefinition == null
                        && modelDefinition.getAttributeSetCount() > 0)
                {
                    attributeSetDefinition = modelDefinition.getAttributeSet(0);
                }

                // Each source object is converted from the scratch dataset's CRS into this target
                // CRS.
                String CRS = dataSet.getDataSetDescription().getCRS();

                // Create spatial objects

                Transaction transaction = new Transaction(desktop.getDataSetEditor(),
                        "Create Centerline", new ObjectWrapper[0]);
                for (int i = 0; i < sourceModel.getObjectCount(); ++i)
                {
                    SpatialInformationObject spatialObject = sourceModel.getObject(i);
                    SpatialObject sourceSpatialObject = spatialObject.getSpatialObject().transformCRS(sourceCRS, CRS);
                    // Only the geometry is carried over; each copy gets a fresh default attribute
                    // set when the target model defines one.
                    SpatialInformationObject object = new SpatialInformationObject(0L, sourceSpatialObject, null);
                    if (attributeSetDefinition != null)
                    {
                        object.addAttributeSet(AttributeSet.createDefault(attributeSetDefinition, 0L));
                    }
                    ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, modelDefinition, object);
                    transaction.getNewList().add(new NewObject(objectWrapper));
                }

                CommitResult result = transaction.commit();
                Message.print("CreateCenterlineSidePanel",
                        "Number of created objects = " + result.getNewObjects().length);
            }
        }
        catch (Exception e)
        {
            Message.printError("CreateCenterlineSidePanel",
                    e, "Error while copying to recordable dataset.");
        }
    }

    /**
     * Close temporary dataset.
     */
    private void closeTempDataSet()
    {
        try
        {
            // Close temp dataset

            I_DataSet dataSet = desktop.getOrbitClient().findDataSet(tempFilePath);
            if(dataSet!=null){
                desktop.getOrbitClient().closeDataSet(tempFilePath);
            }
            detectedFeature = null;
            updateState();
        }
        catch(Exception e)
        {
            Message.printError("CreateCenterlineSidePanel",
                    e, "Error while closing temp dataset.");
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == startButton)
        {
            // The previous result is dropped first, so the output buttons stay off until this run
            // ends.
            detectedFeature = null;
            // Fields are copied into locals when the button is clicked, so the worker uses those
            // values even if the selection changes during the run.
            String newCRS = crs;
            SpatialLine newLine = line;
            SpatialLine newSecondLine = secondLine;
            // The parameters are read on the event thread before the worker starts.
            TreeMap<String, Object> parameters =
                    preferenceDetector.getEditParameters();
            I_OrbitClient orbitClient = application.getOrbitClient();
            String newTempFilePath = tempFilePath;
            DataSetList list = desktop.getDataSetList();

            // Create thread

            if (workThread == null)
            {
                workThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DetectedFeature feature = null;
                        try
                        {
                            // Detects, then replaces the scratch file (a null result only deletes
                            // it), then makes the scratch dataset visible in the list.
                            feature = detectCenterline(
                                    newCRS, newLine, newSecondLine, parameters);

                            createOVFFile(orbitClient,
                                    feature, newTempFilePath,
                                    newCRS, list.getUserName());

                            activateDataSetInDataSetList(list, newTempFilePath);
                        }
                        catch (Exception e)
                        {
                            Message.printError("CreateCenterlineSidePanel",
                                    e, "Error while executing thread.");
                        }
                        // Runs after success or a logged failure alike, so the panel is always
                        // re-enabled.
                        DetectedFeature result = feature;
                        // Shared state is changed only on the event thread; clearing workThread
                        // there lets updateState turn the controls back on.
                        SwingUtilities.invokeLater(() -> {
                            detectedFeature = result;
                            workThread = null;
                            updateState();
                        });
                    }
                });
                workThread.start();
                // Called after start so that the now non-null workThread disables every control.
                updateState();
            }
        } else if (e.getSource() == newDatasetButton)
        {
            try {
                DataSetItem datasetItem = desktop.getDataSetList().
                        find(tempFilePath);
                if (datasetItem != null) {
                    I_DataSet dataset = datasetItem.getDataSet();
                    // Saves the scratch dataset under a new name; a null result means nothing was
                    // saved.
                    I_DataSet dataset2 = DataSetSave.saveAs(
                            dataset,
                            null, true);
                    if (dataset2 != null) {
                        I_DataSet dataset3 = desktop.getOrbitClient().
                                findDataSet(dataset2.getDataSetName());
                        // If the saved dataset is not open yet it is opened and its change event
                        // fired; if it is already open, the change event is fired on the saved
                        // dataset instead.
                        if (dataset3 == null) {
                            dataset3 = desktop.getOrbitClient().openDataSet(
                                    dataset2.getDataSetName());
                            dataset3.fireChangeEvent();
                        } else {
                            dataset2.fireChangeEvent();
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                Message.printError("CreateCenterlineSidePanel",
                        ex, "Error while creating new dataset.");
            }
            // The scratch dataset is closed whether or not the save worked.
            closeTempDataSet();

        } else if (e.getSource() == copyButton)
        {
            // Copies first, then closes the scratch dataset and clears the result, even if the
            // copy failed.
            copyToRecordable();
            closeTempDataSet();
        }
    }

    @Override
    public void changedItem(DataSetList list, int i, DataSetListItem dataSetListItem) {}

    @Override
    public void changedSelectedItem(DataSetList list, DataSetListItem dataSetListItem) {}

    /**
     * The recordable dataset decides whether copying is possible, so the buttons are checked
     * again.
     */
    @Override
    public void changedRecordableItem(DataSetList list, DataSetListItem dataSetListItem)
    {
        updateState();
    }

    @Override
    public void changedPrimaryItem(DataSetList list, DataSetListItem dataSetListItem) {}

    @Override
    public void showContextMenu(DataSetList dataSetList, DataSetListItem dataSetListItem, Component component, int i, int i1) {}

    @Override
    public void moved(DataSetList list, DataSetListItem item){}

    @Override
    public void save(DataSetList list, DataSetListItem item){}

    /**
     * Datasets opening or closing, such as the scratch dataset, change which output buttons apply.
     */
    @Override
    public void changedItems(DataSetList list)
    {
        updateState();
    }

    @Override
    public void change(String propertyName)
    {

    }

    @Override
    public void enabledComponentsWithDependentParameterNames(
            String actionNameTarget)
    {

    }

    @Override
    public void selectComponentsWithDependentParameterNames(
            String actionNameTarget)
    {

    }

    /**
     * Only the panel's own selector may pick new objects.
     */
    @Override
    public boolean canSelectNewObjects(GetSelectedObjects getSelectedObjects)
    {
        if (getSelectedObjects == this.selectedObjects)
        {
            return true;
        }
        return false;
    }

    /**
     * Stores the selection without refreshing the controls; updateStateGetSelectedObjects does
     * that.
     */
    @Override
    public void setNewLineObjectsGetSelectedObjects(GetSelectedObjects
                                                            getSelectedObjects, String crs,
                                                    SpatialLine line, SpatialLine line2)
    {
        if (getSelectedObjects == this.selectedObjects)
        {
            this.crs = crs;
            this.line = line;
            this.secondLine = line2;
        }
    }

    /**
     * Area selections are ignored; only line pairs are used.
     */
    @Override
    public void setNewAreaObjectGetSelectedObjects(GetSelectedObjects
                                                           getSelectedObjects, String crs,
                                                   SpatialArea geometry)
    {

    }

    @Override
    public void updateStateGetSelectedObjects(GetSelectedObjects
                                                      getSelectedObjects)
    {
        if (getSelectedObjects == this.selectedObjects)
        {
            updateState();
        }
    }
}
