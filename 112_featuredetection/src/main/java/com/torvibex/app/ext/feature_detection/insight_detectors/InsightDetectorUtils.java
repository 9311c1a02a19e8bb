/*
 * Polls the status of a submitted job once a second until it ends and returns true only when the
 * reported status is "completed". A cancel request from the progress monitor is forwarded to the
 * job and ends the wait with false. While the job runs, the "JOB_PROGRESS" text is parsed into a
 * percentage and pushed to the monitor.
 */
package com.torvibex.app.ext.feature_detection.insight_detectors;

import com.torvibex.detection.insight.sdk.ContextInsightsSDK;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.Properties;

public class InsightDetectorUtils {

    /**
     * Wait for the end of job processing
     * 
     * @param MODULE
     * @param envProperties
     * @param p
     * @param progressMonitor
     * 
     * @return 
     * 
     */
    protected static boolean waitForJobProcessing(String MODULE,
            Properties envProperties,
            Properties p,
            ProgressMonitor progressMonitor) 
                    throws Exception {
        String status = null;
        boolean returnStatus = false;
        
        // Cancellation is checked before each one-second sleep, so a cancel request takes effect
        // within about a second.
        while(true) {
            if (progressMonitor != null) {
                if (progressMonitor.shouldCancel()) {
                    ContextInsightsSDK.cancelJob(envProperties, p);
                    break;
                }
            }
            
            Thread.sleep(1000);
            Properties statusProperties = ContextInsightsSDK.jobStatus(envProperties, p);
            status = statusProperties.getProperty("JOB_STATUS");
            String progressStr = statusProperties.getProperty("JOB_PROGRESS");
           
            // A missing JOB_STATUS entry is treated as a failed request and ends the loop with
            // false rather than polling forever.
            if (status == null) {
                Message.print(MODULE, "Error with job request. ");
                break;
            }
            else if (Strings.equals(status, "cancelled") || Strings.equals(status, "failed")) {
                break;
            } 
            else if (Strings.equals(status, "completed")) {
                returnStatus = true;
                break;
            }
            else {
                try {
                    // For a progress text of "42.5%", indexOf gives 4, substring(0, 4) is "42.5",
                    // and the monitor is moved to 42.5. A null text or one without "%" throws, the
                    // error is printed, and polling goes on.
                    int ind = progressStr.indexOf("%");
                    double percent = Double.parseDouble(progressStr.substring(0, ind));
                    if (progressMonitor != null) {
                        progressMonitor.position(percent);
                    }
                }catch(Exception err) {
                    err.printStackTrace();
                }
            }

        }
        
        Message.print(MODULE, "Final job status: " + status);

        // Stays false for cancellation, "cancelled", "failed" and a missing status; only
        // "completed" sets it to true.
        return returnStatus;
    }
        
 }
