package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetResourceManager;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 *  Asset resource inventory utilities.
 */
 
public class AssetStepUtils{

	/**
	 * Private constructor.
	 */
	private AssetStepUtils(){} // AssetStepUtils //

	/**
	 * Get snapshots records.
	 * The snapshots records are stored in this directory: ...\snapshots.csv
	 * Only lines with six tab separated values are returned.
	 * @param directory
	 */
	public static ArrayList<String[]> getSnapshotRecords(File directory){
		// A missing snapshots.csv gives an empty list, and a read error is logged and also gives
		// an empty list, so callers never receive null.
		try{
			ArrayList<String[]> records = new ArrayList<String[]>();
			File location = new File(directory, "snapshots.csv");
			if (location.exists()){
				BufferedReader reader = new BufferedReader(new FileReader(location.getPath()));
				while (reader.ready()){
					String line = reader.readLine();
					// Blank or whitespace-only lines are skipped before splitting.
					if (line.trim().length() == 0){
						continue;
					}
					String[] p = Strings.split(line, "\t");
					if (p != null){
						// Only rows with exactly six tab-separated fields are kept, so
						// getSnapshotRecord can always read index 4.
						if (p.length != 6){
							continue;
						}
					}
					// Each kept row is copied into its own new array before it is stored.
					String[] s = new String[p.length];
					for (int i = 0; i < p.length; i++){
						s[i] = p[i];
					}
					records.add(s);
				}
				reader.close();
			}
			return records;
		} catch (IOException t){
			Message.printError("AssetStepUtils", t, "Error while get the snapshot records.");
			return new ArrayList<String[]>();
		}
	} // getSnapshotRecords //

	/**
	 * Get an snapshot record
	 * @param records
	 * @param dataset
	 * @param id
	 * @param attribute
	 */
	public static String[] getSnapshotRecord(ArrayList<String[]> records, File dataset, long id, String attribute){
		// An empty list gives null without building the key.
		if (records.size() == 0){
			return null;
		}
		// The key has the form \<dataset file name>\<id>\<attribute>. For example, roads.odb, id
		// 17 and attribute photo give \roads.odb\17\photo.
		String key = "\\" + dataset.getName() + "\\" + id + "\\" + attribute;
		for (int i = 0; i < records.size(); i++){
			String[] values = records.get(i);
			String t = values[4]; // local path.
			// The match ignores case, and the first matching record wins.
			if (t.equalsIgnoreCase(key)){
				return values;
			}
		}
		return null;
	} // getSnapshotRecord //

	/**
	 * Get the snapshots directory.
	 * @return The snapshots directory if exists, null otherwise.
	 */
	public static File getSnapshotsDirectory(I_DataSet dataSet){
		String dataSetName = dataSet.getDataSetName();
		File location = new File(dataSetName);
		// The dataset name is treated as a file path. Only a dataset stored as an existing file
		// can have a sibling <p[0]>/<p[1]>.snapshots directory, and that directory must exist.
		if (location.isFile()){
			String[] p = Files.split3(location.getPath());
			String base = p[1] + ".snapshots";
			String directory = p[0] + "/" + base;
			location = new File(directory);
			if (location.exists()){
				return location;
			}
			return null;
		}
		return null;
	} // getSnapshotsDirectory //

	/**
	 * Get the pointcloudsDirectory.
	 * @return The pointclouds directory if exists, null otherwise.
	 */
	public static File getPointcloudsDirectory(I_DataSet dataSet){
		String dataSetName = dataSet.getDataSetName();
		File location = new File(dataSetName);
		// This follows the same rule as getSnapshotsDirectory, but with the .pointclouds suffix.
		if (location.isFile()){
			String[] p = Files.split3(location.getPath());
			String base = p[1] + ".pointclouds";
			String directory = p[0] + "/" + base;
			location = new File(directory);
			if (location.exists()){
				return location;
			}
			return null;
		}
		return null;
	} // getPointcloudsDirectory //

	/**
	 * Determine whether an exported dataset has an export directory.
	 * @param dataSet A dataset.
	 */
	public static boolean hasExportDirectory(I_DataSet dataSet){
		File subDirectory = getSnapshotsDirectory(dataSet);
		File subDirectory2 = getPointcloudsDirectory(dataSet);
		// Either directory being present is enough.
		if (subDirectory == null && subDirectory2 == null){
			return false;
		}
		return true;
	} // hasExportDirectory //

	/**
	 * Get origin of dataset.
	 * @param dsi
	 */
	public static String getOrigin(DataSetItem dsi, boolean hasExportDirectory){
		String origin = "Generic Vector Dataset";
		if (dsi.isAssetItem()){
			origin = "Asset Resource";
		}else if (dsi.isThemeItem()){
			origin = "Asset Inventory Theme 1.0";
		}else if (dsi.isMultisetItem()){
			origin = "Extension Project Results";
		}else{
			// The file-system check runs only when the caller asks for it, and only for items that
			// are not asset, theme or multiset items.
			if (hasExportDirectory){
				if (hasExportDirectory(dsi.getDataSet())){
					origin = "Asset Inventory Theme 1.0 Export";
				}
			}
		}
		return origin;
	} // getOrigin //

	/**
	 * Check whether a source model definition is correct.
	 * @param md
	 */
	public static boolean hasSourceInput(ModelDefinition md){
		if (md == null){
			return false;
		}
		return true;
	} // hasSourceInput //

	/**
	 * Check whether a target value are correct.
	 * @param resourceName
	 * @param resourceType
	 * @param db
	 * @param path
	 */
	public static boolean hasTargetInput(String resourceName, int resourceType, String db, String path){
		if (resourceName == null || resourceName.trim().length() == 0){
			return false;
		}
		// A database name is required only when a database resource is being created.
		if (resourceType == AssetResourceManager.CREATE_DATABASE_RESOURCE){
			if (db == null){
				return false;
			}
		}
		if (path == null || path.trim().length() == 0){
			return false;
		}
		File location = new File(path);
		// The path must name an existing directory. A missing path or a plain file is rejected.
		if (location.isDirectory()){
			return true;
		}
		return false;
	} // hasTargetInput //

	/**
	 * Check whether a target value are correct.
	 * @param resource
	 */
	public static boolean hasTargetInput(AssetResource resource){
		if (resource == null){
			return false;
		}
		return true;
	} // hasTargetInput //

	/**
	 * Generate new asset resource name, looking for similars exists.
	 * @param client
	 * @param initialName
	 */
	public static String getNewName(AssetInventoryClient client, String initialName){
		int counter = 1;
		boolean repeated;
		String suffix = "New";
		String base = initialName;
		// Each candidate appends the suffix to the original name, not to the previous candidate.
		// If Roads is taken, the next tries are Roads New1, then Roads New2. The loop ends only
		// when the client finds no resource with the candidate name.
		do{
			repeated = client.findAssetResourceViaName(initialName) != null;
			if (repeated){
				initialName = base + " " + suffix + counter;
				counter++;
			}
		} while (repeated);
		return initialName;
	} // getNewName //

	/**
	 * Fill asset dataset formats combo box.
	 * @param combo
	 * @param includeOVF
	 */
	public static void fillComboFormats(JComboBox combo, boolean includeOVF){
		String[] formats = AssetControls.DATASET_FORMATS;
		for (int i = 0; i < formats.length; i++){
			String format = formats[i];
			// Because && binds tighter than ||, odb is always left out, and ovf is left out only
			// when includeOVF is false.
			if (includeOVF == false && format.equals("ovf") || format.equals("odb")){
				continue;
			}
			combo.addItem(format.toUpperCase());
		}
	} // fillComboFormats //

	/**
	 * Fill databases combo box.
	 * @param combo
	 */
	public static void fillComboDatabases(JComboBox combo){
		try{
			// Errors are logged, and items added before the failure stay in the combo.
			String[] values = ConnectionManager.list();
			for (int i = 0; i < values.length; i++){
				String db = values[i];
				combo.addItem(db);
			}
		} catch (Exception t){
			Message.printError("AssetStepUtils", t, "Error while fill combobox databases.");
		}
	} // fillComboDatabases //

	/**
	 * Fill model definitions combo box.
	 * @param dsi
	 * @param combo
	 */
	public static void fillComboModelDefinitions(DataSetItem dsi, JComboBox combo){
		try{
			DefaultComboBoxModel cbm = new DefaultComboBoxModel();
			I_DataSet ds = dsi.getDataSet();
			ModelDefinition[] mds = ds.getModelDefinitions();
			if (mds != null){
				for (int i = 0; i < mds.length; i++){
					ModelDefinition md = mds[i];
					String text = md.getUserName();
					ItemHolder itemHolder = new ItemHolder(md, text);
					cbm.addElement(itemHolder);
				}
			}
			// The combo always gets a new model, which is empty when the dataset has no model
			// definitions. On an exception the old model stays.
			combo.setModel(cbm);
		} catch (Exception t){
			Message.printError("AssetStepUtils", t, "Error while fill combobox model definitions.");
		}
	} // fillComboModelDefinitions //

	/**
	 * Get selected model definition from a combo box.
	 * @param combo
	 */
	protected static ModelDefinition getSelectedModelDefinition(JComboBox combo){
		Object obj = combo.getSelectedItem();
		if (obj == null){
			return null;
		}
		// Combo items are expected to be ItemHolder objects that wrap a ModelDefinition or null.
		ItemHolder ih = (ItemHolder) obj;
		obj = ih.getObject();
		if (obj == null){
			return null;
		}
		ModelDefinition md = (ModelDefinition) obj;
		return md;
	} // getSelectedModelDefinition //

	/**
	 * Fill restricted asset resources.
	 * @param client
	 * @param modelDefinition
	 * @param currentAssetDataSetName
	 * @param combo
	 */
	public static void fillComboRestrictedAssetResources(AssetInventoryClient client, ModelDefinition modelDefinition, String currentAssetDataSetName, JComboBox combo){
		try{
			DefaultComboBoxModel cbm = new DefaultComboBoxModel();
			// A null model definition leaves the combo with an empty model.
			if (modelDefinition != null){
				boolean full = client.isFullLicensedProduct();
				int code = modelDefinition.getSpatialObjectType();
				List<AssetResource> resources = client.getOpenedAssetResources();
				for (AssetResource resource : resources){
					// Without a full licence, database_based resources are hidden.
					if (!full){
						String basedType = resource.getBasedType();
						if (basedType != null){
							if (basedType.equals("database_based")){
								continue;
							}
						}
					}
					// Only resources whose spatial type equals the model's spatial object type are
					// offered.
					if (code != resource.getSpatialType()){
						continue;
					}
					// When a current asset dataset is given, resources without a dataset name are
					// excluded, and so is the current dataset itself.
					if (currentAssetDataSetName != null){
						String name = resource.getDataSetName();
						if (name == null){
							continue;
						}
						if (AssetControls.sameAssetDataSetName(currentAssetDataSetName, name)){
							continue;
						}
					}
					ItemHolder itemHolder = new ItemHolder(resource, resource.getName());
					cbm.addElement(itemHolder);
				}
			}
			combo.setModel(cbm);
		} catch (Exception t){
			Message.printError("AssetStepUtils", t, "Error while fill combobox restricted asset resources.");
		}
	} // fillComboRestrictedAssetResources //

	/**
	 * Fill opened asset resources combo model.
	 * @param client
	 * @param cbm
	 */
	protected static void fillOpenedAssetResourcesComboModel(AssetInventoryClient client, DefaultComboBoxModel cbm){
		cbm.removeAllElements();
		// Index 0 is always the CHOOSE placeholder with a null object. A size of 2 therefore means
		// exactly one resource, and the other methods rely on this.
		cbm.addElement(new ItemHolder(null, AssetInventoryClient.CHOOSE));
		List<AssetResource> resources = client.getOpenedAssetResources();
		for (AssetResource resource : resources){
			ItemHolder itemHolder = new ItemHolder(resource, resource.getName());
			cbm.addElement(itemHolder);
		}
	} // fillOpenedAssetResourcesComboModel //

	/**
	 * Try select a recordable dataset when the combo box offers a single asset resource.
	 * @param dataSetList
	 * @param combo
	 */
	protected static boolean trySelectRecordableDataSet(DataSetList dataSetList, JComboBox combo){
		// This acts only when nothing is recordable yet and the combo offers a single resource. It
		// returns true only when a recordable item was set.
		ModelItem mi = dataSetList.getRecordable();
		if (mi == null){
			DefaultComboBoxModel cbm = (DefaultComboBoxModel) combo.getModel();
			if (cbm.getSize() == 2){
				Object obj = cbm.getElementAt(1);
				ItemHolder ih = (ItemHolder) obj;
				obj = ih.getObject();
				if (obj == null){
					return false;
				}
				AssetResource ar = (AssetResource) obj;
				String assetDataSetName = ar.getDataSetName();
				// The first asset item with the same dataset name becomes recordable.
				for (int i = 0; i < dataSetList.size(); i++){
					DataSetItem dsi = dataSetList.get(i);
					if (dsi.isAssetItem()){
						String dataSetName = dsi.getDataSetName();
						if (AssetControls.sameAssetDataSetName(dataSetName, assetDataSetName)){
							dataSetList.setRecordable(dsi.findModelItem(1L));
							return true;
						}
					}
				}
			}
		}
		return false;
	} // trySelectRecordableDataSet //

	/**
	 * Try select a recordable asset resource from DataSetList in combo box.
	 * @param dataSetList
	 * @param combo
	 */
	protected static void trySelectRecordableAssetResourceInComboBox(DataSetList dataSetList, JComboBox combo){
		// When there is no recordable item or no matching entry, the CHOOSE placeholder at index 0
		// is selected.
		ModelItem mi = dataSetList.getRecordable();
		if (mi != null){
			String assetDataSetName = mi.getDataSetName();
			DefaultComboBoxModel cbm = (DefaultComboBoxModel) combo.getModel();
			for (int i = 0; i < cbm.getSize(); i++){
				Object obj = cbm.getElementAt(i);
				ItemHolder ih = (ItemHolder) obj;
				obj = ih.getObject();
				if (obj == null){
					continue;
				}
				AssetResource ar = (AssetResource) obj;
				String dataSetName = ar.getDataSetName();
				if (AssetControls.sameAssetDataSetName(dataSetName, assetDataSetName)){
					combo.setSelectedIndex(i);
					return;
				}
			}
		}
		combo.setSelectedIndex(0);
	} // trySelectRecordableAssetResourceInComboBox //

	/**
	 * Try change recordable asset resource in dataset list.
	 * Once is selected an asset resource in combo box.
	 * @param dataSetList
	 * @param combo
	 */
	protected static void tryChangeRecordableAssetResourceInDataSetList(DataSetList dataSetList, JComboBox combo){
		AssetResource ar = getSelectedAssetResource(combo);
		// With the placeholder selected, the recordable item is cleared only if it belongs to an
		// asset item in the list.
		if (ar == null){
			ModelItem mi = dataSetList.getRecordable();
			if (mi != null){
				String assetDataSetName = mi.getDataSetName();
				for (int i = 0; i < dataSetList.size(); i++){
					DataSetItem dsi = dataSetList.get(i);
					if (dsi.isAssetItem()){
						String dataSetName = dsi.getDataSetName();
						if (AssetControls.sameAssetDataSetName(dataSetName, assetDataSetName)){
							dataSetList.clearRecordable();
							break;
						}
					}
				}
			}
			return;
		}
		String assetDataSetName = ar.getDataSetName();
		// The first matching asset item becomes recordable. If nothing matches, the current
		// recordable item is kept.
		for (int i = 0; i < dataSetList.size(); i++){
			DataSetItem dsi = dataSetList.get(i);
			if (dsi.isAssetItem()){
				String dataSetName = dsi.getDataSetName();
				if (AssetControls.sameAssetDataSetName(dataSetName, assetDataSetName)){
					dataSetList.setRecordable(dsi.findModelItem(1L));
					break;
				}
			}
		}
	} // tryChangeRecordableAssetResourceInDataSetList //

	/**
	 * Try select an asset resource in combo box.
	 * Once is selected an item in DataSetList.
	 * @param dataSetList
	 * @param combo
	 */
	protected static void trySelectAssetResourceInComboBox(DataSetList dataSetList, JComboBox combo){
		DefaultComboBoxModel cbm = (DefaultComboBoxModel) combo.getModel();
		// A single offered resource is selected whatever item is selected in the list.
		if (cbm.getSize() == 2){
			combo.setSelectedIndex(1);
			return;
		}
		// If nothing matches, the current combo selection is left unchanged.
		DataSetListItem dsli = dataSetList.getSelected();
		if (dsli != null){
			I_DataSet dataSet= dsli.getDataSet();
			DataSetItem dsi = dataSetList.find(dataSet);
			if (dsi != null){
				if (dsi.isAssetItem()){
					for (int i = 0; i < cbm.getSize(); i++){
						Object obj = cbm.getElementAt(i);
						ItemHolder ih = (ItemHolder) obj;
						obj = ih.getObject();
						if (obj == null){
							continue;
						}
						AssetResource ar = (AssetResource) obj;
						String assetDataSetName = ar.getDataSetName();
						if (AssetControls.sameAssetDataSetName(assetDataSetName, dsi.getDataSetName())){
							combo.setSelectedIndex(i);
							return;
						}
					}
				}
			}
		}
	} // trySelectAssetResourceInComboBox //

	/**
	 * Try to select an asset resource.
	 * @param combo
	 * @param resourceToSelect
	 */
	protected static void trySelectAssetResource(JComboBox combo, AssetResource resourceToSelect){
		if (resourceToSelect == null){
			return;
		}
		// This returns early when the resource is already selected, so the combo is not set again.
		ItemHolder ih = (ItemHolder) combo.getSelectedItem();
		if (ih != null){
			Object obj = ih.getObject();
			if (obj != null){
				AssetResource ar = (AssetResource) obj;
				if (AssetControls.sameAssetResource(ar, resourceToSelect)){
					return;
				}
			}
		}
		DefaultComboBoxModel cbm = (DefaultComboBoxModel) combo.getModel();
		// If the resource is not in the model, the selection is left unchanged.
		for (int i = 0; i < cbm.getSize(); i++){
			Object obj = cbm.getElementAt(i);
			ih = (ItemHolder) obj;
			obj = ih.getObject();
			if (obj == null){
				continue;
			}
			AssetResource ar = (AssetResource) obj;
			if (AssetControls.sameAssetResource(ar, resourceToSelect)){
				combo.setSelectedIndex(i);
				return;
			}
		}
	} // trySelectAssetResource //

	/**
	 * Get the asset resource selected in a combo box.
	 * @param combo
	 */
	protected static AssetResource getSelectedAssetResource(JComboBox combo){
		Object obj = combo.getSelectedItem();
		if (obj == null){
			return null;
		}
		ItemHolder ih = (ItemHolder) obj;
		obj = ih.getObject();
		if (obj == null){
			return null;
		}
		AssetResource ar = (AssetResource) obj;
		return ar;
	} // getSelectedAssetResource //

	/**
	 * Get required attributes of the selected asset resource.
	 * @param client
	 * @param combo
	 */
	protected static List<ItemHolder> getAttributes(AssetInventoryClient client, JComboBox combo){
		// This returns an empty list when there is no selection, the resource has no dataset name,
		// the dataset cannot be found, or an exception is thrown.
		List<ItemHolder> lista = new ArrayList<ItemHolder>();
		try {
			AssetResource ar = getSelectedAssetResource(combo);
			if (ar == null){
				return lista;
			}
			String dataSetName = ar.getDataSetName();
			if (dataSetName == null){
				return lista;
			}
			I_DataSet dataSet = client.getOrbitClient().findDataSet(dataSetName);
			if (dataSet == null){
				return lista;
			}
			AttributeSetDefinition asd = AssetControls.getAttributeSetDefinition(dataSet);
			AttributeDefinition[] reqAttributes = asd.list();
			for (int i = 0; i < reqAttributes.length; i++){
				AttributeDefinition ad = reqAttributes[i];
				String attributeName = ad.getName();
				String ids = ar.getObjectIdAttributeName();
				// Only attributes that AssetControls reports as required for the resource's object
				// id attribute are returned.
				boolean req = AssetControls.isRequiredAttribute(attributeName, ids);
				if (req){ /* Is a required attribute */
					ItemHolder ih = new ItemHolder(ad, ad.getUserName());
					lista.add(ih);
				}
			}
		} catch (Exception t){
			Message.printError("AssetStepUtils", t, "Error while getting attributes of an asset resource");
		}
		return lista;
	} // getAttributes //

} // AssetStepUtils //
