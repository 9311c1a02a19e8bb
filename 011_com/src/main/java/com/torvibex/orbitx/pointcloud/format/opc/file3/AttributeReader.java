package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import com.torvibex.tool.io.FileContents;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reader of the values of one point attribute, per level and tile, stored in fixed-size records
 * aligned with the points of the OPC file. The definition record (name, description, type,
 * default, minimum and maximum, see AttributeFileWriter) is shared by embedded and external attributes.
 */
abstract class AttributeReader
{	protected PointAttribute attribute;
	protected AttributeValue min;
	protected AttributeValue max;

	/** The attribute definition. */
	final PointAttribute getAttribute()
	{ return this.attribute;
	}

	/** The smallest value written (null when none was). */
	final AttributeValue getMin()
	{ return this.min;
	}

	/** The largest value written (null when none was). */
	final AttributeValue getMax()
	{ return this.max;
	}

	/**
	 * The data part of a level, or null when the level has no values (default values then).
	 */
	abstract ContainerFilePart getDataPart(int level);

	/**
	 * Reads the values of the points of a tile of a level.
	 */
	final AttributeValue[] readTile(int level,TileIndex tile) throws Exception
	{ ContainerFilePart part = this.getDataPart(level);
	  if (part==null) { return this.decodeTile(level,tile,null); }
	  int size = this.attribute.getTypeByteSize();
	  return this.decodeTile(level,tile,part.read(tile.getPointIndex()*size,tile.getPointCount()*size));
	}

	/**
	 * The bytes of a tile from a batched read, or null after requesting them (first call).
	 */
	final byte[] fetchTile(int level,TileIndex tile,FileContents contents)
	{ ContainerFilePart part = this.getDataPart(level);
	  if (part==null) { return new byte[0]; }
	  int size = this.attribute.getTypeByteSize();
	  long offset = part.getOffset()+tile.getPointIndex()*size;
	  byte[] data = contents.readFilePart(part.getFileAccess().getFileName(),offset,tile.getPointCount()*size);
	  if (data==null) { part.getFileAccess().request(contents,offset,tile.getPointCount()*size); }
	  return data;
	}

	/**
	 * The values of a tile from its bytes (default values for a level without values).
	 */
	final AttributeValue[] decodeTile(int level,TileIndex tile,byte[] data) throws Exception
	{ int count = tile.getPointCount();
	  if (this.getDataPart(level)==null)
	  { AttributeValue[] values = new AttributeValue[count];
	    for (int i=0;i<count;i+=1)
	    { values[i] = new AttributeValue();
	      if (this.attribute.getDefaultValue()!=null) { this.attribute.getDefaultValue().copyTo(values[i]); }
	    }
	    return values;
	  }
	  return this.parseValues(data,count);
	}

	/** Closes the files of the reader. */
	abstract void close();

	/**
	 * Parses a definition record into this reader.
	 */
	protected final void parseDefinition(byte[] data) throws Exception
	{ DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
	  String name = input.readUTF();
	  String description = input.readUTF();
	  int type = input.readInt();
	  AttributeValue defaultValue = (input.readBoolean()?AttributeValue.readFromStream(input,type):null);
	  this.min = (input.readBoolean()?AttributeValue.readFromStream(input,type):null);
	  this.max = (input.readBoolean()?AttributeValue.readFromStream(input,type):null);
	  this.attribute = new PointAttribute(name,description,type,defaultValue);
	}

	/**
	 * Parses the fixed-size values of count points.
	 */
	protected final AttributeValue[] parseValues(byte[] data,int count) throws Exception
	{ ByteArrayInputStream input = new ByteArrayInputStream(data);
	  AttributeValue[] values = new AttributeValue[count];
	  for (int i=0;i<count;i+=1) { values[i] = AttributeValue.readFromStream(input,this.attribute.getType()); }
	  return values;
	}
}
