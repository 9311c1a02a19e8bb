/*
 * Builds and drives the Swing side panel for volumetric analysis: open a project for a dataset,
 * set a fence area, choose a reference (a typed ground height with slider adjustment, or another
 * 3D dataset from a filtered combobox), edit detector parameters, then start or cancel the
 * analysis and show cut, fill, delta and sum. The current project lives in the single
 * volumeDataType field, which handlers check for null; opening, closing and deleting replace or
 * clear it and then call refreshProjectView. The opening, resetting, deleting and updatingComboBox
 * flags stop list and combobox callbacks from changing the reference selection while the panel
 * changes it itself.
 */
package com.torvibex.app.ext.volume.control;

import com.torvibex.app.ext.volume.VolumeExtension;
import com.torvibex.app.ext.volume.analyze.AnalyzeVolumeDetection;
import com.torvibex.app.ext.volume.datatype.VolumeDataType;
import com.torvibex.app.ext.volume.model.VolumeDetector;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterExtListener;
import com.torvibex.detection.listeners.DetectorParameterExtUpdater;
import com.torvibex.detection.model.DetectorAllParametersWindow;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.FenceComponent;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas2DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.Mapcanvas3DOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.MapcanvasGLOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.publics.IFenceListener;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.interactive.path3D.range.IRangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundHeightListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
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
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The volume datatype panel
 */
public final class ControlPanel implements DetectorParameterExtListener, IParameterListener, IFenceListener,
        IOverlayDrawContext, IRangeOfInterest,
        DataSetList.Listener, IManageProject, ViewGroundHeightListener, ToolAction.Listener, OColorButton.EditListener,
        ActionListener, FocusListener, ItemListener, KeyListener, ChangeListener {

    /**
     * Titles and labels are looked up through Settings.getLanguage, with the second argument used
     * as the text when no translation is found; VOLUMES_DIALOG_TITLE is passed to every project
     * dialog this panel shows.
     */
    public static final String VOLUMES_DIALOG_TITLE = Settings.getLanguage("volumes.dialog.title", "Volumes");
    public static final String VOLUMES_LABEL = Settings.getLanguage("volumes.label", "Volumes");
    public static final String VOLUMES_NAME = Settings.getLanguage("volumes.name", "Volumetric Analysis");

    /** volume datatype extension */
    private VolumeExtension extension;
    /** range of interest
     * (2D Area) configured for the fence.
     */
    private RangeOfInterestComponent rangeOfInterest;
    /** contains the editable project */
    private VolumeDataType volumeDataType;

    /**
     * Runs the volume analysis; its busy() result is the only input to isBusy, which
     * enabledComponents and the start action use to switch between start and cancel behaviour.
     */
    private AnalyzeVolumeDetection analyzeDetection;
    /** select a dataset and open/close a projectfile */
    private ManageProjectPanel projectPanel;
    /**
     * Identifiers passed unchanged to ManageProjectPanel and to
     * ManageProjectPanel.isProjectDataSet, so both the project selector and the reference combobox
     * keep only datasets that match them.
     */
    private ArrayList<String> projectIds;


    /**
     * Drives the "Show ground height" check box; when it fires, the views are re-rendered so
     * hasGroundPlane is asked again.
     */
    private ToolAction showGroundHeightAction;
    /**
     * One action for the start button: while an analysis is running the same action requests
     * cancellation instead of starting a new run.
     */
    private ToolAction startAction;

    /** fence with polygons about zones in the dataset */
    private FenceComponent fenceComponent;
    /**
     * Static label from ManageProjectUtils shown next to fenceSurfaceLabel, which holds the
     * project's fence surface text; both are enabled only when the fence directory exists.
     */
    private JLabel surfaceLabel;
    private JLabel fenceSurfaceLabel;
    /**
     * Holds ItemHolder entries: a first entry with a null object that stands for "no reference",
     * followed by one entry per eligible dataset; filled only by fillReferenceComboBox.
     */
    private JComboBox<ItemHolder> referenceComboBox;

    private JRadioButton dataSet3DRadio;
    private JRadioButton groundHeightRadio;
    /**
     * Container whose single child is swapped by updateReferenceArea between groundHeightPanel and
     * referenceComboBox, depending on the project's reference option.
     */
    private JPanel referencePanel;
    private JPanel groundHeightPanel;
    private JTextField groundHeightField;
    /**
     * Slider from 0 to 1000 whose midpoint 500 means no shift; stateChanged turns its offset from
     * 500 into a height shift added to referenceGroundHeight.
     */
    private JSlider adjustSlider;
    private JCheckBox showGroundHeightCheckBox;


    /**
     * Colour pickers for the cut and fill overlays; colorChanged writes a picked colour into the
     * open project and refreshProjectView loads the project's colours back into them.
     */
    private OColorButton cutColorButton;
    private OColorButton fillColorButton;
    /**
     * Read-only fields showing the project's cut, fill, delta and sum values; updateResultFields
     * rewrites all four together.
     */
    private JTextField cutField;
    private JTextField fillField;
    private JTextField deltaField;
    private JTextField sumField;
    private JLabel cutViewLabel;
    private JLabel fillViewLabel;
    private JLabel adjustLabel;

    private JButton startButton;
    /**
     * Its monitor is handed to the analysis run and is also used to request cancellation and to
     * show finished, failed, cancelled or stopped states.
     */
    private ToolProgressBar progressBar;

    private JLabel calcCutLabel;
    private JLabel calcFillLabel;
    private JLabel calcDeltaLabel;
    private JLabel calcSumLabel;

    private JButton allParametersButton;
    private JButton allParametersTextButton;
    /**
     * Non-null while a parameters window created by this panel is held; closeVolumeDataType and
     * the all-parameters button release it, and enabledComponents and change keep it in step with
     * the side panel.
     */
    private DetectorAllParametersWindow allParametersWindow;
    private JPanel parametersPanel;
    private JPanel mainPanel;
    private JPanel parametersContainer;



    /**
     * Base height the slider shifts from; it is set from the typed entry, from the project's
     * stored or default height on refresh, and from the default in groundHeightChanged, and each
     * of these also recentres the slider to 500.
     */
    private double referenceGroundHeight;
    /** Set while a project is opening; {@link DataSetList.Listener#changedItems(DataSetList)}
     * then does not refill the combobox.
     */
    private boolean opening;
    /** Set while the project is reset; {@link DataSetList.Listener#changedItems(DataSetList)}
     * then does not refill the combobox.
     */
    private boolean resetting;
    /** Set while the project is deleted; {@link DataSetList.Listener#changedItems(DataSetList)}
     * then does not refill the combobox.
     */
    private boolean deleting;
    /** Set while the reference combobox is filled; item events are ignored then */
    private boolean updatingComboBox;

    /**
     * Builds every control, wires this object as listener, registers the overlays and fills the
     * reference combobox. refreshAll runs before the dataset-list and ground-height listeners are
     * added, and volumeDataType is still null here, so all project controls start disabled and the
     * combobox gets the placeholder entry plus the eligible datasets.
     */
    public ControlPanel(VolumeExtension extension) {
        this.extension = extension;
        this.showGroundHeightAction = ToolActionFactory.create(
                "", "ext.volume.control.view_options.checkbox.ground_height",
                "Show ground height", "", this);
        this.startAction = ManageProjectUtils.getStartAction(this);

        projectIds = new ArrayList<>();
        // These string ids are stored exactly as written and used only as a filter key for
        // datasets.
        projectIds.add("70");
        projectIds.add("90");
        projectIds.add("80");
        projectIds.add("110");
        projectIds.add("30");
        // The project panel receives this object as its IManageProject, so its new, open, close
        // and delete menu actions call back into newMenuAction, openProject, closeMenuAction and
        // deleteMenuAction below.
        this.projectPanel = new ManageProjectPanel(
                this.getDesktop(), this, "ext_volumes", projectIds,
                Settings.getLanguage("ext.volume.control.manage.project.panel.label.select", "Select a dataset"));

        RangeOfInterestObject roi = new RangeOfInterestObject(VOLUMES_LABEL);
        // Turns on the area option of the range of interest; hasFences draws the fence only when
        // optionArea() and showAreas() are both true.
        roi.setOptionAreaAvailable();
        this.rangeOfInterest = new RangeOfInterestComponent(roi, this);

        this.fenceComponent = new FenceComponent(getApplication(), this.rangeOfInterest, VOLUMES_DIALOG_TITLE);
        this.fenceComponent.setSuffixName("Volumes");
        // Keeps the fence dataset out of the dataset list and stops automatic zooming; changes of
        // fence come back through changedDataSet because this object is registered as fence
        // listener.
        this.fenceComponent.setShowFenceDataSetInDataSetList(false);
        this.fenceComponent.setZoomToDataSet(false);
        this.fenceComponent.addFenceListener(this);

        final JPanel fencePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        fencePanel.add(this.fenceComponent.getComponent());

        this.surfaceLabel = ManageProjectUtils.getLabelSurface();
        this.fenceSurfaceLabel = OrbitComponents.createLabel("");

        final JPanel labelPanel = OrbitComponents.createPanel(new HorizontalLayout());
        labelPanel.add(this.surfaceLabel, HorizontalLayout.place(0));
        labelPanel.add(this.fenceSurfaceLabel, HorizontalLayout.place(0));

        final JPanel referenceAreaPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        referenceAreaPanel.add(fencePanel, VerticalLayout.place(0, true, true));
        referenceAreaPanel.add(labelPanel, VerticalLayout.place(0, true, true));
        this.rangeOfInterest.setReferencePanelArea(referenceAreaPanel);

        this.referenceComboBox = OrbitComponents.createComboBox(new DefaultComboBoxModel<>());
        this.referenceComboBox.addItemListener(this);

        this.referencePanel = OrbitComponents.createPanel(new VerticalLayout());
        this.dataSet3DRadio = OrbitComponents.createRadioButton(Settings.getLanguage("ext.volume.control.reference.radiobutton.3d_dataset", "3D Dataset"), false);
        this.dataSet3DRadio.addActionListener(this);
        this.groundHeightRadio = OrbitComponents.createRadioButton(Settings.getLanguage("ext.volume.control.reference.radiobutton.ground_height", "Ground Height"), true);
        this.groundHeightRadio.addActionListener(this);
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.dataSet3DRadio);
        buttonGroup.add(this.groundHeightRadio);

        this.groundHeightField = OrbitComponents.createTextField("", 5);
        this.groundHeightField.addFocusListener(this);
        this.groundHeightField.addKeyListener(this);
        this.adjustLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.volume.control.reference.label.adjust", "Adjust"));
        // The slider gets 1001 positions centred on 500; with the divisor of 50 used in
        // stateChanged this allows a shift from -10.0 to +10.0 height units in steps of 0.02.
        this.adjustSlider = OrbitComponents.createSlider(0, 1000);
        this.adjustSlider.setPreferredSize(new Dimension(110, 14));
        this.adjustSlider.setValue(500);
        this.adjustSlider.addChangeListener(this);
        this.groundHeightPanel = OrbitComponents.createPanel(new HorizontalLayout());
        this.groundHeightPanel.add(this.groundHeightField, HorizontalLayout.place(0));
        this.groundHeightPanel.add(this.adjustLabel, HorizontalLayout.place(10));
        this.groundHeightPanel.add(this.adjustSlider, HorizontalLayout.place(5));


        final JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel.add(this.groundHeightRadio, HorizontalLayout.place(0));
        buttonPanel.add(this.dataSet3DRadio, HorizontalLayout.place(15));

        final JPanel referenceSidebarPanel = OrbitLookAndFeel.createSideBarPanel();
        referenceSidebarPanel.setLayout(new VerticalLayout(5, 0.5f));
        referenceSidebarPanel.add(buttonPanel);
        referenceSidebarPanel.add(this.referencePanel, VerticalLayout.place(10, true));

        // The check box is created from the ToolAction, so toggling it calls
        // actionPerformed(ToolAction), which re-renders the views.
        this.showGroundHeightCheckBox = this.showGroundHeightAction.createCheckBox(false);

        final JPanel visualizationSettingsSidebarPanel = OrbitLookAndFeel.createSideBarPanel();
        visualizationSettingsSidebarPanel.add(this.rangeOfInterest.getPanelViewSettingCheckBoxes());
        visualizationSettingsSidebarPanel.add(this.showGroundHeightCheckBox);

        this.allParametersButton = OrbitComponents.createAllParameterButton(this);
        this.allParametersTextButton = OrbitComponents.createAllParameterButtonWithText(this);
        this.parametersPanel = OrbitComponents.createPanel(new BorderLayout());
        this.parametersContainer = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));

        // Default colours shown until a project is opened; refreshProjectView replaces them with
        // the project's stored cut and fill colours.
        this.cutColorButton = new OColorButton(this, Color.CYAN);
        this.cutColorButton.getComponent().setPreferredSize(new Dimension(40, 20));
        this.fillColorButton = new OColorButton(this, Color.BLUE);
        this.fillColorButton.getComponent().setPreferredSize(new Dimension(40, 20));
        this.cutViewLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.volume.control.view_options.label.cut", "Cut"));
        this.fillViewLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.volume.control.view_options.label.fill", "Fill"));
        final JPanel resultPanel = OrbitComponents.createPanel(new HorizontalLayout());
        resultPanel.add(this.cutViewLabel, HorizontalLayout.place(0));
        resultPanel.add(this.cutColorButton.getComponent(), HorizontalLayout.place(5));
        resultPanel.add(this.fillViewLabel, HorizontalLayout.place(10));
        resultPanel.add(this.fillColorButton.getComponent(), HorizontalLayout.place(5));

        final JPanel parametersSidePanel = OrbitLookAndFeel.createSideBarPanel();
        parametersSidePanel.add(this.parametersContainer, VerticalLayout.place(0, true));
        parametersSidePanel.add(resultPanel, VerticalLayout.place(5));

        this.startButton = this.startAction.createButton();
        JPanel startPanel = ManageProjectUtils.getButtonPanel();
        startPanel.add(this.startButton);

        this.progressBar = new ToolProgressBar();

        final JPanel calculateSidePanel = OrbitLookAndFeel.createSideBarPanel();
        calculateSidePanel.setLayout(new VerticalLayout());
        calculateSidePanel.add(ManageProjectUtils.getProgressPanel(startPanel, this.progressBar), VerticalLayout.place(0, true));

        this.cutField = OrbitComponents.createTextFieldNotEditable(10);
        this.fillField = OrbitComponents.createTextFieldNotEditable(10);
        this.deltaField = OrbitComponents.createTextFieldNotEditable(10);
        this.sumField = OrbitComponents.createTextFieldNotEditable(10);
        // Two-column table, so the label and field added in pairs below line up as rows: Cut,
        // Fill, Delta, Sum.
        final JPanel resultsPanel = new JPanel(new TableLayout2(2, new Insets(5, 5, 5, 5), 10, 5));
        this.calcCutLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.volume.control.calculate.label.cut", "Cut"));
        this.calcFillLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.volume.control.calculate.label.fill", "Fill"));
        this.calcDeltaLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.volume.control.calculate.label.delta", "Delta"));
        this.calcSumLabel = OrbitComponents.createLabel(Settings.getLanguage("ext.volume.control.calculate.label.sum", "Sum"));
        resultsPanel.add(this.calcCutLabel);
        resultsPanel.add(this.cutField);
        resultsPanel.add(this.calcFillLabel);
        resultsPanel.add(this.fillField);
        resultsPanel.add(this.calcDeltaLabel);
        resultsPanel.add(this.deltaField);
        resultsPanel.add(this.calcSumLabel);
        resultsPanel.add(this.sumField);
        calculateSidePanel.add(resultsPanel, VerticalLayout.place(0, true));

        JPanel itemPanel = OrbitComponents.createPanel(new VerticalLayout(0,0.0f));
        itemPanel.add(this.projectPanel.getComponent(), VerticalLayout.place(0,true));
        itemPanel.add(this.rangeOfInterest.getComponent(), VerticalLayout.place(2,true));
        itemPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming.getTextSupplement(
                Settings.getLanguage("ext.volume.control.label.3d_reference", "3D Reference")),
                new JComponent[]{referenceSidebarPanel}), VerticalLayout.place(2, true));
        itemPanel.add(ManageProjectUtils.getPanelParameters(parametersSidePanel), VerticalLayout.place(2,true));
        itemPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("ext.volume.control.label.calculate", "Calculate"),
                new JComponent[]{calculateSidePanel}), VerticalLayout.place(2, true));
        itemPanel.add(ManageProjectUtils.getBlockPanelViewSettings(visualizationSettingsSidebarPanel), VerticalLayout.place(2,true));

        this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        this.mainPanel.add(itemPanel, VerticalLayout.place(0, true));

        this.analyzeDetection = new AnalyzeVolumeDetection(this);

        // Each overlay takes this object as its draw context and calls back canRenderOverlay,
        // hasFences, hasGroundPlane and the other has* methods when the 2D, 3D or GL view renders.
        new Mapcanvas2DOverlay(this);
        new Mapcanvas3DOverlay(this);
        new MapcanvasGLOverlay(this);
        this.refreshAll();

        getDataSetList().addListener(this);
        ViewingManager.addViewGroundHeightListener(this);
        // Called after the dataset-list listener is registered, so later list changes refill the
        // combobox through changedItems.
        this.fillReferenceComboBox();

        // Add listener for detector parameter changes
        DetectorParameterExtUpdater.addDetectorParameterListener(this);

    }

    /**
     * Get the corresponding extension directory
     *
     * @return File extension directory
     */
    public final File getExtensionDirectory(){
        return extension.getExtensionDirectory();
    }

    public final RangeOfInterestComponent getRangeOfInterestComponent(){
        return this.rangeOfInterest;
    }

    public final JComponent getComponent(){
        return this.mainPanel;
    }

    public final Application getApplication(){
        return extension.getApplication();
    }

    public final I_OrbitClient getOrbitClient(){
        return getApplication().getOrbitClient();
    }

    public final UIFDesktop getDesktop(){
        return extension.getDesktop();
    }

    public final DataKey getProperties(){
        return extension.getProperties();
    }

    public final DataSetList getDataSetList(){
        return getDesktop().getDataSetList();
    }

    public final PreferenceManager getPreferenceManager(){
        return getDesktop().getPreferenceManager();
    }

    public final VolumeDataType getVolumeDataType(){
        return this.volumeDataType;
    }

    /**
     * Close the current project and create a new volume datatype
     */
    private void recreateVolumeDataType(){
        // The old project is closed and its parameters window released before a fresh, still
        // unopened VolumeDataType is created; callers then call openProject on it and close it
        // again if opening fails.
        this.closeVolumeDataType();
        this.volumeDataType = new VolumeDataType(this);
    }

    /**
     * Close the projectfile
     */
    private void closeVolumeDataType(){
        // closeProject runs only when a project exists; the parameters window is closed and
        // released only when it is visible, while a hidden window stays referenced until the
        // all-parameters button discards it.
        if(this.volumeDataType != null){
            this.volumeDataType.closeProject();
            // Close the parameters window
            if (this.allParametersWindow != null) {
                if (this.allParametersWindow.isVisible()) {
                    this.allParametersWindow.close();
                    this.allParametersWindow = null;
                }
            }
        }
        // The field ends null in every case, so hasProject and the other null checks see no open
        // project after this returns.
        this.volumeDataType = null;
    }

    /**
     * Render the active view.
     */
    private void renderViews(boolean block){
        // Only the view matching the desktop's current mode is rendered: GL or classic 3D when the
        // desktop is in 3D, otherwise the 2D viewport.
        if(getDesktop().isView3D()){
            if(getDesktop().isViewGL()){
                getViewerComponentGL().render(false);
            }
            else{
                getViewerComponent3D().render(false);
            }
        }
        else{
            getViewportComponent2D().render();
        }
    }

    private void updateProjectName(){
        if(this.volumeDataType == null){
            this.projectPanel.setTextFieldNameProject(null);
        }
        else{
            this.projectPanel.setTextFieldNameProject(this.volumeDataType.getNameProject());
        }
    }

    /**
     * Listener when {@link ManageProjectPanel} is open for the first time in the perspective
     */
    public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime(){
        if(this.volumeDataType == null){
            // When first open perspective and sidebar then after construction select dataset in combobox.
            this.projectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
        }
    }

    /**
     * Refresh all panels, menu items and components
     */
    private void refreshAll(){
        // The order runs from panel contents to enabled states, then menu items, project name and
        // the open-project list, so each step sees the state the previous one set.
        this.updateReferenceArea();
        this.enabledComponents();
        this.enabledMenuItems();
        this.updateProjectName();
        this.projectPanel.updateOpenListManager();
    }

    /**
     * Update the menu-items
     */
    public final void enabledMenuItems(){
        // Menu items are updated with the current busy state; enabledComponents passes true or
        // false directly instead.
        this.projectPanel.enabledMenuItems(this.isBusy());
    }

    /**
     * Update the surface combobox or the ground-height field in the reference area.
     */
    private void updateReferenceArea(){
        // The panel is emptied first so it holds at most one child; with no project it stays
        // empty. revalidate and repaint are needed because children were swapped after the panel
        // was laid out.
        this.referencePanel.removeAll();
        if(this.volumeDataType != null){
            // Put the ground height or the combobox with surface datasets in the reference panel
            if(this.volumeDataType.isGroundHeightOption()){
                this.referencePanel.add(this.groundHeightPanel, VerticalLayout.place(0));
            }
            else{
                this.referencePanel.add(this.referenceComboBox, VerticalLayout.place(0, true, true));
            }
        }
        this.referencePanel.revalidate();
        this.referencePanel.repaint();
    }

    private void updateFenceSurfaceText(){
        if(this.volumeDataType == null){
            this.fenceSurfaceLabel.setText("");
        }
        else{
            this.fenceSurfaceLabel.setText(this.volumeDataType.getFenceSurface());
        }
    }

    /**
     * Try to load the volume results in project directory. If the result
     * is available then update the results fields, otherwise clear the results fields.
     * If no project is opened then clear the result fields.
     */
    public final void refreshResults(){
        // With no open project the call goes straight to updateResultFields, which leaves the four
        // fields empty.
        if(this.volumeDataType != null){
            this.volumeDataType.loadResults();
        }
        this.updateResultFields();
    }

    /**
     * Update the result fields in the control panel.
     */
    private void updateResultFields(){
        // All four fields are cleared first so that, with no project, they stay empty rather than
        // showing the previous project's numbers.
        this.cutField.setText("");
        this.fillField.setText("");
        this.deltaField.setText("");
        this.sumField.setText("");
        if(this.volumeDataType != null){
            this.cutField.setText(this.volumeDataType.getCutValue());
            this.fillField.setText(this.volumeDataType.getFillValue());
            this.deltaField.setText(this.volumeDataType.getDeltaValue());
            this.sumField.setText(this.volumeDataType.getSumValue());
        }
    }

    private void setResultFieldsEnabled(boolean enabled){
        this.cutField.setEnabled(enabled);
        this.fillField.setEnabled(enabled);
        this.deltaField.setEnabled(enabled);
        this.sumField.setEnabled(enabled);
    }

    /**
     * Enabled or disabled components in the control panel.
     */
    public final void enabledComponents(){
        // While an analysis runs almost every control is disabled and the start button is
        // relabelled as cancel but not disabled, so the same button can stop the run.
        if(this.isBusy()){
            this.projectPanel.enabledMenuItems(true);
            this.rangeOfInterest.enabledComponents(false);
            this.fenceComponent.enabledComponents(false);
            this.surfaceLabel.setEnabled(false);
            this.fenceSurfaceLabel.setEnabled(false);
            this.dataSet3DRadio.setEnabled(false);
            this.referenceComboBox.setEnabled(false);
            this.groundHeightRadio.setEnabled(false);
            this.groundHeightField.setEnabled(false);
            this.adjustSlider.setEnabled(false);
            this.rangeOfInterest.disabledViewSettingCheckBoxes();
            this.showGroundHeightCheckBox.setEnabled(false);
            if(this.volumeDataType != null){
                this.volumeDataType.getDetector().disabledComponents();
            }
            this.cutColorButton.enabled(false);
            this.fillColorButton.enabled(false);
            this.setResultFieldsEnabled(false);
            this.startButton.setText(OrbitNaming.getCancelText());
            this.allParametersButton.setEnabled(false);
            this.allParametersTextButton.setEnabled(false);
            if (allParametersWindow != null) {
                this.allParametersWindow.disabledParameterComponentsInThisWindow();
            }
        }
        else{
            this.projectPanel.enabledMenuItems(false);
            this.startButton.setText(OrbitNaming.getStartText());
            // With no project everything is disabled, including the start button and the labels.
            if(this.volumeDataType == null){
                this.rangeOfInterest.enabledComponents(false);
                this.fenceComponent.enabledComponents(false);
                this.surfaceLabel.setEnabled(false);
                this.fenceSurfaceLabel.setEnabled(false);
                this.dataSet3DRadio.setEnabled(false);
                this.referenceComboBox.setEnabled(false);
                this.groundHeightRadio.setEnabled(false);
                this.groundHeightField.setEnabled(false);
                this.adjustSlider.setEnabled(false);
                this.rangeOfInterest.disabledViewSettingCheckBoxes();
                this.showGroundHeightCheckBox.setEnabled(false);
                this.cutColorButton.enabled(false);
                this.fillColorButton.enabled(false);
                this.setResultFieldsEnabled(false);
                this.cutViewLabel.setEnabled(false);
                this.fillViewLabel.setEnabled(false);
                this.adjustLabel.setEnabled(false);
                this.startButton.setEnabled(false);
                this.calcCutLabel.setEnabled(false);
                this.calcFillLabel.setEnabled(false);
                this.calcDeltaLabel.setEnabled(false);
                this.calcSumLabel.setEnabled(false);
                this.allParametersButton.setEnabled(false);
                this.allParametersTextButton.setEnabled(false);
            }
            else{
                this.rangeOfInterest.enabledComponents(true);
                // Fence controls and the surface labels are enabled only when the project's fence
                // directory is set and exists on disk.
                File fenceFile = this.fenceComponent.getFenceDirectory();
                if(fenceFile != null && fenceFile.exists()){
                    this.fenceComponent.enabledComponents(true);
                    this.surfaceLabel.setEnabled(true);
                    this.fenceSurfaceLabel.setEnabled(true);
                }
                else{
                    this.fenceComponent.enabledComponents(false);
                    this.surfaceLabel.setEnabled(false);
                    this.fenceSurfaceLabel.setEnabled(false);
                }
                this.calcCutLabel.setEnabled(true);
                this.calcFillLabel.setEnabled(true);
                this.calcDeltaLabel.setEnabled(true);
                this.calcSumLabel.setEnabled(true);
                this.allParametersButton.setEnabled(true);
                this.allParametersTextButton.setEnabled(true);
                // Enabled components parameters in parametersWindow if is open
                if (allParametersWindow != null) {
                    allParametersWindow.enabledParameterComponentsInThisWindow(null, null);
                }
                // Enabled fields and components of result values
                this.setResultFieldsEnabled(true);
                // Start is possible with a ground height or a selected reference dataset
                this.startButton.setEnabled(false);
                // The start button is enabled only when the chosen reference is complete: with the
                // ground height option the field must contain non-blank text, otherwise a
                // reference 3D dataset name must be set. Example: option ground height and field "
                // " gives trim length 0, so the button stays disabled.
                if(this.volumeDataType.isGroundHeightOption()){
                    if(this.groundHeightField.getText().trim().length() != 0){
                        this.startButton.setEnabled(true);
                    }
                }
                else{
                    if(this.volumeDataType.getReference3DDataSet() != null){
                        this.startButton.setEnabled(true);
                    }
                }

                this.dataSet3DRadio.setEnabled(true);
                this.groundHeightRadio.setEnabled(true);
                this.groundHeightField.setEnabled(true);
                this.adjustSlider.setEnabled(true);
                // The combobox is usable only for the 3D dataset option and the ground height
                // check box only for the ground height option; the text field and slider stay
                // enabled in both options.
                if(!this.volumeDataType.isGroundHeightOption()){
                    this.referenceComboBox.setEnabled(true);
                    this.showGroundHeightCheckBox.setEnabled(false);
                }
                else{
                    this.referenceComboBox.setEnabled(false);
                    this.showGroundHeightCheckBox.setEnabled(true);
                }
                // Of the view setting check boxes only the third one, driven by hasFence(), is
                // enabled; the others are passed false.
                this.rangeOfInterest.enabledViewSettingCheckBoxes(false, false, this.volumeDataType.hasFence(), false, false);
                this.volumeDataType.getDetector().enabledComponents();
                this.cutColorButton.enabled(true);
                this.fillColorButton.enabled(true);
                this.cutViewLabel.setEnabled(true);
                this.fillViewLabel.setEnabled(true);
                this.adjustLabel.setEnabled(true);
            }
        }
    }

    private boolean isBusy(){
        if(this.analyzeDetection.busy()){
            return true;
        }
        return false;
    }

    /**
     * Zoom to the bounds of the fence
     */
    private void zoomToFence(boolean animate){
        try{
            if(this.volumeDataType == null){
                return;
            }
            // A project without a fence is left alone; otherwise the fence path's points are
            // accumulated into an empty SpatialBounds, which is then tagged with the fence CRS so
            // the fence component can zoom in the right coordinate system. Any exception is logged
            // and the view is not changed.
            SPath fence = this.volumeDataType.getFence();
            if(fence == null){
                return;
            }
            // Calculate the fence bounds and zoom the fence
            SpatialBounds bounds = new SpatialBounds();
            fence.addBounds(bounds);
            CRSSpatialBounds objectBounds = new CRSSpatialBounds(this.volumeDataType.getFenceCRS(), bounds);
            // Zoom to bounds
            this.fenceComponent.zoomToBounds(objectBounds, true);
        }
        catch(Exception e){
            Message.printError("ControlPanel", e, "Error while zoom to fence dataset");
        }
    }

    /**
     * Refresh all components in the side panel.
     */
    private void refreshProjectView(){
        // The combobox is refilled first so it excludes the new project's active dataset and
        // reselects its stored reference before the other controls are updated.
        this.fillReferenceComboBox();
        if(this.volumeDataType == null){
            // No project: the progress display is cleared, the reference option returns to ground
            // height, the fence and point cloud are detached, the height field is emptied and the
            // slider recentred.
            ManageProjectUtils.clearProgressMonitor(this.progressBar);
            this.rangeOfInterest.selectViewSettingCheckBoxes();
            this.rangeOfInterest.refreshReferencePanels();
            this.groundHeightRadio.setSelected(true);
            // Clear surface directory
            this.fenceComponent.setFenceDirectory(null, null);
            this.fenceComponent.setPointCloudFile(null);
            this.groundHeightField.setText("");
            this.adjustSlider.setValue(500);
        }
        else{
            ManageProjectUtils.clearProgressMonitor(this.progressBar);
            // Select reference option
            this.groundHeightRadio.setSelected(this.volumeDataType.isGroundHeightOption());
            this.dataSet3DRadio.setSelected(!this.volumeDataType.isGroundHeightOption());
            // The fence component loads the project's fence directory and its resulting fence
            // dataset is copied into the project, so both hold the same fence; the point cloud
            // file is attached only for point cloud datasets.
            this.fenceComponent.setFenceDirectory(this.volumeDataType.getFenceDirectory(), null);
            this.volumeDataType.setFence(this.fenceComponent.getFenceDataSet());
            if(this.volumeDataType.isPointCloudDataSet()){
                this.fenceComponent.setPointCloudFile(this.volumeDataType.getFileActiveDataSet());
            }
            else{
                this.fenceComponent.setPointCloudFile(null);
            }
            // Reference ground height, the default one if none is set
            double groundHeight = this.volumeDataType.getReferenceGroundHeight();

            // A stored height is used only when greater than zero; zero or a negative value falls
            // back to the project default. Example: stored 0.0 with default 45.2 gives
            // referenceGroundHeight 45.2 and field text "45.200".
            if(groundHeight > 0){
                this.referenceGroundHeight = groundHeight;
            }
            else{
                this.referenceGroundHeight = this.volumeDataType.getDefaultReferenceGroundHeight();
            }

            this.setGroundHeight(this.referenceGroundHeight);
            this.adjustSlider.setValue(500);
            // Colors
            this.cutColorButton.setColor(this.volumeDataType.getColorCut());
            this.fillColorButton.setColor(this.volumeDataType.getColorFill());
            // Detector parameters and their components are loaded from the project's parameters
            // file before the parameter panel is put into the side panel below.
            this.volumeDataType.getDetector().setParametersAndComponentsWithFile(this.volumeDataType.getParametersFile());
            this.rangeOfInterest.refreshReferencePanels();
        }
        this.updateFenceSurfaceText();

        // Set parameters
        JPanel detectorParameters = null;
        // With no project detectorParameters stays null and fillParameters receives null for the
        // parameter panel.
        if(this.volumeDataType != null){
            VolumeDetector detector = this.volumeDataType.getDetector();
            detectorParameters = detector.getParameterDetectorPanel();
        }
        PropertiesUtils.fillParameters(this.parametersContainer, this.parametersPanel, detectorParameters, this.allParametersButton, this.allParametersTextButton);

        // Ends by rewriting the result fields, refreshing enabled states and names through
        // refreshAll, and rendering the active view so the overlays match the new project.
        this.updateResultFields();
        this.refreshAll();
        this.renderViews(false);
    }

    /**
     * Test if the dataset is the active dataset for the current volumedatatype.
     * This dataset is not allowed in the reference combobox.
     * @param dataSet The dataset to test
     * @return True when the dataset is the active dataset
     */
    private boolean isActiveDataSet(I_DataSet dataSet){
        // Compares the project's active dataset name with the dataset's name by string equality;
        // with no project or no active name the answer is false, so nothing is excluded.
        if(this.volumeDataType != null){
            String filename = this.volumeDataType.getActiveDataSetName();
            if(filename == null){
                return false;
            }
            if(filename.equals(dataSet.getDataSetName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a dataset has a crs.
     * @param dataset Dataset to check
     * @return True or false
     */
    private static boolean hasCrs(I_DataSet dataset){
        // Returns true only when the dataset, its description and the description's CRS are all
        // non-null; an exception while reading the description is logged and counted as no CRS.
        if(dataset==null){
            return false;
        }
        try{
            DataSetDescription description = dataset.getDataSetDescription();
            if(description == null){
                return false;
            }
            if(description.getCRS() != null){
                return true;
            }
        }
        catch(Exception e){
            Message.printError("ControlPanel", e, "Error while check CRS");
        }
        return false;
    }

    /**
     * Job are done so update the components.
     */
    public final void finishedAnalyzing(){
        // These four callbacks only pass the progress bar to the matching ManageProjectUtils
        // helper, which shows the end state of the run.
        ManageProjectUtils.finishedAnalyzing(this.progressBar);
    }

    public final void failedAnalyzing() {
        ManageProjectUtils.failedAnalyzing(this.progressBar);
    }

    public final void cancelledAnalyzing() {
        ManageProjectUtils.cancelledAnalyzing(this.progressBar);
    }

    public final void stoppedAnalyzing() {
        ManageProjectUtils.stoppedAnalyzing(this.progressBar);
    }

    /**
     * Start action
     * @param action Action
     */
    public final void actionPerformed(ToolAction action){
        Message.print("ControlPanel", "Performed action "+action);
        // The ground height toggle needs only a re-render, because hasGroundPlane reads the check
        // box state on each render.
        if(action == this.showGroundHeightAction){
            this.renderViews(false);
        }
        else if(action == this.startAction){
            // A running analysis is cancelled through the progress monitor; the start button is
            // disabled at once so the request is not repeated, and enabledComponents restores it
            // once the run is no longer busy.
            if(this.analyzeDetection.busy()){
                Message.print("ControlPanel", "Cancel Volume Detection");
                if(this.volumeDataType != null){
                    this.startButton.setEnabled(false);
                    this.progressBar.getMonitor().requestCancel();
                }
            }
            else{
                // Start the analyze
                Message.print("ControlPanel", "Start Volume Detection");
                if(this.volumeDataType != null){
                    // Settings are saved first so the parameters file on disk matches the panel;
                    // the parameters are then read back from that file into a TreeMap and handed
                    // to the analysis together with the project and the progress monitor before it
                    // starts.
                    this.volumeDataType.saveSettings(true);
                    ManageProjectUtils.clearProgressMonitor(this.progressBar);
                    File parametersFile = this.volumeDataType.getParametersFile();
                    TreeMap parameters = PropertiesUtils.getSavedParameters(parametersFile.getPath());
                    this.analyzeDetection.setAttributes(this.volumeDataType, parameters, this.progressBar.getMonitor());
                    this.analyzeDetection.startAnalyze();
                }
            }
        }
    }

    //-----------------
    /* Slider changed */
    //-----------------

    @Override
    public final void stateChanged(ChangeEvent e){
        if(e.getSource() == this.adjustSlider){
            try{
                // The slider's offset from 500 is divided by 50 and added to the base height.
                // Example: value 750 gives (750 - 500) / 50.0 = 5.0, so a base of 12.0 becomes
                // 17.0 and the field shows "17.000". referenceGroundHeight is not changed, so
                // moving back to 500 restores the base.
                double shiftHeight = (this.adjustSlider.getValue() - 500) / 50.0;
                this.setGroundHeight(this.referenceGroundHeight + shiftHeight);
                this.renderViews(false);
            }
            catch(Exception error){
                Message.printError("ControlPanel", error, "Error while changing ground height");
            }
        }
    }

    /**
     * Set a ground height value in the volumeDataType and the ground height field.
     * @param height The new height value
     */
    private void setGroundHeight(double height){
        // Does nothing without a project. The height is stored in the project first and the field
        // then shows the value read back from it, formatted with three decimals and a '.'
        // separator whatever the locale, so 12.5 appears as "12.500".
        if(this.volumeDataType == null){
            return;
        }
        this.volumeDataType.setReferenceGroundHeight(height);
        DecimalFormat format = new DecimalFormat("0.000");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        this.groundHeightField.setText(format.format(this.volumeDataType.getReferenceGroundHeight()));
    }

    private void applyGroundHeightEntry(){
        try{
            // The typed text becomes the new base height and the slider is recentred, so later
            // slider moves shift from the typed value. Numbers.getDouble is given 0.0 as its
            // fallback value; if anything throws, the error is logged and the field is cleared.
            double height = Numbers.getDouble(this.groundHeightField.getText(), 0.0);
            this.referenceGroundHeight = height;
            this.setGroundHeight(height);
            this.adjustSlider.setValue(500);
            this.renderViews(false);
        }
        catch(Exception e){
            Message.printError("ControlPanel", e, "Error during ground height enter event");
            this.groundHeightField.setText("");
        }
    }

    //-----------------
    /* Focus */
    //-----------------

    @Override
    public final void focusGained(FocusEvent e){

    }

    /**
     * Apply the entered ground height.
     * @param e The focus event.
     */
    @Override
    public final void focusLost(FocusEvent e){
        // Applying on focus loss as well as on Enter means a typed height takes effect however the
        // user leaves the field; enabledComponents follows because the field's text decides
        // whether start is enabled.
        if(e.getSource() == this.groundHeightField){
            this.applyGroundHeightEntry();
            this.enabledComponents();
        }
    }

    //-----------------
    /* Keys */
    //-----------------

    @Override
    public final void keyPressed(KeyEvent e){

    }

    /**
     * Apply the entered ground height on enter.
     * @param e The Key released event.
     */
    @Override
    public final void keyReleased(KeyEvent e){
        if(e.getSource() == this.groundHeightField){
            // Only Enter applies the entry; other keys leave the field text unapplied until Enter
            // or focus loss.
            if(e.getKeyCode() == KeyEvent.VK_ENTER){
                this.applyGroundHeightEntry();
                this.enabledComponents();
            }
        }
    }

    @Override
    public final void keyTyped(KeyEvent e){

    }

    //-----------------
    /* FenceListener */
    //-----------------

    /**
     * When the user changes the dataset then clear the progressbar and the analyzed datasets.
     * @param fence The fence component
     * @param fenceDataSet The new fence dataset
     */
    public final void changedDataSet(FenceComponent fence, I_DataSet fenceDataSet, boolean isNew){
        // A new fence invalidates earlier output: the project's datasets are closed, its analyze
        // directory is cleared and the new fence is stored before the progress display, fence
        // label, enabled states and views are refreshed. Without a project only the refresh steps
        // run.
        if(this.volumeDataType != null){
            this.volumeDataType.closeDataSets();
            // Clear all analyzed datasets
            DetectionUtils.clearAnalyzeDirectory(this.volumeDataType.getAnalyzeDirectory());
            this.volumeDataType.setFence(fenceDataSet);
        }
        ManageProjectUtils.clearProgressMonitor(this.progressBar);
        this.updateFenceSurfaceText();
        this.enabledComponents();
        this.renderViews(false);
    }

    /**
     * Close the project and reset the panel.
     */
    private void closeProjectInternal() throws Exception{
        // The resetting flag is set around the close and refresh so changedItems and
        // openProjectWithDataSet return early on list events raised meanwhile; finally clears it
        // even if the refresh throws.
        this.resetting = true;
        try {
            this.closeVolumeDataType();
            this.refreshProjectView();
        } finally {
            this.resetting = false;
        }
    }

    /**
     * Select the reference option or open the all parameters window.
     * @param event The Action
     */
    @Override
    public final void actionPerformed(ActionEvent event){
        // Select reference
        if(this.groundHeightRadio == event.getSource()){
            // The option is saved with saveSettings(false) at once, then the progress display is
            // cleared and the reference area and enabled states are rebuilt; without a project
            // only that refresh runs.
            if(this.volumeDataType != null){
                this.volumeDataType.setGroundHeightOption();
                this.volumeDataType.saveSettings(false);
            }
            ManageProjectUtils.clearProgressMonitor(this.progressBar);
            this.updateReferenceArea();
            this.enabledComponents();
        }
        else if(this.dataSet3DRadio == event.getSource()){
            if(this.volumeDataType != null){
                // Switching to the 3D option reselects the project's stored reference dataset in
                // the combobox before saving, so the combobox and the project agree.
                this.volumeDataType.set3DDataSetOption();
                this.selectReferenceDataSet(this.volumeDataType.getReference3DDataSet());
                this.volumeDataType.saveSettings(false);
            }
            ManageProjectUtils.clearProgressMonitor(this.progressBar);
            this.updateReferenceArea();
            this.enabledComponents();
        }
        else if(event.getSource() == this.allParametersButton || event.getSource() == allParametersTextButton){
            // The button toggles the window: a visible window is closed and released, and a hidden
            // one is only released before a new one is opened.
            if(this.allParametersWindow != null){
                if(this.allParametersWindow.isVisible()){
                    // Close the open window
                    this.allParametersWindow.close();
                    this.allParametersWindow = null;
                    return;
                }
                else{
                    this.allParametersWindow = null;
                }
            }
            File parametersFile = null;
            if(this.volumeDataType != null){
                parametersFile = this.volumeDataType.getParametersFile();
            }
            else{
                return;
            }
            // A window is created only when the project's parameters file exists; the detector's
            // parameters for the method name "automated" are passed to it with the side panel's
            // parameter container.
            if(parametersFile.exists()){
                FeatureDetector featureDetector = this.volumeDataType.getDetector().getFeatureDetector();
                String methodName = "automated";
                ArrayList parameters = this.volumeDataType.getDetector().getAllParameters(methodName);
                this.allParametersWindow = new DetectorAllParametersWindow(this.getDesktop().getPreferenceManager(),
                        parametersFile, this.getApplication().getFrame(), featureDetector, methodName, parameters, this.parametersContainer, null);
            }
        }
    }

    /**
     * Add a recent projectfile to the desktop.
     */
    private void addRecentProject(String filename){
        this.projectPanel.addProjectToRecentManager(filename);
    }

    //--------------------
    /* ItemListener */
    //--------------------

    /**
     * Choose a surface dataset.
     * @param event Item changed.
     */
    @Override
    public final void itemStateChanged(ItemEvent event){
        // Start only when the volumedatatype not is null
        if(this.volumeDataType == null){
            // Guards run in order: no project, a fill in progress (updatingComboBox), then the
            // deselect half of a selection change; only the select event of a user choice reaches
            // the code below.
            return;
        }
        // In fillComboBox is a selection without user action possibly
        if(this.updatingComboBox){
            return;
        }
        // Item deselected: ignore, otherwise the reference dataset would be cleared
        if(event.getStateChange() == ItemEvent.DESELECTED){
            return;
        }
        if(event.getSource() == this.referenceComboBox){
            Object selectedItem = this.referenceComboBox.getSelectedItem();
            if(selectedItem == null){
                this.volumeDataType.setReference3DDataSet(null);
                this.enabledComponents();
                return;
            }
            // An item without dataset clears the reference dataset
            Object item;
            // Choosing the placeholder entry, whose object is null, clears the reference, which
            // disables start in the 3D option; any other entry stores that dataset's name as the
            // reference.
            item = ((ItemHolder)selectedItem).getObject();
            if(item == null){
                Message.print("ControlPanel", "Clear reference dataset");
                this.volumeDataType.setReference3DDataSet(null);
                this.enabledComponents();
                return;
            }
            Message.print("ControlPanel", "Set reference dataset");
            I_DataSet dataSet = (I_DataSet)item;
            this.volumeDataType.setReference3DDataSet(dataSet.getDataSetName());
            this.enabledComponents();
        }
    }

    /**
     * Get the dataset user name.
     * @param dataSet The dataset
     * @return Dataset name
     */
    private static String getDataSetLabel(I_DataSet dataSet) throws Exception{
        // Prefers the description's user name; without a description or user name the last element
        // of the dataset name is used. Example: a dataset named "a/b/scan.las" with no user name
        // is labelled "scan.las".
        DataSetDescription description = dataSet.getDataSetDescription();
        if(description == null){
            return new File(dataSet.getDataSetName()).getName();
        }
        else{
            String username = description.getUserName();
            if(username == null){
                return new File(dataSet.getDataSetName()).getName();
            }
            else{
                return username;
            }
        }
    }

    /**
     * Select the reference dataset in the JComboBox.
     * @param filename The dataset filename to find
     */
    private void selectReferenceDataSet(String filename){
        // Scans the combobox for the entry whose dataset name, wrapped in a File like the
        // argument, gives the same path string; on a match it stores the name in the project and
        // selects that index. A null name or no match leaves both unchanged.
        if(filename == null){
            return;
        }
        File fenceFile = new File(filename);
        int count = this.referenceComboBox.getItemCount();
        for(int i = 0; i < count; i++){
            ItemHolder item = this.referenceComboBox.getItemAt(i);
            // The placeholder entry has no dataset and is skipped.
            if(item.getObject() == null){
                continue;
            }
            I_DataSet dataSet = (I_DataSet)item.getObject();
            File f = new File(dataSet.getDataSetName());
            if(fenceFile.getPath().equals(f.getPath())){
                // Select dataset
                if(this.volumeDataType != null){
                    this.volumeDataType.setReference3DDataSet(filename); // Set dataset in volumedatatype
                }
                this.referenceComboBox.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Fill the combobox with datasets and select the dataset that was selected before.
     */
    private void fillReferenceComboBox(){
        try{
            // Set for the whole fill so the item events fired by removeAllElements, addElement and
            // setSelectedIndex are ignored by itemStateChanged; the stored reference name is read
            // before the list is rebuilt.
            this.updatingComboBox = true;
            String selectedDataSetName = null;
            if(this.volumeDataType != null){
                selectedDataSetName = this.volumeDataType.getReference3DDataSet();
            }
            Message.print("ControlPanel", "Selected datasetname : "+selectedDataSetName);
            DefaultComboBoxModel boxModel = (DefaultComboBoxModel)this.referenceComboBox.getModel();
            boxModel.removeAllElements();
            DataSetList list = this.getDataSetList();

            // Add an item without dataset
            boxModel.addElement(new ItemHolder(null, Settings.getLanguage("ext.volume.control.manage.project.panel.label.select", "Select a dataset")));
            List items = list.getItems();
            for(int i = 0; i < items.size(); i++){
                DataSetItem item = (DataSetItem)items.get(i);
                I_DataSet dataSet = item.getDataSet();
                // A dataset is listed only when it has a CRS, is not the project's active dataset
                // and passes the project id and black-list filter.
                if(!hasCrs(dataSet)){
                    continue;
                }

                // Do not add active dataset
                if(this.isActiveDataSet(dataSet)){
                    continue;
                }
                // Only datasets that fit the project
                boolean test = ManageProjectPanel.isProjectDataSet(this.projectIds, this.getBlackListDataSets(), dataSet);
                if(!test){
                    continue;
                }
                String label = getDataSetLabel(dataSet);
                boxModel.addElement(new ItemHolder(dataSet, label));
            }

            if(this.volumeDataType != null){
                // The reference is cleared and then set again by selectReferenceDataSet only when
                // the old name is still in the rebuilt list; a reference dataset that left the
                // list therefore ends up cleared. Example: reference "x" removed from the dataset
                // list gives a null reference and the placeholder stays selected.
                this.volumeDataType.setReference3DDataSet(null);
            }

            if(selectedDataSetName != null){
                this.selectReferenceDataSet(selectedDataSetName);
            }

            this.updatingComboBox = false;
        }
        catch(Exception e){
            Message.printError("ControlPanel", e, "Error while fill combobox with reference datasets.");
            // The flag is also cleared after an error so later user selections are not ignored.
            this.updatingComboBox = false;
        }
    }

    //-----------------
    /* Listener */
    //-----------------

    public final void changedItem(DataSetList list, int index, DataSetListItem item){
    }

    public final void changedItems(DataSetList list){
        // Refills are skipped while a project is being opened, reset or deleted, because those
        // paths refresh the combobox themselves through refreshProjectView.
        if(this.opening){
            return; // no refill of the reference combobox
        }
        if(this.resetting){
            return; // no refill of the reference combobox
        }
        if(this.deleting){
            return; // no refill of the reference combobox
        }
        // Fill the combobox with the available datasets
        this.fillReferenceComboBox();
        this.enabledComponents();
    }

    public final void changedRecordableItem(DataSetList list, DataSetListItem item){
    }

    public final void changedPrimaryItem(DataSetList list, DataSetListItem item){
    }

    public final void changedSelectedItem(DataSetList list, DataSetListItem item){
    }

    public final void moved(DataSetList list, DataSetListItem item){
    }

    public final void save(DataSetList list, DataSetListItem item){

    }

    public final void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x, int y){

    }

    //----------------------
    /* IManageProject */
    //----------------------

    public final File getProjectFile() {
        // Returns null when no project is open, as do getLabelProject and getSelectedDataSetName.
        if (this.volumeDataType == null) {
            return null;
        }
        return this.volumeDataType.getProjectFile();
    }

    /**
     * checkProjectFile and getProjectFiles delegate to static VolumeDataType helpers and need no
     * open project.
     */
    public final File checkProjectFile(String dataSetName) {
        return VolumeDataType.getPathOvlFile(dataSetName);
    }

    public final ArrayList<OpenProject> getProjectFiles(String dataSetName) {
        return VolumeDataType.getOvlFiles(dataSetName);
    }

    public final boolean hasProject() {
        if (this.volumeDataType == null) {
            return false;
        }
        return true;
    }

    public final boolean isProjectFileOpen(File projectFile) {
        if (this.volumeDataType != null) {
            return this.volumeDataType.sameOvlFile(projectFile);
        }
        return false;
    }

    public final void newMenuAction() {

        try{
            // Without a project the dataset chosen in the project panel is used; nothing happens
            // when none is chosen. The opening flag is held only around openProject so list
            // callbacks fired by opening are ignored, and a failed open closes the new project
            // before the view is refreshed.
            if (this.volumeDataType == null) {
                I_DataSet dataSet = this.projectPanel.getSelectedDataSet();
                if (dataSet == null) {
                    return;
                } else {
                    this.recreateVolumeDataType();
                    this.opening = true;
                    boolean open;
                    try {
                        open = this.volumeDataType.openProject(dataSet, this, false);
                    } finally {
                        this.opening = false;
                    }
                    if (!open) {
                        this.closeVolumeDataType();
                    } else {
                        this.addRecentProject(this.volumeDataType.getRecentFileName());
                    }
                    this.refreshProjectView();
                }
                return;
            }
            // Open only another project when an active dataset is set.
            I_DataSet dataSet = this.volumeDataType.getActiveDataSet();
            if (dataSet != null) {
                this.recreateVolumeDataType();
                this.opening = true;
                boolean open;
                try {
                    open = this.volumeDataType.openProject(dataSet, this, false);
                } finally {
                    this.opening = false;
                }
                if (!open) {
                    this.closeVolumeDataType();
                } else {
                    this.addRecentProject(this.volumeDataType.getRecentFileName());
                }
                this.refreshProjectView();
            }
        }
        catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while create new project");
        }
    }

    public final void deleteMenuAction() {

        try {
            if (this.volumeDataType == null) {
                return;
            }
            // Runs only after the user confirms. The project directory and recent-file name are
            // read before closeVolumeDataType, which nulls the project, then the recent entry is
            // removed, the directory deleted and the panel refreshed; finally clears deleting
            // whether or not the user confirmed or an error occurred.
            if (ManageProjectUtils.showQuestionDeleteProject(this.mainPanel, VOLUMES_DIALOG_TITLE)) {
                this.deleting = true;
                // Project directory to delete
                File projectDirectory = this.volumeDataType.getProjectDirectory();
                String filename = this.volumeDataType.getRecentFileName();
                // Delete from the recent projects
                this.projectPanel.removeProjectFromRecentManager(filename);
                this.closeVolumeDataType();
                DetectionUtils.deleteProjectDirectory(projectDirectory);
                // Update panel
                this.refreshProjectView();
            }
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while delete project");
        } finally {
            this.deleting = false;
        }

    }

    public final void closeMenuAction() {

        try {
            // Errors from closing or refreshing are logged rather than passed back to the project
            // panel.
            this.closeProjectInternal();
        } catch (Exception e) {
            Message.printError("ControlPanel", e, "Error while close project");
        }

    }

    public final void openProject(File projectFile) {
        // A null or missing file shows the no-project-file error and leaves the current project
        // open.
        if(projectFile == null){
            // Show message
            ManageProjectUtils.showErrorNoProjectFile(VOLUMES_DIALOG_TITLE);
            return;
        }
        else{
            if(!projectFile.exists()){
                ManageProjectUtils.showErrorNoProjectFile(VOLUMES_DIALOG_TITLE);
                return;
            }
        }
        Message.print("ControlPanel", "Open volume datatype with ovl-file '"+projectFile.getPath()+"'");
        this.recreateVolumeDataType(); // Close old project
        // While opening is set, list callbacks triggered by selecting the source dataset below,
        // through changedItems or openProjectWithDataSet, return early instead of reopening or
        // refilling. The flag is cleared before the refresh, which refills the combobox itself.
        this.opening = true;
        // Source dataset of the project file
        String filename = VolumeDataType.getSourceFile(projectFile);
        boolean open = this.volumeDataType.openProject(projectFile, filename, this);
        if (open) {
            // Select the source dataset in the dataset list
            ManageProjectUtils.selectDataSetInDatasetList(this.getDesktop().getDataSetList(), filename);
        }
        this.opening = false;
        if (!open) {
            this.closeVolumeDataType();
            // Update project view with datasets
            this.refreshProjectView();
        } else {
            this.addRecentProject(this.volumeDataType.getRecentFileName());
            this.refreshProjectView();
            // Only a successful open zooms the view to the project's fence.
            this.zoomToFence(true);
        }
    }

    public final void openProjectWithDataSet(I_DataSet dataSet) {
        try{
            // Ignored while a project is opening, resetting, deleting or an analysis runs, so
            // selecting a dataset cannot replace the project under a running job.
            if (this.opening) {
                return;
            }
            if (this.resetting) {
                return;
            }
            if (this.deleting) {
                return;
            }
            if (this.isBusy()) {
                return;
            }
            if (dataSet != null) {
                // Do not set an active dataset when the dataset is active
                if (this.isActiveDataSet(dataSet)) {
                    return;
                }
                this.recreateVolumeDataType();
                this.opening = true;
                try {
                    boolean open = this.volumeDataType.openProject(dataSet, this, true);
                    if (!open) {
                        this.closeVolumeDataType();
                    } else {
                        this.addRecentProject(this.volumeDataType.getRecentFileName());
                    }
                } finally {
                    this.opening = false;
                }
                this.refreshProjectView();
                this.zoomToFence(true);
            } else {
                // A null dataset closes the current project through the same reset path as the
                // close menu action.
                this.closeProjectInternal();
            }
        }
        catch(Exception e){
            Message.printError("ControlPanel", e, "Error while set active dataset");
        }
    }

    public final String getSelectedDataSetName(){
        if(this.volumeDataType == null){
            return null;
        }
        I_DataSet active = this.volumeDataType.getActiveDataSet();
        // The active dataset's name is returned only when it passes the same project filter used
        // for the combobox, otherwise null.
        boolean test = ManageProjectPanel.isProjectDataSet(this.projectIds, getBlackListDataSets(), active);
        if(test){
            return active.getDataSetName();
        }
        return null;
    }

    public final String getLabelProject(){
        if(this.volumeDataType == null){
            return null;
        }
        return ManageProjectUtils.getLabelProject(this.volumeDataType.getProjectFile());
    }

    public final void writeLabelProject(String label){
        if(this.volumeDataType == null){
            return;
        }
        // The label is written into the project file with "Orbit Volumes" passed as the third
        // argument.
        ManageProjectUtils.writeLabelProject(this.volumeDataType.getProjectFile(), label, "Orbit Volumes");
    }

    public final ArrayList<String> getBlackListDataSets() {
        // Null when no project is open or it has no active dataset; otherwise the project's own
        // black list, which fillReferenceComboBox and getSelectedDataSetName pass to the dataset
        // filter.
        if (this.volumeDataType == null) {
            return null;
        }
        I_DataSet active = this.volumeDataType.getActiveDataSet();
        if (active == null) {
            return null;
        }
        return this.volumeDataType.getBlackListDataSets();
    }

    //-------------------------------//
    // Methods for IOverlayDrawContext
    /////////////////////////////////

    public final I_ViewportComponent getViewportComponent2D(){
        return this.getDesktop().getViewportComponent2D();
    }

    public final ViewerComponent getViewerComponent3D(){
        return this.getDesktop().getViewerComponent3D();
    }

    public final ViewerComponent getViewerComponentGL(){
        return this.getDesktop().getViewerComponentGL();
    }

    public final SliceViewManager getSliceViewManager(){
        return this.getDesktop().getSliceViewManager();
    }

    public final ViewerGroup getViewerGroup(){
        return this.getDesktop().getViewingManager().getViewerGroup();
    }

    public final boolean canRenderOverlay(){
        // Overlays are drawn only while a project is open.
        if(this.volumeDataType != null){
            return true;
        }
        return false;
    }

    /**
     * This panel supplies no paths, shapes, bands, points of interest or results to the overlays;
     * these methods always return null.
     */
    public final ArrayList<OverlayDrawObject> hasPaths(){
        return null;
    }

    public final ArrayList<OverlayDrawObject> hasShapes(){
        return null;
    }

    public final TrajectoryTrimManager hasBands(){
        return null;
    }

    public final ArrayList<OverlayDrawObject> hasFences(){
        if(this.volumeDataType != null){
            // The fence is drawn only when the area option is on, areas are shown and the project
            // has a fence; it is wrapped as a SpatialArea in the fence CRS.
            if(this.rangeOfInterest.optionArea() && this.rangeOfInterest.showAreas()){
                SPath fence = this.volumeDataType.getFence();
                if(fence != null){
                    return OverlayDrawUtils.getListDrawObjects(new SpatialArea(fence), this.volumeDataType.getFenceCRS());
                }
            }
        }
        return null;
    }

    public final ArrayList<OverlayDrawObject> hasPointsOfInterest(){
        return null;
    }

    public final OverlayDrawObject hasGroundPlane(){
        if(this.volumeDataType != null){
            // The plane is drawn only in the ground height option with the check box selected. Its
            // height is parsed from the field text with 0.0 passed as fallback, so a blank field
            // gives a plane at 0.0 when getGroundPlane returns bounds.
            if(this.volumeDataType.isGroundHeightOption() && this.showGroundHeightCheckBox.isSelected()){
                CRSSpatialObject bounds = VolumeDataType.getGroundPlane(this.volumeDataType, Numbers.getDouble(this.groundHeightField.getText(), 0.0));
                if(bounds != null){
                    OverlayDrawObject ground = new OverlayDrawObject(bounds);
                    return ground;
                }
            }
        }
        return null;
    }

    public final ArrayList<OverlayDrawObject> hasResults(){
        return null;
    }

    /**
     * Set the ground height to the default reference ground height
     */
    public final void groundHeightChanged(){
        if(this.volumeDataType == null){
            return;
        }
        // Called by the viewing manager as ground height listener; the project default replaces
        // the base height, the field is rewritten and the slider recentred. Nothing happens
        // without a project.
        this.referenceGroundHeight = this.volumeDataType.getDefaultReferenceGroundHeight();
        this.setGroundHeight(this.referenceGroundHeight);
        this.adjustSlider.setValue(500);
    }

    //------------------------------------------//
    // Methods for IParameterListener
    //////////////////////////////////////////////

    /**
     * Change the value in the Property list.
     *
     * @param parameterName the unique parameter in the property list.
     */
    public final void change(String parameterName){
        if(this.volumeDataType != null){
            // The detector's current parameter map is passed with the parameter name so the
            // parameters file gets that parameter's value; an open parameters window is then
            // updated for the same parameter.
            TreeMap diffTable = this.volumeDataType.getDetector().getParameters();
            PropertiesUtils.changeParameter(this.volumeDataType.getParametersFile(),
                    diffTable, parameterName);

            // Change parameter also in the all parameters window
            if (this.allParametersWindow != null) {
                this.allParametersWindow.setOneParameterAndComponents(parameterName);
            }

        }
    }

    /**
     * Enabled or disabled a component who use changed parameter.
     *
     * @param parameterName The unique parameter name in the property list and also the method name.
     */
    public final void enabledComponentsWithDependentParameterNames(String parameterName){
        if(this.volumeDataType != null){
            File file = this.volumeDataType.getParametersFile();
            // Works on the project's parameters file so dependent components follow the saved
            // values.
            this.volumeDataType.getDetector().enabledComponentsWithDependentParameterNames(file, parameterName);
        }
    }

    public final void selectComponentsWithDependentParameterNames(String parameterName){
        if (this.volumeDataType != null) {
            this.volumeDataType.getDetector().selectComponentsWithDependentParameterNames(parameterName);
        }
    }

    public final void colorChanged(OColorButton button, Color color){
        if(this.volumeDataType == null){
            return;
        }
        // Only the two colour buttons of this panel are handled; the colour is stored in the
        // project without re-rendering here.
        if(button == this.cutColorButton){
            this.volumeDataType.setColorCut(color);
        }
        else if(button == this.fillColorButton){
            this.volumeDataType.setColorFill(color);
        }
    }

    public final void detectorParameterExtChanged(String detectorName, String parameterName) {
        if (this.volumeDataType == null) {
            return;
        }
        // Only changes for the detector type this project uses are applied, by reloading that
        // parameter and its components from the project's parameters file.
        if (this.volumeDataType.getDetector().isFeatureType(detectorName)) {
            this.volumeDataType.getDetector().setOneParameterAndComponents(this.volumeDataType.getParametersFile(), parameterName);
        }
    }

    public final boolean canDisplayReferencePanels() {
        // Reference panels of the range of interest are shown only while a project is open.
        if (this.volumeDataType != null) {
            return true;
        }
        return false;
    }

    public final void methodOptionChanged() {

    }

    public final void referenceOptionChanged() {
        // Change reference Area range of interest
        if (this.fenceComponent != null) {
            // A change of reference option only refreshes the fence component.
            this.fenceComponent.updateComponent();
        }
    }

    public final void viewSettingChanged() {

        // Views are re-rendered only with a project open, since the overlays draw nothing without
        // one.
        if(this.volumeDataType != null){
            this.renderViews(false);
        }
    }

    /**
     * Always false, so the range of interest keeps its reference combobox enabled.
     */
    public final boolean disableReferenceComboBox() {
        // false : enable the reference combobox
        return false;
    }
}
