package com.torvibex.app.ext.oblique.client.util;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * In this panel we configure the settings elements.
 */
public final class SettingsControlPanel implements ActionListener {
	// The oblique view interface
	private ObliqueViewInterface	viewInterface;

	// The parameter overlay on/off check box
	private JCheckBox							 informationCheckBox;

	// The overlay on snapshot value
	private JCheckBox							 snapshotCheckBox;

	// The point positional overlay on/off check box
	private JCheckBox							 positionCheckBox;

	// The settings dialog window
	private JDialog								 settingsDialog;

	/**
	 * The constructor creates the components of the dialog panel.
	 */
	public SettingsControlPanel(final ObliqueViewInterface viewInterface) {
		// We save the view interface
		this.viewInterface = viewInterface;

		// We create the check boxes
		informationCheckBox = OrbitComponents.createCheckBox(OrbitComponents.CheckBoxStyle.Hud,
				Settings.getLanguage("oblique.hud.overlays.information", "Display Oblique Information"), null, false);
		// We add an action listener to overlay check box
		informationCheckBox.addActionListener(this);

		// We create the check boxes
		snapshotCheckBox = OrbitComponents.createCheckBox(OrbitComponents.CheckBoxStyle.Hud,
				Settings.getLanguage("oblique.hud.overlays.onprint", "Display Overlays On Snapshot"), null, false);
		// We add an action listener to overlay check box
		snapshotCheckBox.addActionListener(this);

		// We create the check boxes
		positionCheckBox = OrbitComponents.createCheckBox(OrbitComponents.CheckBoxStyle.Hud, Settings.getLanguage("oblique.hud.show.position", "Show position on other views"),
				null, true);
		// We add an action listener to overlay check box
		positionCheckBox.addActionListener(this);

		// We update the overlay visibility
		updateOverlayVisibility(false);

		// We update the snapshot visibility
		updateSnapshotVisibility(false);

		// We update the position visibility
		updatePositionVisibility(false);

		// We create the panel of the settings dialog window
		JPanel checkBoxPanel = OrbitComponents.createPanel(new VerticalLayout());

		// We add the elements to the settings panel
		checkBoxPanel.add(informationCheckBox, VerticalLayout.place(2));
		checkBoxPanel.add(snapshotCheckBox, VerticalLayout.place(2));
		checkBoxPanel.add(positionCheckBox, VerticalLayout.place(2));

		// We create the panel of the settings dialog window
		JPanel dialogPanel = OrbitComponents.createPanel(new VerticalLayout(3, 0.0f));
		// The panel paints no background of its own.
		dialogPanel.setOpaque(false);
		dialogPanel.setBorder(new EmptyBorder(5, 15, 5, 15));

		// We add the elements to the settings panel
		dialogPanel.add(checkBoxPanel, VerticalLayout.place(0, true));

		// We create the settings dialog window
		settingsDialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Hud, viewInterface.getApplication().getFrame());

		// We set the dialog title
		settingsDialog.setTitle(Settings.getLanguage("oblique.hud.settings.title", "Settings"));

		// We add the content the the dialog
		settingsDialog.getContentPane().add(dialogPanel);

		// We pack the dialog
		settingsDialog.pack();

	}

	/**
	 * Returns the settings dialog window.
	 */
	public final JDialog getDialog() {
		// The dialog is created and packed once in the constructor. Before that, the view
		// interface is synced to the initial check box states (information off, snapshot off,
		// position on) without re-rendering the viewers.
		return settingsDialog;
	}

	/**
	 * Setting the settings dialog visibility.
	 */
	public final void setVisible(final boolean visible) {
		// Hiding the dialog keeps the check box states, so reopening it shows the previous
		// choices.
		settingsDialog.setVisible(visible);
	}

	/**
	 * The settings dialog is visible.
	 */
	public final boolean isVisible() {
		return settingsDialog.isVisible();
	}

	/**
	 * Updates the visibility of the information overlay.
	 */
	private void updateOverlayVisibility(boolean updateState) {
		// The overlay visibility follows the information check box
		viewInterface.getParameterOverlayParameters().setVisible(informationCheckBox.isSelected());

		// We render the viewers again
		if (updateState)
			viewInterface.renderViewers(true);

		// We repaint the display
		viewInterface.repaint(false);
	}

	/**
	 * Updates the snapshot visibility of the overlays.
	 */
	private void updateSnapshotVisibility(boolean updateState) {
		// The snapshot visibility follows the snapshot check box
		viewInterface.setVisibleOnSnapshot(snapshotCheckBox.isSelected());

		// We render the viewers again
		if (updateState)
			viewInterface.renderViewers(true);
	}

	/**
	 * Updates whether the position is shown on the other views.
	 */
	private void updatePositionVisibility(boolean updateState) {
		// The position display follows the position check box
		viewInterface.getParameterOverlayParameters().setShowPositionOnOtherViews(positionCheckBox.isSelected());

		// We render the viewers again
		if (updateState)
			viewInterface.renderViewers(true);
	}

	/**
	 * User toggles pass true so the viewers are re-rendered; the constructor passes false to skip
	 * rendering during setup. The checks are independent ifs, and each matches only its own
	 * source.
	 */
	@Override
	public final void actionPerformed(final ActionEvent event) {
		// The information overlay is the only one that also repaints the display, and it does so
		// even when rendering is skipped.
		if (event.getSource() == informationCheckBox)
			updateOverlayVisibility(true);
		if (event.getSource() == snapshotCheckBox)
			updateSnapshotVisibility(true);
		if (event.getSource() == positionCheckBox)
			updatePositionVisibility(true);
	}

	/**
	 * @return true if the information overlay check box is selected
	 */
	public final boolean isInformationVisible() {
		// This reflects only the check box state, which the overlay visibility is set from on each
		// toggle.
		return informationCheckBox.isSelected();
	}

	/**
	 * @return true if the position should be shown on the other views
	 */
	public final boolean showPositionOnOtherViews() {
		// This starts as true because the position check box is created selected.
		return positionCheckBox.isSelected();
	}
}
