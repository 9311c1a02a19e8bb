package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog controlling the object overlay of a viewer group: the distance up to which objects
 * are shown, their transparency, the vertical offset of 2D objects and the restriction by
 * attribute value. Each change is applied to the render parameters and the viewers are
 * rendered again. Items can be hidden by name ("ITEM_DISTANCE", "ITEM_TRANSPARENCY",
 * "ITEM_VERTICAL_OFFSET", "ITEM_RESTRICT").
 */
public final class ObjectOverlayControlPanel implements ChangeListener, ActionListener {

	private static final double DEFAULT_DISTANCE = 50.0;
	private static final int MAXIMUM_DISTANCE = 500;
	/** The vertical offset slider works in centimeters. */
	private static final double OFFSET_SCALE = 100.0;

	private final ObjectOverlay.RenderParameters parameters;
	private final ViewerGroup viewerGroup;
	private final JDialog dialog;
	private final JSlider distanceSlider;
	private final JSlider transparencySlider;
	private final JSlider offsetSlider;
	private final JCheckBox restrictCheckBox;
	private final JLabel distanceLabel;
	private final JLabel transparencyLabel;
	private final JLabel offsetLabel;
	private final TreeMap<String, JComponent[]> items = new TreeMap<String, JComponent[]>();
	private boolean updating;

	/**
	 * Create the panel.
	 * @param parameters The render parameters of the overlay
	 * @param viewerGroup The viewers showing the overlay
	 * @param parent A component of the window owning the dialog
	 */
	public ObjectOverlayControlPanel(ObjectOverlay.RenderParameters parameters, ViewerGroup viewerGroup, Component parent) {
		this.parameters = parameters;
		this.viewerGroup = viewerGroup;

		distanceSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, 1, MAXIMUM_DISTANCE);
		transparencySlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, 0, 100);
		offsetSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain,
			(int) Math.round(parameters.getVerticalOffsetMin() * OFFSET_SCALE), (int) Math.round(parameters.getVerticalOffsetMax() * OFFSET_SCALE));
		restrictCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.object.overlay.restrict", "Restrict by attribute value"));
		distanceLabel = OrbitComponents.createLabel(" ");
		transparencyLabel = OrbitComponents.createLabel(" ");
		offsetLabel = OrbitComponents.createLabel(" ");

		JPanel panel = OrbitComponents.createPanel(new GridLayout(0, 3, 5, 5));
		addItem(panel, "ITEM_DISTANCE", Settings.getLanguage("uif.object.overlay.distance", "Distance"), distanceSlider, distanceLabel);
		addItem(panel, "ITEM_TRANSPARENCY", Settings.getLanguage("uif.object.overlay.transparency", "Transparency"), transparencySlider, transparencyLabel);
		addItem(panel, "ITEM_VERTICAL_OFFSET", Settings.getLanguage("uif.object.overlay.offset", "Vertical offset"), offsetSlider, offsetLabel);
		JLabel restrictSpacer = OrbitComponents.createLabel(" ");
		panel.add(restrictCheckBox);
		panel.add(restrictSpacer);
		JLabel restrictSpacer2 = OrbitComponents.createLabel(" ");
		panel.add(restrictSpacer2);
		items.put("ITEM_RESTRICT", new JComponent[] {restrictCheckBox, restrictSpacer, restrictSpacer2});

		Window owner = (parent == null) ? null : SwingUtilities.getWindowAncestor(parent);
		dialog = new JDialog(owner, Settings.getLanguage("uif.object.overlay.title", "Vector Overlay"));
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.pack();

		updateLabels();
		distanceSlider.addChangeListener(this);
		transparencySlider.addChangeListener(this);
		offsetSlider.addChangeListener(this);
		restrictCheckBox.addActionListener(this);
	}

	private void addItem(JPanel panel, String name, String text, JSlider slider, JLabel valueLabel) {
		JLabel label = OrbitComponents.createLabel(text);
		panel.add(label);
		panel.add(slider);
		panel.add(valueLabel);
		items.put(name, new JComponent[] {label, slider, valueLabel});
	}

	/** Return the distance up to which objects are shown by default, in meters. */
	public static double getDefaultDistance() {
		return DEFAULT_DISTANCE;
	}

	/** Return the distance up to which objects are shown, in meters. */
	public double getDistance() {
		return parameters.getBufferDistance();
	}

	/** Set the step distance of the render parameters of the overlay and render the viewers again. */
	public void setStepDistance(int stepDistance) {
		if (parameters.getStepDistance() == stepDistance) return;
		parameters.setStepDistance(stepDistance);
		viewerGroup.renderViewers(true);
	}

	/** Return the dialog of the panel. */
	public JDialog getDialog() {
		return dialog;
	}

	/** Show or hide the dialog. */
	public void setVisible(boolean visible) {
		if (visible) updateLabels();
		dialog.setVisible(visible);
	}

	/** Hide the items of the given names. */
	public void setItemsInvisible(ArrayList<String> names) {
		for (String name : names) {
			JComponent[] components = items.get(name);
			if (components == null) continue;
			for (JComponent component : components) component.setVisible(false);
		}
		dialog.pack();
	}

	/** Show the values of the render parameters. */
	public void updateLabels() {
		updating = true;
		try {
			distanceSlider.setValue((int) Math.round(parameters.getBufferDistance()));
			transparencySlider.setValue((int) Math.round(parameters.getTransparency() * 100.0));
			offsetSlider.setValue((int) Math.round(parameters.getVerticalOffset2D() * OFFSET_SCALE));
			restrictCheckBox.setSelected(parameters.isRestrictByAttributeValue());
		}
		finally {
			updating = false;
		}
		distanceLabel.setText(String.format("%.0f m", parameters.getBufferDistance()));
		transparencyLabel.setText(String.format("%.0f %%", parameters.getTransparency() * 100.0));
		offsetLabel.setText(String.format("%.2f m", parameters.getVerticalOffset2D()));
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (updating) return;
		if (e.getSource() == distanceSlider) parameters.setBufferDistance(distanceSlider.getValue());
		if (e.getSource() == transparencySlider) parameters.setTransparency(transparencySlider.getValue() / 100.0);
		if (e.getSource() == offsetSlider) parameters.setVerticalOffset2D(offsetSlider.getValue() / OFFSET_SCALE);
		applyChange();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (updating) return;
		if (e.getSource() == restrictCheckBox) parameters.setRestrictByAttributeValue(restrictCheckBox.isSelected());
		applyChange();
	}

	private void applyChange() {
		updateLabels();
		// The viewers are rendered once the user lets go of a slider.
		if (distanceSlider.getValueIsAdjusting() || transparencySlider.getValueIsAdjusting() || offsetSlider.getValueIsAdjusting()) return;
		viewerGroup.renderViewers(true);
	}
}
