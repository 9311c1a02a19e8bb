/*
 * Builds the subtree below a Structure or Vector element. Each child element becomes a node
 * through DataType.create, with this node as its parent, so creating the root builds the whole
 * model.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import org.w3c.dom.Element;

/**
 * A Structure (named children) or Vector (ordered children) node.
 */
final class DataTypeStructure extends DataType
{	private boolean vector;
	private DataType[] children;

	DataTypeStructure(DataType parent,Element elem,boolean vector)
	{ super(parent,elem);
	  this.vector = vector;
	  Element[] elements = getChildElements(elem);
	  this.children = new DataType[elements.length];
	  // Document order is kept, so Vector entries can be addressed by position.
	  for (int i=0;i<elements.length;i+=1) { this.children[i] = DataType.create(this,elements[i]); }
	}

	final String getTypeName()
	{ return (this.vector?"Vector":"Structure");
	}

	final boolean isPrimitive()
	{ return false;
	}

	final DataType[] getChildren()
	{ return this.children;
	}
}
