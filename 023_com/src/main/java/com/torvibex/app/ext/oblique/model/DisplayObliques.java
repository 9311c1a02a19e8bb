/*
 * Describes which of four oblique viewers, numbered 1 to 4, sits in each of four screen slots,
 * with 0 for an empty slot, and builds Swing panels from that. getViewerComponent turns slot
 * values into components, which getLeftPanelMap, getRightPanelMap and setTabPanel add to panels in
 * a fixed slot order. getViewers and getVisibleObliqueViewers list the viewers named in any slot.
 * The four viewers are passed in on each call; the object holds only the slot numbers.
 */
package com.torvibex.app.ext.oblique.model;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DisplayObliques {
	/**
	 * Each slot holds a viewer number from 1 to 4 or 0 for empty; values are not range-checked.
	 */
	private int leftTop;
	private int leftBottom;
	private int rightTop;
	private int rightBottom;

	/************************************
	 * CONSTRUCTORS
	 * 
	 **********************************************************/

	public DisplayObliques() {
		leftTop = 0;
		leftBottom = 0;
		rightTop = 0;
		rightBottom = 0;
	}

	/**
	 * The string is not read; any call, even with null, gives the four-viewer layout.
	 */
	public DisplayObliques(String defaultSettings) {
		// all four viewers are visible
		leftTop = 1;
		leftBottom = 3;
		rightTop = 4;
		rightBottom = 2;
	}

	public DisplayObliques(int leftTop, int leftBottom, int rightTop,
			int rightBottom) {
		this.leftTop = leftTop;
		this.leftBottom = leftBottom;
		this.rightTop = rightTop;
		this.rightBottom = rightBottom;
	}

	/*****************************************
	 * Useful for changing the layout cameras
	 * 
	 ***************************************************/

	public void setOneCamera() {
		// These setters only assign the slots they name, so slots set earlier keep their values:
		// setOneCamera on a four-viewer layout still shows four.
		leftTop = 1;
	}

	public void setTwoCameras() {
		leftTop = 1;
		rightTop = 2;
	}

	public void setThreeCameras() {
		leftTop = 1;
		rightTop = 2;
		rightBottom = 3;
	}

	public void setFourCameras() {
		// Unlike the default-settings constructor, right bottom gets 3 and left bottom 4.
		leftTop = 1;
		rightTop = 2;
		rightBottom = 3;
		leftBottom = 4;
	}

	/**************************************
	 * Getters
	 * 
	 ********************************************************/

	public int getLeftTop() {
		return leftTop;
	}

	public int getLeftBottom() {
		return leftBottom;
	}

	public int getRightTop() {
		return rightTop;
	}

	public int getRightBottom() {
		return rightBottom;
	}

	/*************************************
	 * Useful checkers
	 * 
	 *********************************************************/

	public boolean showNothing() {
		if ((leftTop == 0) && (leftBottom == 0) && (rightTop == 0)
				&& (rightBottom == 0))
			return true;
		else
			return false;
	}

	public boolean showLeftAndRight() {
		if (showLeft() && showRight())
			return true;
		else
			return false;
	}

	public boolean showLeft() {
		if ((leftTop == 0) && (leftBottom == 0))
			return false;
		else
			return true;
	}

	public boolean showRight() {
		if ((rightTop == 0) && (rightBottom == 0))
			return false;
		else
			return true;
	}

	public int howManyViewersToShow() {
		// Counts non-zero slots, so a value outside 1 to 4 still counts even though it adds no
		// component, and a number repeated in two slots counts twice.
		int howMany = 0;
		if (leftTop != 0)
			howMany++;
		if (leftBottom != 0)
			howMany++;
		if (rightTop != 0)
			howMany++;
		if (rightBottom != 0)
			howMany++;
		return howMany;
	}

	/************************************
	 * Get the component of one of the 4 oblique viewers (1 to 4), or null for
	 * any other id
	 * 
	 ********************************************************/

	private static JComponent getViewerComponent(int viewerID,
			ObliqueViewer viewer1, ObliqueViewer viewer2, ObliqueViewer viewer3,
			ObliqueViewer viewer4) {
		if (viewerID == 1)
			return viewer1.getComponent();
		if (viewerID == 2)
			return viewer2.getComponent();
		if (viewerID == 3)
			return viewer3.getComponent();
		if (viewerID == 4)
			return viewer4.getComponent();
		// Slot value 0 lands here, which is how empty slots add nothing.
		return null;
	}

	/*********************************************************************************************
	 * Returns the left or right panel with its top and bottom viewers, or null
	 * when neither is set.
	 * 
	 ************************************************************/
	public JPanel getLeftPanelMap(ObliqueViewer viewer1, ObliqueViewer viewer2,
			ObliqueViewer viewer3, ObliqueViewer viewer4) {
		if ((leftTop == 0) && (leftBottom == 0))
			return null;
		JPanel panelLeft;
		// Two rows only when both slots are set; a single filled slot gets a 1x1 grid.
		if ((leftTop != 0) && (leftBottom != 0))
			panelLeft = new JPanel(new GridLayout(2, 1));
		else
			panelLeft = new JPanel(new GridLayout(1, 1));

		JComponent comp;
		// Top goes in first, so with GridLayout(2, 1) it fills the upper cell.
		comp = getViewerComponent(leftTop, viewer1, viewer2, viewer3, viewer4);
		if (comp != null)
			panelLeft.add(comp);
		comp = getViewerComponent(leftBottom, viewer1, viewer2, viewer3,
				viewer4);
		if (comp != null)
			panelLeft.add(comp);

		return panelLeft;
	}

	public JPanel getRightPanelMap(ObliqueViewer viewer1, ObliqueViewer viewer2,
			ObliqueViewer viewer3, ObliqueViewer viewer4) {
		// Same rules as the left panel, using the right slots.
		if ((rightTop == 0) && (rightBottom == 0))
			return null;
		JPanel panelRight;
		if ((rightTop != 0) && (rightBottom != 0))
			panelRight = new JPanel(new GridLayout(2, 1));
		else
			panelRight = new JPanel(new GridLayout(1, 1));

		JComponent comp;
		comp = getViewerComponent(rightTop, viewer1, viewer2, viewer3, viewer4);
		if (comp != null)
			panelRight.add(comp);
		comp = getViewerComponent(rightBottom, viewer1, viewer2, viewer3,
				viewer4);
		if (comp != null)
			panelRight.add(comp);

		return panelRight;
	}

	/*********************************************************************************************
	 * Adds the visible viewer components to the tab panel; reverse puts the
	 * right bottom viewer before the left bottom one.
	 * 
	 ************************************************************/
	private void addViewerComponents(JPanel panelTab, ObliqueViewer viewer1, ObliqueViewer viewer2,
			ObliqueViewer viewer3, ObliqueViewer viewer4, boolean reverse){
		JComponent comp;
		comp = getViewerComponent(leftTop, viewer1, viewer2, viewer3, viewer4);
		if (comp != null)
			panelTab.add(comp);
		comp = getViewerComponent(rightTop, viewer1, viewer2, viewer3, viewer4);
		if (comp != null)
			panelTab.add(comp);

		// Reverse order gives left top, right top, right bottom, left bottom, as used for the line
		// and column layouts.
		if (reverse) {
			comp = getViewerComponent(rightBottom, viewer1, viewer2, viewer3,
					viewer4);
			if (comp != null)
				panelTab.add(comp);
			comp = getViewerComponent(leftBottom, viewer1, viewer2, viewer3,
					viewer4);
			if (comp != null)
				panelTab.add(comp);
		} else {
			// Unreversed order fills a 2x2 grid row by row, so each viewer lands in its own
			// corner.
			comp = getViewerComponent(leftBottom, viewer1, viewer2, viewer3,
					viewer4);
			if (comp != null)
				panelTab.add(comp);

			comp = getViewerComponent(rightBottom, viewer1, viewer2, viewer3,
					viewer4);
			if (comp != null)
				panelTab.add(comp);
		}
	}

	public void setTabPanel(JPanel panelTab, int layout, boolean boxLayout,
			ObliqueViewer viewer1, ObliqueViewer viewer2, ObliqueViewer viewer3, ObliqueViewer viewer4) {
		// Nothing is added when no slot is set, and the panel's layout stays as it was.
		int numberOfViewer = howManyViewersToShow();

		if (numberOfViewer == 0)
			return;
		else {
			// Layouts 0 and 1 size the grid by the viewer count; any layout value other than 0, 1
			// or 2 leaves the panel unchanged.
			if (layout == 0) {
				// it's HORIZONTAL, the Viewers are on a LINE.
				panelTab.setLayout(new GridLayout(1, numberOfViewer));
				addViewerComponents(panelTab, viewer1,viewer2, viewer3, viewer4,true);
			} else if (layout == 1) {
				// it's VERTICAL, the Viewers are on a
				// COLUMN.
				panelTab.setLayout(new GridLayout(numberOfViewer, 1));
				addViewerComponents(panelTab, viewer1,viewer2, viewer3, viewer4,true);
			} else if (layout == 2) {

				// it's as a box
				if (numberOfViewer == 4) // FOUR
					panelTab.setLayout(new GridLayout(2, 2));
				else if (numberOfViewer == 3) // THREE
					panelTab.setLayout(new GridLayout(2, 2));
				else if (numberOfViewer == 2) // TWO
					panelTab.setLayout(new GridLayout(1, 2));
				else
					// ONE
					panelTab.setLayout(new GridLayout(1, 1));
				// Three viewers also use a 2x2 grid, so one cell stays empty.
				addViewerComponents(panelTab, viewer1,viewer2, viewer3, viewer4,false);

			}
		}

	}

	/**************************************
	 * Checkers with integers, to check if an integer is on leftTop, ...
	 * 
	 ********************************************************/
	private static boolean containsValue(int value, int ref1, int ref2,
			int ref3, int ref4) {
		if (value == ref1)
			return true;
		if (value == ref2)
			return true;
		if (value == ref3)
			return true;
		if (value == ref4)
			return true;
		return false;
	}

	public Viewer[] getViewers(ObliqueViewer viewer1, ObliqueViewer viewer2, ObliqueViewer viewer3,
			ObliqueViewer viewer4) {
		ArrayList<Viewer> rez = new ArrayList<Viewer>();
		// The result is ordered by viewer number, not by slot, and a number found in several slots
		// is added once: slots (2, 0, 1, 2) give viewers 1 and 2.
		if (containsValue(1, leftTop, leftBottom, rightTop,
				rightBottom))
			rez.add(viewer1.getSpatialViewer());

		if (containsValue(2, leftTop, leftBottom, rightTop,
				rightBottom))
			rez.add(viewer2.getSpatialViewer());

		if (containsValue(3, leftTop, leftBottom, rightTop,
				rightBottom))
			rez.add(viewer3.getSpatialViewer());

		if (containsValue(4, leftTop, leftBottom, rightTop,
				rightBottom))
			rez.add(viewer4.getSpatialViewer());

		// An empty layout gives an empty array, never null.
		return rez.toArray(new Viewer[0]);
	}
	
	/**
	 * Same selection and order as getViewers, but returns the ObliqueViewer objects themselves.
	 */
	public ObliqueViewer[] getVisibleObliqueViewers(ObliqueViewer viewer1, ObliqueViewer viewer2, ObliqueViewer viewer3, ObliqueViewer viewer4) {
		ArrayList<ObliqueViewer> result = new ArrayList<ObliqueViewer>();
		if (containsValue(1, leftTop, leftBottom, rightTop,
				rightBottom)) {
			result.add(viewer1);
		}
		if (containsValue(2, leftTop, leftBottom, rightTop,
				rightBottom)) {
			result.add(viewer2);
		}
		if (containsValue(3, leftTop, leftBottom, rightTop,
				rightBottom)) {
			result.add(viewer3);
		}
		if (containsValue(4, leftTop, leftBottom, rightTop,
				rightBottom)) {
			result.add(viewer4);
		}
		return result.toArray(new ObliqueViewer[0]);
	}
	
	

	/**
	 * Checks only the two top slots; isOnTop(0) is true whenever a top slot is empty.
	 */
	public boolean isOnTop(int i) {
		if (leftTop == i)
			return true;
		if (rightTop == i)
			return true;
		return false;
	}

	@Override
	public String toString(){
		return "Left top : " + leftTop + ", Left bottom : " + leftBottom + ", Right top : " + rightTop + ", Right bottom : " + rightBottom;
	}
}
