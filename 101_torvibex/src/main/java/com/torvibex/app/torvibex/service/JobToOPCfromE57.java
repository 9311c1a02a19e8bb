package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert E57 files to OPC files.
 *
 */

public class JobToOPCfromE57 extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="E57toOPC";

    public JobToOPCfromE57() {
        super(".e57");
    }
}
