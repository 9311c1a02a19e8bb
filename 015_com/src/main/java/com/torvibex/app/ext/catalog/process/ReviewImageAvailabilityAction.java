package com.torvibex.app.ext.catalog.process;

import com.torvibex.app.ext.catalog.tabs.MappingTab;
import com.torvibex.tool.message.Message;

/*
 * Implement the thread in order to review the action image availability of the selected mapping resources
 */
public final class ReviewImageAvailabilityAction implements Runnable {

    private MappingTab mappingTab;
    /**
     * Set by startReview and cleared by run; busy() reads only this field.
     */
    private Thread thread;

    public ReviewImageAvailabilityAction( MappingTab pMappingTab) {
        mappingTab=pMappingTab;
    }

    /**
     * Run the process
     */
    @Override
    public final void run() {
        try {
            mappingTab.setSearchPanel();
            mappingTab.reviewImageAvailabilityMapping();
            // Cleared before the second setSearchPanel call, on both the normal and the error
            // path, so busy() is already false when the panel updates.
            thread=null;
            mappingTab.setSearchPanel();
        }
        catch(Exception pException) {
            Message.printError("ReviewImageAvailabilityAction",pException,"Error while reviewing the action 'image availability'");
            thread=null;
            mappingTab.setSearchPanel();
        }
        return;
    }

    /**
     * Indicate if the thread is busy
     * @return true if the thread is running
     */
    public final boolean busy() {
        // Reports whether run has cleared the field, not whether the thread is still alive.
        if(thread==null) return false;
        return true;
    }

    /**
     * Start the process in a new thread
     */
    public final void startReview() {
        // The field is assigned before start, so busy() is true as soon as startReview returns.
        thread=new Thread( this, "ReviewImageAvailabilityAction");
        thread.start();

        return;
    }

}
