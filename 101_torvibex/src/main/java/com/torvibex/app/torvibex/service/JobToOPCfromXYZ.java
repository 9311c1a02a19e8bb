package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert XYZ files to OPC files.
 *
 */

public class JobToOPCfromXYZ extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="XYZtoOPC";

    public JobToOPCfromXYZ() {
        super(".xyz");
    }
}
