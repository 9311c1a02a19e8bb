/*
 * Keeps the application's user-interface preferences as plain fields and copies them to and from
 * the "uif" package of a PreferenceManager. The constructor registers a default for most keys and
 * copies the package into the fields with loadPreferences. It then sends two values outward: the
 * DGN read quality goes to Settings and the last used folder goes to FileSelection. Setters change
 * only fields. savePreferences writes the preference fields back while the saving flag is raised,
 * then signals the package and flushes it. Each "uif" change reported to packageChanged or
 * packageKeyChanged reloads the fields from the store and then calls every registered
 * ChangeListener.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.search.SearchOption;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * All the preferences for TorviBex.
 */

public class UIFPreferenceManager implements PreferenceManager.ChangeListener {
	
	private boolean showLicenseWarningAtStartup;
	private boolean showCloudUploadInformationAtStartup;
	private boolean showProductsInformationAtStartup;
	/**
	 * Loaded from and saved to "SelectionHighlight". Its default comes from the Settings key
	 * system.preferencedefault.selectionhighlight when that text parses as a color; otherwise it
	 * is RGB 255, 153, 0.
	 */
	private Color selectionHighlight;
	private Color selectionFocus;
	/**
	 * Stored under "SelectionLineWidth" with a default of 2, not under a key named after the
	 * field.
	 */
	private int highlightWidth;
	private double smartZoomFactor;
	private boolean smartZoomDirectionOrbit;
	private int magnifierZoomFactor;
	private boolean showScalebar;
    private boolean mapShowBackdropUtility;
    /**
     * Stored under "SelectionLimitToDataset", default true.
     */
    private boolean selectSingleDataSet;
    private boolean limitToSelectables;
    private boolean showVertices;
    private boolean showDirections;
    private boolean selectionObjectInspectorAllowSimultaneousView;  //Allow multiple tabs to be open
    private boolean selectionObjectInspectorPopupOnSelection;
    private boolean selectionObjectInspectorDisplaySystemAttributes;  
    /**
     * Stored under "WorkspaceSavePlacements". That key gets no default, so the field starts false
     * until true has been saved.
     */
    private boolean savePlacementsWithProject;
    /**
     * Holds the CRS code as the package keeps it: either the registered default "3395" or whatever
     * CRS.encodeCRSCode produced in setDefaultCRS. getDefaultCRS decodes it on each call.
     */
    private String defaultCRS;
    /**
     * Stored under "UseDefaultCRS". No default is registered, so it reads false until true is
     * saved.
     */
    private boolean useDefaultCRS;
    private String defaultMapCRSBehavior;
    private String defaultUnit;
    private boolean roundDisplayAttributeValues;
    private int limitDecimals;
    private boolean stripTrailingZeros;
    /**
     * DGN read quality. The constructor forwards it to Settings only when it lies between 0 and 1
     * inclusive.
     */
    private double readDGN;
    private int openFileWindow;
    
    private boolean showDSLViewsDataTypeIndicator;
    private boolean showDSLViewsDimIndicator;
    private boolean showDSLViewsIsolatorIndicator;
    private boolean showDSLViewsSelectabilityIndicator;
    private boolean showDSLViewsResourceIndicator;
    private boolean showDSLViewsStorageIndicator;
    private boolean showDSLViewsDataSetExtensionsIndicator;
    /**
     * Stored under "DSLViewsWithTabCombo". Its default is read from the Settings key
     * datasetlist.with.combobox, falling back to false.
     */
    private boolean showDSLViewsWithTabsOrCombo;

    /**
     * Source and sink for every value here. This object registers itself on it as a listener in
     * the constructor, so it hears changes made by other users of the same manager.
     */
    private PreferenceManager preferenceManager;
	/**
	 * Called in insertion order after each reload. Duplicates are kept, so a listener added twice
	 * is called twice per change.
	 */
	private List<ChangeListener> changeListeners;
	/**
	 * True while savePreferences runs. loadPreferences and
	 * getDSLViewsDataSetExtensionsIndicatorPreferences return at once while it is set, so nothing
	 * is read back from the package in the middle of a save.
	 */
	private boolean saving = false;

	private boolean isolateGreyscale;
	private boolean isolateTransparency;
	private boolean isolateWireframe;
	private boolean dimGreyscale;
	private boolean dimTransparency;	
	private boolean windowUiHideShowDataSetList;
	private boolean windowUiAllowMaximizingMapcanvas;
	private boolean windowUiAllowMaximizingMapcanvasHideTopToolbar;
	private boolean windowUiAllowMaximizingMapcanvasHideDataSetList;
	private boolean windowUiAllowMaximizingMapcanvasHideSideBar;	
	private int windowUiLayoutMode;
	private boolean mapShowStatusBar;
	private boolean showCoordinates;
	private String mapDisplayCoordIn;
	private boolean mapShowPixelColor;
	private String mapPixelColorValue;
	private boolean enableOpenGoogleMaps;
	private boolean enableOpenGoogleEarth;
	private boolean enableOpenGoogleEarthPro;
	private boolean enableOpenOpenStreetMap;
	private double referenceGroundHeight;
	private boolean showCursorPosition;
	private boolean showSynchronizePosition;
	private String geocodeSearchOption;

	/**
	 * A listener that listens for change events in the preferences.
	 */
	public interface ChangeListener {
		/**
		 * Called once per reload of the "uif" package, after every field already holds the
		 * reloaded value, with this manager as the argument.
		 */
		void preferencesChanged(UIFPreferenceManager uifPreferenceManager);
	}

	/**
	 * Creates an instance for the given {@link PreferenceManager}.
	 *
	 * @param preferenceManager the preference manager.
	 */
	public UIFPreferenceManager(PreferenceManager preferenceManager) {
		// The manager field and the listener list are set before registering. A change event
		// reaching packageChanged or packageKeyChanged reads both, and a null list would fail in
		// the loop there.
		this.preferenceManager = preferenceManager;
		this.changeListeners = new ArrayList<>();
		// Registered before any default is stored, so any "uif" change event the manager sends
		// from here on reaches this object.
		this.preferenceManager.addChangeListener(this);

		// Keys with no default below, such as SelectionShowVertices, MapCRSBehavior or
		// LastUsedPath, depend on the fallback argument in loadPreferences, which is the field's
		// current value (false, 0 or null on the first load).
		PreferencePackage preferencePackage = preferenceManager.getPackage("uif");
		preferencePackage.putDefault("ShowLicenseWarningAtStartup", true);
		preferencePackage.putDefault("ShowCloudUploadInformationAtStartup", false);
		preferencePackage.putDefault("ShowProductsInformationAtStartup", false);
		// The Settings lookup for this default runs once per construction, so a later change to
		// that Settings key only affects instances created afterwards.
		preferencePackage.putDefault("SelectionHighlight", getSettingColor("system.preferencedefault.selectionhighlight", new Color(255, 153, 0)));
		// The focus color follows the same rule with the key
		// system.preferencedefault.selectionfocus and the fallback RGB 255, 200, 0.
		preferencePackage.putDefault("SelectionFocus", getSettingColor("system.preferencedefault.selectionfocus", new Color(255, 200, 0)));
		preferencePackage.putDefault("MapSmartZoomFactor", 1.05);
		preferencePackage.putDefault("MapMagnifierZoom", 5);   
		preferencePackage.putDefault("MapShowScalebar", true);
		preferencePackage.putDefault("MapSmartZoomDirection", true);
		preferencePackage.putDefault("MapShowBackdropUtility", true);
		preferencePackage.putDefault("SelectionLimitToDataset", true);
		preferencePackage.putDefault("SelectionLineWidth", 2);
		// The default is the plain string "3395" and never passes through CRS.encodeCRSCode. Codes
		// set through setDefaultCRS are stored encoded, and getDefaultCRS decodes whichever form
		// it finds.
		preferencePackage.putDefault("DefaultCRS", "3395");
		preferencePackage.putDefault("DefaultUnit", "metre");
		preferencePackage.putDefault("RoundDisplayAttributeValues", true);
		preferencePackage.putDefault("LimitDecimals", PreferenceManager.DEFAULT_LIMIT_DECIMALS);
		preferencePackage.putDefault("StripTrailingZeros", false);
		preferencePackage.putDefault("ReadDGN", 1.0);
		preferencePackage.putDefault("OpenFileWindow",  0);
		preferencePackage.putDefault("MapIsolateGreyscale", true);
		preferencePackage.putDefault("MapIsolateTransparency", false);
		preferencePackage.putDefault("MapIsolateWireframe", false);
		preferencePackage.putDefault("MapDimGreyscale", true);
		preferencePackage.putDefault("MapDimTransparency", false);
		preferencePackage.putDefault("MapShowBackdropUtility", true);
		preferencePackage.putDefault("DSLViewsDataTypeIndicator", true);
		preferencePackage.putDefault("DSLViewsDimIndicator", false);
		preferencePackage.putDefault("DSLViewsIsolatorIndicator", false);
		preferencePackage.putDefault("DSLViewsSelectableIndicator", false);
		preferencePackage.putDefault("DSLViewsResourceIndicator", false);
		preferencePackage.putDefault("DSLViewsStorageIndicator", false);
		preferencePackage.putDefault("DSLViewsDataSetExtensionsIndicator", true);
		// Settings text is turned into a boolean by Numbers.getBoolean, which receives the
		// fallback shown here: false on this line, true on the next.
		preferencePackage.putDefault("DSLViewsWithTabCombo", getSettingBoolean("datasetlist.with.combobox", false));
		preferencePackage.putDefault("WindowUiHideShowDataSetList", getSettingBoolean("system.preferencedefault.showdatasetlist", true));
		preferencePackage.putDefault("WindowUiAllowMaximizingMapcanvas", true);
		preferencePackage.putDefault("WindowUiAllowMaximizingMapcanvasHideTopToolbar", false);
		preferencePackage.putDefault("WindowUiAllowMaximizingMapcanvasHideDataSetList", false);
		preferencePackage.putDefault("WindowUiAllowMaximizingMapcanvasHideSideBar", false);
		preferencePackage.putDefault("WindowUiLayoutMode", 0);
		preferencePackage.putDefault("MapShowStatusBar", true);
		preferencePackage.putDefault("MapShowCoordinates", true);
		preferencePackage.putDefault("MapDisplayCoordIn", "mapcanvas_crs");
		preferencePackage.putDefault("MapShowPixelColor", false);
		preferencePackage.putDefault("MapPixelColorValue", "rgb");
		preferencePackage.putDefault("SelectionObjectInspectorAllowSimultaneousView", false);
		preferencePackage.putDefault("SelectionObjectInspectorPopupOnSelection", false);
		preferencePackage.putDefault("SelectionObjectInspectorDisplaySystemAttributes", false);
		preferencePackage.putDefault("EnableOpenGoogleMaps", true);
		preferencePackage.putDefault("EnableOpenGoogleEarth", false);
		preferencePackage.putDefault("EnableOpenGoogleEarthPro", false);
		preferencePackage.putDefault("EnableOpenOpenStreetMap", false);
		preferencePackage.putDefault("ViewingReferenceGroundHeight", 0d);
		preferencePackage.putDefault("ViewingShowCursorPosition", false);
		preferencePackage.putDefault("ViewingShowSynchronizePosition", false);
		preferencePackage.putDefault("GeocodeSearchOption", SearchOption.ACTION_VECTOR);		

		
		// The order of these calls matters. The fields must be loaded before readDGN goes to
		// Settings and before standardFileDirectory goes to FileSelection; otherwise both would
		// receive their initial values, 0.0 and null, and 0.0 would pass the range check.
		loadPreferences();
		// A stored quality outside 0 to 1, such as 1.5, leaves the Settings entry unchanged.
		setSettingReadDGN(getReadDGN());
		// The file dialogs start in the folder used last.
		setStandardFileDirectory(standardFileDirectory);
	}
	
	/**
	 * Writes the value as text into the Settings key driver.dgnwriter.read.quality and logs it,
	 * but only when 0 <= value <= 1. For example, 0.5 becomes "0.5" and 1.0 becomes "1.0", while
	 * -0.1, 1.5 and NaN fail the comparison and are silently ignored.
	 */
	protected static void setSettingReadDGN(double value) {
		if(0 <= value && value <= 1) {
		Message.print("UIFPreferenceManager", "Set 'Read DGN' : " + value);
		Settings.set("driver.dgnwriter.read.quality", ""+value);
		}
	}
	

	/**
	 * The list is an ArrayList with no duplicate check. Adding or removing a listener from inside
	 * preferencesChanged changes the list while packageChanged iterates it, and the for-each loop
	 * then throws ConcurrentModificationException.
	 */
	public void addChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	/**
	 * ArrayList.remove drops only the first entry equal to the argument; a listener that was never
	 * added is ignored.
	 */
	public void removeChangeListener(ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}

	
	/*
	 * Return the setting with the given key as a color, or the default if it cannot be parsed
	 */
	private static Color getSettingColor(String value, Color defaultColor) {
		// The parameter named value is the Settings key. The text it maps to goes to
		// Colors.parseColor with null as the fallback, so a null result is what selects the
		// default color.
		String colorName = Settings.get(value);		
		Color color = Colors.parseColor(colorName, null);
		if(color==null) return defaultColor;
		return color;
	}

	// Return the setting with the given key as a boolean
	private static boolean getSettingBoolean(String value, boolean defaultBolean) {
		// As in getSettingColor, the parameter is the key; parsing and the fallback are left to
		// Numbers.getBoolean.
		String s = Settings.get(value);
		return Numbers.getBoolean(s, defaultBolean);
	}
	
	private void loadPreferences() {
		// Skipped during savePreferences, so a change event raised by the puts or the signal
		// cannot copy package values into fields that are still being written.
		if(saving) return;

		// Most getters receive the field itself as fallback, so when the package has no value the
		// field keeps what it had. The few lines below with literal fallbacks reset the field
		// instead.
		PreferencePackage preferencePackage = preferenceManager.getPackage("uif");
		showLicenseWarningAtStartup = preferencePackage.getBoolean("ShowLicenseWarningAtStartup", showLicenseWarningAtStartup);
		showCloudUploadInformationAtStartup = preferencePackage.getBoolean("ShowCloudUploadInformationAtStartup", showCloudUploadInformationAtStartup);
		showProductsInformationAtStartup = preferencePackage.getBoolean("ShowProductsInformationAtStartup", showProductsInformationAtStartup);
		selectionHighlight = preferencePackage.getColor("SelectionHighlight", selectionHighlight);
		selectionFocus = preferencePackage.getColor("SelectionFocus", selectionFocus);
		highlightWidth = preferencePackage.getInt("SelectionLineWidth", highlightWidth);
		selectSingleDataSet = preferencePackage.getBoolean("SelectionLimitToDataset", selectSingleDataSet);
		showVertices = preferencePackage.getBoolean("SelectionShowVertices", showVertices);
        showDirections = preferencePackage.getBoolean("SelectionShowDirections", showDirections);
        limitToSelectables = preferencePackage.getBoolean("SelectionLimitToSelectable", limitToSelectables);
		// Read raw, in whatever form setDefaultCRS stored it; decoding happens only in
		// getDefaultCRS.
		defaultCRS = preferencePackage.getValue("DefaultCRS", defaultCRS);
		defaultMapCRSBehavior = preferencePackage.getValue("MapCRSBehavior", defaultMapCRSBehavior);
		defaultUnit = preferencePackage.getValue("DefaultUnit", defaultUnit);
		if(defaultUnit==null) defaultUnit = "metre";  // Fall back to metre when no unit is stored
		// These five pass fixed fallbacks (true, DEFAULT_LIMIT_DECIMALS, false, 1.0 and 0) instead
		// of the field. Whenever the package supplies no value, the field is reset rather than
		// kept; for example, an unsaved setReadDGN(0.3) turns back into 1.0.
		roundDisplayAttributeValues = preferencePackage.getBoolean("RoundDisplayAttributeValues", true);
		limitDecimals = preferencePackage.getInt("LimitDecimals", PreferenceManager.DEFAULT_LIMIT_DECIMALS);
		stripTrailingZeros = preferencePackage.getBoolean("StripTrailingZeros", false);
		readDGN = preferencePackage.getDouble("ReadDGN", 1.0);
		openFileWindow = preferencePackage.getInt("OpenFileWindow",  0);
		showScalebar = preferencePackage.getBoolean("MapShowScalebar", showScalebar);
		smartZoomFactor = preferencePackage.getDouble("MapSmartZoomFactor", smartZoomFactor);
		smartZoomDirectionOrbit = preferencePackage.getBoolean("MapSmartZoomDirection", smartZoomDirectionOrbit);
		magnifierZoomFactor = preferencePackage.getInt("MapMagnifierZoom", magnifierZoomFactor);
		mapShowBackdropUtility = preferencePackage.getBoolean("MapShowBackdropUtility", mapShowBackdropUtility);
		isolateGreyscale = preferencePackage.getBoolean("MapIsolateGreyscale", isolateGreyscale);
		isolateTransparency = preferencePackage.getBoolean("MapIsolateTransparency", isolateTransparency);
		isolateWireframe = preferencePackage.getBoolean("MapIsolateWireframe", isolateWireframe);
		dimGreyscale = preferencePackage.getBoolean("MapDimGreyscale", dimGreyscale);
		dimTransparency = preferencePackage.getBoolean("MapDimTransparency", dimTransparency);
		useDefaultCRS = preferencePackage.getBoolean("UseDefaultCRS", useDefaultCRS);
		// Only the field is loaded here; the constructor gives it to FileSelection once.
		// getStandardFileDirectory replaces it with FileSelection's value on its next call.
		standardFileDirectory = preferencePackage.getValue("LastUsedPath", standardFileDirectory);
		showDSLViewsDataTypeIndicator = preferencePackage.getBoolean("DSLViewsDataTypeIndicator", showDSLViewsDataTypeIndicator);
		showDSLViewsDimIndicator = preferencePackage.getBoolean("DSLViewsDimIndicator", showDSLViewsDimIndicator);
		showDSLViewsIsolatorIndicator = preferencePackage.getBoolean("DSLViewsIsolatorIndicator", showDSLViewsIsolatorIndicator);
		showDSLViewsSelectabilityIndicator = preferencePackage.getBoolean("DSLViewsSelectableIndicator", showDSLViewsSelectabilityIndicator);
		showDSLViewsResourceIndicator = preferencePackage.getBoolean("DSLViewsResourceIndicator", showDSLViewsResourceIndicator);
		showDSLViewsStorageIndicator = preferencePackage.getBoolean("DSLViewsStorageIndicator", showDSLViewsStorageIndicator);

		showDSLViewsDataSetExtensionsIndicator = preferencePackage.getBoolean("DSLViewsDataSetExtensionsIndicator", showDSLViewsDataSetExtensionsIndicator);
		showDSLViewsWithTabsOrCombo = preferencePackage.getBoolean("DSLViewsWithTabCombo", showDSLViewsWithTabsOrCombo);
		savePlacementsWithProject = preferencePackage.getBoolean("WorkspaceSavePlacements", savePlacementsWithProject);

		windowUiHideShowDataSetList = preferencePackage.getBoolean("WindowUiHideShowDataSetList", windowUiHideShowDataSetList);
		windowUiAllowMaximizingMapcanvas = preferencePackage.getBoolean("WindowUiAllowMaximizingMapcanvas", windowUiAllowMaximizingMapcanvas);
		windowUiAllowMaximizingMapcanvasHideTopToolbar = preferencePackage.getBoolean("WindowUiAllowMaximizingMapcanvasHideTopToolbar", windowUiAllowMaximizingMapcanvasHideTopToolbar);
		windowUiAllowMaximizingMapcanvasHideDataSetList = preferencePackage.getBoolean("WindowUiAllowMaximizingMapcanvasHideDataSetList", windowUiAllowMaximizingMapcanvasHideDataSetList);
		windowUiAllowMaximizingMapcanvasHideSideBar = preferencePackage.getBoolean("WindowUiAllowMaximizingMapcanvasHideSideBar", windowUiAllowMaximizingMapcanvasHideSideBar);
		mapShowStatusBar = preferencePackage.getBoolean("MapShowStatusBar", mapShowStatusBar);
		mapDisplayCoordIn = preferencePackage.getValue("MapDisplayCoordIn", mapDisplayCoordIn);
		mapShowPixelColor = preferencePackage.getBoolean("MapShowPixelColor", mapShowPixelColor);
		showCoordinates = preferencePackage.getBoolean("MapShowCoordinates", showCoordinates);
		mapPixelColorValue = preferencePackage.getValue("MapPixelColorValue", mapPixelColorValue);
		selectionObjectInspectorAllowSimultaneousView = preferencePackage.getBoolean("SelectionObjectInspectorAllowSimultaneousView", selectionObjectInspectorAllowSimultaneousView);
		selectionObjectInspectorPopupOnSelection = preferencePackage.getBoolean("SelectionObjectInspectorPopupOnSelection", selectionObjectInspectorPopupOnSelection);
		selectionObjectInspectorDisplaySystemAttributes = preferencePackage.getBoolean("SelectionObjectInspectorDisplaySystemAttributes", selectionObjectInspectorDisplaySystemAttributes);
		windowUiLayoutMode = preferencePackage.getInt("WindowUiLayoutMode", windowUiLayoutMode);
		enableOpenGoogleMaps = preferencePackage.getBoolean("EnableOpenGoogleMaps", enableOpenGoogleMaps);
		enableOpenGoogleEarth = preferencePackage.getBoolean("EnableOpenGoogleEarth", enableOpenGoogleEarth);
		enableOpenGoogleEarthPro = preferencePackage.getBoolean("EnableOpenGoogleEarthPro", enableOpenGoogleEarthPro);
		enableOpenOpenStreetMap = preferencePackage.getBoolean("EnableOpenOpenStreetMap", enableOpenOpenStreetMap);
		// Read as a double with the field as fallback; no range is applied to the height.
		referenceGroundHeight = preferencePackage.getDouble("ViewingReferenceGroundHeight", referenceGroundHeight);
		showCursorPosition = preferencePackage.getBoolean("ViewingShowCursorPosition", showCursorPosition);
		showSynchronizePosition = preferencePackage.getBoolean("ViewingShowSynchronizePosition", showSynchronizePosition);
		geocodeSearchOption = preferencePackage.getValue("GeocodeSearchOption", geocodeSearchOption);
	}

	/**
	 * Writes the fields into the "uif" package, signals that the package changed, then flushes the
	 * manager to storage. The saving flag is raised first. If the puts or the signal lead to
	 * packageChanged or packageKeyChanged, loadPreferences returns at once, and any listener
	 * called there sees exactly the values just written.
	 */
	public void savePreferences() {
		saving = true;
		PreferencePackage preferencePackage = preferenceManager.getPackage("uif");
		preferencePackage.put("ShowLicenseWarningAtStartup", showLicenseWarningAtStartup);
		preferencePackage.put("ShowCloudUploadInformationAtStartup", showCloudUploadInformationAtStartup);
		preferencePackage.put("ShowProductsInformationAtStartup", showProductsInformationAtStartup);
		preferencePackage.put("SelectionHighlight", selectionHighlight);
		preferencePackage.put("SelectionFocus", selectionFocus);
		preferencePackage.put("SelectionLineWidth", highlightWidth);
		preferencePackage.put("SelectionLimitToDataset", selectSingleDataSet);
		preferencePackage.put("SelectionShowVertices", showVertices);
        preferencePackage.put("SelectionShowDirections", showDirections);
        preferencePackage.put("SelectionLimitToSelectable", limitToSelectables);
		preferencePackage.put("MapShowScalebar", showScalebar);
		// Written in its encoded form, which is the form loadPreferences reads back into the
		// field.
		preferencePackage.put("DefaultCRS", defaultCRS);
		preferencePackage.put("UseDefaultCRS", useDefaultCRS);
		preferencePackage.put("MapCRSBehavior", defaultMapCRSBehavior);
		preferencePackage.put("MapSmartZoomFactor", smartZoomFactor);
		preferencePackage.put("MapSmartZoomDirection", smartZoomDirectionOrbit);
		preferencePackage.put("MapMagnifierZoom", magnifierZoomFactor);
		preferencePackage.put("MapShowBackdropUtility", mapShowBackdropUtility);
		preferencePackage.put("MapIsolateGreyscale", isolateGreyscale);
		preferencePackage.put("MapIsolateTransparency", isolateTransparency);
		preferencePackage.put("MapIsolateWireframe", isolateWireframe);
		preferencePackage.put("MapDimGreyscale", dimGreyscale);
		preferencePackage.put("MapDimTransparency", dimTransparency);
		// The field is saved as it stands. It holds FileSelection's current folder only if
		// getStandardFileDirectory or setStandardFileDirectory ran after that folder last changed.
		preferencePackage.put("LastUsedPath", standardFileDirectory);
		preferencePackage.put("WorkspaceSavePlacements", savePlacementsWithProject);
		preferencePackage.put("DefaultUnit", defaultUnit);
		preferencePackage.put("RoundDisplayAttributeValues", roundDisplayAttributeValues);  
		preferencePackage.put("LimitDecimals", limitDecimals);
		preferencePackage.put("StripTrailingZeros", stripTrailingZeros);
		preferencePackage.put("ReadDGN", readDGN);
		preferencePackage.put("OpenFileWindow",  openFileWindow);
		preferencePackage.put("DSLViewsDataTypeIndicator", showDSLViewsDataTypeIndicator);
		preferencePackage.put("DSLViewsDimIndicator", showDSLViewsDimIndicator);
		preferencePackage.put("DSLViewsIsolatorIndicator", showDSLViewsIsolatorIndicator);
		preferencePackage.put("DSLViewsSelectableIndicator", showDSLViewsSelectabilityIndicator);
		preferencePackage.put("DSLViewsResourceIndicator", showDSLViewsResourceIndicator);
		preferencePackage.put("DSLViewsStorageIndicator", showDSLViewsStorageIndicator);
		preferencePackage.put("DSLViewsDataSetExtensionsIndicator", showDSLViewsDataSetExtensionsIndicator);
		preferencePackage.put("DSLViewsWithTabCombo", showDSLViewsWithTabsOrCombo);
		preferencePackage.put("WindowUiHideShowDataSetList", windowUiHideShowDataSetList);
		preferencePackage.put("WindowUiAllowMaximizingMapcanvas", windowUiAllowMaximizingMapcanvas);
		preferencePackage.put("WindowUiAllowMaximizingMapcanvasHideTopToolbar", windowUiAllowMaximizingMapcanvasHideTopToolbar);
		preferencePackage.put("WindowUiAllowMaximizingMapcanvasHideDataSetList", windowUiAllowMaximizingMapcanvasHideDataSetList);
		preferencePackage.put("WindowUiAllowMaximizingMapcanvasHideSideBar", windowUiAllowMaximizingMapcanvasHideSideBar);
		preferencePackage.put("MapShowStatusBar", mapShowStatusBar);
		preferencePackage.put("MapShowCoordinates", showCoordinates);
		preferencePackage.put("MapDisplayCoordIn", mapDisplayCoordIn);
		preferencePackage.put("MapShowPixelColor", mapShowPixelColor);
		preferencePackage.put("MapPixelColorValue", mapPixelColorValue);
		preferencePackage.put("SelectionObjectInspectorAllowSimultaneousView", selectionObjectInspectorAllowSimultaneousView);
		preferencePackage.put("SelectionObjectInspectorPopupOnSelection", selectionObjectInspectorPopupOnSelection);
		preferencePackage.put("SelectionObjectInspectorDisplaySystemAttributes", selectionObjectInspectorDisplaySystemAttributes);
		preferencePackage.put("WindowUiLayoutMode", windowUiLayoutMode);
		preferencePackage.put("EnableOpenGoogleMaps", enableOpenGoogleMaps);
		preferencePackage.put("EnableOpenGoogleEarth", enableOpenGoogleEarth);
		preferencePackage.put("EnableOpenGoogleEarthPro", enableOpenGoogleEarthPro);
		preferencePackage.put("EnableOpenOpenStreetMap", enableOpenOpenStreetMap);
		preferencePackage.put("ViewingReferenceGroundHeight", referenceGroundHeight);
		preferencePackage.put("ViewingShowCursorPosition", showCursorPosition);
		preferencePackage.put("ViewingShowSynchronizePosition", showSynchronizePosition);
		preferencePackage.put("GeocodeSearchOption", geocodeSearchOption);

		// Signalled before the flush, so the change is announced even when the flush that follows
		// fails.
		preferenceManager.signalPackageChanged("uif");	
		// A flush error is logged and not rethrown, so the caller cannot tell that the flush
		// failed. The finally block clears saving whether the flush succeeds or fails.
		try {
			preferenceManager.flush();
		} catch (Exception e) {
			Message.printError("UIFPreferenceManager", e, "Error flushing preferences!");
		} finally {
			saving = false;
		}
	}

	/**
	 * Adding or removing whole packages needs no action; only changes inside "uif" reach the
	 * fields and listeners.
	 */
	@Override
	public void packageAdded(PreferenceManager preferenceManager, String preferencePackageName) {
	}

	/**
	 * Reloads every field, then calls each listener in list order with this object. Events for
	 * packages other than "uif" are ignored.
	 */
	@Override
	public void packageChanged(PreferenceManager preferenceManager, String preferencePackageName) {
		if (preferencePackageName.equals("uif")) {
			loadPreferences();
			for(ChangeListener changeListener : changeListeners) {
				changeListener.preferencesChanged(this);
			}
		}
	}

	/**
	 * A change to any single "uif" key reloads the whole package, not just that key. Setter values
	 * not yet saved are therefore replaced by the package's values before listeners run:
	 * setShowScalebar(false) followed by some other key changing makes getShowScalebar() return
	 * the stored value again.
	 */
	@Override
	public void packageKeyChanged(PreferenceManager preferenceManager, String preferencePackageName, String key) {
		if(preferencePackageName.equals("uif")) {
			loadPreferences();
			for(ChangeListener changeListener : changeListeners) {
				changeListener.preferencesChanged(this);
			}
		}
	}

	@Override
	public void packageRemoved(PreferenceManager preferenceManager, String preferencePackageName) {
	}

	/**
	 * Sets whether to show a warning about the licence of TorviBex at startup
	 * or not.
	 *
	 * @param showLicenseWarningAtStartup
	 */
	public void setShowLicenseWarningAtStartup(boolean showLicenseWarningAtStartup) {
		// Changes only the field. The value reaches the package on the next savePreferences call,
		// and a reload triggered before then discards it.
		this.showLicenseWarningAtStartup = showLicenseWarningAtStartup;
	}

	/**
	 * Returns whether a warning about the licence of TorviBex should be shown
	 * at startup or not.
	 *
	 * @return
	 */
	public boolean getShowLicenseWarningAtStartup() {
		return showLicenseWarningAtStartup;
	}
	
	/**
	 * Sets whether to show cloud upload information at startup
	 * or not.
	 *
	 * @param showCloudUploadInformationAtStartup
	 */
	public void setShowCloudUploadInformationAtStartup(boolean showCloudUploadInformationAtStartup) {
		this.showCloudUploadInformationAtStartup = showCloudUploadInformationAtStartup;
	}

	/**
	 * Returns whether cloud upload information should be shown
	 * at startup or not.
	 *
	 * @return
	 */
	public boolean getShowCloudUploadInformationAtStartup() {
		return showCloudUploadInformationAtStartup;
	}	
	
	/**
	 * Sets whether to show products information at startup
	 * or not.
	 *
	 * @param showProductsInformationAtStartup
	 */
	public void setShowProductsInformationAtStartup(boolean showProductsInformationAtStartup) {
		this.showProductsInformationAtStartup = showProductsInformationAtStartup;
	}

	/**
	 * Returns whether products information should be shown
	 * at startup or not.
	 *
	 * @return
	 */
	public boolean getShowProductsInformationAtStartup() {
		
		return showProductsInformationAtStartup;
	}		

	/**
	 * Sets the color to use for highlighting selected objects
	 *
	 * @param selectionHighlight The selection highlight color
	 */
	public void setSelectionHighlight(Color selectionHighlight) {
		// Stores the reference as given, including null; savePreferences then puts that same value
		// under "SelectionHighlight".
		this.selectionHighlight = selectionHighlight;
	}

	/**
	 * The color to use for highlighting selected objects.
	 *
	 * @return The selection highlight color
	 */
	public Color getSelectionHighlight() {
		return selectionHighlight;
	}

	/**
	 * Sets the color to use for highlighting focused objects
	 *
	 * @param selectionFocus The focus highlight color
	 */
	public void setSelectionFocus(Color selectionFocus) {
		this.selectionFocus = selectionFocus;
	}

	/**
	 * The color to use for highlighting focused objects.
	 *
	 * @return The focus highlight color
	 */
	public Color getSelectionFocus() {
		return selectionFocus;
	}

	/**
	 * Sets the width to use for highlighting selected objects
	 *
	 * @param highlightWidth The selection highlight width
	 */
	public void setHighlightWidth(int highlightWidth) {
		// No bounds are checked, so a width of zero or below is kept and saved as given.
		this.highlightWidth = highlightWidth;
	}
	public int getHighlightWidth(){
		return highlightWidth;
	}
	
	/**
	 * Sets whether the user should only be allowed to select from a single
	 * DataSet at the time
	 *
	 * @param selectSingleDataSet True for allowing the user to only select from
	 * a single DataSet.
	 */
	public void setSelectSingleDataSet(boolean selectSingleDataSet) {
		this.selectSingleDataSet = selectSingleDataSet;
	}

	/**
	 * True if the user should only be allowed to select from a single DataSet
	 * at the time
	 *
	 * @return Whether the user should only be allowed to select from a single
	 * DataSet
	 */
	public boolean getSelectSingleDataSet() {
		
		return selectSingleDataSet;
	}
	
	/**
	 * "SelectionShowVertices" and "SelectionShowDirections" have no registered default, so both
	 * getters return false until true has been saved or set.
	 */
	public boolean getShowVertices(){
		return showVertices;
		
	}
	public void setShowVertices(boolean showVertices ){
		this.showVertices= showVertices;
	}
	
	public boolean getShowDirections(){
		return showDirections;
		
	}
	public void setShowDirections(boolean showDirections ){
		this.showDirections= showDirections;
	}
	
	public boolean getSelectionObjectInspectorAllowSimultaneousView() {
		return selectionObjectInspectorAllowSimultaneousView;
	}
	
	public void setSelectionObjectInspectorAllowSimultaneousView(boolean selectionObjectInspectorAllowSimultaneousView) {
		this.selectionObjectInspectorAllowSimultaneousView= selectionObjectInspectorAllowSimultaneousView;
	}	
	
	public boolean getSelectionObjectInspectorPopupOnSelection() {
		return selectionObjectInspectorPopupOnSelection;
	}
	
	public void setSelectionObjectInspectorPopupOnSelection(boolean selectionObjectInspectorPopupOnSelection) {
		this.selectionObjectInspectorPopupOnSelection= selectionObjectInspectorPopupOnSelection;
	}
	
	public boolean getSelectionObjectInspectorDisplaySystemAttributes() {
		return selectionObjectInspectorDisplaySystemAttributes;
	}
	
	public void setSelectionObjectInspectorDisplaySystemAttributes(boolean selectionObjectInspectorDisplaySystemAttributes) {
		this.selectionObjectInspectorDisplaySystemAttributes= selectionObjectInspectorDisplaySystemAttributes;
	}	
	

	/**
	 * Sets the factor to use for smart zoom
	 *
	 * @param smartZoomFactor The smart zoom factor
	 */
	public void setSmartZoomFactor(double smartZoomFactor) {
		// Any double is accepted, including zero or negative values; the registered default is
		// 1.05.
		this.smartZoomFactor = smartZoomFactor;
	}

	/**
	 * The factor to use for smart zoom
	 *
	 * @return The smart zoom factor
	 */
	public double getSmartZoomFactor() {
		return smartZoomFactor;
	}

	/**
	 * Stored as "MapMagnifierZoom" with a default of 5; the setter below accepts any int.
	 */
	public int getMagnifierZoomFactor() {
		return magnifierZoomFactor;
	}
	
	public void setMagnifierZoomFactor(int magnifierZoomFactor) {
		this.magnifierZoomFactor = magnifierZoomFactor;
	}

	/**
	 * Sets the default directory of the FileSelection class
	 *
	 * @param standardFileDirectory The standard directory for opening files
	 */
	public void setStandardFileDirectory(String standardFileDirectory) {
		// Updates both the field and FileSelection's last location, so FileSelection reports the
		// new folder at once, before any save.
		this.standardFileDirectory = standardFileDirectory;
		FileSelection.setLastLocation(standardFileDirectory);
	}

	/**
	 * Stays null when the package has no "LastUsedPath" value, because loadPreferences passes the
	 * field itself as the fallback and no default is registered for that key.
	 */
	private String standardFileDirectory;

	/**
	 * Returns the standard location for opening files
	 *
	 * @return Standard directory for opening files
	 */
	public String getStandardFileDirectory() {
		// Reading has a side effect: the field is overwritten with FileSelection's last location,
		// so the next savePreferences stores that folder.
		standardFileDirectory = FileSelection.getLastLocation();
		return standardFileDirectory;
	}

	/**
	 * Sets whether placements of added MapLayers should be saved alongside the
	 * MapLayer.
	 *
	 * @param savePlacementsWithProject true to save placements with project
	 */
	public void setSavePlacementsWithProject(boolean savePlacementsWithProject) {
		this.savePlacementsWithProject = savePlacementsWithProject;
	}

	/**
	 * Returns whether placements of added MapLayers should be saved alongside
	 * the MapLayer.
	 *
	 * @return true if placements of added MapLayers should be saved alongside
	 * the MapLayer
	 */
	public boolean getSavePlacementsWithProject() {
		return savePlacementsWithProject;
	}

	/**
	 * Sets whether the scalebar of the view should be displayed
	 *
	 * @param showScalebar true to display the scalebar
	 */
	public void setShowScalebar(boolean showScalebar) {
		this.showScalebar = showScalebar;
	}

	/**
	 * Returns whether the scalebar of the view should be displayed
	 *
	 * @return true if the scalebar should be displayed
	 */
	public boolean getShowScalebar() {
		return showScalebar;
	}

	/**
	 * Sets the default CRS to use.
	 *
	 * @param defaultCRS the default CRS
	 */
	public void setDefaultCRS(String defaultCRS) {
		// Stores what CRS.encodeCRSCode returns. The field and the package keep the encoded form,
		// while getDefaultCRS hands callers the result of CRS.decodeCRSCode.
		this.defaultCRS = CRS.encodeCRSCode(defaultCRS);
	}

	/**
	 * Returns the default CRS to use.
	 *
	 * @return CRS the default CRS to use
	 */
	public String getDefaultCRS() {
		// Decodes on every call, both for encoded codes and for the plain "3395" default.
		return CRS.decodeCRSCode(defaultCRS);
	}
	
	/**
	 * Sets whether to use the default CRS for new MapCanvas or not
	 *
	 * @param value
	 */
	public void setUseDefaultCRS(boolean value) {
		this.useDefaultCRS = value;
	}
	
	/**
	 * Returns whether to use the default CRS for new MapCanvas or not
	 *
	 * @return
	 */
	public boolean getUseDefaultCRS() {
		return useDefaultCRS;
	}	

	/**
	 * Sets how the CRS of the MapCanvas behaves when MapLayers are added.
	 *
	 * @param defaultMapCRSBehavior
	 */
	public void setDefaultMapCRSBehavior(String defaultMapCRSBehavior) {
		// Kept as the raw string. It can be null, since "MapCRSBehavior" has no registered
		// default.
		this.defaultMapCRSBehavior = defaultMapCRSBehavior;
	}

	/**
	 * How the CRS of the MapCanvas behaves when MapLayers are added.
	 *
	 * @return
	 */
	public String getDefaultMapCRSBehavior() {
		return defaultMapCRSBehavior;
	}

	/**
	 * Returns the default unit 
	 *
	 * @return defaultUnit 
	 */

    public String getDefaultUnit(){
    	// Null here is possible only after setDefaultUnit(null), because loadPreferences replaces
    	// a null unit with "metre".
    	return defaultUnit;
    }
	/**
	 * Sets the default unit
	 *
	 * @param defaultUnit 
	 */

    public void setDefaultUnit(String defaultUnit){
    	this.defaultUnit = defaultUnit;
    }
    
	
	/**
	 * Returns if attribute values are rounded when displayed
	 *
	 * @return rounding of attribute values when displayed
	 */

    public boolean getRoundDisplayAttributeValues(){
    	// Loaded with a fixed fallback of true, so a missing value turns rounding on.
    	return roundDisplayAttributeValues;
    }
  
	/**
	 * Sets whether display of attribute values are rounded.
	 *
	 * @param roundDisplayAttributeValues
	 */

    public void setRoundDisplayAttributeValues(boolean roundDisplayAttributeValues){
    	this.roundDisplayAttributeValues = roundDisplayAttributeValues;
    }
    
	/**
	 * Returns the limit of decimals when attribute values are rounded when displayed
	 *
	 * @return rounding of attribute values when displayed
	 */

    public int getLimitDecimals(){
    	// The default is PreferenceManager.DEFAULT_LIMIT_DECIMALS. No range is enforced, so a
    	// negative count set here is saved unchanged.
    	return limitDecimals;
    }

	/**
	 * Sets the limit of decimals when attribute values are rounded when displayed
	 *
	 * @param limitDecimals
	 */

    public void setLimitDecimals(int limitDecimals){
    	this.limitDecimals = limitDecimals;
    }
    
	/**
	 * Returns whether attribute values should be displayed with trailing zeros stripped.
	 *
	 * @return strip trailing zeros
	 */

    public boolean getStripTrailingZeros(){
    	return stripTrailingZeros;
    }

	/**
	 * Sets whether attribute values should be displayed with trailing zeros stripped.
	 *
	 * @param stripTrailingZeros
	 */

    public void setStripTrailingZeros(boolean stripTrailingZeros){
    	this.stripTrailingZeros = stripTrailingZeros;
    }
   
	/**
	 * Returns the quality of reading DGN.
	 *
	 * @return readDGN
	 */
    public double getReadDGN() {
    	// Returns the field, which can differ from the Settings entry. Only the constructor calls
    	// setSettingReadDGN; setReadDGN and savePreferences do not.
    	return readDGN;
    }

	/**
	 * Sets the quality of reading DGN, between 0 and 1.
	 *
	 * @param readDGN
	 */

    public void setReadDGN(double readDGN){
    	// No 0 to 1 check is made here. An out-of-range value is kept and saved, and
    	// setSettingReadDGN ignores it when a later instance loads it.
    	this.readDGN = readDGN;
    }    

	/**
	 * Returns where a new File window should be opened.
	 *
	 * @return openFileWindow
	 */
    public int getOpenFileWindow() {
    	return openFileWindow;
    }

	/**
	 * Sets the location where the new File window should be opened.
	 *
	 * @param openFileWindow
	 */

    public void setOpenFileWindow(int openFileWindow){
    	// Any int is kept without checks; the registered default is 0.
    	this.openFileWindow = openFileWindow;
    }

	
	/**
	 * Sets the direction to zoom when the user scrolls the mouse wheel.
	 */
	public void setSmartZoomDirectionOrbit(boolean value) {
		// Stored under "MapSmartZoomDirection", default true.
		smartZoomDirectionOrbit = value;
	}

	
	/** 
	 * Returns whether zooming should be done according to Orbit.
	 * @return true if Orbit zooming is enabled
	 */
	public boolean getSmartZoomDirectionOrbit(){
		return smartZoomDirectionOrbit;
	}

	/**
	 * The isolate and dim flags are independent booleans. No setter clears another, so greyscale,
	 * transparency and wireframe can all be true at once.
	 */
	public void setIsolateGreyscale(boolean value) {
		isolateGreyscale = value;
	}
	
	public void setIsolateTransparency(boolean value) {
		isolateTransparency = value;
	}
	
	public void setDimGreyscale(boolean value) {
		dimGreyscale = value;
	}
	public void setDimTransparency(boolean value) {
		dimTransparency = value;
	}
	public void setIsolateWireframe(boolean value) {
		isolateWireframe = value;
	}
	public boolean getIsolateGreyscale() {
		return isolateGreyscale;
	}
	public boolean getIsolateTransparency() {
		return isolateTransparency;
	}
	public boolean getDimGreyscale() {
		return dimGreyscale;
	}
	
	public boolean getDimTransparency() {
		return dimTransparency;
	}
	
	public boolean getIsolateWireframe() {
		return isolateWireframe;
	}

	/**
	 * Stored under "SelectionLimitToSelectable", which has no registered default, so it is false
	 * until true is saved or set.
	 */
	public boolean isLimitToSelectables() {
		return limitToSelectables;
	}
	public void setLimitToSelectables(boolean value) {
		limitToSelectables = value;
	}
	
	/**
	 * Each DSLViews flag below maps to a key starting with "DSLViews"; the selectability flag uses
	 * the key "DSLViewsSelectableIndicator".
	 */
	public void setShowDSLViewsDataTypeIndicator(boolean value) {
		showDSLViewsDataTypeIndicator = value;
	}
	
	public boolean getShowDSLViewsDataTypeIndicator(){
		return showDSLViewsDataTypeIndicator;
	}

	public void setShowDSLViewsDimIndicator(boolean value) {
		showDSLViewsDimIndicator = value;
	}
	
	public boolean getShowDSLViewsDimIndicator(){
		return showDSLViewsDimIndicator;
	}
	
	public void setShowDSLViewsIsolatorIndicator(boolean value) {
		showDSLViewsIsolatorIndicator = value;
	}
	
	public boolean getShowDSLViewsIsolatorIndicator() {
		return showDSLViewsIsolatorIndicator;
	}
	
	public void setShowDSLViewsSelectabilityIndicator(boolean value){
		showDSLViewsSelectabilityIndicator = value;
	}
	
	public boolean getShowDSLViewsSelectabilityIndicator() {
		return showDSLViewsSelectabilityIndicator;
	}
	
	public void setShowDSLViewsResourceIndicator(boolean value) {
		showDSLViewsResourceIndicator = value;
	}
	
	public boolean getShowDSLViewsResourceIndicator() {
		return showDSLViewsResourceIndicator;		
	}
	
	public void setShowDSLViewsStorageIndicator(boolean value) {
		showDSLViewsStorageIndicator = value;
	}
	
	public boolean getShowDSLViewsStorageIndicator() {
		return showDSLViewsStorageIndicator;
		
	}
	
	public void setShowDSLViewsDataSetExtensionsIndicator(boolean value) {
		showDSLViewsDataSetExtensionsIndicator = value;
	}
	
	public boolean getShowDSLViewsDataSetExtensionsIndicator() {
		return showDSLViewsDataSetExtensionsIndicator;
	}
	
	public void setShowDSLViewsWithTabsOrCombo(boolean value) {
		showDSLViewsWithTabsOrCombo = value;
	}
	
	public boolean getShowDSLViewsWithTabsOrCombo() {
		return showDSLViewsWithTabsOrCombo;
	}
	
	/**
	 * Returns the raw stored value of the DSLViewsDataSetExtensionsIndicator
	 * preference, or null while saving or when it is not available.
	 * 
	 * @return
	 */
	public String getDSLViewsDataSetExtensionsIndicatorPreferences() {
		// Reads the package's Properties directly instead of the field. The result is the text
		// held in the store, which can differ from showDSLViewsDataSetExtensionsIndicator after a
		// setter call that was not saved.
		if(saving) return null;

		PreferencePackage preferencePackage = preferenceManager.getPackage("uif");
		// Each guard returns null rather than throwing, so null covers saving, a missing package,
		// missing properties and a missing key alike.
		if(preferencePackage == null) return null;
	
		Properties p = preferencePackage.getProperties();
		if(p == null)return null;
		
		// Properties.getProperty also returns null when the key is absent.
		String s = p.getProperty("DSLViewsDataSetExtensionsIndicator");	
		return s;
	}

	/**
	 * The default for this flag comes from the Settings key
	 * system.preferencedefault.showdatasetlist, falling back to true.
	 */
	public void setWindowUiHideShowDataSetList(boolean windowUiHideShowDataSetList) {
		this.windowUiHideShowDataSetList = windowUiHideShowDataSetList;
	}
	
	public boolean getWindowUiHideShowDataSetList() {
		return windowUiHideShowDataSetList;
	}
	
	/**
	 * The three Hide flags below are stored separately from this one. No setter links them, so
	 * they can be true while maximizing is off.
	 */
	public void setWindowUiAllowMaximizingMapcanvas(boolean windowUiAllowMaximizingMapcanvas) {
		this.windowUiAllowMaximizingMapcanvas = windowUiAllowMaximizingMapcanvas;
	}
	
	public boolean getWindowUiAllowMaximizingMapcanvas() {
		return windowUiAllowMaximizingMapcanvas;
	}

	public void setWindowUiAllowMaximizingMapcanvasHideTopToolbar(boolean windowUiAllowMaximizingMapcanvasHideTopToolbar) {
		this.windowUiAllowMaximizingMapcanvasHideTopToolbar = windowUiAllowMaximizingMapcanvasHideTopToolbar;
	}
	
	public boolean getWindowUiAllowMaximizingMapcanvasHideTopToolbar() {
		return windowUiAllowMaximizingMapcanvasHideTopToolbar;
	}

	public void setWindowUiAllowMaximizingMapcanvasHideDataSetList(boolean windowUiAllowMaximizingMapcanvasHideDataSetList) {
		this.windowUiAllowMaximizingMapcanvasHideDataSetList = windowUiAllowMaximizingMapcanvasHideDataSetList;
	}
	
	public boolean getWindowUiAllowMaximizingMapcanvasHideDataSetList() {
		return windowUiAllowMaximizingMapcanvasHideDataSetList;
	}
	
	public void setWindowUiAllowMaximizingMapcanvasHideSideBar(boolean windowUiAllowMaximizingMapcanvasHideSideBar) {
		this.windowUiAllowMaximizingMapcanvasHideSideBar = windowUiAllowMaximizingMapcanvasHideSideBar;
	}
	
	public boolean getWindowUiAllowMaximizingMapcanvasHideSideBar() {
		return windowUiAllowMaximizingMapcanvasHideSideBar;
	}

	/**
	 * Stored under "MapShowCoordinates", default true.
	 */
	public boolean getShowCoordinates() {
		return showCoordinates;
	}
	public void setShowCoordinates(boolean showCoordinates) {
		this.showCoordinates = showCoordinates;
	}

	
	public void setMapShowStatusBar(boolean mapShowStatusBar) {
		this.mapShowStatusBar = mapShowStatusBar;
	}
	
	public boolean getMapShowStatusBar() {
		return mapShowStatusBar;
	}
	
	/**
	 * Free text with the default "mapcanvas_crs"; the value is not checked against any list.
	 */
	public void setMapDisplayCoordIn(String mapDisplayCoordIn) {
		this.mapDisplayCoordIn = mapDisplayCoordIn;
	}	
	
	public String getMapDisplayCoordIn() {
		return mapDisplayCoordIn;
	}
	
	public void setMapShowPixelColor(boolean mapShowPixelColor) {
		this.mapShowPixelColor = mapShowPixelColor;
	}	
	
	public boolean getMapShowPixelColor() {
		return mapShowPixelColor;
	}

	/**
	 * Free text with the default "rgb"; it is stored and returned unchanged.
	 */
	public void setMapPixelColorValue(String mapPixelColorValue) {
		this.mapPixelColorValue = mapPixelColorValue;
	}	
	
	public String getMapPixelColorValue() {
		return mapPixelColorValue;
	}
	public int getWindowUiLayoutMode() {
		return windowUiLayoutMode;
	}

	public void setWindowUiLayoutMode(int windowUiLayoutMode) {
		this.windowUiLayoutMode = windowUiLayoutMode;
	}
	
	/**
	 * The four EnableOpen flags are independent; with the registered defaults only the first is
	 * true.
	 */
	public void setEnableOpenGoogleMaps(boolean enableOpenGoogleMaps) {
		this.enableOpenGoogleMaps = enableOpenGoogleMaps;
	}

	public boolean getEnableOpenGoogleMaps() {
		return enableOpenGoogleMaps;
	}

	public void setEnableOpenGoogleEarth(boolean enableOpenGoogleEarth) {
		this.enableOpenGoogleEarth = enableOpenGoogleEarth;
	}

	public boolean getEnableOpenGoogleEarth() {
		return enableOpenGoogleEarth;
	}

	public void setEnableOpenGoogleEarthPro(boolean enableOpenGoogleEarthPro) {
		this.enableOpenGoogleEarthPro = enableOpenGoogleEarthPro;
	}

	public boolean getEnableOpenGoogleEarthPro() {
		return enableOpenGoogleEarthPro;
	}
	
	public void setEnableOpenOpenStreetMap(boolean enableOpenOpenStreetMap) {
		this.enableOpenOpenStreetMap = enableOpenOpenStreetMap;
	}

	public boolean getEnableOpenOpenStreetMap() {
		return enableOpenOpenStreetMap;
	}

    /**
     * Stored as "ViewingReferenceGroundHeight" with a default of 0; any double, including a
     * negative one, is kept.
     */
    public double getReferenceGroundHeight() {
    	return referenceGroundHeight;
    }

	public void setReferenceGroundHeight(double referenceGroundHeight) {
		this.referenceGroundHeight = referenceGroundHeight;
	}    
    
	/**
	 * Stored as "ViewingShowCursorPosition", default false.
	 */
	public void setShowCursorPosition(boolean showCursorPosition) {
		this.showCursorPosition = showCursorPosition;
	}	
	
	public boolean getShowCursorPosition() {
		return showCursorPosition;
	}
	
	
	public void setShowSynchronizePosition(boolean showSynchronizePosition) {
		this.showSynchronizePosition = showSynchronizePosition;
	}	
	
	public boolean getShowSynchronizePosition() {
		return showSynchronizePosition;
	}
	
	/**
	 * The default is SearchOption.ACTION_VECTOR; the field keeps the value as a string.
	 */
	public String getGeocodeSearchOption() {
		return geocodeSearchOption;
	}	
	
	/**
	 * Any string, including null, is accepted and saved as given on the next savePreferences.
	 */
	public void setGeocodeSearchOption(String geocodeSearchOption) {
		this.geocodeSearchOption = geocodeSearchOption;
	}

}
