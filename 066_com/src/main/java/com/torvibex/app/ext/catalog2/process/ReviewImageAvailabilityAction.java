package com.torvibex.app.ext.catalog2.process;

import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/*
 * Implement the thread in order to review the action image availability of the selected mapping resources
 */
public final class ReviewImageAvailabilityAction implements Runnable {

    private CatalogTab catalogTab;
    /**
     * Set by startReview and cleared by run; busy() reads only this field.
     */
    private Thread thread;

    public ReviewImageAvailabilityAction( CatalogTab pCatalogTab) {
        catalogTab=pCatalogTab;
    }

    /**
     * Run the process
     */
    @Override
    public final void run() {
        ArrayList list;

        try {
            catalogTab.setSearchPanel();
            list=catalogTab.getSelectedMappingRuns();
            catalogTab.reviewImageAvailabilityMapping(list);
            // Cleared before the second setSearchPanel call, on both the normal and the error
            // path, so busy() is already false when the panel updates.
            thread=null;
            catalogTab.setSearchPanel();
        }
        catch(Exception pException) {
            Message.printError("ReviewImageAvailabilityAction",pException,"Error while reviewing the action 'image availability'");
            thread=null;
            catalogTab.setSearchPanel();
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
