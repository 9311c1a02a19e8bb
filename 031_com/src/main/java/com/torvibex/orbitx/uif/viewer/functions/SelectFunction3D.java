package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbit.core.render.display.DisplaySurfaceMono;
import com.torvibex.orbit.core.render.display.DisplaySurfaceStereo;
import com.torvibex.orbit.core.render.selection.ViewSelectionRectangle;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspectorWindow;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.overlay.ObjectOverlay;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunctionListener;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Selects objects in a 3D view. Objects can be selected by clicking, by dragging a selection
 * rectangle or through hotspots. The selected objects are filtered through the filter of the
 * 2D select function, completed with objects from object overlays and passed on to the
 * registered selection listeners.
 */
public final class SelectFunction3D extends AbstractFunction implements I_ViewportOverlay, ViewportListener,
												HandleBoxManager.DefaultFunction, ObjectListListener, ToolAction.Listener
{
	static public final String NAME = "SelectFunction3D";

	private UIFApplication application;
	private Viewer viewer;
	private ViewportFunctionGroup group;

	private ToolAction popupAction;
	private ToolAction startAction;
	private ToolAction clearAction;

	private SelectClick selectClickGesture;
	private SelectMove selectMoveGesture;
	private HotspotClick hotspotClickGesture;

	private boolean listenerRegistered;
	private ObjectInspector objectInspector;
	private ObjectInspectorWindow objectInspectorWindow;
	private ViewSelectionRectangle selectionRectangle;
	private boolean extendSelection;
	private boolean toggleSelection;

	private ArrayList<SelectFunctionListener> listeners;

	/**
	 * Points given in pixels.
	 */
	private ArrayList<Point> clickPoints;
	private Point hoverPoint;
	
	/**
	 * Creates a new function, optionally with its own object inspector.
	 */
	public SelectFunction3D(UIFApplication application, Viewer viewer, ViewportFunctionGroup group,
		boolean createObjectInspector)
	{
		this.application = application;
		this.viewer = viewer;
		this.group = group;
		this.selectClickGesture = new SelectClick(viewer, this);
		this.selectMoveGesture = new SelectMove(viewer, this);
		this.hotspotClickGesture = new HotspotClick(viewer, this);
		this.clickPoints = new ArrayList<Point>();

		this.popupAction = ToolAction.create( "", "function.select.popup", this);
		this.startAction = ToolAction.create( "", "function.select.activate", this);
		this.clearAction = ToolAction.create( "", "function.select.clear", this);

		this.listeners = new ArrayList<SelectFunctionListener>();

		// Register overlays:

		this.viewer.getViewComponent().addDynamicViewOverlay(this);

		// Create the object inspector for selected objects:

		if ( createObjectInspector)
		{
			// Get the object inspector colors:

			Color activeFillColor = Color.MAGENTA;
			Color activeBorderColor = Color.CYAN;
			
			Message.print( "SelectFunction3D", "Creating new object inspector");
			objectInspector = new ObjectInspector( ObjectList.forView(
				"Selected Objects",
				this.viewer.getViewComponent(),
				activeFillColor, activeBorderColor), application);
			objectInspectorWindow = new ObjectInspectorWindow( objectInspector, "Object Inspector",
				1, application.getFrame());
			// The inspector's object list is also added as a dynamic overlay. Registering this
			// function as its listener lets active-object changes trigger a new rendering.
			this.viewer.getViewComponent().addDynamicViewOverlay(objectInspector.getObjectList());

			// Capture changes to the object overlays so that the view can be refreshed.

			objectInspector.getObjectList().addListener( this);
		}
	}

	/**
	 * Gets the application assigned to the view when this function was created. The
	 * application can be null if none was assigned.
	 */
	public final UIFApplication getApplication()
	{
		return application;
	}

	/**
	 * Returns the viewer in which this function was installed.
	 */
	public final Viewer getViewer()
	{
		return this.viewer;
	}

	/**
	 * Gets the action that activates this function. The action object can be used to create
	 * a button or menu item.
	 */
	public final ToolAction getStartAction()
	{
		return startAction;
	}

	/**
	 * Returns the clear action used to clear the current selection.
	 */
	public final ToolAction getClearAction()
	{
		return clearAction;
	}

	/**
	 * Adds a new listener that is notified when objects have been selected. The listener
	 * can be used to update the operation menu state, for example, depending on the state
	 * of the selected objects and other conditions.
	 */
	public final void addListener( SelectFunctionListener listener)
	{
		// Null is ignored. Duplicates are kept and notified once for each time they were added.
		if ( listener == null)
			return;
		synchronized( listeners)
		{
			listeners.add( listener);
		}
	}

	/**
	 * Removes a listener added with {@link #addListener(SelectFunctionListener)}.
	 */
	public final void removeListener( SelectFunctionListener listener)
	{
		if ( listener == null)
			return;
		synchronized( listeners)
		{
			// Removes only the first occurrence of a listener added more than once.
			listeners.remove( listener);
		}
	}

	private void notifyListeners( ObjectWrapper[] objectWrappers, boolean deselect, boolean toggle)
	{
		SelectFunctionListener[] listenerBuffer;
		synchronized( listeners)
		{
			// The listeners are copied under the lock, so a listener can add or remove listeners
			// while being notified.
			listenerBuffer = listeners.toArray( new SelectFunctionListener[0]);
		}

		for ( int i=0; i < listenerBuffer.length; ++i)
		{
			try
			{
				listenerBuffer[i].selectedObjects( objectWrappers, deselect, toggle);
			}
			catch( Exception e)
			{
				Message.printError( "SelectFunction3D", e, "Error while informing selection listener");
			}
		}
	}

	/**
	 * Returns the object inspector this function uses to display objects. This can either be
	 * the local object inspector created for this function or the global object inspector in
	 * the application's desktop object.
	 */
	public final ObjectInspector getObjectInspector()
	{
		if ( objectInspector != null)
			return objectInspector;
		return application.getDesktop().getObjectInspector();
	}

	/**
	 * Gets the object inspector window associated with this function. The window is only available
	 * if a local object inspector was assigned to this function. The function does not attempt to
	 * get the object inspector from the desktop.
	 */
	public final ObjectInspectorWindow getObjectInspectorWindow()
	{
		return objectInspectorWindow;
	}

	/**
	 * Returns the function group this function belongs to.
	 */
	@Override
	public final ViewportFunctionGroup getGroup()
	{
		return group;
	}

	/**
	 * Returns the unique name of the function.
	 */
	@Override
	public final String getName()
	{
		return NAME;
	}

	/**
	 * Returns the display name of the function.
	 */
	@Override
	public final String getDisplayName()
	{
		return startAction.getLabel();
	}

	/**
	 * Returns the display icon of the function.
	 */
	@Override
	public final Image getDisplayIcon()
	{
		return getDisplayIcon( startAction);
	}

	/**
	 * Adds the tool bar operations provided by this function to the given tool bar.
	 */
	@Override
	public final void addToToolBar( JToolBar toolBar)
	{
		toolBar.add( startAction.createButton());
	}

	/**
	 * Adds the tool buttons to the provided panel.
	 */
	public final void addToToolBar(JPanel panel, int pos)
	{
		panel.add(startAction.createButton(), HorizontalLayout.place(pos));
	}
	
	/**
	 * This function adds nothing to the popup menu.
	 */
	@Override
	public final void addToPopup( JPopupMenu popupMenu)
	{
	}

	/**
	 * Does nothing for this function.
	 */
	@Override
	public final void setEnabled( boolean state)
	{
	}

	/**
	 * Installs the basic pan gestures and the selection gestures.
	 */
	@Override
	public final void activate()
	{
		// Registered at most once and never removed here.
		if ( ! listenerRegistered)
		{
			viewer.getViewComponent().getViewport().addListener( this);
			listenerRegistered = true;
		}

		// Removes the gestures of the previously active function. The pan gestures are added again
		// first, then the hotspot, click and move gestures.
		viewer.getViewComponent().getMouseController().clearGestures();

		// Re-activate the pan function

		PanFunction3D panFunction = (PanFunction3D)
			viewer.getViewFunctionManager().findFunctionByClassName( PanFunction3D.class.getName());
		if ( panFunction != null)
		{
			MouseGesture[] gestures = panFunction.getBasicGestures( true);
			for ( MouseGesture g : gestures)
				viewer.getViewComponent().getMouseController().addGesture(g);
		}

		viewer.getViewComponent().getMouseController().addGesture( hotspotClickGesture);
		viewer.getViewComponent().getMouseController().addGesture( selectClickGesture);
		viewer.getViewComponent().getMouseController().addGesture( selectMoveGesture);
		// A rectangle that was partly drawn in an earlier activation is discarded.
		clickPoints.clear();
		hoverPoint = null;
	}

	/**
	 * Returns true if the function is currently active.
	 */
	public final boolean isActive()
	{
		return viewer.getActiveFunction() == this;
	}

	/**
	 * Handles the start, clear and popup actions of this function.
	 */
	public final void actionPerformed( ToolAction action)
	{
		if ( action == startAction)
			viewer.getViewFunctionManager().setActiveFunction( this);
		if ( action == clearAction)
		{
			// Clearing is reported to listeners as an empty selection with both flags false. This
			// function's own selection state is left unchanged.
			ObjectWrapper[] emptyList = new ObjectWrapper[0];
			Message.print( "SelectFunction3D", "Clearing selection");

			notifyListeners( emptyList, false, false);
		}
		if ( action == popupAction)
		{
			// Select at the current mouse position.

			Point pixel = application.getDesktop().getViewingManager().getMousePoint( viewer.getViewComponent().getComponent());
			// If the mouse is not over the view component, nothing is selected.
			if ( pixel == null)
				return;
			selectAtPixel( pixel.x, pixel.y, false, false);
		}
	}

	/**
	 * Selects all the objects covered by the given pixel area. The objects are
	 * not filtered through the global object filter.
	 * This can be called by other functions to ensure that the objects under
	 * the viewer are selected before the actual operation is started.
	 * The view is rendered synchronously.
	 */
	public static ObjectHolder[] selectAtPixels( Viewer viewer, int pixelX1, int pixelY1, int width, int height)
			throws Exception
	{
		I_Viewport viewport = viewer.getViewComponent().getViewport();
		// The area runs from (x1, y1) to (x1+width, y1+height). For example, 10, 20, 1, 1 gives
		// 10,20 to 11,21. This builds its own rectangle, so viewportPostRender ignores the result.
		// The objects are read right after the synchronous render, and the zone is then cleared.
		viewport.setSelectionZone( new ViewSelectionRectangle( null, pixelX1, pixelY1,
																															 pixelX1+width, pixelY1+height),
															 new ArrayList<ModelDefinition>());
		viewer.getViewComponent().renderCurrentView(); // Render synchronously
		ObjectHolder[] oh = viewport.getSelectionObjectList().toArray( new ObjectHolder[0]);
		viewport.clearSelectionZone();
		return oh;
	}

	/**
	 * Selects all the objects under the given pixel area.
	 */
	public final void selectAtPixels( int pixelX1, int pixelY1, int width, int height,
		boolean deselect, boolean toggle)
	{
		// The rectangle and flags are kept in fields because collectOverlayObjects and the non-GL
		// viewportPostRender read them later. A further call before rendering replaces them.
		this.selectionRectangle = new ViewSelectionRectangle( null, pixelX1, pixelY1,
			pixelX1 + width, pixelY1 + height);
		this.extendSelection = deselect;
		this.toggleSelection = toggle;
		if ( viewer.getViewComponent().getGLRenderManager() == null)
		{
			// Without a GL render manager the selection zone is set on the viewport and
			// the selected objects are collected after the next rendering.
			if ( ! listenerRegistered)
			{
				viewer.getViewComponent().getViewport().addListener( this);
				listenerRegistered = true;
			}
			I_Viewport viewport = viewer.getViewComponent().getViewport();
			viewport.setSelectionZone( selectionRectangle, new ArrayList<ModelDefinition>());
			Message.print( "SelectFunction3D", "Selecting objects at pixel area (" + pixelX1 + "," + pixelY1
				+ ") size " + width + "x" + height);
			viewer.getViewComponent().render(true);
		}
		else
		{
			// This is for OpenGL rendering
			try
			{
				Message.print( "SelectFunction3D", "Selecting objects at GL pixel area (" + pixelX1 + "," + pixelY1
					+ ") size " + width + "x" + height);
				ArrayList selectedObjects = findObjects( viewer,
					new Rectangle( pixelX1, pixelY1, width, height));
				ObjectWrapper[] wrappers = ObjectWrapper.createWithImport( application.getOrbitClient(), selectedObjects);
				wrappers = filterWrappers( wrappers);
				wrappers = collectAllOverlayObjects( wrappers);
				showSelection( wrappers, extendSelection, toggleSelection);
			}
			catch( Exception e)
			{
				Message.printError( "SelectFunction3D", e, "Error while selecting objects");
			}
		}
	}

	/**
	 * Finds the objects in the given rectangle on the GL view surface. For stereo displays
	 * the left view surface is used. Returns null if there is no view surface.
	 */
	private static ArrayList findObjects( Viewer viewer, Rectangle rectangle)
	{
		ViewRenderManager renderManager = viewer.getViewComponent().getGLRenderManager();
		if ( renderManager == null)
			return null;
		ViewSurface surface = null;
		// Only mono and stereo surfaces are recognised. Any other display surface gives no surface
		// and null.
		if ( renderManager.getDisplaySurface() instanceof DisplaySurfaceMono)
			surface = ((DisplaySurfaceMono) renderManager.getDisplaySurface()).getViewSurface();
		if ( renderManager.getDisplaySurface() instanceof DisplaySurfaceStereo)
			surface = ((DisplaySurfaceStereo) renderManager.getDisplaySurface()).getLeftViewSurface();
		return surface == null ? null : surface.findObjects( rectangle);
	}

	public final void selectAtPixel( int pixelX, int pixelY, boolean deselect, boolean toggle)
	{
		// A single click is a 1x1 pixel area.
		selectAtPixels( pixelX, pixelY, 1, 1, deselect, toggle);
	}

	private void showSelection( ObjectWrapper[] wrappers, boolean deselect, boolean toggle)
		throws Exception
	{
		notifyListeners( wrappers, toggle, deselect);
		// The local inspector window is shown only when it is hidden.
		if (( objectInspectorWindow != null) && ( ! objectInspectorWindow.getWindow().isVisible()))
			objectInspectorWindow.getWindow().setVisible( true);
		// Invalidating the viewport before repainting makes the component draw the new selection
		// state.
		if ( viewer.getViewComponent() != null)
		{
			viewer.getViewComponent().getViewport().invalidate();
			viewer.getViewComponent().getComponent().repaint();
		}
	}

	private ObjectWrapper[] filterWrappers( ObjectWrapper[] objectWrappers) throws Exception
	{
		ViewportFunctionManager manager = application.getDesktop().getViewportFunctionManager2D();
		// If the 2D manager, the 2D select function or its filter is missing, the wrappers are
		// returned unfiltered.
		if ( manager == null)
			return objectWrappers;
		SelectFunction selectFunction2D = (SelectFunction)
			manager.findFunction(SelectFunction.class);
		if ( selectFunction2D == null)
			return objectWrappers;
		ObjectFilter objectFilter = selectFunction2D.createFilter();
		if ( objectFilter == null)
			return objectWrappers;
		// The filter is created and initialised again on every call, before any filter method is
		// used.
		objectFilter.initialize(null);

		ArrayList<ObjectWrapper> filteredWrappers = new ArrayList<ObjectWrapper>();
		for ( ObjectWrapper ow : objectWrappers)
		{
			// Only a result that is Boolean.FALSE drops the wrapper; TRUE or null keeps it. The
			// checks run data set, then model, then object, and the first FALSE skips the rest.
			if ( objectFilter.filterDataSet( ow.getDataSet()) == Boolean.FALSE)
				continue;
			if ( objectFilter.filterModel( ow.getDataSet(), ow.getModelDefinition()) == Boolean.FALSE)
				continue;
			if ( objectFilter.filterObject( ow.getDataSet(), ow.getModelDefinition(), ow.getObject())
				== Boolean.FALSE)
				continue;
			filteredWrappers.add( ow);
		}
		return filteredWrappers.toArray( new ObjectWrapper[0]);
	}
	
	/**
	 * If the given overlay is an object overlay and there is a selection zone, the objects
	 * of the overlay inside the zone are appended to the collected wrappers.
	 */
	private ObjectWrapper[] collectOverlayObjects( ObjectWrapper[] collectedWrappers,
		I_ViewportOverlay overlay, ViewDefinition view)
	{
		// Without a selection request there is no zone to test, so nothing is added.
		if ( selectionRectangle == null)
			return collectedWrappers;

		if ( overlay instanceof ObjectOverlay)
		{
			try
			{
				ObjectOverlay oo = (ObjectOverlay) overlay;
				Rectangle rect = selectionRectangle.getRectangle();
				ArrayList<ObjectWrapper> wrapperList = 
					oo.selectObjects( view, rect.x, rect.y, rect.width, rect.height,
						extendSelection, toggleSelection);
				// New overlay objects are appended after the ones already collected, keeping their
				// order. An empty result returns the same array unchanged.
				if ( wrapperList.size() > 0)
				{
					ObjectWrapper[] cw = new ObjectWrapper[ collectedWrappers.length + wrapperList.size()];
					for ( int i=0; i < collectedWrappers.length; ++i)
						cw[i] = collectedWrappers[i];
					for ( int i=0; i < wrapperList.size(); ++i)
						cw[ collectedWrappers.length + i] = wrapperList.get( i);
					collectedWrappers = cw;
				}
			}
			catch( Exception e)
			{
				// A failing overlay is logged and the array so far is returned, so the remaining
				// overlays are still asked.
				Message.printError( "SelectFunction3D", e, "Error while getting selected objects from object overlay");
			}
		}
		return collectedWrappers;
	}
	
	private ObjectWrapper[] collectAllOverlayObjects( ObjectWrapper[] collectedWrappers)
	{
		if ( selectionRectangle == null)
			return collectedWrappers;
		
		ViewDefinition view = viewer.getViewComponent().getDisplayViewDefinition();
		// General, static and dynamic overlays are asked in that order. An overlay listed in more
		// than one of them is asked more than once.
		for ( I_ViewportOverlay i : viewer.getViewComponent().getOverlays())
			collectedWrappers = collectOverlayObjects( collectedWrappers, i, view);
		for ( I_ViewportOverlay i : viewer.getViewComponent().getStaticViewOverlays())
			collectedWrappers = collectOverlayObjects( collectedWrappers, i, view);
		for ( I_ViewportOverlay i : viewer.getViewComponent().getDynamicViewOverlays())
			collectedWrappers = collectOverlayObjects( collectedWrappers, i, view);
		return collectedWrappers;
	}
	
	// -------------------------------------------------------------------------

	/**
	 * Called before a viewport is rendered.
	 */
	@Override
	public final void viewportPreRender( I_Viewport viewport)
	{
	}

	/**
	 * Called after a viewport has been rendered. If the viewport still has this function's
	 * selection zone, the objects selected during rendering are collected and shown.
	 */
	@Override
	public final void viewportPostRender( I_Viewport viewport)
	{
		// With a GL render manager, selectAtPixels already collects and shows the objects
		// synchronously through findObjects. Collecting here as well would report the selection
		// twice.
		if ( viewer.getViewComponent().getGLRenderManager() != null)
			return;
		if ( selectionRectangle == null)
		{
			return;
		}
		// Compared by identity, so only the zone set by the instance method below is handled. A
		// zone from the static selectAtPixels is a different rectangle object and is ignored. Each
		// new request replaces selectionRectangle, so only the most recent one is collected.
		if ( viewport.getSelectionZone() == selectionRectangle)
		{
			try
			{
				ArrayList<ObjectHolder> selectionObjectList = viewport.getSelectionObjectList();
				// The object list is read before the zone is cleared. Clearing the zone keeps
				// later renderings from matching the identity check above and showing the same
				// selection again.
				viewport.clearSelectionZone();
				Message.print( "SelectFunction3D", "Selected " + selectionObjectList.size() + " objects during rendering");
				ObjectHolder[] oh = selectionObjectList.toArray( new ObjectHolder[0]);
				ObjectWrapper[] objectWrappers = ObjectWrapper.createLenient2(
					application.getDataSetList(), oh);

				// Filter here! And then collect from overlays.

				objectWrappers = filterWrappers( objectWrappers);
				objectWrappers = collectAllOverlayObjects( objectWrappers);
				ObjectWrapper[] allWrappers = objectWrappers;

				// Load the attribute sets of objects that were selected without them.

				I_DataSet[] dataSets = ObjectWrapper.getDataSets( objectWrappers);
				for ( int iDS=0; iDS < dataSets.length; ++iDS)
				{
					I_DataSet dataSet = dataSets[iDS];
					ModelDefinition[] modelDefinitions = ObjectWrapper.getModels( objectWrappers, dataSet);
					for ( int iMD=0; iMD < modelDefinitions.length; ++iMD)
					{
						ModelDefinition modelDefinition = modelDefinitions[iMD];
						if ( modelDefinition.getAttributeSetCount() == 0)
							continue;
						ArrayList<ObjectWrapper> wrapperList = new ArrayList<ObjectWrapper>();
						for ( int iOW=0; iOW < objectWrappers.length; ++iOW)
						{
							ObjectWrapper objectWrapper = objectWrappers[iOW];
							if ( objectWrapper.getDataSet() == dataSet
								&& modelDefinition.getId() == objectWrapper.getModelId()
								&& objectWrapper.getObject().getAttributeSetCount() == 0)
								wrapperList.add( objectWrapper);
						}
						if ( wrapperList.size() == 0)
							continue;
						ObjectWrapper[] wrappers = wrapperList.toArray( new ObjectWrapper[0]);

						SpatialInformationObject[] originalObjects = ObjectWrapper.getObjects( wrappers, dataSet, modelDefinition);
						long[] originalIds = new long[ originalObjects.length];
						for ( int i=0; i < originalIds.length; ++i)
							originalIds[i] = originalObjects[i].getObjectId();
						SpatialInformationObject[] fullObjects = dataSet.getObjects( modelDefinition.getId(), originalIds, null);
						for ( int iOW=0; iOW < wrappers.length; ++iOW)
						{
							ObjectWrapper objectWrapper = wrappers[iOW];
							// Linear search by object id; the first match wins. Objects the data
							// set does not return keep their empty attribute sets.
							for ( int iOB=0; iOB < fullObjects.length; ++iOB)
							{
								SpatialInformationObject fullObject = fullObjects[iOB];
								if ( objectWrapper.getObjectId() == fullObject.getObjectId())
								{
									objectWrapper.getObject().setAttributeSets( fullObject.listAttributeSets());
									break;
								}
							}
						}
					}
				}

				// allWrappers is the same array as objectWrappers. The attribute sets were written
				// into the wrapped objects, so the loaded sets are included here.
				showSelection( allWrappers, extendSelection, toggleSelection);
			}
			catch( Exception e)
			{
				Message.printError( "SelectFunction3D", e, "Error while showing objects");
			}
		}
	}

	/**
	 * Called when objects in the data list have changed. This may
	 * invalidate some overlays.
	 */
	@Override
	public final void changedObjects( ObjectList objectList)
	{
	}

	/**
	 * Called when the active object in the data list has changed. This may
	 * invalidate some overlays.
	 */
	@Override
	public final void changedActiveObject( ObjectList objectList)
	{
		// Only a change of the active object causes a new rendering; changedObjects does nothing.
		viewer.getViewComponent().render();
	}

	/**
	 * Renders the current selection rectangle while the function is active.
	 *
	 * @param g          The 2D graphics context into which things are drawn.
	 * @param view       The current view definition.
	 * @param attributes A list of attributes that are interpreted by the overlays.
	 */
	@Override
	public final void renderViewportOverlay( Graphics2D g, ViewDefinition view, TreeMap<String, Object> attributes)
	{
		// The rectangle is drawn only while this function is the active one, as a yellow 2 pixel
		// outline.
		if ( viewer.getActiveFunction() != this)
			return;
		Rectangle r = getSelectionBounds();
		if ( r == null)
			return;

		g.setColor( Color.YELLOW);
		g.setStroke( new BasicStroke( 2.0f));
		g.draw( r);
	}
	
	// -------------------------------------------------------------------------

	/**
	 * Does the default action: selects at the clicked position with the first mouse button.
	 */
	@Override
	public final void doDefaultAction( HandleBoxManager manager, MouseEvent e)
	{
		// Only the first mouse button selects. Shift is passed as deselect and Control as toggle.
		if ( e.getButton() != MouseEvent.BUTTON1)
			return;
		selectAtPixel( e.getX(), e.getY(), e.isShiftDown(), e.isControlDown());
	}
	
	// -------------------------------------------------------------------------

	final ArrayList<Point> getClickPoints()
	{
		// The live list is returned; the gestures add points to it directly.
		return clickPoints;
	}

	final void setHoverPoint( Point p)
	{
		hoverPoint = p;
	}

	private Rectangle getSelectionBounds()
	{
		// If there is currently only one click point, then the rectangle goes from the
		// click point to the hover point, which can be null if the mouse has not been moved.

		if ( clickPoints.size() <= 0)
			return null;

		// Only the first click point and either the second point or the hover point are used. With
		// more than two points the hover point is used.
		Point p1 = clickPoints.get(0);
		Point p2 = ( clickPoints.size() == 2) ? clickPoints.get(1) : hoverPoint;
		if ( p2 == null)
			p2 = p1;

		// Normalised so the drag direction does not matter. For example, (30,40) and (10,50) give
		// x1=10, y1=40, x2=30, y2=50, so Rectangle(10,40,20,10).
		int x1 = Math.min( p1.x, p2.x);
		int y1 = Math.min( p1.y, p2.y);
		int x2 = Math.max( p1.x, p2.x);
		int y2 = Math.max( p1.y, p2.y);

		// Always ensure a minimum rectangle size

		if ( x2 == x1)
			++x2;
		if ( y2 == y1)
			++y2;

		return new Rectangle( x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Called to complete the point selection areas into objects.
	 */
	final void completeSelection( boolean toggle, boolean deselect)
	{
		// Clearing the hover point first turns a single click point into a 1x1 area. The bounds
		// are taken before the points are cleared, which also removes the rectangle from the
		// overlay.
		hoverPoint = null;
		Rectangle r = getSelectionBounds();
		clickPoints.clear();

		if ( r == null)
			return;

		selectAtPixels( r.x, r.y, r.width, r.height, toggle, deselect);
	}
}
