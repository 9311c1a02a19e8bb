/*
 * Launches Python jobs as child processes and turns what they print into Java Properties. Each
 * submit method builds a command of the interpreter under the CONTEXT_INSIGHTS_VENV directory, a
 * script path and the caller's arguments, and copies the given environment entries into the child.
 * Most variants also point PYTHONPATH at the SDK folder under the CONTEXT_INSIGHTS system
 * variable. Stdout is either read back over a pipe or merged with stderr into a log file; after
 * the child exits, the method collects key=value lines or the logged output variables.
 * getArguments_NoGeoPC builds one argument list, and createObjects2DScript writes the helper
 * script that submitObjects2DJob runs, so that script exists before the process starts.
 */
package com.torvibex.detection.insight.sdk;

import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Holds only static helpers; the private constructor below keeps callers from creating instances.
 */
public final class ContextInsightsDetectors {

    /**
     * Tag passed as the first argument of every Message.print call here, so all log lines from
     * this class carry the same label.
     */
    private static final String ROUTINE = "ContextInsightsDetectors";

    /**
     * Bare file name; submitJob appends it to the solution folder. It is protected and not final,
     * so code in the same package can change it before submitJob runs.
     */
    protected static String LOG_FILENAME = "contextinsights_job.log";

    /**
     * Private constructor.
     */
    private ContextInsightsDetectors() {
    }

    /**
     * Builds the flat argument list for an S3D run, in the order the script reads it after the
     * script path. A Windows backslash is appended to the output path, so "C:\out" becomes
     * "C:\out\S3D_noGeoPC". POD and OPC are two separate items after --export_point_cloud_list,
     * and the last three flags take no value.
     */
    public static ArrayList<String> getArguments_NoGeoPC(String scenePath, String outputPath, String detector) {
    	ArrayList<String> parms = new ArrayList<String>();

    	parms.add("S3D");
		parms.add("--scene");
		parms.add(scenePath);
		parms.add("--output");
		parms.add(outputPath+"\\S3D_noGeoPC");
		parms.add("--detector");
		parms.add(detector);
		parms.add("--export_point_cloud_list");
		parms.add("POD");
		parms.add("OPC");
		parms.add("--extract_objects");
		parms.add("--export_to_dgn");
		parms.add("--export_to_shp");
		
		return parms;
    }

    public static void main0(String[] args) {
    	
    }

    public static void main1(String[] args) {
    	
    }
    
    public static void main2(String[] args) {
    	
    }    

	/**
	 * Has an empty body, so running the class directly does nothing.
	 */
	public static void main(String[] args) {
		
	}
	
	/**
	 * Runs scriptPath and returns Name (desc) and Queue (the venv path) together with every output
	 * variable found. Output variables are merged last, so a printed "Name=..." or "Queue=..."
	 * replaces those two entries. Failures to start the process or read its output are thrown to
	 * the caller.
	 */
	public static Properties submitJobSAVE(String desc, String scriptPath, ArrayList<String> parms, Properties envVars, boolean doLogging) throws Exception {

		Properties props = new Properties();
		props.put("Name", desc);
		// Properties rejects null values, so a missing CONTEXT_INSIGHTS_VENV entry throws
		// NullPointerException here, before any process starts.
		props.put("Queue", envVars.getProperty("CONTEXT_INSIGHTS_VENV"));

		Message.print(ROUTINE, "Submitting job of type: "+desc);
		
		Message.print(ROUTINE, "The "+parms.size()+" arguments are:");
		for (int i=0; i<parms.size(); i++) {
			Message.print(ROUTINE, "Arg["+(i+1)+"] is '"+parms.get(i)+"'");
		}

		ArrayList<String> compParms = new ArrayList<String>();
		// With venv "C:\venv", the command starts "C:\venv\Scripts\python.exe", then the script
		// path, then the parms in their given order.
		compParms.add(envVars.getProperty("CONTEXT_INSIGHTS_VENV")+"\\Scripts\\python.exe");
		compParms.add(scriptPath);
		for (String s : parms) {
			compParms.add(s);
		}

		// inheritIO shares the JVM's stdin and stderr with the child, and stdout is piped back. When
		// logging is on, the later redirectOutput replaces only stdout.
		ProcessBuilder builder = new ProcessBuilder(compParms).inheritIO().redirectOutput(Redirect.PIPE);

		Message.print(ROUTINE, "The "+envVars.size()+" environment variables are:");
		String[] keys = Strings.getPropertyNames(envVars);
		for (String k : keys) {
			String v = envVars.getProperty(k);
			Message.print(ROUTINE, "Env '"+k+"' is '"+v+"'");
			// environment() starts as a copy of the JVM's environment, so these entries are added
			// to it and replace any inherited variable with the same name.
			builder.environment().put(k, v);
		}
		String contextDir =  System.getenv("CONTEXT_INSIGHTS");
		// Replaces any inherited PYTHONPATH rather than adding to it; if CONTEXT_INSIGHTS is
		// unset, string concatenation makes the value start with "null".
		builder.environment().put("PYTHONPATH", contextDir+"\\sdk\\context_insights");

		String logFile = null;
		if (doLogging) {
			String dts = Times.currentTimeString();
			// Makes the timestamp usable in a Windows file name: spaces become underscores and
			// colons become dots, so "12:30:05" turns into "12.30.05".
			dts = dts.replace(" ", "_");
			dts = dts.replace(":", ".");
			logFile = Settings.replaceMetaMappings("<TEMPDIR>")+"\\"+dts+"_"+desc+".log";
			Message.print(ROUTINE, "The log file is '"+logFile+"'");
			// Merges stderr into stdout so both reach the log file; this replaces the inherited
			// stderr that inheritIO set.
			builder.redirectErrorStream(true);
			// Once stdout goes to a file, getInputStream returns a stream that is already at its
			// end, so the read loop below ends at once and output variables must come from the
			// log.
			builder.redirectOutput(Redirect.to(new File(logFile)));
		}

		Message.print(ROUTINE, "Starting the process");
		double startTime = Times.currentTime();
		Process process = builder.start();

		// Write stdout to the console...

		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		String line;
		StringBuilder output = new StringBuilder();
		// Draining stdout until end of stream before waitFor keeps the pipe from filling, which
		// could otherwise block the child; each line is echoed and kept.
		while ((line = reader.readLine()) != null) {
		    output.append(line);
            output.append(System.getProperty("line.separator"));
            System.out.println(" ***** process> "+line);
		}
		Message.print(ROUTINE, "Waiting for the process");
		int exitCode = process.waitFor();
		// The elapsed time is cast to int below, which truncates any fraction in the logged count.
		double endTime = Times.currentTime();

		Message.print(ROUTINE, "The process ran for "+((int)(endTime-startTime))+" seconds");
		// Logs the code in decimal and in uppercase hex, so an exit code of -1 appears as
		// "FFFFFFFF".
		Message.print(ROUTINE, "Process exit with code "+exitCode+" hex 0x"+Integer.toHexString(exitCode).toUpperCase());

		Properties ovRet = new Properties();

		if (doLogging) {
			// Read the log file and find output vars to add to return properties...
			ContextInsightsSDK.readLoggedOutputVars(logFile, ovRet);
			ovRet.setProperty("logFileName",logFile);			
		}
		else {
	    	BufferedReader reader2 = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    	StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
	    	reader2.lines().iterator().forEachRemaining(sj::add);
	    	// Splits on LF or CRLF, so output written with either line ending gives the same
	    	// lines.
	    	String[] lines = output.toString().split("\\r?\\n");
	    	for (String s : lines) {
	    		s = s.trim();
	    		// Only lines containing "=" count, and each is split at its first "=": the line "
	    		// a = b=c " gives key "a" and value "b=c". A later line with the same key replaces
	    		// the earlier one.
	    		if (s.contains("=")) {
	    			String k = s.substring(0, s.indexOf("=")).trim();
	    			String v = s.substring(s.indexOf("=")+1).trim();
	    			ovRet.setProperty(k, v);
	    			Message.print(ROUTINE, "Found output var '"+k+"' value '"+v+"'");
	    		}
	    	}
		}
		
		// Runs after the process has exited, so the child has already finished its work by this
		// point.
		process.destroy();
		props.putAll(ovRet);
		return props;

	}

	/**
	 * Builds the same command and environment as submitJobSAVE, but returns ovRet, which holds
	 * only the output variables (and logFileName when logging).
	 */
	public static Properties submitJobSAVEWORKS(String desc, String scriptPath, ArrayList<String> parms, Properties envVars, boolean doLogging) throws Exception {
    	
		Properties props = new Properties();
		props.put("Name", desc);
		props.put("Queue", envVars.getProperty("CONTEXT_INSIGHTS_VENV"));

		Message.print(ROUTINE, "Submitting job of type: "+desc);
		
		Message.print(ROUTINE, "The "+parms.size()+" arguments are:");
		for (int i=0; i<parms.size(); i++) {
			Message.print(ROUTINE, "Arg["+(i+1)+"] is '"+parms.get(i)+"'");
		}

		ArrayList<String> compParms = new ArrayList<String>();
		compParms.add(envVars.getProperty("CONTEXT_INSIGHTS_VENV")+"\\Scripts\\python.exe");
		compParms.add(scriptPath);
		for (String s : parms) {
			compParms.add(s);
		}

		ProcessBuilder builder = new ProcessBuilder(compParms).inheritIO().redirectOutput(Redirect.PIPE);

		Message.print(ROUTINE, "The "+envVars.size()+" environment variables are:");
		String[] keys = Strings.getPropertyNames(envVars);
		for (String k : keys) {
			String v = envVars.getProperty(k);
			Message.print(ROUTINE, "Env '"+k+"' is '"+v+"'");
			builder.environment().put(k, v);
		}
		String contextDir =  System.getenv("CONTEXT_INSIGHTS");
		builder.environment().put("PYTHONPATH", contextDir+"\\sdk\\context_insights");

		Process process = null;

		String logFile = null;
		if (doLogging) {
			String dts = Times.currentTimeString();
			dts = dts.replace(" ", "_");
			dts = dts.replace(":", ".");
			logFile = Settings.replaceMetaMappings("<TEMPDIR>")+"\\"+dts+"_"+desc+".log";
			Message.print(ROUTINE, "The log file is '"+logFile+"'");
			builder.redirectErrorStream(true);
			builder.redirectOutput(Redirect.to(new File(logFile)));
		}

		Message.print(ROUTINE, "Starting the process");
		double startTime = Times.currentTime();
		process = builder.start();
		// Reads every stdout line into sj before waiting; when logging is on the stream is empty
		// and sj stays empty.
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
		reader.lines().iterator().forEachRemaining(sj::add);
		process.waitFor();
		
		Message.print(ROUTINE, "Waiting for the process");
		process.waitFor();

		double endTime = Times.currentTime();
		Message.print(ROUTINE, "The process ran for "+((int)(endTime-startTime))+" seconds");
		Properties ovRet = new Properties();

		if (doLogging) {
			// Read the log file and find output vars to add to return properties...
			ContextInsightsSDK.readLoggedOutputVars(logFile, ovRet);
			ovRet.setProperty("logFileName",logFile);
			// Echoes each collected pair, including logFileName, so the log shows exactly what the
			// caller receives.
			String[] allKeys = Strings.getPropertyNames(ovRet);
			for (String k : allKeys) {
				String v = ovRet.getProperty(k);
				Message.print(ROUTINE, "Output '"+k+"' is '"+v+"'");
			}
		}
		else {			

	    	// Uses the joined pipe output, echoing the line count and each raw line before parsing
	    	// them as in submitJobSAVE.
	    	String[] lines = sj.toString().split("\\r?\\n");

	    	System.out.println(" ******  reader lines = "+lines.length);
	    	
	    	for (String s : lines) {
	    		System.out.println(" **** line = "+s);
	    		
	    		s = s.trim();
	    		if (s.contains("=")) {
	    			String k = s.substring(0, s.indexOf("=")).trim();
	    			String v = s.substring(s.indexOf("=")+1).trim();
	    			ovRet.setProperty(k, v);
	    			Message.print(ROUTINE, "Found output var '"+k+"' value '"+v+"'");
	    		}
	    	}
		}
		
		process.destroy();
		return ovRet;

    }

	/**
	 * Writes results into the caller's outputVars and returns the child's exit code. The venv path
	 * is stored first and exitCode last, so a script line "exitCode=..." is replaced by the real
	 * code. Logging goes to a fixed file name inside solutionFolderName.
	 */
	public static int submitJob(String desc, String solutionFolderName, String scriptPath, ArrayList<String> parms, Properties envVars, Properties outputVars, boolean doLogging) throws Exception {
    	
		// As with the other variants, a missing CONTEXT_INSIGHTS_VENV makes Properties.put throw
		// NullPointerException before anything starts.
		outputVars.put("CONTEXT_INSIGHTS_VENV", envVars.getProperty("CONTEXT_INSIGHTS_VENV"));
		
		Message.print(ROUTINE, "Submitting job of type: "+desc);
		
		Message.print(ROUTINE, "The "+parms.size()+" arguments are:");
		for (int i=0; i<parms.size(); i++) {
			Message.print(ROUTINE, "Arg["+(i+1)+"] is '"+parms.get(i)+"'");
		}

		ArrayList<String> compParms = new ArrayList<String>();
		compParms.add(envVars.getProperty("CONTEXT_INSIGHTS_VENV")+"\\Scripts\\python.exe");
		compParms.add(scriptPath);
		for (String s : parms) {
			compParms.add(s);
		}

		// Unlike the SAVE variants there is no inheritIO, so stdin and stdout stay as pipes to
		// this JVM.
		final ProcessBuilder builder = new ProcessBuilder(compParms);

		Message.print(ROUTINE, "The "+envVars.size()+" environment variables are:");
		String[] keys = Strings.getPropertyNames(envVars);
		for (String k : keys) {
			String v = envVars.getProperty(k);
			Message.print(ROUTINE, "Env '"+k+"' is '"+v+"'");
			builder.environment().put(k, v);
		}
		String contextDir =  System.getenv("CONTEXT_INSIGHTS");
		builder.environment().put("PYTHONPATH", contextDir+"\\sdk\\context_insights");

		Process process = null;

		String logFile = null;
		// Stderr goes to the JVM's console; when logging is on, redirectErrorStream(true) below
		// takes precedence and this setting is ignored.
		builder.redirectError(Redirect.INHERIT);
		if (doLogging) {
			// For folder "C:\sol" the log is "C:\sol\contextinsights_job.log"; Redirect.to
			// discards an existing file's contents, so each run in the same folder replaces the
			// previous log.
			logFile = solutionFolderName+"\\"+ContextInsightsDetectors.LOG_FILENAME;
			Message.print(ROUTINE, "The log file is '"+logFile+"'");
			builder.redirectErrorStream(true);
			builder.redirectOutput(Redirect.to(new File(logFile)));
		}

		Message.print(ROUTINE, "Starting the process");
		double startTime = Times.currentTime();
		process = builder.start();
		
		Message.print(ROUTINE, "Waiting for the process");
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringJoiner stdout = new StringJoiner(System.getProperty("line.separator"));
		// All stdout is read before waitFor, so a child that prints a lot cannot stall on a full
		// pipe.
		reader.lines().iterator().forEachRemaining(stdout::add);
		int exitCode = process.waitFor();

		Message.print(ROUTINE, "The process ran for "+((int)(Times.currentTime()-startTime))+" seconds");
		Message.print(ROUTINE, "Process exit with code "+exitCode+" hex 0x"+Integer.toHexString(exitCode).toUpperCase());

		if (doLogging) {
			// Read the log file and find output vars to add to return properties...
			ContextInsightsSDK.readLoggedOutputVars(logFile, outputVars);
			outputVars.setProperty("logFileName",logFile);
		}
		else {
	    	BufferedReader reader2 = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    	StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
	    	reader2.lines().iterator().forEachRemaining(sj::add);
	    	// Parses the lines collected before the exit with the same first-"=" split used
	    	// throughout the class.
	    	String[] lines = stdout.toString().split("\\r?\\n");
	    	for (String s : lines) {
	    		s = s.trim();
	    		if (s.contains("=")) {
	    			String k = s.substring(0, s.indexOf("=")).trim();
	    			String v = s.substring(s.indexOf("=")+1).trim();
	    			outputVars.setProperty(k, v);
	    			Message.print(ROUTINE, "Found output var '"+k+"' value '"+v+"'");
	    		}
	    	}
		}
		
		process.destroy();
		
		// Stored as a decimal string because Properties values here are strings, for example "0"
		// or "-1".
		outputVars.setProperty("exitCode", ""+exitCode);
		
		return exitCode;

    }

    /**
     * Follows the same contract as submitJob, except that it does not store CONTEXT_INSIGHTS_VENV
     * and does not set PYTHONPATH, so the child sees only the inherited PYTHONPATH or one supplied
     * in envVars. The log goes to a timestamped file under <TEMPDIR>.
     */
    public static int submitJobOLD(String desc, String scriptPath, ArrayList<String> parms, Properties envVars, Properties outputVars, boolean doLogging) throws Exception {
    	
		Message.print(ROUTINE, "The "+parms.size()+" arguments are:");
		for (int i=0; i<parms.size(); i++) {
			Message.print(ROUTINE, "Arg["+(i+1)+"] is '"+parms.get(i)+"'");
		}

		ArrayList<String> compParms = new ArrayList<String>();
		compParms.add(envVars.getProperty("CONTEXT_INSIGHTS_VENV")+"\\Scripts\\python.exe");
		compParms.add(scriptPath);
		for (int i=0; i<parms.size(); i++) {
			compParms.add(parms.get(i));
		}

		final ProcessBuilder builder = new ProcessBuilder(compParms);

		Message.print(ROUTINE, "The "+envVars.size()+" environment variables are:");
		String[] keys = Strings.getPropertyNames(envVars);
		String k, v;
		for (int i=0; i<keys.length; i++) {
			k = keys[i];
			v = envVars.getProperty(k);
			Message.print(ROUTINE, "Env '"+k+"' is '"+v+"'");
			builder.environment().put(k, v);
		}

		Process process = null;

		String logFile = null;
		if (doLogging) {
			String dts = Times.currentTimeString();
			dts = dts.replace(" ", "_");
			dts = dts.replace(":", ".");
			logFile = Settings.replaceMetaMappings("<TEMPDIR>")+"\\"+dts+"_"+desc+".log";
			Message.print(ROUTINE, "The log file is '"+logFile+"'");
			builder.redirectErrorStream(true);
			builder.redirectOutput(Redirect.to(new File(logFile)));
		}

		Message.print(ROUTINE, "Starting the process");
		double startTime = Times.currentTime();
		// Set after the logging branch; when that branch merged the streams, this error redirect
		// has no effect.
		builder.redirectError(Redirect.INHERIT);
		process = builder.start();
		BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringJoiner stdout = new StringJoiner(System.getProperty("line.separator"));
		stdoutReader.lines().iterator().forEachRemaining(stdout::add);
		
		Message.print(ROUTINE, "Waiting for the process");
		int exitCode = process.waitFor();

		Message.print(ROUTINE, "The process ran for "+((int)(Times.currentTime()-startTime))+" seconds");
		Message.print(ROUTINE, "Process exit with code "+exitCode+" hex 0x"+Integer.toHexString(exitCode).toUpperCase());

		if (doLogging) {
			// Read the log file and find output vars to add to return properties...
			ContextInsightsSDK.readLoggedOutputVars(logFile, outputVars);
			outputVars.setProperty("logFileName",logFile);
		}
		else {
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    	StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
	    	reader.lines().iterator().forEachRemaining(sj::add);
	    	String[] lines = stdout.toString().split("\\r?\\n");
	    	for (String s : lines) {
	    		s = s.trim();
	    		if (s.contains("=")) {
	    			String key = s.substring(0, s.indexOf("=")).trim();
	    			String value = s.substring(s.indexOf("=")+1).trim();
	    			outputVars.setProperty(key, value);
	    			Message.print(ROUTINE, "Found output var '"+key+"' value '"+value+"'");
	    		}
	    	}
		}
		
		process.destroy();
		
		// Set after parsing, so it overrides any "exitCode" line the script printed.
		outputVars.setProperty("exitCode", ""+exitCode);
		
		return exitCode;

    }

    /**
     * Runs job_status.py from the SDK folder instead of a caller-chosen script, passing parms as
     * its arguments. It returns a new Properties holding the parsed output variables and exitCode.
     */
    public static Properties jobStatusNO(String desc, ArrayList<String> parms, Properties envVars, boolean doLogging) throws Exception {
    	
		Properties ret = new Properties();

		// With CONTEXT_INSIGHTS "C:\ci" the script is "C:\ci\sdk\context_insights\job_status.py".
		String jobStatusScript =  System.getenv("CONTEXT_INSIGHTS")+"\\sdk\\context_insights\\job_status.py";
    	
		Message.print(ROUTINE, "Submitting job of type: "+desc);
		
		Message.print(ROUTINE, "The "+parms.size()+" arguments are:");
		for (int i=0; i<parms.size(); i++) {
			Message.print(ROUTINE, "Arg["+(i+1)+"] is '"+parms.get(i)+"'");
		}

		ArrayList<String> compParms = new ArrayList<String>();
		compParms.add(envVars.getProperty("CONTEXT_INSIGHTS_VENV")+"\\Scripts\\python.exe");
		compParms.add(jobStatusScript);
		for (String s : parms) {
			compParms.add(s);
		}

		ProcessBuilder builder = new ProcessBuilder(compParms);

		Message.print(ROUTINE, "The "+envVars.size()+" environment variables are:");
		String[] keys = Strings.getPropertyNames(envVars);				// These are the properties of the envVars...
		for (String k : keys) {
			String v = envVars.getProperty(k);
			Message.print(ROUTINE, "Env '"+k+"' is '"+v+"'");
			builder.environment().put(k, v);
		}
		String contextDir =  System.getenv("CONTEXT_INSIGHTS");
		builder.environment().put("PYTHONPATH", contextDir+"\\sdk\\context_insights");

		Process process = null;

		String logFile = null;
		if (doLogging) {
			String dts = Times.currentTimeString();
			dts = dts.replace(" ", "_");
			dts = dts.replace(":", ".");
			logFile = Settings.replaceMetaMappings("<TEMPDIR>")+"\\"+dts+"_"+desc+".log";
			Message.print(ROUTINE, "The log file is '"+logFile+"'");
			builder.redirectErrorStream(true);
			builder.redirectOutput(Redirect.to(new File(logFile)));
		}

		Message.print(ROUTINE, "Starting the process");
		double startTime = Times.currentTime();
		builder.redirectError(Redirect.INHERIT);
		process = builder.start();
		
    	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    	StringJoiner out = new StringJoiner(System.getProperty("line.separator"));
    	String line;
    	// Echoes each child line with a "*** " prefix while collecting it, so progress shows on
    	// the console as it arrives.
    	while ((line = reader.readLine()) != null) {
    		System.out.println("*** "+line);
    		out.add(line);
    	}
		process.waitFor();

		Message.print(ROUTINE, "Waiting for the process");
		int exitCode = process.waitFor();

		Message.print(ROUTINE, "The process ran for "+((int)(Times.currentTime()-startTime))+" seconds");
		Message.print(ROUTINE, "Process exit with code "+exitCode+" hex 0x"+Integer.toHexString(exitCode).toUpperCase());

		Properties ovRet = new Properties();

		if (doLogging) {
			// Read the log file and find output vars to add to return properties...
			ContextInsightsSDK.readLoggedOutputVars(logFile, ovRet);
			ovRet.setProperty("logFileName",logFile);
		}
		else {
	    	BufferedReader reader2 = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    	StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
	    	reader2.lines().iterator().forEachRemaining(sj::add);
	    	String[] lines = out.toString().split("\\r?\\n");

	    	for (String s : lines) {
	    		s = s.trim();
	    		if (s.contains("=")) {
	    			String k = s.substring(0, s.indexOf("=")).trim();
	    			String v = s.substring(s.indexOf("=")+1).trim();
	    			ovRet.setProperty(k, v);
	    			Message.print(ROUTINE, "Found output var '"+k+"' value '"+v+"'");
	    		}
	    	}
		}
		
		process.destroy();
		
		// Added after parsing, so it replaces any "exitCode" pair the script printed.
		ovRet.setProperty("exitCode", ""+exitCode);
		
		return ovRet;

    }
    
	/**
	 * The last element of parms must be the output directory: the helper script is written there,
	 * and an empty list throws IndexOutOfBoundsException. All parms, that last one included, are
	 * also passed to the generated script, which takes exactly four positional arguments
	 * (job_name, scene, detector, output), so parms must hold these four in that order.
	 */
	public static Properties submitObjects2DJob(ArrayList<String> parms, Properties envVars, boolean doLogging) throws Exception {
		// Write a helper Python script into the directory given as the last argument and run that.
		String scriptPath = createObjects2DScript(parms.get(parms.size()-1));

		Properties ret = new Properties();

		// Used only in the log file name, for example "<time>_objects_2d_job.log" under <TEMPDIR>.
		String desc = "objects_2d_job";
    	
		Message.print(ROUTINE, "Submitting Objects2D Job.");
		
		Message.print(ROUTINE, "The "+parms.size()+" arguments are:");
		for (int i=0; i<parms.size(); i++) {
			Message.print(ROUTINE, "Arg["+(i+1)+"] is '"+parms.get(i)+"'");
		}

		ArrayList<String> compParms = new ArrayList<String>();
		compParms.add(envVars.getProperty("CONTEXT_INSIGHTS_VENV")+"\\Scripts\\python.exe");
		compParms.add(scriptPath);
		for (String s : parms) {
			compParms.add(s);
		}

		ProcessBuilder builder = new ProcessBuilder(compParms);

		Message.print(ROUTINE, "The "+envVars.size()+" environment variables are:");
		String[] keys = Strings.getPropertyNames(envVars);
		for (String k : keys) {
			String v = envVars.getProperty(k);
			Message.print(ROUTINE, "Env '"+k+"' is '"+v+"'");
			builder.environment().put(k, v);
		}
		String contextDir =  System.getenv("CONTEXT_INSIGHTS");
		builder.environment().put("PYTHONPATH", contextDir+"\\sdk\\context_insights");

		Process process = null;

		String logFile = null;
		if (doLogging) {
			String dts = Times.currentTimeString();
			dts = dts.replace(" ", "_");
			dts = dts.replace(":", ".");
			logFile = Settings.replaceMetaMappings("<TEMPDIR>")+"\\"+dts+"_"+desc+".log";
			Message.print(ROUTINE, "The log file is '"+logFile+"'");
			builder.redirectErrorStream(true);
			builder.redirectOutput(Redirect.to(new File(logFile)));
		}

		Message.print(ROUTINE, "Starting the process");
		double startTime = Times.currentTime();
		builder.redirectError(Redirect.INHERIT);
		process = builder.start();
		
    	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    	StringJoiner out = new StringJoiner(System.getProperty("line.separator"));
    	String line;
    	while ((line = reader.readLine()) != null) {
    		System.out.println("*** "+line);
    		out.add(line);
    	}
		process.waitFor();
    	
		Message.print(ROUTINE, "Waiting for the process");
		int exitCode = process.waitFor();

		Message.print(ROUTINE, "The process ran for "+((int)(Times.currentTime()-startTime))+" seconds");
		Message.print(ROUTINE, "Process exit with code "+exitCode+" hex 0x"+Integer.toHexString(exitCode).toUpperCase());

		Properties ovRet = new Properties();

		if (doLogging) {
			// Read the log file and find output vars to add to return properties...
			ContextInsightsSDK.readLoggedOutputVars(logFile, ovRet);
			ovRet.setProperty("logFileName",logFile);
		}
		else {
	    	BufferedReader reader2 = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    	StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
	    	reader2.lines().iterator().forEachRemaining(sj::add);
	    	String[] lines = out.toString().split("\\r?\\n");

	    	for (String s : lines) {
	    		s = s.trim();
	    		if (s.contains("=")) {
	    			String k = s.substring(0, s.indexOf("=")).trim();
	    			String v = s.substring(s.indexOf("=")+1).trim();
	    			ovRet.setProperty(k, v);
	    			Message.print(ROUTINE, "Found output var '"+k+"' value '"+v+"'");
	    		}
	    	}
		}
		
		process.destroy();
		
		ovRet.setProperty("exitCode", ""+exitCode);
		
		return ovRet;

    }
    
    /**
     * Writes path\script.py, replacing any existing file, and returns its path. The script reads
     * the four positional arguments, prints them and hands them to JobManager. The writer is
     * closed before returning, so the file is complete before the caller runs it.
     */
    private static String createObjects2DScript(String path) throws IOException {
    	
    	// Always LF, whatever the platform; the Python interpreter accepts LF line endings on
    	// Windows too.
    	String newline = "\n";
    	
    	String scriptPath = path+"\\script.py";
    	
    	File f = new File(scriptPath);
    	// Errors while deleting are ignored; the FileWriter below truncates an existing file
    	// anyway, so the content is still replaced.
    	if (f.exists()) {
    		try {
    			FileSystem.deleteFile(scriptPath); 
    		}
    		catch (Exception e) {
    		}
    	}

		// Creates any missing parent directories so that createNewFile and the writer can open the
		// file.
		if (!f.getParentFile().isDirectory()) {
			f.getParentFile().mkdirs();
		}

		f.createNewFile();

		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptPath));
    	bw.write("import os"+newline);
    	bw.write("import argparse"+newline);
    	// job_manager is found through the PYTHONPATH that submitObjects2DJob sets to the SDK
    	// folder.
    	bw.write("from job_manager import JobManager, PCType"+newline);
    	bw.write("import ccmasterkernel"+newline);
    	bw.write("parser = argparse.ArgumentParser()"+newline);

    	// These positional arguments are matched by position to the parms passed in
    	// submitObjects2DJob, so their order must stay aligned with that list.
    	bw.write("parser.add_argument('job_name', help='Job name.')"+newline);
    	bw.write("parser.add_argument('scene', help='Directory with scene file ContextScene.xml.')"+newline);
    	bw.write("parser.add_argument('detector', help='Path to detector.')"+newline);
    	bw.write("parser.add_argument('output', help='Path to output dir.')"+newline);

    	bw.write("args = parser.parse_args()"+newline);

    	// Each printed line contains "=", so without logging the Java side parses them as output
    	// variables: "** job name = x" gives key "** job name" and value "x".
    	bw.write("print('** job name =', args.job_name)"+newline);
    	bw.write("print('** scene =', args.scene)"+newline);
    	bw.write("print('** detector =', args.detector)"+newline);
    	bw.write("print('** output =', args.output)"+newline);

    	bw.write("references_path='D:/DEV/50 CC Insight/3.0/TEST/references.txt'"+newline);
    	bw.write("job_manager = JobManager(references_path)"+newline);
    	bw.write("job_manager.setCallback()"+newline);
    	// Maps the command-line values onto keyword arguments, with the scene directory passed as
    	// photos.
    	bw.write("job_manager.addObjects2DJob(job_name=args.job_name,photos=args.scene,photo_object_detector=args.detector,output=args.output)"+newline);
    	bw.write("job_manager.start_monitoring()"+newline);
    	
    	// Closing flushes the buffered text to disk; the script must be complete before the caller
    	// starts Python on it.
    	bw.close();

    	return scriptPath;
    	
    }
    
}
