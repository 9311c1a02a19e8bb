package com.torvibex.orbitx.uif.legendeditor.classification.range;

import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Components;
import com.torvibex.tool.gradient.Gradient;
import com.torvibex.tool.gradient.GradientCellRenderer;
import com.torvibex.tool.gradient.GradientManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.palette.Palette;
import com.torvibex.tool.palette.PaletteCellRenderer;
import com.torvibex.tool.palette.PaletteManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel to choose how the colors of a range classification are computed: from
 * a gradient (whose colors can be customized), from a palette, or at random.
 */
public class ColorRangeEditorPanel extends JPanel implements
		ComponentWindow.Content, ActionListener, MouseListener {

	/** Selectors of the color mode. */
	private JRadioButton gradientButton, paletteButton, randomButton;

	/** Group holding all the classification mode buttons. */
	private ButtonGroup modeGroup;

	/** ComboBox to display all the gradients. */
	private JComboBox<Gradient> gradientCombo;

	/** ComboBox to display all the palettes. */
	private JComboBox<Palette> paletteCombo;

	/** Check to enable the gradient customization. */
	JCheckBox customizeCheck;

	/** Check to use the colors in the palette's sequence. */
	private JCheckBox inSequenceCheck;

	/** Check to use interpolated colors of the palette. */
	private JCheckBox interpolateCheck;

	/** Contains the gradient to be used by the classification. */
	private Gradient gradient;

	private GradientCellRenderer gradientRenderer;

	private PaletteCellRenderer paletteRenderer;

	/** Displays the colors of the gradient so that they can be adjusted. */
	private JPanel colorPanel;

	/** Window where this class is used. */
	private ComponentWindow window;

	/** Mode for the gradient classification. */
	public static final int GRADIENT = 10;

	/** Mode for the palette classification. */
	public static final int PALETTE = 20;

	/** Mode for the random classification. */
	public static final int RANDOM = 30;

	/**
	 * Builds this panel.
	 */
	public ColorRangeEditorPanel() {
		super();
		setOpaque(false);

		colorPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0));

		// Buttons
		gradientButton = OrbitComponents.createRadioButton("Gradient");
		paletteButton = OrbitComponents.createRadioButton("Palette");
		randomButton = OrbitComponents
				.createRadioButton(Settings
						.getLanguage(
								"datasetproperties.legend.classification.auto.range.color.random",
								"Random"));

		// Check box
		customizeCheck = OrbitComponents
				.createCheckBox(Settings
						.getLanguage(
								"datasetproperties.legend.classification.auto.range.color.gradient.customize",
								"Customize"));
		customizeCheck.addActionListener(this);

		// Gradient combo box
		gradientCombo = OrbitComponents.createComboBox(new DefaultComboBoxModel(
				GradientManager.getAllGradients().getGradients()));
		gradientRenderer = new GradientCellRenderer();
		gradientCombo.setRenderer(gradientRenderer);
		gradientCombo.addActionListener(this);

		// Palette combo
		paletteCombo = OrbitComponents.createComboBox(new DefaultComboBoxModel(
				PaletteManager.getAllPalettes().getPalettes()));
		paletteRenderer = new PaletteCellRenderer();
		paletteCombo.setRenderer(paletteRenderer);
		paletteCombo.addActionListener(this);

		// Check boxes in palette
		inSequenceCheck = OrbitComponents
				.createCheckBox(
						Settings.getLanguage(
								"datasetproperties.legend.classification.auto.range.color.palette.insequence",
								"In Sequence"), true);
		inSequenceCheck.addActionListener(this);
		interpolateCheck = OrbitComponents
				.createCheckBox(
						Settings.getLanguage(
								"datasetproperties.legend.classification.auto.range.color.palette.interpolate",
								"Interpolate"), false);
		interpolateCheck.addActionListener(this);

		// Buttons group
		modeGroup = new ButtonGroup();
		modeGroup.add(gradientButton);
		modeGroup.add(paletteButton);
		modeGroup.add(randomButton);

		// Panel with the customize check and the gradient colors
		JPanel colorSubPanel = OrbitComponents.createPanel(new HorizontalLayout(
				0, 0.5f));
		colorSubPanel.add(customizeCheck, HorizontalLayout.place(5));
		colorSubPanel.add(colorPanel, HorizontalLayout.place(2));
		// This also replaces the HorizontalLayout(0, 0) given at creation with a default
		// HorizontalLayout.
		clearColorPanel();

		// Panel with two checkboxes about the palette
		JPanel paletteChecksPanel = OrbitComponents
				.createPanel(new HorizontalLayout(0, 0.5f));
		paletteChecksPanel.add(inSequenceCheck, HorizontalLayout.place(5));
		paletteChecksPanel.add(interpolateCheck, HorizontalLayout.place(5));
		// Sets the initial state. In Sequence starts checked, so Interpolate starts enabled.
		updateInterpolateEnabled();

		JPanel gradientPanel = OrbitComponents.createPanel(new VerticalLayout(
				0, 0));
		gradientPanel.add(gradientCombo);
		gradientPanel.add(colorSubPanel, VerticalLayout.place(1));

		JPanel gradientRadioPanel = OrbitComponents
				.createPanel(new HorizontalLayout(0, 0));
		gradientRadioPanel.add(gradientButton);
		gradientRadioPanel.add(gradientPanel, HorizontalLayout.place(3));

		JPanel paletteSubPanel = OrbitComponents.createPanel(new VerticalLayout(
				0, 0));
		paletteSubPanel.add(paletteCombo);
		paletteSubPanel.add(paletteChecksPanel);

		JPanel paletteRadioPanel = OrbitComponents
				.createPanel(new HorizontalLayout(0, 0));
		paletteRadioPanel.add(paletteButton);
		paletteRadioPanel.add(paletteSubPanel, HorizontalLayout.place(3));

		setLayout(new VerticalLayout(2, 0));
		add(gradientRadioPanel);
		add(paletteRadioPanel, VerticalLayout.place(2));
		add(randomButton, VerticalLayout.place(2));

		// Runs last, after the color panel is placed in its parent. It fills the swatches and
		// selects the Gradient radio, which makes gradient mode the default.
		loadGradient();
	}

	/**
	 * Update the state of the interpolate check.
	 */
	private void updateInterpolateEnabled() {
		// Interpolate is only meaningful in sequence, because getColor reads it only in that
		// branch. Its selected state is kept while it is disabled.
		interpolateCheck.setEnabled(inSequenceCheck.isSelected());
	}

	/**
	 * Only the two combo renderers receive the flag. super.setEnabled is not called, so this
	 * panel's own enabled state does not change.
	 */
	@Override
	public void setEnabled(final boolean bln) {
		gradientRenderer.setEnabled(bln);
		paletteRenderer.setEnabled(bln);
	}

	/**
	 * Get the color mode.
	 * 
	 * @return One of <tt>ColorRangeEditorPanel.GRADIENT</tt>,
	 *         <tt>ColorRangeEditorPanel.PALETTE</tt> or
	 *         <tt>ColorRangeEditorPanel.RANDOM</tt>.
	 */
	public int getMode() {
		// RANDOM is returned whenever neither the gradient nor the palette radio is selected.
		if (gradientButton.isSelected()) {
			return GRADIENT;
		} else if (paletteButton.isSelected()) {
			return PALETTE;
		} else {
			return RANDOM;
		}
	}

	/**
	 * Copies the gradient selected in the combo, selects the "Gradient"
	 * radioButton and refills the colorPanel with the colors of the gradient.
	 * The "Customize" option is unchecked.
	 */
	private void loadGradient() {
		// The gradient field is replaced on every combo change, so colors customized on the
		// previous gradient are no longer held by this panel.
		gradient = new Gradient((Gradient) gradientCombo.getSelectedItem());
		gradientButton.setSelected(true);
		Components.setEnabled(colorPanel, getGradient() != null);
		clearColorPanel();

		// Fills the colorPanel
		for (int i = 0; i < getGradient().getColorCount(); i++) {
			final Color color = getGradient().getColorAt(i).getColor();
			JPanel palette = new JPanel() {
				@Override
				public void setEnabled(boolean bln) {
					super.setEnabled(bln);
				}
			};
			palette.setBounds(0, 0, 0, 0);
			// mouseClicked reads the swatch index back with substring(6), the length of "COLOR_".
			// Changing this prefix means changing that offset too.
			palette.setName("COLOR_" + i);
			palette.setBackground(color);
			palette.setBorder(BorderFactory.createLineBorder(Color.black));
			Components.setPreferredWidth(palette, 18);
			Components.setPreferredHeight(palette, 14);
			palette.addMouseListener(this);
			colorPanel.add(palette, HorizontalLayout.place(2));
			colorPanel.invalidate();
			colorPanel.updateUI();
		}
		// Every load unchecks Customize, so new swatches start disabled until the user checks it
		// again.
		customizeCheck.setSelected(false);
		updateColorPanelEnabled();
	}

	/**
	 * Set the state of the colorPanel depending on the customizeCheck state.
	 */
	private void updateColorPanelEnabled() {
		Components.setEnabled(colorPanel, customizeCheck.isSelected());
	}

	/**
	 * Clear all the contents of the colorPanel.
	 */
	private void clearColorPanel() {
		colorPanel.removeAll();
		colorPanel.setLayout(new HorizontalLayout());
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// These checks are separate ifs, not else-ifs. The interpolate state below is refreshed
		// after every action event.
		if (ae.getSource() == gradientCombo) {
			loadGradient();
		}
		if (ae.getSource() == paletteCombo) {
			// Picking a palette switches the mode to Palette, just as picking a gradient switches
			// it to Gradient through loadGradient.
			paletteButton.setSelected(true);
		}
		if (ae.getSource() == customizeCheck) {
			updateColorPanelEnabled();
		}
		updateInterpolateEnabled();
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		// Only color swatches register this panel as their mouse listener, so the source is always
		// one of those JPanels.
		JPanel panel = (JPanel) me.getSource();
		// Editing happens only on enabled swatches. Their state follows the Customize check
		// through updateColorPanelEnabled.
		if (panel.isEnabled()) {
			// The color index follows the "COLOR_" prefix of the panel name
			int color = Integer.parseInt(panel.getName().substring(6));
			Color nc = getGradient().getColorAt(color).getColor();
			nc = JColorChooser.showDialog(this,
					OrbitNaming.getTextChooseColor(), nc);
			// A null result means the chooser was closed without a choice, so the gradient and the
			// swatch keep their color.
			if (nc != null) {
				getGradient().setColorAt(color, nc);
				panel.setBackground(nc);
			}
			gradientCombo.invalidate();
			gradientCombo.repaint();
		}
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}

	@Override
	public void mousePressed(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	}

	/**
	 * Returns the selected gradient.
	 * 
	 * @return a gradient
	 */
	public Gradient getGradient() {
		return gradient;
	}

	/**
	 * Returns the selected palette.
	 * 
	 * @return a palette
	 */
	public Palette getPalette() {
		return (Palette) paletteCombo.getSelectedItem();
	}

	/**
	 * Get the state of the "In Sequence" check.
	 * 
	 * @return true if the colors of the palette to be used should be used in
	 *         sequence.
	 */
	public boolean getPaletteInSequence() {
		return inSequenceCheck.isSelected();
	}

	/**
	 * Get the state of the "interpolate" check.
	 * 
	 * @return true if the colors of the palette should be interpolated.
	 */
	public boolean getPaletteInterpolate() {
		return interpolateCheck.isSelected();
	}

	@Override
	public void addedToWindow(ComponentWindow window) {
		this.window = window;
	}

	@Override
	public ComponentWindow getComponentWindow() {
		return window;
	}

	@Override
	public JComponent getWindowComponent() {
		return this;
	}

	@Override
	public Cursor getWindowCursor() {
		return null;
	}

	@Override
	public String getWindowTitle() {
		return "Color Range Editor";
	}

	/**
	 * Get the color corresponding to the specified value, according to the
	 * selected mode.
	 * 
	 * @param previousColors
	 *            colors already used, for the random palette color
	 * @param value
	 *            position of the value in the range
	 * @return the computed color
	 */
	public Color getColor(final List<Color> previousColors, final double value) {
		// value is passed unchanged to the gradient or the palette. previousColors is used only by
		// a palette not in sequence, and random mode ignores both arguments.
		if (getMode() == GRADIENT) {
			return getGradient().getColor(value);
		} else if (getMode() == PALETTE) {
			final boolean interp = getPaletteInterpolate();
			if (getPaletteInSequence()) {
				return getPalette().getColor(value, interp);
			} else {
				return getPalette().getRandomColor(previousColors);
			}
		} else {
			return Interpolation.randomRestrictedColor();
		}
	}
}
