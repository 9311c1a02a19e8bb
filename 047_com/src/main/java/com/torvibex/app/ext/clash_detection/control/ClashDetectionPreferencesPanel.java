/*
 * Keeps a user-edited list of named, coloured classifications in a Properties object that is
 * loaded from and saved to the "ext.clash_detection" preference package. The list is stored as one
 * "classifications" string of name_color pairs joined by semicolons, and parseClassifications and
 * serializeClassifications convert between that string and Classification arrays. When the Add,
 * Update and Remove handlers act, each one parses the current string, builds a new array, writes
 * it back, flushes preferences, rebuilds the JList and asks the extension to repaint its results
 * table. getClassifications caches its parsed array, and setClassificationsProperty clears that
 * cache on every write so the next read parses again.
 */
package com.torvibex.app.ext.clash_detection.control;

import com.torvibex.app.ext.clash_detection.ClashDetectionExtension;
import com.torvibex.app.ext.clash_detection.model.Classification;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Components;
import com.torvibex.tool.Strings;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Class ClashDetectionPreferencesPanel.
 */
public class ClashDetectionPreferencesPanel
		implements ActionListener, KeyListener, ListCellRenderer, ListSelectionListener {

	/** The default color. */
	public final static Color DEFAULT_COLOR = OrbitColor.BLACK;

	/** The extension. */
	private ClashDetectionExtension extension;

	/** The preference manager. */
	private PreferenceManager preferenceManager;

	/** The properties. */
	private Properties properties;

	/** The main panel. */
	private JPanel mainPanel;

	/** The classifications. */
	private Classification[] classifications;

	/** The classification list. */
	private JList<ItemHolder> classificationList;

	/** The name field. */
	private JTextField nameField;

	/** The color button. */
	private OColorButton colorButton;

	/** The add button. */
	private JButton addButton;

	/** The update button. */
	private JButton updateButton;

	/** The remove button. */
	private JButton removeButton;

	/**
	 * Builds the whole UI first, then loads stored properties. It calls refreshList and
	 * updateButtonStates last so the list and the button enablement match the loaded data.
	 */
	public ClashDetectionPreferencesPanel(ClashDetectionExtension extension) {
		this.extension = extension;
		this.preferenceManager = this.extension.getPreferenceManager();
		// Single source of truth for the stored list: every read parses this object and every edit
		// writes back into it.
		this.properties = new Properties();

		this.classificationList = OrbitComponents.createList();
		this.classificationList.setCellRenderer(this);
		this.classificationList.setBackground(OrbitColor.GRAY_5);
		this.classificationList.setOpaque(false);
		this.classificationList.addListSelectionListener(this);
		// Single selection matters because getSelectedClassification reads one value, and Update
		// and Remove each act on that one entry.
		this.classificationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scrollPaneClassifications = OrbitComponents.createScrollPane(classificationList);
		scrollPaneClassifications.setOpaque(false);
		scrollPaneClassifications.getViewport().setOpaque(false);

		this.nameField = OrbitComponents.createTextField(12);
		// Typing changes which buttons are valid, so keyReleased re-evaluates the enablement after
		// each key.
		this.nameField.addKeyListener(this);
		// Starts at DEFAULT_COLOR, the same colour resetInputFields restores after an update or
		// removal.
		this.colorButton = new OColorButton(null, DEFAULT_COLOR);
		Components.setPreferredHeight(colorButton.getComponent(), 22);
		Components.setPreferredWidth(colorButton.getComponent(), 40);
		this.addButton = OrbitComponents.createButton(
				Settings.getLanguage("clash_detection.panel.preference.button.add","Add"));
		this.addButton.addActionListener(this);
		this.updateButton = OrbitComponents.createButton(
				Settings.getLanguage("clash_detection.panel.preference.button.update","Update"));
		this.updateButton.addActionListener(this);
		this.removeButton = OrbitComponents.createButton(
				Settings.getLanguage("clash_detection.panel.preference.button.remove","Remove"));
		this.removeButton.addActionListener(this);
		JPanel panelFlowCreation = OrbitComponents.createPanel(new HorizontalLayout());
		panelFlowCreation.add(nameField, HorizontalLayout.place(0));
		panelFlowCreation.add(colorButton.getComponent(), HorizontalLayout.place(2));
		panelFlowCreation.add(addButton, HorizontalLayout.place(5));
		panelFlowCreation.add(updateButton, HorizontalLayout.place(15));
		panelFlowCreation.add(removeButton, HorizontalLayout.place(15));
		JPanel panelFlow = OrbitComponents.createPanel(
				new FlowLayout(FlowLayout.CENTER, 2, 2));
		panelFlow.add(panelFlowCreation);

		JPanel panelClassification = OrbitComponents.createPanel(new VerticalLayout());
		panelClassification.setBorder(OrbitComponents.createTitledBorder(
				Settings.getLanguage("clash_detection.panel.preference.title", "Classification")));
		panelClassification.add(scrollPaneClassifications,
				VerticalLayout.place(0, true, true));
		panelClassification.add(panelFlow, VerticalLayout.place(5, true, true));

		this.mainPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.mainPanel.add(panelClassification, VerticalLayout.place(0, true));

		// load preferences
		// Check in global preferences
		try {
			// If getPackage or getProperties throws, the error is only logged. Construction then
			// continues with properties possibly empty, and the list shows nothing.
			PreferencePackage pack = preferenceManager.getPackage("ext.clash_detection");
			pack.getProperties(properties);

		} catch (Exception e) {
			Message.printError("ClashDetectionPreferencesPanel", e, "Error while loading preferences");
		}
		refreshList();
		updateButtonStates();
	}

	/**
	 * Gets the component.
	 *
	 * @return the component
	 */
	public JComponent getComponent() {
		return mainPanel;
	}

	/**
	 * Gets the classifications.
	 *
	 * @return the classifications
	 */
	public Classification[] getClassifications() {
		// Returns the same cached array on repeated calls until setClassificationsProperty nulls
		// it. Callers therefore share one instance.
		if (classifications != null) {
			return classifications;
		}
		classifications = parseClassifications(properties);
		return classifications;
	}

	/**
	 * Gets the valid name.
	 *
	 * @return the valid name
	 */
	private String getValidName() {
		// Rejects null or blank text and any ";" or "_", because those characters separate entries
		// and fields in the stored string. A name such as "A_B" would otherwise split into three
		// fields and be dropped on parsing. The text is returned untrimmed, so " Rock " keeps its
		// spaces.
		String name;
		if ((name = nameField.getText()) == null) {
			return null;
		} else if (name.trim().length() == 0) {
			return null;
		} else if (name.contains(";")) {
			return null;
		} else if (name.contains("_")) {
			return null;
		}
		return name;
	}

	/**
	 * Gets the selected classification.
	 *
	 * @return the selected classification
	 */
	private Classification getSelectedClassification() {
		Object value;
		if ((value = classificationList.getSelectedValue()) == null) {
			return null;
		} else {
			return (Classification) ((ItemHolder) value).getObject();
		}
	}

	/**
	 * Update button states.
	 */
	private void updateButtonStates() {
		// Disables all three buttons first, then re-enables them by rule. Add needs a valid name,
		// Update needs a valid name and a selection, and Remove needs only a selection.
		addButton.setEnabled(false);
		updateButton.setEnabled(false);
		removeButton.setEnabled(false);

		Classification classification = getSelectedClassification();
		String name;
		if ((name = getValidName()) != null) {
			addButton.setEnabled(true);
			if (classification != null) {
				updateButton.setEnabled(true);
			}
		}
		if (classification != null) {
			removeButton.setEnabled(true);
		}
	}

	/**
	 * Reset input fields.
	 */
	private void resetInputFields() {
		nameField.setText("");
		colorButton.setColor(DEFAULT_COLOR);
	}

	/**
	 * Parses the classifications.
	 *
	 * @param properties the properties
	 * @return the classification[]
	 */
	private static Classification[] parseClassifications(Properties properties) {
		// A null Properties gives an empty array rather than null, so callers can loop without
		// checks.
		ArrayList<Classification> list = new ArrayList<Classification>();
		if (properties == null) {
			return list.toArray(new Classification[0]);
		}
		// Format : name_color;name_color

		Object obj;
		if ((obj = properties.get("classifications")) != null) {
			// Entries split on ";" and then each entry splits on "_" into exactly a name and
			// colour text. For example, "Rock_c1;Soil_c2" gives two classifications. An entry with
			// any other field count is logged and skipped. The colour is parsed with DEFAULT_COLOR
			// passed as the default argument.
			String[] entries = Strings.split(obj.toString(), ";");
			for (int i = 0; i < entries.length; i++) {
				String entry=entries[i];
				String[] fields=Strings.split(entry.toString(), "_");
				if(fields.length==2){
					String name=fields[0];
					Color color=Colors.parseColor(fields[1], DEFAULT_COLOR);
					list.add(new Classification(name, color));
				}else{
					Message.printError("ClashDetectionPreferencesPanel",
							"Wrong classification : " + entry.toString());
				}
			}
		}
		return list.toArray(new Classification[0]);
	}

	/**
	 * Serialize classifications.
	 *
	 * @param classifications the classifications
	 * @return the string
	 */
	private static String serializeClassifications(Classification[] classifications) {
		// Joins the name_color pairs with ";" and adds no leading or trailing separator. An empty
		// array yields "". parseClassifications reads this string back as long as the names passed
		// getValidName.
		String text = "";
		for (int i = 0; i < classifications.length; i++) {
			Classification cc = classifications[i];
			String siteRoute = cc.getName() + "_" + Colors.toString(cc.getColor());
			if (text.length() == 0) {
				text = siteRoute;
			} else {
				text += ";" + siteRoute;
			}
		}
		return text;
	}

	/**
	 * Removes the classification.
	 *
	 * @param classifications the classifications
	 * @param classification the classification
	 * @return the classification[]
	 */
	private static Classification[] removeClassification(Classification[] classifications,
			Classification classification) {
		// Matches with same() rather than reference equality. Every entry that same() accepts is
		// dropped, not just the first one.
		ArrayList<Classification> list = new ArrayList<Classification>();
		for (int i = 0; i < classifications.length; i++) {
			Classification cc = classifications[i];
			if (!classification.same(cc)) {
				list.add(cc);
			}
		}
		return list.toArray(new Classification[0]);
	}

	/**
	 * Replace classification.
	 *
	 * @param classifications the classifications
	 * @param oldClassification the old classification
	 * @param newClassification the new classification
	 * @return the classification[]
	 */
	private static Classification[] replaceClassification(Classification[] classifications,
			Classification oldClassification, Classification newClassification) {
		// Every entry that same() matches is replaced by newClassification. The position in the
		// list is kept.
		ArrayList<Classification> list = new ArrayList<Classification>();
		for (int i = 0; i < classifications.length; i++) {
			Classification cc = classifications[i];
			if (oldClassification.same(cc)) {
				list.add(newClassification);
			} else {
				list.add(cc);
			}
		}
		return list.toArray(new Classification[0]);
	}

	/**
	 * Refresh list.
	 */
	private void refreshList() {
		try {
			// Parses properties afresh instead of using the cache and installs a new model.
			// JList.setModel clears the current selection, which is why the Add handler restores
			// the index afterwards.
			DefaultListModel<ItemHolder> model = new DefaultListModel<ItemHolder>();
			Classification[] classifications = parseClassifications(properties);
			for (int i = 0; i < classifications.length; i++) {
				Classification classification = classifications[i];
				model.addElement(new ItemHolder(classification, classification.getName()));
			}
			classificationList.setModel(model);

		} catch (Exception e) {
			Message.printError("ClashDetectionPreferencesPanel", e, "Error while filling the list");
		}
	}

	/**
	 * Sets the classifications property.
	 *
	 * @param newValue the new classifications property
	 */
	private void setClassificationsProperty(String newValue) {
		// Clears the cache before the write so that getClassifications cannot return a stale
		// array.
		classifications = null;
		properties.put("classifications", newValue);
	}

	/**
	 * Save preferences.
	 */
	private void savePreferences() {
		try {
			// Writes the whole properties set into the package, then flushes. On failure the
			// change is only logged and stays in memory.
			PreferencePackage pack = preferenceManager.getPackage("ext.clash_detection");
			pack.setProperties(properties);
			preferenceManager.flush();
		} catch (Exception e) {
			Message.printError("ClashDetectionPreferencesPanel", e, "Error while saving preferences");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The name is made unique by appending a counter. For example, with "Rock" and "Rock (1)"
		// already present, adding "Rock" tries "Rock", then "Rock (1)", then stores "Rock (2)".
		// The loop ends because the list is finite.
		if (addButton == e.getSource()) {
			String name;
			if ((name = getValidName()) == null) {
				return;
			}
			Classification[] classifications = parseClassifications(properties);
			String baseName = name;
			int suffix = 1;
			while (true) {
				boolean found = false;
				for (int i = 0; i < classifications.length; i++) {
					if (name.equals(classifications[i].getName())) {
						found = true;
						break;
					}
				}
				if (found == false) {
					Classification newClassification = new Classification(name, colorButton.getColor());
					Classification[] oldArray = classifications;
					ArrayList<Classification> list = new ArrayList<Classification>();
					for (int i = 0; i < oldArray.length; i++) {
						list.add(oldArray[i]);
					}
					list.add(newClassification);
					setClassificationsProperty(serializeClassifications(list.toArray(new Classification[0])));
					savePreferences();
					// Captures the selection before refreshList drops it. Reselecting fires
					// valueChanged, which reloads the name field and colour from that entry and
					// updates the buttons. With no selection, the buttons are updated directly.
					int index = classificationList.getSelectedIndex();
					refreshList();
					if (index >= 0) {
						classificationList.setSelectedIndex(index);
					} else {
						updateButtonStates();
					}
					extension.repaintResultsTable();
					break;
				} else {
					name = baseName + " (" + suffix + ")";
					suffix++;
				}
			}
		} else if (removeButton == e.getSource()) {
			Classification cc;
			if ((cc = getSelectedClassification()) != null) {
				// After removal the last remaining entry is selected, so valueChanged refills the
				// just-cleared fields. An empty list just refreshes the buttons.
				Classification[] arr0 = parseClassifications(properties);
				Classification[] arr1 = removeClassification(arr0, cc);
				setClassificationsProperty(serializeClassifications(arr1));
				savePreferences();
				refreshList();
				resetInputFields();
				if (classificationList.getModel().getSize() > 0) {
					classificationList.setSelectedIndex(classificationList.getModel().getSize() - 1);
				} else {
					updateButtonStates();
				}
				extension.repaintResultsTable();
			}
		} else if (updateButton == e.getSource()) {
			Classification classification;
			if ((classification = getSelectedClassification()) != null) {
				String name;
				if ((name = getValidName()) != null) {
					// Unlike Add, no suffix is appended here, so the new name may equal another
					// entry's name. After the refresh, both selection and fields are empty, so
					// updateButtonStates disables all three buttons.
					Classification newClassification = new Classification(name, colorButton.getColor());
					Classification[] arr0 = parseClassifications(properties);
					Classification[] arr1 = replaceClassification(arr0, classification, newClassification);
					setClassificationsProperty(serializeClassifications(arr1));
					savePreferences();
					refreshList();
					resetInputFields();
					updateButtonStates();
					extension.repaintResultsTable();
				}
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		Classification classification;
		// A null selection, as after setModel, is ignored, so the fields and buttons stay as they
		// were.
		if ((classification = getSelectedClassification()) != null) {
			nameField.setText(classification.getName());
			colorButton.setColor(classification.getColor());
			updateButtonStates();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {

	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Runs on key release so the text field already holds the edited text when getValidName
		// reads it.
		updateButtonStates();
	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// A new label is built for each call, with its text drawn in the classification's colour
		// in both states. Selection changes only the opacity and the background.
		ItemHolder holder = (ItemHolder) value;
		Classification cc = (Classification) holder.getObject();
		JLabel label = OrbitComponents.createLabel(cc.getName());
		if (isSelected) {
			label.setOpaque(true);
			label.setBackground(list.getSelectionBackground());
			label.setForeground(cc.getColor());
		} else {
			label.setOpaque(false);
			label.setBackground(list.getBackground());
			label.setForeground(cc.getColor());
		}
		return label;
	}

}
