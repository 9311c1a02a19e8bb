package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert OPC files to OPC files.
 *
 */

public class JobToOPCfromOPC extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="OPCtoOPC";

    public JobToOPCfromOPC() {
        super(".opc");
    }
}
