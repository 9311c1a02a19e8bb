package com.torvibex.app.ext.panorama.util.oblique;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The image directions of an oblique acquisition: each planar photo looks to the north, east,
 * south or west ("N", "E", "S", "W"), given by the quarter its heading (north pan) lies in.
 * Photos are kept or left out by their direction.
 */
public final class ObliqueManager {

	/** The directions, from north clockwise. */
	public static final String[] DIRECTIONS = {"N", "E", "S", "W"};

	// The directions found, by photo
	private final HashMap<String, String> directions = new HashMap<String, String>();

	/**
	 * Get the direction of a heading.
	 *
	 * @param northPan heading, degrees clockwise from north
	 * @return "N", "E", "S" or "W"
	 */
	public static String getDirection(final double northPan) {
		final double pan = ((northPan % 360.0) + 360.0) % 360.0;
		return DIRECTIONS[(int) Math.floor(((pan + 45.0) % 360.0) / 90.0)];
	}

	/**
	 * Open the oblique photos of a project: the directions known are dropped, and those of the
	 * planar photos of the project are read.
	 *
	 * @param project project
	 * @return number of planar photos of each direction, in the order of {@link #DIRECTIONS}
	 */
	public int[] open(final Project project) {
		synchronized (directions) {
			directions.clear();
		}
		final int[] counts = new int[DIRECTIONS.length];
		if (project == null) return counts;
		try {
			final I_DataSet dataSet = project.getDataSet("Planar");
			if (dataSet == null) return counts;
			for (ModelDefinition definition : dataSet.getModelDefinitions()) {
				final ModelIterator iterator = dataSet.getModel(definition.getId(), null, true, true, null);
				Model model;
				while ((model = iterator.nextBlock()) != null) {
					for (int i = 0; i < model.getObjectCount(); i++) {
						final int index = Arrays.asList(DIRECTIONS).indexOf(
								getImageDirection(project, new ObjectWrapper(dataSet, definition, model.getObject(i))));
						if (index >= 0) counts[index]++;
					}
				}
				iterator.close();
			}
		} catch (Exception e) {
			Message.printError("ObliqueManager", e, "Error while read the oblique photos");
		}
		Message.print("ObliqueManager", "Oblique photos N/E/S/W : " + Arrays.toString(counts));
		return counts;
	}

	/**
	 * Get the image direction of a photo.
	 *
	 * @param project project
	 * @param photo   photo
	 * @return direction, or null when the heading can't be read
	 */
	public String getImageDirection(final Project project, final ObjectWrapper photo) {
		if (project == null || photo == null) return null;
		final String key = photo.getDataSetName() + ":" + photo.getModelId() + ":" + photo.getObjectId();
		synchronized (directions) {
			if (directions.containsKey(key)) return directions.get(key);
		}
		String direction = null;
		try {
			direction = getDirection(project.getNorthPanAngle(photo));
		} catch (Exception e) {
			Message.printError("ObliqueManager", e, "Error while get image direction");
		}
		synchronized (directions) {
			directions.put(key, direction);
		}
		return direction;
	}

	/**
	 * Keep the photos of one direction.
	 *
	 * @param project   project
	 * @param direction direction ("N", "E", "S" or "W")
	 * @param photos    photos
	 * @return photos of the direction, in their order
	 */
	public ObjectWrapper[] checkImageDirection(final Project project, final String direction, final ObjectWrapper[] photos) {
		return checkImageDirections(project, new String[] {direction}, photos);
	}

	/**
	 * Keep the photos of some directions.
	 *
	 * @param project       project
	 * @param imageDirections directions
	 * @param photos        photos
	 * @return photos of one of the directions, in their order
	 */
	public ObjectWrapper[] checkImageDirections(final Project project, final String[] imageDirections,
			final ObjectWrapper[] photos) {
		if (photos == null) return new ObjectWrapper[0];
		if (imageDirections == null) return photos;
		final ArrayList<ObjectWrapper> kept = new ArrayList<ObjectWrapper>();
		for (ObjectWrapper photo : photos) {
			final String direction = getImageDirection(project, photo);
			if (direction != null && Arrays.asList(imageDirections).contains(direction)) kept.add(photo);
		}
		return kept.toArray(new ObjectWrapper[0]);
	}
}
