package com.torvibex.app.ext.panorama.util;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Finds where the data of a run is missing: the GPS times of its photos and (or) of its point
 * cloud are scanned, and the run is cut where no data was recorded for longer than a waiting
 * time. What remains are the time ranges with data, each a part of the run to adjust on its own.
 */
public final class MissingProjectData {

	/**
	 * A time range with data.
	 */
	public static final class TimeRange {

		// The range (GPS seconds)
		private final double startTime;
		private final double endTime;

		/**
		 * Constructor.
		 *
		 * @param startTime start (GPS seconds)
		 * @param endTime   end (GPS seconds)
		 */
		public TimeRange(final double startTime, final double endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		/** @return the start (GPS seconds) */
		public double getStartTime() {
			return startTime;
		}

		/** @return the end (GPS seconds) */
		public double getEndTime() {
			return endTime;
		}

		@Override
		public String toString() {
			return "TimeRange[" + startTime + ".." + endTime + "]";
		}
	}

	// The time ranges found
	private final TimeRange[] timeRanges;

	/**
	 * Scan a run.
	 *
	 * @param project        run
	 * @param maxWaitingTime longest time without data inside a range (seconds)
	 * @param scanPhotos     scan the GPS times of the photos
	 * @param scanPointCloud scan the GPS times of the point cloud
	 * @param monitor        progress monitor, or null
	 */
	public MissingProjectData(final Project project, final double maxWaitingTime, final boolean scanPhotos,
			final boolean scanPointCloud, final ProgressMonitor monitor) {
		/* Times are kept by slot of half the waiting time, so any gap longer than it shows. */
		final double slot = Math.max(1e-3, maxWaitingTime / 2.0);
		final TreeSet<Long> slots = new TreeSet<Long>();
		if (scanPhotos) scanPhotos(project, slot, slots, monitor);
		if (scanPointCloud) scanPointCloud(project, slot, slots, monitor);
		timeRanges = toRanges(slots, slot, maxWaitingTime);
		Message.print("MissingProjectData", "Found " + timeRanges.length + " time ranges in " + slots.size() + " slots");
	}

	/**
	 * Get the time ranges with data, in time order.
	 *
	 * @return ranges (empty without data)
	 */
	public TimeRange[] getTimeRanges() {
		return timeRanges;
	}

	/*
	 * Add a time.
	 */
	private static void add(final double time, final double slot, final TreeSet<Long> slots) {
		if (time > 0) slots.add((long) Math.floor(time / slot));
	}

	/*
	 * The ranges of the slots, cut where two slots with data are further apart than the waiting
	 * time.
	 */
	static TimeRange[] toRanges(final TreeSet<Long> slots, final double slot, final double maxWaitingTime) {
		final ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
		Long first = null, last = null;
		for (Long s : slots) {
			if (first != null && (s - last - 1) * slot > maxWaitingTime) {
				ranges.add(new TimeRange(first * slot, (last + 1) * slot));
				first = null;
			}
			if (first == null) first = s;
			last = s;
		}
		if (first != null) ranges.add(new TimeRange(first * slot, (last + 1) * slot));
		return ranges.toArray(new TimeRange[0]);
	}

	/*
	 * The times of the photos of the run.
	 */
	private static void scanPhotos(final Project project, final double slot, final TreeSet<Long> slots,
			final ProgressMonitor monitor) {
		for (String type : new String[] {"Panorama", "Planar"}) {
			try {
				final I_DataSet dataSet = project.getDataSet(type);
				if (dataSet == null) continue;
				if (monitor != null) monitor.newTask("Scan " + type + " photos", 0, dataSet.getObjectCount());
				long count = 0;
				for (ModelDefinition definition : dataSet.getModelDefinitions()) {
					final ModelIterator iterator = dataSet.getModel(definition.getId(), null, true, true, null);
					Model model;
					while ((model = iterator.nextBlock()) != null) {
						for (int i = 0; i < model.getObjectCount(); i++) {
							if (monitor != null) monitor.position(count++);
							final ObjectWrapper photo = new ObjectWrapper(dataSet, definition, model.getObject(i));
							try {
								add(PhotoProject.getTimestamp(photo.asDataSetObject()), slot, slots);
							} catch (NumberFormatException e) {
								Message.printWarning("MissingProjectData", "Photo time is not a GPS time : " + e.getMessage());
							}
						}
					}
					iterator.close();
				}
			} catch (Exception e) {
				Message.printError("MissingProjectData", e, "Error while scan " + type + " photos");
			}
		}
	}

	/*
	 * The times of the points of the point cloud of the run.
	 */
	private static void scanPointCloud(final Project project, final double slot, final TreeSet<Long> slots,
			final ProgressMonitor monitor) {
		final String file = project.getPointCloudFile();
		if (file == null || !FileSystem.exists(file)) {
			Message.printWarning("MissingProjectData", "No point cloud to scan");
			return;
		}
		PointCloudProvider provider = null;
		try {
			provider = StandardProvider.create(file, ReadRequest.READ_ALL);
			if (!provider.hasPointData(StandardAttributes.GPS_TIME.getName())) {
				Message.printWarning("MissingProjectData", "The point cloud has no GPS time");
				return;
			}
			if (monitor != null) monitor.newTask("Scan point cloud", 0, Math.max(1, provider.getPointCountEstimate()));
			long count = 0;
			CloudPoint point;
			while ((point = provider.nextPoint()) != null) {
				if (monitor != null && (++count % 100000) == 0) {
					if (monitor.shouldCancel()) break;
					monitor.position(count);
				}
				final AttributeValue time = point.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
				if (time != null) add(time.getFloat8(), slot, slots);
			}
		} catch (Exception e) {
			Message.printError("MissingProjectData", e, "Error while scan the point cloud");
		} finally {
			if (provider != null) provider.close();
		}
	}
}
