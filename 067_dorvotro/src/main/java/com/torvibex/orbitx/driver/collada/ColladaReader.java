package com.torvibex.orbitx.driver.collada;

import dorvotro.Geometry;
import dorvotro.LibraryGeometries;

import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ColladaReader {
	
	/**
	 * Ouvre et charge le document .dae
	 * @param resourceName Le nom du resource trouvé dans ColladaDriver
	 * @return le document XML
	 * @throws Exception
	 */
	public static Document openDocument(String resourceName) throws Exception {
		Document xmlDocument = XMLDocuments.readDocument(resourceName);	
		return xmlDocument;
	}
	
	/**
	 * Parcourt les enfants de la racine COLLADA et lit les bibliotheques de geometries
	 * @param xmlDocument le document Collada
	 * @return la bibliotheque de geometries
	 */
	public static LibraryGeometries readDocument(Document xmlDocument){
		
		LibraryGeometries geometrylibrary = null;
		Element xmlRoot = xmlDocument.getDocumentElement();
		// The result stays null unless the root element is COLLADA.
		if(ColladaGeometryTags.COLLADA.equals(xmlRoot.getTagName()))
			geometrylibrary= new LibraryGeometries();
		// Only direct children of the root are scanned. The calls on text nodes do not use their
		// values.
		for(Node it = xmlRoot.getFirstChild(); it != null; it=it.getNextSibling()){
			if(it.getNodeType()==Node.ELEMENT_NODE){
				String tagname = it.getNodeName();
				if(ColladaGeometryTags.LIBRARY_GEOMETRIES.equals(tagname)){
					geometrylibrary.getGeometriesInfo((Element)it);
				}
			}
			else if (it.getNodeType()==Node.TEXT_NODE){
				it.getNodeName();
				it.getNodeValue();
				it.getAttributes();
			}
		}	
		return geometrylibrary;
	 }
	
	/**
	 * Objects are numbered across geometries by summing polygon counts. For example, geometries
	 * with 3 and 5 polygons give 8 objects, indexed 0 to 7, which ObjectReader.getObject maps
	 * back.
	 */
	public static int countObjects(LibraryGeometries geometrylibrary){
		int objectNumber = 0;
		for(Geometry geometry : geometrylibrary.getGeometries() ){
			if(geometry.getMesh()==null || geometry.getMesh().getPolylist()==null){
				continue;
			}
			objectNumber += geometry.getMesh().getPolylist().getCount();
		}
		return objectNumber;
	}
	

}
