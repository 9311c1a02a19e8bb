/*
 * Runs the Python scripts of a job-queue tool as child processes and turns their output into
 * Properties. createEnvironment builds the child environment from the CONTEXT_INSIGHTS* variables
 * and a filtered PATH. jobStatus and cancelJob read the queue directory from that environment, so
 * they need the Properties it returns. runPython starts the venv's python.exe in the sdk directory
 * under the CONTEXT_INSIGHTS root and captures output either in memory or in a temp log file.
 * readLoggedOutputVars then pulls the job id, status and progress from that output. The two static
 * checks report only whether an environment variable is set and whether a window with a configured
 * title exists.
 */
package com.torvibex.detection.insight.sdk;

import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringJoiner;

public final class ContextInsightsSDK {

    public static final String ENV_CI = "CONTEXT_INSIGHTS";
    public static final String ENV_JOBQUENE = "CONTEXT_INSIGHTS_JOBQUEUE";
    public static final String ENV_VENV = "CONTEXT_INSIGHTS_VENV";
    public static final String ENV_PYTHON = "CONTEXT_INSIGHTS_PYTHON";
    public static final String JOB_ID = "JOB_ID";
    public static final String JOB_STATUS = "JOB_STATUS";
    public static final String JOB_PROGRESS = "JOB_PROGRESS";

    private ContextInsightsSDK() {
    }

    protected static String getContextInsightsVariable() {
        String contextInsights = System.getenv(ENV_CI);
        return contextInsights;
    }

    /**
     * Only the presence of the CONTEXT_INSIGHTS variable counts; the directory it names is not
     * checked.
     */
    public static boolean isContextCaptureCenterInstalled() {
        String contextInsights = getContextInsightsVariable();
        if (contextInsights == null) {
            return false;
        }
        return true;
    }

    /**
     * Calls the Windows User32 FindWindow with a null class and an exact window title taken from a
     * setting with a default. A non-null handle means some top-level window with that title
     * exists.
     */
    public static boolean isContextCaptureEngineWindowShowing() {
        String windowText = Settings.get("context.insights.engine.window.name", "ContextInsights Engine");
        WinDef.HWND winHandle = User32.INSTANCE.FindWindow(null, windowText);
        if (winHandle != null) {
            return true;
        }
        return false;
    }

    /**
     * Entries keep their order. For example "C:\a;;D:\java\jdk-11\bin;C:\b" becomes "C:\a;C:\b":
     * the empty entry and the JDK-prefixed entry are dropped.
     */
    private static String filterPath(String pathValue) {
        // remove bundled JDK entries and empty entries from the path
        ArrayList<String> list = new ArrayList();
        String[] split = pathValue.split(";");
        for (String s : split) {
            if (!s.contains("AdoptOpenJDK") && !s.startsWith("D:\\java\\jdk-") && !s.equals("")) {
                list.add(s);
            }
        }
        String finalPath = Strings.join(list, ";");
        return finalPath;
    }

    /**
     * The Python and venv directories come from CONTEXT_INSIGHTS_PYTHON and CONTEXT_INSIGHTS_VENV.
     */
    public static Properties createEnvironment() {
        String pythonDir = System.getenv(ENV_PYTHON);
        String venvDir = System.getenv(ENV_VENV);
        return createEnvironment(pythonDir, venvDir);
    }

    public static Properties createEnvironment(String pythonDir, String venvDir) {
        // Build the environment for the python process
        Properties pathProp = new Properties();
        // PATH is made as follows:
        // (1) the venv scripts
        // (2) the python directory and its scripts
        // (3) the contextinsights bin directory
        // (4) the filtered system PATH
        pathProp.setProperty("PATH", venvDir + "\\Scripts"
                + ";" + pythonDir + ";"
                + pythonDir + "\\Scripts"
                + ";" + getContextInsightsVariable() + "\\bin"
                + ";" + filterPath(System.getenv("PATH"))
        );
        // Properties.setProperty goes through Hashtable.put, which throws NullPointerException on
        // a null value. So CONTEXT_INSIGHTS, CONTEXT_INSIGHTS_JOBQUEUE and the venv directory must
        // all be non-null here.
        pathProp.setProperty(ENV_CI, getContextInsightsVariable());
        pathProp.setProperty(ENV_JOBQUENE, System.getenv(ENV_JOBQUENE));
        pathProp.setProperty(ENV_VENV, venvDir);
        // PYTHONHOME is given an empty value rather than left out. runPython then overwrites any
        // PYTHONHOME inherited from this JVM's environment.
        pathProp.setProperty("PYTHONHOME", "");
        return pathProp;
    }

    /**
     * Each trimmed line containing '=' becomes a property, split at the first '=' with both sides
     * trimmed. "a = b=c" gives key "a" and value "b=c". A later line with the same key overwrites
     * an earlier one.
     */
    protected static void readLoggedOutputVarsSAVE(String logFileName, Properties outputVars) throws Exception {
        String routine = "ContextInsightsSDK";

        Message.print(routine, "Reading log file '" + logFileName + "'");

        // Read logged data, add any found information to outputVars
        ArrayList<String> logLines = null;
        logLines = FileSystem.readWholeTextFile(logFileName);
        String item;
        for (int i = 0; i < logLines.size(); i++) {
            item = logLines.get(i).trim();
            if (item.contains("=")) {
                String v1 = item.substring(0, item.indexOf("=")).trim();
                String v2 = item.substring(item.indexOf("=") + 1).trim();
                outputVars.setProperty(v1, v2);

                Message.print(routine, "Found output var '" + v1 + "' value '" + v2 + "'");
            }
        }
    }

    protected static void readLoggedOutputVars(String logFileName, Properties outputVars) throws Exception {
        String routine = "ContextInsightsSDK";
        Message.print(routine, "Reading log file '" + logFileName + "'");
        // Read logged data, add any found information to outputVars
        ArrayList<String> logLines = null;
        logLines = FileSystem.readWholeTextFile(logFileName);
        readLoggedOutputVars(logLines, outputVars);
    }

    /**
     * The three markers are checked independently, so one line can set several values. Each later
     * matching line overwrites the earlier value, so the last status and progress in the output
     * win. Status and progress take the rest of the trimmed line, so "Progress=50%" yields "50%".
     * Matching is case-sensitive.
     */
    protected static void readLoggedOutputVars(ArrayList<String> logLines, Properties outputVars) throws Exception {
        String routine = "ContextInsightsSDK";

        // Scans log lines for "(id=...)", "Status=..." and "Progress=..." entries
        String startID = "(id=";
        String endID = ")";
        String startS = "Status=";
        String startP = "Progress=";
        String item;
        for (int i = 0; i < logLines.size(); i++) {
            item = logLines.get(i).trim();
            if (item.contains(startID)) {
                int ind1 = item.indexOf(startID);
                int ind2 = item.indexOf(endID, ind1 + startID.length());
                // The job id is the text between "(id=" and the next ")", e.g. "Job (id=42)
                // queued" gives "42"; the ")" must come after "(id=".
                String v2 = item.substring(ind1 + startID.length(), ind2);
                outputVars.setProperty(JOB_ID, v2);
                Message.print(routine, "Found JOB_ID value '" + v2 + "'");
            }
            if (item.contains(startS)) {
                int ind1 = item.indexOf(startS);
                String v2 = item.substring(ind1 + startS.length());
                outputVars.setProperty(JOB_STATUS, v2);
                Message.print(routine, "Found JOB_STATUS value '" + v2 + "'");
            }
            if (item.contains(startP)) {
                int ind1 = item.indexOf(startP);
                String v2 = item.substring(ind1 + startP.length());
                outputVars.setProperty(JOB_PROGRESS, v2);
                Message.print(routine, "Found JOB_PROGRESS value '" + v2 + "'");
            }
        }
    }

    /**
     * The interpreter is python.exe under the venv named by ENV_VENV in pathProp. The script is
     * pythonCommand plus ".py", resolved against the working directory set below. The exit code is
     * returned and also stored as "exitCode" in outputVars. In log mode outputVars also gets
     * "logFileName".
     */
    private static int runPython(String pythonCommand, ArrayList<String> pythonCommandParameters, Properties pathProp, Properties outputVars, boolean returnLogFileName) throws Exception {
        String routine = "ContextInsightsSDK";

        Message.print(routine, "Running python command '" + pythonCommand + "'");
        Message.print(routine, "The " + pythonCommandParameters.size() + " arguments are:");
        for (int i = 0; i < pythonCommandParameters.size(); i++) {
            Message.print(routine, "Arg[" + (i + 1) + "] is '" + pythonCommandParameters.get(i) + "'");
        }

        // Submit python command
        ArrayList<String> commandLine = new ArrayList();
        commandLine.add(pathProp.getProperty(ContextInsightsSDK.ENV_VENV) + "\\Scripts\\python.exe");
        commandLine.add(pythonCommand + ".py");

        for (int i = 0; i < pythonCommandParameters.size(); i++) {
            String args = pythonCommandParameters.get(i);
            commandLine.add(args);
        }
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        String workingDir = getContextInsightsVariable() + "\\sdk\\context_insights";
        builder.directory(new File(workingDir));
        Message.print(routine, "The working directory is " + workingDir);

        // Set environment variables
        Message.print(routine, "The " + pathProp.size() + " environment variables are:");
        String[] keys = Strings.getPropertyNames(pathProp);
        for (String key : keys) {
            // builder.environment() starts as a copy of this JVM's environment, and each entry
            // from pathProp replaces the inherited value of the same name.
            builder.environment().put(key, pathProp.getProperty(key));
            Message.print(routine, "Env '" + key + "' is '" + pathProp.getProperty(key) + "'");
        }

        // Start process
        String logFileName = null;
        Process p;
        // In log mode stderr is merged into stdout and both go to a file in the temp directory.
        // The file name is the current time with spaces replaced by '_' and ':' by '.', followed
        // by the command name. Otherwise stderr goes straight to this JVM's stderr, and stdout is
        // read below.
        if (returnLogFileName) {
            builder.redirectErrorStream(true);
            logFileName = Settings.replaceMetaMappings("<TEMPDIR>") + "\\" + Times.currentTimeString().replace(" ", "_").replace(":", ".") + "_" + pythonCommand + ".log";
            Message.print(routine, "The log file is '" + logFileName + "'");
            builder.redirectOutput(ProcessBuilder.Redirect.to(new File(logFileName)));
        } else {
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        Message.print(routine, "Starting the process");
        double start = Times.currentTime();
        p = builder.start();
        String txt = null;
        // stdout is drained completely before waitFor, so the child cannot stall on a full output
        // pipe. The read ends when the child closes its stdout.
        if (!returnLogFileName) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
            reader.lines().iterator().forEachRemaining(sj::add);
            txt = sj.toString();
        }

        // Wait for process to finish
        Message.print(routine, "Waiting for the process");
        int exitCode = p.waitFor();
        Message.print(routine, "The process ran for " + (int) (Times.currentTime() - start) + " seconds");
        Message.print(routine, "Process exit with code " + exitCode + " hex 0x" + Integer.toHexString(exitCode).toUpperCase());

        // Read log file or process output and copy output vars to properties
        if (returnLogFileName) {
            // The log file is read only after waitFor has returned, so it holds the child's full
            // output.
            readLoggedOutputVars(logFileName, outputVars);
            outputVars.setProperty("logFileName", logFileName);
        } else {
            // Splits on LF or CRLF so output from either line-ending style gives the same lines.
            String lines[] = txt.split("\\r?\\n");
            ArrayList<String> logLines = new ArrayList<>();
            for (String line : lines) {
                logLines.add(line);
            }
            readLoggedOutputVars(logLines, outputVars);
        }

        // Process should be finished
        p.destroy();
        // exitCode is set after the output parse, so a log line literally keyed "exitCode" could
        // never replace it.
        outputVars.setProperty("exitCode", "" + exitCode);

        return exitCode;
    }

    public static Properties submitJobSAVE(ArrayList<String> arguments, Properties pathProp) throws Exception {
        Message.print("ContextInsightsSDK", "Submitting job");

        Properties returnVals = new Properties();

        return returnVals;
    }

    public static Properties submitJobOLD(ArrayList<String> arguments, Properties pathProp) throws Exception {
        Message.print("ContextInsightsSDK", "Submitting job");

        Properties returnVals = new Properties();

        return returnVals;
    }

    /**
     * This status variant identifies the job by its "Name" property. It takes the queue directory
     * from the job's own "Queue" property, with "?" for either when absent.
     */
    public static Properties jobStatusSAVE(Properties job, Properties pathProp) throws Exception {
        String jobName = job.getProperty("Name", "?");
        String queue = job.getProperty("Queue", "?");

        // Request the job status
        Message.print("ContextInsightsSDK", "Status request of job '" + jobName + "'");

        String pythonCommand = "job_status";
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add("--job_name");
        parameters.add(jobName);
        parameters.add("--queue_dir");
        parameters.add(queue);

        // Kick off python command
        Properties returnVals = new Properties();
        // The exit code is not checked. Callers see only the exitCode property and whatever values
        // were parsed.
        runPython(pythonCommand, parameters, pathProp, returnVals, false);

        return returnVals;
    }

    /**
     * The job id comes from the job's JOB_ID property, defaulting to "?". The queue directory
     * comes from pathProp's CONTEXT_INSIGHTS_JOBQUEUE. Output is captured in memory, so the result
     * holds any JOB_ID, JOB_STATUS and JOB_PROGRESS found, plus exitCode.
     */
    public static Properties jobStatus(Properties job, Properties pathProp) throws Exception {
        String jobName = job.getProperty("Name", "?");
        String jobID = job.getProperty(ContextInsightsSDK.JOB_ID, "?");
        String queue = pathProp.getProperty(ContextInsightsSDK.ENV_JOBQUENE);

        // Request the job status
        Message.print("ContextInsightsSDK", "Status request of job '" + jobName + "'");

        String pythonCommand = "job_status";
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add("--job_id");
        parameters.add(jobID);
        parameters.add("--queue_dir");
        parameters.add(queue);

        // Kick off python command
        Properties returnVals = new Properties();
        runPython(pythonCommand, parameters, pathProp, returnVals, false);

        return returnVals;
    }

    /**
     * The job id has no "?" default here. The script runs in log-file mode, so the returned
     * Properties also carry logFileName for later inspection.
     */
    public static Properties cancelJob(Properties job, Properties pathProp) throws Exception {
        String jobID = job.getProperty(ContextInsightsSDK.JOB_ID);
        String queue = pathProp.getProperty(ContextInsightsSDK.ENV_JOBQUENE);

        // Cancel the job
        Message.print("ContextInsightsSDK", "Cancelling job '" + jobID + "'");

        String pythonCommand = "cancel_job";
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add("--job_id");
        parameters.add(jobID);
        parameters.add("--queue_dir");
        parameters.add(queue);

        // Kick off python command
        Properties returnVals = new Properties();
        // With log-file mode, stdout and stderr end up in the file and nothing from the child
        // reaches this JVM's console.
        runPython(pythonCommand, parameters, pathProp, returnVals, true);

        return returnVals;
    }
}
