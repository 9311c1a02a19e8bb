package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.filter.ext.SpatialDistanceFilter;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.HashMap;

/**
 * The objects of each overlay dataset around the view position, kept between renderings: the
 * objects within the buffer distance are read once, and read again when the view moves further
 * than a quarter of that distance or the dataset changes.
 */
public final class ObjectOverlayCache {

	/** The objects read for a dataset around a center. */
	private static final class Entry {
		private final CRSCoordinate center;
		private final double distance;
		private final ObjectWrapper[] objects;

		private Entry(CRSCoordinate center, double distance, ObjectWrapper[] objects) {
			this.center = center;
			this.distance = distance;
			this.objects = objects;
		}
	}

	private final HashMap<String, Entry> entries = new HashMap<String, Entry>();

	/**
	 * Return the objects of a dataset within a distance of a position, in the CRS of the position.
	 * @param origin The view position
	 * @param bufferDistance The distance, in units of the position CRS
	 * @param dataSet The dataset
	 * @return The objects (empty if none)
	 * @throws Exception If the objects cannot be read
	 */
	public synchronized ObjectWrapper[] getObjects(CRSCoordinate origin, double bufferDistance, I_DataSet dataSet) throws Exception {
		String name = dataSet.getDataSetName();
		Entry entry = entries.get(name);
		if ((entry != null) && entry.center.getCRS().equals(origin.getCRS()) && (entry.distance == bufferDistance)) {
			double dx = entry.center.getCoordinate().getX() - origin.getCoordinate().getX();
			double dy = entry.center.getCoordinate().getY() - origin.getCoordinate().getY();
			if (Math.sqrt(dx * dx + dy * dy) <= 0.25 * bufferDistance) return entry.objects;
		}
		String crs = origin.getCRS();
		SpatialPoint center = SpatialPoint.create(CoordinateModel.CM_2D,
			new Coord2dDouble(origin.getCoordinate().getX(), origin.getCoordinate().getY()));
		ObjectHolder[] holders = dataSet.filterObjects(new SpatialDistanceFilter(crs, center, bufferDistance));
		ObjectWrapper[] objects = ObjectWrapper.create(dataSet.getOrbitClient(), holders);
		objects = ObjectWrapper.transform(objects, ViewTransform.create(dataSet.getDataSetDescription().getCRS(), crs));
		entries.put(name, new Entry(origin.copy(), bufferDistance, objects));
		Message.print("ObjectOverlayCache", "Read " + objects.length + " objects of dataset '" + name + "' within " + bufferDistance);
		return objects;
	}

	/** Forget the objects of a dataset, for example once it is closed. */
	public synchronized void removeDataSet(I_DataSet dataSet) {
		entries.remove(dataSet.getDataSetName());
	}

	/** Read the objects of a dataset again at the next rendering, for example after it changed. */
	public synchronized void resetDataSet(I_DataSet dataSet) {
		entries.remove(dataSet.getDataSetName());
	}
}
