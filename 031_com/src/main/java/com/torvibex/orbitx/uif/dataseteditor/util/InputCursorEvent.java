package com.torvibex.orbitx.uif.dataseteditor.util;

import com.torvibex.orbit.core.geom.OPoint3D;

import java.awt.event.MouseEvent;

/**
 * A mouse event of an edit function, with the cursor location in system coordinates (after
 * snapping).
 */
public final class InputCursorEvent 
{

	private final MouseEvent mouseEvent;
	private final OPoint3D cursorLocation;

	/**
	 * @param mouseEvent the mouse event on the viewport component
	 * @param cursorLocation the location of the cursor in system coordinates
	 */
	public InputCursorEvent(MouseEvent mouseEvent, OPoint3D cursorLocation)
	{
		this.mouseEvent = mouseEvent;
		this.cursorLocation = cursorLocation;
	}

	/** Get the mouse event on the viewport component. */
	public final MouseEvent getMouseEvent()
	{ return mouseEvent; }

	/** Get the location of the cursor in system coordinates. */
	public final OPoint3D getCursorLocation()
	{ return cursorLocation; }

}
