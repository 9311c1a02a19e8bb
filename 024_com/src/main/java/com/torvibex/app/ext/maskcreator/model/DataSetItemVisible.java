package com.torvibex.app.ext.maskcreator.model;

/**
 * Container class for dataset item data.
 * (e.g. used when we disable the datasets, to remember the
 * original dataset visibility).
 * 
 */
public class DataSetItemVisible
{
	/** Name of the dataset */
	private String dataSetName;
	
    /** Flag, if layer visible in datasetlist. */
    private boolean visible;

    
    /**
     * Creates a new instance of DataSetItemVisible.
     * 
     * @param p_dataSetName                 name of the dataset
	 * @param p_visible                     true, if dataset item visible in datasetlist
     */
    public DataSetItemVisible(String p_dataSetName, boolean p_visible)
    {
    	// Instances never change after construction; the name is the key used to match datasetlist
    	// items when their visibility is restored.
    	this.dataSetName = p_dataSetName;
        this.visible = p_visible;
    }
    
    
    /**
     * Returns the dataset name.
     * 
     * @return		dataset name
     */
    public String getDataSetName()
    {
        return this.dataSetName;
    }
    
	
    /**
     * Returns true, if the dataset item is visible in datasetlist.
     * 
     * @return 		true, if visible
     */
    public boolean isVisible()
    {
        return this.visible;
    }

}
