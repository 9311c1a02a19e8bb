package com.torvibex.orbitx.uif.util.selection;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialImage;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A combo box of one model's attributes. Item 0 is always a placeholder whose set and attribute
 * are null. Each other item holds an Object[]{set, attribute} pair, and a user choice is forwarded
 * to the Listener.
 */
public final class AttributeSelectionBox implements I_DataSetListener,
		ActionListener {
	private Listener listener;
	private JComboBox<ItemHolder> comboBox;
	private I_DataSet dataSet;
	private ModelDefinition model;
	private boolean listeningToDataSet;
	private boolean includeMetaAttributes;
	private Filter filter;
	private boolean showImageBandNames;
	// filter details
	private boolean singleTypeFilter = false;
	private int filterType = -1;
	private boolean multiTypeFilter = false;
	private int filterTypes[] = null;

	/**
	 * Constructor
	 *
	 * @param listener Listens for the attribute selection
	 */
	public AttributeSelectionBox(Listener listener) {
		this.listener = listener;
		initComboBox();
	}

	/**
	 * Constructor
	 *
	 * @param listener   Listens for the attribute selection
	 * @param filterType Filter attribute type
	 */
	public AttributeSelectionBox(Listener listener, int filterType) {
		singleTypeFilter = true;
		this.filterType = filterType;
		this.listener = listener;
		initComboBox();
	}

	/**
	 * Constructor
	 *
	 * @param listener    Listens for the attribute selection
	 * @param filterTypes Array of types to filter by
	 */
	public AttributeSelectionBox(Listener listener, int filterTypes[]) {
		// filterTypes is set after this() has already populated the box. That is harmless because
		// no dataset is known yet, so only the placeholder exists; the filter applies from the
		// first setModel.
		this(listener);
		multiTypeFilter = true;
		this.filterTypes = filterTypes;
	}

	private void initComboBox() {
		comboBox = OrbitComponents.createComboBox();
		comboBox.addActionListener(this);
		populateItems(false);
	}

	/**
	 * @return Component
	 */
	public final JComponent getComponent() {
		return comboBox;
	}

	/**
	 * @return META Attributes
	 */
	public final boolean getIncludeMetaAttributes() {
		return includeMetaAttributes;
	}

	/**
	 * Set
	 *
	 * @param includeMetaAttributes META Attributes
	 */
	public final void setIncludeMetaAttributes(boolean includeMetaAttributes) {
		this.includeMetaAttributes = includeMetaAttributes;
	}

	/**
	 * @return ComboBox
	 */
	public final JComboBox<ItemHolder> getComboBox() {
		return comboBox;
	}

	/**
	 * Refresh ComboBox
	 */
	public final void refreshComboBox() {
		populateItems(true);
	}

	/**
	 * @return Filter
	 */
	public final Filter getFilter() {
		return filter;
	}

	/**
	 * Set
	 *
	 * @param filter Filter
	 */
	public final void setFilter(Filter filter) {
		this.filter = filter;
	}

	/**
	 * @return Whether to show image band names
	 */
	public final boolean getShowImageBandNames() {
		return showImageBandNames;
	}

	/**
	 * Set
	 *
	 * @param showImageBandNames Whether to show image band names
	 */
	public final void setShowImageBandNames(boolean showImageBandNames) {
		this.showImageBandNames = showImageBandNames;
	}

	/**
	 * Add the attribute
	 *
	 * @param as AttributeSetDefinition
	 * @param a  AttributeDefinition
	 */
	private void addAttributeItem(AttributeSetDefinition as,
			AttributeDefinition a) {
		if (filter != null) {
			if (!filter.displayAttribute(this, dataSet, model, as, a))
				return;
		} else if (singleTypeFilter) {
			if (a.getType() != filterType)
				return;
		} else if (multiTypeFilter) {
			boolean found = false;
			for (int i = 0; i < filterTypes.length; i++)
				if (a.getType() == filterTypes[i]) {
					found = true;
					break;
				}
			if (!found)
				return;
		}
		comboBox.addItem(createAttributeItem(as, a));
	}

	/**
	 * Add image band names
	 */
	private void addImageBandNames() {
		try {
			AttributeSetDefinition as = model.getMetaAttributeSet();
			addAttributeItem(as, SpatialImage.META_SAMPLEVALUE);
		} catch (Exception e) {
			Message.printError("AttributeSelectionBox", e,
					"Error while adding image band names");
		}
	}

	/**
	 * Populate
	 *
	 * @param reselect Whether to reselect
	 */
	private void populateItems(boolean reselect) {
		// The listener is detached while rebuilding so that clearing, refilling and reselecting
		// never report a selection. It is re-attached at the end.
		comboBox.removeActionListener(this);
		// The current choice is captured before removeAllItems discards it, so it can be restored
		// by name below.
		AttributeSetDefinition as = getAttributeSetDefinition();
		AttributeDefinition a = getAttributeDefinition();
		comboBox.removeAllItems();
		// The placeholder has a null set, so every lookup below skips it.
		comboBox.addItem(createAttributeItem(" "
				+ Settings.getLanguage("uif.attributeselection.choose",
				"-choose-") + " ", null, null));
		if (dataSet != null && model != null) {
			// spatial object type 3 holds image data
			if (model.getSpatialObjectType() == 3 && showImageBandNames) {
				// Band names replace the attribute sets entirely: only the meta sample value
				// attribute is offered.
				addImageBandNames();
			} else {
				// add the attribute sets
				for (int i = 0; i < model.getAttributeSetCount(); i++) {
					AttributeSetDefinition attributeSet = model.getAttributeSet(i);
					int j;
					for (j = 0; j < attributeSet.size(); j++) {
						addAttributeItem(attributeSet, attributeSet.get(j));
					}
					// Each set's meta attributes follow its own attributes. The model-level meta
					// set is added after all sets.
					if (includeMetaAttributes) {
						AttributeDefinition[] metaAttributes = attributeSet
								.getMetaAttributes();
						for (j = 0; j < metaAttributes.length; j++) {
							addAttributeItem(attributeSet, metaAttributes[j]);
						}
					}
				}
				if (includeMetaAttributes) {
					AttributeSetDefinition metaAttributeSet = model
							.getMetaAttributeSet();
					for (int j = 0; j < metaAttributeSet.size(); j++) {
						addAttributeItem(metaAttributeSet, metaAttributeSet.get(j));
					}
				}
			}
		}
		if (reselect) {
			if (as != null && a != null) {
				selectAttribute(as.getName(), a.getName());
			}
		}
		comboBox.addActionListener(this);
	}

	/**
	 * Select attribute
	 *
	 * @param attributeSetName Attribute set name
	 * @param attributeName    Attribute name
	 * @return Whether attribute exists
	 */
	public final boolean selectAttribute(String attributeSetName,
			String attributeName) {
		AttributeSetDefinition as;
		AttributeDefinition a;
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			ItemHolder item = comboBox.getItemAt(i);
			as = getAttributeSet(item);
			if (as != null) {
				a = getAttribute(item);
				if (a != null) {
					// The first match wins if names repeat.
					if (as.hasName(attributeSetName)) {
						if (a.hasName(attributeName)) {
							comboBox.setSelectedItem(item);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Find the attribute definition
	 *
	 * @param as_name Attribute set name
	 * @param a_name  Attribute name
	 * @return Attribute definition
	 */
	public final AttributeDefinition findAttribute(String as_name,
			String a_name) {
		AttributeSetDefinition as;
		AttributeDefinition a;
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			ItemHolder item = comboBox.getItemAt(i);
			as = getAttributeSet(item);
			if (as != null) {
				a = getAttribute(item);
				if (a != null) {
					if (as.hasName(as_name)) {
						if (a.hasName(a_name)) {
							return a;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return List of unique attribute sets with only one item per set
	 */
	public final ArrayList<ItemHolder> getFilteredAttributeSets() {
		ArrayList<ItemHolder> filteredItems = new ArrayList<ItemHolder>();
		ArrayList<String> filteredNames = new ArrayList<String>();
		AttributeSetDefinition as;
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			ItemHolder item = comboBox.getItemAt(i);
			as = getAttributeSet(item);
			if (as != null) {
				// Deduplicates by set name, keeping the order of first appearance.
				if (!filteredNames.contains(as.getName())) {
					String userName = as.getUserName();
					// These holders wrap the set itself, not a {set, attribute} pair, so
					// getAttributeSet/getAttribute cannot be used on them.
					filteredItems.add(new ItemHolder(as, userName));
					filteredNames.add(as.getName());
				}
			}
		}
		return filteredItems;
	}

	/**
	 * Get filtered attributes
	 *
	 * @param as_name Attribute set name
	 * @return List of all item holders within the attribute set
	 */
	public final ArrayList<ItemHolder> getFilteredAttributes(String as_name) {
		AttributeSetDefinition as;
		AttributeDefinition a;
		ArrayList<ItemHolder> filteredItems = new ArrayList<ItemHolder>();
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			ItemHolder item = comboBox.getItemAt(i);
			as = getAttributeSet(item);
			if (as != null) {
				if (as.hasName(as_name)) {
					a = getAttribute(item);
					String userName = a.getUserName();
					// These holders wrap the AttributeDefinition directly rather than a {set,
					// attribute} pair.
					filteredItems.add(new ItemHolder(a, userName));
				}
			}
		}
		return filteredItems;
	}

	/**
	 * Get first filtered attribute
	 *
	 * @param as_name Attribute set name
	 * @return Item holder with the filtered attribute
	 */
	public final AttributeDefinition getFirstFilteredAttribute(String as_name) {
		AttributeSetDefinition as;
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			ItemHolder item = comboBox.getItemAt(i);
			as = getAttributeSet(item);
			if (as != null) {
				if (as.hasName(as_name)) {
					return getAttribute(item);
				}
			}
		}
		return null;
	}

	/**
	 * Clear selection
	 */
	public final void clearSelection() {
		// Index 0 is the placeholder. Selecting it fires actionPerformed, so with a model set the
		// listener receives null set and attribute.
		if (comboBox.getItemCount() > 0) {
			comboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Create item holder attribute
	 *
	 * @param s AttributeSetDefinition
	 * @param a AttributeDefinition
	 * @return Attribute
	 */
	public static ItemHolder createAttributeItem(AttributeSetDefinition s,
			AttributeDefinition a) {
		String data = s.getUserName() + " : " + a.getUserName();
		return createAttributeItem(data, s, a);
	}

	/**
	 * Create attribute data
	 *
	 * @param data Attribute data
	 * @param s    AttributeSetDefinition
	 * @param a    AttributeDefinition
	 * @return Attribute data
	 */
	public static ItemHolder createAttributeItem(String data,
			AttributeSetDefinition s, AttributeDefinition a) {
		// Element 0 is the set and element 1 the attribute; getAttributeSet and getAttribute rely
		// on this layout.
		Object[] object;
		object = new Object[2];
		object[0] = s;
		object[1] = a;
		ItemHolder holder = new ItemHolder(object, data);
		return holder;
	}

	/**
	 * Get attribute set
	 *
	 * @param holder Attribute item holder
	 * @return AttributeSetDefinition
	 */
	public static AttributeSetDefinition getAttributeSet(ItemHolder holder) {
		Object[] object;
		object = (Object[]) holder.getObject();
		return (AttributeSetDefinition) object[0];
	}

	/**
	 * Get attribute
	 *
	 * @param holder Attribute item holder
	 * @return AttributeDefinition
	 */
	public static AttributeDefinition getAttribute(ItemHolder holder) {
		Object[] object;
		object = (Object[]) holder.getObject();
		return (AttributeDefinition) object[1];
	}

	/**
	 * @return DataSet
	 */
	public final I_DataSet getDataSet() {
		return dataSet;
	}

	/**
	 * @return ModelDefinition
	 */
	public final ModelDefinition getModel() {
		return model;
	}

	/**
	 * Set model
	 *
	 * @param d New DataSet
	 * @param m New ModelDefinition
	 */
	public final void setModel(I_DataSet d, ModelDefinition m) {
		// The list is refreshed unless both old and new dataset and model are non-null, at the
		// same location, with the same model id. Only in that case is the previous selection
		// restored by name.
		boolean refresh;
		boolean sameDataSet = false;
		boolean sameModel = false;

		if (d != null && m != null) {
			if (dataSet != null && model != null) {
				sameDataSet = dataSet.getDataSetLocation().same(
						d.getDataSetLocation());
				sameModel = model.getId() == m.getId();
			}
		}
		refresh = (!sameDataSet || !sameModel);
		dataSet = d;
		model = m;
		populateItems(!refresh);
		// The box registers with the first non-null dataset's client only once; this class does
		// not remove the registration.
		if (!listeningToDataSet) {
			if (dataSet != null) {
				listeningToDataSet = true;
				dataSet.getOrbitClient().addDataSetListener(this);
			}
		}
	}

	/**
	 * Clear model
	 */
	public final void clearModel() {
		setModel(null, null);
	}

	/**
	 * @return Selected attribute
	 */
	public final ItemHolder getAttributeItem() {
		return (ItemHolder) comboBox.getSelectedItem();
	}

	/**
	 * @return Selected AttributeSet definition
	 */
	public final AttributeSetDefinition getAttributeSetDefinition() {
		ItemHolder item;
		if ((item = getAttributeItem()) == null) {
			return null;
		}
		return getAttributeSet(item);
	}

	/**
	 * @return Selected Attribute definition
	 */
	public final AttributeDefinition getAttributeDefinition() {
		ItemHolder item;
		if ((item = getAttributeItem()) == null) {
			return null;
		}
		return getAttribute(item);
	}

	/**
	 * On action
	 */
	public final void actionPerformed(ActionEvent e) {
		// A disabled box never notifies the listener, even when its selection changes
		// programmatically.
		if (!comboBox.isEnabled())
			return;
		ItemHolder item;
		if ((item = (ItemHolder) comboBox.getSelectedItem()) == null)
			return;
		if (dataSet == null)
			return;
		if (model == null)
			return;
		// Listener failures are reported rather than thrown, so the busy cursor is always cleared
		// below.
		CursorManager.setBusyCursor();
		try {
			AttributeSetDefinition as = getAttributeSet(item);
			AttributeDefinition a = getAttribute(item);
			if (listener != null) {
				listener.attributeSelected(this, dataSet, model, as, a);
			}
		} catch (Exception ex) {
			Message.printError("AttributeSelectionBox", ex,
					"Error while selecting attribute");
		}
		CursorManager.clearBusyCursor();
	}

	/**
	 * On open DataSet
	 */
	public final void openedDataSet(I_DataSet d) {
	}

	/**
	 * On closing DataSet
	 */
	public final void closingDataSet(I_DataSet d) {
		// Compared by identity: only the exact dataset object shown here clears the box.
		if (d == dataSet) {
			clearModel();
		}
	}

	/**
	 * On closed DataSet
	 */
	public final void closedDataSet(String dsName) {
	}

	/**
	 * On copy DataSet
	 */
	public final void copiedDataSet(I_DataSet d1, I_DataSet d2) {
	}

	/**
	 * On change DataSet
	 */
	public final void changedDataSet(I_DataSet d) {
		if (d == dataSet && model != null) {
			try {
				// The model is re-read by id. If it no longer exists, the dataset is dropped as
				// well, and the refresh leaves only the placeholder.
				model = dataSet.getModelDefinition(model.getId());
				if (model == null) {
					dataSet = null;
				}
				refreshComboBox();
			} catch (Exception e) {
				Message.printError("AttributeSelectionBox", e,
						"Error while changing to new model");
			}
		}
	}

	/**
	 * Listener
	 */
	public interface Listener {
		/**
		 * Selected attribute
		 *
		 * @param box  AttributeSelectionBox
		 * @param d    DataSet
		 * @param m    Model definition
		 * @param as   AttributeSetDefinition
		 * @param attr AttributeDefinition
		 */
		public void attributeSelected(AttributeSelectionBox box, I_DataSet d,
				ModelDefinition m, AttributeSetDefinition as,
				AttributeDefinition attr);
	}

	/**
	 * Filter
	 */
	public interface Filter {
		/**
		 * @param box  AttributeSelect box
		 * @param d    DataSet
		 * @param m    Model definition
		 * @param as   Attribute set
		 * @param attr Attribute
		 * @return Whether attribute should be displayed
		 */
		public boolean displayAttribute(AttributeSelectionBox box, I_DataSet d,
				ModelDefinition m, AttributeSetDefinition as,
				AttributeDefinition attr);
	}
}
