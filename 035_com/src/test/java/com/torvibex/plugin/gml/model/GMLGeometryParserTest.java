/*
 * Checks how the GML geometry parser turns coordinate text into paths, using the spatial bounds of
 * each path it produces. Each test parses an inline GML string into a namespace-aware DOM element
 * and builds a settings object with a 3D target model. It then passes the element, an empty output
 * list and the settings to a static parse method, and reads the result through getBounds2D. The
 * first two tests cover whitespace inside coordinates and posList text. The third covers a polygon
 * whose srsName differs from the requested CRS, with an axis swap configured but reversal switched
 * off.
 */
package com.torvibex.plugin.gml.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.plugin.wsc.util.CRSPreferences;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The GML geometry parser: the axis order and the count of the positions read.
 */
class GMLGeometryParserTest {

    @Test
    void indentedCoordinatesGiveOnlyTheirOwnPoints() throws Exception {
        // The coordinates text is wrapped in newlines and indentation, so the test needs exactly
        // the points (1,2) and (3,4). An extra point built from the surrounding whitespace would
        // raise the path count or widen the bounds, for example a point at the origin would drop
        // minX to 0.
        String xml = "<gml:LineString xmlns:gml=\"http://www.opengis.net/gml\">\n  <gml:coordinates>\n    1,2 3,4\n  </gml:coordinates>\n</gml:LineString>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so the gml prefix resolves to the GML namespace the parser
        // looks for.
        factory.setNamespaceAware(true);
        Element line = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        GMLGeometryParserSettings settings = new GMLGeometryParserSettings();
        settings.targetModel = CoordinateModel.CM_3D;

        ArrayList<SPath> lines = new ArrayList<SPath>();
        // The first argument is the CRS code the caller wants, the element is the parse source,
        // and the parsed paths are appended to the list passed in.
        GMLGeometryParser.parseSpatialLine("28992", line, lines, settings);
        assertEquals(1, lines.size());
        assertEquals(1.0, lines.get(0).getBounds2D().getMinX());
        assertEquals(2.0, lines.get(0).getBounds2D().getMinY());
        assertEquals(3.0, lines.get(0).getBounds2D().getMaxX());
    }

    @Test
    void posListOverIndentedLinesKeepsItsPairs() throws Exception {
        // The line break and indentation fall between the two coordinate pairs. The values must
        // still pair as (1,2) and (3,4), giving minX 1, minY 2 and maxX 3.
        String xml = "<gml:LineString xmlns:gml=\"http://www.opengis.net/gml\"><gml:posList>1 2\n      3 4</gml:posList></gml:LineString>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element line = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        GMLGeometryParserSettings settings = new GMLGeometryParserSettings();
        settings.targetModel = CoordinateModel.CM_3D;

        ArrayList<SPath> lines = new ArrayList<SPath>();
        GMLGeometryParser.parseSpatialLine("28992", line, lines, settings);
        assertEquals(1.0, lines.get(0).getBounds2D().getMinX());
        assertEquals(2.0, lines.get(0).getBounds2D().getMinY());
        assertEquals(3.0, lines.get(0).getBounds2D().getMaxX());
    }

    @Test
    void polygonInAnotherCrsKeepsItsAxesWhenReversalIsNotAllowed() throws Exception {
        // The polygon's srsName carries a code that differs from the one requested in the parse
        // call, and it is the code listed under swap_axis.
        String xml = "<gml:Polygon xmlns:gml=\"http://www.opengis.net/gml\" srsName=\"urn:ogc:def:crs:EPSG::4326\">"
                + "<gml:exterior><gml:LinearRing><gml:posList>51 4 51 5 52 5</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element polygon = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        GMLGeometryParserSettings settings = new GMLGeometryParserSettings();
        settings.targetModel = CoordinateModel.CM_3D;
        Properties swapAxis = new Properties();
        swapAxis.setProperty("swap_axis", "4326");
        settings.crsPreferences = new CRSPreferences(swapAxis);
        // With reversal off, the swap_axis entry must not be applied. The ring points stay (51,4),
        // (51,5) and (52,5), so minX is 51 and minY is 4. Had the axes been swapped, minX would be
        // 4 and minY 51.
        settings.axisReversalAllowed = false;

        ArrayList<SPath> areas = new ArrayList<SPath>();
        GMLGeometryParser.parseSpatialArea("28992", polygon, areas, settings);
        assertEquals(1, areas.size());
        assertEquals(51.0, areas.get(0).getBounds2D().getMinX());
        assertEquals(4.0, areas.get(0).getBounds2D().getMinY());
    }
}
