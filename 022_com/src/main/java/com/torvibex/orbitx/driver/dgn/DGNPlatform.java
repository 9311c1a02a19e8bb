/*
 * Holds the numeric codes of DGN element types as constants and maps a code back to its constant
 * name for log messages. The model reader compares each listed element's ElementType against three
 * of these codes and passes other codes to describeElementType when warning and when printing its
 * per-model overview.
 */
package com.torvibex.orbitx.driver.dgn;

/**
 * The DGN element type constants.
 */
@SuppressWarnings("UnusedDeclaration")
public final class DGNPlatform {

/** The "CELL_HEADER_ELM" */
public static final int ET_CELL_HEADER_ELM  = 2;
/** The "LINE_ELM" */
public static final int ET_LINE_ELM         = 3;
/** The "LINE_STRING_ELM" */
public static final int ET_LINE_STRING_ELM  = 4;
/** The "GROUP_DATA_ELM" */
public static final int ET_GROUP_DATA_ELM   = 5;
/** The "SHAPE_ELM" */
public static final int ET_SHAPE_ELM        = 6;
/** The "TEXT_NODE_ELM" */
public static final int ET_TEXT_NODE_ELM    = 7;
/** The "DIG_SETDATA_ELM" */
public static final int ET_DIG_SETDATA_ELM  = 8;
/** The "DGNFIL_HEADER_ELM" */
public static final int ET_DGNFIL_HEADER_ELM = 9;
/** The "LEV_SYM_ELM" */
public static final int ET_LEV_SYM_ELM      = 10;
/** The "CURVE_ELM" */
public static final int ET_CURVE_ELM        = 11;
/** The "CMPLX_STRING_ELM" */
public static final int ET_CMPLX_STRING_ELM = 12;
/** The "CMPLX_SHAPE_ELM" */
public static final int ET_CMPLX_SHAPE_ELM  = 14;
/** The "ELLIPSE_ELM" */
public static final int ET_ELLIPSE_ELM      = 15;
/** The "ARC_ELM" */
public static final int ET_ARC_ELM          = 16;
/** The "TEXT_ELM" */
public static final int ET_TEXT_ELM         = 17;
/** The "SURFACE_ELM" */
public static final int ET_SURFACE_ELM      = 18;
/** The "SOLID_ELM" */
public static final int ET_SOLID_ELM        = 19;
/** The "BSPLINE_POLE_ELM" */
public static final int ET_BSPLINE_POLE_ELM = 21;
/** The "POINT_STRING_ELM" */
public static final int ET_POINT_STRING_ELM = 22;
/** The "CONE_ELM" */
public static final int ET_CONE_ELM         = 23;
/** The "BSPLINE_SURFACE_ELM" */
public static final int ET_BSPLINE_SURFACE_ELM = 24;
/** The "BSURF_BOUNDARY_ELM" */
public static final int ET_BSURF_BOUNDARY_ELM = 25;
/** The "BSPLINE_KNOT_ELM" */
public static final int ET_BSPLINE_KNOT_ELM = 26;
/** The "BSPLINE_CURVE_ELM" */
public static final int ET_BSPLINE_CURVE_ELM = 27;
/** The "BSPLINE_WEIGHT_ELM" */
public static final int ET_BSPLINE_WEIGHT_ELM = 28;
/** The "DIMENSION_ELM" */
public static final int ET_DIMENSION_ELM = 33;
/** The "SHAREDCELL_DEF_ELM" */
public static final int ET_SHAREDCELL_DEF_ELM = 34;
/** The "SHARED_CELL_ELM" */
public static final int ET_SHARED_CELL_ELM = 35;
/** The "MULTILINE_ELM" */
public static final int ET_MULTILINE_ELM = 36;
/** The "ATTRIBUTE_ELM" */
public static final int ET_ATTRIBUTE_ELM = 37;
/** The "DGNSTORE_COMP" */
public static final int ET_DGNSTORE_COMP = 38;
/** The "DGNSTORE_HDR" */
public static final int ET_DGNSTORE_HDR = 39;
/** The "TYPE44_ELM" */
public static final int ET_TYPE44_ELM = 44;
/** The "MICROSTATION_ELM" */
public static final int ET_MICROSTATION_ELM = 66;
/** The "RASTER_HDR" */
public static final int ET_RASTER_HDR = 87;
/** The "RASTER_COMP" */
public static final int ET_RASTER_COMP = 88;
/** The "RASTER_REFERENCE_ELM" */
public static final int ET_RASTER_REFERENCE_ELM = 90;
/** The "RASTER_REFERENCE_COMP" */
public static final int ET_RASTER_REFERENCE_COMP = 91;
/** The "RASTER_HIERARCHY_ELM" */
public static final int ET_RASTER_HIERARCHY_ELM = 92;
/** The "RASTER_HIERARCHY_COMP" */
public static final int ET_RASTER_HIERARCHY_COMP = 93;
/** The "RASTER_FRAME_ELM" */
public static final int ET_RASTER_FRAME_ELM = 94;
/** The "TABLE_ENTRY_ELM" */
public static final int ET_TABLE_ENTRY_ELM = 95;
/** The "TABLE_ELM" */
public static final int ET_TABLE_ELM = 96;
/** The "VIEW_GROUP_ELM" */
public static final int ET_VIEW_GROUP_ELM = 97;
/** The "VIEW_ELM" */
public static final int ET_VIEW_ELM = 98;
/** The "LEVEL_MASK_ELM" */
public static final int ET_LEVEL_MASK_ELM = 99;
/** The "REFERENCE_ATTACH_ELM" */
public static final int ET_REFERENCE_ATTACH_ELM = 100;

    /**
     * The private constructor keeps this constant holder from being instantiated; all members are
     * static.
     */
    private DGNPlatform() {
        // Cannot be instanciated
    }

    /**
     * Returns the constant's name without its ET_ prefix for a known code, found by testing each
     * constant in turn; because every code is distinct, the order of the tests does not change the
     * result, and codes not defined here fall through to the last line.
     */
    public static String describeElementType(int elementType) {
        // Cell headers (2) are the lowest code here; 0, 1 and negatives take the fallback.
        if(elementType == ET_CELL_HEADER_ELM) return "CELL_HEADER_ELM";
        // LINE_ELM (3) has a name but is not among the types the model reader converts, so plain
        // line elements are logged there as unsupported.
        if(elementType == ET_LINE_ELM) return "LINE_ELM";
        // Line strings, shapes (502) and point strings (516) are the three codes the model reader
        // turns into geometry; every other code, listed or not, ends up counted as unsupported
        // there.
        if(elementType == ET_LINE_STRING_ELM) return "LINE_STRING_ELM";
        if(elementType == ET_GROUP_DATA_ELM) return "GROUP_DATA_ELM";
        if(elementType == ET_SHAPE_ELM) return "SHAPE_ELM";
        if(elementType == ET_TEXT_NODE_ELM) return "TEXT_NODE_ELM";
        if(elementType == ET_DIG_SETDATA_ELM) return "DIG_SETDATA_ELM";
        if(elementType == ET_DGNFIL_HEADER_ELM) return "DGNFIL_HEADER_ELM";
        if(elementType == ET_LEV_SYM_ELM) return "LEV_SYM_ELM";
        if(elementType == ET_CURVE_ELM) return "CURVE_ELM";
        // Codes 12 and 14 are both defined but 13 is not, so 13 gets the fallback text.
        if(elementType == ET_CMPLX_STRING_ELM) return "CMPLX_STRING_ELM";
        if(elementType == ET_CMPLX_SHAPE_ELM) return "CMPLX_SHAPE_ELM";
        // Ellipse, arc and the curve codes are named only; the model reader builds no geometry for
        // them.
        if(elementType == ET_ELLIPSE_ELM) return "ELLIPSE_ELM";
        if(elementType == ET_ARC_ELM) return "ARC_ELM";
        if(elementType == ET_TEXT_ELM) return "TEXT_ELM";
        if(elementType == ET_SURFACE_ELM) return "SURFACE_ELM";
        if(elementType == ET_SOLID_ELM) return "SOLID_ELM";
        if(elementType == ET_BSPLINE_POLE_ELM) return "BSPLINE_POLE_ELM";
        if(elementType == ET_POINT_STRING_ELM) return "POINT_STRING_ELM";
        if(elementType == ET_CONE_ELM) return "CONE_ELM";
        if(elementType == ET_BSPLINE_SURFACE_ELM) return "BSPLINE_SURFACE_ELM";
        if(elementType == ET_BSURF_BOUNDARY_ELM) return "BSURF_BOUNDARY_ELM";
        if(elementType == ET_BSPLINE_KNOT_ELM) return "BSPLINE_KNOT_ELM";
        if(elementType == ET_BSPLINE_CURVE_ELM) return "BSPLINE_CURVE_ELM";
        if(elementType == ET_BSPLINE_WEIGHT_ELM) return "BSPLINE_WEIGHT_ELM";
        // The codes jump from 28 to 33 here; 29 to 32 are not defined and so are described by the
        // fallback, as is 20.
        if(elementType == ET_DIMENSION_ELM) return "DIMENSION_ELM";
        if(elementType == ET_SHAREDCELL_DEF_ELM) return "SHAREDCELL_DEF_ELM";
        if(elementType == ET_SHARED_CELL_ELM) return "SHARED_CELL_ELM";
        if(elementType == ET_MULTILINE_ELM) return "MULTILINE_ELM";
        if(elementType == ET_ATTRIBUTE_ELM) return "ATTRIBUTE_ELM";
        if(elementType == ET_DGNSTORE_COMP) return "DGNSTORE_COMP";
        if(elementType == ET_DGNSTORE_HDR) return "DGNSTORE_HDR";
        if(elementType == ET_TYPE44_ELM) return "TYPE44_ELM";
        // Code 66 stands alone between 44 and 87; no code from 45 to 65 or 67 to 86 has a name
        // here.
        if(elementType == ET_MICROSTATION_ELM) return "MICROSTATION_ELM";
        if(elementType == ET_RASTER_HDR) return "RASTER_HDR";
        // Raster codes run 87, 88, then 90 to 94; 89 is not defined.
        if(elementType == ET_RASTER_COMP) return "RASTER_COMP";
        if(elementType == ET_RASTER_REFERENCE_ELM) return "RASTER_REFERENCE_ELM";
        if(elementType == ET_RASTER_REFERENCE_COMP) return "RASTER_REFERENCE_COMP";
        if(elementType == ET_RASTER_HIERARCHY_ELM) return "RASTER_HIERARCHY_ELM";
        if(elementType == ET_RASTER_HIERARCHY_COMP) return "RASTER_HIERARCHY_COMP";
        if(elementType == ET_RASTER_FRAME_ELM) return "RASTER_FRAME_ELM";
        // 95 to 100 form a contiguous block of table, view, level-mask and reference-attach codes.
        if(elementType == ET_TABLE_ENTRY_ELM) return "TABLE_ENTRY_ELM";
        if(elementType == ET_TABLE_ELM) return "TABLE_ELM";
        if(elementType == ET_VIEW_GROUP_ELM) return "VIEW_GROUP_ELM";
        if(elementType == ET_VIEW_ELM) return "VIEW_ELM";
        if(elementType == ET_LEVEL_MASK_ELM) return "LEVEL_MASK_ELM";
        // 100 is the highest defined code; anything larger is unnamed.
        if(elementType == ET_REFERENCE_ATTACH_ELM) return "REFERENCE_ATTACH_ELM";
        // Unknown codes become a question mark followed by the number, e.g. 13 gives "?13" and 0
        // gives "?0", so log lines still show the raw type.
        return "?" + elementType;
    }

}
