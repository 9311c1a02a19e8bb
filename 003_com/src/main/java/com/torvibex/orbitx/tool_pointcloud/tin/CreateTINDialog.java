/*
 * Shows a CreateTINPanel in a window that is built only on the first show call, centred on the
 * parent's window, and reused after that. Later calls only make it visible again, so their parent
 * is not used.
 */
package com.torvibex.orbitx.tool_pointcloud.tin;

import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Components;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;

public final class CreateTINDialog {
	private CreateTINPanel panel;
	private ComponentWindow window;

	public CreateTINDialog(CreateTINPanel panel) {
		this.panel = panel;
	}

	public final CreateTINPanel getPanel() {
		return panel;
	}

	public final void show(Component parent) {
		if (window == null) {
			window = new ComponentWindow(parent, null, new ComponentWindow.SimpleContent(Settings.getLanguage("torvibex.tools.pointcloud.tin.dialog", "Create TIN/DEM"), panel.getComponent()), true);
			Components.centerOn(Components.getParentWindow(parent), window.getWindow());
		}
		window.getWindow().setVisible(true);
	}
}
