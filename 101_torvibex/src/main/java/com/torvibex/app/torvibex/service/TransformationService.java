package com.torvibex.app.torvibex.service;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.start.Start;

import java.util.Date;

/**
 * Class used to run point cloud transformation jobs, which convert one or several input files into output files.
 * This class is used to run the application as an RDCS worker-app.
 *
 */

public final class TransformationService {
    /**
     * Private constructor, the class can only be used by calling the static method runJob().
     */
    private TransformationService() {
    }

    /**
     * Method used to run a point cloud transformation job, which converts one or several input files into output files.
     * @param taskDefinitionFile name and path of the file that contains the definition of the task to be run
     * @return exit code
     * @throws Exception if an error occurs
     */
    public static int runJob(String taskDefinitionFile) throws Exception {
        // The validity window is checked by comparing the formatted date as text, which only
        // orders correctly if DATE_FORMAT produces the same zero-padded layout as the bounds.
        String version=Times.DATE_FORMAT.format(new Date());

        // check that the current date is inside the validity period

        if ((version.compareTo("2023.01.01")<0)||(version.compareTo("2023.07.01")>0)) {
            Message.printError("TransformationService","RDCS worker-app is stale: '"+version+"'");
            // Codes 101 to 107 each identify one failed precondition, so callers can tell the
            // checks apart.
            return 101;
        }

        // check the worker-app key from the environment

        String key=System.getenv("RDC_WA_KEY");

        // An unset variable becomes empty so the comparison below cannot throw.
        if (key==null) {
            key="";
        }

        // The environment value must match the decoded constant exactly, including case.
        if (!key.equals(StringEncoder.decode("[sc3:DwUFNTM7LTg5OE1MHOPnv8D8y+W9/OnD2Ow=]"))) {
            Message.printError("TransformationService","RDCS worker-app key is missing");
            return 102;
        }

        // check that the configuration file exists

        if (!FileSystem.exists(taskDefinitionFile)) {
            Message.printError("TransformationService","RDCS config file not found: '"+taskDefinitionFile+"'");
            return 103;
        }

        // check that the configuration file contains a text

        String text;
        byte[] data=FileSystem.readFile(taskDefinitionFile);
        // The whole file is decoded as UTF-8. Only a zero-length text is rejected here; whitespace
        // is passed on to the JSON decoder.
        text=Strings.bytesToString(data,0,data.length,"UTF-8");

        if (text.equals("")) {
            Message.printError("TransformationService","RDCS config file is empty: '"+taskDefinitionFile+"'");
            return 104;
        }

        // decode the configuration file from the JSON format

        Message.print("TransformationService","Reading job configuration");

        DataKey configuration;
        configuration=JSON.decode(text);
        // The full configuration is written to the log before it is validated.
        configuration.print();

        // get the task definition from the file

        DataKey taskDefinition=configuration.getChild("TaskDefinition");

        if (taskDefinition==null) {
            Message.printError("TransformationService","RDCS config is missing a 'TaskDefinition' entry, file: '"+taskDefinitionFile+"'");
            return 105;
        }

        String taskType=taskDefinition.getChildValue("Type","");

        if (taskType.equals("")) {
            Message.printError("TransformationService","RDCS the 'TaskDefinition' is missing a 'Type' entry, file: '"+taskDefinitionFile+"'");
            return 106;
        }

        Message.print("TransformationService","Creating job of type '"+taskType+"'");

        // create the object for running the task

        TransformationJob job=null;

        // create the appropriate job object according to the task type

        if (taskType.equals(JobToOPCfromLAS.JOB_TYPE)) {
            // These checks are independent rather than else-if, so JOB_TYPE values must stay
            // distinct or the last matching check wins.
            job=new JobToOPCfromLAS();
        }

        if (taskType.equals(JobToOPCfromLAZ.JOB_TYPE)) {
            job=new JobToOPCfromLAZ();
        }

        if (taskType.equals(JobToOPCfromE57.JOB_TYPE)) {
            job=new JobToOPCfromE57();
        }

        if (taskType.equals(JobToOPCfromPLY.JOB_TYPE)) {
            job=new JobToOPCfromPLY();
        }

        if (taskType.equals(JobToOPCfromPOD.JOB_TYPE)) {
            job=new JobToOPCfromPOD();
        }

        if (taskType.equals(JobToOPCfromPTS.JOB_TYPE)) {
            job=new JobToOPCfromPTS();
        }

        if (taskType.equals(JobToOPCfromXYZ.JOB_TYPE)) {
            job=new JobToOPCfromXYZ();
        }

        if (taskType.equals(JobToOPCfromSLPK.JOB_TYPE)) {
            job=new JobToOPCfromSLPK();
        }

        if (taskType.equals(JobToOPCfromOPC.JOB_TYPE)) {
            job=new JobToOPCfromOPC();
        }

        // if the job type was not recognized we return an error

        if (job==null) {
            Message.printError("TransformationService",
                               "RDCS the 'TaskDefinition' has an invalid 'Type' (" + taskType + ") entry, file: '" + taskDefinitionFile + "'");
            return 107;
        }

        DataKey taskResults;
        taskResults=new DataKey("","");
        // The results start with the task type, and the job appends its own entries after it.
        taskResults.addChild(new DataKey("Type",taskType));

        // run the transformation job and save the job results to file

        double startTime;
        startTime=Times.currentTime();

        Message.print("TransformationService","Running the job");
        // Exceptions from run propagate to main, which exits with code 1. A non-zero value that
        // run returns is passed on as the exit code, and no results are written.
        int jobExitCode=job.run(taskDefinition,taskResults);

        if (jobExitCode!=0) {
            return jobExitCode;
        }

        Message.print("TransformationService","Ran the job in "+Numbers.doubleToString(Times.currentTime()-startTime,3)+" seconds");
        // The results go beside the task file, with the extension replaced by .results.json.
        FileSystem.writeFile(FileSystem.replaceExtension(taskDefinitionFile,".results.json"),
                             JSON.encode(taskResults).getBytes("UTF-8"));
        return 0;
    }

    /**
     * Main method used from a shell command line, the last parameter should be name and path
     * of a configuration file, which contains a JSON encoded object describing the task to run.
     * @param args command line arguments
     * @throws Exception if an error occurs
     */
    public static void main(String[] args) throws Exception {
        int exitCode;

        // the work for running the job is done by the static method runJob(), after
        // initialising the "Start" class, and printing a message using the "Message" class.

        try {
            // The task file must be the last argument. With no arguments the index lookup throws,
            // and the job ends with exit code 1.
            Arguments arguments=new Arguments(args);

            Start.init(arguments);
            Message.print("TransformationService","RDCS job begin");
            exitCode=runJob(args[args.length-1]);
            Message.print("TransformationService","RDCS job end, exit code "+exitCode);
            // The process exit code is whatever runJob returned.
            Start.exit(exitCode);
        }
        catch (Exception exception) {
            Message.printError("TransformationService",exception,"Error, exit code 1");
            Start.exit(1);
        }
    }
}
