/*
 * Builds the ghost-cleaning sidebar panel and ties it to at most one open GhostCleaningDataType
 * project at a time; `dataType` is null when no project is open. A project is opened through
 * setPointCloudDataSet, openGhostCleaningDataType or newMenuAction. Each of these first closes the
 * previous project, opens a new one and then calls refreshAll so that the widgets, enabled states
 * and labels match the project. Analysis either starts at once through AnalyzeGhostCleaning on the
 * analyze progress bar, or is saved as a "GhostCleaning" task that processTask later runs against
 * its own Orbit client. Preparation for consolidation runs separately through PrepareGhostCleaning
 * on its own progress bar. The preparing flag and the task manager's processing state block most
 * changes to the project and the widgets.
 */
package com.torvibex.app.ext.ghost_cleaning.control;

import com.torvibex.app.ext.ghost_cleaning.GhostCleaningExtension;
import com.torvibex.app.ext.ghost_cleaning.analyze.AnalyzeGhostCleaning;
import com.torvibex.app.ext.ghost_cleaning.datatype.GhostCleaningDataType;
import com.torvibex.app.ext.ghost_cleaning.prepare.PrepareGhostCleaning;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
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
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestComponent;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterestObject;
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
import com.torvibex.orbitx.uif.util.project.IManageProject;
import com.torvibex.orbitx.uif.util.project.ManageProjectPanel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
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
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Serves as the single callback target for the fence components, the map overlays, the
 * range-of-interest component, the delegate-job panel, the task manager, the project menu and its
 * own Swing widgets, so every path ends up working on the same `dataType` field.
 */
public final class ControlPanel
     implements IParameterListener, IFenceListener, IOverlayDrawContext, IRangeOfInterest, IDelegateJobListener, ITaskListener, IManageProject, ActionListener, ItemListener {
  
  /**
   * Localized through Settings with an English fallback; the dialog title is also passed to both
   * fence components and to the project error and question dialogs.
   */
  public static final String GHOST_CLEANING_DIALOG_TITLE = Settings.getLanguage("ghost_cleaning.dialog.title", "Ghost Cleaning");
  public static final String GHOST_CLEANING_LABEL = Settings.getLanguage("ghost_cleaning.label", "Ghosts");
  public static final String GHOST_CLEANING_NAME = Settings.getLanguage("ghost_cleaning.name", "Ghost Cleaning");
  
  /**
   * Owning extension; the application, desktop, properties, extension directory and tab refresh
   * are all reached through it.
   */
  private GhostCleaningExtension extension;
  private JPanel mainPanel;
  private RangeOfInterestComponent rangeOfInterestComponent;
  /**
   * Currently open project, or null when none is open. Only createDataType replaces it, and only
   * clearGhostCleaningDataType sets it back to null, so most public methods test it for null
   * first.
   */
  private GhostCleaningDataType dataType;
  /**
   * Created once in the constructor and reused for every analysis started with startNow;
   * processTask does not use it and calls the static analyze method instead.
   */
  private AnalyzeGhostCleaning analyzeGhostCleaning;
  /**
   * Created once in the constructor; its isPreparing state is checked first by
   * setPointCloudDataSet, updateComponents, enabledComponents and enabledMenuItems.
   */
  private PrepareGhostCleaning prepareGhostCleaning;
     
  private ManageProjectPanel manageProjectPanel;
  
  /**
   * The included fence is built on top of the range-of-interest component; the excluded fence is
   * separate and writes its fence to a fixed file name in the project's fence directory.
   */
  private FenceComponent includedFenceComponent;
  private FenceComponent excludedFenceComponent;
  private JLabel includedAreaLabel;
  private JLabel excludedAreaLabel;
  private JLabel demStatusLabel;
  private JLabel referenceLabel;
  private JComboBox referenceComboBox;
  private JCheckBox showExcludedAreaCheckBox;
  private JRadioButton byParametersRadioButton;
  private JRadioButton byDemFileRadioButton;
  private JRadioButton byFixedHeightRadioButton;
  private JPanel parametersPanel;
  private JButton showSelectionButton;
  private JButton clearSelectionButton;
  private JButton selectDemFileButton;
  private JButton deleteOpdButton;
  private JButton prepareButton;
  /**
   * Drives the "Prepare for consolidation" block; setPrepareForConsolidationLabel writes the
   * ready-file count into its monitor.
   */
  private ToolProgressBar prepareProgressBar;
  /**
   * Handed to the delegate-job panel and to AnalyzeGhostCleaning, and reset before each analysis
   * started in this panel.
   */
  private ToolProgressBar analyzeProgressBar;
  /**
   * Cached from the desktop at construction; getTaskManager returns this field, so it must be set
   * before anything calls that getter.
   */
  private TaskManager taskManager;
  
  /**
   * Set to true while updateComponents pushes project values into the widgets; actionPerformed
   * returns at once while it is true, so those updates do not write back to the project.
   */
  private boolean updatingComponents;
  
  /**
   * The order of construction matters. The task manager is cached before getDelegateJobPanel reads
   * it, and the range-of-interest component exists before the included fence is built on it. The
   * analyze and prepare objects are created before refreshAll, which calls
   * prepareGhostCleaning.isPreparing(). The reference combo box exists before updateFenceRefresh
   * reads its selection.
   */
  public ControlPanel(GhostCleaningExtension extension) {
    this.extension = extension;
    taskManager = this.getDesktop().getTaskManager();
    taskManager.addTaskListener(this);
    
    
    // The project panel offers the new, open, close and delete menus and the dataset selection; it
    // calls back into this object through the IManageProject methods below.
    manageProjectPanel = new ManageProjectPanel(this.getDesktop(), this, "ext_ghost_cleaning", null, null);
    
    // The range of interest component
    RangeOfInterestObject rangeOfInterestObject = new RangeOfInterestObject(GHOST_CLEANING_LABEL);
    rangeOfInterestObject.setOptionAreaAvailable();
    this.rangeOfInterestComponent = new RangeOfInterestComponent(rangeOfInterestObject, this);
    
    // The included fence component
    this.includedFenceComponent = new FenceComponent(this.getApplication(), this.rangeOfInterestComponent, GHOST_CLEANING_DIALOG_TITLE);
    this.includedFenceComponent.setZoomToDataSet(false);
    this.includedFenceComponent.setSuffixName("Ghost Cleaning");
    this.includedFenceComponent.setShowFenceDataSetInDataSetList(false);
    this.includedFenceComponent.addFenceListener(this);
    JPanel fenceIncludedHolderPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    fenceIncludedHolderPanel.add(this.includedFenceComponent.getComponent());
    
    // The excluded fence component
    this.excludedFenceComponent = new FenceComponent(this.getApplication(),
                                                          GHOST_CLEANING_DIALOG_TITLE,
                                                          true,
                                                          true,
                                                          false,
                                                          false,
                                                          false,
                                                          true,
                                                          false,
                                                          true);
    this.excludedFenceComponent.setTextToggleButtonDrawOn2DMap(OrbitNaming.getStartText(), null);
    this.excludedFenceComponent.setTextToggleButtonDrawOn3DMap(OrbitNaming.getStartText(), null);
    this.excludedFenceComponent.setZoomToDataSet(false);
    this.excludedFenceComponent.setSuffixName("Ghost Cleaning");
    this.excludedFenceComponent.setShowFenceDataSetInDataSetList(false);
    this.excludedFenceComponent.addFenceListener(this);
    JPanel fenceExcludedHolderPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    fenceExcludedHolderPanel.add(this.excludedFenceComponent.getComponent());
    
    // The text of both area labels is filled later by updateIncludedArea and updateExcludedArea.
    this.includedAreaLabel = ManageProjectUtils.getLabelSurface();
    this.excludedAreaLabel = ManageProjectUtils.getLabelSurface();
    this.demStatusLabel = OrbitComponents.createLabel("");
    this.selectDemFileButton = OrbitComponents.createButton(Settings.getLanguage("ghost_cleaning.control.button.select", "Select DEM file"));
    this.selectDemFileButton.addActionListener(this);
    
    this.analyzeProgressBar = new ToolProgressBar();
    
    this.showSelectionButton = ManageProjectUtils.getShowSelectionButton(this);
    this.clearSelectionButton = ManageProjectUtils.getClearSelectionButton(this);
    
    this.prepareButton = OrbitComponents.createButton(Settings.getLanguage("ghost_cleaning.control.button.prepare", "Start"));
    this.prepareButton.addActionListener(this);
    this.prepareProgressBar = new ToolProgressBar();
    
    this.deleteOpdButton = OrbitComponents.createButton(Settings.getLanguage("ghost_cleaning.control.button.delete_opd", "Delete file"));
    this.deleteOpdButton.addActionListener(this);
    
    // "By DEM parameters" is the default choice. updateComponents falls back to it for a missing
    // project and for any ground reference other than 1 or 2.
    this.byParametersRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ghost_cleaning.radiobutton.by_parameters", "By DEM parameters"));
    this.byParametersRadioButton.setSelected(true);
    this.byParametersRadioButton.addActionListener(this);
    this.byDemFileRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ghost_cleaning.radiobutton.by_dem_file", "By DEM file"));
    this.byDemFileRadioButton.addActionListener(this);
    this.byFixedHeightRadioButton = OrbitComponents.createRadioButton(Settings.getLanguage("ghost_cleaning.radiobutton.by_fixed_height", "By fixed ground height"));
    this.byFixedHeightRadioButton.addActionListener(this);
    
    // The group keeps the three ground-reference choices mutually exclusive. actionPerformed maps
    // them to the values 0, 1 and 2 stored on the project.
    ButtonGroup groundReferenceButtonGroup = new ButtonGroup();
    groundReferenceButtonGroup.add(this.byParametersRadioButton);
    groundReferenceButtonGroup.add(this.byDemFileRadioButton);
    groundReferenceButtonGroup.add(this.byFixedHeightRadioButton);
    
    // The radio buttons for the ground reference
    JPanel groundReferencePanel = OrbitLookAndFeel.createSideBarPanel();
    groundReferencePanel.add(this.byParametersRadioButton, VerticalLayout.place(0));
    groundReferencePanel.add(this.byDemFileRadioButton, VerticalLayout.place(2));
    groundReferencePanel.add(this.byFixedHeightRadioButton, VerticalLayout.place(2));
    
    this.showExcludedAreaCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ghost_cleaning.checkbox.show_excluded_area", "Show excluded area"));
    this.showExcludedAreaCheckBox.addActionListener(this);
    
    this.referenceLabel = OrbitComponents.createLabel(OrbitNaming.getTextReference() + " : ");
    // itemStateChanged reacts to changes of this box by refreshing the excluded fence component
    // through updateFenceRefresh.
    this.referenceComboBox = RangeOfInterestComponent.getReferenceComboBox(this, true, false, true);
    JPanel referencePanel = OrbitComponents.createPanel(new HorizontalLayout());
    referencePanel.add(this.referenceLabel, HorizontalLayout.place(0));
    referencePanel.add(this.referenceComboBox, HorizontalLayout.place(0));
    
    JPanel includedPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
    includedPanel.add(fenceIncludedHolderPanel, VerticalLayout.place(0, true, true));
    includedPanel.add(this.includedAreaLabel, VerticalLayout.place(0, true, true));
    // The included fence and its area label are not added to mainPanel directly; they are given to
    // the range-of-interest component as its reference-panel area.
    this.rangeOfInterestComponent.setReferencePanelArea(includedPanel);
    
    JPanel excludedPanel = OrbitLookAndFeel.createSideBarPanel();
    excludedPanel.add(referencePanel, VerticalLayout.place(0, true, true));
    excludedPanel.add(fenceExcludedHolderPanel, VerticalLayout.place(0, true, true));
    excludedPanel.add(this.excludedAreaLabel, VerticalLayout.place(0, true, true));
    
    // Kept empty here and refilled by updateParametersPanel according to the selected
    // ground-reference choice.
    this.parametersPanel = OrbitComponents.createPanel(new BorderLayout());
    
    JPanel optionsPanel = OrbitLookAndFeel.createSideBarPanel();
    optionsPanel.setLayout(new VerticalLayout(0, 0.5f));
    optionsPanel.add(this.parametersPanel, VerticalLayout.place(0, true, true));
        
    /*
     * To make the delegate job panel
     */
    JPanel delegateJobPanel = this.getTaskManager().getDelegateJobPanel(this, this.analyzeProgressBar, true, null, null, true, false);
    
    // To make the button row.
    JPanel showClearPanel = OrbitComponents.createPanel(new HorizontalLayout());
    showClearPanel.add(this.showSelectionButton, HorizontalLayout.place(0));
    showClearPanel.add(this.clearSelectionButton, HorizontalLayout.place(5));
    
    JPanel showClearHolderPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    showClearHolderPanel.add(showClearPanel);
    
    JPanel panelViewSettings = OrbitLookAndFeel.createSideBarPanel();
    panelViewSettings.setLayout(new VerticalLayout(0, 0.5f));
    panelViewSettings.add(this.rangeOfInterestComponent.getPanelViewSettingCheckBoxes(), VerticalLayout.place(0));
    panelViewSettings.add(this.showExcludedAreaCheckBox, VerticalLayout.place(5));
    panelViewSettings.add(showClearHolderPanel,  VerticalLayout.place(5, true));
    
    JPanel consolidationPanel = OrbitLookAndFeel.createSideBarPanel();
    consolidationPanel.setLayout(new VerticalLayout(0, 0.5f));
    
    JPanel prepareDeletePanel = OrbitComponents.createPanel(new HorizontalLayout());
    prepareDeletePanel.add(this.prepareButton, HorizontalLayout.place(0));
    prepareDeletePanel.add(this.deleteOpdButton, HorizontalLayout.place(5));
    
    JPanel prepareDeleteHolderPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    prepareDeleteHolderPanel.add(prepareDeletePanel);
    
    consolidationPanel.add(prepareDeleteHolderPanel, VerticalLayout.place(0, true));
    consolidationPanel.add(this.prepareProgressBar.getComponent(), VerticalLayout.place(2, true));
    
    /*
     * Add all the panel
     */
    this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
    this.mainPanel.add(this.manageProjectPanel.getComponent(), VerticalLayout.place(0, true));
    this.mainPanel.add(this.rangeOfInterestComponent.getComponent(), VerticalLayout.place(2, true));
    
    JPanel excludedPanelBlock = OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming.getTextSupplement(Settings.getLanguage("ghost_cleaning.control.label.excluded_area", "Excluded Area")), excludedPanel);
    this.mainPanel.add(excludedPanelBlock, VerticalLayout.place(2, true));
    
    JPanel groundReferencePanelBlock = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("ghost_cleaning.control.label.ground_ref", "Ground Reference"), groundReferencePanel);
    this.mainPanel.add(groundReferencePanelBlock, VerticalLayout.place(2, true));
    
    JPanel optionsPanelBlock = ManageProjectUtils.getPanelOptions(optionsPanel);
    this.mainPanel.add(optionsPanelBlock, VerticalLayout.place(2, true));
    
    JPanel delegateJobPanelBlock = ManageProjectUtils.getPanelProcess(delegateJobPanel);
    this.mainPanel.add(delegateJobPanelBlock, VerticalLayout.place(2, true));
    
    JPanel consolidationPanelBlock = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("ghost_cleaning.control.label.consolidation", "Prepare for consolidation"), consolidationPanel);
    this.mainPanel.add(consolidationPanelBlock, VerticalLayout.place(2, true));
    
    JPanel panelViewSettingsBlock = ManageProjectUtils.getBlockPanelViewSettings(panelViewSettings);
    this.mainPanel.add(panelViewSettingsBlock, VerticalLayout.place(2, true));
    
    // To make the analyze object.
    this.analyzeGhostCleaning = new AnalyzeGhostCleaning(this);
    
    // To make the prepare object.
    this.prepareGhostCleaning = new PrepareGhostCleaning(this);
    
    // The instances are not stored. Each one receives this panel as its IOverlayDrawContext, which
    // answers through canRenderOverlay and the has* methods.
    new Mapcanvas2DOverlay(this);
    new Mapcanvas3DOverlay(this);
    new MapcanvasGLOverlay(this);
    
    // Sets the widgets to the no-project state and selects the matching excluded-fence refresh
    // mode for the initial reference option.
    this.refreshAll();
    this.updateFenceRefresh();
  }
  
  public final File getExtensionDirectory() {
    return extension.getExtensionDirectory();
  }
  
  public final RangeOfInterestComponent getRangeOfInterestComponent() {
    return rangeOfInterestComponent;
  }
  
  public final JComponent getComponent() {
    return mainPanel;
  }
  
  public final GhostCleaningExtension getExtension() {
    return extension;
  }
  
  /**
   * Properties are read through the extension, with `value` as the fallback passed along.
   */
  public final String getProperty(String key, String value) {
    return getExtension().getProperty(key, value);
  }
  
  public final Application getApplication() {
    return getExtension().getApplication();
  }
  
  public final I_OrbitClient getOrbitClient() {
    return getApplication().getOrbitClient();
  }
  
  /**
   * All desktop-based getters below go through this chain: the extension, then the desktop.
   */
  public final UIFDesktop getDesktop() { return getExtension().getDesktop(); }
  
  public final PreferenceManager getPreferenceManager() {
    return getDesktop().getPreferenceManager();
  }
  
  public final DataSetList getDataSetList() {
    return getDesktop().getDataSetList();
  }
  
  public final I_ViewportComponent getViewportComponent2D() {
    return getDesktop().getViewportComponent2D();
  }
  
  public final ViewerComponent getViewerComponent3D() {
    return getDesktop().getViewerComponent3D();
  }
  
  public final ViewerComponent getViewerComponentGL() {
    return getDesktop().getViewerComponentGL();
  }
  
  public final SliceViewManager getSliceViewManager() {
    return getDesktop().getSliceViewManager();
  }
  
  public final ViewerGroup getViewerGroup() {
    return getDesktop().getViewingManager().getViewerGroup();
  }
  
  /**
   * Returns the cached field instead of asking the desktop again.
   */
  public final TaskManager getTaskManager() {
    return taskManager;
  }
  
  public final GhostCleaningDataType getDataType() {
    return dataType;
  }
  
  /**
   * Returns false when no project is open; otherwise the open project decides whether the given
   * ogc file is its own.
   */
  public final boolean isOpen(File ogcFile) {
    if (dataType == null) {
      return false;
    }
    return dataType.sameOgcFile(ogcFile);
  }
  
  public final boolean isThisPanelVisibleInSidebar() {
    return getExtension().isThisPanelVisibleInSidebar();
  }
  
  // Set the dataType
  private void createDataType() {
    clearGhostCleaningDataType();
    dataType = new GhostCleaningDataType(this);
  }
  
  // Clear the dataType
  public final void clearGhostCleaningDataType() {
    if (dataType != null) {
      dataType.closeProject();
      renderViewers(true);
    }
    dataType = null;
  }
  
  /**
   * Entry point when the user picks a point cloud. It does nothing while preparing or processing,
   * and a null dataset closes the project. When the open project already uses a dataset with the
   * same name, the project is kept as it is; for example, with "a.laz" open, picking "a.laz" again
   * changes nothing. Any other dataset replaces the project, and every failure is logged instead
   * of thrown.
   */
  public final void setPointCloudDataSet(I_DataSet dataSet) {
    try {
      // When we preparing or processing we can not change the point cloud dataset.
      if (this.prepareGhostCleaning.isPreparing()) {
        return;
      }
      if (this.isProcessing()) {
        return;
      }
      if (dataSet == null) {
        this.closeDataType();
        return;
      }
      // If the same file is already open we do nothing
      if (this.dataType != null) {
        // A project with no recorded dataset name always falls through and is reopened.
        String oldName = this.dataType.getPointCloudDataSetName();
        if (oldName != null) {
          if (oldName.equals(dataSet.getDataSetName())) {
            return;
          }
        }
      }
      this.createDataType();
      // Passes true here, while newMenuAction passes false for the same call.
      boolean openProject = this.dataType.openProject(dataSet, true);
      // When opening fails, the empty data type is discarded so that the panel shows the
      // no-project state.
      if (!openProject) {
        this.clearGhostCleaningDataType();
        this.refreshAll();
        this.setTab();
        return;
      }
      this.addRecentProject(this.dataType.getRecentFileName());
      this.refreshAll();
      this.setTab();
      // The argument true is passed on to zoomToBounds; the zoom follows the included fence, or
      // else the excluded fence.
      this.zoomToFenceDataSet(true);
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while set point cloud dataset");
    }
  }
  
  /**
   * Opens a saved project from its ogc file. A null or missing file shows an error dialog instead.
   * The source point cloud name is read from the ogc file before opening and is used afterwards to
   * select that dataset in the dataset list.
   */
  public final void openGhostCleaningDataType(File ogcFile) {
    if (ogcFile == null || !ogcFile.exists()) {
      ManageProjectUtils.showErrorNoProjectFile(GHOST_CLEANING_DIALOG_TITLE);
      return;
    }
    Message.print("ControlPanel", "Open ghost cleaning datatype with ogc-file '" + ogcFile.getPath() + "'");
    
    createDataType();
    
    String sourceFileName = GhostCleaningDataType.getSourceFile(ogcFile);
    boolean openProject   = dataType.openProject(ogcFile, sourceFileName);
    if (!openProject) {
      clearGhostCleaningDataType();
      refreshAll();
      setTab();
      return;
    }
    // To select the source file in dataset list
    ManageProjectUtils.selectDataSetInDatasetList(getDesktop().getDataSetList(), sourceFileName);
    
    addRecentProject(dataType.getRecentFileName());
    refreshAll();
    setTab();
    zoomToFenceDataSet(true);
  }
  
  /**
   * Asks the task manager whether a task belonging to this listener is running; enabledComponents
   * and the update methods use the answer to lock the panel.
   */
  private boolean isProcessing() {
    return getTaskManager().isProcessing(this);
  }
  
  /**
   * The 3D viewer is always rendered with true; the 2D viewport gets render(true) only when
   * update2D is set and the plain render() otherwise.
   */
  public final void renderViewers(boolean update2D) {
    getViewerComponent3D().render(true);
    if (update2D) {
      getViewportComponent2D().render(true);
    } else {
      getViewportComponent2D().render();
    }
  }
  
  /**
   * The order matters. updateComponents sets the radio buttons that updateParametersPanel reads,
   * and it copies the fence datasets into the project, which enabledComponents then tests through
   * hasIncludedFence and hasExcludedFence.
   */
  private void refreshAll() {
    updateComponents();
    updateParametersPanel();
    enabledComponents();
    enabledMenuItems();
    updateIncludedArea();
    updateExcludedArea();
    updateProjectName();
    this.manageProjectPanel.updateOpenListManager();
  }
  
  /**
   * Passes the project's point cloud to the extension tab, or the project panel's selected dataset
   * when no project is open.
   */
  public final void setTab() {
    if (dataType != null) {
      getExtension().refreshTab(dataType.getPointCloudDataSet());
    } else {
      getExtension().refreshTab(manageProjectPanel.getSelectedDataSet());
    }
  }
  
  private void updateProjectName() {
    if (dataType == null) {
      manageProjectPanel.setTextFieldNameProject(null);
    } else {
      manageProjectPanel.setTextFieldNameProject(dataType.getNameProject());
    }
  }
  
  public final void selectDataSetInComboBoxWhenOpeningSidebarFirstTime() {
    if (dataType == null) {
      manageProjectPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
    }
  }
  
  /**
   * The menu items are disabled while an analysis task is processing or a preparation is running,
   * and enabled otherwise.
   */
  public final void enabledMenuItems() {
    ManageProjectPanel manageProjectPanel = this.manageProjectPanel;
    boolean disabled = false;
    if (isProcessing() || prepareGhostCleaning.isPreparing()) {
      disabled = true;
    }
    manageProjectPanel.enabledMenuItems(disabled);
  }
  
  /**
   * With no project open the label shows only the "Surface : " prefix; otherwise the project's
   * included fence area is appended.
   */
  private void updateIncludedArea() {
    if (dataType == null) {
      includedAreaLabel.setText(OrbitNaming.getTextSurface() + " : ");
      return;
    }
    includedAreaLabel.setText(OrbitNaming.getTextSurface() + " : " + dataType.getIncludedFenceArea());
  }
  
  /**
   * Same as updateIncludedArea, but shows the excluded fence area.
   */
  private void updateExcludedArea() {
    if (dataType == null) {
      excludedAreaLabel.setText(OrbitNaming.getTextSurface() + " : ");
      return;
    }
    excludedAreaLabel.setText(OrbitNaming.getTextSurface() + " : " + dataType.getExcludedFenceArea());
  }
  
  /**
   * Reads the Integer stored in the selected ItemHolder and passes exactly one true flag to the
   * excluded fence: the first flag for the draw option, the second for add-selection and the third
   * for add-active. Any other option passes all false. The combo box must have a selected item
   * holding an Integer.
   */
  private void updateFenceRefresh() {
    ItemHolder referenceHolder = (ItemHolder)referenceComboBox.getSelectedItem();
    int reference = (Integer)referenceHolder.getObject();
    if (RangeOfInterest.isReferenceOptionDraw(reference)) {
      excludedFenceComponent.refreshComponent(true, false, false);
    } else if (RangeOfInterest.isReferenceOptionAddSelection(reference)) {
      excludedFenceComponent.refreshComponent(false, true, false);
    } else if (RangeOfInterest.isReferenceOptionAddActive(reference)) {
      excludedFenceComponent.refreshComponent(false, false, true);
    } else {
      excludedFenceComponent.refreshComponent(false, false, false);
    }
  }
  
  /**
   * Copies the project state into the widgets. It is skipped while preparing or processing so that
   * the locked widgets keep their values. The updatingComponents flag is set only after those
   * early returns, so it covers exactly the programmatic changes below.
   */
  private void updateComponents() {
    if (this.prepareGhostCleaning.isPreparing()) {
      return;
    }
    if (this.isProcessing()) {
      return;
    }
    this.updatingComponents = true;
    if (this.dataType == null) {
      // Select default radio button
      this.byParametersRadioButton.setSelected(true);
      this.includedFenceComponent.setFenceDirectory(null, null);
      this.includedFenceComponent.setPointCloudFile(null);
      this.excludedFenceComponent.setFenceDirectory(null, null);
      this.excludedFenceComponent.setPointCloudFile(null);
      this.rangeOfInterestComponent.selectViewSettingCheckBoxes();
      this.rangeOfInterestComponent.refreshReferencePanels();
      this.showExcludedAreaCheckBox.setSelected(true);
      // Label
      this.demStatusLabel.setText("");
      
      ManageProjectUtils.clearProgressMonitor(this.analyzeProgressBar);
    } else {
      // Ground reference: 1 = by DEM file, 2 = by fixed height, otherwise by parameters
      int groundReference = this.dataType.getGroundReference();
      // For example, a stored value of 2 selects the fixed-height button, while 0 or any other
      // value, such as 7, selects "By DEM parameters".
      if (groundReference == 1) {
        this.byDemFileRadioButton.setSelected(true);
      } else if (groundReference == 2) {
        this.byFixedHeightRadioButton.setSelected(true);
      } else {
        this.byParametersRadioButton.setSelected(true);
      }
      
      this.includedFenceComponent.setPointCloudFile(this.dataType.getPointCloudFile());
      this.excludedFenceComponent.setPointCloudFile(this.dataType.getPointCloudFile());
      // Set first the directory
      this.includedFenceComponent.setFenceDirectory(this.dataType.getFenceDirectory(), null);
      // The fence dataset is read back only after setFenceDirectory has loaded it, so the project
      // gets the fence stored in its own directory.
      this.dataType.setIncludedFence(this.includedFenceComponent.getFenceDataSet());
      // Set the file name for the fence excluded
      this.excludedFenceComponent.setFenceDirectory(this.dataType.getFenceDirectory(), "fence_excluded.ovf");
      this.dataType.setExcludedFence(this.excludedFenceComponent.getFenceDataSet());
      // To set the dem status label
      if (this.dataType.hasDemFile()) {
        this.demStatusLabel.setText("OK");
      } else {
        this.demStatusLabel.setText("");
      }
      
      this.rangeOfInterestComponent.refreshReferencePanels();
      
      ManageProjectUtils.clearProgressMonitor(this.analyzeProgressBar);
    }
    // Runs in both branches, because the ready-file count also applies to the selected dataset
    // when no project is open.
    this.setPrepareForConsolidationLabel();
    this.updatingComponents = false;
  }
  
  /**
   * Rebuilds the options content from scratch. All three modes show the project's parameter panel,
   * and DEM-file mode also adds the DEM select button and the DEM status label below it. With no
   * project the panel stays empty. revalidate and repaint are needed because the children change
   * after the layout was done.
   */
  private void updateParametersPanel() {
    this.parametersPanel.removeAll();
    if (this.dataType != null) {
      if (this.byParametersRadioButton.isSelected()) {
        JPanel parametersPanel = this.dataType.getGhostParametersPanel(this);
        this.parametersPanel.add(parametersPanel, BorderLayout.CENTER);
      } else if (this.byDemFileRadioButton.isSelected()) {
        JPanel parametersPanel = this.dataType.getGhostParametersPanel(this);
        this.parametersPanel.add(parametersPanel, BorderLayout.CENTER);
        JPanel southPanel = OrbitComponents.createPanel(new HorizontalLayout());
        southPanel.add(this.selectDemFileButton, HorizontalLayout.place(0));
        southPanel.add(this.demStatusLabel, HorizontalLayout.place(5));
        this.parametersPanel.add(southPanel, BorderLayout.SOUTH);
      } else if (this.byFixedHeightRadioButton.isSelected()) {
        JPanel parametersPanel = this.dataType.getGhostParametersPanel(this);
        this.parametersPanel.add(parametersPanel, BorderLayout.CENTER);
      }
    }
    this.parametersPanel.revalidate();
    this.parametersPanel.repaint();
  }
  
  /**
   * Counts the OPS files found for the point cloud file and shows the count on the prepare
   * progress bar; for example, three files give "3 file(s) ready". The point cloud comes from the
   * project, or from the project panel's selection when no project is open. With neither, the
   * monitor is cleared.
   */
  public final void setPrepareForConsolidationLabel() {
    I_DataSet pointCloudDataSet = null;
    if (dataType == null) {
      pointCloudDataSet = manageProjectPanel.getSelectedDataSet();
    } else {
      pointCloudDataSet = dataType.getPointCloudDataSet();
    }
    if (pointCloudDataSet == null) {
      ManageProjectUtils.clearProgressMonitor(prepareProgressBar);
      return;
    }
    File dataSetFile = new File(pointCloudDataSet.getDataSetName());
    
    File[] opsFiles = GhostCleaningDataType.getOPSFiles(dataSetFile);
    int numberOfParts = opsFiles.length;
    String message = numberOfParts + " " + Settings.getLanguage("ghost_cleaning.control.label.ready", "file(s) ready");
    prepareProgressBar.getMonitor().setMessage(message);
  }
  
  /**
   * Applies one of four states. While preparing or processing, everything is locked and the method
   * returns early, with the prepare and delete buttons turned off explicitly. With no project, the
   * project widgets are disabled. With an open project they are enabled, partly depending on its
   * fences and OPS file. The prepare and delete buttons are then computed from the point cloud
   * alone, so they also work without a project.
   */
  public final void enabledComponents() {
    
    // We disable all components when preparing
    if (this.prepareGhostCleaning.isPreparing()) {
      this.rangeOfInterestComponent.enabledComponents(false);
      this.byParametersRadioButton.setEnabled(false);
      this.byDemFileRadioButton.setEnabled(false);
      this.byFixedHeightRadioButton.setEnabled(false);
      this.referenceComboBox.setEnabled(false);
      this.includedFenceComponent.enabledComponents(false);
      this.excludedFenceComponent.enabledComponents(false);
      this.selectDemFileButton.setEnabled(false);
      // While preparing, the task manager's controls for this panel are disabled; the processing
      // branch below enables them instead.
      this.getTaskManager().enabledComponents(this, false);
      this.rangeOfInterestComponent.disabledViewSettingCheckBoxes();
      this.showExcludedAreaCheckBox.setEnabled(false);
      this.showSelectionButton.setEnabled(false);
      this.clearSelectionButton.setEnabled(false);
      
      this.prepareButton.setEnabled(false);
      this.deleteOpdButton.setEnabled(false);
      if (this.dataType != null) {
        this.dataType.getDetector().disabledComponents();
      }
      return;
    }
    
    // We disabled all components when processing
    if (this.isProcessing()) {
      this.rangeOfInterestComponent.enabledComponents(false);
      this.byParametersRadioButton.setEnabled(false);
      this.byDemFileRadioButton.setEnabled(false);
      this.byFixedHeightRadioButton.setEnabled(false);
      this.referenceComboBox.setEnabled(false);
      this.includedFenceComponent.enabledComponents(false);
      this.excludedFenceComponent.enabledComponents(false);
      this.selectDemFileButton.setEnabled(false);
      // Unlike the preparing branch, this passes true, so the task manager's controls for this
      // panel stay enabled while an analysis is running.
      this.getTaskManager().enabledComponents(this, true);
      this.rangeOfInterestComponent.disabledViewSettingCheckBoxes();
      this.showExcludedAreaCheckBox.setEnabled(false);
      this.showSelectionButton.setEnabled(false);
      this.clearSelectionButton.setEnabled(false);
      
      this.prepareButton.setEnabled(false);
      this.deleteOpdButton.setEnabled(false);
      if (this.dataType != null) {
        this.dataType.getDetector().disabledComponents();
      }
      return;
    }
    
    if (this.dataType == null) {
      this.rangeOfInterestComponent.enabledComponents(false);
      this.byParametersRadioButton.setEnabled(false);
      this.byDemFileRadioButton.setEnabled(false);
      this.byFixedHeightRadioButton.setEnabled(false);
      this.referenceLabel.setEnabled(false);
      this.referenceComboBox.setEnabled(false);
      this.includedFenceComponent.enabledComponents(false);
      this.excludedFenceComponent.enabledComponents(false);
      this.includedAreaLabel.setEnabled(false);
      this.excludedAreaLabel.setEnabled(false);
      this.demStatusLabel.setEnabled(false);
      this.selectDemFileButton.setEnabled(false);
      this.getTaskManager().enabledComponents(this, false);
      this.rangeOfInterestComponent.disabledViewSettingCheckBoxes();
      this.showExcludedAreaCheckBox.setEnabled(false);
      this.showSelectionButton.setEnabled(false);
      this.clearSelectionButton.setEnabled(false);
    } else {
      this.rangeOfInterestComponent.enabledComponents(true);
      this.byParametersRadioButton.setEnabled(true);
      this.byDemFileRadioButton.setEnabled(true);
      this.byFixedHeightRadioButton.setEnabled(true);
      this.referenceLabel.setEnabled(true);
      this.referenceComboBox.setEnabled(true);
      this.includedFenceComponent.enabledComponents(true);
      this.excludedFenceComponent.enabledComponents(true);
      this.includedAreaLabel.setEnabled(true);
      this.excludedAreaLabel.setEnabled(true);
      this.demStatusLabel.setEnabled(true);
      this.dataType.getDetector().enabledComponents();
      
      // By fenceIncluded
      if (this.dataType.hasIncludedFence()) {
        this.selectDemFileButton.setEnabled(true);
        this.getTaskManager().enabledComponents(this, true);
        this.rangeOfInterestComponent.enabledViewSettingCheckBoxes(false, false, true, false, false);
      } else {
        this.selectDemFileButton.setEnabled(false);
        this.getTaskManager().enabledComponents(this, false);
        this.rangeOfInterestComponent.enabledViewSettingCheckBoxes(false, false, false, false, false);
      }
      // Showing the excluded area needs an excluded fence, and showing or clearing the selection
      // needs an OPS file.
      this.showExcludedAreaCheckBox.setEnabled(this.dataType.hasExcludedFence());
      this.showSelectionButton.setEnabled(this.dataType.hasOPSFile());
      this.clearSelectionButton.setEnabled(this.dataType.hasOPSFile());
    }
    
    I_DataSet pointCloudDataSet = null;
    if (dataType == null) {
      pointCloudDataSet = manageProjectPanel.getSelectedDataSet();
    } else {
      pointCloudDataSet = dataType.getPointCloudDataSet();
    }
    if (pointCloudDataSet == null) {
      this.prepareButton.setEnabled(false);
      this.deleteOpdButton.setEnabled(false);
    } else {
      // The OPD and OPS files are looked up from the point cloud file name. Prepare needs at least
      // one OPS file, and Delete needs a non-null OPD file.
      File dataSetFile = new File(pointCloudDataSet.getDataSetName());
      File opdFile = GhostCleaningDataType.getOPDFile(dataSetFile);
      File[] opsFiles = GhostCleaningDataType.getOPSFiles(dataSetFile);
      
      this.prepareButton.setEnabled(opsFiles.length != 0);
      if (opdFile != null) {
        this.deleteOpdButton.setEnabled(true);
      } else {
        this.deleteOpdButton.setEnabled(false);
      }
    }
  }
  
  /**
   * Zooms the included fence component to the included fence bounds, taken in the included fence's
   * CRS. With no included fence it uses the excluded fence and its own CRS instead; with neither
   * fence, or with no project, it does nothing. `ifNecessary` is passed through unchanged, and
   * errors are logged.
   */
  private void zoomToFenceDataSet(boolean ifNecessary) {
    try {
      if (dataType == null) {
        return;
      }
      SPath currentSurfacePath = dataType.getIncludedFence();
      if (currentSurfacePath == null) {
        SPath fenceExcluded = dataType.getExcludedFence();
        if (fenceExcluded != null) {
          SpatialBounds includedBounds = new SpatialBounds();
          fenceExcluded.addBounds(includedBounds);
          // We get it relatively to Excluded coordinate system
          CRSSpatialBounds fenceBounds = new CRSSpatialBounds(dataType.getFenceExcludedCRS(), includedBounds);
          includedFenceComponent.zoomToBounds(fenceBounds, ifNecessary);
        }
        return;
      }
      SpatialBounds surfaceIncludedBounds = new SpatialBounds();
      currentSurfacePath.addBounds(surfaceIncludedBounds);
      CRSSpatialBounds fenceBounds = new CRSSpatialBounds(dataType.getFenceIncludedCRS(), surfaceIncludedBounds);
      includedFenceComponent.zoomToBounds(fenceBounds, ifNecessary);
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while zoom to fence dataset");
    }
  }
  
  /**
   * Shared by setPointCloudDataSet for a null dataset and by the close menu; closing, refreshing
   * and the tab update happen in this order so that the widgets reflect the closed state.
   */
  private void closeDataType() throws Exception {
    clearGhostCleaningDataType();
    refreshAll();
    setTab();
  }
  
  /**
   * Sends the "changePointCloudSelectionPanel" action with the project's point cloud, the OPS path
   * and default settings built with false. It does nothing without a project or an OPS file. The
   * show-selection button sends the same action but builds its settings with true.
   */
  public final void setPointCloudSelectionPanel() {
    try {
      if (dataType == null) {
        return;
      }
      File opsFile = dataType.getOPSFile();
      if (opsFile == null) {
        return;
      }
      I_DataSet pointCloudDataSet = dataType.getPointCloudDataSet();
      String opsPathName = opsFile.getPath();
      ViewingPointCloudSelectionSettings viewingPointCloudSelectionSettings = new ViewingPointCloudSelectionSettings(false);
      viewingPointCloudSelectionSettings.setDefaultViewSettings();
      this.extension.getApplication().doAction("changePointCloudSelectionPanel", pointCloudDataSet, opsPathName, viewingPointCloudSelectionSettings);
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while change point cloud selection panel");
    }
  }
  
  /**
   * The action is sent with no arguments first, even when no project is open. Only afterwards is
   * the project's OPS file released from FileMonitor, when there is one.
   */
  public final void clearPointCloudSelectionPanel() {
    try {
      Message.print("ControlPanel", "Clear the Point Cloud selection panel");
      extension.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
      if (dataType == null) {
        return;
      }
      File opsFile = dataType.getOPSFile();
      if (opsFile == null) {
        return;
      }
      FileMonitor.releaseFile(opsFile.getAbsolutePath());
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while clear point cloud selection panel");
    }
  }
  
  /**
   * All three analysis outcomes, including success, end with cancelProcess for this listener.
   */
  public final void finishedAnalyzing() {
    ManageProjectUtils.finishedAnalyzing(analyzeProgressBar);
    getTaskManager().cancelProcess(this);
  }
  
  public final void failedAnalyzing() {
    ManageProjectUtils.failedAnalyzing(analyzeProgressBar);
    getTaskManager().cancelProcess(this);
  }
  
  public final void cancelledAnalyzing() {
    ManageProjectUtils.cancelledAnalyzing(analyzeProgressBar);
    getTaskManager().cancelProcess(this);
  }

  /**
   * The preparation callbacks only log and update the prepare progress bar; they do not refresh
   * the enabled state of the widgets.
   */
  public final void finishedPreparing() {
    Message.print("ControlPanel", "Preparing finished");
    ManageProjectUtils.finishedAnalyzing(prepareProgressBar);
  }

  public final void failedPreparing() {
    Message.print("ControlPanel", "Preparing failed");
    ManageProjectUtils.failedAnalyzing(prepareProgressBar);
  }

  public final void cancelledPreparing() {
    Message.print("ControlPanel", "Preparing cancelled");
    ManageProjectUtils.cancelledAnalyzing(prepareProgressBar);
  }
  
  /**
   * A missing file counts as deleted and returns true. The file is released from FileMonitor
   * first; a failure there is logged, and the delete is still attempted. The method returns false
   * only when File.delete fails.
   */
  private static boolean deleteFile(String fileName) {
    File file = new File(fileName);
    if (!file.exists()) {
      return true;
    }
    try {
      FileMonitor.releaseFile(fileName);
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while releasing file '" + fileName + "'");
    }
    boolean deleted = file.delete();
    if (!deleted) {
      Message.printError("ControlPanel", "Failed to delete file '" + fileName + "'");
      return false;
    }
    Message.print("ControlPanel", "Deleted file '" + fileName + "'");
    return true;
  }
  
  @Override
  public final void actionPerformed(ActionEvent e) {
    if (updatingComponents) {
      return;
    }
    if (e.getSource() == showSelectionButton) {
      try {
        if (this.dataType != null) {
          File opsFile = this.dataType.getOPSFile();
          if (opsFile != null) {
            I_DataSet pointCloudDataSet = this.dataType.getPointCloudDataSet();
            String opsPathName = opsFile.getPath();
            // Settings built with true here, while setPointCloudSelectionPanel builds them with
            // false.
            ViewingPointCloudSelectionSettings viewingPointCloudSelectionSettings = new ViewingPointCloudSelectionSettings(true);
            viewingPointCloudSelectionSettings.setDefaultViewSettings();
            this.extension.getApplication().doAction("changePointCloudSelectionPanel", pointCloudDataSet, opsPathName, viewingPointCloudSelectionSettings);
          }
        }
      } catch (Exception e1) {
        Message.printError("ControlPanel", e1, "Error while change point cloud selection panel");
      }
      enabledComponents();
    } else if (e.getSource() == clearSelectionButton) {
      clearPointCloudSelectionPanel();
      enabledComponents();
    } else if (e.getSource() == prepareButton) {
      // Preparation works on the project panel's selected dataset, not on the open project, so it
      // can run without a project.
      I_DataSet pointCloudDataSet = manageProjectPanel.getSelectedDataSet();
      if (pointCloudDataSet == null) {
        return;
      }
      // Apply the settings.
      ManageProjectUtils.clearProgressMonitor(this.prepareProgressBar);
      // The monitor is cleared before the parameters are set, so the progress starts from an empty
      // state.
      this.prepareGhostCleaning.setParameters(pointCloudDataSet, this.prepareProgressBar.getMonitor());
      this.prepareGhostCleaning.startPrepare();
    } else if (e.getSource() == deleteOpdButton) {
      I_DataSet pointCloudDataSet = manageProjectPanel.getSelectedDataSet();
      if (pointCloudDataSet == null) {
        return;
      }
      ManageProjectUtils.clearProgressMonitor(this.prepareProgressBar);
      // The OPD file is resolved next to the selected dataset, the same way enabledComponents
      // resolves it.
      File dataSetFile = new File(pointCloudDataSet.getDataSetName());
      File opdFile = GhostCleaningDataType.getOPDFile(dataSetFile);
      if (opdFile != null) {
        try {
          deleteFile(opdFile.getAbsolutePath());
          // After the delete, the viewers, the button states, the ready count and the tab are all
          // refreshed.
          this.renderViewers(true);
          this.enabledComponents();
          this.setPrepareForConsolidationLabel();
          this.setTab();
        } catch (Exception e1) {
          Message.printError("ControlPanel", e1, "Error while delete opd file.");
        }
      }
    } else if (e.getSource() == selectDemFileButton) {
      try {
        if (this.dataType != null) {
          // Only an .omi file is accepted, and only when its .ord and .oiw companions, named with
          // Files.replaceExtension, also exist. Otherwise nothing is copied.
          String fileName = FileSelection.selectReadFile(GHOST_CLEANING_DIALOG_TITLE, null, null, new String[] { "omi" }, new String[] { "Orbit Multiresolution Image" });
          if (fileName != null && fileName.endsWith(".omi")) {
            File ordFile = new File(Files.replaceExtension(fileName, "ord"));
            File oiwFile = new File(Files.replaceExtension(fileName, "oiw"));
            if (ordFile.exists() && oiwFile.exists()) {
              CursorManager.setBusyCursor();
              try {
                // Delete DEM directory.
                File demDirectory = this.dataType.getDemDirectory();
                GhostCleaningDataType.deleteDemDirectory(demDirectory);
                // Copy files
                // omi
                File demFile = this.dataType.getDemFile();
                File omiFile = new File(fileName);
                Files.copyFile(omiFile, demFile, null);
                // ord
                File demOrdFile = new File(Files.replaceExtension(demFile.getAbsolutePath(), "ord"));
                Files.copyFile(ordFile, demOrdFile, null);
                // oiw
                File demOiwFile = new File(Files.replaceExtension(demFile.getAbsolutePath(), "oiw"));
                Files.copyFile(oiwFile, demOiwFile, null);
              } finally {
                CursorManager.clearBusyCursor();
              }
            }
          }
        }
      } catch (Exception e1) {
        Message.printError("ControlPanel", e1, "Error while select DEM file");
      }
      // Runs even when the selection was cancelled or failed, so the "OK" DEM status always
      // matches the project.
      refreshAll();
    } else if (e.getSource() == byParametersRadioButton) {
      // Each ground-reference choice stores its value (0, 1 or 2), saves the project, resets the
      // parameters file and rebuilds the options panel. These values match the mapping in
      // updateComponents.
      if (dataType != null) {
        dataType.setGroundReference(0);
        dataType.saveProjectFile(false);
        dataType.resetParametersFile();
        updateParametersPanel();
      }
    } else if (e.getSource() == byDemFileRadioButton) {
      if (dataType != null) {
        dataType.setGroundReference(1);
        dataType.saveProjectFile(false);
        dataType.resetParametersFile();
        updateParametersPanel();
      }
    } else if (e.getSource() == byFixedHeightRadioButton) {
      if (dataType != null) {
        dataType.setGroundReference(2);
        dataType.saveProjectFile(false);
        dataType.resetParametersFile();
        updateParametersPanel();
      }
    } else if (e.getSource() == showExcludedAreaCheckBox) {
      // Re-renders so that hasFences is read again and adds or drops the excluded fence depending
      // on the check box.
      renderViewers(false);
    }
  }
  
  /**
   * Callback from both fence components. A new included fence is stored and the project file is
   * saved, then the area, the ready count, the enabled states and the viewers are refreshed. A new
   * excluded fence is stored on the project and refreshes its area, the enabled states and the
   * viewers. Events from other fence components are ignored.
   */
  public final void changedDataSet(FenceComponent fenceComponent, I_DataSet surfaceDataSet, boolean activated) {
    if (fenceComponent == includedFenceComponent) {
      if (dataType != null) {
        dataType.setIncludedFence(surfaceDataSet);
        dataType.saveProjectFile(false);
      }
      updateIncludedArea();
      setPrepareForConsolidationLabel();
      enabledComponents();
      renderViewers(false);
    } else if (fenceComponent == excludedFenceComponent) {
      if (dataType != null) {
        dataType.setExcludedFence(surfaceDataSet);
      }
      updateExcludedArea();
      enabledComponents();
      renderViewers(false);
    }
  }
  
  // To get the label of task
  public final String getLabel(ProcessTask processTask) {
    try {
      String taskType = processTask.getTaskType();
      if (!taskType.equals("GhostCleaning")) {
        return null;
      }
      ImportTask importTask = processTask.getImportTask();
      if (importTask == null) {
        return null;
      }
      String location = importTask.getLocation();
      if (location == null || location.trim().length() == 0) {
        return TaskSeriesManager.MESSAGE_1;
      }
      File ogcFile = new File(location);
      if (!ogcFile.exists()) {
        return TaskSeriesManager.MESSAGE_2;
      }
      File opsFromProject = GhostCleaningDataType.getOPSFileWithProjectFile(ogcFile);
      if (!opsFromProject.exists()) {
        return TaskSeriesManager.MESSAGE_3;
      }
      return TaskSeriesManager.MESSAGE_4;
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while get label 'GhostCleaning'");
    }
    return null;
  }
  
  // To process the task
  public final void processTask(ProcessTask processTask) {
    String taskType = processTask.getTaskType();
    if (!taskType.equals("GhostCleaning")) {
      return;
    }
    Message.print("ControlPanel", "Process Task : " + taskType);
    
    ImportTask importTask = processTask.getImportTask();
    if (importTask == null) {
      return;
    }
    
    // Open the project in its own client and run the analysis
    I_OrbitClient orbitClient = null;
    try {
      File projectFile = importTask.getLocationFile();
      GhostCleaningDataType ghostDataType = new GhostCleaningDataType(this);
      orbitClient = OrbitClientFactory.create();
      orbitClient.open();
      boolean openedProject = ghostDataType.openProjectFromTaskManager(orbitClient, projectFile);
      if (!openedProject) {
        processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
        orbitClient.close();
        return;
      }
      boolean ok = AnalyzeGhostCleaning.analyze(ghostDataType, processTask.getProgressMonitor());
      if (ok) {
        processTask.setProgress(TaskSeriesManager.PROGRESS_READY);
      } else {
        processTask.setProgress(TaskSeriesManager.PROGRESS_FAILED);
      }
      orbitClient.close();
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while process task 'GhostCleaning'");
      processTask.setProgress(TaskSeriesManager.PROGRESS_ERROR);
      if (orbitClient != null) {
        try {
          orbitClient.close();
        } catch (Exception e1) {
          Message.printError("ControlPanel", e1, "Error while closing client for task 'GhostCleaning'");
        }
      }
    }
  }
  
  // To remove the task
  public final void removeTask(ProcessTask processTask) {
    String taskType = processTask.getTaskType();
    if (!taskType.equals("GhostCleaning")) {
      return;
    }
  }
  
  private void addRecentProject(String recentFileName) {
    manageProjectPanel.addProjectToRecentManager(recentFileName);
  }
  
  public final File getProjectFile() {
    if (dataType == null) {
      return null;
    }
    return dataType.getProjectFile();
  }
  
  /**
   * Both lookups are delegated to static GhostCleaningDataType helpers and do not depend on an
   * open project.
   */
  public final File checkProjectFile(String pathName) {
    return GhostCleaningDataType.getPathOgcFile(pathName);
  }
  
  public final ArrayList<OpenProject> getProjectFiles(String lastProjectDirectory) {
    return GhostCleaningDataType.getOgcFiles(lastProjectDirectory);
  }
  
  public final boolean hasProject() {
    if (dataType == null) {
      return false;
    }
    return true;
  }
  
  public final boolean isProjectFileOpen(File file) {
    if (dataType != null) {
      return dataType.sameOgcFile(file);
    }
    return false;
  }
  
  /**
   * Without a project, a new project is created for the selected dataset and added to the recent
   * list. With a project, a fresh project is created for the same point cloud.
   */
  public final void newMenuAction() {
    try {
      if (dataType == null) {
        I_DataSet pointCloudDataSet = this.manageProjectPanel.getSelectedDataSet();
        if (pointCloudDataSet == null) {
          return;
        }
        this.createDataType();
        boolean openProject = this.dataType.openProject(pointCloudDataSet, false);
        if (!openProject) {
          this.clearGhostCleaningDataType();
        } else {
          this.addRecentProject(this.dataType.getRecentFileName());
        }
        this.refreshAll();
        this.setTab();
        return;
      }
      
      I_DataSet pointCloudDataSet = this.dataType.getPointCloudDataSet();
      if (pointCloudDataSet == null) {
        return;
      }
      // Recover the project file.
      File projectFile = this.dataType.getOGCFile();
      
      this.createDataType();
      boolean openProject = this.dataType.openProject(pointCloudDataSet, false);
      if (!openProject) {
        this.clearGhostCleaningDataType();
      } else {
        this.dataType.copyProjectFile(projectFile);
        this.addRecentProject(this.dataType.getRecentFileName());
      }
      this.refreshAll();
      this.setTab();
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while create new project");
    }
  }
  
  /**
   * Asks for confirmation first. The project directory and the recent-file name are read before
   * clearGhostCleaningDataType, because clearing sets `dataType` to null. The project is closed
   * before its directory is deleted.
   */
  public final void deleteMenuAction() {
    try {
      if (this.dataType == null) {
        return;
      }
      boolean delete = ManageProjectUtils.showQuestionDeleteProject(this.mainPanel, GHOST_CLEANING_DIALOG_TITLE);
      if (!delete) {
        return;
      }
      // Get the project directory
      File projectDirectory = this.dataType.getProjectDirectory();
      // Remove the project from manager
      String recentFileName = this.dataType.getRecentFileName();
      this.manageProjectPanel.removeProjectFromRecentManager(recentFileName);
      this.clearGhostCleaningDataType();
      DetectionUtils.deleteProjectDirectory(projectDirectory);
      this.refreshAll();
      this.setTab();
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while delete project");
    }
  }
  
  public final void closeMenuAction() {
    try {
      closeDataType();
    } catch (Exception e) {
      Message.printError("ControlPanel", e, "Error while close project");
    }
  }
  
  /**
   * IManageProject entry points that reuse the ogc-file open path and the point-cloud selection
   * path.
   */
  public final void openProject(File file) {
    openGhostCleaningDataType(file);
  }
  
  public final void openProjectWithDataSet(I_DataSet pointCloudDataSet) {
    setPointCloudDataSet(pointCloudDataSet);
  }
  
  public final String getSelectedDataSetName() {
    if (dataType == null) {
      return null;
    }
    return dataType.getPointCloudDataSetName();
  }
  
  public final String getLabelProject() {
    if (dataType == null) {
      return null;
    }
    return ManageProjectUtils.getLabelProject(dataType.getProjectFile());
  }
  
  /**
   * Writes the label into the project file, tagged "Orbit Ghost Cleaning", and passes it on to the
   * extension. Without a project it does nothing.
   */
  public final void writeLabelProject(String label) {
    if (dataType == null) {
      return;
    }
    ManageProjectUtils.writeLabelProject(dataType.getProjectFile(), label, "Orbit Ghost Cleaning");
    extension.setLabel(dataType.getProjectFile(), label);
  }
  
  public final ArrayList<String> getBlackListDataSets() {
    return null;
  }
  
  /**
   * Saves the open project as a task of type "GhostCleaning", the same string getLabel,
   * processTask and removeTask check. The stored location is the ogc path, which getLabel later
   * reads back as an ogc file. Returns false without a project.
   */
  public final boolean delegateTo() {
    Message.print("ControlPanel", "Save Ghost Cleaning");
    if (this.dataType != null) {
      String name = this.dataType.getExtensionDirectory().getName();
      String location = this.dataType.getOGCFile().getPath();
      String text = this.dataType.getPointCloudDataSetName();
      this.getTaskManager().saveTask(name, "GhostCleaning", location, text, new Date());
      return true;
    }
    return false;
  }
  
  /**
   * Resets the analyze bar, hands the project and its monitor to AnalyzeGhostCleaning and starts
   * it; returns false without a project.
   */
  public final boolean startNow() {
    Message.print("ControlPanel", "Start Ghost Cleaning");
    if (this.dataType != null) {
      ManageProjectUtils.clearProgressMonitor(this.analyzeProgressBar);
      this.analyzeGhostCleaning.setParameters(this.dataType, this.analyzeProgressBar.getMonitor());
      this.analyzeGhostCleaning.startAnalyze();
      return true;
    }
    return false;
  }
  
  /**
   * Only requests cancellation through the analyze monitor; it returns true as soon as a project
   * is open.
   */
  public final boolean cancelNow() {
    Message.print("ControlPanel", "Cancel Ghost Cleaning");
    if (this.dataType != null) {
      this.analyzeProgressBar.getMonitor().requestCancel();
      return true;
    }
    return false;
  }
  
  public final boolean stopNow() {
    return false;
  }
  
  public final boolean canDelegateToOrStartNow() {
    return true;
  }
  
  /**
   * Writes the named parameter from the detector's current parameter map into the project's
   * parameters file.
   */
  public final void change(String parameterName) {
    if (dataType != null) {
      TreeMap parameters = dataType.getDetector().getParameters();
      PropertiesUtils.changeParameter(dataType.getParametersFile(), parameters, parameterName);
    }
  }
  
  public final void enabledComponentsWithDependentParameterNames(String parameterName) {
    if (dataType != null) {
      dataType.getDetector().enabledComponentsWithDependentParameterNames(dataType.getParametersFile(), parameterName);
    }
  }
  
  public final void selectComponentsWithDependentParameterNames(String parameterName) {
    if (dataType != null) {
      dataType.getDetector().selectComponentsWithDependentParameterNames(parameterName);
    }
  }
  
  /**
   * True only while a project is open.
   */
  public final boolean canRenderOverlay() {
    if (dataType != null) {
      return true;
    }
    return false;
  }
  
  public final ArrayList<OverlayDrawObject> hasPaths() {
    return null;
  }
  
  public final ArrayList<OverlayDrawObject> hasShapes() {
    return null;
  }
  
  public final TrajectoryTrimManager hasBands() {
    return null;
  }
  
  /**
   * The included fence is added when the range-of-interest component shows areas, and the excluded
   * fence when its check box is selected. Each is drawn in its own CRS and colour, and the list is
   * empty when neither applies. `dataType` must be non-null here; canRenderOverlay reports false
   * otherwise.
   */
  public final ArrayList<OverlayDrawObject> hasFences() {
    ArrayList<OverlayDrawObject> objects = new ArrayList<OverlayDrawObject>();
    if (rangeOfInterestComponent.showAreas()) {
      SPath fence = dataType.getIncludedFence();
      if (fence != null) {
        SpatialArea spatialArea = new SpatialArea(fence);
        OverlayDrawObject object = OverlayDrawUtils.getDrawObject(spatialArea, dataType.getFenceIncludedCRS());
        object.setColor(GhostCleaningDataType.INCLUDED_FENCE_COLOR);
        objects.add(object);
      }
    }
    
    if (showExcludedAreaCheckBox.isSelected()) {
      SPath fence = dataType.getExcludedFence();
      if (fence != null) {
        SpatialArea spatialArea = new SpatialArea(fence);
        OverlayDrawObject object = OverlayDrawUtils.getDrawObject(spatialArea, dataType.getFenceExcludedCRS());
        object.setColor(GhostCleaningDataType.EXCLUDED_FENCE_COLOR);
        objects.add(object);
      }
    }
    return objects;
  }
  
  public final ArrayList<OverlayDrawObject> hasPointsOfInterest() {
    return null;
  }
  
  public final OverlayDrawObject hasGroundPlane() {
    return null;
  }
  
  public final ArrayList<OverlayDrawObject> hasResults() {
    return null;
  }
  
  public final boolean canDisplayReferencePanels() {
    if (dataType != null) {
      return true;
    }
    return false;
  }
  
  public final void methodOptionChanged() {
  }
  
  /**
   * The included fence component is updated because it is built on the range-of-interest component
   * whose reference option changed.
   */
  public final void referenceOptionChanged() {
    if (includedFenceComponent != null) {
      includedFenceComponent.updateComponent();
    }
  }
  
  /**
   * Re-renders without a forced 2D update, and only while a project is open.
   */
  public final void viewSettingChanged() {
    if (dataType != null) {
      renderViewers(false);
    }
  }
  
  public final boolean disableReferenceComboBox() {
    return false;
  }
  
  @Override
  public final void itemStateChanged(ItemEvent e) {
    // A combo-box change also fires DESELECTED for the old item, so returning early keeps the
    // excluded fence to one refresh per change.
    if (e.getStateChange() == ItemEvent.DESELECTED) {
      return;
    }
    if (e.getSource() == referenceComboBox) {
      updateFenceRefresh();
    }
  }
}
