package com.torvibex.app.ext.panorama.util;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.tool.spatial.transform.DataSetTransform;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

/**
 * Moves the photo positions of a locations file by a transformation (a georeference file of
 * source and target points, fitted by least squares). The heading (pan) of each photo turns with
 * the north direction of the transformation at its position.
 */
public final class TransformPhotoPositions {

	private TransformPhotoPositions() {
	}

	/**
	 * Transform the photo positions of a locations file.
	 *
	 * @param sourceFile         locations file read
	 * @param targetFile         locations file written
	 * @param transformationFile georeference file of the transformation
	 * @return number of photos transformed
	 */
	public static int transformPhotoPositions(final String sourceFile, final String targetFile,
			final String transformationFile) throws Exception {
		Message.print("TransformPhotoPositions", "Transform '" + sourceFile + "' to '" + targetFile + "' with '"
				+ transformationFile + "'");
		final CoordinateTransform transform = DataSetTransform.readTransformationFile(transformationFile);
		final MemoryDataSet dataSet = MemoryDataSet.loadFile(sourceFile);
		int count = 0;
		for (Model model : dataSet.getModels()) {
			final AttributeSetDefinition set = model.getDefinition().findAttributeSet("Attributes");
			final int panIndex = set == null ? -1 : set.indexOf(PhotoAttributes.ORIENTATION_PAN.getName());
			for (SpatialInformationObject object : model.listObjects()) {
				if (object.getSpatialObject() == null) continue;
				/* The turn of the north direction at the photo. */
				final Coordinate position = object.getSpatialObject().listCoordinates()[0];
				final Coordinate p0 = transform.transform(new Coord3dDouble(position.getX(), position.getY(), position.getZ()));
				final Coordinate p1 = transform.transform(new Coord3dDouble(position.getX(), position.getY() + 1.0, position.getZ()));
				final double turn = Math.toDegrees(Math.atan2(p1.getX() - p0.getX(), p1.getY() - p0.getY()));
				object.transform(transform, false);
				if (panIndex >= 0 && turn != 0.0) {
					final AttributeSet attributes = object.getNamedAttributeSet(dataSet, model.getDefinition(), "Attributes");
					if (attributes != null && attributes.getRawObject(panIndex) != null) {
						final double pan = Numbers.getDouble("" + attributes.getRawObject(panIndex), 0.0) + turn;
						attributes.setRawObject(panIndex, set.get(panIndex).valueFromString("" + ((pan % 360.0) + 360.0) % 360.0));
					}
				}
				count++;
			}
			model.clearBounds();
		}
		dataSet.saveFile(targetFile, true, true);
		Message.print("TransformPhotoPositions", "Transformed " + count + " photo positions");
		return count;
	}
}
