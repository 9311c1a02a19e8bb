package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert LAZ files to OPC files.
 *
 */

public class JobToOPCfromLAZ extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="LAZtoOPC";

    public JobToOPCfromLAZ() {
        super(".laz");
    }
}
