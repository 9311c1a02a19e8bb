package com.torvibex.orbitx.pointcloud.format.opc;

import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.format.opc.util.FileAccess;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes an attribute file of an OPC file (.opa, or .ops for a boolean selection): the values of
 * a formula for every point, level by level and block by block in the order of the OPC file. The
 * file is a container of type 'OPA3' with the attribute definition and one data part per level.
 */
public final class AttributeFileWriter
{	/** The container type of attribute files. */
	public static final String FILE_TYPE = "OPA3";
	/** The name of the definition part. */
	public static final String DEFINITION_PART = "attribute.definition";

	private String path;
	private PointAttribute attribute;
	private AttributeFormula formula;
	private int levelCount;
	private int level;
	private long levelPointCount;
	private OutputStream output;
	private long written;
	private ArrayList<ContainerFilePart> parts;
	private AttributeValue value;
	private AttributeValue min;
	private AttributeValue max;
	private boolean assembled;

	/**
	 * @param reader the OPC file.
	 * @param path the attribute file to write.
	 * @param attribute the attribute.
	 * @param formula the formula giving the value of each point.
	 */
	public AttributeFileWriter(PointCloudReaderMR reader,String path,PointAttribute attribute,AttributeFormula formula) throws Exception
	{ this.path       = path;
	  this.attribute  = attribute;
	  this.formula    = formula;
	  this.levelCount = reader.getLevelCount();
	  this.value      = new AttributeValue();
	  this.level      = -1;
	}

	/** The name of the data part of a level. */
	public static String getDataPartName(int level)
	{ return level+".data";
	}

	/** Starts the file. */
	public final void prepareFile()
	{ this.parts = new ArrayList<ContainerFilePart>();
	  this.min = null;
	  this.max = null;
	  this.assembled = false;
	}

	/** Starts a level (in order from level 0). */
	public final void prepareLevel(PointCloudReaderMR reader,int level) throws Exception
	{ this.level = level;
	  this.levelPointCount = reader.getLevelPointCount(level);
	  this.written = 0;
	  this.output = new BufferedOutputStream(new TrackedFileOutputStream(this.path+"."+getDataPartName(level)),64*1024);
	}

	private void checkLevel(int level)
	{ if (level!=this.level||this.output==null) { throw new RuntimeException("AttributeFileWriter : Level "+level+" is not the prepared level "+this.level+" of '"+this.path+"'"); }
	}

	/** Starts a block; the blocks must come in file order. */
	public final void prepareBlock(int level,BlockIndex block) throws Exception
	{ this.checkLevel(level);
	  if (this.written!=block.getPointIndex()) { throw new RuntimeException("AttributeFileWriter : Block "+block+" starts at point "+block.getPointIndex()+", but "+this.written+" values are written"); }
	}

	private void writeValue(AttributeValue v) throws Exception
	{ AttributeValue.writeToStream(this.output,this.attribute,v);
	  this.written += 1;
	  if (v==null||v.isEmpty()) { return; }
	  if (this.min==null||v.asDouble()<this.min.asDouble()) { this.min = new AttributeValue(); v.copyTo(this.min); }
	  if (this.max==null||v.asDouble()>this.max.asDouble()) { this.max = new AttributeValue(); v.copyTo(this.max); }
	}

	private void writeDefaults(long count) throws Exception
	{ AttributeValue d = this.formula.getDefaultAttributeValue();
	  for (long i=0;i<count;i+=1) { this.writeValue(d); }
	}

	/** Writes the default value for all points of a block. */
	public final void writeDefaultBlock(int level,BlockIndex block,int tileCount,long pointCount) throws Exception
	{ this.checkLevel(level);
	  this.writeDefaults(pointCount);
	}

	/** Writes the default value for all points of a tile. */
	public final void writeDefaultTile(int level,BlockIndex block,TileIndex tile,int pointCount) throws Exception
	{ this.checkLevel(level);
	  this.writeDefaults(pointCount);
	}

	/**
	 * Writes the formula values of the points of a tile (all its points, deleted ones included);
	 * deleted points get the default value.
	 */
	public final void writeTile(int level,BlockIndex block,TileIndex tile,ArrayList<CloudPoint> points,int count,boolean[] deleted) throws Exception
	{ this.checkLevel(level);
	  if (count!=tile.getPointCount()) { throw new RuntimeException("AttributeFileWriter : Got "+count+" points for "+tile); }
	  for (int i=0;i<count;i+=1)
	  { if (deleted!=null&&deleted[i]) { this.writeValue(this.formula.getDefaultAttributeValue()); continue; }
	    this.value = new AttributeValue();
	    this.formula.getFormulaValue(block,tile,points.get(i),this.value);
	    this.writeValue(this.value);
	  }
	}

	/** Ends a block; points of the block not written (after a cancel) get the default value. */
	public final void finishBlock(int level,BlockIndex block) throws Exception
	{ this.checkLevel(level);
	  long end = block.getPointIndex()+block.getPointCount();
	  if (this.written<end) { this.writeDefaults(end-this.written); }
	}

	/**
	 * Ends a level; points not written get the default value. After the last level of the OPC
	 * file the attribute file is assembled.
	 */
	public final void finishLevel(int level) throws Exception
	{ this.checkLevel(level);
	  if (this.written<this.levelPointCount) { this.writeDefaults(this.levelPointCount-this.written); }
	  this.output.close();
	  this.output = null;
	  String dataPath = this.path+"."+getDataPartName(level);
	  this.parts.add(ContainerFilePart.create(getDataPartName(level),new FileAccess(dataPath,FileSystem.getFileLength(dataPath))));
	  if (level==this.levelCount-1) { this.finishFile(this.levelCount); }
	}

	/**
	 * Assembles the attribute file from the definition and the levels written (once).
	 */
	public final void finishFile(int levelCount) throws Exception
	{ if (this.assembled) { return; }
	  if (this.parts.size()!=levelCount) { Message.printWarning("AttributeFileWriter","Attribute file '"+this.path+"' has "+this.parts.size()+" of "+levelCount+" levels"); }
	  String definitionPath = this.path+"."+DEFINITION_PART;
	  FileSystem.writeFile(definitionPath,createDefinition(this.attribute,this.min,this.max));
	  ArrayList<ContainerFilePart> all = new ArrayList<ContainerFilePart>();
	  all.add(ContainerFilePart.create(DEFINITION_PART,new FileAccess(definitionPath,FileSystem.getFileLength(definitionPath))));
	  all.addAll(this.parts);
	  for (ContainerFilePart part:all) { part.getFileAccess().close(); }
	  ContainerFile.createFromPartList(all,true,this.path,FILE_TYPE,null);
	  this.assembled = true;
	  Message.print("AttributeFileWriter","Written attribute file '"+this.path+"' ("+this.attribute+", "+this.parts.size()+" levels)");
	}

	/**
	 * The definition record of an attribute with its value range: name, description, type,
	 * default, minimum and maximum (see the attribute readers of the OPC file).
	 */
	public static byte[] createDefinition(PointAttribute attribute,AttributeValue min,AttributeValue max) throws Exception
	{ ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	  DataOutputStream output = new DataOutputStream(bytes);
	  output.writeUTF(attribute.getName());
	  output.writeUTF(attribute.getDescription()==null?"":attribute.getDescription());
	  output.writeInt(attribute.getType());
	  for (AttributeValue v:new AttributeValue[] {attribute.getDefaultValue(),min,max})
	  { output.writeBoolean(v!=null);
	    if (v!=null) { AttributeValue.writeToStream(output,attribute,v); }
	  }
	  output.flush();
	  return bytes.toByteArray();
	}
}
