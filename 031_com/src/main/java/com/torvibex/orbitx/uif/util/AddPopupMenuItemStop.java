package com.torvibex.orbitx.uif.util;

/**
 * The "stop" item of the popup menu of a drawing function: it ends the object being drawn.
 */
public final class AddPopupMenuItemStop {

	/**
	 * The drawing function behind the popup menu items.
	 */
	public interface I_PopupMenuActions {

		/**
		 * @return true while an object is being drawn (the stop item is then offered)
		 */
		boolean isBusyToCreateObject();

		/**
		 * Start a new list of points (a new part of the object).
		 */
		void createNewPointList();

		/**
		 * End the object at a map position.
		 *
		 * @param mapX x of the position
		 * @param mapY y of the position
		 * @param mapZ z of the position
		 * @param isCenterOfTheArea true if the position is the centre of an area
		 * @param isRadius true if the position gives the radius of a circle
		 */
		void finish(double mapX, double mapY, double mapZ, boolean isCenterOfTheArea, boolean isRadius);
	}

	private AddPopupMenuItemStop() {
	}
}
