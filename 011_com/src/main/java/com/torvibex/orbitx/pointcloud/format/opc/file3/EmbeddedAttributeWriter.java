package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.AttributeFileWriter;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.format.opc.util.FileAccess;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes the values of one embedded attribute, level by level, to part files beside the output
 * file, and its definition with the value range of the blocks written.
 */
final class EmbeddedAttributeWriter
{	private String outputPath;
	private PointAttribute attribute;
	private int index;
	private OutputStream levelOutput;
	private AttributeValue min;
	private AttributeValue max;
	private AttributeValue blockMin;
	private AttributeValue blockMax;

	/**
	 * @param outputPath the OPC file being written.
	 * @param attribute the attribute.
	 * @param index the position of the attribute in the point attributes.
	 */
	EmbeddedAttributeWriter(String outputPath,PointAttribute attribute,int index)
	{ this.outputPath = outputPath;
	  this.attribute  = attribute;
	  this.index      = index;
	}

	static String getDefinitionPartName(int index)
	{ return "attribute."+index+".definition";
	}

	static String getDataPartName(int level,int index)
	{ return level+".attribute."+index+".data";
	}

	/** Opens the data part file of a level. */
	final void beginLevel(int level) throws Exception
	{ this.close();
	  this.levelOutput = new BufferedOutputStream(new TrackedFileOutputStream(this.outputPath+"."+getDataPartName(level,this.index)),64*1024);
	}

	/** Starts the value range of a block. */
	final void beginBlock()
	{ this.blockMin = null;
	  this.blockMax = null;
	}

	/**
	 * Writes the values of the first count points.
	 */
	final void writeTile(ArrayList<CloudPoint> points,int count) throws Exception
	{ for (int i=0;i<count;i+=1)
	  { AttributeValue value = points.get(i).getAttributeValue(this.index);
	    AttributeValue.writeToStream(this.levelOutput,this.attribute,value);
	    if (value==null||value.isEmpty()) { continue; }
	    if (this.blockMin==null||value.asDouble()<this.blockMin.asDouble()) { this.blockMin = copy(value); }
	    if (this.blockMax==null||value.asDouble()>this.blockMax.asDouble()) { this.blockMax = copy(value); }
	  }
	}

	private static AttributeValue copy(AttributeValue value)
	{ AttributeValue c = new AttributeValue();
	  value.copyTo(c);
	  return c;
	}

	/** Adds the value range of the written block to that of the attribute. */
	final void endBlock()
	{ if (this.blockMin!=null&&(this.min==null||this.blockMin.asDouble()<this.min.asDouble())) { this.min = this.blockMin; }
	  if (this.blockMax!=null&&(this.max==null||this.blockMax.asDouble()>this.max.asDouble())) { this.max = this.blockMax; }
	}

	/** Closes the data part file of the level. */
	final void finishLevel(int level) throws Exception
	{ this.close();
	}

	/**
	 * Adds the data part of the level and the (updated) definition part to the part list.
	 */
	final void addParts(int level,ArrayList<ContainerFilePart> parts) throws Exception
	{ String dataPath = this.outputPath+"."+getDataPartName(level,this.index);
	  parts.add(ContainerFilePart.create(getDataPartName(level,this.index),new FileAccess(dataPath,FileSystem.getFileLength(dataPath))));
	  String definitionName = getDefinitionPartName(this.index);
	  for (int i=parts.size()-1;i>=0;i-=1)
	  { if (parts.get(i).getName().equals(definitionName)) { parts.get(i).getFileAccess().close(); parts.remove(i); }
	  }
	  String definitionPath = this.outputPath+"."+definitionName;
	  FileSystem.writeFile(definitionPath,AttributeFileWriter.createDefinition(this.attribute,this.min,this.max));
	  parts.add(ContainerFilePart.create(definitionName,new FileAccess(definitionPath,FileSystem.getFileLength(definitionPath))));
	}

	/** Closes the open data part file, if any. */
	final void close() throws Exception
	{ if (this.levelOutput!=null) { this.levelOutput.close(); }
	  this.levelOutput = null;
	}
}
