package com.torvibex.orbitx.uif.util.selection;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A combo box of one model's attribute sets. Item 0 is always a placeholder whose set is null;
 * a user choice is forwarded to the Listener.
 */
public final class AttributeSetSelectionBox implements I_DataSetListener, ActionListener {
	private Listener listener;
	private JComboBox<ItemHolder> comboBox;
	private I_DataSet dataSet;
	private ModelDefinition model;
	private boolean listeningToDataSet;

	/**
	 * Constructor
	 *
	 * @param listener Listens for the attribute set selection
	 */
	public AttributeSetSelectionBox(Listener listener) {
		this.listener = listener;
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
	 * @return ComboBox
	 */
	public final JComboBox<ItemHolder> getComboBox() {
		return comboBox;
	}

	/**
	 * Populate
	 *
	 * @param reselect Whether to select the previous attribute set again (by name)
	 */
	private void populateItems(boolean reselect) {
		// The listener is detached while rebuilding, so refilling never reports a selection.
		comboBox.removeActionListener(this);
		AttributeSetDefinition previous = getAttributeSetDefinition();
		comboBox.removeAllItems();
		comboBox.addItem(new ItemHolder(null, " "
				+ Settings.getLanguage("uif.attributesetselection.choose", "-choose-") + " "));
		if (dataSet != null && model != null) {
			for (int i = 0; i < model.getAttributeSetCount(); i++) {
				AttributeSetDefinition attributeSet = model.getAttributeSet(i);
				ItemHolder item = new ItemHolder(attributeSet, attributeSet.getUserName());
				comboBox.addItem(item);
				if (reselect && previous != null && attributeSet.hasName(previous.getName())) {
					comboBox.setSelectedItem(item);
				}
			}
		}
		comboBox.addActionListener(this);
	}

	/**
	 * Set model
	 *
	 * @param d New DataSet
	 * @param m New ModelDefinition
	 */
	public final void setModel(I_DataSet d, ModelDefinition m) {
		// The previous choice is kept only for the same model of the same data set.
		boolean same = false;
		if (d != null && m != null && dataSet != null && model != null) {
			same = dataSet.getDataSetLocation().same(d.getDataSetLocation()) && model.getId() == m.getId();
		}
		dataSet = d;
		model = m;
		populateItems(same);
		if (!listeningToDataSet && dataSet != null) {
			listeningToDataSet = true;
			dataSet.getOrbitClient().addDataSetListener(this);
		}
	}

	/**
	 * Clear model
	 */
	public final void clearModel() {
		setModel(null, null);
	}

	/**
	 * @return Selected AttributeSet definition (null for the placeholder)
	 */
	public final AttributeSetDefinition getAttributeSetDefinition() {
		ItemHolder item = (ItemHolder) comboBox.getSelectedItem();
		if (item == null) {
			return null;
		}
		return (AttributeSetDefinition) item.getObject();
	}

	/**
	 * On action
	 */
	public final void actionPerformed(ActionEvent e) {
		// A disabled box never notifies the listener.
		if (!comboBox.isEnabled() || dataSet == null || model == null || listener == null) {
			return;
		}
		CursorManager.setBusyCursor();
		try {
			listener.attributeSetSelected(this, dataSet, model, getAttributeSetDefinition());
		} catch (Exception ex) {
			Message.printError("AttributeSetSelectionBox", ex, "Error while selecting attribute set");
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
				// The model is re-read by id; when it is gone the data set is dropped too.
				model = dataSet.getModelDefinition(model.getId());
				if (model == null) {
					dataSet = null;
				}
				populateItems(true);
			} catch (Exception e) {
				Message.printError("AttributeSetSelectionBox", e, "Error while changing to new model");
			}
		}
	}

	/**
	 * Listener
	 */
	public interface Listener {
		/**
		 * Selected attribute set
		 *
		 * @param box AttributeSetSelectionBox
		 * @param d   DataSet
		 * @param m   Model definition
		 * @param as  AttributeSetDefinition (null for the placeholder)
		 */
		public void attributeSetSelected(AttributeSetSelectionBox box, I_DataSet d, ModelDefinition m,
				AttributeSetDefinition as);
	}
}
