/*
 * Builds a wizard step that generates snapshot images for every object of a chosen theme's
 * dataset, taken from a chosen panorama mapping project, and records each image as a photo of its
 * object. The user picks a theme, optional height and width attributes, a mapping resource, an
 * optional camera, and whether to add new or replace existing images. Combo changes go through
 * actionPerformed, which refreshes dependent lists and recomputes which controls are enabled; the
 * updating flag mutes those events while lists are rebuilt. Start launches doAction on a
 * background thread that builds one snapshot pointer per object, hands them to the automated
 * snapshot detector, and stores the results.
 */
package com.torvibex.app.ext.inventory_suite.process_data;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ProcessDataWizard;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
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
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Acts as both the wizard step and the single ActionListener for its own combos and buttons, so
 * actionPerformed tells them apart by comparing the event source to each field.
 */
public final class SnapshotsStep implements I_WizardStep2, ActionListener {

    /**
     * Owning wizard; every client lookup (datasets, themes, photo panel, application) goes through
     * wizard.getClient().
     */
    ProcessDataWizard wizard;

    // Main panel
    private JPanel mainPanel;
    // Theme
    private JComboBox themeCombo;
    /**
     * Holds plain theme description strings plus the CHOOSE_THEME placeholder, unlike the other
     * models, which hold ItemHolder entries.
     */
    private DefaultComboBoxModel themeModel;
    // Mapping
    private JComboBox mappingCombo;
    /**
     * Each entry's object is a panorama project file name (String) and its label is the project
     * name; the first entry has a null object and means nothing is chosen.
     */
    private DefaultComboBoxModel mappingModel;
    // Camera
    private JComboBox cameraCombo;
    /**
     * Entries hold CameraAttributes; the first entry has a null object and means all cameras, so
     * no camera name is sent to the detector.
     */
    private DefaultComboBoxModel cameraModel;
    // Height
    private JComboBox heightCombo;
    /**
     * Entries hold AttributeDefinition objects; the first entry has a null object, meaning the
     * size comes from the preference.
     */
    private DefaultComboBoxModel heightModel;
    // Width
    private JComboBox widthCombo;
    /**
     * Same layout as heightModel; start is allowed only when both models point at attributes or
     * both are on the preference entry.
     */
    private DefaultComboBoxModel widthModel;
    // Add or replace
    private JRadioButton addRadio;
    /**
     * Grouped with addRadio, so exactly one is selected; replace mode deletes the object's
     * existing images before new snapshots are made.
     */
    private JRadioButton replaceRadio;
    // Buttons
    private JButton startButton;
    /**
     * Only enabled while a run is active; pressing it asks the progress monitor to stop.
     */
    private JButton stopButton;
    // Progressbar
    ToolProgressBar progressBar;
    // Selected theme name
    String selectedTheme;
    // Selected mapping resource (= panorama project location)
    String selectedMappingResource;
    // Process is started
    boolean running;
    // Updating
    private boolean updating;

    /**
     * constructor
     */
    public SnapshotsStep(ProcessDataWizard wizard) {
        // Builds all controls and adds them to the main panel in display order: theme, height,
        // width, mapping resource, camera, add/replace, preferences, buttons, progress bar. The
        // lists themselves stay empty until activatedStep fills them.
        super();
        this.wizard = wizard;
        // Main panel
        mainPanel = WizardStyle.getPanel();
        // Title
        WizardStyle.stepTitle(mainPanel, Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.steptitle", "Create snapshots"));
        // Theme combo
        themeCombo = OrbitComponents.createComboBox();
        themeModel = new DefaultComboBoxModel();
        themeCombo.setModel(themeModel);
        // Selecting a theme must rebuild the height and width lists, because their attributes come
        // from that theme's dataset model.
        themeCombo.addActionListener(this);
        // Mapping resources combo
        mappingCombo = OrbitComponents.createComboBox();
        Components.setPreferredWidth(mappingCombo, 200);
        mappingModel = new DefaultComboBoxModel();
        mappingCombo.setModel(mappingModel);
        // Selecting a mapping resource must rebuild the camera list, which is read from that
        // project's location.
        mappingCombo.addActionListener(this);
        // Camera combo
        cameraCombo = OrbitComponents.createComboBox();
        cameraModel = new DefaultComboBoxModel();
        // No listener is attached: the camera selection influences nothing until Start, where it
        // is read directly from cameraModel.
        cameraCombo.setModel(cameraModel);
        // Height combo
        heightCombo = OrbitComponents.createComboBox();
        heightModel = new DefaultComboBoxModel();
        heightCombo.setModel(heightModel);
        // Height and width changes only need the start button re-evaluated, since that depends on
        // whether both or neither attribute is chosen.
        heightCombo.addActionListener(this);
        // Width combo
        widthCombo = OrbitComponents.createComboBox();
        widthModel = new DefaultComboBoxModel();
        widthCombo.setModel(widthModel);
        widthCombo.addActionListener(this);

        // THEME
        JLabel label = OrbitComponents.createLabel(Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.text1", "Theme") + " : ");
        JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.add(label, HorizontalLayout.place(0));
        panel.add(themeCombo, HorizontalLayout.place(0));
        WizardStyle.components(mainPanel, new JComponent[]{panel}, 4);

        // HEIGHT ATTRIBUTE
        label = OrbitComponents.createLabel(Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.text3", "Height attribute") + " : ");
        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.add(label, HorizontalLayout.place(0));
        panel.add(heightCombo, HorizontalLayout.place(0));
        WizardStyle.components(mainPanel, new JComponent[]{panel}, 2);

        // WIDTH ATTRIBUTE
        label = OrbitComponents.createLabel(Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.text4", "Width attribute") + " : ");
        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.add(label, HorizontalLayout.place(0));
        panel.add(widthCombo, HorizontalLayout.place(0));
        WizardStyle.components(mainPanel, new JComponent[]{panel}, 2);

        // MAPPING RESOURCE
        label = OrbitComponents.createLabel(Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.text2", "Mapping Resource") + " : ");
        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.add(label, HorizontalLayout.place(0));
        panel.add(mappingCombo, HorizontalLayout.place(0));
        WizardStyle.components(mainPanel, new JComponent[]{panel}, 5);

        // CAMERA
        label = OrbitComponents.createLabel(Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.text5", "Camera") + " : ");
        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.add(label, HorizontalLayout.place(0));
        panel.add(cameraCombo, HorizontalLayout.place(0));
        WizardStyle.components(mainPanel, new JComponent[]{panel}, 0);

        // add or replace
        addRadio = OrbitComponents.createRadioButton(Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.radiobutton.add", "Add new"));
        addRadio.setIconTextGap(2);
        // Add mode is the default, so a first run never deletes existing images.
        addRadio.setSelected(true);
        replaceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.radiobutton.replace", "Replace existing"));
        replaceRadio.setIconTextGap(2);
        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.add(addRadio, HorizontalLayout.place(0));
        panel.add(replaceRadio, HorizontalLayout.place(20));
        ButtonGroup bg = new ButtonGroup();
        bg.add(addRadio);
        bg.add(replaceRadio);
        WizardStyle.components(mainPanel, new JComponent[]{panel}, 5);

        // Preferences
        JPanel pp = MappingExtension.getPanelAssetsPreferences(wizard.getClient().getDesktop());
        WizardStyle.components(mainPanel, new JComponent[]{pp}, 0);

        // Start and stop buttons
        startButton = OrbitComponents.createButton(OrbitNaming.getStartText());
        startButton.addActionListener(this);
        stopButton = OrbitComponents.createButton(OrbitNaming.getStopText());
        stopButton.addActionListener(this);
        WizardStyle.buttons(mainPanel, new JButton[]{startButton, stopButton}, 5);

        // Progressbar
        progressBar = new ToolProgressBar();
        // The progress bar's monitor is passed to doAction and the detector, and is the one
        // stopButton asks to stop.
        mainPanel.add(progressBar.getComponent(), VerticalLayout.place(2, true));
    }

    /**
     * enabled components when running or not
     */
    protected final void enabledComponents() {
        // While running, every input is locked and only Stop is usable, so the values captured at
        // Start cannot drift during a run.
        if (running) {
            themeCombo.setEnabled(false);
            mappingCombo.setEnabled(false);
            cameraCombo.setEnabled(false);
            heightCombo.setEnabled(false);
            widthCombo.setEnabled(false);
            addRadio.setEnabled(false);
            replaceRadio.setEnabled(false);
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
        } else {
            themeCombo.setEnabled(true);
            mappingCombo.setEnabled(true);
            cameraCombo.setEnabled(true);
            heightCombo.setEnabled(true);
            widthCombo.setEnabled(true);
            addRadio.setEnabled(true);
            replaceRadio.setEnabled(true);
            // Start needs a theme and a mapping resource, plus a consistent size choice. Height on
            // the preference entry and width on an attribute yields ha == null, wa != null, so
            // Start stays disabled; both on attributes or both on preference enables it.
            if (selectedTheme != null && selectedMappingResource != null) {
                AttributeDefinition ha = getSelectedHeightAttribute();
                AttributeDefinition wa = getSelectedWidthAttribute();
                if (ha == null && wa == null) {
                    startButton.setEnabled(true);
                } else {
                    if (ha != null && wa != null) {
                        startButton.setEnabled(true);
                    } else {
                        startButton.setEnabled(false);
                    }
                }
            } else {
                startButton.setEnabled(false);
            }
            // Stop is disabled whenever no run is active, because there is no monitor work to
            // interrupt.
            stopButton.setEnabled(false);
        }
    }

    /**
     * List the attributes of the given theme
     */
    private static List<ItemHolder> listAttributes(InventorySuiteClient client, String theme) {
        // Returns an empty list when the theme is null, no dataset name maps to it, the dataset is
        // not found, or any exception occurs; the error is only logged.
        List<ItemHolder> list = new ArrayList<ItemHolder>();
        if (theme == null) return list;
        try {
            String dname = client.getDataSetNameByTheme(theme);
            if (dname == null) return list;
            I_DataSet ds = client.getDesktop().getOrbitClient().findDataSet(dname);
            if (ds == null) return list;
            Model model = ds.getModel(InventorySuiteClient.MODEL_ID);
            ModelDefinition md = model.getDefinition();
            String attSetName = InventorySuiteClient.getAttributeSetDefinitionName(md);
            AttributeSetDefinition attSetDef = md.findAttributeSet(attSetName);
            // Walks the attribute set of the inventory model and offers every attribute except the
            // OG_OBJ_ID and AIM_* bookkeeping fields; each entry carries the definition and is
            // labelled by its user name.
            AttributeDefinition[] attDef = attSetDef.list();
            for (int i = 0; i < attDef.length; i++) {
                AttributeDefinition ad = attDef[i];
                String name = ad.getName();
                if (name.equals(RequiredAttributes.OG_OBJ_ID)) continue;
                if (name.equals(RequiredAttributes.AIM_ANNOTATION)) continue;
                if (name.equals(RequiredAttributes.AIM_CREATE_DATE_TIME)) continue;
                if (name.equals(RequiredAttributes.AIM_LAST_MOD_DATE_TIME)) continue;
                if (name.equals(RequiredAttributes.AIM_LAST_MOD_USER)) continue;
                if (name.equals(RequiredAttributes.AIM_CREATE_USER)) continue;
                if (name.equals(RequiredAttributes.AIM_REF_ID)) continue;
                if (name.equals(RequiredAttributes.AIM_VERIFY_DATE_TIME)) continue;
                if (name.equals(RequiredAttributes.AIM_VERIFY_USER)) continue;
                if (name.equals(RequiredAttributes.AIM_VERIFY_STATUS)) continue;
                list.add(new ItemHolder(ad, ad.getUserName()));
            }
            return list;
        } catch (Exception e) {
            Message.printError("SnapshotsStep", e, "Error while getting attributes for snapshot width and height");
            return list;
        }
    }

    /**
     * Refresh the height attributes list
     */
    private void refreshHeightAttributes() {
        // Setting updating suppresses actionPerformed for the height events fired by
        // removeAllElements, addElement and setSelectedIndex below, so the list can be rebuilt
        // without re-running enabledComponents halfway.
        updating = true;
        heightModel.removeAllElements();
        // On an emptied DefaultComboBoxModel the first added element becomes selected, so this
        // preference placeholder is the default unless the loop below finds a matching attribute.
        heightModel.addElement(new ItemHolder(null, Settings.getLanguage("inventarisatie_suite.from_preference", " - From Preference - ")));
        java.util.List<ItemHolder> list = listAttributes(wizard.getClient(), selectedTheme);
        for (ItemHolder holder : list) {
            heightModel.addElement(holder);
        }
        // Select the true snapshot attribute
        for (int i = 0; i < heightModel.getSize(); i++) {
            // Picks the first attribute, in model order, named Snapshot_Height, Snapshot_Height_Px
            // or Snapshot_Height_M ignoring case; the placeholder's null definition is skipped.
            // The _Px variant later switches doAction to pixel resolution.
            ItemHolder holder = (ItemHolder) heightModel.getElementAt(i);
            AttributeDefinition ad = (AttributeDefinition) holder.getObject();
            if (ad != null) {
                String name = ad.getName();
                if (name.equalsIgnoreCase("Snapshot_Height") ||
                        name.equalsIgnoreCase("Snapshot_Height_Px") ||
                        name.equalsIgnoreCase("Snapshot_Height_M")) {
                    heightCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        updating = false;
    }

    /**
     * Refresh the width attributes list
     */
    private void refreshWidthAttributes() {
        // Mirrors refreshHeightAttributes for width, with the same event suppression and
        // placeholder default.
        updating = true;
        widthModel.removeAllElements();
        widthModel.addElement(new ItemHolder(null, Settings.getLanguage("inventarisatie_suite.from_preference", " - From Preference - ")));
        java.util.List<ItemHolder> list = listAttributes(wizard.getClient(), selectedTheme);
        for (ItemHolder holder : list) {
            widthModel.addElement(holder);
        }
        // Select the true snapshot attribute
        for (int i = 0; i < widthModel.getSize(); i++) {
            // Auto-selects the first Snapshot_Width, Snapshot_Width_Px or Snapshot_Width_M
            // attribute; pixel mode in doAction requires both the width and height names to be the
            // _Px variants.
            ItemHolder holder = (ItemHolder) widthModel.getElementAt(i);
            AttributeDefinition ad = (AttributeDefinition) holder.getObject();
            if (ad != null) {
                String name = ad.getName();
                if (name.equalsIgnoreCase("Snapshot_Width") ||
                        name.equalsIgnoreCase("Snapshot_Width_Px") ||
                        name.equalsIgnoreCase("Snapshot_Width_M")) {
                    widthCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        updating = false;
    }

    /**
     * List of cameras for selected mapping resource
     */
    private static List<ItemHolder> listCameras(String projectLocation) {
        // Reads camera attributes from each camera location of the project. Files without
        // attributes are logged and skipped, and on an exception the cameras collected so far are
        // still returned.
        List<ItemHolder> list = new ArrayList<ItemHolder>();
        try {
            ArrayList<File> files = MappingUtil.getCameraLocations(projectLocation);
            for (int i = 0; i < files.size(); i++) {
                File fi = files.get(i);
                CameraAttributes ca = MappingFileUtil.getCameraAttributes(fi);
                if (ca != null) {
                    String label = ca.getCameraName();
                    list.add(new ItemHolder(ca, label));
                } else {
                    Message.printError("SnapshotsStep", "No camera attributes found!");
                }
            }
            return list;
        } catch (Exception e) {
            Message.printError("SnapshotsStep", e, "Error while getting cameras for Mapping Resource");
            return list;
        }
    }

    /**
     * Refresh cameras combo
     */
    private void refreshCameras() {
        // No updating flag is needed here because cameraCombo has no listener.
        cameraModel.removeAllElements();
        // A null object in this entry makes the Start handler pass a null camera name, so doAction
        // omits the camera parameter.
        cameraModel.addElement(new ItemHolder(null, Settings.getLanguage("inventarisatie_suite.all_cameras", " - All cameras - ")));
        List<ItemHolder> list = listCameras(selectedMappingResource);
        for (ItemHolder holder : list) {
            cameraModel.addElement(holder);
        }
    }

    /**
     * Returns the name of the step.
     *
     * @return Name
     */
    public final String getUserName() {
        return Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.username", "Snapshots");
    }

    /**
     * Returns the description of the step.
     *
     * @return String description.
     */
    public final String getDescription() {
        return Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.description", "Create snapshots");
    }

    /**
     * Returns the main components of the step.
     *
     * @return JComponent main components.
     */
    public final JComponent getComponent() {
        return mainPanel;
    }

    /**
     * The step supplies no help panel.
     */
    public final JComponent getHelpComponent() {
        return null;
    }

    /**
     * @return is enabled or not.
     */
    public final boolean isEnabled() {
        // The step is always reachable and never blocks navigation; its outcome does not gate the
        // wizard.
        return true;
    }

    /**
     * @return if step is completed or not.
     */
    public final boolean isCompleted() {
        return true;
    }

    /**
     * Wizard events are ignored by this step.
     */
    public final void processEvent(String eventId, Object parameter) {

    }

    /**
     * @return true if we can go next, false otherwise.
     */
    public final boolean canProceed() {
        return true;
    }

    /**
     * Activate the step.
     */
    public final void activatedStep() {
        // Re-entering the step during a run returns early, so the lists and selections being used
        // by the background thread stay untouched.
        if (running) return;
        updating = true;
        selectedTheme = null;
        themeModel.removeAllElements();
        // Resetting selectedTheme to null and refilling the list with the placeholder forces a
        // fresh choice every time the step is activated.
        themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
        List<String> themes = wizard.getClient().getDescriptions();
        for (String theme : themes) {
            themeModel.addElement(theme);
        }
        // updating is cleared before the auto-select so that setSelectedIndex fires
        // actionPerformed. That sets selectedTheme through the description lookup and refreshes
        // the attribute lists. A size of 2 means the placeholder plus exactly one theme.
        updating = false;
        // If only 1 theme, select this theme
        if (themeModel.getSize() == 2) {
            themeCombo.setSelectedIndex(1);
        }

        updating = true;
        selectedMappingResource = null;
        mappingModel.removeAllElements();
        mappingModel.addElement(new ItemHolder(null, Settings.getLanguage("inventarisatie_suite.choose", " - choose - ")));
        // Lists only panorama viewers that currently have a project open; the stored object is the
        // project file name later used as projectLocation.
        IPanoramaExtension[] exts = PanoramaExtensionUtils.getPanoramaExtensions(wizard.getClient().getApplication());
        if (exts != null) {
            for (int i = 0; i < exts.length; i++) {
                IPanoramaExtension ext = exts[i];
                IPanoramaViewer viewer = ext.getPanoramaViewer();
                Project project = viewer.getProject();
                if (project != null) {
                    String fi = project.getProjectFileName();
                    String name = project.getName();
                    ItemHolder holder = new ItemHolder(fi, name);
                    mappingModel.addElement(holder);
                }
            }
        }
        // As with themes, the listener runs for this auto-select, setting selectedMappingResource
        // and refreshing cameras.
        updating = false;
        if (mappingModel.getSize() == 2) {
            // only 1 real mapping found so select
            mappingCombo.setSelectedIndex(1);
        }

        // Refreshed again unconditionally so the camera list also matches when no auto-selection
        // happened. With a null mapping resource it shows the placeholder plus whatever
        // listCameras returns.
        refreshCameras();
        // If only 1 camera, select this camera
        if (cameraModel.getSize() == 2) {
            cameraCombo.setSelectedIndex(1);
        }

        // Rebuilt unconditionally for the same reason; with several themes selectedTheme is still
        // null here, so each list holds only the preference entry.
        refreshHeightAttributes();
        refreshWidthAttributes();

        // Progressbar
        ManageProjectUtils.finishedAnalyzing(progressBar);
        // Clears leftover progress from a previous run before the controls are re-enabled.
        ManageProjectUtils.clearProgressMonitor(progressBar);

        enabledComponents();
    }

    /**
     * Include overlays for the given mapping resource
     */
    private static boolean includeOverlaysFor(Application app, String projectLocation) {
        // Finds the panorama viewer whose open project file resolves to the same absolute path as
        // projectLocation and returns that viewer's overlay setting; if no extension matches,
        // overlays are off.
        ToolAppExtension[] exts = app.listExtensions();
        for (int i = 0; i < exts.length; i++) {
            ToolAppExtension ext = exts[i];
            if (ext instanceof IPanoramaExtension) {
                IPanoramaExtension panoExt = (IPanoramaExtension) ext;
                IPanoramaViewer viewer = panoExt.getPanoramaViewer();
                Project project = viewer.getProject();
                if (project != null) {
                    String fi = project.getProjectFileName();
                    if (fi != null) {
                        File f1 = new File(projectLocation);
                        File f2 = new File(fi);
                        if (f1.getAbsolutePath().equals(f2.getAbsolutePath())) {
                            return viewer.includeOverlaysOnSnapshots();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return the selected height attribute
     */
    private AttributeDefinition getSelectedHeightAttribute() {
        // A null result means the preference placeholder is selected. The model always holds that
        // placeholder after refreshHeightAttributes, so a selected item exists.
        ItemHolder holder = (ItemHolder) heightModel.getSelectedItem();
        AttributeDefinition ad = (AttributeDefinition) holder.getObject();
        return ad;
    }

    /**
     * @return the selected width attribute
     */
    private AttributeDefinition getSelectedWidthAttribute() {
        // Null means the width comes from the preference, as with the height attribute.
        ItemHolder holder = (ItemHolder) widthModel.getSelectedItem();
        AttributeDefinition ad = (AttributeDefinition) holder.getObject();
        return ad;
    }

    /**
     * Do the action to create snapshots
     */
    protected final int doAction(InventorySuiteClient client, String theme, String projectLocation, AttributeDefinition ha, AttributeDefinition wa,
                                 String cameraName, boolean add, ProgressMonitor monitor) {
        // Returns -1 when no automated snapshot detector exists, the theme has no dataset name,
        // the dataset is missing, or any exception occurs. It returns 0 when no object yields a
        // position, and otherwise the number of snapshot records stored in step 5.
        try {
            // 1. Find the detector
            String ftype = DetectorManager.FEATURETYPE_SNAPSHOT;
            String dtype = "automated";
            FeatureDetector detector = DetectorManager.findDetector(ftype, dtype);
            if (detector == null) {
                Message.printError("SnapshotsStep", "No snapshot detector found!");
                return -1;
            }

            // 2. Create all snapshot pointers
            Message.print("SnapshotsStep", "Name theme : " + theme);
            String dname = client.getDataSetNameByTheme(theme);
            if (dname == null) {
                Message.printError("SnapshotsStep", "No dataset name found!");
                return -1;
            }
            Message.print("SnapshotsStep", "Name dataset : " + dname);

            Message.print("SnapshotsStep", "Mapping Resource : " + projectLocation);

            // The dataset's CRS is attached to every photo position built below, since object
            // coordinates are read in dataset coordinates.
            I_DataSet ds = client.getDesktop().getOrbitClient().findDataSet(dname);
            if (ds == null) {
                Message.printError("SnapshotsStep", "No dataset found!");
                return -1;
            }
            String dataSetCRS = ds.getDataSetDescription().getCRS();
            Message.print("SnapshotsStep", "CRS dataset : " + dataSetCRS);
            Model model = ds.getModel(InventorySuiteClient.MODEL_ID);
            ModelDefinition md = model.getDefinition();

            // Create the snapshot pointers
            ArrayList snapshotPointers = new ArrayList();
            // One pointer per object of the model. Objects whose geometry is not a point, line or
            // area get no position and are skipped with a warning.
            SpatialInformationObject[] objects = model.getObjects();
            for (int i = 0; i < objects.length; i++) {
                SpatialInformationObject siObject = objects[i];
                // Appending "" turns the object id into a String, which is the key used for the
                // image directory, photo records and file prefixes.
                String og_obj_id = InventorySuiteClient.getOG_OBJ_ID(md, siObject) + "";
                SpatialInformationObject obj = siObject;
                String crs = dataSetCRS;
                SpatialObject spatialObject = obj.getSpatialObject();
                CRSCoordinate crsc = null;
                // Points use their first coordinate as-is; lines and areas use the 3D center of
                // their bounding box, which can lie off the geometry itself.
                if (spatialObject instanceof SpatialPoint) {
                    SpatialPoint point = (SpatialPoint) spatialObject;
                    Coordinate coord = point.getCoordinate(0);
                    crsc = new CRSCoordinate(crs, coord);
                } else if (spatialObject instanceof SpatialLine) {
                    SpatialLine line = (SpatialLine) spatialObject;
                    SpatialBounds sb = line.getBounds();
                    crsc = new CRSCoordinate(crs, sb.getCenter3D());
                } else if (spatialObject instanceof SpatialArea) {
                    SpatialArea area = (SpatialArea) spatialObject;
                    SpatialBounds sb = area.getBounds();
                    crsc = new CRSCoordinate(crs, sb.getCenter3D());
                }
                CRSCoordinate photoPosition = crsc;

                // a camera coordinate is needed
                if (photoPosition == null) {
                    Message.printWarning("SnapshotsStep", "No correct spatial object found for object-id : " + og_obj_id);
                    continue;
                }

                // Each object's snapshots are written to its own documents directory, which is
                // also where replace mode looks for images to delete.
                File imageDir = client.getObjectDocumenten(theme, og_obj_id, true);
                // Replace mode runs before the new pointer is built. It deletes only image files
                // carrying this object's prefix, removes their photo records and cached
                // thumbnails, then reloads the photo panel directory so deleted files disappear.
                if (!add) {
                    // Maybe there are images to remove
                    File[] files = imageDir.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        File image = files[j];
                        if (AssetUtils.isImageFile(image)) {
                            boolean pr = AssetUtils.hasObjectPrefix(og_obj_id, image);
                            if (pr) {
                                // Remove the photo
                                client.removePhotoCyclo(theme, og_obj_id, image.getName());
                                image.delete();
                                client.getPhotoPanel().getPhotoBrowser().getPhotoList().getThumbnailCache().clear(image);
                                // Repaint
                                client.getPhotoPanel().getPhotoBrowser().repaint();
                            }
                        }
                    }
                    // Refresh remaining photos
                    client.getPhotoPanel().setDirectory(client.getPhotoPanel().getDirectory());
                }

                // Create the pointer
                SnapshotPointer pointer = new SnapshotPointer(photoPosition, og_obj_id, imageDir, add);
                // Try to set resolution
                if (ha != null && wa != null) {
                    String hName = ha.getName();
                    String wName = wa.getName();
                    boolean inPixels = false;
                    // Pixel mode only when both names are the _Px variants; any other pair,
                    // including _M names or unrelated attributes, is read as meters.
                    if (wName.equalsIgnoreCase("Snapshot_Width_Px") && hName.equalsIgnoreCase("Snapshot_Height_Px")) {
                        inPixels = true;
                    }
                    String attSetName = InventorySuiteClient.getAttributeSetDefinitionName(md);
                    Object wo = obj.getAttribute(md, attSetName, wName);
                    Object ho = obj.getAttribute(md, attSetName, hName);
                    boolean success = false;
                    if (wo != null && ho != null) {
                        if (inPixels) {
                            int width;
                            int height;
                            // Double pixel values are first formatted with zero decimals, then
                            // parsed as an integer, so a stored 640.0 becomes 640. Unparsable text
                            // yields the default 0.
                            if (wo instanceof Double) {
                                String value = Numbers.doubleToString((Double) wo, 0);
                                width = Numbers.getInteger(value, 0);
                            } else {
                                width = Numbers.getInteger(wo.toString(), 0);
                            }
                            if (ho instanceof Double) {
                                String value = Numbers.doubleToString((Double) ho, 0);
                                height = Numbers.getInteger(value, 0);
                            } else {
                                height = Numbers.getInteger(ho.toString(), 0);
                            }
                            // A zero width or height, whether stored as 0 or produced by a failed
                            // parse, leaves the resolution unset and falls through to the warnings
                            // below.
                            if (width != 0 && height != 0) {
                                pointer.setResolutionInPixels(width, height);
                                success = true;
                            }
                        } else {
                            double width = Numbers.getDouble(wo.toString(), 0.0);
                            double height = Numbers.getDouble(ho.toString(), 0.0);
                            if (width != 0 && height != 0) {
                                pointer.setResolutionInMeters(width, height);
                                success = true;
                            }
                        }

                        // The pointer is still added without a per-object resolution; only
                        // warnings record that the values were unusable.
                        if (!success) {
                            Message.printWarning("SnapshotsStep", "Snapshot width '" + wo + "' can't be used!");
                            Message.printWarning("SnapshotsStep", "Snapshot height '" + ho + "' can't be used!");
                        }

                    } else {
                        Message.printWarning("SnapshotsStep", "Snapshot width is null!");
                        Message.printWarning("SnapshotsStep", "Snapshot height is null!");
                    }
                }
                pointer.print();
                snapshotPointers.add(pointer);
            }

            // Returns 0 rather than -1 so the caller treats it as a finished run with nothing
            // created and still reports it.
            if (snapshotPointers.size() == 0) {
                Message.printError("SnapshotsStep", "No snapshot pointers!");
                return 0;
            }

            Message.print("SnapshotsStep", "Number of snapshot pointers = " + snapshotPointers.size());

            // 3. Create parameters
            ArrayList detectedObjects = new ArrayList();
            // Starts from the default request parameters for the snapshot feature type and adds
            // the project, extension directory, pointer array, overlay settings and optional
            // camera.
            TreeMap<String, Object> parameters = PropertiesUtils.getRequestParameters(ftype);
            parameters.put("detector.project_location", projectLocation);
            parameters.put("detector.extension_directory", client.getExtensionDirectory().getPath());
            parameters.put("detector.snapshot_pointers", snapshotPointers.toArray(new SnapshotPointer[]{}));
            // Stored as the text "true" or "false", taken from the viewer showing this project.
            parameters.put("detector.include_overlays", "" + includeOverlaysFor(client.getApplication(), projectLocation));
            parameters.put("detector.overlays_color", DetectionParameters.OVERLAYS_COLOR_DEFAULT);
            parameters.put("detector.overlays_stroke", 2.0F);
            // Without a camera name the camera parameter is left out entirely, the case of the
            // "All cameras" entry.
            if (cameraName != null) {
                parameters.put("snapshot_detector.camera_name", cameraName);
            }

            PropertiesUtils.printParameters(parameters);
            // 4. Detect the objects
            Message.print("SnapshotsStep", "- Detected objects : "
                    + detector.detectObjects(ftype, dtype, detectedObjects, parameters, new TreeMap<>(), monitor));
            // The detector writes its results into each pointer, so the created snapshots are read
            // back from the pointers rather than from a return value.
            int nbc = 0; // number of created snapshots
            Message.print("SnapshotsStep", "Iterate the snapshot pointers");
            // 5. Add the images
            for (int i = 0; i < snapshotPointers.size(); i++) {
                SnapshotPointer pointer = (SnapshotPointer) snapshotPointers.get(i);
                String id = pointer.getObjectId();
                ArrayList created = pointer.getCreatedSnapshots();
                Message.print("SnapshotsStep", id + " --> created snapshots = " + created.size());
                for (int j = 0; j < created.size(); j++) {
                    SnapshotResponse response = (SnapshotResponse) created.get(j);
                    response.print();
                    File imageFile = response.getSnapshotImageFile();
                    Message.print("SnapshotsStep", "Add a new snapshot record for image '" + imageFile.getAbsolutePath() + "'");
                    String iPath = client.getImagePath(imageFile.getPath());
                    CRSCoordinate pc = response.getPhotoPosition();
                    Coordinate scoord = pc.getCoordinate();
                    Coordinate rcoord = InventorySuiteClient.coordToWGS(pc.getCRS(), scoord);
                    client.setPhotoCyclo(theme, id, imageFile.getName(), iPath, true, response.getOrientation(),
                            response.getFOV(), response.getCreatedDate(), rcoord, InventorySuiteClient.PANORAMA);
                    nbc++;
                }
            }
            return nbc;
        } catch (Exception e) {
            Message.printError("SnapshotsStep", e, "Error while creating snapshots");
            return -1;
        }
    }

    /**
     * callback
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Theme and attribute events are ignored while updating is set, so list rebuilds in
        // refresh* and activatedStep do not re-enter this handler.
        if (event.getSource() == themeCombo) {
            if (updating) return;
            String theme = themeCombo.getSelectedItem().toString();
            // The placeholder maps to a null theme. Any other entry is a description translated
            // back to the theme key, which is also pushed to the client as the current object
            // theme.
            if (theme == null || theme.equals(InventorySuiteClient.CHOOSE_THEME)) {
                selectedTheme = null;
                wizard.getClient().setObjectTheme(selectedTheme);
            } else {
                selectedTheme = wizard.getClient().getThemeByDescription(theme);
                wizard.getClient().setObjectTheme(selectedTheme);
            }
            // The attribute lists depend on the theme, and enabledComponents must run after them
            // because it reads their selections.
            refreshHeightAttributes();
            refreshWidthAttributes();
            enabledComponents();
        } else if (event.getSource() == mappingCombo) {
            if (updating) return;
            // The placeholder's null object clears the mapping resource, which keeps Start
            // disabled.
            ItemHolder holder = (ItemHolder) mappingCombo.getSelectedItem();
            if (holder != null && holder.getObject() != null) {
                selectedMappingResource = (String) holder.getObject();
            } else {
                selectedMappingResource = null;
            }
            refreshCameras();
            enabledComponents();
        } else if (event.getSource() == heightCombo) {
            if (updating) return;
            enabledComponents();
        } else if (event.getSource() == widthCombo) {
            if (updating) return;
            enabledComponents();
        } else if (event.getSource() == startButton) {
            // Repeats the enablement conditions, so a stray click during a run or without a theme
            // and mapping resource does nothing.
            if (running || selectedTheme == null || selectedMappingResource == null) return;
            AttributeDefinition ha = getSelectedHeightAttribute();
            if (ha == null) {
                Message.print("SnapshotsStep", "No height attribute");
            } else {
                Message.print("SnapshotsStep", "Height attribute = " + ha.getName());
            }
            AttributeDefinition wa = getSelectedWidthAttribute();
            if (wa == null) {
                Message.print("SnapshotsStep", "No width attribute");
            } else {
                Message.print("SnapshotsStep", "Width attribute = " + wa.getName());
            }
            String cameraName = null;
            // The camera model always has the "All cameras" entry, whose null object means no
            // camera name is sent.
            ItemHolder holder = (ItemHolder) cameraModel.getSelectedItem();
            CameraAttributes ca = (CameraAttributes) holder.getObject();
            if (ca == null) {
                Message.print("SnapshotsStep", "No camera name");
            } else {
                cameraName = ca.getCameraName();
                Message.print("SnapshotsStep", "Camera name = " + cameraName);
            }

            final String cName = cameraName;

            // RUNNING
            running = true;
            enabledComponents();
            // The add/replace choice is read here on the event thread and captured as a final
            // value for the worker.
            final boolean add = addRadio.isSelected();
            Message.print("SnapshotsStep", "Start creating snapshots");
            Thread th = new Thread(new Runnable() {
                public void run() {
                    // doAction runs off the event thread because it deletes files, calls the
                    // detector and writes photo records for every object.
                    int result = doAction(wizard.getClient(), selectedTheme, selectedMappingResource, ha, wa, cName, add, progressBar.getMonitor());
                    progressBar.getMonitor().finish();
                    // A negative result means doAction failed and already logged why, so no
                    // summary is shown. Zero still reports a finished run. The info message gets
                    // the snapshot count and the number returned by updateLinksInGUI.
                    if (result >= 0) {
                        int nb = 0; // number of photos or panoramas
                        nb = wizard.getClient().updateLinksInGUI();
                        Message.showInfo("SnapshotsStep", Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.message",
                                        "Snapshot process is finished!\n{0} File(s) are created."),
                                Settings.getLanguage("inventory_suite.wizard.process_data.step.snapshot.title", "Snapshot"),
                                new Object[]{result}, new Object[]{nb});
                    }
                    // NOT RUNNING
                    SwingUtilities.invokeLater(new Runnable() {
                        // running is reset and the controls re-enabled on the event thread, where
                        // Swing components must be touched, regardless of the result.
                        public void run() {
                            running = false;
                            enabledComponents();
                        }
                    });
                }
            });
            th.start();
        } else if (event.getSource() == stopButton) {
            // Only asks the shared monitor to stop. The loops in doAction do not check it
            // themselves, so how soon the run ends depends on the detector.
            progressBar.getMonitor().requestStop();
        }
    }
}
