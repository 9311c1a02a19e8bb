/*
 * Maps a bare file-format extension to one of four group type strings, and maps a type string to
 * an icon loaded through Resources. getTypeFromFormat puts a dot in front of its argument and
 * checks it against four fixed lists in turn: vector, point cloud, mesh, then image. It returns
 * the first type whose list matches. getResourceIcon turns such a type into an icon and falls back
 * to the undefined icon. The class holds only constants and static methods, and its private
 * constructor keeps it from being instantiated.
 */
package com.torvibex.tool.formats;

import com.torvibex.tool.resource.Resources;

import javax.swing.ImageIcon;

public final class GeoGroupTypes
{
    public static final String TYPE_VECTOR              = "vector";

    public static final String TYPE_POINTCLOUD     = "pointcloud";

    public static final String TYPE_MESH           = "mesh";

    public static final String TYPE_IMAGE          = "image";

    /**
     * getTypeFromFormat never returns this type or TYPE_DATABASE_BASED, and getResourceIcon has no
     * branch for either, so both get the undefined icon.
     */
    public static final String TYPE_FILE_BASED     = "file_based";

    public static final String TYPE_DATABASE_BASED = "database_based";

    /**
     * Type matching uses case-sensitive equals, so "Vector" gets the undefined icon. A null type
     * returns early with that icon instead of throwing on type.equals.
     */
    public static ImageIcon getResourceIcon(final String type)
    {
        ImageIcon result = null;

        if (type == null)
        {
            return Resources.getImageIcon("DSItem-Type-Undefined.gif");
        }

        if (type.equals(TYPE_VECTOR))
        {
            result = Resources.getImageIcon("DSItem-Type-Hybrid.gif");
        }
        else if (type.equals(TYPE_POINTCLOUD))
        {
            result = Resources.getImageIcon("DSItem-Type-PointCloud.gif");
        }
        else if (type.equals(TYPE_MESH))
        {
            result = Resources.getImageIcon("DSItem-Type-Mesh.png");
        }
        else if (type.equals(TYPE_IMAGE))
        {
            result = Resources.getImageIcon("DSItem-Type-Image.gif");
        }

        // Reached with a null result for any unmatched type, such as "file_based". Also reached if
        // a matched lookup yielded null, so the method does not return null for a matched type
        // whose icon lookup came back empty.
        if (result == null)
        {
            result = Resources.getImageIcon("DSItem-Type-Undefined.gif");
        }

        return result;
    }

    /**
     * Expects the extension without its dot: "shp" becomes ".shp" and returns TYPE_VECTOR. ".shp"
     * becomes "..shp", and "SHP" is compared case-sensitively, so both match nothing and return
     * null.
     */
    public static String getTypeFromFormat(final String format)
    {
        String formats[];
        int i;

        if (format == null)
        {
            return null;
        }

        formats =
            new String[]
                {
                    ".ovf", ".ovt", ".oxf", ".ovs", ".shp",
                    ".gpx", ".dwg", ".dxf", ".dgn", ".kml",
                    ".kmz", ".odb", ".owfs", ".geojson"
                };

        // Each list is scanned in order and the method returns on the first hit, so an extension
        // placed in two lists would resolve to the earlier type.
        for (i = 0; i < formats.length; i++)
        {
            if (formats[i].equals("." + format))
            {
                return TYPE_VECTOR;
            }
        }

        formats =
            new String[]
                {
                    ".opc"
                };

        for (i = 0; i < formats.length; i++)
        {
            if (formats[i].equals("." + format))
            {
                return TYPE_POINTCLOUD;
            }
        }

        formats =
            new String[]
                {
                    ".3dtiles", ".w3sm", ".obj", ".gltf",
                    ".glb"
                };

        for (i = 0; i < formats.length; i++)
        {
            if (formats[i].equals("." + format))
            {
                return TYPE_MESH;
            }
        }

        formats =
            new String[]
                {
                    ".omi", ".adf", ".dem", ".ers", ".flt",
                    ".hgt", ".img", ".rst", ".oif", ".bmp",
                    ".gif", ".jpg", ".png", ".sid", ".ecw",
                    ".jp2", ".tif", ".tiff", ".otm", ".owms",
                    ".owmts"
                };

        for (i = 0; i < formats.length; i++)
        {
            if (formats[i].equals("." + format))
            {
                return TYPE_IMAGE;
            }
        }

        // A null format and any extension found in no list both give null, not one of the type
        // constants.
        return null;
    }

    // ==========================================================
    // NO INSTANCE
    // ==========================================================

    private GeoGroupTypes()
    {
    }
}
