package com.torvibex.app.torvibex.service;

import com.torvibex.tool.datakey.DataKey;

/**
 * Base class for running a point cloud transformation job, which converts one or several input files into output files.
 *
 */

public abstract class TransformationJob {
    /**
     * The exit code is -1 until one of the exit methods sets it, and 0 means normal completion.
     */
    public int exitCode;
    public String exitMessage;

    /**
     * Returned by exitMissingTaskParameter, and the parameter name is recorded in exitMessage.
     */
    public static final int EXIT_INVALID_TASK_DEFINITION=0x01;

    /**
     * Main constructor.
     */
    public TransformationJob() {
        this.exitCode=-1;
        this.exitMessage=null;
    }

    /**
     * Method used to report that the task definition contains, among other data values, an empty value for the
     * specified parameter.
     * @param parameter task parameter with an empty value
     * @return exit code for the task
     */
    public int exitMissingTaskParameter(String parameter) {
        exitCode=EXIT_INVALID_TASK_DEFINITION;
        exitMessage="The task definition is missing a value for parameter '" + parameter + "'";
        return exitCode;
    }

    /**
     * Method used to report that the task was completed normally.
     * @return exit code for the task
     */
    public int exitNormal() {
        exitCode=0;
        // Clears any message left by an earlier exit call.
        exitMessage=null;
        return exitCode;
    }

    /**
     * Method used to run the job of the object.
     * @param taskDefinition data key with the definition of the task to run
     * @param taskResults data key to fill with the results of the task
     * @return an exit status code that specifies if the task was completed or not, and if it was not the reason why
     * @throws Exception if an error occurs while running the task
     */
    public abstract int run(DataKey taskDefinition,DataKey taskResults) throws Exception;
}
