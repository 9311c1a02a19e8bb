package com.torvibex.app.ext.panorama.util.consolidation;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

/**
 * Names of the attributes the consolidation of a run works with, as they are spelled in the
 * "Attributes" set of a model: the GPS time of a trajectory point or photo, and the offsets of a
 * trajectory adjustment (TA-DX, TA-DY, TA-DZ) recorded in each trajectory point.
 */
public final class ConsolidationUtils {

	/** Name of the attribute set holding the attributes. */
	public static final String ATTRIBUTES = "Attributes";

	/** Spellings of a GPS time attribute of a trajectory. */
	private static final String[] GPS_TIME_NAMES = {StandardAttributes.GPS_TIME.getName(), "GPS-TIME", "GPS_TIME",
			"GPS Time", "Time", "Timestamp"};

	private ConsolidationUtils() {
	}

	/*
	 * The first attribute of the set spelled as one of the names (case ignored), or null.
	 */
	private static String find(final Model model, final String... names) {
		if (model == null) return null;
		final AttributeSetDefinition set = model.getDefinition().findAttributeSet(ATTRIBUTES);
		if (set == null) return null;
		for (String name : names) {
			for (int i = 0; i < set.size(); i++) {
				final String attribute = set.get(i).getName();
				if (attribute.equalsIgnoreCase(name)) return attribute;
			}
		}
		return null;
	}

	/**
	 * Get the name of the GPS time attribute of a model.
	 *
	 * @param model     model
	 * @param locations true for photo locations (their photo time first), false for a trajectory
	 * @return attribute name, or null when the model has none
	 */
	public static String getNameAttributeGPSTime(final Model model, final boolean locations) {
		if (locations) {
			final String name = find(model, PhotoAttributes.TIMESTAMP.getName());
			if (name != null) return name;
		}
		return find(model, GPS_TIME_NAMES);
	}

	/**
	 * Get the name of the x offset attribute of a trajectory adjustment.
	 *
	 * @return attribute name, or null
	 */
	public static String getNameAttributeTADX(final Model model) {
		return find(model, "TA-DX", "TA_DX", "TADX");
	}

	/**
	 * Get the name of the y offset attribute of a trajectory adjustment.
	 *
	 * @return attribute name, or null
	 */
	public static String getNameAttributeTADY(final Model model) {
		return find(model, "TA-DY", "TA_DY", "TADY");
	}

	/**
	 * Get the name of the z offset attribute of a trajectory adjustment.
	 *
	 * @return attribute name, or null
	 */
	public static String getNameAttributeTADZ(final Model model) {
		return find(model, "TA-DZ", "TA_DZ", "TADZ");
	}
}
