package com.torvibex.orbitx.uif.mapping;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Manager for cross-communication between the mapping tools and other parts, such as the main
 * desktop frame, viewers and the context menu item(s) in the data-set-list.
 * 
 * @see IMappingDownListener
 * @see IMappingUpListener
 * 
 */
final public class MappingManager {

	// INTERN FIELDS
	
	/** List of available mapping down listeners. */
	private ArrayList<IMappingDownListener> mappingDownListeners;
	/** List of available mapping up listeners. */
	private ArrayList<IMappingUpListener> mappingUpListeners;
	
	// @Constructor ---+--------------------+---------------------------------------------------------
	/**                 CONSTRUCTOR          				 					    	      		 	 */
	// ----------------+--------------------+----------------------------------------------------------
	
	/**
	 * Standard Constructor
	 */
	public MappingManager () {		
	    // Both lists are created once here and never reassigned.
	    mappingDownListeners = new ArrayList<IMappingDownListener>();		
	    mappingUpListeners = new ArrayList<IMappingUpListener>();		
	}

	// @Methods ---+---------------------+---------------------------------------------------------
	/**            METHODS        		 					    	      		 	 */
	// ----------------+--------------------+----------------------------------------------------------

	/**
	 * Returns information, if there are or not mapping down listeners.
	 *                     
	 * @return
	 *     true      - There are mapping down listeners
	 *     false     - No mapping down listeners exist
	 */
	public final boolean hasDownListeners () {
		
		// This is true as soon as one down listener is registered. It says nothing about whether
		// any listener knows a given mapping type.
		if (mappingDownListeners.size() > 0) {
			
			return true;
		} else {
			
			return false;
		}
	}
	
	/**
	 * Returns the type of the mapping (=MoMa-Name), which is connected to the data set with the
	 * given name.
	 *
	 * @param dui
	 *     Desktop-User-Interface
	 * @param dataSetName
	 *     Name of data set
	 * @return
	 *     Type of mapping or null, if the data set isn't found
	 */
	public static String getMappingType (UIFDesktop dui, String dataSetName) {
		
		DataSetList dsl = dui.getDataSetList();
		DataSetItem dsi = dsl.find(dataSetName);
		if (dsi != null) {
			
			// The value of isMapping() is used as the mapping type. A found item without a mapping
			// also yields null.
			return dsi.isMapping();
		}
		
		return null;
	}
	
	/**
	 * Returns the project file of the mapping, which is connected to the given data set.
	 *
	 * @param dui
	 *     Desktop-User-Interface
	 * @param ds
	 *     Data set of mapping
	 * @return
	 *     Project file of mapping
	 */
	public static File getMappingProjectFile (UIFDesktop dui, I_DataSet ds) {
		
		if (ds == null) {
			
			// Data set is not available (not selected)
			return null;
		}
		
		String mappingType = getMappingType(dui, ds.getDataSetName());
		if (mappingType != null) {
			
			// Even with a type, the result is null when no down listener has a project file for
			// it.
			return dui.getMappingManager().getProjectFile(mappingType);
		}

		// Dataset not connected to mapping
		return null;
	}

	/**
	 * Checks, if the desktop-run using the given mapping project file is opened in TorviBex. If yes,
	 * true is returned, otherwise false.
	 * 
	 * @param dui
	 *     Desktop-User-Interface
	 * @param mappingProjectFile
	 *     Mapping project file
	 * @return
	 *     true      - The desktop-run is opened
	 *     false     - Project file is not open
	 */
	public static boolean isMappingRunOpenedInOrbit (UIFDesktop dui, File mappingProjectFile) {
		
		if (mappingProjectFile == null) {
			
			// Desktop-run not started
			return false;
		}
		
		// The given file is resolved through MoMaNames to the project file it contains. If that
		// file does not exist, the answer is false before any listener is asked.
		File projectFile = MoMaNames.getOmrFileInDirectory(mappingProjectFile);
		if (!projectFile.exists()) {
			
			// Project file not available
			return false;
		}
		
		DataSetList dsl = dui.getDataSetList();
		ArrayList<String> mappingTypes = new ArrayList<String>();
		DataSetItem dsi;
		String mappingType;
		// Add mapping types (avoid double)
		for (int i=0; i<dsl.size(); ++i) {
			
			dsi = dsl.get(i);
			// Each mapping type is collected only once. A type shared by several data sets
			// therefore leads to a single listener query below.
			if ((mappingType = dsi.isMapping()) != null && !mappingTypes.contains(mappingType))
				mappingTypes.add(mappingType);
		}
		File mappingFile;
		// Find the project file under the mapping types (find the same project file)
		for (int i=0; i<mappingTypes.size(); ++i) {
			
			mappingType = mappingTypes.get(i);
			// getProjectFile uses the first listener's non-null file, so only that file is
			// compared for each type.
			if ((mappingFile = dui.getMappingManager().getProjectFile(mappingType)) != null) {
				
				// Paths are compared as absolute path strings, not canonical ones. Two spellings
				// of the same file, for example one with ".." segments, do not match.
				if (mappingFile.getAbsolutePath().equals(projectFile.getAbsolutePath())) {
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Opens a mapping run in the desktop: the extensions that accept dropped files are offered
	 * the mapping run file in turn, and the first that accepts it opens the run.
	 *
	 * @param dui
	 *     Desktop-User-Interface
	 * @param mappingRunFile
	 *     Mapping run file, or the directory holding it
	 * @param skipIfOpened
	 *     true to leave a run that is already opened alone
	 * @return
	 *     true      - An extension opened the run (or it was already opened)
	 *     false     - No extension accepted the run
	 */
	public static boolean openMappingRunFile (UIFDesktop dui, File mappingRunFile, boolean skipIfOpened) {

		File runFile = MoMaNames.getOmrFileInDirectory(mappingRunFile);
		if (skipIfOpened && isMappingRunOpenedInOrbit(dui, runFile)) {

			Message.print("MappingManager", "Mapping run '" + runFile + "' is already opened");
			return true;
		}
		for (DataSetList.DropFileExtensionListener listener : dui.getDataSetList().getDropFileExtensionListener()) {

			if (listener.dropFile(runFile.getPath())) {

				return true;
			}
		}
		Message.printWarning("MappingManager", "No extension opened mapping run '" + runFile + "'");
		return false;
	}

	/**
	 * Opens a data file as dataset of the desktop and activates it in the data-set-list. A file
	 * that is already opened is left alone.
	 *
	 * @param dui
	 *     Desktop-User-Interface
	 * @param dataSetFile
	 *     Data file
	 */
	public static void openDataSetFile (UIFDesktop dui, File dataSetFile) {

		ManageProjectUtils.openTargetResultInDataSetList(dui, dataSetFile.getPath(), true);
	}

    /**
     * Creates and returns the search-values from the given attribute-set, attribute-definition and
     * attribute-set-definition for opening pictures.
     * 
     * @param obj
     * 	   SpatialInformationObject
     * @param modelDefinition
     *     Model-definition
     * @param defAttributeSet
     *     Definition of attribute-set
     * @param defAttribute
     *     Definition of attribute
     * @param attributeSets
     *     Attribute-sets
     * @return
     *     Search-values (empty, if no search-value set)
     */
    public static String[] getSearchValues (
    		SpatialInformationObject obj, ModelDefinition modelDefinition,
    		AttributeSetDefinition defAttributeSet, 
    		AttributeDefinition defAttribute, AttributeSet[] attributeSets) {
        
    	Message.print("MappingManager", "Fill in the search list");
    	ArrayList<String> searchList = new ArrayList<String>();
    	
    	// Without attribute sets, the single value is read from the object itself through the
    	// model definition. Otherwise one value is read per attribute set.
    	if (attributeSets == null) {

    		Object oValue = obj.getAttribute(modelDefinition, defAttributeSet.getName(),
    				defAttribute.getName());
    		Message.print("MappingManager", "The value for opening mapping image is '" + oValue + "'");
    		if (oValue != null) {
    			
    			String searchValue = oValue.toString();
    			// Null and whitespace-only values are skipped, but kept values are not trimmed.
    			// For example, " A1 " is added as " A1 ".
    			if (searchValue.trim().length() > 0) {
    				
    				Message.print("MappingManager", "Add search value to list");
    				searchList.add(searchValue);
    			}
    		}
    	} else {

    		for (int i=0; i<attributeSets.length; i++) {
    			
    			AttributeSet aSet = attributeSets[i];
    			Object oValue = aSet.getObject(obj, defAttributeSet, defAttribute.getName(), null);
        		Message.print("MappingManager", "The value for opening mapping image is '" + oValue + "'");
        		if (oValue != null) {
        			
        			String searchValue = oValue.toString();
        			if (searchValue.trim().length() != 0) {

        				Message.print("MappingManager", "Add search value to list");
        				// Duplicates are kept. Three sets holding "A1", "A1" and "" give ["A1",
        				// "A1"].
        				searchList.add(searchValue);
        			}
        		}
    		}
    	}
    	Message.print("MappingManager", "Number of search values : " + searchList.size());
    	
    	// When no value qualifies, an empty array is returned, never null.
    	return searchList.toArray(new String[0]);
    }
		
    /**
     * Creates and returns the coordinate to focus on in the mapping extension(s). The calculation
     * happens by the given data set and a simple SpatialInformationObject.
     * 
     * @param ds
     * 	   I_DataSet to find the projection
     * @param obj
     * 	   SpatialInformationObject to get the coordinate of
     * @return
     *     Coordinate to focus
     */
    public static CRSCoordinate getFocusCoordinate (I_DataSet ds, SpatialInformationObject obj) {
    
    	try {
    		
            CRSCoordinate focusCRSCoordinate = null;
    		
            String projection;
            // A missing data set, or a null CRS in its description, gives a null coordinate
            // without touching obj.
            if (ds != null && (projection = ds.getDataSetDescription().getCRS()) != null) {

            	// Only points, lines and areas are handled. Each uses getCenter3D of its bounds in
            	// the data set's CRS, and any other or null spatial object leaves the result null.
            	SpatialObject spObj = obj.getSpatialObject();
	    		if (spObj instanceof SpatialPoint) {
	    			
	    			SpatialPoint p = (SpatialPoint) spObj;
	    			focusCRSCoordinate = new CRSCoordinate(projection, p.getBounds().getCenter3D());
	    		} else if (spObj instanceof SpatialLine) {
	    			
	    			SpatialLine l = (SpatialLine) spObj;
	    			focusCRSCoordinate = new CRSCoordinate(projection, l.getBounds().getCenter3D());
	    		} else if (spObj instanceof SpatialArea) {
	    			
	    			SpatialArea a = (SpatialArea) spObj;
	    			focusCRSCoordinate = new CRSCoordinate(projection, a.getBounds().getCenter3D());
	    		}
            }
    		
    		return focusCRSCoordinate;
    	} catch (Exception e) {

    		// Any exception, including one from a null obj, is logged and turned into null.
    		// Callers then see the same result as for an unsupported object.
    		Message.printError("MappingManager", e, "Error while get focus coordinate.");
    		
    		return null;
    	}
    }
    
	// @Delegated Methods
    
    /**
     * Add the given mapping down listener.
     * 
     * @param mappingDownListener
     *     Mapping down listener
     */
    public final void addDownListener (IMappingDownListener mappingDownListener) {
        
    	Message.print("MappingManager", "Add mapping down listener" + mappingDownListener);
    	// Duplicates are not checked, and a stored null listener would make every later dispatch
    	// throw a NullPointerException.
    	mappingDownListeners.add(mappingDownListener);
    	Message.print("MappingManager", mappingDownListeners.size() + " mapping down listeners");
    }

    /**
     * Remove the given mapping down listener
     * 
     * @param mappingDownListener
     *     Mapping down listener
     */
    public final void removeDownListener (IMappingDownListener mappingDownListener) {
        
    	Message.print("MappingManager", "Remove mapping down listener");
    	// Only the first equal entry is removed.
    	mappingDownListeners.remove(mappingDownListener);
    	Message.print("MappingManager", mappingDownListeners.size() + " mapping down listeners");
    }

    /**
     * Add the given mapping up listener.
     * 
     * @param mappingUpListener
     *     Mapping up listener
     */
    public final void addUpListener (IMappingUpListener mappingUpListener) {
        
    	Message.print("MappingManager", "Add mapping up listener" + mappingUpListener);
        // Duplicates are not checked here either. A listener added twice is notified twice.
        mappingUpListeners.add(mappingUpListener);
    	Message.print("MappingManager", mappingUpListeners.size() + " mapping up listeners");
    }

    /**
     * Remove the given mapping up listener
     * 
     * @param mappingUpListener
     *     Mapping up listener
     */
    public final void removeUpListener (IMappingUpListener mappingUpListener) {
        
    	Message.print("MappingManager", "Remove mapping up listener");
        mappingUpListeners.remove(mappingUpListener);
    	Message.print("MappingManager", mappingUpListeners.size() + " mapping up listeners");
    }
	
	/**
	 * Returns the project file for a certain mapping type.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @return
	 *     Project file of the first listener that returns one, otherwise null
	 */
	public final File getProjectFile (String mappingType) {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		// Listeners are iterated over an array copy, so one that adds or removes listeners during
		// the call cannot break the loop. The first non-null file wins, and registration order
		// decides priority when several listeners know the type.
		for (IMappingDownListener mapListener : mappingListeners) {

			File projectFile;
			if ((projectFile = mapListener.getProjectFile(mappingType)) != null) {

				return projectFile;
			}
		}
		
		return null;
	}

	/**
	 * Closes the desktop-run with the given mapping type.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 */
	public final void closeRunOfCertainMappingType (String mappingType) {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {

			// The loop stops after the first listener that reports a closed run, so later
			// listeners are not asked to close anything.
			if (mapListener.closeRunOfCertainMappingType(mappingType)) {
				
				// Mapping of desktop was closed
				return;
			}
		}
	}

	/**
	 * Opens the first mapping image matching the given search value and search field.
	 * 
	 * @param searchValue
	 *     Search value for opening mapping image
	 * @param MoMaSearchField
	 *     MoMa search field
	 * @return
	 *     Coordinate of the focused mapping image or null, if no listener opened an image
	 */
	public final CRSCoordinate openPhotoBySearchValue (String searchValue, String MoMaSearchField) {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		// Only the first listener returning a coordinate handles the request, and later listeners
		// are not asked.
		for (IMappingDownListener mapListener : mappingListeners) {

			CRSCoordinate photoCoordinate;
			if ((photoCoordinate = mapListener.openPhotoBySearchValue(searchValue, 
					MoMaSearchField)) != null) {
				
				return photoCoordinate;
			}
		}
		
		return null;
	}
	
	/**
	 * Opens the mapping images matching the given search values.
	 * 
	 * @param searchValues
	 *     Search values for opening mapping images
	 * @param focusCoordinate
	 *     Coordinate to focus the images
	 */	
	public final void openPhotosBySearchValues (String[] searchValues, 
			CRSCoordinate focusCoordinate) {

		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		// Unlike openPhotoBySearchValue, this passes the values to every listener. An empty array
		// is passed on as it is.
		for (IMappingDownListener mapListener : mappingListeners) {

			mapListener.openPhotosBySearchValues(searchValues, focusCoordinate);
		}
	}
	
	/**
	 * Opens the primary mapping extension.
	 * 
	 * @return
	 *     If primary project was opened - true, otherwise false
	 */
	public final boolean runOpenPrimaryMappingExtension () {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {

			// The first listener that returns true ends the search. With no listeners the result
			// is false.
			if (mapListener.runOpenPrimaryMappingExtension()) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the mapping meta properties of the extension with the given type. If no listener
	 * returns meta properties, null is returned.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @return
	 *     Mapping meta properties
	 */
	public final Properties getMetadataProperties (String mappingType) {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {

			Properties metaProperties;
			// The first non-null Properties wins, and later listeners are not asked.
			if ((metaProperties = mapListener.getMetadataProperties(mappingType)) != null) {
				
				return metaProperties;
			}
		}
		
		return null;
	}
	
	/**
	 * Save the meta properties.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @param metaProperties
	 *     Mapping meta properties
	 * @return
	 *     If meta properties are saved - true, otherwise false
	 */
	public final boolean saveMetadataProperties (String mappingType, Properties metaProperties) {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {

			// Saving stops at the first listener that reports success. False means none did, which
			// includes the case of no registered listener.
			if (mapListener.saveMetadataProperties(mappingType, metaProperties)) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the mapping time range array.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @param dionisosDataSetName
	 *     Data set name
	 * @return
	 *     Mapping time range array or null, if no listener returns one
	 */
	public final String[] getTimeRange (String mappingType, String dionisosDataSetName) {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {

			String[] mappingTimeRange;
			// The first non-null array wins. Null means no listener knows the type and data set
			// name.
			if ((mappingTimeRange = mapListener.getTimeRange(mappingType, dionisosDataSetName))
					!= null) {
				
				return mappingTimeRange;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the clip distance of the mapping for the given viewer.
	 * 
	 * @param viewer
	 *     Viewer of desktop
	 * @return
	 *     Clip distance or null, if no listener returns one
	 */
	public final Double getClipDistance (Viewer viewer) {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {

			Double clipDistance;
			// The boxed Double lets null mean no clip distance. The first listener that returns a
			// value wins.
			if ((clipDistance = mapListener.getClipDistance(viewer)) != null) {
				
				return clipDistance;
			}
		}
		
		return null;
	}

	/**
	 * Shows the wizard to create a new mapping resource.
	 */
	public final void showWizardCreateMappingResource () {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {


			// The return value only ends the search after the first wizard shown. The caller is
			// not told whether any wizard was shown at all.
			if (mapListener.showWizardCreateMappingResource()) {
				
				return;
			}
		}
	}
	
	/**
	 * Shows the wizard to add resources to an existing mapping.
	 */
	public final void showWizardAddMappingResources () {
		
		// Pass the call of this method on to the mapping down-listeners
		IMappingDownListener[] mappingListeners = mappingDownListeners.toArray(
				new IMappingDownListener[0]);
		for (IMappingDownListener mapListener : mappingListeners) {


			// As with the create wizard, the first listener that shows a wizard ends the search.
			if (mapListener.showWizardAddMappingResources()) {
				
				return;
			}
		}
	}

	/**
	 * Informs the mapping up-listeners that the project of the given mapping type was closed.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 */
	public final void projectClosed (String mappingType) {

		// Pass the call of this method on to the mapping up-listeners
		IMappingUpListener[] mappingListeners = mappingUpListeners.toArray(
				new IMappingUpListener[0]);
		// Every up listener is informed, in registration order, and nothing ends the loop early.
		for (IMappingUpListener mapListener : mappingListeners) {
			
			mapListener.projectClosed(mappingType);
		}
	}
	
	/**
	 * Informs the mapping up-listeners that the primary-mapping-extension changed.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 */
	public final void primaryMappingExtensionChanged (String mappingType) {

		// Pass the call of this method on to the mapping up-listeners
		IMappingUpListener[] mappingListeners = mappingUpListeners.toArray(
				new IMappingUpListener[0]);
		for (IMappingUpListener mapListener : mappingListeners) {
			
			// As with projectClosed, every up listener is informed.
			mapListener.primaryMappingExtensionChanged(mappingType);
		}
	}

}
