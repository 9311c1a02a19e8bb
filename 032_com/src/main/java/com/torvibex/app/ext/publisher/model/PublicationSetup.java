/*
 * Holds the whole configuration of one publication, including names, CRS, visible data sets,
 * projects, free-form settings, search and horizon options, server login, basemaps and the startup
 * view, and maps it onto the I_DataObject property protocol. The only constructor passes the
 * object to an initializer to set its property values. getPropertyValue reads fields back out,
 * turning colors into strings and lists into object arrays. Each property is matched by identity
 * against one of the static definitions, so callers must pass the instances returned by
 * getPropertyDefinitions. The lookup helpers iterate the settings and project lists directly, so
 * those must have been set first.
 */
package com.torvibex.app.ext.publisher.model;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.PropertyDataObject;
import com.torvibex.tool.dataobject.standard.StringArrayDataObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * No field has an explicit initializer, so any property the initializer does not set stays null,
 * false or 0.0; the lists in particular stay null.
 */
public final class PublicationSetup implements I_DataObject {
	
	/**
	 * Any exception thrown while the initializer sets values propagates out of the constructor.
	 */
	public PublicationSetup(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
	}
	
	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// A fresh list is built on each call around the same static array, so every instance
		// shares the definition objects and their identity for the == checks below.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}
	
	@Override
	public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		// Dispatch is by reference equality with the static definitions; an unknown definition, or
		// an equal but distinct instance, falls through to PropertyNotFoundException.
		if (propertyDefinition==nameProperty) {
			valueSetter.setString(name);
		} else if (propertyDefinition==workspaceNameProperty) {
			valueSetter.setString(workspaceName);
		} else if (propertyDefinition==dataSetListNameProperty) {
			valueSetter.setString(dataSetListName);
		} else if (propertyDefinition==publicationCRSProperty) {
			valueSetter.setString(publicationCRS);	
		} else if (propertyDefinition == dataSetsVisibleOnMapProperty) {
			// String arrays are wrapped in a new StringArrayDataObject on every read;
			// setPropertyValue unwraps them again by casting back to that type.
			valueSetter.setObject(new StringArrayDataObject(dataSetsVisibleOnMap));
		} else if (propertyDefinition == dataSetsVisibleOnPanoramaProperty) {
			valueSetter.setObject(new StringArrayDataObject(dataSetsVisibleOnPanorama));
		} else if (propertyDefinition == panoramaProjectsProperty) {
		} else if (propertyDefinition == panoramaProjectProperty) {
			// The PanoramaProjects branch just above writes nothing, so projects leave only as
			// PublicationProject objects; lists are handed over as the new Object[] returned by
			// toArray.
			valueSetter.setObjects(projectList.toArray());
		} else if (propertyDefinition == settingProperty) {
			valueSetter.setObjects(settings.toArray());
		} else if (propertyDefinition == primaryProjectTypeProperty) {
			valueSetter.setString(primaryProjectType);
		} else if (propertyDefinition == addGeocodeSearchProperty) {
			valueSetter.setBoolean(addGeocodeSearch);
		} else if (propertyDefinition == addXYSearchProperty) {
			valueSetter.setBoolean(addXYSearch);
		} else if (propertyDefinition == addObjectSearchProperty) {
			valueSetter.setBoolean(addObjectSearch);
		} else if (propertyDefinition == geocodePluginProperty) {
			valueSetter.setString(geocodePlugin);
		} else if (propertyDefinition == eraseEnabledProperty) {
			valueSetter.setBoolean(eraseEnabled);
		} else if (propertyDefinition == eraseAboveHorizonProperty) {
			valueSetter.setString(Colors.toString(eraseAboveHorizon));
		} else if (propertyDefinition == eraseBelowHorizonProperty) {
			valueSetter.setString(Colors.toString(eraseBelowHorizon));
		} else if (propertyDefinition == blurEnabledProperty) {
			valueSetter.setBoolean(blurEnabled);
		} else if (propertyDefinition == publishURLProperty) {
			valueSetter.setString(publishURL);
		} else if (propertyDefinition == publishLoginUsernameProperty) {
			valueSetter.setString(publishLoginUsername);
		} else if (propertyDefinition == publishLoginPasswordProperty) {
			valueSetter.setString(publishLoginPassword);
		} else if (propertyDefinition == basemapProperty) {
			valueSetter.setObjects(basemaps.toArray());
		} else if (propertyDefinition == startupCoordinateProperty) {
			valueSetter.setObject(startupCoordinate);
		} else if (propertyDefinition == startupCoordinateCRSProperty) {
			valueSetter.setString(startupCoordinateCRS);
		} else if (propertyDefinition == startupMapScaleProperty) {
			valueSetter.setDouble(startupMapScale);
		} else if (propertyDefinition == startupPanoramaPanProperty) {
			valueSetter.setDouble(startupPanoramaPan);
		} else if (propertyDefinition == startupPanoramaTiltProperty) {
			valueSetter.setDouble(startupPanoramaTilt);
		} else if (propertyDefinition == startupPanoramaFOVProperty) {
			valueSetter.setDouble(startupPanoramaFOV);
		} else if (propertyDefinition == enablePointcloudProperty) {
			// Reading this property always yields false, and as a side effect stores "false" under
			// PanoramaPointcloudAvailability in the settings list, updating that entry or
			// appending it if absent; settings must be non-null here.
			valueSetter.setBoolean(false);
			setSetting("PanoramaPointcloudAvailability", ""+false);
		} else if (propertyDefinition == uniqueUserSessionsProperty) {
			valueSetter.setBoolean(uniqueUserSessions);
		} else throw new PropertyNotFoundException(propertyDefinition);
	}
	
	@Override
	public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		// Same identity dispatch as getPropertyValue; string, boolean and double values are stored
		// straight from the getter with no range or format checks.
		if (propertyDefinition==nameProperty) {
			name = valueGetter.getString();
		} else if (propertyDefinition==workspaceNameProperty) {
			workspaceName = valueGetter.getString();
		} else if (propertyDefinition==dataSetListNameProperty) {
			dataSetListName = valueGetter.getString();
		} else if (propertyDefinition==publicationCRSProperty) {
			publicationCRS = valueGetter.getString();
		} else if (propertyDefinition == dataSetsVisibleOnMapProperty) {
			// The value must be a StringArrayDataObject or the cast throws ClassCastException; the
			// array from getArray is stored as returned.
			dataSetsVisibleOnMap = ((StringArrayDataObject)valueGetter.getObject()).getArray();
		} else if (propertyDefinition == dataSetsVisibleOnPanoramaProperty) {
			dataSetsVisibleOnPanorama = ((StringArrayDataObject)valueGetter.getObject()).getArray();
		} else if (propertyDefinition == panoramaProjectProperty) {
			Object[] panoramaProjectObjects = valueGetter.getObjects();
			// Types.getTypedList turns the raw Object[] into a list typed by the empty
			// PublicationProject array; the assignment replaces any list built earlier from
			// PanoramaProjects.
			projectList = Types.getTypedList(panoramaProjectObjects, new PublicationProject[0]);
		} else if (propertyDefinition == settingProperty) {
			Object[] settingObjects = valueGetter.getObjects();
			settings = Types.getTypedList(settingObjects, new PropertyDataObject[0]);
		} else if (propertyDefinition == primaryProjectTypeProperty) {
			primaryProjectType = valueGetter.getString();
		} else if (propertyDefinition == panoramaProjectsProperty) {
			// A null value is ignored, and existing project objects are never overwritten.
			// Example: names {"A","B"} with projectList null or empty yields two projects named
			// "A" and "B", each of type "panorama" with the default label, color and visibility.
			if (valueGetter.getObject() != null) {
				final String[] projectNames = ((StringArrayDataObject)valueGetter.getObject()).getArray();
				if ((projectList == null) || (projectList.size() == 0)) {
					projectList = new ArrayList<PublicationProject>();
					for (String projectName : projectNames) {
						// Each bare name becomes one project entry, so duplicate names produce
						// duplicate entries.
						projectList.add(new PublicationProject("panorama", projectName));
					}
				}
			}
		} else if (propertyDefinition == addGeocodeSearchProperty) {
			addGeocodeSearch = valueGetter.getBoolean();
		} else if (propertyDefinition == addXYSearchProperty) {
			addXYSearch = valueGetter.getBoolean();
		} else if (propertyDefinition == addObjectSearchProperty) {
			addObjectSearch = valueGetter.getBoolean();
		} else if (propertyDefinition == geocodePluginProperty) {
			geocodePlugin = valueGetter.getString();
		} else if (propertyDefinition == eraseEnabledProperty) {
			eraseEnabled = valueGetter.getBoolean();
		} else if (propertyDefinition == eraseAboveHorizonProperty) {
			// Both horizon colors are parsed by Colors.parseColor with null passed as the
			// fallback, and written back with Colors.toString.
			eraseAboveHorizon = Colors.parseColor(valueGetter.getString(), (Color)null);
		} else if (propertyDefinition == eraseBelowHorizonProperty) {
			eraseBelowHorizon = Colors.parseColor(valueGetter.getString(), (Color)null);
		} else if (propertyDefinition == blurEnabledProperty) {
			blurEnabled = valueGetter.getBoolean();					
		} else if (propertyDefinition == publishURLProperty) {
			publishURL = valueGetter.getString();
		} else if (propertyDefinition == publishLoginUsernameProperty) {
			publishLoginUsername = valueGetter.getString();
		} else if (propertyDefinition == publishLoginPasswordProperty) {
			publishLoginPassword = valueGetter.getString();
		} else if (propertyDefinition == basemapProperty) {
			Object[] basemapObjects = valueGetter.getObjects();
			basemaps = Types.getTypedList(basemapObjects, new PublicationBasemap[0]);
		} else if (propertyDefinition == startupCoordinateProperty) {
			// Stored by reference after a cast; an object that is not a Coordinate throws
			// ClassCastException.
			startupCoordinate = (Coordinate)valueGetter.getObject();
		} else if (propertyDefinition == startupCoordinateCRSProperty) {
			startupCoordinateCRS = valueGetter.getString();
		} else if (propertyDefinition == startupMapScaleProperty) {
			startupMapScale = valueGetter.getDouble();
		} else if (propertyDefinition == startupPanoramaPanProperty) {
			startupPanoramaPan = valueGetter.getDouble();
		} else if (propertyDefinition == startupPanoramaTiltProperty) {
			startupPanoramaTilt = valueGetter.getDouble();
		} else if (propertyDefinition == startupPanoramaFOVProperty) {
			startupPanoramaFOV = valueGetter.getDouble();
		} else if (propertyDefinition == uniqueUserSessionsProperty) {
			uniqueUserSessions = valueGetter.getBoolean();
		} else if (propertyDefinition == enablePointcloudProperty) {
		} else throw new PropertyNotFoundException(propertyDefinition);
	}
	
	// updates an existing setting or adds a new one
	private void setSetting(String name, String value) {
		// Linear search by exact, case-sensitive name: the first match is updated in place and the
		// method returns, otherwise a new pair is appended, so this method never adds a name
		// twice. Example: with settings [("A","1")], setSetting("A","0") leaves one entry valued
		// "0", while setSetting("B","x") appends a second entry.
		for (final PropertyDataObject setting : settings) {
			if (setting.getName().equals(name)) {
				setting.setValue(value);
				return;
			}
		}
		settings.add( new PropertyDataObject(name, value) );
	}
	
	/**
	 * Only the first setting with a matching name counts; its value and the default go to
	 * Numbers.getBoolean for conversion, and an absent name returns defaultValue directly.
	 */
	public final boolean getBooleanSetting(String name, boolean defaultValue) {
		for (final PropertyDataObject setting : settings) {
			if (setting.getName().equals(name)) {
				return Numbers.getBoolean( setting.getValue(), defaultValue );
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the raw stored string of the first exact-name match, whatever it holds; defaultValue
	 * is used only when no name matches. Example: with an empty settings list, getSetting("X","d")
	 * returns "d".
	 */
	public final String getSetting(String name, String defaultValue) {
		for (final PropertyDataObject setting : settings) {
			if (setting.getName().equals(name)) {
				return setting.getValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the live list rather than a copy, so changes by callers alter this setup; it is null
	 * when neither project property has been set.
	 */
	public final List<PublicationProject> getProjects() {
		return projectList;
	}
	
	public final PublicationProject findProjectSettings(String name) {
		// Exact, case-sensitive name match returning the first hit or null; it needs projectList
		// to be set and each project name to be non-null, since equals is called on it.
		for (int projectIndex=0; projectIndex<projectList.size(); projectIndex++) {
			if (projectList.get(projectIndex).getProjectName().equals(name))
				return projectList.get(projectIndex);
		}
		return null;
	}	
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Returns the same field as getPublishURL; likewise getLoginUsername and getPublishUsername,
	 * and getLoginPassword and getPublishPassword, each read one shared field.
	 */
	public final String getURL() {
		return publishURL;
	}
		
	public final String getLoginUsername() {
		return publishLoginUsername;
	}
	
	public final String getLoginPassword() {
		return publishLoginPassword;
	}
	
	public final String getWorkspaceName() {
		return workspaceName;
	}
	
	public final String getDataSetListName() {
		return dataSetListName;
	}
	
	public final String getPublishURL() {
		return publishURL;
	}
	
	public final String getPublishUsername() {
		return publishLoginUsername;
	}
	
	public final String getPublishPassword() {
		return publishLoginPassword;
	}
	
	public final PublicationModelLegend findCustomLegend(String legendKey) {
		return null;
	}
	
	public final String getPublicationCRS() {
		return publicationCRS;
	}
	
	// returns the type of the first project, or null if there is none
	public final String getProjectType(){
		// Needs projectList to be non-null; the loop body returns on its first pass, so later
		// projects are never looked at.
		for (final PublicationProject project : projectList){
			return project.getProjectType();
		}
		return null;
	}
	
	public final boolean getUniqueUserSessions() {
		return uniqueUserSessions;
	}
	
	public String name; // the name of the publication setup

	public String workspaceName; // the name of the workspace, model or project
	
	public String dataSetListName; // the name of the template data set list
	
	public String publicationCRS;  // the chosen CRS for the publication

	public String[] dataSetsVisibleOnMap; // contains the names of the data sets which will be visible on the map

	public String[] dataSetsVisibleOnPanorama; // contains the names of the data sets which will be visible on the panorama
	
	public List<PublicationProject> projectList;
	
	/**
	 * Filled from Setting entries and also written by setSetting, so reading EnablePointcloud
	 * changes this list.
	 */
	public List<PropertyDataObject> settings; // contains a set of custom setting values as name-value pairs
	
	public String primaryProjectType;
	
	public boolean blurEnabled; // whether blurring is enabled
	
	public boolean eraseEnabled; // whether erasing above and below the horizon is enabled
	public Color eraseAboveHorizon; // the color to use above the horizon
	public Color eraseBelowHorizon; // the color to use below the horizon
	
	public boolean addGeocodeSearch;
	public boolean addObjectSearch;
	public boolean addXYSearch;

	public String geocodePlugin;
	
	/**
	 * Built from Basemap entries through Types.getTypedList and null until that property is set.
	 */
	public List<PublicationBasemap> basemaps;
	
	public Coordinate startupCoordinate;
	public String startupCoordinateCRS;
	public double startupMapScale;
	public double startupPanoramaPan;
	public double startupPanoramaTilt;
	public double startupPanoramaFOV;

	public String publishURL; // the URL of the publishing server
	public String publishLoginUsername; // the user log-in for the publishing server
	public String publishLoginPassword; // the user password for the publishing server
	
	public boolean uniqueUserSessions;
	
	// Property definitions - beginning
	private static final DataPropertyDefinition nameProperty = new DataPropertyDefinition("Name", "t", "9", false);
	private static final DataPropertyDefinition workspaceNameProperty = new DataPropertyDefinition("WorkspaceName", "wn", "9", false);
	private static final DataPropertyDefinition dataSetListNameProperty = new DataPropertyDefinition("DataSetListName", "dsln", "9", false);
	private static final DataPropertyDefinition publicationCRSProperty = new DataPropertyDefinition("PublicationCRS", "pcr", "9", false);
	private static final DataPropertyDefinition addXYSearchProperty = new DataPropertyDefinition("AddXYSearch", "axys", "1", false);
	private static final DataPropertyDefinition addObjectSearchProperty = new DataPropertyDefinition("AddObjectSearch", "aos", "1", false);
	private static final DataPropertyDefinition addGeocodeSearchProperty = new DataPropertyDefinition("AddGeocodeSearch", "ags", "1", false);
	private static final DataPropertyDefinition geocodePluginProperty = new DataPropertyDefinition("GeocodePlugin", "gcp", "9", false);
	private static final DataPropertyDefinition dataSetsVisibleOnMapProperty = new DataPropertyDefinition("DataSetsVisibleOnMap", "dvm", StringArrayDataObject.class.getCanonicalName(), false);
	private static final DataPropertyDefinition dataSetsVisibleOnPanoramaProperty = new DataPropertyDefinition("DataSetsVisibleOnPanorama", "dvp", StringArrayDataObject.class.getCanonicalName(), false);
	private static final DataPropertyDefinition panoramaProjectsProperty = new DataPropertyDefinition("PanoramaProjects", "pp", StringArrayDataObject.class.getCanonicalName(), false); // only read, converted into the project list if that is empty
	/**
	 * The three definitions whose last argument is true (this one, settingProperty and
	 * basemapProperty) are exactly the ones read with getObjects and written with setObjects.
	 */
	private static final DataPropertyDefinition panoramaProjectProperty = new DataPropertyDefinition("PanoramaProject", "pps", PublicationProject.class.getCanonicalName(), true);
	private static final DataPropertyDefinition settingProperty = new DataPropertyDefinition("Setting", "set", PropertyDataObject.class.getCanonicalName(), true);
	private static final DataPropertyDefinition primaryProjectTypeProperty = new DataPropertyDefinition("PrimaryProjectType", "ppt", "9", false);
	private static final DataPropertyDefinition uniqueUserSessionsProperty = new DataPropertyDefinition("UniqueUserSessions", "uus", "1", false);
	private static final DataPropertyDefinition eraseEnabledProperty = new DataPropertyDefinition("EraseEnabled", "e", "1", false);
	private static final DataPropertyDefinition eraseAboveHorizonProperty = new DataPropertyDefinition("EraseAboveHorizon", "ea", "9", false);
	private static final DataPropertyDefinition eraseBelowHorizonProperty = new DataPropertyDefinition("EraseBelowHorizon", "eb", "9", false);
	private static final DataPropertyDefinition blurEnabledProperty = new DataPropertyDefinition("BlurEnabled", "b", "1", false);
	private static final DataPropertyDefinition publishURLProperty = new DataPropertyDefinition("PublishURL", "pu", "9", false);
	private static final DataPropertyDefinition publishLoginUsernameProperty = new DataPropertyDefinition("PublishLoginUsername", "lu", "9", false);
	private static final DataPropertyDefinition publishLoginPasswordProperty = new DataPropertyDefinition("PublishLoginPassword", "lp", "9", false);
	private static final DataPropertyDefinition basemapProperty = new DataPropertyDefinition("Basemap", "bm", PublicationBasemap.class.getCanonicalName(), true);
	private static final DataPropertyDefinition startupCoordinateProperty = new DataPropertyDefinition("StartupCoordinate", "sc", Coordinate.class.getCanonicalName(), false);
	private static final DataPropertyDefinition startupCoordinateCRSProperty = new DataPropertyDefinition("StartupCoordinateCRS", "crs", "9", false);
	private static final DataPropertyDefinition startupMapScaleProperty = new DataPropertyDefinition("StartupMapScale", "sms", "7", false);
	private static final DataPropertyDefinition startupPanoramaPanProperty = new DataPropertyDefinition("StartupPanoramaPan", "spp", "7", false);
	private static final DataPropertyDefinition startupPanoramaTiltProperty = new DataPropertyDefinition("StartupPanoramaTilt", "spt", "7", false);
	private static final DataPropertyDefinition startupPanoramaFOVProperty = new DataPropertyDefinition("StartupPanoramaFOV", "spf", "7", false);	
	private static final DataPropertyDefinition enablePointcloudProperty = new DataPropertyDefinition("EnablePointcloud", "epc", "1", false); // ignored when read, always written as false
	/**
	 * Every definition declared above appears here exactly once, and each has a branch in both
	 * dispatch methods.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {
		nameProperty,
		workspaceNameProperty,
		dataSetListNameProperty,
		publicationCRSProperty,
		dataSetsVisibleOnMapProperty,
		dataSetsVisibleOnPanoramaProperty,
		panoramaProjectProperty,
		settingProperty,
		primaryProjectTypeProperty,
		panoramaProjectsProperty,
		addGeocodeSearchProperty,
		addXYSearchProperty,
		addObjectSearchProperty,
		geocodePluginProperty,
		eraseEnabledProperty,
		eraseAboveHorizonProperty,
		eraseBelowHorizonProperty,
		blurEnabledProperty,
		publishURLProperty,
		publishLoginUsernameProperty,
		publishLoginPasswordProperty,
		basemapProperty,
		startupCoordinateProperty,
		startupCoordinateCRSProperty,
		startupMapScaleProperty,
		startupPanoramaPanProperty,
		startupPanoramaTiltProperty,
		startupPanoramaFOVProperty,
		uniqueUserSessionsProperty,
		enablePointcloudProperty
	};
	// Property definitions - end
	
}
