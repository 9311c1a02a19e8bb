package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * A node of the XML section of an E57 file, typed by its 'type' attribute: Structure, Vector,
 * CompressedVector, Integer, ScaledInteger, Float, String or Blob. The primitive types also read
 * their values from the bit streams of compressed vectors.
 */
abstract class DataType
{	private DataType parent;
	private String name;

	DataType(DataType parent,Element elem)
	{ this.parent = parent;
	  String tag = elem.getTagName();
	  int colon = tag.indexOf(':');
	  this.name = (colon>=0?tag.substring(colon+1):tag);
	}

	/**
	 * Creates the node of an element (null for null) by its type.
	 */
	static DataType create(DataType parent,Element elem)
	{ if (elem==null) { return null; }
	  String type = XMLDocuments.getAttributeValue(elem,"type","");
	  switch (type)
	  { case "Structure":        return new DataTypeStructure(parent,elem,false);
	    case "Vector":           return new DataTypeStructure(parent,elem,true);
	    case "CompressedVector": return new DataTypeCompressedVector(parent,elem);
	    case "Integer":          return new DataTypeInteger(parent,elem);
	    case "ScaledInteger":    return new DataTypeScaledInteger(parent,elem);
	    case "Float":            return new DataTypeFloat(parent,elem);
	    case "String":           return new DataTypeString(parent,elem);
	    case "Blob":             return new DataTypeBLOB(parent,elem);
	    default: throw new RuntimeException("DataType : Unknown E57 type '"+type+"' of element '"+elem.getTagName()+"'");
	  }
	}

	/** The child elements of an element, in order. */
	static Element[] getChildElements(Element elem)
	{ ArrayList<Element> children = new ArrayList<Element>();
	  NodeList list = elem.getChildNodes();
	  for (int i=0;i<list.getLength();i+=1)
	  { Node n = list.item(i);
	    if (n instanceof Element) { children.add((Element)n); }
	  }
	  return children.toArray(new Element[0]);
	}

	final DataType getParent()
	{ return this.parent;
	}

	/** The element name. */
	final String getName()
	{ return this.name;
	}

	abstract String getTypeName();

	abstract boolean isPrimitive();

	/** Extra text for the data model listing. */
	String getDetails()
	{ return "";
	}

	/** The value of a primitive node (null for others). */
	Object getValue()
	{ return null;
	}

	/** The children of a container node (null for primitives). */
	DataType[] getChildren()
	{ return null;
	}

	/** The child with a name, or null. */
	final DataType findChild(String name)
	{ DataType[] children = this.getChildren();
	  if (children==null) { return null; }
	  for (DataType child:children) { if (child.getName().equals(name)) { return child; } }
	  return null;
	}

	/** The child with a name; fails when there is none. */
	final DataType getChild(String name)
	{ DataType child = this.findChild(name);
	  if (child==null) { throw new RuntimeException("DataType : '"+this.name+"' has no child '"+name+"'"); }
	  return child;
	}

	/** The value of a child as a double (for Integer, ScaledInteger and Float children). */
	final double getChildDouble(String name)
	{ return Double.parseDouble(""+this.getChild(name).getValue());
	}

	/** Reads the next value of this field from its bit stream. */
	void read(ByteStream stream,AttributeValue target) throws Exception
	{ throw new RuntimeException("DataType : "+this.getTypeName()+" '"+this.name+"' has no values in a compressed vector");
	}

	/** Skips the next value of this field in its bit stream. */
	void skip(ByteStream stream) throws Exception
	{ throw new RuntimeException("DataType : "+this.getTypeName()+" '"+this.name+"' has no values in a compressed vector");
	}

	public String toString()
	{ return this.name+" ("+this.getTypeName()+this.getDetails()+")";
	}
}
