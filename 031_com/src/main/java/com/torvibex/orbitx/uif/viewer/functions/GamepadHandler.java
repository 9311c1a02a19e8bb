package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.tool.gamepad.AGamepad;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.IdentityHashMap;

import javax.swing.Timer;

/**
 * Drives a viewer of a group with the connected gamepads: the gamepads are polled several times
 * a second, button changes and axis positions are passed to the current navigation (the default
 * one unless another is set). In calibration mode the axis positions at rest are recorded as
 * their zero.
 */
public final class GamepadHandler implements ActionListener {

	/** Time between two polls, in milliseconds. */
	private static final int POLL_DELAY = 50;
	/** Axis positions below this are taken as rest. */
	private static final double DEAD_ZONE = 0.1;
	/** Part of the height above the ground moved in a poll at full stick deflection. */
	private static final double MOVE_FACTOR = 0.02;
	/** Angle turned in a poll at full stick deflection, in degrees. */
	private static final double TURN_STEP = 3.0;

	/** The default navigation: sticks move and turn the view, front buttons raise and lower it, the pad picks the viewer. */
	private final class DefaultNavigation implements GamepadNavigation {

		@Override
		public void buttonPressed(GamepadHandler handler, AGamepad gamepad, int button, int mappingId) {
			int count = viewerGroup.getViewers().length;
			if (count == 0) return;
			// Direction pad left and right pick the previous or next viewer of the group.
			if (button == 14) viewerIndex = (viewerIndex + count - 1) % count;
			if (button == 15) viewerIndex = (viewerIndex + 1) % count;
		}

		@Override
		public void buttonReleased(GamepadHandler handler, AGamepad gamepad, int button, int mappingId) {
		}

		@Override
		public boolean moveViewer(GamepadHandler handler, AGamepad gamepad, boolean[] buttons, int mappingId, double horizontalStep) {
			MapViewer viewer = getActiveViewer();
			if ((viewer == null) || !viewer.hasViewPosition() || (viewer.getViewComponent() == null)) return false;
			double forward = -getAxis(gamepad, 1), right = getAxis(gamepad, 0);
			double turn = getAxis(gamepad, 2), pitch = getAxis(gamepad, 3);
			double up = (pressed(buttons, 4) ? 1.0 : 0.0) - (pressed(buttons, 6) ? 1.0 : 0.0);
			if ((forward == 0.0) && (right == 0.0) && (turn == 0.0) && (pitch == 0.0) && (up == 0.0)) return false;
			double pan = viewer.getViewPan() + turn * TURN_STEP;
			double tilt = viewer.getViewTilt() + (inverseTilt ? pitch : -pitch) * TURN_STEP;
			OPoint3D position = viewer.getViewPosition();
			double angle = Math.toRadians(viewer.getViewPan());
			// The pan is clockwise from north: forward is (sin, cos), right is (cos, -sin).
			double dx = (forward * Math.sin(angle) + right * Math.cos(angle)) * horizontalStep;
			double dy = (forward * Math.cos(angle) - right * Math.sin(angle)) * horizontalStep;
			OPoint3D moved = position.move(dx, dy, up * horizontalStep);
			viewer.setViewPositionAndAngles(viewer.getViewCRS(), moved, pan, tilt, viewer.getViewRoll(), 0.0, true);
			return true;
		}
	}

	private final ViewerGroup viewerGroup;
	private final GamepadNavigation defaultNavigation;
	private final IdentityHashMap<AGamepad, boolean[]> previousButtons = new IdentityHashMap<AGamepad, boolean[]>();
	private final IdentityHashMap<AGamepad, double[]> axisOffsets = new IdentityHashMap<AGamepad, double[]>();
	private final Timer timer;
	private GamepadNavigation currentNavigation;
	private int viewerIndex;
	private boolean inCalibrationMode;
	private boolean inverseTilt;

	/** Create a handler driving a viewer of a group, by index; polling starts at once. */
	public GamepadHandler(ViewerGroup viewerGroup, int viewerIndex) {
		this.viewerGroup = viewerGroup;
		this.viewerIndex = viewerIndex;
		this.defaultNavigation = new DefaultNavigation();
		this.currentNavigation = defaultNavigation;
		this.timer = new Timer(POLL_DELAY, this);
		this.timer.start();
	}

	/** Return the viewer group. */
	public ViewerGroup getViewerGroup() {
		return viewerGroup;
	}

	/** Return the index of the driven viewer in the group. */
	public int getViewerIndex() {
		return viewerIndex;
	}

	/** Return the driven viewer, or null if the group has no viewer at the index. */
	public MapViewer getActiveViewer() {
		MapViewer[] viewers = viewerGroup.getViewers();
		return ((viewerIndex >= 0) && (viewerIndex < viewers.length)) ? viewers[viewerIndex] : null;
	}

	/** Return the default navigation, which other navigations can call. */
	public GamepadNavigation getDefaultNavigation() {
		return defaultNavigation;
	}

	/** Set the navigation used, or null for the default one. */
	public void setCurrentNavigation(GamepadNavigation navigation) {
		this.currentNavigation = (navigation == null) ? defaultNavigation : navigation;
	}

	/** Set calibration mode: the axis positions are recorded as their rest positions and the view does not move. */
	public void setInCalibrationMode(boolean inCalibrationMode) {
		this.inCalibrationMode = inCalibrationMode;
	}

	/** Set whether the vertical stick tilts the view the other way. */
	public void setInverseTilt(boolean inverseTilt) {
		this.inverseTilt = inverseTilt;
	}

	/** Return an axis position from its rest position, 0 within the dead zone. */
	private double getAxis(AGamepad gamepad, int axis) {
		double[] axes = gamepad.getAxes();
		if (axis >= axes.length) return 0.0;
		double[] offsets = axisOffsets.get(gamepad);
		double value = axes[axis] - (((offsets != null) && (axis < offsets.length)) ? offsets[axis] : 0.0);
		return (Math.abs(value) < DEAD_ZONE) ? 0.0 : Math.max(-1.0, Math.min(1.0, value));
	}

	private static boolean pressed(boolean[] buttons, int button) {
		return (button < buttons.length) && buttons[button];
	}

	/** Poll the gamepads (timer event). */
	@Override
	public void actionPerformed(ActionEvent event) {
		for (AGamepad gamepad : AGamepad.listGamepads()) {
			if (inCalibrationMode) {
				axisOffsets.put(gamepad, gamepad.getAxes().clone());
				continue;
			}
			boolean[] buttons = gamepad.getButtons();
			boolean[] previous = previousButtons.get(gamepad);
			int mappingId = gamepad.getMappingId();
			for (int i = 0; i < buttons.length; i++) {
				boolean was = (previous != null) && pressed(previous, i);
				if (buttons[i] && !was) currentNavigation.buttonPressed(this, gamepad, i, mappingId);
				if (!buttons[i] && was) currentNavigation.buttonReleased(this, gamepad, i, mappingId);
			}
			previousButtons.put(gamepad, buttons.clone());
			MapViewer viewer = getActiveViewer();
			if ((viewer == null) || !viewer.hasViewPosition()) continue;
			// The step grows with the height above the ground, so that moving feels alike at all heights.
			double ground = (viewer.getGroundHeight() != null) ? viewer.getGroundHeight().doubleValue() : 0.0;
			double height = Math.max(1.0, Math.abs(viewer.getViewPosition().getZ() - ground));
			currentNavigation.moveViewer(this, gamepad, buttons, mappingId, height * MOVE_FACTOR);
		}
	}
}
