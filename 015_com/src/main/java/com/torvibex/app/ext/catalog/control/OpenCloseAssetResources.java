package com.torvibex.app.ext.catalog.control;

import com.torvibex.app.ext.catalog.tabs.AssetTab;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Marks asset datasets with the group "asset" and keeps the Catalog's asset resources in step with
 * opened, changed, closed and dropped datasets. It is registered in the constructor, and nothing
 * here unregisters it.
 */
public class OpenCloseAssetResources implements I_DataSetListener, DataSetList.DropFileExtensionListener {

	private AssetTab assetTab;
	/**
	 * Set only while changedDataSet updates the modification date and user. While set, the change,
	 * open and close handlers return early, so events raised by that update are ignored.
	 */
	private boolean updating;
	
	
	/**
	 * Constructor that instantiates the useful objects for the class.
	 */
	public OpenCloseAssetResources(AssetTab assetTab) {
		this.assetTab = assetTab;
		orbitClient().addDataSetListener(this);
		dataSetList().addDropFileExtensionListener(this);
	}
	
	/**
	 * Gets the Orbit Client (call the getOrbitClient method of the ControlCenter).
	 * @return the Orbit Client of the application
	 */
	private I_OrbitClient orbitClient() {
		return assetTab.getControlCenter().getOrbitClient();
	}
	
	/**
	 * Gets the UIFDesktop of the application (call the getDesktop method of the ControlCenter)
	 * @return the UIFDesktop of the application
	 */
	private UIFDesktop desktop() {
		return assetTab.getControlCenter().getDesktop();
	}
	
	/**
	 * Gets the dataset list of the UIFDesktop of the application (call the getDataSetList method).
	 * @return the dataset list of the UIFDesktop of the application
	 */
	private DataSetList dataSetList() {
		return assetTab.getDesktop().getDataSetList();
	}
	
	
	
	/*****AFTER LOADING THE WORKSPACE*****/
	/**
	 * Sets the group name of the asset datasets of the Orbit system
	 * to the type "asset" after loading the workspace.
	 */
	public void setGroupNameAfterLoadingWorkspace() {
		// Collects asset resource files still missing from the Catalog, so they are added together
		// after the loop.
		ArrayList<String> openedAssetResources = new ArrayList<String>();
		
		boolean openedAssetDataSet = false;
		
		DataSetList dataSetList = dataSetList();
		List<DataSetItem> data = dataSetList.getItems();
		
		Message.print("OpenCloseAssetResources", //$NON-NLS-1$ 
				      "Check group name of datasets after loading workspace : " + data.size()); //$NON-NLS-1$
		
		for(int i=0; i<data.size(); i++) {
			DataSetItem item = data.get(i);
			
			//The DataSetItem is not an Asset Resource
			if (!item.isAssetItem()) {
				I_DataSet dataSet = item.getDataSet();
				if(dataSet != null) {
					String dataSetFullPathName = dataSet.getDataSetName();
					if(dataSetFullPathName != null) {
						File dataSetFile = new File(dataSetFullPathName);
						if(dataSetFile.isFile()) {
							File assetDir = dataSetFile.getParentFile();
							
							File assetDataSetFile = AssetUtils.getAssetDataSetFile(assetDir);
							if(AssetControls.same(dataSetFullPathName, assetDataSetFile)) {
								Message.print("OpenCloseAssetResources", "Found Asset Resource '" + dataSetFullPathName +"'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								
								Message.print("OpenCloseAssetResources", "Set group name to the type 'asset'"); //$NON-NLS-1$ //$NON-NLS-2$
								item.setGroupName("asset"); //$NON-NLS-1$
								
								File assetResourceFile = AssetUtils.getAssetResourceFile(assetDir);
								boolean resAlreadyAdded = assetTab.assetResourceAlreadyAdded(assetResourceFile);
								if(!resAlreadyAdded) {
									Message.print("OpenCloseAssetResources", "Asset Resource not yet available in Catalog!"); //$NON-NLS-1$ //$NON-NLS-2$
									String openedAssetResourceFileName = assetResourceFile.getPath();
									openedAssetResources.add(openedAssetResourceFileName);
								}
								
								// Set for every matching dataset, even when its resource was
								// already in the Catalog, so the event below fires in that case
								// too.
								openedAssetDataSet = true;
							}
						}
					}
				}
			}
		}
		
		if(openedAssetResources.size() > 0) {
			//Adds one or more Asset Resources in the Catalog
			assetTab.addAssetResourcesAfterLoadingWorkspace(openedAssetResources);
		}
		
		if(openedAssetDataSet) {
			//Notifies that asset resources have been opened or closed
			desktop().getCatalogManager().fireEventOpenCloseAssetResource();
		}
	}
	
	
	/*****FROM ORBIT SYSTEM*****/
	/**
	 * Method called when a dataset has changed, only to identify if it concerns an AssetResource, and eventually save it.
	 * @param dataSet the dataset changed
	 */
	@Override
	public void changedDataSet(I_DataSet dataSet) {
		if(updating) {
			return;
		}
		
		//Changed dataset of a DataSetItem
		if(dataSet != null) {
			DataSetItem item = dataSetList().find(dataSet);
			if((item != null) && item.isAssetItem()) {
				//The dataset is an AssetDataSet!
				updating = true;
				
				//Set the values of user and last modification date
				AssetControls.updateLastModifiedDateAndUser(desktop());
				
				// Cleared before save(), so events raised while saving are handled normally.
				updating = false;
				
				//Saves the asset dataset if it has been changed
				if(dataSet.hasChanged()) {
					try {
						Message.print("OpenCloseAssetResources", //$NON-NLS-1$ 
								      "SAVE ASSET RESOURCE DATASET"); //$NON-NLS-1$
						dataSet.save();
					}
					catch(Exception error) {
						Message.printError("OpenCloseAssetResources",
								           error,
								           "Error while saving asset dataset."); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Method called when a dataset is removed from the data source list. Only process the asset resource.
	 * @param dataSetPath the path of the dataset removed
	 */
	@Override
	public void closedDataSet(String dataSetPath) {
	    if(dataSetPath == null)  {
	      return;
	    }
	    if(updating)  {
	      return;
	    }
    
	    // The dataset is already gone from the list, so it is recognised by path alone. The file
	    // must still exist and equal the asset dataset file of its own parent directory.
	    File fileDataSet = new File(dataSetPath);
	    if(!fileDataSet.isFile()) {
	    	return;
	    }
	    
	    File assetDir = fileDataSet.getParentFile();
	    
	    File assetDataSetFile = AssetUtils.getAssetDataSetFile(assetDir);
	    
	    if(AssetControls.same(dataSetPath, assetDataSetFile)) {
	    	//The removed dataset's full path name is equal to
	    	//the asset resource dataset's full path name associated to the asset.
	    	desktop().getCatalogManager().fireEventOpenCloseAssetResource();
	    }
	}
	
	/**
	 * Method called when a dataset is closing.
	 * @param dataSet the dataset closing
	 */
	@Override
	public void closingDataSet(I_DataSet dataSet) {}
	
	/**
	 * Method called when a dataset has been copied.
	 * @param copy the copy
	 * @param original the original dataset
	 */
	@Override
	public void copiedDataSet(I_DataSet copy, I_DataSet original) {}

	/**
	 * Method called when a dataset has been opened. The purpose is to test if this event concerns an asset resource, eventually to add
	 * it.
	 * @param dataSet the new opened dataset
	 */
	@Override
	public void openedDataSet(I_DataSet dataSet) {
		if(dataSet == null) {
			return;
		}
		
		if(updating) {
			return;
		}
		
		String dataSetFullPathName = dataSet.getDataSetName();
		
		if(dataSetFullPathName == null) {
			return;
		}
		
		File dataSetFile = new File(dataSetFullPathName);
		if(!dataSetFile.isFile()) {
			return;
		}
		
		File assetDir = dataSetFile.getParentFile();
		
		//If the "opened" AssetResourceDataSet is the one linked to an Asset
		File assetResourceDataSetFile = AssetUtils.getAssetDataSetFile(assetDir);
		// Only the asset dataset file of its own directory counts; any other file in that folder
		// is ignored.
		if(AssetControls.same(dataSetFullPathName, assetResourceDataSetFile)) {
			boolean groupNameSet = setGroupNameType(desktop(), assetDir, dataSet);
			Message.print("OpenCloseAssetResources", //$NON-NLS-1$
					      "Set group name = " + groupNameSet); //$NON-NLS-1$
			if(groupNameSet) {
				//The dataset is an asset resource dataset
				//and the group name is set to the type "asset".
				
				//We check if the opened asset resource file
				//is not already in the Catalog.
				File assetResourceFile = AssetUtils.getAssetResourceFile(assetDir);
				boolean resAlreadyAdded = assetTab.assetResourceAlreadyAdded(assetResourceFile);
				if(!resAlreadyAdded) {
					// Goes through ControlCenter, which also brings the catalog tab forward and
					// selects the asset type.
					assetTab.getControlCenter().addAssetResource(assetResourceFile.getAbsolutePath());
				}
				// Fired whenever the group was set, whether or not the resource was new to the
				// Catalog.
				desktop().getCatalogManager().fireEventOpenCloseAssetResource();
			}
		}
	}
	
	/**
	 * Sets the group name of the dataset to the type "asset" if it has a correct asset dataset structure
	 * and is in the dataset list.
	 * @param desktop the UIFDesktop of the application
	 * @param assetDir the asset directory
	 * @param dataSet the dataset
	 * @return <code>true</code> if the group name has been set
	 */
	private static boolean setGroupNameType(UIFDesktop desktop, File assetDir, I_DataSet dataSet) {
		// Returns false and leaves the group unchanged when the structure check fails or the
		// dataset is not in the list.
		if(!AssetControls.isAssetDataSet(assetDir, dataSet)) {
			Message.printWarning("OpenCloseAssetResources", //$NON-NLS-1$
					             "Can't set the type 'asset' because NO CORRECT ASSET DATASET STRUCTURE!"); //$NON-NLS-1$
			return false;
		}
		DataSetList dataSetList = desktop.getDataSetList();
		DataSetItem item = dataSetList.find(dataSet);
		if(item != null) {
			Message.print("OpenCloseAssetResources", "Set group name to the type 'asset'"); //$NON-NLS-1$ //$NON-NLS-2$
			item.setGroupName("asset"); //$NON-NLS-1$
			dataSet.fireChangeEvent();
			return true;
		}
		return false;
	}
	
	
	/*****FROM DATASETLIST*****/
	/**
	 * Method called when user drops file into the dataset list.
	 * @param fileName the file name of the dropped file
	 */
	@Override
	public boolean dropFile(String fileName) {
		// Returns true only when this call opened the asset dataset. It returns false for a null
		// name, a file that is not an asset resource file, an asset dataset already open, a failed
		// open, or any exception.
		try {
			if(fileName == null) {
				return false;
			}
			File file = new File(fileName);
			if(!AssetUtils.isAssetResourceFile(file)) {
				return false;
			}
			
			//if file is an AssetResourceFile then only the asset dataset have to be opened!
			Message.print("OpenCloseAssetResources", //$NON-NLS-1$ 
				   	      "Try to open the asset dataset via asset resource file '" + file + "'!"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the asset dataset is opened, never the dropped resource file itself.
			File assetDir = AssetUtils.getAssetDirectory(file);
			File assetDataSetFile = AssetUtils.getAssetDataSetFile(assetDir);
			
			if(assetDataSetFile != null) {
				String dataSetName = assetDataSetFile.getPath();
				I_DataSet dataSetFound = orbitClient().findDataSet(dataSetName);
				if(dataSetFound != null) {
					return false;
				}
				else {
					I_DataSet dataSet = orbitClient().openDataSet(dataSetName);
					if(dataSet != null) {
						return true;
					}
				}
			}
		}
		catch(Exception error) {
			Message.printError("OpenCloseAssetResources", //$NON-NLS-1$
					   				 error,
					   				 "Error while drop file."); //$NON-NLS-1$
		}
		return false;
	}
}
