package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Datum;
import com.torvibex.orbit.core.coordinate.system.Ellipsoid;
import com.torvibex.orbit.core.coordinate.system.Operation;
import com.torvibex.orbit.core.coordinate.system.OperationMethod;
import com.torvibex.orbit.core.coordinate.system.ParameterValueList;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

/**
 * A map projection computed by a proj4j projection. Forward takes longitude and latitude in
 * radians (longitude from the prime meridian) and gives metres; Z passes unchanged.
 */
abstract class ProjectionMethod extends OperationMethod {
    private Projection projection;

    ProjectionMethod(int code, String name, ParameterValueList parameters) {
        super(code, name, parameters);
    }

    /** Creates and configures the proj4j projection for an ellipsoid, before its initialisation. */
    abstract Projection createProjection(ParameterValueList parameters, org.locationtech.proj4j.datum.Ellipsoid ellipsoid);

    /**
     * Prepares the projection on the ellipsoid of the operation's source or target CRS.
     *
     * @throws IllegalArgumentException when neither CRS has a datum with an ellipsoid
     */
    @Override
    public void initialize(Operation operation) {
        Ellipsoid ellipsoid = ellipsoidOf(operation.getSourceCRS());
        if (ellipsoid == null) ellipsoid = ellipsoidOf(operation.getTargetCRS());
        if (ellipsoid == null) {
            throw new IllegalArgumentException("ProjectionMethod : No ellipsoid for projection " + getName() + " of " + operation);
        }
        initializeProjection(ellipsoid);
    }

    private static Ellipsoid ellipsoidOf(CRS crs) {
        if (crs == null) return null;
        Datum datum = crs.getDatum();
        return datum == null ? null : datum.getEllipsoid();
    }

    /** Prepares the projection on an ellipsoid. */
    public void initializeProjection(Ellipsoid ellipsoid) {
        org.locationtech.proj4j.datum.Ellipsoid e = new org.locationtech.proj4j.datum.Ellipsoid(
                ellipsoid.getName(), ellipsoid.getA(), ellipsoid.getB(), ellipsoid.getInvF(), ellipsoid.getName());
        Projection p = createProjection(getParameterList(), e);
        p.initialize();
        this.projection = p;
    }

    private Projection projection() {
        if (projection == null) {
            throw new IllegalStateException("ProjectionMethod : Projection " + getName() + " is not initialised");
        }
        return projection;
    }

    /** Projects longitude and latitude (radians) into easting and northing. */
    double[] project(double lon, double lat) {
        ProjCoordinate out = projection().projectRadians(new ProjCoordinate(lon, lat), new ProjCoordinate());
        return new double[]{out.x, out.y};
    }

    /** Inverts easting and northing into longitude and latitude (radians). */
    double[] unproject(double x, double y) {
        Projection p = projection();
        if (p.hasInverse()) {
            ProjCoordinate out = p.inverseProjectRadians(new ProjCoordinate(x, y), new ProjCoordinate());
            return new double[]{out.x, out.y};
        }
        // Newton iteration on the forward projection, from the projection origin.
        double lon = p.getProjectionLongitude(), lat = p.getProjectionLatitude();
        double h = 1.0e-7;
        for (int i = 0; i < 50; i++) {
            double[] f = project(lon, lat);
            double dx = x - f[0], dy = y - f[1];
            if (Math.abs(dx) < 1.0e-6 && Math.abs(dy) < 1.0e-6) break;
            double[] fl = project(lon + h, lat), fp = project(lon, lat + h);
            double a = (fl[0] - f[0]) / h, b = (fp[0] - f[0]) / h, c = (fl[1] - f[1]) / h, d = (fp[1] - f[1]) / h;
            double det = a * d - b * c;
            if (det == 0) break;
            lon += (d * dx - b * dy) / det;
            lat += (a * dy - c * dx) / det;
        }
        return new double[]{lon, lat};
    }

    @Override
    public void forward(CRS source, Coordinate input, CRS target, Coordinate output) {
        double z = input.getZ();
        double[] xy = project(input.getX(), input.getY());
        output.setX(xy[0]);
        output.setY(xy[1]);
        output.setZ(z);
    }

    @Override
    public void reverse(CRS source, Coordinate output, CRS target, Coordinate input) {
        double z = input.getZ();
        double[] ll = unproject(input.getX(), input.getY());
        output.setX(ll[0]);
        output.setY(ll[1]);
        output.setZ(z);
    }

    /** Gets a parameter in its standard unit, or a default. */
    static double value(ParameterValueList parameters, int code, double defaultValue) {
        return parameters.getValue(code, defaultValue);
    }
}
