/*
 * Turns one polygon, addressed by a global index across all geometries, into a closed 3D spatial
 * area object. getObject maps the global index to a geometry and a local polygon index, gets the
 * vertices from ColladaDecriptor, then wraps the segments in SPart, SPath and SpatialArea.
 * attributeSet is also used by ModelReader's static model definition.
 */
package com.torvibex.orbitx.driver.collada;

import dorvotro.Geometry;
import dorvotro.LibraryGeometries;

import java.util.Arrays;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.SegmentUtil;

final class ObjectReader {
	/**
	 * Description de l'ensemble des attributs d'un objet
	 */
	
	static AttributeSetDefinition attributeSet = 
		AttributeSetDefinition.create2(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes", null, new AttributeDefinition[]
		                                                                                                                           {new AttributeDefinition("Attribute", null, 4, null)});
	
	private ObjectReader(){}


	/** Types des segments de la surface d'un objet */
	private static byte[] segmentTypes=new byte[]{1, 2, 2, 2, 7};

	/** Types des segments d'un polygone fermé de vertexCount sommets */
	private static byte[] buildSegmentTypes(int vertexCount){
		// One type per vertex plus a closing entry: the first is 1, the last is 7 and the rest are
		// 2. For example, 4 vertices give {1,2,2,2,7}.
		byte[] types = new byte[vertexCount+1];
		Arrays.fill(types, (byte)2);
		types[0] = 1;
		types[vertexCount] = 7;
		return types;
	}
	
	/**
	 * Construit l'objet spatial correspondant au polygone d'index donné parmi toutes les géométries
	 * @param objectIndex L'index global de l'objet
	 * @param geometriesLibrary La bibliothèque de géométries
	 * @return L'objet spatial
	 */
	public static SpatialInformationObject getObject(int objectIndex, dorvotro.LibraryGeometries geometriesLibrary){
		Geometry objectGeometry =null;
		int index = 0;
		Integer objectInGeometryIndex =null;
		// Geometries without a mesh or polylist are skipped, just as countObjects skips them, so
		// the global numbering lines up. For example, with polygon counts 3 and 5, index 4 falls
		// in the second geometry at local index 1.
		for (int i=0; i<geometriesLibrary.getLibrarySize(); i++){
			if(geometriesLibrary.getGeometryObject(i).getMesh()==null || geometriesLibrary.getGeometryObject(i).getMesh().getPolylist()==null){
				continue;
			}
			if(objectIndex>=index && objectIndex<index+geometriesLibrary.getGeometryObject(i).getMesh().getPolylist().getCount()){
				objectGeometry=geometriesLibrary.getGeometryObject(i);
				objectInGeometryIndex = objectIndex-index;
				break;
			}
			else{
				index += geometriesLibrary.getGeometryObject(i).getMesh().getPolylist().getCount();
 			}
		}		
		// ModelReader only passes indices below countObjects' total, so a geometry has always been
		// found at this point.
		Coordinate[] coordinates = ColladaDecriptor.getObjectCoordinates(objectGeometry, objectInGeometryIndex);
		
		// types.length is coordinates.length plus one, matching the closing segment entry.
		byte[] types = buildSegmentTypes(coordinates.length);
		SPart spart =SPart.fromSegments(CoordinateModel.CM_3D, SegmentUtil.createSegments(types, types.length, coordinates, coordinates.length));
		SPath sPath = SPath.fromPart(spart);
		SpatialArea spaceArea = new SpatialArea(sPath);
		
		
		// The global index becomes the object's identifier.
		SpatialInformationObject s = new SpatialInformationObject(objectIndex, spaceArea, null);
		return s;		
		
	}
}
