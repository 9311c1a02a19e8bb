package com.torvibex.orbitx.uif.mapping;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;

/**
 * Manager for cross-communication between the asset inventory and other parts, such as the main
 * desktop frame and the context menu item(s) in the data-set-list.
 * 
 * @see IAssetInventoryDownListener
 * 
 */
final public class AssetInventoryManager {

	// INTERN FIELDS
	
	/** List of available asset-inventory down listeners. */
	private ArrayList<IAssetInventoryDownListener> assetDownListeners;
		
	// GLOBAL FIELDS
	
	public static boolean ASSETS_AVAILABLE = false;
	
	// @Constructor ---+--------------------+---------------------------------------------------------
	/**                 CONSTRUCTOR          				 					    	      		 	 */
	// ----------------+--------------------+----------------------------------------------------------
	
	/**
	 * Standard Constructor
	 */
	public AssetInventoryManager () {		
	    // The list is created here and never reassigned, so no method needs a null check.
	    assetDownListeners = new ArrayList<IAssetInventoryDownListener>();		
	}

	// @Methods ---+---------------------+---------------------------------------------------------
	/**            METHODS        		 					    	      		 	 */
	// ----------------+--------------------+----------------------------------------------------------

	/**
	 * Returns information, if some buttons and menu items for the asset inventory (of version 1.0)
	 * should be removed. True is returned, if the asset inventory is available but disabled at
	 * System-Startup.
	 * 
	 * @return
	 *     true      - Some buttons and menu items should be removed
	 *     false     - Status for buttons and menu items not changed
	 */
	public static boolean removeSomeAssetInventory1_0Components () {
		
	    // This is true only when the static flag has been set to true and startup has the asset
	    // inventory switched off. While the flag keeps its default false, this always returns
	    // false.
	    if (ASSETS_AVAILABLE &&
	        Start.isStartupAssetInventoryEnabled() == false) {	    	

	    	// Asset Inventory available but disabled
	    	return true;
	    } else {
	    	
	    	return false;
	    }
	}
	
	// @Delegated Methods
		
    /**
     * Add the given asset-inventory down listener.
     * 
     * @param assetDownListener
     *     Asset-Inventory down listener
     */
    public final void addDownListener (IAssetInventoryDownListener assetDownListener) {
        
    	Message.print("AssetInventoryManager", "Add asset-inventory down listener" + 
    			assetDownListener);
    	// Duplicates are not checked, so a listener added twice is called twice per dispatch.
    	// Callers must pass a non-null listener, because a stored null would make every later
    	// dispatch throw a NullPointerException.
    	assetDownListeners.add(assetDownListener);
    	Message.print("AssetInventoryManager", assetDownListeners.size() + " asset-inventory " + 
    			"down listeners");
    }

    /**
     * Remove the given asset-inventory down listener
     * 
     * @param assetDownListener
     *     Asset-Inventory down listener
     * 
     */
    public final void removeDownListener (IAssetInventoryDownListener assetDownListener) {
        
    	Message.print("AssetInventoryManager", "Remove asset-inventory down listener");
    	// Only the first entry equal to the given listener is removed. Removing one that was never
    	// added changes nothing.
    	assetDownListeners.remove(assetDownListener);
    	Message.print("AssetInventoryManager", assetDownListeners.size() + " asset-inventory " + 
    			"down listeners");
    }
	
    /**
     * Shows a wizard to create an asset resource to the given file.
     * 
     * @param oasIdeAssetResourceFile
     *     Asset resource file
     */
    public final void showCreateAssetResourceWizard (File oasIdeAssetResourceFile) {
    	
    	Message.print("AssetInventoryManager", "Number of asset-inventory-down-listeners : " + 
    			assetDownListeners.size());
    	// Dispatch iterates over an array copy, so a listener that adds or removes listeners
    	// during the call does not end the loop with a ConcurrentModificationException. Such
    	// changes take effect from the next call.
    	IAssetInventoryDownListener[] listeners = assetDownListeners.toArray(
    			new IAssetInventoryDownListener[0]);

    	// Pass the call of this method on to the asset inventory down listeners
		for (IAssetInventoryDownListener listener : listeners) {
			
			// Every registered listener receives the call, in registration order. With no
			// listeners the request is silently dropped.
			listener.showCreateAssetResourceWizard(oasIdeAssetResourceFile);
		}
    }
    
    /**
     * Shows a wizard to import an asset resource to the given data set.
     * 
     * @param dsi
     *     Data set to open an asset resource for
     */
    public final void showImportAssetResourceWizard (DataSetItem dsi) {
    	
    	Message.print("AssetInventoryManager", "Number of asset-inventory-down-listeners : " + 
    			assetDownListeners.size());
    	IAssetInventoryDownListener[] listeners = assetDownListeners.toArray(
    			new IAssetInventoryDownListener[0]);

    	// Pass the call of this method on to the asset inventory down listeners
		for (IAssetInventoryDownListener listener : listeners) {
			
			// Like the other show methods, this reaches every listener, and none can stop the
			// others.
			listener.showImportAssetResourceWizard(dsi);
		}
    }

    /**
     * Shows a wizard to insert an asset resource to the given data set.
     * 
     * @param dsi
     *     Data set to open an asset resource for
     */
    public final void showInsertAssetResourceWizard (DataSetItem dsi) {
    	
    	Message.print("AssetInventoryManager", "Number of asset-inventory-down-listeners : " + 
    			assetDownListeners.size());
    	IAssetInventoryDownListener[] listeners = assetDownListeners.toArray(
    			new IAssetInventoryDownListener[0]);

    	// Pass the call of this method on to the asset inventory down listeners
		for (IAssetInventoryDownListener listener : listeners) {
			
			listener.showInsertAssetResourceWizard(dsi);
		}
    }

	/**
	 * Shows a data generation wizard for the given file.
	 * 
	 * @param oasIdeAssetResourceFile
	 *     Asset resource file
	 */
    public final void showGenerateDataWizard (File oasIdeAssetResourceFile) {
    	
    	Message.print("AssetInventoryManager", "Number of asset-inventory-down-listeners : " + 
    			assetDownListeners.size());
    	IAssetInventoryDownListener[] listeners = assetDownListeners.toArray(
    			new IAssetInventoryDownListener[0]);

    	// Pass the call of this method on to the asset inventory down listeners
		for (IAssetInventoryDownListener listener : listeners) {
			
			listener.showGenerateDataWizard(oasIdeAssetResourceFile);
		}
    }
    
    /**
     * Tells the desktop, if the asset resource with the given name can be closed or not.
     * 
     * @param name
     *     Name of asset resource
     * @param isAssetProjectResource
     *     True if it's an asset resource project file
     * @return
     *     true      - If a listener reports that the asset resource can be closed
     *     false     - The asset resource cannot be closed or the name is null
     */
    public final boolean canCloseAssetResource (String name, boolean isAssetProjectResource) {
    	
    	// A null name is answered with false before any listener is asked.
    	if (name == null) {
    	
    		return false;
    	}
    	Message.print("AssetInventoryManager", "Number of asset-inventory-down-listeners : " + 
    			assetDownListeners.size());
    	IAssetInventoryDownListener[] listeners = assetDownListeners.toArray(
    			new IAssetInventoryDownListener[0]);

    	// Pass the call of this method on to the asset inventory down listeners
		for (IAssetInventoryDownListener listener : listeners) {
			
			// The first listener that answers true ends the search and later listeners are not
			// asked. Registration order therefore decides which listener answers.
			if (listener.canCloseAssetResource(name, isAssetProjectResource)) {
				
				return true;
			}
		}
		
		return false;
    }
    
    /**
     * Checks, if copied measure-objects were added to the given data set by a listener.
     * 
     * @param destDataSet
     *     Data source to copy the given objects
     * @param defAttributeSet
     *     Definition of the attribute-set with given attribute definitions
     * @param selectedObjects
     *     Measure-objects selected for copy to the given data set
     * @return
     *     true      - Measure-objects were added
     *     false     - No listener added the measure-objects
     */
    public final boolean addedCopyToFeatures (I_DataSet destDataSet, 
    		AttributeSetDefinition defAttributeSet, MeasureObject[] selectedObjects) {
    	
    	Message.print("AssetInventoryManager", "Number of asset-inventory-down-listeners : " + 
    			assetDownListeners.size());
    	IAssetInventoryDownListener[] listeners = assetDownListeners.toArray(
    			new IAssetInventoryDownListener[0]);

    	// Pass the call of this method on to the asset inventory down listeners
		for (IAssetInventoryDownListener listener : listeners) {
			
			// The first listener that reports the objects as added ends the loop and the remaining
			// listeners are not called. With no listeners the result is false.
			if (listener.addedCopyToFeatures(destDataSet, defAttributeSet, selectedObjects)) {

				return true;
			}
		}
		
		return false;
    }
	
}
