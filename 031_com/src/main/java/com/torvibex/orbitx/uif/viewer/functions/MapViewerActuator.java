package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.animation.TweenDetails;

import java.util.function.Consumer;

/**
 * Applies the values of a tween to the view of a viewer at each animation frame. The values are
 * named "x", "y", "z" (view position), "pan", "tilt", "roll" (view angles) and "fov" (field of
 * view in perspective, pixel size in parallel and 2D); names not given keep their value. The view
 * renders fast while the tween runs.
 */
public final class MapViewerActuator implements Consumer<TweenDetails> {

	private final MapViewer viewer;

	/** Create the actuator of a viewer. */
	public MapViewerActuator(MapViewer viewer) {
		this.viewer = viewer;
	}

	/** Return the tween identifier of a viewer: one tween of its view runs at a time. */
	public static String generateTweenObjectId(MapViewer viewer) {
		return "MapViewer-" + System.identityHashCode(viewer);
	}

	@Override
	public void accept(TweenDetails details) {
		if (viewer.isClosed()) return;
		OPoint3D position = viewer.getViewPosition().copy(true);
		double pan = viewer.getViewPan(), tilt = viewer.getViewTilt(), roll = viewer.getViewRoll();
		double fov = 0.0;
		String[] names = details.getNames();
		double[] values = details.getValues();
		for (int i = 0; i < names.length; i++) {
			if ("x".equals(names[i])) position.setX(values[i]);
			else if ("y".equals(names[i])) position.setY(values[i]);
			else if ("z".equals(names[i])) position.setZ(values[i]);
			else if ("pan".equals(names[i])) pan = values[i];
			else if ("tilt".equals(names[i])) tilt = values[i];
			else if ("roll".equals(names[i])) roll = values[i];
			else if ("fov".equals(names[i])) fov = values[i];
		}
		boolean finished = details.isFinished();
		viewer.getViewComponent().setFastRender(!finished);
		// The 2D pixel size is not an angle: it is set apart, and 0 keeps the angles' field of view.
		if (viewer.isFreeMoving2D() && (fov > 0.0)) {
			viewer.setPixelSize2D(fov);
			fov = 0.0;
		}
		viewer.setViewPositionAndAngles(viewer.getViewCRS(), position, pan, tilt, roll, fov, true);
	}
}
