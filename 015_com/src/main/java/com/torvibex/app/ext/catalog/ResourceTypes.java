package com.torvibex.app.ext.catalog;

import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;

import javax.swing.DefaultComboBoxModel;

/**
 * Class representing the type of resources available in the catalog.
 */
public final class ResourceTypes {

	/**
	 * String representing mapping resources
	 */
	public static final String RESOURCE_TYPE_MAPPING = "resource_mapping";
	/**
	 * String representing generic resources
	 */
	public static final String RESOURCE_TYPE_GENERIC = "resource_generic";
	/**
	 * String representing asset resources
	 */
	public static final String RESOURCE_TYPE_ASSET = "resource_asset";

	/**
	 * This method gives the combo box model containing the resource types; the asset type is only included if assets are available.
	 * @return combo box model containing the resources.
	 */
	public static DefaultComboBoxModel<ItemHolder> getResourceTypesModel() {
		DefaultComboBoxModel<ItemHolder> comboBox = new DefaultComboBoxModel<>();
		// The asset entry is added first and only when assets are available, so the positions of
		// the generic and mapping entries shift by one. Select entries by their ItemHolder key,
		// not by index.
		if(AssetInventoryManager.ASSETS_AVAILABLE) {
			comboBox.addElement(new ItemHolder(RESOURCE_TYPE_ASSET, Settings.getLanguage("catalog.tab.resource_type.asset", "Asset Resources")));
		}
		comboBox.addElement(new ItemHolder(RESOURCE_TYPE_GENERIC, Settings.getLanguage("catalog.tab.resource_type.generic", "Generic Resources")));
		comboBox.addElement(new ItemHolder(RESOURCE_TYPE_MAPPING, Settings.getLanguage("catalog.tab.resource_type.mapping", "Mapping Resources")));

		return comboBox;
	}
}
