package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotCircle;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.ViewerPropertyChangeListener;
import com.torvibex.orbitx.uif.viewer.clip.ISliceView;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorHorizontalPlane;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.timer.Timer;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Manager to combine all {@link com.torvibex.orbitx.uif.viewer.Viewer}(s) viewing components
 *
 */
public final class ViewingManager 
implements ViewerGroupListener,ViewerPropertyChangeListener,ISliceView,
ViewPointFunctionListener,Timer.Listener,MouseListener,MouseMotionListener,MouseWheelListener {

	public static final String PROPERTY_NAME="Viewing";

	public static final String PREFIX_OBLIQUE="ObliqueView";

	protected static final Color CURSOR_COLOR=Color.RED;
	protected static final Color SYNCHRONIZE_COLOR=Color.GREEN;
	protected static final Color FOCUS_COLOR=Color.ORANGE;
	
	public static final Color DISPLAY_COLOR=Color.MAGENTA;
	public static final Color DELETED_IMAGE_COLOR=Color.RED;

	public static final Color PHOTO_FILL_COLOR=Color.BLUE;
	public static final Color PHOTO_OUTLINE_COLOR=Color.WHITE;

	private UIFDesktop desktop=null;
	private ViewerGroup viewerGroup=null;
	private I_ViewportComponent viewportComponent=null;
	private ViewMetadataManager metadataManager=null;
	
	private ViewingPointCloudSelection pointCloudSelection=null;

	private JCheckBox cursorPositionCheckBox=null;
	private JCheckBox synchronizePositionCheckBox=null;
	private JCheckBox focusPositionCheckBox=null;
	
	private JFrame window=null;
	private JLabel cursorNameLabel=null;
	private JLabel cursorResourceLabel=null;
	private JLabel cursorXLabel=null;
	private JLabel cursorYLabel=null;
	private JLabel cursorZLabel=null;
	private JLabel cursorCRSLabel=null;
	private JLabel synchronizeNameLabel=null;
	private JLabel synchronizeResourceLabel=null;
	private JLabel synchronizeXLabel=null;
	private JLabel synchronizeYLabel=null;
	private JLabel synchronizeZLabel=null;
	private JLabel synchronizeCRSLabel=null;
	private JLabel focusXLabel=null;
	private JLabel focusYLabel=null;
	private JLabel focusZLabel=null;
	private JLabel focusCRSLabel=null;
	private JLabel referenceGroundHeightLabel=null;
	private JPanel groundHeightPanel=null;
	
	private Timer timer=null;
	
	private Point dragStartPoint=null;
	private boolean dragging=false;
	private Component mouseComponent=null;
	private Component activeViewComponent=null;
	private Component moveViewComponent=null;

	private CRSCoordinate geocodePosition=null;
	private CRSSpatialBounds geocodeBounds=null;
	private ViewGroundPosition cursorPosition=null;
	private ViewGroundPosition synchronizePosition=null;
	private CRSCoordinate focusPosition=null;
	private Double referenceGroundHeight=null;
	
	private HashMap<Component,Point> mousePoints=new HashMap<Component,Point>();
	private boolean overHotspot=false;

	private ObjectWrapper displayHotspotWrapper=null;
	private ArrayList<CRSSpatialObject> displayHotspotObjects=null;

	private ViewPointFunction moveViewFunction=null;

	private HashMap<String,Boolean> visibleOnSnapshot=new HashMap<String,Boolean>();

	/**
	 * Listener and provider lists are static, so every manager instance shares them. Each list is
	 * guarded by synchronizing on itself.
	 */
	private static ArrayList<ViewingListener> viewingListeners=new ArrayList<ViewingListener>();
	private static ArrayList<ViewFocusListener> viewFocusListeners=new ArrayList<ViewFocusListener>();
	private static ArrayList<ViewMetadataListener> viewMetadataListeners=new ArrayList<ViewMetadataListener>();
	private static ArrayList<ViewDataSetListener> viewDataSetListeners=new ArrayList<ViewDataSetListener>();
	private static ArrayList<ViewInfoListener> viewInfoListeners=new ArrayList<ViewInfoListener>();
	private static ArrayList<ViewGroundPositionProvider> viewGroundPositionProviders=
			new ArrayList<ViewGroundPositionProvider>();
	private static ArrayList<ViewGroundHeightListener> viewGroundHeightListeners=
			new ArrayList<ViewGroundHeightListener>();

	
	/**
	 * Create new manager to combine all {@link com.torvibex.orbitx.uif.viewer.Viewer}(s) viewing components
	 * @param desktop desktop
	 * @param viewerGroup viewer group
	 */
	public ViewingManager(UIFDesktop desktop,ViewerGroup viewerGroup) {
		// Save instances
		this.desktop=desktop;
		this.viewerGroup=viewerGroup;
		viewportComponent=this.desktop.getViewportComponent2D();
		
		// Create GUI components
		JLabel cursorTitleLabel=OrbitComponents.createLabel("Cursor position");
		cursorTitleLabel.setForeground(CURSOR_COLOR);
		cursorNameLabel=OrbitComponents.createLabel("");
		cursorResourceLabel=OrbitComponents.createLabel("");
		cursorXLabel=OrbitComponents.createLabel("");
		cursorYLabel=OrbitComponents.createLabel("");
		cursorZLabel=OrbitComponents.createLabel("");
		cursorCRSLabel=OrbitComponents.createLabel("");
		JPanel cursorPanel=OrbitComponents.createPanel(new TableLayout(2,new Insets(5, 5, 5, 5),5,2));
		cursorPanel.setBorder(new EmptyBorder(0,10,0,0));
		cursorPanel.add(OrbitComponents.createLabel("Name : "));
		cursorPanel.add(cursorNameLabel);
		cursorPanel.add(OrbitComponents.createLabel("Resource : "));
		cursorPanel.add(cursorResourceLabel);
		cursorPanel.add(OrbitComponents.createLabel("X : "));
		cursorPanel.add(cursorXLabel);
		cursorPanel.add(OrbitComponents.createLabel("Y : "));
		cursorPanel.add(cursorYLabel);
		cursorPanel.add(OrbitComponents.createLabel("Z : "));
		cursorPanel.add(cursorZLabel);
		cursorPanel.add(OrbitComponents.createLabel("CRS : "));
		cursorPanel.add(cursorCRSLabel);

		JLabel synchronizePositionLabel=OrbitComponents.createLabel("Synchronize position");
		synchronizePositionLabel.setForeground(SYNCHRONIZE_COLOR);
		synchronizeNameLabel=OrbitComponents.createLabel("");
		synchronizeResourceLabel=OrbitComponents.createLabel("");
		synchronizeXLabel=OrbitComponents.createLabel("");
		synchronizeYLabel=OrbitComponents.createLabel("");
		synchronizeZLabel=OrbitComponents.createLabel("");
		synchronizeCRSLabel=OrbitComponents.createLabel("");
		JPanel synchronizePanel=OrbitComponents.createPanel(new TableLayout(2,new Insets(5, 5, 5, 5),5,2));
		synchronizePanel.setBorder(new EmptyBorder(0,10,0,0));
		synchronizePanel.add(OrbitComponents.createLabel("Name : "));
		synchronizePanel.add(synchronizeNameLabel);
		synchronizePanel.add(OrbitComponents.createLabel("Resource : "));
		synchronizePanel.add(synchronizeResourceLabel);
		synchronizePanel.add(OrbitComponents.createLabel("X : "));
		synchronizePanel.add(synchronizeXLabel);
		synchronizePanel.add(OrbitComponents.createLabel("Y : "));
		synchronizePanel.add(synchronizeYLabel);
		synchronizePanel.add(OrbitComponents.createLabel("Z : "));
		synchronizePanel.add(synchronizeZLabel);
		synchronizePanel.add(OrbitComponents.createLabel("CRS : "));
		synchronizePanel.add(synchronizeCRSLabel);

		JLabel focusPositionLabel=OrbitComponents.createLabel("Focus position");
		focusPositionLabel.setForeground(FOCUS_COLOR);
		focusXLabel=OrbitComponents.createLabel("");
		focusYLabel=OrbitComponents.createLabel("");
		focusZLabel=OrbitComponents.createLabel("");
		focusCRSLabel=OrbitComponents.createLabel("");
		JPanel focusPanel=OrbitComponents.createPanel(new TableLayout(2,new Insets(5, 5, 5, 5),5,2));
		focusPanel.setBorder(new EmptyBorder(0,10,0,0));
		focusPanel.add(OrbitComponents.createLabel("X : "));
		focusPanel.add(focusXLabel);
		focusPanel.add(OrbitComponents.createLabel("Y : "));
		focusPanel.add(focusYLabel);
		focusPanel.add(OrbitComponents.createLabel("Z : "));
		focusPanel.add(focusZLabel);
		focusPanel.add(OrbitComponents.createLabel("CRS : "));
		focusPanel.add(focusCRSLabel);

		JLabel referenceGroundHeightTitleLabel=OrbitComponents.createLabel("Reference Ground Height");
		referenceGroundHeightLabel=OrbitComponents.createLabel("/");
		referenceGroundHeightLabel.setBorder(new EmptyBorder(0,10,0,0));

		JLabel groundHeightTitleLabel=OrbitComponents.createLabel("View Ground Height");
		groundHeightPanel=OrbitComponents.createPanel(new VerticalLayout());
		groundHeightPanel.setBorder(new EmptyBorder(0,10,0,0));

		JPanel panel=OrbitComponents.createPanel(new VerticalLayout());
		panel.setBorder(new EmptyBorder(10,10,10,10));
		panel.add(cursorTitleLabel,VerticalLayout.place(0));
		panel.add(cursorPanel,VerticalLayout.place(0));

		panel.add(synchronizePositionLabel,VerticalLayout.place(10));
		panel.add(synchronizePanel,VerticalLayout.place(0));

		panel.add(focusPositionLabel,VerticalLayout.place(10));
		panel.add(focusPanel,VerticalLayout.place(0));

		panel.add(referenceGroundHeightTitleLabel,VerticalLayout.place(10));
		panel.add(referenceGroundHeightLabel,VerticalLayout.place(2));
		
		panel.add(groundHeightTitleLabel,VerticalLayout.place(10));
		panel.add(groundHeightPanel,VerticalLayout.place(2));

		window=OrbitComponents.createFrame("Viewing");
		window.setIconImage(MessageDialog.getDefaultFrameIcon());
		window.setPreferredSize(new Dimension(600,570));
		window.getContentPane().add(panel);
		window.pack();

		// Load preferences
		referenceGroundHeight=loadReferenceGroundHeight(this.desktop);
		
		// Place this class as listener on viewer group
		viewerGroup.addGroupListener(this);

		// Get viewport component
		Component c=viewportComponent.getComponent();
		// The 2D map takes part in wheel synchronization, so it also listens to wheel events.
		addMouseListeners(c,true);
		
		// Add overlays to viewport component
		viewportComponent.addOverlay(new ViewGroundPositionOverlay(this,c));
		viewportComponent.addOverlay(new ViewGeocodeOverlay(this));

		// Timer to update the views after a delay
		timer=new Timer(Numbers.intToLong(500),"Viewing update timer.");
		timer.addListener(this);
		
		// Create instance for point cloud selection
		pointCloudSelection=new ViewingPointCloudSelection(this.desktop);

		// Create instance for display hotspot
		displayHotspotObjects=new ArrayList<CRSSpatialObject>();
	}
	
	/**
	 * Get viewer group
	 * @return viewer group
	 */
	public final ViewerGroup getViewerGroup() {
		return viewerGroup;
	}
	
	/**
	 * Setup point cloud visualization
	 * @param primaryFileName primary point cloud file
	 * @param attributeName attribute name
	 * @param savePointCloudFileName save selected point cloud file name
	 * @param backgroundColor background color
	 * @param visualColor visual color
	 */
	public final void setPointCloudVisualization(String primaryFileName,String attributeName,
			String savePointCloudFileName,Color backgroundColor,Color visualColor) {
		pointCloudSelection.setSelectionParameters(attributeName,savePointCloudFileName,backgroundColor,visualColor);
		pointCloudSelection.setPointCloudVisualization(primaryFileName);
	}

	/**
	 * Clear point cloud visualization
	 */
	public final void clearPointCloudVisualization() {
		pointCloudSelection.clearPointCloudVisualization();
	}

	/**
	 * Get primary point cloud file
	 * @return primary point cloud file
	 */
	public final String getPrimaryPointCloudFile() {
		return pointCloudSelection.getPrimaryPointCloudFile();
	}
	
	/**
	 * Is source file from primary point cloud file
	 * @param sourceFileName source file name
	 * @return true or false
	 */
	public final boolean samePrimaryPointCloudFile(String sourceFileName) {
		if (sourceFileName==null) return false;

		String primaryFileName=getPrimaryPointCloudFile();
		if (primaryFileName==null) return false;

		// java.io.File normalizes the path text, for example "a//b" equals "a/b". Relative and
		// absolute forms of the same file still compare unequal.
		File primaryFile=new File(primaryFileName);
		primaryFileName=primaryFile.getPath();

		File sourceFile=new File(sourceFileName);
		sourceFileName=sourceFile.getPath();
		
		return primaryFileName.equals(sourceFileName);
	}

	/**
	 * Get primary point cloud CRS
	 * @return primary point cloud CRS
	 */
	public final String getPrimaryPointCloudCRS() {
		return pointCloudSelection.getPrimaryPointCloudCRS();
	}

	/**
	 * Set save point cloud selection file
	 * @param filePath save file path
	 */
	public final void setSavePointCloudSelectionFile(String filePath) {
		pointCloudSelection.setSavePointCloudSelectionFile(filePath);
	}

	/**
	 * Get save point cloud selection file
	 * @return save file path
	 */
	public final String getSavePointCloudSelectionFile() {
		return pointCloudSelection.getSavePointCloudSelectionFile();
	}
	
	/**
	 * Is source file from save point cloud selection file
	 * @param sourceFileName source file name
	 * @return true or false
	 */
	public final boolean sameSavePointCloudSelectionFile(String sourceFileName) {
		if (sourceFileName==null) return false;

		String pointCloudFileName=getSavePointCloudSelectionFile();
		if (pointCloudFileName==null) return false;

		// Same path normalization as samePrimaryPointCloudFile, with no resolution to an absolute
		// path.
		File pointCloudFile=new File(pointCloudFileName);
		pointCloudFileName=pointCloudFile.getPath();

		File sourceFile=new File(sourceFileName);
		sourceFileName=sourceFile.getPath();
		
		return pointCloudFileName.equals(sourceFileName);
	}
	
	/**
	 * Get point cloud selection file
	 * @return selection file path
	 */
	public final String getPointCloudSelectionFile() {
		return pointCloudSelection.getPointCloudSelectionFile();
	}
	
	/**
	 * Is inside point cloud selection
	 * @param viewProjection view projection
	 * @param position CRS coordinate
	 * @return true if inside selection
	 */
	public final boolean insideSelection(ViewProjection viewProjection,CRSCoordinate position) {
		return pointCloudSelection.insideSelection(viewProjection,position);
	}
	
	/**
	 * Export selection points to file location
	 * @param exportOption name to export
	 * @return true if success
	 */
	public final boolean exportToLocation(String exportOption) {
		return pointCloudSelection.exportToLocation(exportOption);
	}

	/**
	 * Copy selection to output location
	 * @param outputLocation output location
	 * @return result of the copy
	 */
	public final String copySelection(String outputLocation) {
		return pointCloudSelection.copySelection(outputLocation);
	}

	/**
	 * Add point cloud selection listener
	 * @param listener viewing point cloud selection listener
	 */
	public final void addPointCloudSelectionListener(ViewingPointCloudSelectionListener listener) {
		pointCloudSelection.addListener(listener);
	}

	/**
	 * Remove point cloud selection listener
	 * @param listener viewing point cloud selection listener
	 */
	public final void removePointCloudSelectionListener(ViewingPointCloudSelectionListener listener) {
		pointCloudSelection.removeListener(listener);
	}

	/**
	 * Render views with cursor
	 */
	public final void renderViews() {
		renderViewsWithPosition(false);
	}

	/**
	 * Render all views
	 * @param update2DViews true to force the rendering
	 */
	public final void renderAllViews(boolean update2DViews) {
		// Map viewers are rendered before the 2D map, and the 2D map only when it is showing.
		renderViewsWithPosition(update2DViews);
		if (viewportComponent.getComponent().isShowing()) {
			viewportComponent.render(update2DViews);
		}
	}
	
	/**
	 * Render all views
	 */
	public final void renderAllViews() {
		renderAllViews(true);
		renderSliceViewers(true);
	}
	
	/**
	 * Get display hotspot wrapper object
	 * @return display hotspot wrapper object
	 */
	public final ObjectWrapper getDisplayHotspotWrapper() {
		return displayHotspotWrapper;
	}

	/**
	 * Set display hotspot wrapper object
	 * @param wrapper display hotspot wrapper object
	 */
	public final void setDisplayHotspotWrapper(ObjectWrapper wrapper) {
		displayHotspotWrapper=wrapper;

		// Render views
		renderViewsWithPosition(false);
		if (viewportComponent.getComponent().isShowing()) {
			viewportComponent.render();
		}
		renderSliceViewers(false);
	}
	
	/**
	 * Get display hotspot objects in all views
	 * @return display hotspot objects in all views
	 */
	public final CRSSpatialObject[] getDisplayHotspotObjects() {
		return displayHotspotObjects.toArray(new CRSSpatialObject[0]);
	}
	
	/**
	 * Update display hotspot objects in all views
	 * @param spatialObjects display hotspot objects in all views
	 */
	public final void updateDisplayHotspotObjects(final CRSSpatialObject[] spatialObjects) {
		displayHotspotObjects.clear();
		// A null array just clears the list.
		if (spatialObjects!=null) {
			for(int i=0;i<spatialObjects.length;i++) {
				displayHotspotObjects.add(spatialObjects[i]);
			}
		}
	}
	
	/**
	 * Get cursor position check box
	 * @return cursor position check box
	 */
	public final JCheckBox getCheckBoxCursorPosition() {
		if (cursorPositionCheckBox==null) {
			String text=Settings.getLanguage("uif.viewing.checkbox.cursor_position",
					"Show cursor position");
			cursorPositionCheckBox=OrbitComponents.createCheckBox(text);
		}
		return cursorPositionCheckBox;
	}

	/**
	 * Get synchronize position check box
	 * @return synchronize position check box
	 */
	public final JCheckBox getCheckBoxSynchronizePosition() {
		if (synchronizePositionCheckBox==null) {
			String text=Settings.getLanguage("uif.viewing.checkbox.synchronize_position",
					"Show synchronize position");
			synchronizePositionCheckBox=OrbitComponents.createCheckBox(text);
		}
		return synchronizePositionCheckBox;
	}

	/**
	 * Get focus position check box
	 * @return focus position check box
	 */
	public final JCheckBox getCheckBoxFocusPosition() {
		if (focusPositionCheckBox==null) {
			String text=Settings.getLanguage("uif.viewing.checkbox.focus_position",
					"Show focus position");
			focusPositionCheckBox=OrbitComponents.createCheckBox(text);
		}
		return focusPositionCheckBox;
	}
	
	/**
	 * Get menu item to show view metadata
	 * @param listener action listener
	 * @return menu item to show view metadata
	 */
	public static JMenuItem getMenuItemShowViewMetadata(ActionListener listener) {
		String text=Settings.getLanguage("uif.viewing.show.view.metadata.action.name",
                "Show View metadata");
		JMenuItem menuItem=OrbitComponents.createMenuItem(text);
		text=Settings.getLanguage("uif.viewing.show.view.metadata.action.tooltip",
                "Show the metadata of the view");
		menuItem.setToolTipText(text);
		menuItem.addActionListener(listener);
		menuItem.putClientProperty("always_enabled",Boolean.TRUE);
		return menuItem;
	}
	
	/**
	 * Get menu item for reference ground height
	 * @param listener action listener
	 * @return menu item to set reference ground height
	 */
	public static JMenuItem getMenuItemReferenceGroundHeight(ActionListener listener) {
		String text=Settings.getLanguage("uif.viewing.set.reference.height.action.name",
                "Set as ground height");
		JMenuItem menuItem=OrbitComponents.createMenuItem(text);
		text=Settings.getLanguage("uif.viewing.set.reference.height.action.tooltip",
                "Use the current height (Z) as the reference for 2D datasets");
		menuItem.setToolTipText(text);
		menuItem.addActionListener(listener);
		return menuItem;
	}
	
	/**
	 * Get menu item to move a view
	 * @param listener action listener
	 * @return menu item to move a view
	 */
	public static JMenuItem getMenuItemMoveView(ActionListener listener) {
		String text=Settings.getLanguage("uif.viewing.move.view.action.name",
                "Move this View");
		JMenuItem menuItem=OrbitComponents.createMenuItem(text);
		text=Settings.getLanguage("uif.viewing.move.view.action.tooltip",
                "Move this view to a location");
		menuItem.setToolTipText(text);
		menuItem.addActionListener(listener);
		menuItem.putClientProperty("always_enabled",Boolean.TRUE);
		return menuItem;
	}
	
	/**
	 * Get menu item to focus other views here
	 * @param listener action listener
	 * @return menu item to focus other views here
	 */
	public static JMenuItem getMenuItemFocusOtherViewsHere(ActionListener listener) {
		String text=Settings.getLanguage("uif.viewing.focus_here.action",
                "Focus other Views here");
		JMenuItem menuItem=OrbitComponents.createMenuItem(text);
		text=Settings.getLanguage("uif.viewing.focus_here.action.tooltip",
                "Use this cursor coordinate to focus other Maps and Views");
		menuItem.setToolTipText(text);
		menuItem.addActionListener(listener);
		return menuItem;
	}
	
	/**
	 * Get menu item to synchronize a view on center
	 * @param listener action listener
	 * @return menu item to synchronize a view on center
	 */
	public static JMenuItem getMenuItemSynchronizeOtherViewsOnCenterView(ActionListener listener) {
		String text=Settings.getLanguage("uif.viewing.synchronize.action",
                "Synchronize other Views on center");
		JMenuItem menuItem=OrbitComponents.createMenuItem(text);
		text=Settings.getLanguage("uif.viewing.synchronize.action.tooltip",
                "Use the synchronize position to synchronize other Maps and Views");
		menuItem.setToolTipText(text);
		menuItem.addActionListener(listener);
		return menuItem;
	}

	// Update cursor information
	private void updateInfoLabels() {
		// Labels are not refreshed while the window is hidden. showWindowViewing refreshes them
		// right after showing it.
		if (!window.isVisible()) return;

		if (cursorPosition==null) {
			cursorNameLabel.setText("");
			cursorResourceLabel.setText("");
			cursorXLabel.setText("");
			cursorYLabel.setText("");
			cursorZLabel.setText("");
			cursorCRSLabel.setText("");
		} else {
			cursorNameLabel.setText(cursorPosition.getName());
			cursorResourceLabel.setText(cursorPosition.getResource());
			
			CRSCoordinate so=cursorPosition.getPosition(null);
			Coordinate co=so.getCoordinate();
			
			cursorXLabel.setText(co.getX()+"");
			cursorYLabel.setText(co.getY()+"");
			cursorZLabel.setText(co.getZ()+"");
			cursorCRSLabel.setText(so.getCRS());
		}

		if (synchronizePosition==null) {
			synchronizeNameLabel.setText("");
			synchronizeResourceLabel.setText("");
			synchronizeXLabel.setText("");
			synchronizeYLabel.setText("");
			synchronizeZLabel.setText("");
			synchronizeCRSLabel.setText("");
		} else {
			synchronizeNameLabel.setText(synchronizePosition.getName());
			synchronizeResourceLabel.setText(synchronizePosition.getResource());
			
			CRSCoordinate so=synchronizePosition.getPosition(null);
			Coordinate co=so.getCoordinate();
			
			synchronizeXLabel.setText(co.getX()+"");
			synchronizeYLabel.setText(co.getY()+"");
			synchronizeZLabel.setText(co.getZ()+"");
			synchronizeCRSLabel.setText(so.getCRS());
		}
		
		if (focusPosition==null) {
			focusXLabel.setText("");
			focusYLabel.setText("");
			focusZLabel.setText("");
			focusCRSLabel.setText("");
		} else {
			CRSCoordinate so=focusPosition;
			Coordinate co=so.getCoordinate();

			focusXLabel.setText(co.getX()+"");
			focusYLabel.setText(co.getY()+"");
			focusZLabel.setText(co.getZ()+"");
			focusCRSLabel.setText(so.getCRS());
		}
	}

	// Update ground height label
	private void updateGroundHeightLabels() {
		if (!window.isVisible()) return;

		if (referenceGroundHeight==null) {
			referenceGroundHeightLabel.setText("/");
		} else {
			referenceGroundHeightLabel.setText(""+referenceGroundHeight);
		}

		// The panel is rebuilt from scratch on each call, so viewers that were removed disappear
		// from it.
		groundHeightPanel.removeAll();
		
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			
			// Ignore Oblique View
			String name=viewer.getName();
			// Viewers with no name or whose name starts with PREFIX_OBLIQUE are left out of the
			// list.
			if (name==null || name.startsWith(PREFIX_OBLIQUE)) continue;
			
			Double f=viewer.getGroundHeight();
			
			String text=name+" --> ";
			if (f!=null) {
				text+=f;
			} else {
				text+="/";
			}
			
			JLabel label=OrbitComponents.createLabel(text);
			groundHeightPanel.add(label,VerticalLayout.place(2));
		}

		groundHeightPanel.revalidate();
		groundHeightPanel.repaint();
	}
	
	/**
	 * Show or hide the viewing window
	 */
	public final void showWindowViewing() {
		if (window.isVisible()) {
			window.setVisible(false);
		} else {
			window.setVisible(true);
			updateInfoLabels();
			updateGroundHeightLabels();
		}
	}

	/**
	 * Get list of view metadata
	 * @return list of view metadata
	 */
	protected final ArrayList<ViewMetadata> getViewMetadataList() {
		ArrayList<ViewMetadata> list=new ArrayList<ViewMetadata>();
		
		// Order: the 2D map when visible, then the map viewers, then the slice views.
		if (UIFWorkspaceElement.isMap2DVisible()) {
			ViewMetadata viewMetadata=new ViewMetadata("Map 2D",viewportComponent.getComponent());
			list.add(viewMetadata);
		}
		
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			
			// Get view tab name
			String tabName=viewer.getName();
			
			// Remove ' Mapping' text
			tabName=tabName.replace(" Mapping","");
			
			ViewMetadata viewMetadata=new ViewMetadata(tabName,
					viewer.getViewComponent().getComponent());
			
			list.add(viewMetadata);
		}
		
		SliceViewManager manager=desktop.getSliceViewManager();
		SliceView[] sliceViews=manager.getSliceViews();
		for(int i=0;i<sliceViews.length;i++) {
			SliceView sliceView=sliceViews[i];
			Viewer viewer=sliceView.getSliceViewer();
			
			// Get view tab name
			String tabName=sliceView.getTabName();
			
			ViewMetadata viewMetadata=new ViewMetadata(tabName,
					viewer.getViewComponent().getComponent());
			
			list.add(viewMetadata);
		}

		return list;
	}

	/**
	 * Returns 0.0 when there is no preference manager, no "uif" package, or a read error. The
	 * boxed result is therefore never null after construction.
	 */
	private static double loadReferenceGroundHeight(UIFDesktop desktop) {
		try {
			PreferenceManager manager=desktop.getPreferenceManager();
			if (manager==null) return 0.0;

			PreferencePackage pkg=manager.getPackage("uif");
			if (pkg==null) return 0.0;
				
			return pkg.getDouble("ViewingReferenceGroundHeight");
		} catch (Exception e) {
			Message.printError("ViewingManager",e,"Error while getting 'reference ground height' setting");
		}
		return 0.0;
	}
	
	/**
	 * Get reference ground height
	 * @return reference ground height
	 */
	public final double getReferenceGroundHeight() {
		// After construction the field is always set, so 0.0 is only a guard.
		if (referenceGroundHeight==null) return 0.0;
		return referenceGroundHeight.doubleValue();
	}

	// Apply reference ground height
	private void applyReferenceGroundHeight(String name,Double f) {
		// A null height leaves the previous reference height, the preference and the viewers
		// unchanged.
		if (f==null) {
			// Invalid
			Message.printError("ViewingManager",name+" : NO REFERENCE GROUND HEIGHT CALCULATED");
			return;
		}
		// The height is formatted as text and parsed back. The preference, the labels and every
		// viewer then receive the same rounded number.
		referenceGroundHeight=Double.valueOf(Numbers.doubleToString(f.doubleValue(),3));
		Message.print("ViewingManager",name+" : REFERENCE GROUND HEIGHT = "+referenceGroundHeight);
		
		// Store setting
		try {
			PreferenceManager manager=desktop.getPreferenceManager();
			if (manager!=null) {
				PreferencePackage pkg=manager.getPackage("uif");
				if (pkg!=null) {
					// Persisted under package "uif", key "ViewingReferenceGroundHeight". This is
					// the same key loadReferenceGroundHeight reads at start-up. A failure here is
					// logged and the in-memory value is still applied.
					pkg.put("ViewingReferenceGroundHeight",referenceGroundHeight.doubleValue());
					manager.signalPackageChanged("uif");
					try {
						manager.flush();
					} catch (Exception e) {
						Message.printError("ViewingManager",e,"Error flushing preferences!");
					}
				}
			}
		} catch (Exception e) {
			Message.printError("ViewingManager",e,"Error while changing reference ground height");
		}
		
		// Change all viewers
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			viewers[i].setGroundHeight(referenceGroundHeight.doubleValue());
		}

		// Update GUI
		updateGroundHeightLabels();
		
		// Render views with position
		renderViewsWithPosition(true);
		
		// Notify listeners
		fireViewGroundHeightListeners();
	}

	/**
	 * Update the reference ground height
	 * @param viewer viewer
	 */
	public final void setReferenceGroundHeight(Viewer viewer) {
		// Calculate the ground height
		Double zHeight=null;

		String name="*VIEW-GROUND-HEIGHT";
		Message.print("ViewingManager",name+" : TRY TO CALCULATE REFERENCE GROUND HEIGHT");

		// Check if have point cloud position
		ViewCursorPosition viewCursorPosition=viewer.getViewCursor().getCurrentPosition();
		if (viewCursorPosition!=null) {
			Message.print("ViewingManager",name+" : We have current position to set ground height");

			OPoint3D pos=viewCursorPosition.getPosition();
			zHeight=pos.getZ();
		} else {
			Message.print("ViewingManager",name+" : No current position to set ground height");
			
			// Get last position
			Point pt=mousePoints.get(viewer.getViewComponent().getComponent());
			if (pt==null) {
				Message.print("ViewingManager",name+" : No mouse point");
			} else {
				Message.print("ViewingManager",name+" : Try to calculate position with mouse position");
				
				// Try to calculate position
				ViewCursorPosition vcp=viewer.getViewCursor().calculatePosition2(pt.x,pt.y,true);
				if (vcp!=null) {
					Message.print("ViewingManager",name+" : We have calculated position to set ground height");

					OPoint3D pos=vcp.getPosition();
					zHeight=pos.getZ();
				} else {
					Message.print("ViewingManager",name+" : No calculated position to set ground height");
					
					// Ask provider to calculate
					Message.print("ViewingManager",name+" : Check providers with mouse position");
					
					ArrayList<String> errorList=new ArrayList<String>();
					for(int i=0;i<viewGroundPositionProviders.size();i++) {
						ViewGroundPositionProvider provider=viewGroundPositionProviders.get(i);
						zHeight=provider.calculateGroundHeight(name,viewer,pt.x,pt.y,false,true,errorList);
						if (zHeight!=null) break;
					}
				}
			}
		}
		
		// Update calculation of reference 'Z' height
		applyReferenceGroundHeight(name,zHeight);	
	}

	/**
	 * Update the reference ground height
	 * @param viewport viewport component
	 */
	public final void setReferenceGroundHeight(I_ViewportComponent viewport) {
		// Calculate the ground height
		Double zHeight=null;

		String name="*VIEW-GROUND-HEIGHT";
		Message.print("ViewingManager",name+" : TRY TO CALCULATE REFERENCE GROUND HEIGHT");

		// Get last position
		Point pt=mousePoints.get(viewport.getComponent());
		// Without a stored mouse point for the viewport, zHeight stays null and the reference
		// height is kept.
		if (pt!=null) {
			Message.print("ViewingManager",name+" : Check providers with mouse position");

			ViewDefinition viewDefinition=viewport.getViewDefinition();
			CRSCoordinate crsCoordinate=toSystemCoordinate(viewDefinition,pt);
			// Providers get the copy, which is transformed into the local plane when the view CRS
			// is geographic. The original keeps the view CRS.
			CRSCoordinate crsCoordinate2=crsCoordinate.copy();
			
			String crs=crsCoordinate.getCRS();
			CRS systemCRS=CRS.getCRS(crs);
			CRS localCRS=null;
			if (systemCRS.isGeoGraphic()) {
				// Create local CRS
				double lon=crsCoordinate.getCoordinate().getX();
				double lat=crsCoordinate.getCoordinate().getY();
				// Code 4326 is the WGS 84 geographic CRS, so the local plane's origin angles are
				// read as WGS 84 longitude and latitude.
				CRS geoCRS=CRSFactory.getCRS("4326");
				String descr="LocalCRS:"+lon+";"+lat;
				// Converts degrees to radians, because the local plane is created from radian
				// angles. For example, lon 4.5 gives about 0.0785398.
				double lon2=lon*0.017453292519943295;
				double lat2=lat*0.017453292519943295;
				// The local plane is registered on creation and must be released with dropLocalCRS
				// once the providers are done with it. Both paths in this class create it and drop
				// it in pairs.
				localCRS=LocalGeoGraphicPlane.createLocalCRS(descr,geoCRS,lon2,lat2,true);
				crsCoordinate2=crsCoordinate2.transformTo(""+localCRS.getCode());
			}

			ArrayList<String> errorList=new ArrayList<String>();
			for(int i=0;i<viewGroundPositionProviders.size();i++) {
				ViewGroundPositionProvider provider=viewGroundPositionProviders.get(i);
				zHeight=provider.calculateGroundHeight(name,viewport,crsCoordinate2,true,true,errorList);
				if (zHeight!=null) break;
			}
			
			if (localCRS!=null) {
				LocalGeoGraphicPlane.dropLocalCRS(localCRS,true);
			}
		}

		// Update calculation of reference 'Z' height
		applyReferenceGroundHeight(name,zHeight);
	}

	/**
	 * Set new reference ground height
	 * @param height new reference ground height
	 */
	public final void setNewReferenceGroundHeight(double height) {
		String name="*VIEW-GROUND-HEIGHT";
		
		applyReferenceGroundHeight(name,height);
	}
	
	/**
	 * Move view to new point
	 * @param component view component
	 */
	public final void setMoveView(Component component) {
		moveViewComponent=component;

		// Create function 2D
		StandardFunctionGroup functionGroup=desktop.getStandardFunctionGroup();
		if (functionGroup!=null) {
			// The 2D function is created once and restarted on each call. Each 3D viewer gets a
			// new function every time.
			if (moveViewFunction==null) {
				moveViewFunction=new ViewPointFunction(this,viewportComponent,null,functionGroup);
				moveViewFunction.setDisplayName(Settings.getLanguage("uif.viewing.function.move_view.display_name",
						"Move View"));
				moveViewFunction.setInternName("move_view");
				moveViewFunction.addListener(this);
			}
			moveViewFunction.doStart();
		}
		
		// Create functions 2D++ / 3D
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			
			ViewPointFunction function=new ViewPointFunction(this,null,viewer.getViewComponent(),
					viewer.getDefaultFunction().getGroup());
			function.setDisplayName(Settings.getLanguage("uif.viewing.function.move_view.display_name",
					"Move View"));
			function.setInternName("move_view");
			function.addListener(this);
			function.doStart();
		}
	}
	
	/**
	 * Set lock Z level for viewer
	 * @param viewer viewer
	 * @param b true or false
	 */
	public static void setLockZLevel(Viewer viewer,boolean b) {
		Message.print("ViewingManager","Set lock Z level : "+b);
		if (b) {
			viewer.setProperty("LockZ","true");
		} else {
			viewer.setProperty("LockZ",null);
		}
	}

	/**
	 * Is this viewer lock Z level
	 * @param viewer viewer
	 * @return true or false
	 */
	public static boolean isLockZLevelActive(Viewer viewer) {
		// Only the presence of "LockZ" counts, not its value. Clearing it sets the property to
		// null.
		if (viewer.getProperty("LockZ")!=null) return true;
		return false;
	}
	
	/**
	 * Add visible on snapshot viewer name to map view manager
	 * @param viewerName viewer name
	 * @param canBeVisible true or false
	 */
	public final void setVisibleOnSnapshot(String viewerName,Boolean canBeVisible) {
		visibleOnSnapshot.put(viewerName,canBeVisible);
	}
	
	/**
	 * Is this viewer visible on snapshot
	 * @param parameters parameters
	 * @param viewerName viewer name
	 * @return true or false
	 */
	public final boolean isVisibleOnSnapshot(TreeMap<String,Object> parameters,String viewerName) {
		// An "IgnoreVisibleCheck" key with any non-null value makes every viewer visible.
		if (parameters!=null && parameters.get("IgnoreVisibleCheck")!=null) {
			Message.print("ViewingManager","Ignore visible check : "+viewerName);
			
			return true;
		}
		// Viewers that were never registered are not visible on snapshots.
		return visibleOnSnapshot.getOrDefault(viewerName,Boolean.FALSE).booleanValue();
	}

	/**
	 * Is this viewer visible on snapshot with viewer name
	 * @param parameters parameters
	 * @param viewerName viewer name
	 * @return true or false
	 */
	public final boolean isVisibleOnSnapshotWithViewerName(TreeMap<String,Object> parameters,String viewerName) {
		if (parameters!=null && parameters.get("IgnoreVisibleCheck")!=null) {
			Message.print("ViewingManager","Ignore visible check : "+viewerName);
			
			return true;
		}

		if (viewerName==null) return false;
		
		Set<String> set=visibleOnSnapshot.keySet();
		Iterator<String> itr=set.iterator();
		while (itr.hasNext()) {
			String name=itr.next();
			// Prefix match against the registered names. If several names match, the map's
			// iteration order decides which one is used.
			if (viewerName.startsWith(name)) {
				return visibleOnSnapshot.get(name).booleanValue();
			}
		}
		
		return false;
	}

	/**
	 * Show view metadata window
	 * @param component view component
	 */
	public final void showViewMetadataWindow(Component component) {
		if (metadataManager==null) {
			metadataManager=new ViewMetadataManager(this);
		}
		
		metadataManager.showWindow(component);
	}
	
	/**
	 * Update view metadata window
	 * @param component view component
	 */
	public final void updateViewMetadataWindow(Component component) {
		if (metadataManager==null) return;
		
		metadataManager.updateWindow(component);
	}

	/**
	 * Update view metadata components
	 */
	public final void updateViewMetadataComponents() {
		if (metadataManager==null) return;
		
		metadataManager.updateComponents();
	}
	
	/**
	 * Synchronize other views on center view
	 * @param viewComponent view component
	 */
	public final void synchronizeOtherViewsOnCenterView(Component viewComponent) {
		// Calculate center view position
		updateSynchronizePositionAt(viewComponent);
		
		notifyViewingListeners("synchronize_other_views",false);
	}
	
	/**
	 * Focus other views here
	 * @param viewComponent view component
	 */
	public final void focusOtherViewsHere(Component viewComponent) {
		// The previous cursor position is always discarded. If the component has no stored mouse
		// point, listeners are not notified, because activeViewComponent stays null.
		cursorPosition=null;
		
		// Find active view component
		activeViewComponent=null;
		Point pt=null;
		if (viewComponent!=null) {
			pt=mousePoints.get(viewComponent);
		}
		if (pt!=null) {
			activeViewComponent=viewComponent;

			// Only if have others showing views
			if (hasOtherShowingViews(activeViewComponent)) {
				// Find ground position
				MapViewer viewer=getMapViewerFor(viewerGroup,activeViewComponent);
				if (viewer!=null) {
					cursorPosition=findViewGroundPosition(desktop,viewerGroup,
							viewportComponent,activeViewComponent,true,pt,referenceGroundHeight);
				} else {
					I_ViewportComponent viewport=getViewportComponentFor(viewportComponent,activeViewComponent);
					if (viewport!=null) {
						cursorPosition=findViewGroundPosition(desktop,viewerGroup,
								viewportComponent,activeViewComponent,true,pt,referenceGroundHeight);
					} else {
						Viewer scene=getSliceViewerFor(desktop,activeViewComponent);
						if (scene!=null) {
							cursorPosition=findViewGroundPosition(desktop,viewerGroup,
									viewportComponent,activeViewComponent,true,pt,referenceGroundHeight);
						}
					}
				}

				updateInfoLabels();
			}
		} else {
			updateInfoLabels();
		}
		
		notifyViewingListeners("focus_other_views_here",false);
	}

	/**
	 * Focus all views
	 * @param position coordinate
	 * @param bounds spatial bounds
	 * @param isGeocodeResult true if position and bounds come from geocoding result
	 * @param updateAlternativePhotos true if have to update alternative photos
	 */
	public final void focusAllViews(CRSCoordinate position,CRSSpatialBounds bounds,boolean isGeocodeResult,
			boolean updateAlternativePhotos) {
		
		Message.print("ViewingManager","Focus all views to position '"+position+"' or bounds '"+
				bounds+"' (update alternative photos? "+updateAlternativePhotos+")");

		// Store focus position
		focusPosition=position;
		
		// Notify listeners
		synchronized(viewFocusListeners) {
			for(int i=0;i<viewFocusListeners.size();i++) {
				ViewFocusListener listener=viewFocusListeners.get(i);
				// Listeners that focus the map are only told about geocoding results. Other focus
				// requests skip them.
				if (!isGeocodeResult && listener.isFocusMapListener()) continue;
				
				listener.focusAllViews(position,bounds,updateAlternativePhotos);
			}
		}

		// Update GUI
		updateInfoLabels();
	}
	
	/**
	 * Set geocode position
	 * @param position geocode position
	 */
	public final void setGeocodePosition(CRSCoordinate position) {
		geocodePosition=position;
	}
	
	/**
	 * Get view geocode position
	 * @param crsName wanted system position
	 * @return geocode position
	 */
	protected final Coordinate getGeocodePosition(String crsName) {
		if (geocodePosition==null) return null;

		// Transform to wanted crs
		return geocodePosition.transformTo(crsName).getCoordinate();
	}
	
	/**
	 * Clear last geocode results
	 */
	public final void clearGeocodeResults() {
		geocodePosition=null;
		geocodeBounds=null;
	}
	
	/**
	 * Set geocode bounds
	 * @param bounds geocode bounds
	 */
	public final void setGeocodeBounds(CRSSpatialBounds bounds) {
		geocodeBounds=bounds;
	}

	/**
	 * Get view geocode bounds
	 * @param crsName wanted system position
	 * @return view geocode bounds
	 */
	protected final SpatialBounds getGeocodeBounds(String crsName) {
		if (geocodeBounds==null) return null;

		// Transform to wanted crs
		return geocodeBounds.transformTo(crsName).getBounds();
	}
	
	/**
	 * Get cursor 3D position if checkbox are selected
	 * @param crsName wanted system position
	 * @return cursor position
	 */
	protected final Coord3dDouble getCursorPosition(String crsName) {
		// The position is only given while the check box exists and is selected. The cast expects
		// the stored position to hold a 3D coordinate.
		if (cursorPositionCheckBox!=null && cursorPositionCheckBox.isSelected()) {
			if (crsName==null) return null;
			if (cursorPosition!=null) return cursorPosition.getPosition(crsName).getCoordinate();
		}
		return null;
	}

	/**
	 * Get synchronize 3D position if checkbox are selected
	 * @param crsName wanted system position
	 * @return synchronize position
	 */
	protected final Coord3dDouble getSynchronizePosition(String crsName) {
		if (synchronizePositionCheckBox!=null && synchronizePositionCheckBox.isSelected()) {
			if (crsName==null) return null;
			if (synchronizePosition!=null) return synchronizePosition.getPosition(crsName).getCoordinate();
		}
		return null;
	}

	/**
	 * Get focus 3D position if checkbox are selected
	 * @param crsName wanted system position
	 * @return focus position
	 */
	protected final Coordinate getFocusPosition(String crsName) {
		if (focusPositionCheckBox!=null && focusPositionCheckBox.isSelected()) {
			if (crsName==null) return null;
			if (focusPosition==null) return null;
			return focusPosition.transformTo(crsName).getCoordinate();
		}
		return null;
	}

	/**
	 * Get mouse point
	 * @return mouse point
	 */
	public final Point getMousePoint() {
		return getMousePoint(mouseComponent);
	}

	/**
	 * Get mouse point
	 * @param viewComponent view component
	 * @return mouse point
	 */
	public final Point getMousePoint(Component viewComponent) {
		if (viewComponent==null) return null;
		return mousePoints.get(viewComponent);
	}

	/**
	 * Get mouse component
	 * @return mouse component
	 */
	public final Component getMouseComponent() {
		return mouseComponent;
	}

	/**
	 * Get cursor 3D location at component view in other system
	 * @param component view component
	 * @param crsName land crs name
	 * @return dynamic position
	 */
	public final CRSCoordinate getCursorPosition(Component component,String crsName) {
		if (component==null || crsName==null) return null;
		
		// Update cursor position
		if (cursorPositionCheckBox.isSelected()) {
			// With cursor tracking on, the cached position is dropped so it is recalculated for
			// every call. With tracking off, the last found position is reused. This expects the
			// check box to have been created through getCheckBoxCursorPosition().
			this.cursorPosition=null;
		}
		
		if (this.cursorPosition==null) {
			Point pt=mousePoints.get(component);
			if (pt!=null) {
				activeViewComponent=component;
				cursorPosition=findViewGroundPosition(desktop,viewerGroup,viewportComponent,
						activeViewComponent,false,pt,referenceGroundHeight);
			
				updateInfoLabels();
				updateGroundHeightLabels();
			}
			// Create dynamic position
			if (this.cursorPosition!=null) {
				return this.cursorPosition.getPosition(crsName);
			} else {
				return null;
			}
		} else {
			return this.cursorPosition.getPosition(crsName);
		}
	}
	
	/**
	 * Get center view 3D location at component view in other system
	 * @param component view component
	 * @return center view position
	 */
	public final CRSCoordinate getCenterPosition(Component component) {
		if (component==null) return null;

		// Calculate center point
		MapViewer viewer=getMapViewerFor(viewerGroup,component);
		if (viewer!=null) {
			Point center=null;
			ViewProjection vp=viewer.getViewComponent().getDisplayViewProjection();
			if (vp!=null) {
				// The center uses integer division, so a width of 801 gives x 400.
				int centerX=vp.getWidth()/2;
				int centerY=vp.getHeight()/2;
				center=new Point(centerX,centerY);
			}
			ViewGroundPosition pos=findViewGroundPosition(desktop,viewerGroup,viewportComponent,component,
					false,center,referenceGroundHeight);
			if (pos!=null) {
				return pos.getPosition(null);
			} else {
				return null;
			}
		} else {
			I_ViewportComponent viewport=getViewportComponentFor(viewportComponent,component);
			if (viewport!=null) {
				Point center=null;
				ViewDefinition vd=viewport.getViewDefinition();
				if (vd!=null) {
					int centerX=vd.getViewWidth()/2;
					int centerY=vd.getViewHeight()/2;
					center=new Point(centerX,centerY);
				}
				ViewGroundPosition pos=findViewGroundPosition(desktop,viewerGroup,viewportComponent,component,
						false,center,referenceGroundHeight);
				if (pos!=null) {
					return pos.getPosition(null);
				} else {
					return null;
				}
			} else {
				// No center position for scene viewer
				return null;
			}
		}
	}
	
	private static Viewer[] getSliceViewers2(UIFDesktop desktop) {
		SliceViewManager manager=desktop.getSliceViewManager();
		return manager.getSliceViewers();
	}
	
	/**
	 * Get active view component
	 * @return active view component
	 */
	protected final Component getActiveViewComponent() {
		return activeViewComponent;
	}

	private void addMouseListeners(Component component,boolean addMouseWheelEvent) {
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		if (addMouseWheelEvent) {
			component.addMouseWheelListener(this);
		}
	}

	private static I_ViewportComponent getViewportComponentFor(
			I_ViewportComponent component,Component viewComponent) {
		
		if (viewComponent==null) return null;
		
		if (component.getComponent()==viewComponent) return component;
		
		return null;
	}

	private static MapViewer getMapViewerFor(ViewerGroup viewerGroup,Component viewComponent) {
		if (viewComponent==null) return null;
		
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			if (viewer.getViewComponent().getComponent()==viewComponent) return viewer;
		}
		return null;
	}

	private static Viewer getSliceViewerFor(UIFDesktop desktop,Component viewComponent) {
		if (viewComponent==null) return null;
		
		Viewer[] viewers=getSliceViewers2(desktop);
		for(int i=0;i<viewers.length;i++) {
			Viewer viewer=viewers[i];
			if (viewer.getViewComponent().getComponent()==viewComponent) return viewer;
		}
		return null;
	}
	
	private void storeMousePoint(MouseEvent e) {
		// mouseComponent is set before the popup checks, so it always follows the last event even
		// when the point is kept.
		mouseComponent=e.getComponent();

		if (viewportComponent.getComponent()==mouseComponent) {
			ViewportFunctionManager manager=viewportComponent.getFunctionManager();
			// While a popup menu is open, the stored point is left untouched. Popup actions such
			// as "Set as ground height" and "Focus other views here" then read the point where the
			// menu was opened. mouseComponent is still updated.
			if (manager.getPopupMenu()!=null && manager.getPopupMenu().isVisible()) return;
			mousePoints.put(viewportComponent.getComponent(),e.getPoint());
			return;
		}

		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			Component component=viewer.getViewComponent().getComponent();
			if (component==mouseComponent) {
				Viewer viewer2=(Viewer)viewer;
				if (viewer2.getPopupMenu()!=null && viewer2.getPopupMenu().isVisible()) return;
				mousePoints.put(component,e.getPoint());
			}
		}

		Viewer[] viewers2=getSliceViewers2(desktop);
		for(int i=0;i<viewers2.length;i++) {
			Viewer viewer=viewers2[i];
			Component component=viewer.getViewComponent().getComponent();
			if (component==mouseComponent) {
				if (viewer.getPopupMenu()!=null && viewer.getPopupMenu().isVisible()) return;
				mousePoints.put(component,e.getPoint());
			}
		}
	}
	
	private void renderOtherViewers() {
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			// The active view is skipped. Only viewers that display a view position need to redraw
			// the cursor taken from another view.
			if (!viewer.hasViewPosition() || viewer.getViewComponent().getComponent()==activeViewComponent) continue;
			
			viewer.getViewComponent().render();
		}
	}

	private void renderViewsWithPosition(boolean forceGroundHeight) {
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			if (!viewer.hasViewPosition()) continue;
			
			if (forceGroundHeight) {
				viewer.getViewComponent().render(true);
			} else {
				viewer.getViewComponent().render();
			}
		}
	}
	
	private void renderSliceViewers(boolean rebuildPointCloudProjection) {
		Viewer[] viewers=getSliceViewers2(desktop);
		for (int i=0;i<viewers.length;i++) {
			Viewer viewer=viewers[i];
	        if (rebuildPointCloudProjection) {
	            viewer.getViewComponent().render(true);
	        } else {
	            viewer.getViewComponent().render();
	        }
		}
	}

	/**
	 * Map viewers without a view position do not count. Slice viewers and the 2D map count
	 * whenever they are showing, except the one passed in.
	 */
	private boolean hasOtherShowingViews(Component currentViewComponent) {
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			if (!viewer.hasViewPosition()) continue;
			if (viewer.getViewComponent().getComponent()==currentViewComponent) continue;
			if (viewer.getViewComponent().getComponent().isShowing()) {
				return true;
			}
		}

		Viewer[] viewers2=getSliceViewers2(desktop);
		for(int i=0;i<viewers2.length;i++) {
			Viewer viewer=viewers2[i];
			if (viewer.getViewComponent().getComponent()==currentViewComponent) continue;
			if (viewer.getViewComponent().getComponent().isShowing()) {
				return true;
			}
		}
		
		if (viewportComponent.getComponent()==currentViewComponent) return false;
		if (viewportComponent.getComponent().isShowing()) {
			return true;
		}
		
		return false;
	}

	private static CRSCoordinate toSystemCoordinate(ViewDefinition viewDefinition,Point pt) {
		// Transformer le point sur le systeme de coordonnees
		Point2D.Double screenPoint=new Point2D.Double(pt.getX(),pt.getY());
		// The screen point goes through the work set's render-to-system transform. The result is a
		// 2D coordinate in the view CRS with no Z.
		AffineTransform renderToSystemTransform=viewDefinition.getWorkSet().getRenderToSystemTransform();
		Point2D.Double systemPt=new Point2D.Double();
		renderToSystemTransform.transform(screenPoint,systemPt);
			
		// Transformer les coordonnees sur le systeme en 3D
		return new CRSCoordinate(viewDefinition.getCRS(),
				new Coord2dDouble(systemPt.x,systemPt.y));
	}
	
	// Find cursor position
	private static ViewGroundPosition findCursorPositionInViewer(String name,MapViewer viewer,boolean useViewCursor,int x,int y,
			ArrayList<String> errorList) {
		// Intercept by current cursor
		if (useViewCursor) {
			ViewCursorPosition vcp=viewer.getViewCursor().getCurrentPosition();
			if (vcp!=null) {
				Message.print("ViewingManager",name+" : Found Current Point Cloud intersection");

				CRSCoordinate so=new CRSCoordinate(viewer.getViewCRS(),vcp.getPosition().getCoordinate());
				return new ViewGroundPosition("Current Point Cloud Intersection",
						"Viewer with name '"+viewer.getName()+"'",so);
			}
		}
		
		// Intercept by point cloud
		ViewCursorPosition vcp=viewer.getViewCursor().calculatePosition(x,y);
		if (vcp!=null) {
			Message.print("ViewingManager",name+" : Found Point Cloud intersection");

			CRSCoordinate so=new CRSCoordinate(viewer.getViewCRS(),vcp.getPosition().getCoordinate());
			return new ViewGroundPosition("Point Cloud Intersection",
					"Viewer with name '"+viewer.getName()+"'",so);
		}
		
		// Ask first class providers to calculate position
		for(int i=0;i<viewGroundPositionProviders.size();i++) {
			ViewGroundPositionProvider provider=viewGroundPositionProviders.get(i);
			if (!provider.isFirstClassProvider()) continue;
			ViewGroundPosition pos=provider.createGroundPositionWithView3DPixelCoordinate(name,viewer,x,y,false,true,errorList);
			if (pos!=null) return pos;
		}

		// Ask other providers to calculate position
		for(int i=0;i<viewGroundPositionProviders.size();i++) {
			ViewGroundPositionProvider provider=viewGroundPositionProviders.get(i);
			if (provider.isFirstClassProvider()) continue;
			ViewGroundPosition pos=provider.createGroundPositionWithView3DPixelCoordinate(name,viewer,x,y,false,true,errorList);
			if (pos!=null) return pos;
		}

		return null;
	}
	
	private static ViewGroundPosition findGroundPositionWithMap2D(String name,
			boolean firstClassProvider,CRSCoordinate of,String crsName,ArrayList<String> errorList) {
		for(int i=0;i<viewGroundPositionProviders.size();i++) {
			ViewGroundPositionProvider provider=viewGroundPositionProviders.get(i);
			// true keeps only first-class providers, and false keeps only the others. This lets
			// the caller run two passes in priority order.
			boolean ok=(firstClassProvider)?provider.isFirstClassProvider():!provider.isFirstClassProvider();
			if (!ok) continue;
			ViewGroundPosition pos=provider.createGroundPositionWithMap2DCoordinate(name,of,true,true,errorList);
			if (pos!=null) {
				// The provider result is converted to crsName, the view CRS. The caller then
				// receives the view CRS even when the providers worked in the local plane.
				CRSCoordinate position=pos.getPosition(crsName);
				return new ViewGroundPosition(pos.getName(),pos.getResource(),position);
			}
		}
		
		return null;
	}
	
	private static boolean isPositionInFront(MapViewer viewer,OPoint3D pt) {
		if (pt==null) return false;
		
		Coord3dDouble vp=viewer.getViewPosition().getCoordinate();
		Coord3dDouble vc=pt.getCoordinate();
		
		ViewProjection viewProjection=viewer.getRenderViewProjection(
				viewer.getViewComponent().getComponent().getWidth(),
				viewer.getViewComponent().getComponent().getHeight());
		
		OLine3D ol=OLine3D.fromCoordinates(vp,vc);
		double angle=viewProjection.getForwardVector().dotProduct(ol.getDirection());
		
		// A negative dot product with the forward vector puts the point behind the camera. Zero, a
		// point exactly sideways, is accepted as in front.
		if (angle<0) return false;
		
		return true;
	}
	
	// Find ground height position
	private static ViewGroundPosition findGroundHeightPosition(String name,ViewerGroup viewerGroup,
			int x,int y,Component viewComponent) {
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			
			ViewSurface viewSurface=viewer.getViewComponent().getViewSurface();
			if (viewSurface==null) continue;
			
			// Check component
			if (viewer.getViewComponent().getComponent()!=viewComponent) continue;
			
			Double f=viewer.getGroundHeight();
			if (f==null) continue;
			
			CalculatorHorizontalPlane calculatorHorizontalPlane=new CalculatorHorizontalPlane(f);
			ViewCursorPosition vcp=calculatorHorizontalPlane.calculatePosition(
					viewSurface,x,y,false,viewer.getScreenDPI());
			if (vcp==null) continue;
			
			Message.print("ViewingManager",name+" : Found Ground Height : "+viewer.getName());

			OPoint3D pt=vcp.getPosition();
			
			// Check for position forward the view origin
			if (!isPositionInFront(viewer,pt)) {
				Message.print("ViewingManager",name+" : Position not forwards the view origin");
				return null;
			}
			
			CRSCoordinate so=new CRSCoordinate(viewer.getViewCRS(),pt.getCoordinate());
			return new ViewGroundPosition("Use Ground Height","Viewer with name '"+viewer.getName()+"'",so);
		}
		return null;
	}
	
	// Find reference height position
	private static ViewGroundPosition findReferenceHeightPosition(String name,MapViewer viewer,int x,int y,
			Double referenceGroundHeight) {
		ViewSurface viewSurface=viewer.getViewComponent().getViewSurface();
		if (viewSurface==null) return null;
		
		Double f=referenceGroundHeight;
		if (f==null) return null;

		CalculatorHorizontalPlane calculatorHorizontalPlane=new CalculatorHorizontalPlane(f);
		ViewCursorPosition vcp=calculatorHorizontalPlane.calculatePosition(
				viewSurface,x,y,false,viewer.getScreenDPI());
		if (vcp==null) return null;
			
		Message.print("ViewingManager",name+" : Found Reference Ground Height");

		OPoint3D pt=vcp.getPosition();
			
		// Check for position forward the view origin
		if (!isPositionInFront(viewer,pt)) {
			Message.print("ViewingManager",name+" : Position not forwards the view origin");
			return null;
		}
			
		CRSCoordinate so=new CRSCoordinate(viewer.getViewCRS(),pt.getCoordinate());
		// The reference height belongs to no viewer, so the resource is empty.
		return new ViewGroundPosition("Use Reference Ground Height","",so);
	}
	
	// Find ground height position
	private static ViewGroundPosition findGroundHeightPositionFromCoordinate(String name,ViewerGroup viewerGroup,
			CRSCoordinate cso,Component viewComponent) {
		MapViewer[] viewers=viewerGroup.getViewers();
		for(int i=0;i<viewers.length;i++) {
			MapViewer viewer=viewers[i];
			
			// Check component
			if (viewer.getViewComponent().getComponent()!=viewComponent) continue;
			
			Double f=viewer.getGroundHeight();
			if (f==null) continue;
			
			Message.print("ViewingManager",name+" : Found Ground Height : "+viewer.getName());
			
			Coordinate o1=cso.getCoordinate();
			// The 2D map point keeps its X and Y, and Z is replaced by the viewer's ground height.
			// For example, (10,20) with ground height 3.5 gives (10,20,3.5).
			CRSCoordinate so=new CRSCoordinate(cso.getCRS(),new Coord3dDouble(o1.getX(),o1.getY(),f));
			return new ViewGroundPosition("Use Ground Height","Viewer with name '"+viewer.getName()+"'",so);
		}
		return null;
	}
	
	// Find reference height position
	private static ViewGroundPosition findReferenceHeightPositionFromCoordinate(String name,CRSCoordinate cso,Double f) {
		if (f!=null) {
			Message.print("ViewingManager",name+" : Found Reference Ground Height");
			
			Coordinate o1=cso.getCoordinate();
			CRSCoordinate so=new CRSCoordinate(cso.getCRS(),new Coord3dDouble(o1.getX(),o1.getY(),f));
			return new ViewGroundPosition("Use Reference Ground Height","",so);
		} else {
			return null;
		}
	}
	
	// Find point cloud position
	private static ViewGroundPosition findPointCloudPosition(String name,Viewer viewer,Point pt) {
		ViewCursorPosition vcp=viewer.getViewCursor().calculatePosition(pt.x,pt.y);
		if (vcp!=null) {
			Message.print("ViewingManager",name+" : Found Point Cloud intersection");

			CRSCoordinate so=new CRSCoordinate(viewer.getViewCRS(),vcp.getPosition().getCoordinate());
			return new ViewGroundPosition("Point Cloud Intersection",
					"Viewer with name '"+viewer.getName()+"'",so);
		}
		return null;
	}
	
	// Find cursor position
	private static ViewGroundPosition findViewGroundPosition(UIFDesktop desktop,ViewerGroup viewerGroup,
			I_ViewportComponent viewportComponent,Component viewComponent,boolean useViewCursor,
			Point pt,Double referenceGroundHeight) {

		// A null point can come from a view with no projection or definition, and it means no
		// position.
		if (pt==null) return null;
		
		ViewGroundPosition so=null;
		
		// Fallback order for a 3D viewer: cursor or point cloud, then providers, then the viewer's
		// own ground height, then the reference height. For the 2D map: first-class providers,
		// other providers, the viewer ground height, then the reference height. Slice viewers only
		// use the point cloud. The first non-null result wins.
		String name="*VIEW-GROUND-POSITION";

		MapViewer viewer=getMapViewerFor(viewerGroup,viewComponent);
		if (viewer!=null) {
			ArrayList<String> errorList=new ArrayList<String>();
			
			// Try to find current cursor position
			so=findCursorPositionInViewer(name,viewer,useViewCursor,pt.x,pt.y,errorList);
			
			// Calculate ground height if not exists
			if (so==null) {
				so=findGroundHeightPosition(name,viewerGroup,pt.x,pt.y,viewComponent);
			}
			
			// Calculate reference height
			if (so==null) {
				so=findReferenceHeightPosition(name,viewer,pt.x,pt.y,referenceGroundHeight);
			}
		} else {
			I_ViewportComponent viewport=getViewportComponentFor(viewportComponent,viewComponent);
			if (viewport!=null) {
				// Transformer le point sur le systeme de coordonnees
				ViewDefinition viewDefinition=viewport.getViewDefinition();
				CRSCoordinate cso1=toSystemCoordinate(viewDefinition,pt);
				// cso2 goes to the map providers and may be moved into a local plane. cso1 stays
				// in the view CRS for the height fallbacks, and the provider results are converted
				// back to crs.
				CRSCoordinate cso2=cso1.copy();

				String crs=cso1.getCRS();
				CRS systemCRS=CRS.getCRS(crs);
				CRS localCRS=null;
				if (systemCRS.isGeoGraphic()) {
					// Create local CRS
					double lon=cso1.getCoordinate().getX();
					double lat=cso1.getCoordinate().getY();
					CRS geoCRS=CRSFactory.getCRS("4326");
					String descr="LocalCRS:"+lon+";"+lat;
					double lon2=lon*0.017453292519943295;
					double lat2=lat*0.017453292519943295;
					localCRS=LocalGeoGraphicPlane.createLocalCRS(descr,geoCRS,lon2,lat2,true);
					cso2=cso2.transformTo(""+localCRS.getCode());
				}
				
				ArrayList<String> errorList=new ArrayList<String>();

				// First step - Ask first class Map providers to calculate position
				so=findGroundPositionWithMap2D(name,true,cso2,crs,errorList);

				// Second step - Ask other providers to calculate position
				if (so==null) {
					so=findGroundPositionWithMap2D(name,false,cso2,crs,errorList);
				}

				// Third step - Find ground height position
				if (so==null) {
					so=findGroundHeightPositionFromCoordinate(name,viewerGroup,cso1,viewComponent);
				}

				// Fourth step - Find reference ground height position
				if (so==null) {
					so=findReferenceHeightPositionFromCoordinate(name,cso1,referenceGroundHeight);
				}
				
				if (localCRS!=null) {
					LocalGeoGraphicPlane.dropLocalCRS(localCRS,true);
				}
			} else {
				Viewer viewer2=getSliceViewerFor(desktop,viewComponent);
				if (viewer2!=null) {
					// Try to find cursor position
					so=findPointCloudPosition(name,viewer2,pt);
				} else {
					// No position
					so=null;
				}
			}
		}
		
		if (so==null) {
			Message.print("ViewingManager",name+" : No view ground position found!");
		}

		return so;
	}

	// Update cursor position
	private void updateCursorPosition(MouseEvent event) {
		cursorPosition=null;
		activeViewComponent=null;
		
		updateGroundHeightLabels();
		
		if (event!=null) {
			activeViewComponent=event.getComponent();
	
			// Only if have others showing views
			if (!hasOtherShowingViews(activeViewComponent)) return;
			
			MapViewer viewer=getMapViewerFor(viewerGroup,activeViewComponent);
			if (viewer!=null) {
				// Find ground position
				Point pt=event.getPoint();
				cursorPosition=findViewGroundPosition(desktop,viewerGroup,
						viewportComponent,activeViewComponent,true,pt,referenceGroundHeight);
			} else {
				I_ViewportComponent viewport=getViewportComponentFor(viewportComponent,activeViewComponent);
				if (viewport!=null) {
					Point pt=event.getPoint();
					cursorPosition=findViewGroundPosition(desktop,viewerGroup,
							viewportComponent,activeViewComponent,true,pt,referenceGroundHeight);
				} else {
					Viewer scene=getSliceViewerFor(desktop,activeViewComponent);
					if (scene!=null) {
						Point pt=event.getPoint();
						cursorPosition=findViewGroundPosition(desktop,viewerGroup,
								viewportComponent,activeViewComponent,true,pt,referenceGroundHeight);
					}
				}
			}
		}
		
		updateInfoLabels();
	}

	// Update synchronize position
	private void updateSynchronizePosition(MouseEvent e,boolean calculateHeightOnCenter) {
		synchronizePosition=null;
		activeViewComponent=null;
		
		if (e!=null) {
			activeViewComponent=e.getComponent();

			// Only if have others showing views
			if (!hasOtherShowingViews(activeViewComponent)) return;
			
			MapViewer viewer=getMapViewerFor(viewerGroup,activeViewComponent);
			if (viewer!=null) {
				// Calculate center point
				Point center=null;
				ViewProjection vp=viewer.getViewComponent().getDisplayViewProjection();
				if (vp!=null) {
					int centerX=vp.getWidth()/2;
					int centerY=vp.getHeight()/2;
					center=new Point(centerX,centerY);
				}
				synchronizePosition=findViewGroundPosition(desktop,viewerGroup,
						viewportComponent,activeViewComponent,false,center,referenceGroundHeight);
			} else {
				I_ViewportComponent viewport=getViewportComponentFor(viewportComponent,activeViewComponent);
				if (viewport!=null) {
					// Calculate center point
					Point center=null;
					ViewDefinition vd=viewport.getViewDefinition();
					if (vd!=null) {
						int centerX=vd.getViewWidth()/2;
						int centerY=vd.getViewHeight()/2;
						if (calculateHeightOnCenter) {
							// Shifts the center against the drag direction by the distance dragged
							// since the press. For example, a 800x600 view has center (400,300),
							// and a drag from (100,100) to (150,120) gives (350,280).
							// dragStartPoint must already be set by mousePressed; only
							// mouseDragged passes true here.
							centerX+=dragStartPoint.x-e.getX();
							centerY+=dragStartPoint.y-e.getY();
						}
						center=new Point(centerX,centerY);
					}
					synchronizePosition=findViewGroundPosition(desktop,viewerGroup,
							viewportComponent,activeViewComponent,false,center,referenceGroundHeight);
				} else {
					Viewer scene=getSliceViewerFor(desktop,activeViewComponent);
					if (scene!=null) {
						// Calculate center point
						Point center=null;
						ViewProjection vp=scene.getViewComponent().getDisplayViewProjection();
						if (vp!=null) {
							int centerX=vp.getWidth()/2;
							int centerY=vp.getHeight()/2;
							center=new Point(centerX,centerY);
						}
						synchronizePosition=findViewGroundPosition(desktop,viewerGroup,
								viewportComponent,activeViewComponent,false,center,referenceGroundHeight);
					}
				}
			}
		}
		
		updateInfoLabels();
	}

	// Update synchronize position at
	private void updateSynchronizePositionAt(Component viewComponent) {
		synchronizePosition=null;
		activeViewComponent=null;
		
		if (viewComponent!=null) {
			activeViewComponent=viewComponent;

			// Only if have others showing views
			if (!hasOtherShowingViews(activeViewComponent)) return;
			
			MapViewer viewer=getMapViewerFor(viewerGroup,activeViewComponent);
			if (viewer!=null) {
				// Calculate center point
				Point center=null;
				ViewProjection vp=viewer.getViewComponent().getDisplayViewProjection();
				if (vp!=null) {
					int centerX=vp.getWidth()/2;
					int centerY=vp.getHeight()/2;
					center=new Point(centerX,centerY);
				}
				synchronizePosition=findViewGroundPosition(desktop,viewerGroup,
						viewportComponent,activeViewComponent,false,center,referenceGroundHeight);
			} else {
				I_ViewportComponent viewport=getViewportComponentFor(viewportComponent,activeViewComponent);
				if (viewport!=null) {
					// Calculate center point
					Point center=null;
					ViewDefinition vd=viewport.getViewDefinition();
					if (vd!=null) {
						int centerX=vd.getViewWidth()/2;
						int centerY=vd.getViewHeight()/2;
						center=new Point(centerX,centerY);
					}
					synchronizePosition=findViewGroundPosition(desktop,viewerGroup,
							viewportComponent,activeViewComponent,false,center,referenceGroundHeight);
				} else {
					Viewer scene=getSliceViewerFor(desktop,activeViewComponent);
					if (scene!=null) {
						// Calculate center point
						Point center=null;
						ViewProjection vp=scene.getViewComponent().getDisplayViewProjection();
						if (vp!=null) {
							int centerX=vp.getWidth()/2;
							int centerY=vp.getHeight()/2;
							center=new Point(centerX,centerY);
						}
						synchronizePosition=findViewGroundPosition(desktop,viewerGroup,
								viewportComponent,activeViewComponent,false,center,referenceGroundHeight);
					}
				}
			}
		}
		
		updateInfoLabels();
	}
	
	private void updateHotspotSelection(MouseEvent e) {
		displayHotspotWrapper=null;

		// The wrapper, the objects and the hotspot flag are reset on every call. A null event, as
		// on mouse exit, leaves nothing selected.
		displayHotspotObjects.clear();
		
		overHotspot=false;
		
		if (e==null) return;
		
		// Is inside a viewer
		MapViewer viewer=getMapViewerFor(viewerGroup,e.getComponent());
		if (viewer==null) return;
		
		ViewerComponent viewerComponent=viewer.getViewComponent();
		
		// Check overlay hotspots
		DisplayHotspotList spotList=viewerComponent.getViewOverlayHotspotList();
		if (spotList!=null) {
			DisplayHotspot[] spots=spotList.list();
			for(int i=0;i<spots.length;i++) {
				DisplayHotspot spot=spots[i];
				
				// Every overlay spot is tested, so the last spot containing the point sets the
				// wrapper. A hit whose identifier is neither type still marks overHotspot.
				if (spot.isInside(e.getX(),e.getY())) {
					overHotspot=true;
					
					if (spot instanceof DisplayHotspotCircle) {
						DisplayHotspotCircle circle=(DisplayHotspotCircle)spot;
						
						// Get spot identifier
						Object identifier=circle.getIdentifier();
						if (identifier instanceof ObjectWrapper) {
							displayHotspotWrapper=(ObjectWrapper)identifier;
						} else if (identifier instanceof DataSetObject) {
							displayHotspotWrapper=ObjectWrapper.fromObject((DataSetObject)identifier);
						}
					}
				}
			}
		}

		// Check display buffer hotspots
		DisplayBuffer displayBuffer=viewerComponent.getDisplayBuffer();
		if (displayBuffer!=null && displayBuffer instanceof DisplayBufferMono) {
			DisplayBufferMono displayBufferMono=(DisplayBufferMono)displayBuffer;
			
			// A display-buffer hit is checked after the overlays and replaces the overlay wrapper
			// when its identifier is an ObjectWrapper.
			DisplayHotspotList spotList2=displayBufferMono.getViewBuffer().getHotspotList();
			if (spotList2!=null) {
				DisplayHotspot spot2=spotList2.find(e.getX(),e.getY());
				if (spot2!=null) {
					overHotspot=true;
					
					// Get spot identifier
					Object identifier=spot2.getIdentifier();
					if (identifier instanceof ObjectWrapper) {
						displayHotspotWrapper=(ObjectWrapper)identifier;
					}
				}
			}
		}
	}

	/**
	 * Called when a slice viewer is created
	 * @param view slice view
	 */
	public final void createdSliceViewer(SliceView view) {
		if (view==null) return;
		
		Viewer viewer=view.getSliceViewer();
		if (viewer==null) return;
		
		Component component=viewer.getViewComponent().getComponent();
		// Slice viewers get no wheel listener. Wheel-driven synchronization only starts from the
		// 2D map and map viewers.
		addMouseListeners(component,false);
		
		// Add overlays to view component
		viewer.getViewComponent().addOverlay(new ViewGroundPositionOverlay(this,component));
		
		// Inject interface
		view.setInterfaceSliceView(this);
		
		// Populate viewers defined panels
		updateViewMetadataWindow(component);
	}
	
	/**
	 * Called when all SliceViewer(s) are closed
	 */
	public final void closedSliceViewer() {
		// Populate viewers defined panels
		updateViewMetadataWindow(null);
	}

	@Override
	public final void changedViewers(ViewerGroup viewerGroup) {
		// NOT USED
	}

	@Override
	public final void addedViewer(ViewerGroup viewerGroup,MapViewer viewer) {
		
		Component component=viewer.getViewComponent().getComponent();
		this.addMouseListeners(component,true);
		
		// Add overlays to view component
		viewer.getViewComponent().addOverlay(new ViewGroundPositionOverlay(this,component));
		viewer.getViewComponent().addOverlay(new ViewGeocodeOverlay(this));
		
		String viewerId=viewer.getViewerId();
		// The info overlay is not added to viewers with ids "mapCanvas3D" or "mapCanvasGL". A null
		// id also gets no info overlay.
		if(viewerId!=null && !viewerId.equals("mapCanvas3D") && !viewerId.equals("mapCanvasGL")) {
			viewer.getViewComponent().addOverlay(new ViewInfoOverlay(this,component));
		}

		// Listen to the viewer property change
		viewer.addPropertyListener(this);
		
		// Change the ground height of new viewer if needed
		if (referenceGroundHeight!=null) {
			// A new viewer inherits the reference height only when it has no ground height of its
			// own.
			if (viewer.getGroundHeight()==null) {
				viewer.setGroundHeight(referenceGroundHeight.doubleValue());
			}
		}
		
		// Populate viewers defined panels
		updateViewMetadataWindow(component);
	}

	@Override
	public final void removedViewer(ViewerGroup viewerGroup,MapViewer viewer) {
		
		Component component=viewer.getViewComponent().getComponent();
		// Only the mouse listeners are removed.
		component.removeMouseListener(this);
		component.removeMouseMotionListener(this);
		component.removeMouseWheelListener(this);
	
		// Populate viewers defined panels
		updateViewMetadataWindow(component);
	}

	@Override
	public final void mouseClicked(MouseEvent event) {
		// Clicks over a hotspot are left to the hotspot handling. The cursor is not updated and no
		// click is reported.
		if(this.overHotspot) {
			// The double (and single) click is 'consumed' to open information window in this case
			return;
		}

		// Update cursor position
		updateCursorPosition(event);
		
		// A shift click with one click is reported as "shift_click". Any double click, shifted or
		// not, is "double_click". Every other click count, including triple clicks, is reported as
		// "single_click".
		if (event.getClickCount()==1 && event.isShiftDown()) {
			// Notify a 'shift click' for all listeners
			notifyViewingListeners("shift_click",SwingUtilities.isLeftMouseButton(event));
		} else if (event.getClickCount()==2) {
			// Notify a 'double click' for all listeners
			notifyViewingListeners("double_click",SwingUtilities.isLeftMouseButton(event));
		} else {
			// Notify a 'single click' for all listeners
			notifyViewingListeners("single_click",SwingUtilities.isLeftMouseButton(event));
		}

		// Render views
		renderViewsWithPosition(false);
	}

	@Override
	public final void mouseEntered(MouseEvent event) {
		// NOT USED
	}

	@Override
	public final void mouseExited(MouseEvent event) {
		// Leaving a view clears the hotspot, the cursor and the synchronize position, then redraws
		// the other views without them.
		this.mouseComponent=null;
		
		// Update hotspots
		updateHotspotSelection(null);

		// Update other components
		this.updateCursorPosition(null);
		this.updateSynchronizePosition(null,false);
		
		// Render views
		renderOtherViewers();
		if (viewportComponent.getComponent().isShowing()) {
			viewportComponent.render();
		}
		renderSliceViewers(false);
	}

	@Override
	public final void mousePressed(MouseEvent event) {
		// Any press, drag or wheel in a view discards the last geocode result, so the geocode
		// marker disappears once the user navigates.
		clearGeocodeResults();
		// Recorded on press because a drag uses it to offset the synchronize center.
		this.dragStartPoint=event.getPoint();

		// Store the mouse cursor in a structure working with any view component
		storeMousePoint(event);
	}

	@Override
	public final void mouseReleased(MouseEvent event) {
		// Notify a 'synchronize' for all listeners
		if (dragging) {
			notifyViewingListeners("synchronize_views",SwingUtilities.isLeftMouseButton(event));
			updateViewMetadataComponents();
		}
		this.dragging=false;
	}

	@Override
	public final void mouseDragged(MouseEvent event) {
		clearGeocodeResults();
		
		// Test if function is place point (PlacePointFunction)
		boolean dragAccepted=false;
		// In the 2D map with the place-point function active, only right-button drags count,
		// because left drags belong to placing points. All other views and functions accept any
		// drag.
		if (viewportComponent.getComponent()==event.getComponent()) {
			ViewportFunction function=desktop.getViewportFunctionManager2D().getActiveFunction();
			if (function instanceof PlacePointFunction) {
				dragAccepted=SwingUtilities.isRightMouseButton(event);
			} else {
				dragAccepted=true;
			}
		} else {
			dragAccepted=true;
		}
		if (!dragAccepted) return;
			
		// Store the mouse cursor in a structure working with any view component
		storeMousePoint(event);
		this.dragging=true;
		
		// Update other components
		this.updateSynchronizePosition(event,true);

		// Render views
		renderOtherViewers();
		renderSliceViewers(false);
	}

	@Override
	public final void mouseMoved(MouseEvent event) {
		boolean hasHotspot=(displayHotspotWrapper!=null);
		
		// Update hotspots
		updateHotspotSelection(event);
		
		// A full re-render is only needed when the mouse enters or leaves a hotspot. Otherwise
		// only the other viewers redraw the cursor.
		boolean updateHotspotsOnRenderView=(hasHotspot!=(displayHotspotWrapper!=null));
		
		// Store the mouse cursor in a structure working with any view component
		storeMousePoint(event);

		// Update other components
		if (moveViewComponent!=null) {
			this.updateCursorPosition(event);
		} else {
			if (cursorPositionCheckBox!=null && cursorPositionCheckBox.isSelected()) {
				this.updateCursorPosition(event);
			} else {
				this.updateCursorPosition(null);
			}
		}

		// Render views
		if (updateHotspotsOnRenderView) {
			renderViewsWithPosition(true);
		} else {
			renderOtherViewers();			
		}
		if (viewportComponent.getComponent().isShowing()) {
			viewportComponent.render();
		}
		renderSliceViewers(false);
	}

	@Override
	public final void mouseWheelMoved(MouseWheelEvent event) {
		clearGeocodeResults();
		
		MouseWheelEvent e=event;
		
		if (e!=null) {
			// Notify mouse wheel moved for all listeners
			synchronized(viewingListeners) {
				for(int i=0;i<viewingListeners.size();i++) {
					ViewingListener viewingListener=viewingListeners.get(i);
					viewingListener.mouseWheelEvent(e.getComponent(),e);
				}
			}
		}

		// Store the mouse cursor in a structure working with any view component
		storeMousePoint(event);
		
		// Only if have others showing views
		if (!hasOtherShowingViews(event.getComponent())) return;

		// Restart the timer
		restartTimer();
	}
	
	/**
	 * Stopping before starting restarts the full delay. A burst of wheel events or "Viewing"
	 * property changes then produces one update after the last one.
	 */
	private void restartTimer() {
		// Stop timer if running
		this.timer.stop();
		
		// Restart timer
		this.timer.start();
	}
	
	@Override
	public final void timerEvent(Timer timer) {
		// Update position if component is represented
		if (mouseComponent!=null) {
			// Update synchronize position
			this.updateSynchronizePositionAt(mouseComponent);
			// When over a hotspot, the timer also broadcasts "synchronize_views" with the newly
			// computed synchronize position.
			if (overHotspot) {
				// Notify a 'synchronize' for all listeners
				notifyViewingListeners("synchronize_views",false);
			}

			updateGroundHeightLabels();
			
			// Render viewers
			renderViewsWithPosition(false);
			if (viewportComponent.getComponent().isShowing()) {
				viewportComponent.render();
			}
			
			this.timer.stop();
			
			updateViewMetadataComponents();
		}
	}
	
	@Override
	public final void propertyChanged(MapViewer viewer,String name,Object oldValue,Object newValue) {
		MapViewer layer=viewer;
		if (layer==null) return;
		
		if (name==null) return;
		
		if (name.equals(PROPERTY_NAME)) {
			restartTimer();
			
			return;
		}
	}

	
	// ----- VIEWING LISTENERS ----------------------------------------------------------------
	
	/**
	 * Add viewing listener
	 * @param listener viewing listener
	 */
	public static void addViewingListener(ViewingListener listener) {
		if (listener==null) return;
		
		synchronized(viewingListeners) {
			// Null and duplicate registrations are ignored.
			if (!viewingListeners.contains(listener)) {
				viewingListeners.add(listener);
			}
		}
	}

	/**
	 * Remove viewing listener
	 * @param listener viewing listener
	 */
	public static void removeViewingListener(ViewingListener listener) {
		if (listener==null) return;
		
		synchronized(viewingListeners) {
			viewingListeners.remove(listener);
		}
	}

	private void notifyViewingListeners(String action,boolean isLeftMouseButton) {
		// Nothing is sent while no view is active. Click and focus actions carry the cursor
		// position, synchronize actions carry the synchronize position, and either may be null.
		if (activeViewComponent==null) return;
		
		CRSCoordinate vc=null;
		if (cursorPosition!=null) {
			vc=cursorPosition.getPosition(null);
		}
		
		CRSCoordinate vc2=null;
		if (synchronizePosition!=null) {
			vc2=synchronizePosition.getPosition(null);
		}
		
		synchronized(viewingListeners) {
			for(int i=0;i<viewingListeners.size();i++) {
				ViewingListener viewingListener=viewingListeners.get(i);
				
				// Unknown action names are silently ignored.
				if (action.equals("shift_click")) {
					// Notify a 'shift click' for all listeners
					viewingListener.shiftClick(activeViewComponent,vc,isLeftMouseButton);
				} else if (action.equals("single_click")) {
					// Notify a 'single click' for all listeners
					viewingListener.singleClick(activeViewComponent,vc,isLeftMouseButton);
				} else if (action.equals("double_click")) {
					// Notify a 'double click' for all listeners
					viewingListener.doubleClick(activeViewComponent,vc,isLeftMouseButton);
				} else if (action.equals("synchronize_views")) {
					// Notify a 'synchronize' for all listeners
					viewingListener.synchronizeViews(activeViewComponent,vc2,isLeftMouseButton);
				} else if (action.equals("synchronize_other_views")) {
					// Notify a 'synchronize other views' for all listeners
					viewingListener.synchronizeOtherViews(activeViewComponent,vc2);
				} else if (action.equals("focus_other_views_here")) {
					// Notify a 'focus other views here' for all listeners
					viewingListener.focusOtherViewsHere(activeViewComponent,vc);
				}
			}
		}
	}
	
	/**
	 * Add view focus listener
	 * @param listener view focus listener
	 */
	public static void addViewFocusListener(ViewFocusListener listener) {
		if (listener==null) return;
		
		synchronized(viewFocusListeners) {
			if (!viewFocusListeners.contains(listener)) {
				viewFocusListeners.add(listener);
			}
		}
	}

	/**
	 * Remove view focus listener
	 * @param listener view focus listener
	 */
	public static void removeViewFocusListener(ViewFocusListener listener) {
		if (listener==null) return;
		
		synchronized(viewFocusListeners) {
			viewFocusListeners.remove(listener);
		}
	}

	/**
	 * Add view metadata listener
	 * @param listener view metadata listener
	 */
	public static void addViewMetadataListener(ViewMetadataListener listener) {
		if (listener==null) return;
		
		synchronized(viewMetadataListeners) {
			if (!viewMetadataListeners.contains(listener)) {
				viewMetadataListeners.add(listener);
			}
		}
	}

	/**
	 * Remove view metadata listener
	 * @param listener view metadata listener
	 */
	public static void removeViewMetadataListener(ViewMetadataListener listener) {
		if (listener==null) return;
		
		synchronized(viewMetadataListeners) {
			viewMetadataListeners.remove(listener);
		}
	}
	
	/**
	 * Fire view metadata listeners
	 * @param viewMetadata view metadata
	 */
	protected final void fireViewMetadataListeners(ViewMetadata viewMetadata) {
		if (viewMetadata==null) return;

		// Clear viewer metadata
		viewMetadata.clear();
		
		// Get crs
		String crc=this.viewportComponent.getViewDefinition().getCRS();
		
		// Ask other various modules to update the metadata
		synchronized(viewMetadataListeners) {
			for(int i=0;i<viewMetadataListeners.size();i++) {
				ViewMetadataListener listener=viewMetadataListeners.get(i);
				
				listener.refreshViewMetadata(viewMetadata,crc);
				
				// The first listener that marks the metadata as updated stops the loop, so
				// registration order sets priority. Every listener gets the CRS of the 2D map.
				if (viewMetadata.isUpdated()) break;
			}
		}
	}
	
	
	/**
	 * Add {@link ViewDataSetListener}
	 * @param listener View Data Set Listener
	 */
	public static void addViewDataSetListener(ViewDataSetListener listener) {
		if (listener==null) return;
		
		synchronized(viewDataSetListeners) {
			if (!viewDataSetListeners.contains(listener)) {
				viewDataSetListeners.add(listener);
			}
		}
	}
	
	/**
	 * Remove {@link ViewDataSetListener}
	 * @param listener View Data Set Listener
	 */
	public static void removeViewDataSetListener(ViewDataSetListener listener) {
		if (listener==null) return;
		
		synchronized(viewDataSetListeners) {
			viewDataSetListeners.remove(listener);
		}
	}
	
	/**
	 * Find primary point cloud data set
	 * @param defaultInformation view component
	 * @return primary point cloud data set (null if does not exists)
	 */
	public final String findPrimaryPointCloudDataSet(Component defaultInformation) {
		if (defaultInformation==null) return null;
	
		synchronized(viewDataSetListeners) {
			for(int i=0;i<viewDataSetListeners.size();i++) {
				ViewDataSetListener listener=viewDataSetListeners.get(i);
				
				// Ask other various modules to find primary point cloud
				String sourceName=listener.findPrimaryPointCloudDataSet(defaultInformation);
				// The first listener returning a non-null name wins.
				if (sourceName!=null) return sourceName;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Add view info listener
	 * @param listener view info listener
	 */
	public static void addViewInfoListener(ViewInfoListener listener) {
		if (listener==null) return;
		
		synchronized(viewInfoListeners) {
			if (!viewInfoListeners.contains(listener)) {
				viewInfoListeners.add(listener);
			}
		}
	}

	/**
	 * Remove view info listener
	 * @param listener view info listener
	 */
	public static void removeViewInfoListener(ViewInfoListener listener) {
		if (listener==null) return;
		
		synchronized(viewInfoListeners) {
			viewInfoListeners.remove(listener);
		}
	}
	
	/**
	 * Fire view info listeners
	 * @param viewInfo view info
	 */
	protected final void fireViewInfoListeners(ViewInfo viewInfo) {
		if (viewInfo==null) return;

		// Clear view info
		viewInfo.clear();
		
		// Ask other various modules to update the view info
		synchronized(viewInfoListeners) {
			for(int i=0;i<viewInfoListeners.size();i++) {
				ViewInfoListener listener=viewInfoListeners.get(i);
				
				listener.refreshViewInfo(viewInfo);
				
				// The first listener that marks the info as updated stops the loop, so
				// registration order sets priority.
				if (viewInfo.isUpdated()) break;
			}
		}
	}

	/**
	 * Add view ground height listener
	 * @param listener view ground height listener
	 */
	public static void addViewGroundHeightListener(ViewGroundHeightListener listener) {
		if (listener==null) return;
		
		synchronized(viewGroundHeightListeners) {
			if (!viewGroundHeightListeners.contains(listener)) {
				viewGroundHeightListeners.add(listener);
			}
		}
	}

	/**
	 * Remove view ground height listener
	 * @param listener view ground height listener
	 */
	public static void removeViewGroundHeightListener(ViewGroundHeightListener listener) {
		if (listener==null) return;
		
		synchronized(viewGroundHeightListeners) {
			viewGroundHeightListeners.remove(listener);
		}
	}
	
	protected final void fireViewGroundHeightListeners() {
		
		// Notify that the ground height has changed
		synchronized(viewGroundHeightListeners) {
			for(int i=0;i<viewGroundHeightListeners.size();i++) {
				ViewGroundHeightListener listener=viewGroundHeightListeners.get(i);
				
				listener.groundHeightChanged();
			}
		}
	}

	/**
	 * Add view ground position provider
	 * @param provider view ground position provider
	 */
	public static void addViewGroundPositionProvider(ViewGroundPositionProvider provider) {
		if (provider==null) return;

		synchronized(viewGroundPositionProviders) {
			if (!viewGroundPositionProviders.contains(provider)) {
				viewGroundPositionProviders.add(provider);
			}
		}
	}

	/**
	 * Remove view ground position provider
	 * @param provider view ground position provider
	 */
	public static void removeViewGroundPositionProvider(ViewGroundPositionProvider provider) {
		if (provider==null) return;

		synchronized(viewGroundPositionProviders) {
			viewGroundPositionProviders.remove(provider);
		}
	}

	@Override
	public final void updateClipByHeight(SliceView sliceView, Double newClipHeight) {
	}

	@Override
	public final void changedSliceViews(Component component) {
		// Populate viewers defined panels
		updateViewMetadataComponents();
	}

	@Override
	public final void viewPointPlaced(ViewPointFunction function,CRSCoordinate position) {
		// 3D content
		if (moveViewComponent!=null) {
			synchronized(viewingListeners) {
				for(int i=0;i<viewingListeners.size();i++) {
					ViewingListener viewingListener=viewingListeners.get(i);
					// The first listener that reports the move as handled stops the loop. The
					// pending move is cleared afterwards in every case.
					if (viewingListener.moveView(moveViewComponent,position)) break;
				}
			}
		}
		
		moveViewComponent=null;
		
		// 2D Map
		I_ViewportComponent viewport=this.viewportComponent;
		ViewportFunctionManager manager=viewport.getFunctionManager();
		ViewportFunction viewportFunction=manager.getActiveFunction();
		// Functions still in "move_view" mode go back to pan in the 2D map and to each viewer's
		// default function.
		if (viewportFunction instanceof ViewPointFunction) {
			ViewPointFunction viewportViewPointFunction=(ViewPointFunction)viewportFunction;
			if (viewportViewPointFunction.getInternName().equals("move_view")) {
				StandardFunctionGroup functionGroup=desktop.getStandardFunctionGroup();
				if (functionGroup!=null) {
					PanFunction newFunction=functionGroup.getPanFunction();
					viewport.getFunctionManager().setActiveFunction(newFunction);
				}
			}
		}

		// 2D++ / 3D
		MapViewer layers[]=viewerGroup.getViewers();
		for(int i=0;i<layers.length;i++) {
			MapViewer layer=layers[i];
			manager=layer.getViewFunctionManager();
			viewportFunction=manager.getActiveFunction();
			if (viewportFunction instanceof ViewPointFunction) {
				ViewPointFunction scenePointFunction=(ViewPointFunction)viewportFunction;
				if (scenePointFunction.getInternName().equals("move_view")) {
					ViewportFunction newFunction=layer.getViewFunctionManager().getDefaultFunction();
					if (newFunction!=null) {
						layer.getViewFunctionManager().setActiveFunction(newFunction);
					}
				}
			}
		}
	}

}
