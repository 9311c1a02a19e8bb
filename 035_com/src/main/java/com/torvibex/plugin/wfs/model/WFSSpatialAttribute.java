/*
 * Turns a GML geometry property element into a SpatialObject according to its declared property
 * type. Each child of the property element goes to GMLGeometryParser, which appends coordinates or
 * paths to a shared list. The collected parts are then merged into a single point, line or area in
 * the target model from the settings. Unsupported types are logged together with the element and
 * give null.
 */
package com.torvibex.plugin.wfs.model;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.plugin.gml.model.GMLGeometryParser;
import com.torvibex.plugin.gml.model.GMLGeometryParserSettings;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Spatial types supported by the parser
 * <p/>
 * gml:PointPropertyType
 * gml:PointArrayPropertyType
 * gml:LineStringPropertyType
 * gml:PolygonPropertyType
 * gml:SurfacePropertyType
 * gml:MultiLineStringPropertyType
 * gml:MultiPolygonPropertyType
 * gml:MultiSurfacePropertyType
 * gml:CurvePropertyType
 * gml:MultiCurvePropertyType
 */
public class WFSSpatialAttribute {
	/**
	 * Parses a spatial attribute
	 * @param element element with the spatial attributes
	 * @param type type of the spatial attribute (i.e. PointPropertyType)
	 * @param srs SRS of the spatial attribute. If not defined, the SRS defined for the feature collection should be used
	 * @param parserSettings GML to SPath settings
	 * @return SpatialObject
	 */
	public static SpatialObject parse(Element element, String type, String srs, GMLGeometryParserSettings parserSettings){
		// A null element or type returns null before any parsing or logging.
		if (element==null) return null;
		if (type==null) return null;
		
		// These accumulators are filled in place by the parser calls, and only one of them is used
		// per branch.
		ArrayList<Coordinate> coordinates=new ArrayList<Coordinate>();
		ArrayList<SPath> spaths=new ArrayList<SPath>();
		
		// The type must be the bare type name: case is ignored, so "pointpropertytype" matches,
		// but a prefixed "gml:PointPropertyType" reaches the unsupported branch.
		if (type.equalsIgnoreCase("PointPropertyType") || type.equalsIgnoreCase("PointArrayPropertyType")){
			for (Element el : XMLUtil.getAllChildren(element)){
				GMLGeometryParser.parseSpatialPoint(srs,el,coordinates,parserSettings);
			}
			// Points from every child go into one SpatialPoint, so two Point children give one
			// object with two coordinates.
			return new SpatialPoint(parserSettings.targetModel,coordinates.toArray(new Coordinate[0]));
		} else if (type.equalsIgnoreCase("LineStringPropertyType") || type.equalsIgnoreCase("MultiLineStringPropertyType")){
			for (Element el : XMLUtil.getAllChildren(element)){
				GMLGeometryParser.parseSpatialLine(srs,el,spaths,parserSettings);
			}
			// The parts of every parsed line are merged into one path, so a multi-line of three
			// lines gives a single SpatialLine with three parts.
			SPath path=new SPath(parserSettings.targetModel);
			for (SPath sp : spaths){
				path.addParts(sp);
			}
			return new SpatialLine(path);
		} else if (type.equalsIgnoreCase("PolygonPropertyType") || type.equalsIgnoreCase("MultiPolygonPropertyType")){
			for (Element el : XMLUtil.getAllChildren(element)){
				GMLGeometryParser.parseSpatialArea(srs,el,spaths,parserSettings);
			}
			SPath path=new SPath(parserSettings.targetModel);
			for (SPath sp : spaths){
				path.addParts(sp);
			}
			return new SpatialArea(path);
		} else if (type.equalsIgnoreCase("SurfacePropertyType") || type.equalsIgnoreCase("MultiSurfacePropertyType")){
			for (Element el : XMLUtil.getAllChildren(element)){
				GMLGeometryParser.parseSpatialArea(srs,el,spaths,parserSettings);
			}
			SPath path=new SPath(parserSettings.targetModel);
			for (SPath sp : spaths){
				path.addParts(sp);
			}
			return new SpatialArea(path);
		} else if (type.equalsIgnoreCase("CurvePropertyType") || type.equalsIgnoreCase("MultiCurvePropertyType")){
			for (Element el : XMLUtil.getAllChildren(element)){
				GMLGeometryParser.parseSpatialLine(srs,el,spaths,parserSettings);
			}
			SPath path=new SPath(parserSettings.targetModel);
			for (SPath sp : spaths){
				path.addParts(sp);
			}
			return new SpatialLine(path);
		} else {
			// The element is printed after the error so the unsupported geometry can be inspected,
			// and the caller receives null.
			Message.printError("WFSSpatialAttribute",null,"WFS Spatial Type '"+type+"' not supported.");
			XMLDocuments.printNode(element);
			return null;
		}
	}
}
