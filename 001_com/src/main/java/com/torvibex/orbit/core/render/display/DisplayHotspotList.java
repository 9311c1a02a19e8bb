/*
 * Keeps display hotspots in insertion order and answers hit tests: find scans every hotspot
 * containing a point and returns the one with the lowest depth, or null if none does.
 */
package com.torvibex.orbit.core.render.display;

import java.util.ArrayList;
import java.util.List;

/**
 * list of hotspots
 */
public final class DisplayHotspotList {
	private ArrayList<DisplayHotspot> hotspots;

	/**
	 * new empty list
	 */
	public DisplayHotspotList() {
		this.hotspots = new ArrayList<DisplayHotspot>();
	}

	public final void add(DisplayHotspot hotspot) {
		this.hotspots.add(hotspot);
	}

	public final void addAll(List<DisplayHotspot> list) {
		this.hotspots.addAll(list);
	}

	public final void remove(DisplayHotspot hotspot) {
		// A null argument is ignored instead of being passed to the list.
		if (hotspot != null) {
			this.hotspots.remove(hotspot);
		}
	}

	public final void clear() {
		this.hotspots.clear();
	}

	public final int size() {
		return this.hotspots.size();
	}

	public final DisplayHotspot get(int index) {
		return this.hotspots.get(index);
	}

	public final DisplayHotspot[] list() {
		return this.hotspots.toArray(new DisplayHotspot[0]);
	}

	/**
	 * find the hotspot at a position; the one with the lowest depth wins
	 */
	public final DisplayHotspot find(int x, int y) {
		DisplayHotspot hs1 = null;
		for (DisplayHotspot hs2 : this.hotspots) {
			if (hs2.isInside(x, y)) {
				// Strict less-than keeps the earlier hotspot on equal depth: depths 3 then 3 keep
				// the first, 3 then 1 switch to the second.
				if ((hs1 == null) || (hs2.getDepth() < hs1.getDepth())) {
					hs1 = hs2;
				}
			}
		}
		return hs1;
	}
}
