/*
 * Document element that adds a list of schemas to what its container base class writes and reads.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.orbitx.kml.feature.Container;
import com.torvibex.orbitx.kml.schema.Schema;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class KMLDocument extends Container {
	private List<Schema> schemas;
	
	public Schema[] getSchemas() {
		return this.schemas.toArray(new Schema[0]);
	}
	
	public String getElementName() {
		return "Document";
	}
	
	public Node serialize (Node node) {
		// Schemas are appended inside the element that the base serializer returns.
		Node elt = super.serialize(node);
		if(this.schemas!=null) {
			for(Schema s : this.schemas) {
				s.serialize(elt);
			}
		}
		return elt;
	}
    
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// Replaced on each call with a fresh list holding every direct child named Schema, in
		// document order.
		this.schemas=new ArrayList<Schema>();
		for(I_KMLElement e : ReadUtilities.readChildList(node, Schema.class.getCanonicalName(), "Schema")) {
			this.schemas.add((Schema)e);
		}
	}
}
