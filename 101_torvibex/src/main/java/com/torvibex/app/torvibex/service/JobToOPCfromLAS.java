package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert LAS files to OPC files.
 *
 */

public class JobToOPCfromLAS extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="LAStoOPC";

    public JobToOPCfromLAS() {
        super(".las");
    }
}
