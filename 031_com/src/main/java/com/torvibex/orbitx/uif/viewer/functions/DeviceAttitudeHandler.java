package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;

/**
 * Turns a viewer of a group with the attitude of the device showing it (its heading, pitch and
 * roll, as reported by the host of the viewer through {@link #updateAttitude}): while enabled,
 * changes of the device attitude turn the view by the same angles, from the view and attitude
 * found when the first attitude arrived.
 */
public final class DeviceAttitudeHandler {

	private final ViewerGroup viewerGroup;
	private final int viewerIndex;
	private boolean enabled;
	private double[] referenceAttitude;
	private double[] referenceView;

	/** Create a handler turning a viewer of a group, by index; it starts disabled. */
	public DeviceAttitudeHandler(ViewerGroup viewerGroup, int viewerIndex) {
		this.viewerGroup = viewerGroup;
		this.viewerIndex = viewerIndex;
	}

	/** Enable or disable following the device attitude; enabling starts from the next attitude. */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		referenceAttitude = null;
		referenceView = null;
	}

	/**
	 * Take a new attitude of the device.
	 * @param heading The heading, in degrees clockwise from north
	 * @param pitch The pitch, in degrees up
	 * @param roll The roll, in degrees
	 */
	public synchronized void updateAttitude(double heading, double pitch, double roll) {
		if (!enabled) return;
		MapViewer[] viewers = viewerGroup.getViewers();
		if ((viewerIndex < 0) || (viewerIndex >= viewers.length)) return;
		MapViewer viewer = viewers[viewerIndex];
		if (!viewer.hasViewPosition() || (viewer.getViewComponent() == null)) return;
		if (referenceAttitude == null) {
			referenceAttitude = new double[] {heading, pitch, roll};
			referenceView = new double[] {viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewRoll()};
			return;
		}
		double pan = referenceView[0] + (heading - referenceAttitude[0]);
		double tilt = referenceView[1] + (pitch - referenceAttitude[1]);
		double viewRoll = referenceView[2] + (roll - referenceAttitude[2]);
		viewer.setViewAngles(pan, tilt, viewRoll, 0.0, true);
	}
}
