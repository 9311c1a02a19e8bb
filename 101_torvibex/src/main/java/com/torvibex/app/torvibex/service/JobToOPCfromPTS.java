package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert PTS files to OPC files.
 *
 */

public class JobToOPCfromPTS extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="PTStoOPC";

    public JobToOPCfromPTS() {
        super(".pts");
    }
}
