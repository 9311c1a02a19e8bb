package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.tool.io.FileContents;

/**
 * Reader of an attribute stored inside the OPC container: the 'attribute.I.definition' part and
 * per level the 'L.attribute.I.data' part.
 */
final class EmbeddedAttributeReader extends AttributeReader
{	private ContainerFile container;
	private int index;
	private int levelCount;

	EmbeddedAttributeReader(ContainerFile container,int index,int levelCount)
	{ this.container  = container;
	  this.index      = index;
	  this.levelCount = levelCount;
	}

	/**
	 * First call requests the definition record; the second call (contents loaded) parses it.
	 */
	final void read(FileContents contents) throws Exception
	{ ContainerFilePart part = this.container.getPart(EmbeddedAttributeWriter.getDefinitionPartName(this.index));
	  if (part==null) { throw new RuntimeException("EmbeddedAttributeReader : Missing definition of attribute "+this.index); }
	  byte[] data = contents.readFilePart(part.getFileAccess().getFileName(),part.getOffset(),(int)part.getSize());
	  if (data==null) { part.getFileAccess().request(contents,part.getOffset(),(int)part.getSize()); return; }
	  this.parseDefinition(data);
	}

	final ContainerFilePart getDataPart(int level)
	{ if (level<0||level>=this.levelCount) { throw new RuntimeException("EmbeddedAttributeReader : No level "+level+" for attribute '"+this.attribute.getName()+"'"); }
	  return this.container.getPart(EmbeddedAttributeWriter.getDataPartName(level,this.index));
	}

	/** The container is closed by the file reader. */
	final void close()
	{ this.container.close(false);
	}
}
