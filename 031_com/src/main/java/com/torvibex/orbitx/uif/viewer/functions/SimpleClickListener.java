package com.torvibex.orbitx.uif.viewer.functions;

import java.awt.event.MouseEvent;

/**
 * Listener of a {@link SimpleClick} gesture.
 */
public interface SimpleClickListener {

	/** Called on a left click in the view. */
	public void doMouseClicked(SimpleClick simpleClick, MouseEvent mouseEvent);
}
