/*
 * Holds the COLLADA element, attribute and semantic names that the reader compares tag names
 * against. The fields are public static and not final, so an assignment anywhere changes the names
 * matched by every reader.
 */
package com.torvibex.orbitx.driver.collada;

public class ColladaGeometryTags {
	/**
	 * ColladaReader compares the root tag to this with a case-sensitive equals and creates a
	 * geometry library only on a match.
	 */
	public static String COLLADA = "COLLADA";
	public static String ID = "id";
	public static String NAME = "name";
	public static String SEPARATOR = " ";
	public static String SOURCEFIRSTCHARACTER = "#";
	
	
	public static String GEOMETRY = "geometry";
	/**
	 * ColladaReader passes each root child element with this exact name to the geometry library.
	 */
	public static String LIBRARY_GEOMETRIES = "library_geometries";
	/// Types de geometrie
	public static String CONVEX_MESH = "convex_mesh";
	public static String MESH = "mesh";
	public static String SPLINE = "spline";
	public static String BREP = "brep";
	/// A l'interieur de mesh
	public static String SOURCE = "source";
	public static String VERTICES = "vertices";
	public static String LINES = "lines";
	public static String LINESTRIPS = "linestrips";
	public static String POLYGONS = "polygons";
	public static String POLYLIST = "polylist";
	public static String TRIANGLES = "triangles";
	public static String TRIFANS = "trifans";
	public static String TRISTRIPS = "tristrips";
	
	public static String EXTRA = "extra";
	//
	/// A l'interieur de source
	public static String ASSET = "asset";
	public static String BOOL_ARRAY = "bool_array";
	public static String FLOAT_ARRAY = "float_array";
	public static String IDREF_ARRAY = "IDREF_array";
	public static String INT_ARRAY = "int_array";
	public static String NAME_ARRAY = "Name_array";
	public static String SIDREF_ARRAY = "SIDREF_array";
	public static String TOKEN_ARRAY = "token_array";
	public static String TECHNIQUE_COMMON = "technique_common";
	public static String TECHNIQUE = "technique";
	///
	/// A l'interieur de float_array
	public static String COUNT = "count";
	public static String DIGITS = "digits";
	public static String MAGNITUDE = "magnitude";
	//
	/// A l'interieur de technique
	public static String ACCESSOR = "accessor";
	/// A l'interieur de accessor
	public static String OFFSET = "offset";
	public static String STRIDE = "stride";
	public static String PARAM = "param";
	public static String TYPE = "type";
	/// A l'interieur de param
	public static String SEMANTIC = "semantic";
	public static String SID = "sid";
	///
	//
	
	public static String INPUT ="input";
	//
	/// types de semantic
	public static String POSITION = "POSITION";
	/**
	 * The lowercase variants differ only in case, and equals is case-sensitive, so swapping one
	 * for the other changes what is matched.
	 */
	public static String pOSITION = "position";
	public static String NORMAL = "NORMAL";
	public static String nORMAL = "normal";
	public static String MATERIAL = "material";
	
	
	/////
	public static String VCOUNT = "vcount";
	/**
	 * In p the values come in pairs of position index and normal index, which is why
	 * ColladaDecriptor steps through it two at a time.
	 */
	public static String P = "p";
	
	
}
