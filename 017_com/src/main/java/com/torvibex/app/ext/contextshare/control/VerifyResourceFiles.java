package com.torvibex.app.ext.contextshare.control;

import com.torvibex.app.ext.contextshare.model.FileResource;
import com.torvibex.app.ext.contextshare.model.LocalResource;
import com.torvibex.tool.message.Message;

/**
 * Verify resource files by getting the other files and number of bytes for 
 * each resource
 */
public final class VerifyResourceFiles implements Runnable {
    private ContextShareUploadPanel panel;
    
    /**
     * True while the resource info is being computed; verify() reports it.
     */
    private boolean verifying;
    private String action;
    
    private LocalResource localResource;
    private FileResource fileResource;

    /**
     * Constructor
     * @param panel ContextShareUploadPanel
     */
    public VerifyResourceFiles(ContextShareUploadPanel panel) {
        this.panel = panel;
    }
    
    /**
     * Return if it is verifying resource files or not
     * @return true if verifying
     */
    public final boolean verify() {
        return verifying;
    }

    /**
     * Verify resource files
     */
    @Override
    public final void run() {
        // The panel is refreshed after each change of verifying, on success and on failure alike.
        try {
            Message.print("VerifyResourceFiles", "-- Start Verify Resource Files --");
            verifying = true;
            
            // Update the panel to indicate that we are verifying files
            panel.setVisibleResourcePanels();
            panel.setDetailsPanel(true);
            
            // startVerify sets at most one of the two resources; if both are null nothing is
            // computed, but the panel is still refreshed.
            if (localResource != null) {
                // Find other files and get bytes for a catalog resource 
                localResource.setResourceInfo(action);
                
            } else if (fileResource != null) {
                // Find other files and get bytes for a file resource 
                fileResource.setResourceInfo(action);
            }
            
            verifying = false;
            
            // Update the panel to indicate that we finish to verify files
            panel.setVisibleResourcePanels();
            panel.setDetailsPanel(true);
            
            Message.print("VerifyResourceFiles", "-- Stop Verify Resource Files --");
        } catch (Exception e) {
            // A failure resets verifying and refreshes the panel just as the normal path does.
            Message.printError("VerifyResourceFiles", e, "Error while Verify Resource Files");

            verifying = false;
            
            // Update the panel to indicate that we finish to verify files
            panel.setVisibleResourcePanels();
            panel.setDetailsPanel(true);
        } finally {
            // Runs in every case, so components are enabled again even after an error.
            panel.setUploadPanel(false);
            panel.enabledComponents();
        }
    }
    
    /**
     * Start Verify Resource Files for a catalog resource 
     * @param action action to perform
     * @param localResource local resource
     */
    public final void startVerify(String action, LocalResource localResource) {
        // The other resource is cleared so that run() handles only the one passed here.
        this.action = action;
        this.localResource = localResource;
        this.fileResource = null;
        
        (new Thread(this)).start();
    }
    
    /**
     * Start Verify Resource Files for a file resource 
     * @param action action to perform
     * @param fileResource file resource
     */
    public final void startVerify(String action, FileResource fileResource) {
        this.action = action;
        this.localResource = null;
        this.fileResource = fileResource;
        
        (new Thread(this)).start();
    }    
}
