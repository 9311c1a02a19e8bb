package com.torvibex.orbitx.uif.viewer;

import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRaster;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.geomodel.TextureModel;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursor;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.overlay.FrameStatisticsOverlay;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.TouchController;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The MapViewer handles a view reference for rendering and stores the view position for the view.
 */
public class MapViewer implements IMapViewer
{
	// Property names
	public final static String PROPERTY_VIEWER_ID        = "ViewerId";
	public final static String PROPERTY_RENDER_MODE      = "RenderMode";
	public final static String PROPERTY_LAST_FOCUS_TIME  = "LastFocusTime";
	public final static String PROPERTY_IS_INVERSE_ZOOM  = "isInverseZoom";
	public final static String PROPERTY_IS_INVERSE_TILT  = "isInverseTilt";
	public final static String PROPERTY_ALLOW_OVERZOOM   = "isAllowOverzoom";
	public final static String PROPERTY_LOCK_Z           = "LockZ";
	public final static String PROPERTY_ZOOM_MAX         = "ZoomMax";
	public final static String PROPERTY_ZOOM_MIN         = "ZoomMin";
	
	// Movement modes
	protected final static int MOVE_FREE               = 10;
	protected final static int MOVE_FREE_2D            = 11;
	protected final static int MOVE_FIXED_POSITION     = 12;
	protected final static int MOVE_FIXED_PROJECTION   = 13;
	
	// List of MapViewer instances by name
	public final static TreeMap<String, MapViewer> INSTANCES = new TreeMap<>();

	public final static double DEFAULT_MIN_FOV   = 5;
	public final static double DEFAULT_MAX_FOV   = 130;
	public final static double DEFAULT_FOV       = 90;
	public final static double DEFAULT_TILT      = 0;
	public final static double DEFAULT_MIN_TILT  = -85;
	public final static double DEFAULT_MAX_TILT  = 85;
	
	// Configuration
	protected Properties configuration;
	
	// Instance name
	protected String name;
	
	// Is this instance used as a reference
	protected boolean reference;

	// Properties
	protected TreeMap<String, Object> properties;
	protected ArrayList<ViewerPropertyChangeListener> propertyListeners;
	
	// Screen pixel size in DPI
	protected double screenDPI;
	
	//User interface referenec for rendering
	protected ViewerComponent viewComponent;
	protected ViewportFunctionManager viewFunctionManager;
	protected ViewCursor cursor3D;
	
	//The active movement mode
	protected int movementMode;
	
	//Projection settings
	protected boolean perspective;
	protected boolean stereo;
	
	// View position an angles
	protected String viewCRS;
	protected OPoint3D viewPosition;
	protected boolean hasViewPositionFlag;
	protected double viewPan;
	protected double viewTilt;
	protected double viewRoll;
	protected double viewFOV;
	/**
	 * One field serves three roles: the 2D pixel size, the fixed-projection pixel size and the
	 * parallel-projection pixel size. Switching modes keeps the previous value, and 0 (the initial
	 * value) is rendered as 1.
	 */
	protected double viewRasterPixelSize;
	protected Point viewRasterPixelCenterOffset;
	protected OPoint3D lightDirection;
	
	// View position and ground height listeners
	protected ArrayList<ViewPositionListener> viewPositionListeners;
	protected ArrayList<GroundHeightListener> groundHeightListeners;
	
	// View clipping and fetch settings
	protected ViewClip viewClip;
	protected double fetchRadius;
	protected OPoint3D fetchOrigin;
	
	// Floating mark
	protected OPoint3D floatingMark;
	protected boolean showFloatingMark;
	
	// View background
	protected Color viewBackground;
	
	// View ground elevation
	protected Double groundHeight;
	
	// View tilt and FOV limits
	protected double minViewTilt, maxViewTilt, maxViewFOV, minViewFOV;
	
	// View layers
	protected ViewLayerList viewLayerList;
	
	// Global elevation model
	protected TextureModel elevationModel;
	
	
	/**
	 * Construct a new MapViewer with the given configuration.
	 * @param configuration
	 */
	public MapViewer(Properties configuration)
	{
		this.configuration = configuration;
		
		// Initialize the properties
		name = null;
		properties = new TreeMap<>();
		propertyListeners = new ArrayList<ViewerPropertyChangeListener>();
		
		// Is this instance used as a reference 
		reference = false;
		
		// Default screen DPI
		screenDPI = 72;

		//User interface reference for obtaining rendering engine
		viewComponent = null;
		viewFunctionManager = null;

		// Initialize movement mode and raster settings
		movementMode = MOVE_FREE;
		viewFunctionManager = null;
		viewRasterPixelCenterOffset = null;
		viewRasterPixelSize = 0;
		
		// Initialize clip and fetch zone
		fetchRadius = 0;
		fetchOrigin = null;
		
		// Initialize floating mark
		floatingMark = null;
		showFloatingMark = false;
		
		// Initialize elevation height
		groundHeight = null;
		
		// View projection and position initialization
		viewCRS = null;
		// The position is a non-null placeholder at the origin; hasViewPositionFlag, not a null
		// check, tells whether a real position was set.
		viewPosition = new OPoint3D(0, 0, 0, false);
		hasViewPositionFlag = false;
		viewPan = 0;
		viewTilt = 0;
		viewRoll = 0;
		viewFOV = DEFAULT_FOV;
		
		// Initialize view background
		viewBackground = Color.BLACK;
		
		//Initialize listeners
		viewPositionListeners = new ArrayList<ViewPositionListener>();
		groundHeightListeners = new ArrayList<GroundHeightListener>();
		
		// Initialize view tilt, pan and roll angles and FOV and the allowed ranges
		minViewTilt = DEFAULT_MIN_TILT;
		maxViewTilt = DEFAULT_MAX_TILT;
		maxViewFOV = DEFAULT_MAX_FOV;
		minViewFOV = DEFAULT_MIN_FOV;
		
		// By default projection mode is perspective and stereo is off
		perspective = true;
		stereo = false;
		
		// By default we move freely
		setFreeMoving();
		
		// Initialize the default light direction
		lightDirection = ViewProjection.createLightDirection(90.0, 45.0);
		
		// Create the layer list and the 3D cursor
		viewLayerList = new ViewLayerList();
		elevationModel = null;
		// The cursor receives this while the constructor is still running; every field above is
		// already initialized by then.
		cursor3D = new ViewCursor(this);
	}

	/** Clean up the resources held by this MapViewer. This method must be called when the MapViewer is not used anymore. */
	public void close()
	{
		// isClosed and repaint rely on this null. getPositionUserTime also checks it, but the
		// other members that use viewComponent do not, so they require an attached component that
		// has not been closed.
		viewComponent.close();
		viewComponent = null;
	}
	
	/** Returns true if this MapViewer has been closed, false otherwise */
	public boolean isClosed()
	{
		return (viewComponent==null ? true : false);
	}
	

	/** Return the configuration of this viewer. */
	public Properties getConfiguration() { return this.configuration; }


	/** Determine whether the mouse-wheel zoom is inversed. */
	public boolean isInverseZoom()
	{
		// By default, the zoom is not inversed
		String value = configuration.getProperty(PROPERTY_IS_INVERSE_ZOOM, "false");
		// Only "true", in any letter case, enables the flag; any other value, such as "yes" or
		// "1", reads as false. The configuration is read on each call, so later changes to the
		// Properties take effect.
		if (value.equalsIgnoreCase("true")) return true;
		return false;
	}

	/** Determine whether the mouse-hunt camera tilt is inversed. */
	public boolean isInverseTilt()
	{
		// By default, the tilt is not inversed
		String value = configuration.getProperty(PROPERTY_IS_INVERSE_TILT, "false");
		if (value.equalsIgnoreCase("true")) return true;
		return false;
	}
	
	/** Determine whether the mouse-wheel zoom should allow overzoom beyond the screen pixel resolution of the imagery. */
	public boolean isAllowOverzoom()
	{
		// By default, no overzoom is possible
		String value = configuration.getProperty(PROPERTY_ALLOW_OVERZOOM, "false");
		if (value.equalsIgnoreCase("true")) return true;
		return false;
	}

	
	/** Return the name of this MapViewer */
	public String getName() { return this.name; }
	
	/** Set the name of this MapViewer */
	public void setName(String name) { this.name = name; }
	
	
	/** Is this instance used as a reference */
	public boolean isReference() { return reference; }
	
	/** Set this instance used as a reference */
	public void setReference(boolean flag) { reference = flag; }
	
	/** Return the latest position user time of the mouse and touch controllers */
	public double getPositionUserTime()
	{
		// This returns 0 before a component is attached and after close; otherwise it gives the
		// later of the mouse and touch times.
		if (this.getViewComponent()==null) return 0;
		double time1 =  this.getViewComponent().getMouseController().getPositionUserTime();
		double time2 =  this.getViewComponent().getTouchController().getPositionUserTime();
		return Math.max(time1, time2);
	}
	
	/** Return the configured render mode for this viewer, or null for the default render mode */
	public String getRenderMode() { return (String)this.getProperty(PROPERTY_RENDER_MODE); }
	
	/** Set the render mode to use for this viewer, or null for the default render mode */
	public void setRenderMode(String renderMode) { this.setProperty(PROPERTY_RENDER_MODE, renderMode); }
	
	/** Get the value of the given property */
	public Object getProperty(String propertyName) { return this.properties.get(propertyName); }

	/** Set the value of the given property */
	public void setProperty(String propertyName, Object propertyValue)
	{
		// Listeners are called even when the value is unchanged; previousValue is null when the
		// property was absent. A null name fails, because the TreeMap uses natural ordering.
		Object previousValue = this.properties.get(propertyName);
		this.properties.put(propertyName, propertyValue);

		// Fire a property change event on all listeners
		for (ViewerPropertyChangeListener listener : this.propertyListeners)  
		{
			// A listener that adds or removes a property listener during this loop makes the
			// ArrayList iterator throw ConcurrentModificationException.
			listener.propertyChanged(this, propertyName, previousValue, propertyValue);
		}
	}

	/** Add a listener for property changes on this MapViewer */
	public void addPropertyListener(ViewerPropertyChangeListener listenerToAdd)
	{
		// Duplicates are not filtered here, unlike ground-height listeners. A listener added twice
		// is notified twice, and each remove takes out one copy.
		this.propertyListeners.add(listenerToAdd);
	}
	
	/** Remove a listener for property changes on this MapViewer */
	public void removePropertyListener(ViewerPropertyChangeListener listenerToRemove)
	{
		this.propertyListeners.remove(listenerToRemove);
	}

	/** Return the id of this MapViewer */
	public String getViewerId() { return (String)this.getProperty(PROPERTY_VIEWER_ID); }
	
	/** Set the id of this MapViewer */
	public void setViewerId(String viewerId) { this.setProperty(PROPERTY_VIEWER_ID, viewerId); }
	
		
	/** Get the current view background color */
	public Color getViewBackground() { return viewBackground; }
	
	/** Set the view background color - Render the view to see the modification */
	public void setViewBackground(Color background) { viewBackground = background; }
	
	
	/** Get the screen pixel size in DPI (Dot per Inch) */
	public double getScreenDPI() { return screenDPI; }
		
	/** Set the screen pixel size in DPI (Dot per Inch) - Minimum value is 10 */
	public void setScreenDPI(double pixelSizeDPI)
	{
		if (pixelSizeDPI < 10) throw new IllegalArgumentException("MapViewer : Invalid screen DPI " + pixelSizeDPI);
		Message.print("MapViewer", "Setting screen DPI " + pixelSizeDPI + " on viewer " + this.getViewerId());
		screenDPI = pixelSizeDPI;
	}
	
	
	/** Return the current viewport function manager */
	public ViewportFunctionManager getViewFunctionManager() { return viewFunctionManager; }

	/** Set the viewport function manager */
	public void setViewFunctionManager(ViewportFunctionManager viewFunctionManager) { this.viewFunctionManager = viewFunctionManager; }
	
	
	/** Return the active viewport function */
	public ViewportFunction getActiveFunction()
	{ 
		if (viewFunctionManager==null) return null;
		return viewFunctionManager.getActiveFunction();
	}
	
	/** Set the active viewport function */
	public void setActiveFunction(ViewportFunction viewportFunction)
	{ 
		if (viewFunctionManager==null) return;
		viewFunctionManager.setActiveFunction(viewportFunction);
	}


	/** Determine if the active viewport function is a measuring tool */
	public boolean hasActiveMeasureFunction()
	{
		ViewportFunction function = getActiveFunction();
		if (function==null) return false;
		String name = function.getName();
		// The match is a case-sensitive prefix test on the function name.
		if (name.startsWith("Measure")) return true;
		return false;
	}
	
	
	/** Get the default viewport function */
	public ViewportFunction getDefaultFunction()
	{ 
		if (viewFunctionManager==null) return null;
		return viewFunctionManager.getDefaultFunction();
	}

	
	/** Get the viewport component */
	public ViewerComponent getViewComponent() { return this.viewComponent; }
	
	/** Set the viewport component which contains this MapViewer */
	public void setViewComponent(ViewerComponent viewComponent)
	{
		this.viewComponent = viewComponent;
		// In debug mode each call adds one more statistics overlay to the component passed in.
		if (Settings.isDebug()) viewComponent.addDynamicViewOverlay(new FrameStatisticsOverlay(this));
	}

	/** Return the view 3D cursor */
	public ViewCursor getViewCursor() { return cursor3D; }

	/** Determine the light direction */
	public OPoint3D getLightDirection() { return lightDirection; }
	
	/** Define the light direction */
	public void setLightDirection(OPoint3D value)
	{
		// The light direction is stored as the result of setLength(1.0). Null means
		// getRenderViewDefinition leaves the projection's light direction untouched.
		if (value != null)
			lightDirection = value.setLength(1.0);
		else
			lightDirection = null;
	}
	
	
	/** Return the view clip settings */
	public ViewClip getViewClip() { return viewClip; }
	
	/** Set the view clip settings */
	public void setViewClip(ViewClip clip) { viewClip = clip; }
	
	/** Return the view fetch origin radius. */
	public double getViewFetchRadius() { return fetchRadius; }
	
	/** Set the view fetch origin radius. */
	public void setViewFetchRadius(double fetchRadius) { this.fetchRadius = fetchRadius; }
	
	/** Get the origin of the fetch zone. */
	public OPoint3D getFetchOrigin()
	{
		return fetchOrigin;
	}
	
	/** Set the origin of the fetch zone. */
	public void setFetchOrigin(OPoint3D fetchOrigin)
	{
		this.fetchOrigin = fetchOrigin;
	}
	
	/** Get the floating mark, positioned at screen center */
	public OPoint3D getFloatingMark() { return floatingMark; }
	
	/** Set the floating mark, positioned at screen center */
	public void setFloatingMark(OPoint3D floatingMark) { this.floatingMark = floatingMark; }
	
	/** Determine if the floating mark, positioned at screen center, is visible */
	public boolean isFloatingMarkVisible() { return showFloatingMark; }
	
	/** Set the visibility flag for the floating mark, positioned at screen center */
	public void setFloatingMarkVisible(boolean showFloatingMark) { this.showFloatingMark = showFloatingMark; }
	
	/** Get the ground elevation, in meters */
	public Double getGroundHeight() { return groundHeight; }
	
	/** Set the ground elevation, in meters */
	public void setGroundHeight(Double groundHeight)
	{
		this.groundHeight = groundHeight;
		
		// Notify all listeners
		for (int i=0; i<groundHeightListeners.size(); i++) groundHeightListeners.get(i).changedGroundHeight();
	}
	
	/** Add a listener for ground height changes */
	public void addGroundHeightListener(GroundHeightListener listener)
	{
		// Adding the same listener again is ignored.
		if (groundHeightListeners.contains(listener)==false) groundHeightListeners.add(listener);
	}
	
	/** Remove a listener for ground height changes */
	public void removeGroundHeightListener(GroundHeightListener listener)
	{
		groundHeightListeners.remove(listener);
	}
	
	/** Returns true if mouse movements free mode is active */
	public boolean isFreeMoving()
	{
		if (movementMode==MOVE_FREE) return true;
		return false;
	}
	
	/** Set free mode for the mouse/touch controller */
	public void setFreeMoving()
	{
		// Returning early avoids a repeated log line. This switch does not undo the tilt, roll or
		// projection changes made by setFreeMoving2D.
		if (movementMode==MOVE_FREE) return;
		Message.print("MapViewer", "Switching viewer to mode FREE");
		movementMode = MOVE_FREE;
	}

	/** Returns true if orthogonal mouse movements mode is active */
	public boolean isFreeMoving2D()
	{
		if (movementMode==MOVE_FREE_2D) return true;
		return false;
	}
	
	/** Set orthogonal movement mode with 2D pixel resolution for the mouse/touch controller */
	public void setFreeMoving2D()
	{
		if (movementMode==MOVE_FREE_2D) return;
		Message.print("MapViewer", "Switching viewer to mode FREE_2D");
		movementMode = MOVE_FREE_2D; 
		// Entering 2D forces a straight-down view with no roll and parallel projection. Leaving 2D
		// through setFreeMoving or setFixedPosition does not restore tilt, roll or perspective.
		viewTilt = -90;
		viewRoll = 0;
		perspective = false;
	}
	
	/** Get the current 2D scale factor */
	public double getScale2D()
	{
		if (movementMode!=MOVE_FREE_2D)
			throw new RuntimeException("MapViewer : Cannot get the scale for a non-2D viewer");
		// With the pixel size still at its initial 0, this is a double division by zero and
		// returns positive infinity instead of throwing.
		return 1 / (viewRasterPixelSize * 3779.5275590551178);
	}
	

	/** Get the ideal pixel size in 2D to show all the defined bounds for the given viewer size (in SL5 pixels) 
	 * @param viewWidthSLS - The width of the viewport
	 * @param viewHeightSLS - The height of the viewport
	 * @param originalBounds - The bounds to show, will be converted to 'viewCRS' units
	 * @return The pixel-size value required to fit the bounds
	 */
	public double getPixelSize2DForBounds(float viewWidthSLS, float viewHeightSLS, CRSSpatialBounds originalBounds)
	{
		if (movementMode!=MOVE_FREE_2D)
			throw new RuntimeException("MapViewer : Cannot set the bounds for a non-2D viewer");
		
		// Transform bounds
		CRSSpatialBounds bounds = originalBounds.transformTo(this.viewCRS);
		
		// Measure bounds width and height in map units
		double wantWidth = bounds.getBounds().getMaxX() - bounds.getBounds().getMinX();
		double wantHeight = bounds.getBounds().getMaxY() - bounds.getBounds().getMinY();
		
		// Convert the view size to meters
		double wantWidthInch = viewWidthSLS / 3779.5275590551178;
		double wantHeightInch = viewHeightSLS / 3779.5275590551178;
		
		// Compute the scale
		double radio = Math.min(wantWidthInch / wantWidth, wantHeightInch / wantHeight);
		
		// Pixel-size is computed by multiplying the SLS with 1/radio 
		return (1 / (radio * 3779.5275590551178)); 
	}
	
	/** Set the current 2D scale */
	public void setScale2D(double scale)
	{
		if (movementMode!=MOVE_FREE_2D)
			throw new RuntimeException("MapViewer : Cannot set the scale for a non-2D viewer");
		if (scale <= 0)
			throw new IllegalArgumentException("MapViewer : Invalid scale " + scale);
		// This is the exact inverse of getScale2D. For example, scale 0.001 gives pixel size
		// 1/3.7795 ≈ 0.2646, and getScale2D then returns 0.001 again.
		viewRasterPixelSize = 1.0 / (scale * 3779.5275590551178);
	}
	
	/** Get the current SLS pixel size in 2D */
	public double getPixelSize2D()
	{
		// Fixed-projection mode is accepted too because setFixedProjection stores its pixel size
		// in the same field.
		if ((movementMode!=MOVE_FREE_2D) && (movementMode!=MOVE_FIXED_PROJECTION))
			throw new RuntimeException("MapViewer : Cannot only get pixel-size for a 2d or fixed perspective viewer.");
		return viewRasterPixelSize;
	}
	
	/** Set the current SLS pixel size in 2D */
	public void setPixelSize2D(double pixelSize)
	{
		if ((movementMode!=MOVE_FREE_2D) && (movementMode!=MOVE_FIXED_PROJECTION))
			throw new RuntimeException("MapViewer : Cannot only get pixel-size for a 2d or fixed perspective viewer.");
		if (pixelSize <= 0)
			throw new IllegalArgumentException("MapViewer : Invalid pixelsize " + pixelSize);
		viewRasterPixelSize = pixelSize;
	}
	
	/** Get the current 2D orientation as a clockwise angle in degrees, corresponds to the camera pan angle */
	public double getOrientation2D()
	{
		if (movementMode!=MOVE_FREE_2D)
			throw new RuntimeException("MapViewer : Cannot get the orientation for a non-2D viewer");
		return viewPan;
	}
	
	/** 
	 * Set the current 2D orientation as a clockwise angle in degrees
	 * - This corresponds to the camera pan angle
	 * - Update the viewer position to render the changed view
	 */
	public void setOrientation2D(double orientation)
	{
		if (movementMode!=MOVE_FREE_2D)
			throw new RuntimeException("MapViewer : Cannot set the orientation for a non-2D viewer");
		// Only the pan is stored. No view-position listener is notified and nothing is rendered,
		// so the caller must refresh the view itself.
		viewPan = orientation;
	}
	
	/** Returns true if fixed mouse movements mode is active */
	public boolean hasFixedPosition()
	{
		if (movementMode==MOVE_FIXED_POSITION) return true;
		return false;
	}
	
	/** Set fixed mode for the mouse/touch controller */
	public void setFixedPosition()
	{
		if (movementMode==MOVE_FIXED_POSITION) return;
		Message.print("MapViewer", "Switching viewer to mode FIXED_POSITION");
		movementMode = MOVE_FIXED_POSITION;
	}

	/** Returns true if fixed projection mode is active */
	public boolean hasFixedProjection()
	{
		if (movementMode==MOVE_FIXED_PROJECTION) return true;
		return false;
	}
	
	/** Set fixed projection mode for the mouse/touch controller */
	public void setFixedProjection(double pixelSize, Point centerPixelOffset)
	{
		//Activate fixed projection mode if not already activated
		if (movementMode!=MOVE_FIXED_PROJECTION)
		{
			// Calling this again while already in fixed projection still replaces the pixel size
			// and offset; only the log line is skipped.
			Message.print("MapViewer", "Switching viewer to mode FIXED_PROJECTION, pixelsize " + pixelSize + ", offset " + centerPixelOffset);
			movementMode = MOVE_FIXED_PROJECTION;
		}
		
		//Store the pixel size and center offset
		viewRasterPixelSize = pixelSize;
		viewRasterPixelCenterOffset = centerPixelOffset;
	}
	
	/** Get the pixel size used in fixed projection mode */
	public double getFixedProjectionRasterPixelSize()
	{
		return viewRasterPixelSize;
	}
	
	/** Get the pixel center offset used in fixed projection mode */
	public Point getFixedProjectionRasterPixelCenterOffset()
	{
		return viewRasterPixelCenterOffset;
	}
	
	/** Determine if perspective projection is active */
	public boolean isPerspectiveProjection()
	{
		return perspective;
	}
	
	/** Set perspective projection as active */
	public void setPerspectiveProjection()
	{
		// Only the flag changes. In 2D mode and in fixed projection the render path ignores it.
		perspective = true;
	}
	
	/** Determine if parallel projection is active */
	public boolean isParallelProjection()
	{
		if (perspective==false) return true;
		return false;
	}
	
	/** Set parallel projection as active */
	public void setParallelProjection()
	{
		perspective = false;
	}
	
	/** Get the view CRS */
	public String getViewCRS() { return viewCRS; }
	
	/** Get the view position */
	public OPoint3D getViewPosition() { return viewPosition; }

	/** Determine if the view position is defined */
	public boolean hasViewPosition() { return hasViewPositionFlag; }
	
	/** Clear the viewposition (but not the view angles) */
	public void clearViewPosition() 
	{ 
		hasViewPositionFlag = false;
		cursor3D.clear();
	}
	
	/** Return the view pan */
	public double getViewPan() { return viewPan; }

	/** Return the view tilt */
	public double getViewTilt() { return viewTilt; }
	
	/** Return the view roll */
	public double getViewRoll() { return viewRoll; }
	
	/** 
	 * Return the field-of-view angle in perspective mode in degrees.
	 * - This value can be different than requested by the user for image-pixel alignment.
	 */
	public double getViewFOV()
	{
		return viewFOV;
	}
	
	/** 
	 * Return the raster pixel size in parallel mode.
	 * - This value can be different than requested by the user for image-pixel alignment.
	 */
	public double getViewRasterPixelSize()
	{
		return viewRasterPixelSize;
	}
	
	/** Return the tilt-angle low limit constrain */
	public double getViewTiltMin() { return minViewTilt; }
	
	/** Return the tilt-angle high limit constrain */
	public double getViewTiltMax() { return maxViewTilt; }
	
	/** Set the tilt-angle high and low limit constrains */
	public void setViewTiltRange(double minTilt, double maxTilt)
	{
		minViewTilt = minTilt;
		maxViewTilt = maxTilt;
	}
	
	/** Return the field-of-view angle high limit constrain in degrees */
	public double getViewMaxFOV() { return maxViewFOV; }
	
	/** Set the field-of-view angle high limit constrain in degrees */
	public void setViewMaxFOV(double maxFOV) { maxViewFOV = maxFOV; }
	
	/** Return the field-of-view angle low limit constrain in degrees */
	public double getViewMinFOV() { return minViewFOV; }
	
	/** Set the field-of-view angle low limit constrain in degrees */
	public void setViewMinFOV(double minFOV) { minViewFOV = minFOV; }
	
	/** Set both position and angles for the view projection, optionally forcing a view refresh */
	public void setViewPositionAndAngles(String viewCRS, OPoint3D position, double pan, double tilt, double roll, double FOV, boolean forceRefresh)
	{
		// Apply the position if defined (otherwise we maintain the previous position)
		if (viewCRS != null) this.viewCRS = viewCRS;
		// A null CRS or position keeps the previous value, which is how setViewAngles changes only
		// the angles.
		if (position != null)
		{
			this.viewPosition = position;
			this.hasViewPositionFlag = true;
		}
				
		this.viewPan = pan;

		//If the view is in perspective projection, we control the tilt range
		if ((perspective) && (!hasFixedProjection()))
		{
			if (tilt < minViewTilt) tilt = minViewTilt;
			else if (tilt > maxViewTilt) tilt = maxViewTilt;
		}

		//Set the final tilt value
		this.viewTilt = tilt;
		this.viewRoll = roll;
		
		//Set FOV or pixel-size depending on the projection type
		if (FOV != 0)
		{ 
			if (isPerspectiveProjection())
			{
				//Perspective projection : Set the FOV value
				if (movementMode==MOVE_FIXED_PROJECTION)
					this.viewFOV = FOV;
				else
					this.viewFOV = (FOV < minViewFOV ? minViewFOV : (FOV > maxViewFOV ? maxViewFOV : FOV));
			}
			else
			{
				//Parallel projection : Set the pixel-size value
				viewRasterPixelSize = FOV;
			}
		}
		
		// Listeners are notified on every call, even if nothing changed, and before any forced
		// render.
		this.fireViewPositionUpdateEvent();
		
		// A forced refresh dereferences viewComponent, so a view component must be attached.
		if (forceRefresh) this.viewComponent.render(true);
	}

	/** Set position for the view projection, optionally forcing a view refresh */
	public void setViewPosition(String viewCRS, OPoint3D position, boolean forceRefresh)
	{
		setViewPositionAndAngles(viewCRS, position, viewPan, viewTilt, viewRoll, 0, forceRefresh);
	}
	
	/** Notify all listeners for a change in the view position */
	public void fireViewPositionUpdateEvent()
	{
		//Notify all listeners
		for (ViewPositionListener listener : this.viewPositionListeners) listener.changedViewPosition(this);
	}

	/** Move the view position and refresh the view */
	public void moveViewPosition(double moveEast, double moveNorth, double moveUp)
	{
		//Get the viewProjection currently showing on the screen
		ViewProjection projection = viewComponent.getDisplayViewProjection();
		
		// Control the passed projection, will be null when executed before first draw
		if (projection == null) return;
		
		//Move the origin
		OPoint3D point = projection.moveOriginPoint(moveEast, moveNorth, moveUp);
		
		//Commit the position change in the state viewer
		setViewPosition(projection.getCRS(), point, true);
	}

	/** Move the view position over a plane and refresh the view */
	public void moveViewPositionPlane(OPlane3D plane, double moveEast, double moveNorth, double moveUp)
	{
		// Get the viewProjection currently showing on the screen
		ViewProjection projection = viewComponent.getDisplayViewProjection();
		
		// Control the passed projection, will be null when executed before first draw
		if (projection == null) return;
		
		//Move the origin
		OPoint3D point = projection.moveOriginPointInPlane(plane, moveEast, moveNorth, moveUp);
		
		//Commit the position change in the state viewer
		setViewPosition(projection.getCRS(), point, true);
	}
	
	/** Move the view absolute position and refresh the view */
	public void moveViewPositionAbsolute(double coordinateX, double coordinateY, double coordinateZ)
	{
		// Get the viewProjection currently showing on the screen
		ViewProjection projection = viewComponent.getDisplayViewProjection();
		
		// Control the passed projection, will be null when executed before first draw
		if (projection == null) return;
		
		OPoint3D newPosition = projection.getOrigin().copy(true);
		newPosition._move(coordinateX, coordinateY, coordinateZ);
		
		//Commit the position change in the state viewer
		setViewPosition(projection.getCRS(), newPosition, true);
	}
	
	/** Set angles for the view projection, optionally forcing a view refresh */
	public void setViewAngles(double pan, double tilt, double roll, double FOV, boolean forceRefresh)
	{
		setViewPositionAndAngles(null, null, pan, tilt, roll, FOV, forceRefresh);
	}
	
	/** Set pan angles for the view projection, refresh the view */
	public void setViewPan(double pan)
	{
		// Each single-angle setter passes 0 so the FOV or pixel size is kept, and each one renders
		// immediately.
		setViewAngles(pan, viewTilt, viewRoll, 0, true);
	}

	/** Set tilt angles for the view projection, refresh the view */
	public void setViewTilt(double tilt)
	{
		setViewAngles(viewPan, tilt, viewRoll, 0, true);
	}

	/** Set roll angles for the view projection, refresh the view */
	public void setViewRoll(double roll)
	{
		setViewAngles(viewPan, viewTilt, roll, 0, true);
	}
	
	/** Set the FOV angle for the view projection, refresh the view */
	public void setViewFOV(double fov)
	{
		// A call with fov 0 leaves the FOV unchanged but still notifies listeners and renders.
		if (!perspective) throw new RuntimeException("MapViewer : The field-of-view cannot be set in 'parallel' mode");
		setViewAngles(viewPan, viewTilt, viewRoll, fov, true);
	}
	
	/** Set the pixel size for the view projection, refresh the view */
	public void setViewRasterPixelSize(double rasterPixelSize)
	{
		if (perspective) throw new RuntimeException("MapViewer : The pixel size cannot be set in 'perspective' mode");
		setViewAngles(viewPan, viewTilt, viewRoll, rasterPixelSize, true);
	}
	
	/** 
	 * Move the view angles PAN, TILT and FOV (Field of view) - Render this new view position after the change
	 * - The FOV (or pixel size in parallel mode) is multiplied by deltaFOV.
	 */
	public void moveViewAngles(double deltaPan, double deltaTilt, double deltaFOV)
	{
		double pan = viewPan + deltaPan;
		double tilt = viewTilt + deltaTilt;
		double roll = viewRoll;
		
		double fov = 0;
		if (isPerspectiveProjection())
			fov = viewFOV;
		else if (isParallelProjection())
			fov = viewRasterPixelSize;
		else
			throw new RuntimeException("MapViewer : Invalid view projection mode");
		
		// deltaFOV is a factor, not an offset: 1.1 turns FOV 90 into 99, and 1.0 keeps it. A
		// factor of 0 yields 0, which setViewPositionAndAngles reads as "leave unchanged".
		fov = fov * deltaFOV;
		
		//Set the view angles
		setViewAngles(pan, tilt, roll, fov, true);
	}

	/** Add a listener for view position changes */
	public void addViewPositionListener(ViewPositionListener listener)
	{
		viewPositionListeners.add(listener);
	}
	
	/** Remove a listener for view position changes */
	public void removeViewPositionListener(ViewPositionListener listener)
	{
		viewPositionListeners.remove(listener);
	}
	
	
	/** Return true if the current viewer is in mono projection */
	public boolean isMono()
	{
		if (!isStereo()) return true;
		return false;
	}
	
	/** Return true if the current viewer is in stereo projection */
	public boolean isStereo()
	{
		return stereo;
	}
	
	/** Set the stereo flag controlling stereographic rendering */
	public void setStereo(boolean stereo)
	{
		this.stereo = stereo;
	}
	
	
	/** Return true if the view has an opaque filling layer */
	protected boolean hasViewFillLayer()
	{
		return false;
	}
	
	/** Return true if the view has a stereo rendered layer */
	protected boolean hasStereoLayer(ViewDefinition definition)
	{
		return false;
	}
	
	/**
	 * Return the pixel size for a given FOV for square pixels
	 * @param screenPixelWidth - Destination raster width, in pixels
	 * @param fieldOfViewYdegrees - The field of view, in degrees
	 * @return The pixel size for the given field of view
	 */
	public static double getPixelSize(int screenPixelWidth, double fieldOfViewYdegrees)
	{
		return ViewRasterPerspective.getPixelSizeForFOV(screenPixelWidth, fieldOfViewYdegrees, 1.0);
	}
	
	
	/** 
	 * Define the current view projection
	 * @param pixelWidth The width of the render view.
	 * @param pixelHeight The height of the render view.
	 * @return the ViewProjection instance defining the view projection
	 */
	public ViewProjection getRenderViewProjection(int pixelWidth, int pixelHeight)
	{
		// In fixed projection mode, set the fixed pixel-size and pixel-center
		ViewRaster viewRaster = null;
		// Fixed projection always builds a perspective raster, whatever the perspective flag says.
		if (movementMode == MapViewer.MOVE_FIXED_PROJECTION)
		{
			//Pixel offset
			if (this.viewRasterPixelCenterOffset == null) this.viewRasterPixelCenterOffset = new Point(0,0);
			// The offset is subtracted from the raster center. For example, an 800x600 view with
			// offset (10,-5) gives a center of (390, 305).
			double rasterPixelCenterX = pixelWidth*0.5  - this.viewRasterPixelCenterOffset.x;
			double rasterPixelCenterY = pixelHeight*0.5 - this.viewRasterPixelCenterOffset.y;
			
			// Create the view raster
			double pixelSize = this.viewRasterPixelSize;
			// A pixel size of 0 (never set) falls back to 1 so the raster is not built with
			// zero-sized pixels.
			if (pixelSize == 0) pixelSize = 1;
			viewRaster = new ViewRasterPerspective(1.0, pixelWidth, pixelHeight, rasterPixelCenterX, rasterPixelCenterY, pixelSize);
		}
		else if (movementMode == MapViewer.MOVE_FREE_2D)
		{
			// Free 2D mode
			double rasterPixelCenterX = pixelWidth*0.5;
			double rasterPixelCenterY = pixelHeight*0.5;
			
			double pixelSize = this.viewRasterPixelSize;
			if (pixelSize == 0) pixelSize = 1;
			viewRaster = new ViewRasterParallel(pixelWidth, pixelHeight, rasterPixelCenterX, rasterPixelCenterY, pixelSize);
			// The 2D branch returns here with tilt -90 and roll 0 hard-coded, so stored tilt and
			// roll never affect a 2D render.
			return new ViewProjection(this.getViewPosition(), this.getViewCRS(), this.getViewPan(), -90, 0, viewRaster);
		}
		else if (this.isPerspectiveProjection())
		{
			// The perspective pixel size is derived from the view width and the stored FOV, with
			// square pixels.
			viewRaster = new ViewRasterPerspective(1.0, pixelWidth, pixelHeight, pixelWidth*0.5, pixelHeight*0.5, MapViewer.getPixelSize(pixelWidth, this.getViewFOV()));
		}
		else if (this.isParallelProjection())
		{
			double rasterPixelCenterX = pixelWidth*0.5;
			double rasterPixelCenterY = pixelHeight*0.5;
			
			double pixelSize = this.viewRasterPixelSize;
			if (pixelSize == 0) pixelSize = 1;
			viewRaster = new ViewRasterParallel(pixelWidth, pixelHeight, rasterPixelCenterX, rasterPixelCenterY, pixelSize);
		}
		else throw new RuntimeException("MapViewer : Projection is neither 'perspective' or 'parallel'");
		
		return new ViewProjection(this.getViewPosition(), this.getViewCRS(), this.getViewPan(), this.getViewTilt(), this.getViewRoll(), viewRaster);
	}
	
	
	/** Get the view definition for the current view associated to this mapViewer */
	public ViewDefinition getRenderViewDefinition(int pixelWidth, int pixelHeight)
	{
		// Control value
		if (pixelWidth <= 0) return null;
		// A non-positive size yields null instead of a definition, so callers must handle null,
		// for instance before the first layout.
		if (pixelHeight <= 0) return null;
		
		// Get the view projection
		ViewProjection viewProjection = getRenderViewProjection(pixelWidth, pixelHeight);
		
		// Define the projection
		ViewDefinition definition = ViewDefinition.createFromProjection(viewProjection);

		// In MOVE_FIXED_PROJECTION mode, update the computed FOV
		if (movementMode == MapViewer.MOVE_FIXED_PROJECTION)
		{
			// In fixed projection the FOV is an output, taken as the raster's horizontal FOV. The
			// event fires only when the value actually changes, so rendering each frame does not
			// notify listeners each time.
			double newFOV = viewProjection.getRaster().getFieldOfViewX();
			boolean changedFOV = (viewFOV != newFOV);
			viewFOV = newFOV;
			if (changedFOV) fireViewPositionUpdateEvent();
		}
		
		//Set background if no fill layer to fill the background
		definition.setFillBackground(true);
		if (hasViewFillLayer()) definition.setFillBackground(false);
		definition.setBackground(viewBackground);
		
		//Set the light direction
		if (lightDirection != null) viewProjection.setLightDirection(lightDirection);
		
		//Set the ground height in meters
		if (groundHeight != null) 
		{
			definition.setDefaultZ(groundHeight);
		}
		
		// Apply stereo if available
		definition.setStereo(this.isStereo());
		
		// If stereo, auto adjust stereo parameters to the 3D cursor position
		if (definition.isStereo())
		{
			// Automatic stereo focus is applied only when no layer supplies its own stereo
			// settings; this class always answers false, so subclasses decide.
			if (this.hasStereoLayer(definition)==false)
			{
				ViewCursorPosition cursor = this.cursor3D.getCurrentPosition();
				if (cursor!=null)
				{
					OPoint3D cursorPosition = cursor.getPosition();
					double cursorDistance = cursorPosition.getDistance(viewProjection.getOrigin());
					Message.print("MapViewer", "Stereo focus distance at " + cursorDistance);

					//Stereo separation is 1/100 of the focus distance
					double stereoSeparation = cursorDistance / 100;
					definition.setStereoSeparationDistance(stereoSeparation);
					definition.setStereoFocusDistance(cursorDistance);
				}
				else
				{
					Message.print("MapViewer", "Stereo focus at default distance 100");
					definition.setStereoSeparationDistance(1);
					definition.setStereoFocusDistance(100);
				}
			}
		}
		
		//Add any view clip planes
		if (viewClip != null) definition.setViewClip(viewClip);
		
		//Add a view-fetch zone
		definition.setFetchRadius(this.fetchRadius);
		// The fetch radius is always copied, including 0; the origin is copied only when set.
		if (this.fetchOrigin != null) definition.setFetchOrigin(this.fetchOrigin.getCoordinate()); 
		
		return definition;
	}
	
	/** Return the current view layer list */
	public ViewLayerList getViewLayerList() { return viewLayerList; }
	
	/** Set the view layer list */
	public void setViewLayerList(ViewLayerList viewLayerList) { this.viewLayerList = viewLayerList; }
	
	
	/** Compute data-cache size for all the currently loaded layers, in mega-bytes (compressed size) */
	public double getLayerMDataSize()
	{
		double byteCount = 0;
		
		ViewLayer[] list = viewLayerList.listLayers();
		for (ViewLayer layer : list)
		{
			// Only layers whose readiness is resolved count toward the size.
			if (layer.isReady().isResolved())
			{
				ArrayList<DataBlock> blocks = layer.getDataBlocks();
				if (blocks != null)
				{
					for (DataBlock block : blocks)
					{
						byteCount += block.getBlockDataSize();
					}
				}
			}
		}
		
		//Convert to megabytes
		double mByteCount = (byteCount / 1024 / 1024);
		return mByteCount;
	}

	/** 
	 * Get all bounds of layers without base-maps in the viewer
	 * - If no layer has valid bounds, the base-map layer bounds are returned
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ArrayList<CRSSpatialBounds> getLayerDataBounds()
	{
		//Browse document to get data bounds
		ArrayList<CRSSpatialBounds> boundsList = new ArrayList<CRSSpatialBounds>();
		for (ViewLayer layer : viewLayerList.listLayers())
		{
			//Get the bounds of this layer
			CRSSpatialBounds layerBounds = null;
			try
			{
				//Collect layer bounds
				layerBounds = layer.getDataBounds();
			}
			catch (Exception e)
			{
				// A layer whose bounds lookup throws is logged and then handled like a layer with
				// no bounds, so one failing layer does not stop the scan.
				Message.printError("MapViewer", e, "Error while getting layer bounds");
			}
			if (layerBounds==null)
			{
				Message.print("MapViewer", "Layer '" + layer.getResourceName() +  "' has no spatial bounds");
				continue;
			}
			if (layerBounds.getBounds().isValid()==false)
			{
				Message.print("MapViewer", "Layer '" + layer.getResourceName() +  "' has invalid spatial bounds");
				continue;
			}

			//Add it to the bounds list
			boundsList.add(layerBounds);
		}
		
		//No layer has valid bounds, take basemap bounds
		if (boundsList.size()==0)
		{
			// Basemap bounds are used only when no regular layer produced valid bounds.
			if (viewLayerList.getBasemapLayers().size() > 0)
			{
				// The cast through the raw List is what the unchecked/rawtypes suppression on this
				// method covers.
				List<ViewLayer> basemapLayerList = (List<ViewLayer>) (List) viewLayerList.getBasemapLayers();
				for (ViewLayer layer : basemapLayerList)
				{
					//Get the bounds of this layer
					CRSSpatialBounds layerBounds = null;
					try
					{
						//Collect layer bounds
						layerBounds = layer.getDataBounds();
					}
					catch (Exception e)
					{
						Message.printError("MapViewer", e, "Error while getting layer bounds");
					}
					if (layerBounds==null)
					{
						Message.print("MapViewer", "Layer '" + layer.getResourceName() +  "' has no spatial bounds");
					}
					else if (layerBounds.getBounds().isValid()==false)
					{
						// Invalid bounds are turned into null here, and like the first pass, layers
						// without usable bounds are not added to the list.
						layerBounds = null;
						Message.print("MapViewer", "Layer '" + layer.getResourceName() +  "' has invalid spatial bounds");
					}
					
					//Add it to the bounds list
					if (layerBounds != null) boundsList.add(layerBounds);
				}
			}
		}
		
		return boundsList;
	}

	
	/** 
	 * Return the view CRS depending on a list of layer bounds
	 * @param boundsList - The list of layer bound to analyze for the view CRS
	 * @param defaultViewCRS1 - The preferred view CRS, may be null
	 */
	public static String determineViewCRS(ArrayList<CRSSpatialBounds> boundsList, String defaultViewCRS1)
	{
		// With an empty list the preference is returned as given, including null.
		if (boundsList.size() == 0) return defaultViewCRS1;
		
		//If CRS is provided as a preference, we try to match it
		if (defaultViewCRS1 != null)
		{
			boolean match = false;
			for (CRSSpatialBounds bounds : boundsList)
			{
				// The match ignores case, and the preferred spelling is the one returned.
				if (bounds.getCRS().equalsIgnoreCase(defaultViewCRS1))
				{
					match = true;
					break;
				}
			}
			
			if (match) return defaultViewCRS1;
		}
		
		//If no preferred CRS or not matching, we take the first CRS in the list, of valid bounds where
		//there are; a view is in metres, so geographic data is seen in the UTM zone of its centre
		CRSSpatialBounds first = boundsList.get(0);
		for (CRSSpatialBounds bounds : boundsList)
		{
			if (bounds.getBounds().isValid())
			{
				first = bounds;
				break;
			}
		}
		CRS system = CRS.findCRS(first.getCRS());
		if (system != null && system.isGeoGraphic() && first.getBounds().isValid())
		{
			Coordinate center = first.getCenterCoordinate();
			return "" + CRSFactory.getUTMCRSCodeAt(center.getX(), center.getY());
		}
		return first.getCRS();
	}
	
	
	/** Repaint this MapViewer */
	public void repaint(boolean resetFetch)
	{
		// After close this does nothing. Otherwise a repaint is only requested from the render
		// manager, not performed here.
		if (this.isClosed()) return;
		if (this.getViewComponent().getGLRenderManager() != null)
		{
			this.getViewComponent().getGLRenderManager().requestRepaint();
		}
	}
	
	
	/** Get the global elevation model, usually the earth */
	public TextureModel getGlobalElevationModel() { return elevationModel; }
	
	/** Set the global elevation model, usually the earth */
	public void setGlobalElevationModel(TextureModel elevationModel)
	{
		this.elevationModel = elevationModel;
	}

	/** Get the mouse controller */
	public MouseController getMouseController() { return this.viewComponent.getMouseController(); }
	
	/** Get the touch controller */
	public TouchController getTouchController() { return this.viewComponent.getTouchController(); }
	
	/** Get the render manager */
	public ViewRenderManager getViewRenderManager() { return this.viewComponent.getGLRenderManager(); }


	/** 
	 * Find a hotspot in both the view-specific hotspots and the overlay hotspots 
	 * @return A hotspot or null if nothing is found.
	 */
	public DisplayHotspot findHotspotXY(int x, int y)
	{
		DisplayHotspot hotspot = null;
		
		// Always use screen-space hotspots first
		hotspot = getViewComponent().getViewOverlayHotspotList().find(x, y);
		if (hotspot != null) return hotspot;

		// No screen-space hotspot found here, continue with view hotspots
		DisplayBuffer displayBuffer = getViewComponent().getDisplayBuffer();
		if (displayBuffer instanceof DisplayBufferMono)
		{
			DisplayBufferMono displayBufferMono = (DisplayBufferMono)displayBuffer;
			hotspot = displayBufferMono.getViewBuffer().getHotspotList().find(x,y);
		}
		else if (displayBuffer instanceof DisplayBufferStereo)
		{
			DisplayBufferStereo displayBufferStereo = (DisplayBufferStereo)displayBuffer;
			// In stereo only the left view buffer is searched. Any other buffer type leaves the
			// result null.
			hotspot = displayBufferStereo.getLeftViewBuffer().getHotspotList().find(x,y);
		}

		return hotspot;
	}
	
	/** 
	 * Find a hotspot in both the view-specific hotspots and the overlay hotspots
	 * @return A hotspot or null if nothing is found.
	 */
	public DisplayHotspot findHotspotPoint(Point point)
	{
		if (point == null) return null;
		return this.findHotspotXY(point.x, point.y);
	}

	/** 
	 * Find a hotspot in both the view-specific hotspots and the overlay hotspots
	 * @return A hotspot or null if nothing is found.
	 */
	public DisplayHotspot findHotspot(MouseEvent event)
	{
		if (event == null) return null;
		return this.findHotspotXY(event.getX(), event.getY());
	}
	
	/** Return the view definition currently on screen */
	public ViewDefinition getDisplayViewDefinition()
	{
		return this.viewComponent.getDisplayViewDefinition();
	}
	
	/** Return the view projection currently on screen */
	public ViewProjection getDisplayViewProjection()
	{
		return this.viewComponent.getDisplayViewProjection();
	}
	
}
