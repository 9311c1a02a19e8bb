package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert POD files to OPC files.
 *
 */

public class JobToOPCfromPOD extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="PODtoOPC";

    public JobToOPCfromPOD() {
        super(".pod");
    }
}
