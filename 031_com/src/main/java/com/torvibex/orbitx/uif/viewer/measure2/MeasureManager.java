package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.sliceview.SliceViewUtils;
import com.torvibex.orbitx.uif.util.ExportView;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.GroundHeightListener;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorGroundSurface;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorReferencePlanes;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.functions.BusyCursorFunction;
import com.torvibex.orbitx.uif.viewer.handler.DragBoxPanel;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunctionLibrary;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawBoxUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAngle2Lines;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAngle3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAntenna1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArc3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea3PointsVerticalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureArea4PointsHorizontalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAreaFree;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureAreaFreePointsHorizontalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox1PointZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox2PointsCenter;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox3PointsZRange;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBox4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBoxWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBreakline1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureBreakline2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle2PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsFreePlaneCenter;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCircle3PointsVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCrosswalk2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurve4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeFixedSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveFreeVaryingSpacing;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureCurveHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceBase;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceHorizontal;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceRefline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceTri;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceVertical;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureDistanceVerticalWithGround;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFence1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFence2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureFreeLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureGuardrail1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureLightCone1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureLinearReference1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureModelBox;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleCurve;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultiplePipeline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultiplePipelineSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleRidge;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureMultipleRidgeSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureParallel1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePerpendicular;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePerpendicular4Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePixel3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoint;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDrop;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointDropPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointHeight;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePointToPlane;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePole1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePoleAttachment1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasurePolyline;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRail3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRail3PointsSnap;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRidge1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRidge2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark2Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRoadMark3Points;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureRooftop1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTelcoOperationsLine;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTelcoOperationsPoint;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTrafficSign1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureTree1Point;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureWall2Points;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.Measure3DModel;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.MeasureGraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.MeasureModelManager;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.MeasureUrlManager;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;
import com.torvibex.orbitx.uif.viewer.measure2.select.MeasureSelectContext2D;
import com.torvibex.orbitx.uif.viewer.measure2.select.MeasureSelectContext3D;
import com.torvibex.orbitx.uif.viewer.symbol3D.SymbolFactory;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.SnapPreferences;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.image.util.ImageLoaderJPG;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Manager of the measure functions.
 */
public final class MeasureManager implements GroundHeightListener, ViewerGroupListener, ViewportFunctionManager.FunctionListener {
	// A. ATTRIBUTES
	private static String tabSeparator = "\t";
	/**
	 * Not final, so changing it changes how many placeholder rows getDefaultInfoProperties
	 * returns.
	 */
	public static int MAX_LABELS_RESULT = 8;
	/**
	 * The most recent functions kept. addRecentMeasureFunction drops the oldest entry when this is
	 * exceeded.
	 */
	public static int MAX_RECENT_MEASURE_FUNCTIONS = 7;
	public static String INTERN_CRS = "4978";
	
	// I. Information
	private ViewerGroup viewerGroup;
	private MeasurePanelListener panelListener;
	private UIFDesktop desktop;
	private MeasureControl currentControl;
	
	// II. State of all measure functions actives or not.
	protected MeasureState measureState;
	
	// III. View functions
	protected MeasureFunction3D measureFunction3D;
	protected MeasureFunction2D measureFunction2D;
	
	// IV. The graphics attributes
	private MeasureGraphicAttributes graphicAttributes;
	
	// V. Overlays (point, line, area)
	private MeasureOverlay overlay;
	
	// VI. Manager of URL links
	private MeasureUrlManager urlManager;
	
	// VII. Manager of Measure 3D models
	private MeasureModelManager modelManager;
	
	// VIII. Overlay to replace object
	private MeasureReplaceOverlay replaceOverlay;
	
	// IX. Overlay to show another object on the map canvas
	private MapcanvasMeasureOverlay mapCanvasOverlay;
	
	// X. Exportation of measurements
	private ExportMeasurement exportMeasurement;

	// XI. Linear reference
	private MeasureLinearReference linearReference;

	// XII. Center-Z-Range
	private MeasureCenterZRange centerZRange;

	// XIII. Listeners
	private List<MeasureListener> measureListeners;
	private List<MeasurePixelListener> pixelListeners;

	// XIV. Data
	private List<ViewerMeasurement> viewerMeasurements;

	// XV. Measure objects
	protected MeasureObject measurePosition;
	protected MeasureObject measureObject;

	// XVI. Booleans
	private boolean measureActive;

	// XVII. Unit conversion
	private UnitConversion unitConversion;
	
	// XVIII. Average error
	private double averageError;

	// XIX. Ground height
	private double groundZ;

	// XX. Last viewer measurement
	private ViewerMeasurement lastViewerMeasurement;
	
	// XXI. Last viewer
	private MapViewer lastViewer;
	
	// XXII. Other data
	private String displayCRS;
	private boolean possibilityToEditFeatures;
	private boolean canResetAfterCopy;
	private ArrayList<String> recentMeasureFunctions;
	private int drawMode;
	private String originalObjectLength;
	private String originalObjectWidth;
	private String originalObjectHeight;
	private MeasureSelectContext3D selectContext3D;
	private MeasureSelectContext2D selectContext2D;
	private boolean measureContinue;
	private boolean catenaryStraightLine;
	private boolean automaticallyCopyToFeature;
	private boolean ignoreAutomaticallyCopyToFeature;
	private boolean copyMultipleParts;
	private boolean limitToPointCloudSelection;
	private boolean focusToFurthestEndOfMeasurement;
	private boolean limitDecimals;
	private int maxDecimals;
		
	// XXIII. Measure controls
	private MeasureControl pointControl;
	private MeasureControl distanceTriControl;
	private MeasureControl polylineControl;
	private MeasureControl areaFreeControl;
	private MeasureControl pointHeightControl;
	private MeasureControl pointDropControl;
	private MeasureControl pointDropPlaneControl;
	private MeasureControl pointToPlaneControl;
	private MeasureControl distanceReflineControl;
	private MeasureControl distanceBaseControl;
	private MeasureControl distanceLineControl;
	private MeasureControl area2PointsVerticalControl;
	private MeasureControl area3PointsHorizontalControl;
	private MeasureControl area3PointsVerticalControl;
	private MeasureControl boxControl;
	private MeasureControl distanceHorizontalControl;
	private MeasureControl distanceVerticalControl;
	private MeasureControl perpendicularControl;
	private MeasureControl curve3PointsControl;
	private MeasureControl curve4PointsControl;
	private MeasureControl boxWithGroundControl;
	private MeasureControl distanceVerticalWithGroundControl;
	private MeasureControl area3PointsVerticalWithGroundControl;
	private MeasureControl area4PointsHorizontalWithGroundControl;
	private MeasureControl areaFreePointsHorizontalWithGroundControl;
	private MeasureControl circle2PointsHorizontalControl;
	private MeasureControl circle3PointsHorizontalControl;
	private MeasureControl freeLineControl;
	private MeasureControl arc3PointsControl;
	private MeasureControl perpendicular4PointsControl;
	private MeasureControl circle2PointsVerticalControl;
	private MeasureControl circle3PointsVerticalControl;
	private MeasureControl modelBoxControl;
	private MeasureControl area3PointsFreeControl;
	private MeasureControl telcoOperationsLineControl;
	private MeasureControl telcoOperationsPointControl;
	private MeasureControl parallel1PointControl;
	private MeasureControl curve1PointControl;
	private MeasureControl curve2PointsControl;
	private MeasureControl ridge1PointControl;
	private MeasureControl ridge2PointsControl;
	private MeasureControl rail3PointsControl;
	private MeasureControl roadMark2PointsControl;
	private MeasureControl roadMark3PointsControl;
	private MeasureControl poleAttachment1PointControl;
	private MeasureControl fence1PointControl;
	private MeasureControl fence2PointsControl;
	private MeasureControl breakline1PointControl;
	private MeasureControl breakline2PointsControl; 
	private MeasureControl linearReference1PointControl;
	private MeasureControl circle3PointsFreePlaneControl;
	private MeasureControl multipleRidgeControl;
	private MeasureControl multipleRidgeSnapControl;
	private MeasureControl circle3PointsFreePlaneCenterControl;
	private MeasureControl crosswalk2PointsControl;
	private MeasureControl guardrail1PointControl;
	private MeasureControl wall2PointsControl;
	private MeasureControl pixel3PointsControl;
	private MeasureControl curveHorizontalControl;
	private MeasureControl curveFreeVaryingSpacingControl;
	private MeasureControl curveFreeFixedSpacingControl;
	private MeasureControl multipleCurveControl;
	private MeasureControl tree1PointControl;
	private MeasureControl lightCone1PointControl;
	private MeasureControl rail3PointsSnapControl;
	private MeasureControl angle2LinesControl;
	private MeasureControl angle3PointsControl;
	private MeasureControl box1PointControl;
	private MeasureControl box2PointsCenterControl;
	private MeasureControl box2PointsControl;
	private MeasureControl box3PointsControl;
	private MeasureControl box4PointsControl;
	private MeasureControl box1PointZRangeControl;
	private MeasureControl box3PointsZRangeControl;
	private MeasureControl antenna1PointControl;
	private MeasureControl rooftop1PointControl;
	private MeasureControl multiplePipelineControl;
	private MeasureControl multiplePipelineSnapControl;
	private MeasureControl trafficSign1PointControl;
	private MeasureControl pole1PointControl;
	
	/**
	 * The values stored in drawMode. The constructor starts with one click.
	 */
	public static final int MODE_3CLICKS = 3;
	public static final int MODE_2CLICKS = 2;
	public static final int MODE_1CLICK = 1;
	
	// B. CONSTRUCTORS
	public MeasureManager(ViewerGroup group, ViewportFunctionGroup functionGroup, UIFDesktop desktop, SymbolFactory symbolFactory) {		
		// Indicate the desktop
		this.viewerGroup = group;
		this.desktop = desktop;
					
		// Ground height
		groundZ = 0;
		
		// Attributes
		possibilityToEditFeatures = true;
		canResetAfterCopy = true;
		
		// Create the states
		measureState = new MeasureState(group);
	
		// Create the view function
		measureFunction3D = new MeasureFunction3D(group, functionGroup, this);

		// Each existing viewer's "StandardFunctions" group receives the shared 3D measure
		// function, so that group must exist in every viewer.
		MapViewer[] viewers = group.getViewers();

		for (int i = 0; i < viewers.length; i++) {
			
			BasicFunctionGroup basicFunctionGroup = findStandardGroup(viewers[i]);
			
			basicFunctionGroup.addFunction(measureFunction3D);
			
		}

		measureFunction2D = new MeasureFunction2D(this);
				
		// Create the listeners
		measureListeners = new ArrayList<MeasureListener>();
		
		// Create the graphic attributes
		graphicAttributes = new MeasureGraphicAttributes(this);
		
		// Create the overlays
		overlay = new MeasureOverlay(this);
		
		// Create the URL manager
		urlManager = new MeasureUrlManager();
		
		// Create the manager of 3D models
		modelManager = new MeasureModelManager(this, symbolFactory);
		
		// Create the replace overlay
		replaceOverlay = new MeasureReplaceOverlay(this);
		
		// Create the export of measurements
		exportMeasurement = new ExportMeasurement(this);
		
		// Create the linear reference
		linearReference = new MeasureLinearReference(this);
		
		// Overlay to show another object on the map canvas
		mapCanvasOverlay = new MapcanvasMeasureOverlay(this);

		// The desktop may be null. The canvas overlay is then not attached, and other members that
		// use the desktop check it for null.
		if(this.desktop != null) {
			this.desktop.getViewportComponent2D().addOverlay(mapCanvasOverlay);
		} 
			
		// Center-Z-Range
		centerZRange = new MeasureCenterZRange(this);

		// Create the pixel listeners
		pixelListeners = new ArrayList<MeasurePixelListener>();
		
		// Create the list
		viewerMeasurements = new ArrayList<ViewerMeasurement>();

		// Create measure controls
		MeasureManager measureMgr = this;
		pointControl = new MeasurePoint(measureMgr);
		distanceTriControl = new MeasureDistanceTri(measureMgr);
		polylineControl = new MeasurePolyline(measureMgr);
		areaFreeControl = new MeasureAreaFree(measureMgr);
		pointHeightControl = new MeasurePointHeight(measureMgr);
		pointDropControl = new MeasurePointDrop(measureMgr);
		pointDropPlaneControl = new MeasurePointDropPlane(measureMgr);
		pointToPlaneControl = new MeasurePointToPlane(measureMgr);
		distanceReflineControl = new MeasureDistanceRefline(measureMgr);
		distanceBaseControl = new MeasureDistanceBase(measureMgr);
		distanceLineControl = new MeasureDistanceLine(measureMgr);
		area2PointsVerticalControl = new MeasureArea2PointsVertical(measureMgr);
		area3PointsHorizontalControl = new MeasureArea3PointsHorizontal(measureMgr);
		area3PointsVerticalControl = new MeasureArea3PointsVertical(measureMgr);
		boxControl = new MeasureBox(measureMgr);
		distanceHorizontalControl = new MeasureDistanceHorizontal(measureMgr);
		distanceVerticalControl = new MeasureDistanceVertical(measureMgr);
		perpendicularControl = new MeasurePerpendicular(measureMgr);
		curve3PointsControl = new MeasureCurve3Points(measureMgr);
		curve4PointsControl = new MeasureCurve4Points(measureMgr);
		distanceVerticalWithGroundControl = new MeasureDistanceVerticalWithGround(measureMgr);
		area4PointsHorizontalWithGroundControl = new MeasureArea4PointsHorizontalWithGround(measureMgr);
		areaFreePointsHorizontalWithGroundControl = new MeasureAreaFreePointsHorizontalWithGround(measureMgr);
		area3PointsVerticalWithGroundControl = new MeasureArea3PointsVerticalWithGround(measureMgr);
		boxWithGroundControl = new MeasureBoxWithGround(measureMgr);
		circle2PointsHorizontalControl = new MeasureCircle2PointsHorizontal(measureMgr);
		circle3PointsHorizontalControl = new MeasureCircle3PointsHorizontal(measureMgr);
		freeLineControl = new MeasureFreeLine(measureMgr);
		arc3PointsControl = new MeasureArc3Points(measureMgr);
		perpendicular4PointsControl = new MeasurePerpendicular4Points(measureMgr);
		modelBoxControl = new MeasureModelBox(measureMgr);
		area3PointsFreeControl = new MeasureArea3PointsFree(measureMgr);
		telcoOperationsLineControl = new MeasureTelcoOperationsLine(measureMgr);
		telcoOperationsPointControl = new MeasureTelcoOperationsPoint(measureMgr);
		parallel1PointControl = new MeasureParallel1Point(measureMgr);
		circle2PointsVerticalControl = new MeasureCircle2PointsVertical(measureMgr);
		circle3PointsVerticalControl = new MeasureCircle3PointsVertical(measureMgr);
		curve1PointControl = new MeasureCurve1Point(measureMgr);
		curve2PointsControl = new MeasureCurve2Points(measureMgr);
		ridge1PointControl = new MeasureRidge1Point(measureMgr);
		ridge2PointsControl = new MeasureRidge2Points(measureMgr);
		rail3PointsControl = new MeasureRail3Points(measureMgr);
		roadMark2PointsControl = new MeasureRoadMark2Points(measureMgr);
		roadMark3PointsControl = new MeasureRoadMark3Points(measureMgr);
		poleAttachment1PointControl = new MeasurePoleAttachment1Point(measureMgr);
		fence1PointControl = new MeasureFence1Point(measureMgr);
		fence2PointsControl = new MeasureFence2Points(measureMgr);
		breakline1PointControl = new MeasureBreakline1Point(measureMgr);
		breakline2PointsControl = new MeasureBreakline2Points(measureMgr);
		linearReference1PointControl = new MeasureLinearReference1Point(measureMgr);
		circle3PointsFreePlaneControl = new MeasureCircle3PointsFreePlane(measureMgr);
		multipleRidgeControl = new MeasureMultipleRidge(measureMgr);
		multipleRidgeSnapControl = new MeasureMultipleRidgeSnap(measureMgr);
		circle3PointsFreePlaneCenterControl = new MeasureCircle3PointsFreePlaneCenter(measureMgr);
		crosswalk2PointsControl = new MeasureCrosswalk2Points(measureMgr);
		guardrail1PointControl = new MeasureGuardrail1Point(measureMgr);
		wall2PointsControl = new MeasureWall2Points(measureMgr);
		pixel3PointsControl = new MeasurePixel3Points(measureMgr);
		curveHorizontalControl = new MeasureCurveHorizontal(measureMgr);
		curveFreeVaryingSpacingControl = new MeasureCurveFreeVaryingSpacing(measureMgr);
		curveFreeFixedSpacingControl = new MeasureCurveFreeFixedSpacing(measureMgr);
		multipleCurveControl = new MeasureMultipleCurve(measureMgr);
		tree1PointControl = new MeasureTree1Point(measureMgr);
		lightCone1PointControl = new MeasureLightCone1Point(measureMgr);
		rail3PointsSnapControl = new MeasureRail3PointsSnap(measureMgr);
		angle2LinesControl = new MeasureAngle2Lines(measureMgr);
		angle3PointsControl = new MeasureAngle3Points(measureMgr);
		box1PointControl = new MeasureBox1Point(measureMgr);
		box2PointsCenterControl = new MeasureBox2PointsCenter(measureMgr);
		box2PointsControl = new MeasureBox2Points(measureMgr);
		box3PointsControl = new MeasureBox3Points(measureMgr);
		box4PointsControl = new MeasureBox4Points(measureMgr);
		box1PointZRangeControl = new MeasureBox1PointZRange(measureMgr);
		box3PointsZRangeControl = new MeasureBox3PointsZRange(measureMgr);
		antenna1PointControl = new MeasureAntenna1Point(measureMgr);
		rooftop1PointControl = new MeasureRooftop1Point(measureMgr);
		multiplePipelineControl = new MeasureMultiplePipeline(measureMgr);
		multiplePipelineSnapControl = new MeasureMultiplePipelineSnap(measureMgr);
		trafficSign1PointControl = new MeasureTrafficSign1Point(measureMgr);
		pole1PointControl = new MeasurePole1Point(measureMgr);
		
		// Unit conversion
		unitConversion = new UnitConversion(this.desktop, this);
		
		// The manager listens to the function manager of the group. The static global context set
		// next points to the most recently constructed manager.
		functionGroup.getManager().addListener(this);
		
		// Set the static measure manager
		MeasureAttributeFunctionLibrary.setGlobalContext(this);
				
		// Recent measure functions
		recentMeasureFunctions = new ArrayList<String>();
		
		// Each draw-mode check is true only for its own constant. setDrawMode accepts any int, and
		// any other value makes all three checks false.
		drawMode = MODE_1CLICK;
			
		originalObjectLength = null;
		originalObjectWidth = null;
		originalObjectHeight = null;
		
		catenaryStraightLine = false;
		
		automaticallyCopyToFeature = false;
		ignoreAutomaticallyCopyToFeature = false;
		copyMultipleParts = false;
		
		limitToPointCloudSelection = false;
		
		focusToFurthestEndOfMeasurement = false;
	}
	
	/**
	 * Limit the value of the decimals
	 */
	public final void setLimitDecimals(Integer value) {
		// A null value switches the limit off but keeps the old maxDecimals. A later non-null
		// value overwrites it.
		if(value != null) {
			this.limitDecimals = true;
			this.maxDecimals = value.intValue();
		} else {
			this.limitDecimals = false;
		}
	}
	
	/**
	 * Add measure panel listener 
	 */
	public final void addMeasurePanelListener(MeasurePanelListener listener) {
		panelListener = listener;
	}
	
	/**
	 * Set cursor position calculator
	 */
	public final void setCursorPositionCalculator() {
		// Without a desktop, the calculators of the viewers are left unchanged.
		if(desktop == null) {
			return;
		}
		int technique = getMeasureTechnique();
		// Reference planes IntersectionTechnique
		if (ViewCursorProperties.isReferencePlanesIntersection(technique)) {			
			MapViewer[] viewers = getViewers();
			for (int i = 0; i < viewers.length; i++) {
				MapViewer viewer = viewers[i];
				DataSetList dataSetList = getDataSetList();
				CalculatorReferencePlanes calculator = new CalculatorReferencePlanes(dataSetList, viewer);
				viewer.getViewCursor().setPositionCalculator(calculator);
			}
			return;
		}

		// Ground surface IntersectionTechnique
		if (ViewCursorProperties.isGroundSurfaceIntersection(technique)) {
			MapViewer[] viewers = getViewers();
			for (int i = 0; i < viewers.length; i++) {
				MapViewer viewer = viewers[i];
				CalculatorGroundSurface calculator = new CalculatorGroundSurface(viewer);
				viewer.getViewCursor().setPositionCalculator(calculator);
			}
			return;
		}
					
		// Reset		
		MapViewer[] viewers = getViewers();
		// With neither technique selected, every viewer's position calculator is removed.
		for (int i = 0; i < viewers.length; i++) {
			MapViewer viewer = viewers[i];
			viewer.getViewCursor().setPositionCalculator(null);
		}
	}
	
	/**
	 * Set the display CRS
	 */
	public final void setDisplayCRS(String crs) {
		// Refreshed with false, so changing the CRS never triggers the automatic copy to feature.
		Message.print("MeasureManager", "Set display CRS : " + crs);
		
		this.displayCRS = crs;
		
		refresh(false);
	}

	/**
	 * Set display basic unit
	 */
	public final void setDisplayUnit(String basicUnit) {
		Message.print("MeasureManager", "Set display unit : " +  basicUnit);
		
		// Set the global unit
		unitConversion.setDisplayUnit(basicUnit);
				
		// Set labels
		setLabels();
		
		// Labels are set before the refresh so that the info panel shows the new unit.
		refresh(false);
	}
	
	public final String getDisplayUnit() {
		return unitConversion.getDisplayUnit();
	}
	
	/**
	 * Add recent measure function 
	 */
	public final void addRecentMeasureFunction(String mode) {
		// Mode "0" means no measure function (getMode returns 0 without a control), so it is never
		// recorded.
		if(mode == null || mode.equals("0")) {
			return;
		}
		if(recentMeasureFunctions.contains(mode))  {
			return;
		}
		recentMeasureFunctions.add(mode);
		// A duplicate mode is neither added again nor moved, so the list keeps the order of first
		// use. Adding an eighth distinct mode (with MAX_RECENT_MEASURE_FUNCTIONS at 7) brings the
		// size to 8 and drops the oldest entry at index 0. The size therefore never goes above 7
		// after this call.
		if(recentMeasureFunctions.size() == MAX_RECENT_MEASURE_FUNCTIONS + 1) {
			recentMeasureFunctions.remove(0);
		}
	}
	
	/**
	 * Get list of recent measure functions
	 */
	public final String[] getRecentMeasureFunctions() {
		ArrayList<String> list = new ArrayList<String>();
		
		List<String> sortedList = MeasureMode.getSortedList();
		
		for(int i=0; i<sortedList.size(); i++) {
			String mode = sortedList.get(i);
			
			// The result follows the order of MeasureMode.getSortedList, not how recently the
			// modes were used. A recorded mode that is missing from the sorted list is left out.
			if(recentMeasureFunctions.contains(mode)) {
				list.add(mode);
			}
		}
		
		return list.toArray(new String[0]);
	}
	
	public final void activateMeasureFunction(boolean next) {
		List<String> sortedList = MeasureMode.getSortedList();
		
		int id = 0;
		int mode = getMode();
		
		if(mode == 0) {
			// With no current function, the first entry of the sorted list is started. The entries
			// are parsed as integers, so they must be decimal strings.
			id = Integer.parseInt(sortedList.get(0));
		} else {
			int index = sortedList.indexOf("" + mode);
			
			// Stepping wraps around at both ends. Example with the list "1", "2", "3": from 3
			// going next gives 1, and from 1 going previous gives 3. A current mode that is not in
			// the list (index -1) gives the last entry going previous, and the first entry going
			// next through index + 1 = 0.
			if(index <= 0 && !next) {
				id = Integer.parseInt(sortedList.get(sortedList.size() - 1));
			} else if(index >= (sortedList.size() - 1) && next) {
				id = Integer.parseInt(sortedList.get(0));
			} else {
				if(next) {
					id = Integer.parseInt(sortedList.get(index + 1));
				} else {
					id = Integer.parseInt(sortedList.get(index - 1));
				}
			}
		}
		
		start(id);
	}
	
	public final void startMeasuringSpatialObject(SpatialObject object, String measureCRS) {
		if(object == null || measureCRS == null) {
			return;
		}
				
		// The box test runs before the instanceof tests, so an object that DrawBoxUtil recognises
		// as a box takes the box path whatever its class. Objects matching no branch are only
		// refreshed.
		if(DrawBoxUtil.isSpatialBoxObject(object)) {
			Message.print("MeasureManager", "-Start BOX mode : " + measureCRS);
			
			// Set mode to 'Box'
			start(15);
			
			// The function is started first because setNewSpatialObject does nothing without a
			// current control.
			setNewSpatialObject(measureCRS, object);
			setMeasureFunctionActivated(true);
		} else if(object instanceof SpatialPoint) {
			Message.print("MeasureManager", "-Start POINT mode : " + measureCRS);
			
			// Set mode to 'Point'
			start(1);
			
			// Set new spatial object
			setNewSpatialObject(measureCRS, object);
			
			setMeasureFunctionActivated(true);
			
		} else if(object instanceof SpatialLine) {
			Message.print("MeasureManager", "-Start POLYLINE mode : " + measureCRS);
			
			// Set mode to 'Polyline'
			start(10);
			
			// Set new spatial object
			setNewSpatialObject(measureCRS, object);
			
			setMeasureFunctionActivated(true);
			
		} else if(object instanceof SpatialArea) {
			Message.print("MeasureManager", "-Start FREE AREA mode : " + measureCRS);
			
			// Set mode to 'Free area'
			start(11);
			
			// Set new spatial object
			setNewSpatialObject(measureCRS, object);
			
			setMeasureFunctionActivated(true);
		}
		
		// Refresh
		refresh(false);
	}
	
	/**
	 * Start the measure function indicated by the mode
	 */
	public final void start(int mode) {
		// start keeps the selected export object (resetExport is false), records the mode as
		// recent and refreshes the info panel. startFromAnnotation resets the export actions and
		// records nothing.
		activatedMeasureControl("" + mode, true, false);
		
		// Recent measure functions
		addRecentMeasureFunction("" + mode);
		
		refreshDisplay();
	}
	
	public final void startFromAnnotation(int mode) {
		activatedMeasureControl("" + mode, true, true);
	}
	
	/**
	 * Stop measure function
	 */
	public final void stop() {
		// stop puts the default functions back on the viewers and pan on the 2D viewport.
		// stopFromAnnotation leaves the functions in place and still notifies listeners.
		activatedMeasureControl(null, true, true);
	}
	
	public final void stopFromAnnotation() {
		activatedMeasureControl(null, false, true);
	}
	
	/**
	 * Stop the measure function
	 */
	public final void stopMeasureFunction() {
		startOrStopMeasure(false, true);
	}
	
	/**
	 * Clear the current measure function
	 */
	public final void clear() {
		// A full reset with measureContinue false. -1 clears every result line and the bounds
		// coordinate.
		reset(false, -1);
	}
		
	/**
	 * Has viewer measurements ?
	 */
	public final boolean hasViewerMeasurements() {		
		int size = sizeViewerMeasurements();
		if(size > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the Basic Function Group of the view's function manager
	 * @param viewer
	 * @return
	 */
	private static BasicFunctionGroup findStandardGroup(MapViewer viewer){
		return (BasicFunctionGroup) viewer.getViewFunctionManager().findFunctionGroup("StandardFunctions");
	}
	
	/**
	 * Add a viewer to the MeasureManager instance and relative overlays
	 */
	public final void addViewer(MapViewer viewer) {
		// Only the viewer with id "mapCanvas3D" reports ground-height changes, and it must be a
		// Viewer for the cast.
		if(viewer.getViewerId().equals("mapCanvas3D")) {
			Viewer viewer3D = (Viewer) viewer;
			
			viewer3D.addGroundHeightListener(this);
		}
		
		((BasicViewerGroup) viewerGroup).addViewer(viewer);
		viewer.getViewComponent().addDynamicViewOverlay(overlay);
		
		// The position calculator is set again, so the new viewer gets the same calculator as the
		// others.
		setCursorPositionCalculator();
	}
	
	/**
	 * Remove viewer from MeasureManager instance and relative overlays
	 */
	public final void removeViewer(MapViewer viewer) {
		// Remove measures linked to the viewer
		viewerMeasurements = MeasureUtil.removeViewerMeasurements(viewerMeasurements, viewer.getViewComponent());
		
		// Remove the viewer from the overlays
		getMeasureOverlay().removeMouseViewer(viewer.getViewComponent());
		
		// Remove the dynamic view overlay
		viewer.getViewComponent().removeDynamicViewOverlay(overlay);
		
		((BasicViewerGroup) viewerGroup).removeViewer(viewer);
	}
	
	/**
	 * Get the view layer to render the annotations of this manager.
	 * @return The view layers of this manager.
	 */
	public final List<ViewLayer> getViewLayersForView(MapViewer viewer) {
		ArrayList<ViewLayer> list = new ArrayList<ViewLayer>();
				
		return list;
	}
		
	/**
	 * Add listener for pixel functions
	 * @param listener The listener to add.
	 */
	public final void addMeasurePixelListener(MeasurePixelListener listener) {
		pixelListeners.add(listener);
	}
	
	/**
	 * Remove listener
	 * @param listener The measure listener to remove.
	 */
	public final void removeMeasurePixelListener(MeasurePixelListener listener) {
		pixelListeners.remove(listener);
	}
	
	/**
	 * Are all the viewers inactive ?
	 */
	public final boolean allViewersInactive() {
		return getMeasureOverlay().allViewersInactive();
	}
	
	/**
	 * Is this viewer component active ?
	 */
	public final boolean isActiveViewer(ViewerComponent component) {
		return getMeasureOverlay().isActiveViewer(component);
	}
	
	/**
	 * Add the view function listener to the view function manager of the measure function
	 */
	public final void addFunctionListener(MapViewer viewer) {
		viewer.getViewFunctionManager().addListener(this);
	}
	
	/**
	 * Get the export measurement part
	 * @return
	 */
	public final ExportMeasurement getExportMeasurement() {
		return exportMeasurement;
	}

	/**
	 * Get the first line of export actions
	 * @return
	 */
	public final ToolAction[] getFirstExportActions() {
		return new ToolAction[] { 
				exportMeasurement.getSaveAction(), 
				exportMeasurement.getDeleteAction(), 
				exportMeasurement.getDeleteAllAction() };
	}

	/**
	 * Get second line of export actions
	 * @return
	 */
	public final ToolAction[] getSecondExportActions() {
		return new ToolAction[] { 
				exportMeasurement.getOpenAction(), 
				exportMeasurement.getAddAction(),
				exportMeasurement.getDownloadAction()};
	}
	
	/**
	 * Has a line string ?
	 * @return
	 */
	public final boolean hasReferenceLine() {
		if(linearReference != null) {
			boolean rslt = linearReference.hasReferenceLine();
			return rslt;
		}
		
		return false;
	}
	
	/**
	 * Get the linear reference object
	 * @return
	 */
	public final Object[] getLinearReferenceObject(CRSCoordinate position) {
		if(position == null) {
			return null;
		}
		
		if(linearReference != null) {
			Object[] rslt = linearReference.getLinearReferenceObject(position);
			return rslt;
		}
		
		return null;
	}

	/**
	 * Add info properties (left panel of point measurement)
	 * @param list
	 */
	public final void addLinearReferenceInfoProperty(ArrayList<InfoProperty> list, boolean use3D) {
		if(linearReference == null) {
			return;
		}
		
		linearReference.addInfoProperty(list, use3D);
	}
	
	/**
	 * Get attribute formula for length
	 * @return
	 */
	public final Double getLinearReferenceAttributeFormulaLength() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getAttributeFormulaLength();
	}

	/**
	 * Get attribute formula for distance XYZ
	 * @return
	 */
	public final Double getLinearReferenceAttributeFormulaDistanceXYZ() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getAttributeFormulaDistanceXYZ();
	}
	
	/**
	 * Get attribute formula for distance XY
	 * @return
	 */
	public final Double getLinearReferenceAttributeFormulaDistanceXY() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getAttributeFormulaDistanceXY();
	}
	
	/**
	 * Get attribute formula for distance Z
	 * @return
	 */
	public final Double getLinearReferenceAttributeFormulaDistanceZ() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getAttributeFormulaDistanceZ();
	}
	
	/**
	 * Get attribute formula for timestamp
	 * @return
	 */
	public final Double getLinearReferenceAttributeFormulaTimestamp() {
		if(linearReference == null) {
			return null;
		}
		
		return null;
	}

	/**
	 * Get attributes 
	 * 
	 * @return Map of attribute name/value pairs (or null)
	 */
	public final TreeMap<String, Object> getLinearReferenceAttributes() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getAttributes();
	}
	
	/**
	 * Get list of possible dataset
	 * @param dataSetList The dataset list of the desktop.
	 * @return The list of the possible dataset for line strings.
	 */
	public final ArrayList<I_DataSet> getLinearReferenceDataSets(ArrayList<I_DataSet> dataSetList) {
		// Without a linear reference no dataset is offered. Otherwise the static filter is applied
		// to the given list.
		if(linearReference == null) {
			return new ArrayList<I_DataSet>();
		}
		
		return MeasureLinearReference.getLinearReferenceDataSets(dataSetList);
	}

	/**
	 * Get the line string
	 * @return
	 */
	public final DataSet getLinearReferenceDataSet() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getDataSet();
	}
	
	/**
	 * Get line string names
	 * @return
	 */
	
	public final String getLinearReferenceDataSetName() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getDataSetName();
	}
	
	/**
	 * Get line string user name
	 * @return
	 */
	
	public final String getLinearReferenceDataSetUserName() {
		if(linearReference == null) {
			return null;
		}
		
		return linearReference.getDataSetUserName();
	}
	
	/**
	 * Get the ground height. This is determined by the 3D viewer. If the 3D viewer is not available, the ground height is the Z-value of the view position.
	 * 
	 * @param viewer3D A reference to the viewer.
	 * @return The ground height.
	 */
	public final double getGroundZ(MapViewer viewer3D) {
		// Without a viewer or a view position, the last stored ground height is returned. It is 0
		// until a height has been read.
		if(viewer3D == null || viewer3D.getViewPosition() == null) {
			// No viewer
			return groundZ;
		}
		
		if(viewer3D.getViewComponent() == null || viewer3D.getViewComponent().getDisplayViewProjection() == null) {
			// A viewer without rendering : return the last ground height
			return groundZ;
		}
		
		// The ground height read from the 3D viewer is stored in groundZ. When the viewer gives
		// none, the view position's Z is stored instead, so later calls without a rendering viewer
		// return that value.
		Double tmp = viewer3D.getGroundHeight();
		if(tmp != null) {
			groundZ = tmp.doubleValue();
		} else {
			Message.printError("MeasureManager", null, "Unable to get ground height");
			
			groundZ = viewer3D.getViewPosition().getZ();
		}
		
		return groundZ;
	}
	
	public final void setLinearReferenceDataSet(DataSet dataSet, Double usedZ) {
		if(linearReference == null) {
			return;
		}
		
		// The ground height
		MapViewer viewer3D = getMap3DViewer();
		
		double groundHeight = getGroundZ(viewer3D);
				
		// The Z to use
		double tmpZ = groundHeight;
		// An explicit Z overrides the ground height. The ground height is still read, and stored
		// in groundZ, in both cases.
		if(usedZ != null) {
			tmpZ = usedZ.doubleValue();
		}
		
		// Use this data set
		linearReference.tryToUseThisDataSet(dataSet, tmpZ);
		
		// Refresh
		setLabels();
		refreshDisplay();
	}
	
	/**
	 * Focus all the views
	 * @param position The position of the new view.
	 */
	public final void focusAllViews(CRSCoordinate position) {
		if(position == null) {
			return;
		}
		
		// The views are only focused when the option is on and ground-height-as-default is off.
		if(!getFocusToFurthestEndOfMeasurement()) {
			return;
		}
		
		if(getUseGroundHeightAsDefault()) {
			return;
		}
		
		// Valid function
		int mode = getMode();
		// Every mode in this list is also in the semi-automated set. Other modes are logged and
		// the views are not moved.
		if(mode != 30 && 
				mode != 28 && 
				mode != 29 && 
				mode != 31 && 
				mode != 32 &&
				mode != 38 &&
				mode != 39 &&
				mode != 42 &&
				mode != 43 &&
				mode != 48 &&
				mode != 49 &&
				mode != 53 &&
				mode != 55 &&
				mode != 65 &&
				mode != 77 &&
				mode != 78) {
			Message.print("MeasureManager", "This measure mode " + mode + " can't be used to focus the views!");
			return;
		}
		
		// This expects a desktop to be set.
		desktop.getViewingManager().focusAllViews(position, null, true, false);
	}
	
	public final MapViewer getMap3DViewer() {
		return desktop.getViewerComponent3D().getMapViewer();
	}
	
	public final DataSetList getDataSetList() {
		return desktop.getDataSetList();
	}
	
	public final UIFApplication getApplication() {
		return desktop.getObjectInspector().getApplication();
	}
	
	public final StandardFunctionGroup getStandardFunctionGroup() {
		return desktop.getStandardFunctionGroup();
	}
	
	public final I_ViewportComponent getViewportComponent2D() {
		return desktop.getViewportComponent2D();
	}
	
	/**
	 * Export viewport view
	 */
	public final void exportView(String fileName) {
		if(fileName == null) {
			return;
		}
		
		// Export view
		ExportView.export(DetectionManager.getImageSelectionFile(fileName), false, desktop.getViewportComponent(), null, null, false);
	}
	
	/**
	 * Viewport function manager of the desktop
	 */
	public final ViewportFunctionManager getViewportFunctionManager2D() {
		return desktop.getViewportFunctionManager2D();
	}
	
	/**
	 * Is the layer visible on the snapshot ?
	 * 
	 * @param attributes The attributes of the layer
	 * @param viewer3D The viewer where the layer is located
	 */
	public final boolean isVisibleOnSnapshotWithViewerName(TreeMap<String, Object> attributes, Viewer viewer3D) {
		return desktop.getViewingManager().isVisibleOnSnapshotWithViewerName(attributes, viewer3D.getName());
	}
	
	/**
	 * Try to find the cursor position
	 * 
	 * @param baseComp The component where the click has been triggered.
	 * @param crs The CRS of the position.
	 * @return
	 */
	public final CRSCoordinate getCursorPosition(Component baseComp, String crs) {
		return desktop.getViewingManager().getCursorPosition(baseComp, crs);
	}
	
	/**
	 * Set the point cloud selection file
	 */
	public final void setPointCloudSelection(String title, String pFile, MeasureObject measureObject) {
		if(title == null || pFile == null) {
			return;
		}
		
		try {
			// Add the point cloud selection to the measure object
			if(measureObject != null) {
				
				// Check existing file
				if(!FileSystem.exists(pFile)) {
					
					// Check the image file
					String imageFile = DetectionManager.getImageSelectionFile(pFile);
					if(imageFile != null) {
						if(FileSystem.exists(imageFile)) {
							FileSystem.deleteFile(imageFile);
						}
					}
				} else {
					measureObject.addSelectionFile(title, pFile);	
				}				
			}

			// Any listener can veto sending the file to the sidebar.
			if(canSendSelectionFileToPointCloudSelectionSidebar()) {
				getApplication().doAction("setPointCloudSelectionPanelMeasure", new Object[] { title, pFile });
			} else {
				Message.print("MeasureManager", "The point cloud selection file is not sent to the Point Cloud Selection sidebar.");
			}
		} catch(Exception e) {
			Message.printError("MeasureManager", e, "Error while set point cloud selection");
		}
	}
	
	public final void startStopCenterZRange(boolean calculating) {
		if(centerZRange == null) {
			return;
		}
		
		// Start stop calculating
		centerZRange.setCalculating(calculating);
		
		// Set labels
		setLabels();
		refreshDisplay();
	}

	public final void setBoxSizeCenterZRange(double boxSize) {
		if(centerZRange == null) {
			return;
		}
		
		centerZRange.setBoxSize(boxSize);
	}

	/**
	 * Get the attribute formula for the center-Z-range
	 * @return
	 */
	public final Double getCenterZRangeAttributeFormula() {
		if(centerZRange == null) {
			return null;
		}
		
		return centerZRange.getAttributeFormulaRange();
	}
	
	/**
	 * Get the attribute formula for the minimum
	 * @return
	 */
	public final Double getCenterZMinAttributeFormula() {
		if(centerZRange == null) {
			return null;
		}
		
		return centerZRange.getAttributeFormulaMin();
	}
	/**
	 * Get the attribute formula for the maximum
	 * @return
	 */
	public final Double getCenterZMaxAttributeFormula() {
		if(centerZRange == null) {
			return null;
		}
		
		return centerZRange.getAttributeFormulaMax();
	}
	
	/**
	 * Set catenary straight line
	 * @param useStraightLine
	 */
	public final void setCatenaryStraightLine(boolean useStraightLine) {
		
		// Set the straight line attribute
		this.catenaryStraightLine = useStraightLine;
	}
	
	/**
	 * Get catenary straight line attribute
	 * @return
	 */
	public final boolean getCatenaryStraightLine() {
		return catenaryStraightLine;
	}
	
	/**
	 * Set automatically copy to feature
	 * @param automaticallyCopyToFeature
	 */
	public final void setAutomaticallyCopyToFeature(boolean automaticallyCopyToFeature) {
		this.automaticallyCopyToFeature = automaticallyCopyToFeature;
	}
	
	/**
	 * Get automatically copy to feature
	 * @return
	 */
	public final boolean getAutomaticallyCopyToFeature() {
		return automaticallyCopyToFeature;
	}

	/**
	 * Ignore automatically copy to feature
	 * @param ignoreAutomaticallyCopyToFeature
	 */
	public final void setIgnoreAutomaticallyCopyToFeature(boolean ignoreAutomaticallyCopyToFeature) {
		this.ignoreAutomaticallyCopyToFeature = ignoreAutomaticallyCopyToFeature;
	}
	
	/**
	 * Copy multiple parts to the features
	 * @param copyMultipleParts
	 */
	public final void setCopyMultipleParts(boolean copyMultipleParts) {
		this.copyMultipleParts = copyMultipleParts;
		
		// Fire the change of the object
		fireMeasureObject();
	}
	
	/**
	 * Get copy multiple parts
	 * @return
	 */
	public final boolean getCopyMultipleParts() {
		return copyMultipleParts;
	}
	
	/**
	 * Limit the selection to the point cloud selection
	 */
	public final void setLimitToPointCloudSelection(boolean limitToPointCloudSelection) {
		this.limitToPointCloudSelection = limitToPointCloudSelection;
	}
	
	/**
	 * Get limit to point cloud selection
	 * @return
	 */
	public final boolean getLimitToPointCloudSelection() {
		return limitToPointCloudSelection;
	}
	
	/**
	 * Focus to furthest end of the measurement
	 */
	public final void setFocusToFurthestEndOfMeasurement(boolean focusToFurthestEndOfMeasurement) {
		this.focusToFurthestEndOfMeasurement = focusToFurthestEndOfMeasurement;
	}
	
	public final boolean getFocusToFurthestEndOfMeasurement() {
		return focusToFurthestEndOfMeasurement;
	}

	/**
	 * Add center-Z-range to info property
	 * @param list
	 */
	public final void addCenterZRangeInfoProperty(ArrayList<InfoProperty> list, boolean use3D) {
		if(centerZRange == null) {
			return;
		}
		
		centerZRange.addInfoProperty(list, use3D);
	}
	
	public final void setBoundsCoordinate(CRSCoordinate position) {
		if(linearReference != null) {
			linearReference.setLinearReferenceObject(position);
		}

		if(centerZRange != null) {
			centerZRange.setCenterZRange(position);
		}
	}
	
	/**
	 * Enabled export actions
	 */
	public final void enabledExportActions() {
		// Enabled all actions
		exportMeasurement.enabledActions();
	}
	
	/**
	 * Do save
	 */
	public final void doSaveAction() {
		exportMeasurement.doSave();
	}
	
	/**
	 * Do remove all
	 */
	public final void doRemoveAllAction() {
		// Remove all export objects
		exportMeasurement.doDeleteAll();
	}
	
	/**
	 * Do remove (all selected)
	 */
	public final void doRemoveAction() {
		// Remove selected
		exportMeasurement.doDelete();
	}
	
	/**
	 * Do Open
	 */
	public final void doOpenAction(String fileName) {
		exportMeasurement.doOpen(fileName);
	}
	
	/**
	 * Do Add
	 */
	public final void doAddAction(String fileName) {
		exportMeasurement.doAdd(fileName);
	}
	
	/**
	 * Returns the buffer for export.
	 * If the buffer is empty, an empty array is returned.
	 * 
	 * @param format The format (kml, kml_clamp_to_ground, o3m, geojson).
	 */
	public final byte[] getExportBuffer(String format) {
		Message.print("MeasureManager", "Get export buffer from saved measurements : " + format);
		
		try {
			// A null or unknown format gives an empty array, as does any exception, which is
			// logged. All text formats are encoded as UTF-8.
			if(format == null) {
				return new byte[0];
			}

			// KML
			if(format.equals("kml")) {
				String xml = exportMeasurement.getKMLString(null);
				
				return Strings.stringToBytes(xml, "UTF-8");
			}

			// KML (clamp to ground)
			if(format.equals("kml_clamp_to_ground")) {
				String xml = exportMeasurement.getKMLString(AltitudeMode.clampToGround);
				
				return Strings.stringToBytes(xml, "UTF-8");
			}


			// O3M
			if(format.equals("o3m")) {
				String xml = exportMeasurement.getO3mString();
				
				return Strings.stringToBytes(xml, "UTF-8");
			}
			
			// Json
			if(format.equals("geojson")) {
				// The GeoJSON text can be null, which is returned as an empty array.
				String json = exportMeasurement.getGeoJSONString();
				if(json == null) {
					return new byte[0];
				}
				
				return Strings.stringToBytes(json, "UTF-8");
			}
		} catch(Exception e) {
			Message.printError("MeasureManager", e, "Error while get export buffer");
		}
		
		return new byte[0];
	}
	
	/**
	 * Can export buffer ?
	 * 
	 * @return True if a buffer can be exported, otherwise false.
	 */
	public final boolean canExportBuffer() {
		return exportMeasurement.hasExportObjects();
	}
	
	public final boolean isEnabledSaveAction() {
		return exportMeasurement.isEnabledSaveAction();
	}
	
	/**
	 * Get export objects
	 */
	public final ArrayList<ExportObject> getExportObjects() {
		return exportMeasurement.getExportObjects();
	}
	
	public final void setSelectedExportObject(ExportObject exportObject) {
		exportMeasurement.setSelectedExportObject(exportObject);
	}
	
	public final ExportObject getSelectedExportObject() {
		return exportMeasurement.getSelectedExportObject();
	}
	
	/**
	 * Set default export attributes (label and description)
	 * @param index Index of the export object.
	 * @param label The label/name of the export object.
	 * @param desc The description of the export object (can be replaced by the photo id).
	 */
	public final void setExportAttributes(int index, String label, String desc) {
		exportMeasurement.setExportAttributes(index, label, desc);
	}
	
	/**
	 * Get viewer group
	 */
	public final ViewerGroup getViewerGroup() {
		return viewerGroup;
	}
	
	/**
	 * Get viewers
	 */
	public final MapViewer[] getViewers() {
		return getViewerGroup().getViewers();
	}
	
	/**
	 * Get the first 3D viewer (GL)
	 * @return 
	 */
	public final MapViewer getGLViewer() {
		MapViewer[] viewers = getViewers();
		for(int i=0; i<viewers.length; i++) {
			MapViewer viewer = viewers[i];
			
			// Check the render manager
			ViewRenderManager renderManager = viewer.getViewRenderManager();
			
			// The GL viewer is taken to be the first viewer that has a render manager.
			if(renderManager != null) {
				return viewer;
			}
		}
		
		return null;
	}
	
	/**
	 * The 3D reference viewer (GL viewer or the 3D viewer)
	 */
	public final MapViewer get3DRefViewer() {
		// The GL viewer is preferred. null is returned when the desktop shows neither a GL view
		// nor a 3D view.
		if(desktop.isViewGL()) {
			return getGLViewer();
		}
		
		if(desktop.isView3D()) {
			return getMap3DViewer();
		}
		
		return null;
	}
	
	/**
	 * Get image viewer (panorama viewer) or null if the viewer is not loaded
	 * 
	 * @return The image viewer.
	 */
	public final MapViewer getImageViewer(String photoId) {
		if(photoId == null) {
			return null;
		}
		
		MapViewer[] viewers = getViewers();
		for(int i=0; i<viewers.length; i++) {
			MapViewer viewer = viewers[i];
			
			// Get property : photo_id
			Object value = viewer.getProperty("photo_id");
			// The viewer's "photo_id" property is compared as a string, so a non-string property
			// still matches its text form.
			if(value != null) {
				
				String tmp = Strings.toString(value);
				if(Strings.equals(tmp, photoId)) {
					return viewer;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get MeasureState
	 */
	public final MeasureState getMeasureState() {
		return measureState;
	}
	
	/**
	 * Get MeasureFunction3D
	 */
	public final MeasureFunction3D getMeasureFunction3D() {
		return measureFunction3D;
	}
	
	/**
	 * Get MeasureGraphicAttributes
	 */
	public final MeasureGraphicAttributes getMeasureGraphicAttributes() {
		return graphicAttributes;
	}
	
	public final boolean getUseGroundHeightAsDefault() {
		return graphicAttributes.getUseGroundHeightAsDefault();
	}
	
	/**
	 * Get MeasureOverlay
	 */
	public final MeasureOverlay getMeasureOverlay() {
		return overlay;
	}
	
	/**
	 * Get replace measure overlay
	 */
	public final MeasureReplaceOverlay getMeasureReplaceOverlay() {
		return replaceOverlay;
	}
	
	/**
	 * Can edit features ?
	 */
	public final boolean canEditFeatures() {
		return possibilityToEditFeatures;
	}
	
	/**
	 * Set the possibility to edit the features
	 */
	public final void setPossibilityToEditingFeatures(boolean possibility) {
		this.possibilityToEditFeatures = possibility;
	}
	
	/**
	 * Can reset after copy to feature ?
	 */
	public final boolean canResetAfterCopyToFeature() {
		return canResetAfterCopy;
	}
	
	/**
	 * Is the measure active ?
	 */
	public final boolean getMeasureActive() {
		return measureActive;
	}
	
	/**
	 * Set the measure active.
	 * @param measureActive
	 */
	public final void setMeasureActive(boolean measureActive) {
		this.measureActive = measureActive;
	}

	/**
	 * Is the measurement done in 1 viewer (no forward intersection) ?
	 */
	public final boolean isMeasureIn1Viewer() {
		// A measurement counts as one-viewer unless the technique is forward intersection. This
		// choice affects photo validation, the two-viewer check and the average error.
		if(ViewCursorProperties.isForwardIntersection(getMeasureTechnique())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Add a measure listener.
	 * @param listener The listener to add.
	 */
	public final void addMeasureListener(MeasureListener listener) {
		measureListeners.add(listener);
	}

	/**
	 * Remove a measure listener.
	 * @param listener The listener to remove.
	 */
	public final void removeMeasureListener(MeasureListener listener) {
		measureListeners.remove(listener);
	}
	
	/**
	 * Contains a measure listener ?
	 * @param listener The listener to test.
	 */
	public final boolean containsMeasureListener(MeasureListener listener) {
		return measureListeners.contains(listener);
	}

	/**
	 * The array of all the registered listeners for the measure events.
	 * @return The array of registered listeners.
	 */
	public final MeasureListener[] listMeasureListeners() {
		return measureListeners.toArray(new MeasureListener[0]);
	}

	/**
	 * Get the measure position 
	 * 
	 * @return The measure position or NULL if no measure position is set.
	 */
	public final MeasureObject getMeasurePosition() {
		return measurePosition;
	}
	
	/**
	 * Get the measure object 
	 * 
	 * @return The measure object (location or area) or NULL if no measure object is set.
	 */
	public final MeasureObject getMeasureObject() {
		return measureObject;
	}
	
	/**
	 * Clear measure
	 */
	public final void clearMeasure() {
		measurePosition = null;
		measureObject = null;
	}
	
	/**
	 * Set the measure position and fire the 'Measure' event.
	 * @param measurePosition The location which has been measured.
	 */
	public final void setMeasurePosition(MeasureObject measurePosition) {
		
		// Both fields are cleared before one is set, and only setMeasurePosition, setMeasureObject
		// and clearMeasure assign them. So at most one of measurePosition and measureObject is
		// non-null at any time.
		clearMeasure();
		
		this.measurePosition = measurePosition;

		// The listeners are copied to an array before dispatch. A listener can then add or remove
		// listeners during the callback without disturbing the iteration.
		MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
		for(MeasureListener listener : listeners) {
			listener.measuredPositions(this);
		}
	}
	
	/**
	 * Set the measure object and fire the 'Measure' event.
	 * @param measureObject The object which has been measured (location or area). 
	 */
	public final void setMeasureObject(MeasureObject measureObject) {
		
		clearMeasure();
		
		this.measureObject = measureObject;

		MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
		for(MeasureListener listener : listeners) {
			listener.measuredObject(this);
		}
	}
		
	/**
	 * Can the point cloud selection file be sent to the Point Cloud Selection sidebar ?
	 * 
	 * @return True or false.
	 */
	public final boolean canSendSelectionFileToPointCloudSelectionSidebar() {
		// One refusal is enough to veto. With no listeners the answer is true.
		MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
		for(MeasureListener listener : listeners) {
			if(!listener.canSendSelectionFileToPointCloudSelectionSidebar(this)) {
				return false;
			}
		}
		
		return true;
	}
		
	/**
	 * The distance for LINE TRIANGULATION.
	 * @return The distance when we can start (for preparation) the line triangulation.
	 */
	public final double getDistanceTriangulationLines() {
		// A fixed 10000, whatever the current mode or view.
		return 10000;
	}	
	
	/**
	 * Get point measurements
	 * @return
	 */
	public final PointMeasurement[] getPointMeasurements() {
		List<PointMeasurement> list = getPointMeasurementsList();
		
		return list.toArray(new PointMeasurement[0]);
	}
	
	/**
	 * Get point measurements list
	 * @return
	 */
	public final List<PointMeasurement> getPointMeasurementsList() {
		boolean ifMeasureIn1Viewer = isMeasureIn1Viewer();
		return MeasureUtil.getListPointMeasurements(viewerMeasurements, ifMeasureIn1Viewer, true);
	}
	
	/**
	 * Size of 'Point measurements'
	 * @return
	 */
	public final int sizePointMeasurements() {
		return getPointMeasurementsList().size();
	}

	/**
	 * Get viewer measurements (of one viewer component)
	 * 
	 * @param component The viewer component
	 * @return The list of viewer measurements (of one viewer component).
	 */
	public final ViewerMeasurement[] getViewerMeasurements(ViewerComponent component) {
		ArrayList<ViewerMeasurement> list = MeasureUtil.getListViewerMeasurements(viewerMeasurements, component);
		
		return list.toArray(new ViewerMeasurement[0]);
	}
	
	/**
	 * Size of 'Viewer measurements'
	 */
	public final int sizeViewerMeasurements() {
		return viewerMeasurements.size();
	}
	
	/**
	 * Can render overlay ?
	 */
	public final boolean canRenderOverlay(ViewerComponent renderViewer) {
		MapViewer viewer = renderViewer.getMapViewer();
		
		boolean showMeasurement = SliceViewUtils.getShowMeasurements(viewer);
		
		// Show measurement
		if(!showMeasurement) {
			return false;
		}
		
		// Has results
		if(hasResults()) {
			return true;
		}

		int sizeViewerMeasurements = sizeViewerMeasurements();
		int mode = getMode();

		// Modes 2, 3, 46, 41 and 53 render the overlay before any point exists. Modes 41, 46 and
		// 53 are the ones isLinearReferenceMeasureFunction reports.
		if(mode == 2 && sizeViewerMeasurements == 0) {
			return true;
		}

		if(mode == 3 && sizeViewerMeasurements == 0) {
			return true;
		}
		
		if(mode == 46 && sizeViewerMeasurements == 0) {
			return true;
		}
		
		if(mode == 41 && sizeViewerMeasurements == 0) {
			return true;
		}
		
		if(mode == 53 && sizeViewerMeasurements == 0) {
			return true;
		}
		
		// Otherwise, the overlay is only rendered when there are viewer measurements
		if(sizeViewerMeasurements == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Can show warning ?
	 * @return
	 */
	public final boolean canShowWarning() {
		int size = sizePointMeasurements();
		
		int mode = getMode();
		// Each mode suppresses the warning at the point counts where a ground measurement can
		// stand in for the missing click. Most of these mode and count pairs are the ones for
		// which tryToCreateViewerMeasurementWhenGroundMeasurements builds a measurement.
		if(mode == 23 && size == 1) {
			return false;
		}
		
		if(mode == 25 && size > 0) {
			return false;
		}
		
		if(mode == 24 && size == 2) {
			return false;
		}
		
		if(mode == 26 && size > 0) {
			return false;
		}
		
		if(mode == 27 && size > 0) {
			return false;
		}
	
		if(mode == 69 && size == 1) {
			return false;
		}
		
		if(mode == 70 && size == 1) {
			return false;
		}
		
		if(mode == 71 && size == 1) {
			return false;
		}
		
		if(mode == 72 && (size == 1 || size == 2)) {
			return false;
		}
		
		if(mode == 74 && size == 1) {
			return false;
		}
		
		return true;
	}

	/**
	 * Is the measure function a semi-automated function ?
	 * @return
	 */
	public final boolean isSemiAutomatedMeasureFunction() {
		int mode = getMode();
		
		// Semi-automated modes skip the point-cloud selection test in measuredPoint.
		if(mode == 18 || 
		   mode == 19 || 
		   mode == 30 ||
		   mode == 28 ||
		   mode == 29 ||
		   mode == 31 ||
		   mode == 32 ||
		   mode == 33 ||
		   mode == 6 ||
		   mode == 38 ||
		   mode == 39 ||
		   mode == 42 ||
		   mode == 43 ||
		   mode == 48 ||
		   mode == 49 ||
		   mode == 52 ||
		   mode == 53 ||
		   mode == 55 ||
		   mode == 60 ||
		   mode == 63 ||
		   mode == 64 ||
		   mode == 65 ||
		   mode == 74 ||
		   mode == 75 ||
		   mode == 76 ||
		   mode == 77 ||
		   mode == 78 ||
		   mode == 79 ||
		   mode == 80) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is a snap measure function
	 * @return
	 */
	public final boolean isSnapMeasureFunction() {
		int mode = getMode();
		
		// These are the snap variants that measuredPoint switches to when the first point of the
		// non-snap function is snapped.
		if(mode == 29 ||
		   mode == 39 ||
		   mode == 43 ||
		   mode == 49 || 
		   mode == 65 ||
		   mode == 78) {
			return true;
		}
		
		return false;		
	}
	
	/**
	 * Is the measure function a 'Linear reference' function ?
	 * @return
	 */
	public final boolean isLinearReferenceMeasureFunction() {
		int mode = getMode();
		
		// These modes also render the overlay with no points yet, in canRenderOverlay.
		if(mode == 46 || 
		   mode == 41 || 
		   mode == 53) {
			return true;
		}
		
		return false;
	}

	/**
	 * Is the mode a "free" measure function ?
	 */
	public final boolean isFreeMode() {
		int mode = getMode();
		
		if(mode == 0) {
			// 0 is the mode reported when no control is active.
			return true;
		}
		return false;
	}
	
	/**
	 * Is pixel type ?
	 */
	public final boolean isPixelType() {
		int type = getType();
		
		if(type == MeasureControlType.PIXEL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clear viewer measurements
	 */
	public final void clearViewerMeasurements() {
		viewerMeasurements.clear();
	}
	
	/**
	 * Remove viewer measurement
	 */
	public final void removeViewerMeasurement(int index) {
		viewerMeasurements.remove(index);
	}

	/**
	 * Get all the viewer measurements
	 * @return
	 */
	public final List<ViewerMeasurement> getAllViewerMeasurements() {
		return viewerMeasurements;
	}
	
	/**
	 * Set the viewer measurements
	 * @param viewerMeasurements
	 */
	public final void setViewerMeasurements(List<ViewerMeasurement> viewerMeasurements) {
		this.viewerMeasurements = viewerMeasurements;
	}
	
	/**
	 * Clear measurements
	 */
	public final void clearMeasurements() {		
		clearViewerMeasurements();
		
		repaintAllViewers(false, false);
	}
	
	/**
	 * Add detected features
	 */
	public final void addDetectedFeatures(String featureType, ArrayList<DetectedFeature> detectedFeatures, String geom) {
		if(desktop == null) {
			return;
		}
		
		desktop.getFeatureDetectionManager().addDetectedFeatures(featureType, detectedFeatures, geom);
		
	}
	
	/**
	 * Ctrl key pressed ?
	 */
	public final boolean isCtrlKeyPressed() {
		// Without a desktop no modifier key counts as pressed.
		if(desktop == null) {
			return false;
		}		
		
		return desktop.getKeyboardManager().getCtrlStatus();
	}
	
	/**
	 * Shift key pressed ?
	 */
	public final boolean isShiftKeyPressed() {
		if(desktop == null) {
			return false;
		}		
		
		return desktop.getKeyboardManager().getShiftStatus();
	}
	
	/**
	 * Control (alt) key pressed ?
	 */
	public final boolean isAltKeyPressed() {
		if(desktop == null) {
			return false;
		}		
		
		return desktop.getKeyboardManager().getAltStatus();
	}

	/**
	 * Get the cloud point dataset
	 */
	public final I_DataSet getPointCloudDataSet() {		
		if(desktop == null) {
			return null;
		}
		
		// lastViewer stays null until measuredPoint accepts a point, so no dataset is found before
		// then.
		MapViewer lastViewer = getLastViewer();
		if(lastViewer == null) {
			Message.printError("MeasureManager", "No last viewer!");
			return null;
		}
		
		Message.print("MeasureManager", "Try to find primary point cloud dataset for last view '" + lastViewer.getViewerId() + "'");
		
		// Find primary point cloud dataset
		ViewerComponent component = lastViewer.getViewComponent();
		// The primary point-cloud dataset is looked up for the component of the last viewer, then
		// resolved to a dataset item by its path.
		String primaryPointCloudDataSet = desktop.getViewingManager().findPrimaryPointCloudDataSet(component.getComponent());
		if(primaryPointCloudDataSet == null) {
			Message.printError("MeasureManager", "No primary point cloud dataset!");
			return null;
		} else {
			Message.print("MeasureManager", "Primary point cloud dataset = " + primaryPointCloudDataSet);
		}
		
		// Find dataset item
		String pcDataSetPath = primaryPointCloudDataSet; 
		DataSetItem item = getDataSetList().findViaPath(pcDataSetPath);
		if(item == null) {
			Message.printError("MeasureManager", "No primary point cloud dataset item!");
			return null;
		}
		
		// Get dataset
		I_DataSet dataSet = item.getDataSet();
		
		return dataSet;
	}
		
	/**
	 * Get point cloud selection file
	 */
	public final String getPointCloudSelectionFile() {
		if(desktop == null) {
			return null;
		}		
		
		return desktop.getViewingManager().getPointCloudSelectionFile();
	}
	
	/**
	 * Inside selection ?
	 */
	public final boolean insideSelection(ViewProjection projection, CRSCoordinate position) {
		if(desktop == null) {
			// Without a desktop there is no selection, so every point counts as inside.
			return true;
		}		
		
		return desktop.getViewingManager().insideSelection(projection, position);
	}
	
	/**
	 * Try to snap to vector overlays (in provided geolocation). 
	 * 
	 * @param component The component which has be triggered by the click.
	 * @param p The position of the click.
	 * @param measurement The preferred world position for z-value.
	 * @param is3D Is 3D ?
	 * @return The snap position or null if no snap event.
	 */
	public final SnapPoint snapTo(ViewerComponent component, Point p, ViewerMeasurement measurement, boolean is3D) {
		SnapPoint snapPosition = null;
		
		// No pixel means nothing to snap to.
		if(p == null) {
			return null;
		}
		
		// Default maximum pixels
		int MAX_PIXEL = 5;
				
		// Snap preferences
		if(desktop != null) {
			SnapPreferences prefs = desktop.getViewportFunctionManager().getSnapManager().getPreferences();
			
			MAX_PIXEL = prefs.getMaximumPixels();
		}
		
		if(desktop != null) {
			SnapPreferences prefs = desktop.getViewportFunctionManager().getSnapManager().getPreferences();
			
			if(prefs.isEnabled()) {
				
				// Try to snap
				Message.print("MeasureManager", "Try to snap with maximum number of pixels : " + MAX_PIXEL);
				MeasureProvider measureProvider = MeasureFunction3D.getMeasureProvider(component.getMapViewer());
				
				// A viewer with its own measure provider snaps through that provider. Every other
				// viewer goes through the shared extra-options routine.
				if(measureProvider != null) {
					snapPosition = measureProvider.trySnapToVectorOverlays(getDataSetList(), component, p, MAX_PIXEL, is3D);
				} else {
					snapPosition = UseExtraMeasureOptions.trySnapToVectorOverlays(getDataSetList(), component, p, MAX_PIXEL, true, is3D);
				}
			}
		}
		
		if(snapPosition != null && measurement != null && desktop != null) {
			SnapPreferences prefs = desktop.getViewportFunctionManager().getSnapManager().getPreferences();
			
			// Is 3D ?
			boolean snapIs3D = prefs.isEnabled3D();
			// When 3D snapping is off, the snapped point takes the Z of the measured world
			// coordinate. The snap then only moves the point in plan and keeps the measured
			// height.
			if(!snapIs3D) {
				// Set the Z-value of the world coordinate.
				CRSCoordinate worldPosition = measurement.getWorldCoordinate();
				
				if(worldPosition != null) {
					snapPosition.setZ(worldPosition);
				}
			}
		}
		
		return snapPosition;
	}
	
	/**
	 * Is the measure function activated in this viewport manager ?
	 * @param viewportManager The viewport manager to test.
	 * @return Activated, otherwise not.
	 */
	public final boolean isMeasureFunctionActived(ViewportFunctionManager viewportManager) {
		// Active if either the 3D or the 2D measure function is active in this manager.
		boolean activeFunction = viewportManager.isActiveFunction(measureFunction3D);
		
		boolean activeFunction2D = viewportManager.isActiveFunction(measureFunction2D);
		
		if(activeFunction2D || activeFunction) {
			return true;
		}
		
		return false;
	}
	
	private void startOrStopMeasure(boolean startDrawing, boolean activatedFn) {
		if (startDrawing) {
			MapViewer[] viewers = getViewers();
			for (int i = 0; i < viewers.length; i++) {
				MapViewer viewer = viewers[i];
				
				// Do not activate hidden viewers
				if(viewer.getViewComponent().getComponent().isShowing()) {
					viewer.getViewFunctionManager().setActiveFunction(measureFunction3D);
				}
			}

			// Listeners are told that measuring started only after the viewers have been switched.
			MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
			for(MeasureListener listener : listeners) {
				listener.startedMeasure(this);
			}
			
			// The 2D viewport switches to the 2D measure function only if the current mode's
			// control supports measuring on the 2D map.
			if(isMode2DPossible(getMode())) {
				getViewportFunctionManager2D().setActiveFunction(measureFunction2D);
			}
		} else {
			// Message
			Message.print("MeasureManager", "STOP MEASURE");
			
			// When activatedFn is false, the functions of the viewers and the 2D viewport are left
			// as they are, but listeners still receive stoppedMeasure.
			if (activatedFn) {
				MapViewer[] viewers = getViewers();
				for (int i = 0; i < viewers.length; i++) {
					MapViewer viewer = viewers[i];
					
					// Do not activate hidden viewers
					if(viewer.getViewComponent().getComponent().isShowing()) {
						viewer.getViewFunctionManager().setActiveFunction(viewer.getDefaultFunction());
					}
				}
				
				// The pan function is looked up by class name and cast, so the 2D function manager
				// must hold a PanFunction.
				PanFunction panFn = (PanFunction) getViewportFunctionManager2D().findFunctionByClassName(PanFunction.class.getName());
				getViewportFunctionManager2D().setActiveFunction(panFn);
			}

			MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
			for(MeasureListener listener : listeners) {
				listener.stoppedMeasure(this);
			}
		}
	}
	
	/**
	 * Stop measurement
	 * @param viewerMeasurement The last viewer measurement which stops the measure control.
	 */
	public final void stopMeasure(final ViewerMeasurement viewerMeasurement) {
		if (viewerMeasurement != null) {
			MapViewer viewer = viewerMeasurement.getViewer();
			Viewer viewer3D = (Viewer) viewer;
			
			// Snap position
			MouseEvent event = viewer3D.getPopupMouseEvent();
			// The snap is tried at the pixel where the popup menu was opened. The viewer must be a
			// Viewer for the cast above to hold.
			if (event != null) {

				ViewerComponent component = viewer.getViewComponent();
				Point p = event.getPoint();
				
				SnapPoint snapPosition = snapTo(component, p, viewerMeasurement, true);
				if (snapPosition != null) {
					Message.print("MeasureManager", "We have a snap position!");
					
					viewerMeasurement.setWorldPosition(snapPosition.getWorldPosition());
					viewerMeasurement.setPixel(snapPosition.getPixel());
					viewerMeasurement.setSnap(snapPosition);
				}
			}
			
			// Measured position
			measuredPoint(viewerMeasurement);
		}
		
		// The measure is marked inactive even when no measurement is passed.
		setMeasureActive(false);
	}
	
	/**
	 * The measure function should be restarted 
	 */
	public final void restartMeasuring() {
		// Stop replace measure
		getMeasureState().setMeasureReplaceMode(false);
					
		// Invoke reset
		reset(false, -1);
	}
	
	public final void fireReplaceMeasure() {
		MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
		for(MeasureListener listener : listeners) {
			listener.replaceMeasure(this);
		}
	}
	
	public final void fireMeasureObject() {
		
		if(hasResults()) {
			// The first entry of the data-or-view CRS is used. If it is null, getSpatialObject
			// repeats the same fallback and returns null when there is still no CRS.
			String[] arrayCRS = getDataOrViewCRS();
			String crs = null;
			if(arrayCRS != null) {
				crs = arrayCRS[0];
			}
			
			MeasureObject measureObject = getSpatialObject(crs);
			
			if(measureObject != null) {
				
				if(measureObject.isSpatialPoint()) {
					SpatialPoint point = (SpatialPoint) measureObject.getSpatialObject();
					
					// A point object with exactly one coordinate is reported as a position, and
					// one with more coordinates as an object. With zero coordinates neither setter
					// runs, so the previously reported position or object stays as it was and no
					// event fires.
					if(point.getCoordinateCount() == 1) {
						// Measure position
						MeasureObject mo = measureObject.copyMeasureObject();
						setMeasurePosition(mo);
					} else if(point.getCoordinateCount() > 0) {
						// Measure object - with more than 1 point
					    MeasureObject mo = measureObject.copyMeasureObject();
					    setMeasureObject(mo);
					}
				
				} else if(measureObject.isSpatialLine()) {
					MeasureObject mo = measureObject.copyMeasureObject();
					setMeasureObject(mo);
					
				} else if(measureObject.isSpatialArea()) {
					MeasureObject mo = measureObject.copyMeasureObject();
					setMeasureObject(mo);
				}
			} else {
				// Reset
				setMeasurePosition(null);
				setMeasureObject(null);
			}

		} else {
			// Reset
			setMeasurePosition(null);
			setMeasureObject(null);
		}
	}
	
	public final String getLastMeasurePhotoId() {
		// The String getters return "" and the Double getters return null when no last viewer or
		// provider exists.
		if(lastViewer == null) {
			return "";
		}
		
		MeasureProvider measureProvider = MeasureFunction3D.getMeasureProvider(lastViewer);
		if(measureProvider == null) {
			return "";
		}
		
		String photoId = measureProvider.getPhotoId(lastViewer);
		if(photoId == null) {
			return "";
		}
		
		return photoId;
	}

	public final Double getLastMeasureFieldOfView() {
		if(lastViewer == null) {
			return null;
		}
		
		MeasureProvider measureProvider = MeasureFunction3D.getMeasureProvider(lastViewer);
		if(measureProvider == null) {
			return null;
		}
		
		return measureProvider.getFieldOfView(lastViewer);
	}
	
	public final Double getLastMeasureViewHeading() {
		if(lastViewer == null) {
			return null;
		}
		
		MeasureProvider measureProvider = MeasureFunction3D.getMeasureProvider(lastViewer);
		if(measureProvider == null) {
			return null;
		}
		
		return measureProvider.getViewHeading(lastViewer);
	}

	public final Double getLastMeasureViewTilt() {
		if(lastViewer == null) {
			return null;
		}
		
		MeasureProvider measureProvider = MeasureFunction3D.getMeasureProvider(lastViewer);
		if(measureProvider == null) {
			return null;
		}
		
		return measureProvider.getViewTilt(lastViewer);
	}

	public final String getLastMeasureMappingResourceName() {
		if(lastViewer == null) {
			return "";
		}
		
		MeasureProvider measureProvider = MeasureFunction3D.getMeasureProvider(lastViewer);
		if(measureProvider == null) {
			return "";
		}
		
		String mappingResource = measureProvider.getMappingResourceName(lastViewer);
		if(mappingResource == null) {
			return "";
		}
		
		return mappingResource;
	}
	
	/**
	 * Get last viewer
	 * @return
	 */
	public final MapViewer getLastViewer() {
		return lastViewer;
	}	
	
	/**
	 * Get last viewer measurement
	 * @return
	 */
	public final ViewerMeasurement getLastViewerMeasurement() {
		return lastViewerMeasurement;
	}
	
	/**
	 * Is measure continue ?
	 * @return
	 */
	public final boolean isMeasureContinue() {
		return measureContinue;
	}
	
	/**
	 * Reset measure function
	 * @param measureContinue
	 */
	public final void reset(boolean measureContinue, int lines) {
		doReset(measureContinue, true, lines);
	}
	
	public final void doReset(boolean measureContinue, boolean enabledPreviousExportAction, int lines) {
		
		// Kept so that isMeasureContinue tells later steps whether this reset belongs to a
		// continuing measurement.
		this.measureContinue = measureContinue;
			
		// The export reset is optional. Callers that pass false keep the selected export object
		// and the export table.
		if(enabledPreviousExportAction) {
			// Set export object to null
			setSelectedExportObject(null);
			
			// Enable the export actions
			enabledExportActions();
			
			// Refresh the export table
			refreshExportTable();
		}

		// Reset the measure state
		getMeasureState().setMeasureReplaceMode(false);
			
		// Measured position - Reset
		clearViewerMeasurements();
		// A negative line count clears all lines and also resets the linear-reference and
		// center-Z-range bounds, as clearResults shows.
		clearResults(lines);
					
		// Measure object - Reset
		fireMeasureObject();
					
		// Refresh
		refreshDisplay();
		enabledButtons();
		refreshActionPanels();
		
		// Repaint over all viewers
		repaintAllViewers(false, false);
	}
	
	/**
	 * Refresh
	 * @param withTriggerCopyToFeature Test if automatically copy to feature.
	 */
	public final void refresh(boolean withTriggerCopyToFeature) {
		
		// Fire the change of the object.
		fireMeasureObject();
		
		// Refresh
		refreshDisplay();
		enabledButtons();
		refreshActionPanels();
		
		// Repaint over all viewers
		repaintAllViewers(false, false);
		
		// Trigger copy to feature if this is really needed
		if(withTriggerCopyToFeature) {
			// The automatic copy only runs when the caller asks for it, the option is on, the
			// ignore setting is off and ground-height-as-default is off. setDisplayCRS and
			// setDisplayUnit pass false, so they never trigger it.
			if(automaticallyCopyToFeature) {
				Message.print("MeasureManager", "We can trigger the action 'Copy to Feature'");
			
				if(!ignoreAutomaticallyCopyToFeature) {
					if(!getUseGroundHeightAsDefault()) {
						// The automatic copy runs with canResetAfterCopy set to false, so
						// canResetAfterCopyToFeature reports false to everything that runs during
						// the copy. The flag is set back to true afterwards.
						canResetAfterCopy = false;
						tryCopyToFeature();
						canResetAfterCopy = true;
					} else {
						Message.print("MeasureManager", "Ignore the trigger action 'Copy to Feature' (via ground-height-as-default)!");
					}
				} else {
					Message.print("MeasureManager", "Ignore the trigger action 'Copy to Feature' (via ignore-setting)!");
				}
			}
		}
	}

	/**
	 * Get measure technique
	 * @return Measure technique of the panel listener, or 0 without panel listener.
	 */
	public final int getMeasureTechnique() {
		if(panelListener == null) {
			return 0;
		}
		
		return panelListener.getMeasureTechnique();
	}
	
	public final void enabledButtons() {
		if(panelListener != null) {
			panelListener.enabledButtons();
		}
	}
	
	public final void setFirstButtonPanel(boolean visible) {
		if(panelListener != null) {
			panelListener.setFirstButtonPanel(visible);
		}
	}
	
	public final void setSecondButtonPanel(boolean visible) {
		if(panelListener != null) {
			panelListener.setSecondButtonPanel(visible);
		}
	}
	
	public final void refreshActionPanels() {
		if(panelListener != null) {
			panelListener.refreshActionPanels();
		}
	}
	
	public final void setCopyToClipboardSingleMeasureResult(boolean enabled) {
		if(panelListener != null) {
			panelListener.setCopyToClipboardSingleMeasureResult(enabled);
		}
	}
	
	public final boolean canCopyToClipboardSingleMeasureResult() {
		if(panelListener == null) {
			return false;
		}
		
		return panelListener.canCopyToClipboardSingleMeasureResult();
	}
	
	/**
	 * Set the visible status of the button of a measure mode
	 */
	private void setMeasureButtonVisible(int mode, boolean visible) {
		if(panelListener != null) {
			panelListener.setVisibleStatus(mode, visible);
		}
	}
	
	/**
	 * Set the visible status of the buttons of the semi-automated measure functions
	 */
	public static void setVisibleStatus(MeasureManager measureManager, boolean visible) {
		// All these modes are shown or hidden together.
		measureManager.setMeasureButtonVisible(16, visible);
		measureManager.setMeasureButtonVisible(17, visible);
		measureManager.setMeasureButtonVisible(18, visible);
		measureManager.setMeasureButtonVisible(19, visible);
		measureManager.setMeasureButtonVisible(30, visible);
		measureManager.setMeasureButtonVisible(28, visible);
		measureManager.setMeasureButtonVisible(29, visible);
		measureManager.setMeasureButtonVisible(31, visible);
		measureManager.setMeasureButtonVisible(32, visible);
		measureManager.setMeasureButtonVisible(33, visible);
		measureManager.setMeasureButtonVisible(38, visible);
		measureManager.setMeasureButtonVisible(39, visible);
		measureManager.setMeasureButtonVisible(42, visible);
		measureManager.setMeasureButtonVisible(43, visible);
		measureManager.setMeasureButtonVisible(48, visible);
		measureManager.setMeasureButtonVisible(49, visible);
		measureManager.setMeasureButtonVisible(52, visible);
		measureManager.setMeasureButtonVisible(53, visible);
		measureManager.setMeasureButtonVisible(55, visible);
		measureManager.setMeasureButtonVisible(60, visible);
		measureManager.setMeasureButtonVisible(63, visible);
		measureManager.setMeasureButtonVisible(64, visible);
		measureManager.setMeasureButtonVisible(57, visible);
		measureManager.setMeasureButtonVisible(58, visible);
		measureManager.setMeasureButtonVisible(59, visible);
		measureManager.setMeasureButtonVisible(65, visible);
		measureManager.setMeasureButtonVisible(68, visible);
		measureManager.setMeasureButtonVisible(69, visible);
		measureManager.setMeasureButtonVisible(70, visible);
		measureManager.setMeasureButtonVisible(71, visible);
		measureManager.setMeasureButtonVisible(72, visible);
		measureManager.setMeasureButtonVisible(73, visible);
		measureManager.setMeasureButtonVisible(74, visible);
		measureManager.setMeasureButtonVisible(75, visible);
		measureManager.setMeasureButtonVisible(76, visible);
		measureManager.setMeasureButtonVisible(77, visible);
		measureManager.setMeasureButtonVisible(78, visible);
		measureManager.setMeasureButtonVisible(79, visible);
		measureManager.setMeasureButtonVisible(80, visible);
		
		// The button panels are refreshed once, after all modes have been set.
		if(measureManager.panelListener != null) {
			measureManager.panelListener.refreshButtonsPanels();
		}
	}
	
	/**
	 * Refresh display
	 */
	public final void refreshDisplay() {
		if(panelListener != null) {
			panelListener.setInfoPanel();
		}
	}
	
	/**
	 * One measure function activated
	 */
	public final void setOneMeasureFunctionActivated(boolean activated) {
		if(panelListener != null) {
			panelListener.setOneMeasureFunctionActivated(activated);
		}
	}
	
	/**
	 * Set the measure function activated
	 */
	public final void setMeasureFunctionActivated(boolean activated) {
		if(panelListener != null) {
			panelListener.setMeasureFunctionActivated(activated);
		}
	}
	
	/**
	 * Set outside measure context
	 * @param outsideMeasureContext
	 */
	public final void setOutsideMeasureContext(boolean outsideMeasureContext) {
		if(panelListener != null) {
			panelListener.setOutsideMeasureContext(outsideMeasureContext);
		}
	}
	
	/**
	 * Refresh the export table
	 */
	public final void refreshExportTable() {
		if(panelListener != null) {
			panelListener.refreshExportTable();
		}
	}
	
	/**
	 * Refresh linear referencing
	 */
	public final void refreshLinearReferencing() {
		if(panelListener != null) {
			panelListener.refreshLinearReferencing();
		}
	}
	
	/**
	 * Get panel with the measure buttons
	 */
	public final JPanel getPanelWithMeasureButtons(int nbButtons, ActionListener actionListener, KeyboardManager keyboardManager, ToolAction measureSettingsAction) {
		if(panelListener != null) {
			return panelListener.getPanelWithMeasureButtons(nbButtons, actionListener, keyboardManager, measureSettingsAction);
		}
		
		return null;
	}
	
	/**
	 * Set the disable all buttons
	 * @param disabledAllButtons
	 */
	public final void setDisableAllMeasureButtons(boolean disabledAllButtons) {
		if(panelListener != null) {
			panelListener.setDisableAllMeasureButtons(disabledAllButtons);
		}
	}
	
	/**
	 * Enable first and second actions
	 */
	public final void enableSecondActions(boolean copyToResultEnabled, boolean copyToFeaturesEnabled) {
		if(panelListener != null) {
			panelListener.enableSecondActions(copyToResultEnabled, copyToFeaturesEnabled);
		}
	}
	
	/**
	 * Try to copy result to feature
	 */
	public final void tryCopyToFeature() {
		if(panelListener != null) {
			panelListener.tryCopyToFeature();
		}
	}
	
	/**
	 * Get fixed distance length 
	 * @return
	 */
	public final double getFixedDistanceLength() {
		if(panelListener == null) {
			// 2.0 is used when no panel listener is attached.
			return 2.0D;
		}
		
		return panelListener.getFixedDistanceLength();
	}
	
	/**
	 * Get cancel stop progress monitor
	 */
	public final ProgressMonitor getCancelStopProgressMonitor() {
		if(panelListener == null) {
			return null;
		}
		
		return panelListener.getCancelStopProgressMonitor();
	}
	
	/**
	 * Set cancel stop option
	 * @param infoPanel
	 * @param refresh
	 */
	public final void setCancelStopOption(boolean infoPanel, boolean refresh) {
		if(panelListener == null) {
			return;
		}
		
		panelListener.setCancelStopOption(infoPanel, refresh);
	}
	
	/**
	 * Show warning to limit to point cloud selection
	 */
	public final void showWarningLimitToPointCloudSelection() {
		if(panelListener == null) {
			return;
		}
		
		panelListener.showWarningLimitToPointCloudSelection();
	}
	
	/**
	 * Get the drag box panel
	 * @return
	 */
	public final DragBoxPanel getDragBoxPanel() {
		return measureFunction3D.getDragBoxPanel();
	}
	
	/**
	 * Get show box sizes
	 * @return
	 */
	public final boolean getShowBoxSizes() {
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		
		return attributes.getShowBoxSizes();
	}
	
	/**
	 * Set show box sizes
	 * @param showBoxSizes
	 */
	public final void setShowBoxSizes(boolean showBoxSizes) {
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		attributes.setShowBoxSizes(showBoxSizes);
		
		measureFunction3D.renderViewers();
	}

	/**
	 * Keep 3D ratio
	 * @return
	 */
	public final boolean getKeep3DRatio() {
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		
		// Box measure types (measure type 7) never keep the 3D ratio, whatever the attribute says.
		if(isMeasureFunctionBox()) {
			return false;
		}
		
		return attributes.getKeep3DRatio();
	}
	
	/**
	 * Set keep 3D ratio
	 * @param keep3DRatio
	 */
	public final void setKeep3DRatio(boolean keep3DRatio) {
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		attributes.setKeep3DRatio(keep3DRatio);
		
		measureFunction3D.renderViewers();
	}

	/**
	 * Get object length,
	 * from the graphic attributes (parent manager).
	 * @see GraphicAttributes
	 * 
	 * @return The length of the object (model).
	 */
	public final String getObjectLength() {
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		return attributes.getObjectLength();
	}
	
	/**
	 * Set object length.
	 * @see GraphicAttributes
	 * 
	 * @param length The length (in meters) for the model.
	 */
	public final void setObjectLength(String length) {
		// NaN and negative sizes are rejected, and the stored size stays unchanged.
		double v = Numbers.getDouble(length, 0);
		
		Double test = Double.valueOf("" + v);
		if(test.isNaN()) {
			return;				
		}

		if(test < 0) {
			return;
		}
		
		// Store (initial) object length
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		// Only the value before the first edit since the last resize is kept. Repeated edits are
		// all compared against that same baseline when resizeObject applies the ratio.
		if(originalObjectLength == null) {
			originalObjectLength = attributes.getObjectLength();
		}
		
		// Set new object length
		attributes.setObjectLength(length);
	}

	/**
	 * Get object width,
	 * from the graphic attributes (parent manager).
	 * @see GraphicAttributes
	 * 
	 * @return The width of the object (model).
	 */
	public final String getObjectWidth() {
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		return attributes.getObjectWidth();
	}

	/**
	 * Set object width.
	 * @see GraphicAttributes
	 * 
	 * @param width The width (in meters) for the model.
	 */
	public final void setObjectWidth(String width) {
		double v = Numbers.getDouble(width, 0);
		
		Double test = Double.valueOf("" + v);
		if(test.isNaN()) {
			return;				
		}

		if(test < 0) {
			return;
		}
		
		// Store (initial) object width
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		if(originalObjectWidth == null) {
			originalObjectWidth = attributes.getObjectWidth();
		}
		attributes.setObjectWidth(width);
	}
	
	/**
	 * Get object height,
	 * from the graphic attributes (parent manager).
	 * @see GraphicAttributes
	 * 
	 * @return The height of the object (model).
	 */
	public final String getObjectHeight() {
		MeasureGraphicAttributes mga = getMeasureGraphicAttributes();
		return mga.getObjectHeight();
	}
	
	public final void setObjectHeight(String height) {
		double v = Numbers.getDouble(height, 0);
		
		Double test = Double.valueOf("" + v);
		if(test.isNaN()) {
			return;				
		}

		if(test < 0) {
			return;
		}

		// Store (initial) object height
		MeasureGraphicAttributes mga = getMeasureGraphicAttributes();
		if(originalObjectHeight == null) {
			originalObjectHeight = mga.getObjectHeight();
		}

		mga.setObjectHeight(height);
	}
	
	/**
	 * get new origin
	 * @param box
	 * @param value
	 * @return
	 */
	public static OPoint3D getNewOrigin(SpatialBox box, double value) {	
		double sizeZ = box.getSizeZ();
		
		double half = value * 0.5D;
		// The passed value is the full new height, while getSizeZ returns a half extent
		// (resizeObject stores h * 0.5). The origin is raised by value/2 - sizeZ, so origin Z
		// minus the new half height equals origin Z minus the old half height. Example: sizeZ 1,
		// value 4 and origin Z 10 give newZ 1 and origin Z 11. The lower face stays at 10 - 1 = 11
		// - 2 = 9.
		double newZ = half - sizeZ;
		
		OPoint3D oldOrigin = box.getOrigin();
		OPoint3D newOrigin = oldOrigin.copy(true);
		
		double tmpZ = newOrigin.getZ() + newZ;

		newOrigin.setZ(tmpZ);
		
		return newOrigin;
	}

	public final void resizeObject() {
		// Resizing needs a GL viewer and a display box. Without either, nothing changes and the
		// captured originals are kept.
		MapViewer viewer3D = getGLViewer();
		if(viewer3D == null) {
			return;
		}
		
		SpatialBox box = measureFunction3D.getDisplayBox(viewer3D.getViewCRS(), null);
		if(box == null) {
			return;
		}
		
		// Attributes
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();
		
		// Length
		double l = Numbers.getDouble(attributes.getObjectLength(), 1);
		
		// Width
		double w = Numbers.getDouble(attributes.getObjectWidth(), 1);
		
		// Height
		double h = Numbers.getDouble(attributes.getObjectHeight(), 1);
		
		// With keep-ratio on, the first original value that was captured decides the scale factor,
		// checked in the order length, width, height. The other two current values are multiplied
		// by that factor. Example: original length "2", new length 4, width 1 and height 3 give
		// factor 2, so width becomes 2 and height 6. The origin is then moved for the new height.
		if(attributes.getKeep3DRatio()) {
			double tmp = 0;
			
			if(originalObjectLength != null) { 
				tmp = l / Numbers.getDouble(originalObjectLength, 1);
				
				// Width and height
				w = w * tmp;
				h = h * tmp;
				
				// Origin
				box.setOrigin(getNewOrigin(box, h));
			} else if(originalObjectWidth != null) {
				tmp = w / Numbers.getDouble(originalObjectWidth, 1);
				
				// Length and height
				l = l * tmp;
				h = h * tmp;
				
				// Origin
				box.setOrigin(getNewOrigin(box, h));
			} else if(originalObjectHeight != null) {
				tmp = h / Numbers.getDouble(originalObjectHeight, 1);
				
				// Length and width
				l = l * tmp;
				w = w * tmp;

				// Origin
				box.setOrigin(getNewOrigin(box, h));
			}
		} else {
			// Origin
			if(originalObjectHeight != null) { 
				box.setOrigin(getNewOrigin(box, h));
			}
		}
			
		// Set values
		box.setSizeX(l * 0.5); 
		box.setSizeY(w * 0.5);
		box.setSizeZ(h * 0.5);
		
		// Reset original sizes
		originalObjectLength = null;
		originalObjectWidth = null;
		originalObjectHeight = null;
		
		measureFunction3D.setDisplayBox(box, null, true);
		measureFunction3D.renderViewers();
	}
	
	public final Range dropToGround(String[] demLayerNames) {
		 return measureFunction3D.dropToGround(demLayerNames);
	}
	
	public final void resetSize() {
		measureFunction3D.resetSize();
	}
	
	public final void setObjectSize(SpatialBox box) {
		MeasureGraphicAttributes attributes = getMeasureGraphicAttributes();

		// A null box writes zero sizes.
		if(box == null) {
			attributes.setObjectLength("0.0");
			attributes.setObjectWidth("0.0");
			attributes.setObjectHeight("0.0");
			return;
		}
		
		// The box keeps half extents, so each stored size is twice the half size. Example: sizeX
		// 1.5 gives length 3 with two decimals.
		attributes.setObjectLength(Numbers.doubleToString(box.getSizeX() * 2, 2));
		attributes.setObjectWidth(Numbers.doubleToString(box.getSizeY() * 2, 2));
		attributes.setObjectHeight(Numbers.doubleToString(box.getSizeZ() * 2, 2));
	}

	/**
	 * Try to create viewer measurement for ground points
	 * @param measureManager
	 * @param viewer
	 * @param snapPosition
	 * @return
	 */
	public static ViewerMeasurement tryToCreateViewerMeasurementWhenGroundMeasurements(MeasureManager measureManager, MapViewer viewer, Point snapPosition) {
		// Check valid points
		if (measureManager.getMode() == 23 && measureManager.sizePointMeasurements() == 1) {
			// The first helper is used for 23 at 1 point, 24 at 2, 25 at 1, 26 at 1 and 27 at 1.
			// The second helper is used for 25 at 2, 26 and 27 at 2 or more, 69, 70 and 71 at 1,
			// 72 at 1 or 2, and 74 at 1. Any other mode or count gives null.
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 24 && measureManager.sizePointMeasurements() == 2) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 25 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 25 && measureManager.sizePointMeasurements() == 2) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 26 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 26 && measureManager.sizePointMeasurements() >= 2) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 27 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 27 && measureManager.sizePointMeasurements() >= 2) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 69 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 70 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 71 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 72 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}

		if (measureManager.getMode() == 72 && measureManager.sizePointMeasurements() == 2) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		if (measureManager.getMode() == 74 && measureManager.sizePointMeasurements() == 1) {
			return DrawUtil.getViewerMeasurementWhenGroundMeasurements2(measureManager, viewer, snapPosition);
		}
		
		return null;
	}
	
	/**
	 * When a measurement is done on the viewer, then the point is transfered to "measuredPoint()" for further process
	 * @param viewerMeasurement
	 */
	public final void measuredPoint(ViewerMeasurement viewerMeasurement) {
		Message.print("MeasureManager", "- Measure point -");
		
		// Has results : Reset
		if(hasResults()) {
			reset(true, -1);
		}
				
		// Get the CRS
		String crs = getViewCRS();
				
		// Pixel-type controls skip the photo-measurement validity test, because their points are
		// not checked against the view CRS.
		if (!isPixelType()) {
			if(MeasureUtil.isInvalidPhotoMeasurement(viewerMeasurement, isMeasureIn1Viewer(), crs)) {
				return;
			}
		}

		/*
		 * Get the viewer component.
		 */
		ViewerComponent viewerComponent = viewerMeasurement.getViewer().getViewComponent();
				
		/*
		 * Get the viewer measurement list - filtered by the viewer component
		 */
		List<ViewerMeasurement> viewerMeasurements = MeasureUtil.getListViewerMeasurements(this.viewerMeasurements, viewerComponent);
		
		/*
		 * Check the measure control when measure in 2 viewers
		 */
		if(viewerMeasurements != null && !isMeasureIn1Viewer()) {
			boolean result = checkMeasureControlWhenMeasureIn2Viewers(viewerMeasurements);
			
			if(result) {
				reset(true, -1);
			}
		}
		
		// The automatic switch only happens when the first point in this viewer is a snapped one.
		// start() resets the manager and its list of measurements, so the switched-to function
		// starts from empty. getMode() further down reads the new mode. The target modes 29, 39,
		// 43, 49, 65 and 78 are exactly the modes that isSnapMeasureFunction reports.
		if(viewerMeasurement.isSnap() && viewerMeasurements.size() == 0) {
			int mode = getMode();
			
			if(mode == 28) {
				Message.print("MeasureManager", "Switch measure function to 'Ridge with 2 clicks'");
				
				// Start the function
				start(29);
				
				// Refresh display
				refreshDisplay();
			} else if(mode == 38) {
				Message.print("MeasureManager", "Switch measure function to 'Fence with 2 clicks'");

				// Start the function
				start(39);
				
				// Refresh display
				refreshDisplay();
			} else if(mode == 42) {
				Message.print("MeasureManager", "Switch measure function to 'Breakline with 2 clicks'");

				// Start the function
				start(43);
				
				// Refresh display
				refreshDisplay();
			} else if(mode == 48) {
				Message.print("MeasureManager", "Switch measure function to 'Multiple ridge (snap)'");

				// Start the function
				start(49);
				
				// Refresh display
				refreshDisplay();
			} else if(mode == 30) {
				Message.print("MeasureManager", "Switch measure function to 'Rail with 3 clicks (snap)'");

				// Start the function
				start(65);
				
				// Refresh display
				refreshDisplay();
			} else if(mode == 77) {
				Message.print("MeasureManager", "Switch measure function to 'Pipeline with multiple clicks (snap)'");

				// Start the function
				start(78);
				
				// Refresh display
				refreshDisplay();
			}
		}
		
		/*
		 * Check 'number of snap points'
		 */
		Message.print("MeasureManager", "****** Adding point measurement (Already " + viewerMeasurements.size() + " points)");
		if(viewerMeasurements.size() > 0) {
			int mode = getMode();
			
			// In mode 46 every earlier point, in all viewers, is dropped before this one is added,
			// so this mode never holds more than one point.
			if(mode == 46) {
				// Clear the measures, when a linear reference
				Message.print("MeasureManager", "Clear viewer measurements when linear reference");
				this.viewerMeasurements.clear();
			} else if(mode == 49) {
				// In mode 49 an unsnapped click is rejected while fewer than maxLines points
				// exist, and accepted from then on. Example: with maxLines 3, unsnapped clicks are
				// refused at 1 and 2 existing points and accepted at 3. The first point never
				// reaches this check because the size is 0.
				int maxLines = ParametersUtils.getNumberOfLinesRidge();
				
				if(!viewerMeasurement.isSnap() && viewerMeasurements.size() < maxLines) {
					Message.printError("MeasureManager", "No snap measurement (multiple ridge snap)!");
					return;
				}
			} else if(mode == 65) {
				// In mode 65 the third point (2 existing) must be snapped. When the central rail
				// line is printed, the fourth point (3 existing) must be snapped as well.
				boolean centralRail = ParametersUtils.checkPrintCentralRailLine();
				
				if(!centralRail) {
					if(!viewerMeasurement.isSnap() && viewerMeasurements.size() == 2) {
						Message.printError("MeasureManager", "No snap measurement (rail snap)!");
						return;
					}
				} else {
					if(!viewerMeasurement.isSnap() && viewerMeasurements.size() == 2) {
						Message.printError("MeasureManager", "No snap measurement (rail snap)! --> with central line");
						return;
					}
					
					if(!viewerMeasurement.isSnap() && viewerMeasurements.size() == 3) {
						Message.printError("MeasureManager", "No snap measurement (rail snap)! --> with central line");
						return;
					}
				}
			} 
		}
		
		/*
		 * Inside the selection ?
		 */
		boolean insideSelection = true;
		
		// For NOT semi-automated functions, we check if we are inside the selection.
		if(!isSemiAutomatedMeasureFunction()) {
			insideSelection = insideSelection(viewerMeasurement.getProjection(), viewerMeasurement.getWorldCoordinate());
		}

		/*
		 * Inside the selection, then we can use the viewed measurement.
		 */
		if(insideSelection) {
			// A point outside the selection is not added. The method returns before lastViewer and
			// lastViewerMeasurement are updated, so both still refer to the last accepted point.
			this.viewerMeasurements.add(viewerMeasurement);
		} else {
			Message.print("MeasureManager", "Outside the selection!");
			showWarningLimitToPointCloudSelection();
			return;
		}
		
		// lastViewer is only ever set here, so the getLastMeasure* methods and
		// getPointCloudDataSet have nothing to work with until a point is accepted.
		lastViewerMeasurement = viewerMeasurement;
		lastViewer = viewerMeasurement.getViewer();
		
		// The CRS of the click's own projection, used for the average error below.
		String viewCRS = viewerMeasurement.getProjection().getCRS();
		
		// Average error
		if(isMeasureIn1Viewer()) {
			// Measuring in one viewer has no intersection error, so 0 is stored. Otherwise the
			// error is computed over all point measurements in the CRS of this click's projection.
			averageError = 0;
		} else {
			averageError = MeasureUtil.getAverageError(viewCRS, getPointMeasurementsList());
		}
		
		// Fire the MEASURE event
		MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
		// Listeners are notified only after the point is stored and the average error updated, so
		// they see the new state.
		for(MeasureListener listener : listeners) {
			listener.measuredPoint(this, viewerMeasurement);
		}
		
		// Repaint over all viewers
		repaintAllViewers(false, false);
	}
	
	/**
	 * Repaint over all viewers
	 * @param mustInvokeLater
	 */
	public final void repaintAllViewers(boolean mustInvokeLater, boolean useViewport) {
		
		MapViewer[] viewers = getViewers();
		for (int i = 0; i < viewers.length; i++) {
			MapViewer viewer = viewers[i];
			
			// Only repaint visible viewers
			if(viewer.getViewComponent().getComponent().isShowing()) {
				ViewerComponent component = viewer.getViewComponent();
				
				component.render(mustInvokeLater);
			}
		}
		
		if(desktop != null) {
			if(desktop.getViewportComponent() != null) {
				desktop.getViewportComponent().render(useViewport);	
			}
			
		}
	}

	public static OPoint3D getPointOn3DMap(MeasureManager measureManager, MapViewer viewer, int x, int y) {
		// null when no measurement can be built at the pixel or when it resolves to no position.
		ViewerMeasurement measurement = MeasureFunction3D.createMeasurement(measureManager, viewer, x, y, false, false);
		if(measurement == null) {
			return null;
		}

		PointMeasurement pointMeasurement = new PointMeasurementCursor3D();
		pointMeasurement.add(measurement, true);

		OPoint3D worldPoint = OPoint3D.create();
		OPoint3D optimizePoint = OPoint3D.create();

		boolean measurePoint = pointMeasurement.getPosition(viewer.getViewCRS(), worldPoint, optimizePoint);
		if(!measurePoint) {
			return null;
		}
		
		return worldPoint;
	}
	
	/**
	 * Get the CRS of the current view.
	 * @return The CRS of 3D map, 3D map GL or 2D map.
	 */
	public final String getViewCRS() {
		String crs = null;
		
		// The GL view is preferred over the 3D view, and the 3D view over the 2D map. This method
		// expects a desktop to be set.
		if(desktop.isViewGL()) {
			if(desktop.getViewerComponentGL().getViewDefinition() != null) {
				crs = desktop.getViewerComponentGL().getViewDefinition().getCRS();
				Message.print("MeasureManager", "Get CRS of Map 3D (GL) : " + crs);
			}
		} else if(desktop.isView3D()) {
			if(desktop.getViewerComponent3D().getViewDefinition() != null) {
				crs = desktop.getViewerComponent3D().getViewDefinition().getCRS();
				Message.print("MeasureManager", "Get CRS of Map 3D : " + crs);
			}
		} else {
			if(desktop.getViewportComponent2D().getViewDefinition() != null) {
				crs = desktop.getViewportComponent2D().getViewDefinition().getCRS();
				Message.print("MeasureManager", "Get CRS of Map 2D : " + crs);
			}
		}
		
		// When the chosen view has no definition or CRS, the first viewer with a view CRS is used.
		// The result is null when no viewer has one.
		if(crs == null) {
			MapViewer[] viewers = getViewers();
			for (int i = 0; i < viewers.length; i++) {
				MapViewer viewer = viewers[i];
				
				crs = viewer.getViewCRS();
				
				if(crs != null) { 
					Message.print("MeasureManager", "Get a view CRS : " + crs);
					return crs;
				}
			}
		}
		
		return crs;
	}
	
	private String getLayerDataCRS() {
		// For CRS of data-bounds
		MapViewer[] viewers = getViewers();
		
		if(viewers != null && viewers.length > 0) {
			
			// Only the first layer of the first viewer is used for the data-bounds CRS.
			ViewLayerList layerList = viewers[0].getViewLayerList();
			if(layerList != null) {
				ViewLayer[] viewLayers = layerList.listLayers();
				if(viewLayers != null && viewLayers.length > 0) {
					
					CRSSpatialBounds dataBounds = viewLayers[0].getDataBounds();
					if(dataBounds != null) {
						String crs = dataBounds.getCRS();
						return crs;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get CRS of data-bounds of the main layer of the view
	 * @return
	 */
	private String[] getDataBoundsDisplayCRS() {
		String crs = getLayerDataCRS();
		if(crs != null) {
			// The data-bounds CRS is normalised with checkCRS, like the other display CRS paths.
			return toDisplayCRS(crs);
		} 
		
		return null;
	}
	
	public final String[] getDisplayCRS() {
		// An explicit display CRS wins. Otherwise the data-bounds CRS is used, then the view CRS,
		// each passed through DisplayCRSUtil.checkCRS.
		if(this.displayCRS == null) {
			return getDataOrViewCRS();
		} 
		
		return toDisplayCRS(this.displayCRS);
	}

	/**
	 * The display CRS as {horizontal, vertical}: the checked CRS gives both the X/Y and the Z.
	 */
	private static String[] toDisplayCRS(String crs) {
		String checked = DisplayCRSUtil.checkCRS(crs);
		return checked == null ? null : new String[] {checked, checked};
	}
	
	/**
	 * Get the data-bounds CRS of the first view.
	 * If there is no data-bounds, then the view CRS is returned.
	 */
	private String[] getDataOrViewCRS() {
		String[] crs = getDataBoundsDisplayCRS();
		if(crs != null) {
			Message.print("MeasureManager", "Get CRS of data-bounds : " + crs);
			return crs;
		}
		
		// Returns the view CRS
		return toDisplayCRS(getViewCRS());
	}
	
	public final String getCRSForCheckZValue() {
		// Display CRS
		String displayCRS = this.displayCRS;
		// Same order as getDisplayCRS, but this returns the plain CRS string without checkCRS.
		if(displayCRS != null) {
			return displayCRS;
		}
		
		// For CRS of data-bounds
		String crs = getLayerDataCRS();
		if(crs != null) {
			return crs;
		}
		
		// Get CRS of the view
		return getViewCRS();
	}
	
	/**
	 * Copy to clipboard 
	 */
	public final void copyToClipboard() {
		MeasureManager measureMgr = this;
		
		String tmp = "";
		
		// Info properties
		ArrayList<InfoProperty> list = measureMgr.getInfoProperties();
		
		ArrayList<String> labelValues = new ArrayList<String>();

		String labels = "";
		String values = "";
		
		for(InfoProperty infoProperty : list) {
			
			String label = infoProperty.getLabel();
			
			// Properties with an empty label are skipped together with their values.
			if(Strings.getLength(label) == 0) {
				continue;
			}
			
			// Labels
			if(Strings.getLength(labels) == 0) {
				labels = label;
			} else {
				labels = labels + tabSeparator + label;
			}
			
			// Values
			String value = infoProperty.getValue();
			
			if(Strings.getLength(values) == 0) {
				values = value;
			} else {
				values = values + tabSeparator + value;
			}
		}
		
		labelValues.add(labels);	
		labelValues.add(values);
		
		String[] rows = labelValues.toArray(new String[0]);
		
		if(rows != null) {
			for(int i=0; i<rows.length; i++) {
				tmp = tmp + rows[i];
				// The labels form the first row and the values the second, tab-separated, each
				// ending with CRLF. Example: "Length\tArea\r\n12.5\t3.2\r\n".
				tmp = tmp + "\r\n";
			}
		}
		
		copyValue(tmp);
	}
	
	/**
	 * Copy the value into the clipboard
	 */
	public static void copyValue(String value) {
		Message.print("MeasureManager", "Copy to clipboard : " + value);
	
		ClipboardUtil.setString(value);
	}
	
	private boolean isMode2DPossible(int mode) {
		// Returns the 2D capability of the control whose mode matches. A mode that matches no
		// control gives false, and the 2D viewport then stays on its current function.
		if(mode == pointControl.getMode()) {
			return pointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == distanceTriControl.getMode()) {
			return distanceTriControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == polylineControl.getMode()) {
			return polylineControl.isMeasureOnMap2DPossible();
		}

		if(mode == areaFreeControl.getMode()) {
			return areaFreeControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == pointHeightControl.getMode()) {
			return pointHeightControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == pointDropControl.getMode()) {
			return pointDropControl.isMeasureOnMap2DPossible();
		}

		if(mode == pointDropPlaneControl.getMode()) {
			return pointDropPlaneControl.isMeasureOnMap2DPossible();
		}

		if(mode == pointToPlaneControl.getMode()) {
			return pointToPlaneControl.isMeasureOnMap2DPossible();
		}

		if(mode == distanceReflineControl.getMode()) {
			return distanceReflineControl.isMeasureOnMap2DPossible();
		}

		if(mode == distanceBaseControl.getMode()) {
			return distanceBaseControl.isMeasureOnMap2DPossible();
		}

		if(mode == distanceLineControl.getMode()) {
			return distanceLineControl.isMeasureOnMap2DPossible();
		}

		if(mode == area2PointsVerticalControl.getMode()) {
			return area2PointsVerticalControl.isMeasureOnMap2DPossible();
		}

		if(mode == area3PointsHorizontalControl.getMode()) {
			return area3PointsHorizontalControl.isMeasureOnMap2DPossible();
		}

		if(mode == area3PointsVerticalControl.getMode()) {
			return area3PointsVerticalControl.isMeasureOnMap2DPossible();
		}

		if(mode == boxControl.getMode()) {
			return boxControl.isMeasureOnMap2DPossible();
		}

		if(mode == distanceHorizontalControl.getMode()) {
			return distanceHorizontalControl.isMeasureOnMap2DPossible();
		}

		if(mode == distanceVerticalControl.getMode()) {
			return distanceVerticalControl.isMeasureOnMap2DPossible();
		}

		if(mode == perpendicularControl.getMode()) {
			return perpendicularControl.isMeasureOnMap2DPossible();
		}

		if(mode == curve3PointsControl.getMode()) {
			return curve3PointsControl.isMeasureOnMap2DPossible();
		}

		if(mode == curve4PointsControl.getMode()) {
			return curve4PointsControl.isMeasureOnMap2DPossible();
		}

		if(mode == distanceVerticalWithGroundControl.getMode()) {
			return distanceVerticalWithGroundControl.isMeasureOnMap2DPossible();
		}

		if(mode == area4PointsHorizontalWithGroundControl.getMode()) {
			return area4PointsHorizontalWithGroundControl.isMeasureOnMap2DPossible();
		}

		if(mode == areaFreePointsHorizontalWithGroundControl.getMode()) {
			return areaFreePointsHorizontalWithGroundControl.isMeasureOnMap2DPossible();
		}

		if(mode == area3PointsVerticalWithGroundControl.getMode()) {
			return area3PointsVerticalWithGroundControl.isMeasureOnMap2DPossible();
		}

		if(mode == boxWithGroundControl.getMode()) {
			return boxWithGroundControl.isMeasureOnMap2DPossible();
		}

		if(mode == circle2PointsHorizontalControl.getMode()) {
			return circle2PointsHorizontalControl.isMeasureOnMap2DPossible();
		}

		if(mode == circle3PointsHorizontalControl.getMode()) {
			return circle3PointsHorizontalControl.isMeasureOnMap2DPossible();
		}

		if(mode == freeLineControl.getMode()) {
			return freeLineControl.isMeasureOnMap2DPossible();
		}

		if(mode == arc3PointsControl.getMode()) {
			return arc3PointsControl.isMeasureOnMap2DPossible();
		}

		if(mode == perpendicular4PointsControl.getMode()) {
			return perpendicular4PointsControl.isMeasureOnMap2DPossible();
		}

		if(mode == modelBoxControl.getMode()) {
			return modelBoxControl.isMeasureOnMap2DPossible();
		}

		if(mode == area3PointsFreeControl.getMode()) {
			return area3PointsFreeControl.isMeasureOnMap2DPossible();
		}

		if(mode == telcoOperationsLineControl.getMode()) {
			return telcoOperationsLineControl.isMeasureOnMap2DPossible();
		}

		if(mode == telcoOperationsPointControl.getMode()) {
			return telcoOperationsPointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == parallel1PointControl.getMode()) {
			return parallel1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == circle2PointsVerticalControl.getMode()) {
			return circle2PointsVerticalControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == circle3PointsVerticalControl.getMode()) {
			return circle3PointsVerticalControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == curve1PointControl.getMode()) {
			return curve1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == curve2PointsControl.getMode()) {
			return curve2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == ridge1PointControl.getMode()) {
			return ridge1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == ridge2PointsControl.getMode()) {
			return ridge2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == rail3PointsControl.getMode()) {
			return rail3PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == roadMark2PointsControl.getMode()) {
			return roadMark2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == roadMark3PointsControl.getMode()) {
			return roadMark3PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == poleAttachment1PointControl.getMode()) {
			return poleAttachment1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == fence1PointControl.getMode()) {
			return fence1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == fence2PointsControl.getMode()) {
			return fence2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == breakline1PointControl.getMode()) {
			return breakline1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == breakline2PointsControl.getMode()) {
			return breakline2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == linearReference1PointControl.getMode()) {
			return linearReference1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == circle3PointsFreePlaneControl.getMode()) {
			return circle3PointsFreePlaneControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == multipleRidgeControl.getMode()) {
			return multipleRidgeControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == multipleRidgeSnapControl.getMode()) {
			return multipleRidgeSnapControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == circle3PointsFreePlaneCenterControl.getMode()) {
			return circle3PointsFreePlaneCenterControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == crosswalk2PointsControl.getMode()) {
			return crosswalk2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == guardrail1PointControl.getMode()) {
			return guardrail1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == wall2PointsControl.getMode()) {
			return wall2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == pixel3PointsControl.getMode()) {
			return pixel3PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == curveHorizontalControl.getMode()) {
			return curveHorizontalControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == curveFreeVaryingSpacingControl.getMode()) {
			return curveFreeVaryingSpacingControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == curveFreeFixedSpacingControl.getMode()) {
			return curveFreeFixedSpacingControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == multipleCurveControl.getMode()) {
			return multipleCurveControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == tree1PointControl.getMode()) {
			return tree1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == lightCone1PointControl.getMode()) {
			return lightCone1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == rail3PointsSnapControl.getMode()) {
			return rail3PointsSnapControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == angle2LinesControl.getMode()) {
			return angle2LinesControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == angle3PointsControl.getMode()) {
			return angle3PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == box1PointControl.getMode()) {
			return box1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == box2PointsCenterControl.getMode()) {
			return box2PointsCenterControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == box2PointsControl.getMode()) {
			return box2PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == box3PointsControl.getMode()) {
			return box3PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == box4PointsControl.getMode()) {
			return box4PointsControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == box1PointZRangeControl.getMode()) {
			return box1PointZRangeControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == box3PointsZRangeControl.getMode()) {
			return box3PointsZRangeControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == antenna1PointControl.getMode()) {
			return antenna1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == rooftop1PointControl.getMode()) {
			return rooftop1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == multiplePipelineControl.getMode()) {
			return multiplePipelineControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == multiplePipelineSnapControl.getMode()) {
			return multiplePipelineSnapControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == trafficSign1PointControl.getMode()) {
			return trafficSign1PointControl.isMeasureOnMap2DPossible();
		}
		
		if(mode == pole1PointControl.getMode()) {
			return pole1PointControl.isMeasureOnMap2DPossible();
		}
		
		return false;
	}
	
	/**
	 * Activate a measure control
	 * @param mode The measure mode, or null to stop the current measure function.
	 * @param isViewerGroupActive When stopping, set the default functions on the viewers.
	 * @param resetExport Reset the export actions.
	 */
	public final void activatedMeasureControl(String mode, boolean isViewerGroupActive, boolean resetExport) {
			
		// Reset
		doReset(false, resetExport, -1);	
		
		// Clear measure control
		clearMeasureControl();
		
		// doReset and clearMeasureControl have already run above, in that order. The order matters
		// because doReset calls clearResults and fireMeasureObject, and both act on
		// currentControl. If the control were cleared first, the previous control's results would
		// never be cleared, and the reset event would be fired with no control behind it.
		if(mode == null) {
			// Stop the current measure function
			startOrStopMeasure(false, isViewerGroupActive);

		} else {
			
			Message.print("MeasureManager", "Activated measure control : " + mode);
			
			// The mode string is compared with each control's mode written as decimal text, and
			// the first match wins. Each control needs its own mode number for this chain to pick
			// it.
			if(mode.equals("" + pointControl.getMode())) {
				currentControl = pointControl;
			} else if(mode.equals("" + distanceTriControl.getMode())) {
				currentControl = distanceTriControl;
			} else if(mode.equals("" + polylineControl.getMode())) {
				currentControl = polylineControl;
			} else if(mode.equals("" + areaFreeControl.getMode())) {
				currentControl = areaFreeControl;
			} else if(mode.equals("" + pointHeightControl.getMode())) {
				currentControl = pointHeightControl;
			} else if(mode.equals("" + pointDropControl.getMode())) {
				currentControl = pointDropControl;
			} else if(mode.equals("" + pointDropPlaneControl.getMode())) {
				currentControl = pointDropPlaneControl;
			} else if(mode.equals("" + pointToPlaneControl.getMode())) {
				currentControl = pointToPlaneControl;
			} else if(mode.equals("" + distanceReflineControl.getMode())) {
				currentControl = distanceReflineControl;
			} else if(mode.equals("" + distanceBaseControl.getMode())) {
				currentControl = distanceBaseControl;
			} else if(mode.equals("" + distanceLineControl.getMode())) {
				currentControl = distanceLineControl;
			} else if(mode.equals("" + area2PointsVerticalControl.getMode())) {
				currentControl = area2PointsVerticalControl;
			} else if(mode.equals("" + area3PointsHorizontalControl.getMode())) {
				currentControl = area3PointsHorizontalControl;
			} else if(mode.equals("" + area3PointsVerticalControl.getMode())) {
				currentControl = area3PointsVerticalControl;
			} else if(mode.equals("" + boxControl.getMode())) {
				currentControl = boxControl;
			} else if(mode.equals("" + distanceHorizontalControl.getMode())) {
				currentControl = distanceHorizontalControl;
			} else if(mode.equals("" + distanceVerticalControl.getMode())) {
				currentControl = distanceVerticalControl;
			} else if(mode.equals("" + perpendicularControl.getMode())) {
				currentControl = perpendicularControl;
			} else if(mode.equals("" + curve3PointsControl.getMode())) {
				currentControl = curve3PointsControl;
			} else if(mode.equals("" + curve4PointsControl.getMode())) {
				currentControl = curve4PointsControl;
			} else if(mode.equals("" + distanceVerticalWithGroundControl.getMode())) {
				currentControl = distanceVerticalWithGroundControl;
			} else if(mode.equals("" + area4PointsHorizontalWithGroundControl.getMode())) {
				currentControl = area4PointsHorizontalWithGroundControl;
			} else if(mode.equals("" + areaFreePointsHorizontalWithGroundControl.getMode())) {
				currentControl = areaFreePointsHorizontalWithGroundControl;
			} else if(mode.equals("" + area3PointsVerticalWithGroundControl.getMode())) {
				currentControl = area3PointsVerticalWithGroundControl;
			} else if(mode.equals("" + boxWithGroundControl.getMode())) {
				currentControl = boxWithGroundControl;
			} else if(mode.equals("" + circle2PointsHorizontalControl.getMode())) {
				currentControl = circle2PointsHorizontalControl;
			} else if(mode.equals("" + circle3PointsHorizontalControl.getMode())) {
				currentControl = circle3PointsHorizontalControl;
			} else if(mode.equals("" + freeLineControl.getMode())) {
				currentControl = freeLineControl;
			} else if(mode.equals("" + arc3PointsControl.getMode())) {
				currentControl = arc3PointsControl;
			} else if(mode.equals("" + perpendicular4PointsControl.getMode())) {
				currentControl = perpendicular4PointsControl;
			} else if(mode.equals("" + modelBoxControl.getMode())) {
				currentControl = modelBoxControl;
			} else if(mode.equals("" + area3PointsFreeControl.getMode())) {
				currentControl = area3PointsFreeControl;
			} else if(mode.equals("" + telcoOperationsLineControl.getMode())) {
				currentControl = telcoOperationsLineControl;
			} else if(mode.equals("" + telcoOperationsPointControl.getMode())) {
				currentControl = telcoOperationsPointControl;
			} else if(mode.equals("" + parallel1PointControl.getMode())) {
				currentControl = parallel1PointControl;
			} else if(mode.equals("" + circle2PointsVerticalControl.getMode())) {
				currentControl = circle2PointsVerticalControl;
			} else if(mode.equals("" + circle3PointsVerticalControl.getMode())) {
				currentControl = circle3PointsVerticalControl;
			} else if(mode.equals("" + curve1PointControl.getMode())) {
				currentControl = curve1PointControl;
			} else if(mode.equals("" + curve2PointsControl.getMode())) {
				currentControl = curve2PointsControl;
			} else if(mode.equals("" + ridge1PointControl.getMode())) {
				currentControl = ridge1PointControl;
			} else if(mode.equals("" + ridge2PointsControl.getMode())) {
				currentControl = ridge2PointsControl;
			} else if(mode.equals("" + rail3PointsControl.getMode())) {
				currentControl = rail3PointsControl;
			} else if(mode.equals("" + roadMark2PointsControl.getMode())) {
				currentControl = roadMark2PointsControl;
			} else if(mode.equals("" + roadMark3PointsControl.getMode())) {
				currentControl = roadMark3PointsControl;
			} else if(mode.equals("" + poleAttachment1PointControl.getMode())) {
				currentControl = poleAttachment1PointControl;
			} else if(mode.equals("" + fence1PointControl.getMode())) {
				currentControl = fence1PointControl;
			} else if(mode.equals("" + fence2PointsControl.getMode())) {
				currentControl = fence2PointsControl;
			} else if(mode.equals("" + breakline1PointControl.getMode())) {
				currentControl = breakline1PointControl;
			} else if(mode.equals("" + breakline2PointsControl.getMode())) {
				currentControl = breakline2PointsControl;
			} else if(mode.equals("" + linearReference1PointControl.getMode())) {
				currentControl = linearReference1PointControl;
			} else if(mode.equals("" + circle3PointsFreePlaneControl.getMode())) {
				currentControl = circle3PointsFreePlaneControl;
			} else if(mode.equals("" + multipleRidgeControl.getMode())) {
				currentControl = multipleRidgeControl;
			} else if(mode.equals("" + multipleRidgeSnapControl.getMode())) {
				currentControl = multipleRidgeSnapControl;
			} else if(mode.equals("" + circle3PointsFreePlaneCenterControl.getMode())) {
				currentControl = circle3PointsFreePlaneCenterControl;
			} else if(mode.equals("" + crosswalk2PointsControl.getMode())) {
				currentControl = crosswalk2PointsControl;
			} else if(mode.equals("" + guardrail1PointControl.getMode())) {
				currentControl = guardrail1PointControl;
			} else if(mode.equals("" + wall2PointsControl.getMode())) {
				currentControl = wall2PointsControl;
			} else if(mode.equals("" + pixel3PointsControl.getMode())) {
				currentControl = pixel3PointsControl;
			} else if(mode.equals("" + curveHorizontalControl.getMode())) {
				currentControl = curveHorizontalControl;
			} else if(mode.equals("" + curveFreeVaryingSpacingControl.getMode())) {
				currentControl = curveFreeVaryingSpacingControl;
			} else if(mode.equals("" + curveFreeFixedSpacingControl.getMode())) {
				currentControl = curveFreeFixedSpacingControl;
			} else if(mode.equals("" + multipleCurveControl.getMode())) {
				currentControl = multipleCurveControl;
			} else if(mode.equals("" + tree1PointControl.getMode())) {
				currentControl = tree1PointControl;
			} else if(mode.equals("" + lightCone1PointControl.getMode())) {
				currentControl = lightCone1PointControl;
			} else if(mode.equals("" + rail3PointsSnapControl.getMode())) {
				currentControl = rail3PointsSnapControl;
			} else if(mode.equals("" + angle2LinesControl.getMode())) {
				currentControl = angle2LinesControl;
			} else if(mode.equals("" + angle3PointsControl.getMode())) {
				currentControl = angle3PointsControl;
			} else if(mode.equals("" + box1PointControl.getMode())) {
				currentControl = box1PointControl;
			} else if(mode.equals("" + box2PointsCenterControl.getMode())) {
				currentControl = box2PointsCenterControl;
			} else if(mode.equals("" + box2PointsControl.getMode())) {
				currentControl = box2PointsControl;
			} else if(mode.equals("" + box3PointsControl.getMode())) {
				currentControl = box3PointsControl;
			} else if(mode.equals("" + box4PointsControl.getMode())) {
				currentControl = box4PointsControl;
			} else if(mode.equals("" + box1PointZRangeControl.getMode())) {
				currentControl = box1PointZRangeControl;
			} else if(mode.equals("" + box3PointsZRangeControl.getMode())) {
				currentControl = box3PointsZRangeControl;
			} else if(mode.equals("" + antenna1PointControl.getMode())) {
				currentControl = antenna1PointControl;
			} else if(mode.equals("" + rooftop1PointControl.getMode())) {
				currentControl = rooftop1PointControl;
			} else if(mode.equals("" + multiplePipelineControl.getMode())) {
				currentControl = multiplePipelineControl;
			} else if(mode.equals("" + multiplePipelineSnapControl.getMode())) {
				currentControl = multiplePipelineSnapControl;
			} else if(mode.equals("" + trafficSign1PointControl.getMode())) {
				currentControl = trafficSign1PointControl;
			} else if(mode.equals("" + pole1PointControl.getMode())) {
				currentControl = pole1PointControl;
			}
							
			// The last measurement is cleared so that a newly started function does not inherit
			// the previous function's last point. lastViewer is kept.
			lastViewerMeasurement = null;
			
			// The measure is marked active before the viewers are switched, because
			// canStopMeasurement returns false while it is inactive.
			setMeasureActive(true);
			
			startOrStopMeasure(true, true);
			
			repaintAllViewers(false, false);
		}
	}
	
	/**
	 * Clear measure control
	 */
	public final void clearMeasureControl() {
		currentControl = null;
	}
	
	/**
	 * Get type of current measure control
	 * @return
	 */
	public final int getType() {
		if(currentControl == null) {
			return MeasureControlType.NOTHING;
		}
		
		return currentControl.getType();
	}
	
	public final int getMeasureType() {
		if(currentControl == null) {
			return 0;
		}
		
		return currentControl.getMeasureType();
	}

	/**
	 * Get the mode name of current measure control
	 */
	public final int getMode() {
		if(currentControl == null) {
			return 0;
		}
		
		return currentControl.getMode();
	}
	
	/**
	 * Get the description
	 */
	public final String getDescription() {
		if(currentControl == null) {
			return "";
		}
		
		return currentControl.getDescription();
	}
	
	/**
	 * Get info properties
	 * @return
	 */
	public final ArrayList<InfoProperty> getInfoProperties() {
		if(currentControl == null) {
			return getDefaultInfoProperties();
		}
		
		ArrayList<InfoProperty> list = currentControl.getInfoProperties(averageError, isMeasureIn1Viewer());
		// A control that returns no properties falls back to the placeholders too.
		if(list == null) {
			return getDefaultInfoProperties();
		}
		
		return list;
	}

	/**
	 * Show always that the measurement should be stopped ?
	 * @return
	 */
	public final boolean showAlwaysStopMeasurement() {
		int mode = getMode();
		if(mode == 60) {
			return true;
		}

		return false;
	}
	
	/**
	 * Does the measure control accept click events ?
	 */
	public final boolean acceptsMeasureClick() {
		if(currentControl == null) {
			return false;
		}
		
		return currentControl.acceptsMeasureClick();
	}
	
	/**
	 * Clear results
	 * 
	 * @param lines The number of lines to remove.
	 */
	public final void clearResults(int lines) {
		if(currentControl != null) {
			currentControl.clearResults(lines);
		}
		
		// Only a negative count, which means a full clear, resets the bounds coordinate.
		if (lines < 0) {
			// Reset the bounds coordinate (linear reference)
			setBoundsCoordinate(null);
		}
	}
	
	/**
	 * Has results ?
	 */
	public final boolean hasResults() {
		if(currentControl == null) {
			return false;
		}
		
		return currentControl.hasResults();
	}
	
	public final void drawMeasurement(final Graphics2D graphics2D, ViewerComponent viewerComponent, 
			ViewProjection projection, String viewCRS, 
			OPoint3D size, Point pixel, 
			Rectangle clipRect, final GraphicAttributes attributes) {

		// Nothing is drawn without a current control. The point measurements are shared across
		// viewers, while the viewer measurements are only those of this component.
		if(currentControl != null) {
			PointMeasurement[] pointMeasurements = getPointMeasurements();
			ViewerMeasurement[] viewerMeasurements = getViewerMeasurements(viewerComponent);
			
			// Graphic attributes (clone)
			GraphicAttributes tmpAttributes = attributes;
			ExportObject selectedExportObject = getSelectedExportObject();
			if(selectedExportObject != null) {
				// While an export object is selected, the red overrides are applied to
				// attributes.copy() and not to the passed attributes.
				tmpAttributes = attributes.copy();
				
				tmpAttributes.setExternImageOverlayOnRed();
				tmpAttributes.setExternColorOnRed();
				tmpAttributes.setExternImageScaleOnRed();
			}
			
			currentControl.drawMeasurement(graphics2D, viewerComponent, 
					pointMeasurements, viewerMeasurements, 
					projection, viewCRS, 
					size, pixel, clipRect, tmpAttributes,
					isCtrlKeyPressed(), isShiftKeyPressed(), isAltKeyPressed());
		}
	}

	/**
	 * Draw the (selected) linear reference
	 * 
	 * @param g2d The 2D graphics of the viewer (map or 3D window).
	 * @param definition The view definition (projection and other attributes).
	 */
	public final void drawLinearReference(Graphics2D g2d, ViewDefinition definition) {
		if(linearReference == null) {
			return;
		}

		ViewProjection projection = definition.getProjection();
		String crs = projection.getCRS();

		// Graphic attributes (base)
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();
		
		// Draw the linear reference
		linearReference.drawMeasurement(g2d, projection, crs, tmpAttributes);
	}

	/**
	 * Get CRS
	 */
	public final String getCRS() {
		if(currentControl == null) {
			return null;
		}
		
		return currentControl.getCRS();
	}

	/**
	 * Can stop the measurement ?
	 */
	public final boolean canStopMeasurement() {
		if(currentControl == null) {
			return false;
		}
		
		// A measurement that is no longer active cannot be stopped, even if the control would
		// allow it.
		if(!getMeasureActive()) {
			return false;
		}
		
		return currentControl.canStopMeasurement();
	}
	
	/**
	 * Is measure function possible on a map 2D ?
	 */
	public final boolean isMeasureOnMap2DPossible() {
		if(currentControl == null) {
			return false;
		}
		
		return currentControl.isMeasureOnMap2DPossible();
	}
	
	/**
	 * Get measure map 2D actions (enabled/disabled)
	 */
	public final Measure2DActions getMeasureMap2Actions() {
		Measure2DActions actions = new Measure2DActions();
		
		if(currentControl == null) {
			return actions;
		}

		currentControl.getMeasureMap2Actions(actions);
		
		return actions;
	}
	
	/**
	 * Draw on a map 2D
	 */
	public final void drawOnMap2D(final Graphics2D g2d, PointMeasurement[] measurements, 
			ViewDefinition view, AffineTransform transform, 
			OPoint3D mouse) {
		
		if(currentControl == null) {
			return;
		}
		
		// Graphic attributes (base)
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();

		// Draw on a map 2D
		currentControl.drawOnMap2D(g2d, measurements, view, transform, mouse, tmpAttributes);
	}
	
	/**
	 * Draw the linear reference on a map 2D
	 * @param g2d
	 * @param definition
	 * @param transform
	 */
	public final void drawLinearReferenceOnMap2D(Graphics2D g2d, ViewDefinition definition, AffineTransform transform) {
		if(linearReference == null) {
			return;
		}

		// Graphic attributes (base)
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();
		
		linearReference.drawOnMap2D(g2d, definition, transform,tmpAttributes);
	}
	
	/**
	 * Set the clip box
	 */
	public final void setClipBox(double range) {
		if(linearReference != null) {
			linearReference.setClipBox(range);
		}
	}
	
	/**
	 * Get spatial object with result 
	 * @return
	 */
	public final MeasureObject getSpatialObject(String crs) {
		// Without a given CRS, the first data-or-view CRS is used. The result is null when none
		// can be found.
		if(crs == null) {
			String[] arrayCRS = getDataOrViewCRS();
			if(arrayCRS != null) {
				crs = arrayCRS[0];
			}
		}
		
		if(currentControl == null) {
			return null;
		}
		
		if(crs == null) {
			return null;
		}
		
		return currentControl.getSpatialObject(crs);
	}
	
	public final MeasureObject getSpatialObject2(int index, String crs) {
		if(currentControl == null) {
			return null;
		}
		
		return currentControl.getSpatialObject2(index, crs);
	}
	
	/**
	 * Get spatial object with result 
	 * @return
	 */
	public final ArrayList<MeasureObject> getSpatialObjects(int type, String geom) {
		if(currentControl == null) {
			return null;
		}
		
		return currentControl.getSpatialObjects(type, geom);
	}
	
	/**
	 * Get the detected features
	 */
	public final ArrayList<MeasureObject> getDetectedFeatures() {
		if(currentControl == null) {
			return null;
		}
		
		return currentControl.getDetectedFeatures();
	}
	
	/**
	 * Check measure control when measure in 2 viewers
	 * @param viewerMeasurements
	 */
	public final boolean checkMeasureControlWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		if(currentControl == null) {
			return false;
		}
		
		boolean result = currentControl.checkWhenMeasureIn2Viewers(viewerMeasurements);
		
		return result;
	}

	/**
	 * Can replace measure handle
	 * @param component
	 * @param event
	 * @return
	 */
	public final boolean canReplaceMeasureHandle(ViewerComponent component, MouseEvent event) {
		if(currentControl == null) {
			return false;
		}
		
		// Only non-pixel types need a cursor position under the mouse before a handle can be
		// replaced.
		if (!isPixelType()) {
			ViewCursorPosition p = DrawUtil.getCursorPosition(component, event.getX(), event.getY());
			if (p == null) {
				return false;
			}
		}
		
		ViewerMeasurement[] measures = viewerMeasurements.toArray(new ViewerMeasurement[0]);
		boolean result = currentControl.canReplaceMeasureHandle(component, measures, event);
		
		return result;
	}
	
	/**
	 * Replace measure handle
	 * @param component
	 * @param event
	 */
	public final void replaceMeasureHandle(ViewerComponent component, MouseEvent event) {
		if(currentControl == null) {
			return;
		}
		
		ViewerMeasurement[] measures = viewerMeasurements.toArray(new ViewerMeasurement[0]);
		currentControl.replaceMeasureHandle(component, measures, event);
	}
	
	/**
	 * Can remove measure handle
	 * @param component
	 * @param event
	 * @return
	 */
	public final boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent event) {
		if(currentControl == null) {
			return false;
		}

		ViewCursorPosition p = DrawUtil.getCursorPosition(component, event.getX(), event.getY());
		if(p == null) {
			return false;
		}
		
		boolean result = currentControl.canRemoveMeasureHandle(component, event);
		
		return result;
	}
	
	/**
	 * Remove measure handle
	 * @param component
	 * @param event
	 */
	public final void removeMeasureHandle(ViewerComponent component, MouseEvent event) {
		if(currentControl == null) {
			return;
		}
		
		currentControl.removeMeasureHandle(component, event);
	}
	
	/**
	 * Can stop measurement after double-click ?
	 * @return
	 */
	public final boolean canStopMeasurementAfterDoubleClick() {
		if(currentControl == null) {
			return false;
		}
		
		List<PointMeasurement> measures = getPointMeasurementsList();
		
		return currentControl.canStopMeasurementAfterDoubleClick(measures);
	}
	
	/**
	 * Above line segment ?
	 * @return
	 */
	public final boolean aboveLineSegment(ViewerComponent component, MouseEvent event) {
		if(currentControl == null) {
			return false;
		}
		
		ViewerMeasurement[] measures = viewerMeasurements.toArray(new ViewerMeasurement[0]);
		
		return currentControl.aboveLineSegment(component, measures, event);
	}
	
	/**
	 * Add a point when above line segment
	 * @return
	 */
	public final boolean addPointWhenAboveLineSegment(MapViewer viewer, MouseEvent event) {
		if(currentControl == null) {
			return false;
		}
		
		ViewerMeasurement[] measures = viewerMeasurements.toArray(new ViewerMeasurement[0]);
		
		return currentControl.addPointWhenAboveLineSegment(viewer, measures, event);
	}
	
	/**
	 * It is saved
	 */
	public final void setSaved() {
		if(currentControl == null) {
			return;
		}
		
		currentControl.setSaved();
	}
	
	/**
	 * Is saved ?
	 * @return
	 */
	public final boolean isSaved() {
		if(currentControl == null) {
			return false;
		}
		
		return currentControl.isSaved();
	}
	
	/**
	 * Set the new spatial object
	 * 
	 * @param crs The object CRS
	 * @param spatialObject The spatial object
	 **/
	public final void setNewSpatialObject(String crs, SpatialObject spatialObject) {
		if(currentControl == null) {
			return;
		}
		
		if(crs == null || spatialObject == null) {
			return;
		}
		
		// Both start() and a non-null CRS and object are needed before the control receives the
		// object.
		Message.print("MeasureManager", "SET NEW SPATIAL OBJECT : " + currentControl.getDescription());
		
		currentControl.setNewSpatialObject(crs, spatialObject);
	}
	
	/**
	 * Changed measure options
	 */
	public final void changedMeasureOptions() {
		if(currentControl == null) {
			return;
		}
		
		currentControl.changedMeasureOptions();
		
		repaintAllViewers(false, false);
	}
	
	/**
	 * Get the display box
	 */
	public final SpatialBox getDisplayBox(String crs) {
		if(currentControl == null) {
			return null;
		}
		
		return currentControl.getDisplayBox(crs);
	}
	
	/**
	 * Set the display box
	 */
	public final void setDisplayBox(SpatialBox box) {
		if(currentControl == null) {
			return;
		}
		
		if(box == null) {
			return;
		}
		
		currentControl.setDisplayBox(box);
	}

	/**
	 * Create point cloud selection
	 */
	public final void createPointCloudSelection() {
		if(currentControl == null) {
			return;
		}
		
		currentControl.createPointCloudSelection();
	}
	
	public final DisplayHotspotList getDisplayHandles(String crs) {
		if(currentControl == null) {
			return null;
		}
		
		return currentControl.getDisplayHandles(crs);
	}
	
	/**
	 * Get attribute formula
	 * @return
	 */
	public final Double getAttributeFormula(int udtype, String unit) {
		if(currentControl == null) {
			return null;
		}
		
		Message.print("MeasureManager", "GET ATTRIBUTE FORMULA : " + udtype + " (" + unit + ")");
		
		// The udtypes 14, 24 and 36 give the Y average error, 15, 25 and 37 the Z error, and 16,
		// 26 and 38 the X error. They are computed from all point measurements in the requested
		// unit, without going through the control or the unit conversion below. They still return
		// null when there is no current control, because that check comes first.
		if(udtype == MeasureAttributeFunction.POINT1_ERROR_XY) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "y");
			return new Double(v);
		}
		
		if(udtype == MeasureAttributeFunction.POINT1_ERROR_Z) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "z");
			return new Double(v);
		}
		if(udtype == MeasureAttributeFunction.POINT1_ERROR_XYZ) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "x");
			return new Double(v);
		}
		
		if(udtype == MeasureAttributeFunction.POINT2_ERROR_XY) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "y");
			return new Double(v);
		}
		
		if(udtype == MeasureAttributeFunction.POINT2_ERROR_Z) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "z");
			return new Double(v);
		}
		if(udtype == MeasureAttributeFunction.POINT2_ERROR_XYZ) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "x");
			return new Double(v);
		}
		
		if(udtype == MeasureAttributeFunction.DISTANCE_ERROR_XY) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "y");
			return new Double(v);
		}
		
		if(udtype == MeasureAttributeFunction.DISTANCE_ERROR_Z) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "z");
			return new Double(v);
		}
		if(udtype == MeasureAttributeFunction.DISTANCE_ERROR_XYZ) {
			double v = MeasureUtil.getAverageError2(unit, getPointMeasurementsList(), "x");
			return new Double(v);
		}
		
		Double value = currentControl.getAttributeFormula(udtype, unit, lastViewer);
		if(value == null) {
			return null;
		}
		
		// A negative unit type means the value has no unit to convert, so the control's value is
		// returned unchanged.
		int type = MeasureAttributeFunction.getUnitType(udtype);
		if(type < 0) {
			return value;
		}
		
		// Get new value
		return UnitManager.getNewValue(type, value, unit);
	}

	/**
	 * Get attribute formula integer
	 * @param udtype
	 * @return
	 */
	public final Integer getAttributeFormulaInt(int udtype) {
		if(currentControl == null) {
			return null;
		}
				
		Message.print("MeasureManager", "GET ATTRIBUTE FORMULA (integer) : " + udtype);
		
		return currentControl.getAttributeFormulaInt(udtype);
	}
	
	/**
	 * Set labels
	 */
	public final void setLabels() {
		if(currentControl == null) {
			return;
		}
		
		if(!hasResults()) {
			return;
		}
		
		// Set labels
		currentControl.setLabels();
	}
	
	/**
	 * Get pixel points
	 * @return
	 */
	public final ArrayList<OPoint3D> getPixelPoints() {
		if(currentControl == null) {
			return null;
		}
		
		return currentControl.getPixelPoints();
	}
 	
	/**
	 * Is measure function area ?
	 * @return
	 */
	public final boolean isMeasureFunctionArea() {
		int measureType = getMeasureType();
		// Measure type 6 is area, 5 line, 1 point and 7 box, as the checks below show.
		if(measureType == 6) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is measure function line ?
	 * @return
	 */
	public final boolean isMeasureFunctionLine() {
		int measureType = getMeasureType();
		if(measureType == 5) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is measure function point ?
	 * @return
	 */
	public final boolean isMeasureFunctionPoint() {
		int measureType = getMeasureType();
		if(measureType == 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is measure function box ?
	 * @return
	 */
	public final boolean isMeasureFunctionBox() {
		int measureType = getMeasureType();
		if(measureType == 7) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Format ordinate (readability)
	 * @param value
	 * @return
	 */
	public final String formatOrdinate(double value, int numberOfDigits) {
		// The limit only ever lowers the digit count. With maxDecimals 2, a request for 3 digits
		// gives 2 and a request for 1 stays 1.
		if(limitDecimals) {
			numberOfDigits = Math.min(numberOfDigits, this.maxDecimals);
		}
		
		return Numbers.doubleToString(value, numberOfDigits);
	}
	
	/**
	 * Get unit value 1
	 */
	public final String getUnitValue1(double value, int numberOfDigits, boolean convertToDisplayUnit) {
		if(limitDecimals) {
			numberOfDigits = Math.min(numberOfDigits, this.maxDecimals);
		}
		
		return unitConversion.getUnitValue(value, numberOfDigits, convertToDisplayUnit);
	}
	
	/**
	 * Format unit value 1
	 * @param value
	 * @param convertToDisplayUnit
	 * @return
	 */
	public final String formatUnitValue1(double value, int numberOfDigits, boolean convertToDisplayUnit) {
		if(limitDecimals) {
			numberOfDigits = Math.min(numberOfDigits, this.maxDecimals);
		}
		
		return unitConversion.formatUnitValue(value, numberOfDigits, convertToDisplayUnit);
	}
	
	/**
	 * Get unit value 2
	 */
	public final String getUnitValue2(double value, int numberOfDigits, boolean convertToDisplayUnit) {
		if(limitDecimals) {
			numberOfDigits = Math.min(numberOfDigits, this.maxDecimals);
		}
		
		return unitConversion.getUnitValue2(value, numberOfDigits, convertToDisplayUnit);
	}
	
	/**
	 * Get unit value 2 (length)
	 * @param path
	 * @param value
	 * @return
	 */
	public final double getUnitValue_2(SPath path, ArrayList<OPoint3D> pixels, double value) {
		return unitConversion.getUnitValue_2(path, pixels, value);
	}
	
	/**
	 * Format unit value 2
	 */
	public final String formatUnitValue2(double value, int numberOfDigits, boolean convertToDisplayUnit) {
		if(limitDecimals) {
			numberOfDigits = Math.min(numberOfDigits, this.maxDecimals);
		}
		
		return unitConversion.formatUnitValue2(value, numberOfDigits, convertToDisplayUnit);
	}
	
	/**
	 * Get unit value 3
	 */
	public final double getUnitValue3(double value) {
		return unitConversion.getUnitValue3(value);
	}
	
	/**
	 * Format unit value 3
	 */
	public final String formatUnitValue3(double value, int numberOfDigits, boolean convertToDisplayUnit) {
		if(limitDecimals) {
			numberOfDigits = Math.min(numberOfDigits, this.maxDecimals);
		}
		
		return unitConversion.formatUnitValue3(value, numberOfDigits, convertToDisplayUnit);
	}
	
	/**
	 * Get Z-value
	 */
	public final double getZValue(double value) {
		return unitConversion.getZValue(value, getCRSForCheckZValue());
	}
	
	public static ArrayList<InfoProperty> getDefaultInfoProperties() {
		ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
		
		// Add the minimum number
		for(int i=0; i<MAX_LABELS_RESULT; i++) {
			list.add(InfoProperty.getDefaultInfoProperty());
		}
		
		return list;
	}

	/**
	 * The view function manager is now the active function.
	 * 
	 * @param fnMgr The associated function manager.
	 */
	@Override
	public final void activatedFunction(ViewportFunctionManager fnMgr) throws Exception {
		ViewportFunction activeFunction = fnMgr.getActiveFunction();
		
		// The function 'Busy cursor' doesn't correspond to a new input and should be ignored.
		if(activeFunction instanceof BusyCursorFunction) {
			// The busy cursor is only a temporary function while work is running, so switching to
			// it must not drop measurements.
			return;
		}
		
		// Reset
		if(!hasResults()) {
			
			// The manager of the view functions  
			if(activeFunction != measureFunction3D) {
				MapViewer[] viewers = getViewers();
				for(int i=0; i<viewers.length; i++) {
					MapViewer viewer = viewers[i];
					
					// Only points from viewers whose active function is no longer the 3D measure
					// function are removed. A repaint follows each removal.
					if(viewer.getActiveFunction() != measureFunction3D) {
						viewerMeasurements = MeasureUtil.removeViewerMeasurements(viewerMeasurements, viewer.getViewComponent());
						
						repaintAllViewers(false, false);
					}
				}
			}
		}
	}
	
	/**
	 * The view function manager is no more the active function.
	 * @param fnMgr The associated function manager.
	 */
	@Override
	public final void deactivatingFunction(ViewportFunctionManager fnMgr) throws Exception {
		ViewportFunction activeFunction = fnMgr.getActiveFunction();
		
		if(activeFunction == measureFunction3D) {
			// Is not the active function
			MeasureListener[] listeners = measureListeners.toArray(new MeasureListener[0]);
			for(MeasureListener listener : listeners) {
				listener.deactivatingMeasureFunction(this);
			}
		}
	}

	/**
	 * A function of the view function manager is triggering.
	 * @param functionMgr The associated function manager.
	 */
	@Override
	public final void triggeringFunction(ViewportFunctionManager functionMgr) throws Exception {
	}
	
	/**
	 * The ground height property has changed.
	 */
	@Override
	public final void changedGroundHeight() {
		
		// Refresh the line string
		refreshLinearReferencing();
	}
	
	/**
	 * The viewers in the group of viewers have changed.
	 * @param viewerGroup The group of viewers.
	 */
	@Override
	public final void changedViewers(ViewerGroup viewerGroup) {
	}

	/**
	 * A new viewer was added to this group of viewers.
	 * @param viewerGroup The group of viewers.
	 * @param viewer The added viewer.
	 */
	@Override
	public final void addedViewer(ViewerGroup viewerGroup, MapViewer viewer) {
		
		// Add the 3D measure function
		BasicFunctionGroup basicFnGroup = findStandardGroup(viewer);
		basicFnGroup.addFunction(measureFunction3D);
		
		// In this case, we have to test if the measure is active and if yes to set the functionManager of the viewer.
		if(measureFunction3D.isActive()) {
			viewer.getViewFunctionManager().setActiveFunction(measureFunction3D);
		}
	}

	/**
	 * A viewer was removed from this group of viewers.
	 * @param viewerGroup The group of viewers.
	 * @param viewer The removed viewer.
	 */
	@Override
	public final void removedViewer(ViewerGroup viewerGroup, MapViewer viewer) {

		// Remove the 3D measure function
		BasicFunctionGroup basicFnGroup = findStandardGroup(viewer);
		basicFnGroup.removeFunction(measureFunction3D);
	}
	
	/**
	 * Fill in the list of URL links
	 * @param urlContent The content where we should find all image objects with URL and their image descriptions.
	 * @return True, if the URL links were loaded successfully, otherwise an error has occurred.
	 */
	public final boolean fillInListWithURLLinks(String urlContent) {
		// Returns the result of the URL manager and logs it.
		boolean isValid = urlManager.fillInListWithURLLinks(urlContent);
		
		Message.print("MeasureManager", "Get URL links : " + isValid);
		
		return isValid;
	}
	
	/**
	 * Add a new URL link.
	 * @param url The URL of the new link.
	 * @param library The path of the new URL link in a library.
	 * @return True, if a link has been added into a library, otherwise an internal error has occurred.
	 */
	public final boolean addNewUrlLink(String url, String library) {
		ImageSymbol image = urlManager.addNewUrlLink(url, library);
		
		// The viewers are only repainted when a link was actually added.
		if(image != null) {
			repaintAllViewers(false, false);
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Get name of the image library from the URL.
	 * @param url The URL of the image.
	 * @return The path of the image library.
	 */
	public final String getLibraryName(String url) {
		return urlManager.getLibraryName(url);
	}
	
	/**
	 * Get the list of image library names.
	 * @return The list of image library names.
	 */
	public final String[] getListLibraryNames() {
		return urlManager.getListLibraryNames();
	}
	
	/**
	 * Get the list of icons for this library name.
	 * @param libraryName The library name of the image.
	 * @return An array of image symbols.
	 */
	public final ImageSymbol[] getListIcons(String libraryName) {
		return urlManager.getListIcons(libraryName);
	}
	
	/**
	 * Get (thumb) image of the URL
	 * @param url Get the image of this URL.
	 * @return The image of this URL.
	 */
	public final Image getUrlImage(String url) {
		return urlManager.getUrlImage(url);
	}
	
	/**
	 * Has list with icons ?
	 * @param libraryName The library name.
	 * @return True, if there are icons available, otherwise false.
	 */
	public final boolean hasListWithIcons(String libraryName) {
		return urlManager.hasListWithIcons(libraryName);
	}
	
	/**
	 * Get selected URL link
	 * @return
	 */
	public final String getUrl(String librabyName) {
		return urlManager.getUrl(librabyName);
	}
	
	/**
	 * Get measure model manager
	 */
	public final MeasureModelManager getMeasureModelManager() {
		return modelManager;
	}
	
	/**
	 * Get 3D models
	 */
	public final ArrayList<Measure3DModel> get3DModels() {
		return modelManager.get3DModels();
	}
	
	/**
	 * Get 3D model thumbnail
	 */
	public final Image get3DModelThumbnail(String thumbnailURI) {
		return modelManager.get3DModelThumbnail(thumbnailURI);
	}
	
	/**
	 * Check symbol placement
	 * @param viewer
	 * @param viewBox
	 * @param alias
	 * @param id
	 */
	public final void checkSymbolPlacement(MapViewer viewer, SpatialBox viewBox, String alias, String id) {
		if(id == null) {
			return;
		}
		
		// A null alias means the placement is removed rather than added.
		if(alias == null) {
			// Remove placement
			modelManager.removeSymbolPlacement(viewer, id);
			return;
		}
		
		// Add a symbol placement
		modelManager.addSymbolPlacement(viewer, viewBox, alias, id);
	}
	
	/**
	 * Add symbol placement
	 * @param spatialObject
	 * @param alias
	 * @param id
	 */
	public final void addSymbolPlacement(CRSSpatialObject spatialObject, String alias, String id) {
		if(id == null || alias == null) {
			return;
		} 
		
		MapViewer viewer = getGLViewer();
		if(viewer == null) {
			return;
		}
		
		// Box annotation
		SpatialPoint point = (SpatialPoint) spatialObject.getObject();
		SpatialBox viewBox = DrawBoxUtil.getSpatialBoxAnnotations(point, spatialObject.getCRS(), viewer.getViewCRS());
		
		// Add symbol placement
		modelManager.addSymbolPlacement(viewer, viewBox, alias, id);
	}
	
	/**
	 * Delete symbol placement
	 * @param id
	 */
	public final void deleteSymbolPlacement(String id) {
		if(id == null) {
			return;
		}

		Message.print("MeasureManager", "Remove symbol placement id : " + id);
		
		// Remove
		modelManager.removeSymbolPlacement(null, id);
	}

	/**
	 * Set symbol placement box
	 * @param spatialBox
	 */
	public final void setTransform(SpatialBox spatialBox) {
		// Placement ID
		String placementId = getMeasureGraphicAttributes().getGraphicAttributes().getSymbolPlacementId();
		
		// Check placement ID
		if(placementId == null) {
			return;
		}
		
		modelManager.setTransform(spatialBox, placementId);
	}

	/**
	 * Is 1 click draw mode
	 * @return
	 */
	public final boolean is1ClickDrawMode() {
		if(drawMode == MODE_1CLICK) {
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Is 2 clicks draw mode
	 * @return
	 */
	public final boolean is2ClicksDrawMode() {
		if(drawMode == MODE_2CLICKS) {
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Is 3 clicks draw mode
	 * @return
	 */
	public final boolean is3ClicksDrawMode() {
		if(drawMode == MODE_3CLICKS) {
			return true;
		} 
		
		return false;
	}

	/**
	 * Set the draw mode 
	 * @param drawMode 1, 2 or 3
	 */
	public final void setDrawMode(int drawMode) {
		this.drawMode = drawMode;
	}
	
	/**
	 * Set the 3D measure select context
	 * @param context
	 */
	public final void setMeasureSelectContext3D(MeasureSelectContext3D context) {
		this.selectContext3D = context;
	}
	
	/**
	 * Try to select on the viewer with this point
	 * @param viewer
	 * @param p
	 */
	public final void tryToSelect(MapViewer viewer, Point p) {
		if(this.selectContext3D != null) {
			selectContext3D.tryToMeasureSelect(viewer, p);
		}
	}

	/**
	 * Clear the selection (without REPAINT)
	 */
	public final void clearSelection() {
		if(this.selectContext3D != null) {
			selectContext3D.clearMeasureSelection();
		}
	}
	
	/**
	 * Has selection ?
	 */
	public final boolean hasSelection() {
		if(this.selectContext3D != null) {
			boolean hasMeasureSelection = selectContext3D.hasMeasureSelection();
			return hasMeasureSelection;
		}
		
		return false;
	}

	/**
	 * Do the selection
	 */
	public final void doSelect() {
		if(this.selectContext3D != null) {
			 selectContext3D.doMeasureSelect();
		}
	}
	
	/**
	 * Set the 2D measure select context
	 * @param context
	 */
	public final void setMeasureSelectContext2D(MeasureSelectContext2D context) {
		this.selectContext2D = context;
	}

	/**
	 * Try to select on Map 2D with this point.
	 * @param p
	 */
	public final void tryToSelectOnMap2D(Point p) {
		if(this.selectContext2D != null) {
			selectContext2D.tryToMeasureSelectOnMap2D(p);
		}
	}

	/**
	 * Clear the selection (without REPAINT)
	 */
	public final void clearSelectionOnMap2D() {
		if(this.selectContext2D != null) {
			selectContext2D.clearMeasureSelectionOnMap2D();
		}
	}
	
	/**
	 * Has selection ?
	 */
	public final boolean hasSelectionOnMap2D() {
		if(this.selectContext2D != null) {
			boolean hasMeasureSelection = selectContext2D.hasMeasureSelectionOnMap2D();
			return hasMeasureSelection;
		}
		
		return false;
	}

	/**
	 * Do the selection
	 */
	public final void doSelectOnMap2D() {
		if(this.selectContext2D != null) {
			 selectContext2D.doMeasureSelectOnMap2D();
		}
	}
	
	/**
	 * Get buffer pixel position
	 */
	public final Coord2dDouble getBufferPixelPosition(MapViewer viewer, CRSCoordinate world) {
		
		// Listeners are asked in registration order, and the first non-null answer wins.
		for(int i=0; i<pixelListeners.size(); i++) {
			MeasurePixelListener listener = pixelListeners.get(i);
			
			Coord2dDouble point = listener.getBufferPixelPosition(viewer, world);
			if(point != null) {
				return point;
			}
		}
		
		return null;
	}
	
	/**
	 * Get real pixel 
	 */
	public final OPoint3D getPixel(MapViewer viewer, Coord2dDouble point) {
		
		for(int i=0; i<pixelListeners.size(); i++) {
			MeasurePixelListener listener = pixelListeners.get(i);
			
			OPoint3D pixel = listener.getPixel(viewer, point);
			if(pixel != null) {
				return pixel;
			}
		}
		
		return null;
	}
	
	/**
	 * Set triangle overlay
	 */
	private boolean applyTriangleOverlay(MapViewer viewer, ImageLoaderJPG overlayImage, ArrayList<Point2D.Double> realTriangle, ArrayList<Point2D.Double> photoTriangle) {
		// Set overlay
		for(int i=0; i<pixelListeners.size(); i++) {
			MeasurePixelListener listener = pixelListeners.get(i);
			
			boolean rslt = listener.setTriangleOverlay(viewer, overlayImage, realTriangle, photoTriangle);
			if(rslt) {
				return true;
			}
		}
		
		return false;
	}
	
	// PHOTO MEASURE
	
	/**
	 * Set image photo overlay
	 * @param fileOverlay
	 */
	public final void setImagePhotoOverlay(String fileOverlay) {
		
		Message.print("MeasureManager", "- SET IMAGE PHOTO OVERLAY -");
		
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();

		// Set image photo overlay
		tmpAttributes.setImagePhotoOverlay(fileOverlay);
		
		// Clear previous image photo coordinates
		tmpAttributes.clearImagePhotoPixels();
	}
	
	/**
	 * Set image photo pixel point
	 * @param x
	 * @param y
	 */
	public final void setImagePhotoPixelPoint(double x, double y) {
		
		Message.print("MeasureManager", "- SET IMAGE PHOTO PIXEL POINT = " + "(" + x + "," + y + ")");
		
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();
		
		// Coordinate of the photo
		Coord2dDouble pixel = new Coord2dDouble(x, y);
		
		// Check availability
		if(tmpAttributes.allImagePhotoPixels()) {
			// Once all three photo pixels are set, the next point starts a new set. A fourth click
			// therefore becomes the first corner of a new triangle.
			tmpAttributes.clearImagePhotoPixels();
		}
		
		tmpAttributes.setImagePhotoPixels(pixel);
	}
	
	/**
	 * Change image photo pixel point
	 * @param index
	 * @param x
	 * @param y
	 */
	public final void changeImagePhotoPixelPoint(int index, double x, double y) {
		
		Message.print("MeasureManager", "- CHANGE IMAGE PHOTO PIXEL POINT = " + "(" + index + "," + x + "," + y + ")");
		
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();
		
		// Coordinate of the photo
		Coord2dDouble pixel = new Coord2dDouble(x, y);

		// The index is 1-based (1 to 3). Any other index is ignored.
		if(index == 1) {
			tmpAttributes.changeImagePhotoPixel1(pixel);
		} else if(index == 2) {
			tmpAttributes.changeImagePhotoPixel2(pixel);
		} else if(index == 3) {
			tmpAttributes.changeImagePhotoPixel3(pixel);
		}
	}
	
	/**
	 * Set transparency of the image overlay
	 * @param value The transparency
	 */
	public final void setImageOverlayTransparency(double value) {
		Message.print("MeasureManager", "- SET IMAGE OVERLAY TRANSPARENCY = " + value);

		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();

		// Viewer
		MapViewer viewer = getImageViewer(tmpAttributes.getImagePhotoId());
		if(viewer == null) {
			return;
		}
						
		double temp = value;
		
		for(int i=0; i<pixelListeners.size(); i++) {
			MeasurePixelListener listener = pixelListeners.get(i);
			
			// Set transparency
			if(listener.setTriangleTransparency(viewer, temp)) {
				// The first listener that accepts the transparency ends the loop.
				return;
			}
		}
	}
	
	/**
	 * Set image overlay
	 * @return True if the overlay has been set, otherwise false.
	 */
	public final boolean setImageOverlay() {
		
		Message.print("MeasureManager", "- SET IMAGE OVERLAY -");
		
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();

		// Viewer
		MapViewer viewer = getImageViewer(tmpAttributes.getImagePhotoId());
		if(viewer == null) {
			return false;
		}
		
		// Available photo pixels ?
		if(!tmpAttributes.allImagePhotoPixels()) {
			return false;
		}
		
		// Check the file overlay
		String fileOverlay = tmpAttributes.getImagePhotoOverlay();
		if(fileOverlay == null) {
			return false;
		}
		
		// Get the pixel points 
		ArrayList<OPoint3D> list = getPixelPoints();

		// Check the pixel points (1 triangle)
		if(list == null || list.size() != 3) {	
			return false;
		}
		
		// Get the photo dimension
		Dimension photoDimension = null;

		// The photo size comes from the first pixel listener that returns one. Without such a
		// listener the overlay is not applied.
		for(int i = 0; i < pixelListeners.size(); i++) {
			MeasurePixelListener listener = pixelListeners.get(i);
			
			photoDimension = listener.getPhotoDimension(viewer);
			if (photoDimension != null) {
				break;
			}
		}

		if(photoDimension == null) {
			return false;
		}
		
		// Get the overlay bytes (Base64-encoded)
		byte[] overlayBytes = Numbers.decodeBase64(fileOverlay);

		ImageLoaderJPG overlayImage = new ImageLoaderJPG(overlayBytes, 0, overlayBytes.length, new Rectangle(0,0,0,0), null);
		
		// Overlay height & width
		BufferedImage img = overlayImage.getBufferedImage();

		int offsetY = img.getHeight();
		int offsetX = img.getWidth();
		
		// Load the overlay which is a JPG image
		overlayImage.load().waitFor();
		
		// The three triangle points (3D model)
		ArrayList<Point2D.Double> photoTriangle = new ArrayList<Point2D.Double>();
		OPoint3D photoPoint1 = list.get(0);
		// Photo points are divided by the photo's pixel size, giving coordinates between 0 and 1.
		// Example: pixel (960, 540) in a 1920×1080 photo becomes (0.5, 0.5).
		photoTriangle.add(new Point2D.Double(photoPoint1.getX()/photoDimension.width, photoPoint1.getY()/photoDimension.height));

		OPoint3D photoPoint2 = list.get(1);
		photoTriangle.add(new Point2D.Double(photoPoint2.getX()/photoDimension.width, photoPoint2.getY()/photoDimension.height));

		OPoint3D photoPoint3 = list.get(2);
		photoTriangle.add(new Point2D.Double(photoPoint3.getX()/photoDimension.width, photoPoint3.getY()/photoDimension.height));

		// The three triangle points (overlay or image)
		ArrayList<Point2D.Double> realTriangle = new ArrayList<Point2D.Double>();

		Coord2dDouble coordImagePhotoPixel1 = tmpAttributes.getCoordImagePhotoPixel1();
		// The overlay points are divided by the decoded overlay image's width and height in the
		// same way, so both triangles use the same 0-to-1 scale.
		realTriangle.add(new Point2D.Double(coordImagePhotoPixel1.getX()/offsetX, coordImagePhotoPixel1.getY()/offsetY));
		
		Coord2dDouble coordImagePhotoPixel2 = tmpAttributes.getCoordImagePhotoPixel2();
		realTriangle.add(new Point2D.Double(coordImagePhotoPixel2.getX()/offsetX, coordImagePhotoPixel2.getY()/offsetY));
		
		Coord2dDouble coordImagePhotoPixel3 = tmpAttributes.getCoordImagePhotoPixel3();
		realTriangle.add(new Point2D.Double(coordImagePhotoPixel3.getX()/offsetX, coordImagePhotoPixel3.getY()/offsetY));
		
		// Apply the triangle overlay
		applyTriangleOverlay(viewer, overlayImage, photoTriangle, realTriangle);
		
		return true;
	}
	
	/**
	 * Clear image overlay
	 */
	public final void clearImageOverlay() {
		Message.print("MeasureManager", "- CLEAR IMAGE OVERLAY -");
		
		GraphicAttributes tmpAttributes = getMeasureGraphicAttributes().getGraphicAttributes();
		
		// Viewer
		MapViewer viewer = getImageViewer(tmpAttributes.getImagePhotoId());
		if(viewer == null) {
			return;
		}
		
		// Clear overlay
		for(int i=0; i<pixelListeners.size(); i++) {
			MeasurePixelListener listener = pixelListeners.get(i);
			
			// The first listener that clears an overlay ends the loop.
			if(listener.clearTriangleOverlay(viewer)) {
				break;
			}
		}
	}

	/**
	 * Get measure attribute functions
	 * @param featureType
	 * @return
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions(String featureType, int type) {
		if(featureType == null) {
			return null;
		}
		
		// Feature types with empty branches (surface, road clearance, template 3D and 2D, rutting,
		// clash detection) fall through to the final null, just like the feature-window type.
		if(DetectorManager.FEATURETYPE_CABLE.equals(featureType)) {
			return MeasureCurve2Points.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_RAIL.equals(featureType)) {
			return MeasureRail3Points.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_RIDGE.equals(featureType)) {
			return MeasureRidge1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_ROAD_MARK.equals(featureType)) {
			return MeasureRoadMark2Points.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_SURFACE.equals(featureType)) {
		} else if(DetectorManager.FEATURETYPE_ROAD_CLEARANCE.equals(featureType)) {
		} else if(DetectorManager.FEATURETYPE_FEATURE_WINDOW.equals(featureType)) {
			// No measure functions
			return null;
		} else if(DetectorManager.FEATURETYPE_FENCE.equals(featureType)) {
			return MeasureFence1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_BREAKLINE.equals(featureType)) {
			return MeasureBreakline1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_MULTIPLE_RIDGE.equals(featureType)) {
			return MeasureMultipleRidge.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_TEMPLATE_3D.equals(featureType)) {
		} else if(DetectorManager.FEATURETYPE_TEMPLATE_2D.equals(featureType)) {
		} else if(DetectorManager.FEATURETYPE_CROSSWALK.equals(featureType)) {
			return MeasureCrosswalk2Points.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_GUARDRAIL.equals(featureType)) {
			return MeasureGuardrail1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_RUTTING.equals(featureType)) {
		} else if(DetectorManager.FEATURETYPE_WALL.equals(featureType)) {
			return MeasureWall2Points.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_POLE_ATTACHMENT.equals(featureType)) {
			return MeasurePoleAttachment1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_MULTIPLE_CABLE.equals(featureType)) {
			return MeasureMultipleCurve.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_TREE.equals(featureType)) {
			return MeasureTree1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_LIGHT_CONE.equals(featureType)) {
			return MeasureLightCone1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_CLASH_DETECTION.equals(featureType)) {
		} else if(DetectorManager.FEATURETYPE_ANTENNA.equals(featureType)) {
			return MeasureAntenna1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_ROOFTOP.equals(featureType)) {
			return MeasureRooftop1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_PIPELINE.equals(featureType)) {
			return MeasureMultiplePipeline.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_POLE.equals(featureType)) {
			return MeasurePole1Point.getMeasureAttributeFunctions(type);
		} else if(DetectorManager.FEATURETYPE_TRAFFIC_SIGN.equals(featureType)) {
			return MeasureTrafficSign1Point.getMeasureAttributeFunctions(type);
		}
		
		return null;
	}
	
	public static ArrayList<Integer> getMeasureAttributeFunctions(int measureMode) {

		// Box
		if(measureMode == 15) {
			// Only mode 15 has a list of attribute functions here. Every other mode gives null.
			return MeasureBox.getMeasureAttributeFunctions();
		}

		return null;
	}
}
