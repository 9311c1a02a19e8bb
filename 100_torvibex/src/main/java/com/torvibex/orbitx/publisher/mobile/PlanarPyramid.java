/*
 * Holds the vector block drawn for one photo, together with its source object, the view position
 * and the view distance. All four are set in the constructor; the data set object is attached
 * afterwards through its own setter.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.rendergl.vector.VectorBlock;

final class PlanarPyramid
{
	public VectorBlock photoBlock;
	public SpatialInformationObject photoObject;
	public OPoint3D viewPosition;
	public double viewDistance;

	public DataSetObject dataSetObject;

	PlanarPyramid(VectorBlock photoBlock, SpatialInformationObject photoObject, OPoint3D viewPosition, double viewDistance)
	{
		this.photoBlock = photoBlock;
		this.photoObject = photoObject;
		this.viewPosition = viewPosition;
		this.viewDistance = viewDistance;
	}

	public final void setDataSetObject(DataSetObject dataSetObject)
	{
		this.dataSetObject = dataSetObject;
	}

	public final DataSetObject getDataSetObject()
	{
		return this.dataSetObject;
	}

}
