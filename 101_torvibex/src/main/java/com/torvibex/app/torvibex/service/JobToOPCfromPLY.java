package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert PLY files to OPC files.
 *
 */

public class JobToOPCfromPLY extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="PLYtoOPC";

    public JobToOPCfromPLY() {
        super(".ply");
    }
}
