/*
 * Maps the view settings the native library keeps into Java fields through JNA. The constructor
 * lays the structure over memory the library returns and copies its values in at once, and the
 * field order list fixes the offset JNA uses for each member.
 */
package com.torvibex.toolx.image.ext.ecw;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The settings of a view of the native ECW library (NCSFileViewSetInfo) in JNA. Fields are read
 * again with {@link #readField(String)} while the library fills the view.
 */
public class LibNCSSetViewInfo extends Structure {

    public Pointer pClientData;
    public int nBands;
    public Pointer pBandList;
    public int nTopX;
    public int nLeftY;
    public int nBottomX;
    public int nRightY;
    public int nSizeX;
    public int nSizeY;
    public int nBlocksInView;
    public int nBlocksAvailable;
    public int nBlocksAvailableAtSetView;
    public int nMissedBlocksDuringRead;
    public double fTopX;
    public double fLeftY;
    public double fBottomX;
    public double fRightY;

    /**
     * @param pointer NCSFileViewSetInfo*
     */
    LibNCSSetViewInfo(Pointer pointer) {
        super();
        // Uses the library's memory at the pointer instead of allocating a separate block.
        useMemory(pointer);
        // Copies the native values into the fields; without it they stay zero or null.
        read();
    }

    @Override
    protected List<String> getFieldOrder() {
        // Names must equal the public fields and follow the native declaration order, since JNA
        // derives each offset from this list.
        return Arrays.asList(
                "pClientData",
                "nBands",
                "pBandList",
                "nTopX",
                "nLeftY",
                "nBottomX",
                "nRightY",
                "nSizeX",
                "nSizeY",
                "nBlocksInView",
                "nBlocksAvailable",
                "nBlocksAvailableAtSetView",
                "nMissedBlocksDuringRead",
                "fTopX",
                "fLeftY",
                "fBottomX",
                "fRightY"
        );
    }
}
