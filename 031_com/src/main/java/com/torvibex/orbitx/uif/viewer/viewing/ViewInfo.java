package com.torvibex.orbitx.uif.viewer.viewing;

import java.util.ArrayList;

/**
 * The information shown over a view, filled by the {@link ViewInfoListener}s as a list of
 * named values.
 */
public final class ViewInfo {

	private final ArrayList<String[]> properties = new ArrayList<String[]>();
	private boolean updated;

	/** Add a named value. */
	public synchronized void addProperty(String name, String value) {
		properties.add(new String[] {name, value});
	}

	/** Remove all values and the updated flag. */
	public synchronized void clear() {
		properties.clear();
		updated = false;
	}

	/** Determine whether a listener filled the information. */
	public boolean isUpdated() {
		return updated;
	}

	/** Set whether a listener filled the information. */
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/** Return the named values, in the order they were added. */
	synchronized ArrayList<String[]> getProperties() {
		return new ArrayList<String[]>(properties);
	}
}
