/*
 * Runs one upload job file on a background thread and reports how it ended to an upload panel.
 * startJob stores the job file path and starts a new thread on this Runnable; run sets the running
 * flag, starts the panel's monitor and calls doJob. doJob reads profiles, login and job properties
 * from the file, writes a timestamped log file, runs the jobs and deletes the job file once they
 * finish without an exception. run then refreshes the panel's resources and marks the monitor as
 * cancelled, finished or failed.
 */
package com.torvibex.app.ext.contextshare.control;

import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Process a job by starting a thread that runs the upload jobs of a job file
 */
public final class ProcessJob implements Runnable {
    private ContextShareUploadPanel panel;
    private ProgressMonitor monitor;
    /**
     * Set by startJob before the thread starts, then read by run on that thread.
     */
    private String jobFile;
    
    /**
     * Volatile so that processing(), called from another thread, sees the latest value written by
     * the worker thread.
     */
    private volatile boolean running;
    /**
     * The pattern has no spaces or colons, so the stamp can be used inside a file name.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    
    private static String formatDate(Date date) {
        // SimpleDateFormat keeps mutable state, and doJob is static and may run on several
        // threads, so every use locks the shared instance.
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }
    
    /**
     * Constructor
     * @param panel ContextShareUploadPanel
     * @param monitor progress monitor
     */
    public ProcessJob(ContextShareUploadPanel panel, ProgressMonitor monitor) {
        this.panel = panel;
        this.monitor = monitor;
    }
    
    /**
     * Return if we are processing a job or not
     * @return true if processing
     */
    public final boolean processing() {
        return running;
    }        
    
    /**
     * Do the job while reading all the properties from the file
     * @param jobFile job file
     * @param monitor progress monitor
     * @return true or false
     */
    public static boolean doJob(String jobFile, ProgressMonitor monitor) {
        try {
            Message.print("ProcessJob", "Do job with file ' " + jobFile + "'");
            
            // Read profiles
            ArrayList<Properties> profiles = new ArrayList<Properties>();
            
            Properties login = new Properties();
            
            ArrayList<Properties> jobs = new ArrayList<Properties>();
                
            Message.print("ProcessJob", "Reading file '" + jobFile + "'");

            // readFromFile fills the three containers passed in, so they must exist before the
            // call.
            UploadTool.readFromFile(jobFile, profiles, login, jobs);
            
            // Only the keys are logged, the values may hold credentials
            Message.print("ProcessJob", "Read login properties " + login.stringPropertyNames());
            Message.print("ProcessJob", "Number of job properties " + jobs.size());

            for (Properties p : jobs) {
                Message.print("ProcessJob", "Read job properties " + p);
            }
            
            FileFilter filter;
            
            // A null filter is only logged here and is still passed to runJobs.
            if ((filter = ContextShareUploadControl.getFileFilter(jobFile)) == null) {
                Message.print("ProcessJob", "No file filter");
            } else {
                Message.print("ProcessJob", "We have a file filter");
            }

            // The job file's extension is swapped for the stamp plus ".log", so each run writes
            // its own log file.
            String logFile = FileSystem.replaceExtension(jobFile, 
                    "." + formatDate(new Date()) + ".log");
            
            // Auto-flush makes each println reach the file at once, so the log keeps what was
            // written before a failure.
            PrintWriter writer = new PrintWriter(FileSystem.writeTextFile(logFile), true);
            
            writer.println("Starting upload tool at " + formatDate(new Date()));
            
            try {
                UploadTool.runJobs(profiles, login, jobs, jobFile, filter, 
                        writer, monitor);
            
                //We delete the file
                if (FileSystem.exists(jobFile)) {
                    // Reached only when runJobs returns normally; after a failure the job file is
                    // kept.
                    ContextShareUploadControl.deleteJobFile(new File(jobFile));
                }
                
                return true;
                
            } catch(Exception e) {
                Message.printError("ProcessJob", e, "Error while running jobs");
                
                writer.println("Error while running jobs");
                e.printStackTrace(writer);
            } finally {
                // Closes the log on both the success return and the failure path.
                writer.close();
            }
        } catch(Exception e) {
            // Failures while reading the job file or opening the log land here and give false.
            Message.printError("ProcessJob", e, "Error while do the job...");
        }
        
        return false;
    }

    /**
     * Process job
     */
    @Override
    public final void run() {
        try {
            running = true;
                
            panel.startMonitor();
            
            boolean done = doJob(jobFile, monitor);
            
            // Cleared before the panel callbacks, so processing() is already false while the panel
            // updates.
            running = false;
            
            // Cancellation is checked first, so a cancelled run is shown as cancelled whatever
            // doJob returned.
            if (monitor.shouldCancel()) {
                panel.refreshResources();

                panel.cancelledMonitor();
                
            } else if (done) {
                panel.refreshResources();

                panel.finishedMonitor();
            } else {
                panel.refreshResources();

                panel.failedMonitor();
            }
        } catch (Exception e) {
            // If a panel call throws, the flag is still cleared, but the monitor gets no end
            // state.
            Message.printError("ProcessJob", e, "Error while processing");
            
            running = false;            
        }
    }
    
    /**
     * Start Process Job
     * @param jobFile job file
     */
    public final void startJob(String jobFile) {
        // Each call starts another thread on this same instance, sharing its fields.
        this.jobFile = jobFile;
        
        (new Thread(this)).start();
    }    
}
