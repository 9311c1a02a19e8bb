package com.torvibex.orbitx.uif.mapping;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;

import java.io.File;

/**
 * Accepts the calls made by the {@link AssetInventoryManager} for cross-communication between the
 * asset inventory and other parts, such as the main desktop frame and the context menu item(s) in
 * the data-set-list.
 * 
 * @see AssetInventoryManager
 * 
 */
public interface IAssetInventoryDownListener {

	/**
     * Shows a wizard to create an asset resource to the given file.
     * 
     * @param oasIdeAssetResourceFile
     *     Asset resource file
     */
    public void showCreateAssetResourceWizard (File oasIdeAssetResourceFile);
    
    /**
     * Shows a wizard to import an asset resource to the given data set.
     * 
     * @param dsi
     *     Data set to open an asset resource for
     */
    public void showImportAssetResourceWizard (DataSetItem dsi);

    /**
     * Shows a wizard to insert an asset resource to the given data set.
     * 
     * @param dsi
     *     Data set to open an asset resource for
     */
    public void showInsertAssetResourceWizard (DataSetItem dsi);

	/**
	 * Shows a data generation wizard for the given file.
	 * 
	 * @param oasIdeAssetResourceFile
	 *     Asset resource file
	 */
    public void showGenerateDataWizard (File oasIdeAssetResourceFile);
    
    /**
     * Tells the desktop, if the asset resource with the given name can be closed or not.
     * 
     * @param name
     *     Name of asset resource
     * @param isAssetProjectResource
     *     True if it's an asset resource project file
     * @return
     *     true      - If the asset resource with the given name can be closed
     *     false     - The asset resource cannot be closed
     */
    public boolean canCloseAssetResource (String name, boolean isAssetProjectResource);
    
    /**
     * Checks, if copied measure-objects were added to the given data set.
     * 
     * @param destDataSet
     *     Data source to copy the given objects
     * @param defAttributeSet
     *     Definition of the attribute-set with given attribute definitions
     * @param selectedObjects
     *     Measure-objects selected for copy to the given data set
     * @return
     *     true      - Measure-objects were added
     *     false     - Measure-objects were not added
     */
    public boolean addedCopyToFeatures (I_DataSet destDataSet, AttributeSetDefinition defAttributeSet,
    		MeasureObject[] selectedObjects);

}
