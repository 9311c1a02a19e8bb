package com.torvibex.orbitx.driver.spatialsql;

/**
 * The update modes of a spatial table: what may be changed in its rows through the driver.
 */
final class UpdateMode {
	/** No changes. */
	static final int READONLY             = 0;
	/** Attributes and geometry of existing rows may change; no rows are added or removed. */
	static final int ONLY_UPDATES         = 1;
	/** Only the geometry of existing rows may change. */
	static final int ONLY_SPATIAL_UPDATES = 2;
	/** Rows may be added, changed and removed. */
	static final int FULL_CONTROL         = 3;

	private static final String[] NAMES = {
		SpatialTable.NAME_READONLY, SpatialTable.NAME_ONLY_UPDATES, SpatialTable.NAME_ONLY_SPATIAL_UPDATES, SpatialTable.NAME_FULL_CONTROL
	};

	/**
	 * Parses an update mode name, ignoring case and surrounding spaces.
	 * @return the update mode
	 */
	static int a(String name) {
		String text = (name == null) ? "" : name.trim();
		for (int mode = 0; mode < NAMES.length; mode++) {
			if (NAMES[mode].equalsIgnoreCase(text)) return mode;
		}
		throw new RuntimeException("UpdateMode : Invalid update mode '" + name + "'");
	}

	/**
	 * @return the name of an update mode
	 */
	static String a(int mode) {
		if (mode < 0 || mode >= NAMES.length) throw new IllegalArgumentException("UpdateMode : Invalid update mode " + mode);
		return NAMES[mode];
	}

	/** @return true when rows may be added and removed */
	static boolean canInsertDelete(int mode) {
		return mode == FULL_CONTROL;
	}

	/** @return true when the attributes of rows may change */
	static boolean canUpdateAttributes(int mode) {
		return mode == ONLY_UPDATES || mode == FULL_CONTROL;
	}

	/** @return true when the geometry of rows may change */
	static boolean canUpdateSpatial(int mode) {
		return mode != READONLY;
	}

	private UpdateMode() {
	}
}
