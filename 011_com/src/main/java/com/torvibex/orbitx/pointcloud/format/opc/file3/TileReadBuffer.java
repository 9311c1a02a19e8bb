package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

/**
 * Reusable buffer for the coordinates and attribute values of one tile while it is read.
 */
final class TileReadBuffer
{	private double[] coordinates;
	private AttributeValue[][] values;

	TileReadBuffer(int attributeCount)
	{ this.coordinates = new double[0];
	  this.values = new AttributeValue[attributeCount][];
	}

	/** Makes room for count points. */
	final void prepare(int count)
	{ if (this.coordinates.length<3*count) { this.coordinates = new double[3*count]; }
	}

	final double[] getCoordinates()
	{ return this.coordinates;
	}

	final void setValues(int attributeIndex,AttributeValue[] values)
	{ this.values[attributeIndex] = values;
	}

	/**
	 * Creates point i with its attribute values; color and intensity values also become the
	 * color and intensity of the point.
	 */
	final CloudPoint createPoint(int i,PointAttribute[] attributes)
	{ AttributeValue[] pointValues = new AttributeValue[attributes.length];
	  int color = 0;
	  int intensity = 0;
	  for (int ai=0;ai<attributes.length;ai+=1)
	  { pointValues[ai] = this.values[ai][i];
	    if (attributes[ai].hasName(StandardAttributes.COLOR.getName())) { color = pointValues[ai].getColor(); }
	    else if (attributes[ai].hasName(StandardAttributes.INTENSITY.getName())) { intensity = pointValues[ai].asInt(); }
	  }
	  CloudPoint p = CloudPoint.create(0,this.coordinates[3*i],this.coordinates[3*i+1],this.coordinates[3*i+2],color,intensity);
	  p.setAttributes(attributes,pointValues);
	  return p;
	}
}
