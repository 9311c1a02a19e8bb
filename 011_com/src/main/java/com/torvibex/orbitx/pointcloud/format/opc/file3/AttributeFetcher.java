package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;

/**
 * Finds the values of the written attributes in the source points, by name. A point without the
 * attribute gives the attribute default (or an empty value), in a holder of its own.
 */
final class AttributeFetcher
{	private PointAttribute[] writeAttributes;
	private PointAttribute[] lastSourceAttributes;
	private int[] sourceIndexes;

	AttributeFetcher(PointAttribute[] writeAttributes)
	{ this.writeAttributes = writeAttributes;
	  this.sourceIndexes = new int[writeAttributes.length];
	}

	/**
	 * The value of write attribute ai in the point.
	 */
	final AttributeValue fetch(CloudPoint p,int ai)
	{ PointAttribute[] source = p.getAttributes();
	  // Providers mostly share one attribute array, so the name lookup is redone only when it changes.
	  if (source!=this.lastSourceAttributes)
	  { for (int i=0;i<this.writeAttributes.length;i+=1) { this.sourceIndexes[i] = PointAttribute.indexOfName(source,this.writeAttributes[i].getName()); }
	    this.lastSourceAttributes = source;
	  }
	  int index = this.sourceIndexes[ai];
	  AttributeValue value = (index<0||p.getAttributeValues()==null?null:p.getAttributeValue(index));
	  if (value!=null&&!value.isEmpty()) { return value; }
	  AttributeValue missing = new AttributeValue();
	  if (this.writeAttributes[ai].getDefaultValue()!=null) { this.writeAttributes[ai].getDefaultValue().copyTo(missing); }
	  return missing;
	}
}
