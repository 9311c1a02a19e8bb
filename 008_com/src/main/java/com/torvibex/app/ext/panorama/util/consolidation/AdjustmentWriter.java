package com.torvibex.app.ext.panorama.util.consolidation;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform3D;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;

/**
 * Applies trajectory adjustments to a data-set of trajectory points or photo locations, by the
 * GPS time of each object, and writes the result to another file.
 */
final class AdjustmentWriter {

	/** What is done with the objects. */
	enum Action {
		/** Move the objects in "Adjust" ranges by their offset; keep all. */
		ADJUST,
		/** Drop the objects in "Remove" ranges; with "Adjust" ranges, keep only the objects in them, moved. */
		REMOVE,
		/** Drop and move as REMOVE does, and record the offsets in the TA-DX/DY/DZ attributes. */
		CONSOLIDATE
	}

	private AdjustmentWriter() {
	}

	/*
	 * The first "Adjust" range holding a time, or null.
	 */
	private static TAdjustment findAdjust(final TAdjustments adjustments, final double time) {
		for (TAdjustment a : adjustments.getAdjustments()) {
			if (!"Remove".equalsIgnoreCase(a.getMode()) && a.hasT(time)) return a;
		}
		return null;
	}

	/*
	 * Is a time in a "Remove" range?
	 */
	private static boolean inRemove(final TAdjustments adjustments, final double time) {
		for (TAdjustment a : adjustments.getAdjustments()) {
			if ("Remove".equalsIgnoreCase(a.getMode()) && a.hasT(time)) return true;
		}
		return false;
	}

	/*
	 * Has the list "Adjust" ranges?
	 */
	private static boolean hasAdjust(final TAdjustments adjustments) {
		for (TAdjustment a : adjustments.getAdjustments()) if (!"Remove".equalsIgnoreCase(a.getMode())) return true;
		return false;
	}

	/*
	 * Add a value to a number attribute of the set, when the model has it.
	 */
	private static void addTo(final AttributeSet set, final AttributeSetDefinition definition, final String name, final double value) {
		if (name == null) return;
		final int index = definition.indexOf(name);
		if (index < 0) return;
		final double old = Numbers.getDouble("" + set.getRawObject(index), 0.0);
		set.setRawObject(index, definition.get(index).valueFromString("" + (old + value)));
	}

	/**
	 * Apply adjustments to a data-set file.
	 *
	 * @param adjustments adjustments
	 * @param inputPath   data-set read
	 * @param outputPath  data-set written
	 * @param locations   true for photo locations, false for trajectory points
	 * @param action      what is done
	 * @param monitor     progress monitor, or null
	 * @return number of objects written
	 */
	static int apply(final TAdjustments adjustments, final String inputPath, final String outputPath,
			final boolean locations, final Action action, final ProgressMonitor monitor) throws Exception {
		final MemoryDataSet dataSet = MemoryDataSet.loadFile(inputPath);
		final boolean keepInsideOnly = action != Action.ADJUST && adjustments != null && hasAdjust(adjustments);
		final OPoint3D offset = OPoint3D.create();
		int written = 0, removed = 0, moved = 0;
		for (Model model : dataSet.getModels()) {
			final String timeName = ConsolidationUtils.getNameAttributeGPSTime(model, locations);
			final AttributeSetDefinition setDefinition = model.getDefinition().findAttributeSet(ConsolidationUtils.ATTRIBUTES);
			if (timeName == null || setDefinition == null) {
				Message.printWarning("AdjustmentWriter", "No GPS time attribute in model " + model.getId() + " of " + inputPath);
				written += model.getObjectCount();
				continue;
			}
			final int timeIndex = setDefinition.indexOf(timeName);
			final String dxName = ConsolidationUtils.getNameAttributeTADX(model);
			final String dyName = ConsolidationUtils.getNameAttributeTADY(model);
			final String dzName = ConsolidationUtils.getNameAttributeTADZ(model);
			final ArrayList<SpatialInformationObject> objects = model.listObjects();
			if (monitor != null) monitor.newTask("Adjust " + model.getDefinition().getName(), 0, objects.size());
			for (int i = 0; i < objects.size(); i++) {
				if (monitor != null) {
					if (monitor.shouldCancel()) break;
					monitor.position(i);
				}
				final SpatialInformationObject object = objects.get(i);
				final AttributeSet set = object.getNamedAttributeSet(dataSet, model.getDefinition(), ConsolidationUtils.ATTRIBUTES);
				final double time = set == null ? 0.0 : Numbers.getDouble("" + set.getRawObject(timeIndex), 0.0);
				if (adjustments == null) continue;
				/* Drop. */
				if (action != Action.ADJUST && inRemove(adjustments, time)) {
					model.removeObject(object);
					removed++;
					continue;
				}
				final TAdjustment adjust = findAdjust(adjustments, time);
				if (adjust == null) {
					if (keepInsideOnly) {
						model.removeObject(object);
						removed++;
					}
					continue;
				}
				/* Move. */
				adjust.getAdjustment(time, offset);
				if (offset.getX() != 0.0 || offset.getY() != 0.0 || offset.getZ() != 0.0) {
					object.transform(new CoordinateTransform3D(Transform3D.createTranslation(offset.getX(), offset.getY(),
							offset.getZ())), false);
					moved++;
					if (action == Action.CONSOLIDATE && set != null) {
						addTo(set, setDefinition, dxName, offset.getX());
						addTo(set, setDefinition, dyName, offset.getY());
						addTo(set, setDefinition, dzName, offset.getZ());
					}
				}
			}
			model.clearBounds();
			written += model.getObjectCount();
		}
		dataSet.saveFile(outputPath, true, true);
		Message.print("AdjustmentWriter", action + " '" + inputPath + "' -> '" + outputPath + "': " + written + " objects, "
				+ removed + " removed, " + moved + " moved");
		return written;
	}
}
