package com.torvibex.orbitx.uif.dataseteditor.transaction;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.UpdateSpatialObject;

/**
 * Finds what an updated object changed and builds the smallest data set change for it.
 */
final class ChangeDetection 
{

	private ChangeDetection()
	{ }

	/**
	 * Compare the editable copy of an object with its original.
	 *
	 * @return null when nothing differs, an UpdateSpatialObject when only
	 *         the geometry changed, else an UpdateObject replacing the whole object
	 */
	static DataSetChange detectChange(UpdateObject updateObject)
	{
		SpatialInformationObject original = updateObject.getReadOnlyObject();
		SpatialInformationObject updated = updateObject.getUpdateableObject();

		boolean sameSpatial = sameSpatialObject(original.getSpatialObject(), updated.getSpatialObject());
		boolean sameAttributes = AttributeSet.sameLists(original.listAttributeSets(), updated.listAttributeSets());
		if (sameSpatial && sameAttributes)
			return null;
		if (sameAttributes)
			return new UpdateSpatialObject(updateObject.getModelId(), updated.getObjectId(), updated.getSpatialObject());
		return new com.torvibex.orbit.system.dataset.operation.change.UpdateObject(updateObject.getModelId(), updated);
	}

	/** Compare two geometries by type, coordinate model, part count and coordinates. */
	private static boolean sameSpatialObject(SpatialObject a, SpatialObject b)
	{
		if (a == null || b == null)
			return a == b;
		if (a.getType() != b.getType() || a.getPartCount() != b.getPartCount())
			return false;
		if (!a.getCoordinateModel().same(b.getCoordinateModel()))
			return false;
		Coordinate[] ca = a.listCoordinates();
		Coordinate[] cb = b.listCoordinates();
		if (ca.length != cb.length)
			return false;
		for (int i = 0; i < ca.length; i++)
		{
			if (!ca[i].isEqual(cb[i]))
				return false;
		}
		return true;
	}

}
