/*
 * Converts geometry in both directions between ArcObjects objects and Orbit spatial objects. An
 * integer code from toCoordinateCode, based on the coordinate model's class, decides which of X,
 * Y, Z and M are read or written, so callers must pass a code that matches the model. fromGeometry
 * reads polygons and polylines by walking their segments and splitting them into parts, and reads
 * points, multipoints and multipatches. toGeometry goes the other way, building points or
 * multipoints from spatial points, and polygons or polylines from spatial paths.
 */
package com.torvibex.orbitx.driver.arcgis.geodatabase;

import com.esri.arcgis.geometry.IEnumSegment;
import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.IPointCollection;
import com.esri.arcgis.geometry.ISegment;
import com.esri.arcgis.geometry.MultiPatch;
import com.esri.arcgis.geometry.Multipoint;
import com.esri.arcgis.geometry.Path;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.Polygon;
import com.esri.arcgis.geometry.Polyline;
import com.esri.arcgis.geometry.Ring;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDoubleM;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDoubleM;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

final class SpatialConvertor {

	private SpatialConvertor() { }

	/**
	 * The codes are 0 for XY, 1 for XY plus M, 2 for XYZ and 3 for XYZ plus M; toPoint treats 2
	 * and 3 as carrying Z and 1 and 3 as carrying M. Any other class throws.
	 */
	static int toCoordinateCode(CoordinateModel m) {
		if (m.getCoordinateClassName().equals(Coord2dDouble.class.getName())) {
			return 0;
		} else if (m.getCoordinateClassName().equals(Coord2dDoubleM.class.getName())) {
			return 1;
		} else if (m.getCoordinateClassName().equals(Coord3dDouble.class.getName())) {
			return 2;
		} else if (m.getCoordinateClassName().equals(Coord3dDoubleM.class.getName())) {
			return 3;
		} else {
			throw new RuntimeException("SpatialConvertor : Invalid coordinate model class " + m.getCoordinateClassName());
		}
	}

	/**
	 * A code outside 0 to 3 returns null.
	 */
	private static Coordinate toCoordinate(IPoint p, int code) throws Exception {
		if (code == 0) {
			return new Coord2dDouble(p.getX(), p.getY());
		} else if (code == 1) {
			return new Coord2dDoubleM(p.getX(), p.getY(), p.getM());
		} else if (code == 2) {
			return new Coord3dDouble(p.getX(), p.getY(), p.getZ());
		} else if (code == 3) {
			return new Coord3dDoubleM(p.getX(), p.getY(), p.getZ(), p.getM());
		}
		return null;
	}

	private static SPath readSegments(IEnumSegment es, CoordinateModel m, int code) throws Exception {

		SPath p = new SPath(m);
		SPart q = new SPart(m);

		// One-element arrays act as out-parameters filled by es.next; a null segment marks the end
		// of the enumeration.
		ISegment[] ss = new ISegment[1];
		int[] partIndex = new int[1];
		int[] segmentIndex = new int[1];
		while (true) {
			es.next(ss, partIndex, segmentIndex);
			if (ss[0] == null) {
				break;
			}
			Coordinate fCoord = SpatialConvertor.toCoordinate(ss[0].getFromPoint(), code);
			Coordinate tCoord = SpatialConvertor.toCoordinate(ss[0].getToPoint(), code);
			// The first segment of a fresh part supplies the part's start point.
			if (q.getSegmentCount() == 0) {
				q.moveTo(fCoord);
			}
			// a segment not continuing the current part starts a new one
			if (!fCoord.isEqual2D(q.getEndCoordinate())) {
				p.addPart(q);
				q = new SPart(m);
				q.moveTo(fCoord);
			}
			q.lineTo(tCoord);
		}
		// An empty enumeration leaves a path with no parts.
		if (q.getSegmentCount() > 0) {
			p.addPart(q);
		}
		return p;
	}

	/**
	 * Polygons and polylines are read the same way; only the wrapper chosen in fromGeometry, area
	 * or line, tells them apart.
	 */
	private static SPath polygonToPath(Polygon p, CoordinateModel m, int code) throws Exception {
		return SpatialConvertor.readSegments(p.getEnumSegments(), m, code);
	}

	private static SPath polylineToPath(Polyline p, CoordinateModel m, int code) throws Exception {
		return SpatialConvertor.readSegments(p.getEnumSegments(), m, code);
	}

	private static Coordinate[] multipointToCoordinates(Multipoint m, int code) throws Exception {
		final Coordinate[] c = new Coordinate[m.getPointCount()];
		for (int i=0; i<c.length; i++) {
			c[i] = SpatialConvertor.toCoordinate(m.getPoint(i), code);
		}
		return c;
	}

	/**
	 * Every vertex is joined in order into one part, which is then closed, so a patch made of
	 * several pieces comes back as a single outline.
	 */
	private static SPath multiPatchToPath(MultiPatch m, CoordinateModel model, int code) throws Exception {
		final int dim = m.getPointCount();
		SPart p = new SPart(model);
		for (int i=0; i<dim; i++) {
			Coordinate c = SpatialConvertor.toCoordinate(m.getPoint(i), code);
			if (i == 0) {
				p.moveTo(c);
			} else {
				p.lineTo(c);
			}
		}
		p.close();
		return SPath.fromPart(p);
	}

	/**
	 * A single Point becomes a one-coordinate point through SpatialPoint.create, while a
	 * Multipoint passes all its coordinates to the SpatialPoint constructor.
	 */
	static SpatialObject fromGeometry(IGeometry geom, CoordinateModel model, int code) throws Exception {
		if (geom instanceof Polygon) {
			return new SpatialArea(SpatialConvertor.polygonToPath((Polygon) geom, model, code));
		}
		if (geom instanceof Polyline) {
			return new SpatialLine(SpatialConvertor.polylineToPath((Polyline) geom, model, code));
		}
		if (geom instanceof Point) {
			return SpatialPoint.create(model, SpatialConvertor.toCoordinate((Point) geom, code));
		}
		if (geom instanceof Multipoint) {
			return new SpatialPoint(model, SpatialConvertor.multipointToCoordinates((Multipoint) geom, code));
		}
		if (geom instanceof MultiPatch) {
			return new SpatialArea(SpatialConvertor.multiPatchToPath((MultiPatch) geom, model, code));
		}
		// Any other geometry type throws.
		throw new RuntimeException("SpatialConvertor : Unsupported ArcObjects geometry '" + geom.getClass().getName() + "'");
	}

	/**
	 * Z and M are set only when the code carries them, so for code 0 both keep the Point's
	 * defaults.
	 */
	private static Point toPoint(Coordinate c, int code) throws Exception {
		Point p = new Point();
		p.setX(c.getX());
		p.setY(c.getY());
		if (code==2 || code==3) {
			p.setZ(c.getZ());
		}
		if (code==1 || code==3) {
			p.setM(c.getM());
		}
		return p;
	}

	private static void writePart(SPart sp, IPointCollection collection, int code) throws Exception {

		final LineSegmentIterator i = LineSegmentIterator.fromPart(sp, 0);
		while (i.hasNext()) {
			LineSegment ls = i.next();
			// The start point is added only while the collection is empty, and after that only end
			// points are added. For a part A-B-C this gives A, B, C rather than A, B, B, C, on the
			// condition that the segments connect.
			if (collection.getPointCount() == 0) {
				collection.addPoint(SpatialConvertor.toPoint(ls.getPoint0(), code), null, null);
			}
			collection.addPoint(SpatialConvertor.toPoint(ls.getPoint1(), code), null, null);
		}
	}

	/**
	 * Each part becomes its own Path inside the polyline.
	 */
	private static Polyline toPolyline(SPath path, int code) throws Exception {
		final Polyline p = new Polyline();
		for (int i=0; i<path.getPartCount(); i++) {
			Path ap = new Path();
			SpatialConvertor.writePart(path.getPart(i), ap, code);
			p.addGeometry(ap, null, null);
		}
		return p;
	}

	/**
	 * Each part becomes its own Ring, built from exactly the part's points with no closing point
	 * added here.
	 */
	private static Polygon toPolygon(SPath path, int code) throws Exception {
		final Polygon p = new Polygon();
		for (int i=0; i<path.getPartCount(); i++) {
			Ring ar = new Ring();
			SpatialConvertor.writePart(path.getPart(i), ar, code);
			p.addGeometry(ar, null, null);
		}
		return p;
	}

	/**
	 * modelCode chooses the output type for paths: 2 gives a polygon and any other value gives a
	 * polyline. code controls Z and M. A point with exactly one coordinate becomes a Point, and
	 * any other count, zero included, becomes a Multipoint. Spatial objects that are neither
	 * points nor paths return null.
	 */
	static IGeometry toGeometry(SpatialObject e, int modelCode, int code) throws Exception {
		if (e instanceof SpatialPoint) {
			SpatialPoint x = (SpatialPoint) e;
			if (x.getCoordinateCount()==1) {
				return SpatialConvertor.toPoint(x.getCoordinate(0), code);
			}
			Coordinate[] z = x.listCoordinates();
			Multipoint m = new Multipoint();
			for (int i=0; i<z.length; i++) {
				m.addPoint(SpatialConvertor.toPoint(z[i], code), null, null);
			}
			return m;
		}
		if (e instanceof SpatialPath) {
			SpatialPath sp = (SpatialPath) e;
			if (modelCode == 2) {
				return SpatialConvertor.toPolygon(sp.getPath(), code);
			}
			return SpatialConvertor.toPolyline(sp.getPath(), code);
		}
		return null;
	}
}
