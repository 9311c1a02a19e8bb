package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.orbitx.uif.printsystem.JobManager;

/**
 * Interface for defining a class that does some rendering on some pages in a PrintBlock. Useful for overlays etc...
 *
 * You have to define the whole rendering process in the render method, so when the renderer class has finished the render, the PrintBlock class doesn't have to do
 * anything.
 */
public interface I_PrintRenderer {
    /**
     * Receives the print job's JobManager; closePrint gets the same type, so anything taken from
     * the job here can be released there.
     */
    public void setProperties(JobManager jm);

     /**
     * Called before rendering a page.
     * @param pb The PrintBlock that is rendering.
     * @param forPreview True if this render is done for a preview.
     */
    public void render(PrintBlock pb, boolean forPreview) throws Exception;


    /**
     * Called when the print job ends, with its JobManager.
     */
    public void closePrint(JobManager jm);


}
