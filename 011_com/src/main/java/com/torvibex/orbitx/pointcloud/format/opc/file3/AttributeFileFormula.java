package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.util.List;

/**
 * A formula whose values are read from attribute files of an OPC file: a point takes the value of
 * the first file that does not hold the default value for it (for selections: selected in any).
 * The points must carry their index on the level, as the OPC reader gives them.
 */
public final class AttributeFileFormula extends AttributeFormula
{	private ExternalAttributeReader[] sources;
	private PointAttribute attribute;
	private TileIndex currentTile;
	private AttributeValue[][] currentValues;

	/**
	 * Opens the attribute files; they must hold attributes of the same type.
	 */
	public AttributeFileFormula(List<String> paths) throws Exception
	{ if (paths.isEmpty()) { throw new IllegalArgumentException("AttributeFileFormula : No attribute files"); }
	  this.sources = new ExternalAttributeReader[paths.size()];
	  for (int i=0;i<this.sources.length;i+=1)
	  { this.sources[i] = new ExternalAttributeReader(paths.get(i));
	    if (this.sources[i].getAttribute().getType()!=this.sources[0].getAttribute().getType())
	    { this.close();
	      throw new RuntimeException("AttributeFileFormula : Attribute file '"+paths.get(i)+"' holds "+this.sources[i].getAttribute()+", not the type of "+this.sources[0].getAttribute());
	    }
	  }
	  this.attribute = this.sources[0].getAttribute();
	}

	/** Closes the attribute files. */
	public final void close()
	{ for (ExternalAttributeReader source:this.sources) { if (source!=null) { source.close(); } }
	}

	public final PointAttribute getFormulaAttribute()
	{ return this.attribute;
	}

	public final AttributeValue getDefaultAttributeValue()
	{ AttributeValue d = new AttributeValue();
	  if (this.attribute.getDefaultValue()!=null) { this.attribute.getDefaultValue().copyTo(d); }
	  return d;
	}

	/** Checks the files against an OPC reader before its level is evaluated. */
	public final void prepareFor(PointCloudReaderMR reader,int level) throws Exception
	{ if (reader instanceof OPCReader)
	  { for (ExternalAttributeReader source:this.sources) { source.attach(((OPCReader)reader).getFileReader()); }
	  }
	  this.currentTile = null;
	}

	/** Only the point index is used. */
	public final boolean needsGeometry()
	{ return false;
	}

	public final boolean needsAttribute(int attributeIndex,PointAttribute readAttribute)
	{ return false;
	}

	/** The files are read per tile, so no block is known to be default beforehand. */
	public final boolean isDefaultBlock(BlockIndex blockIndex)
	{ return false;
	}

	public final boolean isDefaultTile(BlockIndex blockIndex,TileIndex tileIndex)
	{ return false;
	}

	public final void getFormulaValue(BlockIndex blockIndex,TileIndex tileIndex,CloudPoint point,AttributeValue value) throws Exception
	{ if (tileIndex!=this.currentTile)
	  { this.currentValues = new AttributeValue[this.sources.length][];
	    for (int i=0;i<this.sources.length;i+=1) { this.currentValues[i] = this.sources[i].readTile(tileIndex.getLevel(),tileIndex); }
	    this.currentTile = tileIndex;
	  }
	  int i = (int)(point.getIndex()-tileIndex.getPointIndex());
	  AttributeValue d = this.getDefaultAttributeValue();
	  for (AttributeValue[] values:this.currentValues)
	  { if (values[i].asDouble()!=d.asDouble()) { values[i].copyTo(value); return; }
	  }
	  d.copyTo(value);
	}
}
