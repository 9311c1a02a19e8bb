package com.torvibex.app.ext.orbit.publics;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.GeocodeResultList;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.model.InformationObjectList;
import com.torvibex.tool.action.ToolAction;

import javax.swing.JComponent;

/**
 * An orbit client is the frame that builds an orbit shell.<br>
 * The shell offers the generic orbit functionality.
 *
 */
public interface I_OrbitModuleClient {

    /**
     * Returns the interface to the client manager.
     * @return the interface to the client manager.
     */
    public I_ClientManager getClientManager( );

    /**
     * Returns the reference to the panel to be used by the dataset selection list.
     * @return the reference to the panel to be used by the dataset selection list.
     */
    public JComponent getDataSetListComponent( );

    /**
     * Get the main map component
     * @return the main map component
     */
    public JComponent getMapComponent( );

    /**
     * Adds a panel to the map panel
     * @param name
     * @param panel
     */
    public void addMapPanel( String name , JComponent panel );

    /**
     * Gets the component that holds the tools.
     */
    public JComponent getToolsComponent( );

    /**
     * Adds the given data object maps to the query list.
     */
    public void addToQueryList( DataObjectMap [ ] dataObjectMaps );

    /**
     * Adds the given data object maps to the metadata list.
     */
    public void addToMetaDataList( DataObjectMap [ ] dataObjectMaps );

    /**
     * Gets the action which is to be invoked when the user press the annotation editor.
     * @return the action which is to be invoked when a user press the annotation editor.
     */
    public ToolAction getOpenAnnotationsAction( );

    /**
     * Geocodes the specified information object.
     *
     * @param informationObject Information object describing the place to find.
     * @return Result of the geocoding.
     * @throws Exception The computation failed.
     */
    public GeocodeResult geocode ( InformationObject informationObject ) throws Exception;

    /**
     * Geocodes the information objects in the specified information object list.
     *
     * @param informationObjectList List of information objects describing the places to find.
     * @return List of results of the geocoding.
     * @throws Exception The computation failed.
     */
    public GeocodeResultList geocode ( InformationObjectList informationObjectList ) throws Exception;

}
