package com.torvibex.orbitx.driver.collada;

import dorvotro.Geometry;
import dorvotro.Polylist;
import dorvotro.Source;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

public class ColladaDecriptor {
	
	// geometry : element of the geometries library
	// objectNumber : index of the polygon inside the polylist of the geometry
	
	public static Coordinate[] getObjectCoordinates(Geometry geometry, int objectNumber){
		Coordinate[] coordinate = null;
		Polylist polyList = null;
		if(geometry.getMesh().getPolylist()!=null)
			polyList = geometry.getMesh().getPolylist();
		else
			return coordinate;
		geometry.getMesh().getSources();
		
		
		// Each vertex takes two entries in p (position index, then normal index), so a polygon
		// starts at twice the vertex count of the polygons before it. For example, with vcount 3
		// and 4, polygon 2 starts at (3+4)*2 = 14.
		int perimeter = 0;
		for(int i=0; i<objectNumber; i++)
			perimeter += polyList.getVcountValue(i)*2; // Le pValue est constitué d'un couple de valeur <index des coordonnées, index de la normale>, on multiplie donc le nombre de vertex par deux
		for(int i=0; i<polyList.getCount(); i++){
			if(i==objectNumber){

				Source sourceObject = geometry.getMesh().getSourceBySemantics(ColladaGeometryTags.POSITION);
				sourceObject.convertFloat2Dto3D();
				float[][] floatArray = sourceObject.getFloatArray2D();
				coordinate = new Coordinate[polyList.getVcountValue(i)];
				for(int j=0; j<polyList.getVcountValue(i); j++){
					// Only the even entries are read: perimeter+j*2 is the position index of
					// vertex j, and its normal index is skipped.
					float[] floats = floatArray[polyList.getPValue(perimeter+(j*2))];
					coordinate[j] = new Coord3dDouble(floats[0], floats[1], floats[2]);
				}
			}
		}
		
		return coordinate;
		
	}
}
