/*
 * Maps file extensions and data-type identifiers to descriptions, classifications and extension
 * lists, using a table of string constants and lookup methods over that table. Each format is a
 * group of constants: a description (D_), a dotted extension, an undotted extension with a leading
 * underscore, and for catalogued data types an identifier (DT_), a classification (C_) and an
 * array of undotted extensions (E_). Most extension lookups compare case-insensitively against the
 * undotted form, but hasCorrespondingFiles and isFormatWithSingleFiles expect the leading dot. The
 * data-type methods feed each other: getLabel joins getDescriptionWithDataType with
 * getExtensionsWithDataType, and isFormatWithSingleFiles walks the extension arrays through
 * hasExtensionOfDataType. The only shared state is the public constant arrays.
 */
package com.torvibex.tool.formats;

import com.torvibex.tool.Strings;

/**
 * Every member is static, and the private constructor near the end prevents instances, so callers
 * use the methods and constants through the class name.
 */
public final class GeoDataFormats
{
  /**
   * Takes an extension without its dot and accepts seven of them, ignoring case: "OVF" gives true,
   * but ".ovf" gives false because the dotted form never equals any undotted constant.
   */
  static public boolean isOrbitStorageFormat(String ext)
  {
    // Without this guard the first equalsIgnoreCase call would be made on null and throw a
    // NullPointerException, so null is treated as an unknown extension.
    if (ext==null) return false;

    // The checks are independent and each returns at once, so their order only affects speed;
    // adding an extension means adding one more line before the final return.
    if (ext.equalsIgnoreCase(_OVF)) return true;
    if (ext.equalsIgnoreCase(_OVT)) return true;
    if (ext.equalsIgnoreCase(_OMI)) return true;
    if (ext.equalsIgnoreCase(_OPC)) return true;
    if (ext.equalsIgnoreCase(_OXF)) return true;
    if (ext.equalsIgnoreCase(_DGN)) return true;
    if (ext.equalsIgnoreCase(_GEOJSON)) return true;
    return false;
  }

  /**
   * Accepts the undotted "dxf" or "csv" in any case. Both also have entries in getDescription, so
   * a caller can describe them even though this method marks them apart.
   */
  public static boolean isExportOnly(String ext)
  {
    // A null extension is reported as not export-only, the same result as an extension that is not
    // listed.
    if (ext==null) return false;

    if (ext.equalsIgnoreCase(_DXF)) return true;
    if (ext.equalsIgnoreCase(_CSV)) return true;
    return false;
  }

  /**
   * Unlike its neighbours, this method compares against the dotted constants, so ".omi" or ".OPC"
   * gives true while the bare "omi" gives false. Callers must pass the extension with its dot.
   */
  static public boolean hasCorrespondingFiles(String ext)
  {
    // Null is answered with false before any comparison, which keeps equalsIgnoreCase from being
    // called on a null receiver.
    if (ext==null) return false;

    if (ext.equalsIgnoreCase(OMI)) return true;
    if (ext.equalsIgnoreCase(OPC)) return true;
    if (ext.equalsIgnoreCase(OVT)) return true;
    if (ext.equalsIgnoreCase(OVF)) return true;
    return false;
  }

  /**
   * Looks up a display text for an undotted extension, ignoring case, and returns the first match.
   * For example, "TIFF" gives D_TIFF while "tif" gives the different text D_TIF. Extensions that
   * are declared as constants but not tested here, such as "ply", "3sm" or "slpk", fall through to
   * null, even though getDescriptionWithDataType("PLY") does return a description.
   */
  static public String getDescription(String ext)
  {
    // Null input gives null output, the same as an unlisted extension, so callers cannot tell the
    // two cases apart.
    if (ext==null) return null;

    // Each key appears only once in the chain, so the order of the checks does not change any
    // result; the blank lines only group related formats.
    if (ext.equalsIgnoreCase(_OVF)) return D_OVF;
    if (ext.equalsIgnoreCase(_OVFT)) return D_OVFT;
    if (ext.equalsIgnoreCase(_OVT)) return D_OVT;
    if (ext.equalsIgnoreCase(_OXF)) return D_OXF;
    if (ext.equalsIgnoreCase(_OVS)) return D_OVS;

    if (ext.equalsIgnoreCase(_SHP)) return D_SHP;
    if (ext.equalsIgnoreCase(_SHP2)) return D_SHP2;
    if (ext.equalsIgnoreCase(_GPX)) return D_GPX;
    if (ext.equalsIgnoreCase(_DWG)) return D_DWG;
    if (ext.equalsIgnoreCase(_DXF)) return D_DXF;
    if (ext.equalsIgnoreCase(_DGN)) return D_DGN;
    if (ext.equalsIgnoreCase(_KML)) return D_KML;
    if (ext.equalsIgnoreCase(_KMZ)) return D_KMZ;

    // The "odb" and "owfs" keys are matched like file extensions, although their constants are
    // declared the same way as every other format.
    if (ext.equalsIgnoreCase(_ODB)) return D_ODB;
    if (ext.equalsIgnoreCase(_OWFS)) return D_OWFS;

    if (ext.equalsIgnoreCase(_OPC)) return D_OPC;
    if (ext.equalsIgnoreCase(_OPCMR)) return D_OPCMR;
    if (ext.equalsIgnoreCase(_OCP)) return D_OCP;
    if (ext.equalsIgnoreCase(_OPD)) return D_OPD;
    if (ext.equalsIgnoreCase(_OPS)) return D_OPS;
    if (ext.equalsIgnoreCase(_OPA)) return D_OPA;

    // The point-cloud group: "las" and "laz" also exist as data types, and
    // getDescriptionWithDataType returns the same D_LAS and D_LAZ texts for them.
    if (ext.equalsIgnoreCase(_E57)) return D_E57;
    if (ext.equalsIgnoreCase(_LAS)) return D_LAS;
    if (ext.equalsIgnoreCase(_LAZ)) return D_LAZ;
    if (ext.equalsIgnoreCase(_PTS)) return D_PTS;
    if (ext.equalsIgnoreCase(_XYZ)) return D_XYZ;
    if (ext.equalsIgnoreCase(_POD)) return D_POD;

    // "w3sm" and "3dtiles" get descriptions here; getDataTypeWithCatalogResource maps the same two
    // extensions to the RealityMesh3DTiles and Cesium3DTiles data types.
    if (ext.equalsIgnoreCase(_W3SM)) return D_W3SM;
    if (ext.equalsIgnoreCase(_TILES3D)) return D_TILES3D;
    if (ext.equalsIgnoreCase(_OBJ)) return D_OBJ;
    if (ext.equalsIgnoreCase(_STL)) return D_STL;
    if (ext.equalsIgnoreCase(_GLTF)) return D_GLTF;
    if (ext.equalsIgnoreCase(_GLB)) return D_GLB;
    if (ext.equalsIgnoreCase(_B3DM)) return D_B3DM;

    if (ext.equalsIgnoreCase(_GML)) return D_GML;

    if (ext.equalsIgnoreCase(_OMI)) return D_OMI;
    if (ext.equalsIgnoreCase(_ADF)) return D_ADF;
    if (ext.equalsIgnoreCase(_DEM)) return D_DEM;
    if (ext.equalsIgnoreCase(_ERS)) return D_ERS;
    if (ext.equalsIgnoreCase(_FLT)) return D_FLT;
    if (ext.equalsIgnoreCase(_HDR)) return D_HDR;
    if (ext.equalsIgnoreCase(_HGT)) return D_HGT;
    if (ext.equalsIgnoreCase(_IMG)) return D_IMG;
    if (ext.equalsIgnoreCase(_RST)) return D_RST;
    if (ext.equalsIgnoreCase(_RDC)) return D_RDC;
    if (ext.equalsIgnoreCase(_OIF)) return D_OIF;

    if (ext.equalsIgnoreCase(_BMP)) return D_BMP;
    if (ext.equalsIgnoreCase(_GIF)) return D_GIF;
    if (ext.equalsIgnoreCase(_JPG)) return D_JPG;
    // "jpg" and "jpeg" return different description constants, so a caller that compares
    // descriptions treats them as two formats.
    if (ext.equalsIgnoreCase(_JPEG)) return D_JPEG;
    if (ext.equalsIgnoreCase(_PNG)) return D_PNG;
    if (ext.equalsIgnoreCase(_SID)) return D_SID;
    if (ext.equalsIgnoreCase(_ECW)) return D_ECW;
    if (ext.equalsIgnoreCase(_JP2)) return D_JP2;
    if (ext.equalsIgnoreCase(_TIF)) return D_TIF;
    if (ext.equalsIgnoreCase(_TIFF)) return D_TIFF;

    if (ext.equalsIgnoreCase(_OTM)) return D_OTM;
    if (ext.equalsIgnoreCase(_OWMS)) return D_OWMS;
    if (ext.equalsIgnoreCase(_OWMTS)) return D_OWMTS;

    if (ext.equalsIgnoreCase(_OAF)) return D_OAF;
    if (ext.equalsIgnoreCase(_OCF)) return D_OCF;
    if (ext.equalsIgnoreCase(_OCR)) return D_OCR;
    if (ext.equalsIgnoreCase(_OGW)) return D_OGW;
    if (ext.equalsIgnoreCase(_OEW)) return D_OEW;
    if (ext.equalsIgnoreCase(_OLG)) return D_OLG;
    if (ext.equalsIgnoreCase(_OMR)) return D_OMR;
    if (ext.equalsIgnoreCase(_OAR)) return D_OAR;
    if (ext.equalsIgnoreCase(_OOL)) return D_OOL;
    if (ext.equalsIgnoreCase(_OPL)) return D_OPL;
    if (ext.equalsIgnoreCase(_OQF)) return D_OQF;
    if (ext.equalsIgnoreCase(_OOP)) return D_OOP;
    if (ext.equalsIgnoreCase(_OOG)) return D_OOG;
    if (ext.equalsIgnoreCase(_OGP)) return D_OGP;
    if (ext.equalsIgnoreCase(_ORD)) return D_ORD;
    if (ext.equalsIgnoreCase(_OSF)) return D_OSF;
    if (ext.equalsIgnoreCase(_OSL)) return D_OSL;
    if (ext.equalsIgnoreCase(_OHM)) return D_OHM;
    if (ext.equalsIgnoreCase(_OMP)) return D_OMP;
    if (ext.equalsIgnoreCase(_OPF)) return D_OPF;
    if (ext.equalsIgnoreCase(_OTI)) return D_OTI;
    if (ext.equalsIgnoreCase(_OID)) return D_OID;
    if (ext.equalsIgnoreCase(_ODP)) return D_ODP;
    if (ext.equalsIgnoreCase(_ORA)) return D_ORA;

    if (ext.equalsIgnoreCase(_O3M)) return D_O3M;
    if (ext.equalsIgnoreCase(_O3A)) return D_O3A;
    if (ext.equalsIgnoreCase(_O3F)) return D_O3F;
    if (ext.equalsIgnoreCase(_OIW)) return D_OIW;
    if (ext.equalsIgnoreCase(_GEO)) return D_GEO;
    if (ext.equalsIgnoreCase(_BPW)) return D_BPW;
    if (ext.equalsIgnoreCase(_GFW)) return D_GFW;
    if (ext.equalsIgnoreCase(_JGW)) return D_JGW;
    if (ext.equalsIgnoreCase(_PGW)) return D_PGW;
    if (ext.equalsIgnoreCase(_SDW)) return D_SDW;
    if (ext.equalsIgnoreCase(_FTW)) return D_FTW;
    if (ext.equalsIgnoreCase(_SHX)) return D_SHX;
    if (ext.equalsIgnoreCase(_DBF)) return D_DBF;
    if (ext.equalsIgnoreCase(_CPG)) return D_CPG;
    if (ext.equalsIgnoreCase(_CSV)) return D_CSV;
    if (ext.equalsIgnoreCase(_TXT)) return D_TXT;
    if (ext.equalsIgnoreCase(_INI)) return D_INI;
    if (ext.equalsIgnoreCase(_PRJ)) return D_PRJ;
    if (ext.equalsIgnoreCase(_JSON)) return D_JSON;
    if (ext.equalsIgnoreCase(_GEOJSON)) return D_GEOJSON;
    if (ext.equalsIgnoreCase(_XML)) return D_XML;
    if (ext.equalsIgnoreCase(_PDF)) return D_PDF;
    if (ext.equalsIgnoreCase(_ZIP)) return D_ZIP;
    if (ext.equalsIgnoreCase(_JAR)) return D_JAR;
    if (ext.equalsIgnoreCase(_LOG)) return D_LOG;
    // "htm" and "html" reach different constants, but D_HTM and D_HTML hold identical text, so a
    // caller sees the same description for both.
    if (ext.equalsIgnoreCase(_HTM)) return D_HTM;
    if (ext.equalsIgnoreCase(_HTML)) return D_HTML;

    // Reached for any extension not listed above, including "wbmp", "ktx", "swf", "i3s" and "tmp",
    // which have constants but no check here.
    return null;
  }

  /**
   * Matches a data-type identifier (the DT_ value, not the extension) ignoring case. For example,
   * "obj" or "OBJ" gives D_OBJ. The point-cloud type is keyed by DT_POD, whose value is
   * "PointCloud", so "pointcloud" gives D_POD while "POD" falls through to the fallback text.
   */
  static public String getDescriptionWithDataType(String dataType)
  {
    // Null returns null here, while an unrecognised non-null type returns a fixed text, so the two
    // cases give different results.
    if (dataType==null) return null;

    if (dataType.equalsIgnoreCase(DT_3SM)) return D_3SM;
    // D_RealityMesh3DTiles holds the same text as D_W3SM, so this type and the "w3sm" extension
    // get the same wording from the two lookup methods.
    if (dataType.equalsIgnoreCase(DT_RealityMesh3DTiles)) return D_RealityMesh3DTiles;
    if (dataType.equalsIgnoreCase(DT_3MX)) return D_3MX;
    if (dataType.equalsIgnoreCase(DT_Cesium3DTiles)) return D_Cesium3DTiles;
    if (dataType.equalsIgnoreCase(DT_LodTree)) return D_LodTree;
    if (dataType.equalsIgnoreCase(DT_SLPK)) return D_SLPK;
    if (dataType.equalsIgnoreCase(DT_FBX)) return D_FBX;
    if (dataType.equalsIgnoreCase(DT_OBJ)) return D_OBJ;
    if (dataType.equalsIgnoreCase(DT_GLTF)) return D_GLTF;
    if (dataType.equalsIgnoreCase(DT_GLB)) return D_GLB;


    // OMR and OAR are recognised here and in the other data-type lookups, but they are absent from
    // getDataTypesAllResources and getDataTypesAnyResource.
    if (dataType.equalsIgnoreCase(DT_OMR)) return D_OMR;
    if (dataType.equalsIgnoreCase(DT_OAR)) return D_OAR;
    if (dataType.equalsIgnoreCase(DT_OMI)) return D_OMI;
    if (dataType.equalsIgnoreCase(DT_OVF)) return D_OVF;
    if (dataType.equalsIgnoreCase(DT_OVT)) return D_OVT;

    if (dataType.equalsIgnoreCase(DT_TSM)) return D_TSM;
    if (dataType.equalsIgnoreCase(DT_Terrain3DTiles)) return D_Terrain3DTiles;
    // DT_POD is "PointCloud", not "POD", so a type name built from the extension does not match
    // this line.
    if (dataType.equalsIgnoreCase(DT_POD)) return D_POD;
    if (dataType.equalsIgnoreCase(DT_OPC)) return D_OPC;
    if (dataType.equalsIgnoreCase(DT_LAS)) return D_LAS;
    if (dataType.equalsIgnoreCase(DT_LAZ)) return D_LAZ;
    if (dataType.equalsIgnoreCase(DT_PLY)) return D_PLY;

    if (dataType.equalsIgnoreCase(DT_OrthophotoDSM)) return D_OrthophotoDSM;
    if (dataType.equalsIgnoreCase(DT_CCImageCollection)) return D_CCImageCollection;
    if (dataType.equalsIgnoreCase(DT_Unstructured)) return D_Unstructured;

    // Unknown identifiers get this text rather than null; getLabel passes it through unchanged
    // because such types also have no extension list.
    return "Unknown description";
  }

  /**
   * Returns one of three classification texts, "Model", "Imagery" or "Undefined", with some types
   * sharing a constant by reference: C_RealityMesh3DTiles is C_3SM, C_Terrain3DTiles is
   * C_Cesium3DTiles, and C_CCImageCollection is C_OMI. Unlike getDescriptionWithDataType, an
   * unknown type returns null here.
   */
  static public String getClassificationWithDataType(String dataType)
  {
    if (dataType==null) return null;

    if (dataType.equalsIgnoreCase(DT_3SM)) return C_3SM;
    if (dataType.equalsIgnoreCase(DT_RealityMesh3DTiles)) return C_RealityMesh3DTiles;
    if (dataType.equalsIgnoreCase(DT_3MX)) return C_3MX;
    if (dataType.equalsIgnoreCase(DT_Cesium3DTiles)) return C_Cesium3DTiles;
    if (dataType.equalsIgnoreCase(DT_LodTree)) return C_LodTree;
    if (dataType.equalsIgnoreCase(DT_SLPK)) return C_SLPK;
    if (dataType.equalsIgnoreCase(DT_FBX)) return C_FBX;
    if (dataType.equalsIgnoreCase(DT_OBJ)) return C_OBJ;
    if (dataType.equalsIgnoreCase(DT_GLTF)) return C_GLTF;
    if (dataType.equalsIgnoreCase(DT_GLB)) return C_GLB;
    if (dataType.equalsIgnoreCase(DT_OMR)) return C_OMR;
    if (dataType.equalsIgnoreCase(DT_OAR)) return C_OAR;
    if (dataType.equalsIgnoreCase(DT_OMI)) return C_OMI;
    if (dataType.equalsIgnoreCase(DT_OVF)) return C_OVF;
    if (dataType.equalsIgnoreCase(DT_OVT)) return C_OVT;
    if (dataType.equalsIgnoreCase(DT_TSM)) return C_TSM;
    if (dataType.equalsIgnoreCase(DT_Terrain3DTiles)) return C_Terrain3DTiles;
    if (dataType.equalsIgnoreCase(DT_POD)) return C_POD;
    if (dataType.equalsIgnoreCase(DT_OPC)) return C_OPC;
    if (dataType.equalsIgnoreCase(DT_LAS)) return C_LAS;
    if (dataType.equalsIgnoreCase(DT_LAZ)) return C_LAZ;
    if (dataType.equalsIgnoreCase(DT_PLY)) return C_PLY;
    if (dataType.equalsIgnoreCase(DT_OrthophotoDSM)) return C_OrthophotoDSM;
    if (dataType.equalsIgnoreCase(DT_CCImageCollection)) return C_CCImageCollection;
    // Unstructured is a known type whose classification is "Undefined", so a non-null result
    // confirms the identifier was recognised.
    if (dataType.equalsIgnoreCase(DT_Unstructured)) return C_Unstructured;

    return null;
  }


  /**
   * Returns the undotted extensions for a data type. The array returned is the shared public
   * constant itself, so anything written into it is seen by every later lookup and by
   * hasExtensionOfDataType and getLabel. Null comes back for null input, for unknown types, and
   * for Unstructured, whose E_Unstructured is null.
   */
  static public String []  getExtensionsWithDataType(String dataType)
  {
    if (dataType==null) return null;

    // Several types share extensions: 3SM and TSM both list "3sm", and RealityMesh3DTiles,
    // Cesium3DTiles and Terrain3DTiles all list "json". A reverse lookup from extension to type
    // therefore cannot pick one of them uniquely.
    if (dataType.equalsIgnoreCase(DT_3SM)) return E_3SM;
    if (dataType.equalsIgnoreCase(DT_RealityMesh3DTiles)) return E_RealityMesh3DTiles;
    if (dataType.equalsIgnoreCase(DT_3MX)) return E_3MX;
    if (dataType.equalsIgnoreCase(DT_Cesium3DTiles)) return E_Cesium3DTiles;
    if (dataType.equalsIgnoreCase(DT_LodTree)) return E_LodTree;
    if (dataType.equalsIgnoreCase(DT_SLPK)) return E_SLPK;
    if (dataType.equalsIgnoreCase(DT_FBX)) return E_FBX;
    if (dataType.equalsIgnoreCase(DT_OBJ)) return E_OBJ;
    if (dataType.equalsIgnoreCase(DT_GLTF)) return E_GLTF;
    if (dataType.equalsIgnoreCase(DT_GLB)) return E_GLB;
    if (dataType.equalsIgnoreCase(DT_OMR)) return E_OMR;
    if (dataType.equalsIgnoreCase(DT_OAR)) return E_OAR;
    if (dataType.equalsIgnoreCase(DT_OMI)) return E_OMI;
    if (dataType.equalsIgnoreCase(DT_OVF)) return E_OVF;
    if (dataType.equalsIgnoreCase(DT_OVT)) return E_OVT;
    if (dataType.equalsIgnoreCase(DT_TSM)) return E_TSM;
    if (dataType.equalsIgnoreCase(DT_Terrain3DTiles)) return E_Terrain3DTiles;
    if (dataType.equalsIgnoreCase(DT_POD)) return E_POD;
    if (dataType.equalsIgnoreCase(DT_OPC)) return E_OPC;
    if (dataType.equalsIgnoreCase(DT_LAS)) return E_LAS;
    if (dataType.equalsIgnoreCase(DT_LAZ)) return E_LAZ;
    if (dataType.equalsIgnoreCase(DT_PLY)) return E_PLY;
    if (dataType.equalsIgnoreCase(DT_OrthophotoDSM)) return E_OrthophotoDSM;
    if (dataType.equalsIgnoreCase(DT_CCImageCollection)) return E_CCImageCollection;
    if (dataType.equalsIgnoreCase(DT_Unstructured)) return E_Unstructured;

    return null;
  }

  /**
   * Builds a new fifteen-entry array on each call, so a caller may reorder or change it without
   * affecting other callers. Its entries are the types that isFormatWithSingleFiles tests, without
   * CCImageCollection.
   */
  static public String [] getDataTypesAnyResource()
  {
    return new String [] {DT_3SM, DT_SLPK,DT_FBX, DT_GLTF, DT_GLB, DT_OMI, DT_OVF, DT_OVT,
      DT_TSM, DT_POD, DT_OPC, DT_LAS, DT_LAZ, DT_PLY, DT_OrthophotoDSM};
  }

  /**
   * Also allocates a fresh array per call. It includes Unstructured, for which
   * getExtensionsWithDataType returns null and getLabel returns the bare description, so code
   * iterating this list must handle a null extension array.
   */
  static public String [] getDataTypesAllResources()
  {
    return new String [] {DT_3SM,
        DT_RealityMesh3DTiles, DT_3MX,DT_Cesium3DTiles,DT_LodTree,
        DT_SLPK, DT_FBX, DT_OBJ, DT_GLTF, DT_GLB, DT_OMR, DT_OMI, DT_OVF, DT_OVT,
        DT_TSM, DT_Terrain3DTiles, DT_POD, DT_LAS, DT_LAZ, DT_PLY, DT_OrthophotoDSM, DT_CCImageCollection, DT_Unstructured
    };
  }



  /**
   * Answers whether one data type lists the given dotted extension. Each undotted entry is
   * prefixed with a dot and compared ignoring case; for DT_LAZ and ".LAZ", ".laz" matches and the
   * result is true. Unknown types and Unstructured yield a null array and so false. A null ext
   * never matches, because equalsIgnoreCase(null) is false.
   */
  private static boolean hasExtensionOfDataType(String dataType, String ext)
  {
    String []extensions = getExtensionsWithDataType(dataType);
    if (extensions!=null)
    {
      for (int i=0; i<extensions.length; i++)
      {
        // The dot is added here because the E_ arrays store undotted extensions while this path
        // receives dotted ones; without it, ".las" would never equal "las".
        String ee = "."+extensions[i];
        if (ee.equalsIgnoreCase(ext))
          return true;
      }
    }
    return false;
  }

  // ext is expected with its leading dot
  static public boolean isFormatWithSingleFiles(String ext)
  {
    // A null extension is answered with false before any data-type arrays are read.
    if (ext==null) return false;

    // Each check scans one data type's extension array and returns true on the first hit. For
    // example, ".3sm" matches at the first check, and ".jpg" only at the OrthophotoDSM check,
    // whose array lists "jpg".
    if (hasExtensionOfDataType(DT_3SM, ext)) return true;
    if (hasExtensionOfDataType(DT_SLPK, ext)) return true;
    if (hasExtensionOfDataType(DT_FBX, ext)) return true;
    if (hasExtensionOfDataType(DT_GLTF, ext)) return true;
    if (hasExtensionOfDataType(DT_GLTF, ext)) return true;
    if (hasExtensionOfDataType(DT_GLB, ext)) return true;
    if (hasExtensionOfDataType(DT_OMI, ext)) return true;
    if (hasExtensionOfDataType(DT_OVF, ext)) return true;
    if (hasExtensionOfDataType(DT_OVT, ext)) return true;
    if (hasExtensionOfDataType(DT_TSM, ext)) return true;
    if (hasExtensionOfDataType(DT_POD, ext)) return true;
    if (hasExtensionOfDataType(DT_OPC, ext)) return true;
    if (hasExtensionOfDataType(DT_LAS, ext)) return true;
    if (hasExtensionOfDataType(DT_LAZ, ext)) return true;
    if (hasExtensionOfDataType(DT_PLY, ext)) return true;
    if (hasExtensionOfDataType(DT_OrthophotoDSM, ext)) return true;
    if (hasExtensionOfDataType(DT_CCImageCollection, ext)) return true;
    // Extensions carried only by types left out of the chain return false, for example ".obj" and
    // ".json", although both belong to catalogued data types.
    return false;
  }

  /**
   * Uses case-sensitive equals, so only the exact "CCImageCollection" gives true;
   * "ccimagecollection" gives false, unlike the case-insensitive data-type lookups above.
   */
  static public boolean isFormatWithNoSubfolders(String dataType)
  {
    if (dataType==null) return false;

    if (dataType.equals(DT_CCImageCollection)) return true;
    return false;
  }

  /**
   * Turns an undotted extension into a data-type identifier, ignoring case. For example, "3dtiles"
   * gives "Cesium3DTiles" and "w3sm" gives "RealityMesh3DTiles". Every path returns a non-null
   * identifier: null or an unmatched extension gives "Unstructured", so callers never need a null
   * check.
   */
  static public String getDataTypeWithCatalogResource(String ext)
  {
    if (ext==null) return DT_Unstructured;

    if (ext.equalsIgnoreCase(_TILES3D)) return DT_Cesium3DTiles;
    if (ext.equalsIgnoreCase(_W3SM)) return DT_RealityMesh3DTiles;
    if (ext.equalsIgnoreCase(_OMR)) return DT_OMR;
    if (ext.equalsIgnoreCase(_OAR)) return DT_OAR;
    if (ext.equalsIgnoreCase(_OMI)) return DT_OMI;
    if (ext.equalsIgnoreCase(_OVF)) return DT_OVF;
    if (ext.equalsIgnoreCase(_OVT)) return DT_OVT;
    if (ext.equalsIgnoreCase(_OPC)) return DT_OPC;

    // Unstructured is also the result for extensions such as "las" or "3sm" that belong to data
    // types but are not mapped here.
    return DT_Unstructured;
  }

  /**
   * Builds "description (ext1,ext2,...)" from the two data-type lookups. For example, "LAS" gives
   * "Laser exchange format (las)" and "OrthophotoDSM" gives "Orthophoto and DSM
   * (tif,jpg,kml,asc,xyz)". An unknown type yields "Unknown description" with no parentheses,
   * because its extension array is null.
   */
  static public String getLabel(String dataType)
  {
    // Null gets its own fixed label, distinct from the fallback text for unknown identifiers.
    if (dataType==null) return "No DataType";

    String description = getDescriptionWithDataType(dataType);
    String []extensions = getExtensionsWithDataType(dataType);
    // The list starts empty and grows by string concatenation, which is enough for arrays of at
    // most thirteen entries.
    String extList = "";
    if (extensions!=null)
    {
      for (int i=0; i<extensions.length; i++)
      {
        // While the list built so far is empty, the entry is taken as is, so the first extension
        // has no leading comma and later ones are each preceded by one.
        if (Strings.getLength(extList.trim())==0)
          extList = extensions[i];
        else
          extList = extList + "," + extensions[i];
      }
    }
    // A type without extensions, such as Unstructured, gets only its description, so no empty "()"
    // is added.
    if (Strings.getLength(extList)==0) return description;
    return description + " (" + extList + ")";
  }

  /**
   * The private constructor leaves the static members as the only way to use the class.
   */
  private GeoDataFormats () {}

  /**
   * The naming pattern starts here: D_ is the description, the bare name is the dotted extension,
   * the underscore name is the undotted one, and formats with a data type add DT_, C_ and an E_
   * array of undotted extensions.
   */
  public static final String D_OVF = "Orbit Vector File";
  public static final String OVF = ".ovf";
  public static final String _OVF = "ovf";
  public static final String DT_OVF = "OVF";
  public static final String C_OVF = "Undefined";
  /**
   * E_ arrays reference the underscore constants, so each extension is written in one place and
   * reused by both the extension and the data-type lookups.
   */
  public static final String [] E_OVF = new String[] {_OVF};
  
  /**
   * Formats without DT_, C_ and E_ constants take part only in the extension-keyed methods, not in
   * the data-type ones.
   */
  public static final String D_OVFT = "Orbit Vector File Tiled";
  public static final String OVFT = ".ovft";
  public static final String _OVFT = "ovft";
  
  public static final String D_OVT = "Orbit Vector Tiled";
  public static final String OVT = ".ovt";
  public static final String _OVT = "ovt";
  public static final String DT_OVT = "OVT";
  public static final String C_OVT = "Undefined";
  public static final String [] E_OVT = new String[] {_OVT};
  
  public static final String D_OXF = "Orbit XML File";
  public static final String OXF = ".oxf";
  public static final String _OXF = "oxf";
  
  public static final String D_OVS = "Orbit Vector Symbol";
  public static final String OVS = ".ovs";
  public static final String _OVS = "ovs";
  
  public static final String D_SHP = "ESRI Shape format";
  public static final String SHP = ".shp";
  public static final String _SHP = "shp";
  
  public static final String D_SHP2 = "ESRI Shape 2 format";
  public static final String SHP2 = ".shp2";
  public static final String _SHP2 = "shp2";
  
  public static final String D_GPX = "GPS eXchange format";
  public static final String GPX = ".gpx";
  public static final String _GPX = "gpx";
  
  public static final String D_DWG = "CAD Drawing format";
  public static final String DWG = ".dwg";
  public static final String _DWG = "dwg";
  
  public static final String D_DXF = "CAD Drawing Exchange format";
  public static final String DXF = ".dxf";
  public static final String _DXF = "dxf";
  
  public static final String D_DGN = "CAD Design format";
  public static final String DGN = ".dgn";
  public static final String _DGN = "dgn";
  
  public static final String D_KML = "Keyhole Markup Language";
  public static final String KML = ".kml";
  public static final String _KML = "kml";
  
  public static final String D_KMZ = "Keyhole Markup Archive";
  public static final String KMZ = ".kmz";
  public static final String _KMZ = "kmz";
  
  public static final String D_ODB = "Orbit Database";
  public static final String ODB = ".odb";
  public static final String _ODB = "odb";
  
  public static final String D_OWFS = "Orbit Web Feature Service";
  public static final String OWFS = ".owfs";
  public static final String _OWFS = "owfs";
  
  public static final String D_OPC = "Orbit Point Cloud";
  public static final String OPC = ".opc";
  public static final String _OPC = "opc";
  public static final String DT_OPC = "OPC";
  /**
   * OPC is classified "Model", while the vector types OVF and OVT use "Undefined".
   */
  public static final String C_OPC = "Model";
  public static final String [] E_OPC = new String[] {_OPC};
  
  public static final String D_OPCMR = "Orbit MR Point Cloud";
  public static final String OPCMR = ".opcmr";
  public static final String _OPCMR = "opcmr";
  
  public static final String D_OCP = "Orbit Composite Point Cloud";
  public static final String OCP = ".ocp";
  public static final String _OCP = "ocp";
  
  public static final String D_OPD = "Orbit Point Cloud Deleting";
  public static final String OPD = ".opd";
  public static final String _OPD = "opd";

  public static final String D_OPS = "Orbit Point Cloud Selection";
  public static final String OPS = ".ops";
  public static final String _OPS = "ops";
  
  public static final String D_OPA = "Orbit Point Cloud Attribute";
  public static final String OPA = ".opa";
  public static final String _OPA = "opa";
  
  public static final String D_E57 = "ASTM E57 format";
  public static final String E57 = ".e57";
  public static final String _E57 = "e57";
  
  public static final String D_LAS = "Laser exchange format";
  public static final String LAS = ".las";
  public static final String _LAS = "las";
  public static final String DT_LAS = "LAS";
  public static final String C_LAS = "Model";
  public static final String [] E_LAS = new String[] {_LAS};
  
  public static final String D_LAZ = "LASzip exchange format";
  public static final String LAZ = ".laz";
  public static final String _LAZ = "laz";
  public static final String DT_LAZ = "LAZ";
  public static final String C_LAZ = "Model";
  public static final String [] E_LAZ = new String[] {_LAZ};
  
  public static final String D_PTS = "Points format";
  public static final String PTS = ".pts";
  public static final String _PTS = "pts";
  
  public static final String D_XYZ = "XYZ format";
  public static final String XYZ = ".xyz";
  public static final String _XYZ = "xyz";
  
  public static final String D_POD = "Pointools POD format";
  public static final String POD = ".pod";
  public static final String _POD = "pod";
  /**
   * The data-type value differs from the extension, so code deriving a type name from ".pod" gets
   * "POD", which no data-type lookup accepts.
   */
  public static final String DT_POD = "PointCloud";
  public static final String C_POD = "Model";
  public static final String [] E_POD = new String[] {_POD};
  
  public static final String D_W3SM = "Web Ready 3D Scalable Mesh";
  public static final String W3SM = ".w3sm";
  public static final String _W3SM = "w3sm";
  
  /**
   * The extension value begins with a digit, which is why the constants are named TILES3D and
   * _TILES3D rather than after the extension text.
   */
  public static final String D_TILES3D = "Multi-resolution Cesium 3D TileSet format";
  public static final String TILES3D = ".3dtiles";
  public static final String _TILES3D = "3dtiles";

  /**
   * I3S has constants but no entry in getDescription or in any data-type method, so every lookup
   * treats "i3s" as unknown.
   */
  public static final String D_I3S = "ESRI I3S TileSet format";
  public static final String I3S = ".i3s";
  public static final String _I3S = "i3s";
  
  public static final String D_OBJ = "Wavefront format";
  public static final String OBJ = ".obj";
  public static final String _OBJ = "obj";
  public static final String DT_OBJ = "OBJ";
  public static final String C_OBJ = "Model";
  public static final String [] E_OBJ = new String[] {_OBJ};
  
  public static final String D_STL = "Standard Tessellation Language";
  public static final String STL = ".stl";
  public static final String _STL = "stl";
  
  public static final String D_GLTF = "GL Transmission Format";
  public static final String GLTF = ".gltf";
  public static final String _GLTF = "gltf";
  public static final String DT_GLTF = "GLTF";
  public static final String C_GLTF = "Model";
  public static final String [] E_GLTF = new String[] {_GLTF};
  
  public static final String D_GLB = "Binary GL Transmission format";
  public static final String GLB = ".glb";
  public static final String _GLB = "glb";
  public static final String DT_GLB = "GLB";
  public static final String C_GLB = "Model";
  public static final String [] E_GLB = new String[] {_GLB};
  
  public static final String D_B3DM = "Batched 3D Model format";
  public static final String B3DM = ".b3dm";
  public static final String _B3DM = "b3dm";
  
  public static final String D_GML = "Geography Markup Language format";
  public static final String GML = ".gml";
  public static final String _GML = "gml";
  
  public static final String D_OMI = "Orbit Multiresolution Image";
  public static final String OMI = ".omi";
  public static final String _OMI = "omi";
  public static final String DT_OMI = "OMI";
  public static final String C_OMI = "Imagery";
  public static final String [] E_OMI = new String[] {_OMI};
  
  public static final String D_ADF = "ESRI Grid format";
  public static final String ADF = ".adf";
  public static final String _ADF = "adf";

  public static final String D_DEM = "USGS Digital Elevation Model format";
  public static final String DEM = ".dem";
  public static final String _DEM = "dem";
  
  public static final String D_ERS = "ERMapper ERS format";
  public static final String ERS = ".ers";
  public static final String _ERS = "ers";
  
  public static final String D_FLT = "Esri FLT format";
  public static final String FLT = ".flt";
  public static final String _FLT = "flt";
    
  public static final String D_HDR = "Esri FLT header format";
  public static final String HDR = ".hdr";
  public static final String _HDR = "hdr";
  
  public static final String D_HGT = "Nasa HGT format";
  public static final String HGT = ".hgt";
  public static final String _HGT = "hgt";
  
  public static final String D_IMG = "ERDAS Imagine format";
  public static final String IMG = ".img";
  public static final String _IMG = "img";
  
  public static final String D_RST = "Idrisi RST format";
  public static final String RST = ".rst";
  public static final String _RST = "rst";
  
  public static final String D_RDC = "Idrisi RST header format";
  public static final String RDC = ".rdc";
  public static final String _RDC = "rdc";
  
  public static final String D_OIF = "Orbit Image File";
  public static final String OIF = ".oif";
  public static final String _OIF = "oif";
  
  public static final String D_BMP = "Bitmap format";
  public static final String BMP = ".bmp";
  public static final String _BMP = "bmp";

  public static final String D_WBMP = "Wireless Bitmap format";
  public static final String WBMP = ".wbmp";
  public static final String _WBMP = "wbmp";

  public static final String D_GIF = "Graphics Interchange Format";
  public static final String GIF = ".gif";
  public static final String _GIF = "gif";
  
  public static final String D_JPG = "Joint Photographic Group format";
  public static final String JPG = ".jpg";
  public static final String _JPG = "jpg";
  
  public static final String D_JPEG = "Joint Photographic Experts Group format";
  public static final String JPEG = ".jpeg";
  public static final String _JPEG = "jpeg";
  
  public static final String D_PNG = "Portable Network Graphics format";
  public static final String PNG = ".png";
  public static final String _PNG = "png";
  
  public static final String D_KTX = "Khronos TeXture format";
  public static final String KTX = ".ktx";
  public static final String _KTX = "ktx";
  
  public static final String D_SWF = "Macromedia Flash format";
  public static final String SWF = ".swf";
  public static final String _SWF = "swf";
  
  public static final String D_SID = "MrSID format";
  public static final String SID = ".sid";
  public static final String _SID = "sid";
  
  public static final String D_ECW = "Enhanced Compression Wavelet format";
  public static final String ECW = ".ecw";
  public static final String _ECW = "ecw";
  
  public static final String D_JP2 = "JPEG 2000 format";
  public static final String JP2 = ".jp2";
  public static final String _JP2 = "jp2";
  
  public static final String D_TIF = "Tagged Image Format";
  public static final String TIF = ".tif";
  public static final String _TIF = "tif";
  
  /**
   * TIF and TIFF carry different description texts, so these two spellings of one extension are
   * described differently.
   */
  public static final String D_TIFF = "GeoTIFF format";
  public static final String TIFF = ".tiff";
  public static final String _TIFF = "tiff";

  public static final String D_OTM = "Orbit Tile Map Service format";
  public static final String OTM = ".otm";
  public static final String _OTM = "otm";

  public static final String D_OWMS = "Orbit Web Map Service format";
  public static final String OWMS = ".owms";
  public static final String _OWMS = "owms";

  public static final String D_OWMTS = "Orbit Web Map Tile Service format";
  public static final String OWMTS = ".owmts";
  public static final String _OWMTS = "owmts";

  public static final String D_OAF = "Orbit Annotation File";
  public static final String OAF = ".oaf";
  public static final String _OAF = "oaf";
  
  public static final String D_OCF = "Orbit Construction File";
  public static final String OCF = ".ocf";
  public static final String _OCF = "ocf";
  
  public static final String D_OCR = "Orbit Composite Resource";
  public static final String OCR = ".ocr";
  public static final String _OCR = "ocr";
  
  public static final String D_OGW = "Orbit GIS Workspace";
  public static final String OGW = ".ogw";
  public static final String _OGW = "ogw";

  public static final String D_OEW = "Orbit Explorer Workspace";
  public static final String OEW = ".oew";
  public static final String _OEW = "oew";
  
  public static final String D_OLG = "Orbit Legend file";
  public static final String OLG = ".olg";
  public static final String _OLG = "olg";
  
  public static final String D_OMR = "Orbit Mapping Resource";
  public static final String OMR = ".omr";
  public static final String _OMR = "omr";
  public static final String DT_OMR = "OMR";
  public static final String C_OMR = "Undefined";
  public static final String [] E_OMR = new String[] {_OMR};
  
  /**
   * Only a description is defined for this entry, with no extension or data-type constants, so
   * none of the lookup methods can return it.
   */
  public static final String D_OGOMR = "Orbit Group of Mapping Runs";
  
  public static final String D_OAR = "Orbit Asset Resource";
  public static final String OAR = ".oar";
  public static final String _OAR = "oar";
  public static final String DT_OAR = "OAR";
  public static final String C_OAR = "Undefined";
  public static final String [] E_OAR = new String[] {_OAR};
  
  public static final String D_OOL = "Orbit Object List";
  public static final String OOL = ".ool";
  public static final String _OOL = "ool";
  
  public static final String D_OPL = "Orbit Print Layout";
  public static final String OPL = ".opl";
  public static final String _OPL = "opl";
  
  public static final String D_OQF = "Orbit Query File";
  public static final String OQF = ".oqf";
  public static final String _OQF = "oqf";
  
  public static final String D_OOP = "Orbit Oblique Project";
  public static final String OOP = ".oop";
  public static final String _OOP = "oop";
  
  public static final String D_OOG = "Orbit Oblique Group";
  public static final String OOG = ".oog";
  public static final String _OOG = "oog";
  
  public static final String D_OGP = "Orbit Generic Project";
  public static final String OGP = ".ogp";
  public static final String _OGP = "ogp";
  
  public static final String D_ORD = "Orbit Resource Descriptor File";
  public static final String ORD = ".ord";
  public static final String _ORD = "ord";
  
  public static final String D_OSF = "Orbit Strabo project File";
  public static final String OSF = ".osf";
  public static final String _OSF = "osf";

  public static final String D_OSL = "Orbit Symbols Library";
  public static final String OSL = ".osl";
  public static final String _OSL = "osl";
  
  public static final String D_OHM = "Orbit world Height Model";
  public static final String OHM = ".ohm";
  public static final String _OHM = "ohm";
  
  public static final String D_OMP = "Orbit Mapping Project";
  public static final String OMP = ".omp";
  public static final String _OMP = "omp";
  
  public static final String D_OPF = "Orbit Pool File";
  public static final String OPF = ".opf";
  public static final String _OPF = "opf";
  
  public static final String D_OTI = "Orbit Tile Index";
  public static final String OTI = ".oti";
  public static final String _OTI = "oti";
  
  public static final String D_OID = "Orbit Image Database";
  public static final String OID = ".oid";
  public static final String _OID = "oid";
  
  public static final String D_ODP = "Orbit Desktop Postions";
  public static final String ODP = ".odp";
  public static final String _ODP = "odp";
  
  public static final String D_ORA = "Orbit Raster Algebra Formula";
  public static final String ORA = ".ora";
  public static final String _ORA = "ora";
  
  public static final String D_O3M = "Orbit 3DM Measure format";
  public static final String O3M = ".o3m";
  public static final String _O3M = "o3m";
  
  public static final String D_O3A = "Orbit 3DM Annotation format";
  public static final String O3A = ".o3a";
  public static final String _O3A = "o3a";
  
  public static final String D_O3F = "Orbit 3DM Fly format";
  public static final String O3F = ".o3f";
  public static final String _O3F = "o3f";

  public static final String D_OIW = "Orbit Image World format";
  public static final String OIW = ".oiw";
  public static final String _OIW = "oiw";
  
  public static final String D_GEO = "OTM World format";
  public static final String GEO = ".geo";
  public static final String _GEO = "geo";
  
  public static final String D_BPW = "BMP World format";
  public static final String BPW = ".bpw";
  public static final String _BPW = "bpw";
  
  public static final String D_GFW = "GIF World format";
  public static final String GFW = ".gfw";
  public static final String _GFW = "gfw";
  
  public static final String D_JGW = "JPEG World format";
  public static final String JGW = ".jgw";
  public static final String _JGW = "jgw";
  
  public static final String D_PGW = "PNG World format";
  public static final String PGW = ".pgw";
  public static final String _PGW = "pgw";
  
  public static final String D_SDW = "SID World format";
  public static final String SDW = ".sdw";
  public static final String _SDW = "sdw";
  
  public static final String D_FTW = "TIF World format";
  public static final String FTW = ".ftw";
  public static final String _FTW = "ftw";
  
  public static final String D_SHX = "Shape index format";
  public static final String SHX = ".shx";
  public static final String _SHX = "shx";
  
  public static final String D_DBF = "Shape attribute format";
  public static final String DBF = ".dbf";
  public static final String _DBF = "dbf";
  
  public static final String D_CPG = "Shape code page format";
  public static final String CPG = ".cpg";
  public static final String _CPG = "cpg";

  public static final String D_CSV = "Comma-Separated Values format";
  public static final String CSV = ".csv";
  public static final String _CSV = "csv";
  
  public static final String D_TXT = "Ascii Text format";
  public static final String TXT = ".txt";
  public static final String _TXT = "txt";

  public static final String D_INI = "Initialization format";
  public static final String INI = ".ini";
  public static final String _INI = "ini";

  public static final String D_PRJ = "Projection Definition format";
  public static final String PRJ = ".prj";
  public static final String _PRJ = "prj";

  public static final String D_JSON = "JavaScript Object Notation format";
  public static final String JSON = ".json";
  public static final String _JSON = "json";
  
  public static final String D_GEOJSON = "Geo JSON format";
  public static final String GEOJSON = ".geojson";
  public static final String _GEOJSON = "geojson";
  
  public static final String D_XML = "Extensible Markup Language format";
  public static final String XML = ".xml";
  public static final String _XML = "xml";
  
  public static final String D_PDF = "Portable Document Format";
  public static final String PDF = ".pdf";
  public static final String _PDF = "pdf";
  
  public static final String D_ZIP = "ZIP format";
  public static final String ZIP = ".zip";
  public static final String _ZIP = "zip";

  public static final String D_JAR = "Driver Jar format";
  public static final String JAR = ".jar";
  public static final String _JAR = "jar";
  
  public static final String D_LOG = "LOG format";
  public static final String LOG = ".log";
  public static final String _LOG = "log";
  
  public static final String D_HTM = "Hypertext Markup Language format";
  public static final String HTM = ".htm";
  public static final String _HTM = "htm";
  
  /**
   * Same text as D_HTM, kept as a separate constant so each extension has its own D_ entry.
   */
  public static final String D_HTML = "Hypertext Markup Language format";
  public static final String HTML = ".html";
  public static final String _HTML = "html";
  
  public static final String D_TMP = "Temporary File";
  public static final String TMP = ".tmp";
  public static final String _TMP = "tmp";
  
  public static final String D_3SM = "3D Scalable Mesh";
  /**
   * The dotted constant is named SM3 and the undotted one _3SM, because Java identifiers cannot
   * begin with a digit.
   */
  public static final String SM3 = ".3sm";
  public static final String _3SM = "3sm";
  public static final String DT_3SM = "3SM";
  public static final String C_3SM = "Model";
  public static final String [] E_3SM = new String[] {_3SM};
  
  /**
   * Same text as D_W3SM, which keeps the description of this data type and of the "w3sm" extension
   * identical.
   */
  public static final String D_RealityMesh3DTiles = "Web Ready 3D Scalable Mesh";
  public static final String DT_RealityMesh3DTiles = "RealityMesh3DTiles";
  /**
   * Defined by reference to C_3SM, so changing the 3SM classification changes this one too.
   */
  public static final String C_RealityMesh3DTiles = C_3SM;
  /**
   * Lists only "json", shared with Cesium3DTiles and Terrain3DTiles, so hasExtensionOfDataType
   * answers the same for all three.
   */
  public static final String [] E_RealityMesh3DTiles = new String[] {_JSON};
  
  public static final String D_3MX = "ContextCapture 3MX";
  /**
   * As with SM3, the leading digit forces the dotted constant name MX3.
   */
  public static final String MX3 = ".3mx";
  public static final String _3MX = "3mx";
  public static final String DT_3MX = "3MX";
  public static final String C_3MX = "Model";
  public static final String [] E_3MX = new String[] {_3MX};
  
  public static final String D_Cesium3DTiles = "Cesium 3D Tiles";
  public static final String DT_Cesium3DTiles = "Cesium3DTiles";
  public static final String C_Cesium3DTiles = "Model";
  public static final String [] E_Cesium3DTiles = new String[] {_JSON};

  public static final String D_LodTree = "OpenCities Planner LodTree";
  public static final String DT_LodTree = "LodTree";
  public static final String C_LodTree = "Model";
  /**
   * LodTree is recognised by an "xml" entry, the same extension that getDescription describes
   * generically.
   */
  public static final String [] E_LodTree = new String[] {_XML};
  
  public static final String D_SLPK = "Scene Layer Package";
  public static final String SLPK = ".slpk";
  public static final String _SLPK = "slpk";
  public static final String DT_SLPK = "SLPK";
  public static final String C_SLPK = "Model";
  public static final String [] E_SLPK = new String[] {_SLPK};

  
  public static final String D_FBX = "Autodesk FBX";
  public static final String DT_FBX = "FBX";
  public static final String C_FBX = "Model";
  /**
   * The extension is a literal because no FBX extension constants exist; it still follows the
   * undotted convention that hasExtensionOfDataType relies on.
   */
  public static final String [] E_FBX = new String[] {"fbx"};
  
  public static final String D_TSM = "Terrain Scalable Mesh";
  public static final String DT_TSM = "TSM";
  public static final String C_TSM = "Model";
  /**
   * TSM reuses the "3sm" extension, so a ".3sm" file satisfies the 3SM and TSM checks in
   * isFormatWithSingleFiles alike.
   */
  public static final String [] E_TSM = new String[] {_3SM};
  
  public static final String D_Terrain3DTiles = "Web Ready Terrain Scalable Mesh";
  public static final String DT_Terrain3DTiles = "Terrain3DTiles";
  /**
   * An alias of C_Cesium3DTiles, so both classifications always hold the same value, currently
   * "Model".
   */
  public static final String C_Terrain3DTiles = C_Cesium3DTiles;
  /**
   * The literal has the same value as _JSON, so it behaves exactly like E_RealityMesh3DTiles and
   * E_Cesium3DTiles.
   */
  public static final String [] E_Terrain3DTiles = new String[] {"json"};
  
  public static final String D_PLY = "Polygon File Format";
  public static final String PLY = ".ply";
  public static final String _PLY = "ply";
  public static final String DT_PLY = "PLY";
  public static final String C_PLY = "Model";
  public static final String [] E_PLY = new String[] {_PLY};

  public static final String D_OrthophotoDSM = "Orthophoto and DSM";
  public static final String DT_OrthophotoDSM = "OrthophotoDSM";
  public static final String C_OrthophotoDSM = "Imagery";
  /**
   * Mixes constants with the literals "asc" and "xyz". The "xyz" literal equals _XYZ, so ".xyz"
   * also counts as a single-file extension through this type.
   */
  public static final String [] E_OrthophotoDSM = new String[] {_TIF, _JPG, _KML, "asc", "xyz"};
  
  public static final String D_CCImageCollection = "CC Image Collection";
  public static final String DT_CCImageCollection = "CCImageCollection";
  /**
   * An alias of C_OMI, so image collections are classified "Imagery".
   */
  public static final String C_CCImageCollection = C_OMI;
  /**
   * The longest list, thirteen entries, mostly literals without constants of their own; getLabel
   * prints them comma-joined in this order.
   */
  public static final String [] E_CCImageCollection = new String[] {_JPG, _JPEG, _TIFF, 
      "rw2","crw","cr2","nef","arw","3fr","dng","jpeg2000","ecw",_PNG};
  
  public static final String D_Unstructured = "Unstructured data";
  public static final String DT_Unstructured = "Unstructured";
  public static final String C_Unstructured = "Undefined";
  /**
   * Null rather than an empty array, so getExtensionsWithDataType returns null for this known
   * type, the same as for an unknown one, and getLabel returns only D_Unstructured.
   */
  public static final String [] E_Unstructured = null;




}
