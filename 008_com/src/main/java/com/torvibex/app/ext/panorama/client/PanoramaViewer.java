package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.mapping.client.RearrangeView;
import com.torvibex.app.ext.mapping.request.AddRunRequest;
import com.torvibex.app.ext.mapping.request.GetDataPathReply;
import com.torvibex.app.ext.mapping.request.GetDataPathRequest;
import com.torvibex.app.ext.mapping.request.GetRunReply;
import com.torvibex.app.ext.mapping.request.GetRunRequest;
import com.torvibex.app.ext.mapping.request.ListRunsReply;
import com.torvibex.app.ext.mapping.request.ListRunsRequest;
import com.torvibex.app.ext.mapping.request.RemoveRunRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.client.action.NextPreviousImage;
import com.torvibex.app.ext.panorama.client.action.PanoramaPlayAction;
import com.torvibex.app.ext.panorama.client.action.UpdateFieldOfView;
import com.torvibex.app.ext.panorama.client.overlay.Panorama2DOverlay;
import com.torvibex.app.ext.panorama.client.overlay.Panorama3DOverlay;
import com.torvibex.app.ext.panorama.client.overlay.PanoramaGLOverlay;
import com.torvibex.app.ext.panorama.client.overlay.ParameterOverlay;
import com.torvibex.app.ext.panorama.client.overlay.SettingsControlPanel;
import com.torvibex.app.ext.panorama.client.util.ForwardIntersectionCouple;
import com.torvibex.app.ext.panorama.datatype.LayerPanorama;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.PlanarPhotos;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.project.local.wizard.AnnotationsStep;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPointCloud2;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessTemplateStep;
import com.torvibex.app.ext.panorama.project.online.orbit.OrbitPublicationProject;
import com.torvibex.app.ext.panorama.project.wizard.AddRunStep;
import com.torvibex.app.ext.panorama.project.wizard.AddRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.ChooseRunStep;
import com.torvibex.app.ext.panorama.project.wizard.CloseRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.GenerateDataMappingResourceWizard;
import com.torvibex.app.ext.panorama.project.wizard.ImportRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.OpenRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.OptimizeRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.ProcessImageryRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.RemoveRunWizard;
import com.torvibex.app.ext.panorama.publics.ICatalogMappingListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.service.ServerProjectManager;
import com.torvibex.app.ext.panorama.util.DistanceComparator3D;
import com.torvibex.app.ext.panorama.util.DistanceComparator;
import com.torvibex.app.ext.panorama.util.ForwardIntersectionCoupleComparator;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.panorama.util.oblique.ObliqueManager;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.app.ext.panorama.util.viewing.ViewingMappingManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.tool.spatial.ZRangeProvider;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayerControlPanel;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureOverlay;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.overlay.CursorOnMapOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayControlPanel;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlayUpdater;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPosition;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunction;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OAdvancedSlider;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.toolx.license.engine.StandardValidation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * Central controller of the panorama viewer. It implements every listener and provider interface
 * itself, so tool actions, viewport functions, menu items, check boxes, the gamma slider, the
 * cursor manager and the viewing manager all call back into this single object.
 */
public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext,
        ITaskListener, ViewerGroup, ViewerPreferences,
        PlacePointFunction3DListener, ViewGroundPositionProvider,
        ViewPointFunctionListener, ViewportFunctionManager.FunctionListener, PlacePointFunctionListener,
        ToolAction.ConsumerListener, CursorManager.I_CursorSetter, ActionListener, ChangeListener {

    /**
     * Key naming the lower bound of the tilt range.
     */
    public static final String MIN_TILT = "TILT.RANGE.MIN";
    /**
     * Key naming the upper bound of the tilt range.
     */
    public static final String MAX_TILT = "TILT.RANGE.MAX";
    /**
     * the viewer context
     */
    private Context context;
    /**
     * the properties of the <b>PanoramaViewer</b> class
     */
    private Properties properties;
    /**
     * the preferences panel of the global panorama viewer
     */
    private PanoramaPreferencesPanel preferencesPanel;
    /**
     * the XML configuration element
     */
    private Element configElement;
    /**
     * the desktop
     */
    private UIFDesktop desktop;
    /**
     * the wizard context
     */
    private StandardWizard.Context wizardContext;
    /**
     * the mapping context
     */
    private MappingManager.Context mappingContext;
    /**
     * the 'select and focus' tool action
     */
    private ToolAction activateOpenViewAction;
    /**
     * the 'open next photo'
     */
    private ToolAction toolAction;
    /**
     * the 'open previous photo'
     */
    private ToolAction openPreviousPhotoAction;
    /**
     * the 'close all viewers'
     */
    private ToolAction closeAllViewersAction;
    /**
     * the 'create snapshot'
     */
    private ToolAction createSnapshotAction;
    /**
     * the 'switch to point cloud view'
     */
    private ToolAction switchToPointCloudAction;
    /**
     * the 'switch to image view'
     */
    private ToolAction switchToImageAction;
    /**
     * the 'switch visibility of point cloud'
     */
    private ToolAction switchPointCloudVisibilityAction;
    /**
     * the 'open viewers with jump up'
     */
    private ToolAction openViewersJumpUpAction;
    /**
     * the 'open viewers with jump down'
     */
    private ToolAction openViewersJumpDownAction;
    /**
     * the 'Open nearby image via 3D photo positions'
     */
    private ToolAction openNearbyImageAction;
    /**
     * the 'rotate right'
     */
    private ToolAction rotateRightAction;
    /**
     * the 'rotate left'
     */
    private ToolAction rotateLeftAction;
    /**
     * the 'Open next alternative image or pair'
     */
    private ToolAction openNextAlternativeAction;
    /**
     * the 'Open previous alternative image or pair'
     */
    private ToolAction openPreviousAlternativeAction;
    /**
     * the selection button
     */
    private JButton selectButton;
    /**
     * the 'follow focus' button
     */
    private JButton activateViewButton;
    /**
     * the reset button
     */
    private JButton resetAllButton;
    /**
     * the clear button
     */
    private JButton clearAllButton;
    /**
     * the setup button
     */
    private JButton setupButton;
    /**
     * the "Setup annotations" button
     */
    private JButton setupAnnotationsButton;
    /**
     * the measure button
     */
    private ActionToolBar.Button measureButton;
    /**
     * the synchronize check box
     */
    private JCheckBox syncCheckBox;
    /**
     * the thumbnail check box
     */
    private JCheckBox thumbnailCheckBox;
    /**
     * the gamma correction slider
     */
    private OAdvancedSlider gammaSlider;
    /**
     * the radio button, with timer
     */
    private JRadioButton withTimerRadio;
    /**
     * the radio button, without timer
     */
    private JRadioButton withoutTimerRadio;
    /**
     * the radio button, with timer + pano
     */
    private JRadioButton loopRadioButton;
    /**
     * the radio button, without timer + pano
     */
    private JRadioButton panoramaRadio;
    /**
     * the first action panel (select, follow focus, reset, synchronize,
     * thumbnails, clear)
     */
    private JPanel actionPanel1;
    /**
     * the second action panel
     */
    private JPanel actionPanel2;
    /**
     * the left toolbar panel (contains all buttons and other actions to be
     * aligned on the left)
     */
    private JPanel leftToolBarPanel;
    /**
     * the right panel with buttons to be aligned to the right
     */
    private JPanel actionPanel4;
    /**
     * the control panel
     */
    private JPanel controlPanel;
    /**
     * a further control panel of the left toolbar panel
     */
    private JPanel controlPanelAsset;
    /**
     * the tool bar
     */
    private OToolBar toolBar;
    /**
     * the center panel
     */
    private JPanel centerPanel;
    /**
     * the content panel
     */
    private JPanel contentPanel;
    /**
     * the panorama viewer open view function in the 2D viewport
     */
    private PlacePointFunction openViewFunction2D;
    /**
     * a panorama viewer open view function in the 3D viewport
     */
    private PlacePointFunction3D openViewFunction3D;
    /**
     * a panorama viewer open view function in the GL viewport
     */
    private PlacePointFunction3D openViewFunctionGL;
    /**
     * a panorama viewer focus view function in the 2D viewport
     */
    private ViewPointFunction focusViewFunction2D;
    /**
     * a panorama viewer focus view function in the 3D viewport
     */
    private ViewPointFunction focusViewFunction3D;
    /**
     * a panorama viewer focus view function in the GL viewport
     */
    private ViewPointFunction focusViewFunctionGL;
    /**
     * the current mode of the <b>PanoramaViewer</b> class
     */
    private int currentMode;
    /**
     * the 2D panorama overlay
     */
    private Panorama2DOverlay panorama2DOverlay;
    /**
     * the 3D panorama overlay
     */
    private Panorama3DOverlay panorama3DOverlay;
    /**
     * the GL panorama overlay
     */
    private PanoramaGLOverlay panoramaGLOverlay;
    /**
     * the object overlay render parameters
     */
    private ObjectOverlay.RenderParameters objectOverlayParameters;
    /**
     * the control panel of the object overlay
     */
    private ObjectOverlayControlPanel objectOverlayControlPanel;
    /**
     * the object overlay updater
     */
    private ObjectOverlayUpdater objectOverlayUpdater;
    /**
     * the render parameters of the parameter overlay
     */
    private ParameterOverlay.RenderParameters parameterOverlayParameters;
    /**
     * the play action
     */
    private PanoramaPlayAction playAction;
    /**
     * the overlay displaying the cursor on the map
     */
    private CursorOnMapOverlay cursorOverlay;
    /**
     * the settings control panel
     */
    private SettingsControlPanel settingsControlPanel;
    /**
     * the controller for the 'previous' and 'next' images
     */
    private NextPreviousImage nextPreviousImage;
    /**
     * the list of photo viewers
     */
    private ArrayList<PhotoViewer> photoViewers;
    /**
     * the list of panorama viewer listeners
     */
    private ArrayList<IViewerListener> viewerListeners;
    /**
     * the list of project listeners
     */
    private ArrayList<IProjectListener> projectListeners;
    /**
     * the list of viewer group listeners
     */
    private ArrayList<ViewerGroupListener> viewerGroupListeners;
    /**
     * the catalog mapping listener
     */
    private ICatalogMappingListener catalogMappingListener;
    private StandardWizard mappingWizard;
    private StandardWizard closeRunWizard;
    private StandardWizard importRunWizard;
    private StandardWizard addRunWizard;
    private StandardWizard measureWizard;
    private StandardWizard removeRunWizard;
    private StandardWizard consolidationWizard;
    private StandardWizard generateDataMappingResourceWizard;
    /**
     * the wizard steps
     */
    private I_WizardStep[] templateSteps;
    /**
     * the oblique manager
     */
    private ObliqueManager obliqueManager;
    /**
     * the consolidation image manager
     */
    private ManageImagesAtConsolidation consolidationImageManager;
    /**
     * the alternative navigation couples
     */
    private NavigationAlternativeCouples alternativeCouples;
    /**
     * the measure manager
     */
    private MeasureManager measureManager;
    /**
     * the "Open View" popup menu item of the 2D viewport
     */
    private JMenuItem firstMenuItem;
    /**
     * the menu entry in the 3D viewer
     */
    private ViewerMenuItem viewer3DMenuItem;
    /**
     * the menu entry in the GL viewer
     */
    private ViewerMenuItem viewerGLMenuItem;
    private String annotationsStepName;
    /**
     * the activation state of this panorama viewer
     */
    private boolean active;

    /**
     * Creates a new panorama viewer.
     */
    public PanoramaViewer(Context context, Properties properties, Element configElement, UIFDesktop desktop, StandardWizard.Context wizardContext, MappingManager.Context mappingContext) {
        // Local alias for this, used for every field access in the constructor.
        final PanoramaViewer viewer = this;
        //===== init properties
        viewer.context = context;
        // All constructor arguments are stored before anything else, because initialize() and the
        // component setup below read them.
        viewer.properties = properties;
        viewer.configElement = configElement;
        viewer.desktop = desktop;
        viewer.wizardContext = wizardContext;
        viewer.mappingContext = mappingContext;
        // initialize() runs after the constructor arguments are stored, so it can read the
        // context, properties, desktop and wizard or mapping contexts. It runs before the listener
        // lists below exist, so it must not touch photoViewers or any of the listener lists, which
        // are still null at this point.
        viewer.initialize();
        //===== Create lists
        viewer.photoViewers = new ArrayList<>();
        viewer.viewerListeners = new ArrayList<>();
        viewer.projectListeners = new ArrayList<>();
        viewer.viewerGroupListeners = new ArrayList<>();
        //===== 'select and focus' action
        viewer.activateOpenViewAction = ToolActionFactory.create("", "ext_panorama.select.and.focus", "Select", null, viewer);
        // Each tool action is created with this viewer as its consumer listener and registered
        // with the keyboard manager right after creation, so its shortcut works as soon as the
        // constructor ends.
        viewer.getKeyboardManager().add(viewer.activateOpenViewAction);
        //===== 'open next photo' action
        viewer.toolAction = ToolActionFactory.create("", "ext_panorama.open_next_photo", "Open Next Photo", null, viewer);
        // The field is named toolAction, but it holds the 'open next photo' action.
        viewer.getKeyboardManager().add(viewer.toolAction);
        //===== 'open previous photo' action
        viewer.openPreviousPhotoAction = ToolActionFactory.create("", "ext_panorama.open_previous_photo", "Open Previous Photo", null, viewer);
        viewer.getKeyboardManager().add(viewer.openPreviousPhotoAction);
        //===== 'close all viewers' action
        viewer.closeAllViewersAction = ToolActionFactory.create("", "ext_panorama.close_all_viewers", "Close All Viewers", null, viewer);
        viewer.getKeyboardManager().add(viewer.closeAllViewersAction);
        //===== 'create snapshot' action
        viewer.createSnapshotAction = ToolActionFactory.create("", "ext_panorama.create_snapshot", "Create Snapshot", null, viewer);
        viewer.getKeyboardManager().add(viewer.createSnapshotAction);
        //===== 'switch to point cloud view'
        viewer.switchToPointCloudAction = ToolActionFactory.create("", "ext_panorama.switch_view_to_pointcloud_view", "Switch View To Point Cloud View", null, viewer);
        viewer.getKeyboardManager().add(viewer.switchToPointCloudAction);
        //===== 'switch to image view'
        viewer.switchToImageAction = ToolActionFactory.create("", "ext_panorama.switch_view_to_image_view", "Switch View To Image View", null, viewer);
        viewer.getKeyboardManager().add(viewer.switchToImageAction);
        //===== 'switch visibility of point cloud'
        viewer.switchPointCloudVisibilityAction = ToolActionFactory.create("", "ext_panorama.switch_pointcloud_visibility", "Switch Point Cloud Visibility", null, viewer);
        viewer.getKeyboardManager().add(viewer.switchPointCloudVisibilityAction);
        //===== 'open viewers with jump up' action
        viewer.openViewersJumpUpAction = ToolActionFactory.create("", "ext_panorama.open_viewers_with_jump.up", "Open viewers with jump up", null, viewer);
        viewer.getKeyboardManager().add(viewer.openViewersJumpUpAction);
        //===== 'open viewers with jump down' action
        viewer.openViewersJumpDownAction = ToolActionFactory.create("", "ext_panorama.open_viewers_with_jump.down", "Open viewers with jump down", null, viewer);
        viewer.getKeyboardManager().add(viewer.openViewersJumpDownAction);
        //===== 'Open nearby image via 3D photo positions' action
        viewer.openNearbyImageAction = ToolActionFactory.create("", "ext_panorama.settings.checkbox.open_image_via_photo_position", "Open nearby image via 3D photo positions", null, viewer);
        viewer.getKeyboardManager().add(viewer.openNearbyImageAction);
        //===== 'rotate right' action
        viewer.rotateRightAction = ToolActionFactory.create("", "ext_panorama.rotate_right_view", "Rotate View to the right", null, viewer);
        viewer.getKeyboardManager().add(viewer.rotateRightAction);
        //===== 'rotate left' action
        viewer.rotateLeftAction = ToolActionFactory.create("", "ext_panorama.rotate_left_view", "Rotate View to the left", null, viewer);
        viewer.getKeyboardManager().add(viewer.rotateLeftAction);
        //===== 'Open next alternative image or pair'
        viewer.openNextAlternativeAction = ToolActionFactory.create("", "ext_panorama.open_next_alternative_image", "Open next alternative image or pair", null, viewer);
        viewer.getKeyboardManager().add(viewer.openNextAlternativeAction);
        //===== 'Open previous alternative image or pair'
        viewer.openPreviousAlternativeAction = ToolActionFactory.create("", "ext_panorama.open_previous_alternative_image", "Open previous alternative image or pair", null, viewer);
        viewer.getKeyboardManager().add(viewer.openPreviousAlternativeAction);
        //=====
        try {
            //===== create preferences panel
            viewer.preferencesPanel = new PanoramaPreferencesPanel(viewer, viewer.getPreferenceManager(), new Properties());
            //===== create components
            // tool bar components
            {
                //===== 'select'
                viewer.selectButton = viewer.activateOpenViewAction.createButton();
                viewer.selectButton.setBorderPainted(false);
                //===== 'follow focus'
                viewer.activateViewButton = viewer.createButton2(Settings.getLanguage("ext_panorama.focus", "Follow Focus"));
                //===== 'measure'
                BufferedImage[] images = new BufferedImage[]{
                    ImageUtil.toBufferedImage(Resources.getImage("mmpano_measure.png")),
                    ImageUtil.toBufferedImage(Resources.getImage("mmpano_measure_dim.png"))
                };
                String toolTip = Settings.getLanguage("ext_panorama.viewer.toolbar.measure.tooltip", "Open measure window.");
                // The two images are the regular measure icon and its dimmed variant, in the order
                // of their resource names.
                viewer.measureButton = new ActionToolBar.Button(images, viewer, toolTip);
                //===== 'reset all'
                viewer.resetAllButton = viewer.createButton2(Settings.getLanguage("ext_panorama.resetall", "Reset all"));
                //===== 'clear all'
                viewer.clearAllButton = viewer.createButton2(Settings.getLanguage("ext_panorama.clear", "Clear all"));
                //===== 'setup'
                viewer.setupButton = viewer.createButton2(Settings.getLanguage("ext_panorama.setup", "Setup"));
                //===== 'setup annotations' button
                viewer.setupAnnotationsButton = viewer.createButton2(Settings.getLanguage("ext_panorama.setup_annotations", "Setup Annotations"));
                //===== 'synchronize the views' check box
                viewer.syncCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.sync", "Synchronize"));
                //===== 'thumbnails' check box
                viewer.thumbnailCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("ext_panorama.thumbnails", "Thumbnails"));
                // Only the thumbnail check box reports to this viewer here. The synchronize check
                // box gets no listener in this constructor.
                viewer.thumbnailCheckBox.addActionListener(viewer);
                //===== 'gamma correction' slider
                viewer.gammaSlider = new OAdvancedSlider();
                viewer.gammaSlider.setToolTipText(Settings.getLanguage("ext_panorama.viewer.toolbar.gamma_slider.tooltip", "Change gamma correction factor of the image"));
                viewer.gammaSlider.setLimits(1.6, 0.35);
                // The starting value is set before this viewer is added as a change listener.
                // Setting it therefore does not call back into this viewer, and 1.0 lies between
                // the two limits given above.
                viewer.gammaSlider.setValue(1.0);
                viewer.gammaSlider.addChangeListener(viewer);
                viewer.gammaSlider.setShowLabel(false);
                viewer.gammaSlider.setShowBoundaryIcons(false);
                // Fixes the slider's preferred width at 160 pixels so the flow layout of the
                // toolbar does not shrink it.
                Components.setPreferredWidth(viewer.gammaSlider.getComponent(), 160);
                //===== radio buttons
                viewer.withTimerRadio = OrbitComponents.createRadioButton("With timer)");
                // The first radio button is selected at start. The ButtonGroup below makes the
                // four choices mutually exclusive.
                viewer.withTimerRadio.setSelected(true);
                viewer.withoutTimerRadio = OrbitComponents.createRadioButton("Without timer");
                viewer.loopRadioButton = OrbitComponents.createRadioButton("With timer + pano");
                viewer.panoramaRadio = OrbitComponents.createRadioButton("Without timer + pano");
                {
                    // The group is only held locally; Swing keeps it reachable through the button
                    // models of its members.
                    ButtonGroup group = new ButtonGroup();
                    group.add(viewer.withTimerRadio);
                    group.add(viewer.withoutTimerRadio);
                    group.add(viewer.loopRadioButton);
                    group.add(viewer.panoramaRadio);
                }
                // action panels for this component
                {
                    //===== first action panel
                    viewer.actionPanel1 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
                    viewer.actionPanel1.add(viewer.selectButton);
                    viewer.actionPanel1.add(viewer.activateViewButton);
                    viewer.actionPanel1.add(viewer.resetAllButton);
                    // Blank labels act as spacers between the control groups.
                    viewer.actionPanel1.add(OrbitComponents.createLabel("  "));
                    viewer.actionPanel1.add(viewer.syncCheckBox);
                    viewer.actionPanel1.add(OrbitComponents.createLabel(" "));
                    viewer.actionPanel1.add(viewer.thumbnailCheckBox);
                    viewer.actionPanel1.add(OrbitComponents.createLabel(" "));
                    viewer.actionPanel1.add(viewer.clearAllButton);
                }
                {
                    //===== second action panel
                    viewer.actionPanel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
                }

                //===== left tool bar panel
                viewer.leftToolBarPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                viewer.controlPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                viewer.controlPanelAsset = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                viewer.actionPanel4 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                // The order of these add calls is the left-to-right order of the panels in the
                // left part of the toolbar.
                viewer.leftToolBarPanel.add(viewer.actionPanel1);
                viewer.leftToolBarPanel.add(viewer.actionPanel2);
                viewer.leftToolBarPanel.add(viewer.controlPanel);
                viewer.leftToolBarPanel.add(viewer.controlPanelAsset);

                viewer.toolBar = new OToolBar();
                viewer.toolBar.addLeft(viewer.leftToolBarPanel);
                // actionPanel4 is the only panel placed on the right side of the toolbar.
                viewer.toolBar.addRight(viewer.actionPanel4);
            }
            //===== center panel
            {
                viewer.centerPanel = OrbitComponents.createPanel(new BorderLayout());
                viewer.centerPanel.add(viewer.viewerPanel, BorderLayout.CENTER);
            }
            // FRAME
            {
                //===== content panel
                viewer.contentPanel = OrbitComponents.createPanel(new BorderLayout());
                // The toolbar sits above the center panel, which takes all remaining space.
                viewer.contentPanel.add(viewer.toolBar, BorderLayout.NORTH);
                viewer.contentPanel.add(viewer.centerPanel, BorderLayout.CENTER);
            }
            //===== 'open view' and 'focus view' functions of the 2D viewport
            if (viewer.getViewportComponent2D() != null) {
                viewer.openViewFunction2D = new PlacePointFunction(viewer.getStandardFunctionGroup(), viewer.getViewportComponent2D(), viewer);
                viewer.openViewFunction2D.setDisplayName(Settings.getLanguage("ext_panorama.function.open_view.display_name", "Open View"));
                // The 2D open-view function draws the placed points, while the 3D and GL ones
                // below do not.
                viewer.openViewFunction2D.setDrawPoints(true);
                viewer.openViewFunction2D.setDrawMoveLines(false);
                viewer.openViewFunction2D.setDrawDragLines(false);
                // For the 2D viewport the viewport component is passed and the view component is
                // null. The 3D and GL variants below pass them the other way round.
                viewer.focusViewFunction2D = new ViewPointFunction(viewer.desktop.getViewingManager(), viewer.getViewportComponent2D(), null, viewer.getStandardFunctionGroup());
                viewer.focusViewFunction2D.setDisplayName(Settings.getLanguage("ext_panorama.function.focus_view.display_name", "Focus View"));
                // Only the 2D focus function is told to fire drag events. The 3D and GL ones are
                // left at their default.
                viewer.focusViewFunction2D.setFireDragEvents(true);
                viewer.focusViewFunction2D.addListener(viewer);
            }
            //===== 'open view' and 'focus view' functions of the 3D viewer
            if (viewer.getViewerComponent3D() != null) {
                Viewer viewer3D = viewer.getViewerComponent3D().getViewer();
                // The 3D and GL functions join their viewer's default function group, while the 2D
                // ones use the standard function group of this viewer.
                viewer.openViewFunction3D = new PlacePointFunction3D(viewer3D, viewer3D.getDefaultFunction().getGroup(), viewer, null);
                viewer.openViewFunction3D.setDisplayName(Settings.getLanguage("ext_panorama.function.open_view.display_name", "Open View"));
                viewer.openViewFunction3D.setDrawPoints(false);
                viewer.openViewFunction3D.setDrawMoveLines(false);
                viewer.focusViewFunction3D = new ViewPointFunction(viewer.desktop.getViewingManager(), null, viewer3D.getViewComponent(), viewer3D.getDefaultFunction().getGroup());
                viewer.focusViewFunction3D.setDisplayName(Settings.getLanguage("ext_panorama.function.focus_view.display_name", "Focus View"));
                viewer.focusViewFunction3D.addListener(viewer);
            }
            //===== 'open view' and 'focus view' functions of the GL viewer
            if (viewer.getViewerComponentGL() != null) {
                Viewer viewerGL = viewer.getViewerComponentGL().getViewer();
                viewer.openViewFunctionGL = new PlacePointFunction3D(viewerGL, viewerGL.getDefaultFunction().getGroup(), viewer, null);
                viewer.openViewFunctionGL.setDisplayName(Settings.getLanguage("ext_panorama.function.open_view.display_name", "Open View"));
                viewer.openViewFunctionGL.setDrawPoints(false);
                viewer.openViewFunctionGL.setDrawMoveLines(false);
                viewer.focusViewFunctionGL = new ViewPointFunction(viewer.desktop.getViewingManager(), null, viewerGL.getViewComponent(), viewerGL.getDefaultFunction().getGroup());
                viewer.focusViewFunctionGL.setDisplayName(Settings.getLanguage("ext_panorama.function.focus_view.display_name", "Focus View"));
                viewer.focusViewFunctionGL.addListener(viewer);
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a viewer is still constructed after a
            // failure here.
            Message.printError("PanoramaViewer", e, "Error while creating panorama viewer components");
        }
        //===== init overlays
        if (viewer.getViewportComponent2D() != null) {
            viewer.panorama2DOverlay = new Panorama2DOverlay(viewer);
        }
        if (viewer.getViewerComponent3D() != null) {
            viewer.panorama3DOverlay = new Panorama3DOverlay(viewer);
        }
        if (viewer.getViewerComponentGL() != null) {
            viewer.panoramaGLOverlay = new PanoramaGLOverlay(viewer);
        }
        //===== init object overlay parameters belonging to the panorama viewer
        viewer.objectOverlayParameters = new ObjectOverlay.RenderParameters();
        // Buffered rendering is switched off only when the setting is "true", in any letter case.
        // The default "false", and any other text, keeps the render parameters' own default.
        if (Settings.get("moma.object.overlay.direct", "false").equalsIgnoreCase("true")) {
            viewer.objectOverlayParameters.setBufferedRendering(false);
        }
        // Needs context to be non-null, because it asks it for the application.
        viewer.objectOverlayUpdater = new ObjectOverlayUpdater(viewer.objectOverlayParameters, viewer, viewer.desktop, viewer.context.getApplication());
        // Texts of the object overlay menu entry come from the mapping language. The English
        // strings are the fallbacks.
        String texte = viewer.getMappingLanguage("dataset.overlay.show.name", "Display in Mobile Mapping");
        String tooltipText = viewer.getMappingLanguage("dataset.overlay.show.tooltip", "Display this dataset in the Mobile Mapping view");
        viewer.objectOverlayUpdater.setTextCheckBoxMenuItem(texte, tooltipText);

        //===== create the play action
        viewer.playAction = new PanoramaPlayAction(viewer, viewer);
        //===== create cursor on map overlay
        viewer.cursorOverlay = new CursorOnMapOverlay(viewer);
        //===== create the parameters of the parameter overlay
        viewer.parameterOverlayParameters = new ParameterOverlay.RenderParameters();
        // The cursor overlay is added to getViewportComponent() without a null check, unlike the
        // 2D, 3D and GL components elsewhere in this constructor.
        viewer.getViewportComponent().addOverlay(viewer.cursorOverlay);
        //===== create 'Next' and 'Previous' image controller
        viewer.nextPreviousImage = new NextPreviousImage(viewer);
        //===== get the measure manager of the desktop
        viewer.measureManager = viewer.desktop.getMeasureManager();
        //===== create "Open View" menu entries for the 2D, 3D and GL viewports, if the workspace element 'open_view' is visible
        if (UIFWorkspaceElement.isVisible("torvibex_map", "open_view")) {
            //===== create "Open View" menu item for the 2D viewport
            if (viewer.getViewportComponent2D() != null) {
                String meesage = viewer.getMappingLanguage("menu_item.open.view", "Open Mobile Mapping View");
                viewer.firstMenuItem = OrbitComponents.createMenuItem(meesage);
                // The 2D entry starts disabled. All three entries use the same text and report to
                // this viewer's actionPerformed.
                viewer.firstMenuItem.setEnabled(false);
                viewer.firstMenuItem.addActionListener(viewer);
                viewer.getViewportFunctionManager2D().addPopupMenuItem(viewer.firstMenuItem);
            }
            //===== create the menu item for the 3D viewer and add it to the viewer menu
            if (viewer.getViewerComponent3D() != null) {
                JMenuItem menuItem = OrbitComponents.createMenuItem(viewer.getMappingLanguage("menu_item.open.view", "Open Mobile Mapping View"));
                menuItem.addActionListener(viewer);
                viewer.viewer3DMenuItem = new ViewerMenuItem(menuItem, false);
                viewer.getViewerComponent3D().getViewer().addPopupMenuItem(viewer.viewer3DMenuItem);
            }
            //===== create the menu item for the GL viewer and add it to the viewer menu
            if (viewer.getViewerComponentGL() != null) {
                JMenuItem menuItem = OrbitComponents.createMenuItem(viewer.getMappingLanguage("menu_item.open.view", "Open Mobile Mapping View"));
                menuItem.addActionListener(viewer);
                viewer.viewerGLMenuItem = new ViewerMenuItem(menuItem, false);
                viewer.getViewerComponentGL().getViewer().addPopupMenuItem(viewer.viewerGLMenuItem);
            }
        }
        //===== enable components
        viewer.enabledComponents();
        //===== init preferences
        viewer.getPreferencesPanel().init();
        //===== create oblique manager for oblique mapping
        if (viewer.isObliqueMapping()) {
            viewer.obliqueManager = new ObliqueManager();
        }
        //===== adds the current panorama viewer as a cursor setter
        CursorManager.addCursorSetter(viewer);
        //===== add the current panorama viewer as a view ground position provider
        ViewingManager.addViewGroundPositionProvider(viewer);
        //===== create viewing mapping manager
        new ViewingMappingManager(viewer.desktop.getViewingManager(), viewer);
        //===== add the current panorama viewer as a function listener
        if (viewer.desktop.getViewportFunctionManager2D() != null) {
            viewer.desktop.getViewportFunctionManager2D().addListener(viewer);
        }
        if (viewer.desktop.getViewportFunctionManager3D() != null) {
            viewer.desktop.getViewportFunctionManager3D().addListener(viewer);
        }
        if (viewer.desktop.getViewportFunctionManagerGL() != null) {
            viewer.desktop.getViewportFunctionManagerGL().addListener(viewer);
        }
        //===== add the "Update field of view" action
        if (viewer.isMobileMapping()) {
            new UpdateFieldOfView(viewer);
        }
    }

    
    /** The central panel of the viewer, which holds the photo viewers */
    private JPanel viewerPanel;

	public final String getMappingType(){
		return mappingContext.getMappingType();
	}
	
	/** Get the description of the current mapping type
     * @return the mapping description */
	@Override
    public final String getMappingDescription(){
		return mappingContext.getMappingDescription();
	}
	    
    /** Get the package name for this mapping type
     * @return the package name */
	public final String getPackageName(){
		return mappingContext.getPackageName();
	}
	
    /** Tests if the mapping of the given viewer is a ground mapping
     * @return true if either mobile, terrestrial or indoor mapping */
    public static boolean isGroundMapping(IPanoramaViewer photoViewer){
		// Ground mapping means mobile, indoor or terrestrial. UAS and oblique mappings return
		// false.
		return photoViewer.isMobileMapping()|| photoViewer.isIndoorMapping()|| photoViewer.isTerrestrialMapping();
	}
	
    /** Returns true if the current mapping type is a mobile mapping */
	@Override
    public final boolean isMobileMapping(){
		return mappingContext.isMobileMapping();
	}
	
    /** Returns true if the current mapping type is a UAS mapping */
	@Override
    public final boolean isUASMapping(){
		return mappingContext.isUASMapping();
	}
    
    /** Returns true if the current mapping type is an indoor mapping */
	@Override
    public final boolean isIndoorMapping(){
		return mappingContext.isIndoorMapping();
	}
	
    /** Returns true if the current mapping type is an oblique mapping */
	@Override
    public final boolean isObliqueMapping(){
		return mappingContext.isObliqueMapping();
	}
    
    /** Returns true if the current mapping type is a terrestrial mapping */
	@Override
    public final boolean isTerrestrialMapping(){
		return mappingContext.isTerrestrialMapping();
	}
    
    /** Get a language String for the current mapping type
     * @param languageKey the key of the language String
     * @param defLang the default String
     * @return the language String */
    public final String getMappingLanguage(String languageKey, String defLang){
		return mappingContext.getMappingLanguage(languageKey, defLang);
	}

    /** Test if an input folder matches the current mapping type
     * @param dir the tested directory
     * @return true if the folder matches the mapping type */
	public final boolean checkMappingType(File dir){
		return mappingContext.checkMappingType(dir);
	}
	
    /** Getter for the wrapper of the displayed hotspot
     * @return the wrapper for the displayed hotspot, if any */
    public final ObjectWrapper getDisplayHotspot(){
		return desktop.getViewingManager().getDisplayHotspotWrapper();
	}

    public final CRSSpatialObject[] getDisplayHotspotObjects(){
		return desktop.getViewingManager().getDisplayHotspotObjects();
	}
 
    /** Test if a Component is the one currently under the mouse
     * @param testing the tested component
     * @return true if it is the current mouse view component */
    public final boolean isMouseViewComponent(Component testing){
		Component current = desktop.getViewingManager().getMouseComponent();
		// Identity comparison; a null argument matches only when no component is under the mouse.
		if (current == testing) return true;
		return false;
	}
	
    /** Set whether this mapping is visible on snapshots */
    public final void setVisibleOnSnapshot(boolean vis){
		// Snapshot visibility is stored under the mapping description, so viewers sharing a
		// description share this setting.
		desktop.getViewingManager().setVisibleOnSnapshot(getMappingDescription(), vis);
	}
	
    /** Tests if this mapping is visible on the given snapshot
     * @param cloned the snapshot properties */
    public final boolean isVisibleOnSnapshot(TreeMap<String, Object> cloned){
		// The lookup uses the same key as the setter, the mapping description.
		return desktop.getViewingManager().isVisibleOnSnapshot(cloned, getMappingDescription());
	}

    /** Closes the play action and all photo viewers */
	public final void close(){
		// The play action is closed before the viewers it may be driving.
		playAction.close();
		closeAllViewers();
	}
    
    /** @return the current context */
    public final Context getContext(){
    	return this.context;
    }
    
	@Override
	public final MoMaDataType getProjectDataType() {
		return getContext().getProjectDataType();
	}
    
	/** Returns the ProjectManager reference */
	@Override
	public final ProjectManager getProjectManager(){
		return getContext().getProjectManager();
	}
    
    @Override
	public final ObliqueManager getObliqueManager() {
		return obliqueManager;
	}

    public final ManageImagesAtConsolidation getManageImagesAtConsolidation(){ return consolidationImageManager; }

    /* This creates a Consolidation Image Manager for the current PanoramaViewer */
    @Override
	public final void createManageImagesAtConsolidation(){
		// Any previously created consolidation manager is replaced by a new one bound to this
		// viewer.
		consolidationImageManager = new ManageImagesAtConsolidation(this);
    }
    
	@Override
	public final Project getProject() {
		return getContext().getProject();
	}
	
	/** Getter for the panorama configuration */
	public final Properties getConfiguration(){
		return properties;
	}

	/** Setter for the panorama configuration; resets the overlays and renders the viewers again */
	public final void setConfiguration(Properties properties) {
		this.properties = properties;
		// Overlays not yet created are skipped; only existing ones re-read the new properties.
		if (panorama2DOverlay!=null) panorama2DOverlay.resetConfiguration();
		if (panorama3DOverlay!=null) panorama3DOverlay.resetConfiguration();
		if (panoramaGLOverlay!=null) panoramaGLOverlay.resetConfiguration();
		
		// Each photo viewer is rendered again so the reset overlays draw with the new
		// configuration before the viewport is repainted.
		for (int i = 0; i < photoViewers.size(); i++) photoViewers.get(i).getSpatialViewer().getViewComponent().render();
		
		repaintViewport();
	}

	/** Getter for the XML configuration element */
	public final Element getXMLConfiguration(){
		return configElement;
	}
	
	/** Getter for the directory containing the project file */  
	public final File getPhotoDirectory(){
		Project project = context.getProject();
		// Null when no project is loaded; otherwise the folder of the project file.
		if (project == null) return null;
		File file = project.getProjectFile().getParentFile();
		return file;
	}   

	@Override
	public final UIFDesktop getDesktop(){
		return desktop;
	}

	public final I_Viewport getViewport(){
		return getDesktop().getViewport();
	}

	/** @return the AWT component of the current viewport component */
	public final Component getViewComponent(){
		return getDesktop().getViewportComponent().getComponent();
	}
	
	/** @return the view position of the current viewer, or null if there is none */
	public final CRSCoordinate getViewPosition(){
		I_ViewportComponent viewportComponent = getViewportComponent();
		// Only viewer components have a view position; other viewport components, or a viewer with
		// no position yet, yield null.
		if (viewportComponent instanceof ViewerComponent){
			Viewer viewer = ((ViewerComponent)viewportComponent).getViewer();
			OPoint3D point = viewer.getViewPosition();
			// The point is paired with the viewer's own CRS, not the desktop's.
			if (point != null) return new CRSCoordinate(viewer.getViewCRS(), point.getCoordinate());
		}
		return null;
	}
	
	public final ViewDefinition getViewDefinition(){
		return getDesktop().getViewport().getViewDefinition();
	}

	public final I_ViewportComponent getViewportComponent(){
		return getDesktop().getViewportComponent();
	}

	public final I_ViewportComponent getViewportComponent2D(){
		return getDesktop().getViewportComponent2D();
	}

	public final ViewerComponent getViewerComponent3D(){
		return getDesktop().getViewerComponent3D();
	}

    public final ViewerComponent getViewerComponentGL(){
		return getDesktop().getViewerComponentGL();
	}

	public final ViewportFunctionManager getViewportFunctionManager(){
		return getDesktop().getViewportFunctionManager();
	}

	public final ViewportFunctionManager getViewportFunctionManager2D(){
		return getDesktop().getViewportFunctionManager2D();
	}

	public final ViewportFunctionManager getViewportFunctionManager3D(){
		return getDesktop().getViewportFunctionManager3D();
	}

	public final ViewportFunctionManager getViewportFunctionManagerGL(){
		return getDesktop().getViewportFunctionManagerGL();
	}

	public final KeyboardManager getKeyboardManager(){
		return getDesktop().getKeyboardManager();
	}

	public final PreferenceManager getPreferenceManager(){
		return getDesktop().getPreferenceManager();
	}

	public final TaskManager getTaskManager(){
		return getDesktop().getTaskManager();
	}

	public final StandardFunctionGroup getStandardFunctionGroup(){
		return getDesktop().getStandardFunctionGroup();
	}

	/** @return the list of currently selected objects */
	public final ObjectList getSelectedObjectList(){ return getDesktop().getSelectedObjectList(); }

	public final DataSetList getDataSetList(){
		return getDesktop().getDataSetList();
	}

	public final I_OrbitClient getOrbitClient(){
		return getDesktop().getOrbitClient();
	}

	public final void invalidateViewport(){
		getViewport().invalidate();
	}

	public final void repaintViewport(){
		getViewComponent().repaint();
	}

	public final void renderViewport(){
		getViewportComponent().render(true); 
	}
	
	/** @return true if viewport is 3D */
	public final boolean isView3D(){
		return getDesktop().isView3D();
	}
	
	/** @return true if viewport is GL */
	public final boolean isViewGL(){
		return getDesktop().isViewGL();
	}
	
	public final boolean isImportUpload(){
		return getDesktop().isImportUpload();
	}

	public final StandardWizard.Context getWizardContext(){
		return wizardContext;
	}

	/** Creates a borderless button that reports its actions to this viewer */
	private JButton createButton2(String label) {
		JButton button = OrbitComponents.createButton(label);
		button.setBorderPainted(false);
		// Button clicks are routed to this viewer's actionPerformed, which this class provides as
		// an ActionListener.
		button.addActionListener(this);
		return button;
	}

	public final JComponent getComponent() {
		return contentPanel;
	}
    
    /** @return true if the tab containing this viewer is showing */
    private boolean isTabVisible() {
    	boolean visible = contentPanel.isShowing();
    	// Every call writes a log line with the mapping type and the result.
    	Message.print("PanoramaViewer", "Is tab visible for mapping type '" + getMappingType() + "' --> " + visible);
        return visible;
    }

	public final JComponent getViewerPanel() {
		return viewerPanel;
	}

	public final PanoramaPreferencesPanel getPreferencesPanel() {
		return preferencesPanel;
	}

	@Override
	public final boolean includeOverlaysOnSnapshots() {
		return getPreferencesPanel().includeOverlaysOnSnapshots();
	}
	
	@Override
	public final boolean openForForwardIntersection(){
		return getPreferencesPanel().openForForwardIntersection();
	}

    public final OToolBar getTopPanel(){
    	return toolBar;
    }
    
    public final JPanel getActionPanel1(){
    	return actionPanel1;
    }

    public final JPanel getActionPanel2(){
    	return actionPanel2;
    }

    public final JPanel getActionPanel4(){
    	return actionPanel4;
    }
    
    /** This returns true if the thumbnail check box is selected */
    public final boolean isThumbnailMode(){
    	return thumbnailCheckBox.isSelected();
    }
    
	public final ObjectOverlay.RenderParameters getObjectOverlayParameters(){
		return objectOverlayParameters;
	}

	/** 
	 * Returns the control panel of the object overlay, creating it on first use
	 */
    @Override
	public final ObjectOverlayControlPanel getObjectOverlayControlPanel() {
    	// Built on first request with the shared render parameters; labels are set once at
    	// creation.
    	if (objectOverlayControlPanel == null) {
	    	objectOverlayControlPanel = new ObjectOverlayControlPanel(objectOverlayParameters, this, contentPanel);
	    	objectOverlayControlPanel.updateLabels();
    	}
		return objectOverlayControlPanel;
	}
	
    public final ObjectOverlayUpdater getObjectOverlayUpdater(){
    	return objectOverlayUpdater;
    }

	public final ParameterOverlay.RenderParameters getParameterOverlayParameters(){
		return parameterOverlayParameters;
	}

    public final MeasureManager getMeasureManager(){
    	return measureManager;
    }
    
	public final MeasureOverlay getMeasureOverlay(){
		return measureManager.getMeasureOverlay();
	}
	
    public final PanoramaPlayAction getPlayAction(){
    	return playAction;
    }

    public final CursorOnMapOverlay getPointCloudOverlay(){
    	return cursorOverlay;
    }
 
    /** Returns the settings control panel, creating it on first use */
    public final SettingsControlPanel getSettingsControlPanel(){
		// Created lazily on first request and reused afterwards.
		if (settingsControlPanel == null) settingsControlPanel = new SettingsControlPanel(this);
		return settingsControlPanel;
    }
    
	/** Marks the measure overlay as online if the project is an Orbit publication */
	public final void setMeasureControlPanel(Project project){
		try{
			// The flag is cleared first, so switching from a publication project to any other
			// project leaves the measure overlay offline.
			getMeasureOverlay().setOnlineProject(false);
			OrbitPublicationProject[] publicationProjects;
			// The returned array is used only for its null test; null means the project is not an
			// Orbit publication.
			if(project!=null && (publicationProjects = getOrbitPublications(project, null))!=null )
				getMeasureOverlay().setOnlineProject(true);

		}catch (Exception e){
			Message.printError("PanoramaViewer", e, "Error while set measure control panel");
		}
	}
	
    /** Get the viewer with the given id
     * @param id the input id
     * @return the viewer with the specified id, or null */
    public final PhotoViewer findViewer(int id){
    	// Returns the first viewer with the given id; null when none matches or the list is empty.
    	for (int i = 0; i < photoViewers.size() ; i ++){
    		if (photoViewers.get(i).getViewerId() == id) return photoViewers.get(i);
    	}
    	return null;
    }
    
    /** Get the viewer showing the object of the given wrapper
     * @param wrapper the ObjectWrapper of the object
     * @return the viewer showing that object, or null */
    public final IPhotoViewer findViewerForObject(ObjectWrapper wrapper){
    	// A null wrapper matches nothing.
    	if (wrapper == null) return null;
    	for (int i = 0; i < photoViewers.size() ; i ++ ){
    		// Viewers showing no object are skipped. Matching is by object id, not by wrapper
    		// identity, and the first match wins.
    		if (photoViewers.get(i).getPhoto() == null)continue;
    		if (photoViewers.get(i).getPhoto().getObject().getObjectId() == wrapper.getObject().getObjectId()) return photoViewers.get(i);
    	}
    	return null;
    }

    /* Lays out the photo viewers in the viewer panel, or hands them over for rearranging when views are detached */
    public final void refreshPanelViewers(){
        // The old layout is always removed first, so both branches rebuild the panel from scratch
        // and no viewer container is added twice.
        viewerPanel.removeAll();
        if (!canRearrangeViews()){
	        int count = photoViewers.size();
            JPanel panel;
	        String code = showViewsInTab();
	        // A missing or unrecognised layout code falls back to a single row, the same as
	        // "horizontal".
	        if (code == null)
	        	panel = OrbitComponents.createPanel(new GridLayout(1, count, 4, 0));
	        else if (code.equals("horizontal")) panel = OrbitComponents.createPanel(new GridLayout(1, count, 4, 0));
	        else if (code.equals("vertical")) panel = OrbitComponents.createPanel(new GridLayout(count, 1, 0, 4));
	        else if (code.equals("tiled")){
	        	// two columns, rows rounded up
	        	int sum = count / 2;
	        	// The tiled layout uses two columns and rounds the row count up. For example, 5
	        	// viewers give 5 / 2 = 2, and since 2 << 1 = 4 is not 5 this becomes 3 rows; 4
	        	// viewers give exactly 2 rows.
	        	if (sum << 1 != count) sum ++;
	        	panel = OrbitComponents.createPanel(new GridLayout(sum, 2, 4, 4));
	        }
	        else panel = OrbitComponents.createPanel(new GridLayout(1, count, 4, 0));
	        viewerPanel.add(panel, BorderLayout.CENTER);
	        for (int i = 0; i < count; i++){
	        	PhotoViewer viewer = photoViewers.get(i);
	        	viewer.updatePopupMenu();
	        	panel.add(viewer.getContainer());
	        }
        }
        else{
        	ArrayList<RearrangeView> views = new ArrayList<RearrangeView>();
	        int count = photoViewers.size();
	        for (int i = 0; i < count; i++){
	        	PhotoViewer viewer = photoViewers.get(i);
	        	viewer.updatePopupMenu();
	        	Component c1 = viewer.getSpatialViewer().getViewComponent().getComponent();
	        	views.add(new RearrangeView(c1, viewer.getContainer()));
	        }
        	setRearrangeViews(views);
        	JPanel p1 = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        	p1.add(OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.viewer.panel.label.detached", "This panel is detached")));
        	JButton jb1 = getReattachButton();
        	// The reattach button may be null, and is then simply left out of the notice.
        	if (jb1!=null) p1.add(jb1);

	        viewerPanel.add(Components.assembleContainer(p1, 0.5f, true, 0.5f, true), BorderLayout.CENTER);
	    }
        // Swing needs revalidate and repaint after children are removed and added, or the old
        // layout stays visible.
        contentPanel.revalidate();
        contentPanel.repaint();
    }
    
	/* Refreshes the viewers, passes them to the Orbit publications of the project and refreshes the sidebar */
    private void refreshViewersAndSidebar(){
        // The panel layout is rebuilt before the publications receive the viewer list.
        refreshPanelViewers();
        // set photo viewers of currently selected Orbit Publications
        OrbitPublicationProject[] publicationProjects;
        // Viewers are handed to publications only when a project is loaded and it is an Orbit
        // publication; the sidebar is refreshed in every case.
        if(getProject()!=null && (publicationProjects = getOrbitPublications(getProject(), null))!=null){
	        for(int i=0;i<publicationProjects.length;i++){
	        	OrbitPublicationProject publication = publicationProjects[i];
	        	// Each publication gets its own new list holding the same viewer instances, so
	        	// changing one list affects neither the others nor photoViewers.
	        	ArrayList<IPhotoViewer> viewers = new ArrayList<IPhotoViewer>();
		        for (int j = 0; j < photoViewers.size(); j++){
		        	viewers.add(photoViewers.get(j));
		        }
		        publication.setPhotoViewers(viewers);
	        }
        }
        context.getMappingSidebar().refreshSidebar();
    }
    
    /**
     * Returns a one-element array holding the project's type when that type is an
     * OrbitPublicationProject, otherwise null. The wrapper argument plays no part in the result. A
     * null project or any failure is logged and also yields null.
     */
    public static OrbitPublicationProject[] getOrbitPublications(Project project, ObjectWrapper owrapper){
    	try{
    		// Only a publication type yields a result; any other project type returns null without
    		// logging.
    		if (!(project.getType() instanceof OrbitPublicationProject)) return null;
    		OrbitPublicationProject publicationProject = (OrbitPublicationProject) (project.getType());
    		return new OrbitPublicationProject[]{publicationProject};
    	}catch (Exception e){
			Message.printError("PanoramaViewer", e, "Error while get orbit publications.");
			return null;
		}
    }

	/**
	 * Toggles a photo: if a viewer already shows obj, that viewer is closed and no new one is
	 * opened. A null obj always opens a new viewer. Any exception is logged and not rethrown, so
	 * callers cannot tell whether a viewer was opened.
	 */
	private void addPhotoViewer2(ObjectWrapper obj, String photoType, CRSCoordinate position,
								 Double angle, Double tilt, CRSCoordinate lookAtPoint,
								 CRSCoordinate referencePoint, Double fov, boolean showPointCloud,
								 Double pixelSize, ObjectWrapper[] alternativePhotos,
								 String alternativePhotoType) {
		try {
			if (obj != null) {
				// Close an existing viewer already showing this photo
				String photoId = getPhotoId(obj);
				// Photos are matched by photo id, not by wrapper identity, so two different
				// wrappers for the same photo still count as a match.
				for (int i = 0; i < photoViewers.size(); i++) {
					String id = photoViewers.get(i).getPhotoId();
					if (id != null && id.equals(photoId)) {
						// Yes it exists
						PhotoViewer photoViewer = photoViewers.get(i);
						removePhotoViewer2(photoViewer);
						photoViewer.close();

						// Updates
						repaintViewport();
						// Returning here skips the creation steps below, so a repeated request
						// closes the photo instead of reopening it.
						return;
					}
				}
			}

			// Else : We create a new photo viewer
			// Find a free identifier
			int id = 1;
			while (findViewer(id) != null) {
				id++;
			}
			// Create the new photo viewer
			PhotoViewer photoViewer = new PhotoViewer(this, id, obj, position,
					lookAtPoint, referencePoint, alternativePhotos,
					alternativePhotoType);

			// The pan angle is skipped when the viewer has a fixed projection or the photo type is
			// Planar. Such views are not rotated by a pan angle.
			if (angle != null) {
				boolean doPan = true;
				if (photoViewer.getSpatialViewer().hasFixedProjection()) {
					doPan = false;
				}
				if (photoType != null
						&& photoType.equalsIgnoreCase("Planar")) {
					doPan = false;
				}
				if (doPan) {
					setViewerPanAngle(photoViewer, angle.doubleValue());
				}
			}
			//Set the tilt angle for this viewer
			if (tilt != null
					&& photoType != null
					&& photoType.equalsIgnoreCase("Panorama")) {
				Message.print("PanoramaViewer", "Set the tilt of the viewer : "
						+ tilt.doubleValue());
				// Tilt and field of view are set only for Panorama photos. For a Planar photo, a
				// given tilt is used further down to focus on the look-at point instead.
				photoViewer.getSpatialViewer().setViewTilt(tilt.doubleValue());
			}
			//Set the field of view for this viewer
			if (fov != null && photoType != null
					&& photoType.equalsIgnoreCase("Panorama")) {
				Message.print("PanoramaViewer", "Set the fov of the viewer : "
						+ fov.doubleValue());
				photoViewer.getSpatialViewer().setViewFOV(fov.doubleValue());
			}
			//Show the Point Cloud if requested
			if (showPointCloud == true) {
				Message.print("PanoramaViewer", "Show the Point Cloud");
				photoViewer.showPointCloud();
			}
			//Set the pixelsize if there is some settings for the planar photo
			if (pixelSize != null
					&& photoType != null
					&& photoType.equalsIgnoreCase("Planar")
					) {
				double vp = pixelSize.doubleValue();
				// A pixel size of 0 is treated as not set, and the projection is left free.
				if (vp != 0.0) {
					Message.print("PanoramaViewer",
							"Set the view ratser pixelsize : " + vp);
					photoViewer.getSpatialViewer().setFixedProjection(vp, null);
				}
			}
			//For a planar photo with a tilt, focus the viewer on the look-at point
			if (tilt != null && photoType != null
					&& photoType.equalsIgnoreCase("Planar")) {
				Message.print("PanoramaViewer", "Set the tilt of the viewer");
				// Without a look-at point the Planar tilt request has no effect beyond the log
				// message.
				if (lookAtPoint != null) {
					String crsId = lookAtPoint.getCRS();
					OPoint3D lookAt3 = OPoint3D.fromCoordinate(
							lookAtPoint.getCoordinate(), false);
					GestureFocusTo.focusToXYZ(photoViewer.getSpatialViewer(),
							crsId, lookAt3, 0.0, true);
				}
			}
			// The viewer joins the list only after it is configured, so the refresh, listeners and
			// toolbar updates that follow already see it. If an exception is thrown earlier, the
			// viewer is never listed.
			photoViewers.add(photoViewer);
			refreshViewersAndSidebar();
			// Inform listeners
			informViewerListeners();
			// Update UI
			setComponents();
			// Updates
			repaintViewport();
			updateToolbarViewers();
			// Update viewers of measure manager
			measureManager.addViewer(photoViewer.getSpatialViewer());
			measureManager.addFunctionListener(photoViewer.getSpatialViewer());
			photoViewer.getSpatialViewer().setProperty("Viewing",
					Boolean.TRUE);
		} catch (Exception ex) {
			Message.printError("PanoramaViewer", ex,
					"Error while adding photo viewer");
		}
		return;
	}

	/**
	 * Only unlists the viewer and updates the UI. Callers must call close() themselves afterwards,
	 * as closeViewer and addPhotoViewer2 do.
	 */
	private void removePhotoViewer2(PhotoViewer photoViewer) {
		// Remove from list
		photoViewers.remove(photoViewer);
		measureManager.removeViewer(photoViewer.getSpatialViewer());
		refreshViewersAndSidebar();
		// Inform listeners
		informViewerListeners();
		// Update UI
		setComponents();
	}
/**
 * Matches by reference to the spatial viewer and returns null when no photo viewer owns it.
 */
private PhotoViewer findPhotoViewerOf(Viewer spatialViewer) {
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			if (photoViewer.getSpatialViewer() == spatialViewer) {
				return photoViewer;
			}
		}
		return null;
	}
	public final IPhotoViewer findPhotoViewer(
			Viewer spatialViewer) {
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			if (photoViewer.getSpatialViewer() == spatialViewer) {
				return photoViewer;
			}
		}
		return null;
	}
	/**
	 * Update toolbar of all the photo viewers.
	 */
	public final void updateToolbarViewers() {
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer =  it.next();
			// Update the toolbars
			photoViewer.updateToolBar();
		}
	}

	/**
	 * Clear all navigations of the viewer.
	 */
	public final void clearNavigation() {
		//Update all the navigation images (remove navigation icons from these images)
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			photoViewer.clearNavigationImages();
		}
		// Updates
		repaintAllViewers(true);
		repaintViewport();
		context.getMappingSidebar().refreshSidebar();
	}

	/**
	 * Update all navigations for all the photo viewers.
	 */
	public final void updateNavigation() {
		//Update all the navigation images
		Iterator<PhotoViewer> it = photoViewers.iterator();
		while (it.hasNext()) {
			PhotoViewer photoViewer = it.next();
			photoViewer.updateNavigationImages();
		}
		context.getMappingSidebar().refreshSidebar();
	}

	/**
	 * Close the viewer.
	 *
	 * @param spatialViewer Viewer
	 */
	public final void closeViewer(Viewer spatialViewer) {
		// Find the photo viewer
		PhotoViewer photoViewer = findPhotoViewerOf(spatialViewer);
		if (photoViewer == null) {
			return;
		}
		removePhotoViewer2(photoViewer);
		// Execute operations of viewer closing
		photoViewer.close();
	}

	/**
	 * Close all photo viewers.
	 */
	public final void closeAllViewers() {
		// The array keeps the viewers after the list is cleared. The list is therefore already
		// empty while each viewer is unregistered and closed.
		PhotoViewer[] array = photoViewers
				.toArray(new PhotoViewer[0]);
		// Clear the list
		photoViewers.clear();
		// Remove viewers from the measure manager
		for (int i = 0; i < array.length; i++) {
			measureManager.removeViewer(array[i].getSpatialViewer());
		}
		// Execute operations of viewer closing
		for (int i = 0; i < array.length; i++) {
			array[i].close();
		}
		// Navigation couples are reset only when every viewer is closed, not when a single one is.
		alternativeCouples = null;
		refreshViewersAndSidebar();
		// Inform listeners
		informViewerListeners();
		// Update UI
		setComponents();
		// Updates
		repaintViewport();
	}

	/**
	 * Close one viewer in the panorama container.
	 *
	 * @param viewerId Identifier of the viewer to close.
	 */
	public final void closeViewer(String viewerId) {
		if (viewerId == null) {
			return;
		}
		// Iterates over a copy because closeViewer removes the matching viewer from photoViewers.
		// Only the first viewer with that id is closed.
		PhotoViewer[] array = photoViewers
				.toArray(new PhotoViewer[0]);
		for (int i = 0; i < array.length; i++) {
			PhotoViewer photoViewer = array[i];
			Viewer spatialViewer = photoViewer.getSpatialViewer();
			String id = spatialViewer.getViewerId();
			if (id.equals(viewerId)) {
				closeViewer(spatialViewer);
				break;
			}
		}
		repaintViewport();
	}

	/**
	 * Switch one viewer in the panorama container.
	 *
	 * @param viewerId Identifier of the viewer to switch.
	 */
	public final void switchToSpatialViewer(String viewerId) {
		if (viewerId == null) {
			return;
		}
		PhotoViewer[] array = photoViewers
				.toArray(new PhotoViewer[0]);
		for (int i = 0; i < array.length; i++) {
			PhotoViewer photoViewer = array[i];
			Viewer spatialViewer = photoViewer.getSpatialViewer();
			String id = spatialViewer.getViewerId();
			if (id.equals(viewerId)) {
				photoViewer.switchToSpatialViewer();
				photoViewer.refreshAll();
				break;
			}
		}
	}

	/**
	 * Go with offset image for all the viewers.
	 *
	 * @param incremental
	 * @param monitor
	 */
	public final void goImageWithOffset(int incremental,
			DefaultProgressMonitor monitor) {
		for (int i = 0; i < photoViewers.size(); i++) {
			PhotoViewer photoViewer = photoViewers.get(i);
			// In loop or panorama mode only Panorama photos step through their sequence. Viewers
			// with no current photo or another type stay where they are.
			if (loopRadioButton.isSelected() || panoramaRadio.isSelected()) {
				// Get selected image
				ObjectWrapper obj = photoViewer.getPhoto();
				if (obj == null) {
					continue;
				}
				// Check photo type
				String photoType = Project.getPhotoType(getProject(), obj);
				if (photoType != null
						&& photoType.equalsIgnoreCase("Panorama")) {
					// Navigate
					photoViewer.goPanoramaImageWithOffset(incremental);
				}
			} else {
				photoViewer.goImageWithOffset(incremental, monitor);
			}
		}
	}

	/**
	 * Close the current project.
	 */
	public final void closeProject() {
		// Close the viewers
		removeAllPhotoViewers();
		// Close the project data type
		context.closeProjectDataType();
	}

	/**
	 * Close the current project (implementation of
	 * {@link IPanoramaViewer#closeCurrentProject()}).
	 */
	@Override
	public final void closeCurrentProject() {
		// Close viewers
		closeAllViewers();
		// Close current project
		closeProject();
		// Reinitialise project name
		getContext().setProjectName("");
		// Reinitialise views
		ViewportFunctionManager functionManager;
		// Each available function manager is reset to panning. The 2D one is reset only when a
		// standard function group also exists.
		functionManager = getViewportFunctionManagerGL();
		if (functionManager != null) {
			PanFunction3D panFunction = (PanFunction3D) functionManager
					.findFunction(PanFunction3D.class);
			functionManager.setActiveFunction(panFunction);
		}
		functionManager = getViewportFunctionManager3D();
		if (functionManager != null) {
			PanFunction3D panFunction = (PanFunction3D) functionManager
					.findFunction(PanFunction3D.class);
			functionManager.setActiveFunction(panFunction);
		}
		functionManager = getViewportFunctionManager2D();
		if (functionManager != null && getStandardFunctionGroup() != null) {
			functionManager.setActiveFunction(getStandardFunctionGroup()
					.getPanFunction());
		}
		renderViewport();
	}

	/**
	 * Compute field of view from distance between current location and target location.
	 *
	 * @param point Origin point
	 * @param targetLocation Target location
	 * @return FOV (degree)
	 */
	private static double fieldOfViewFromDistance(OPoint3D point,
			Point2D.Double targetLocation) {
		// Distance is measured in 2D and clamped to 10..40, which maps linearly to a FOV of 90..30
		// degrees.
		double fov;
		// Geometrical calculation of FOV according to view location & target location
		double distance = Math.hypot(point.getX() - targetLocation.getX(),
				point.getY() - targetLocation.getY());
		// Bound distance
		if (distance < 10.0) {
			distance = 10.0;
		}
		if (distance > 40.0) {
			distance = 40.0;
		}
		// Examples: distance 10 gives 30 + 30/30*60 = 90; distance 25 gives 30 + 15/30*60 = 60;
		// distance 40 gives 30.
		fov = 30.0 + (40.0 - distance) / 30.0 * 60.0;
		// Return FOV
		return fov;
	}

	/**
	 * Set the pan angle of the photo viewing direction.
	 *
	 * @param photoViewer
	 * @param panAngle Angle in degree
	 */
	private static void setViewerPanAngle(PhotoViewer photoViewer, double panAngle) {
		// Only the pan changes; the viewer's current tilt and FOV are passed back unchanged.
		// Failures are logged, not thrown.
		try {
			photoViewer.getSpatialViewer().setViewAngles(panAngle,
					photoViewer.getTilt(), photoViewer.getFOV());
		} catch (Exception ex) {
			Message.printError("PanoramaViewer", ex,
					"Error while panning viewer");
		}
	}

	/**
	 * Find the nearest photo at the specified coordinate.
	 *
	 * @param project Project
	 * @param photoType Type of searched photo (Panorama, Planar, etc.)
	 * @param table Table containing the photo
	 * @param coordinate CRSCoordinate
	 * @param viewDefinition Reference view
	 * @return Wrapper of the nearest photo.
	 * @throws Exception
	 */
	private static ObjectWrapper findNearestPhoto2(Project project,
			String photoType, I_DataSet table, CRSCoordinate coordinate,
			ViewDefinition viewDefinition) throws Exception {
		// photoType must not be null once the project type finds nothing, because it is compared
		// with equals below.
		CRSCoordinate point2d;
		// Convert location to coordinate system of photo
		String crsId = table.getDataSetDescription().getCRS();
		point2d = coordinate.transformTo(crsId);
		Point2D.Double location = new Point2D.Double(point2d.getCoordinate()
				.getX(), point2d.getCoordinate().getY());
		// Test with project parsing
		Message.print("PanoramaViewer", "Finding near photo at " + point2d);
		ObjectWrapper nearPhoto = null;
		// The project type gets the first chance. The spatial fetch below runs only when it
		// returns null.
		nearPhoto = project.getType().findNearestPhoto(photoType, null, location);
		if (nearPhoto != null) {
			Message.print("PanoramaViewer", "The project type found a near photo");
			return nearPhoto;
		}
		// Search in fetch area
		double distanceBounds = 5.0;
		// The margin is a count of screen pixels: 5, or 10 for Planar photos, later turned into
		// view units.
		if (photoType.equals("Planar")) {
			distanceBounds = 10.0;
		}
		// Convert to view CRS
		coordinate = coordinate.transformTo(viewDefinition.getCRS());
		double dx = distanceBounds;
		// In 3D the pixel size depends on the distance from the projection origin, so far points
		// get wider bounds. For example, 5 pixels at 0.02 units per pixel give a margin of 0.1.
		if (viewDefinition.is3D()) {
			// Get distance from viewpoint
			OPoint3D point = OPoint3D.fromCoordinate(coordinate.getCoordinate(),
					false);
			double distance = point.getDistance(viewDefinition.getProjection()
					.getOrigin());
			double pixel = viewDefinition.getProjection().getRaster()
					.getPixelSizeAtDistance(distance);
			dx *= pixel;
		} else {
			dx *= viewDefinition.getWorkSet().getRenderToSystemScale();
		}
		
		Message.print("PanoramaViewer", "Margin bounds = " + dx);
		SpatialBounds bounds;
		bounds = SpatialBounds.fromCoordinate(coordinate.getCoordinate(), dx,
				dx, dx);
		// The bounds are built in the view CRS around the view coordinate, then converted to the
		// table CRS before filtering.
		bounds = bounds.transformToCRS(viewDefinition.getCRS(), crsId);
		Message.print("PanoramaViewer", "Fetch bounds are " + bounds);
		ObjectHolder[] objects = table.filterObjects(new AreaFilter(bounds));
		// Found photo objects
		ObjectWrapper[] wrappers = ObjectWrapper.create(
				table.getOrbitClient(), objects);
		Message.print("PanoramaViewer", "Found " + wrappers.length + " photos");
		if (wrappers.length == 0) {
			return null;
		} else {
			// Sort objects between them and get the first one
			Arrays.sort(wrappers, new DistanceComparator(project, coordinate));
			return wrappers[0];
		}
	}

	/**
	 * Filter photo objects according to the minimum search distance
	 * between photo and focus location.
	 *
	 * @param project Project
	 * @param photoObjects Photo objects to check
	 * @param focusLocation Focus location
	 * @param minSearchDistance Minimum search distance
	 * @return Array of photo objects fulfilling conditions
	 */
	private static ObjectWrapper[] filterPhotosByDistance(Project project, ObjectWrapper[] photoObjects, CRSCoordinate focusLocation,
			double minSearchDistance) {
		// A minimum of 0 or less disables the filter, and every photo is kept in its original
		// order.
		if (minSearchDistance > 0) {
			Message.print("PanoramaViewer", "Filter photo objects " + photoObjects.length + " with minimum search distance = " + minSearchDistance);
		}
		ArrayList<ObjectWrapper> visibleObjects = new ArrayList<>();
		for (int i = 0; i < photoObjects.length; i++) {
			ObjectWrapper obj = photoObjects[i];
			if (minSearchDistance > 0) {
				// Retrieve the photo coordinate
				OPoint3D coord = project.getPhotoPosition3(obj, focusLocation.getCRS());
				// Check distance
				double dist2d = CoordinateUtils.distance2D(focusLocation.getCoordinate(), coord.getCoordinate());
				// A photo closer than the minimum is dropped. One lying exactly at the minimum
				// distance is kept.
				if (dist2d < minSearchDistance) {
					// Not visible because distance < minimum search distance
					Message.print("PanoramaViewer", "Skip photo because 2D distance '" + dist2d + "' between photo location and focus location"
									+ " is less than '" + minSearchDistance + "' : "
									+ obj.toString());
					continue; // Next visible object
				}
			}
			visibleObjects.add(obj);
		}
		if (minSearchDistance > 0) {
			Message.print("PanoramaViewer", "Found " + visibleObjects.size() + " photo objects after checking the minimum search distance");
		}
		return visibleObjects.toArray(new ObjectWrapper[0]);
	}

	/**
	 * Find all photos at the given location.
	 *
	 * @param project Project
	 * @param photoType Photo type
	 * @param table Table
	 * @param coordinate Coordinate
	 * @param coordinateToCheckVisibility Coordinate to check visibility (can be {@code null})
	 * @param viewDefinition Reference view (can be {@code null})
	 * @param checkVisibility when {@code true}, check the visibility of the planar photos
	 * @param minSearchDistance When greater than 0, hide the photos within this range
	 * @param maxSearchDistance Maximum distance for searching photos
	 * @return Array of photo objects sorted by distance
	 * @throws Exception
	 */
	public static ObjectWrapper[] findNearPhotos(Project project,
			String photoType, I_DataSet table, CRSCoordinate coordinate,
			CRSCoordinate coordinateToCheckVisibility, ViewDefinition viewDefinition, boolean checkVisibility,
			double minSearchDistance,
			double maxSearchDistance) throws Exception {
		CRSCoordinate point2d;
		// Convert location to coordinate system of photo
		String crsId = table.getDataSetDescription().getCRS();
		point2d = coordinate.transformTo(crsId);
		Message.print("PanoramaViewer", "Finding near photos at " + point2d + " (maximum search distance = "
						+ maxSearchDistance + ")");
		// Convert to metric coordinate
		String metricCRSId = LocalGeoGraphicPlane.createMetricCRS(
				point2d.getCRS(), point2d.getCoordinate());
		// The local metric plane is centred on the search point, so the search distances below are
		// in metres around it.
		CRSCoordinate metrixCoordinate = point2d.transformTo(metricCRSId);
		CRSCoordinate locationToCheckVisibility;
		if (coordinateToCheckVisibility != null) {
			// Convert location to coordinate system of photo
			locationToCheckVisibility = coordinateToCheckVisibility.transformTo(crsId);
		} else {
			locationToCheckVisibility = point2d;
		}
		// Search in all margin bounds
		ObjectHolder[] objects = null;
		double maxDistance = maxSearchDistance;
		// Up to 5 passes with a radius growing linearly: maximum 20 gives radii 20, 40, 60, 80 and
		// 100. The first non-empty pass wins. A maximum of 0 repeats the same empty bounds.
		for (int i = 0; i < 5; i++) {
			Message.print("PanoramaViewer", "Margin bounds with search distance = " + maxDistance);
			SpatialBounds bounds;
			bounds = SpatialBounds.fromCoordinate(
					metrixCoordinate.getCoordinate(), maxDistance, maxDistance,
					maxDistance);
			bounds = bounds.transformToCRS(metricCRSId, crsId);
			Message.print("PanoramaViewer", "Fetch bounds are " + bounds);
			objects = table.filterObjects(new AreaFilter(bounds));
			// A null result and an empty result both count as no photos and widen the search.
			if (objects != null && objects.length > 0) {
				// Found photos in area, exit the loop
				break;
			}
			// Increase search distance
			maxDistance = maxDistance + maxSearchDistance;
		}
		// Found photos in area?
		if (objects != null && objects.length > 0) {
			Message.print("PanoramaViewer", "Found " + objects.length + " photo objects");
			// Found photo objects, filter photo by distance
			ObjectWrapper[] photoObjects = filterPhotosByDistance(project, ObjectWrapper.create(table.getOrbitClient(), objects), metrixCoordinate, minSearchDistance);
			// Check for visibility between photos?
			ObjectWrapper[] visibleObjects;
			Message.print("PanoramaViewer", "Photo type is : " + photoType);
			if (checkVisibility) {
				// Check visibility
				visibleObjects = PlanarPhotos.checkVisibilityPlanarPhotos(project, photoType, locationToCheckVisibility, photoObjects);
			} else {
				visibleObjects = photoObjects;
			}
			Message.print("PanoramaViewer", "Found " + visibleObjects.length + " visible photos");
			// Sort objects according to view position
			CRSCoordinate current;
			// Without a view definition the photos are sorted around the location in the table
			// CRS.
			if (viewDefinition != null) {
				current = coordinate.transformTo(viewDefinition.getCRS());
			} else {
				current = point2d;
			}
			// If the visibility check rejects every photo, the distance-filtered photos are
			// returned instead, so callers get an empty result only when the area itself had no
			// photos left.
			if (visibleObjects.length == 0) {
				// Sort the photos filtered by distance instead
				Arrays.sort(photoObjects, new DistanceComparator(project, current));
				return photoObjects;
			}
			// Sort visible objects
			Arrays.sort(visibleObjects, new DistanceComparator(project, current));
			return visibleObjects;
		} else {
			Message.print("PanoramaViewer", "Found 0 photo objects"
							+ " (increases the maximum search distance in preference panel)");
			// Return no photos
			return new ObjectWrapper[0];
		}
	}

	/**
	 * Find alternative photos for navigation (that correspond to search distance options).
	 *
	 * @param project Project
	 * @param table Table containing photo objects
	 * @param viewCoordinate View coordinate
	 * @param minSearchDistance Minimum distance between photo and view coordinate
	 * @param maxSearchDistance Maximum search distance
	 * @param maxAlternativePhotos Not used, at most 5 photos are returned
	 * @return Array of found photos ordered by distance (see {@link DistanceComparator})
	 * @throws Exception
	 */
	private static ObjectWrapper[] findAlternativePhotos(Project project,
			I_DataSet table, CRSCoordinate viewCoordinate, double minSearchDistance,
			double maxSearchDistance,
			int maxAlternativePhotos) throws Exception {
		// maxAlternativePhotos is ignored; the limit is fixed at 5 photos.
		CRSCoordinate point2d;
		// Get view location in data set CRS
		String crsId = table.getDataSetDescription().getCRS();
		point2d = viewCoordinate.transformTo(crsId);
		Message.print("PanoramaViewer", "Finding alternative photos at " + point2d + " (maximum search distance = "
						+ maxSearchDistance + " and max photos = " + 5 + ")");
		// Convert to metric coordinate
		String metricCRSId = LocalGeoGraphicPlane.createMetricCRS(
				point2d.getCRS(), point2d.getCoordinate());
		CRSCoordinate metrixCoordinate = point2d.transformTo(metricCRSId);
		// Search in all margin bounds
		ObjectHolder[] objects = null;
		double maxDistance = maxSearchDistance;
		for (int i = 0; i < 5; i++) {
			Message.print("PanoramaViewer", "Margin bounds with search distance = " + maxDistance);
			SpatialBounds bounds;
			bounds = SpatialBounds.fromCoordinate(
					metrixCoordinate.getCoordinate(), maxDistance, maxDistance,
					maxDistance);
			bounds = bounds.transformToCRS(metricCRSId, crsId);
			objects = table.filterObjects(new AreaFilter(bounds));
			// Each pass replaces objects with that pass's filtered result, so only the last pass
			// counts. Searching widens until 5 photos survive the minimum-distance filter or 5
			// passes are done.
			if (objects != null) {
				Message.print("PanoramaViewer", "Found " + objects.length + " photo objects");
				// Found photo objects, filter photo by distance
				objects = ObjectWrapper.create(filterPhotosByDistance(project,
						ObjectWrapper.create(table.getOrbitClient(), objects),
						metrixCoordinate, minSearchDistance));
				if (objects.length >= 5) {
					// Found at least 5 photos
					break;
				}
			}
			// Increase search distance
			maxDistance = maxDistance + maxSearchDistance;
		}
		// Found photos in area?
		if (objects != null && objects.length > 0) {
			Message.print("PanoramaViewer", "Found " + objects.length + " photo objects");
			ObjectWrapper[] objectArray = ObjectWrapper.create(table.getOrbitClient(), objects);
			// Sorted around the location in the table CRS, so clipping keeps the 5 nearest photos.
			Arrays.sort(objectArray, new DistanceComparator(project, point2d));
			// Clip array to keep only 5 elements
			objectArray = clipPhotos(objectArray, 5);
			Message.print("PanoramaViewer", "Clipped photos : " + objectArray.length + " (maximum photos = " + 5
							+ ")");
			return objectArray;
		} else {
			Message.print("PanoramaViewer", "Found 0 photo objects"
							+ " (increases the maximum search distance in preference panel)");
			// Return no photos
			return new ObjectWrapper[0];
		}
	}

	/**
	 * Check two ObjectWrapper if their model id and objectId are the same.
	 *
	 * @param objectWrapper1 The 1st ObjectWrapper
	 * @param objectWrapper2 The 2nd ObjectWrapper
	 * @return Return true or false.
	 */
	public static boolean checkTwoWrappersIfTheSame(ObjectWrapper objectWrapper1, ObjectWrapper objectWrapper2) {
		boolean checkIfTheSame = false;
		// Returns false whenever either wrapper is null, including when both are null.
		if (objectWrapper1 != null
				&& objectWrapper2 != null) {
			//Check if they have the same model id and object id
			if (objectWrapper1.getModelDefinition().getId() == objectWrapper2.getModelDefinition().getId()
					&& objectWrapper1.getObjectId() == objectWrapper2.getObjectId()) {
				checkIfTheSame = true;
			} else {
				checkIfTheSame = false;
			}
		} else {
			checkIfTheSame = false;
		}
		return checkIfTheSame;
	}

    /**
     * Add the wrapper photo at the first place inside the array if it should
     * not exists.
     * 
     * @param photos the array of photos
     * @param wrapper the wrapper to add if not exists
     * @return the new array
     */
    private static ObjectWrapper[] addWrapperIfAbsent(ObjectWrapper[] photos, 
            ObjectWrapper wrapper) {
        // Returns the same array when the wrapper is already present. Otherwise it returns a new
        // array with the wrapper at index 0, followed by the photos in their original order.
        boolean exist = false;
        for (int i = 0; i < photos.length; i++) {
            ObjectWrapper onePhoto = photos[i];
            if (PanoramaViewer.checkTwoWrappersIfTheSame(onePhoto, wrapper)) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            ArrayList list = new ArrayList();
            // Add the focus photo at first place...
            list.add(wrapper);
            // ... then add all others afterwards
            for (int i = 0; i < photos.length; i++) {
                list.add(photos[i]);
            }
            // Transform the list to an array of ObjectWrapper
            photos = (ObjectWrapper[]) list
                    .toArray(new ObjectWrapper[0]);
        }
        return photos;
    }
    
    /**
     * Find all photo located around the specified coordinate.
     * 
     * @param project the current project
     * @param ds the dataset
     * @param coordinate the central coordinate
     * @param wrapperPhoto the photo to exclude from the result, or null
     * @param minimumSearchDistance the minimum distance filter
     * @param searchMargin the margin in meters around coordinate to search
     *      for images
     * @return the list of photos
     * @throws Exception
     */
    private static ObjectWrapper[] findNearbyPhotos(Project project, I_DataSet ds, 
            final CRSCoordinate coordinate, ObjectWrapper wrapperPhoto,
            double minimumSearchDistance, double searchMargin) throws Exception{
        String dsCrs = coordinate.getCRS();
        // Convert unit coordinates to metric system (in meters) to compute distances
        String toCRS = LocalGeoGraphicPlane.createMetricCRS(dsCrs, 
                coordinate.getCoordinate());
        CRSCoordinate metricCoordinate = coordinate.transformTo(toCRS);
        // Build the search margin
        double widthDiv2 = searchMargin / 2d;
        SpatialBounds margin = SpatialBounds.fromCoordinate(
                metricCoordinate.getCoordinate(), widthDiv2, widthDiv2, 
                widthDiv2);
        // The box is built in meters and converted back, because the dataset filter expects its
        // own CRS.
        SpatialBounds marginInDataSet = margin.transformToCRS(toCRS, 
                dsCrs); // In the dataset
        ObjectHolder[] ohs = ds.filterObjects(new AreaFilter(
                marginInDataSet));
        if (ohs.length == 0)
            return new ObjectWrapper[0];
        
        ObjectWrapper[] photos = ObjectWrapper.create(ds.getOrbitClient(), 
                ohs);
        
        // Now filter with minimum distance preference
        photos = PanoramaViewer.filterPhotosByDistance(
                project, photos, metricCoordinate, minimumSearchDistance);
        if (photos.length == 0)
            return new ObjectWrapper[0];
        
        // Exclude the photo currently open
        String nPhotoId = null;
        if (wrapperPhoto != null) {
            nPhotoId = project.getPhotoId(wrapperPhoto);
        }
        // No exclusion is made when wrapperPhoto is null or has no photo id.
        if (nPhotoId == null) { 
            // Simple case, if there is no base photo, just 
            // return objects found
            return photos;
        }
        
        // Exclude current photoId for the list
        ArrayList photoList = new ArrayList();
        for (int i = 0; i < photos.length; i++) {
            ObjectWrapper candidateOw = photos[i];
            // Photos are excluded by photo id, not by reference. A candidate whose id is null
            // never equals nPhotoId, so it is kept.
            if (!nPhotoId.equals(project.getPhotoId(candidateOw))) {
                photoList.add(candidateOw);
            }
        }
        photos = (ObjectWrapper[]) photoList
                .toArray(new ObjectWrapper[0]);
        
        
        return photos;
    }

    /**
     * Find all planar photo located around the specified coordinate.
     * 
     * @param project The photo management.
     * @param photoType The photo type.
     * @param ds The dataset.
     * @param coordinate The coordinate where to find photos.
     * @param viewCoordinate The view position used to sort by distance, or null to use the coordinate.
     * @param vd The view definition.
     * @param wrapperPhoto The photo currently open in viewer.
     * @param minimumSearchDistance The minimum search distance.
     * @param maximumSearchDistance The search distance added at each try.
     * @param obliqueManager The oblique manager, or null.
     * @param imageDirections The image directions or null for none.
     * @return The list of nearest photos.
     * @throws Exception If a problem occurs during process.
     */
    public static ObjectWrapper[] findFocusPlanarPhotos(Project project, String photoType, I_DataSet ds,
            CRSCoordinate coordinate, CRSCoordinate viewCoordinate, ViewDefinition vd, ObjectWrapper wrapperPhoto,
            double minimumSearchDistance, double maximumSearchDistance, ObliqueManager obliqueManager,
            String[] imageDirections) throws Exception {

        // The area search and the visibility check both work in the dataset CRS.
        CRSCoordinate coordinateInDataSet = coordinate.transformTo(ds.getDataSetDescription().getCRS());

        Message.print("PanoramaViewer", "Finding focus planar-photos at " + coordinateInDataSet
                + " (maximum search distance = " + maximumSearchDistance + ")");

        // Compute the coordinate from which to compute distances.
        CRSCoordinate coordinateDist;
        // Distances are measured in the view CRS, so vd must not be null even when viewCoordinate
        // is null.
        if (viewCoordinate != null) {
            Message.print("PanoramaViewer", "Use view position to sort by distance");
            coordinateDist = viewCoordinate.transformTo(vd.getCRS());
        } else {
            Message.print("PanoramaViewer", "Use focus position to sort by distance");
            coordinateDist = coordinate.transformTo(vd.getCRS());
        }

        // Build the list of ObjectWrappers. Ensure that each of then is unique.
        ArrayList<ObjectWrapper> list = new ArrayList<>();
        double searchMargin = maximumSearchDistance;

        // Oblique acquisitions get two extra widening tries.
        int searchTry = 5;
        if (obliqueManager != null) {
            searchTry = 7;
        }

        // Keep the total margin
        double totalSearchMargin = searchMargin;

        // The margin grows by maximumSearchDistance on every try, whether or not photos were
        // found. With 50 the tries use 50, 100 … 250, or up to 350 with an oblique manager.
        for (int i = 0; i < searchTry; i++) {

            Message.print("PanoramaViewer", "Find planar-photos in search distance = " +
                    totalSearchMargin);

            ObjectWrapper[] photos = findNearbyPhotos(project, ds, coordinateInDataSet,
                    wrapperPhoto, minimumSearchDistance, totalSearchMargin);

            if (photos.length == 0) {
                Message.print("PanoramaViewer", "No planar-photos found with search distance " + totalSearchMargin);
                totalSearchMargin = totalSearchMargin + searchMargin;
                continue;
            }
            Message.print("PanoramaViewer", "Found " + photos.length + " planar-photos");

            // Check that each photos is visible
            ObjectWrapper[] visiblePlanarPhotos = PlanarPhotos.checkVisibilityPlanarPhotos(project, photoType, coordinateInDataSet,
                    photos);
            // The visibility check can drop photos, so the count may be lower than the number
            // found.
            Message.print("PanoramaViewer", "Found " + visiblePlanarPhotos.length + " visible planar-photos after check visibility");

            // Check all image directions for oblique acquisition in order to keep only photos that
            // match the specified direction.
            if (obliqueManager != null && imageDirections != null) {
                visiblePlanarPhotos = obliqueManager.checkImageDirections(project, imageDirections, visiblePlanarPhotos);
                Message.print("PanoramaViewer", "Found " + visiblePlanarPhotos.length + " planar-photos after check image directions");
            }

            // Check all planar photos in order to keep only unique photos
            int alreadyExist = 0, added = 0;
            // Each wider search finds again the photos of the smaller ones, so only candidates not
            // already in the list are added.
            for (int j = 0; j < visiblePlanarPhotos.length; j++) {
                ObjectWrapper candidateOw = visiblePlanarPhotos[j];
                if (!PlanarPhotos.planarPhotoAlreadyInList(list, candidateOw)) {
                    added++;
                    list.add(candidateOw);
                } else {
                    alreadyExist++;
                }
            }
            Message.print("PanoramaViewer", "'" + alreadyExist + "' planar-photo(s) already exists in the list");
            Message.print("PanoramaViewer", "'" + added + "' planar-photo(s) added to the list");
            Message.print("PanoramaViewer", "Found " + list.size() + " visible planar-photos after check existing");

            // Enough photos found, stop enlarging the search
            if (list.size() > 10) {
                Message.print("PanoramaViewer", "We have more than " + 10 + " planar-photos '" + list.size() + "', so stop searching!");
                break;
            }

            totalSearchMargin = totalSearchMargin + searchMargin;
        }

        ObjectWrapper[] result = (ObjectWrapper[]) list.toArray(new ObjectWrapper[0]);

        Message.print("PanoramaViewer", "Planar-photo list to start : " + result.length);

        if (result.length == 0)
            return new ObjectWrapper[0];

        // First, sort planar-photos based on distance to focus coordinate
        Arrays.sort(result, new DistanceComparator3D(project, coordinateDist));

        // Reduce the number of photos
        result = clipPhotos(result, 10);
        Message.print("PanoramaViewer", "Clipped planar-photos : " + result.length + " (maximum photos = " +
                10 + ")");
        return result;
    }

    /**
     * Reduce the photos to the wanted number.
     * 
     * @param result the photos
     * @param nbPhotosWantedOpen the maximum number of photos
     * @return the first photos
     * @throws Exception
     */
    private static ObjectWrapper[] clipPhotos(ObjectWrapper[] result,
            int nbPhotosWantedOpen) throws Exception {
        // select only the nbPhotosWantedOpen first photos
        int nbPhotosOpen = Math.min(result.length, nbPhotosWantedOpen);
        // Returns a new array holding the first entries. A negative count makes this array
        // creation throw NegativeArraySizeException.
        ObjectWrapper[] photoWrappers = new ObjectWrapper[nbPhotosOpen];
        for (int i = 0; i < nbPhotosOpen; i++) {
            photoWrappers[i] = result[i];
        }
        return photoWrappers;
    }

    /**
     * Reduce the couples list to at most 5 couples.
     *
     * @param couples The sorted couples.
     * @param nbCouples The number of couples wanted.
     * @return The list clipped.
     * @throws Exception If an exception occurs during the process.
     */
    private static ForwardIntersectionCouple[] clipCouples(List<ForwardIntersectionCouple> couples, int nbCouples) throws Exception {
        // At most 5 couples are kept, taken from the front of the list, so the list must already
        // be sorted.
        int nbCouplesAvailable = Math.min(couples.size(), 5);
        ForwardIntersectionCouple[] resultClipped = new ForwardIntersectionCouple[nbCouplesAvailable];
        for (int i = 0; i < nbCouplesAvailable; i++) {
            resultClipped[i] = couples.get(i);
        }
        return resultClipped;
    }

    /**
     * Get the tilt angle between a coordinate and the location of a photo.
     *
     * @param computeTilt If <code>true</code> the tilt angle is computed.
     * @param computeCRS The projection to work with.
     * @param coordinate The geographic coordinate.
     * @param project The project where to find the photo position.
     * @param wrapper The wrapper photo where to get the position.
     * @return The tilt angle, or <code>null</code> if not computed.
     * @throws Exception If an error occurs during the process.
     */
    private static Double computeTiltAngle(boolean computeTilt, String computeCRS, CRSCoordinate coordinate,
                                           Project project, ObjectWrapper wrapper) throws Exception {
        // Returns null when computeTilt is false. The null is passed to addPhotoViewer2 unchanged.
        Double tiltAngle = null;
        if (computeTilt) {
            // The coordinate and the photo position are both expressed in computeCRS, so their
            // difference is a vector from the photo to the coordinate.
            CRSCoordinate coordinateInTiltCRS = coordinate.transformTo(computeCRS);
            OPoint3D photoPosition = project.getPhotoPosition3(wrapper, computeCRS);
            OPoint3D positionCoord = OPoint3D.fromCoordinate(coordinateInTiltCRS.getCoordinate(), false);
            OPoint3D dt = positionCoord.subtract(photoPosition);
            tiltAngle = ViewProjection.getTiltAngle(dt);
        }
        return tiltAngle;
    }

    /**
     * Finds the photos around a coordinate and opens them, either one per image
     * direction for an oblique acquisition, as the best forward intersection
     * couple, or as the nearest photos.
     *
     * @param component The swing component used to resolve the cursor position
     * @param view      The view definition whose CRS is used
     * @param spatial   Set to <code>true</code> to compute the tilt angle
     *                  towards the coordinate
     * @param spatialY  Passed on when opening each photo
     * @param height    Passed on when opening each photo
     * @param heightY   Passed on when opening each photo
     * @param geoCoordinate  The spatial coordinate to find images around
     * @param transfertCoordinate The view position used to sort planar photos,
     *                  or null
     * @param photoType The photo type
     * @param ds        The dataset of the photos
     * @param project   The project of the photos
     * @param keepFocus Set to <code>false</code> to use the cursor position for
     *                  planar photos
     * @throws Exception
     */
    private void openImagesAt(Component component, ViewDefinition view, boolean spatial,
            Double spatialY, boolean height, Double heightY, CRSCoordinate geoCoordinate,
            CRSCoordinate transfertCoordinate, String photoType, I_DataSet ds,
            Project project, boolean keepFocus) throws Exception {

        // Get the minimum and maximum search distance around a pivot coordinate
        double minimumSearchDistance = getMinimumSearchDistanceOpenImage();
        Message.print("PanoramaViewer", "MINIMUM SEARCH DISTANCE = " + minimumSearchDistance);
        
        double maximumSearchDistance = getMaximumSearchDistanceOpenImage();
        Message.print("PanoramaViewer", "MAXIMUM SEARCH DISTANCE = " + maximumSearchDistance);

        // Look at image directions for oblique acquisition
        String[] imageDirections = getImageDirections();

        // Find photos around selected coordinate
        ObjectWrapper[] photos;
        // Only the exact string "Planar" takes the planar branch, and photoType must not be null.
        if (!photoType.equals("Planar")) {
            String dsCrs = ds.getDataSetDescription().getCRS();
            CRSCoordinate coordinateInDataSet = geoCoordinate.transformTo(dsCrs);
            Message.print("PanoramaViewer",
                    "Finding focus photos at " + coordinateInDataSet + " (minimum search distance = "
                    + minimumSearchDistance + ", maximum search distance = " + maximumSearchDistance + ")");
            String metricCrs = LocalGeoGraphicPlane.createMetricCRS(coordinateInDataSet.getCRS(),
                    coordinateInDataSet.getCoordinate());
            CRSCoordinate metricCoordinate = coordinateInDataSet.transformTo(metricCrs);
            ObjectHolder[] ohs = null;
            // Enlarge the search margin until photos are found
            double searchMargin = maximumSearchDistance;
            // Up to 5 tries, stopping at the first non-empty result. Here the full margin is
            // passed as each extent. With a maximum of 50 the tries use 50, 100 … 250.
            for (int i = 0; i < 5; i++) {
                Message.print("PanoramaViewer", "Margin bounds with search distance = " + searchMargin);
                SpatialBounds margin = SpatialBounds.fromCoordinate(metricCoordinate.getCoordinate(),
                        searchMargin, searchMargin, searchMargin);
                SpatialBounds marginInDataSet = margin.transformToCRS(metricCrs, dsCrs);
                Message.print("PanoramaViewer", "Fetch bounds are " + marginInDataSet);
                ohs = ds.filterObjects(new AreaFilter(marginInDataSet));
                if (ohs != null && ohs.length > 0) {
                    break;
                }
                searchMargin += maximumSearchDistance;
            }
            // If all 5 tries come back empty, no photos are opened below.
            if (ohs != null && ohs.length > 0) {
                Message.print("PanoramaViewer", "Found " + ohs.length + " photo objects");
                ObjectWrapper[] foundPhotos = filterPhotosByDistance(project,
                        ObjectWrapper.create(ds.getOrbitClient(), ohs), metricCoordinate, minimumSearchDistance);
                CRSCoordinate coordinateDist;
                if (view != null) {
                    coordinateDist = geoCoordinate.transformTo(view.getCRS());
                } else {
                    coordinateDist = coordinateInDataSet;
                }
                // The nearest photo comes first. The later code that takes index 0, or clips the
                // front of the array, relies on this order.
                Arrays.sort(foundPhotos, new DistanceComparator(project, coordinateDist));
                photos = foundPhotos;
            } else {
                Message.print("PanoramaViewer",
                        "Found 0 photo objects (increases the maximum search distance in preference panel)");
                photos = new ObjectWrapper[0];
            }
        } else {
            // Unless keepFocus is set, the focus moves to the cursor position in the view CRS.
            // Everything below, including viewCoord and the surrounding search, then uses that
            // position.
            if (!keepFocus) {
                geoCoordinate = getDesktop().getViewingManager().getCursorPosition(component, view.getCRS());
            }
            // The configured minimum distance is passed on only for mobile mapping. Otherwise -1.0
            // is passed.
            double minimumSearchDistance2 = -1.0;

            if (isMobileMapping()) {
                minimumSearchDistance2 = minimumSearchDistance;
            }
            
            // No photo is excluded here, because the wrapper passed is null.
            photos = findFocusPlanarPhotos(project, photoType, ds, geoCoordinate, transfertCoordinate, 
                    view, null, minimumSearchDistance2, maximumSearchDistance, obliqueManager, imageDirections);
        }

        ObjectWrapper[] photoList = photos;
        // All pan, tilt and couple angles below are computed in the view CRS from this coordinate,
        // so view must not be null.
        CRSCoordinate viewCoord = geoCoordinate.transformTo(view.getCRS());
        
        // The open viewers are closed even when no photos were found.
        closeAllViewers();

        // Oblique acquisition: open the nearest photo of each image direction
        if (obliqueManager != null && imageDirections != null) {
            // In oblique mode, each image direction opens the first photo left after filtering for
            // that direction. That photo is the nearest one when the filter keeps the sorted
            // order.
            for (int i = 0; i < imageDirections.length; i++) {
                String imageDirection = imageDirections[i];
                Message.print("PanoramaViewer", "Image direction = " + imageDirection);
                ObjectWrapper[] directionPhotos = obliqueManager.checkImageDirection(project, imageDirection, photoList);
                if (directionPhotos.length == 0) {
                    Message.printWarning("PanoramaViewer", "No photos found for image direction '" + imageDirection + "'");
                } else {
                    ObjectWrapper openWrapper = directionPhotos[0];
                    OPoint3D point = project.getPhotoPosition3(openWrapper, view.getCRS());
                    // atan2 takes the X difference first, so the angle is measured from the +Y
                    // axis towards +X. A focus 10 m east of the photo gives atan2(10, 0) = 90
                    // degrees, and one 10 m south gives 180.
                    double rpvX = Angles.radToDeg(Math.atan2(viewCoord.getCoordinate().getX() - point.getX(),
                            viewCoord.getCoordinate().getY() - point.getY()));
                    Double tiltAngle = computeTiltAngle(spatial, view.getCRS(), viewCoord, project, openWrapper);
                    addPhotoViewer2(openWrapper, photoType, null, Double.valueOf(rpvX), tiltAngle, viewCoord, null,
                            spatialY, height, heightY, getAlternativePhotosFromNearbyPhotos(directionPhotos), imageDirection);
                }
            }
            // Oblique mode ends here. The couple search and the single-click opening below are
            // never reached.
            return;
        }

        ObjectWrapper[] planarPhotos = null;
        ObjectWrapper[] surroundingPhotos = null;

        boolean mouseForwardIntersection = openForForwardIntersection();

        Message.print("PanoramaViewer", "Open for forward intersection? " + mouseForwardIntersection);

        // In normal mode, the first photos up to the single-click preference are opened. For
        // panoramas, up to 5 surrounding photos are also collected.
        if (!mouseForwardIntersection) {
            I_Wizard wizard = context.getApplication().getWorkspace().getWizard();
            if (wizard != null) {
                wizard.getStepList().getStepIndex();
            }
            planarPhotos = clipPhotos(photoList, getPreferencesPanel().getImageViewsOpenSingleClick());
            if (photoType.equals("Panorama")) {
                surroundingPhotos = findAlternativePhotos(project, ds, geoCoordinate, minimumSearchDistance,
                        maximumSearchDistance, 5);
            }
        } else {

            Message.print("PanoramaViewer", "Create couples between all the candidate positions : " + photoList.length);
            // Compute all couples with all the nearest photos
            List<ForwardIntersectionCouple> results = new ArrayList<>();
            List alreadyInList = new ArrayList();
            // j numbers the kept couples from 1 and grows only when a couple is added, so the ids
            // stay consecutive.
            int j = 1;
            for (int i = 0; i < photoList.length; i++) {
                ObjectWrapper filteredWrapper = photoList[i];
                for (int k = 0; k < photoList.length; k++) {
                    ObjectWrapper wrapper = photoList[k];
                    // Both orders of each pair are visited. A pair is skipped only when its key
                    // was stored by a kept couple. Pairs rejected by the angle test store nothing,
                    // so they are tested again in reverse order.
                    if (wrapper != filteredWrapper
                            && !alreadyInList.contains(ForwardIntersectionCouple.getUniqueKey(wrapper, filteredWrapper))) {

                        // A couple is kept only when the pan angles towards the focus differ by 70 to 110 degrees
                        ForwardIntersectionCouple expectedCouple = null;
                        if (filteredWrapper != null && wrapper != null) {
                            OPoint3D focusPoint = OPoint3D.fromCoordinate(viewCoord.getCoordinate(), true);
                            OPoint3D position1 = project.getPhotoPosition3(filteredWrapper, viewCoord.getCRS());
                            double panAngle = ViewProjection.getPanAngle(focusPoint.subtract(position1));
                            OPoint3D position2 = project.getPhotoPosition3(wrapper, viewCoord.getCRS());
                            // Only the absolute difference of the two pan angles is taken, so the
                            // pair order does not matter. Angles of 30 and 120 give 90 either way,
                            // and the couple is kept.
                            double angleDifference = Math.abs(panAngle
                                    - ViewProjection.getPanAngle(focusPoint.subtract(position2)));
                            // Two sight lines that cross near a right angle fix the focus position
                            // well. Nearly parallel lines would make the intersection poorly
                            // defined.
                            if (angleDifference > 70.0 && angleDifference < 110.0) {
                                CRSSpatialObject[] renderObjects = ForwardIntersectionCouple.createRenderObject(viewCoord,
                                        position1.getCoordinate(), position2.getCoordinate());
                                expectedCouple = new ForwardIntersectionCouple(j, filteredWrapper, wrapper,
                                        angleDifference, renderObjects);
                            }
                        }
                        if (expectedCouple != null) {
                            OPoint3D focusPoint = OPoint3D.fromCoordinate(viewCoord.getCoordinate(), true);
                            OPoint3D locationPhoto1 = expectedCouple.getLocationPhoto1(project, viewCoord.getCRS());
                            OPoint3D locationPhoto2 = expectedCouple.getLocationPhoto2(project, viewCoord.getCRS());
                            // The score is the sum of the horizontal distances from both photo
                            // positions to the focus. For example, photos 30 m and 40 m away give
                            // 70. The couples are ranked on this score.
                            expectedCouple.setSummedDistanceXY(
                                    CoordinateUtils.distance2D(locationPhoto1.getCoordinate(), focusPoint.getCoordinate())
                                    + CoordinateUtils.distance2D(locationPhoto2.getCoordinate(), focusPoint.getCoordinate()));
                            results.add(expectedCouple);
                            alreadyInList.add(expectedCouple.getUniqueKey());
                            j++;
                        } else {
                            Message.print("PanoramaViewer", "Skip couple because absolute pan angle of the direction is not between 70 and 110.");
                        }
                    }
                }
            }

            Message.print("PanoramaViewer", "List with couples = " + results.size());

            // When at least one couple exists, only the two photos of the active couple are
            // opened. Up to 5 sorted couples stay available as alternatives.
            if (results.size() > 0) {
                Collections.sort(results, new ForwardIntersectionCoupleComparator());

                ForwardIntersectionCouple[] resultsClipped = clipCouples(results, 5);

                alternativeCouples = new NavigationAlternativeCouples(this, viewCoord, resultsClipped);
                ForwardIntersectionCouple bestCouple = alternativeCouples.getActiveCouple();

                Message.print("PanoramaViewer", "Best couple with lowest value (" + bestCouple.getSummedDistanceXY() + ") to focus coordinate!");

                planarPhotos = bestCouple.getPhotos();
            }

            // When no couple qualified, only the nearest photo is opened. If photoList is empty,
            // nothing is opened.
            if (planarPhotos == null) {
                // No couple found: open only the nearest photo
                planarPhotos = clipPhotos(photoList, 1);
                if (photoType.equals("Panorama")) {
                    surroundingPhotos = findAlternativePhotos(project, ds, geoCoordinate, minimumSearchDistance,
                            maximumSearchDistance, 5);
                }
            }
        }

        // Open all images that we found
        for (int i = 0; i < planarPhotos.length; i++) {
            ObjectWrapper openWrapper = planarPhotos[i];
            OPoint3D point = project.getPhotoPosition3(openWrapper, view.getCRS());
            double rpvX = Angles.radToDeg(Math.atan2(viewCoord.getCoordinate().getX() - point.getX(),
                    viewCoord.getCoordinate().getY() - point.getY()));
            Double tiltAngle = computeTiltAngle(spatial, view.getCRS(), viewCoord, project, openWrapper);

            ObjectWrapper[] relativePhotos;
            // The surrounding photos are passed with the opened photo put first when it is
            // missing. Without them, normal mode passes every photo found, and forward
            // intersection passes null.
            if (surroundingPhotos == null) {
                if (!mouseForwardIntersection) {
                    relativePhotos = photoList;
                } else {
                    relativePhotos = null;
                }
            } else {
                relativePhotos = addWrapperIfAbsent(surroundingPhotos, openWrapper);
            }

            String imageDirection = null;
            // The image direction is resolved per photo, and only when an oblique manager exists.
            if (obliqueManager != null) {
                imageDirection = obliqueManager.getImageDirection(project, openWrapper);
            }

            ObjectWrapper[] relatedPhotos = null;
            // In forward intersection mode no related photos are passed, even when surrounding
            // photos were collected in the fallback.
            if (!mouseForwardIntersection) {
                relatedPhotos = getAlternativePhotosFromNearbyPhotos(relativePhotos);
            }

            addPhotoViewer2(openWrapper, photoType, null, Double.valueOf(rpvX), tiltAngle, viewCoord, null,
                    spatialY, height, heightY, relatedPhotos, imageDirection);
        }
    }

    public final ObjectWrapper[] getAlternativePhotosFromNearbyPhotos(
            final ObjectWrapper[] list) {

        // A null list gives null, not an empty array.
        if (list == null) {
            return null;
        } else {
            try {
                // While the viewer is open for forward intersection, no alternatives are offered
                // and null is returned.
                final boolean open = openForForwardIntersection();
                if (!open) {
                    // At most 5 photos are kept before the non-navigable ones are dropped.
                    final ObjectWrapper[] clipped = clipPhotos(
                            list, 5);
                    final ObjectWrapper[] onlynavigable = filterNavigableWrappers(
                            clipped);
                    return onlynavigable;
                } else {
                    return null;
                }
            } catch (Exception e) {
                Message.printError("PanoramaViewer", e,
                        "Error while getting the list of alternative photos.");
                return null;
            }
        }
    }

    protected final void navigateTo(
            final ForwardIntersectionCouple couple,
            final CRSCoordinate focusPosition)
            throws Exception {

        boolean foundphoto1 = false;

        boolean foundphoto2 = false;

        // Viewers without a map object are skipped. The first viewer that has one receives photo1
        // and the second receives photo2. Any later viewers are left as they are.
        for (int i = 0; i < photoViewers.size(); i++) {
            final PhotoViewer currentviewer = photoViewers.get(i);
            final ObjectWrapper wrapper = currentviewer.getMapObject();
            if (wrapper != null) {
                if (!foundphoto1) {
                    final ObjectWrapper photo1 = couple.getPhoto1();
                    currentviewer.navigateTo(photo1, focusPosition);
                    foundphoto1 = true;
                } else if (!foundphoto2) {
                    final ObjectWrapper photo2 = couple.getPhoto2();
                    currentviewer.navigateTo(photo2, focusPosition);
                    foundphoto2 = true;
                }

                if (foundphoto1 && foundphoto2) {
                    break;
                }
            }
        }

        Message.print("PanoramaViewer", "Navigate Photo 1 = " + foundphoto1);
        Message.print("PanoramaViewer", "Navigate Photo 2 = " + foundphoto2);

        // Add a viewer for each photo that no existing viewer could show
        if (!foundphoto1) {
            final Project project = getProject();
            final ObjectWrapper photo1 = couple.getPhoto1();
            final String type = Project.getPhotoType(project, photo1);
            final I_DataSet dataset = photo1.getDataSet();
            final CRSCoordinate crs = project.getPhotoPosition2(photo1);
            addPhotoViewer(
                    project, type, dataset, crs,
                    photo1, focusPosition);
        }

        if (!foundphoto2) {
            final Project project = getProject();
            final ObjectWrapper photo2 = couple.getPhoto2();
            final String type = Project.getPhotoType(project, photo2);
            final I_DataSet dataset = photo2.getDataSet();
            final CRSCoordinate crs = project.getPhotoPosition2(photo2);
            addPhotoViewer(
                    project, type, dataset, crs,
                    photo2, focusPosition);
        }
    }

    public final boolean canAddButtonsAlternativeCouples(
            final PhotoViewer currentPhotoViewer) {
        // With no alternative couples, no viewer gets the buttons.
        if (alternativeCouples == null) {
            return false;
        }

        // Only the first two viewers that show a photo get the buttons
        int photocount = 0;
        // Only viewers showing a map object are counted. For example, if viewers A (empty), B and
        // C (showing) are listed, B counts as 1 and C as 2, and A never gets buttons.
        for (int i = 0; i < photoViewers.size(); i++) {
            final PhotoViewer photoviewer = photoViewers.get(i);
            final ObjectWrapper wrapper = photoviewer.getMapObject();
            if (wrapper != null) {
                photocount = photocount + 1;
                final boolean sameaccent = photoviewer == currentPhotoViewer;
                if (sameaccent && (photocount == 1 || photocount == 2)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean canBePreviousCouple() {
        return alternativeCouples.canBePreviousCouple();
    }

    public final boolean canBeNextCouple() {
        return alternativeCouples.canBeNextCouple();
    }

    public final void previousAlternativeCouple() {
        // Does nothing when there are no couples or when there is no previous couple.
        // nextAlternativeCouple below follows the same rule for the next couple.
        if (alternativeCouples != null) {
            if (alternativeCouples.canBePreviousCouple()) {
                alternativeCouples.previousCouple();
            }
        }
    }

    public final void nextAlternativeCouple() {
        if (alternativeCouples != null) {
            if (alternativeCouples.canBeNextCouple()) {
                alternativeCouples.nextCouple();
            }
        }
    }

    /**
     * True whenever the couple navigator exists, even if its list is empty.
     */
    @Override
    public final boolean hasAlternativeCouples() {
        if (alternativeCouples != null) {
            return true;
        }
        return false;
    }

    @Override
    public final ForwardIntersectionCouple[] getAlternativeCouples() {
        if (alternativeCouples == null) {
            return null;
        }
        return alternativeCouples.getCoupleList();
    }

    @Override
    public final ForwardIntersectionCouple getActiveCouple() {
        if (alternativeCouples == null) {
            return null;
        }
        return alternativeCouples.getActiveCouple();
    }

    @Override
    public final void selectCoupleFromSidebar(
            final ForwardIntersectionCouple couple) {
        if (alternativeCouples == null) {
            return;
        }
        alternativeCouples.selectCoupleFromSidebar(couple);
    }

    @Override
    public final CRSCoordinate getFocusCoordinateAlternativeCouple() {
        if (alternativeCouples == null) {
            return null;
        }
        return alternativeCouples.getFocusCoordinate();
    }

    @Override
    public final void createImagePixelFiles(
            final ArrayList<AssetSnapshot> selectedelements,
            final boolean createdirectory,
            final ProgressMonitor progress) {
        AnnotationsStep.createImagePixelFiles(
                this,
                selectedelements,
                createdirectory,
                progress);
    }

//===========================ADD VIEWER AT POSITION=========================
    private void addPhotoViewerAtPosition(
            final CRSCoordinate focusposition,
            final Double zoomvalue)
            throws Exception {
        // 1. Get viewer position
        final Project project = getProject();
        final I_DataSet pccollection = project.getPhotoDataSet("PointCloud");
        final CRSCoordinate viewerstartpos = MoMaDataType.getViewerStartPosition(
                pccollection,
                focusposition);
        // Without a start position, no viewer is added and only a warning is logged.
        if (viewerstartpos == null) {
            Message.printWarning("PanoramaViewer",
                    "Failed to find a start position for "
                    + focusposition);
            return;
        }

        //2. Get photo to view
        final ObjectWrapper[] onlynavigable = filterNavigableWrappers(
                (ObjectWrapper[]) null
        );

        // 3. Add viewer
        addPhotoViewer2(null, null, viewerstartpos,
                zoomvalue, null, null, null, null,
                false, null, onlynavigable, null);
    }

    @Override
    public final void show3D(
            final CRSCoordinate focusposition,
            final Double zoomvalue,
            final Double elevation) throws Exception {

        Message.print("PanoramaViewer", "Show 3D-viewer");

        //1. Check that a project is available
        final Project project = context.getProject();
        // Without a project, nothing is shown and nothing is logged beyond the first message.
        if (project == null) {
            return;
        }
        Message.print("PanoramaViewer",
                "Adding photo at " + focusposition + " with pan " + zoomvalue
                + " and z " + elevation);

        final I_DataSet pccollection = project.getPhotoDataSet("PointCloud");
        final boolean pointcolud = pccollection != null;
        Message.print("PanoramaViewer",
                "Have pointcloud? " + (pointcolud));

        // 2. Get the start position
        if (pointcolud) {
            final CRSCoordinate viewerstartpos = MoMaDataType.getViewerStartPosition(
                    pccollection,
                    focusposition);
            if (viewerstartpos == null) {
                Message.printWarning("PanoramaViewer",
                        "Failed to find a start position for "
                        + focusposition);
                return;
            }

            // 2. Create PhotoViewer with the first free viewer number
            int viewerno = 1;
            while (true) {
                final PhotoViewer pv = findViewer(viewerno);
                if (pv == null) {
                    break;
                }
                viewerno = viewerno + 1;
            }

            final PhotoViewer photoviewer = new PhotoViewer(
                    this,
                    viewerno,
                    null,
                    viewerstartpos,
                    null,
                    null,
                    null, null);

            //3. Apply pan
            if (zoomvalue != null) {
                // A viewer with a fixed projection gets no pan angle
                boolean isfisheye = false;
                final Viewer viewer = photoviewer.getSpatialViewer();
                // For a viewer with a fixed projection, zoomvalue is ignored.
                isfisheye = viewer.hasFixedProjection();
                boolean setpan = true;
                if (isfisheye) {
                    setpan = false;
                }
                if (setpan) {
                    final double panvalue = zoomvalue;
                    setViewerPanAngle(photoviewer, panvalue);
                }
            }

            //4. Apply elevation (if relevant)
            if (elevation != null) {
                // Only the height is replaced. X and Y stay those of the start position, in its
                // own CRS.
                final Coordinate coord = viewerstartpos.getCoordinate();
                final OPoint3D crsviewercentre = new OPoint3D(
                        coord.getX(),
                        coord.getY(),
                        elevation,
                        false);
                final Viewer viewer = photoviewer.getSpatialViewer();
                viewer.setViewPosition(
                        viewerstartpos.getCRS(),
                        crsviewercentre);
            }

            // 5. Add PhotoViewer to list
            photoViewers.add(photoviewer);

            // 6. Manage toolbar and sidebar
            refreshViewersAndSidebar();

            // 7. Inform viewer listeners
            informViewerListeners();

            // 8. Set Layout
            setComponents();

            // 9. Refresh layout
            repaintViewport();

            //10. Update Toggle button state
            updateToolbarViewers();

            //11. Add viewer to measure manager
            measureManager.addViewer(
                    photoviewer.getSpatialViewer());

            //12. Add properties to viewer
            photoviewer.getSpatialViewer().setProperty("Viewing", Boolean.TRUE);
        }
    }

//===========================PRIVATE METHODS================================
    /**
     * Returns the photo with the "photo_id" given in the options, else the
     * photo closest to the given timestamp, else the photos near the given
     * position.
     */
    private static ObjectWrapper[] findMatchingPhotos(
            final Project project,
            final Viewer viewer,
            final String i_String,
            final I_DataSet dataSet,
            final OPoint3D position,
            final double dist,
            final Double timestamp,
            final Map<String, Object> options)
            throws Exception {
        ObjectWrapper[] tf = new ObjectWrapper[0];
        // A "photo_id" option decides the outcome by itself. When no photo has that id, the result
        // is an empty array, and the timestamp and nearby searches are not tried.
        if (options != null
                && options.get("photo_id") != null) {

            final String photoid = (String) options.get("photo_id");
            Message.print("PanoramaViewer", "We have a photo id : " + photoid);

            //1. Iterate through all photos of all the models parts of this dataset
            for (final ModelDefinition md : dataSet.getModelDefinitions()) {

                //3. Iterate through all the features in the model
                final ModelIterator iter = dataSet.getModel(
                        md.getId(), null, true, true, null);

                Model model;
                while ((model = iter.nextBlock()) != null) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        // Create base tf
                        final ObjectWrapper work = new ObjectWrapper(dataSet, md, model.getObject(i));
                        //2. Get the photoId
                        final String workid = project.getPhotoId(work);
                        // Photos without an id are skipped, so they can never match.
                        if (workid == null) {
                            continue;
                        }
                        if (workid.equals(photoid)) {
                            tf = new ObjectWrapper[1];
                            tf[0] = work;
                            // This break leaves only the loop over the current block's objects.
                            // Later blocks of the same model are still read, and a later object
                            // with the same id replaces this one.
                            break;
                        }
                    }
                }
                iter.close();

                // Searching stops after the first model definition that produced a match.
                if (tf.length > 0) {
                    break;
                }
            }
            return tf;
        }
        if (timestamp != null) {
            ObjectWrapper closesttf = null;

            double dif = 0.0;
            final long timestampval = timestamp.longValue();
            Message.print("PanoramaViewer", "We have a timestamp : " + timestampval);
            //1. Iterate through all photos of all the models parts of this dataset
            for (final ModelDefinition md : dataSet.getModelDefinitions()) {

                //3. Iterate through all the features in the model
                final ModelIterator iter = dataSet.getModel(
                        md.getId(), null, true, true, null);

                Model model;
                while ((model = iter.nextBlock()) != null) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        // Create base tf
                        final ObjectWrapper work = new ObjectWrapper(
                                dataSet,
                                md,
                                model.getObject(i));
                        //2. Get the timestamp of the photo
                        final String timestampstr = project.getRawTimestamp(work);
                        // A timestamp that does not parse counts as 0, so its difference equals
                        // the requested timestamp itself.
                        final long timestampphoto = Numbers.getLong(timestampstr, 0L);
                        // The subtraction is done on longs and only the result becomes a double.
                        final double absdif = Math.abs(timestampphoto - timestampval);
                        if (closesttf == null) {
                            closesttf = work;
                            dif = absdif;
                        } else if (dif > absdif) {
                            closesttf = work;
                            dif = absdif;
                        }
                    }
                }
                iter.close();

                // The method returns after the first model definition that has any objects. Later
                // definitions are only compared when every earlier one is empty. If no definition
                // has objects, the nearby search below runs.
                if (closesttf != null) {
                    tf = new ObjectWrapper[1];
                    tf[0] = closesttf;
                    return tf;
                }
            }
        }
        tf = project.getNearbyPhotos(i_String,
                dataSet,
                viewer.getViewCRS(),
                position,
                dist,
                null);

        return tf;
    }

    /**
     * Puts a viewer in 'photo mode' using the given ObjectWrapper for the photo
     * parameters, looking from the photo towards the given location. The tilt
     * comes from the "tilt" option, or from the location when it has a
     * positive height.
     */
    private static void stepIntoPhoto(
            final MoMaDataType type,
            final Project project,
            final Viewer view,
            final ObjectWrapper tf,
            final OPoint3D location,
            final Map<String, Object> tilt)
            throws Exception {
        // The photo position is transformed into the viewer's CRS before its X and Y are
        // subtracted from the location, so both sides of the bearing use the same coordinates.
        final CRSCoordinate crs = project.getPhotoPosition2(tf);
        final CRSCoordinate crs2 = crs.transformTo(view.getViewCRS());
        final Coordinate c = crs2.getCoordinate();

        // atan2 takes the X difference first, so the angle is measured from +Y, turning toward +X.
        // A location 10 units along +X with the same Y gives atan2(10, 0) = π/2, or 90°. A
        // location straight along +Y gives 0°.
        final double localbearing = Math.atan2(
                location.getX() - c.getX(),
                location.getY() - c.getY());

        final double bearing = Angles.radToDeg(localbearing);
        // The default tilt of -20 degrees is used when there are no options, no "tilt" entry, or
        // an entry that does not parse as a number.
        double elevation = -20;
        if (tilt != null) {
            final Object objtilt = tilt.get("tilt");
            if (objtilt != null) {
                // The "tilt" option must be a String. Any other value type throws a
                // ClassCastException here.
                final String strtilt = (String) objtilt;
                elevation = Numbers.getDouble(strtilt, -20.0);
            }
        }

        // A positive location height overrides the "tilt" option. The tilt is then taken from the
        // vector between the photo position and the location. A height of zero or below keeps the
        // option or the default.
        if (location.getZ() > 0.0) {
            final OPoint3D pointerworld = location.subtract(OPoint3D.fromCoordinate(c, false));
            elevation = ViewProjection.getTiltAngle(pointerworld);
        }

        Message.print("PanoramaViewer", "Viewer tilt is '" + elevation + "'");

        // This OPoint3D carries bearing, tilt and field of view, not a position.
        LayerPanorama.stepIntoPanorama(
                view,
                type,
                project,
                tf,
                new OPoint3D(bearing, elevation, view.getViewFOV(), false),
                null,
                false);
    }

    // **********
    // IPanoramaViewer
    // **********


    @Override
    public final String focusPanoViewerToPosition(
            CRSCoordinate position,
            Double direction,
            OLine2D viewForCrossing,
            double maxDistanceForOpenImage,
            boolean clear,
            boolean using2D ,
            Map<String,Object> parameters){


        // Returns null on success and a short message on each failure, so callers check for null
        // instead of catching an exception. Exceptions raised while opening or focusing are caught
        // and turned into such messages.
        Message.print("PanoramaViewer", "Focus pano viewer to a position");
        // Load current position
        if(position == null) {
            return "No position";
        }
        // Retrieve the current datatype
        MoMaDataType moMaDatatype;
        // The data type and its project are both required. These checks run before clear is
        // applied, so an early return here leaves the open viewers untouched.
        if((moMaDatatype = getProjectDataType()) == null) {
            return "No datatype";
        }
        // Retrieve the associated project
        Project project;
        if((project = moMaDatatype.getProject()) == null) {
            return "No project";
        }

        // Clear the viewer list if needed
        if(clear) {
            // Clearing runs before the viewers are counted. With clear set, the count below is
            // therefore zero and a fresh viewer is always opened at the position.
            removeAllPhotoViewers();
        }
        // Retrieve the list of panorama viewers
        int n;
        // The spatial viewers are copied once here, and only the first is used when a viewer
        // already exists.
        Viewer[] viewers = new Viewer[n = getPhotoViewerCount()];
        for(int i = 0; i < n; i++) {
            viewers[i] = getPhotoViewer(i).getSpatialViewer();
        }
        // No viewer is open yet, so one is opened with show3D. The count is read again afterwards,
        // because show3D may open none.
        if(n == 0) {

            Message.print("PanoramaViewer", "We have no pano-viewer available");

            try {
                if(!using2D) {
                    Message.print("PanoramaViewer", "Show one pano-viewer (3D View)");

                    Coordinate cr = position.getCoordinate();
                    double x = cr.getX();
                    // The 3D camera is placed behind and above the target, 7 units lower in Y and
                    // 3 units higher in Z, in the position's own CRS. A target at (100, 200, 10)
                    // puts the camera at (100, 193, 13).
                    double y2 = cr.getY() - 7;
                    double z2 = cr.getZ() + 3;
                    CRSCoordinate cc = new CRSCoordinate(position.getCRS(), new Coord3dDouble(
                            x,y2,
                            z2));
                    show3D(cc, 0.0, z2);
                    // The viewer count is re-read after show3D; only the first viewer receives the
                    // tilt.
                    if((n = getPhotoViewerCount()) > 0) {

                        IPhotoViewer panoramaViewer = getPhotoViewer(0);
                        Viewer viewer = panoramaViewer.getSpatialViewer();

                        // A "tilt" parameter overrides the default of -25, which is also passed as
                        // the fallback to Numbers.getDouble. The value must be a String: any other
                        // type fails the cast, and the whole call returns the error message.
                        double tilt = -25;
                        if(parameters != null) {
                            Object tiltValue = parameters.get("tilt");
                            if(tiltValue != null) {
                                tilt = Numbers.getDouble((String)tiltValue, -25.0d);
                            }
                        }
                        Message.print("PanoramaViewer", "Set view tilt : " + tilt);
                        viewer.setViewTilt(tilt);
                        return null;
                    } else {
                        // Reached only when show3D opened no viewer. With clear set, the viewer
                        // list is emptied once more before reporting.
                        if(clear) {
                            removeAllPhotoViewers();
                        }
                        return "No viewer opened";
                    }
                }
                // The image view uses the position unshifted, unlike the 3D view above.
                Message.print("PanoramaViewer", "Show one pano-viewer (Image View)");

                Coordinate cr = position.getCoordinate();
                double x = cr.getX();
                double y2 = cr.getY();
                double z2 = cr.getZ();
                CRSCoordinate cc = new CRSCoordinate(position.getCRS(), new Coord3dDouble(
                        x,y2,
                        z2));
                show3D(cc, 0.0, z2);
                if((n = getPhotoViewerCount()) <= 0) {
                    return "No viewer opened";
                }
                IPhotoViewer panoramaViewer = getPhotoViewer(0);
                Viewer viewer = panoramaViewer.getSpatialViewer();
                // The lookup may find no photo viewer. The point cloud is shown only when its
                // image option is on.
                PhotoViewer photoViewer = findPhotoViewerOf(viewer);
                if(photoViewer != null && photoViewer.isPointCloudImageOn()) {
                    photoViewer.showPointCloud();
                }
                // The photo search runs in the viewer's view CRS, so the position is transformed
                // first.
                Coordinate cs =
                        position.transformTo(viewer.getViewCRS()).getCoordinate();
                OPoint3D op3d = OPoint3D.fromCoordinate(cs, false);
                ObjectWrapper[] wrappers = new ObjectWrapper[0];
                I_DataSet dataSet;
                // Panorama photos take priority. Planar photos are searched only when no panorama
                // matched within maxDistanceForOpenImage.
                if((dataSet = project.getType().getDataSet("Panorama")) != null) {
                    wrappers = findMatchingPhotos(project, viewer, "Panorama",
                            dataSet, op3d, maxDistanceForOpenImage, direction, parameters);
                }
                if((dataSet = project.getType().getDataSet("Planar")) != null && wrappers.length == 0) {
                    wrappers = findMatchingPhotos(project, viewer, "Planar",
                            dataSet, op3d, maxDistanceForOpenImage, direction, parameters);
                }

                // With clear set, the viewer opened above is removed again, so a failed search
                // leaves no empty viewer behind.
                if(wrappers.length == 0) {
                    Message.print("PanoramaViewer", "List with nearby photos is empty");
                    if(clear) {
                        removeAllPhotoViewers();
                    }
                    return "No Mapping image found.";
                }

                // The first match is stepped into; the order comes from findMatchingPhotos.
                stepIntoPhoto(
                        moMaDatatype,
                        project,
                        viewer,
                        wrappers[0],
                        op3d,
                        parameters);
                return null;

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e,
                        "Error while show one pano-viewer");
                return "Error while show one viewer";
            }
        }
        Message.print("PanoramaViewer", "We have a pano-viewer");
        try {
            // Transform the current position into the view CRS
            Viewer viewer = viewers[0];
            // The existing first viewer is reused, and the position is brought into its view CRS
            // before anything is moved.
            CRSCoordinate cp =
                    position.transformTo(viewer.getViewCRS());
            Coordinate cr = cp.getCoordinate();
            boolean using3D;
            // Check if the viewer is 3D
            if(using3D = viewer.isFreeMoving()) {
                // Update the position
                Message.print("PanoramaViewer", "Focus one pano-viewer (3D View)");
                double x = cr.getX();
                double y = cr.getY() - 7;
                double z = cr.getZ() + 3;
                OPoint3D o3d = new OPoint3D(x, y, z, false);
                double tilt = -25;
                if(parameters != null) {
                    Object tiltValue = parameters.get("tilt");
                    if(tiltValue != null) {
                        tilt = Numbers.getDouble((String)tiltValue, -25.0d);
                    }
                }
                Message.print("PanoramaViewer", "Set view position with tilt : " + tilt);
                // Pan stays 0.0 and the viewer's current field of view is kept; only position and
                // tilt change.
                viewer.setViewPosition(null, o3d, 0.0, tilt, 0.0, viewer.getViewFOV(), true);
                return null;
            }
            Message.print("PanoramaViewer", "Focus one pano-viewer (Image View)");
            double x = cr.getX();
            double y = cr.getY();
            double z = cr.getZ();
            OPoint3D o3d = new OPoint3D(x, y, z, false);
            ObjectWrapper[] wrappers = new ObjectWrapper[0];
            I_DataSet dataSet;
            if((dataSet = project.getType().getDataSet("Panorama")) != null) {
                wrappers = findMatchingPhotos(project, viewer, "Panorama", dataSet,
                        o3d, maxDistanceForOpenImage, direction, parameters);
            }
            if((dataSet = project.getType().getDataSet("Planar")) != null && wrappers.length == 0) {
                wrappers = findMatchingPhotos(project, viewer, "Planar", dataSet,
                        o3d, maxDistanceForOpenImage, direction, parameters);
            }
            // This path is reached only with clear unset, because clearing empties the list above.
            // The existing viewer therefore stays open when nothing is found.
            if(wrappers.length == 0) {
                Message.print("PanoramaViewer", "List with nearby photos is empty");
                return "No Mapping image found.";
            }
            // Check if we have a view line and if we
            // can find a matching photo oriented towards the view line
            Message.print("PanoramaViewer", "View line 2D? " + viewForCrossing);
            // With a view line, the first photo in match order whose position lies to the right of
            // the line is stepped into. If none lies to the right, nothing changes and success is
            // still returned.
            if(viewForCrossing != null) {
                // Find the best photograph
                ObjectWrapper bestPhoto = null;
                Message.print("PanoramaViewer", "Number of photos : " + wrappers.length);
                for(int i = 0; i < wrappers.length; i++) {
                    ObjectWrapper photo = wrappers[i];
                    // Each photo position is moved into the view CRS so it is compared with the
                    // line in the same coordinates.
                    cp = project.getPhotoPosition2(photo);
                    cp = cp.transformTo(viewer.getViewCRS());
                    cr = cp.getCoordinate();
                    OPoint2D o2d = OPoint2D.fromCoordinate(cr, false);
                    boolean ok;
                    if(ok = viewForCrossing.isRight(o2d)) {
                        bestPhoto = photo;
                        break;
                    }
                }
                if(bestPhoto != null) {
                    LayerPanorama.stepIntoPanorama(viewer, moMaDatatype, project, bestPhoto, null, null,
                            false);
                }
                return null;
            }
            // Without a view line, the first match is used, as on the new-viewer path.
            stepIntoPhoto(
                    moMaDatatype,
                    project,
                    viewer,
                    wrappers[0],
                    o3d,
                    parameters);
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e,
                    "Error while focus one pano-viewer");
            return "Can't open a viewer";
        }
    }


    /**
     * Add nearby photos to the view at the given location.
     * The component and view definition are taken from a viewer
     * using the location's CRS (if any).
     *
     * @param location  The location of the photos.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location) throws Exception {
        // Delegates with withTilt false: no angle, no FOV and no point cloud are applied.
        addPhotos(location, false);
    }

    /**
     * Add nearby photos to the view at the given location oriented towards the given angle.
     * The component and view definition are taken from a viewer
     * using the location's CRS (if any).
     *
     * @param location  The location of the photos.
     * @param angle The angle of the photos.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location, Double angle) throws Exception {
        // Tilt stays off, the default field of view is used and no point cloud is added.
        addPhotosAtCoordinate(location, angle, false, null, false, null);
    }

    /**
     * Add nearby photos to the view at the given location, optionally using the tilt.
     * The component and view definition are taken from a viewer
     * using the location's CRS (if any).
     *
     * @param location  The location of the photos.
     * @param withTilt  TRUE if the tilting option must be used, FALSE otherwise.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location, boolean withTilt) throws Exception {
        addPhotosAtCoordinate(location, null, withTilt, null, false, null);
    }

    /**
     * Add nearby photos to the view at the given location oriented towards
     * the given angle and with the specified field of view.
     *
     * @param location  The location of the photos.
     * @param angle The angle of the photos.
     * @param fov   The field of view of the photos.
     *
     * @throws Exception
     */
    public final void addPhotos(CRSCoordinate location, Double angle, Double fov) throws Exception {
        addPhotosAtCoordinate(location, angle, false, fov, false, null);
    }

    /**
     * Add photos at the given location, taking the point cloud state and the
     * view raster pixel size from the specified viewer (if found).
     *
     * @param location  The location of the photos.
     * @param viewerId  The unique number of the viewer.
     *
     * @throws Exception
     */
    private void addPhotoAt(CRSCoordinate location, boolean withTilt, Double fov, String viewerId) throws Exception {
        // These defaults apply when no viewer id is given or none matches: no point cloud and no
        // pixel size.
        boolean mustAddPointCloud = false;
        Double viewRasterPixelSize = null;

        PhotoViewer viewer;
        // viewerId must be a decimal integer; any other text makes Integer.parseInt throw
        // NumberFormatException to the caller.
        if(viewerId != null && (viewer = findViewer(Integer.parseInt(viewerId))) != null) {
            // Check if the viewer has a point cloud layer
            mustAddPointCloud = viewer.isPointCloudImageOn();
            // Retrieve the spatial view for the view raster pixel size
            viewRasterPixelSize = new Double(viewer.getSpatialViewer().getViewRasterPixelSize());
        }

        addPhotosAtCoordinate(location, null, withTilt, fov, mustAddPointCloud, viewRasterPixelSize);
    }

    /**
     * Add photos at the given location using
     * the specified viewing parameters (if any).
     *
     * @param location  The location of the photos to add.
     * @param angle The angle at which photos must be oriented.
     *              If NULL, the default orientation will be used.
     * @param showTilt  TRUE if the we must use the tilting option, FALSE otherwise.
     * @param fieldOfView   The field of view of the photo to add. If NULL
     *                      the default field of view value will be used.
     * @param addPointCloundImage   TRUE if we must add the point cloud image, FALSE otherwise.
     * @param viewRasterPixelSize   The size of a view pixel (if available).
     *
     * @throws Exception
     */
    private void addPhotosAtCoordinate(
            CRSCoordinate location,
            Double angle,
            boolean showTilt,
            Double fieldOfView,
            boolean addPointCloundImage,
            Double viewRasterPixelSize) throws Exception {

        // ****
        // Get the current location and retrieve the current viewer component and view definition,
        // if any
        // ****
        String nc = location.getCRS();
        // The first viewer whose view CRS equals the location's CRS supplies the component and
        // view definition; later matches are ignored.
        Viewer[] vs = getViewers();
        Component viewerComponent = null;
        ViewDefinition viewDefinition = null;
        for(int i = 0; i < vs.length; i++) {
            Viewer vc;
            if((vc = vs[i]).getViewCRS().equals(nc)) {
                viewerComponent = vc.getViewComponent().getComponent();
                viewDefinition = vc.getViewComponent().getViewDefinition();
                break;
            }
        }
        // Chek if there is a view definition
        if(viewDefinition == null) {
            // No viewer uses that CRS, so this group's own component and definition are used, and
            // the tilt option is dropped.
            addPhotosAtLocation(
                    getViewComponent(),
                    getViewDefinition(),
                    location,
                    null,
                    false,
                    angle,
                    false,
                    fieldOfView,
                    addPointCloundImage,
                    viewRasterPixelSize);
        } else {
            addPhotosAtLocation(
                    viewerComponent,
                    viewDefinition,
                    location,
                    null,
                    false,
                    angle,
                    showTilt,
                    fieldOfView,
                    addPointCloundImage,
                    viewRasterPixelSize);
        }
    }

    /**
     * Add photos in the current view at the given location with nice defaults.
     *
     * @param viewerComponent   The current viewer component.
     * @param viewDefinition    The view definition associated to the viewer component.
     * @param location  The location
     * @param showTilt  Not used; the tilt option follows the 3D state of the view definition.
     * @param angle     Not used.
     * @param fov       Not used.
     *
     * @throws Exception
     */
    private void addPhotosInView(
            Component viewerComponent,
            ViewDefinition viewDefinition,
            CRSCoordinate location,
            boolean showTilt,
            Double angle,
            Double fov) throws Exception {
        // Runs as a single click (inView true) with no box size. Tilt follows whether the view is
        // 3D, and angle, FOV, point cloud and pixel size stay at their defaults.
        addPhotosAtLocation(
                viewerComponent,
                viewDefinition,
                location,
                null,
                true,
                null,
                viewDefinition.is3D(),
                null,
                false,
                null);
    }
    
    
    /**
     * Filter the specified wrapper array according to the navigation option
     * defined by the user.
     *
     * @param wrappers  The array of matching wrappers (NULL if uinitialized).
     *
     * @return  The wrappers (an empty array instead of NULL) if navigation is enabled,
     *          NULL otherwise.
     */
    private ObjectWrapper[] filterNavigableWrappers(ObjectWrapper[] wrappers) {
        // Check if navigation is enabled
        if(getPreferencesPanel().isNavigationEnable()) {
            // When navigation is on, null becomes an empty array. Callers can then tell
            // "navigation on, no neighbours" (empty) from "navigation off" (null). Every call in
            // this class passes null, so the result is either an empty array or null.
            if(wrappers == null) {
                return new ObjectWrapper[0];
            }
            return wrappers;
        }
        return null;
    }

    /**
     * Calculate the heading focus to the next photo ID if there
     * is one, null otherwise.
     *
     * @param viewDefinition A view definition if any.
     * @param project   The current project.
     * @param dataSetName   The name of the dataset containing the photos.
     * @param dataSet   The dataset containing the photos.
     * @param location  The current location.
     * @param selectedWrapper   The current selected photo wrapper.
     * @param using3D   TRUE if the location is a 3D location, FALSE otherwise.
     * @param radius The search radius.
     *
     * @return  A heading if the photo is navigable or NULL.
     */
    private static Double calculateHeadingToNextPhoto(
            ViewDefinition viewDefinition,
            Project project,
            String dataSetName,
            I_DataSet dataSet,
            CRSCoordinate location,
            ObjectWrapper selectedWrapper,
            boolean using3D,
            double radius) {
        // Any failure in the search, the sequence lookup or the angle calculation is logged and
        // yields null, which callers treat as "no heading".
        try {
            Message.print("PanoramaViewer", "Calculate the heading focus to next photo ID");
            ObjectWrapper[] wrappers;
            // Look for close-by photos
            if((wrappers = findNearPhotos(project, dataSetName, dataSet, location,
                    null, viewDefinition, using3D , -1.0, radius)).length == 0) {
                return null;
            }
            // Find the ID of a following photo, if any and if it exist,
            // calculate the nagivation angle
            ObjectWrapper nextWrapper =
                    project.getSequencePhoto(
                            selectedWrapper,
                            wrappers);
            // The selected photo has no following photo among the nearby ones, so there is no
            // heading.
            if(nextWrapper == null) {
                return null;
            }
            return Project.getAngle(project, selectedWrapper, nextWrapper);
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e,
                    "Calculate the heading focus to next photo ID");
        }
        return null;
    }

    /**
     * Add photos to the current viewer near the given location.
     *
     * @param viewerComponent   The current viewer component.
     * @param viewDefinition    The current view definition.
     * @param location  The location.
     * @param boxSize   Second coordinate passed on to the image selection.
     * @param inView    TRUE for a single click, FALSE otherwise.
     * @param angle The angle of view
     * @param showTilt  TRUE if the we must use the tilting option, FALSE otherwise.
     * @param fov   The field of view
     * @param addPointCloundImage   TRUE if we must add the point cloud image, FALSE otherwise.
     *
     * @throws Exception
     */
    private void addPhotosAtLocation(
            Component viewerComponent,
            ViewDefinition viewDefinition,
            CRSCoordinate location,
            CRSCoordinate boxSize,
            boolean inView,
            Double angle,
            boolean showTilt,
            Double fov,
            boolean addPointCloundImage,
            Double viewRasterPixelSize) throws Exception {

        // ****
        // Get the project
        // ****
        Project project;
        // Without a project the call returns silently. The project comes from the context here,
        // while the datasets below come from getProject().
        if((project = context.getProject()) == null) {
            return;
        }
        Message.print("PanoramaViewer", "Adding photos at " + location + " with pan " + angle);
        // A 2D coordinate is not a 3D location
        boolean using3D = true;
        // Only Coord2dDouble counts as 2D; any other coordinate type is treated as a 3D location.
        if(((Coordinate) location.getCoordinate()) instanceof Coord2dDouble) {
            using3D = false;
        }
        Message.print("PanoramaViewer", "3D location? " + using3D);
        // Get the current datasets
        I_DataSet panoramaDataSet;
        // Which of the three photo datasets exist selects the branch below. Each combination with
        // at least one dataset has its own branch.
        boolean haveScene180 = (panoramaDataSet = getProject().getPhotoDataSet(
                "Panorama")) != null;
        Message.print("PanoramaViewer", "Have panorama photos? " + haveScene180);

        I_DataSet planarDataSet;
        boolean havePhotos = (planarDataSet = getProject().getPhotoDataSet(
                "Planar")) != null;
        Message.print("PanoramaViewer", "Have planar photos? " + havePhotos);

        I_DataSet pointCloudImageDataSet;
        boolean havePointCloudImages = (pointCloudImageDataSet = getProject().getPhotoDataSet(
                "PointCloud")) != null;
        Message.print("PanoramaViewer", "Have pointcloud? " + havePointCloudImages);

        Message.print("PanoramaViewer", "Single click? " + inView);
        Message.print("PanoramaViewer", "Get tilt? " + showTilt);
        Message.print("PanoramaViewer", "FOV? " + fov);
        Message.print("PanoramaViewer", "Show Point Cloud? " + addPointCloundImage);
        Message.print("PanoramaViewer", "View raster pixelsize? " + viewRasterPixelSize);

        // Panoramas always open with tilt 0, unlike planar photos, whose tilt is computed.
        if(haveScene180 && !havePhotos && !havePointCloudImages) {

            // ****
            // Case 1: We have only panoramic images. In this case we must look for the nearest
            // photo
            // ****
            // We must check if we can launch immediatly a panoramic image
            ObjectWrapper selectedWrapper = findNearestPhoto2(
                    project, "Panorama",
                    panoramaDataSet, location, viewDefinition);
            if(selectedWrapper != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                // A given angle is never overridden. Only when it is null is it taken from the 3D
                // view's current pan or from the heading to the next photo, and that heading can
                // still come back null.
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                // No panorama nearby, open the image selection dialog
                openImagesAt(
                        viewerComponent,
                        viewDefinition,
                        showTilt,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        location,
                        boxSize,
                        "Panorama",
                        panoramaDataSet,
                        project,
                        using3D);
            }

        } else if(!haveScene180 && havePhotos && !havePointCloudImages) {

            // ****
            // Case 2: We have only planar photos. In this case we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            // Planar photos get a tilt from computeTiltAngle, not the fixed 0 used for panoramas.
            if((selectedWrapper = findNearestPhoto2(
                    project, "Planar",
                    planarDataSet, location, viewDefinition)) == null) {
                // No photos nearby, open the image selection dialog
                openImagesAt(
                        viewerComponent,
                        viewDefinition,
                        showTilt,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        location,
                        boxSize,
                        "Planar",
                        planarDataSet,
                        project,
                        using3D);
            } else {
                // A photo is nearby - compute the tilt
                addPhotoViewer2(
                        selectedWrapper,
                        "Planar",
                        null,
                        angle,
                        computeTiltAngle(
                                showTilt,
                                viewDefinition.getCRS(),
                                location,
                                project,
                                selectedWrapper),
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            }

        } else if(haveScene180 && !havePhotos && havePointCloudImages) {

            // ****
            // Case 3: We have only panoramic images and pointcloud images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Panorama",
                    panoramaDataSet,
                    location,
                    viewDefinition)) != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                // With point-cloud images and an explicit angle, a viewer is opened straight at
                // the position instead of the selection dialog.
                if(angle != null) {
                    addPhotoViewerAtPosition(location, angle);
                } else {
                    // No photos nearby, open the image selection dialog
                    if(viewDefinition.is3D() && inView) {
                        // A single click in a 3D view turns the tilt option on for the dialog,
                        // whatever value the caller passed.
                        showTilt = true;
                    }
                    openImagesAt(
                            viewerComponent,
                            viewDefinition,
                            showTilt,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            location,
                            boxSize,
                            "Panorama",
                            panoramaDataSet,
                            project,
                            using3D);
                }
            }

        } else if(!haveScene180 && havePhotos && havePointCloudImages) {

            // ****
            // Case 4: We have only planar and pointcloud images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Planar",
                    planarDataSet,
                    location,
                    viewDefinition)) != null) {
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Planar",
                        null,
                        angle,
                        computeTiltAngle(
                                showTilt, viewDefinition.getCRS(), location, project, selectedWrapper),
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                if(angle != null) {
                    addPhotoViewerAtPosition(location, angle);
                } else {
                    // No photos nearby, open the image selection dialog
                    if(viewDefinition.is3D() && inView) {
                        showTilt = true;
                    }
                    openImagesAt(
                            viewerComponent,
                            viewDefinition,
                            showTilt,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            location,
                            boxSize,
                            "Planar",
                            planarDataSet,
                            project,
                            using3D);
                }
            }

        } else if(haveScene180 && havePhotos && havePointCloudImages) {

            // ****
            // Case 5: We have panoramic, planar and pointcloud images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Panorama",
                    panoramaDataSet,
                    location,
                    viewDefinition)) != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                // Panoramas are preferred. Planar photos are searched only when no panorama is
                // near.
                if((selectedWrapper = findNearestPhoto2(
                        project,
                        "Planar",
                        planarDataSet,
                        location,
                        viewDefinition)) != null) {
                    // Add a default photo viewer
                    addPhotoViewer2(
                            selectedWrapper,
                            "Planar",
                            null,
                            angle,
                            computeTiltAngle(
                                    showTilt, viewDefinition.getCRS(), location, project, selectedWrapper),
                            null,
                            null,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            filterNavigableWrappers(null),
                            null);
                } else {
                    if(angle != null) {
                        addPhotoViewerAtPosition(location, angle);
                    } else {
                        // No photos nearby, open the image selection dialog
                        if(viewDefinition.is3D() && inView) {
                            showTilt = true;
                        }
                        // The dialog is opened on the panorama dataset, even though planar photos
                        // exist too.
                        openImagesAt(
                                viewerComponent,
                                viewDefinition,
                                showTilt,
                                fov,
                                addPointCloundImage,
                                viewRasterPixelSize,
                                location,
                                boxSize,
                                "Panorama",
                                panoramaDataSet,
                                project,
                                using3D);
                    }
                }
            }
        } else if(haveScene180 && havePhotos && !havePointCloudImages) {

            // ****
            // Case 6: We have panoramic and planar images. In this case
            // we must look for the nearest photo
            // ****
            // Check if we can launch immediatly a photo viewer
            ObjectWrapper selectedWrapper;
            if((selectedWrapper = findNearestPhoto2(
                    project,
                    "Panorama",
                    panoramaDataSet,
                    location,
                    viewDefinition)) != null) {
                // Calculate the navigation angle
                Double tilt = 0.0;
                if(viewDefinition.is3D() && angle == null) {
                    // If the view is 3D, try to get the angle
                    angle = viewDefinition.getProjection().getPan();
                } else {
                    if(angle == null) {
                        angle = calculateHeadingToNextPhoto(
                                viewDefinition,
                                project,
                                "Panorama",
                                panoramaDataSet, location,
                                selectedWrapper, using3D ,
                                getMaximumSearchDistanceOpenImage());
                    }
                }
                // Add a default photo viewer
                addPhotoViewer2(
                        selectedWrapper,
                        "Panorama",
                        null,
                        angle,
                        tilt,
                        null,
                        null,
                        fov,
                        addPointCloundImage,
                        viewRasterPixelSize,
                        filterNavigableWrappers(null),
                        null);
            } else {
                if((selectedWrapper = findNearestPhoto2(
                        project,
                        "Planar",
                        planarDataSet,
                        location,
                        viewDefinition)) != null) {
                    // Add a default photo viewer
                    addPhotoViewer2(
                            selectedWrapper,
                            "Planar",
                            null,
                            angle,
                            computeTiltAngle(
                                    showTilt, viewDefinition.getCRS(), location, project, selectedWrapper),
                            null,
                            null,
                            fov,
                            addPointCloundImage,
                            viewRasterPixelSize,
                            filterNavigableWrappers(null),
                            null);
                } else {
                    // Without point-cloud images there is no position-only viewer, so a given
                    // angle with no nearby photo opens nothing here.
                    if(angle == null) {
                        // No photos nearby, open the image selection dialog
                        if(viewDefinition.is3D() && inView) {
                            showTilt = true;
                        }
                        openImagesAt(
                                viewerComponent,
                                viewDefinition,
                                showTilt,
                                fov,
                                addPointCloundImage,
                                viewRasterPixelSize,
                                location,
                                boxSize,
                                "Panorama",
                                panoramaDataSet,
                                project,
                                using3D);
                    }
                }
            }

        } else if(!haveScene180 && !havePhotos && havePointCloudImages) {
            // With only point-cloud images, no photo search runs. A viewer opens directly at the
            // location, and the angle may be null.
            addPhotoViewerAtPosition(location, angle);
        } else {
            // Reached only when none of the three photo datasets exists.
            Message.printWarning("PanoramaViewer",
                    "Can't open photos at a certain location");
        }
    }


    /*******************
                                     Open and edit
     ********************/

    /**
     * Run the mapping resource opening wizard.
     */
    public final void openRun() {
        try {
            // The wizard is created once and kept; later calls reuse the same instance.
            if(mappingWizard == null) {
                mappingWizard = OpenRunWizard.createOpenRunWizard(
                        wizardContext, this);
            }
            // It is re-initialised on every call, so each showing starts from a fresh state.
            OpenRunWizard.initialiseOpenRunWizard(mappingWizard);
            wizardContext.showWizard(mappingWizard, mappingWizard.getComponent());
            // Focus is set only after the wizard has been shown.
            OpenRunWizard.setFocusOnComponent(mappingWizard);
        } catch (Exception e) {
            // Errors are logged and not passed on to the caller.
            Message.printError("PanoramaViewer", e,
                    "Error while opening Mapping Resource");
        }
    }


    /**
     * Every wizard is built once on first use and kept. Each call initialises it again before
     * showing it, so no state carries over from the last time it was shown.
     */
    public final void closeRun() {
        try {
            if (closeRunWizard == null) {
                closeRunWizard = CloseRunWizard.createCloseRunWizard(wizardContext, this);
            }
            CloseRunWizard.initialiseCloseRunWizard(closeRunWizard);
            wizardContext.showWizard(closeRunWizard, closeRunWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while closing Mapping Resource");
        }
    }


    public final void importRun() {
        try {
            if (importRunWizard == null) {
                importRunWizard = ImportRunWizard.createImportRunWizard(wizardContext, this);
            }
            ImportRunWizard.initialiseImportRunWizard(importRunWizard);
            wizardContext.showWizard(importRunWizard, importRunWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating Mapping Resource");
        }
    }


    /**
     * fromDirectory may be null, in which case the add-run step keeps its initialised state.
     */
    public final void addRun(File fromDirectory) {
        try {
            if (addRunWizard == null) {
                addRunWizard = AddRunWizard.createAddRunWizard(wizardContext, this);
            }
            AddRunWizard.initialiseAddRunWizard(addRunWizard);
            wizardContext.showWizard(addRunWizard, addRunWizard.getComponent());
            // This runs after initialise and show, so the given directory is applied on top of the
            // freshly initialised step.
            if (fromDirectory != null) {
                AddRunStep step = AddRunWizard.getAddRunStep(addRunWizard);
                step.setStep(fromDirectory);
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while adding Mapping Resource");
        }
    }


    /**
     * With no open project this only logs a message and opens nothing.
     */
    public final void optimizeRun() {
        try {
            Project project = getProject();
            if (project == null) {
                Message.print("PanoramaViewer", "No Mapping Resource is open!");
                return;
            }
            // measureWizard holds the optimize-run wizard. prepareTaskManager may already have
            // created it, and both paths share this one instance.
            if (measureWizard == null) {
                measureWizard = OptimizeRunWizard.createOptimizeRunWizard(wizardContext, this);
            }
            OptimizeRunWizard.initialiseOptimizeRunWizard(measureWizard);
            wizardContext.showWizard(measureWizard, measureWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while optimizing Mapping Resource");
        }
    }

    /**
     * Only the three wizard names below refresh the catalog. A null wizard, a null internal name
     * or any other name is ignored. Nothing is sent when no project is open.
     */
    public final void informCatalogWhenClosingWizard(I_Wizard wizard) {
        if (wizard == null) {
            return;
        }
        String wName = wizard.getInternalName();
        if (wName == null) {
            return;
        }
        Project project = null;
        if (wName.equals("Setup")
                || wName.equals("ProcessImageryMappingResource")
                || wName.equals("GenerateDataMappingResource")) {
            project = getProject();
            if (project != null) {
                informCatalogListenerWhenChangingRuns(new ProjectDeclaration[]{project.getDeclaration()});
            }
        }
    }

    /**
     * False until both the wizard context and the import wizard exist, i.e. before the first
     * importRun.
     */
    public final boolean isShowingWizardImportRun() {
        if ((wizardContext != null) && (importRunWizard != null)) {
            return wizardContext.isShowingWizard(importRunWizard, importRunWizard.getComponent());
        }
        return false;
    }

    /**
     * Builds the wizards that can run as background tasks ahead of time, then registers this
     * object as a task listener. If the task manager is missing, the wizards are still built.
     */
    public final void prepareTaskManager() {
        try {
            if (consolidationWizard == null) {
                consolidationWizard = ProcessImageryRunWizard.createProcessImageryRunWizard(wizardContext, this);
            }
            if (generateDataMappingResourceWizard == null) {
                generateDataMappingResourceWizard = GenerateDataMappingResourceWizard.createGenerateDataMappingResourceWizard(wizardContext, this);
                // templateSteps is captured only when the wizard is created, here or in
                // generateDataMappingResource. Each later initialise gets back this original step
                // array.
                templateSteps = generateDataMappingResourceWizard.getSteps();
            }
            if (measureWizard == null) {
                measureWizard = OptimizeRunWizard.createOptimizeRunWizard(wizardContext, this);
            }
            TaskManager tm = getTaskManager();
            if (tm != null) {
                tm.addTaskListener(this);
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while prepare task manager");
        }
    }


    public final void processImageryRun() {
        try {
            if (consolidationWizard == null) {
                consolidationWizard = ProcessImageryRunWizard.createProcessImageryRunWizard(wizardContext, this);
            }
            ProcessImageryRunWizard.initialiseProcessImageryRunWizard(consolidationWizard, this);
            wizardContext.showWizard(consolidationWizard, consolidationWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating 'process-imagery' Mapping Resource");
        }
    }


    public final void generateDataMappingResource() {
        try {
            if (generateDataMappingResourceWizard == null) {
                generateDataMappingResourceWizard = GenerateDataMappingResourceWizard.createGenerateDataMappingResourceWizard(wizardContext, this);
                templateSteps = generateDataMappingResourceWizard.getSteps();
            }
            // The steps captured at creation are passed in on every call, not the wizard's current
            // step list.
            GenerateDataMappingResourceWizard.initialiseGenerateDataMappingResourceWizard(generateDataMappingResourceWizard, templateSteps, this);
            wizardContext.showWizard(generateDataMappingResourceWizard, generateDataMappingResourceWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating wizard for 'generate-data' Mapping Resource");
        }
    }


    /**
     * Acts only while the generate-data wizard is on screen. It jumps to the first
     * ProcessTemplateStep and does nothing if there is none.
     */
    public final void showTemplateStep() {
        if (generateDataMappingResourceWizard != null && generateDataMappingResourceWizard.getComponent().isShowing()) {
            WizardStepList stepList = generateDataMappingResourceWizard.getStepList();
            for (int i = 0; i < stepList.size(); i++) {
                I_WizardStep step = stepList.get(i);
                if (step instanceof ProcessTemplateStep) {
                    stepList.setStep(step);
                    return;
                }
            }
        }
    }


    public final void removeRun() {
        try {
            if (removeRunWizard == null) {
                removeRunWizard = RemoveRunWizard.createRemoveRunWizard(wizardContext, this);
            }
            RemoveRunWizard.initialiseRemoveRunWizard(removeRunWizard);
            wizardContext.showWizard(removeRunWizard, removeRunWizard.getComponent());
            // Focus is requested only after the wizard has been shown.
            RemoveRunWizard.setFocusOnComponent(removeRunWizard);
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while removing Mapping Resource");
        }
    }


    /**
     * canEditAnnotations is forwarded as is. The annotations step is shown only when requested,
     * and only after the properties editor has been opened.
     */
    public final void setup(boolean requestAnnotationsStep, String annotationsStep, boolean canEditAnnotations) {
        /* Set project parameters */
        try {
            Project project = context.getProject();
            if (project == null) {
                Message.print("PanoramaViewer", "No project to setup");
                return;
            }
            // Some project types have no setup wizard. For those this returns after logging, and
            // the annotations step is not shown either.
            boolean b = project.getType().canEditProjectProperties();
            Message.print("PanoramaViewer", "Can edit project properties : " + b);

            if (b == false) {
                Message.print("PanoramaViewer", "This type of project has no 'setup' wizard");
                return;
            }

            project.getType().editProjectProperties(this);

            if (requestAnnotationsStep == true) {
                project.getType().showAnnotationsStep(annotationsStep, canEditAnnotations);
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error during project setup");
        }
    }

    @Override
    public final boolean canOpenAnotherRun() {
        // Blocked while any procedure wizard is visible or while the project type forbids another
        // run. The user gets a warning dialog and false is returned.
        if (canOpenNewWizard() == false) {
            Message.printError("PanoramaViewer", "Can't open Mapping Resource because procedure is open!");
            String title = Settings.getLanguage("ext_panorama.open.run.title", "Open Mapping Resource");
            String message = Settings.getLanguage("ext_panorama.open.run.message.block", "Close the opened procedure prior to open another Run.");
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return false;
        }
        return true;
    }


    @Override
    public final boolean canCloseRun() {
        // Uses the same test as canOpenAnotherRun, with its own dialog text.
        if (canOpenNewWizard() == false) {
            Message.printError("PanoramaViewer", "Can't close Mapping Resource because procedure is open!");
            String title = Settings.getLanguage("ext_panorama.close.run.title", "Close Mapping Resource");
            String message = Settings.getLanguage("ext_panorama.close.run.message.block", "Close the opened procedure prior to close Run.");
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return false;
        }
        return true;
    }


    @Override
    public final boolean canOpenImportProcessWizard() {
        // Only the optimize-run wizard is checked here. All other conditions are left to the
        // mapping context.
        if (measureWizard != null && measureWizard.getComponent().isShowing()) {
            return false;
        }
        return mappingContext.canOpenImportProcessWizard();
    }

    /**
     * True only when none of the wizards is on screen and the current project type, if a project
     * is open, allows another run or project. Wizards that were never created count as not
     * showing.
     */
    private boolean canOpenNewWizard() {
        if (mappingWizard != null && mappingWizard.getComponent().isShowing()) {
            return false;
        }
        if (closeRunWizard != null && closeRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (importRunWizard != null && importRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (addRunWizard != null && addRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (measureWizard != null && measureWizard.getComponent().isShowing()) {
            return false;
        }
        if (removeRunWizard != null && removeRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (consolidationWizard != null && consolidationWizard.getComponent().isShowing()) {
            return false;
        }
        if (generateDataMappingResourceWizard != null && generateDataMappingResourceWizard.getComponent().isShowing()) {
            return false;
        }
        if (getProject() != null) {
            boolean canOpenAnotherRun = getProject().getType().canOpenAnotherRunOrProject();
            if (canOpenAnotherRun == false) {
                return false;
            }
        }
        return true;
    }


    /**
     * The boolean from actionPerformed2 is discarded.
     */
    public final void actionPerformed(ToolAction action) {
        actionPerformed2(action);
    }


    /**
     * Each action is tested in its own if, not an else-if chain. Apart from the open-view and
     * nearby-image actions, an action does nothing unless the tab is visible. The result is always
     * false.
     */
    public final boolean actionPerformed2(ToolAction action) {

        if (action == activateOpenViewAction) {
            Message.print("PanoramaViewer", "'Activate Open View' action");
            // currentMode 1 marks the open-view functions as started. The activate-view button
            // sets 2 for the focus-view functions.
            currentMode = 1;
            if (openViewFunction2D != null) {
                openViewFunction2D.setDrawDragLines(true);
                openViewFunction2D.clearPoints();
                openViewFunction2D.start();
            }
            // The 3D and GL functions start only when their viewer already has a view position.
            // The 2D function always starts.
            if (openViewFunction3D != null && getViewerComponent3D().getViewer().hasViewPosition()) {
                openViewFunction3D.clearPoints();
                openViewFunction3D.doStart();
            }
            if (openViewFunctionGL != null && getViewerComponentGL().getViewer().hasViewPosition()) {
                openViewFunctionGL.clearPoints();
                openViewFunctionGL.doStart();
            }
        }

        if (action == toolAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open next photo' action");
            // With the timer or loop option selected, stepping is handed to the timer. Otherwise
            // exactly one image is stepped.
            if (withTimerRadio.isSelected() == true
                    || loopRadioButton.isSelected() == true) {
                nextPreviousImage.startTimer(1);
            } else {
                goImageWithOffset(1, null);
            }
        }
        if (action == openPreviousPhotoAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open previous photo' action");
            if (withTimerRadio.isSelected() == true
                    || loopRadioButton.isSelected() == true) {
                nextPreviousImage.startTimer(-1);
            } else {
                goImageWithOffset(-1, null);
            }
        }
        if (action == closeAllViewersAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Close all viewers' action");
            closeAllViewers();
        }
        if (action == createSnapshotAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Create snapshot' action");
            // Only the left viewer takes a snapshot. Nothing happens when there is none.
            PhotoViewer leftViewer = getLeftViewer();
            if (leftViewer != null) {
                leftViewer.snapshot(1);
            }
        }

        if (action == switchToPointCloudAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Switch view to Point Cloud' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.toPointCloud();
            }
        }
        if (action == switchToImageAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Switch view to image view' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.showPanorama();
            }
        }
        if (action == switchPointCloudVisibilityAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Switch Point Cloud visibility' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.showPointCloud();
            }
        }
        if (action == openViewersJumpUpAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open viewers with jump up' action");
            // One jump size is read and applied to every viewer. The down action below passes the
            // same value negated.
            int jump = getOpenViewersWithJump();
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.goToNextImageGroupJump(jump);
            }
        }
        if (action == openViewersJumpDownAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open viewers with jump down' action");
            int jump = getOpenViewersWithJump();
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.goToNextImageGroupJump(-jump);
            }
        }
        if (action == openNearbyImageAction) {
            Message.print("PanoramaViewer", "'Open nearby image via photo position' action");
            getPreferencesPanel().doOpenImageViaPhotoPosition();
        }
        if (action == rotateRightAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Rotate view right' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.doRotateView(true);
            }
        }
        if (action == rotateLeftAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Rotate view left' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.doRotateView(false);
            }
        }
        if (action == openNextAlternativeAction && isTabVisible()) {
            // When alternative couples exist, the whole couple is switched. Otherwise each viewer
            // switches its own alternative image.
            if (hasAlternativeCouples()) {
                Message.print("PanoramaViewer", "'Open next alternative couple' action");
                nextAlternativeCouple();
            } else {
                Message.print("PanoramaViewer", "'Open next alternative image' action");
                for (int i = 0; i < photoViewers.size(); i++) {
                    PhotoViewer pv = photoViewers.get(i);
                    pv.doOpenAlternativeImage(true);
                }
            }
        }
        if (action == openPreviousAlternativeAction && isTabVisible()) {

            if (hasAlternativeCouples()) {
                Message.print("PanoramaViewer", "'Open previous alternative couple' action");
                previousAlternativeCouple();
            } else {
                Message.print("PanoramaViewer", "'Open previous alternative image' action");
                for (int i = 0; i < photoViewers.size(); i++) {
                    PhotoViewer pv = photoViewers.get(i);
                    pv.doOpenAlternativeImage(false);
                }
            }
        }
        // The caller cannot tell from this value whether an action was handled.
        return false;
    }

    @Override
    public final void actionPerformed(ActionEvent eActionEvent) {
        // Starts whichever focus-view functions exist, without the view-position check used for
        // the open-view functions.
        if (eActionEvent.getSource() == activateViewButton) {
            currentMode = 2;
            if (focusViewFunction2D != null) {
                focusViewFunction2D.doStart();
            }
            if (focusViewFunction3D != null) {
                focusViewFunction3D.doStart();
            }
            if (focusViewFunctionGL != null) {
                focusViewFunctionGL.doStart();
            }
        }

        if (eActionEvent.getSource() == measureButton) {
            // Toggles the measure element: it is shown when hidden, and otherwise null is passed
            // to the workspace.
            boolean b = context.getApplication().getWorkspace().isElementVisible("torvibex_measure");
            if (b == false) {
                context.getApplication().getWorkspace().setElementVisible("torvibex_measure");
            } else {
                context.getApplication().getWorkspace().setElementVisible(null);
            }
        }

        if (eActionEvent.getSource() == setupButton) {
            setup(false, null, false);
        }
        if (eActionEvent.getSource() == setupAnnotationsButton) {
            // The annotations setup passes the current active flag as the permission to edit
            // annotations.
            setup(true, annotationsStepName, active);
        }
        if (eActionEvent.getSource() == clearAllButton) {
            // The call below runs only when no viewer is open and a project data type is set, and
            // its result is not used. closeAllViewers runs in every case.
            if (photoViewers.size() == 0) {
                if (getProjectDataType() != null) {
                    StandardValidation.isInhouse();
                }
            }
            closeAllViewers();
        }

        // firstMenuItem is compared as the event source itself. The 3D and GL entries compare
        // their wrapped JMenuItem instead.
        if (firstMenuItem != null && eActionEvent.getSource() == firstMenuItem) {
            // The viewer is brought to the front before photos are added at the cursor.
            toFront();

            I_ViewportComponent viewportComponent = getViewportComponent2D();
            Component c = viewportComponent.getComponent();
            ViewDefinition viewDefinition = viewportComponent.getViewDefinition();
            CRSCoordinate p = getDesktop().getViewingManager().getCursorPosition(c, viewDefinition.getCRS());
            // When the cursor position cannot be resolved in the view's CRS, the method returns
            // without adding photos.
            if (p == null) {
                return;
            }
            // A failure while adding photos is logged and does not escape the listener.
            try {
                addPhotosInView(c, viewDefinition, p, true, null, null);
            } catch (Exception ex) {
                Message.printError("PanoramaViewer", ex, "Error while adding photo");
            }
        }

        if (viewer3DMenuItem != null && eActionEvent.getSource() == viewer3DMenuItem.getMenuItem()) {
            toFront();

            ViewerComponent viewerComponent = getViewerComponent3D();
            Component c = viewerComponent.getComponent();
            ViewDefinition viewDefinition = viewerComponent.getViewDefinition();
            CRSCoordinate p = getDesktop().getViewingManager().getCursorPosition(c, viewDefinition.getCRS());
            if (p == null) {
                return;
            }
            try {
                addPhotosInView(c, viewDefinition, p, true, null, null);
            } catch (Exception ex) {
                Message.printError("PanoramaViewer", ex, "Error while adding photo");
            }
        }

        if (viewerGLMenuItem != null && eActionEvent.getSource() == viewerGLMenuItem.getMenuItem()) {
            toFront();

            ViewerComponent viewerComponent = getViewerComponentGL();
            Component c = viewerComponent.getComponent();
            ViewDefinition viewDefinition = viewerComponent.getViewDefinition();
            CRSCoordinate p = getDesktop().getViewingManager().getCursorPosition(c, viewDefinition.getCRS());
            if (p == null) {
                return;
            }
            try {
                addPhotosInView(c, viewDefinition, p, true, null, null);
            } catch (Exception ex) {
                Message.printError("PanoramaViewer", ex, "Error while adding photo");
            }
        }
    }
   
   public final void pointPlaced(PlacePointFunction function, Point2D.Double p) 
   { 
	   if (currentMode == 1) //add mode
	   {
		   ViewDefinition vd = getViewDefinition();
		   Component comp = getViewComponent();
		   
		   // The cursor position is null when the viewing manager can't supply one. The placed
		   // point, taken as being in the view CRS, is used then.
		   CRSCoordinate crsPos = getDesktop().getViewingManager().getCursorPosition(comp, vd.getCRS());
		   if (crsPos==null)
		   {
			   crsPos = new CRSCoordinate(vd.getCRS(), new Coord2dDouble(p.x, p.y));	      
		   }

	                try {
                               addPhotosInView(comp, vd, crsPos, true, null, null);
                       } catch (Exception e) {
                                                Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while adding photo");
                                        }
	   }
   }

   public final void pointClicked(PlacePointFunction function) 
   { 
	   //nothing to do
   }

   public final void pointDragged(PlacePointFunction function, Point p1, Point p2) 
   {
	   if (currentMode == 1) //add mode
	   {
		   //get the delta of the drag operation
		   Point2D.Double dp1 = function.screenToSystem(p1);
		   Point2D.Double dp2 = function.screenToSystem(p2);	   
		   // Converts the drag vector into a heading in degrees, clockwise from the +y axis.
		   // Dragging toward +y gives atan2(d,0)=90° and a heading of 0; toward +x gives 90;
		   // toward -x gives 90-180=-90. The result is not wrapped into 0..360.
		   double di = (dp2.getY() - dp1.getY());
		   double dj = (dp2.getX() - dp1.getX()); 
		   
		   //to degree
		   Double angle = Math.atan2(di,dj);		   
		   angle = (90.0 - (angle / Math.PI * 180.0));
		   
		   Component component = getViewComponent();
		   ViewDefinition vd = getViewDefinition();
		   // The photo is placed at the start of the drag, and the drag only sets the viewing
		   // direction.
		   CRSCoordinate pos = new CRSCoordinate(vd.getCRS(), new Coord2dDouble(dp1.x, dp1.y));	      

		   try {
			   addPhotosAtLocation(component, vd, pos, null, false, angle, vd.is3D(), null, false, null);
		   } catch (Exception e) {
			   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while adding photo");
		   }	     
	   }	   
   }

   public final boolean canDraggingWithLeftMouseButton(PlacePointFunction function) 
   {
	   return false;
   }

   public final void pointPlaced(PlacePointFunction3D function, OPoint3D p) 
   { 
	   
	   if (currentMode == 1) //add mode
	   {
		   ViewDefinition vd = getViewDefinition();

		   //create coordinate
		   CRSCoordinate coordCrs = new CRSCoordinate(vd.getCRS(), p.getCoordinate());	      		   	
		   
		   try {
			   //find the view
			   Component component = getViewComponent();
			   CRSCoordinate position = null;
			   // A view position is passed only for UAS mapping, so other projects place photos
			   // without one.
			   if (isUASMapping()) { //only for uas project
			      position = getViewPosition();			         	   
			   }

			   addPhotosAtLocation(component, vd, coordCrs, position, true, null, false, null, false, null);
		   } catch (Exception e) {
			   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while adding photo");
		   }		  
	   }	   
   }

   public final void finishedPointPlacement(PlacePointFunction3D function) 
   {
	   //nothing to do
   }

   /**
    * convert 'src'-Coordinate to 'trgDataSet'-Coordinate
    * @param src
    * @param trgDataSet
    * @param dataSet used if 'trgDataSet' is null
    * @return Coordinate of the given dataset
    */
   private static CRSCoordinate convertToDataSetCoordinate(CRSCoordinate src, I_DataSet trgDataSet, I_DataSet dataSet)
   {
	   // Returns src unchanged when both datasets are null or the transform fails. Callers always
	   // get a coordinate back, though it may be in the source CRS.
	   CRSCoordinate crsCoord = src;

	   //convert coordinates
	   I_DataSet planarDataSet = trgDataSet;
	   // trgDataSet takes priority, and dataSet is only the fallback.
	   if (planarDataSet==null)
	   {
		   planarDataSet = dataSet;
	   }

	   if (planarDataSet != null)
	   {
		   try {
			   CoordinateTransform ct = ViewTransform.createForDataSet(planarDataSet.getDataSetDescription(), src.getCRS());
			   Coordinate dsCoord = ViewTransform.viewToDataSetCoordinate(src.getCoordinate(), ct);
			   String dsCrs = planarDataSet.getDataSetDescription().getCRS();

			   crsCoord = new CRSCoordinate(dsCrs, dsCoord);
		   } catch (Exception e) {
			   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while converting coordinate");
			   crsCoord = src;
		   }
	   }
	   return crsCoord;  
   }


   public final void viewPointPlaced(ViewPointFunction function, CRSCoordinate pos) 
   {
	   if (currentMode == 2) //focus mode
	   {
		   //convert coordinates
		   CRSCoordinate crsCoord = convertToDataSetCoordinate(pos, getPanoramaPhotoDataSet(), getPlanarDataSet());

		   // Ctrl with ground mapping aims each viewer by computing its angles. In every other
		   // case GestureFocusTo does the focusing.
		   if (desktop.getKeyboardManager().getCtrlStatus())//Ctrl
		   {
			   //if the mapping is to the ground...
			   if (isGroundMapping(this)) 
			   {
				   for(int i = 0; i < photoViewers.size(); i ++) 
				   {
					   PhotoViewer photoViewer = photoViewers.get(i);

					   CRSCoordinate coord = null;
					   try 
					   {
						   // coord is null only when pos was null, and such viewers are skipped.
						   coord = (crsCoord==null) ? null : crsCoord.transformTo(photoViewer.getSpatialViewer().getViewCRS());
						   			   
						   if (coord != null) 
						   {
							   Viewer viewer = photoViewer.getSpatialViewer();

							   if(getPlanarDataSet() != null) 
							   {
								   Double x2 = coord.getCoordinate().getX();
								   Double y2 = coord.getCoordinate().getY();						   						   

								   //focus (seek for optimal lookAt-direction)
								   Point2D.Double newLookAtPos = new Point2D.Double(x2, y2);
								   OPoint3D viewPos = viewer.getViewPosition();
								   
								   //compute the pan angle
								   double dx = newLookAtPos.getX() - viewPos.getX();
								   double dy = newLookAtPos.getY() - viewPos.getY();
								   double pan = Math.atan2(dy, dx);
								   pan = Angles.radToDeg(Math.PI / 2.0 - pan);								   

								   //set the view angles
								   double tilt = 0.0;
								   viewer.setViewAngles(pan, tilt, fieldOfViewFromDistance(viewPos, newLookAtPos));
							   }							   
							   else
							   {
						           OPoint3D position = null;
						           
						           //absolute position
						           position = viewer.getViewPosition();	
						           // A viewer with no view position is left unchanged.
						           if(position != null){
						        	   OPoint3D merc = OPoint3D.fromCoordinate(coord.getCoordinate(), true);
						        	   
								   	    //calculate pan of view
									    double pan2 = ViewProjection.getPanAngle(merc.subtract(position));

									    //set the view angles
									    double tilt = 0.0;
									    viewer.setViewAngles(pan2, tilt,
									    		fieldOfViewFromDistance(position, new Point2D.Double(merc.getX(), merc.getY())));
								   }

							   }
						   }
					   } catch(Exception ex) {
						   Message.printError(PanoramaViewer.class.getSimpleName(), ex, "Error while focusing viewer");
					   }
				   }
			   }
			   else
			   {
				   for(int i = 0; i < photoViewers.size(); i++) 
				   {
					   PhotoViewer photoViewer = photoViewers.get(i);
					   GestureFocusTo.focusToCoordinate(photoViewer.getSpatialViewer(), crsCoord, 0.0, true);
				   }
			   }
		   }
		   else
		   {
			   for (int i = 0; i < photoViewers.size(); i++) 
			   {
				   PhotoViewer photoViewer = photoViewers.get(i);
				   GestureFocusTo.focusToCoordinate(photoViewer.getSpatialViewer(), crsCoord, 
						   0.0, true);
			   }
		   }		   
		   
	       // Repaints once, after all viewers are re-aimed, whichever branch ran.
	       repaintViewport();
	   }	   
   }   

   public final int getViewerCount() 
   {
      return photoViewers.size();
   }

   public final IPhotoViewer getViewer(int i) 
   {
      // Throws IndexOutOfBoundsException when i is outside 0..getViewerCount()-1.
      return photoViewers.get(i);
   } 	
   
   public final Viewer[] listAllViewers() 
   {
      Viewer[] viewerList = new Viewer[photoViewers.size()];
      
      for (int i = 0; i < viewerList.length; i++) 
      {
         viewerList[i] = photoViewers.get(i).getSpatialViewer();
      }
      
      return viewerList;
   }   
   
   /**
    * The first viewer in the list counts as the left one. Returns null when no viewers are open.
    */
   public final PhotoViewer getLeftViewer() 
   {
      if (photoViewers.size() == 0) {
         return null;
      }
      else {
         return photoViewers.get(0);
      }
   }
   
   @Override
   public final void addViewerListener(IViewerListener listener) 
   {
      viewerListeners.add(listener);
   }

   @Override
   public final void removeViewerListener(IViewerListener listener) 
   {
      viewerListeners.remove(listener);
   }   

   /**
    * called if Viewer list changes...
    */
   public final void informViewerListeners()
   {
	   // Works on a snapshot, so a listener may add or remove listeners while it is being notified
	   // without a ConcurrentModificationException.
	   IViewerListener[] listeners = viewerListeners.toArray(new IViewerListener[0]);
	   for (IViewerListener l : listeners) 
	   { 
		   l.changedViewers(this); 
	   }
	   
	   //inform listeners of the Viewer-group
	   ViewerGroupListener[] vgListeners = viewerGroupListeners.toArray(new ViewerGroupListener[0]);
	   // Group listeners are told after the viewer listeners.
	   for (ViewerGroupListener l : vgListeners) 
	   { 
		   l.changedViewers(this); 
	   }	   
   }

   /**
    * called if Viewer mode changes...
    * @param viewer 
    * 
    */
   public final void informViewerModeListeners(PhotoViewer viewer) 
   {
	   IViewerListener[] listeners = viewerListeners.toArray(new IViewerListener[0]);
	   for (IViewerListener l : listeners) 
	   { 
		   l.changedViewerMode(this, viewer); 
	   }  
   }
   
   /**
    * Refreshes the toolbar state and then the minimum view depths.
    */
   public final void setComponents()
   {
	   updateToolbarEnabledState();
	   setMinimumViewDepthPointCloud();
	   setMinimumViewDepthVectorOverlay();
   }

   /**
    * listeners project-changes...
    * @param listener
    */   
   @Override
   public final void addProjectListener(IProjectListener listener) 
   {
	 projectListeners.add(listener);
   }

   @Override
   public final void removeProjectListener(IProjectListener listener) 
   {
	 projectListeners.remove(listener);
   }

   /**
    * informs all listeners about changed/new project
    */
   public final void informProjectListeners()
   {
	   IProjectListener[] listeners = projectListeners.toArray(new IProjectListener[0]);
	   for (IProjectListener l : listeners) 
	   {
		   l.changedProject(this);
	   }
   }
   
   public final void enabledComponents()
   {
	   PanoramaViewer pv = this;
	   
	   //menu items
	   if (getProjectDataType()==null) { 		   
		   // Menu items may not be created yet, so each one is null-checked. They are enabled only
		   // while a project data type exists.
		   if (pv.firstMenuItem != null) {
			   pv.firstMenuItem.setEnabled(false);
		   }
		   
		   if (pv.viewer3DMenuItem != null) {
			   pv.viewer3DMenuItem.setEnabled(false);
		   }
		   
		   if (pv.viewerGLMenuItem != null) {
			   pv.viewerGLMenuItem.setEnabled(false);
		   }	
	   }
	   else {
		   if (pv.firstMenuItem != null) {
			   pv.firstMenuItem.setEnabled(true);
		   }
		   
		   if (pv.viewer3DMenuItem != null) {
			   pv.viewer3DMenuItem.setEnabled(true);
		   }
		   
		   if (pv.viewerGLMenuItem != null) {
			   pv.viewerGLMenuItem.setEnabled(true);
		   }	
	   }
	   
	   updateToolbarEnabledState();
   }   
	   
   /**
    * Without a project every item is disabled. With one, opening a view is allowed, but activating
    * a view, clearing and gamma also need at least one photo viewer.
    */
   private void updateToolbarEnabledState()
   {
	   //toolbar-items
	   if (getProjectDataType()==null) { 
		   activateOpenViewAction.setEnabled(false);
		   activateViewButton.setEnabled(false);
		   clearAllButton.setEnabled(false);   
		   gammaSlider.setEnabled(false);
	   }
	   else {
		   activateOpenViewAction.setEnabled(true);
		   if (getPhotoViewerCount()==0)
		   {
			   activateViewButton.setEnabled(false);
			   clearAllButton.setEnabled(false);
			   gammaSlider.setEnabled(false);
		   }
		   else
		   {
			   activateViewButton.setEnabled(true);
			   clearAllButton.setEnabled(true);  
			   gammaSlider.setEnabled(true);
		   }
	   }	   
   }

   @Override
   public final void repaintAllViewers(boolean repaintBefore) 
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         PhotoViewer viewer = photoViewers.get(i);
         
         // repaintBefore is passed straight on to the render call.
         viewer.getSpatialViewer().getViewComponent().render(repaintBefore);
      }      
   }

   public final void repaintAllViewers()
   {
      repaintAllViewers(false);
   }
   
   public final void reloadPhotos()
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         PhotoViewer viewer = photoViewers.get(i);
         viewer.reloadPhoto();
      }      
   }
   
   public final void setAutoPlayThroughPhotos() 
   {
	   // A single try wraps the whole loop, so an exception in one viewer skips the remaining
	   // viewers.
	   try {
		   for (int i=0; i<photoViewers.size(); i++) 
		   {
			   PhotoViewer viewer = photoViewers.get(i);
			   viewer.setAutoPlayThroughPhoto();
		   }
	   } catch(Exception ex) {
		   Message.printError(PanoramaViewer.class.getSimpleName(), ex, "Error while set auto-play-through photos.");
	   }
   }   
   
   @Override
   public final void changedLayer(Layer layer) 
   {
      // A layer change redraws the photo viewers with repainting first, then the map viewport.
      repaintAllViewers(true);
      
      repaintViewport();
   }   
   
   public final void setViewersToPanMode() 
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {      	
         PhotoViewer viewer = photoViewers.get(i);
         
         Viewer v = viewer.getSpatialViewer();
         // Uses the 2D PanFunction, whereas turning measure mode off selects PanFunction3D.
         v.setActiveFunction(v.getViewFunctionManager().findFunction(PanFunction.class));
      }      
      
      //inform the listeners about the new mode
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         informViewerModeListeners(photoViewers.get(i));
      }         
   }
   
   public final void setViewersToMeasureMode(boolean selected) 
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {      	
         PhotoViewer viewer = photoViewers.get(i);
         
         Viewer v = viewer.getSpatialViewer();       
         if (selected) {
            v.setActiveFunction(v.getViewFunctionManager().findFunction(MeasureFunction3D.class));
         }
         else {
             v.setActiveFunction(v.getViewFunctionManager().findFunction(PanFunction3D.class));        	 
         }
      }
      
      //inform the listeners about the new mode
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         informViewerModeListeners(photoViewers.get(i));
      }         
   }   
   
   public final void componentResized(ComponentEvent e) 
   {
	   refreshPanelViewers();        
   }

   public final void componentMoved(ComponentEvent e) 
   {
      //ignore
   }

   public final void componentHidden(ComponentEvent e) 
   {
      //ignore
   }

   public final void componentShown(ComponentEvent e) 
   {
	   //ignore
   }

   /**
    * returns if sync is selected
    * @return 
    * 
    */
   public final boolean areViewersSynchronized() 
   {
      // The sync state is read straight from the checkbox each time and is not cached.
      return syncCheckBox.isSelected();
   }

   /************************************************************************************************ ViewerGroup ***************************************************************************************/
   public final ViewerComponent[] listViewers() 
   {
	   //copy to ViewerComponent array
	   ViewerComponent[] vcList = new ViewerComponent[photoViewers.size()];
	   // The array order matches photoViewers, so index i is the same viewer as in getViewer(i).
	   for (int i = 0; i < vcList.length; i++) 
	   {
		   vcList[i] = photoViewers.get(i).getSpatialViewer().getViewComponent();
	   }
	 
	   return vcList;
   }

   private boolean readSmartZoomPreference()
   {
	   // Returns true only when the "uif" package exists and "MapSmartZoomDirection" is false. A
	   // missing manager or package, a true value or an exception all give false. isInverseZoom
	   // uses this result as it is.
	   boolean result = false;

	   try {
		   PreferenceManager preferenceManager = getPreferenceManager();
		   if (preferenceManager==null) { return false; };

		   PreferencePackage pp = preferenceManager.getPackage("uif");
		   if (pp != null) 
		   {
			   result = pp.getBoolean("MapSmartZoomDirection");
			   if (!result) { return true; }	    
		   }
	   } catch (Exception e) {
		   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while getting 'smartzoom-direction' setting");
	   }

	   return false;   
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) 
   {
	   // Events from any other source are ignored.
	   if (e.getSource() == gammaSlider) 
	   {
		   PanoramaViewer pv = this;
		   MoMaDataType mmDT = pv.context.getProjectDataType();
		   
		   // Without a project data type the slider value is dropped and nothing is repainted.
		   if (mmDT!=null)
		   {
			   float value = (float) pv.gammaSlider.getValue();      
			   // The gamma is stored in the project's render parameters, so it applies to all
			   // viewers on the repaint that follows.
			   pv.context.getProjectDataType().getPanoramaRenderParameters().setGammaCorrection(value);
			   pv.repaintAllViewers(true);
		   }
	   }
   }

   @Override
   public final Viewer[] getViewers() 
   {
	   return this.listAllViewers();
   }

   public final void renderViewers(boolean buffered) 
   {
      //update the photo viewers
      if (buffered) {
         // Buffered rendering refreshes the photo images first, so the components render the new
         // images.
         for (PhotoViewer pv: photoViewers) {
        	 pv.updateImage();
         }    	 
      }

      //update viewer components
      for (Viewer v: getViewers()) {
         ViewerComponent vc = v.getViewComponent();
         vc.render(buffered);
      }
   }

   @Override
   public final void addGroupListener(ViewerGroupListener l) 
   {
      viewerGroupListeners.add(l);
   }

   public final void removeGroupListener(ViewerGroupListener l) 
   {
	   viewerGroupListeners.remove(l);
   }

   @Override
   public final ViewerGroupListener[] getGroupListeners() 
   {
      // Returns a copy, so changes to the array do not affect the registered listeners.
      return viewerGroupListeners.toArray(new ViewerGroupListener[0]);
   }

   /************************************************************************************************ ViewerPreferences ***************************************************************************************/
   
   public final MapViewer findReferenceViewer() 
   {
      // There is never a reference map viewer in this group.
      return null;
   }    
   
   public final MapViewer findViewerById(String id) 
   {
      // No lookup by id is offered, and the result is always null.
      return null;
   }    
   
   public final boolean isInverseZoom() 
   {
      // Inverse zoom is true exactly when smart-zoom direction is set to off.
      return readSmartZoomPreference();
   }   
   
   public final boolean canSwitchBetweenPlanarsByPan() 
   {
      return getPreferencesPanel().switchPlanars();
   }   

   public final boolean canNavigateClosestPlanarOptions() 
   {
      return getPreferencesPanel().navigationClosestPlanarOptions();
   }   

   public final boolean canNavigateNearbyPlanarOptions() 
   {
      return getPreferencesPanel().navigationNearbyPlanarOptions();
   }   

   public final boolean canRotatePlanarImageNorthUp() 
   {
      return getPreferencesPanel().rotateImageNorthUp();
   }     

   public final boolean openImageViaPhotoPosition() 
   {
      return getPreferencesPanel().openImageViaPhotoPosition();
   }    

   public final double getMinimumSearchDistanceOpenImage() 
   {
      return getPreferencesPanel().getMinimumSearchDistanceOpenImage();
   }       

   public final double getMaximumSearchDistanceOpenImage() 
   {
      return getPreferencesPanel().getMaximumSearchDistanceOpenImage();
   }       

   public final double getMaximumSearchDistancePhotoPositions() 
   {
      return getPreferencesPanel().getMaximumSearchDistancePhotoPositions();
   }       

   public final String[] getImageDirections() 
   {
      return getPreferencesPanel().getImageDirections();
   }    

   public final int getAutoPlayThroughSpeed() 
   {
      return getPreferencesPanel().getAutoPlayThroughSpeed();
   }       

   public final boolean canSyncViews() 
   {
      return context.canSyncViews();
   }

   public final boolean canSyncMaps() 
   {
      return context.canSyncMaps();
   }  
   
   public final boolean canFollowZoom() 
   {
      return context.canFollowZoom();
   }   
   
   public final boolean canForceEqualZoom() 
   {
      return context.canForceEqualZoom();
   }

   public final String showViewsInTab() 
   {
      return context.showViewsInTab();
   }   
   
   public final boolean canDisplayViewingDirection() 
   {
      return context.canDisplayViewingDirection();
   }
   
   public final boolean canRearrangeViews() 
   {
      return context.canRearrangeViews();
   }

   public final void setRearrangeViews(ArrayList<RearrangeView> rearrangeViews) 
   {
      context.setRearrangeViews(rearrangeViews);
   }
    

    /**
     * Maximizes the view or restores its dimensions and location.
     * @param actionSource The origin of this request.
     */
    public final void setMaximizeOrRestoreView(Component actionSource) {
    	context.setMaximizeOrRestoreView(actionSource);
    }

    public final boolean isRearrangeViewsMaximized() {
    	return context.isRearrangeViewsMaximized();
    }

    public final JButton getReattachButton() {
    	return context.getReattachButton();
    }

    public final boolean showImagePixels() {
    	return context.showImagePixels();
    }

    public final boolean showTagsImagePixels() {
    	return context.showTagsImagePixels();
    }

    public final Color getImagePixelColor() {
    	return context.getImagePixelColor();
    }

    public final boolean showSegmentations() {
    	return context.showSegmentations();
    }

    public final Color getSegmentationColor() {
    	return context.getSegmentationColor();
    }

    public final double getSegmentationTransparency() {
    	return context.getSegmentationTransparency();
    }

    public final boolean isBlurAndEraseExtensionAvailable() {
    	return context.isBlurAndEraseExtensionAvailable();
    }

    public final boolean isVisibleAtOpenMappingResource(String serverConfigName) {
    	return context.isVisibleAtOpenMappingResource(serverConfigName);
    }

    public final int getOpenViewersWithJump() {
    	return getPreferencesPanel().getOpenViewersWithJump();
    }

    public final double getMaximumDifferenceOrientation() {
    	return getPreferencesPanel().getMaximumDifferenceOrientation();
    }

    public final void setMinimumViewDepthPointCloud() {
        int stepDistance = getPreferencesPanel().getMinimumViewDepthPointCloud();
        for (int i = 0; i < photoViewers.size(); i++) {
        	PointCloudLayerControlPanel pointCloud;
            // Viewers without a point cloud legend panel are skipped; the preference is read once
            // for all of them.
            if ((pointCloud = photoViewers.get(i).getPointCloudLegendPanel()) != null) {
                pointCloud.setDistanceStep(stepDistance);
            }
        }
    }

    /**
    * Set the minimum view depth value for the vector overlay
    */
    public final void setMinimumViewDepthVectorOverlay() {
        int stepDistance = getPreferencesPanel().getMinimumViewDepthVectorOverlay();
        ObjectOverlayControlPanel ovl;
        // Without an object overlay panel, the preference is not applied.
        if ((ovl = getObjectOverlayControlPanel()) != null) {
            ovl.setStepDistance(stepDistance);
        }
    }
    
    /**
     * Resets the cursor of the view component of every photo viewer.
     */
    public final void setBusyCursor() {
        for (int i = 0; i < photoViewers.size(); i++) {
            photoViewers.get(i).getSpatialViewer().getViewComponent().resetCursor();
        }
    }

    /**
     * Resets the cursor of the view component of every photo viewer.
     */
    public final void clearBusyCursor() {
        for (int i = 0; i < photoViewers.size(); i++) {
            photoViewers.get(i).getSpatialViewer().getViewComponent().resetCursor();
        }
    }

    /**
     * Get the control panel for this Panorama viewer.
     *
     * @return the control panel
     */
    @Override
    public final JPanel getControlPanel() {
        return controlPanel;
    }

    /**
     * Get the control panel for the asset viewer of this Panorama viewer.
     *
     * @return the control panel
     */
    @Override
    public final JPanel getControlPanelAsset() {
        return controlPanelAsset;
    }

    @Override
    public final JComponent getAction(String name) {
    	// Every lookup, whatever the name, clears the annotation step name and the measure flag;
    	// editRun depends on this order and sets them again after its lookup.
    	annotationsStepName = null;
        active = false;
        // Names are matched ignoring case. An unknown name returns null, and a null name throws.
        if (name.equalsIgnoreCase("select")){
            return selectButton;
        } else if (name.equalsIgnoreCase("focus")){
            return activateViewButton;
        } else if (name.equalsIgnoreCase("resetAll")){
            return resetAllButton;
        } else if (name.equalsIgnoreCase("clear")){
            return clearAllButton;
        } else if (name.equalsIgnoreCase("sync")){
            return syncCheckBox;
        } else if (name.equalsIgnoreCase("thumbnail")){
            return thumbnailCheckBox;
        } else if (name.equalsIgnoreCase("setup")){
            return setupButton;
        } else if (name.equalsIgnoreCase("setup_annotations")){
            return setupAnnotationsButton;
        } else if (name.equalsIgnoreCase("gammaSlider")){
        	return gammaSlider.getComponent();
        } else if (name.equalsIgnoreCase("measure")){
        	return new JButton("dummy");
        } else if (name.equalsIgnoreCase("with_timer")) {
            return withTimerRadio;
        } else if (name.equalsIgnoreCase("without_timer")) {
            return withoutTimerRadio;
        } else if (name.equalsIgnoreCase("with_timer_panorama")) {
            return loopRadioButton;
        } else if (name.equalsIgnoreCase("without_timer_panorama")) {
            return panoramaRadio;
        }
        return null;
    }

    /**
     * Get the toolbar action for the given name.  Returns null if none exists.
     */
    @Override
    public final ActionToolBar.Button getToolBarAction(String name) {
        // Only "measure" (ignoring case) has a toolbar button; any other name returns null.
        if (name.equalsIgnoreCase("measure")){
            return measureButton;
        }
        return null;
    }

    /**
    * Get the local coordinate reference system for the given photo.
    *
    * @return the CRS, or null when no project is open
    */
    @Override
    public final String getLocalCRS(ObjectWrapper shotName) {
        // Null when no project is open; otherwise the project type decides the CRS for the given
        // photo.
        return (context.getProject() == null) ? null 
        	: context.getProject().getType().getPhotoLocalCRS(shotName);
    }

    /**
     * Get the panorama photo data set of the open project.
     *
     * @return the data set, or null when no project is open
     */
    @Override
    public final I_DataSet getPanoramaPhotoDataSet() {
    	// Null when no project is open. Failures while reading the data set come back as unchecked
    	// exceptions, so callers need no throws clause.
    	if (getProject() == null) {
            return null;
        }
    	try {
            return getProject().getType().getDataSet("Panorama");
        } catch (Exception ex) {
            throw new RuntimeException("PanoramaViewer : Failed to get the photo position dataset", ex);
        }
    }

    private I_DataSet getPlanarDataSet() {
        if (getProject() == null) {
            return null;
        }
        try {
            return getProject().getType().getDataSet("Planar");
        } catch (Exception ex) {
            throw new RuntimeException("PanoramaViewer : Failed to get the photo position dataset", ex);
        }
    }

    /**
     * Unlike getPanoramaPhotoDataSet, there is no check for an open project here; with none open
     * this throws NullPointerException.
     */
    public final String getPanoramaPhotoDataSetCRS() throws Exception {
        return context.getProject().getType().getDataSet("Panorama").getDataSetDescription().getCRS();
    }

    /**
    * Get the map coordinates of where a photo was taken.
    *
    * @return the map coordinates for this photo
    * @throws Exception if we have problems
    */
    @Override
    public final Coordinate getPhotoMapPosition(ObjectWrapper photo) throws Exception {
        // The photo accessors below all need an open project and throw when none is open.
        return context.getProject().getPhotoPosition(photo);
    }

    /**
     * Get the photo id for this photo.
     *
     * @return the photo id
     * @throws Exception if we have problems
     */
    @Override
    public final String getPhotoId(ObjectWrapper photo) throws Exception {
        return context.getProject().getPhotoId(photo);
    }

    /**
     * Get the photo compass angle for this photo.
     *
     * @return the photo compass angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getNorthPanAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getNorthPanAngle(photo);
    }

    /**
     * Get the north tilt angle for this photo.
     *
     * @return the north tilt angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getNorthTiltAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getNorthTiltAngle(photo);
    }

    /**
     * Get the north roll angle for this photo.
     *
     * @return the north roll angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getNorthRollAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getNorthRollAngle(photo);
    }

    /**
     * Get the vehicle compass angle for this photo.
     *
     * @return the vehicle compass angle
     * @throws Exception if we have problems
     */
    @Override
    public final double getVehiclePanAngle(ObjectWrapper photo) throws Exception {
        return context.getProject().getVehiclePanAngle(photo);
    }
    
    /**
     * Get the timestamp for this photo.
     *
     * @return the timestamp for this photo
     * @throws Exception if we have problems
     */
    @Override
    public final String getTimestamp(ObjectWrapper photo) throws Exception {
    	return context.getProject().getTimestamp(photo);
    }

    /**
     * Get the number of viewers in this group.
     *
     * @return the number of viewers
     */
    @Override
    public final int getPhotoViewerCount() {
        return getViewerCount();
    }

    /**
     * Get the viewer at the given index.
     *
     * @return the (Photo) viewer
     */
    @Override
    public final IPhotoViewer getPhotoViewer(int index) {
        return getViewer(index);
    }

    /**
     * Find a viewer based on the given photo id.
     *
     * @return the photo viewer (or null)
     */
    @Override
    public final IPhotoViewer findPhotoViewer(int photoId) {
        return findViewer(photoId);
    }

    /**
     * Find a viewer based on the given object wrapper.
     *
     * @return the photo viewer (or null)
     */
    @Override
    public final IPhotoViewer findPhotoViewer(ObjectWrapper photo) {
        return findViewerForObject(photo);
    }

    /**
     * Add a photo viewer.
     */
    @Override
    public final void addPhotoViewer(ObjectWrapper photo, String direction, Double heading) {
    	// Opens with only a heading: tilt and both target positions stay null.
    	this.addPhotoViewer2(photo, direction, null, heading, null, null, null, null, false, null,
        	this.filterNavigableWrappers(((ObjectWrapper[])null)), null);
    }

    /**
     * Add a photo viewer.
     */
    @Override
    public final void addPhotoViewer(Project project, String direction, I_DataSet targetDataSet, CRSCoordinate closestTarget, ObjectWrapper photo, CRSCoordinate mapPos) {
        Double photoTilt = null;
        Double photoHeading = null;
        CRSCoordinate photoPositionPlanar = null;
        CRSCoordinate photoPositionElevated = null;

        // The comparison is case-sensitive and throws on a null direction. Any other value is
        // handled as a planar photo, which gets only a position (when z is above zero) and no
        // heading or tilt.
        if (direction.equals("Panorama")) {
            if (mapPos != null) {
                // mapPos is moved into the CRS of closestTarget so both coordinates share units
                // before their differences are taken; closestTarget must not be null when mapPos
                // is given.
                CRSCoordinate targetPanorama = mapPos.transformTo(closestTarget.getCRS());
                Coordinate coordinatePanorama = targetPanorama.getCoordinate();

                // A z component above zero means the clicked point has a height, so the point
                // itself becomes the target and heading and tilt stay null. A missing z, or z of
                // zero or below, falls back to a level view (tilt 0) facing the point.
                if (coordinatePanorama.getComponent("z") != null && coordinatePanorama.getZ() > 0.0) {
                    photoPositionElevated = targetPanorama;
                } else {
                    photoTilt = 0.0;

                    Coordinate coordinateClosest = closestTarget.getCoordinate();
                    double deltaLongitude = coordinatePanorama.getX() - coordinateClosest.getX();
                    double deltaLatitude = coordinatePanorama.getY() - coordinateClosest.getY();
                    // atan2 takes the east difference first and the north difference second, so
                    // the heading is measured clockwise from north, pointing from the closest
                    // target toward mapPos. Example: dx = 10, dy = 0 gives 90 degrees; dx = 0, dy
                    // = -5 gives 180 degrees.
                    photoHeading = Angles.radToDeg(Math.atan2(deltaLongitude, deltaLatitude));
                }
            } else {
                photoTilt = 0.0;
                // Without a map position, the heading is aimed at the next photo within the
                // maximum search distance, and the view is kept level.
                photoHeading = this.calculateHeadingToNextPhoto(
                    this.getViewDefinition(), project, direction, targetDataSet,
                    closestTarget, photo, true,
                    this.getMaximumSearchDistanceOpenImage());
            }
        } else {
            if (mapPos != null) {
                CRSCoordinate targetPlanar = mapPos.transformTo(closestTarget.getCRS());
                Coordinate coordinatePlanar = targetPlanar.getCoordinate();

                if (coordinatePlanar.getComponent("z") != null && coordinatePlanar.getZ() > 0.0) {
                    photoPositionPlanar = targetPlanar;
                }
            }
        }

        this.addPhotoViewer2(photo, direction, null, photoHeading, photoTilt,
            photoPositionPlanar, photoPositionElevated, null, false, null,
            this.filterNavigableWrappers(((ObjectWrapper[])null)), null);
    }

    /**
     * Remove a photo viewer.
     */
    @Override
    public final void removePhotoViewer(IPhotoViewer photoViewer) {
        // Only PhotoViewer instances are accepted; other IPhotoViewer implementations cause a
        // ClassCastException.
        this.removePhotoViewer2((PhotoViewer)photoViewer);
    }

    /**
     * Remove all photo viewers.
     */
    @Override
    public final void removeAllPhotoViewers() {
        closeAllViewers();
    }

    /**
     * Method that try to show the panorama viewer.
     */
    @Override
    public final void toFront() {
        final TabArea tabArea = context.getApplication().getWorkspace().getTabArea();
        // The panel is shown only when it is not already showing.
        if (!tabArea.isShowingPanel(getPanoramaTab())) {
            tabArea.showPanel(getPanoramaTab());
        }
    }

    /**
     * Method used to obtain the PluginPanel instance associated with our
     * Panorama module.
     * 
     * @return The PluginPanel instance associated with our Panorama module.
     */
    @Override
    public final PluginPanel getPanoramaTab() {
        return context.getPanoramaTab();
    }

    /**
     * Open the given mapping resource.
     *
     * @return the opened project, null otherwise
     */
    @Override
    public final Project openProject(String resource) {
        // Returns null for a null resource, for an unknown resource (no declaration in the reply),
        // or after any logged error. It always opens the first result and shows the resource after
        // opening.
        if (resource == null) {
            return null;
        }
        try {
            I_Service service = getContext().getExtensionServer();
            String loginId = this.getContext().getApplication().getServerLogin().getLoginId();
            Message.print("PanoramaViewer", "Open Mapping Resource : " + resource);
            GetRunReply replyFromConfigName = (GetRunReply)service.process(
                new GetRunRequest(loginId, resource));
            ProjectDeclaration freshDeclaration = replyFromConfigName.getProjectDeclaration();
            if (freshDeclaration == null) {
                return null;
            }
            Message.print("PanoramaViewer", "OK open Mapping Resource");
            final Project freshProject = ChooseRunStep.openProject(PanoramaViewer.this,
                freshDeclaration, true, true);
            if (freshProject != null) {
                String loginName = this.getContext().getApplication().getUserLoginName();
                // The open log is written only when the project really opened.
                MappingUtil.writeOpenLogObject(freshProject.getProjectDirectory(), loginName);
            }
            return freshProject;
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while open project");
        }
        return null;
    }

    /**
     * Open the given mapping resource.
     *
     * @return the opened project, null otherwise
     */
    @Override
    public final Project openRun(String resource, boolean openFirstResult, boolean showMappingResourceAfterOpen,
        boolean createLocalSearchIndex) {
        if (resource == null) {
            return null;
        }
        try {
            Message.print("PanoramaViewer", "Open Mapping Resource : " + resource);
            I_Service service = getContext().getExtensionServer();
            String loginId = this.getContext().getApplication().getServerLogin().getLoginId();
            GetRunReply replyFromConfigName = (GetRunReply)service.process(
                new GetRunRequest(loginId, resource));
            ProjectDeclaration freshDeclaration = replyFromConfigName.getProjectDeclaration();
            if (freshDeclaration == null) {
                return null;
            }
            Message.print("PanoramaViewer", "OK open Mapping Resource");
            final Project freshProject = ChooseRunStep.openProject(PanoramaViewer.this,
                freshDeclaration, openFirstResult, showMappingResourceAfterOpen);
            if (freshProject != null) {
                String loginName = this.getContext().getApplication().getUserLoginName();
                MappingUtil.writeOpenLogObject(freshProject.getProjectDirectory(), loginName);
                // The optimize wizard runs only after a successful open, never when opening
                // failed.
                if (createLocalSearchIndex) {
                    getContext().openWizard("OptimizeMappingResource", null);
                }
            }
            return freshProject;
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while open Mapping Resource");
        }
        return null;
    }

    /**
     * Replace the given mapping resource.
     *
     * @return null when worked, a message with description for error, if error.
     */
    @Override
    public final String replaceRun(String configurationName, String runLocation) {
        try {
            if (configurationName == null || runLocation == null) {
                Message.printError("PanoramaViewer", "No input for replace Mapping Resource.");
                return "No input for replace Mapping Resource.";
            }
            ProjectDeclaration[] oldDeclarations = getRuns();
            if (oldDeclarations == null || oldDeclarations.length == 0) {
                Message.printError("PanoramaViewer", "No existing Mapping Resources to replace.");
                return "No existing Mapping Resources to replace.";
            }
            Message.print("PanoramaViewer",
                "Replace Mapping Resource from '" + configurationName + "' to '" + runLocation + "'");

            File f = new File(runLocation);
            File fileLine = f.getParentFile();
            // The run name is the name of the folder that holds the project file. Example:
            // "/data/runA/project.xml" gives "runA". A path without a parent folder throws, and
            // that is reported as the generic error below.
            String runNewName = fileLine.getName();
            Message.print("PanoramaViewer", "New name to use = " + runNewName);

            String runNewNameUsed = isNameRunAlreadyInUse(oldDeclarations, runNewName);
            String runNewLocationUsed = isLocationRunAlreadyInUse(oldDeclarations, f.getPath());
            // Name and location both taken means this run is already registered. The name alone
            // being taken is refused. The location alone being taken is allowed, and the
            // replacement goes ahead.
            if (runNewNameUsed != null && runNewLocationUsed != null) {
                String message = "This Mapping Resource is already available.";
                Message.print("PanoramaViewer", message);
                return message;
            }

            if (runNewNameUsed != null) {
                String message = "This name is already in use.";
                Message.print("PanoramaViewer", message);
                return message;
            }

            Message.print("PanoramaViewer", "The location to the Mapping Resource not exists, "
                + "so we can use the new location.");

            File f2 = new File(configurationName);
            File fileLine2 = f2.getParentFile();
            String oldRunName = fileLine2.getName();
            Message.print("PanoramaViewer", "Not found Mapping Resource name = " + oldRunName);
            boolean isFound = false;
            for (int i = 0; i < oldDeclarations.length; i++) {
                ProjectDeclaration declaration = oldDeclarations[i];
                String name = declaration.getName();
                // The old run is matched by its folder name, ignoring case; only the first match
                // is replaced.
                if (name.equalsIgnoreCase(oldRunName)) {
                    Message.print("PanoramaViewer", "We have the Mapping Resource with name = " + name);
                    Project closeProject = this.getProject();
                    if (closeProject != null) {
                        File fileProjectSelected = closeProject.getProjectFile();
                        // The open project is closed before its declaration is removed, but only
                        // when it is the run being replaced.
                        if (fileProjectSelected.getPath().equals(declaration.getProjectFile())) {
                            closeProject();
                        }
                    }

                    Message.print("PanoramaViewer",
                        "Remove Mapping Resource (when replacing) = " + declaration.getProjectFile());
                    // The old run is removed and the new one added before the open is tried, so if
                    // opening fails those changes stay in place and "not done" is returned.
                    removeRun(declaration);

                    Properties properties = new Properties();
                    properties.setProperty("ProjectFile", f.getPath());
                    ProjectDeclaration newDeclaration = new ProjectDeclaration(runNewName, properties);
                    Message.print("PanoramaViewer", "Adding new declaration '" + f.getPath() + "'");
                    addRun(newDeclaration, true);
                    final Project freshProject = ChooseRunStep.openProject(
                        PanoramaViewer.this, newDeclaration, true, false);
                    if (freshProject != null) {
                        String loginName = this.getContext().getApplication().getUserLoginName();
                        MappingUtil.writeOpenLogObject(freshProject.getProjectDirectory(), loginName);
                        getContext().openWizard("OptimizeMappingResource", null);
                        isFound = true;
                    }
                    break;
                }
            }
            // Null means success; any string is a message for the user. No matching old run also
            // gives "not done".
            return isFound ? null : "Replace Mapping Resource not done.";
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while replacing Mapping Resource.");
        }
        return "Error while replacing Mapping Resource.";
    }

    /**
     * Create a new Mapping Resource with the given name and project file.
     *
     * @return true if the project file exists and the declaration was handed over to be added
     */
    @Override
    public final boolean createRun(String runNewName, File file, boolean runAlreadyInResources) {
        try {
            if (runNewName == null || file == null) {
                return false;
            }

            if (!file.exists()) {
                return false;
            }

            Message.print("PanoramaViewer",
                "Create Mapping Resource with name '" + runNewName + "' and project-file '" + file.getPath() + "'");

            Properties properties = new Properties();
            properties.setProperty("ProjectFile", file.getPath());
            ProjectDeclaration newDeclaration = new ProjectDeclaration(runNewName, properties);
            Message.print("PanoramaViewer", "Adding Mapping Resource declaration");
            // addRun handles its own exceptions, so true here only means the declaration was
            // handed over, not that the server accepted it.
            addRun(newDeclaration, runAlreadyInResources);
            
            return true;
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while creating Mapping Resource");
        }
        return false;
    }

    /**
     * Adds the specified Mapping Resource to Mapping Resources.
     *
     * @param declaration The declaration of the Mapping Resource.
     * @param informControlPanel Whether the catalog listeners are informed of the added run.
     */
    public final void addRun(ProjectDeclaration declaration, boolean informControlPanel) {
        try {
            I_Service extensionManager = getContext().getExtensionServer();
            String loginId = getContext().getApplication().getServerLogin().getLoginId();
            extensionManager.process(
                    new AddRunRequest(loginId, declaration));
            // Catalog listeners are told only after the add request returned without an exception.
            // Failures are logged and never reach the caller.
            if (informControlPanel) {
            	informCatalogListenerWhenChangingRuns(new ProjectDeclaration[]{declaration});
            }
        } catch (Exception ex) {
            Message.printError("PanoramaViewer", ex, "Error while adding Mapping Resource");
        }
    }

    /**
     * Edit the open Mapping Resource by triggering the setup (or annotations setup) action.
     * Nothing happens for a group project.
     */
    @Override
    public final void editRun(boolean annotations, String annotationsStepName, boolean activeMeasure) {
    	try {
	        final Project freshProject = getProject();
	
	        if (freshProject == null) {
	            Message.print("PanoramaViewer", "No Mapping Resource is open!");
	            return;
	        }
	        ProjectType type = freshProject.getType();
	        // A group project is skipped without any message.
	        if (!(type instanceof GroupProject)) {
	            JButton component;
	            if (annotations) {
	                component = (JButton) getAction("setup_annotations");
	            } else {
	                component = (JButton) getAction("setup");
	            }
	            // Set only after getAction, because every getAction call resets
	            // annotationsStepName to null and active to false; assigning these before the
	            // lookup would lose both values.
	            this.annotationsStepName = annotationsStepName;
	            this.active = activeMeasure;
	            if (component != null) {
	                // doClick fires the button's action listeners, so the setup runs as if the
	                // user had pressed the button.
	                component.doClick();
	            }
	        }
    	} catch (Exception ex) {
    		Message.printError("PanoramaViewer", ex, "Error while editing Mapping Resource");
    	}
    }
    @Override
    public final void generateDataRun() {
        getContext().openWizard("GenerateDataMappingResource", null);
    }

    @Override
    public final void optimizeImageryRun() {
        getContext().openWizard("ProcessImageryMappingResource", null);
    }

    @Override
    public final void createTemplate() {
        // The same wizard as generateDataRun, started in template mode.
        getContext().openWizard("GenerateDataMappingResource", "Template");
    }

    @Override
    public final void importProcessRun() {
        getContext().openWizard("OptimizeMappingResource", null);
    }

    @Override
    public final void openRunWizard() {
        // Errors from the wizard are logged and swallowed, so callers get no failure signal.
        try {
            openRun();
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while open Mapping Resource wizard");
        }
    }

    /**
     * Remove a Mapping Resource.
     */
    @Override
    public final void removeRun(ProjectDeclaration runDeclaration) {
        try {
            // The single run is wrapped so that it takes the same log-write, request and notify
            // path as a batch. Errors are already logged inside removeRuns.
            ProjectDeclaration[] projectDeclarations = new ProjectDeclaration[] { runDeclaration };
            removeRuns(projectDeclarations);

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while removing Mapping Resource");
        }
    }

    /**
     * Remove list with Mapping Resources.
     */
    @Override
    public final void removeRuns(ProjectDeclaration[] declarations) {
        // A remove log is written into each run's directory before the single server request is
        // sent. If any declaration throws, no request is sent and the listener is not told. Logs
        // already written for earlier runs remain.
        try {
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Remove run Request
            String[] runNames = new String[declarations.length];
            for (int i = 0; i < runNames.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                String runName = declaration.getName();
                runNames[i] = runName;
                
                // Write remove log object
                File runDirectory = new File(declaration.getProjectFile()).getParentFile();
                String createUser = getContext().getApplication().getUserLoginName();
                MappingUtil.writeRemoveLogObject(runDirectory, createUser);
            }
            // All names go in one request. The catalog listener is informed only after this call
            // returns without an exception.
            extensionService.process(new RemoveRunRequest(login, runNames));

            // Inform opened catalog listener. remove the selected runs.
            informCatalogListenerWhenRemovingRuns(declarations);
            
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while remove list with Mapping Resources");
        }
    }

    /**
     * Get from server the Mapping Resource declaration.
     * 
     * @param mappingRunName
     *            The name of the run or the location of the run.
     * @return The declaration or null
     */
    @Override
    public final ProjectDeclaration findProject(String mappingRunName) {
        // Same request as findRun. The argument may be a name or a location, and it is passed to
        // the server unchanged.
        if (mappingRunName == null)
            return null;
        try {
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Get one run Request. Return null if run not exists
            String projectLocation = mappingRunName;
            Message.print("PanoramaViewer", "Find Mapping Resource : " + projectLocation);
            GetRunRequest getRequest = new GetRunRequest(login, projectLocation);
            GetRunReply getReply = (GetRunReply) extensionService.process(getRequest);
            ProjectDeclaration declaration = getReply.getProjectDeclaration();
            if (declaration == null)
                return null;
            Message.print("PanoramaViewer", "OK find Mapping Resource");
            return declaration;

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while find project");
            return null;
        }
    }

    /**
     * Get from server the Mapping Resource declaration.
     * 
     * @param runName
     *            The name of the run.
     * @return The declaration or null
     */
    @Override
    public final ProjectDeclaration findRun(String runName) {
        if (runName == null)
            return null;
        try {
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Get one run Request. Return null if run not exists
            GetRunRequest getRequest = new GetRunRequest(login, runName);
            GetRunReply getReply = (GetRunReply) extensionService.process(getRequest);
            ProjectDeclaration declaration = getReply.getProjectDeclaration();
            if (declaration == null)
                return null;
            Message.print("PanoramaViewer", "OK find Mapping Resource");
            return declaration;

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while finding Mapping Resource");
            return null;
        }
    }

    /**
     * Check if a Mapping Resource exists on the server.
     * 
     * @param runName
     *            The name of the run.
     * @return If the Mapping Resource exists, or null on error.
     */
    @Override
    public final Boolean isRun(String runName) {
        // The result has three states: true or false from the server, and null when the name is
        // null or the request fails.
        if (runName == null)
            return null;
        try {

            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Get one run Request. Return null if run not exists
            GetRunRequest getRequest = new GetRunRequest(login, runName);
            GetRunReply getReply = (GetRunReply) extensionService.process(getRequest);
            ProjectDeclaration declaration = getReply.getProjectDeclaration();

            if (declaration != null)
                return true;
            else
                return false;

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while check Mapping Resource");
            return null;
        }

    }

    /**
     * Get a list with all runs.
     * 
     * @return A list with ProjectDeclarations
     */
    @Override
    public final ProjectDeclaration[] getRuns() {
        // Stays null if the request fails. Callers must treat null as "unknown", not as an empty
        // list.
        ProjectDeclaration[] declarations = null;
        try {
            Message.print("PanoramaViewer", "Get Mapping Resources from server");
            
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // List runs Request
            ListRunsRequest listRequest = new ListRunsRequest(login, false);
            ListRunsReply listReply = (ListRunsReply) extensionService.process(listRequest);
            declarations = listReply.getProjectDeclarations();

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while get Mapping Resources");
        }
        return declarations;
    }

    /**
     * Names are compared ignoring case. The returned value is the stored spelling, which may
     * differ in case from runName. runName must be non-null whenever declarations is non-null.
     */
    public final String isNameRunAlreadyInUse(ProjectDeclaration[] declarations, String runName) {
        if (declarations == null) 
            return null;
        Message.print("PanoramaViewer", "Check if the Mapping Resource name '" + runName + "' already in use (" + declarations.length + " runs).");
        for (int i = 0; i < declarations.length; i++) {
            ProjectDeclaration declaration = declarations[i];
            String name = declaration.getName();
            if (runName.equalsIgnoreCase(name))
                return name;
        }
        return null;
    }
    
    /**
     * The location is matched case-insensitively against the declaration's project file as a whole
     * string. Paths that differ only in separators or relative form are not treated as equal.
     */
    public final String isLocationRunAlreadyInUse(ProjectDeclaration[] declarations, String runLocation) {
        if (declarations == null) 
            return null;
        Message.print("PanoramaViewer", "Check if the location of the Mapping Resource already in use (" + declarations.length + " runs) --> " + runLocation);
        for (int i = 0; i < declarations.length; i++) {
            ProjectDeclaration declaration = declarations[i];
            String name = declaration.getName();
            String location = declaration.getProjectFile();
            Message.print("PanoramaViewer", "Check project file if already in use = " + location);
            if (runLocation.equalsIgnoreCase(location)) {
                Message.printError("PanoramaViewer", "The location of the Mapping Resource already in use --> " + name);
                return name;
            }
        }
        return null;
    }


    /**
     * Return the name of the Mapping Resource if we found it already in use otherwise null.
     * 
     * @param runNameOrLocation
     *            The name or absolute path from Mapping Resource.
     * @param isRunName
     *            If runNameOrLocation is the name only (true) otherwise (false) is the absolute path.
     * @return The Mapping Resource declaration name or null.
     */
    @Override
    public final String checkRunAlreadyInUse(String runNameOrLocation, boolean isRunName) throws Exception {
        if (runNameOrLocation == null)
            return null;
        // getRuns returns null when the server call fails. The check then reports null, which
        // means "not in use" even though nothing was compared.
        ProjectDeclaration[] declarations = getRuns();
        if (declarations == null)
            return null;

        if (isRunName) {
            // Check run name is not used already
            String usedRun = isNameRunAlreadyInUse(declarations, runNameOrLocation);
            if (usedRun != null) {
                return usedRun;
            }
        } else {
            // Check the location run is not used already
            String usedRun = isLocationRunAlreadyInUse(declarations, runNameOrLocation);
            if (usedRun != null) {
                return usedRun;
            }
        }
        return null;
    }

    /**
     * Get the server Mapping Resource Project.
     * 
     * @param runName
     *            The name or the location of the run
     * @return The project or null
     */
    @Override
    public final Project getRun(String runName) throws Exception {
        // Unlike the find methods, failures of the data-path request propagate to the caller as
        // exceptions. A lookup miss, a null reply, a missing directory or a failed load yields
        // null.
        ProjectDeclaration declaration = findRun(runName);
        if (declaration == null)
            return null;

        // Return the userdatapath
        I_Service extensionService = getContext().getExtensionServer();
        GetDataPathRequest userdatapath = new GetDataPathRequest();
        GetDataPathReply datapathReply = (GetDataPathReply) extensionService.process(userdatapath);
        if (datapathReply == null)
            return null;

        // The directory of all runs
        File runDirectory = new File(datapathReply.getPath(), "runs");
        if (!runDirectory.exists())
            return null;

        // The run manager
        String name = declaration.getName();
        // Both directory arguments are the "runs" directory here, whereas getProject passes
        // "projects" and "runs".
        ServerProjectManager projectManager = new ServerProjectManager(null, runDirectory, runDirectory);
        ServerProject run = projectManager.loadProject(name);
        if (run == null)
            return null;

        // Get the opc project
        Project serverProject = run.getProject();
        return serverProject;
    }

    /**
     * Get the server Mapping Resource Project.
     * 
     * @param runNameOrLocation
     *            The name or the location of the run
     * @return The project or null
     */
    @Override
    public final Project getProject(String runNameOrLocation) throws Exception {
        ProjectDeclaration declaration = findProject(runNameOrLocation);
        if (declaration == null)
            return null;

        // Return the userdatapath
        I_Service extensionService = getContext().getExtensionServer();
        GetDataPathRequest userdatapath = new GetDataPathRequest();
        GetDataPathReply datapathReply = (GetDataPathReply) extensionService.process(userdatapath);
        if (datapathReply == null)
            return null;

        // The directory of all projects
        File projectDirectory = new File(datapathReply.getPath(), "projects");
        if (!projectDirectory.exists())
            return null;

        // The directory of all runs
        File runDirectory = new File(datapathReply.getPath(), "runs");
        if (!runDirectory.exists())
            return null;

        // The run manager
        String runName = declaration.getName();
        ServerProjectManager projectManager = new ServerProjectManager(null, projectDirectory, runDirectory);
        ServerProject run = projectManager.loadProject(runName);
        if (run == null)
            return null;

        // Get the opc project
        Project serverProject = run.getProject();
        return serverProject;
    }

    /**
     * If the ICatalogMappingListener object is not null inform it of the changed run.
     */
    @Override
    public final void informCatalogListener(Project project) {
        if (project == null)
            return;
        // Without a listener the change is dropped, not queued. The listener always receives a
        // one-element array.
        if (catalogMappingListener == null)
            return;
        ProjectDeclaration declaration = project.getDeclaration();
        ProjectDeclaration[] declarationArray = new ProjectDeclaration[] { declaration };
        catalogMappingListener.changeRuns(this, declarationArray);
    }

    /**
     * If the ICatalogMappingListener object is not null pass the archive state of the declaration on to it.
     */
    @Override
    public final void archive(ProjectDeclaration declaration, boolean archive) {
        if (declaration == null)
            return;
        if (catalogMappingListener == null)
            return;
        // The archive flag is forwarded as given. Without a listener it is dropped.
        catalogMappingListener.archive(this, declaration, archive);
    }
    
    /**
     * Get the preference of fill the depth buffer default.
     */
    public final boolean getFillDepthBufferDefault() {
        // Is the fill depth buffer default property true
        DataKey extensionProperties = context.getExtensionProperties();
        // Defaults to true when the configuration or the key is missing. Only the value "false",
        // in any case, turns it off, and any other value keeps true.
        if (extensionProperties == null) {
            Message.printWarning("PanoramaViewer", "No panorama extension configuration");
            return true;
        }
        DataKey fillDepthBufferN = extensionProperties.getChild("Fill.Depth.Buffer.Default");
        if (fillDepthBufferN == null) {
            Message.printWarning("PanoramaViewer", "No panorama fill-depth-buffer-default configuration");
            return true;
        }
        Message.print("PanoramaViewer", "Panorama fill-depth-buffer-default configuration is '" + fillDepthBufferN.getValue() + "'");
        if (fillDepthBufferN.getValue().equalsIgnoreCase("false")) {
            return false;
        }
        return true;
    }

    /**
     * Get the property 'Project.StorageLocation.Userdatapath'. - true, the user project storage location is in your user-data-path. There
     * the user can save the project file. - false, the project file is always saved in a fixed project location.
     */
    public final boolean isProjectStorageLocationUserdatapath() {
        // Defaults to false when the configuration or the key is missing. Only the value "true",
        // in any case, turns it on.
        DataKey extensionProperties = context.getExtensionProperties();
        if (extensionProperties == null) {
            Message.printWarning("PanoramaViewer", "No panorama extension configuration");
            return false;
        }
        DataKey projectLocation = extensionProperties.getChild("Project.StorageLocation.Userdatapath");
        if (projectLocation == null) {
            Message.printWarning("PanoramaViewer", "No 'Project storage location userdatapath' configuration");
            return false;
        }
        Message.print("PanoramaViewer", "'Project storage location userdatapath' configuration is '" + projectLocation.getValue() + "'");
        if (projectLocation.getValue().equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Get the label of the point cloud or ortho import task.
     */
    public final String getLabel(ProcessTask task) {
        String shortName = getContext().getExtensionHome().getName();

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_PointCloud")) {
            try {
                File runFile = task.getRunFile();
                if (runFile == null)
                    return "No Mapping Resource file found!";
                String runlocation = runFile.getPath();
                ProjectDeclaration currentProject = findRun(runlocation);
                if (currentProject == null)
                    return "No Mapping Resource '" + runFile.getName() + "' found!";

                // The run directory
                File runPath = runFile.getParentFile();
                String labelStr = "";

                // The directory where we should find the point cloud
                int version = Project.getVersion(runPath);
                File pointcloudDirectory = Project.getPointCloudFileDirectory(version, runPath);
                // If the point cloud directory does not exist, the label stays the empty string
                // rather than null.
                if (pointcloudDirectory.exists()) {
                    boolean isOpc = false;
                    // If even one .opc file is in the directory, only the .opc files there are
                    // counted and the task's source files are ignored.
                    File[] files = pointcloudDirectory.listFiles();
                    long numpoints = 0;
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file.getPath().endsWith(".opc")) {
                            isOpc = true;
                            numpoints += MappingUtil.getPointCount(file.getPath());
                        }
                    }
                    if (isOpc) {
                        // Integer division truncates to whole millions, so 2,500,000 points shows
                        // as "2m opc" and anything under 1,000,000 shows as "0m opc".
                        labelStr = numpoints / 1000000 + "m opc";
                    } else {
                        // Without .opc output, the label falls back to the task's source files
                        // that still exist. The extension shown is the one from the last existing
                        // file in the list.
                        ArrayList pointcloudFiles = task.getPointcloudFiles();
                        numpoints = 0;
                        String extension = "";
                        for (int i = 0; i < pointcloudFiles.size(); i++) {
                            String file = (String) pointcloudFiles.get(i);
                            File f = new File(file);
                            if (f.exists()) {
                                extension = Files.getExtension(f.getPath());
                                numpoints += MappingUtil.getPointCount(f.getPath());
                            }
                        }
                        // Same truncation as above. If none of the source files exist, the label
                        // is "0m " with an empty extension.
                        labelStr = numpoints / 1000000 + "m " + extension;
                    }
                }
                return labelStr;

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while get label 'Import_PointCloud'");
                return "Error";
            }
        }

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_Ortho")) {
            try {
                File runFile = task.getRunFile();
                if (runFile == null)
                    return "No Mapping Resource file found!";
                String runlocation = runFile.getPath();
                ProjectDeclaration currentProject = findRun(runlocation);
                if (currentProject == null)
                    return "No Mapping Resource '" + runFile.getName() + "' found!";

                // The run directory
                File runPath = runFile.getParentFile();
                if (runPath.exists()) {
                    boolean isOrtho = OrthoUtils.hasOrthoDirectory(runPath);
                    if (isOrtho) {
                        isOrtho = OrthoUtils.hasOrthoFile(runPath);
                        if (isOrtho) {
                            // The ortho directory is checked before the ortho file, so the three
                            // labels tell apart a missing directory, an empty one, and an existing
                            // ortho.
                            return "Ortho exists";
                        } else {
                            return "No ortho found";
                        }
                    } else {
                        return "No ortho directory found";
                    }
                } else {
                    return TaskSeriesManager.MESSAGE_12;
                }
            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while get label 'Import_Ortho'");
                return "Error";
            }

        }
        // Task types other than the two import types get a null label.
        return null;
    }

    /**
     * Process the related task, to start the import task.
     */
    public final void processTask(ProcessTask task) {
        String shortName = getContext().getExtensionHome().getName();

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_PointCloud")) {
            try {
                // The run directory
                File runFile = task.getRunFile();
                String runlocation = runFile.getPath();

                // The Mapping Resource declaration
                Message.print("PanoramaViewer", "Find Mapping Resource : " + runlocation);
                ProjectDeclaration projectDeclaration = findRun(runlocation);
                // When the declaration is not found, the method returns without calling
                // setProgress, so the task keeps whatever progress it had.
                if (projectDeclaration == null)
                    return;
                Message.print("PanoramaViewer", "We have a declaration");

                // The Mapping Resource project
                File projectFile = new File(runlocation);
                // A missing run file is reported as PROGRESS_ERROR, which is distinct from the
                // PROGRESS_FAILED used for import failures.
                if (!projectFile.exists()) {
                    Message.printWarning("PanoramaViewer", "Error while importing point cloud file!");
                    task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
                    return;
                }

                // The point cloud files
                String[] pointcloudFiles = task.getPointcloudFileNames();

                // The point cloud output directory
                File projectDirectory = projectFile.getParentFile();
                // The import writes into a "pointcloud" directory next to the run file. The
                // version read from the same directory decides the isVersion2 flag passed to the
                // importer.
                File outputDirectory = new File(projectDirectory, "pointcloud");

                // Get the file version
                int version = Project.getVersion(projectDirectory);
                Message.print("PanoramaViewer", "Version : " + version);
                boolean isVersion2 = Project.isVersion2(version);

                // Import task for point cloud
                ProgressMonitor progressMonitor = task.getProgressMonitor();
                ImportPointCloud2 importPointCloud = new ImportPointCloud2(pointcloudFiles, outputDirectory.getAbsolutePath(), isVersion2,
                        progressMonitor);
                Code result = null;
                try {
                    // Process import task
                    result = importPointCloud.processFiles();
                } catch (Exception e) {
                    Message.printError("PanoramaViewer", e, "Error while importing point cloud");
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return;
                }

                // Imported point cloud successful
                if (result == null) {
                    Message.print("PanoramaViewer", "Imported point cloud successful");

                    // Set success
                    task.setProgress(TaskSeriesManager.PROGRESS_READY);
                    return;
                }
                // Codes are compared by identity, so they must be the shared constants from
                // OPCFile. A CRS error ends as PROGRESS_FAILED, the same as an unknown code, but
                // gets its own log line.
                if (result == OPCFile.CRS_IS_NOT_GEOGRAPHIC) {
                    Message.print("PanoramaViewer", "Importing point cloud failed : " + result);
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return;
                }
                if (result == OPCFile.CANCELLED_BY_USER) {
                    Message.print("PanoramaViewer", "Cancelled the point cloud import");
                    task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                    return;
                }
                Message.print("PanoramaViewer", "Importing point cloud failed : " + result);
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return;

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while process task 'Import_PointCloud'");
                return;
            }
        }

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_Ortho")) {
            try {
                // The run directory
                File runFile = task.getRunFile();
                String runlocation = runFile.getPath();

                // The Project
                Message.print("PanoramaViewer", "Mapping Resource location : " + runlocation);
                // getRun throws on service errors instead of returning null. Such errors reach the
                // outer catch and set no progress.
                Project applicationProject = getRun(runlocation);
                if (applicationProject == null) {
                    Message.print("PanoramaViewer", "Processing ortho failed, no Mapping Resource found");
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return;
                }

                // Process the import ortho
                ProgressMonitor progressMonitor = task.getProgressMonitor();
                try {
                    ImportTask importTask = task.getImportTask();
                    String directory = importTask.getSourceDirectory();
                    Message.print("PanoramaViewer", "Directory with ortho-image files : " + directory);
                    File projectDirectory = applicationProject.getProjectDirectory();
                    boolean isSuccess = OrthoUtils.createOrthoFile(projectDirectory, directory, progressMonitor);
                    // Every path past this point closes the project exactly once: on a false
                    // result, on an exception, and after success.
                    if (isSuccess == false) {
                        Message.printError("PanoramaViewer", "Process the ortho not successful");
                        task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                        applicationProject.close();
                        return;
                    }
                } catch (Exception e) {
                    Message.printError("PanoramaViewer", e, "Process the ortho not successful");
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    applicationProject.close();
                    return;
                }

                // We should close the project
                applicationProject.close();

                // Set state
                if (progressMonitor.shouldCancel()) {
                    Message.print("PanoramaViewer", "Cancelled the ortho processing");
                    task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                    return;
                }
                Message.print("PanoramaViewer", "Process the ortho successful");
                task.setProgress(TaskSeriesManager.PROGRESS_READY);

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while process task 'Import_Ortho'");
            }

        }

    }

    /**
     * Remove the related task; nothing is done for the import task types.
     */
    public final void removeTask(ProcessTask task) {
        String shortName = getContext().getExtensionHome().getName();

        if (!TaskSeriesManager.correctTaskType(task, shortName, "Import_PointCloud")) {
            TaskSeriesManager.correctTaskType(task, shortName, "Import_Ortho");
        }
    }

    /**
     * Add to catalog listener objects.
     */
    @Override
    public final void addCatalogListener(ICatalogMappingListener catalogListener) {
        // There is a single listener slot, so adding a listener replaces the previous one.
        this.catalogMappingListener = catalogListener;
    }

    /**
     * Remove from catalog listener objects.
     */
    @Override
    public final void removeCatalogListener(ICatalogMappingListener catalogListener) {
        // The slot is cleared whatever listener is passed, even one that was never added.
        catalogMappingListener = null;
    }

    /**
     * When using the wizard to add new projects inform the change listener.
     * 
     * @param projectDeclarations
     *            The new projectDeclarations
     */
    public final void informCatalogListenerWhenChangingRuns(ProjectDeclaration[] projectDeclarations) {
        // No catalog managers opened we can not inform
        if (catalogMappingListener == null) {
            return;
        }
        catalogMappingListener.changeRuns(this, projectDeclarations);
    }

    /**
     * The PanoramaViewer context
     */
    public interface Context {

        /**
         * Gets the TorviBex application
         *
         * @return TorviBex application
         */
        Application getApplication();

        /**
         * Gets the properties of extension
         *
         * @return properties of extension
         */
        DataKey getExtensionProperties();

        /**
         * Gets the server
         *
         * @return server
         */
        I_Service getExtensionServer();

        /**
         * Gets the extension home
         *
         * @return extension home
         */
        File getExtensionHome();

        /**
         * Gets the desktop
         *
         * @return desktop
         */
        UIFDesktop getDesktop();

        /**
         * Gets the mapping sidebar
         *
         * @return mapping sidebar
         */
        MappingSidebar getMappingSidebar();

        /**
         * Shows the object inspector
         *
         * @param mapViewer map viewer
         */
        void showObjectInspector(PanoramaViewer mapViewer);

        /**
         * Gets the main viewport component
         *
         * @param mapViewer map viewer
         * @return main viewport component
         */
        I_ViewportComponent getMainViewportComponent(PanoramaViewer mapViewer);

        /**
         * Gets the data set editor
         *
         * @param mapViewer map viewer
         * @return data set editor
         */
        DataSetEditor getDataSetEditor(PanoramaViewer mapViewer);

        /**
         * Gets the selected data sets
         *
         * @param mapViewer map viewer
         * @return selected data sets
         */
        I_DataSet[] getSelectionDataSets(PanoramaViewer mapViewer);

        /**
         * Customize the new object
         *
         * @param mapViewer     map viewer
         * @param dataSet       data set
         * @param modelDefinition  model definition of object
         * @param object           object
         * @param measurement measurement
         * @return true if object is customized, otherwise false
         */
        boolean customizeNewObject(PanoramaViewer mapViewer, I_DataSet dataSet,
                                   ModelDefinition modelDefinition, SpatialInformationObject object,
                                   PointMeasurement measurement);

        /**
         * Create a snapshot
         *
         * @param mapViewer     map viewer
         * @param viewportComponent viewport component
         * @return true if sanpshot is created, otherwise false
         */
        boolean requestSnapshot(PanoramaViewer mapViewer, Viewer viewportComponent);

        /**
         * Measure the mapping elements
         *
         * @param mapViewer map viewer
         * @return true if mapping elements are measure, otherwise false
         */
        boolean measure(PanoramaViewer mapViewer);

        /**
         * Gets measure state of context
         *
         * @param mapViewer map viewer
         * @return true if context is measuring
         */
        boolean isMeasuring(PanoramaViewer mapViewer);

        /**
         * Gets the root directory of production
         *
         * @return root directory of production
         */
        File getProductionRootDirectory();

        /**
         * Opens the mapping data type
         *
         * @param projectName   project name
         * @param client        orbit client
         * @param errorMessages error messages
         * @return opened mapping data type
         */
        MoMaDataType openProjectDataType(String projectName, I_OrbitClient client,
                                         ArrayList<String> errorMessages) throws Exception;

        /**
         * Closes the mapping data type
         */
        void closeProjectDataType();

        /**
         * Gets the mapping data type
         *
         * @return mapping data type
         */
        MoMaDataType getProjectDataType();

        /**
         * Gets the project manager
         *
         * @return project manager
         */
        ProjectManager getProjectManager();

        /**
         * Gets the current project
         *
         * @return current project
         */
        Project getProject();

        /**
         * Add data set to mapping data type
         *
         * @param dataSetPath data set path
         * @param typeId      typeId
         */
        void addDataSet(String dataSetPath, String typeId) throws Exception;

        /**
         * Add data set to mapping data type
         *
         * @param dataSetName data set name
         * @param typeId      data set type
         * @param location    data set location
         * @param coordinate  coordinate
         * @param user        user
         * @param password    password
         */
        void addDataSet(String dataSetName, String typeId, DataSetLocation location, String coordinate, String user,
                        String password) throws Exception;

        /**
         * Set the project name
         *
         * @param projectName project name
         */
        void setProjectName(String projectName);

        /**
         * Gets the Panorama tab
         *
         * @return Panorama Tab
         */
        PluginPanel getPanoramaTab();

        /**
         * Show the tab Panorama Preferences
         */
        void showPanoramaPreferencesPanel();

        /**
         * Defines if the map scale value can follow the zoom viewpoint action (view synchronization)
         *
         * @return true if the map scale value can follow the zoom viewpoint action
         */
        boolean canFollowZoom();

        /**
         * Defines if the map scale must force the zoom values of all views with the 'Force equal zoom' option
         *
         * @return true if the map scale must force the zoom values of all views
         */
        boolean canForceEqualZoom();

        /**
         * Defines if the views can be displayed in the tab or in an other window
         *
         * @return the display preference of the views
         */
        String showViewsInTab();

        /**
         * Defines if the view synchronization is available
         *
         * @return true if the view synchronization is available
         */
        boolean canSyncViews();

        /**
         * Defines if the map synchronization is available
         *
         * @return true if the map synchronization is available
         */
        boolean canSyncMaps();

        /**
         * Defines if the viewing directions can be displayed in 3D viewers
         *
         * @return true if the viewing directions can be displayed in 3D viewers
         */
        boolean canDisplayViewingDirection();

        /**
         * Defines if the views can be rearranged in the Panorama tab
         *
         * @return true if the views can be rearranged in the Panorama tab, otherwise false
         */
        boolean canRearrangeViews();

        /**
         * Sets the rearrange views
         *
         * @param rearrangeViews rearrange views
         */
        void setRearrangeViews(ArrayList<RearrangeView> rearrangeViews);

        /**
         * Sets the view to maximun or restore it
         *
         * @param view the view
         */
        void setMaximizeOrRestoreView(Component view);

        /**
         * Gets the state of rearrange views maximized
         *
         * @return state of rearrange views maximized
         */
        boolean isRearrangeViewsMaximized();

        /**
         * Gets the reattach button
         *
         * @return the reattach button
         */
        JButton getReattachButton();

        /**
         * Returns if the pixels of an image can be displayed
         *
         * @return true if the pixels of an image can be displayed
         */
        boolean showImagePixels();

        /**
         * Returns if the pixel tags of an image can be displayed
         *
         * @return true if the pixel tags of an image can be displayed
         */
        boolean showTagsImagePixels();

        /**
         * Returns the image pixel color
         *
         * @return the image pixel color
         */
        Color getImagePixelColor();

        /**
         * Returns if the segmentations of an image can be displayed
         *
         * @return true if the segmentations of an image can be displayed
         */
        boolean showSegmentations();

        /**
         * Returns the segmentation color
         *
         * @return the segmentation color
         */
        Color getSegmentationColor();

        /**
         * Returns the transparency value of the segmentation color
         *
         * @return the transparency value of the segmentation color
         */
        double getSegmentationTransparency();

        /**
         * Defines if the opening of the blur and erase extension is available
         *
         * @return true if the opening of the blur and erase extension is available
         */
        boolean isBlurAndEraseExtensionAvailable();

        /**
         * Defines if a resource is visible when a view of Panorama is opened
         *
         * @param resource resource
         * @return true if the resource is visible
         */
        boolean isVisibleAtOpenMappingResource(String resource);

        /**
         * Open a wizard
         *
         * @param resource resource ID
         * @param runDir   Directory of the run
         */
        void openWizard(String resource, String runDir);
    }

    /**
     * Does nothing when no catalog listener is registered.
     */
    public final void informCatalogListenerWhenRemovingRuns(ProjectDeclaration[] runs) {
        if (catalogMappingListener == null) return;
        catalogMappingListener.removeRuns(this, runs);
    }

    /**
     * Gets the user data directory of extension
     *
     * @return user data directory of extension
     */
    private File getUserDataDirectory() {
        // Both the user data path and the extension subdirectory are created on demand. The
        // subdirectory is named after the extension home folder. mkdir creates a single level
        // only.
        String userDataPath = Settings.replaceMetaMappings("<USERDATAPATH>");
        File file = new File(userDataPath);
        if (!file.exists()) {
            file.mkdir();
        }
        // Requires a context whose extension home is set.
        String extensionName = getContext().getExtensionHome().getName();
        file = new File(file, extensionName);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Gets the user template directory of extension
     *
     * @return user template directory of extension
     */
    private File getUserTemplateDirectory() {
        File file = getUserDataDirectory();
        file = new File(file, "template");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Gets the user project directory of extension
     *
     * @return user project directory of extension
     */
    public final File getProjectsUserDirectory() {
        File file = getUserDataDirectory();
        file = new File(file, "projects");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Gets the user point cloud legend file name
     *
     * @return user point cloud legend file name
     */
    public final String getUserPointCloudLegendFileName() {
        File file = getUserDataDirectory();
        file = new File(file, "legend");
        if (!file.exists()) {
            file.mkdir();
        }
        // Only the path is built here. The legend file itself is not created, but its parent
        // directory is.
        file = new File(file, "point_cloud.olg");
        return file.getAbsolutePath();
    }

    /**
     * The name is resolved inside the user template directory. The returned file may not exist.
     */
    @Override
    public final File getProjectTemplate(String name) {
        File file = getUserTemplateDirectory();
        return new File(file, name);
    }

    /**
     * Per File.listFiles, the result is null when the directory cannot be listed.
     */
    @Override
    public final File[] getProjectTemplates() {
        File file = getUserTemplateDirectory();
        return file.listFiles();
    }

    /**
     * Gets the program templates
     *
     * @return program templates
     */
    private File[] getProgramTemplateFiles() {
        // Program templates live under <extension home>/project/template. The result is null when
        // that directory is missing or cannot be listed.
        File file = new File(getContext().getExtensionHome(), "project");
        file = new File(file, "template");
        return file.listFiles();
    }

    /**
     * Checks for an exact, case-sensitive name match against the program templates. Returns false
     * when the program template directory cannot be listed.
     */
    public final boolean isTemplateInProgramDirectory(String s) {
        File[] programFiles = getProgramTemplateFiles();
        if (programFiles == null) return false;
        for (int i = 0; i < programFiles.length; i++) {
            File programTemplateFile = programFiles[i];
            if (programTemplateFile.getName().equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares what the viewer needs before its components exist: the panel that holds the photo
     * viewers, and the program templates missing in the user template directory.
     */
    private void initialize() {
        /* Panel that refreshPanelViewers fills with the photo viewers. */
        viewerPanel = OrbitComponents.createPanel(new BorderLayout());
        /* Templates shipped with the program are copied once to the user directory. */
        copyMissingTemplates();
    }

    /**
     * Copy the missing templates in the user template directory
     */
    private void copyMissingTemplates() {
        // Copies each program template that has no entry of the same name in the user template
        // directory. Existing user templates are never overwritten, even when their content
        // differs. Errors are logged, not thrown.
        try {
            File userTemplateDirectory = getUserTemplateDirectory();
            File[] programFiles = getProgramTemplateFiles();
            if (programFiles != null) {
                Message.print("PanoramaViewer", "Check " + programFiles.length + " template(s) in the program directory");
                for (int i = 0; i < programFiles.length; i++) {
                    File templateFile = programFiles[i];
                    String templateFileName = templateFile.getName();
                    // Check if the template is in the templates directory
                    boolean found = false;
                    // The user directory is listed again for each program template, so entries
                    // copied earlier in this loop are also taken into account.
                    File[] userFiles = userTemplateDirectory.listFiles();
                    for (int j = 0; j < userFiles.length; j++) {
                        File userFile = userFiles[j];
                        String userFileName = userFile.getName();
                        if (templateFileName.equals(userFileName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        File newFile = new File(userTemplateDirectory, templateFileName);
                        Message.print("PanoramaViewer", "Copy directory '" + templateFile + "' to new location '" + newFile + "'");
                        // Each template entry is copied as a directory, under its own name.
                        Files.copyDirectory(templateFile, newFile, true, null);
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while check the templates");
        }
    }

    /**
     * Focuses the photo viewers on a position. Recognised option keys are "fov" (a Double),
     * "getTilt" (a String parsed as a boolean, false by default) and "viewerId" (a String). A
     * value of any other type is ignored, as if absent. Returns null on success and a user-facing
     * message otherwise.
     */
    public final String focusToPosition(CRSCoordinate position, Map<String, Object> optionValues) {
        try {
            Double fov = null;
            Boolean tilt = null;
            String viewerId = null;
            if (optionValues != null) {
                Object fovObject = optionValues.get("fov");
                if (fovObject != null && (fovObject instanceof Double)) {
                    fov = (Double) fovObject;
                }
                Object tiltObject = optionValues.get("getTilt");
                if (tiltObject != null && (tiltObject instanceof String)) {
                    tilt = Numbers.getBoolean((String) tiltObject, false);
                }
                Object viewerObject = optionValues.get("viewerId");
                if (viewerObject != null && (viewerObject instanceof String)) {
                    viewerId = (String) viewerObject;
                }
            }
            // An absent tilt option is passed as false.
            if (tilt == null) {
                addPhotoAt(position, false, fov, viewerId);
            } else {
                addPhotoAt(position, tilt, fov, viewerId);
            }
            // Checked after the add, so the message reports that no viewer exists even after the
            // attempt to show the photo.
            if (getViewerCount() == 0) {
                return "No viewer opened";
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while focus to position.");
            return "Error while focus to position";
        }
    }

    /**
     * This viewer always reports itself as a first-class provider.
     */
    public final boolean isFirstClassProvider() {
        return true;
    }

    /**
     * Finds a ground point below a Map2D position: the project point cloud is tried first, then
     * the DEM. precedenceFiles is shared between callers and each source file is added before it
     * is queried, so a file already in the list is skipped and a file that yields no intersection
     * still stays in it. Returns null when no project data type is open, when neither source gives
     * an intersection, or on any exception.
     */
    public final ViewGroundPosition createGroundPositionWithMap2DCoordinate(String appendText, CRSCoordinate map2DPosition,
                                                                            boolean withPointCloud, boolean withDem,
                                                                            ArrayList<String> precedenceFiles) {
        try {
            MoMaDataType mappingDataType = getProjectDataType();
            if (mappingDataType == null) return null;
            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get ground position with Map2D coordinate");
            if (withPointCloud) {
                Project project = mappingDataType.getProject();
                if (project != null) {
                    if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get Point Cloud intersection");
                    ProjectType type = project.getType();
                    I_DataSet dataSet = type.getDataSet("PointCloud");
                    if (dataSet != null) {
                        String pointCloudFileName = new File(dataSet.getDataSetName()).getAbsolutePath();
                        // Paths are compared in absolute form, so the same file reached through
                        // different relative paths still counts as one entry in precedenceFiles.
                        if (!precedenceFiles.contains(pointCloudFileName)) {
                            precedenceFiles.add(pointCloudFileName);

                            // The point cloud tools are loaded by class name, so this class has no
                            // compile-time dependency on them. Any failure to load or instantiate
                            // them goes to the outer catch, which returns null for the whole
                            // lookup.
                            ZRangeProvider orbitXPointCloud = (ZRangeProvider) Class.forName("com.torvibex.orbitx.pointcloud.util.SpatialTools").newInstance();
                            if (orbitXPointCloud != null) {
                                Coordinate map2DCoordinate = map2DPosition.getCoordinate();
                                // The range is queried in the CRS of the given position, using its
                                // X and Y.
                                Range range = orbitXPointCloud.getBoxZRangeXYDesktop(pointCloudFileName,
                                        map2DPosition.getCRS(), map2DCoordinate.getX(), map2DCoordinate.getY(), 1.0d);
                                // Only a valid range is used. The lowest Z it reports becomes the
                                // ground height, while X, Y and CRS are kept from the input
                                // position.
                                if (range != null && range.isValid()) {
                                    if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found Point Cloud intersection");
                                    CRSCoordinate sceneCoordinate = new CRSCoordinate(map2DPosition.getCRS(), new Coord3dDouble(map2DCoordinate.getX(), map2DCoordinate.getY(), range.getMin()));
                                    return new ViewGroundPosition("Point Cloud intersection in " + getMappingDescription(), pointCloudFileName, sceneCoordinate);
                                }
                            }
                        }
                    }
                }
            }
            // The DEM is tried only when the point cloud step did not already return a position.
            if (withDem) {
                if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get DEM intersection");
                DEMDataType demDataType = mappingDataType.getDtmDataType();
                if (demDataType != null) {
                    String demFileName = new File(demDataType.getLocation().getLocation()).getAbsolutePath();
                    if (!precedenceFiles.contains(demFileName)) {
                        precedenceFiles.add(demFileName);
                        CRSCoordinate sceneCoordinate = DemUtils.getDemIntersection(demDataType, map2DPosition);
                        if (sceneCoordinate != null) {
                            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found DEM intersection");
                            return new ViewGroundPosition("DEM intersection in " + getMappingDescription(), demFileName, sceneCoordinate);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating ground position with Map2D coordinate.");
            return null;
        }
    }

    /**
     * Resolves a pixel of a 3D viewer against the project DEM. It follows the same precedenceFiles
     * rule as the Map2D variant and returns null when no project data type is open, when there is
     * no DEM or intersection, or on error.
     */
    public final ViewGroundPosition createGroundPositionWithView3DPixelCoordinate(String appendText,
                                                                                  MapViewer viewer, int x, int y,
                                                                                  boolean withPointCloud, boolean withDem,
                                                                                  ArrayList<String> precedenceFiles) {
        try {
            MoMaDataType mappingDataType = getProjectDataType();
            if (mappingDataType == null) return null;
            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get ground position with pixel coordinate");
            if (withDem) {
                if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get DEM intersection");
                DEMDataType demDataType = mappingDataType.getDtmDataType();
                if (demDataType != null) {
                    String demFileName = new File(demDataType.getLocation().getLocation()).getAbsolutePath();
                    if (!precedenceFiles.contains(demFileName)) {
                        precedenceFiles.add(demFileName);
                        CRSCoordinate sceneCoordinate = DemUtils.getDemIntersection(demDataType, viewer, x, y);
                        if (sceneCoordinate != null) {
                            if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found DEM intersection");
                            return new ViewGroundPosition("DEM intersection in " + getMappingDescription(), demFileName, sceneCoordinate);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating ground position with pixel coordinate.");
            return null;
        }
    }

    /**
     * Returns a ground Z only for a viewer that belongs to this group. Viewers are matched by
     * reference, not by equality, and any other viewer gives null. Both lookups run only when
     * withDem is true: the DEM intersection first, then the project reference Z.
     */
    public final Double calculateGroundHeight(String appendText, MapViewer viewer, int xPixel,
                                              int yPixel, boolean withPointCloud, boolean withDem,
                                              ArrayList<String> precedenceFiles) {
        try {
            MoMaDataType mappingDataType = getProjectDataType();
            if (mappingDataType == null) return null;
            Viewer[] viewers = getViewers();
            for (int i = 0; i < viewers.length; i++) {
                if (viewers[i] == viewer) {
                    if (withDem) {
                        if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get DEM intersection");
                        DEMDataType demDataType = mappingDataType.getDtmDataType();
                        if (demDataType != null) {
                            String demFileName = new File(demDataType.getLocation().getLocation()).getAbsolutePath();
                            if (!precedenceFiles.contains(demFileName)) {
                                precedenceFiles.add(demFileName);
                                CRSCoordinate sceneCoordinate = DemUtils.getDemIntersection(demDataType, viewer, xPixel, yPixel);
                                if (sceneCoordinate != null) {
                                    if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found DEM intersection");
                                    return sceneCoordinate.getCoordinate().getZ();
                                }
                            }
                        }
                        // Reached when there is no DEM, when the DEM file is already in
                        // precedenceFiles, or when the pixel has no DEM intersection.
                        if (appendText != null) Message.print("PanoramaViewer", appendText + " : Try to get reference Z");
                        Project project = mappingDataType.getProject();
                        if (project != null) {
                            String valueZ = project.hasPropertyReferenceZ();
                            if (valueZ != null) {
                                if (appendText != null) Message.print("PanoramaViewer", appendText + " : Found reference Z");
                                // The reference Z is kept as a string on the project. 0.0 is
                                // passed as the fallback value for the conversion.
                                return Numbers.getDouble(valueZ, 0.0d);
                            }
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while calculate ground height.");
            return null;
        }
    }

    /**
     * This overload always returns null.
     */
    public final Double calculateGroundHeight(String appendText, I_ViewportComponent viewportComponent,
                                              CRSCoordinate map2DCoordinate, boolean withPointCloud, boolean withDem,
                                              ArrayList<String> precedenceFiles) {
        return null;
    }

    public final void activatedFunction(ViewportFunctionManager sender) throws Exception {

    }

    public final void deactivatingFunction(ViewportFunctionManager sender) throws Exception {

    }

    /**
     * Forwards a triggered select or pan function to every open photo viewer. The 2D manager is
     * matched against the 2D function classes, and the 3D and GL managers against the 3D classes.
     * Both map to the same PhotoViewer callbacks. Other managers and other function types are
     * ignored.
     */
    public final void triggeringFunction(ViewportFunctionManager sender) throws Exception {
        // No photo viewer is open, so there is nothing to notify.
        if (this.photoViewers.size() == 0) return;
        if (this.desktop.getViewportFunctionManager2D() == sender) {
            ViewportFunction function = sender.getActiveFunction();
            if (function instanceof SelectFunction) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.switchToSelectFunction();
                }
            } else if (function instanceof PanFunction) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.switchToPanFunction();
                }
            }
        } else if (this.desktop.getViewportFunctionManager3D() == sender || this.desktop.getViewportFunctionManagerGL() == sender) {
            ViewportFunction function = sender.getActiveFunction();
            if (function instanceof SelectFunction3D) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.switchToSelectFunction();
                }
            } else if (function instanceof PanFunction3D) {
                for (PhotoViewer photoViewer : this.photoViewers) {
                    photoViewer.switchToPanFunction();
                }
            }
        }
    }

}
