/*
 * Presents a Swing editor for the JPEG quality setting and turns the user's choice into write
 * properties. A combo box offers four fixed quality presets plus a Custom entry, and a slider from
 * 1 to 100 supplies the value only while Custom is selected. The widgets are built lazily, by the
 * first call to getComponent or setProperties, and every other public method needs them to exist.
 * setProperties loads a quality with events muted, while user edits on the combo or slider notify
 * the single registered listener. getProperties reads the result back as a "type" and "quality"
 * pair.
 */
package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JPEGWriteOptionsEditor implements WriteOptionsEditor, ItemListener,
		ChangeListener {
	// =============================================================
	// Global variables

	private JComboBox<ItemHolder> qualityCombo;
	/**
	 * Spans 1 to 100, but its value counts only while the Custom entry is selected; a preset
	 * copies its own number in and locks the slider.
	 */
	private JSlider qualitySlider;
	/**
	 * Sits in the label table at position 50 and shows the current slider value rather than a
	 * fixed tick.
	 */
	private JLabel valueLabel;
	private JLabel qualityLabel;
	private JLabel lowLabel;
	private JLabel highLabel;
	private JComponent component;
	/**
	 * Only one listener is kept; registering another replaces it.
	 */
	private WriteOptionsEditorListener listener;
	/**
	 * Set by setProperties so that its own programmatic selections and slider moves neither
	 * refresh the label nor notify the listener.
	 */
	private boolean ignoreEvents;
	private boolean horizontal;

	// =============================================================
	// Constructors

	public JPEGWriteOptionsEditor() {
		this.horizontal = false;
	}

	public JPEGWriteOptionsEditor(boolean horizontal) {
		this.horizontal = horizontal;
	}

	// =============================================================
	// Private methods

	private void buildComponents() {
		// === Build quality combo.
		JPanel qualityPane = OrbitComponents
				.createPanel(new HorizontalLayout());
		qualityLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"toolx.label.quality.text", "Quality")
				+ " : ");
		qualityLabel.setToolTipText(Settings.getLanguage(
				"toolx.label.quality.tooltip",
				"The quality of the image to be written"));
		qualityPane.add(qualityLabel, HorizontalLayout.place(5, 0.5f));
		qualityCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
		// Each entry holds its quality as an Integer; the Custom entry holds null, which the rest
		// of the class tests to mean "use the slider". Custom must stay last, because
		// setProperties selects it as getItemCount() - 1.
		qualityCombo.addItem(new ItemHolder(new Integer(25), Settings
				.getLanguage("toolx.label.quality.poor.text", "Poor")));
		qualityCombo.addItem(new ItemHolder(new Integer(50), Settings
				.getLanguage("toolx.label.quality.average.text", "Average")));
		qualityCombo.addItem(new ItemHolder(new Integer(75), Settings
				.getLanguage("toolx.label.quality.good.text", "Good")));
		qualityCombo.addItem(new ItemHolder(new Integer(90), Settings
				.getLanguage("toolx.label.quality.excellent.text", "Excellent")));
		qualityCombo.addItem(new ItemHolder(
				null,
				Settings.getLanguage("toolx.label.quality.custom.text",
						"Custom")));
		// Attached after the items are added, so filling the combo never reaches itemStateChanged.
		qualityCombo.addItemListener(this);
		qualityPane.add(qualityCombo, HorizontalLayout.place(15, 0.5f));

		// === Build quality slider.
		qualitySlider = OrbitComponents.createSlider(1, 100);
		// Starts at 75 to match the Good preset selected at the end of the build.
		qualitySlider.getModel().setValue(75);
		qualitySlider.addChangeListener(this);

		// === Add labels to slider.
		Dictionary<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		lowLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.quality.slider.low", "Low"));
		lowLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
		labels.put(new Integer(1), lowLabel);
		valueLabel = OrbitComponents.createLabel("100");
		valueLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
		labels.put(new Integer(50), valueLabel);
		highLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.quality.slider.high", "High"));
		highLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
		labels.put(new Integer(100), highLabel);

		qualitySlider.setLabelTable(labels);
		qualitySlider.setPaintLabels(true);

		// === Build combined panels.
		JPanel pane = null;
		if (horizontal) {
			pane = OrbitComponents.createPanel(new HorizontalLayout());
			pane.add(qualityPane, HorizontalLayout.place(0, true));

			// The horizontal layout gets a narrower slider (120) than the vertical one (150).
			Components.setPreferredWidth(qualitySlider, 120);

			pane.add(qualitySlider, HorizontalLayout.place(5, true));
		} else {
			pane = OrbitComponents.createPanel(new VerticalLayout());
			pane.add(qualityPane, VerticalLayout.place(0, true));

			Components.setPreferredWidth(qualitySlider, 150);

			pane.add(qualitySlider, VerticalLayout.place(5, true));
		}

		component = OrbitComponents.createPanel(new HorizontalLayout());
		component.add(pane, HorizontalLayout.place(0, 0.0f));
		// Selecting Good last moves the slider to 75 and locks it through itemStateChanged; when
		// called from setProperties, ignoreEvents suppresses this, and setProperties restores the
		// state itself.
		qualityCombo.setSelectedIndex(2);
	}

	/**
	 * Walks every entry in the slider's label table, which holds the low, value and high labels,
	 * so all three grey out or light up together.
	 */
	private void setLabelsEnabled(boolean state) {
		Dictionary<Integer, JLabel> labels = qualitySlider.getLabelTable();
		Enumeration<Integer> labelEnum = labels.keys();
		while (labelEnum.hasMoreElements()) {
			JLabel label = labels.get(labelEnum.nextElement());
			label.setEnabled(state);
		}
	}

	/**
	 * With Custom selected the slider is unlocked as it stands; with a preset such as Excellent,
	 * the slider is set to 90 and locked, so it always shows the value getProperties will report.
	 */
	private void updateSliderState() {
		ItemHolder iHolder = (ItemHolder) qualityCombo.getSelectedItem();
		Object object = iHolder.getObject();
		if (object == null) {
			qualitySlider.setEnabled(true);
			setLabelsEnabled(true);
		} else {
			Integer value = (Integer) object;
			qualitySlider.setValue(value.intValue());
			qualitySlider.setEnabled(false);
			setLabelsEnabled(false);
		}
		// Refreshed here as well because stateChanged skips the label while events are ignored.
		valueLabel.setText("" + qualitySlider.getValue());
	}

	// =============================================================
	// WriteOptionsEditor methods

	/**
	 * Get the component that allows the user to edit writing options. The
	 * returned component can be added into the application GUI for further
	 * interaction with the user.
	 * 
	 * @return a component allow the user to edit writing options.
	 */
	public JComponent getComponent() {
		if (component == null) {
			buildComponents();
		}
		return component;
	}

	/**
	 * Sets the properties (name/value pairs) under which the editor properties
	 * have to be set.
	 * 
	 * @param properties
	 *            the options to be used for creating the GUI.
	 */
	public void setProperties(Properties properties) {
		ignoreEvents = true;
		if (component == null) {
			buildComponents();
		}
		// Reads the "quality" property, passing 75 as the default.
		int quality = Numbers.getInteger(
				properties.getProperty("quality", null),
				75);
		int index = Components.findItemHolder(
				(DefaultComboBoxModel) qualityCombo.getModel(),
				false, quality);
		// When no preset matches, Custom is selected and the slider holds the quality.
		if (index >= 0) {
			qualityCombo.setSelectedIndex(index);
		} else {
			// For example, quality 60 matches no preset, so Custom (index 4) is selected and the
			// slider is set to 60.
			qualityCombo.setSelectedIndex(qualityCombo.getItemCount() - 1);
			qualitySlider.setValue(quality);
		}
		// Needed because the selections above ran with events muted, so the slider's enabled state
		// and the value label were not updated.
		updateSliderState();
		ignoreEvents = false;
	}

	/**
	 * Returns properties (name/value pairs) containing all edited options.
	 * 
	 * @return the properties representing edited options.
	 */
	public Properties getProperties() {
		// Needs the widgets to be built first. For example, Good gives quality "75", while Custom
		// with the slider at 60 gives "60".
		Properties props = new Properties();
		props.setProperty("type",
				"jpg");
		ItemHolder iHolder = (ItemHolder) qualityCombo.getSelectedItem();
		Object object = iHolder.getObject();
		if (object == null) {
			props.setProperty("quality",
					"" + new Integer(qualitySlider.getValue()));
		} else {
			props.setProperty("quality", "" + object);
		}
		return props;
	}

	// =============================================================
	// ChangeListener methods

	@Override
	public void stateChanged(ChangeEvent evt) {
		if (ignoreEvents)
			return;
		// Also fires when updateSliderState moves the slider for a preset picked in the combo, so
		// one combo change can notify the listener twice.
		if (evt.getSource() == qualitySlider) {
			valueLabel.setText("" + qualitySlider.getValue());
			firePropertyChanged();
		}
	}

	// =============================================================
	// ItemListener methods

	@Override
	public void itemStateChanged(ItemEvent evt) {
		if (ignoreEvents)
			return;
		if (evt.getSource() == qualityCombo) {
			updateSliderState();
			firePropertyChanged();
		}
	}

	/**
	 * On enable, updateSliderState decides whether the slider and its labels come back, so they
	 * stay locked unless Custom is selected.
	 */
	public void enabledComponents(boolean enable) {
		if (!enable) {
			qualityCombo.setEnabled(false);
			qualitySlider.setEnabled(false);
			setLabelsEnabled(false);
			qualityLabel.setEnabled(false);
		} else {
			qualityCombo.setEnabled(true);
			updateSliderState();
			qualityLabel.setEnabled(true);
		}
	}

	// =============================================================
	// Other methods

	private void firePropertyChanged() {
		if (listener != null) {
			listener.propertyChanged(this);
		}
	}

	/**
	 * Add a listener that will be notified whenever the properties of the
	 * editing options do change.
	 * 
	 * @param listener
	 *            the listener to add for receiving event notifications.
	 */
	public void addWriteOptionsEditorListener(WriteOptionsEditorListener listener) {
		this.listener = listener;
	}

}
