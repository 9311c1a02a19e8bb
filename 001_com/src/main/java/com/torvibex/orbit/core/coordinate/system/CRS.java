package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.system.transformation.GeoCentricTranslation;
import com.torvibex.tool.Strings;

/**
 * A coordinate reference system. Its type is one of 1 compound, 2 engineering, 3 geocentric,
 * 4 geographic 2D, 5 geographic 3D, 6 projected and 7 vertical. Geographic coordinates are X
 * longitude and Y latitude in degrees; projected ones are in the unit of the axes.
 */
public class CRS {
    /** Code of WGS 84 geographic 2D. */
    public static final int WGS84_2D = 4326;
    /** Code of WGS 84 geocentric. */
    public static final int WGS84_GEOCENTRIC = 4978;
    /** Prefix of an encoded local plane CRS. */
    private static final String LOCAL_PREFIX = "LOCAL:";
    private static final String[] TYPE_NAMES = {"", "compound", "engineering", "geocentric", "geographic 2D", "geographic 3D", "projected", "vertical"};

    private final int code;
    private final String name;
    private final int area;
    private final int type;
    private final int coordinateSystemCode;
    private final Datum datum;
    private final CRS baseCRS;
    private final Operation projection;
    private Operation[] operations;
    private final CRS horizontalComponent;
    private final CRS verticalComponent;
    private Axis[] axes;
    private VerticalModel verticalModel;
    private double accessTime;

    /**
     * Creates a CRS.
     *
     * @param area the code of the area of use, 0 when unknown
     * @param type see the class comment
     * @param coordinateSystemCode the code of the coordinate system, 0 when unknown
     * @param datum the datum, or null to take the one of the base CRS
     * @param baseCRS the base geographic CRS of a projected CRS, or null
     * @param projection the conversion from the base CRS, or null
     * @param operations the transformations to WGS 84, or null
     */
    public CRS(int code, String name, int area, int type, int coordinateSystemCode, Datum datum, CRS baseCRS,
               Operation projection, Operation[] operations) {
        this(code, name, area, type, coordinateSystemCode, datum, baseCRS, projection, operations, null, null);
    }

    private CRS(int code, String name, int area, int type, int coordinateSystemCode, Datum datum, CRS baseCRS,
                Operation projection, Operation[] operations, CRS horizontal, CRS vertical) {
        this.code = code;
        this.name = name;
        this.area = area;
        this.type = type;
        this.coordinateSystemCode = coordinateSystemCode;
        this.datum = datum;
        this.baseCRS = baseCRS;
        this.projection = projection;
        this.operations = operations == null ? new Operation[0] : operations;
        this.horizontalComponent = horizontal;
        this.verticalComponent = vertical;
        if (projection != null) {
            if (projection.getSourceCRS() == null) projection.setSourceCRS(baseCRS);
            if (projection.getTargetCRS() == null) projection.setTargetCRS(this);
        }
    }

    /** Creates a compound CRS of a horizontal and a vertical CRS. */
    public static CRS createCompound(int code, String name, int area, CRS horizontal, CRS vertical) {
        return new CRS(code, name, area, 1, 0, null, null, null, null, horizontal, vertical);
    }

    /** Copies a CRS under another code and name, with its axes in another order. */
    CRS(int code, String name, CRS original, Axis[] axes) {
        this(code, name, original.area, original.type, original.coordinateSystemCode, original.datum, original.baseCRS,
                original.projection, original.operations, original.horizontalComponent, original.verticalComponent);
        this.axes = axes;
        this.verticalModel = original.verticalModel;
    }

    // ------------------------------------------------------------------ static access

    /** Gets a CRS by code, or "A+B" for a compound; null (logged) when it cannot be found. */
    public static CRS getCRS(String code) {
        return CRSFactory.getCRS(code);
    }

    /** Gets a CRS by code, or "A+B" for a compound; null when it cannot be found. */
    public static CRS findCRS(String code) {
        return CRSFactory.findCRS(code);
    }

    /** Gets WGS 84 geographic 2D. */
    public static CRS getWGS84_2D() {
        return CRSFactory.getCRSByCode(WGS84_2D);
    }

    /** Gets the type number of a type name such as "projected", 0 when unknown. */
    public static int parseCRSType(String typeName) {
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equalsIgnoreCase(Strings.trim(typeName))) return i;
        }
        return 0;
    }

    /** Gets the type name of a type number, such as "projected"; "" when unknown. */
    static String getCRSTypeName(int type) {
        return type > 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "";
    }

    /**
     * Tells if the horizontal axes of a CRS are in metres: a projected or geocentric CRS (also as
     * the horizontal part of a compound) whose axis unit is the metre.
     */
    public static boolean isMetricCRS(String code) {
        CRS crs = findCRS(code);
        if (crs == null) return false;
        CRS horizontal = crs.isCompound() ? crs.getHorizontalComponent() : crs;
        if (!horizontal.isProjectedType() && !horizontal.isGeoCentric()) return false;
        return horizontal.getFirstAxisUnitCode() == 9001;
    }

    /**
     * Encodes a CRS code so that it can be decoded in another session: a dynamic compound becomes
     * "horizontal+vertical" and a local plane "LOCAL:base;lon0;lat0" (radians); others are kept.
     */
    public static String encodeCRSCode(String code) {
        if (code == null || Strings.getLength(code) == 0) return code;
        if (Strings.indexOf(code, "+") > 0 || Strings.startsWith(code, LOCAL_PREFIX)) return code;
        CRS crs = findCRS(code);
        return crs == null ? code : encodeCRS(crs);
    }

    /** Encodes a CRS, see {@link #encodeCRSCode}. */
    public static String encodeCRS(CRS crs) {
        if (crs == null) return null;
        if (!CRSFactory.isDynamicCRS(crs.getCode())) return crs.getStringCode();
        if (crs.isCompound()) {
            return encodeCRS(crs.getHorizontalComponent()) + "+" + encodeCRS(crs.getVerticalComponent());
        }
        if (crs.getProjection() != null && crs.getProjection().getMethod() instanceof LocalGeoGraphicPlane) {
            LocalGeoGraphicPlane plane = (LocalGeoGraphicPlane) crs.getProjection().getMethod();
            return LOCAL_PREFIX + encodeCRS(crs.getBaseCRS()) + ";" + plane.getLon0() + ";" + plane.getLat0();
        }
        return crs.getStringCode();
    }

    /** Decodes an encoded CRS code into the code of this session, creating the CRS when needed; null for null. */
    public static String decodeCRSCode(String encoded) {
        CRS crs = decodeCRS(encoded);
        return crs == null ? encoded : crs.getStringCode();
    }

    /** Decodes an encoded CRS code into a CRS, creating it when needed; null when it cannot be found. */
    public static CRS decodeCRS(String encoded) {
        if (encoded == null || Strings.getLength(encoded) == 0) return null;
        if (Strings.startsWith(encoded, LOCAL_PREFIX)) {
            String[] parts = Strings.split(Strings.substringFrom(encoded, LOCAL_PREFIX.length()), ";");
            CRS base = decodeCRS(parts[0]);
            if (base == null) return null;
            double lon0 = Double.parseDouble(parts[1]), lat0 = Double.parseDouble(parts[2]);
            for (CRS crs : CRSFactory.copyDynamicCRSs()) {
                if (crs.getProjection() != null && crs.getProjection().getMethod() instanceof LocalGeoGraphicPlane) {
                    LocalGeoGraphicPlane plane = (LocalGeoGraphicPlane) crs.getProjection().getMethod();
                    if (plane.getLon0() == lon0 && plane.getLat0() == lat0 && crs.getBaseCRS().getCode() == base.getCode()) return crs;
                }
            }
            return LocalGeoGraphicPlane.createLocalCRS(null, base, lon0, lat0, true);
        }
        return findCRS(encoded);
    }

    // ------------------------------------------------------------------ properties

    /** Gets the code. */
    public final int getCode() {
        return code;
    }

    /** Gets the code as text. */
    public final String getStringCode() {
        return Integer.toString(code);
    }

    /** Tells if a text is the code of this CRS. */
    public final boolean hasStringCode(String text) {
        return text != null && Strings.equals(Strings.trim(text), getStringCode());
    }

    /** Gets the name. */
    public final String getName() {
        return name;
    }

    /** Gets the code of the area of use. */
    public final int getArea() {
        return area;
    }

    /** Gets the type, see the class comment. */
    public final int getType() {
        return type;
    }

    /** Gets the code of the coordinate system. */
    public final int getCoordinateSystemCode() {
        return coordinateSystemCode;
    }

    /** Gets the datum, the one of the base or horizontal CRS when this one has none. */
    public final Datum getDatum() {
        if (datum != null) return datum;
        if (baseCRS != null) return baseCRS.getDatum();
        if (horizontalComponent != null) return horizontalComponent.getDatum();
        return null;
    }

    /** Gets the ellipsoid of the datum, or null. */
    public final Ellipsoid getEllipsoid() {
        Datum d = getDatum();
        return d == null ? null : d.getEllipsoid();
    }

    /** Gets the base CRS of a projected CRS, or null. */
    public final CRS getBaseCRS() {
        return baseCRS;
    }

    /** Gets the projection (conversion from the base CRS), or null. */
    public final Operation getProjection() {
        return projection;
    }

    /** Tells if this is a compound CRS. */
    public final boolean isCompound() {
        return type == 1;
    }

    /** Gets the horizontal component: itself when not compound. */
    public final CRS getHorizontalComponent() {
        return horizontalComponent != null ? horizontalComponent : this;
    }

    /** Gets the vertical component of a compound CRS, itself for a vertical CRS, else null. */
    public final CRS getVerticalComponent() {
        if (verticalComponent != null) return verticalComponent;
        return type == 7 ? this : null;
    }

    /** Tells if the CRS has a vertical component. */
    public final boolean hasVerticalComponent() {
        return getVerticalComponent() != null;
    }

    /** Tells if this is a vertical CRS. */
    public final boolean isVertical() {
        return type == 7;
    }

    /** Tells if this CRS, or its horizontal component, is geocentric. */
    public final boolean isGeoCentric() {
        return getHorizontalComponent().type == 3;
    }

    /** Tells if this CRS, or its horizontal component, is geographic. */
    public final boolean isGeoGraphic() {
        int t = getHorizontalComponent().type;
        return t == 4 || t == 5;
    }

    /** Tells if this CRS, or its horizontal component, is projected. */
    public final boolean isProjected() {
        return getHorizontalComponent().type == 6;
    }

    /** Tells if this CRS itself is of the projected type. */
    public final boolean isProjectedType() {
        return type == 6;
    }

    /** Gets the vertical model of a vertical CRS, or null. */
    public final VerticalModel getVerticalModel() {
        return verticalModel;
    }

    /** Sets the vertical model. */
    public final void setVerticalModel(VerticalModel verticalModel) {
        this.verticalModel = verticalModel;
    }

    /** Gets the time of last access, as set by the factory. */
    public final double getAccessTime() {
        return accessTime;
    }

    /** Sets the time of last access. */
    public final void setAccessTime(double accessTime) {
        this.accessTime = accessTime;
    }

    /**
     * Gets the transformation to WGS 84: its own, else the one of its base or horizontal CRS,
     * else a zero geocentric translation (a datum taken as WGS 84).
     */
    public final Operation getTransformationToWGS() {
        if (operations.length > 0) return operations[0];
        if (baseCRS != null) return baseCRS.getTransformationToWGS();
        if (horizontalComponent != null) return horizontalComponent.getTransformationToWGS();
        Operation identity = new Operation(0, "Identity", Operation.TYPE_TRANSFORMATION, code, WGS84_GEOCENTRIC, 0, GeoCentricTranslation.create(0, 0, 0));
        identity.setSourceCRS(this);
        return identity;
    }

    /** Tells if a transformation to WGS 84 was given for this CRS or its base. */
    final boolean hasTransformationToWGS() {
        if (operations.length > 0) return true;
        if (baseCRS != null) return baseCRS.hasTransformationToWGS();
        return horizontalComponent != null && horizontalComponent.hasTransformationToWGS();
    }

    /** Replaces the transformations to WGS 84 by one. */
    public final void setTransformationToWGS(Operation operation) {
        this.operations = new Operation[]{operation};
    }

    /** Sets the axes. */
    public final void setAxes(Axis[] axes) {
        this.axes = axes;
    }

    /** Gets the axes; when none were set, the usual ones of the type. */
    public final Axis[] getAxes() {
        if (axes != null) return axes;
        switch (type) {
            case 1: {
                Axis[] h = horizontalComponent.getAxes(), v = verticalComponent.getAxes();
                Axis[] all = new Axis[h.length + v.length];
                System.arraycopy(h, 0, all, 0, h.length);
                System.arraycopy(v, 0, all, h.length, v.length);
                return all;
            }
            case 3:
                return new Axis[]{new Axis(115, "Geocentric X", "geocentricX", "X", 9001, 1),
                        new Axis(116, "Geocentric Y", "geocentricY", "Y", 9001, 2), new Axis(117, "Geocentric Z", "geocentricZ", "Z", 9001, 3)};
            case 4:
                return new Axis[]{new Axis(107, "Geodetic longitude", "east", "Lon", 9102, 1), new Axis(106, "Geodetic latitude", "north", "Lat", 9102, 2)};
            case 5:
                return new Axis[]{new Axis(107, "Geodetic longitude", "east", "Lon", 9102, 1), new Axis(106, "Geodetic latitude", "north", "Lat", 9102, 2),
                        new Axis(110, "Ellipsoidal height", "up", "h", 9001, 3)};
            case 7:
                return new Axis[]{new Axis(114, "Gravity-related height", "up", "H", 9001, 1)};
            default:
                return new Axis[]{new Axis(1, "Easting", "east", "E", 9001, 1), new Axis(2, "Northing", "north", "N", 9001, 2)};
        }
    }

    /** Gets the number of axes. */
    public final int getAxesCount() {
        return getAxes().length;
    }

    /** Gets the unit code of the first axis. */
    public final int getFirstAxisUnitCode() {
        return getAxes()[0].getUnitCode();
    }

    /** Gets the description of this CRS for lists. */
    public final CRSDescription getDescription() {
        CRSElement areaElement = CRSFactory.getAreaElement(area);
        Datum d = getDatum();
        Operation p = projection;
        return new CRSDescription(code, name, area, areaElement == null ? "" : areaElement.getName(), type,
                baseCRS == null ? 0 : baseCRS.getCode(), d == null || d.getPrimeMeridian() == null ? 0 : d.getPrimeMeridian().getCode(),
                p == null || p.getMethod() == null ? 0 : p.getMethod().getCode(), datum == null ? 0 : datum.getCode());
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
