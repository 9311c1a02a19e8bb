/*
 * Runs an upload job file on a background thread while a timer keeps refreshing the panel.
 * startJob stores the path and starts a thread on run(). run() starts the panel monitor, starts a
 * timer whose timerEvent calls refreshResourcesSymbolsWhenBusy, and runs doJob. It then reports a
 * cancelled, finished or failed outcome to the panel. doJob has UploadTool read the inputs, login
 * and job properties from the file and check the login. It opens a timestamped log and runs the
 * jobs.
 */
package com.torvibex.app.ext.cloud3dm.control;

import com.torvibex.mapping3d.session.upload.tool.UploadTool;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.timer.Timer;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

public final class ProcessJob implements Timer.Listener, Runnable {
   /**
    * The pattern uses only digits, dashes and underscores, because the formatted time becomes part
    * of a log file name.
    */
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
   private CloudUploadPanel uploadPanel;
   private ProgressMonitor monitor;
   private String jobFile;
   private boolean processingFlag;

   public ProcessJob(CloudUploadPanel uploadPanel, ProgressMonitor monitor) {
      this.uploadPanel = uploadPanel;
      this.monitor = monitor;
   }

   public final boolean processing() {
      return this.processingFlag;
   }

   /**
    * Returns true only when runJobs finishes without throwing. Every failure is logged and turned
    * into false; the method never throws.
    */
   public static boolean doJob(String file, ProgressMonitor monitor) {
      try {
         Message.print("ProcessJob", "Do job with file ' " + file + "'");
         ArrayList<Properties> inputFiles = new ArrayList();
         Properties loginProperties = new Properties();
         ArrayList<Properties> jobProperties = new ArrayList();
         Message.print("ProcessJob", "Reading file '" + file + "'");
         // The three collections are filled in place by this call.
         UploadTool.readFromFile(file, inputFiles, loginProperties, jobProperties);
         Message.print("ProcessJob", "Read login properties " + loginProperties);
         Iterator iterator = jobProperties.iterator();

         // This loop only logs each job's properties.
         while(iterator.hasNext()) {
            Properties jobProp = (Properties)iterator.next();
            Message.print("ProcessJob", "Read job properties " + jobProp);
         }

         String errorMsg = UploadTool.canStartJobFile(loginProperties);
         // Any non-null message stops the job before a log file is created.
         if (errorMsg != null) {
            Message.printError("ProcessJob", "We can't start the job file!");
            return false;
         }

         // The log path comes from the job file path and the current time, so runs in different
         // seconds write separate logs.
         String logFile = FileSystem.replaceExtension(file, "." + DATE_FORMAT.format(new Date()) + ".log");
         // Autoflush is on, so each println reaches the file at once.
         PrintWriter logWriter = new PrintWriter(FileSystem.writeTextFile(logFile), true);
         logWriter.println("Starting upload tool at " + DATE_FORMAT.format(new Date()));

         try {
            UploadTool.runJobs(inputFiles, loginProperties, jobProperties, file, null, logWriter, monitor);
            // The job file is deleted only after runJobs succeeds; after a failure it is left
            // where it is.
            if (FileSystem.exists(file)) {
               File jobFile = new File(file);
               CloudUploadControl.deleteJobFile(jobFile);
            }
            return true;
         } catch (Exception e) {
            Message.printError("ProcessJob", e, "Error while running jobs");
            logWriter.println("Error while running jobs");
            e.printStackTrace(logWriter);
            return false;
         } finally {
            // The log is closed on both the success path and the failure path.
            logWriter.close();
         }
      } catch (Exception e) {
         Message.printError("ProcessJob", e, "Error while do the job...");
         return false;
      }
   }

   @Override
   public final void run() {
      Timer timer = new Timer(2000L, 60000L, "UploadTimer");
      timer.addListener(this);

      try {
         this.processingFlag = true;
         this.uploadPanel.startMonitor();
         timer.start();
         boolean result = doJob(this.jobFile, this.monitor);
         // The timer is closed before the outcome is passed to the panel.
         timer.close();
         this.processingFlag = false;
         // Cancellation is checked first, so a cancelled run is reported as cancelled even when
         // doJob returned true.
         if (this.monitor.shouldCancel()) {
            this.uploadPanel.refreshResourcesSymbols();
            this.uploadPanel.cancelledMonitor();
         } else if (result) {
            this.uploadPanel.refreshResourcesSymbols();
            this.uploadPanel.finishedMonitor();
         } else {
            this.uploadPanel.refreshResourcesSymbols();
            this.uploadPanel.failedMonitor();
         }
      } catch (Exception e) {
         // After an unexpected exception the panel gets no cancelled, finished or failed call.
         // Only the timer is closed and the flag cleared.
         Message.printError("ProcessJob", e, "Error while processing");
         timer.close();
         this.processingFlag = false;
      }

   }

   public final void startJob(String fileName) {
      this.jobFile = fileName;
      Thread runPrg = new Thread(this);
      runPrg.start();
   }

   public final void timerEvent(Timer timer) {
      this.uploadPanel.refreshResourcesSymbolsWhenBusy();
   }
}
