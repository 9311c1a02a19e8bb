package com.torvibex.app.ext.panorama.util;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import javax.swing.SwingUtilities;

/**
 * Renders the map again when a data-set is opened, changed, copied or closed, so the map shows
 * the data-sets of the project as they are.
 */
public final class MapCanvasUpdater implements I_DataSetListener {

	// The map
	private final I_ViewportComponent viewportComponent;

	/**
	 * Constructor.
	 *
	 * @param viewportComponent map to render
	 */
	public MapCanvasUpdater(final I_ViewportComponent viewportComponent) {
		this.viewportComponent = viewportComponent;
	}

	/*
	 * Render the map on the event thread.
	 */
	private void update() {
		if (viewportComponent == null) return;
		if (SwingUtilities.isEventDispatchThread()) viewportComponent.render(true);
		else SwingUtilities.invokeLater(() -> viewportComponent.render(true));
	}

	@Override
	public void openedDataSet(final I_DataSet dataSet) {
		update();
	}

	@Override
	public void closingDataSet(final I_DataSet dataSet) {
		update();
	}

	@Override
	public void changedDataSet(final I_DataSet dataSet) {
		update();
	}

	@Override
	public void copiedDataSet(final I_DataSet source, final I_DataSet copy) {
		update();
	}
}
