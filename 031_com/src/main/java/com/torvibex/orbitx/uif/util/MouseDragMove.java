package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * Moves the picture of a viewport component with the mouse (panning); the release gives the
 * offset of the drag.
 */
public class MouseDragMove extends MouseDragTool {

	/**
	 * @param viewportComponent the viewport component
	 */
	public MouseDragMove(I_ViewportComponent viewportComponent) {
		super(viewportComponent);
	}

	/**
	 * Start moving at the point pressed.
	 *
	 * @param e the mouse event
	 */
	public void mousePressed(MouseEvent e) {
		startDrag(e);
	}

	/**
	 * Move the picture with the mouse.
	 *
	 * @param e the mouse event
	 */
	public void mouseDragged(MouseEvent e) {
		followDrag(e);
	}

	/**
	 * End the move.
	 *
	 * @param e the mouse event
	 * @return the offset {dx, dy} of the drag in component pixels, or null without press
	 */
	public int[] mouseReleased(MouseEvent e) {
		if (!dragging) {
			return null;
		}
		endDrag(e);
		return new int[] { current.x - start.x, current.y - start.y };
	}

	/**
	 * End a move and pan the view of a viewport component by its offset.
	 *
	 * @param dragMove the move
	 * @param viewportComponent the viewport component to pan
	 * @param e the mouse event of the release
	 */
	public static void mouseReleasedPan(MouseDragMove dragMove, I_ViewportComponent viewportComponent, MouseEvent e) {
		int[] offset = dragMove.mouseReleased(e);
		if (offset == null || (offset[0] == 0 && offset[1] == 0)) {
			return;
		}
		try {
			ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
			if (!viewDefinition.hasSystemArea()) {
				return;
			}
			CursorManager.setBusyCursor();
			viewDefinition.zoomToPoint(viewDefinition.getViewWidth() / 2 - offset[0],
					viewDefinition.getViewHeight() / 2 - offset[1], 1.0);
			viewportComponent.getViewport().setViewDefinition(viewDefinition);
			viewportComponent.render();
		} catch (Exception ex) {
			Message.printError("MouseDragMove", ex, "Error while moving viewport (" + offset[0] + "," + offset[1] + ")");
			CursorManager.clearBusyCursor();
		}
	}

	@Override
	protected void paintFrame(Graphics2D g, BufferedImage snapshot) {
		g.drawImage(snapshot, current.x - start.x, current.y - start.y, null);
	}
}
