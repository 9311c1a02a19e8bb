/*
 * Checks coordinate transformation end to end: projecting geographic points and inverting the
 * result, chaining through geocentric and compound systems, reading a projection from well-known
 * text, and creating and dropping a local metric plane. Most checks pass source and target codes
 * as strings to CRSTransform.transformCoordinate, while others use CRSCoordinate.transformTo or
 * Transform.transformCRS on CRS objects from CRSFactory. Expected values are either reference
 * coordinates or values that follow from the projection parameters, such as the false easting and
 * northing at a projection origin.
 */
package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransformTest {

    /** The check point of the custom Greece program: WGS 84 to GGRS87 / Greek Grid and back. */
    @Test
    void greekGridRoundTrip() {
        // Coordinates are longitude, latitude and height, in that order; the checks at the
        // projection origins below rely on X being longitude.
        Coord3dDouble wgs = new Coord3dDouble(23.680851, 37.945075, 39.741);
        Coord3dDouble grid = CRSTransform.transformCoordinate(wgs, "4326", "2100");
        // The three-parameter datum shift of the registry is good to about a metre.
        assertEquals(471809.329, grid.getX(), 2.0);
        assertEquals(4199482.016, grid.getY(), 2.0);
        // The inverse starts from the grid values. Its tolerances are 1e-8 degree for position and
        // 1 mm for height, so the forward and inverse datum shifts must cancel almost exactly.
        Coord3dDouble back = CRSTransform.transformCoordinate(grid, "2100", "4326");
        assertEquals(wgs.getX(), back.getX(), 1.0e-8);
        assertEquals(wgs.getY(), back.getY(), 1.0e-8);
        assertEquals(wgs.getZ(), back.getZ(), 1.0e-3);
    }

    /** Projections at their natural origin give the false easting and northing exactly. */
    @Test
    void projectionsAtTheirOrigin() {
        // The test expects longitude 3 on the equator to be the origin of this projection, which
        // gives exactly 500000 east and 0 north.
        Coord3dDouble utm = CRSTransform.transformCoordinate(new Coord3dDouble(3.0, 0.0, 0.0), "4326", "32631");
        assertEquals(500000.0, utm.getX(), 1.0e-3);
        assertEquals(0.0, utm.getY(), 1.0e-3);
        // This point matches Central_Meridian 3 and Latitude_Of_Origin 46.5 in the well-known text
        // of wellKnownTextProjection, so the result must be that text's false easting and
        // northing.
        Coord3dDouble lambert93 = CRSTransform.transformCoordinate(new Coord3dDouble(3.0, 46.5, 0.0), "4326", "2154");
        assertEquals(700000.0, lambert93.getX(), 1.0e-3);
        assertEquals(6600000.0, lambert93.getY(), 1.0e-3);
        Coord3dDouble mercator = CRSTransform.transformCoordinate(new Coord3dDouble(180.0, 0.0, 0.0), "4326", "3857");
        // Longitude 180 is pi radians, and pi times the 6378137 m radius gives 20037508.342789244
        // m.
        assertEquals(20037508.342789244, mercator.getX(), 1.0e-3);
        // A foot-based projected CRS gives its coordinates in feet.
        Coord3dDouble feet = CRSTransform.transformCoordinate(new Coord3dDouble(-117.0, 32.0, 0.0), "4326", "2230");
        Coord3dDouble metres = CRSTransform.transformCoordinate(feet, "2230", "4326");
        assertEquals(-117.0, metres.getX(), 1.0e-8);
        assertEquals(32.0, metres.getY(), 1.0e-8);
    }

    /** Geographic, geocentric and projected systems chain through one coordinate. */
    @Test
    void geocentricAndCompoundCodes() {
        CRSCoordinate paris = new CRSCoordinate("4326", new Coord3dDouble(2.35, 48.85, 100.0));
        // The return trip checks latitude to 1e-9 degree and height to 0.1 mm.
        Coord3dDouble xyz = paris.transformTo("4978").getCoordinate();
        Coord3dDouble back = new CRSCoordinate("4978", xyz).transformTo("4326").getCoordinate();
        assertEquals(48.85, back.getY(), 1.0e-9);
        assertEquals(100.0, back.getZ(), 1.0e-4);
        CRS compound = CRSFactory.findCRS("2154+5720");
        assertNotNull(compound);
        assertTrue(compound.isCompound() && compound.isProjected());
        // Spaces around the plus sign resolve to the same compound CRS.
        assertEquals(compound.getCode(), CRSFactory.findCRS("2154 + 5720").getCode());
        assertNull(CRSFactory.findCRS(""));
        // The constructor fails at once for a code the registry does not know.
        assertThrows(IllegalArgumentException.class, () -> new CRSTransform("4326", "99999999"));
        assertTrue(Transform.canTransform("4326", "2100"));
    }

    /** A projected CRS read from well-known text transforms like the registry one. */
    @Test
    void wellKnownTextProjection() throws Exception {
        String wkt = "PROJCS[\"RGF93_Lambert_93\",GEOGCS[\"GCS_RGF93\",DATUM[\"D_RGF93\",SPHEROID[\"GRS_1980\",6378137,298.257222101],"
                + "TOWGS84[0,0,0,0,0,0,0]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Lambert_Conformal_Conic_2SP\"],"
                + "PARAMETER[\"False_Easting\",700000],PARAMETER[\"False_Northing\",6600000],PARAMETER[\"Central_Meridian\",3],"
                + "PARAMETER[\"Standard_Parallel_1\",49],PARAMETER[\"Standard_Parallel_2\",44],PARAMETER[\"Latitude_Of_Origin\",46.5],UNIT[\"Meter\",1]]";
        CRS crs = WellKnownText.readTextForm("1000123", wkt);
        CRS wgs = CRSFactory.findCRS("4326");
        Coord3dDouble c = new Coord3dDouble(5.0, 45.0, 0.0);
        // The same object is passed as source and target, so the coordinate is transformed in
        // place and c holds the projected result afterwards.
        Transform.transformCRS(wgs, c, crs, c);
        Coord3dDouble registry = CRSTransform.transformCoordinate(new Coord3dDouble(5.0, 45.0, 0.0), "4326", "2154");
        assertEquals(registry.getX(), c.getX(), 1.0e-3);
        assertEquals(registry.getY(), c.getY(), 1.0e-3);
        // An unsupported projection name is rejected with IllegalArgumentException instead of
        // giving a CRS.
        assertThrows(IllegalArgumentException.class, () -> WellKnownText.readTextForm("1", "PROJCS[\"x\",GEOGCS[\"g\",DATUM[\"d\",SPHEROID[\"s\",6378137,298]],"
                + "PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Unknown_Projection\"],UNIT[\"Meter\",1]]"));
    }

    /** Local metric planes measure in metres and are dropped again. */
    @Test
    void localMetricPlane() {
        CRSCoordinate a = new CRSCoordinate("4326", new Coord3dDouble(10.0, 0.0, 0.0));
        CRSCoordinate b = new CRSCoordinate("4326", new Coord3dDouble(10.0, 0.001, 0.0));
        // One thousandth of a degree of latitude at the equator is 110.574 m.
        assertEquals(110.574, LocalGeoGraphicPlane.getMetricDistance(a, b, false), 0.01);
        String local = LocalGeoGraphicPlane.createMetricCRS("4326", a.getCoordinate());
        CRS crs = CRSFactory.findCRS(local);
        assertNotNull(crs);
        assertTrue(CRSFactory.isDynamicCRS(crs.getCode()));
        // Point a is the origin of the plane, so its X comes out as zero.
        Coord3dDouble origin = a.transformTo(local).getCoordinate();
        assertEquals(0.0, origin.getX(), 1.0e-6);
        // After the drop, a lookup by the same code finds nothing.
        LocalGeoGraphicPlane.dropLocalCRS(crs, false);
        assertNull(CRSFactory.findCRSByCode(crs.getCode()));
    }
}
