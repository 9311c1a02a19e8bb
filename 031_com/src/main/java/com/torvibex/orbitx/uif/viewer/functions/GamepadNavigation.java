package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.tool.gamepad.AGamepad;

/**
 * What a gamepad does with the view, as driven by a {@link GamepadHandler}.
 */
public interface GamepadNavigation {

	/**
	 * Called when a button is pressed.
	 * @param button The button number
	 * @param mappingId The button mapping of the gamepad
	 */
	public void buttonPressed(GamepadHandler handler, AGamepad gamepad, int button, int mappingId);

	/**
	 * Called when a button is released.
	 * @param button The button number
	 * @param mappingId The button mapping of the gamepad
	 */
	public void buttonReleased(GamepadHandler handler, AGamepad gamepad, int button, int mappingId);

	/**
	 * Move the view from the axes of the gamepad, at each poll.
	 * @param buttons The pressed state of the buttons
	 * @param mappingId The button mapping of the gamepad
	 * @param horizontalStep The horizontal distance moved at full stick deflection in this poll, in meters
	 * @return True if the view moved
	 */
	public boolean moveViewer(GamepadHandler handler, AGamepad gamepad, boolean[] buttons, int mappingId, double horizontalStep);
}
