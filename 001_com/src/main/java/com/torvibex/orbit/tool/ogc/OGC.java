package com.torvibex.orbit.tool.ogc;

/**
 * OpenGIS Consortium geometry type constants.
 */
public final class OGC
{

    /**
     * Holds only constants, so it is never instantiated. Each geometry code is a base shape code
     * plus a thousands offset, and that offset equals the TYPE_* value times 1000. For example,
     * TYPE_2DM (2) times 1000 plus LINESTRING (2) gives 2002, which is LINESTRING_M, and POLYGON
     * (3) becomes 1003, 2003 and 3003 for Z, M and ZM. Base codes run from 1 to 7 and from 15 to
     * 17, with nothing defined between them. TYPE_UNKNOWN (-1) has no matching geometry code.
     */
    private OGC()
    {
    }

    /**
     * Unknown type.
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * 2 dimensional type.
     */
    public static final int TYPE_2D = 0;
    /**
     * 3 dimensional type.
     */
    public static final int TYPE_3D = 1;
    /**
     * 3 dimensional types - 2 dimensions plus measure value.
     */
    public static final int TYPE_2DM = 2;
    /**
     * 4 dimensional types - 3 dimensions plus measure value.
     */
    public static final int TYPE_3DM = 3;

    /**
     * Represents point.
     */
    public static final int POINT = 1;
    /**
     * Represents linestring.
     */
    public static final int LINESTRING = 2;
    /**
     * Represents polygon.
     */
    public static final int POLYGON = 3;
    /**
     * Represents multipoint.
     */
    public static final int MULTI_POINT = 4;
    /**
     * Represents multilinestring.
     */
    public static final int MULTI_LINESTRING = 5;
    /**
     * Represents multipolygon.
     */
    public static final int MULTI_POLYGON = 6;
    /**
     * Represents geometry collection.
     */
    public static final int GEOMETRY_COLLECTION = 7;

    /**
     * Represents polyhedral surface.
     */
    public static final int POLYHEDRALSURFACE = 15;
    /**
     * Represents tin.
     */
    public static final int TIN = 16;
    /**
     * Represents triangle.
     */
    public static final int TRIANGLE = 17;

    /**
     * Represents point.
     */
    public static final int POINT_Z = 1001;
    /**
     * Represents linestring.
     */
    public static final int LINESTRING_Z = 1002;
    /**
     * Represents polygon.
     */
    public static final int POLYGON_Z = 1003;
    /**
     * Represents multipoint.
     */
    public static final int MULTI_POINT_Z = 1004;
    /**
     * Represents multilinestring.
     */
    public static final int MULTI_LINESTRING_Z = 1005;
    /**
     * Represents multipolygon.
     */
    public static final int MULTI_POLYGON_Z = 1006;
    /**
     * Represents geometry collection.
     */
    public static final int GEOMETRY_COLLECTION_Z = 1007;

    /**
     * Represents polyhedral surface.
     */
    public static final int POLYHEDRALSURFACE_Z = 1015;
    /**
     * Represents tin.
     */
    public static final int TIN_Z = 1016;
    /**
     * Represents triangle.
     */
    public static final int TRIANGLE_Z = 1017;


    /**
     * Represents point.
     */
    public static final int POINT_M = 2001;
    /**
     * Represents linestring.
     */
    public static final int LINESTRING_M = 2002;
    /**
     * Represents polygon.
     */
    public static final int POLYGON_M = 2003;
    /**
     * Represents multipoint.
     */
    public static final int MULTI_POINT_M = 2004;
    /**
     * Represents multilinestring.
     */
    public static final int MULTI_LINESTRING_M = 2005;
    /**
     * Represents multipolygon.
     */
    public static final int MULTI_POLYGON_M = 2006;
    /**
     * Represents geometry collection.
     */
    public static final int GEOMETRY_COLLECTION_M = 2007;

    /**
     * Represents polyhedral surface.
     */
    public static final int POLYHEDRALSURFACE_M = 2015;
    /**
     * Represents tin.
     */
    public static final int TIN_M = 2016;
    /**
     * Represents triangle.
     */
    public static final int TRIANGLE_M = 2017;

    

    /**
     * Represents point.
     */
    public static final int POINT_ZM = 3001;
    /**
     * Represents linestring.
     */
    public static final int LINESTRING_ZM = 3002;
    /**
     * Represents polygon.
     */
    public static final int POLYGON_ZM = 3003;
    /**
     * Represents multipoint.
     */
    public static final int MULTI_POINT_ZM = 3004;
    /**
     * Represents multilinestring.
     */
    public static final int MULTI_LINESTRING_ZM = 3005;
    /**
     * Represents multipolygon.
     */
    public static final int MULTI_POLYGON_ZM = 3006;
    /**
     * Represents geometry collection.
     */
    public static final int GEOMETRY_COLLECTION_ZM = 3007;
    
    /**
     * Represents polyhedral surface.
     */
    public static final int POLYHEDRALSURFACE_ZM = 3015;
    /**
     * Represents tin.
     */
    public static final int TIN_ZM = 3016;
    /**
     * Represents triangle.
     */
    public static final int TRIANGLE_ZM = 3017; 
}
