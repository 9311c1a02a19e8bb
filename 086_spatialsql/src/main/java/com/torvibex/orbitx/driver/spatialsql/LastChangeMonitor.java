package com.torvibex.orbitx.driver.spatialsql;

/**
 * Counts the changes made to the rows of a spatial table through its database, so that values
 * read from the whole table (object count, bounds) are read again after a change. The monitor
 * registers itself with the database of the table.
 */
final class LastChangeMonitor {
	private final SpatialTable table;
	/* Number of the last change, 0 before any change. */
	private long lastChange;

	LastChangeMonitor(SpatialTable table) {
		this.table = table;
		table.getDatabase().addMonitor(this);
	}

	/** @return the monitored table */
	SpatialTable getTable() {
		return table;
	}

	/** Records a change of the rows of the table. */
	synchronized void changed() {
		lastChange++;
	}

	/** @return the number of the last change; it differs from an earlier one after any change */
	synchronized long getLastChange() {
		return lastChange;
	}
}
