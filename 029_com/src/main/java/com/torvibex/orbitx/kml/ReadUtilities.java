/*
 * Turns direct DOM children into element objects. A map from child name to class name picks which
 * children to read; each match is created by reflection and deserialized, and the single-child
 * helpers return only the first match. The typed value readers return null when the named child is
 * absent.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public class ReadUtilities {
	public static I_KMLElement readChild(Node node, String className, String childName) throws Exception {
		HashMap<String, String> decl = new HashMap<String, String>();
		decl.put(childName, className);
		return readChildMap(node, decl);
	}
	
	public static I_KMLElement readChildMap(Node node, HashMap<String, String> childMap) throws Exception {
		List<I_KMLElement> le=readChildListMap(node, childMap);
		if(le.size()>0) {
			return le.get(0);
		} else {
			return null;
		}
	}
	
	public static List<I_KMLElement> readChildList(Node node, String className, String childName) throws Exception {
		HashMap<String, String> decl = new HashMap<String, String>();
		decl.put(childName, className);
		return readChildListMap(node, decl);
	}
	
	/**
	 * Returns null for a null node; otherwise returns a list in document order, which may be
	 * empty.
	 */
	public static List<I_KMLElement> readChildListMap(Node node, HashMap<String, String> childMap) throws Exception {
		if(node==null) return null;
		
		List<I_KMLElement> out=new ArrayList<I_KMLElement>();
		
		Node [] children = XMLDocuments.getChildren(node, null);
		for(int i=0; i<children.length; i++) {
			Node c=children[i];
			// Falls back to the node name when the DOM gives no local name, as for nodes parsed
			// without namespace awareness.
			String name=XMLDocuments.getLocalName(c);
			if(name==null) name= XMLDocuments.getNodeName(c);
			if(childMap.containsKey(name)) {
				String className=childMap.get(name);
				// The mapped class needs a public no-argument constructor; for example, "Schema"
				// mapped to the Schema class name yields a new Schema filled from that child.
				I_KMLElement e=(I_KMLElement)Class.forName(className).newInstance();
				if(e!=null) {
					e.deserialize(c);
					out.add(e);
				}
			}
		}
		return out;
	}
	
	public static Double readChildDoubleValue(Node node, String childName, double defaultValue) {
		String txt = XMLDocuments.getChildValue(node, childName, null);
		if(txt==null) return null;
		return new Double(Numbers.getDouble(txt, defaultValue));
		
	}
	public static Boolean readChildBooleanValue(Node node, String childName, boolean defaultValue) {
		String txt = XMLDocuments.getChildValue(node, childName, null);
		if(txt==null) return null;
		return new Boolean(Numbers.getBoolean(txt, defaultValue));	
	}
	public static Float readChildFloatValue(Node node, String childName, float defaultValue) {
		String txt = XMLDocuments.getChildValue(node, childName, null);
		if(txt==null) return null;
		return new Float(Numbers.getFloat(txt, defaultValue));
	}
}
