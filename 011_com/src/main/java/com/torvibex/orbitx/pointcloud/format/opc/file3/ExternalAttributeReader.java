package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.AttributeFileWriter;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;

/**
 * Reader of an attribute file beside an OPC file (.opa attribute, .ops selection, .opd delete
 * file): a container of type 'OPA3' with the definition and one data part per level, aligned with
 * the points of the OPC file it is attached to.
 */
final class ExternalAttributeReader extends AttributeReader
{	private String path;
	private ContainerFile container;
	private FileReader fileReader;

	ExternalAttributeReader(String path) throws Exception
	{ this.path = path;
	  this.container = ContainerFile.read(path,AttributeFileWriter.FILE_TYPE);
	  ContainerFilePart definition = this.container.getPart(AttributeFileWriter.DEFINITION_PART);
	  if (definition==null) { throw new RuntimeException("ExternalAttributeReader : No attribute definition in '"+path+"'"); }
	  this.parseDefinition(definition.readAll());
	}

	/**
	 * Checks that the file matches the points of an OPC file (same point count on each level it
	 * holds) and remembers that file.
	 */
	final void attach(FileReader fileReader) throws Exception
	{ for (int level=0;level<fileReader.getLevelCount();level+=1)
	  { ContainerFilePart part = this.container.getPart(AttributeFileWriter.getDataPartName(level));
	    if (part==null) { continue; }
	    long expected = fileReader.getDirectoryReader(level).getRecord().getPointCount()*this.attribute.getTypeByteSize();
	    if (part.getSize()!=expected)
	    { throw new RuntimeException("ExternalAttributeReader : Attribute file '"+this.path+"' has "+part.getSize()+" bytes on level "+level+", not "+expected+" for '"+fileReader.getPath()+"'");
	    }
	  }
	  this.fileReader = fileReader;
	}

	final String getPath()
	{ return this.path;
	}

	/** The data part of a level; null for a level the file lacks (default values). */
	final ContainerFilePart getDataPart(int level)
	{ return this.container.getPart(AttributeFileWriter.getDataPartName(level));
	}

	final void close()
	{ this.container.close(true);
	  this.fileReader = null;
	}

	public final String toString()
	{ return "attribute file '"+this.path+"' ("+this.attribute+(this.fileReader==null?"":", attached to '"+this.fileReader.getPath()+"'")+")";
	}
}
