/*
 * Declares string constants for a set of project kinds, one group of constants per kind, and
 * gathers the dotted extensions of most groups into PROJECT_FORMATS. Within a group, several
 * prefixed constants share one stem but hold the same kind in different forms, so callers pick the
 * form they need by prefix. Every value is written out literally, with no lookup or derivation
 * logic. The class holds only constants, and its private constructor keeps it from being
 * instantiated.
 */
package com.torvibex.tool.formats;

public final class ProjectFormats
{
    /**
     * In each group, D_ holds a long name starting with "Meridian" and the bare stem holds the
     * extension with its dot. _ holds the same extension without the dot, and U_ holds a shorter
     * label. R_ holds a lowercase key starting with "ext_", and DIR_, where present, a lowercase
     * folder-style name. This group has no DIR_ constant.
     */
    public static final String D_MOMA         = "Meridian Mobile Mapping";
    public static final String MOMA           = ".moma";

    /**
     * This is the form GeoGroupTypes.getTypeFromFormat takes as its argument. Passing "moma" there
     * returns null, since ".moma" is in none of its lists.
     */
    public static final String _MOMA          = "moma";
    public static final String U_MOMA         = "Mapping";
    public static final String R_MOMA         = "ext_mapping";

    /**
     * Like MOMA, OMM and OCO, this group has no DIR_ constant.
     */
    public static final String D_OBLIQUE      = "Meridian Oblique";
    public static final String OBLIQUE        = ".oblique";

    public static final String _OBLIQUE       = "oblique";
    public static final String U_OBLIQUE      = "Oblique";
    public static final String R_OBLIQUE      = "ext_oblique";

    public static final String D_OMM          = "Meridian Moviemaker";
    public static final String OMM            = ".omm";

    public static final String _OMM           = "omm";
    public static final String U_OMM          = "Moviemaker";
    public static final String R_OMM          = "ext_moviemaker";

    public static final String D_OCO          = "Meridian Consolidation";
    public static final String OCO            = ".oco";

    public static final String _OCO           = "oco";
    public static final String U_OCO          = "Consolidation";
    public static final String R_OCO          = "ext_consolidation_source";

    /**
     * DIR_ values cannot be built from the U_ labels. Here "Template Extraction" becomes
     * "templateextraction" with the space dropped, while other groups such as OCC use underscores
     * instead, so each value must be copied exactly.
     */
    public static final String D_OTE     = "Meridian Template Extraction";
    public static final String OTE       = ".ote";

    public static final String _OTE      = "ote";
    public static final String U_OTE     = "Template Extraction";
    public static final String R_OTE     = "ext_template_extraction";
    public static final String DIR_OTE   = "templateextraction";

    public static final String D_OVL     = "Meridian Volumes";
    public static final String OVL       = ".ovl";

    public static final String _OVL      = "ovl";
    public static final String U_OVL     = "Volumes";
    public static final String R_OVL     = "ext_volumes";
    public static final String DIR_OVL   = "volumes";

    /**
     * This group has no DIR_ constant, so code that builds a folder from DIR_ has no value for it
     * here.
     */
    public static final String D_OMMTA       = "Meridian Mobile Mapping Trajectory Adjustment";
    public static final String OMMTA         = ".ommta";

    public static final String _OMMTA        = "ommta";
    public static final String U_OMMTA       = "Trajectory Adjustment";
    public static final String R_OMMTA       = "ext_trajectory_adjustment";

    public static final String D_OTO     = "Meridian Telco Operations";
    public static final String OTO       = ".oto";

    public static final String _OTO      = "oto";
    public static final String U_OTO     = "Telco";
    public static final String R_OTO     = "ext_telco";
    public static final String DIR_OTO   = "telco";

    public static final String D_OSP     = "Meridian Slopes";
    public static final String OSP       = ".osp";

    public static final String _OSP      = "osp";
    public static final String U_OSP     = "Slopes";
    public static final String R_OSP     = "ext_slopes";
    public static final String DIR_OSP   = "slopes";

    public static final String D_ORT     = "Meridian Rutting";
    public static final String ORT       = ".ort";

    public static final String _ORT      = "ort";
    public static final String U_ORT     = "Rutting";
    public static final String R_ORT     = "ext_rutting";
    public static final String DIR_ORT   = "rutting";

    public static final String D_OGC         = "Meridian Ghost Cleaning";
    public static final String OGC           = ".ogc";

    public static final String _OGC          = "ogc";
    public static final String U_OGC         = "Ghost Cleaning";
    public static final String R_OGC         = "ext_ghost_cleaning";
    public static final String DIR_OGC       = "ghostcleaning";

    public static final String D_OPR         = "Meridian Profiles";
    public static final String OPR           = ".opr";

    public static final String _OPR          = "opr";
    public static final String U_OPR         = "Profiles";
    /**
     * R_ keys do not always follow the stem or label. This group is labelled "Profiles" but its
     * key is "ext_cross_sections".
     */
    public static final String R_OPR         = "ext_cross_sections";
    public static final String DIR_OPR       = "profiles";

    public static final String D_OCL = "Meridian Contour Lines";
    public static final String OCL = ".ocl";

    public static final String _OCL = "ocl";
    public static final String U_OCL = "Contour Lines";
    public static final String R_OCL = "ext_contour_lines";
    public static final String DIR_OCL = "contourlines";

    /**
     * The R_ key here adds "feature" beyond the label, and the group has no DIR_ constant.
     */
    public static final String D_OAE         = "Meridian Automated Extraction";
    public static final String OAE           = ".oae";

    public static final String _OAE          = "oae";
    public static final String U_OAE         = "Automated Extraction";
    public static final String R_OAE         = "ext_automated_feature_extraction";

    /**
     * The extension strings of this group are ".occ" and "occ". The ".ocd" extension belongs to
     * OCD_2 further down, which has its own R_ and DIR_ values.
     */
    public static final String D_OCD     = "Meridian Clash Detection";
    public static final String OCD       = ".occ";

    public static final String _OCD      = "occ";
    public static final String U_OCD     = "Clash Detection";
    public static final String R_OCD     = "ext_clash_detection";
    public static final String DIR_OCD   = "clashdetection";

    /**
     * This group and the OIC group declare no dotted extension and no _ constant, which is why
     * neither appears in PROJECT_FORMATS.
     */
    public static final String D_OIP = "Meridian Image Pixel Detection";

    public static final String U_OIP = "Image Annotations to Objects";
    public static final String R_OIP = "ext_image_pixel_detection";
    public static final String DIR_OIP = "image_pixel_detection";

    /**
     * D_OCD_2 and U_OCD_2 hold the same text as D_OCD and U_OCD, so only the extension, R_ and
     * DIR_ values tell the two groups apart.
     */
    public static final String D_OCD_2 = "Meridian Clash Detection";
    public static final String OCD_2 = ".ocd";

    public static final String _OCD_2 = "ocd";
    public static final String U_OCD_2 = "Clash Detection";
    public static final String R_OCD_2 = "ext_clash_detection2";
    public static final String DIR_OCD_2 = "clash_detection";

    public static final String D_OCC     = "Meridian Clearance Checker";
    public static final String OCC       = ".occ";

    public static final String _OCC      = "occ";
    public static final String U_OCC     = "Clearance Checker";
    public static final String R_OCC     = "ext_clearance_checker";
    public static final String DIR_OCC   = "clearance_checker";

    public static final String D_DELIVERY     = "Meridian Delivery";
    /**
     * Uses the generic ".xml" extension, is left out of PROJECT_FORMATS, and has no DIR_ constant.
     */
    public static final String DELIVERY       = ".xml";

    public static final String _DELIVERY      = "xml";
    public static final String U_DELIVERY     = "Delivery";
    public static final String R_DELIVERY     = "ext_delivery";

    public static final String D_OTR     = "Meridian Trees";
    public static final String OTR       = ".otr";

    public static final String _OTR      = "otr";
    public static final String U_OTR     = "Trees";
    public static final String R_OTR     = "ext_trees";
    public static final String DIR_OTR   = "trees";

    public static final String D_OPO     = "Meridian Poles";
    public static final String OPO       = ".opo";

    public static final String _OPO      = "opo";
    public static final String U_OPO     = "Poles";
    public static final String R_OPO     = "ext_poles";
    public static final String DIR_OPO   = "poles";

    public static final String D_OTS     = "Meridian Traffic Signs";
    public static final String OTS       = ".ots";

    public static final String _OTS      = "ots";
    public static final String U_OTS     = "Traffic Signs";
    public static final String R_OTS     = "ext_traffic_signs";
    public static final String DIR_OTS   = "trafficsigns";

    /**
     * The U_ label drops the "2D" found in D_OIT, while the R_ and DIR_ values keep a "2d"/"2ds"
     * form.
     */
    public static final String D_OIT = "Meridian Intensity Template 2D";
    public static final String OIT = ".oit";

    public static final String _OIT = "oit";
    public static final String U_OIT = "Intensity Template";
    public static final String R_OIT = "ext_template_2d";
    public static final String DIR_OIT = "template_2ds";

    public static final String D_ORA = "Meridian Rails";
    public static final String ORA = ".ora";

    public static final String _ORA = "ora";
    public static final String U_ORA = "Rails";
    public static final String R_ORA = "ext_rails";
    public static final String DIR_ORA = "rails";

    public static final String D_OPCC = "Meridian Point Cloud Change";
    public static final String OPCC = ".opcc";

    public static final String _OPCC = "opcc";
    public static final String U_OPCC = "Point Cloud Change";
    public static final String R_OPCC = "ext_point_cloud_change";
    public static final String DIR_OPCC = "point_cloud_change";

    /**
     * The U_ label here does not share the wording of D_OIC.
     */
    public static final String D_OIC = "Meridian Image Coverage";
    public static final String U_OIC = "Point Cloud Image Coverage";
    public static final String R_OIC = "ext_image_coverage";
    public static final String DIR_OIC = "image_coverage";

    public static final String D_ORE = "Meridian Reflectors";
    public static final String ORE = ".ore";

    public static final String _ORE = "ore";
    public static final String U_ORE = "Reflectors";
    public static final String R_ORE = "ext_reflectors";
    public static final String DIR_ORE = "reflectors";

    public static final String D_OLOS = "Meridian Line Of Sight";
    public static final String OLOS = ".olos";

    public static final String _OLOS = "olos";
    public static final String U_OLOS = "Line Of Sight";
    public static final String R_OLOS = "ext_line_of_sight";
    public static final String DIR_OLOS = "line_of_sight";

    /**
     * Lists 24 dotted extensions in the order their groups are declared. DELIVERY, OCD_2 and the
     * two groups with no extension constant are not included, so a check against this array treats
     * ".xml" and ".ocd" as non-project files.
     */
    public static final String[] PROJECT_FORMATS =
        new String[]
            {
                MOMA,
                OBLIQUE,
                OMM,
                OCO,
                OTE,
                OVL,
                OMMTA,
                OTO,
                OSP,
                ORT,
                OGC,
                OPR,
                OCL,
                OAE,
                OCD,
                OCC,
                OTR,
                OPO,
                OTS,
                OIT,
                ORA,
                OPCC,
                ORE,
                OLOS
            };

    // ==========================================================
    // NO INSTANCE
    // ==========================================================

    private ProjectFormats()
    {
    }
}
