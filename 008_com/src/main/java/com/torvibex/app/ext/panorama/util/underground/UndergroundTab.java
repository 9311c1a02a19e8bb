package com.torvibex.app.ext.panorama.util.underground;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The underground tab of a run with ground penetrating radar data: three views of the ground
 * around a focus position, one for each plane (along the track, across it, and from the top),
 * side by side. The views share the measurement and the viewport functions of the desktop.
 */
public final class UndergroundTab {

	/** Plane type of the view along the track. */
	public static final int PLANE_ALONG = 0;

	/** Plane type of the view across the track. */
	public static final int PLANE_ACROSS = 1;

	/** Plane type of the view from the top. */
	public static final int PLANE_TOP = 2;

	// The viewer of the extension
	private final PanoramaViewer panoramaViewer;

	// The component of the tab
	private final JPanel component;

	// The panel of the views
	private final JPanel viewsPanel;

	// The views
	private final ArrayList<UndergroundViewer> viewers = new ArrayList<UndergroundViewer>();

	// The name of the tab shown, or null when closed
	private String tabName;

	// The focus position, or null
	private CRSCoordinate focusCoordinate;

	/**
	 * Constructor.
	 *
	 * @param panoramaViewer the viewer of the extension (gives the desktop)
	 */
	public UndergroundTab(final PanoramaViewer panoramaViewer) {
		this.panoramaViewer = panoramaViewer;
		this.component = OrbitComponents.createPanel(new BorderLayout());
		this.viewsPanel = OrbitComponents.createPanel(new GridLayout(1, 3, 4, 0));
		this.component.add(viewsPanel, BorderLayout.CENTER);
		viewers.add(new UndergroundViewer(this, PLANE_ALONG, new Color(220, 60, 60),
				Settings.getLanguage("ext_panorama.underground.view.along", "Along")));
		viewers.add(new UndergroundViewer(this, PLANE_ACROSS, new Color(60, 160, 60),
				Settings.getLanguage("ext_panorama.underground.view.across", "Across")));
		viewers.add(new UndergroundViewer(this, PLANE_TOP, new Color(60, 90, 220),
				Settings.getLanguage("ext_panorama.underground.view.top", "Top")));
		for (UndergroundViewer viewer : viewers) {
			final JPanel panel = OrbitComponents.createPanel(new BorderLayout());
			panel.add(viewer.getActionToolbar(), BorderLayout.NORTH);
			panel.add(viewer, BorderLayout.CENTER);
			viewsPanel.add(panel);
		}
	}

	/** @return the component of the tab */
	public Component getComponent() {
		return component;
	}

	/** @return the measurement manager of the desktop */
	public MeasureManager getMeasureManager() {
		return panoramaViewer.getDesktop().getMeasureManager();
	}

	/** @return the viewport functions of the desktop */
	public ViewportFunctionManager getViewportFunctionManager() {
		return panoramaViewer.getDesktop().getViewportFunctionManager();
	}

	/** @return the views, along, across and top */
	public ArrayList<UndergroundViewer> getViewers() {
		return viewers;
	}

	/** @return the name of the tab shown, or null when closed */
	public String getTab() {
		return tabName;
	}

	/**
	 * Show the tab under a name, or close it.
	 *
	 * @param name name of the tab, or null to close it
	 */
	public void setTab(final String name) {
		if (name == null) {
			if (tabName != null) for (UndergroundViewer viewer : viewers) viewer.close();
		} else if (tabName == null) {
			for (UndergroundViewer viewer : viewers) viewer.open();
		}
		tabName = name;
		Message.print("UndergroundTab", "Underground tab " + (name == null ? "closed" : "'" + name + "' shown"));
		renderViewers();
	}

	/**
	 * Draw the views again.
	 */
	public void renderViewers() {
		for (UndergroundViewer viewer : viewers) viewer.repaint();
	}

	/** @return the focus position, or null */
	public CRSCoordinate getFocusCoordinate() {
		return focusCoordinate;
	}

	/**
	 * Focus the views of the other planes on a position.
	 *
	 * @param viewType   plane type of the view asking (its own view keeps its focus)
	 * @param coordinate position, or null for the last focus position
	 */
	public void focusUndergroundViewers(final int viewType, final CRSCoordinate coordinate) {
		if (coordinate != null) focusCoordinate = coordinate;
		if (focusCoordinate == null) {
			Message.print("UndergroundTab", "No position to focus the views on");
			return;
		}
		for (UndergroundViewer viewer : viewers) {
			if (!viewer.sameType(viewType)) viewer.focus(focusCoordinate);
		}
		renderViewers();
	}
}
