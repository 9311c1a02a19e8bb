/*
 * Mirrors a native NCS file info structure through JNA so that its fields can be read from a
 * pointer handed over by native code, and logs them. The constructor lays the structure over the
 * given native memory and copies every member into the public fields in one read. printInfo then
 * prints those copies, turning enum codes into their names. When the metadata pointer is not null,
 * printInfo hands it to LibNCSFileMetaData to print the nested block. The field types and the list
 * in getFieldOrder together fix the native layout, so both must follow the native declaration.
 */
package com.torvibex.toolx.image.ext.ecw;

import com.torvibex.tool.message.Message;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * NCS file info definition in JNA
 */
public class LibNCSFileInfo extends Structure {

    /**
     * JNA maps each primitive field to the native type of the same size, each String to a char
     * pointer read as a C string, and each Pointer to a raw address that this class leaves unread.
     */
    public int nSizeX;
    public int nSizeY;
    public short nBands;
    public short nCompressionRate;
    public int eCellSizeUnits;
    public double fCellIncrementX;
    public double fCellIncrementY;
    public double fOriginX;
    public double fOriginY;
    public String szDatum;
    public String szProjection;
    public double fCWRotationDegrees;
    public int eColorSpace;
    public int eCellType;
    public Pointer pBands;
    public byte nFormatVersion;
    public byte nCellBitDepth;
    public String sCompressionDate;
    public float fActualCompressionRate;
    public Pointer pFileMetaData;

    /***
     * Constructor
     * @param pointer NCSFILEINFO*
     */
    LibNCSFileInfo(Pointer pointer) {
        super();
        // useMemory must come before read, because it points the structure at the native block. If
        // the two were swapped, read would copy from the structure's own memory instead of the
        // native block.
        useMemory(pointer);
        read();
    }

    /**
     * Prints one line per field; an enum code outside the known cases prints as '?' instead of
     * failing.
     */
    void printInfo() {
        Message.print("LibNCSFileInfo", "NCS File Info:");

        Message.print("LibNCSFileInfo", "nSizeX = " + nSizeX);
        Message.print("LibNCSFileInfo", "nSizeY = " + nSizeY);
        Message.print("LibNCSFileInfo", "nBands = " + nBands);
        Message.print("LibNCSFileInfo", "nCompressionRate = " + nCompressionRate);
        // Maps cell size unit codes 0 to 4 to their names through nested conditionals; for
        // example, 2 prints '2, ECW_CELL_UNITS_DEGREES'.
        Message.print("LibNCSFileInfo", "eCellSizeUnits = " + eCellSizeUnits + ", " +
                (eCellSizeUnits == 0 ? "ECW_CELL_UNITS_INVALID" :
                        (eCellSizeUnits == 1 ? "ECW_CELL_UNITS_METERS" :
                                (eCellSizeUnits == 2 ? "ECW_CELL_UNITS_DEGREES" :
                                        (eCellSizeUnits == 3 ? "ECW_CELL_UNITS_FEET" :
                                                (eCellSizeUnits == 4 ? "ECW_CELL_UNITS_UNKNOWN" : "?"))))));
        Message.print("LibNCSFileInfo", "fCellIncrementX = " + fCellIncrementX);
        Message.print("LibNCSFileInfo", "fCellIncrementY = " + fCellIncrementY);
        Message.print("LibNCSFileInfo", "fOriginX = " + fOriginX);
        Message.print("LibNCSFileInfo", "fOriginY = " + fOriginY);
        Message.print("LibNCSFileInfo", "szDatum = '" + szDatum + "'");
        Message.print("LibNCSFileInfo", "szProjection = '" + szProjection + "'");
        Message.print("LibNCSFileInfo", "fCWRotationDegrees = " + fCWRotationDegrees);
        Message.print("LibNCSFileInfo", "eColorSpace = " + eColorSpace + ", " +
                (eColorSpace == 0 ? "NCSCS_NONE" :
                        (eColorSpace == 1 ? "NCSCS_GREYSCALE" :
                                (eColorSpace == 2 ? "NCSCS_YUV" :
                                        (eColorSpace == 3 ? "NCSCS_MULTIBAND" :
                                                (eColorSpace == 4 ? "NCSCS_sRGB" :
                                                        (eColorSpace == 5 ? "NCSCS_YCbCr" : "?")))))));
        // Maps cell type codes 0 to 9 the same way; for example, 5 prints '5, NCSCT_INT16'.
        Message.print("LibNCSFileInfo", "eCellType = " + eCellType + ", " +
                (eCellType == 0 ? "NCSCT_UINT8" :
                        (eCellType == 1 ? "NCSCT_UINT16" :
                                (eCellType == 2 ? "NCSCT_UINT32" :
                                        (eCellType == 3 ? "NCSCT_UINT64" :
                                                (eCellType == 4 ? "NCSCT_INT8" :
                                                        (eCellType == 5 ? "NCSCT_INT16" :
                                                                (eCellType == 6 ? "NCSCT_INT32" :
                                                                        (eCellType == 7 ? "NCSCT_INT64" :
                                                                                (eCellType == 8 ? "NCSCT_IEEE4" :
                                                                                        (eCellType == 9 ? "NCSCT_IEEE8" : "?")))))))))));
        Message.print("LibNCSFileInfo", "nFormatVersion = " + nFormatVersion);
        Message.print("LibNCSFileInfo", "nCellBitDepth = " + nCellBitDepth);
        Message.print("LibNCSFileInfo", "sCompressionDate = '" + sCompressionDate + "'");
        Message.print("LibNCSFileInfo", "fActualCompressionRate = " + fActualCompressionRate);

        // The metadata pointer is checked first because the wrapper reads from the pointer in its
        // constructor; a null pointer is logged instead.
        if(pFileMetaData != null) {
            LibNCSFileMetaData metaData = new LibNCSFileMetaData(pFileMetaData);
            metaData.printInfo();
        }
        else {
            Message.print("LibNCSFileInfo", "pFileMetaData = NULL");
        }
    }

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out and reads the fields in this order, not in declaration order. Each name
        // must match a public field exactly, and the sequence must follow the native structure, or
        // JNA fails when it builds the layout.
        return Arrays.asList(
                "nSizeX",
                "nSizeY",
                "nBands",
                "nCompressionRate",
                "eCellSizeUnits",
                "fCellIncrementX",
                "fCellIncrementY",
                "fOriginX",
                "fOriginY",
                "szDatum",
                "szProjection",
                "fCWRotationDegrees",
                "eColorSpace",
                "eCellType",
                "pBands",
                "nFormatVersion",
                "nCellBitDepth",
                "sCompressionDate",
                "fActualCompressionRate",
                "pFileMetaData"
        );
    }
}
