package com.torvibex.app.ext.panorama.util.orientation;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Calculates the orientation of photos from their positions: along the sequence of the photos of
 * each camera (in time order), the pan of a photo is the heading towards the next photo (the
 * last one takes the heading from the photo before it) and the tilt is the slope of that step.
 */
public final class PanTiltFromPositions {

	private PanTiltFromPositions() {
	}

	/*
	 * A photo with its metric position.
	 */
	private static final class Step {
		final SpatialInformationObject object;
		final double time;
		final double x, y, z;

		Step(final SpatialInformationObject object, final double time, final Coordinate metric) {
			this.object = object;
			this.time = time;
			this.x = metric.getX();
			this.y = metric.getY();
			this.z = metric.getZ();
		}
	}

	/*
	 * The time of a photo, 0 when it is not a number (the photos then keep their id order).
	 */
	private static double getTime(final DataSetObject photo) {
		try {
			return PhotoProject.getTimestamp(photo);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * Get the heading from one position to another.
	 *
	 * @return degrees clockwise from north, 0..360
	 */
	public static double getPan(final double dx, final double dy) {
		return (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0;
	}

	/**
	 * Get the slope from one position to another.
	 *
	 * @return degrees up from the horizon
	 */
	public static double getTilt(final double dx, final double dy, final double dz) {
		return Math.toDegrees(Math.atan2(dz, Math.hypot(dx, dy)));
	}

	/**
	 * Calculate the pan and (or) tilt of the photos of a project (panoramas and planar photos)
	 * and store them in the photo position files of its cameras ("panorama1" to "panorama9",
	 * "planar1" to "planar9"); the photo data-sets of the project are then read again.
	 *
	 * @param project project
	 * @param pan     calculate the pan
	 * @param tilt    calculate the tilt
	 * @return number of photos oriented
	 */
	public static int calculate(final Project project, final boolean pan, final boolean tilt) throws Exception {
		int count = 0;
		if (!pan && !tilt) return count;
		for (String type : new String[] {"panorama", "planar"}) {
			for (int i = 1; i < 10; i++) {
				final File file = getLocationsFile(new File(project.getProjectDirectory(), type + i), project.getZonePrefix());
				if (file == null) continue;
				final MemoryDataSet dataSet = MemoryDataSet.loadFile(file.getPath());
				final String crs = dataSet.getDataSetDescription().getCRS();
				int oriented = 0;
				for (Model model : dataSet.getModels()) oriented += calculate(dataSet, crs, model, pan, tilt);
				if (oriented == 0) continue;
				dataSet.saveFile(file.getPath(), true, true);
				Message.print("PanTiltFromPositions", "Oriented " + oriented + " photos of " + file);
				count += oriented;
			}
		}
		if (count > 0 && project.getType() != null) project.getType().resetResources();
		Message.print("PanTiltFromPositions", "Oriented " + count + " photos (pan " + pan + ", tilt " + tilt + ")");
		return count;
	}

	/*
	 * The photo position file of a camera directory, the first existing of the formats the
	 * project reads.
	 */
	private static File getLocationsFile(final File directory, final String zonePrefix) {
		for (String extension : new String[] {"ovt", "ovf", "odb", "shp", "csv"}) {
			final File file = new File(directory, (zonePrefix == null ? "" : zonePrefix) + "locations." + extension);
			if (file.isFile()) return file;
		}
		return null;
	}

	/*
	 * Orient the photos of a model.
	 */
	private static int calculate(final MemoryDataSet dataSet, final String crs, final Model model, final boolean pan,
			final boolean tilt) throws Exception {
		if (model.getObjectCount() < 2) return 0;
		final AttributeSetDefinition set = model.getDefinition().findAttributeSet("Attributes");
		if (set == null) return 0;
		final int panIndex = set.indexOf(PhotoAttributes.ORIENTATION_PAN.getName());
		final int tiltIndex = set.indexOf(PhotoAttributes.ORIENTATION_TILT.getName());
		/* Metric positions, by camera. */
		final Coordinate origin = model.getObject(0).getSpatialObject().listCoordinates()[0];
		final boolean geographic = CRSFactory.getCRS(crs).isGeoGraphic();
		final CRSTransform toMetric = geographic ? new CRSTransform(crs, LocalGeoGraphicPlane.createMetricCRS(crs, origin)) : null;
		final LinkedHashMap<String, ArrayList<Step>> cameras = new LinkedHashMap<String, ArrayList<Step>>();
		for (SpatialInformationObject object : model.listObjects()) {
			if (object.getSpatialObject() == null) continue;
			final DataSetObject photo = new DataSetObject(dataSet, model.getDefinition(), object);
			final String camera = "" + PhotoProject.getCameraName(photo);
			final Coordinate position = object.getSpatialObject().listCoordinates()[0];
			final Coordinate metric = toMetric != null ? toMetric.transform(position) : position;
			cameras.computeIfAbsent(camera, c -> new ArrayList<Step>()).add(new Step(object, getTime(photo), metric));
		}
		int count = 0;
		for (ArrayList<Step> steps : cameras.values()) {
			steps.sort(Comparator.comparingDouble((Step s) -> s.time).thenComparingLong(s -> s.object.getObjectId()));
			if (steps.size() < 2) continue;
			for (int i = 0; i < steps.size(); i++) {
				final Step a = steps.get(i < steps.size() - 1 ? i : i - 1), b = steps.get(i < steps.size() - 1 ? i + 1 : i);
				final double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
				if (dx == 0.0 && dy == 0.0) continue;
				final AttributeSet attributes = steps.get(i).object.getNamedAttributeSet(dataSet, model.getDefinition(), "Attributes");
				if (attributes == null) continue;
				if (pan && panIndex >= 0) attributes.setRawObject(panIndex, set.get(panIndex).valueFromString("" + getPan(dx, dy)));
				if (tilt && tiltIndex >= 0) attributes.setRawObject(tiltIndex, set.get(tiltIndex).valueFromString("" + getTilt(dx, dy, dz)));
				count++;
			}
		}
		return count;
	}
}
