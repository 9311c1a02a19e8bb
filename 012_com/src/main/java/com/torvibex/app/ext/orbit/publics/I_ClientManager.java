package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;

/**
 * A client must provide a shell which realizes this interface to allow the orbit module client to do its job.
 *
 */
public interface I_ClientManager {


    // 
    //  METAINFORMATION & QUERY
    //

    /**
     * Get the reference to the OrbitClient interface of the main client.
     * @return the reference to the OrbitClient interface of the main client.
     */
    public I_OrbitClient getOrbitClient( );

    /**
     * Returns dataset name from globally unique dataset identifier.
     *
     * @param datasetIdentifier Globally unique dataset identifier.
     * @return Name of dataset.
     */
    public String getMetaDataSetName( String datasetIdentifier );

    /**
     * Returns dataset release year from globally unique dataset identifier.
     *
     * @param datasetIdentifier Globally unique dataset identifier.
     * @return Dataset release year.
     */
    public String getMetaDataSetYear( String datasetIdentifier );

    /**
     * Returns model identifier from globally unique dataset identifier and model name.
     *
     * @param datasetNameVersion Globally unique dataset identifier.
     * @param modelName          Name of model.
     * @return Model identifier.
     */
    public short getMetaModelId( String datasetNameVersion , String modelName );

    /**
     * Returns attribute set name from globally unique dataset identifier, model name and attribute set identifier.
     *
     * @param datasetNameVersion    Globally unique dataset identifier.
     * @param modelName             Name of model.
     * @param attributeSetName      Name of attribute set.
     * @return Name of attribute set.
     */
    public String getMetaAttributeSetName( String datasetNameVersion , String modelName , String attributeSetName );

    /**
     * Returns attribute name from globally unique dataset identifier, model name, attribute set identifier and attribute identifier.
     *
     * @param datasetNameVersion    Globally unique dataset identifier.
     * @param modelName             Name of model.
     * @param attributeSetName      Name of attribute set.
     * @param attributeName         Identifier of attribute name.
     * @return Name of attribute.
     */
    public String getMetaAttributeName( String datasetNameVersion , String modelName , String attributeSetName , String attributeName );

    /**
     * Get the query list
     * @return the query list
     */
    public ObjectList getQueryObjectList( );

    /**
     * The viewport marker providing the position of the last query.
     * @return the viewport marker providing the position of the last query
     */
    public ObjectWrapper getQueryObject( );

    /**
     * Tells whether query objects are shown in the viewport.
     */
    public boolean getShowQueryObjects();

    /**
     * Sets whether query objects are shown. What the returned flag means is left to the
     * implementation.
     */
    public boolean setShowQueryObjects( boolean show );


    
    //
    // SELECTIONS

    /**
     * Gets the list of selected objects.
     * @return the list of selected objects.
     */
    public ObjectList getSelectedObjectList( );

    /**
     * Gets the selected object.
     * @return the selected object
     */
    public ObjectWrapper getSelectedObject( );

    /**
     * Returns a boolean array with flags indicating how selected objects are to be added and shown.
     *
     * @return Array which holds the selection flags.
     */
    public boolean [ ] getAddToSelectedObjects();

    /**
     * Sets the booleans which decide how selections are displayed and saved.
     *
     * @param addToSelectedObject True if selected objects are to be added.
     * @param showSelected        True if selected objects are to be shown.
     */
    public void setAddToSelectedObjects( boolean addToSelectedObject , boolean showSelected );

    /**
     * Adds objects to the selection list.
     *
     * @param selectedObjects Objects to add to the selection list.
     */
    public void addSelectedObjects( ObjectWrapper [ ] selectedObjects );

    /**
     * Add the selection module. The selection module is a component of the client used to parametrize
     * the selection done by the selection manager.
     *
     * @param selectionModule the selection module.
     */
    void addSelectionModule( SelectionModule selectionModule );

    /**
     * Removes a selection module.
     *
     * @param selectionModule the selection module.
     */
    void removeSelectionModule( SelectionModule selectionModule );

    /**
     * Adds a dataset selection module.
     * @param selectionModule the dataset selection module.
     */
    void addDataSetSelectionModule( DataSetSelectionModule selectionModule );

    /**
     * Removes a dataset selection module.
     * @param selectionModule the dataset selection module.
     */
    void removeDataSetSelectionModule( DataSetSelectionModule selectionModule );


    
    //
    //  DATASETS
    //
    
    /**
     * Graphical object to edit a Legend of a geographical dataset.
     * 
     * @return Dataset editor.
     */
    public DataSetEditor getDataSetEditor();

    /**
     * Gets the name of the active dataset.
     *
     * @return Returns the name of the dataset which is currently active.
     */
    public String getActiveDataSetName( );

    /**
     * Sets the active dataset name.
     *
     * @param activeDataSetName Name of the active data set. The <code>null</code> value can be used
     *                          to tell that no active dataset should be selected.
     * @return                  <code>true</code> when successful, <code>false</code> otherwise.
     */
    public boolean setActiveDataSetName( String activeDataSetName );

    /**
     * Gets the datasets in the viewport.
     * @return the datasets in the viewport.
     */
    public I_DataSetHolder [ ] getDataSets( );

    /**
     * Finds a dataset by its name.
     *
     * @param name The dataset name to look for.
     * @return The dataset that matches with the given name or <code>null</code>
     *         when no such dataset has been found.
     */
    public I_DataSetHolder findDataSet( String name );

    /**
     * Adds a new dataset to the viewport
     * @return the new dataset holder
     */
    public I_DataSetHolder addDataSet( String name , String ownerName , boolean autoShow );

    /**
     * Adds a dataset from a location to the viewport.
     *
     * @param dataSetDescription Description of the dataset.
     * @return the new dataset holder
     */
    public I_DataSetHolder addDataSet( DataSetDescription dataSetDescription , DataSetLocation location , String locationOwner , String locationScheme , String locationMedium , DataSetPermissions permissions , boolean autoShow );

    /**
     * Removes a dataset from the viewport.
     *
     * @param name Name of dataset to remove..
     */
    public void removeDataSet( String name );
    
    /**
     * Removes a dataset from the viewport.
     *
     * @param dataSetHolder Holder of dataset to remove..
     */
    public void removeDataSet( I_DataSetHolder dataSetHolder );

    /**
     * Adds a dataset list listener.
     *
     * @param listener Listener that listens to events.
     */
    public void addDataSetListener( DataSetList.Listener listener );

    /**
     * Removes a listener.
     *
     * @param listener Listener to remove.
     */
    public void removeDataSetListener( DataSetList.Listener listener );
    
    /**
     * Gets the identifier that can be sent to EOS which identifies the logged
     * in user on the specified dataset.
     * 
     * @param holder Holder of relevant dataset.
     * @return Identifier.
     */
    public String getEOSLoginIdentifier( I_DataSetHolder holder );
    
    /**
     * Repaints the viewport.
     */
    public void renderViewport();

    /**
     * Gets the dataset list that holds the dataset holders.
     */
    public DataSetList getDataSetList( );
    
    
    
    //
    //  DESKTOP
    //

    public UIFDesktop getDesktop();

    /**
     * Gets the selection manager that performs selections in the viewport.
     */
    public SelectionManager getSelectionManager();

    /**
     * Gets the object inspector that showObjectInspector brings up.
     */
    public ObjectInspector getObjectInspector();

    /**
     * Shows the object inspector.
     */
    public void showObjectInspector();


    

    //
    //  VIEWPORT
    //
    
    /**
     * Gets the viewport function manager.
     * @return the viewport function manager.
     */
    public ViewportFunctionManager getViewportControlManager( );

    /**
     * Gets the viewport component. Overlays such as Fence attach to a viewport component of this
     * type.
     */
    public I_ViewportComponent getViewportComponent();

    /**
     * Gets the group of standard viewport functions.
     */
    public StandardFunctionGroup getStandardFunctions();

    /**
     * Gets the annotation functions.
     * @return the annotation functions.
     */
    public AnnotationFunctionGroup getAnnotationFunctions( );
    
    // Viewport manager

    public I_Viewport getViewport( );

    /**
     * Gets the layer list that is rendered in the viewport.
     */
    public LayerList getLayerList( );

    /**
     * Gets the names of the available dataset groups.
     */
    public String [ ] getDataSetGroups( );

    /**
     * Selects a dataset group by one of the names from getDataSetGroups.
     */
    public void selectDataSetGroup( String groupName );



    //
    //  VIEWPORT OVERLAY
    //

    /**
     * Adds a viewport overlay.
     *
     * @param  overlay Overlay to add.
     */
    public void addViewportOverlay( I_ViewportOverlay overlay );

    /**
     * Removes a viewport overlay.
     *
     * @param  overlay Overlay to remove.
     */
    public void removeViewportOverlay( I_ViewportOverlay overlay );

    /**
     * Accesses the manager that applications can use to make documents open into the viewport.
     */
    public DocumentViewManager getDocumentViewManager();



    //  
    //  PRINT
    //

    public PrintManager getPrintManager( );

    /**
     * Runs printing of the current viewport contents.
     */
    public void printViewport( );

    /**
     * Adds a renderer that takes part in printing.
     */
    public void addPrintRenderer( I_PrintRenderer printRenderer );

    /**
     * Removes a renderer added with addPrintRenderer.
     */
    public void removePrintRenderer( I_PrintRenderer printRenderer );

}
