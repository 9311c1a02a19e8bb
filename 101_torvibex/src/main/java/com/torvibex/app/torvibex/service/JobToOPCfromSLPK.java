package com.torvibex.app.torvibex.service;

/**
 * Transformation job to convert SLPK files to OPC files.
 *
 */

public class JobToOPCfromSLPK extends JobConvertToOPC {
    /**
     * Matched against TaskDefinition Type. The suffix passed below must stay lower case.
     */
    public static final String JOB_TYPE="SLPKtoOPC";

    public JobToOPCfromSLPK() {
        super(".slpk");
    }
}
