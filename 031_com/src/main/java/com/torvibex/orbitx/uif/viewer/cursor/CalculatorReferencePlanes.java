package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.UseExtraMeasureOptions;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;

/**
 * Places the view cursor where the pixel ray meets the reference planes shown in the dataset
 * list.
 */
public final class CalculatorReferencePlanes implements CursorPositionCalculator {

	private final DataSetList dataSetList;
	private final MapViewer viewer;

	/** Create a calculator for the reference planes of a dataset list, seen in a viewer. */
	public CalculatorReferencePlanes(DataSetList dataSetList, MapViewer viewer) {
		this.dataSetList = dataSetList;
		this.viewer = viewer;
	}

	@Override
	public ViewCursorPosition calculatePosition(ViewSurface viewSurface, int x, int y, boolean snap, double screenDPI) {
		// The reference planes are intersected through the layers of a full viewer.
		if (!(viewer instanceof Viewer)) return null;
		ViewerMeasurement measurement = UseExtraMeasureOptions.useReferencePlanesIntersection(dataSetList, (Viewer) viewer, x, y,
			"CalculatorReferencePlanes", false);
		if ((measurement == null) || (measurement.getWorldPosition() == null)) return null;
		ViewProjection projection = measurement.getProjection();
		return ViewCursor.createCursorPosition(projection, measurement.getWorldPosition(), measurement.getPlane(),
			ViewCursor.getSymbolSize(projection, measurement.getWorldPosition(), screenDPI));
	}
}
