package com.torvibex.orbitx.uif.viewer.handler;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel editing the size of the box of a {@link DragBoxContext}: its length, width and height,
 * whether its sizes are drawn and whether resizing keeps its proportions, with buttons giving it
 * its default size and putting it on the ground.
 */
public final class DragBoxPanel implements ActionListener {

	private final DragBoxContext context;
	private final JPanel panel;
	private final ONumericTextField lengthField;
	private final ONumericTextField widthField;
	private final ONumericTextField heightField;
	private final JCheckBox showSizesCheckBox;
	private final JCheckBox keepRatioCheckBox;
	private final JButton resetButton;
	private final JButton groundButton;

	/**
	 * Create the panel of a context.
	 * @param context The context
	 * @param withButtons True to show the reset and drop to ground buttons
	 */
	public DragBoxPanel(DragBoxContext context, boolean withButtons) {
		this.context = context;
		lengthField = OrbitComponents.createNumericTextField(0.0, 6, 3);
		widthField = OrbitComponents.createNumericTextField(0.0, 6, 3);
		heightField = OrbitComponents.createNumericTextField(0.0, 6, 3);
		showSizesCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.drag_box.show_sizes", "Show sizes"));
		keepRatioCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("uif.drag_box.keep_ratio", "Keep proportions"));
		resetButton = OrbitComponents.createButton(Settings.getLanguage("uif.drag_box.reset_size", "Reset Size"));
		groundButton = OrbitComponents.createButton(Settings.getLanguage("uif.drag_box.drop_to_ground", "Drop to Ground"));

		panel = OrbitComponents.createPanel(new GridLayout(0, 2, 5, 5));
		panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.drag_box.length", "Length")));
		panel.add(lengthField);
		panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.drag_box.width", "Width")));
		panel.add(widthField);
		panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.drag_box.height", "Height")));
		panel.add(heightField);
		panel.add(showSizesCheckBox);
		panel.add(keepRatioCheckBox);
		if (withButtons) {
			panel.add(resetButton);
			panel.add(groundButton);
		}
		lengthField.addActionListener(this);
		widthField.addActionListener(this);
		heightField.addActionListener(this);
		showSizesCheckBox.addActionListener(this);
		keepRatioCheckBox.addActionListener(this);
		resetButton.addActionListener(this);
		groundButton.addActionListener(this);
	}

	/** Return the panel. */
	public JPanel getComponent() {
		return panel;
	}

	/** Show the sizes and options of the box of the context; the panel shows them once this is called. */
	public void setSizeDisplayBox() {
		setField(lengthField, context.getObjectLength());
		setField(widthField, context.getObjectWidth());
		setField(heightField, context.getObjectHeight());
		showSizesCheckBox.setSelected(context.getShowBoxSizes());
		keepRatioCheckBox.setSelected(context.getKeep3DRatio());
	}

	/** Show a size given as text (with or without unit); an empty size clears the field. */
	private static void setField(ONumericTextField field, String size) {
		String number = (size == null) ? "" : size.replaceAll("[^0-9.,\\-]", "").replace(',', '.');
		if (number.isEmpty()) {
			field.setText("");
			return;
		}
		try {
			field.setValue(Double.parseDouble(number));
		}
		catch (NumberFormatException e) {
			Message.printWarning("DragBoxPanel", "Size '" + size + "' is not a number");
			field.setText("");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == lengthField) context.setLengthSpatialBox(lengthField.getValue());
		else if (source == widthField) context.setWidthSpatialBox(widthField.getValue());
		else if (source == heightField) context.setHeightSpatialBox(heightField.getValue());
		else if (source == showSizesCheckBox) {
			context.setShowBoxSizes(showSizesCheckBox.isSelected());
			context.renderViewers();
		}
		else if (source == keepRatioCheckBox) context.setKeep3DRatio(keepRatioCheckBox.isSelected());
		else if (source == resetButton) context.resetSize();
		else if (source == groundButton) context.dropToGround(null);
		setSizeDisplayBox();
	}
}
