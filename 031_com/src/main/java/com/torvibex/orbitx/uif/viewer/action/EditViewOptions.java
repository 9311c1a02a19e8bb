package com.torvibex.orbitx.uif.viewer.action;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Action editing the view options of a viewer in a dialog: background color, perspective or
 * parallel projection, field of view and stereo.
 */
public final class EditViewOptions extends ViewerAction implements ActionListener {

	private final Viewer viewer;
	private final JMenuItem menuItem;

	/** Create the action for a viewer. */
	public EditViewOptions(Viewer viewer) {
		this.viewer = viewer;
		this.menuItem = OrbitComponents.createMenuItem(Settings.getLanguage("uif.viewer.options", "View Options..."));
		this.menuItem.putClientProperty("always_enabled", Boolean.TRUE);
		this.menuItem.addActionListener(this);
	}

	@Override
	public JMenuItem getMenuItem() {
		return menuItem;
	}

	/** No button is provided by this action. */
	@Override
	public JButton getButton() {
		return null;
	}

	/** No button is provided by this action. */
	@Override
	public JButton[] getButtons() {
		return new JButton[0];
	}

	/** This action has no button. */
	@Override
	public void addToToolBar(JPanel panelToolBar, int index) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == menuItem) edit();
	}

	/** Show the dialog and apply the options when it is confirmed. */
	private void edit() {
		OColorButton background = new OColorButton(null, viewer.getViewBackground());
		JRadioButton perspective = new JRadioButton(Settings.getLanguage("uif.viewer.options.perspective", "Perspective"), viewer.isPerspectiveProjection());
		JRadioButton parallel = new JRadioButton(Settings.getLanguage("uif.viewer.options.parallel", "Parallel"), viewer.isParallelProjection());
		ButtonGroup projection = new ButtonGroup();
		projection.add(perspective);
		projection.add(parallel);
		ONumericTextField fov = OrbitComponents.createNumericTextField(viewer.getViewFOV(), 3, 1);
		JCheckBox stereo = OrbitComponents.createCheckBox(Settings.getLanguage("uif.viewer.options.stereo", "Stereo"), viewer.isStereo());

		JPanel panel = OrbitComponents.createPanel(new GridLayout(0, 2, 5, 5));
		panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.viewer.options.background", "Background")));
		panel.add(background.getComponent());
		panel.add(perspective);
		panel.add(parallel);
		panel.add(OrbitComponents.createLabel(Settings.getLanguage("uif.viewer.options.fov", "Field of view (degrees)")));
		panel.add(fov);
		panel.add(stereo);

		int answer = JOptionPane.showConfirmDialog(viewer.getViewComponent().getComponent(), panel,
			Settings.getLanguage("uif.viewer.options.title", "View Options"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION) return;

		viewer.setViewBackground(background.getColor());
		viewer.setStereo(stereo.isSelected());
		if (parallel.isSelected()) {
			viewer.setParallelProjection();
		}
		else {
			viewer.setPerspectiveProjection();
			// The field of view is kept within the limits of the viewer.
			viewer.setViewFOV(Math.max(viewer.getViewMinFOV(), Math.min(viewer.getViewMaxFOV(), fov.getValue())));
		}
		viewer.getViewComponent().render(true);
	}
}
