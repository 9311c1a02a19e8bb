package com.torvibex.app.ext.parallel_extraction.control;

import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.ext.parallel_extraction.ParallelExtractionExtension;
import com.torvibex.app.ext.parallel_extraction.datatype.ParallelExtractionDataType;
import com.torvibex.app.ext.parallel_extraction.manager.MoveDetectorManager;
import com.torvibex.app.ext.parallel_extraction.model.FeatureCoordinate;
import com.torvibex.app.ext.parallel_extraction.model.FeaturePoint;
import com.torvibex.app.ext.parallel_extraction.model.SliceObject;
import com.torvibex.app.ext.parallel_extraction.overlay.FeatureMap2DOverlay;
import com.torvibex.app.ext.parallel_extraction.overlay.FeatureMap3DOverlay;
import com.torvibex.app.ext.parallel_extraction.overlay.FeaturePanoViewerOverlay;
import com.torvibex.app.ext.parallel_extraction.overlay.FeatureSliceOverlay;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursor;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.slice.SliceViewer;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.tool.Components;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Standard panel for the control of the {@link ParallelExtractionExtension}.
 */
public final class ControlPanel implements IViewerListener, ViewportListener, IPathListener, DataSetList.Listener,
	PlacePointFunction3DListener, ToolAction.Listener, ActionListener, MouseListener, MouseMotionListener, ChangeListener
{
	/** Title of the parallel extraction dialog */
	public static final String PARALLEL_EXTRACTION_DIALOG_TITLE = Settings.getLanguage("parallel_extraction.dialog.title",
		"Parallel Extraction");
	/** Title of the parallel extraction label */
	public static final String PARALLEL_EXTRACTION_LABEL = Settings.getLanguage("parallel_extraction.label", "Par Extract");
	/** Name of the parallel extraction */
	public static final String PARALLEL_EXTRACTION_NAME = Settings.getLanguage("parallel_extraction.name", "Parallel Extraction");

	/** Parent extension */
	private ParallelExtractionExtension extension;
	/** Main component */
	private JPanel componentPanel;
	/** Tab panel */
	private JPanel tabPanel;
	/** No parent panel */
	private JPanel noParentPanel;

	/** First slice action */
	private ToolAction firstSliceAction;
	/** Previous slice action */
	private ToolAction previousSliceAction;
	/** Next slice action */
	private ToolAction nextSliceAction;
	/** Last slice action */
	private ToolAction lastSliceAction;
	/** Delete slice action */
	private ToolAction deleteSliceAction;
	/** Save points action */
	private ToolAction savePointsAction;
	/** Next long step action */
	private ToolAction nextLongStepAction;
	/** Next medium step action */
	private ToolAction nextMediumStepAction;
	/** Next short step action */
	private ToolAction nextShortStepAction;
	/** Snap action */
	private ToolAction snapAction;

	/** Panorama viewer */
	private IPanoramaViewer panoramaViewer;
	/** Slice viewer */
	private SliceViewer sliceViewer;
	/** Slice viewer component */
	private ViewerComponent sliceViewerComponent;

	/** Parallel extraction panel */
	private JPanel parallelPanel;

	/** Thickness slider */
	private JSlider thicknessSlider;
	/** Show on map label */
	private JLabel showOnMapLabel;
	/** Thickness label */
	private JLabel thicknessLabel;
	/** Thickness value label */
	private JLabel thicknessValueLabel;

	/** Slice visible check box */
	private JCheckBox sliceVisibleCheckBox;

	/** Focus views menu item */
	private ViewerMenuItem focusViewsMenuItem;
	/** Interrupt line menu item */
	private ViewerMenuItem interruptLineMenuItem;
	/** Restart line menu item */
	private ViewerMenuItem restartLineMenuItem;
	/** Stop line menu item */
	private ViewerMenuItem stopLineMenuItem;
	/** Ungroup menu item */
	private ViewerMenuItem ungroupMenuItem;
	/** Remove point menu item */
	private ViewerMenuItem removePointMenuItem;
	/** Set direction menu item */
	private ViewerMenuItem setDirectionMenuItem;

	/** Data type */
	private ParallelExtractionDataType dataType;

	/** Place point function */
	private PlacePointFunction3D placePointFunction;

	/** Feature slice overlay */
	private FeatureSliceOverlay featureSliceOverlay;
	/** Feature map 3D overlay */
	private FeatureMap3DOverlay featureMap3DOverlay;
	/** Feature map 2D overlay */
	private FeatureMap2DOverlay featureMap2DOverlay;

	/** Path component */
	private PathComponent pathComponent;

	/** Stop all button */
	private JButton stopAllButton;
	/** Save points button */
	private JButton savePointsButton;
	/** Next long step button */
	private JButton nextLongButton;
	/** Next medium step button */
	private JButton nextMediumButton;
	/** Next short step button */
	private JButton nextShortButton;

	/** First slice button */
	private JButton firstSliceButton;
	/** Previous slice button */
	private JButton previousSliceButton;
	/** Next slice button */
	private JButton nextSliceButton;
	/** Last slice button */
	private JButton lastSliceButton;
	/** Delete slice button */
	private JButton deleteSliceButton;
	/** Snap toggle button */
	private JToggleButton snapToggleButton;

	/** Mouse position */
	private Point mousePoint;
	/** Hovered feature point */
	private FeatureCoordinate hoveredFeaturePoint;
	/** Context feature point */
	private FeatureCoordinate contextFeaturePoint;

	/** Default cursor */
	private Cursor defaultCursor;
	/** Move vertex cursor*/
	private Cursor moveVertexCursor;
	/** No cursor */
	private Cursor noCursor;

	/** Boolean which is set to true when the thickness slider changes value by the program. */
	private boolean updatingThickness;
	/** Is step moved */
	private boolean stepMoved;

	/** Spatial viewers of the panorama viewer */
	private ArrayList<Viewer> spatialViewers;

	/**
	 * The default constructor setups the GUI.
	 *
	 * @param extension_ dedicated extension
	 */
	public ControlPanel(ParallelExtractionExtension extension_)
	{
		// save parameters
		extension = extension_;

		// create tool actions
		this.firstSliceAction = ToolActionFactory.create("", "parallel_extraction.action.first_slice", "First Slice", "", ToolActionFactory
			.loadIcon("wiz_first.png"), this);
		this.previousSliceAction = ToolActionFactory.create("", "parallel_extraction.action.previous_slice", "Previous Slice", "",
			ToolActionFactory.loadIcon("wiz_previous.png"), this);
		this.nextSliceAction = ToolActionFactory.create("", "parallel_extraction.action.next_slice", "Next Slice", "", ToolActionFactory
			.loadIcon("wiz_next.png"), this);
		this.lastSliceAction = ToolActionFactory.create("", "parallel_extraction.action.last_slice", "Last Slice", "", ToolActionFactory
			.loadIcon("wiz_last.png"), this);
		this.deleteSliceAction = ToolActionFactory.create("", "parallel_extraction.action.delete_slice", "Delete Slice", "", ToolActionFactory
			.loadIcon("wiz_cancel.png"), this);
		this.savePointsAction = ToolActionFactory.create("", "parallel_extraction.action.save_points", "Save Points", "", ToolActionFactory
			.loadIcon("wiz_confirm.png"), this);

		this.nextLongStepAction = ToolActionFactory.create("", "parallel_extraction.panel.button.next.distance_long", ">>>", "", this);
		this.nextMediumStepAction = ToolActionFactory.create("", "parallel_extraction.panel.button.next.distance_medium", ">>", "", this);
		this.nextShortStepAction = ToolActionFactory.create("", "parallel_extraction.panel.button.next.distance_short", ">", "", this);
		this.snapAction = ToolActionFactory.create("", "parallel_extraction.panel.button.snap", "Snap", "", this);

		// add actions to the keyboard manager (point placement function)
		KeyboardManager keyboard = this.getKeyboardManager();
		// The keys work through the shared keyboard manager. Snap has no key, because only the
		// toggle button reaches it.
		keyboard.add(this.firstSliceAction);
		keyboard.add(this.previousSliceAction);
		keyboard.add(this.nextSliceAction);
		keyboard.add(this.lastSliceAction);
		keyboard.add(this.deleteSliceAction);
		keyboard.add(this.savePointsAction);

		keyboard.add(this.nextLongStepAction);
		keyboard.add(this.nextMediumStepAction);
		keyboard.add(this.nextShortStepAction);

		// ------------------------------
		// create context menu items for slice viewer 3D
		// ------------------------------

		// focus view menu item
		JMenuItem menuItem1 = OrbitComponents.createMenuItem(Settings.getLanguage("parallel_extraction.panel.menuitem.focus_views", "Focus Views"));
		menuItem1.addActionListener(this);
		this.focusViewsMenuItem = new ViewerMenuItem(menuItem1, true);

		// interrupt menu item
		JMenuItem menuItem2 = OrbitComponents.createMenuItem(Settings.getLanguage("parallel_extraction.panel.menuitem.interrupt_line", "Interrupt Line"));
		menuItem2.addActionListener(this);
		this.interruptLineMenuItem = new ViewerMenuItem(menuItem2, true);

		// restart menu item
		JMenuItem menuItem8 = OrbitComponents.createMenuItem(Settings.getLanguage("parallel_extraction.panel.menuitem.restart_line", "Restart Line"));
		menuItem8.addActionListener(this);
		this.restartLineMenuItem = new ViewerMenuItem(menuItem8, true);

		// stop menu item
		JMenuItem menuItem11 = OrbitComponents.createMenuItem(Settings.getLanguage("parallel_extraction.panel.menuitem.stop_line", "Stop Line"));
		menuItem11.addActionListener(this);
		this.stopLineMenuItem = new ViewerMenuItem(menuItem11, true);

		// ungroup menu item
		JMenuItem menuItem12 = OrbitComponents.createMenuItem(Settings.getLanguage("parallel_extraction.panel.menuitem.ungroup", "Ungroup"));
		menuItem12.addActionListener(this);
		this.ungroupMenuItem = new ViewerMenuItem(menuItem12, true);

		// remove point menu item
		JMenuItem menuItem13 = OrbitComponents.createMenuItem(Settings.getLanguage("parallel_extraction.panel.menuitem.remove_point", "Remove point"));
		menuItem13.addActionListener(this);
		this.removePointMenuItem = new ViewerMenuItem(menuItem13, true);

		// set direction menu item
		JMenuItem menuItem14 = OrbitComponents.createMenuItem(Settings.getLanguage("parallel_extraction.panel.menuitem.set_direction", "Set direction"));
		menuItem14.addActionListener(this);
		this.setDirectionMenuItem = new ViewerMenuItem(menuItem14, true);

		// create slice viewer
		this.sliceViewer = new SliceViewer(this.getDesktop(), this.getMap3DViewer());
		// Only the items added below appear in the slice viewer's context menu.
		this.getSliceViewer().setOnlyAddedPopupMenuItems(true);
		this.sliceViewerComponent = this.getSliceViewer().getViewComponent();
		this.sliceViewer.setHoverVisible(false);
		{
			// initial box visibility is retrieved from the extension
			boolean visible = this.showSliceBox();
			// The initial rendering type comes from the extension's slice box setting.
			this.sliceViewer.setTypeRendering(visible);
		}

		// add the slice viewer component to the background color function
		this.getBackgroundColorFunction().addViewportComponent(this.sliceViewerComponent);
		// Mouse events on the slice view drive hovering, dragging and clicks. Viewport events
		// drive viewportPostRender.
		this.sliceViewerComponent.getComponent().addMouseMotionListener(this);
		this.sliceViewerComponent.getComponent().addMouseListener(this);
		this.sliceViewerComponent.getViewport().addListener(this);

		// add context menu items for slice viewer 3D
		this.getSliceViewer().addPopupMenuItem(this.stopLineMenuItem);
		// Items appear in the context menu in the order they are added.
		this.getSliceViewer().addPopupMenuItem(this.interruptLineMenuItem);
		this.getSliceViewer().addPopupMenuItem(this.restartLineMenuItem);
		this.getSliceViewer().addPopupMenuItem(this.removePointMenuItem);
		this.getSliceViewer().addPopupMenuItem(this.focusViewsMenuItem);
		this.getSliceViewer().addPopupMenuItem(this.ungroupMenuItem);
		this.getSliceViewer().addPopupMenuItem(this.setDirectionMenuItem);

		// create path component
		this.pathComponent = new PathComponent(this.extension.getApplication(), PARALLEL_EXTRACTION_DIALOG_TITLE, false, false, false, false,
			false, false, false, false, true, false, true);

		this.pathComponent.setDrawOnlyLines(true);
		this.pathComponent.setShowPathDataSetInDataSetList(false);
		this.pathComponent.addPathListener(this);
		// The first thickness comes from the extension, not from the slider.
		this.pathComponent.setThickness(this.extension.getSliceThickness());
		String toggleButtonNewText = Settings.getLanguage("parallel_extraction.panel.button.new_set", "New Set");
		String toggleButtonStopText = Settings.getLanguage("parallel_extraction.panel.button.stop_set", "Stop Set");
		this.pathComponent.setTextToggleButtonDrawPerpendicular(toggleButtonNewText, toggleButtonStopText);
		this.pathComponent.setTextButtonClear(Settings.getLanguage("parallel_extraction.panel.button.clear_set", "Clear Set"));

		// create buttons
		this.stopAllButton = OrbitComponents.createButton(Settings.getLanguage("parallel_extraction.panel.button.stop_all", "Stop All"));
		this.stopAllButton.addActionListener(this);

		this.firstSliceButton = this.firstSliceAction.createButton(false, true, false);
		this.previousSliceButton = this.previousSliceAction.createButton(false, true, false);
		this.nextSliceButton = this.nextSliceAction.createButton(false, true, false);
		this.lastSliceButton = this.lastSliceAction.createButton(false, true, false);
		this.deleteSliceButton = this.deleteSliceAction.createButton(false, true, false);
		this.savePointsButton = this.savePointsAction.createButton(false, true, false);

		this.nextLongButton = this.nextLongStepAction.createButton(true, false, false);
		this.nextMediumButton = this.nextMediumStepAction.createButton(true, false, false);
		this.nextShortButton = this.nextShortStepAction.createButton(true, false, false);
		this.snapToggleButton = this.snapAction.createToggleButton(false);

		// create slice visible checkbox
		this.sliceVisibleCheckBox = OrbitComponents.createCheckBox();
		// Starts selected, so slices are shown on the map from the start.
		this.sliceVisibleCheckBox.setSelected(true);
		this.sliceVisibleCheckBox.addActionListener(this);

		// create thickness slider
		this.thicknessSlider = this.sliceViewer.getThicknessSlider();
		Components.setPreferredWidth(this.thicknessSlider, 100);
		this.thicknessSlider.addChangeListener(this);

		// create labels
		this.thicknessValueLabel = OrbitComponents.createLabel("");
		// add mouse listeners
		this.showOnMapLabel = OrbitComponents.createLabel(Settings.getLanguage("parallel_extraction.panel.label.show_on_map", "Show on Map"));
		// The label acts as a button for mousePressed.
		this.showOnMapLabel.addMouseListener(this);

		this.thicknessLabel = OrbitComponents.createLabel(Settings.getLanguage("parallel_extraction.panel.label.thickness", "Thickness"));

		// thickness panel
		JPanel thicknessPanel = OrbitComponents.createPanel(new HorizontalLayout());
		thicknessPanel.add(this.thicknessLabel, HorizontalLayout.place(0));
		thicknessPanel.add(this.thicknessSlider, HorizontalLayout.place(0));
		thicknessPanel.add(this.thicknessValueLabel, HorizontalLayout.place(0));
		thicknessPanel.add(this.showOnMapLabel, HorizontalLayout.place(10));
		thicknessPanel.add(this.sliceVisibleCheckBox, HorizontalLayout.place(2));

		// buttons panel
		JPanel buttonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
		buttonsPanel.add(this.nextShortButton, HorizontalLayout.place(0));
		buttonsPanel.add(this.nextMediumButton, HorizontalLayout.place(2));
		buttonsPanel.add(this.nextLongButton, HorizontalLayout.place(2));
		buttonsPanel.add(this.snapToggleButton, HorizontalLayout.place(10));
		buttonsPanel.add(this.savePointsButton, HorizontalLayout.place(2));
		buttonsPanel.add(this.deleteSliceButton, HorizontalLayout.place(2));
		buttonsPanel.add(this.firstSliceButton, HorizontalLayout.place(10));
		buttonsPanel.add(this.previousSliceButton, HorizontalLayout.place(2));
		buttonsPanel.add(this.nextSliceButton, HorizontalLayout.place(2));
		buttonsPanel.add(this.lastSliceButton, HorizontalLayout.place(2));
		buttonsPanel.add(this.stopAllButton, HorizontalLayout.place(10));

		// panel contained the path component
		JPanel pathPanel = OrbitComponents.createPanel(new HorizontalLayout());
		pathPanel.add(this.pathComponent.getComponent(), HorizontalLayout.place(0));

		// create the tool bar and add the components
		OToolBar controlToolBar = new OToolBar();
		controlToolBar.setBorder(new EmptyBorder(2, 2, 2, 2));
		controlToolBar.addLeft(pathPanel);
		controlToolBar.addCenter(thicknessPanel);
		controlToolBar.addRight(buttonsPanel);

		// GUI
		this.parallelPanel = OrbitComponents.createPanel(new BorderLayout());

		JLabel noParentLabel = OrbitComponents.createLabel(Settings.getLanguage("parallel_extraction.panel.label.no_parent",
			"Initialize Map 3D View to use parallel extraction."));
		noParentLabel.setBorder(new EmptyBorder(20, 0, 0, 0));
		this.noParentPanel = OrbitComponents.createPanel(new FlowLayout());
		this.noParentPanel.add(noParentLabel);

		this.tabPanel = OrbitComponents.createPanel(new BorderLayout());

		this.componentPanel = OrbitComponents.createPanel(new BorderLayout());
		this.componentPanel.add(controlToolBar, BorderLayout.NORTH);
		this.componentPanel.add(this.tabPanel, BorderLayout.CENTER);

		// prepare empty path directory
		this.preparePathDirectory();

		// set tab panel (select appearance)
		this.setTabPanel();

		// update states of controls
		this.updateControlsState();

		/* INITIALIZE OVERLAYS */
		this.featureSliceOverlay = new FeatureSliceOverlay(this);
		// The overlays are created after all controls, so they see a fully built panel.
		this.featureMap3DOverlay = new FeatureMap3DOverlay(this);
		this.featureMap2DOverlay = new FeatureMap2DOverlay(this);

		/* INITIALIZE DATA_SET LISTENER */
		this.extension.getDataSetList().addListener(this);

		// create cursors
		this.moveVertexCursor = CursorFactory.create("cursor_an_move_vertex_handle.gif", new Cursor(Cursor.MOVE_CURSOR), "Move Feature Points");
		// The default cursor stays null until a place point function is found in changedDataSet.
		this.noCursor = CursorFactory.create("cursor_pan.gif", new Cursor(Cursor.HAND_CURSOR), "Nothing");
	}

	/** @return a component for this controller */
	public final JComponent getComponent()
	{
		return this.componentPanel;
	}

	/** add panorama listener */
	public final void addPanoramaListeners()
	{
		IPanoramaViewer panoramaViewer = this.getPanoramaViewer();
		// Without a panorama viewer, no listener is added, and changedViewers is never called.
		if (panoramaViewer != null)
		{
			panoramaViewer.addViewerListener(this);
		}
	}

	/** @return the parent extension. Never null */
	public final ParallelExtractionExtension getExtension()
	{
		return this.extension;
	}

	/** @return the current desktop */
	public final UIFDesktop getDesktop()
	{
		return this.extension.getDesktop();
	}

	/** @return true if display the slice box */
	public final boolean showSliceBox()
	{
		return this.extension.showSliceBox();
	}

	/** @return the background color function */
	@SuppressWarnings("cast")
	public final BackgroundColorFunction getBackgroundColorFunction()
	{
		return (BackgroundColorFunction) this.getDesktop().getViewportFunctionManager().findFunction(BackgroundColorFunction.class);
	}

	/** Returns the centered keyboard manager. */
	public final KeyboardManager getKeyboardManager()
	{
		return this.getDesktop().getKeyboardManager();
	}

	/** Returns true if the ctrl key is pressed. */
	public final boolean isCtrlStatus()
	{
		return this.getKeyboardManager().getCtrlStatus();
	}

	/** @return the data type */
	public final ParallelExtractionDataType getDataType()
	{
		return this.dataType;
	}

	/** @return the panorama viewer. null possible */
	private IPanoramaViewer getPanoramaViewer()
	{
		// Looked up on first use. While no viewer is found, every call retries the lookup.
		if (this.panoramaViewer == null)
		{
			this.panoramaViewer = PanoramaExtensionUtils.getPanoramaViewer(this.extension.getApplication(), "mobile");
		}
		return this.panoramaViewer;
	}

	/** @return the 2D viewer component. Never null */
	public final I_ViewportComponent getMap2DViewerComponent()
	{
		return this.getDesktop().getViewportComponent2D();
	}

	/** @return the current 3D viewer. Never null */
	public final Viewer getMap3DViewer()
	{
		return this.getMap3DViewerComponent().getViewer();
	}

	/** @return the current 3D viewer component. Never null */
	public final ViewerComponent getMap3DViewerComponent()
	{
		return this.getDesktop().getViewerComponent3D();
	}

	/** @return the slice view projection. Never null */
	public final ViewProjection getSliceViewProjection()
	{
		return this.getSliceViewerComponent().getDisplayViewProjection();
	}

	/** @return the slice viewer cursor. Never null */
	public final ViewCursor getSliceViewCursor()
	{
		Viewer viewer;
		ViewCursor cursor;

		viewer = this.getSliceViewer();
		cursor = viewer.getViewCursor();
		return cursor;
	}

	/** @return the slice CRS. May be null if there is not parent CRS */
	public final String getSliceCRS()
	{
		ViewProjection projection;
		String crs;

		projection = this.getSliceViewProjection();
		crs = projection.getCRS();

		return crs;
	}

	/** @return the slice viewer */
	public final Viewer getSliceViewer()
	{
		return this.sliceViewer.getSliceViewer();
	}

	/** @return the parent CRS in the slice viewer. May be null. */
	public final String getParentCRS()
	{
		return this.sliceViewer.getParentViewer().getViewCRS();
	}

	/** @return the slice viewer component */
	public final ViewerComponent getSliceViewerComponent()
	{
		return this.sliceViewerComponent;
	}

	/** @return the view clip in the slice viewer. May be null. */
	public final ViewClip getViewClip()
	{
		return this.getSliceViewer().getViewClip();
	}

	/** Render spatial viewers.
	 * 
	 * @param forceRendering force rendering */
	private void renderSpatialViewers(boolean forceRendering)
	{
		// The list is null until prepareViewers has run, and then nothing is rendered.
		if (this.spatialViewers != null)
		{
			for (int index = 0; index < this.spatialViewers.size(); index++)
			{
				Viewer viewer = this.spatialViewers.get(index);
				if (viewer != null && viewer.getViewComponent() != null)
				{
					if (forceRendering)
					{
						viewer.getViewComponent().render(true);
					}
					else
					{
						viewer.getViewComponent().render();
					}
				}
			}
		}
	}

	/** Refresh the current viewers.
	 * 
	 * @param parallelView
	 *            the changes of this view must be visible in all linking views. */
	private void refreshViews(boolean parallelView)
	{
		// refresh panorama viewers
		renderSpatialViewers(true);

		// refresh 3D view
		if (this.extension.isView3D())
		{
			// Only one map view is refreshed: the 3D view in 3D mode and the 2D view otherwise.
			this.getMap3DViewerComponent().render(true);
		}

		// refresh 2D view
		if (!this.extension.isView3D())
		{
			this.getMap2DViewerComponent().render(true);
		}

		// refresh parallel view
		if (parallelView)
		{
			// The slice view is rendered only when asked for, since callers that change only map
			// data skip it.
			this.getSliceViewerComponent().render(true);
		}
	}

	/** Repainting view of all views without rerendering.
	 * 
	 * @param parallelView
	 *            the changes of this view must be visible in the parallel view. */
	private void repaintViews(boolean parallelView)
	{
		// render panorama viewers
		this.renderSpatialViewers(false);

		// render 3D view
		if (this.extension.isView3D())
		{
			this.getMap3DViewerComponent().render();
		}

		// render 2D view
		if (!this.extension.isView3D())
		{
			this.getMap2DViewerComponent().render();
		}

		// render parallel view
		if (parallelView)
		{
			this.getSliceViewerComponent().render();
		}
	}

	/** Prepare the path directory for storing the path file. */
	private void preparePathDirectory()
	{
		File pathDirectory;

		// create path directory
		pathDirectory = this.extension.getPathDirectory();
		// Only the last directory level is created here.
		if (!pathDirectory.exists())
			pathDirectory.mkdir();

		// remove path files
		{
			// Every file directly in the directory is deleted on construction, so path files from
			// an earlier session do not remain.
			File[] files = pathDirectory.listFiles();
			for (int index = 0; index < files.length; index++)
				files[index].delete();
		}

		// set path directory
		this.pathComponent.setPathDirectory(pathDirectory);
	}

	// -------------------------------------------------------------------------
	// methods for tab panel
	// -------------------------------------------------------------------------

	/** Sets the content of the tab panel. */
	public final void setTabPanel()
	{
		boolean isParentPresent;

		// check whether the parent CRS is available
		isParentPresent = (this.getParentCRS() != null);

		this.tabPanel.removeAll();
		if (isParentPresent)
			this.tabPanel.add(this.parallelPanel, BorderLayout.CENTER);
		else
			this.tabPanel.add(this.noParentPanel, BorderLayout.CENTER);
		// After removeAll and add, Swing needs revalidate and repaint to lay out and show the new
		// content.
		this.tabPanel.revalidate();
		this.tabPanel.repaint();

		// activate or deactivate path component
		this.pathComponent.enabledComponents(isParentPresent);
	}

	/** Updates the state of the controls. */
	private void updateControlsState()
	{
		// With no data type, every control is disabled. This is the state right after
		// construction.
		if (this.dataType == null)
		{
			// disable label components
			this.sliceVisibleCheckBox.setEnabled(false);
			this.thicknessValueLabel.setEnabled(false);
			this.thicknessSlider.setEnabled(false);
			this.showOnMapLabel.setEnabled(false);
			this.thicknessLabel.setEnabled(false);
		}
		else
		{
			// enable views on map
			this.sliceVisibleCheckBox.setEnabled(true);
			this.showOnMapLabel.setEnabled(true);

			// enable thickness controls based on views on map visibleCheckBox
			if (this.sliceVisibleCheckBox.isSelected())
			{
				this.thicknessLabel.setEnabled(true);
				this.thicknessValueLabel.setEnabled(true);
				this.thicknessSlider.setEnabled(true);
			}
			else
			{
				this.thicknessLabel.setEnabled(false);
				this.thicknessValueLabel.setEnabled(false);
				this.thicknessSlider.setEnabled(false);
			}
		}

		this.enabledButtons();
	}

	/** Updates the states of the buttons. */
	public final void enabledButtons()
	{
		// stop all button
		if (this.dataType == null)
		{
			// stop all button
			this.stopAllButton.setEnabled(false);

			// snap toggle button
			this.snapToggleButton.setEnabled(false);
		}
		else
		{
			// update stop all button
			{
				boolean stopAll;
				I_DataSet recordableDataSet;

				// check whether a recordable dataset is available
				recordableDataSet = this.extension.getRecordableLineDataSet();
				// Stop all needs both a recordable dataset and the data type's consent.
				if (recordableDataSet == null)
					stopAll = false;
				else
					stopAll = this.dataType.canStopAll();

				this.stopAllButton.setEnabled(stopAll);
			}

			// update snap toggle button
			{
				// Snapping needs at least one slice.
				if (this.dataType.getSliceCounter() == 0)
					this.snapToggleButton.setEnabled(false);
				else
					this.snapToggleButton.setEnabled(true);
			}
		}

		// update buttons on the right
		this.enabledRightButtons();
	}

	/** Updates states of buttons, which are positioned on right side of tool-bar. */
	public final void enabledRightButtons()
	{
		// tool buttons
		if (this.dataType == null)
		{
			// step buttons
			this.nextShortButton.setEnabled(false);
			this.nextMediumButton.setEnabled(false);
			this.nextLongButton.setEnabled(false);

			// slice buttons
			this.firstSliceButton.setEnabled(false);
			this.previousSliceButton.setEnabled(false);
			this.nextSliceButton.setEnabled(false);
			this.lastSliceButton.setEnabled(false);
			this.deleteSliceButton.setEnabled(false);

			// save points button
			this.savePointsButton.setEnabled(false);
		}
		else
		{
			// save points
			{
				// Saving is offered only when slices exist and the current slice is not yet saved.
				if (this.dataType.getSliceCounter() == 0)
					this.savePointsButton.setEnabled(false);
				else
				{
					SliceObject sliceObject;

					sliceObject = this.dataType.getSliceObject();
					if (sliceObject.isSaved())
						this.savePointsButton.setEnabled(false);
					else
						this.savePointsButton.setEnabled(true);
				}
			}

			// check whether the maximum number of slices is reached
			boolean maximumCount = this.dataType.isMaximumSliceActive();

			// step buttons
			{
				if (this.dataType.getNumberOfMetricCoordinates() == 0)
				{
					this.nextShortButton.setEnabled(false);
					this.nextMediumButton.setEnabled(false);
					this.nextLongButton.setEnabled(false);
				}
				else
				{
					// The step buttons are enabled only while isMaximumSliceActive is true, and
					// the next and last slice buttons only while it is false. The two groups are
					// therefore never usable at the same time.
					if (!maximumCount)
					{
						this.nextShortButton.setEnabled(false);
						this.nextMediumButton.setEnabled(false);
						this.nextLongButton.setEnabled(false);
					}
					else
					{
						boolean[] steps;

						// The flags are ordered short, medium, long.
						steps = this.dataType.canGoNextSteps();
						this.nextShortButton.setEnabled(steps[0]);
						this.nextMediumButton.setEnabled(steps[1]);
						this.nextLongButton.setEnabled(steps[2]);
					}
				}
			}

			// slice buttons
			{
				{
					// First, previous and delete need at least one slice.
					if (this.dataType.getSliceCounter() == 0)
					{
						this.firstSliceButton.setEnabled(false);
						this.previousSliceButton.setEnabled(false);
						this.deleteSliceButton.setEnabled(false);
					}
					else
					{
						this.firstSliceButton.setEnabled(true);
						this.previousSliceButton.setEnabled(true);
						this.deleteSliceButton.setEnabled(true);
					}

					if (maximumCount)
					{
						this.nextSliceButton.setEnabled(false);
						this.lastSliceButton.setEnabled(false);
					}
					else
					{
						this.nextSliceButton.setEnabled(true);
						this.lastSliceButton.setEnabled(true);
					}
				}
			}
		}
	}

	/** Determines whether slices are visible in the views.
	 * 
	 * @return visibility */
	public final boolean isSliceVisible()
	{
		return this.sliceVisibleCheckBox.isSelected();
	}

	// -------------------------------------------------------------------------
	// implementation of path listener
	// -------------------------------------------------------------------------

	@Override
	public final void selectTrajectory(PathComponent comp, boolean ready)
	{

	}

	/**
	 * Always false, whatever timestamps are given.
	 */
	@Override
	public final boolean checkTimestamp(PathComponent comp, double startTimestamp, double endTimestamp)
	{
		return false;
	}

	/** Creates metric coordinates of the start and the end point out of the specified dataset.
	 * 
	 * @param dataset the dataset (path). May be null
	 * @return the new metric coordinates. Null if no coordinates can be created. */
	private static CRSCoordinate[] createCoordinates(I_DataSet dataset)
	{
		// Only the first object of the model and the first part of its path are used. The result
		// is always either null or a pair of start and end, in that order.
		CRSCoordinate[] coordinates;

		// initialize variable
		coordinates = null;

		// check parameters
		if (dataset == null)
			return coordinates;

		try
		{
			Model model;

			// retrieve model
			model = dataset.getModel(1L);
			if (model == null)
				return coordinates;

			// check data
			if (model.getObjectCount() == 0)
				return coordinates;
			// Without a CRS the coordinates could not be placed, so null is returned.
			String crs = dataset.getDataSetDescription().getCRS();
			if (crs == null)
				return coordinates;

			SpatialInformationObject spatialInformationObject;
			SpatialObject spatialObject;

			// retrieve parts
			spatialInformationObject = model.getObject(0);
			spatialObject = spatialInformationObject.getSpatialObject();
			// Any object other than a line yields null.
			if (!(spatialObject instanceof SpatialLine))
				return coordinates;

			SpatialLine spatialLine = (SpatialLine) spatialObject;

			SPath path = spatialLine.getPath();
			SPart part = path.getPart(0);

			// create coordinates
			{
				Coordinate coordinate;
				CRSCoordinate startCoordinate;
				CRSCoordinate endCoordinate;

				coordinate = part.getStartCoordinate();
				startCoordinate = new CRSCoordinate(crs, coordinate);
				coordinate = part.getEndCoordinate();
				endCoordinate = new CRSCoordinate(crs, coordinate);

				coordinates = new CRSCoordinate[] { startCoordinate, endCoordinate };
			}
		}
		catch (Exception e)
		{
			// Any failure while reading the dataset is logged and treated like missing data.
			Message.printError("ControlPanel", e, "Error while create new datatype");
			return null;
		}

		return coordinates;
	}

	/** Creates a new vertical slice in the slice viewer.
	 * 
	 * @param distance step distance to the new slice
	 * @param changeThickness if true, the thickness slider is updated */
	private void createSlice(double distance, boolean changeThickness)
	{
		String crs;

		// query parent CRS
		crs = this.getMap3DViewer().getViewCRS();
		if (crs == null)
			return;

		OLine3D line;

		// create slice
		line = this.dataType.getNewSlice(crs, distance);

		// Both branches create the same slice. With changeThickness set, the slider is updated
		// first.
		if (changeThickness)
		{
			// update thickness slider
			this.updateThicknessSlider();

			// create slice
			this.sliceViewer.createVerticalSlice3(line);
		}
		else
			this.sliceViewer.createVerticalSlice3(line);

		// save slice
		this.dataType.saveNewPoints(crs, line);

		// refresh slice
		this.getSliceViewerComponent().render(true);
		this.dataType.focusVisibleViewers(this.getPanoramaViewer(), null);
	}

	/** Show saved slice.*/
	private void showSavedSlice()
	{
		String crs;

		crs = this.getSliceCRS();
		if (crs == null)
			return;

		OLine3D line;

		// A slice that was never saved gives null and leaves the current view unchanged.
		line = this.dataType.getSavedSlice(crs);
		if (line == null)
			return;

		// create slice
		this.sliceViewer.createVerticalSlice3(line);

		// refresh slice
		this.getSliceViewerComponent().render(true);
		this.dataType.focusVisibleViewers(this.getPanoramaViewer(), null);
	}

	/** Focuses the panorama viewer on the specified feature point.
	 * 
	 * @param featurePoint the feature point. May be null */
	private void focusPanoViewerToPoint(FeatureCoordinate featurePoint)
	{
		// A null point or a missing panorama viewer leaves the viewer unchanged. The second case
		// is logged as a warning.
		if (featurePoint == null)
			return;

		IPanoramaViewer viewer = this.getPanoramaViewer();
		if (viewer == null)
		{
			Message.printWarning("ControlPanel", "No panorama viewer.");
			return;
		}

		viewer.focusPanoViewerToPosition(featurePoint.getCRSCoordinate(), null, null, 10.0, false, false, null);
	}

	/** @return the current slice thickness. */
	public final double getSliceThickness()
	{
		return this.pathComponent.getThickness();
	}

	/** Sets the current slice thickness.
	 * 
	 * @param thickness the thickness to set. */
	public final void setSliceThickness(double thickness)
	{
		// The path component always takes the value. The slider is updated only when a data type
		// exists, and it shows the data type's thickness, not this argument.
		this.pathComponent.setThickness(thickness);

		if (this.dataType == null)
			return;
		this.updateThicknessSlider();
	}

	/** Calculate new step coordinates.*/
	public final void calculateStepCoordinates()
	{
		// Without a data type this does nothing. The slice view is not included in the repaint.
		if (this.dataType == null)
			return;
		this.dataType.calculateStepCoordinates();
		this.repaintViews(false);
	}

	/** Sets whether to show a box around the slices.
	 * 
	 * @param visible if true, the box is shown. */
	public final void showSliceBox(boolean visible)
	{
		// rendering type
		this.sliceViewer.setTypeRendering(visible);

		// refresh map 2D, map 3D and panorama views
		this.refreshViews(false);
	}

	/** Updates the thickness slider. The thickness in this slider defines together with the current slice image, which image area is represented by this
	 * slice. */
	private void updateThicknessSlider()
	{
		int value;

		// avoid ChangeEvent
		this.updatingThickness = true;
		{
			double thickness;

			// compute thickness value
			thickness = this.dataType.getSliceThickness();

			// The slider holds whole numbers from 0 to 100, so the thickness is cut off towards
			// zero and capped at 100. For example, 37.9 becomes 37 and 123.4 becomes 100.
			value = (int) thickness;
			if (value > 100)
				value = 100;

			// update thickness slider
			this.thicknessSlider.setMinimum(0);
			this.thicknessSlider.setMaximum(100);
			this.thicknessSlider.setValue(value);

			// update thickness label
			this.updateThicknessLabel();

		}
		// Cleared only after the label update, so every change event raised inside the block is
		// ignored.
		this.updatingThickness = false;
	}

	// -------------------------------------------------------------------------
	// implementation of PathListener
	// -------------------------------------------------------------------------

	@SuppressWarnings("synthetic-access")
	@Override
	public final void changedDataSet(PathComponent sourceComponent, I_DataSet path, boolean cached, double startTime)
	{

		if (path != null)
		{
			Message.print("ControlPanel", "Path dataset '" + path.getDataSetName() + "' is ready? " + cached);
		}
		// Only a dataset that is ready rebuilds the state. Other calls only log.
		if (cached)
		{
			Component component;

			// release old data type
			if (this.dataType != null)
			{
				// The old data type is closed before any replacement. If no coordinates can be
				// built below, it stays null.
				this.dataType.closeDataType();
				this.dataType = null;
			}

			// display UI components
			this.parallelPanel.removeAll();

			// The slice view is shown only once a path file exists in the path directory.
			// Otherwise the panel stays empty.
			File pathFile = PathController.getPathFile(this.pathComponent.getPathDirectory());
			if (pathFile != null && pathFile.exists())
			{
				component = this.getSliceViewerComponent().getComponent();

				this.parallelPanel.add(component);
				component.setSize(this.extension.getWidthPluginPanel(), this.extension.getHeightPluginPanel());
			}

			this.parallelPanel.revalidate();
			this.parallelPanel.repaint();

			// update label
			this.updateThicknessLabel();

			CRSCoordinate[] coordinates = createCoordinates(path);
			if (coordinates != null)
			{
				// The data type must exist before createSlice, which reads it. The first slice
				// uses the large step and also updates the thickness slider.
				this.dataType = new ParallelExtractionDataType(this, coordinates);
				this.createSlice(this.extension.getLargeStep(), true);

				// The place point function is picked up once, and only if it is the slice viewer's
				// active function. Its cursor at that time becomes the default cursor that is
				// restored after hovering and menu actions.
				if (this.placePointFunction == null)
				{
					ViewportFunction function;

					function = this.getSliceViewer().getViewFunctionManager().getActiveFunction();
					if (function instanceof PlacePointFunction3D)
					{
						this.placePointFunction = (PlacePointFunction3D) function;

						this.defaultCursor = this.placePointFunction.getActiveCursor();

						// The function's own points and move lines are not drawn here.
						this.placePointFunction.setDrawPoints(false);
						this.placePointFunction.setDrawMoveLines(false);
						this.placePointFunction.addListener(this);
					}
				}
			}
			else
			{
				// remove slice viewer
				this.sliceViewer.createVerticalSlice3(null);

				// remove view clip
				this.getSliceViewer().setViewClip(null);

				// refresh slice view
				this.getSliceViewerComponent().render(true);

				// refresh panorama viewers
				this.renderSpatialViewers(false);

				if (this.placePointFunction != null)
				{
					this.placePointFunction.clearPoints();
				}
			}
			this.updateControlsState();
		}
	}

	// -------------------------------------------------------------------------
	// listener methods
	// -------------------------------------------------------------------------

	@SuppressWarnings("synthetic-access")
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		// Stop all first saves the structure to the recordable dataset. It then reads the current
		// metric line before clearing, because the line is reused afterwards for the new slice
		// object and the calculated metric line.
		if (this.stopAllButton == event.getSource())
		{
			if (this.dataType == null)
			{
				Message.printError("ControlPanel", "No datatype created!");
				return;
			}

			I_DataSet recordableDataSet;

			// check whether a recordable dataset is available
			recordableDataSet = this.extension.getRecordableLineDataSet();
			if (recordableDataSet == null)
			{
				Message.printError("ControlPanel", "Select correct recordable dataset with spatial type LINE");
				return;
			}

			// save structure
			this.dataType.saveStructure(recordableDataSet);

			// retrieve current metric path
			OLine3D path = this.dataType.getCurrentMetricLine();

			// clear structure
			this.dataType.clearStructure();

			// create and set slice object
			this.dataType.createSliceObject(path);
			// Both the new slice object and the calculated line continue from the line that was
			// current before clearing.
			this.dataType.setCalculatedMetricLine(path);

			// refresh sliceviewer & 3D & 2D
			this.refreshViews(true);
		}

		// --- context menu ---

		// focus views
		if (this.focusViewsMenuItem.getMenuItem() == event.getSource())
		{
			// Context actions work on the point captured when the menu opened and do nothing
			// without a data type.
			if (this.dataType != null && this.contextFeaturePoint != null)
			{
				// focus viewer
				this.dataType.focusFeaturePoint(this.contextFeaturePoint);
				this.focusPanoViewerToPoint(this.contextFeaturePoint);

				// set default cursor
				this.placePointFunction.setActiveCursor(defaultCursor);
			}
		}

		// interrupt line
		if (this.interruptLineMenuItem.getMenuItem() == event.getSource())
		{
			if (this.dataType != null && this.contextFeaturePoint != null)
			{
				// change interrupt line
				this.dataType.changeInterruptStatus(this.contextFeaturePoint, true);

				// refresh views
				this.refreshViews(true);

				// set default cursor
				this.placePointFunction.setActiveCursor(defaultCursor);

				// update buttons
				this.enabledButtons();

				this.dataType.print();
			}
		}

		// restart line
		if (this.restartLineMenuItem.getMenuItem() == event.getSource())
		{
			if (this.dataType != null && this.contextFeaturePoint != null)
			{
				// change interrupt line
				this.dataType.changeInterruptStatus(this.contextFeaturePoint, false);

				// refresh views
				this.refreshViews(true);

				// set default cursor
				this.placePointFunction.setActiveCursor(defaultCursor);

				// update buttons
				this.enabledButtons();

				this.dataType.print();
			}
		}

		// stop line
		if (this.stopLineMenuItem.getMenuItem() == event.getSource())
		{
			if (this.dataType != null && this.contextFeaturePoint != null)
			{
				// stop existing line
				I_DataSet recordableDataSet = this.extension.getRecordableLineDataSet();
				// This menu item is enabled only when a recordable dataset exists.
				this.dataType.stopExistingFeatureLine(recordableDataSet, this.contextFeaturePoint);

				// refresh views
				this.refreshViews(true);

				// set default cursor
				this.placePointFunction.setActiveCursor(defaultCursor);

				// update buttons
				this.enabledButtons();

				this.dataType.print();
			}
		}

		// ungroup
		if (this.ungroupMenuItem.getMenuItem() == event.getSource())
		{
			if (this.dataType != null && this.contextFeaturePoint != null)
			{
				// ungroup
				this.dataType.setUngroup(this.contextFeaturePoint);

				// repainting as soon as possible
				this.repaintViews(true);

				// set default cursor
				this.placePointFunction.setActiveCursor(defaultCursor);

				// update buttons
				this.enabledButtons();
			}
		}

		// remove point
		if (this.removePointMenuItem.getMenuItem() == event.getSource())
		{
			if (this.dataType != null && this.contextFeaturePoint != null)
			{
				// remove point
				this.dataType.removeFeaturePoint(this.contextFeaturePoint);

				// refresh views
				this.refreshViews(true);

				// set default cursor
				this.placePointFunction.setActiveCursor(defaultCursor);

				// update buttons
				this.enabledButtons();

				this.dataType.print();
			}
		}

		// set direction
		if (this.setDirectionMenuItem.getMenuItem() == event.getSource())
		{
			if (this.dataType != null && this.contextFeaturePoint != null)
			{
				// change direction
				this.dataType.changeDirection(this.contextFeaturePoint);

				// refresh views
				this.refreshViews(true);

				// set default cursor
				this.placePointFunction.setActiveCursor(defaultCursor);

				// update buttons
				this.enabledButtons();

				this.dataType.print();
			}
		}

		if (this.sliceVisibleCheckBox == event.getSource())
		{
			// The control states are updated first, so the thickness controls follow the check box
			// before the views render.
			this.updateControlsState();

			this.sliceViewer.setOverlayCheckBox(this.sliceVisibleCheckBox.isSelected());

			if (this.extension.isView3D())
			{
				this.getMap3DViewerComponent().render(true);
			}

			if (!this.extension.isView3D())
			{
				this.getMap2DViewerComponent().render(true);
			}

			// refresh panorama viewers
			this.renderSpatialViewers(false);

		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void actionPerformed(ToolAction source)
	{
		if (this.snapAction == source)
		{
			// Detection runs when the toggle is switched on. Switching it off starts no detection.
			if (this.snapToggleButton.isSelected())
			{
				if (this.dataType != null)
				{
					Message.print("ControlPanel", "- DETECT MOVEMENT -");
					MoveDetectorManager.detectMovement(this.sliceViewer, this.dataType);
				}
			}
		}

		if (this.savePointsAction == source)
		{
			try
			{
				if (this.dataType == null)
				{
					Message.printError("ControlPanel", "No datatype created!");
					return;
				}

				// save feature points
				this.dataType.saveFeaturePoints();

				// refresh views without the slice view
				this.refreshViews(false);
			}
			catch (Exception e)
			{
				// A failure while saving is logged, and the views are then not refreshed.
				Message.printError("ControlPanel", e, "Errow while saving feature-points");
				return;
			}
		}

		if (this.nextLongStepAction == source)
		{
			// check data type and go to next slice
			if (this.dataType != null && this.dataType.checkNextSliceStep())
			{
				/* CREATE SLICE, UPDATE BUTTONS AND SEE DATASTRUCTURE */
				this.dataType.goNextSliceStep();
				this.createSlice(this.extension.getLargeStep(), false);
				// Marks the step for the snap check in the next viewportPostRender.
				this.stepMoved = true;
				this.enabledButtons();
				this.dataType.print();
			}
		}

		if (this.nextMediumStepAction == source)
		{
			// check data type and go to next slice
			if (this.dataType != null && this.dataType.checkNextSliceStep())
			{
				/* CREATE SLICE, UPDATE BUTTONS AND SEE DATASTRUCTURE */
				this.dataType.goNextSliceStep();
				// Same sequence as the long step, with the normal step distance.
				this.createSlice(this.extension.getNormalStep(), false);
				this.stepMoved = true;
				this.enabledButtons();
				this.dataType.print();
			}
		}

		if (this.nextShortStepAction == source)
		{
			// check data type and go to next slice
			if (this.dataType != null && this.dataType.checkNextSliceStep())
			{
				// move to the next slice step
				this.dataType.goNextSliceStep();
				// Same sequence as the long step, with the small step distance.
				this.createSlice(this.extension.getSmallStep(), false);
				this.stepMoved = true;
				this.enabledButtons();
				this.dataType.print();
			}
		}

		// GOTOPATH AND WIZARD BUTTONS

		if (this.firstSliceAction == source)
		{
			if (this.dataType != null)
			{
				// Navigation changes only the current index in the data type. showSavedSlice then
				// shows the slice stored for it.
				this.dataType.goFirstSlice();
				this.showSavedSlice();
			}
		}

		if (this.previousSliceAction == source)
		{
			if (this.dataType != null)
			{
				this.dataType.goPreviousSlice();
				this.showSavedSlice();
			}
		}

		if (this.nextSliceAction == source)
		{
			if (this.dataType != null)
			{
				this.dataType.goNextSlice();
				this.showSavedSlice();
			}
		}

		if (this.lastSliceAction == source)
		{
			if (this.dataType != null)
			{
				this.dataType.goLastSlice();
				this.showSavedSlice();
			}
		}

		if (this.deleteSliceAction == source)
		{
			// check data type and delete current slice
			if (this.dataType != null)
			{
				// A null result skips the redisplay. A deleted line is passed on to focus the
				// visible viewers.
				OLine3D line3d = this.dataType.deleteSlice();

				if (line3d != null)
				{
					String crs = this.getSliceCRS();
					if (crs == null)
						return;

					// retrieve current slice
					OLine3D current = this.dataType.getSavedSlice(crs);
					if (current == null)
						return;

					// create slice
					this.sliceViewer.createVerticalSlice3(current);

					// refresh slice view
					this.getSliceViewerComponent().render(true);
					this.dataType.focusVisibleViewers(this.getPanoramaViewer(), line3d);
				}
			}
		}
	}

	/**
	 * Finishing a placement needs no action here, because every point is handled in pointPlaced.
	 */
	public final void finishedPointPlacement(PlacePointFunction3D func)
	{}

	@Override
	public final void pointPlaced(PlacePointFunction3D func, OPoint3D point)
	{
		if (this.dataType != null)
		{
			// only add coordinate, when cursor is set to default -> no feature point is hovered
			if (placePointFunction.getActiveCursor() != noCursor && this.hoveredFeaturePoint == null)
			{
				// check whether a new line can be started
				if (this.dataType.checkLineWhenStartSlice())
				{
					String crs = this.getSliceCRS();
					if (crs == null)
						return;

					// create metric coordinate
					CRSCoordinate coordinate;
					coordinate = new CRSCoordinate(crs, point.getCoordinate());

					// create line
					this.dataType.createLine();

					// add coordinate to starting points of the current line
					boolean add = true;
					// Points that start a line are always added with direction false.
					boolean direction = false;
					this.dataType.addCoordinate(coordinate, add, direction);

					// update stop all button -> inactive
					this.enabledButtons();

					this.dataType.print();

					// refresh views
					this.refreshViews(true);
				}
				else
				{
					// check whether a new lines ends
					if (this.dataType.checkLineWhenLastSlice())
					{
						String crs = this.getSliceCRS();
						if (crs == null)
							return;

						// create metric coordinate
						CRSCoordinate coordinate;
						coordinate = new CRSCoordinate(crs, point.getCoordinate());

						// create new feature line
						this.dataType.createNewFeatureLine(coordinate);

						// update stop all button -> active
						this.enabledButtons();

						this.dataType.print();

						// refresh views
						this.refreshViews(true);
					}
				}
			}
		}
	}

	@Override
	public final void mouseDragged(MouseEvent event)
	{
		// check context
		if (this.dataType == null)
			return;

		// check hovered feature point.
		if(this.hoveredFeaturePoint == null)
			return;

		{
			// Dragging inside the rectangle where the slice viewport meets the structure panel
			// never moves a point.
			Rectangle rectangle = this.dataType.getRectangleOfIntersection();
			if (rectangle != null && rectangle.contains(event.getPoint()))
				return;
		}

		String crs = this.getSliceCRS();
		if (crs == null)
			return;

		int x = event.getX();
		int y = event.getY();
		ViewCursorPosition position = this.getSliceViewCursor().calculatePosition(x, y);
		if (position == null)
			return;

		OPoint3D opoint3d = position.getPosition();
		Coordinate coord3d = opoint3d.getCoordinate();
		CRSCoordinate target = new CRSCoordinate(crs, coord3d);

		// fetch data on hovered feature point
		int pointId = this.hoveredFeaturePoint.getPointId();
		int groupId = this.hoveredFeaturePoint.getGroupId();
		boolean direction = this.hoveredFeaturePoint.isDirection();

		// refresh only moved coordinate
		if(groupId == 0)
		{
			// refresh data type
			this.dataType.refreshCoordinate(pointId, target, direction);
		}
		// refresh all coordinates of the group
		else
		{
			// While Ctrl is held, only the dragged point moves, even if it belongs to a group.
			if(this.isCtrlStatus())
				{
					// refresh data type
					this.dataType.refreshCoordinate(pointId, target, direction);
				}	
			else
			{
				// get old coordinate of feature point
				Coordinate coord = this.dataType.getCurrentCoordinate(crs, pointId);
				if(coord != null)
				{
					// calculate difference
					OPoint3D ptOld = OPoint3D.fromCoordinate(coord, false);
					OPoint3D ptNew = OPoint3D.fromCoordinate(target.getCoordinate(), false);

					// refresh data type
					this.dataType.refreshCoordinate(pointId, target, direction);

					// This offset is applied to every other member of the group. For example, old
					// (10, 5, 2) and new (11, 5, 2.5) give an offset of (1, 0, 0.5), which is
					// added to each member.
					OPoint3D ptDiff = ptNew.subtract(ptOld);

					ArrayList<String> pointIds = this.dataType.getFeaturePointIds(groupId);
					for(int index = 0; index < pointIds.size(); index++)
					{
						String pointId2 = pointIds.get(index);

						// split into point id and direction
						String[] array = Strings.split(pointId2, "_");

						// skip the dragged point
						int id = Integer.parseInt(array[0]);
						// The dragged point was already moved to the target above. Shifting it
						// again would move it twice.
						if(id==pointId)
						continue;
						
						// get current coordinate of feature point 
						Coordinate coord2 = this.dataType.getCurrentCoordinate(crs, id);
						// Members with no coordinate in the slice's CRS are left where they are.
						if(coord2==null)
						continue;
						boolean direct = Boolean.parseBoolean(array[1]);
						
						OPoint3D point = OPoint3D.fromCoordinate(coord2, false);
						OPoint3D movePoint = point.add(ptDiff);
						CRSCoordinate moveCoord = new CRSCoordinate(crs,movePoint.getCoordinate());

						// refresh coordinate
						this.dataType.refreshCoordinate(id, moveCoord, direct);
					}
				}
			}
		}

		// save current slice & feature points
		this.dataType.saveFeaturePoints();

		// render current viewer
		this.getSliceViewerComponent().render();
	}

	public final CRSCoordinate getMovedPoint()
	{
		// Null when the mouse is outside the slice view or nothing is loaded.
		if (this.mousePoint == null)
			return null;
		if (this.dataType == null)
			return null;

		String crs = this.getSliceCRS();

		int x = (int) this.mousePoint.getX();
		int y = (int) this.mousePoint.getY();

		ViewCursorPosition position = this.getSliceViewCursor().calculatePosition(x, y);
		if (position == null)
			return null;

		OPoint3D opoint3d = position.getPosition();
		Coordinate coord3d = opoint3d.getCoordinate();
		CRSCoordinate target = new CRSCoordinate(crs, coord3d);

		return target;
	}

	/** @return the hovered feature point id. -1 if undefined
	 */
	public final int getFocusFeaturePointId()
	{
		// -1 when no feature point is hovered.
		if (this.hoveredFeaturePoint != null)
			return this.hoveredFeaturePoint.getPointId();
		return -1;
	}

	@Override
	public final void mouseMoved(MouseEvent event)
	{
		this.mousePoint = event.getPoint();

		// reset group coordinates
		if(this.dataType!=null)
		{
			// Without Ctrl, each mouse move drops the current group. Groups therefore survive only
			// while Ctrl is held.
			if(!this.isCtrlStatus())
			{
				this.dataType.clearGroup();
			}
		}
		
		// reset hovered feature point
		this.hoveredFeaturePoint = null;

		// set default cursor
		if (this.placePointFunction != null)
			this.placePointFunction.setActiveCursor(defaultCursor);

		if(this.dataType!=null)
		{
			// Inside the intersection rectangle the no-action cursor is shown. pointPlaced and
			// mouseClicked check for this cursor and do nothing while it is active.
			Rectangle rectangle = this.dataType.getRectangleOfIntersection();
			if (rectangle != null && rectangle.contains(event.getPoint()))
			{				
				// set no-action cursor
				if (this.placePointFunction != null)
					this.placePointFunction.setActiveCursor(noCursor);
			}
			else
			{
				// create the rectangle
				Rectangle bounds = new Rectangle();
				// The hit box is a 10 by 10 pixel square centred on the mouse. For example, a
				// mouse at (100, 40) hits points projected into x 95 to 105 and y 35 to 45.
				bounds.x = this.mousePoint.x - 5;
				bounds.y = this.mousePoint.y - 5;
				bounds.width = 10;
				bounds.height = 10;

				ViewProjection projection = this.getSliceViewProjection();

				String crs = this.getSliceCRS();
				if (crs != null)
				{
					ArrayList<FeatureCoordinate> fCoords = this.dataType.getFeatureCoordinatesSlice(crs);
					// The loop does not stop at the first hit, so if several points lie in the
					// box, the last one in the list becomes the hovered point.
					for (int index = 0; index < fCoords.size(); index++)
					{
						FeatureCoordinate fCoord = fCoords.get(index);
						Coordinate coordinate = fCoord.getCoordinate();
						ViewProjection proj = projection;
						OPoint3D dest = OPoint3D.create();

						OPoint3D world = OPoint3D.fromCoordinate(coordinate, true);
						boolean projected = proj.worldToPixel(world, dest);
						// Points that cannot be projected to the screen can never be hovered.
						Point2D onScreen = (projected ? new Point2D.Double(dest.getX(), dest.getY()) : null);
						if (onScreen != null && bounds.contains(onScreen))
						{
							// A copy is kept rather than the list element itself.
							this.hoveredFeaturePoint = fCoord.copy();

							// set feature point cursor
							if (this.placePointFunction != null)
								this.placePointFunction.setActiveCursor(this.moveVertexCursor);
						}
					}
				}
			}
		}

		// repaint views
		this.repaintViews(false);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void mouseClicked(MouseEvent event)
	{
		// check context
		if (this.getSliceViewerComponent().getComponent() != event.getSource())
			return;
		if (this.dataType == null)
			return;

		// check cursor
		if (this.placePointFunction.getActiveCursor() == noCursor)
			return;

		// Right click only sets up and shows the context menu. Any other button is handled in the
		// group branch below.
		if (SwingUtilities.isRightMouseButton(event))
		{
			// set ungroup data
			if(this.hoveredFeaturePoint!=null && this.hoveredFeaturePoint.getGroupId() != 0)
			{
				// Ungroup is offered only for a hovered point whose group id is not 0.
				this.ungroupMenuItem.setEnabled(true);
			}
			else
			// disabled
			{
				this.ungroupMenuItem.setEnabled(false);
			}

			// set 	direction data
			boolean direction = false;
			if(this.hoveredFeaturePoint!=null)
				direction=this.hoveredFeaturePoint.isDirection();
			// Set direction is offered only for a hovered point whose direction is still false.
			if(this.hoveredFeaturePoint!=null && !direction)
			{
				this.setDirectionMenuItem.setEnabled(true);
			}
			else
			{
				this.setDirectionMenuItem.setEnabled(false);
			}
			
			// if slice exists and maximum reached
			if ((this.dataType.getSliceCounter() > 0) && this.dataType.isMaximumSliceActive())
			{
				// With slices present and the maximum slice active, the menu is shown even when no
				// point is hovered, but then with the point actions disabled.
				if (this.hoveredFeaturePoint != null)
				{
					this.focusViewsMenuItem.setEnabled(true);
					
					// check whether a line is interrupted
					boolean isInterrupted = this.hoveredFeaturePoint.isInterrupt();
					// An interrupted line can only be restarted. Interrupt and stop are offered
					// only for lines that are not interrupted.
					if (isInterrupted)
					{
						this.interruptLineMenuItem.setEnabled(false);
						this.restartLineMenuItem.setEnabled(true);
						this.stopLineMenuItem.setEnabled(false);
					}
					else
					{
						this.interruptLineMenuItem.setEnabled(true);
						this.restartLineMenuItem.setEnabled(false);

						// stop selected line
						I_DataSet recordableDataSet;
						recordableDataSet = this.extension.getRecordableLineDataSet();
						// Stop line is offered only when a recordable line dataset is selected,
						// since the stop action passes that dataset on.
						if (recordableDataSet == null)
							this.stopLineMenuItem.setEnabled(false);
						else
							this.stopLineMenuItem.setEnabled(true);

						// remove point
						boolean inNewList = this.dataType.featurePointInNewList(this.hoveredFeaturePoint.getPointId());
						// Remove point is offered only for points that are still in the new list.
						if (inNewList)
							this.removePointMenuItem.setEnabled(true);
						else
							this.removePointMenuItem.setEnabled(false);
					}
					// The menu actions work on this copy, not on the hovered point. mouseMoved
					// clears the hovered point as soon as the mouse moves onto the menu.
					this.contextFeaturePoint = this.hoveredFeaturePoint.copy();
					this.getSliceViewer().showContextMenu(event);
				}
				else
				{
					this.focusViewsMenuItem.setEnabled(false);
					this.interruptLineMenuItem.setEnabled(false);
					this.restartLineMenuItem.setEnabled(false);
					this.stopLineMenuItem.setEnabled(false);
					this.removePointMenuItem.setEnabled(false);
					this.getSliceViewer().showContextMenu(event);
				}
			}
			else
			{
				// In this branch the menu appears only over a feature point, and only focus and
				// remove can be enabled.
				if (this.hoveredFeaturePoint != null)
				{
					this.focusViewsMenuItem.setEnabled(true);
					this.interruptLineMenuItem.setEnabled(false);
					this.restartLineMenuItem.setEnabled(false);
					this.stopLineMenuItem.setEnabled(false);

					boolean inNewList = this.dataType.featurePointInNewList(this.hoveredFeaturePoint.getPointId());
					if (inNewList)
						this.removePointMenuItem.setEnabled(true);
					else
						this.removePointMenuItem.setEnabled(false);
					this.contextFeaturePoint = this.hoveredFeaturePoint.copy();
					this.getSliceViewer().showContextMenu(event);
				}
			}
		}
		else
		{
			// add coordinate to current group
			// check isCtrl status and hovered point
			if (this.isCtrlStatus() && this.hoveredFeaturePoint != null)
			{
				this.dataType.setGroup(this.hoveredFeaturePoint);
				this.repaintViews(true);
			}
			else
			// generate feature point and add to group
			if(this.isCtrlStatus())
			{
				String crs = this.getSliceCRS();
				if (crs == null)
					return;

				int x = event.getX();
				int y = event.getY();
				ViewCursorPosition position = this.getSliceViewCursor().calculatePosition(x, y);
				if (position == null)
					return;

				OPoint3D opoint3d = position.getPosition();
				Coordinate coord3d = opoint3d.getCoordinate();
				CRSCoordinate target = new CRSCoordinate(crs, coord3d);

				// check whether a new line can be started
				if (this.dataType.checkLineWhenStartSlice())
				{
					// create line
					this.dataType.createLine();

					// add coordinate to starting points of the current line
					boolean add = true;
					// As in pointPlaced, points that start a line have direction false.
					boolean direction = false;
					this.dataType.addCoordinate(target, add, direction);

					// get the created feature point
					FeaturePoint fPoint = this.dataType.getLastFeaturePoint();
					
					// add feature point to the group
					this.dataType.setGroup(fPoint);
					
					// update stop all button -> inactive
					this.enabledButtons();

					this.dataType.print();

					// refresh views
					this.refreshViews(true);
				}
				else
				{
					// check whether a new lines ends
					if (this.dataType.checkLineWhenLastSlice())
					{
						// create new feature line
						this.dataType.createNewFeatureLine(target);
						
						// get the created feature point
						FeaturePoint fPoint = this.dataType.getLastFeaturePoint();

						// add feature point to the group
						this.dataType.setGroup(fPoint);
						
						// update stop all button -> active
						this.enabledButtons();

						this.dataType.print();

						// refresh views
						this.refreshViews(true);
					}
				}
			}
		}
	}

	@Override
	public final void mouseEntered(MouseEvent event)
	{}

	@Override
	public final void mouseExited(MouseEvent event)
	{
		// Without a mouse position, getMovedPoint returns null, so nothing follows the mouse after
		// it leaves the slice view.
		this.mousePoint = null;

		// repaint views
		this.repaintViews(false);
	}

	@Override
	public final void mousePressed(MouseEvent event)
	{
		// Ctrl and a press on the show-on-map label shows the feature lines on all other slices.
		if (this.showOnMapLabel == event.getSource())
		{
			if (this.dataType != null)
			{
				if (this.isCtrlStatus())
				{
					// add feature line to all slices
					this.dataType.showAllOtherSlices();

					// repaint views
					this.repaintViews(false);
				}
			}
		}
	}

	@Override
	public final void mouseReleased(MouseEvent event)
	{
		// check hovered feature point
		if (this.hoveredFeaturePoint == null)
			return;
		
		// repaint views
		this.repaintViews(false);
	}

	@Override
	public final void changedItem(DataSetList source, int index, DataSetListItem item)
	{}

	@Override
	public final void changedItems(DataSetList source)
	{
		I_DataSet selected;
		DataSetList list;

		// initialize variable
		selected = null;

		// check context
		list = this.getExtension().getDataSetList();

		// find point-cloud files (*opc)
		for (int index = 0; index < list.size(); index++)
		{
			DataSetItem item;
			String name;

			// retrieve item
			item = list.get(index);

			// check the dataset name
			name = item.getDataSetName();
			// The first dataset whose name ends in ".opc" is used. If there is none, the point
			// cloud file is cleared.
			if (name.endsWith(".opc"))
			{
				selected = item.getDataSet();
				break;
			}
		}

		if (selected == null)
		{
			this.pathComponent.setPointCloudFile(null);
		}
		else
		{
			this.pathComponent.setPointCloudFile(new File(selected.getDataSetName()));
		}
	}

	@Override
	public final void changedRecordableItem(DataSetList source, DataSetListItem item)
	{
		// The stop all button depends on whether a recordable dataset is selected.
		this.enabledButtons();
	}

	@Override
	public final void changedPrimaryItem(DataSetList source, DataSetListItem item)
	{}

	@Override
	public final void changedSelectedItem(DataSetList source, DataSetListItem item)
	{}

	@Override
	public final void moved(DataSetList source, DataSetListItem item)
	{}

	@Override
	public final void save(DataSetList source, DataSetListItem item)
	{}

	@Override
	public final void showContextMenu(DataSetList list, DataSetListItem item, Component component, int x, int y)
	{}

	/** Update the thickness label.*/
	private void updateThicknessLabel()
	{
		int value;

		// check context
		if (this.dataType == null)
		{
			// With no data type, the label is blank. Otherwise it shows the slider value, for
			// example "37 cm".
			this.thicknessValueLabel.setText("");
			return;
		}

		// retrieve slider value
		value = this.thicknessSlider.getValue();

		// update label text
		this.thicknessValueLabel.setText(value + " cm");
	}

	// -------------------------------------------------------------------------
	// implementation of ChangeListener and IViewerListener
	// -------------------------------------------------------------------------

	@Override
	public final void stateChanged(ChangeEvent event)
	{
		// Set by updateThicknessSlider while it changes the slider's range and value, so that
		// those changes are not handled as if the user had moved the slider.
		if (this.updatingThickness)
		{
			return;
		}

		// Label updates only for user changes of the thickness slider, and only while a data type
		// exists.
		if (event.getSource() == this.thicknessSlider)
		{
			// update thickness label
			if (this.dataType != null)
			{
				this.updateThicknessLabel();

			}
		}
	}

	@Override
	public final void changedViewerMode(IPanoramaViewer viewer, IPhotoViewer photoViewer)
	{}

	/** Prepare for the viewers before rendering.
	 * 
	 * @param viewer viewer */
	public final void prepareViewers(IPanoramaViewer viewer)
	{
		// initialize
		this.spatialViewers = new ArrayList<Viewer>();

		// The list is replaced on every call, so viewers from an earlier set are no longer
		// refreshed.
		if (viewer != null)
		{
			int count = viewer.getPhotoViewerCount();
			Message.print("ControlPanel", "Viewer count : " + count);

			for (int index = 0; index < count; index++)
			{
				IPhotoViewer photoViewer = viewer.getPhotoViewer(index);
				if (photoViewer != null)
				{
					Viewer spatialViewer = photoViewer.getSpatialViewer();

					I_ViewportOverlay[] dynamicOverlays = spatialViewer.getViewComponent().getDynamicViewOverlays();
					boolean hasFeatureOverlay = false;
					// The overlay is added only if the viewer has none yet, so repeated calls
					// never stack duplicate overlays on the same viewer.
					for (int index2 = 0; index2 < dynamicOverlays.length; index2++)
					{
						I_ViewportOverlay dynamicOverlay = dynamicOverlays[index2];
						if (dynamicOverlay instanceof FeaturePanoViewerOverlay)
							hasFeatureOverlay = true;
					}
					if (!hasFeatureOverlay)
					{
						Message.print("ControlPanel", "Add dynamic view overlay 'FeaturePanoViewerOverlay'");
						FeaturePanoViewerOverlay featurePanoOverlay = new FeaturePanoViewerOverlay(this, spatialViewer);
						spatialViewer.getViewComponent().addDynamicViewOverlay(featurePanoOverlay);
					}

					// update
					spatialViewer.getViewComponent().render(true);

					// save the viewer
					this.spatialViewers.add(spatialViewer);
				}
			}
		}
	}

	/**
	 * Each change of the panorama viewers rebuilds the list and the overlays through
	 * prepareViewers.
	 */
	@Override
	public final void changedViewers(IPanoramaViewer viewer)
	{
		// prepare the viewers
		this.prepareViewers(viewer);
	}

	@Override
	public final void viewportPreRender(I_Viewport viewport)
	{}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void viewportPostRender(I_Viewport viewport)
	{
		// This runs after every render of the slice viewport and keeps the feature data in line
		// with the current clip box. It expects the view clip to be a ViewClipBox.
		OPoint3D firstStart, secondStart, firstEnd, secondEnd;
		OLine3D lineOne, lineTwo;
		OPoint3D centerOne, centerTwo;

		if (this.dataType == null)
		{
			return;
		}

		// update feature lines by ortogonal intersection with viewClipBox lines
		{
			ViewClipBox clip;
			SpatialBox box;

			// retrieve clip
			clip = (ViewClipBox) this.getViewClip();
			if (clip == null)
				return;
			// retrieve box
			box = clip.getBox();
			if (box == null)
				return;

			// rib center points of the box
			firstStart = box.getRibCenterPoint(18);
			// If any of the four rib centre points is missing, the update stops, and stepMoved
			// stays set until a later render gets through.
			if (firstStart == null)
				return;
			secondStart = box.getRibCenterPoint(19);
			if (secondStart == null)
				return;
			firstEnd = box.getRibCenterPoint(16);
			if (firstEnd == null)
				return;
			secondEnd = box.getRibCenterPoint(17);
			if (secondEnd == null)
				return;

			// The lines run from rib 18 to rib 16 and from rib 19 to rib 17. Their midpoints are
			// what is passed on. For example, (0, 0, 0) to (10, 0, 4) gives (5, 0, 2).
			lineOne = new OLine3D(firstStart, firstEnd, false);
			centerOne = lineOne.getPoint(0.5);
			lineTwo = new OLine3D(secondStart, secondEnd, false);
			centerTwo = lineTwo.getPoint(0.5);

			Coord3dDouble coordOne = centerOne.getCoordinate();
			Coord3dDouble coordTwo = centerTwo.getCoordinate();
			// update old lines by ortogonal intersection with viewClipBox lines
			this.dataType.calculatedNewMetricLine(box.getCRS(), coordOne, coordTwo);

			// Calculate intersection of slice viewport rectangle and structure panel.
			this.dataType.calculateIntersection(this.getSliceViewerComponent().getComponent());

			// The clip is updated after the metric line and the intersection have been
			// recalculated from the current box.
			this.dataType.updateViewClip(clip);
		}

		// check whether the movement should be detected
		if (this.snapToggleButton.isSelected() && this.stepMoved)
		{
			// detect movement
			Message.print("ControlPanel", "- DETECT MOVEMENT when render -");
			MoveDetectorManager.detectMovement(this.sliceViewer, this.dataType);
		}

		// Cleared after every render that gets this far, so the next render does not repeat the
		// detection.
		this.stepMoved = false;
	}
}// ControlPanel
