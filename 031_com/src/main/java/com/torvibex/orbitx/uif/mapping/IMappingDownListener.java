package com.torvibex.orbitx.uif.mapping;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.io.File;
import java.util.Properties;

/**
 * Accepts the calls made by the {@link MappingManager} for cross-communication between the mapping
 * tools and other parts, such as the main desktop frame, viewers and the context menu item(s)
 * in the data-set-list.
 * 
 * @see MappingManager
 * 
 */
public interface IMappingDownListener {
	
	/**
	 * Returns the project file for a certain mapping type.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @return
	 *     Project file or null
	 */
	public File getProjectFile (String mappingType);
	
	/**
	 * Closes the desktop-run with the given mapping type.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @return
	 *     true      - Certain mapping type was closed
	 *     false     - Not closed
	 */
	public boolean closeRunOfCertainMappingType (String mappingType);
	
	/**
	 * Opens the first mapping image matching the given search value and search field.
	 * 
	 * @param searchValue
	 *     Search value for opening mapping image
	 * @param MoMaSearchField
	 *     MoMa search field
	 * @return
	 *     Coordinate of the focused mapping image or null, if no image was opened
	 */
	public CRSCoordinate openPhotoBySearchValue (String searchValue, String MoMaSearchField);
	
	/**
	 * Opens the mapping images matching the given search values.
	 * 
	 * @param searchValues
	 *     Search values for opening mapping images
	 * @param focusCoordinate
	 *     Coordinate to focus the images
	 */	
	public void openPhotosBySearchValues (String[] searchValues, CRSCoordinate focusCoordinate);
	
	/**
	 * Opens the primary mapping extension.
	 * 
	 * @return
	 *     If primary project was opened - true, otherwise false
	 */
	public boolean runOpenPrimaryMappingExtension ();
	
	/**
	 * Returns the mapping meta properties of the extension with the given type or null.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @return
	 *     Mapping meta properties
	 */
	public Properties getMetadataProperties (String mappingType);
	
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
	public boolean saveMetadataProperties (String mappingType, Properties metaProperties);
	
	/**
	 * Returns the mapping time range array.
	 * 
	 * @param mappingType
	 *     Type of mapping
	 * @param dionisosDataSetName
	 *     Data set name
	 * @return
	 *     Mapping time range array or null
	 */
	public String[] getTimeRange (String mappingType, String dionisosDataSetName);
	
	/**
	 * Returns the clip distance of the mapping for the given viewer.
	 * 
	 * @param viewer
	 *     Viewer of desktop
	 * @return
	 *     Clip distance or null
	 */
	public Double getClipDistance (Viewer viewer);
	
	/**
	 * Shows the wizard to create a new mapping resource.
	 * 
	 * @return
	 *     If the wizard is shown - true, otherwise false
	 */
	public boolean showWizardCreateMappingResource ();
	
	/**
	 * Shows the wizard to add resources to an existing mapping.
	 * 
	 * @return
	 *     If the wizard is shown - true, otherwise false
	 */
	public boolean showWizardAddMappingResources ();
	
}
