package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUnit;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
*	Definition of a view :
*	<br>- Raster width/height and resolution
*	<br>- Definition of a (2D or 3D) system area fitting the raster area
*	<br>- Clip settings, including a "master view" area
*	<br>- A work set and a projection computed on demand from the definitions above.
*
*	The system area is defined by an origin in the system coordinates, a scale and an orientation ; for 2D views these
*	are used to create the view projection. For 3D views, pan, tilt, roll and focal are used instead.
*/

public final class
ViewDefinition
implements	I_DataObject
	{
	/**
	 * 96 dots per inch divided by 0.0254 meters per inch gives 3779.53 dots per meter.
	 * setProjection and createForBounds pair it with system unit code 0.
	 */
	public static final double
	DEFAULT_RESOLUTION   =	3779.5275590551178;				// 96 DPI

	/**
	 * Multiples of pi / 2: 0, pi / 2, pi and 3 pi / 2.
	 */
	public static final double ORIENTATION_TOP		=	0.0;					// In radians
	public static final double ORIENTATION_LEFT		=	1.5707963267948966;
	public static final double ORIENTATION_BOTTOM	=	3.141592653589793;
	public static final double ORIENTATION_RIGHT	=	4.71238898038469;

	private static final DataPropertyDefinition
	viewWidthProperty				=	new DataPropertyDefinition("ViewWidth","w", "4", false),
	viewHeightProperty				=	new DataPropertyDefinition("ViewHeight","h", "4", false),
	systemUnitProperty				=	new DataPropertyDefinition("SystemUnit","u", "4", false),
	renderResolutionProperty			=	new DataPropertyDefinition("Resolution","r", "7", false),
	crsProperty					=	new DataPropertyDefinition("CRS","cs", "9", false),
	hasSystemAreaProperty				=	new DataPropertyDefinition("HasSystemArea","hs", "1", false),
	alignmentXProperty				=	new DataPropertyDefinition("AlignmentX","ax", "7", false),
	alignmentYProperty				=	new DataPropertyDefinition("AlignmentY","ay", "7", false),
	originXProperty				=	new DataPropertyDefinition("OriginX","x", "7", false),
	originYProperty				=	new DataPropertyDefinition("OriginY","y", "7", false),
	originZProperty				=	new DataPropertyDefinition("OriginZ","z", "7", false),
	panProperty					=	new DataPropertyDefinition("Pan","rp", "7", false),
	tiltProperty					=	new DataPropertyDefinition("Tilt","rt", "7", false),
	rollProperty					=	new DataPropertyDefinition("Roll","rr", "7", false),
	focalProperty					=	new DataPropertyDefinition("Focal","f", "7", false),
	fetchDepthProperty			=	new DataPropertyDefinition("FetchDepth","fd", "7", false),
	defaultZProperty				=	new DataPropertyDefinition("DefaultZ","dz", "7", false),
	scaleProperty					=	new DataPropertyDefinition("Scale","s", "7", false),
	orientationProperty			=	new DataPropertyDefinition("Orientation","o", "7", false),
	stereoProperty				=	new DataPropertyDefinition("Stereo","st", "1", false),
	stereoSeparationDistanceProperty	=	new DataPropertyDefinition("StereoSeparationDistance","ssd", "7", false),
	stereoFocusDistanceProperty		=	new DataPropertyDefinition("StereoFocusDistance","sfd", "7", false),
	masterViewAreaProperty			=	new DataPropertyDefinition("MasterViewArea","mv", SpatialBounds.class.getName(), false),
	clipProperty					=	new DataPropertyDefinition("Clip","cl", SpatialBounds.class.getName(), false),
	clipAreaProperty				=	new DataPropertyDefinition("ClipArea","cla", SPath.class.getName(), false),
	viewClipProperty				=	new DataPropertyDefinition("ViewClip","vcl", ViewClip.class.getName(), false),
	backgroundProperty				=	new DataPropertyDefinition("BackgroundColor","b", "4", false),
	fillBackgroundProperty			=	new DataPropertyDefinition("FillBackground","fb", "1", false);

	/**
	 * Properties are matched by identity (==) in getPropertyValue and setPropertyValue. A
	 * definition added here needs a branch in both, and callers must pass these exact instances.
	 */
	private static final DataPropertyDefinition []
	propertyDefinitions	=	new DataPropertyDefinition [] { viewWidthProperty, viewHeightProperty, systemUnitProperty, renderResolutionProperty, crsProperty, hasSystemAreaProperty, originXProperty, originYProperty, originZProperty, panProperty, tiltProperty, rollProperty, focalProperty, fetchDepthProperty, defaultZProperty, scaleProperty, orientationProperty,
											stereoProperty, stereoSeparationDistanceProperty, stereoFocusDistanceProperty,
											alignmentXProperty, alignmentYProperty, masterViewAreaProperty, clipProperty, clipAreaProperty, viewClipProperty, backgroundProperty, fillBackgroundProperty
											};

//***********************************************************************************************************************
// Data
//***********************************************************************************************************************

	// :: Definition of the view, primary data ::

	private int							viewWidth,viewHeight;	// Raster environment : width and height of view raster (in pixels)
	private	int							systemUnit;			// Raster environment : unit of all the coordinates used for this view (see CoordinateUnit)
	/**
	 * Dots per system unit. getRenderResolutionDPM divides it by the unit's meters per unit.
	 */
	private double						renderResolution;		// Raster environment : Resolution of raster graphics, in dots per map unit
	/**
	 * Fraction of the raster size where the origin lands: 0.5 is the center. getProjection
	 * multiplies it by the width and height.
	 */
	private double						alignmentX,alignmentY;	// Raster environment : Alignment between raster and system area
	private Color						background;				// Raster environment : Color used to fill the background (null -> no color)
	private boolean						fillBackground;			// Raster environment : If true, fill the background
	private AffineTransform				deviceTransform;		// Raster environment : Device transform (null -> identity)

	private String						crs;					// Projection environment ; coordinate reference system of the view

	private boolean						hasSystemArea;			// Does the view contain a system area?
	private double						originX,originY,originZ;// System area: 3D world position to be used as origin of the view
	private double						scale;					// System area: Scale of view
	/**
	 * Kept equal to 1 / scale by every scale setter. The zoom methods multiply scale and divide
	 * inverseScale by the same factor. Both are 0.0 while there is no system area.
	 */
	private double						inverseScale;			// System area: Inverse scale of view
	private double						orientation;			// System area: Camera orientation in radians
	private double						pan;					// Projection environment : Pan
	private double						tilt;					// Projection environment : Tilt
	private double						roll;					// Projection environment : Roll
	/**
	 * is3D() tests exactly focal != 0.0, so any non-zero value, however small, selects the
	 * perspective path.
	 */
	private double						focal;					// Projection environment : Focal (0.0 -> 2D view)
	private double						defaultZ;				// Projection environment : default Z coordinate value for 2D coordinates
	
	/**
	 * When null, the view origin (X, Y, Z) is used as the sphere center.
	 */
	private Coord3dDouble				fetchOrigin;			// Clip environment ; Center of the fetch sphere
	/**
	 * A value of 0 or less means no fetch sphere: every valid bounds then passes the sphere test.
	 */
	private double						fetchRadius;			// Clip environment ; Radius of the fetch sphere

	private SpatialBounds				masterViewArea;			// Clip environment ; Area of the master (page) view
	private SpatialBounds				clip;					// Clip environment ; Clip bounds in system coordinates
	private SPath						clipArea;				// Clip environment ; Clip area path in system coordinates
	private ViewClip					viewClip;				// Clip environment ; view clip (in raster coordinates)

	private boolean						stereo;					// TRUE for a stereo view ; the view needs to be split into a pair of (non-stereo) views before rendering
	private double						stereoSeparationDistance;	// The distance between the left and right viewpoints in the world coordinates
	private double						stereoFocusDistance;		// The distance from the origin to the focus point of the left and right views
	/**
	 * createStereoPair uses both presets when the left one is non-null; the right one is taken as
	 * is.
	 */
	private ViewProjection				stereoLeftProjection,stereoRightProjection;	// If set, the projections used for the stereoscopic left and right views
																	// (in that case, separation and focus distance are not used)

	// :: Derived fields, computed on a need basis ::

	private ViewWorkSet				workSet;				// Work set, created on demand
	/**
	 * The work set and projection are caches built from the fields above. A setter that changes
	 * the geometry calls clearDerivedState so they are rebuilt on the next access.
	 */
	private ViewProjection				projection;				// Projection, created on demand

	// Parent-Child related data

	private ViewDefinition				stereoLeftView,stereoRightView;	// For stereo views, holds the left/right view
	private ViewDefinition				parentView;				// The parent view (NULL if this view has no parent)
	private int								childOffsetX,childOffsetY;// The offset of this view in the parent
	private boolean							childFlipHor,childFlipVer;// Indicate if the child is flipped horizontally/vertically

//***********************************************************************************************************************
// Creation
//***********************************************************************************************************************

	public
	ViewDefinition ( int viewwidth,
				int viewheight,
				int systemunit,
				double rendereresolution
				)
	// Creates a raster view definition : raster size and resolution is set, no system area.
		{
		// Check parameters

		if (viewwidth <= 0) throw new IllegalArgumentException ("ViewDefinition : View width must be at least 1, not " + viewwidth);
		if (viewheight <= 0) throw new IllegalArgumentException ("ViewDefinition : View height must be at least 1, not " + viewheight);

		if (rendereresolution <= 0.0) throw new IllegalArgumentException ("ViewDefinition : Illegal render resolution " + rendereresolution + ", must be larger than 0.0");

		// Save parameters

		viewWidth		= viewwidth;
		viewHeight		= viewheight;
		systemUnit		= systemunit;
		renderResolution	= rendereresolution;

		background		= null;
		fillBackground	= false;
		deviceTransform	= null;

		crs				= null;

		hasSystemArea		= false;
		originX			= originY = originZ = 0.0;
		scale				= inverseScale = 0.0;
		orientation		= 0.0;

		pan				= tilt = roll = 0.0;
		focal				= 0.0;

		fetchRadius		= 0.0;
		
		defaultZ			= 0.0;

		masterViewArea		= null;
		clip				= null;
		clipArea			= null;
		viewClip			= null;

		stereo			= false;
		stereoSeparationDistance= stereoFocusDistance = 0.0;
		stereoLeftProjection= stereoRightProjection = null;
		
		stereoLeftView	= stereoRightView = null;

		workSet			= null;
		projection		= null;

		// :: Default settings for non-rendering parameters ::

		alignmentX		= 0.5;							// By default, center the view half way in each axis
		alignmentY		= 0.5;
		fillBackground	= true;							// By default, fill the background
		defaultZ			= 0.0;						// By default, use zero Z for views without a specified Z
		
		// No parent view, offsets equal to zero
		
		parentView		= null;
		childOffsetX	= childOffsetY	= 0;
		childFlipHor	= childFlipVer	= false;
		}

	public static ViewDefinition
	createFromProjection ( ViewProjection projection
					   )
	// Creates a definition from a projection, by creating a default definition and setting the projection
		{
		ViewDefinition		definition;
		
		// A 1 x 1 size, unit 0 and resolution 1.0 only satisfy the constructor checks.
		// setProjection overwrites size, unit and resolution.
		definition = new ViewDefinition (1,1,0,1.0);
		definition.setProjection (projection);

		return (definition);
		}

//***********************************************************************************************************************
// Setup to be a DataObject
//***********************************************************************************************************************

	public static I_DataObject
	newDataObject ( I_DataObjectInitializer initializer
				  )
		{
		ViewDefinition		definition;

		// The same 1 x 1 placeholder is used; the initializer then writes each property through
		// setPropertyValue.
		definition = new ViewDefinition (1,1,0,1.0);
		initializer.setPropertyValues (definition);
		return (definition);
		}

	public final DataPropertyDefinitionList getPropertyDefinitions ()
		{
		return (new DataPropertyDefinitionList (0, propertyDefinitions, null, null));
		}

	public final void getPropertyValue (DataPropertyDefinition propertydefinition, I_PropertyValueSetter setter) throws PropertyNotFoundException
		{
		if (propertydefinition == viewWidthProperty)				setter.setInt (viewWidth);
		else if (propertydefinition == viewHeightProperty)		setter.setInt (viewHeight);
		else if (propertydefinition == systemUnitProperty)
			{
			setter.setInt (systemUnit);
			}
		else if (propertydefinition == renderResolutionProperty)	setter.setDouble (renderResolution);
		else if (propertydefinition == crsProperty)				setter.setString (CRS.encodeCRSCode (crs));
		else if (propertydefinition == hasSystemAreaProperty)		setter.setBoolean (hasSystemArea);
		else if (propertydefinition == originXProperty)			setter.setDouble (originX);
		else if (propertydefinition == originYProperty)			setter.setDouble (originY);
		else if (propertydefinition == originZProperty)			setter.setDouble (originZ);
		else if (propertydefinition == panProperty)				setter.setDouble (pan);
		else if (propertydefinition == tiltProperty)				setter.setDouble (tilt);
		else if (propertydefinition == rollProperty)				setter.setDouble (roll);
		else if (propertydefinition == focalProperty)				setter.setDouble (focal);
		else if (propertydefinition == fetchDepthProperty)		setter.setDouble (fetchRadius);
		else if (propertydefinition == defaultZProperty)			setter.setDouble (defaultZ);
		else if (propertydefinition == scaleProperty)				setter.setDouble (scale);
		else if (propertydefinition == orientationProperty)		setter.setDouble (orientation);
		else if (propertydefinition == stereoProperty)			setter.setBoolean (stereo);
		else if (propertydefinition == stereoSeparationDistanceProperty) setter.setDouble (stereoSeparationDistance);
		else if (propertydefinition == stereoFocusDistanceProperty)	setter.setDouble (stereoFocusDistance);
		else if (propertydefinition == alignmentXProperty)		setter.setDouble (alignmentX);
		else if (propertydefinition == alignmentYProperty)		setter.setDouble (alignmentY);
		else if (propertydefinition == masterViewAreaProperty)	setter.setObject (masterViewArea);
		else if (propertydefinition == clipProperty)				setter.setObject (clip);
		else if (propertydefinition == clipAreaProperty)			setter.setObject (clipArea);
		else if (propertydefinition == viewClipProperty)			setter.setObject (viewClip);
		else if (propertydefinition == backgroundProperty)
			{
			// A null background is written as 0 and 0 reads back as null. A color whose ARGB value
			// is 0 (transparent black) therefore also reads back as no background.
			setter.setInt (background == null ? 0 : background.getRGB());
			}
		else if (propertydefinition == fillBackgroundProperty)
			{
			setter.setBoolean (fillBackground);
			}
		else throw new PropertyNotFoundException (propertydefinition);
		}
	public final void setPropertyValue (DataPropertyDefinition propertydefinition, I_PropertyValueGetter getter)
			throws PropertyNotFoundException, InvalidPropertyValueException
		{
		// Fields are written directly, without range checks. The cached work set and projection
		// are left as they are.
		if (propertydefinition == viewWidthProperty)				viewWidth		= getter.getInt();
		else if (propertydefinition == viewHeightProperty)		viewHeight	= getter.getInt();
		else if (propertydefinition == systemUnitProperty)		systemUnit	= getter.getInt();
		else if (propertydefinition == renderResolutionProperty)	renderResolution = getter.getDouble();
		else if (propertydefinition == crsProperty)
			{
			crs	= CRS.decodeCRSCode (getter.getString());
			}
		else if (propertydefinition == hasSystemAreaProperty)		hasSystemArea = getter.getBoolean();
		else if (propertydefinition == originXProperty)			originX		= getter.getDouble();
		else if (propertydefinition == originYProperty)			originY		= getter.getDouble();
		else if (propertydefinition == originZProperty)			originZ		= getter.getDouble();
		else if (propertydefinition == panProperty)				pan			= getter.getDouble();
		else if (propertydefinition == tiltProperty)				tilt			= getter.getDouble();
		else if (propertydefinition == rollProperty)				roll			= getter.getDouble();
		else if (propertydefinition == focalProperty)				focal		= getter.getDouble();
		else if (propertydefinition == fetchDepthProperty)		fetchRadius	= getter.getDouble();
		else if (propertydefinition == defaultZProperty)			defaultZ		= getter.getDouble();
		else if (propertydefinition == scaleProperty)
			{
			scale = getter.getDouble();
			// The inverse is kept in step here as well. A stored scale of 0.0 gives an infinite
			// inverse scale.
			inverseScale = 1.0 / scale;
			}
		else if (propertydefinition == orientationProperty)		orientation	= getter.getDouble();
		else if (propertydefinition == stereoProperty)			stereo		= getter.getBoolean();
		else if (propertydefinition == stereoSeparationDistanceProperty) stereoSeparationDistance	= getter.getDouble();
		else if (propertydefinition == stereoFocusDistanceProperty)	stereoFocusDistance	= getter.getDouble();
		else if (propertydefinition == alignmentXProperty)		alignmentX	= getter.getDouble();
		else if (propertydefinition == alignmentYProperty)		alignmentY	= getter.getDouble();
		else if (propertydefinition == masterViewAreaProperty)	masterViewArea	= (SpatialBounds) getter.getObject();
		else if (propertydefinition == clipProperty)				clip			= (SpatialBounds) getter.getObject();
		else if (propertydefinition == clipAreaProperty)			clipArea		= (SPath) getter.getObject();
		else if (propertydefinition == viewClipProperty)			viewClip		= (ViewClip) getter.getObject();
		else if (propertydefinition == backgroundProperty)
			{
			// getInt() is read twice. new Color(int, true) keeps any alpha in the stored value.
			background = getter.getInt() == 0 ? null : new Color (getter.getInt(), true);
			}
		else if (propertydefinition == fillBackgroundProperty)
			{
			fillBackground = getter.getBoolean();
			}
		else throw new PropertyNotFoundException (propertydefinition);
		}

//***********************************************************************************************************************
// Conversions between ppm/ppi
//***********************************************************************************************************************

	public static double		dpiToDpm ( double typographicdpi )	{ return 100.0 * (typographicdpi / 2.54); }
	/**
	 * Inverse of dpiToDpm: 3779.53 / 100 x 2.54 gives 96.
	 */
	public static double		dpmToDpi ( double dpm )			{ return (dpm / 100.0) * 2.54; }

//***********************************************************************************************************************
// Auxiliary functions
//***********************************************************************************************************************

	private void clearDerivedState	()
	// Clears the work set and the projection, which depend on the other data in the view.
		{
		workSet		= null;
		projection	= null;
		}

//***********************************************************************************************************************
// Determining 2D/3D geometry
//***********************************************************************************************************************

	public final boolean
	is2D ()	// True if view is a 2D view, without inclination
		{
		return (!is3D());
		}

	public final boolean
	is3D () // True if view is a 3D perspective view
		{
		return (focal != 0.0);
		}

//***********************************************************************************************************************
// :: Raster Environment ::
//***********************************************************************************************************************

	public final int		getViewWidth		()	{ return (viewWidth); }
	/**
	 * Only the width is written; the cached work set and projection are kept. setViewSize
	 * validates the size and clears the caches.
	 */
	public final void		setViewWidth		( int viewwidth )
		{
		viewWidth = viewwidth;
		}

	public final int		getViewHeight		()	{ return (viewHeight); }
	public final void		setViewHeight		( int viewheight )
		{
		viewHeight = viewheight;
		}

	public final void		setViewSize		(	int viewwidth,
											int viewheight
											)
		{
		// Check parameters

		if (viewwidth <= 0) throw new IllegalArgumentException ("ViewDefinition : View width must be at least 1, not " + viewwidth);
		if (viewheight <= 0) throw new IllegalArgumentException ("ViewDefinition : View height must be at least 1, not " + viewheight);

		// Nothing to do ?

		if ((viewwidth == viewWidth) && (viewheight == viewHeight)) return;

		// Update view width/height, clear the derived state

		viewWidth = viewwidth;
		viewHeight = viewheight;

		clearDerivedState();
		}

	public final int getSystemUnit ()
		{
		return (systemUnit);
		}

	public final void setSystemUnit (int systemunit)
		{
		systemUnit = systemunit;
		}

	public final double getRenderResolutionDPM ()
		{
		// Example: a unit of 0.001 m at 3.7795 dots per unit gives 3779.5 dots per meter.
		return (renderResolution / CoordinateUnit.getByCode (systemUnit).getMeterPerUnit());
		}

	public final double getRenderResolutionDPI ()
		{
		// 0.0254 meters per inch: 3779.53 x 0.0254 gives 96 dots per inch.
		return (getRenderResolutionDPM() * 0.0254);
		}

	public final double			getRenderResolution	()	{ return (renderResolution); }
	public final void			setRenderResolution	( double rendereresolution )
			{
			// Check parameter

			if (rendereresolution <= 0.0) throw new IllegalArgumentException ("ViewDefinition : Illegal render resolution " + rendereresolution + ", must be larger than 0.0");

			// Equal to previous value ? Nothing to do

			if (rendereresolution == renderResolution) return;

			// Set resolution and clear the work set (resolution affects the work set)

			renderResolution = rendereresolution;
			clearDerivedState();
			}

	public static double
	getResolutionFromDPI	( double renderdpi,
						  int systemunit
						  )
	// Converts a resolution in dots per inch to a resolution in dots per system unit
		{
		// The dpi is multiplied by the inch-to-system-unit factor reported by CoordinateUnit.
		return (renderdpi * CoordinateUnit._INCH.getUnitsPerOther (CoordinateUnit.getByCode (systemunit)));
		}

	public final void
	setRenderResolutionAndSize	(double rendereresolution)
	// Changes the view resolution to the given value and adjusts viewWidth and viewHeight. The view size in system units remains constant,
	// i.e. viewWidth/viewHeight are multiplied by the ratio of the new and the old resolution.
		{
		// Check parameter

		if (rendereresolution <= 0.0) throw new IllegalArgumentException ("ViewDefinition : Illegal render resolution " + rendereresolution + ", must be larger than 0.0");

		// Equal to previous value ? Nothing to do

		if (rendereresolution == renderResolution) return;

		// Compute new view width/height, set resolution and clear the work set (resolution affects the work set)

		double resfactor = rendereresolution / renderResolution;

		// The size scales with the resolution ratio and the casts truncate. Example: 101 x 0.5
		// gives 50. The result is not checked against the minimum of 1 that the constructor
		// enforces.
		viewWidth	= (int) (resfactor * viewWidth);
		viewHeight= (int) (resfactor * viewHeight);

		renderResolution = rendereresolution;
		clearDerivedState();
		}

//***********************************************************************************************************************
// :: Projection Environment ::
//***********************************************************************************************************************

	public final String		getCRS	()	{ return (crs); }
	public final void			setCRS	(String crscode)
		{
		crs = crscode;
		// An existing projection is updated in place rather than discarded; the work set is kept.
		if (projection != null) projection.updateCRS (crscode);
		}

	public final double		getOriginX ()	{ return (originX); }
	public final double		getOriginY ()	{ return (originY); }
	public final double		getOriginZ ()	{ return (originZ); }

	/**
	 * A new object is returned on each call. Changing it does not move the view.
	 */
	public final Coord2dDouble	getOrigin	()	{ return (new Coord2dDouble (originX,originY)); }
	public final void			setOrigin	( double originx,
									  double originy
									  )
		{
		// originZ is left unchanged.
		originX = originx; originY = originy;
		clearDerivedState();
		}

	public final Coord3dDouble	getOrigin3D	()	{ return (new Coord3dDouble (originX,originY,originZ)); }
	public final void			setOrigin3D( double originx,
									 double originy,
									 double originz
									 )
		{
		originX = originx; originY = originy; originZ = originz;
		clearDerivedState();
		}

	/**
	 * Rejects zero, negative, infinite and NaN scales. NaN compares false with everything, so it
	 * needs its own test.
	 */
	private static void checkScale ( double scale )
	// Checks whether the scale is fine
		{
		if (scale <= 0.0) 
			throw new RuntimeException ("ViewDefinition : Invalid scale " + scale);				
		if (scale == Double.NEGATIVE_INFINITY) 
			throw new RuntimeException ("ViewDefinition : Invalid scale " + scale);				
		if (scale == Double.POSITIVE_INFINITY) 
			throw new RuntimeException ("ViewDefinition : Invalid scale " + scale);				
		if (Double.isNaN (scale)) 
			throw new RuntimeException ("ViewDefinition : Invalid scale " + scale);				
		}
		
	public final double		getScale ()	{ return (scale); }
	public final double		getInverseScale ()	{ return (inverseScale); }
	public final void			setScale ( double scale)
		{
		// Verify that the scale is valid
		
		checkScale (scale);
		
		// Save scale
		
		this.scale = scale;
		this.inverseScale = 1.0 / this.scale;
		clearDerivedState();
		}

	public final double		getOrientation ()	{ return (orientation); }
	public final void		setOrientation (double orientation)
		{
		this.orientation = orientation;
		clearDerivedState();
		}

	public final double		getAlignmentX ()	{ return (alignmentX); }
	public final void			setAlignmentX (double alignmentx)
		{
		alignmentX = alignmentx;
		clearDerivedState();
		}
	
	public final double		getAlignmentY ()	{ return (alignmentY); }
	public final void			setAlignmentY (double alignmenty)
		{
		alignmentY = alignmenty;
		clearDerivedState();
		}

//***********************************************************************************************************************
// :: Clip Environment ::
//***********************************************************************************************************************
	
	// :: Fetch depth/origin ::
	
	public final double		getFetchRadius ()	{ return (fetchRadius); }
	public final void			setFetchRadius ( double fetchradius )
		{
		fetchRadius = fetchradius;
		}

	public final Coord3dDouble	getFetchOrigin ()	{ return (fetchOrigin); }
	public final void			setFetchOrigin ( Coord3dDouble fetchorigin )
		{
		fetchOrigin = fetchorigin;
		}
	
	public final boolean
	isInsideFetchArea ( String bounds_crs,
					SpatialBounds bounds
					)
	// Returns TRUE if at least part of bounds (defined in bounds_crs) is in the fetch area.
	// Returns FALSE if bounds does not overlap or touch the fetch area.
	// Always returns TRUE if fetchRadius <= 0.0 and the bounds are valid
		{
		return (isInsideClipSphere (bounds_crs,bounds,fetchOrigin,fetchRadius));		
		}

	public final boolean
	isInsideClipSphere 	(	String bounds_crs,
						SpatialBounds bounds,
						Coord3dDouble sphere_origin,
						double sphere_radius
						)
	// Returns TRUE if at least part of bounds (defined in bounds_crs) is in the clip sphere.
	// Returns FALSE if bounds does not overlap or touch the clip sphere.
	// Always returns TRUE if sphere_radius <= 0.0 and the bounds are valid
		{
		// Invalid bounds ? Not in fetch area
		
		if (!bounds.isValid()) return (false);
		
		// No clip sphere ? Always true
		
		if (sphere_radius <= 0.0) return (true);
		
		// Clip sphere exists, need to transform bounds to the view CRS
				
		if (!Strings.equals (bounds_crs,crs)) bounds = bounds.transformToCRS (bounds_crs,crs);
		
		// Return TRUE if at least part of bounds is inside the clip sphere ;
		// if the sphere origin is undefined, the view origin is used

		if (sphere_origin == null) sphere_origin = new Coord3dDouble (originX,originY,originZ);

		// Only the 2D distance counts, so Z is ignored. Bounds exactly at the radius still count
		// as inside.
		if (bounds.getDistance2D (sphere_origin) <= sphere_radius) return (true);
		else																return (false);
		}
	
	// :: DefaultZ accessors ::

	public final double		getDefaultZ ()	{ return (defaultZ); }
	public final void			setDefaultZ ( double defaultz )
		{
		defaultZ = defaultz;
		}
	
	// :: Mono/stereo ::

	public final boolean
	isMono ()
	// Is this a mono (2D or 3D) view?
	// This is equivalent to ! isStereo()
		{
		return (!isStereo());
		}
	
	public final boolean isStereo ()	{ return (stereo); }
	public final void		setStereo ( boolean stereo_ )
		{
		stereo = stereo_;
		}

	public final double		getStereoSeparationDistance	()	{ return (stereoSeparationDistance); }
	public final void			setStereoSeparationDistance	( double separationdistance )
		{
		stereoSeparationDistance = separationdistance;
		}
	
	public final double		getStereoFocusDistance	()	{ return (stereoFocusDistance); }
	public final void			setStereoFocusDistance	( double focusdistance )
		{
		stereoFocusDistance = focusdistance;
		}

	public final void
	setStereoLeftRightProjections ( ViewProjection leftprojection,
							  ViewProjection rightprojection
							  )
		{
		// Presets can only be stored on a stereo view.
		if (!stereo) 
			throw new RuntimeException (
				"ViewDefinition : Cannot set the stereo projections if the view is non-stereo");					

		stereoLeftProjection	= leftprojection;
		stereoRightProjection	= rightprojection;
		}
	
	public final ViewProjection	getStereoLeftProjection	()	{ return (stereoLeftProjection); }
	public final ViewProjection	getStereoRightProjection	()	{ return (stereoRightProjection); }

	public final ViewDefinition []
	createStereoPair ()
	// Returns a pair of ViewDefinition for a stereoscopic view
		{
		ViewDefinition []	pair;	
		ViewProjection		leftprojection,rightprojection;
		ViewDefinition		leftview,rightview;
		
		// Check stereo
		
		if (!stereo)
			throw new RuntimeException ("ViewDefinition : Cannot create a stereo pair if the view is non-stereo");

		// Do we have preset projections ?
		
		if (stereoLeftProjection != null)
			{
			leftprojection	= stereoLeftProjection;
			rightprojection	= stereoRightProjection;
			Message.print ("ViewDefinition","Creating stereo view pair with presets");
			}
		else
			{
			// Check parameters
		
			if (stereoSeparationDistance <= 0.0)
				throw new RuntimeException ("ViewDefinition : The stereo separation distance needs to be set"); 					

			// Get current projection
			
			ViewProjection	projection;
			OPoint3D		upvector,focuspoint;
	
			projection		= getProjection();
			// The view-space up direction is mapped to world space, then the origin is subtracted
			// to leave a direction vector shared by both eyes.
			upvector		= new OPoint3D (0.0,1.0,0.0,true);
			projection.viewToWorld (upvector, upvector);
			upvector._subtract (projection.getOrigin());
			
			// Find the focus point
			
			focuspoint = null;
			// Without a focus distance the two viewpoints keep the original angles and look in
			// parallel.
			if (stereoFocusDistance > 0.0)
				{
				focuspoint = projection.moveOriginPoint (stereoFocusDistance, 0.0, 0.0);
				}
				
			Message.print ("ViewDefinition","Creating stereo view pair: separation " + Numbers.doubleToString (stereoSeparationDistance,2) + 
												", distance " + Numbers.doubleToString (stereoFocusDistance,2));
	
			// Move viewpoints
			
			leftprojection	= projection.moveOrigin ( 0.0,+0.5 * stereoSeparationDistance,0.0 );
			if (focuspoint != null)
				{
				OPoint3D	directionvector;
				double [] angles;
				
				// Turns each eye toward the common focus point: unit vector from the moved origin
				// to the focus, combined with the shared up vector.
				directionvector	= focuspoint.subtract (leftprojection.getOrigin()).setLength (1.0);
				angles			= ViewProjection.fromForwardAndUpVectors (directionvector, upvector);
				leftprojection	= leftprojection.changeAngles (angles [0],angles [1],angles [2]);
				}
				
			// Moved from the original projection, not from the left one.
			rightprojection	= projection.moveOrigin ( 0.0,-0.5 * stereoSeparationDistance,0.0 );
			if (focuspoint != null)
				{
				OPoint3D	directionvector;
				double [] angles;
				
				directionvector	= focuspoint.subtract (rightprojection.getOrigin()).setLength (1.0);
				angles			= ViewProjection.fromForwardAndUpVectors (directionvector, upvector);
				rightprojection	= rightprojection.changeAngles (angles [0],angles [1],angles [2]);
				}
			}
		
		// Create the non-stereo left and right view definitions
		
		leftview = this.copy();
		// Each half is marked non-stereo so it renders as a mono view and is not split again.
		leftview.stereo = false;
		leftview.setProjection (leftprojection);

		rightview = this.copy();
		rightview.stereo = false;
		rightview.setProjection (rightprojection);
		
		// Construct pair
		
		pair = new ViewDefinition [] { leftview, rightview };
		
		return (pair);
		}

	public final ViewDefinition	getStereoLeftView	()	{ return (stereoLeftView); }
	public final ViewDefinition	getStereoRightView	()	{ return (stereoRightView); }

	public final void
	setStereoLeftRightViews ( ViewDefinition leftview,
						ViewDefinition rightview
						)
		{
		// No checks are made here. findChildView relies on the child offsets set by setAsChildView
		// on these views.
		stereoLeftView	= leftview;
		stereoRightView	= rightview;
		}

//***********************************************************************************************************************
// :: System Area : Point Area ::
//***********************************************************************************************************************

	public final boolean
	hasSystemArea ()	// Returns TRUE is the view has a system area, FALSE otherwise
		{
		return (hasSystemArea);
		}

	public final void
	clearSystemArea ()	// Clears the system area, so hasSystemArea() will return FALSE.
		{
		// Resets the system area fields to their constructor values.
		hasSystemArea	= false;
		originX		= 0.0;
		originY		= 0.0;
		originZ		= 0.0;
		scale			= 0.0;
		inverseScale	= 0.0;
		orientation	= 0.0;
		
		clearDerivedState();
		}

	public final void
	setPointSystemArea ( double origincoordinatex,	// 1) Origin of the view to be used in the world coordinates
					  double origincoordinatey,
					  double scale,	// 2) X-Y-scale factor of view
					  double orientation	// 3) Orientation: Camera orientation in radians
					  )
	// Sets up a system area from a given origin and scale
		{
		// Check the scale
		
		checkScale (scale);
		
		// Define the point system area
		
		originX = origincoordinatex;
		originY = origincoordinatey;
		this.scale = scale;
		// Kept in step with scale.
		inverseScale = 1.0 / this.scale;

		this.orientation	= orientation;
		hasSystemArea		= true;

		clearDerivedState();
		}
		
	public final void
	setBoxSystemArea ( double minx, double miny,
					 double maxx, double maxy,
					 double orientation
					 )
	// Sets up a system area from a (min and max coordinate of the desired view) box. The origin will be set to the center of the box,
	// the scale will be set so that the box fits the view.
	// If maxx == minx OR maxy == miny, a point system area will be set up with the current scale ; if that is 0.0, the scale is derived
	// from the non-zero box size, or 0.001 if the box is a single point.
		{
		// Fitting area is a point or a line ?
		
		if ((minx == maxx) || (miny == maxy))
			{
			// Compute center, set scale
			
			double originx = 0.5 * (minx + maxx), originy = 0.5 * (miny + maxy);
			double fittingscale = scale;
			
			// The current scale is kept unless it is 0.0, which is the value when no system area
			// is set. A degenerate box therefore leaves the zoom unchanged on a view that already
			// has one.
			if (fittingscale == 0.0) 
				{
				// Box width in system units that fills the view. Example: 1000 px at 10 dots per
				// unit gives 100 units; a box 50 units wide gives 1000 / 10 / 50 = 2.0.
				if (minx != maxx)	fittingscale = viewWidth / renderResolution / Math.abs (maxx - minx);
				else if (miny != maxy)	fittingscale = viewHeight / renderResolution / Math.abs (maxy - miny);
				else					fittingscale = 0.001;
				}
			
			// Set the point system area
			
			setPointSystemArea (originx, originy, fittingscale, orientation);
			return;
			}
		
		// Compute the central point between the corners
		
		originX			= (minx + maxx) * 0.5;
		originY			= (miny + maxy) * 0.5;
		scale			= 1.0;
		inverseScale	= 1.0;
		this.orientation= orientation;
		hasSystemArea	= true;
		
		// Create a work set for scale 1.0 and compute the corners of the fitting area in render coordinates

		workSet = new ViewWorkSet (this);

		AffineTransform	worldtoraster = workSet.getSystemToRenderTransform();
		Point2D.Double	minpoint = new Point2D.Double (0.0,0.0), maxpoint = new Point2D.Double (0.0,0.0);

		CoordinateUtils.affineTransformBounds2D (minx,miny,maxx,maxy, worldtoraster, minpoint,maxpoint);

		// Compute scale factor for which the fitting area fits in the view

		scale = Math.min ( viewWidth / (maxpoint.x - minpoint.x),
					   viewHeight / (maxpoint.y - minpoint.y)
					   );

		inverseScale = 1.0 / scale;
		
		// Runs after the fields are written. If it throws, the view keeps the origin, orientation
		// and scale computed above.
		checkScale (scale);

		clearDerivedState();
		}

	public final void
	setBoundsSystemArea ( SpatialBounds boundsarea
					  )
	// Sets up a system area from the 2D extent of the bounds, keeping the orientation
		{
		// The bounds' Z extent is ignored and the current orientation is kept.
		setBoxSystemArea (boundsarea.getMinX(),boundsarea.getMinY(),boundsarea.getMaxX(),boundsarea.getMaxY(),orientation);
		}

	public final void
	zoomToPoint ( int centerx,
			    int centery,
			    double zoomfactor
			    )
	// Centers the view on the given render point and multiplies the scale by the zoom factor
		{
		// Only zero is rejected. Factors above 1 zoom in, since a larger scale gives a smaller
		// pixel.
		if (zoomfactor == 0.0)
			throw new IllegalArgumentException ("ViewDefinition : Cannot use factor 0.0 to zoom");

		// Transform center coordinates from render to system coordinates
		
		Point2D.Double	viewcoordinate = new Point2D.Double (centerx,centery);

		// The pixel is converted with the current work set, before the origin and scale change.
		getWorkSet().getRenderToSystemTransform().transform (viewcoordinate, viewcoordinate);

		// Center view around it

		originX = viewcoordinate.x;
		originY = viewcoordinate.y;
		
		// Apply the zoom

		scale *=  zoomfactor;
		inverseScale /=  zoomfactor;

		clearDerivedState();
		}

	public final void
	zoomToBox	(	int minX, int minY, int maxX, int maxY
				)
	// Zooms the view into a box (in render coordinates)
		{
		// Box has no area ?
		
		if ((minX == maxX) || (minY == maxY))
			throw new IllegalArgumentException (
				"ViewDefinition : Illegal zoom to points (" + minX + "," + minY + ") and (" + maxX + "," + maxY + ")");
		
		// Transform the center of the box to system coordinates

		Point2D.Double	topznecoord = new Point2D.Double ((minX + maxX) * 0.5, (minY + maxY) * 0.5);

		getWorkSet().getRenderToSystemTransform().transform (topznecoord, topznecoord);

		originX = topznecoord.x;
		originY = topznecoord.y;

		// Update the scale
		
		double factor;
		
		// Example: an 800 x 600 view and a 200 x 100 box give min(4, 6) = 4, so the box width
		// fills the view. Adding 0.0 forces floating-point division.
		factor =	Math.min ( (0.0 + viewWidth) / Math.abs (maxX - minX),
						 (0.0 + viewHeight) / Math.abs (maxY - minY)
						 );

		scale *= factor;
		inverseScale /= factor;

		clearDerivedState();
		}

	public final void
	zoomToPath ( SPath poyline
			 )
	// Zooms to the bounds of the path, with a border of 5% of the largest size
		{
		// Get the path bounds - invalid ?
		
		SpatialBounds pathbounds = poyline.addBounds (new SpatialBounds());
		if (pathbounds.isInvalid())
			{
			Message.printWarning ("ViewDefinition","Unable to get the bounds to display the path");
			return;
			}
			
		// Zoom to this bounds
		
		Coordinate	bndmin = pathbounds.getMin2D(), bndmax = pathbounds.getMax2D();
		// The border is 5% of the larger side, added on all four sides. Example: 200 x 100 gives a
		// border of 10 and a 220 x 120 box.
		double		border = Math.max (bndmax.getX() - bndmin.getX(), bndmax.getY() - bndmin.getY()) * 0.05;

		setBoxSystemArea (bndmin.getX() - border, bndmin.getY() - border, bndmax.getX() + border, bndmax.getY() + border, orientation);
		}

	public final void
	zoomOutToBox	(	int minX, int minY, int maxX, int maxY
					)
	// Zooms out so the current view fits into the given box (in render coordinates)
		{
		// Invalid box ?
		
		if ((minX == maxX) || (minY == maxY))
			throw new IllegalArgumentException (
				"ViewDefinition : Illegal zoom to points (" + minX + "," + minY + ") and (" + maxX + "," + maxY + ")");
		
		// Compute the center of the box
	
		Point2D.Double topznecoord	= new Point2D.Double ((minX + maxX) * 0.5,(minY + maxY) * 0.5);

		getWorkSet().getRenderToSystemTransform().transform (topznecoord, topznecoord);

		// Set the origin to this center
		
		originX = topznecoord.x;
		originY = topznecoord.y;

		// Adjust the scale

		double factor;
		
		// Example: a 200 x 150 box in an 800 x 600 view gives min(0.25, 0.25) = 0.25, so the
		// current view shrinks to fit the box.
		factor =	Math.min ( (0.0 + Math.abs (maxX - minX)) / viewWidth,
						 (0.0 + Math.abs (maxY - minY)) / viewHeight
						 );

		scale *= factor;
		inverseScale /= factor;

		clearDerivedState();
		}

//***********************************************************************************************************************
// :: Clip Environment ::
//***********************************************************************************************************************

	public final SpatialBounds
	getClip ()
		{
		return (clip);
		}
	
	public final void
	setClip ( SpatialBounds clip )
		{
		this.clip = clip;
		}
	
	public final SPath
	getClipArea ()
	// Get the clip area (in system coordinates)
		{
		return (clipArea);		
		}

	public final void
	setClipArea ( SPath clipareapath )
	// Sets the clip area (in system coordinates)
		{
		clipArea = clipareapath;
		}
	
	public final ViewClip
	getViewClip ()
	// Get the view clip (in raster coordinates)
		{
		return (viewClip);		
		}

	public final void
	setViewClip ( ViewClip viewclip )
	// Sets the view clip (in raster coordinates)
		{
		viewClip = viewclip;
		}

	public final SpatialBounds
	getMasterViewArea ()
		{
		return (masterViewArea);
		}
	
	public final void
	setMasterViewArea ( SpatialBounds vieworiginalarea )
		{
		this.masterViewArea = vieworiginalarea;
		}

//***********************************************************************************************************************
// :: Raster Environment ::
//***********************************************************************************************************************

	public final AffineTransform getDeviceTransform	()	
	// May return NULL if none is set! (which is equivalent to the identity transformation)
		{
		return (deviceTransform);
		}
	
	public final AffineTransform getDeviceTransform2	()	
	// Never returns NULL
		{
		// When none is set, a new identity is returned on each call. Otherwise the stored instance
		// itself is returned.
		if (deviceTransform == null) return (new AffineTransform (1.0,0.0,0.0,1.0,0.0,0.0));
		else					    return (deviceTransform); 
		}

	public final void setDeviceTransform ( AffineTransform devicetransform )
	// Clones the given object
		{
		// The argument is cloned, so later changes by the caller do not affect this view. Only the
		// work set is dropped; the projection is kept.
		deviceTransform = (devicetransform == null ? null : (AffineTransform) devicetransform.clone());
		workSet = null;
		}

	// :: Background ::

	public final Color			getBackground	()	{ return (background); }
	public final void			setBackground	( Color background_ )
		{
		background = background_;
		}

	// :: Fill background ::

	public final boolean	getFillBackground ()	{ return (fillBackground); }
	public final void		setFillBackground ( boolean fillbackground_ )
		{
		fillBackground = fillbackground_;
		}

//***********************************************************************************************************************
// Creating a child view
//***********************************************************************************************************************

	public final ViewDefinition
	createChildView	(	int minX,
					int minY,
					int maxX,
					int maxY
					)
	// Creates a raster view definition that is inset into this view. This view must be set to contain a system area
		{
		// Check parameters

		if (!hasSystemArea)	throw new IllegalArgumentException ("ViewDefinition : No system area to create a child view");
		if (maxX <= minX)	throw new IllegalArgumentException ("ViewDefinition : Max X " + maxX + " should exceed min X " + minX);
		if (maxY <= minY)	throw new IllegalArgumentException ("ViewDefinition : Max Y " + maxY + " should exceed min Y " + minY);

		// Construct a new view which has the same resolution
		
		int					childwidth	= maxX - minX, childheight = maxY - minY;
		// Same resolution as the parent, so one child pixel equals one parent pixel.
		ViewDefinition	child			= new ViewDefinition (childwidth,childheight,systemUnit,renderResolution);
		
		child.alignmentX = alignmentX;
		child.alignmentY = alignmentY;

		// Parent pixel where the child's alignment point falls. Example: alignment 0.5 and a box
		// from 100 to 300 give 200. It is converted to system coordinates so the child shows that
		// part at the same scale and orientation.
		Point2D.Double origincoordinate = new Point2D.Double (minX + (alignmentX * childwidth), minY + (alignmentY * childheight));

		this.getWorkSet().getRenderToSystemTransform().transform (origincoordinate, origincoordinate);
	
		// Keep the CRS

		child.crs = crs;

		// Assign it the same system area : same scale, same orientation
		
		child.setPointSystemArea (origincoordinate.getX(), origincoordinate.getY(), scale, orientation);

		// Use same clip environment, same background, same device transform
		
		child.clip			= clip;
		// The clip and clip area are shared by reference, not copied.
		child.clipArea		= clipArea;
		if (deviceTransform != null)
			{
			child.deviceTransform = (AffineTransform) deviceTransform.clone();
			// Translated by the box corner, so the child's pixel (0, 0) maps to the parent's
			// (minX, minY) in device space. A null transform stays null.
			child.deviceTransform.translate (minX,minY);
			}

		child.background		= background;
		child.fillBackground	= fillBackground;

		// Use same master view area
		
		SpatialBounds vieworiginalarea		= getMasterViewArea ();
		// The parent's master area is passed down when set; otherwise the parent's own view bounds
		// are used. Nested children therefore keep the outermost area.
		if (vieworiginalarea == null) vieworiginalarea	= getWorkSet().getSpatialBounds();
		child.masterViewArea		= vieworiginalarea;
		
		// Return new child view
		
		return (child);
		}

//***********************************************************************************************************************
// Getting the clip area from the bounds in the raster environment
//***********************************************************************************************************************

	public final SpatialBounds
	getSpatialBounds ( RenderBounds renderbounds
				 )
	// Computes the system bounds for the given render bounds
		{
		int				renderwidth		= getViewWidth ();
		int				renderheight		= getViewHeight ();
		double			rasterresolution	= getRenderResolution ();

		// Compute the raster size without the outer margins

		int outerleft	= (int) (renderbounds.getOuterLeft() * rasterresolution);
		int outerright	= (int) (renderbounds.getOuterRight() * rasterresolution);
		int outertop	= (int) (renderbounds.getOuterTop() * rasterresolution);
		int outerbottom	= (int) (renderbounds.getOuterBottom() * rasterresolution);

		int breadth		= renderwidth - (outerleft + outerright);
		// Clamped so that margins wider than the raster give 0, not a negative size.
		if (breadth < 0) breadth = 0;

		int height	= renderheight - (outertop + outerbottom);
		if (height < 0) height = 0;

		double bndsbreadth = breadth / rasterresolution, bndsheight = height / rasterresolution;
		double groundbreadth = renderbounds.getInner().getSizeX(), groundheight = renderbounds.getInner().getSizeY();

		// Compute smallest scale factor between the available size and the inner size
		
		double boundsscale =	Math.min ( (bndsbreadth <= 0.0) || (groundbreadth <= 0.0) ? 0.0 : (bndsbreadth / groundbreadth),
									 (bndsheight <= 0.0) || (groundheight <= 0.0) ? 0.0 : (bndsheight / groundheight)
									 );

		// No valid scale factor ? Use the view scale

		if (boundsscale <= 0.0) boundsscale = getScale();

		// Return bounds

		return (renderbounds.getSpatialBounds (1.0 / boundsscale));
		}

	public static ViewDefinition
	createForBounds	( SpatialBounds bounds,
					String crs
					)
	// Creates a view definition for the spatial bounds. The spatial bounds must be defined in "crs"
		{
		Message.print ("ViewDefinition","Creating view for bounds " + bounds + " (crs " + crs + ")");

		// Invalid bounds ?
		
		if ((bounds == null) || bounds.isInvalid()) return (null);
		
		double		sizex	= bounds.getSizeX(), sizey = bounds.getSizeY();
		// Example: bounds of 2000 x 500 give a cell of 2, so the raster is 1000 x 250. Point
		// bounds give a cell of 0 and a 1 x 1 raster.
		double		cellsize= 0.001 * Math.max (sizex,sizey);	// Largest side of the raster will have 1000 cells
		int		width	= cellsize <= 0.0 ? 1 : (int) Math.ceil (sizex / cellsize);
		int		height= cellsize <= 0.0 ? 1 : (int) Math.ceil (sizey / cellsize);
		
		// The view width/height must be at least 1
		
		if (width <= 0) width = 1;
		if (height <= 0) height = 1;

		// Create raster view with the default resolution and set the bounds as system area and clip

		ViewDefinition view = new ViewDefinition (width,height,0,ViewDefinition.DEFAULT_RESOLUTION);
		view.setBoundsSystemArea (bounds);
		// The clip is the same bounds object passed in.
		view.setClip (bounds);
		view.setCRS (crs);

		// Return view
		
		return (view);
		}
	
	public static ViewDefinition
	createForPath	( SPath path,
				  String crs
				  )
	// Creates a view definition for the bounds of the path. The path must be defined in "crs"
		{
		// Get the bounds
		
		SpatialBounds bounds = path.addBounds (new SpatialBounds());
		if (bounds.isInvalid()) return (null);

		// Create view
		
		ViewDefinition view = createForBounds (bounds,crs);
		if (view == null) return (null);

		// Set the clip area to the path
		
		view.setClipArea (path);
		
		// Return the view definition
				
		return (view);
		}

	public static ViewDefinition
	forDataSet ( ViewDefinition view,
			   DataSetDescription dataset
			   )
		{
		// Parameters OK ?
		
		if (view == null) return (null);
		// Returns the view unchanged when there is no dataset or no transform is needed or
		// available.
		if (dataset == null) return (view);
		
		// Transform view bounds to dataset bounds
		
		CoordinateTransform		viewtodata;
		
		viewtodata = ViewTransform.createForDataSet (dataset,view.getCRS());
		if (viewtodata == null) return (view);
		
		// Transform the bounds
		
		SpatialBounds viewbounds = view.getClip();
		// Without a clip, the view's own visible bounds are used; a 3D view has none and is
		// returned unchanged.
		if ((viewbounds == null) && view.is3D()) return (view);
		if (viewbounds == null) viewbounds = view.getWorkSet().getSpatialBounds();
		Message.print ("ViewDefinition","Transforming view bounds " + viewbounds + " from crs " + view.getCRS() + " to " + dataset.getCRS());
		viewbounds = viewbounds.copy();
		viewbounds.transform (viewtodata,true);
		
		// Invalid or zero sized bounds ? Stop here
		
		if (viewbounds.isInvalid()) return (null);
		// Bounds that collapse to a line or point in the dataset CRS give no view.
		if (viewbounds.hasZeroSizeX() || viewbounds.hasZeroSizeY()) return (null);
		
		// Create a new view for the bounds
		
		view = ViewDefinition.createForBounds (viewbounds, dataset.getCRS());
		
		return (view);
		}
	
//***********************************************************************************************************************
// Computing work set and projection
//***********************************************************************************************************************

	public final ViewWorkSet
	getWorkSet () throws RuntimeException
	// Returns a work set - creates and stores a work set if it's not done yet
		{
		// Create if necessary, then return
		
		if (workSet == null) workSet = new ViewWorkSet (this);
		return (workSet);
		}

	public final ViewProjection
	peekProjection ()
	// Returns the projection if it has been computed, NULL otherwise
		{
		return (projection);
		}

	public final boolean
	hasProjection ()
	// Is the projection set up?
		{
		if (projection != null) 	return (true);
		else 					return (false);
		}

	public final ViewProjection
	getProjection ()
	// Returns a projection - creates and stores a view projection if it's not computed yet
		{
		if (projection == null)
			{
			// Pixel size in meters, since the DPM value is dots per meter. Example: 96 DPI is
			// 3779.53 dots per meter, which gives about 0.000265 m per pixel.
			double pixelsize = 1.0 / getRenderResolutionDPM();
			
			if (is3D())
				{
				// Perspective raster. The principal point is at alignment times size, so 0.5 x 800
				// puts it at pixel 400.
				ViewRasterPerspective raster = new ViewRasterPerspective (focal, 
																	  viewWidth, 
																	  viewHeight, 
																	  alignmentX * viewWidth,
																	  alignmentY * viewHeight,
																	  pixelsize);
		
				projection = new ViewProjection (
								 new OPoint3D (originX, originY, originZ, false), 
								 crs, 
								 pan, tilt, roll, 
								 raster
								 );
				}
			else
				{
				// A 2D view is modelled as a camera 1000 units above the origin Z, looking
				// straight down (tilt -90). Its pan is the orientation in degrees and its roll is
				// 0. toView3D builds the same camera.
				double originz = originZ + 1000.0;
				double convpan = Angles.radToDeg (orientation), convtilt = -90.0;
				// Pixel size of the parallel raster in system units. Example: scale 2.0 and
				// resolution 10 give 1 / 20 = 0.05 units per pixel, so a larger scale shows a
				// smaller area.
				double systemtoraster = 1.0 / (scale * renderResolution);

				ViewRasterParallel raster = new ViewRasterParallel (viewWidth, 
																	viewHeight, 
																	alignmentX * viewWidth, 
																	alignmentY * viewHeight,
																	systemtoraster);
				
				projection = new ViewProjection (
								 new OPoint3D (originX, originY, originz, false), 
								 crs, 
								 convpan, convtilt, 0.0, 
								 raster);
				}
			}

		// Return projection
		
		return (projection);
		}

//***********************************************************************************************************************
// Converting a projection to a view and v.v.
//***********************************************************************************************************************

	public final void
	setProjection ( ViewProjection projection_ )
	// Changes the current view by copying fields from the given projection
		{
		// Unit, resolution, alignment and focal are reset to defaults first. Only a perspective
		// raster or a 2D-compatible projection overwrites them below.
		viewWidth		= projection_.getRaster().getWidth();
		viewHeight	= projection_.getRaster().getHeight();

		systemUnit	= 0;
		renderResolution=	DEFAULT_RESOLUTION;
		alignmentX	= 0.5;
		alignmentY	= 0.5;

		crs			= projection_.getCRS();

		originX		= projection_.getOrigin().getX();
		originY		= projection_.getOrigin().getY();
		originZ		= projection_.getOrigin().getZ();

		pan			= projection_.getPan();
		tilt			= projection_.getTilt();
		roll			= projection_.getRoll();

		// A non-zero focal makes is3D() true. A non-perspective raster therefore yields a 3D view
		// unless the 2D block below resets focal.
		focal		= 1.0;

		// A perspective raster also defines resolution, alignment and focal

		if (projection_.getRaster() instanceof ViewRasterPerspective)
			{
			ViewRasterPerspective raster = (ViewRasterPerspective) projection_.getRaster();

			// Inverse of getProjection: resolution is 1 / pixel size, and alignment is the
			// principal point over the size (400 / 800 = 0.5).
			renderResolution	= 1.0 / raster.getPixelSize();
			alignmentX		= raster.getOriginX() / raster.getWidth();
			alignmentY		= raster.getOriginY() / raster.getHeight();
			focal			= raster.getFocal();
			}

		hasSystemArea		= true;

		// Save the new view projection

		projection = projection_;

		// If the view projection is compatible with 2D, update the 2D data in the view

		if (ViewWorkSet.isCompatible2D (this))
			{
			// The projection field is assigned before this check, so getProjection() on this view
			// returns the given projection rather than one rebuilt from the fields.
			ViewDefinition	viewdefinition2d = ViewWorkSet.createView2D (this);

			// Only alignment, scale, orientation and focal are taken from the 2D form. The origin
			// stays as read from the projection, including its Z.
			alignmentX	= viewdefinition2d.alignmentX;
			alignmentY	= viewdefinition2d.alignmentY;

			scale		= viewdefinition2d.scale;
			inverseScale= viewdefinition2d.inverseScale;
			orientation	= viewdefinition2d.orientation;

			focal		= viewdefinition2d.focal;
			}

		workSet = null;
		}

//***********************************************************************************************************************
// Determining visibility of bounds inside view
//***********************************************************************************************************************

	public final boolean
	isVisible ( SpatialBounds bounds,
			    ZModel zmodel,
			    CoordinateTransform toworldtransform
			    )
	// Checks if given bounds are visible in the view, using the fetch sphere
		{
		return (isVisibleClipSphere (this,bounds,zmodel,toworldtransform,fetchOrigin,fetchRadius));
		}

	public static boolean
	isVisibleClipSphere ( ViewDefinition view,
					  SpatialBounds bounds,
					  ZModel zmodel,
					  CoordinateTransform toworldtransform,
					  Coord3dDouble fetchorigin,
					  double fetchradius
					  )
	// Checks if given bounds are visible in the given view
	// zmodel is an optional model to compute the Z coordinate of the corners of the bounds (3D views only);
	// toworldtransform is an optional transform of the bounds to the view CRS.

		{
		ViewProjection projection;
		
		// Check parameters
		
		if (!bounds.isValid()) return (false);

		// No system area ? Return FALSE.
		
		if (!view.hasSystemArea()) return (false);

		// 2D view ? Optimize as we don't need zmodel or the projection.
		
		if (view.is2D())
			{
			SpatialBounds worldbounds2d;
			
			// Convert bounds to the view CRS
			// Note that the transform could throw an exception!
			
			worldbounds2d = bounds;
			if (toworldtransform != null)
				{
				// The overlap test uses the transformed bounds; the input bounds are not changed.
				worldbounds2d = bounds.transformTo (toworldtransform,false); // No need to get reverse
				}
				
			// Now check the bounds against the clip sphere
			
			if (fetchradius > 0.0)
				{
				if (!view.isInsideClipSphere  (view.crs,worldbounds2d,fetchorigin,fetchradius))
					return (false);		// Not inside sphere, stop here
				}
				
			// OK, let's check the bounds
			
			return (worldbounds2d.hasOverlap2D (view.getWorkSet().peekSpatialBounds()));
			}

		// This is a 3D view - get projection
		
		projection = view.getProjection();

		// Now check the bounds against the clip sphere
		// Note that bounds must be converted to the view CRS!

		SpatialBounds viewbounds2d;
		
		if (fetchradius > 0.0)
			{
			viewbounds2d = bounds;
			if (toworldtransform != null)
				{
				viewbounds2d = bounds.transformTo (toworldtransform,false); //No need to get reverse 
				}

			if (!view.isInsideClipSphere (view.crs,viewbounds2d,fetchorigin,fetchradius))
				return (false);
			}
			
		// Project the corners of the bounds to the view

		OBounds3D	bounds3d = new OBounds3D();
		Coord3dDouble c3d = new Coord3dDouble (0.0,0.0,0.0);
		OPoint3D		viewpoint = OPoint3D.create();
		// Four corners for 2D bounds, eight for 3D bounds.
		int			maxi		= bounds.is2D() ? 4 :8;

		for (int i = 0; i < maxi; ++i)
			{
			// Get this corner of the bounds
			
			bounds.getCorner (i,c3d);
			
			// Convert the z-coordinate if needed
			
			if (zmodel != null) c3d.setZ (zmodel.getCoordinateZ (c3d));

			if (toworldtransform != null) toworldtransform.transformTo (c3d,c3d);

			// Convert the world coordinate to a coordinate in the view ; the point is used even if it lies outside the view

			projection.worldCoordinateToView (c3d, viewpoint);
			// The bounding box of all projected corners is what is tested for visibility.
			bounds3d.add (viewpoint);
			}

		// Check if the projected bounds are in the view

		return (projection.isVisibleView (bounds3d, null));
		}

//***********************************************************************************************************************
// CONVERTING A VIEW TO A VIEW2D AND V.V.
//***********************************************************************************************************************

	public final boolean
	is2DCompatible ()
	// Can the view currently be converted to a 2D view?
		{
		return (ViewWorkSet.isCompatible2D (this));
		}

	public final ViewDefinition
	toView2D ()
	// Converts the view to a 2D view ; if a new view results, the background, device transform, fetch and clip settings are copied to it
		{
		ViewDefinition	view2d;
		
		view2d = ViewWorkSet.createView2D (this);
		
		// createView2D may return this view itself; then nothing is copied.
		if (view2d != this)
			{
			view2d.background		= background;
			view2d.fillBackground	= fillBackground;
			
			// The device transform is shared, not cloned.
			view2d.deviceTransform	= deviceTransform;

			view2d.fetchRadius		= fetchRadius;
			view2d.fetchOrigin		= fetchOrigin;
			
			view2d.masterViewArea	= masterViewArea;
			view2d.clip			= clip;
			view2d.clipArea		= clipArea;
			view2d.viewClip		= viewClip;
			}

		return (view2d);
		}

	public static ViewDefinition
	toView3D	( ViewDefinition view
				)
	// Converts a 2D view to a 3D view
		{
		// Check view 2D
		
		if (!view.is2D()) throw new RuntimeException ("ViewDefinition : Expected a 2D view, not " + view);

		// Create a orthographic projection

		double renderresolution = view.getWorkSet().getRenderToSystemScale();
		ViewRasterParallel raster;
		
		raster =	new ViewRasterParallel (view.getViewWidth(), view.getViewHeight(), view.alignmentX * view.getViewWidth(), 
										view.alignmentY * view.getViewHeight(), renderresolution);

		// Same camera as the 2D branch of getProjection: 1000 units above the origin Z, looking
		// straight down.
		double origin3dz = view.originZ + 1000.0;
		// 180 / pi, converts radians to degrees. Example: an orientation of pi / 2 gives 90.
		double orientation2deg = 57.29577951308232 * view.orientation;
		ViewProjection projection = new ViewProjection (
											new OPoint3D (view.getOriginX(), view.getOriginY(), origin3dz, false), 
											view.getCRS(), 
											orientation2deg, -90.0, 0.0, 
											raster);

		// Return a 3D view from this projection

		return (createFromProjection (projection));
		}

//***********************************************************************************************************************
// COPYING AND PRINTING
//***********************************************************************************************************************

	public final ViewDefinition
	copy ()
		{
		// The constructor arguments only satisfy its checks; every field is overwritten below.
		ViewDefinition clone	 = new ViewDefinition (viewWidth, viewHeight, systemUnit, renderResolution);

		clone.viewWidth			= viewWidth;
		clone.viewHeight		= viewHeight;
		clone.systemUnit		= systemUnit;
		clone.renderResolution	= renderResolution;
		clone.alignmentX			= alignmentX;
		clone.alignmentY			= alignmentY;
		clone.background		= background;
		clone.fillBackground	= fillBackground;
		clone.deviceTransform	= deviceTransform;
		clone.crs				= crs;
		clone.hasSystemArea		= hasSystemArea;
		clone.originX			= originX;
		clone.originY			= originY;
		clone.originZ			= originZ;
		clone.scale				= scale;
		clone.inverseScale		= inverseScale;
		clone.orientation		= orientation;
		clone.pan					= pan;
		clone.tilt				= tilt;
		clone.roll				= roll;
		clone.focal				= focal;
		clone.defaultZ			= defaultZ;
		
		clone.fetchRadius		= fetchRadius;
		// The fetch origin, master area and clip are copied. The device transform, clip area, view
		// clip, stereo projections and caches are shared. Parent data and stereo views are not
		// carried over.
		if (fetchOrigin != null) clone.fetchOrigin = Coord3dDouble.fromCoordinate (fetchOrigin);
		
		clone.stereo				= stereo;
		clone.stereoSeparationDistance= stereoSeparationDistance;
		clone.stereoFocusDistance		= stereoFocusDistance;
		clone.stereoLeftProjection	= stereoLeftProjection;
		clone.stereoRightProjection	= stereoRightProjection;

		if (masterViewArea != null)	clone.masterViewArea = masterViewArea.copy();
		if (clip != null)			clone.clip		  = clip.copy();
		if (clipArea != null)		clone.clipArea	  = clipArea;
		if (viewClip != null)		clone.viewClip	  = viewClip;
		
		// The cached work set and projection are shared with this view.
		clone.workSet			= workSet;
		clone.projection			= projection;

		return (clone);
		}

	@Override
	public final String
	toString ()
		{
		StringBuffer buffer = new StringBuffer ();

		buffer.append ("[ViewDefinition:");
			buffer.append ("width="); buffer.append (viewWidth);
			buffer.append (",height="); buffer.append (viewHeight);
			buffer.append (",systemunit="); buffer.append (systemUnit);
			buffer.append (",resolution="); buffer.append (renderResolution);
			buffer.append (",crs="); buffer.append (crs);
			buffer.append (",hassystemarea="); buffer.append (hasSystemArea);
			if (hasSystemArea)
				{
				buffer.append (",originX=");	buffer.append (originX);
				buffer.append (",originY=");	buffer.append (originY);
				buffer.append (",originZ=");	buffer.append (originZ);
				buffer.append (",scale=");	buffer.append (scale);
				buffer.append (",orientation=");buffer.append (orientation);
				}
			if (stereo)
				{
				buffer.append (",stereo=");				buffer.append (stereo);
				buffer.append (",separationDistance=");	buffer.append (stereoSeparationDistance);
				buffer.append (",focusDistance=");		buffer.append (stereoFocusDistance);
				buffer.append (",leftProjection=");		buffer.append (stereoLeftProjection);
				buffer.append (",rightProjection=");	buffer.append (stereoRightProjection);
				}
			buffer.append (",alignmentX="); buffer.append (alignmentX);
			buffer.append (",alignmentY="); buffer.append (alignmentY);
			buffer.append (",devicetransform="); buffer.append (deviceTransform);
			buffer.append (",background="); buffer.append (background);
			buffer.append (",focal="); buffer.append (focal);
		buffer.append ("]");

		return (buffer.toString());
		}

//***********************************************************************************************************************
// Cropping routines
//***********************************************************************************************************************

	public final boolean
	isSmallerThanOnePixel ( SpatialBounds bounds
					    )
		{
		// Check parameter
		
		if (is3D()) return (false);
		if (!bounds.isValid()) return (true); // Empty bounds, no output
		if (!hasSystemArea()) return (false);
		
		// Check size
		
		double maxsizetosizew = getWorkSet().getRenderToSystemScale();

		if (bounds.getSizeX() > maxsizetosizew) return (false);
		if (bounds.getSizeY() > maxsizetosizew) return (false);

		// Bounds does not exceed the size of one pixel in either direction
		
		return (true);
		}

	public final boolean
	hasOverlap	( SpatialBounds bounds
				)
	// Returns TRUE if given bounds has at least some overlap with this view
		{
		// Check system area
		
		if (!hasSystemArea()) return (false);
		
		// Get the clip bounds, or the view bounds if there is no clip
		
		SpatialBounds vieworiginalarea = getClip ();
		// Without a clip, the visible view bounds are tested instead.
		if (vieworiginalarea == null) vieworiginalarea	= getWorkSet().getSpatialBounds();

		return (bounds.hasOverlap2D (vieworiginalarea));
		}

//***********************************************************************************************************************
// Drawing on a graphics
//***********************************************************************************************************************

	public final void
	renderBounds	( SpatialBounds bounds,
				  ViewGraphics graphics,
				  Color color
				  )
	// Renders the bounds as a rectangle with the given color
		{
		// Empty bounds ? Nothing to do
		
		if (!bounds.isValid()) return;

		// Get the size of one dot
		
		float userunit = (float) (1.0 / getRenderResolution());

		// The stroke is half a dot wide: 1 / resolution is one dot in user units.
		graphics.setStroke (new BasicStroke (0.5f * userunit));
		graphics.setColor (color);
		graphics.drawShape (new Rectangle2D.Double (bounds.getMinX(), bounds.getMinY(), bounds.getSizeX(), bounds.getSizeY()));
		}

//***********************************************************************************************************************
// Accessing parent-child related data
//***********************************************************************************************************************

	public final void
	setAsChildView	( ViewDefinition parentview,
				  int offsetx,
				  int offsety,
				  boolean fliphor,
				  boolean flipver
				  )
		{
		// No checks are made. The offsets and flips are used only by findChildView and the pixel
		// conversions.
		parentView	= parentview;
		
		childOffsetX= offsetx;
		childOffsetY= offsety;

		childFlipHor= fliphor;
		childFlipVer= flipver;
		}

	public final boolean
	isChildView	()
		{
		if (parentView != null) return (true);
		else				return (false);
		}
	
	public final int
	getChildOffsetX ()
		{
		return (childOffsetX);
		}

	public final int
	getChildOffsetY ()
		{
		return (childOffsetY);
		}
	
	public final boolean
	isChildFlipHor ()
		{
		return (childFlipHor);
		}

	public final boolean
	isChildFlipVer ()
		{
		return (childFlipVer);
		}

	public final int
	childToParentPixelX ( int pixelx
				    )
	// Converts the x-coordinate in the view to the x-coordinate in the parent view
		{
		// Not a child view ? Nothing to do

		if (parentView != null)
			{
			// Works relative to the centers. Example: child 200 wide, parent 800: x 50 becomes
			// -50, or +50 when flipped, then 350 or 450 in the parent.
			pixelx = pixelx - Numbers.divInt (viewWidth,2);
			if (childFlipHor) pixelx = -pixelx;
			pixelx = pixelx + Numbers.divInt (parentView.viewWidth,2);
			}

		return (pixelx);
		}

	public final int
	childToParentPixelY ( int pixely
				    )
	// Converts the y-coordinate in the view to the y-coordinate in the parent view
		{
		// Not a child view ? Nothing to do

		if (parentView != null)
			{
			// Same center-relative mapping as for X, using the vertical flip.
			pixely = pixely - Numbers.divInt (viewHeight,2);
			if (childFlipVer) pixely = -pixely;
			pixely = pixely + Numbers.divInt (parentView.viewHeight,2);
			}

		return (pixely);
		}

	public final ViewDefinition
	findChildView ( int pixelx,
				int pixely
				)
	// Returns the stereo left or right view that contains the given pixel coordinate
		{
		int offx,offy;

		// The left view is tested first and wins where the two overlap. Each range is half-open:
		// offset <= x < offset + width.
		if (stereoLeftView != null)
			{
			offx	= pixelx - stereoLeftView.childOffsetX;
			offy	= pixely - stereoLeftView.childOffsetY;

			if (((offx >= 0) && (offx < stereoLeftView.viewWidth)) &&
				((offy >= 0) && (offy < stereoLeftView.viewHeight))) return (stereoLeftView);
			}
			
		if (stereoRightView != null)
			{
			offx	= pixelx - stereoRightView.childOffsetX;
			offy	= pixely - stereoRightView.childOffsetY;

			if (((offx >= 0) && (offx < stereoRightView.viewWidth)) &&
				((offy >= 0) && (offy < stereoRightView.viewHeight))) return (stereoRightView);
			}

		return (null);
		}
		
	}
