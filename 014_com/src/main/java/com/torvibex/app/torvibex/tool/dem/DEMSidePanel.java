/*
 * Builds a side panel that turns a point-cloud (.opc), vector/TIN (.ovf) or raster (.omi) source
 * file into a DEM written as a .omi raster, using the DEM FeatureCreator found through
 * CreatorManager. Every user event (browsing, dropping a source, typing a target, editing the CRS,
 * changing the fence) runs a fixed chain of update methods: it fills in a default target name, the
 * CRS, the fence and the area label, rebuilds the layout for the source type, and ends in
 * updateEnabled, which decides whether Start is allowed. Start launches a worker thread that calls
 * doCreate. That method reads the current fields, the fence captured by updateAreaDelimitation and
 * the parameter set for the source's extension. The creationThread field doubles as the busy flag
 * that locks the UI while a run is in progress.
 */
package com.torvibex.app.torvibex.tool.dem;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.ParameterDetector;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.util.dem.DemUtils;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Acts as the listener for its own parameter editors, fence component, tool buttons, source drop
 * field, CRS button, overwrite check box and target key events, so every UI change comes back into
 * the update methods below.
 */
public class DEMSidePanel implements IParameterListener, IFenceListener, ToolAction.Listener, DropTextField.TargetListener, ActionListener, KeyListener {

    // DEM creation file format
    private static final String[] sourceExtensions = new String[]{"opc", "ovf", "omi"};
    /**
     * Descriptions pair by index with sourceExtensions in the open dialog: opc, ovf and omi in
     * that order.
     */
    private static final String[] sourceDescriptions = new String[]{"Orbit Point Cloud", "Orbit Vector File", "Orbit Multiresolution Image"};
    /**
     * Used only for the save dialog, because the result is always written as an .omi raster
     * whatever the source type.
     */
    private static final String[] rasterExtensions = new String[]{"omi"};
    private static final String[] rasterDescriptions = new String[]{"Orbit Multiresolution Image"};
    // UI componant
    private JPanel panel;
    /**
     * Package-visible together with progressBar, addResultCheckBox and creationThread, so code in
     * the same package can reach them.
     */
    Application application;
    private UIFDesktop desktop;
    private FenceComponent fenceComponent;
    private JTextField sourceField;
    private JTextField targetField;
    /**
     * Its monitor is handed to the creator in doCreate and is also the channel through which
     * Cancel requests a stop.
     */
    ToolProgressBar progressBar;
    private ToolAction startAction;
    private ToolAction cancelAction;
    private ToolAction browseSourceAction;
    private ToolAction browseTargetAction;
    private JButton crsButton;
    private JLabel surfaceLabel;
    // Area selection
    private JLabel areaLabel;
    private JLabel overwriteLabel;
    private JCheckBox overwriteCheckBox;
    /**
     * Read by the worker thread after creation to decide whether the new file is added to the data
     * set list.
     */
    JCheckBox addResultCheckBox;
    private JTextField crsField;
    /**
     * Fence polygon taken from the fence data set in updateAreaDelimitation; it is null when no
     * fence exists and is used as an area limit only for point-cloud sources.
     */
    private SPath fence;
    /**
     * CRS of the fence data set, kept together with fence; doCreate applies the fence only when
     * both are non-null.
     */
    private String fenceCrs;
    private JPanel sourcePanel;
    private JPanel targetPanel;
    private JPanel areaPanel;
    private JPanel opcSourceOptionsPanel;
    private JPanel ovfSourceOptionsPanel;
    private JPanel omiSourceOptionsPanel;
    private JPanel opcTargetOptionsPanel;
    private JPanel ovfTargetOptionsPanel;
    private JPanel omiTargetOptionsPanel;
    private JPanel actionPanel;
    /**
     * One preference detector per source type, so each type keeps its own edited values; doCreate
     * picks the one that matches the source extension.
     */
    private PreferenceDetector opcPreferences;
    private PreferenceDetector ovfPreferences;
    private PreferenceDetector omiPreferences;
    /**
     * Editable creator properties for each source type and side (source or target); they fill the
     * option tables built in the constructor.
     */
    private ArrayList<ParameterDetector> opcSourceParameters;
    private ArrayList<ParameterDetector> ovfSourceParameters;
    private ArrayList<ParameterDetector> omiSourceParameters;
    private ArrayList<ParameterDetector> opcTargetParameters;
    private ArrayList<ParameterDetector> ovfTargetParameters;
    private ArrayList<ParameterDetector> omiTargetParameters;
    /**
     * Non-null only while a DEM run is active; updateEnabled treats it as the busy flag, and the
     * worker's finally block resets it.
     */
    Thread creationThread;

    /**
     * Builds all components and panels once; the final calls set the enabled state, fill in the
     * default target name and lay out the panel.
     */
    public DEMSidePanel(Application cdi) {
        this.application = cdi;
        this.desktop = this.application.getDesktop();

        // Must run before the option tables are built below, because those tables are made from
        // the preference detectors and parameter lists that this call creates.
        loadDetectors();


        // Both browse actions come from the same factory, so actionPerformed tells them apart by
        // object identity rather than by content.
        this.startAction = ManageProjectUtils.getStartAction(this);
        this.cancelAction = ManageProjectUtils.getCancelAction(this);
        this.browseSourceAction = ManageProjectUtils.getBrowseAction(this);
        this.browseTargetAction = ManageProjectUtils.getBrowseAction(this);

        this.sourceField = OrbitComponents.createTextFieldNotEditable();
        this.targetField = OrbitComponents.createTextField();
        this.progressBar = new ToolProgressBar();


        new DropTextField(sourceField, this);
        // Removing the drop target keeps drag-and-drop to the source field only; the target is set
        // by typing or by the save dialog.
        targetField.setDropTarget(null);
        // Typing in the target field triggers keyReleased, which re-evaluates whether Start can be
        // enabled for the new path.
        targetField.addKeyListener(this);

        crsField = OrbitLookAndFeel.getCRSSelectionTextField();
        crsButton = OrbitLookAndFeel.getCRSSelectionButton();
        crsButton.addActionListener(this);

        // The panel registers itself as fence listener, so any change to the drawn fence reaches
        // changedDataSet and refreshes the area label and the enabled state.
        fenceComponent = new FenceComponent(this.application, "DEM", true, true, false, false, false, true, false, true);
        fenceComponent.setZoomToDataSet(false);
        fenceComponent.setSuffixName("Create DEM");
        fenceComponent.setShowFenceDataSetInDataSetList(false);
        fenceComponent.setShowFenceAsOverlay(true);
        fenceComponent.addFenceListener(this);
        JPanel panel1 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel1.add(fenceComponent.getComponent());

        // Area panel
        this.surfaceLabel = ManageProjectUtils.getLabelSurface();
        // Starts empty; updateAreaDelimitation fills it with the fence surface once a fence data
        // set exists.
        this.areaLabel = OrbitComponents.createLabel("");
        // Target panel
        this.overwriteLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
        this.overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        // Starts selected; the worker thread reads it after a successful run.
        this.addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);
        JPanel overwritePanel = OrbitComponents.createPanel(new HorizontalLayout());
        overwritePanel.add(overwriteCheckBox, HorizontalLayout.place(0));
        overwritePanel.add(overwriteLabel, HorizontalLayout.place(0));

        // Panel for the source layout
        JPanel panel2 = OrbitLookAndFeel.createSideBarPanel();
        panel2.add(ManageProjectUtils.fileSelectionPanel(this.sourceField, this.browseSourceAction), VerticalLayout.place(0, true, false));
        this.sourcePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        this.sourcePanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        this.sourcePanel.add(panel2, VerticalLayout.place(5, true));

        // Panel for the target layout
        JPanel filePanel = ManageProjectUtils.fileSelectionPanel(this.targetField, this.browseTargetAction);
        // Returned panel is not kept; the CRS field is still checked by updateEnabled and
        // doCreate, but only when it is showing.
        OrbitLookAndFeel.getCRSSelectionPanel(crsField, crsButton);
        JPanel panel3 = OrbitLookAndFeel.createSideBarPanel();
        panel3.add(filePanel, VerticalLayout.place(0, true, false));
        panel3.add(overwritePanel, VerticalLayout.place(5, true, false));
        panel3.add(this.addResultCheckBox, VerticalLayout.place(0, true, false));
        this.targetPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        this.targetPanel.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        this.targetPanel.add(panel3, VerticalLayout.place(5, true));


        // Panel for the area layout
        JPanel panel4 = OrbitComponents.createPanel(new HorizontalLayout());
        panel4.add(this.surfaceLabel, HorizontalLayout.place(0));
        panel4.add(this.areaLabel, HorizontalLayout.place(0));
        JPanel panel5 = OrbitLookAndFeel.createSideBarPanel();
        panel5.add(panel1, VerticalLayout.place(0, true));
        panel5.add(panel4, VerticalLayout.place(0, false));
        this.areaPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        this.areaPanel.add(ManageProjectUtils.getHeadingAreaDelimitation(), VerticalLayout.place(0, true));
        this.areaPanel.add(panel5, VerticalLayout.place(5, true));

        // Panel for the source options layout
        JPanel opcSourceOptionsTable = ParameterDetector.getTablePanel(opcPreferences, "algorithm", opcSourceParameters);
        // An options section is created only when its table has at least one component; otherwise
        // the field stays null and refreshLayout leaves that section out.
        if (opcSourceOptionsTable.getComponentCount() > 0) {
            JPanel panel6 = OrbitLookAndFeel.createSideBarPanel();
            panel6.add(opcSourceOptionsTable, VerticalLayout.place(0, true));
            this.opcSourceOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
            this.opcSourceOptionsPanel.add(ManageProjectUtils.getHeadingSourceOptions(), VerticalLayout.place(0));
            this.opcSourceOptionsPanel.add(panel6, VerticalLayout.place(5, true));
        }

        // Panel for the target options layout
        JPanel opcTargetOptionsTable = ParameterDetector.getTablePanel(opcPreferences, "algorithm", opcTargetParameters);
        // Same pattern as the source options: with no editable target parameters for point clouds,
        // opcTargetOptionsPanel remains null.
        if (opcTargetOptionsTable.getComponentCount() > 0) {
            JPanel panel7 = OrbitLookAndFeel.createSideBarPanel();
            panel7.add(opcTargetOptionsTable, VerticalLayout.place(0, true));
            this.opcTargetOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
            this.opcTargetOptionsPanel.add(ManageProjectUtils.getHeadingTargetOptions(), VerticalLayout.place(0));
            this.opcTargetOptionsPanel.add(panel7, VerticalLayout.place(5, true));
        }

        // Panel for the source options layout
        JPanel ovfSourceOptionsTable = ParameterDetector.getTablePanel(ovfPreferences, "algorithm", ovfSourceParameters);
        // Vector/TIN source options, built from ovfPreferences the same way as the point-cloud
        // ones.
        if (ovfSourceOptionsTable.getComponentCount() > 0) {
            JPanel panel8 = OrbitLookAndFeel.createSideBarPanel();
            panel8.add(ovfSourceOptionsTable, VerticalLayout.place(0, true));
            this.ovfSourceOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
            this.ovfSourceOptionsPanel.add(ManageProjectUtils.getHeadingSourceOptions(), VerticalLayout.place(0));
            this.ovfSourceOptionsPanel.add(panel8, VerticalLayout.place(5, true));
        }

        // Panel for the target options layout
        JPanel ovfTargetOptionsTable = ParameterDetector.getTablePanel(ovfPreferences, "algorithm", ovfTargetParameters);
        // Vector/TIN target options; stays null when there are no editable target parameters.
        if (ovfTargetOptionsTable.getComponentCount() > 0) {
            JPanel panel9 = OrbitLookAndFeel.createSideBarPanel();
            panel9.add(ovfTargetOptionsTable, VerticalLayout.place(0, true));
            this.ovfTargetOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
            this.ovfTargetOptionsPanel.add(ManageProjectUtils.getHeadingTargetOptions(), VerticalLayout.place(0));
            this.ovfTargetOptionsPanel.add(panel9, VerticalLayout.place(5, true));
        }

        // Panel for the source options layout
        JPanel omiSourceOptionsTable = ParameterDetector.getTablePanel(omiPreferences, "algorithm", omiSourceParameters);
        // Raster source options; applyMissingSampleValue later writes detected no-data values into
        // this detector's parameters.
        if (omiSourceOptionsTable.getComponentCount() > 0) {
            JPanel panel10 = OrbitLookAndFeel.createSideBarPanel();
            panel10.add(omiSourceOptionsTable, VerticalLayout.place(0, true));
            this.omiSourceOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
            this.omiSourceOptionsPanel.add(ManageProjectUtils.getHeadingSourceOptions(), VerticalLayout.place(0));
            this.omiSourceOptionsPanel.add(panel10, VerticalLayout.place(5, true));
        }

        // Panel for the target options layout
        JPanel omiTargetOptionsTable = ParameterDetector.getTablePanel(omiPreferences, "algorithm", omiTargetParameters);
        // Raster target options; like the others, left null when the table is empty.
        if (omiTargetOptionsTable.getComponentCount() > 0) {
            JPanel panel11 = OrbitLookAndFeel.createSideBarPanel();
            panel11.add(omiTargetOptionsTable, VerticalLayout.place(0, true));
            this.omiTargetOptionsPanel = OrbitComponents.createPanel(new VerticalLayout());
            this.omiTargetOptionsPanel.add(ManageProjectUtils.getHeadingTargetOptions(), VerticalLayout.place(0));
            this.omiTargetOptionsPanel.add(panel11, VerticalLayout.place(5, true));
        }


        // Start and Cancel buttons and the progress bar sit together at the bottom; refreshLayout
        // always appends this panel last.
        this.actionPanel = ManageProjectUtils.actionPanel(
                OrbitNaming.getCreateText(),
                startAction.createButton(),
                cancelAction.createButton(),
                progressBar.getComponent());

        // Create panel with a vertical layout
        this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));

        // Refresh components enabled
        updateEnabled(true);
        // Update the target field
        updateTargetFileName();
        // Refresh the panel layout
        refreshLayout();
    }

    /**
     * Load parameter detectors.
     */
    private void loadDetectors() {
        // Any exception while querying the creator is logged and swallowed, so the panel is still
        // built with whatever detectors and lists were created before the failure.
        try {

            // Three separate detectors share one preference manager, so switching the source type
            // keeps each type's edited values apart.
            opcPreferences = new PreferenceDetector(desktop.getPreferenceManager());
            ovfPreferences = new PreferenceDetector(desktop.getPreferenceManager());
            omiPreferences = new PreferenceDetector(desktop.getPreferenceManager());

            // If no DEM creator is registered, none of the six parameter lists is created and all
            // stay null.
            FeatureCreator creator = CreatorManager.findCreator(CreatorManager.TYPE_DEM);
            if (creator != null) {
                // Each list is created even when the creator returns null or an empty definition
                // array, so an unsupported type gives an empty list rather than null.
                opcSourceParameters = new ArrayList<ParameterDetector>();
                // Definitions are requested per source extension; the same extension keys are
                // later used in refreshLayout and doCreate.
                DetectionPropertyDefinition[] list = creator.getDetectionPropertySourceList("opc");
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        DetectionPropertyDefinition pdef = list[i];
                        // Only editable definitions become UI parameters; the others are left to
                        // the creator's own handling.
                        if (pdef.isEditable()) {
                            ParameterDetector pd = new ParameterDetector(pdef);
                            Message.print("DEMSidePanel", "- Add source parameter (DEM from OPC) : " + pd.getName());
                            // Registering this panel as edit listener routes parameter edits to
                            // the IParameterListener methods at the end of the class.
                            pd.setEditMode(this);
                            opcSourceParameters.add(pd);
                        }
                    }
                    // Logs how many editable parameters survived the filter; this line is skipped
                    // when the creator returned no definitions.
                    Message.print("DEMSidePanel", "Number of source parameters (DEM from OPC) : " + opcSourceParameters.size());
                }

                // Target-side parameters for point-cloud sources, filtered in the same way as the
                // source side.
                opcTargetParameters = new ArrayList<ParameterDetector>();
                list = creator.getDetectionPropertyTargetList("opc");
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        DetectionPropertyDefinition pdef = list[i];
                        if (pdef.isEditable()) {
                            ParameterDetector pd = new ParameterDetector(pdef);
                            Message.print("DEMSidePanel", "- Add target parameter (DEM from OPC) : " + pd.getName());
                            pd.setEditMode(this);
                            opcTargetParameters.add(pd);
                        }
                    }
                    Message.print("DEMSidePanel", "Number of target parameters (DEM from OPC) : " + opcTargetParameters.size());
                }

                // The ovf block is logged as "TIN", matching doCreate, which treats an .ovf source
                // as a TIN.
                ovfSourceParameters = new ArrayList<ParameterDetector>();
                list = creator.getDetectionPropertySourceList("ovf");
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        DetectionPropertyDefinition pdef = list[i];
                        if (pdef.isEditable()) {
                            ParameterDetector pd = new ParameterDetector(pdef);
                            Message.print("DEMSidePanel", "- Add source parameter (DEM from TIN) : " + pd.getName());
                            pd.setEditMode(this);
                            ovfSourceParameters.add(pd);
                        }
                    }
                    Message.print("DEMSidePanel", "Number of source parameters (DEM from TIN) : " + ovfSourceParameters.size());
                }

                // Target-side TIN parameters, filtered for editability as above.
                ovfTargetParameters = new ArrayList<ParameterDetector>();
                list = creator.getDetectionPropertyTargetList("ovf");
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        DetectionPropertyDefinition pdef = list[i];
                        if (pdef.isEditable()) {
                            ParameterDetector pd = new ParameterDetector(pdef);
                            Message.print("DEMSidePanel", "- Add target parameter (DEM from TIN) : " + pd.getName());
                            pd.setEditMode(this);
                            ovfTargetParameters.add(pd);
                        }
                    }
                    Message.print("DEMSidePanel", "Number of target parameters (DEM from TIN) : " + ovfTargetParameters.size());
                }

                // Raster-source parameters; their values can later be overwritten by
                // applyMissingSampleValue.
                omiSourceParameters = new ArrayList<ParameterDetector>();
                list = creator.getDetectionPropertySourceList("omi");
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        DetectionPropertyDefinition pdef = list[i];
                        if (pdef.isEditable()) {
                            ParameterDetector pd = new ParameterDetector(pdef);
                            Message.print("DEMSidePanel", "- Add source parameter (DEM from OMI) : " + pd.getName());
                            pd.setEditMode(this);
                            omiSourceParameters.add(pd);
                        }
                    }
                    Message.print("DEMSidePanel", "Number of source parameters (DEM from OMI) : " + omiSourceParameters.size());
                }

                // Target-side raster parameters, the last of the six lists.
                omiTargetParameters = new ArrayList<ParameterDetector>();
                list = creator.getDetectionPropertyTargetList("omi");
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        DetectionPropertyDefinition pdef = list[i];
                        if (pdef.isEditable()) {
                            ParameterDetector pd = new ParameterDetector(pdef);
                            Message.print("DEMSidePanel", "- Add target parameter (DEM from OMI) : " + pd.getName());
                            pd.setEditMode(this);
                            omiTargetParameters.add(pd);
                        }
                    }
                    Message.print("DEMSidePanel", "Number of target parameters (DEM from OMI) : " + omiTargetParameters.size());
                }

            }

        } catch (Exception ex) {
            // A failure is only logged; the lists built so far stay in place for the constructor.
            Message.printError("DEMSidePanel", ex, "Error while getting parameters");
        }
    }

    /**
     * Gets UI panel.
     * @return a panel 
     */
    public JPanel getPanel() {
        // The constructor builds and fills this panel, and refreshLayout rebuilds its contents in
        // place, so the same instance can be embedded once.
        return panel;
    }

    /**
     * Refresh UI components layout (sources and target options).
     */
    private void refreshLayout() {
        // The panel is cleared and rebuilt each time, so the sections shown always match the
        // current source extension.
        panel.removeAll();
        panel.add(sourcePanel, VerticalLayout.place(5, 0.5f, true, false));
        // The source extension alone decides which options panels appear; the file's contents are
        // checked only by isValidSource when the source is chosen.
        String source = sourceField.getText();

        // Only point-cloud sources get the area panel, matching doCreate, which applies the fence
        // solely when fromOPC is true.
        if (Files.hasExtension(source, "opc")) {
            if (opcSourceOptionsPanel != null) {
                panel.add(opcSourceOptionsPanel, VerticalLayout.place(5, 0.5f, true, false));
            }
            panel.add(targetPanel, VerticalLayout.place(5, 0.5f, true, false));
            panel.add(areaPanel, VerticalLayout.place(5, 0.5f, true, false));
            if (opcTargetOptionsPanel != null) {
                // The last options panel is placed with the final flag true, the same flag the
                // target panel gets when no source type matches.
                panel.add(opcTargetOptionsPanel, VerticalLayout.place(5, 0.5f, true, true));
            }
        } else if (Files.hasExtension(source, "ovf")) {
            // Vector/TIN sources show their options but no area section.
            if (ovfSourceOptionsPanel != null) {
                panel.add(ovfSourceOptionsPanel, VerticalLayout.place(5, 0.5f, true, false));
            }
            panel.add(targetPanel, VerticalLayout.place(5, 0.5f, true, false));
            if (ovfTargetOptionsPanel != null) {
                panel.add(ovfTargetOptionsPanel, VerticalLayout.place(5, 0.5f, true, true));
            }
        } else if (Files.hasExtension(source, "omi")) {
            // Raster sources also show no area section.
            if (omiSourceOptionsPanel != null) {
                panel.add(omiSourceOptionsPanel, VerticalLayout.place(5, 0.5f, true, false));
            }
            panel.add(targetPanel, VerticalLayout.place(5, 0.5f, true, false));
            if (omiTargetOptionsPanel != null) {
                panel.add(omiTargetOptionsPanel, VerticalLayout.place(5, 0.5f, true, true));
            }
        } else {
            // With an empty or unknown source only source, target and action sections remain, and
            // the target panel takes the final layout flag.
            panel.add(targetPanel, VerticalLayout.place(5, 0.5f, true, true));
        }
        // The action panel is always last, whatever the source type.
        panel.add(actionPanel, VerticalLayout.place(5, 0.5f, true, false));
        // Revalidate and repaint are needed after removeAll/add so Swing lays out and redraws the
        // new component set.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Find the value of the missing sample for a OMI file.
     *
     * @param omiFilename OMI filename.
     * @return The value or null if nothing found.
     */
    private static Double findMissingSampleValue(String omiFilename) {
        // Tries four sources in order and returns the first value found: the .dem properties, the
        // .olg legend, the DEM minimum, and finally the lowest OMI value.
        try {
            // Non-raster sources return null, so applyMissingSampleValue changes nothing for
            // point-cloud or vector sources.
            if (!Files.hasExtension(omiFilename, "omi")) {
                return null;
            }

            // Sibling files share the base name; for example a.omi is checked against a.dem here
            // and a.olg below.
            String demFilename = Files.replaceExtension(omiFilename, "dem");
            if (FileSystem.exists(demFilename)) {
                Properties properties = Resources.getProperties(demFilename);
                if (properties != null) {
                    // An explicit "missing.samplevalue" property wins; if its text does not parse,
                    // Numbers.getDouble gets FeatureAttributes.MISSING_VALUE as the default.
                    String missingSampleValueStr = properties.getProperty("missing.samplevalue", null);
                    if (missingSampleValueStr != null) {
                        return Numbers.getDouble(missingSampleValueStr, FeatureAttributes.MISSING_VALUE);
                    }
                }
            }
            // Second choice is the legend: the first image-renderer setup with an
            // "Image.MissingSampleValue" modifier supplies the value.
            String olgFilename = Files.replaceExtension(omiFilename, "olg");
            if (FileSystem.exists(olgFilename)) {
                Legend legend = LegendStore.readLegend(olgFilename);
                if (legend != null) {
                    for (int i = 0; i < legend.size(); i++) {
                        LegendSetup legendSetup = legend.get(i);
                        // Setups drawn by other renderers are skipped, so only image legends can
                        // give the value.
                        if (legendSetup.getRenderer() instanceof ImageRenderer) {
                            ModifierSet modifierSet = legendSetup.getModifierSet();
                            if (modifierSet != null) {
                                // The modifier's raw default value is used as stored in the legend
                                // file, parsed with the same fallback as above.
                                Modifier modifier = modifierSet.find("Image.MissingSampleValue", null);
                                if (modifier != null) {
                                    String missingSampleValueStr = modifier.getRawDefaultValue();
                                    if (missingSampleValueStr != null) {
                                        return Numbers.getDouble(missingSampleValueStr, FeatureAttributes.MISSING_VALUE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Third choice: if the .dem exists but gave no property, the loaded DEM's minimum is
            // used as the missing value.
            if (FileSystem.exists(demFilename)) {
                // An empty Properties object loads the DEM with no extra settings, only its
                // location.
                DataSetLocation dataSetLocation = new DataSetLocation("dem", demFilename, null);
                DEMDataType demDataType = new DEMDataType(dataSetLocation, new Properties());
                DEM dem = demDataType.getDEM();
                if (dem != null) {
                    return dem.getMin();
                }
            }
            // Last choice reads the image itself; this runs even when no .dem or .olg file exists.
            return DemUtils.getLowestOMIValue(omiFilename);

        } catch (Exception ex) {
            // Any failure in the chain is logged and the method returns null, so no parameter is
            // changed.
            Message.printError("DEMSidePanel", ex, "Error while getting missing sample value.");
        }
        return null;
    }

    /**
     * Check if the input source is valid or not (file doesn't exists, OPC
     * file... etc.)
     * @param source Source filename.
     * @return true means the source is valid.
     */
    private static boolean isValidSource(String source) {

        // Opens the data set through a fresh client and checks that its kind matches the
        // extension, for example that an .ovf really holds a TIN.
        try {
            boolean ok = false;
            // The three branches differ only in the type check: point cloud for .opc, TIN for .ovf
            // and raster for .omi.
            if (Files.hasExtension(source, "opc")) {
                // Each branch creates its own client and closes it in finally, so nothing stays
                // open after the check.
                I_OrbitClient client = OrbitClientFactory.create();
                try {
                    client.open();
                    I_DataSet dataSet = client.openDataSet(source);
                    if (dataSet != null) {
                        // A data set that opens but is of the wrong kind makes ok false and the
                        // source is rejected.
                        ok = ResourceUtils.isPointCloudDataSet(dataSet);
                    }
                } finally {
                    client.close();
                }
                return ok;
            } else if (Files.hasExtension(source, "ovf")) {
                I_OrbitClient client = OrbitClientFactory.create();
                try {
                    client.open();
                    I_DataSet dataSet = client.openDataSet(source);
                    if (dataSet != null) {
                        ok = ResourceUtils.isTinDataSet(dataSet);
                    }
                } finally {
                    client.close();
                }
                return ok;
            } else if (Files.hasExtension(source, "omi")) {
                I_OrbitClient client = OrbitClientFactory.create();
                try {
                    client.open();
                    I_DataSet dataSet = client.openDataSet(source);
                    if (dataSet != null) {
                        ok = ResourceUtils.isRasterDataSet(dataSet);
                    }
                } finally {
                    client.close();
                }
                return ok;
            }
        } catch (Exception ex) {
            Message.printError("DEMSidePanel", ex, "Error while check the source input.");
        }

        // Reached for unknown extensions and after any exception, so both count as invalid.
        return false;
    }

    /**
     * Gets file corresponding to the 3d data source.
     * @return a file otherwise null;
     */
    private File getSourceFile() {
        // Returns the source only when it has a known extension and exists on disk; updateFence
        // and updateEnabled use null to mean "no usable source".
        String sourceStr = sourceField.getText();
        if (ManageProjectUtils.isFileWithExtension(sourceExtensions, sourceStr)) {
            File sourceFile = new File(sourceStr);
            // A path with a valid extension that does not exist also gives null.
            if (sourceFile.exists()) {
                return sourceFile;
            }
        }
        return null;
    }

    /**
     * Apply missing sample value definition for DEM from raster input file. 
     */
    private void applyMissingSampleValue() {
        // Only raster sources get a value, because findMissingSampleValue returns null for any
        // other extension.
        String sourceString = sourceField.getText();
        if (sourceString.trim().length() > 0) {
            // The lookup may read up to three files, so it is done once when the source changes
            // rather than at creation time.
            Double missingSampleValue = findMissingSampleValue(sourceString);
            if (missingSampleValue != null) {
                // Only the raster detector is updated; the point-cloud and TIN parameter sets are
                // left alone.
                TreeMap<String, Object> editParameters = omiPreferences.getEditParameters();
                // Only keys already in the map are overwritten; putting to an existing key during
                // keySet iteration does not change the map's structure.
                for (Iterator<String> it = editParameters.keySet().iterator(); it.hasNext();) {
                    String parameterName = it.next();
                    if (parameterName.equals("demcreator.source_invalid_value")
                            || parameterName.equals("demcreator.target_invalid_value")) {
                        // Source and target invalid values both get the same number, so the
                        // missing samples of the input stay missing in the DEM.
                        editParameters.put(parameterName, missingSampleValue);
                    }
                }
                // Writing the map back pushes the new values into the visible option components as
                // well as the stored parameters.
                omiPreferences.setParametersAndComponents(editParameters);
            }
        }
    }

    /**
     * Update target field name with a default name based on the filename of the source file.
     */
    private void updateTargetFileName() {
        // Fills in a default target derived from the source, replacing whatever was typed before.
        String sourceStr = sourceField.getText();
        if (sourceStr.trim().length() == 0) {
            // With no source the field holds just the extension, which also serves as the starting
            // name in the save dialog.
            targetField.setText(".omi");
        } else {
            // The extension is switched to omi first, so the derived name always ends in .omi
            // whatever the source type.
            sourceStr = Files.replaceExtension(sourceStr, "omi");
            // The three parts are rejoined with "_dem" inserted before the last part; with
            // directory, base name and extension parts, /data/site.opc becomes /data/site_dem.omi.
            String[] tab = Files.split3(sourceStr);
            String targetStr = tab[0] + tab[1] + "_dem" + tab[2];
            targetField.setText(targetStr);
        }
    }

    /**
     * Update CRS name.
     */
    private void updateCrs() {
        // Cleared first so a failed or CRS-less lookup leaves the field empty rather than showing
        // the previous source's CRS.
        crsField.setText("");
        String sourceString = sourceField.getText();
        // A blank source skips the lookup and leaves the field empty.
        if (sourceString.trim().length() != 0) {
            try {
                File sourceFile = new File(sourceString);
                // A short-lived client is opened only to read the data set description, then
                // closed in finally.
                I_OrbitClient client = OrbitClientFactory.create();
                try {
                    client.open();
                    I_DataSet dataSet = client.openDataSet(sourceFile.getPath());
                    // Get CRS and fill the field
                    if (dataSet != null) {
                        // The CRS string is copied as is; updateEnabled later checks that
                        // CRSFactory can resolve it.
                        String crsString = dataSet.getDataSetDescription().getCRS();
                        if (crsString != null) {
                            crsField.setText(crsString);
                        }
                    }
                } finally {
                    client.close();
                }
            } catch (Exception ex) {
                Message.printError("DEMSidePanel", ex, "Error while update CRS field");
            }
        }
    }

    /**
     * Update the fence which corresponds to the 3D data source.
     */
    private void updateFence() {
        // Points the fence component at the source's folder and file, so a fence is drawn and
        // stored next to the source.
        try {
            // No usable source clears both the fence directory and the data file in the fence
            // component.
            File sourceFile = getSourceFile();
            if (sourceFile == null) {
                fenceComponent.setFenceDirectory(null, null);
                fenceComponent.setPointCloudFile(null);
            } else {
                // The fence file lives in the source's directory and takes its name from the base
                // name; for site.opc it becomes site_dem_fence.ovf.
                File fileDirectory = sourceFile.getParentFile();
                String[] tab = Files.split3(sourceFile.getAbsolutePath());
                String fenceName = tab[1] + "_dem_fence.ovf";
                fenceComponent.setFenceDirectory(fileDirectory, fenceName);
                // The source file is handed to the fence component under this name whatever its
                // type, not only for point clouds.
                fenceComponent.setPointCloudFile(sourceFile);
            }
        } catch (Exception ex) {
            Message.printError("DEMSidePanel", ex, "Error while update fence component.");
        }
    }

    /**
     * Update the area limitation.
     */
    private void updateAreaDelimitation() {
        // Keeps the shared fence, fenceCrs and area label in step with the fence component's
        // current data set; it must run after updateFence on a source change.
        try {
            // No fence data set clears all three values, and doCreate then applies no area limit.
            I_DataSet fenceDataSet = fenceComponent.getFenceDataSet();
            if (fenceDataSet == null) {
                // Clearing fence and fenceCrs together keeps doCreate's check for both consistent.
                areaLabel.setText("");
                fence = null;
                fenceCrs = null;
            } else {
                // The polygon is taken from the data set here so doCreate can copy it later
                // without touching the fence component.
                fence = FenceController.getFence(fenceDataSet);
                fenceCrs = fenceDataSet.getDataSetDescription().getCRS();
                // The label shows the fence surface, worked out from the polygon in its own CRS.
                areaLabel.setText(ControlManager.getAreaSurface(fence, fenceCrs));
            }
        } catch (Exception ex) {
            Message.printError("DEMSidePanel", ex, "Error while update area delimitation.");
        }
    }

    /**
     * Update components enabled.
     * @param resetProgressBar True to reset the progress bar.
     */
    protected void updateEnabled(boolean resetProgressBar) {
        // While a run is active every input is locked and only Cancel stays usable, so parameters
        // cannot change under doCreate.
        if (creationThread != null) {
            browseSourceAction.setEnabled(false);
            sourceField.setEnabled(false);
            browseTargetAction.setEnabled(false);
            targetField.setEnabled(false);
            surfaceLabel.setEnabled(false);
            areaLabel.setEnabled(false);
            crsField.setEnabled(false);
            crsButton.setEnabled(false);
            overwriteCheckBox.setEnabled(false);
            addResultCheckBox.setEnabled(false);
            // Option editors of all three types are disabled, including the hidden ones.
            opcPreferences.disabledComponents();
            ovfPreferences.disabledComponents();
            omiPreferences.disabledComponents();
            // Disabling the fence component also stops changedDataSet from doing work, since it
            // returns early while the source field is disabled.
            fenceComponent.enabledComponents(false);
            startAction.setEnabled(false);
            // Cancel is the only action enabled during a run; Start stays off until the worker's
            // finally block clears creationThread.
            cancelAction.setEnabled(true);
        } else {
            // Source
            browseSourceAction.setEnabled(true);
            sourceField.setEnabled(true);
            // Target
            boolean enabled = ManageProjectUtils.hasInput(sourceField);
            browseTargetAction.setEnabled(enabled);
            targetField.setEnabled(enabled);

            String source = sourceField.getText();
            String target = targetField.getText();

            // Options and Start require four things: a known source extension, an .omi target, an
            // existing source file, and an existing target parent directory.
            enabled = false;
            // For example, an existing a.opc with target /out/a_dem.omi passes when /out exists; a
            // target without a parent folder, such as a bare name, fails.
            if (ManageProjectUtils.isFileWithExtension(sourceExtensions, source)
                    && Files.hasExtension(target, "omi")) {
                File sourceFile = new File(source);
                File targetFile = new File(target);
                if (sourceFile.exists() && targetFile.getParentFile() != null && targetFile.getParentFile().exists()) {
                    enabled = true;
                }
            }

            // The option editors of all three types follow the same flag together; refreshLayout
            // decides which of them is visible.
            if (enabled) {
                surfaceLabel.setEnabled(true);
                areaLabel.setEnabled(true);
                crsField.setEnabled(true);
                crsButton.setEnabled(true);
                overwriteCheckBox.setEnabled(true);
                addResultCheckBox.setEnabled(true);
                opcPreferences.enabledComponents(null, null);
                ovfPreferences.enabledComponents(null, null);
                omiPreferences.enabledComponents(null, null);
            } else {
                surfaceLabel.setEnabled(false);
                areaLabel.setEnabled(false);
                crsField.setEnabled(false);
                crsButton.setEnabled(false);
                overwriteCheckBox.setEnabled(false);
                addResultCheckBox.setEnabled(false);
                opcPreferences.disabledComponents();
                ovfPreferences.disabledComponents();
                omiPreferences.disabledComponents();
            }

            // The fence is enabled on its own test: any existing source with a known extension,
            // whatever the target.
            fenceComponent.enabledComponents(getSourceFile() != null);

            // The CRS must resolve through CRSFactory only when the field is on screen; an
            // unresolvable CRS then blocks Start while the other options stay enabled.
            if (crsField.isShowing()) {
                String crsText = crsField.getText();
                CRS crs = CRSFactory.findCRS(crsText);
                if (crs == null) {
                    enabled = false;
                }
            }

            // The overwrite check can further clear the flag and sets the red-dot label for an
            // existing target file.
            enabled = ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheckBox, overwriteLabel, enabled, targetField.getText());

            // Start is enabled only when every check above has passed, and Cancel is always off
            // when idle.
            startAction.setEnabled(enabled);
            cancelAction.setEnabled(false);
            // The worker's completion passes false here, so the progress bar keeps its final state
            // after a run.
            if (resetProgressBar) {
                progressBar.resetTask();
            }
        }
    }

    /**
     * Handles the two plain Swing controls: the CRS chooser button and the overwrite check box.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == crsButton) {
            String crsStr = crsField.getText();
            // A blank field opens the chooser with no preselected CRS.
            if (crsStr.trim().length() == 0) {
                crsStr = null;
            }
            // The chooser's result replaces the field text, and updateEnabled then re-checks it
            // with CRSFactory.
            crsStr = CRSChooser.editCRS(desktop, panel, crsStr);

            crsField.setText(crsStr);
            updateEnabled(true);
        } else if (e.getSource() == overwriteCheckBox) {
            // Ticking or clearing overwrite changes the red-dot check, so Start must be
            // re-evaluated.
            updateEnabled(true);
        }
    }

    /**
     * Button action.
     * @param action The action.
     */
    @Override
    public void actionPerformed(ToolAction action) {
        // Actions are matched by identity, since the two browse actions come from the same factory
        // method.
        if (action == browseSourceAction) {
            String currentFile = sourceField.getText();
            String selectMessage = Settings.getLanguage("torvibex_tools.create_dem.select.file.title",
                    "Select File");
            // The open dialog goes through the license restriction helper with the three source
            // formats.
            String filename = DataLicenseTypeRestrictions.selectReadFile(selectMessage, panel, currentFile, sourceExtensions, sourceDescriptions);
            if (filename != null) {
                // A chosen file that fails isValidSource is silently ignored and the previous
                // source stays.
                if (isValidSource(filename)) {
                    sourceField.setText(filename);
                    // This chain matches dropText: missing value first, then target name, CRS and
                    // fence, then the area (which reads the fence set just before), layout, and
                    // finally the enabled state.
                    applyMissingSampleValue();
                    updateTargetFileName();
                    updateCrs();
                    updateFence();
                    updateAreaDelimitation();
                    refreshLayout();
                    // Last, because it reads the target text and the fence source that the steps
                    // above have just set.
                    updateEnabled(true);
                }
            }


        } else if (action == browseTargetAction) {
            // An empty target becomes ".omi" so the save dialog starts with the right extension.
            String target = targetField.getText();
            if (target.equals("")) {
                target = ".omi";
            }
            // The overwrite flag goes into the dialog through this Properties object and comes
            // back changed, so the dialog can switch the check box.
            Properties params = new Properties();
            params.put("overwrite", overwriteCheckBox.isSelected());
            String selectMessage = Settings.getLanguage("torvibex_tools.create_dem.save.file.title",
                    "Save File");
            target = FileSelection.selectWriteFile(selectMessage, panel, target, rasterExtensions, rasterDescriptions, params);
            if (target != null) {
                // The value is read back even when unchanged, so the check box always matches the
                // dialog's last state.
                boolean writeParam = (Boolean) params.get("overwrite");
                overwriteCheckBox.setSelected(writeParam);
                // Appending .omi keeps the target valid for the extension check in updateEnabled;
                // for example "out/site" becomes "out/site.omi".
                if (!target.endsWith(".omi")) {
                    target += ".omi";
                }
                targetField.setText(target);
            }
            // Runs even when the dialog was cancelled, which resets the progress bar.
            updateEnabled(true);

        } else if (action == this.startAction) {
            // Target is read on the event thread before the worker starts; final so the anonymous
            // Runnable can capture it.
            final String targetFilename = targetField.getText();
            final File file = new File(targetFilename);

            // If the file exists and overwrite is not allowed, the run is refused and the progress
            // monitor reports it instead.
            boolean overwriteFile = ManageProjectUtils.overwriteExisting(overwriteCheckBox, file);
            Message.print("DEMSidePanel", "Overwrite existing? " + overwriteFile);
            if (!overwriteFile) {
                ManageProjectUtils.setProgressMonitorOverwriteExists(progressBar.getMonitor());
            } else {
                // The null check keeps a second click from starting another run while one is
                // active.
                if (creationThread == null) {
                    // Creation runs off the event thread so the UI stays responsive and Cancel can
                    // reach the progress monitor.
                    creationThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Any open entry for the target in the data set list is closed first,
                            // then the DEM is written, then the new file is added back if the user
                            // asked for it.
                            try {
                                // Close output file.
                                ManageProjectUtils.closeTargetResultInDataSetList(application.getDesktop(), new File[]{file});
                                // Do action
                                doCreate();
                                // Add result to the DataSetList
                                ManageProjectUtils.addTargetResultToDataSetList(application.getDesktop(), addResultCheckBox, new File[]{file}, false);
                            } catch (Exception ex) {
                                // A failure is logged and shown in an error dialog; the file is
                                // not added to the data set list.
                                Message.printError("DEMSidePanel", ex, "Error creating DEM.");
                                String selectMessage = Settings.getLanguage("torvibex_tools.create_dem.dialog.error.title",
                                        "Create DEM");
                                String errorBody = Settings.getLanguage("torvibex_tools.create_dem.dialog.error.message",
                                        "Error while creating DEM.");


                                MessageDialog.showErrorDialog(null, errorBody, selectMessage);
                            } finally {
                                // Clearing the field before the invokeLater call means
                                // updateEnabled sees the idle state and unlocks the UI.
                                creationThread = null;
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // False keeps the progress bar's final state, so the user
                                        // can still see how the run ended.
                                        updateEnabled(false);
                                    }
                                });
                            }
                        }
                    });
                    // The field is set before start, so the updateEnabled call just below sees the
                    // busy state and locks the UI.
                    creationThread.start();
                    updateEnabled(true);
                }
            }

        } else if (action == cancelAction) {
            // Cancel is disabled at once so it cannot be requested twice; the creator is expected
            // to watch the monitor, and the worker's finally restores the UI.
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        }
    }

    /**
     * Do DEM creation.
     */
    protected void doCreate() throws Exception {
        // Runs on the worker thread; reads the source, target, CRS and fence state as the UI left
        // them when Start was pressed.
        FeatureCreator creator = CreatorManager.findCreator(CreatorManager.TYPE_DEM);
        // A missing creator only logs an error and returns, so the worker adds the untouched
        // target to the list as if creation succeeded.
        if (creator == null) {
            Message.printError("DEMSidePanel", "Can't create DEM!");
            return;
        }

        String filename = sourceField.getText();
        Message.print("DEMSidePanel", "Source filename : " + filename);
        // The three flags come from the extension only; exactly one can be true for a source
        // accepted by isValidSource.
        boolean fromOPC = Files.hasExtension(filename, "opc");
        Message.print("DEMSidePanel", "DEM from OPC? " + fromOPC);
        boolean fromTIN = Files.hasExtension(filename, "ovf");
        Message.print("DEMSidePanel", "DEM from TIN? " + fromTIN);
        boolean fromOMI = Files.hasExtension(filename, "omi");
        Message.print("DEMSidePanel", "DEM from OMI? " + fromOMI);

        String targetFilename = targetField.getText();
        Message.print("DEMSidePanel", "Target filename : " + targetFilename);

        // The target CRS is sent only when the CRS field is showing; otherwise the key is left out
        // of the parameters.
        String targetCrs = null;
        if (crsField.isShowing()) {
            targetCrs = crsField.getText();
            Message.print("DEMSidePanel", "Target CRS : " + targetCrs);
        }
        SpatialArea sa2d = null;
        String sa2dCrs = null;
        // Only point-cloud sources take an area limit, and only when both fence and fenceCrs were
        // captured by updateAreaDelimitation.
        if (fromOPC && fence != null && fenceCrs != null) {
            // The fence is copied, so the creator works on its own polygon rather than the one
            // shared with the panel.
            sa2d = new SpatialArea(fence.copy(true));
            sa2dCrs = fenceCrs;
        }
        Message.print("DEMSidePanel", "Area 2D : " + sa2d);
        Message.print("DEMSidePanel", "Area 2D CRS : " + sa2dCrs);

        // This empty map is used only if no extension matches; otherwise it is replaced by the
        // matching detector's edited values.
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        if (fromOPC) {
            parameters = opcPreferences.getEditParameters();
        } else if (fromTIN) {
            parameters = ovfPreferences.getEditParameters();
        } else if (fromOMI) {
            parameters = omiPreferences.getEditParameters();
        }
        // The source goes under "creator.dem_path" whatever its type, next to the target filename.
        parameters.put("creator.dem_path", filename);
        parameters.put("creator.target_filename", targetFilename);
        if (targetCrs != null) {
            parameters.put("creator.target_crs", targetCrs);
        }
        // The area limit is passed as a spatial object that carries its CRS, so the creator can
        // relate the fence to the data.
        if (sa2d != null) {
            parameters.put("creator.area_limitation", new CRSSpatialObject(sa2dCrs, sa2d));
        }

        // Print parameters
        PropertiesUtils.printParameters(parameters);

        // The empty second map and the shared progress monitor go to the creator; the monitor is
        // how Cancel reaches a running creation.
        creator.doAction(parameters, new TreeMap<>(), progressBar.getMonitor());
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    /**
     * Only key release is handled, because the field text already includes the typed character by
     * then.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        // Typing in the target changes the extension and folder checks, so Start is re-evaluated
        // on each key.
        if (e.getSource() == targetField) {
            updateEnabled(true);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Called after a drop on the source field; returning false rejects the file, true accepts it
     * and runs the same update chain as the browse action.
     */
    @Override
    public boolean dropText(JTextField field) {
        if (sourceField == field) {
            // A disabled source field means a run is active, so drops are refused during creation.
            if (!sourceField.isEnabled()) {
                return false;
            }
            // The dropped filename is read from the field itself.
            String filename = field.getText();
            // The license check comes first, then the extension, then the content check, which
            // opens the data set and costs the most.
            if (!DataLicenseTypeRestrictions.checkFileName(filename)) {
                return false;
            }
            if (!ManageProjectUtils.isFileWithExtension(sourceExtensions, filename)) {
                return false;
            }
            if (!isValidSource(filename)) {
                return false;
            }
            // Same order as after browsing: missing value, target name, CRS, fence, area, layout,
            // then the enabled state.
            applyMissingSampleValue();
            updateTargetFileName();
            updateCrs();
            updateFence();
            updateAreaDelimitation();
            refreshLayout();
            updateEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Parameter edits need no extra handling here; the detectors keep the edited values and
     * doCreate reads them at run time.
     */
    @Override
    public void change(String parameterName) {
    }  // From IParameterListener

    @Override
    public void enabledComponentsWithDependentParameterNames(String parameterName) {
    }  // From IParameterListener

    @Override
    public void selectComponentsWithDependentParameterNames(String parameterName) {
    }  // From IParameterListener

    /**
     * Reacts to fence edits by refreshing the area label and the enabled state.
     */
    @Override
    public void changedDataSet(FenceComponent component, I_DataSet dataSet, boolean newDataSet) {
        // The source field is disabled only while a run is active, so fence changes during
        // creation do not alter the fence or fenceCrs that doCreate may be reading.
        if (!sourceField.isEnabled()) {
            return;
        }
        // The area must be updated before updateEnabled so the shared fence matches what the user
        // just drew.
        updateAreaDelimitation();
        updateEnabled(true);
    }  // From IFenceListener
}
