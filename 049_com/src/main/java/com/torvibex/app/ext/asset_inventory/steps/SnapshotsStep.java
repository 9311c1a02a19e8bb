/*
 * Provides a wizard step that generates snapshots for every object of an opened asset resource,
 * using a panorama project as the mapping resource. It also takes an optional camera and an
 * optional pair of width and height attributes. activatedStep and the combo branches of
 * actionPerformed refill the dependent combos and end in enabledComponents, which decides whether
 * Start can be used; the updating flag mutes listener reactions while models are rebuilt in code.
 * Start captures the selections, sets creating and runs doAction on a new thread. doAction builds
 * one SnapshotPointer per usable object, passes them all to the snapshot detector, and links the
 * returned snapshots back to each asset object. The worker's finally block returns to the event
 * thread to clear creating and show the count or the failure on the progress bar.
 */
package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetSnapshotManager;
import com.torvibex.app.ext.asset_inventory.wizards.GenerateDataWizard;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.SnapshotPointer;
import com.torvibex.detection.detector.model.SnapshotResponse;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.write_options.WriteOptionsUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.ComboBoxPopupMenuListener;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own ActionListener for the four combos it registers on and for both buttons;
 * actionPerformed dispatches on the event source.
 */
public final class SnapshotsStep implements I_WizardStep2, ActionListener {

    /**
     * Owning wizard, used here only to reach the AssetInventoryClient through getClient.
     */
    private GenerateDataWizard wizard;
    private JPanel panel;
    private JComboBox assetResourceCombo;
    private DefaultComboBoxModel assetResourceModel;
    /**
     * Items are ItemHolders whose object is a project file path, or null for the CHOOSE
     * placeholder at index 0.
     */
    private JComboBox mappingResourceCombo;
    private DefaultComboBoxModel mappingResourceModel;
    /**
     * Items hold CameraAttributes, or null for the all-cameras entry; no listener is attached, so
     * changing the camera does not re-run enabledComponents.
     */
    private JComboBox cameraCombo;
    private DefaultComboBoxModel cameraModel;
    /**
     * Items hold AttributeDefinitions, with a null-object from-preference entry at index 0; the
     * width combo below is built the same way.
     */
    private JComboBox heightAttributeCombo;
    private DefaultComboBoxModel heightAttributeModel;
    private JComboBox widthAttributeCombo;
    private DefaultComboBoxModel widthAttributeModel;
    private JRadioButton addRadioButton;
    private JRadioButton replaceRadioButton;
    private JButton startButton;
    private JButton stopButton;
    /**
     * Package-visible progress bar whose monitor is handed to doAction and receives stop requests
     * from the Stop button.
     */
    ToolProgressBar progressBar;
    /**
     * Set while combo models are changed in code so that actionPerformed ignores the ActionEvents
     * those changes fire and does not cascade into further refills.
     */
    private boolean updating;

    /**
     * True from the Start click until the worker's finally block hands the end of the run to the
     * event thread. While it is set, Start clicks,
     * activatedStep and setAssetResource do nothing, so the selections cannot change under a
     * running job.
     */
    boolean creating;

    /**
     * Builds the whole panel once; every combo starts empty and is only filled when activatedStep
     * runs, so the attribute getters and the camera lookup in actionPerformed depend on that
     * having happened.
     */
    public SnapshotsStep(GenerateDataWizard wizard) {
        this.wizard = wizard;
        panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(panel, getDescription());

        assetResourceCombo = createComboBox();
        assetResourceModel = new DefaultComboBoxModel();
        assetResourceCombo.setModel(assetResourceModel);
        assetResourceCombo.addActionListener(this);

        mappingResourceCombo = createComboBox();
        mappingResourceModel = new DefaultComboBoxModel();
        mappingResourceCombo.setModel(mappingResourceModel);
        mappingResourceCombo.addActionListener(this);

        cameraCombo = createComboBox();
        cameraModel = new DefaultComboBoxModel();
        cameraCombo.setModel(cameraModel);

        heightAttributeCombo = createComboBox();
        heightAttributeModel = new DefaultComboBoxModel();
        heightAttributeCombo.setModel(heightAttributeModel);
        heightAttributeCombo.addActionListener(this);

        widthAttributeCombo = createComboBox();
        widthAttributeModel = new DefaultComboBoxModel();
        widthAttributeCombo.setModel(widthAttributeModel);
        widthAttributeCombo.addActionListener(this);

        // Add and Replace share the ButtonGroup below, so exactly one is selected; Add is the
        // initial choice.
        addRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.radiobutton.add", "Add new"));
        addRadioButton.setSelected(true);

        replaceRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.radiobutton.replace", "Replace existing"));

        JPanel panelReplace;
        panelReplace = OrbitComponents.createPanel(new HorizontalLayout());
        panelReplace.add(addRadioButton, HorizontalLayout.place(0));
        panelReplace.add(replaceRadioButton, HorizontalLayout.place(30));
        ButtonGroup group = new ButtonGroup();
        group.add(addRadioButton);
        group.add(replaceRadioButton);

        JPanel panelFields;
        // Two-column table: each label is followed by its combo, giving one row per selection.
        panelFields = OrbitComponents.createPanel(new TableLayout(2));
        panelFields.setBorder(new EmptyBorder(0, 10, 0, 0));
        panelFields.add(OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.text1", "Asset Resource") + " : "));
        panelFields.add(assetResourceCombo);
        panelFields.add(OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.text3", "Height Attribute") + " : "));
        panelFields.add(heightAttributeCombo);
        panelFields.add(OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.text4", "Width Attribute") + " : "));
        panelFields.add(widthAttributeCombo);
        panelFields.add(OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.text2", "Mapping Resource") + " : "));
        panelFields.add(mappingResourceCombo);
        panelFields.add(OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.text5", "Camera") + " : "));
        panelFields.add(cameraCombo);
        WizardStyle.component(panel, panelFields, 5, true);

        WizardStyle.components(panel, new JComponent[]{panelReplace}, 10);

        JPanel panelPreferences = MappingExtension.getPanelAssetsPreferences(getClient().getDesktop());
        WizardStyle.components(panel, new JComponent[]{panelPreferences}, 5);

        startButton = OrbitComponents.createButton(OrbitNaming.getStartText());
        startButton.addActionListener(this);
        stopButton = OrbitComponents.createButton(OrbitNaming.getStopText());
        stopButton.addActionListener(this);
        WizardStyle.buttons(panel, new JButton[]{startButton, stopButton}, 10);

        // Added last, under the Start and Stop buttons.
        progressBar = new ToolProgressBar();
        panel.add(progressBar.getComponent(), VerticalLayout.place(2, true));
    }

    protected AssetInventoryClient getClient() {
        return wizard.getClient();
    }

    public AssetResource getSelectedAssetResource() {
        AssetResource selectedAssetResource = AssetStepUtils.getSelectedAssetResource(assetResourceCombo);
        return selectedAssetResource;
    }

    /**
     * Rebuilds the asset list from the client's opened resources and reselects the previous choice
     * through trySelectAssetResource; updating keeps the rebuild from triggering attribute
     * refills.
     */
    public void refillComboBoxAssetResources() {

        updating = true;

        AssetResource selectedAssetResource = getSelectedAssetResource();

        AssetStepUtils.fillOpenedAssetResourcesComboModel(getClient(), assetResourceModel);

        AssetStepUtils.trySelectAssetResource(assetResourceCombo, selectedAssetResource);

        updating = false;
    }

    /**
     * Selects the given resource from outside the step and refreshes both attribute combos and the
     * button states; ignored while a run is in progress so the panel keeps showing the running
     * job's inputs.
     */
    public void setAssetResource(AssetResource assetResource) {
        if (creating) {
            return;
        }
        updating = true;

        AssetStepUtils.trySelectAssetResource(assetResourceCombo, assetResource);
        fillHeightAttributes();
        fillWidthAttributes();
        enabledComponents();

        updating = false;
    }

    /**
     * Shared factory that gives all five combos the same 200 by 22 pixel preferred size and the
     * same popup listener.
     */
    private static JComboBox createComboBox() {
        JComboBox combo = OrbitComponents.createComboBox();
        combo.setPreferredSize(new Dimension(200, 22));
        combo.addPopupMenuListener(new ComboBoxPopupMenuListener(true, false));
        return combo;
    }

    /**
     * Recomputes every control's enabled state from creating and the current selections; as a
     * Swing call it belongs on the event thread, after any selection change.
     */
    protected void enabledComponents() {
        // During a run only Stop is usable.
        if (creating) {
            assetResourceCombo.setEnabled(false);
            mappingResourceCombo.setEnabled(false);
            cameraCombo.setEnabled(false);
            heightAttributeCombo.setEnabled(false);
            widthAttributeCombo.setEnabled(false);
            addRadioButton.setEnabled(false);
            replaceRadioButton.setEnabled(false);
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
        } else {
            assetResourceCombo.setEnabled(true);
            mappingResourceCombo.setEnabled(true);
            cameraCombo.setEnabled(true);
            heightAttributeCombo.setEnabled(true);
            widthAttributeCombo.setEnabled(true);
            addRadioButton.setEnabled(true);
            replaceRadioButton.setEnabled(true);

            AssetResource selectedAssetResource = AssetStepUtils.getSelectedAssetResource(assetResourceCombo);
            String selectedMappingPath = getSelectedMappingPath();
            if (selectedAssetResource != null && selectedMappingPath != null) {

                AttributeDefinition heightAttribute = getSelectedHeightAttribute();
                AttributeDefinition widthAttribute = getSelectedWidthAttribute();
                // Start requires the width and height choices to agree: both from preference, or
                // both real attributes. Example: height Snapshot_Height_Px with width left on from
                // preference disables Start, because doAction reads per-object sizes only when
                // both attributes are given.
                if (heightAttribute == null && widthAttribute == null) {
                    startButton.setEnabled(true);
                } else if (heightAttribute != null && widthAttribute != null) {
                    startButton.setEnabled(true);
                } else {
                    startButton.setEnabled(false);
                }
            } else {
                startButton.setEnabled(false);
            }
            stopButton.setEnabled(false);
        }
    }

    /**
     * Rebuilds the height list as the from-preference entry followed by the selected resource's
     * attributes. DefaultComboBoxModel selects the first element added after removeAllElements, so
     * the placeholder stays selected unless the scan below finds a match.
     */
    private void fillHeightAttributes() {

        updating = true;

        heightAttributeModel.removeAllElements();

        ItemHolder holderNULL = new ItemHolder(null,
                Settings.getLanguage("asset_inventory.from_preference", " - From preference - "));
        heightAttributeModel.addElement(holderNULL);

        List<ItemHolder> attributes = AssetStepUtils.getAttributes(getClient(), assetResourceCombo);
        for (ItemHolder attribute : attributes) {
            heightAttributeModel.addElement(attribute);
        }

        // Selects the first attribute named Snapshot_Height, Snapshot_Height_Px or
        // Snapshot_Height_M, ignoring case; the null-object check skips the placeholder. Example:
        // attributes Id and snapshot_height_m select index 2.
        for (int ind = 0; ind < heightAttributeModel.getSize(); ind++) {
            ItemHolder itemHolder = (ItemHolder) heightAttributeModel.getElementAt(ind);
            Object obj = itemHolder.getObject();
            if (obj != null) {
                AttributeDefinition attr = (AttributeDefinition) obj;
                String name = attr.getName();
                if (name.equalsIgnoreCase("Snapshot_Height") || name.equalsIgnoreCase("Snapshot_Height_Px") || name.equalsIgnoreCase("Snapshot_Height_M")) {
                    heightAttributeCombo.setSelectedIndex(ind);
                    break;
                }
            }
        }

        updating = false;
    }

    /**
     * Same procedure as fillHeightAttributes for the width combo, matching the Snapshot_Width
     * names.
     */
    private void fillWidthAttributes() {

        updating = true;

        widthAttributeModel.removeAllElements();

        ItemHolder holderNULL = new ItemHolder(null,
                Settings.getLanguage("asset_inventory.from_preference", " - From preference - "));
        widthAttributeModel.addElement(holderNULL);

        List<ItemHolder> attributes = AssetStepUtils.getAttributes(getClient(), assetResourceCombo);
        for (ItemHolder attribute : attributes) {
            widthAttributeModel.addElement(attribute);
        }

        for (int ind = 0; ind < widthAttributeModel.getSize(); ind++) {
            ItemHolder itemHolder = (ItemHolder) widthAttributeModel.getElementAt(ind);
            Object obj = itemHolder.getObject();
            if (obj != null) {
                AttributeDefinition attr = (AttributeDefinition) obj;
                String name = attr.getName();
                if (name.equalsIgnoreCase("Snapshot_Width") || name.equalsIgnoreCase("Snapshot_Width_Px") || name.equalsIgnoreCase("Snapshot_Width_M")) {
                    widthAttributeCombo.setSelectedIndex(ind);
                    break;
                }
            }
        }

        updating = false;
    }

    /**
     * Turns each camera location file of the mapping project into an item labelled with its camera
     * name. Files without camera attributes are logged and skipped; an exception ends the scan but
     * still returns the items collected before it.
     */
    private static List<ItemHolder> getCameraItems(String selectedMappingPath) {

        List<ItemHolder> itemHolders = new ArrayList<>();
        try {
            ArrayList<File> cameraLocFiles = MappingUtil.getCameraLocations(selectedMappingPath);
            for (int fi = 0; fi < cameraLocFiles.size(); fi++) {

                File file = cameraLocFiles.get(fi);
                CameraAttributes attributes = MappingFileUtil.getCameraAttributes(file);
                if (attributes != null) {
                    String cameraName = attributes.getCameraName();
                    ItemHolder item = new ItemHolder(attributes, cameraName);
                    itemHolders.add(item);
                } else {
                    Message.printError("SnapshotsStep", "No camera attributes found!");
                }
            }

        } catch (Exception e) {
            Message.printError("SnapshotsStep", e, "Error while getting cameras for Mapping Resource");
        }
        return itemHolders;
    }

    /**
     * Rebuilds the camera list for the current mapping path with the null-object all-cameras entry
     * first, so an item is always selected afterwards. No updating guard is needed because the
     * camera combo has no listener.
     */
    private void fillCameras() {
        cameraModel.removeAllElements();
        ItemHolder holderAllCameras = new ItemHolder(null, Settings.getLanguage("asset_inventory.all_cameras", " - All cameras - "));
        cameraModel.addElement(holderAllCameras);
        List<ItemHolder> itemHolders = getCameraItems(getSelectedMappingPath());
        for (ItemHolder itemHolder : itemHolders) {
            cameraModel.addElement(itemHolder);
        }
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.username", "Snapshots");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.description", "Create snapshots");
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

    /**
     * Always reports completion, so the wizard never waits for a snapshot run before moving on;
     * isEnabled and canProceed likewise always return true.
     */
    @Override
    public boolean isCompleted() {
        return true;
    }

    /**
     * No wizard events are handled by this step.
     */
    @Override
    public void processEvent(String id, Object data) {

    }

    @Override
    public boolean canProceed() {
        return true;
    }

    /**
     * Reloads every selection each time the step is shown: assets, panorama projects, cameras and
     * attributes, then resets the progress bar and the button states. It is skipped during a run
     * so the inputs of the running job are not replaced.
     */
    @Override
    public void activatedStep() {
        if (creating) {
            return;
        }
        updating = true;
        SnapshotsStep step = this;
        AssetStepUtils.fillOpenedAssetResourcesComboModel(step.getClient(), step.assetResourceModel);
        step.updating = false;

        // Runs with updating cleared, so any ActionEvent this selection fires is handled by
        // actionPerformed and refills the attribute combos.
        AssetStepUtils.trySelectAssetResourceInComboBox(getClient().getDataSetList(), assetResourceCombo);

        updating = true;
        mappingResourceModel.removeAllElements();

        // The CHOOSE placeholder holds a null object, which getSelectedMappingPath reports as no
        // selection.
        ItemHolder holderChoose = new ItemHolder(null, AssetInventoryClient.CHOOSE);
        mappingResourceModel.addElement(holderChoose);

        // Lists the project of each panorama viewer that has one open, with the project file name
        // as the item's object.
        IPanoramaExtension[] panoramaExtensions = PanoramaExtensionUtils.getPanoramaExtensions(getClient().getApplication());
        if (panoramaExtensions != null) {
            for (int ind = 0; ind < panoramaExtensions.length; ind++) {
                IPanoramaExtension panoramaExtension = panoramaExtensions[ind];
                IPanoramaViewer panoramaViewer = panoramaExtension.getPanoramaViewer();
                Project project = panoramaViewer.getProject();
                if (project != null) {
                    String projectLocation = project.getProjectFileName();
                    ItemHolder holder = new ItemHolder(projectLocation, project.getName());
                    mappingResourceModel.addElement(holder);
                }
            }
        }
        updating = false;

        // Size 2 means the placeholder plus exactly one project, which is then chosen for the
        // user; because updating is already cleared, this selection also reaches actionPerformed.
        if (mappingResourceModel.getSize() == 2) {
            mappingResourceCombo.setSelectedIndex(1);
        }

        // Called again directly so the camera list matches the final mapping selection even when
        // no ActionEvent was fired, for example when the placeholder stays selected.
        fillCameras();

        // Likewise picks the only camera when exactly one exists, instead of leaving all cameras
        // selected.
        if (cameraModel.getSize() == 2) {
            cameraCombo.setSelectedIndex(1);
        }

        fillHeightAttributes();

        fillWidthAttributes();

        // Resets the progress bar through ManageProjectUtils before the controls are recomputed.
        ManageProjectUtils.finishedAnalyzing(progressBar);
        ManageProjectUtils.clearProgressMonitor(progressBar);
        enabledComponents();
    }

    /**
     * Finds the panorama viewer whose open project file has the same absolute path as
     * projectLocation and returns that viewer's overlay setting. The first match decides, and
     * false is returned when no extension has that project open. Paths are compared as strings
     * after getAbsolutePath, without further normalisation.
     */
    private static boolean includeOverlaysForProject(Application application, String projectLocation) {
        ToolAppExtension[] extensions = application.listExtensions();
        for (int e = 0; e < extensions.length; e++) {
            ToolAppExtension extension = extensions[e];

            if (extension instanceof IPanoramaExtension) {
                IPanoramaExtension panoramaExtension = (IPanoramaExtension) extension;
                IPanoramaViewer panoramaViewer = panoramaExtension.getPanoramaViewer();
                Project project = panoramaViewer.getProject();
                if (project != null) {
                    String functionsProjectLocation = project.getProjectFileName();
                    if (functionsProjectLocation != null) {
                        File f1 = new File(projectLocation);
                        File f2 = new File(functionsProjectLocation);
                        if (f1.getAbsolutePath().equals(f2.getAbsolutePath())) {
                            boolean include = panoramaViewer.includeOverlaysOnSnapshots();
                            return include;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the project file path held by the selected mapping item, or null for the CHOOSE
     * placeholder or an empty combo.
     */
    private String getSelectedMappingPath() {
        ItemHolder holder = (ItemHolder) mappingResourceCombo.getSelectedItem();
        if (holder != null && holder.getObject() != null) {
            String mappingPath = (String) holder.getObject();
            return mappingPath;
        }
        return null;
    }

    /**
     * Returns null for the from-preference entry. Requires fillHeightAttributes to have run: on an
     * empty model getSelectedItem is null and the getObject call throws.
     */
    private AttributeDefinition getSelectedHeightAttribute() {
        ItemHolder itemHolder = (ItemHolder) heightAttributeModel.getSelectedItem();
        AttributeDefinition heightAttribute = (AttributeDefinition) itemHolder.getObject();
        return heightAttribute;
    }

    /**
     * Same contract as getSelectedHeightAttribute, for the width combo.
     */
    private AttributeDefinition getSelectedWidthAttribute() {
        ItemHolder itemHolder = (ItemHolder) widthAttributeModel.getSelectedItem();
        AttributeDefinition widthAttribute = (AttributeDefinition) itemHolder.getObject();
        return widthAttribute;
    }

    /**
     * Runs one snapshot generation on the calling thread. It returns the number of snapshots
     * created, 0 when no asset object yields a pointer, or -1 when a prerequisite is missing or an
     * exception is caught.
     */
    protected int doAction(AssetInventoryClient client, AssetResource selectedAssetResource,
            String selectedMappingPath, AttributeDefinition heightAttribute, AttributeDefinition widthAttribute, String cameraName,
            boolean addNewSnapshots,
            ProgressMonitor progressMonitor) {

        try {

            // Uses the detector registered under the snapshot feature type with the name
            // automated.
            String featureType = DetectorManager.FEATURETYPE_SNAPSHOT;
            String detectorName = "automated";

            FeatureDetector detector;
            detector = DetectorManager.findDetector(featureType, detectorName);
            if (detector == null) {
                Message.printError("SnapshotsStep", "No snapshot detector found!");
                return -1;
            }

            File assetDirectory = selectedAssetResource.getDirectory();

            Message.print("SnapshotsStep", "Name asset : " + selectedAssetResource.getName());

            // Each required value checked from here on (object id attribute, dataset name, the
            // dataset itself, orbit resource id) ends the run with -1 if missing, before any
            // pointer is built or any snapshot deleted.
            String assetObjectIdAttributeName = selectedAssetResource.getObjectIdAttributeName();
            if (assetObjectIdAttributeName == null) {
                Message.printError("SnapshotsStep", "No asset object id attribute name found!");
                return -1;
            }

            Message.print("SnapshotsStep", "Asset object id attribute name : " + assetObjectIdAttributeName);

            String datasetName = selectedAssetResource.getDataSetName();
            if (datasetName == null) {
                Message.printError("SnapshotsStep", "No asset dataset name found!");
                return -1;
            }

            Message.print("SnapshotsStep", "Asset dataset name : " + datasetName);

            I_DataSet dataset;

            dataset = client.getDesktop().getOrbitClient().findDataSet(datasetName);
            if (dataset == null) {
                Message.printError("SnapshotsStep", "No dataset found!");
                return -1;
            }
            // The dataset's CRS is attached to every pointer coordinate built below.
            String crs = dataset.getDataSetDescription().getCRS();

            Message.print("SnapshotsStep", "CRS dataset : " + crs);
            Message.print("SnapshotsStep", "Mapping Resource : " + selectedMappingPath);

            // Every asset snapshot created after detection is tagged with this id.
            String orbitResourceId = AssetUtils.getOrbitResourceId(assetDirectory, selectedMappingPath);
            if (orbitResourceId == null) {
                Message.printError("SnapshotsStep", "No orbit resource id found!");
                return -1;
            }

            Message.print("SnapshotsStep", "Orbit resource id : " + orbitResourceId);

            Model model = AssetControls.getModel(dataset);
            ModelDefinition definition = model.getDefinition();

            //Collect the snapshot pointers
            ArrayList<SnapshotPointer> snapshotPointers = new ArrayList<>();
            // One pass over all model objects builds at most one pointer per object.
            SpatialInformationObject[] spatialInformationObjects = model.getObjects();
            for (int o = 0; o < spatialInformationObjects.length; o++) {

                SpatialInformationObject spatialInformationObject = spatialInformationObjects[o];

                int assetObjectId = AssetControls.getAssetObjectId(definition, spatialInformationObject, assetObjectIdAttributeName);

                // Position for the snapshot: a point's first coordinate, or the 3D centre of the
                // bounds for lines and areas. Any other geometry leaves this null, and the object
                // is skipped with a warning.
                CRSCoordinate crsCoordinate = null;
                SpatialObject spatialObject = spatialInformationObject.getSpatialObject();
                if (spatialObject instanceof SpatialPoint) {

                    // Object based in a point
                    SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
                    Coordinate coordinate3d = spatialPoint.getCoordinate(0);
                    crsCoordinate = new CRSCoordinate(crs, coordinate3d);

                } else if (spatialObject instanceof SpatialLine) {

                    // Object based in a line
                    SpatialLine spatialLine = (SpatialLine) spatialObject;
                    SpatialBounds bounds = spatialLine.getBounds();
                    crsCoordinate = new CRSCoordinate(crs, bounds.getCenter3D());

                } else if (spatialObject instanceof SpatialArea) {

                    // Object based in an area
                    SpatialArea spatialArea = (SpatialArea) spatialObject;
                    SpatialBounds bounds = spatialArea.getBounds();
                    crsCoordinate = new CRSCoordinate(crs, bounds.getCenter3D());

                }

                if (crsCoordinate == null) {
                    Message.printWarning("SnapshotsStep", "No correct spatial object found for asset object id : " + assetObjectId);
                    continue;
                }

                // Gets the object's data-id directory, creating directories as needed; objects
                // without one are skipped.
                File dataIdDir = AssetUtils.getDataIdDirectoryAndCreateDirs(assetDirectory, assetObjectId);
                if (dataIdDir == null) {
                    Message.printWarning("SnapshotsStep", "No correct data-id directory found for asset object id : " + assetObjectId);
                    continue;
                }

                // Replace mode deletes the object's existing linked snapshots before new ones are
                // requested, so they stay deleted even if the detector later fails or creates
                // none.
                if (!addNewSnapshots) {
                    boolean withAssetDirectory = true;
                    boolean withAssetResourceDirectory = false;
                    boolean inspectorTabRefreshed = false;
                    boolean writeOptionsDeleted = false;
                    AssetSnapshotManager.deleteLinkedSnapshots(client,
                            assetDirectory, dataIdDir,
                            assetObjectId,
                            withAssetDirectory,
                            withAssetResourceDirectory,
                            inspectorTabRefreshed,
                            writeOptionsDeleted);
                }

                // The object id is stored as text and parsed back after detection; the pointer
                // also carries the add or replace choice.
                SnapshotPointer snapshotPointer = new SnapshotPointer(crsCoordinate, "" + assetObjectId, dataIdDir, addNewSnapshots);

                Object widthObj = null;
                Object heightObj = null;

                // Per-object sizes are read only when both attributes are chosen; otherwise no
                // resolution is set on the pointer here.
                if (heightAttribute != null && widthAttribute != null) {
                    String widthAttrName = widthAttribute.getName();
                    String heightAttrName = heightAttribute.getName();

                    // Pixels are used only when width is Snapshot_Width_Px and height is
                    // Snapshot_Height_Px, ignoring case; every other pair, including a mix of _Px
                    // and _M names, is read as meters.
                    boolean isPixels = false;
                    if (widthAttrName.equalsIgnoreCase("Snapshot_Width_Px") && heightAttrName.equalsIgnoreCase("Snapshot_Height_Px")) {
                        isPixels = true;
                    }

                    // Both values are read from the attribute set that AssetControls returns for
                    // the model definition.
                    AttributeSetDefinition attributeSetDefinition = AssetControls.getAttributeSetDefinition(definition);
                    String attributeSetName = attributeSetDefinition.getName();
                    widthObj = spatialInformationObject.getAttribute(definition, attributeSetName, widthAttrName);
                    heightObj = spatialInformationObject.getAttribute(definition, attributeSetName, heightAttrName);

                    // A missing value on either attribute logs both warnings and leaves the
                    // pointer without a size from this object.
                    if (widthObj == null || heightObj == null) {
                        Message.printWarning("SnapshotsStep", "Snapshot width is null!");
                        Message.printWarning("SnapshotsStep", "Snapshot height is null!");
                    } else {
                        if (isPixels) {
                            // Double values go through Numbers.doubleToString with 0 as its digit
                            // argument before being parsed as an integer; other types are parsed
                            // from toString, and unparseable text yields the default 0.
                            int width = 0;
                            if (widthObj instanceof Double) {
                                double val = (double) widthObj;
                                width = Numbers.getInteger(Numbers.doubleToString(val, 0), 0);
                            } else {
                                width = Numbers.getInteger(widthObj.toString(), 0);
                            }
                            int height = 0;
                            if (heightObj instanceof Double) {
                                double val = (double) heightObj;
                                height = Numbers.getInteger(Numbers.doubleToString(val, 0), 0);
                            } else {
                                height = Numbers.getInteger(heightObj.toString(), 0);
                            }
                            // Zero in either dimension means unusable, so both warnings are logged
                            // and no resolution is set. Example: width 800 with height text n/a
                            // gives height 0, and the pointer is added without a pixel size.
                            if (width == 0 || height == 0) {
                                Message.printWarning("SnapshotsStep", "Snapshot width '" + widthObj + "' can't be used!");
                                Message.printWarning("SnapshotsStep", "Snapshot height '" + heightObj + "' can't be used!");
                            } else {
                                snapshotPointer.setResolutionInPixels(width, height);
                            }
                        } else {
                            // Meter sizes are parsed from the text form, with 0.0 for unparseable
                            // input, and both must be non-zero to be applied.
                            double width = Numbers.getDouble(widthObj.toString(), 0.0);
                            double height = Numbers.getDouble(heightObj.toString(), 0.0);
                            if (width == 0 || height == 0) {
                                Message.printWarning("SnapshotsStep", "Snapshot width '" + widthObj + "' can't be used!");
                                Message.printWarning("SnapshotsStep", "Snapshot height '" + heightObj + "' can't be used!");
                            } else {
                                snapshotPointer.setResolutionInMeters(width, height);
                            }
                        }
                    }

                }

                // Pointers are kept even when no size was set, so each located object still gets a
                // snapshot request.
                snapshotPointer.print();
                snapshotPointers.add(snapshotPointer);
            }

            // Refreshes the inspector after the pointer pass, which in replace mode has already
            // deleted the old snapshots.
            client.refreshInspectorTabWithParameter();

            // Returning 0 rather than -1 makes the caller report success with a count of 0.
            if (snapshotPointers.size() == 0) {
                Message.printError("SnapshotsStep", "No snapshot pointers!");
                return 0;
            }

            Message.print("SnapshotsStep", "Number of snapshot pointers = " + snapshotPointers.size());

            ArrayList<I_DataSet> detectedObjects = new ArrayList<>();

            // Set the parameters
            TreeMap<String, Object> originalParameters = PropertiesUtils.getRequestParameters(featureType);
            TreeMap<String, Object> parameters = new TreeMap<>();
            parameters.putAll(originalParameters);
            parameters.put("detector.project_location", selectedMappingPath);
            parameters.put("detector.extension_directory", client.getExtensionDirectory().getPath());
            // The pointers go in as an array; after detectObjects returns, the loop below reads
            // the snapshots recorded on each pointer.
            parameters.put("detector.snapshot_pointers", snapshotPointers.toArray(new SnapshotPointer[0]));
            boolean includeOverlays = includeOverlaysForProject(client.getApplication(), selectedMappingPath);
            // The overlay flag is stored as the string true or false, taken from the viewer that
            // has this project open.
            parameters.put("detector.include_overlays", "" + includeOverlays);
            parameters.put("detector.overlays_color", DetectionParameters.OVERLAYS_COLOR_DEFAULT);
            parameters.put("detector.overlays_stroke", 2f);

            // Without a camera name the camera parameter is left out entirely; the all-cameras
            // entry maps to null in actionPerformed.
            if (cameraName != null) {
                parameters.put("snapshot_detector.camera_name", cameraName);
            }

            PropertiesUtils.printParameters(parameters);

            // The boolean result is only logged; the returned count comes from the snapshots
            // recorded on the pointers.
            boolean result = detector.detectObjects(featureType, detectorName, detectedObjects, parameters, new TreeMap<>(), progressMonitor);
            Message.print("SnapshotsStep", "- Detected objects : " + result);

            int numberCreatedSnapshots = 0;

            Message.print("SnapshotsStep", "Iterate the snapshot pointers");
            // Converts each snapshot response into an asset snapshot tagged with orbitResourceId
            // and links the list to the asset object. Example: pointers with 2, 0 and 3 responses
            // return 5, and addLinkedSnapshots is still called for the object with none.
            for (int sp = 0; sp < snapshotPointers.size(); sp++) {
                SnapshotPointer snapshotPointer = snapshotPointers.get(sp);
                String objectIdStr = snapshotPointer.getObjectId();
                ArrayList<SnapshotResponse> createdSnapshots = snapshotPointer.getCreatedSnapshots();
                Message.print("SnapshotsStep", "Asset object Id = " + objectIdStr + " --> created snapshots = " + createdSnapshots.size());

                ArrayList assetSnapshotsInSnapshotPointer = new ArrayList<>();

                for (int rs = 0; rs < createdSnapshots.size(); rs++) {
                    SnapshotResponse snapshotResponse = createdSnapshots.get(rs);
                    snapshotResponse.print();
                    Object assetSnapshot = AssetSnapshotManager.createAssetSnapshot(orbitResourceId, snapshotResponse);
                    assetSnapshotsInSnapshotPointer.add(assetSnapshot);
                    numberCreatedSnapshots++;
                }

                // Reverses the text form passed to the SnapshotPointer constructor.
                int assetObjectId = Integer.parseInt(objectIdStr);
                AssetSnapshotManager.addLinkedSnapshots(assetDirectory, assetObjectId, assetSnapshotsInSnapshotPointer);
            }

            // Creates the data directory if it is absent, one level via mkdir, then writes the
            // original request parameters there as a write-options file with the snapshot prefix.
            File dataDir = AssetUtils.getDataDirectory(assetDirectory);
            if (!dataDir.exists()) {
                dataDir.mkdir();
            }

            File snapshotWriteOptionsDir = dataDir;
            String prefixName = AssetInventoryNames.getWriteOptionsPrefixNameSnapshots();
            WriteOptionsUtils.createWriteOptionsFileWithPrefix(snapshotWriteOptionsDir, prefixName, originalParameters);

            client.refreshInspectorTabWithParameter();

            return numberCreatedSnapshots;
        } catch (Exception e) {
            Message.printError("SnapshotsStep", e, "Error while creating snapshots");
        }
        return -1;
    }

    /**
     * Runs on the event thread. Combo events are ignored while updating; an asset change refills
     * both attribute lists, a mapping change refills the cameras, and every combo change ends in
     * enabledComponents.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == assetResourceCombo) {
            if (updating) {
                return;
            }
            fillHeightAttributes();
            fillWidthAttributes();
            enabledComponents();
        } else if (evt.getSource() == mappingResourceCombo) {
            if (updating) {
                return;
            }
            fillCameras();
            enabledComponents();
        } else if (evt.getSource() == heightAttributeCombo) {
            if (updating) {
                return;
            }
            enabledComponents();
        } else if (evt.getSource() == widthAttributeCombo) {
            if (updating) {
                return;
            }
            enabledComponents();
        } else if (evt.getSource() == startButton) {
            if (creating) {
                return;
            }

            final AssetResource selectedAssetResource = AssetStepUtils.getSelectedAssetResource(assetResourceCombo);
            if (selectedAssetResource == null) {
                Message.printError("SnapshotsStep", "No asset resource selected!");
                return;
            }

            final String selectedMappingPath = getSelectedMappingPath();
            if (selectedMappingPath == null) {
                Message.printError("SnapshotsStep", "No Mapping Resource selected!");
                return;
            }

            final AttributeDefinition heightDefinition = getSelectedHeightAttribute();
            if (heightDefinition == null) {
                Message.print("SnapshotsStep", "No height attribute");
            } else {
                Message.print("SnapshotsStep", "Height attribute = " + heightDefinition.getName());
            }

            final AttributeDefinition widthDefinition = getSelectedWidthAttribute();
            if (widthDefinition == null) {
                Message.print("SnapshotsStep", "No width attribute");
            } else {
                Message.print("SnapshotsStep", "Width attribute = " + widthDefinition.getName());
            }

            // Assumes fillCameras has run, which always leaves an item selected; the all-cameras
            // entry has a null object and leads to no camera name.
            ItemHolder itemHolder = (ItemHolder) cameraModel.getSelectedItem();
            CameraAttributes cameraAttributes = (CameraAttributes) itemHolder.getObject();
            final String cameraName;
            if (cameraAttributes == null) {
                cameraName = null;
                Message.print("SnapshotsStep", "No camera name");
            } else {
                cameraName = cameraAttributes.getCameraName();
                Message.print("SnapshotsStep", "Camera name = " + cameraName);
            }

            // Set on the event thread before the worker exists, so the controls are already locked
            // when it begins.
            creating = true;
            enabledComponents();

            // The add or replace choice is captured before the thread starts, like the other
            // selections.
            final boolean addNewSelected = addRadioButton.isSelected();

            Message.print("SnapshotsStep", "Start creating snapshots");
            new Thread(new Runnable() {

                // Copies of the captured selections; the worker reads these, not the combos.
                private final AssetResource resource = selectedAssetResource;
                private final String mappingPath = selectedMappingPath;
                private final AttributeDefinition heightAttribute = heightDefinition;
                private final AttributeDefinition widthAttribute = widthDefinition;
                private final String camera = cameraName;
                private final boolean addNew = addNewSelected;

                @Override
                public void run() {
                    int result = -1;
                    try {
                        result = doAction(getClient(),
                                resource,
                                mappingPath,
                                heightAttribute,
                                widthAttribute,
                                camera,
                                addNew,
                                progressBar.getMonitor());
                    } catch (Exception e) {
                        Message.printError("SnapshotsStep", e, "Error while creating snapshots");
                        result = -1;
                    } finally {
                        // Whatever happens in doAction, the end of the run is posted to the event
                        // thread, where creating is cleared and the controls are recomputed.
                        final int finalResult = result;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                creating = false;
                                enabledComponents();
                                Message.print("SnapshotsStep", "Number of created snapshots = " + finalResult);
                                // Zero or more counts as success, so a run that created no
                                // snapshots still shows its count; -1 marks the progress bar as
                                // failed.
                                if (finalResult >= 0) {
                                    ManageProjectUtils.finishedAnalyzing(progressBar);
                                    String msg = Settings.getLanguage("asset_inventory.wizard.generate_data.step.snapshot.number", "Number of created snapshots") + " : " + finalResult;
                                    progressBar.getMonitor().setMessage(msg);
                                } else {
                                    ManageProjectUtils.failedAnalyzing(progressBar);
                                }
                                Message.print("SnapshotsStep", "Creating snapshots done");
                            }
                        });
                    }
                }
            }).start();
        } else if (evt.getSource() == stopButton) {
            // Only asks the monitor to stop; the controls stay locked until the worker's finally
            // block runs.
            progressBar.getMonitor().requestStop();
        }
    }
}
