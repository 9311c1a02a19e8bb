/*
 * Builds a Swing panel where the user chooses whether a data set is shown at any display scale or
 * only between a largest and a smallest scale, each typed after a "1/" label, and moves those
 * limits between the panel and a ScaleRange. Both radio buttons share a ButtonGroup and report
 * clicks to actionPerformed, which reruns updateFieldsEnabled so the text fields and their labels
 * follow the chosen mode. The set overloads copy limits into the fields and pick a button, and get
 * reads the fields back. The data set overload also uses the location, the mesh check and the user
 * level to decide whether the controls can be edited.
 */
package com.torvibex.orbitx.uif.util.scalerange;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UserLevel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ScaleRangeSelection implements ActionListener {
	private JPanel panel;
	private JRadioButton showAlwaysButton;
	private JRadioButton showLimitedButton;
	private JTextField smallestScaleField;
	private JTextField largestScaleField;
	private JLabel largestScaleLabel;
	/**
	 * The icon labels are never changed by updateFieldsEnabled, which handles only the text fields
	 * and their text labels.
	 */
	private JLabel largestScaleIconLabel;
	private JLabel smallestScaleLabel;
	private JLabel smallestScaleIconLabel;

	/**
	 * Constructor
	 */
	public ScaleRangeSelection() {
		// Starts editable; init applies the flag only after the whole component tree exists.
		init(true);
	}

	/**
	 * Constructor
	 *
	 * @param enabled Whether enabled or not
	 */
	public ScaleRangeSelection(boolean enabled) {
		init(enabled);
	}

	/**
	 * Initialise
	 *
	 * @param enabled Whether enabled or not
	 */
	private void init(boolean enabled) {
		JPanel showPanel = OrbitComponents
				.createPanel(new HorizontalLayout(0, 0.0f));
		showAlwaysButton = OrbitComponents
				.createRadioButton(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.showalways",
								"Show Always"));
		showAlwaysButton.setMargin(new Insets(1, 1, 1, 1));
		showPanel.add(showAlwaysButton, HorizontalLayout.place(0));
		showLimitedButton = OrbitComponents
				.createRadioButton(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.showlimited",
								"Show when display scale is between :"));
		showLimitedButton.setMargin(new Insets(1, 1, 1, 1));
		showPanel.add(showLimitedButton, HorizontalLayout.place(10));

		// The group keeps at most one mode selected, but neither button is selected after init.
		// Until set, setShowAlways or clear runs, get falls into its else branch and returns two
		// null limits.
		ButtonGroup g = new ButtonGroup();
		g.add(showAlwaysButton);
		g.add(showLimitedButton);
		// Each user click reruns updateFieldsEnabled.
		showAlwaysButton.addActionListener(this);
		showLimitedButton.addActionListener(this);

		JPanel limitPanel = OrbitComponents
				.createPanel(new TableLayout(3));
		limitPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

		largestScaleField = OrbitComponents
				.createTextField();
		largestScaleField.setColumns(10);
		largestScaleField
				.setToolTipText(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.largestscale.tooltip",
								"Do not show when zoomed in more."));
		smallestScaleField = OrbitComponents
				.createTextField();
		smallestScaleField.setColumns(10);
		smallestScaleField
				.setToolTipText(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.smallestscale.tooltip",
								"Do not show when zoomed out more."));
		largestScaleLabel = OrbitComponents
				.createLabel(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.largestscale",
								"Largest Scale: 1/"));
		largestScaleLabel
				.setToolTipText(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.largestscale.tooltip",
								"Do not show when zoomed in more."));
		smallestScaleLabel = OrbitComponents
				.createLabel(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.smallestscale",
								"Smallest Scale: 1/"));
		smallestScaleLabel
				.setToolTipText(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.smallestscale.tooltip",
								"Do not show when zoomed out more."));
		largestScaleIconLabel = OrbitComponents
				.createLabel(new ImageIcon(
						Resources
								.getImage(Settings
										.getLanguage(
												"datasetproperties.general.scalerange.largestscale.icon",
												"menu_scale_limits_largest.gif"))));
		largestScaleIconLabel
				.setToolTipText(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.largestscale.tooltip",
								"Do not show when zoomed in more."));
		smallestScaleIconLabel = OrbitComponents
				.createLabel(new ImageIcon(
						Resources
								.getImage(Settings
										.getLanguage(
												"datasetproperties.general.scalerange.smallestscale.icon",
												"menu_scale_limits_smallest.gif"))));
		smallestScaleIconLabel
				.setToolTipText(Settings
						.getLanguage(
								"datasetproperties.general.scalerange.smallestscale.tooltip",
								"Do not show when zoomed out more."));

		limitPanel.add(largestScaleIconLabel);
		limitPanel.add(largestScaleLabel);
		limitPanel.add(largestScaleField);

		limitPanel.add(smallestScaleIconLabel);
		limitPanel.add(smallestScaleLabel);
		limitPanel.add(smallestScaleField);

		panel = OrbitComponents
				.createPanel(new VerticalLayout(0, 0.0f));
		panel.add(showPanel);
		panel.add(limitPanel);

		// Must run last, because panel is assigned only at the step above; an earlier call would
		// pass null.
		setEnabled(enabled);
	}

	/**
	 * @return Component
	 */
	public JComponent getComponent() {
		return panel;
	}

	/**
	 * On action
	 */
	public void actionPerformed(ActionEvent e) {
		updateFieldsEnabled();
	}

	/**
	 * Get
	 *
	 * @param range Scale Restrictions
	 */
	public void get(ScaleRange range) {
		if (range == null) {
			return;
		}
		// Each side is parsed on its own. For example, "25000" becomes 25000.0, while an empty or
		// non-numeric field throws and stores null, so a blank field means no limit on that side.
		if (showLimitedButton.isSelected()) {
			try {
				range
						.setLargestScale(new Double(Double
								.parseDouble(largestScaleField.getText())));
			} catch (Exception e) {
				range.setLargestScale(null);
			}
			try {
				range
						.setSmallestScale(new Double(Double
								.parseDouble(smallestScaleField.getText())));
			} catch (Exception e) {
				range.setSmallestScale(null);
			}
		} else {
			// Show Always clears both limits even when the fields still hold text.
			range.setLargestScale(null);
			range.setSmallestScale(null);
		}
	}

	/**
	 * Set show always
	 */
	public void setShowAlways() {
		// setSelected fires no ActionEvent, so the field state has to be synced directly.
		showAlwaysButton.setSelected(true);
		updateFieldsEnabled();
	}

	/**
	 * Update fields enabled
	 */
	private void updateFieldsEnabled() {
		// A user level of 0 or less locks the fields even in Show Limited mode. If neither button
		// is selected and the level is above 0, neither branch runs and the enabled state stays as
		// it was.
		if (showAlwaysButton.isSelected() || UserLevel.getUserLevel() <= 0) {
			smallestScaleField.setEnabled(false);
			largestScaleField.setEnabled(false);
			smallestScaleLabel.setEnabled(false);
			largestScaleLabel.setEnabled(false);
		} else if (showLimitedButton.isSelected()) {
			smallestScaleField.setEnabled(true);
			largestScaleField.setEnabled(true);
			smallestScaleLabel.setEnabled(true);
			largestScaleLabel.setEnabled(true);
		}
	}

	/**
	 * Set
	 *
	 * @param range Scale Restrictions
	 */
	public void set(ScaleRange range) {
		// Re-enables the panel if it is disabled, so a plain range edit starts editable.
		if (!panel.isEnabled()) {
			setEnabled(true);
		}
		// A null range or a null side leaves the field empty. For example, smallest 50000.0 with
		// largest null shows "50000.0" and "".
		if (range == null || range.getSmallestScale() == null) {
			smallestScaleField.setText("");
		} else {
			smallestScaleField.setText(range.getSmallestScale().toString());
		}
		if (range == null || range.getLargestScale() == null) {
			largestScaleField.setText("");
		} else {
			largestScaleField.setText(range.getLargestScale().toString());
		}
		// One limit is enough to select Show Limited.
		if (hasScaleLimits(range)) {
			showLimitedButton.setSelected(true);
		} else {
			showAlwaysButton.setSelected(true);
		}
		updateFieldsEnabled();
	}

	/**
	 * Sets the value of the DataSet.
	 */
	public void set(I_DataSet dataSet) throws Exception {
		// Any exception from the data set lookups propagates to the caller.
		DataSetDescription dataSetDescription = dataSet
				.getDataSetDescription();
		set(dataSet.getDataSetLocation(), dataSetDescription);
	}

	/**
	 * Sets the value.
	 *
	 * @param dataSetLocation    Location of the DataSet
	 * @param dataSetDescription Meta Data for the dataSet
	 */
	public void set(DataSetLocation dataSetLocation,
			DataSetDescription dataSetDescription) {
		if (!panel.isEnabled()) {
			setEnabled(true);
		}
		// Unlike set(ScaleRange), this path expects a non-null description whose scale limits are
		// non-null.
		if (dataSetDescription.getScaleLimits().getSmallestScale() == null) {
			smallestScaleField.setText("");
		} else {
			smallestScaleField.setText(dataSetDescription.getScaleLimits()
					.getSmallestScale().toString());
		}
		if (dataSetDescription.getScaleLimits().getLargestScale() == null) {
			largestScaleField.setText("");
		} else {
			largestScaleField.setText(dataSetDescription.getScaleLimits()
					.getLargestScale().toString());
		}
		// Only local data sets that are not mesh data sets can be edited, and then only by users
		// whose level is above 0.
		if (dataSetLocation.isLocal()
				&& !ResourceUtils.isMeshDataSet(dataSetDescription)) {
			showLimitedButton.setEnabled(UserLevel.getUserLevel() > 0);
			showAlwaysButton.setEnabled(UserLevel.getUserLevel() > 0);
			panel.setEnabled(UserLevel.getUserLevel() > 0);
			if (hasScaleLimits(dataSetDescription.getScaleLimits())) {
				showLimitedButton.setSelected(true);
			} else {
				showAlwaysButton.setSelected(true);
			}
		} else {
			showLimitedButton.setEnabled(false);
			showAlwaysButton.setEnabled(false);
			panel.setEnabled(false);
			if (hasScaleLimits(dataSetDescription.getScaleLimits())) {
				showLimitedButton.setSelected(true);
			} else {
				showAlwaysButton.setSelected(true);
			}
			showAlwaysButton.doClick(); // Fires the action listeners to update the fields
		}
		// Resyncs the text fields and labels with whichever button ended up selected.
		updateFieldsEnabled();
	}

	/**
	 * Check if has scale limits
	 *
	 * @param range Scale Restrictions
	 * @return True if has scale limits
	 */
	private static boolean hasScaleLimits(ScaleRange range) {
		// A null range, or one with both sides null, counts as unlimited.
		if (range == null) {
			return false;
		}
		if (range.getSmallestScale() == null
				&& range.getLargestScale() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Set enabled
	 *
	 * @param enabled Whether enabled or not
	 */
	public void setEnabled(boolean enabled) {
		// Acts on the panel as a whole, while updateFieldsEnabled separately adjusts the text
		// fields and their text labels.
		Components.setEnabled(panel, enabled);
	}

	/**
	 * Clear
	 */
	public void clear() {
		// The text is emptied first so a later switch to Show Limited starts blank; setShowAlways
		// then selects the mode and resyncs the enabled state.
		largestScaleField.setText("");
		smallestScaleField.setText("");
		setShowAlways();
	}
}
