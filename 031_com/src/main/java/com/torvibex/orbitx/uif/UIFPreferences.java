package com.torvibex.orbitx.uif;

/**
 * 
 * 
 * Description: List of UI preferences
 * 
 */

public class UIFPreferences {

	// About Startup
	/**
	 * show license reminders at startup
	 */
	public static final String ShowLicenseWarningAtStartup = "ShowLicenseWarningAtStartup";

	/**
	 * show cloud upload information at startup
	 */
	public static final String ShowCloudUploadInformationAtStartup = "ShowCloudUploadInformationAtStartup";

	/**
	 * show products information at startup
	 */
	public static final String ShowProductsInformationAtStartup = "ShowProductsInformationAtStartup";

	// Selection

	/**
	 * selection highlight
	 */
	public static final String SelectionHighlight = "SelectionHighlight";

	/**
	 * selection focus
	 */
	public static final String SelectionFocus = "SelectionFocus";

	/**
	 * selection polyline width
	 */
	public static final String SelectionLineWidth = "SelectionLineWidth";

	/**
	 * show polyline selection vertices
	 */
	public static final String SelectionShowVertices = "SelectionShowVertices";

	/**
	 * show polyline selection direction
	 */
	public static final String SelectionShowDirections = "SelectionShowDirections";

	/**
	 * limit selection to this dataset only
	 */
	public static final String SelectionLimitToDataset = "SelectionLimitToDataset";

	/**
	 * limit selection to selectable only
	 */
	public static final String SelectionLimitToSelectable = "SelectionLimitToSelectable";

	/**
	 * object inspector allows simultaneous view
	 */
	public static final String SelectionObjectInspectorAllowSimultaneousView = "SelectionObjectInspectorAllowSimultaneousView";

	/**
	 * object inspector pops up on selection
	 */
	public static final String SelectionObjectInspectorPopupOnSelection = "SelectionObjectInspectorPopupOnSelection";

	/**
	 * object inspector displays system attributes
	 */
	public static final String SelectionObjectInspectorDisplaySystemAttributes = "SelectionObjectInspectorDisplaySystemAttributes";

	/**
	 * smart zoom factor
	 */
	public static final String MapSmartZoomFactor = "MapSmartZoomFactor";

	/**
	 * smart zoom direction
	 */
	public static final String MapSmartZoomDirectionOrbit = "MapSmartZoomDirection";

	// Map Interaction

	/**
	 * magnifier zoom factor
	 */
	public static final String MapMagnifierZoom = "MapMagnifierZoom";

	/**
	 * show scalebar on map
	 */
	public static final String MapShowScalebar = "MapShowScalebar";

	/**
	 * dim in greyscale
	 */
	public static final String MapDimGreyscale = "MapDimGreyscale";

	/**
	 * dim transparency
	 */
	public static final String MapDimTransparency = "MapDimTransparency";

	/**
	 * isolate in greyscale
	 */
	public static final String MapIsolateGreyscale = "MapIsolateGreyscale";

	/**
	 * isolate transparency
	 */
	public static final String MapIsolateTransparency = "MapIsolateTransparency";

	/**
	 * isolate wireframe
	 */
	public static final String MapIsolateWireframe = "MapIsolateWireframe";

	/**
	 * show backdrop utility
	 */
	public static final String MapShowBackdropUtility = "MapShowBackdropUtility";

	// System
	/**
	 * last Selected path
	 */
	public static final String LastUsedPath = "LastUsedPath";

	/**
	 * save Workspace placements
	 */
	public static final String WorkspaceSavePlacements = "WorkspaceSavePlacements";

	// DSL Displays
	/**
	 * show datatype in DSL
	 */
	public static final String DSLViewsDataTypeIndicator = "DSLViewsDataTypeIndicator";

	/**
	 * In the DSL view group every key string equals its constant name and starts with DSLViews;
	 * keep both in step when adding a key, so a search for either one finds the other.
	 */
	public static final String DSLViewsDimIndicator = "DSLViewsDimIndicator";

	/**
	 * This constant holds only the key text for the isolator indicator. The type and range of the
	 * value stored under it are not fixed by this class.
	 */
	public static final String DSLViewsIsolatorIndicator = "DSLViewsIsolatorIndicator";

	public static final String DSLViewsSelectableIndicator = "DSLViewsSelectableIndicator";

	public static final String DSLViewsResourceIndicator = "DSLViewsResourceIndicator";

	public static final String DSLViewsStorageIndicator = "DSLViewsStorageIndicator";

	/**
	 * Key strings must stay distinct across the whole class. Two constants with the same text
	 * would name the same setting.
	 */
	public static final String DSLViewsDataSetExtensionsIndicator = "DSLViewsDataSetExtensionsIndicator";

	/**
	 * Unlike its neighbours, this key has no Indicator suffix; use the text exactly as written.
	 */
	public static final String DSLViewsWithTabCombo = "DSLViewsWithTabCombo";

	// User Interface
	/**
	 * Dataset List Visibility
	 */
	 public static final String WindowUiHideShowDataSetList = "WindowUiHideShowDataSetList";

	/**
	 * allow maximizing mapcanvas
	 */
	public static final String WindowUiAllowMaximizingMapcanvas = "WindowUiAllowMaximizingMapcanvas";

	/**
	 * Toolbar Visibility
	 */
	public static final String WindowUiAllowMaximizingMapcanvasHideTopToolbar = "WindowUiAllowMaximizingMapcanvasHideTopToolbar";

	/**
	 * Dataset List Visibility
	 */
	public static final String WindowUiAllowMaximizingMapcanvasHideDataSetList = "WindowUiAllowMaximizingMapcanvasHideDataSetList";

	/**
	 * SideBar Visibility
	 */
	public static final String WindowUiAllowMaximizingMapcanvasHideSideBar = "WindowUiAllowMaximizingMapcanvasHideSideBar";

	/**
	 * Key for the window layout mode. This class fixes only the key text, not the type or the
	 * allowed values of the setting.
	 */
	public static final String WindowUiLayoutMode = "WindowUiLayoutMode";

	/**
	 * show status bar on MapCanvas
	 */
	public static final String MapShowStatusBar = "MapShowStatusBar";

	/**
	 * show coordinate box on MapCanvas
	 */
	public static final String MapShowCoordinates = "MapShowCoordinates";

	/**
	 * Display Coordinate In
	 */
	public static final String MapDisplayCoordIn = "MapDisplayCoordIn";

	/**
	 * show Pixel Color
	 */
	public static final String MapShowPixelColor = "MapShowPixelColor";

	/**
	 * Map Pixel Color Value
	 */
	public static final String MapPixelColorValue = "MapPixelColorValue";

	/**
	 * enable open google maps
	 */
	public static final String EnableOpenGoogleMaps = "EnableOpenGoogleMaps";

	/**
	 * enable open google Earth
	 */
	public static final String EnableOpenGoogleEarth = "EnableOpenGoogleEarth";

	/**
	 * enable open google earth pro
	 */
	public static final String EnableOpenGoogleEarthPro = "EnableOpenGoogleEarthPro";

	/**
	 * enable open open street maps
	 */
	public static final String EnableOpenOpenStreetMap = "EnableOpenOpenStreetMap";

	/**
	 * The Viewing keys start here. No unit or range for the reference ground height is set in this
	 * class.
	 */
	public static final String ViewingReferenceGroundHeight = "ViewingReferenceGroundHeight";

	/**
	 * Key for showing the cursor position while viewing; its text matches the constant name like
	 * the others.
	 */
	public static final String ViewingShowCursorPosition = "ViewingShowCursorPosition";

	public static final String ViewingShowSynchronizePosition = "ViewingShowSynchronizePosition";

	// Geocoding Search
	public static final String GeocodeSearchOption = "GeocodeSearchOption";

}
