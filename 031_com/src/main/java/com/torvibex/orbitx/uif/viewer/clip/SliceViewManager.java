/*
 * Holds every SliceView added to it and forwards requests to each in turn. Views whose slice
 * viewer is null are skipped for rendering and left out of the returned arrays.
 * informListenersSliceViews spreads a height change: every view notifies its listeners, and every
 * view except the sender's own re-clips. A single export listener receives export requests; those
 * requests do nothing while it is unset.
 */
package com.torvibex.orbitx.uif.viewer.clip;

import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.slice.SliceViewer;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.util.ArrayList;

/**
 * The group of all the slice views.
 */
public final class SliceViewManager{
    
    // All the slice views.
    private ArrayList<SliceView> sliceViews;
    /**
     * Only one export listener is kept; each addSliceViewExport replaces the previous one.
     */
    private ISliceViewExport exportListener;
    
     public SliceViewManager() {
        sliceViews = new ArrayList<SliceView>();
        
    }
     
    /**
     * No duplicate check is made, so a view added twice receives every forwarded call twice.
     */
    public final void addSliceView(SliceView sliceView){
        sliceViews.add(sliceView);
    }
    
    /**
     * Filtering on a non-null slice viewer means the returned array lists only tabs that currently
     * show a slice.
     */
    public final SliceView[] getSliceViews() {
        // Collect the slice views that currently have a slice viewer.
        ArrayList<SliceView> views = new ArrayList<SliceView>();
        for (int i = 0; i < sliceViews.size(); i++) {
            SliceView sliceView = sliceViews.get(i);
            Viewer vwr = sliceView.getSliceViewer();
            if(vwr == null) continue;
            views.add(sliceView);
        }
        return views.toArray(new SliceView[0]);
    }
    
    /**
     * Built from getSliceViews, so each view passed the non-null check just before its viewer is
     * taken.
     */
    public final Viewer[] getSliceViewers() {
        // Collect the slice viewers of the slice views that have one.
        ArrayList<Viewer> viewers = new ArrayList<Viewer>();
        SliceView[] allViews = getSliceViews();
        for (int i = 0; i < allViews.length; i++) {
            viewers.add(allViews[i].getSliceViewer());
        }
        return viewers.toArray(new Viewer[0]);
    }
    
    /**
     * Do all the renderings.
     */
    public final void renderSliceViewers() {
        // Passes true to render, whereas repaintSliceViewers passes false.
        for (int i = 0; i < sliceViews.size(); i++) {
            SliceView sliceView = sliceViews.get(i);
            Viewer vwr = sliceView.getSliceViewer();
            if (vwr == null) continue;
            vwr.getViewComponent().render(true);
        }
    }
    
    public final void repaintSliceViewers() {
        for (int i = 0; i < sliceViews.size(); i++) {
            SliceView sliceView = sliceViews.get(i);
            Viewer vwr = sliceView.getSliceViewer();
            if (vwr == null) continue;
            vwr.getViewComponent().render(false);
        }
    }
    
    /**
     * Each view drops a listener it already holds, so repeating this call adds no duplicate
     * notifications.
     */
    public final void setInterfaceSliceView(final ISliceView sliceViewApi) {
        Message.print("SliceViewManager", "Set interface : "+ sliceViews.size()+" slice view(s)");
        for (int i = 0; i < sliceViews.size(); i++) {
            SliceView sliceView = sliceViews.get(i);
            sliceView.setInterfaceSliceView(sliceViewApi);
        }
     }
    
    public final void doClipByHeight(){
        Message.print("SliceViewManager", "Do Clip by Height : "+ sliceViews.size()+" slice view(s)");
        for(int i = 0; i < sliceViews.size(); i++){
            SliceView sliceView = sliceViews.get(i);
            sliceView.doClipByHeight();
        }
    }
    
    /**
     * Example: views A, B and C, with the sender owned by B. All three tell their listeners the
     * height; A and C re-clip, B does not. A view with no slice viewer is never the sender, and
     * its doClipByHeight does nothing.
     */
    public final void informListenersSliceViews(SliceViewer senderSliceViewer,Double height){
        for(int i=0; i < sliceViews.size(); i++){
            SliceView sliceView = sliceViews.get(i);
            sliceView.informListenersSliceView(height);
            if(!sliceView.isSliceViewer(senderSliceViewer)){
                sliceView.doClipByHeight();
            }
        }
    }
    
    public final void informListenersChangedSliceViews(Component component) {
        for(int i=0; i < sliceViews.size(); i++) {
            SliceView sliceView = sliceViews.get(i);
            sliceView.informListenersChangedSliceViews(component);
        }
    }
    
    /**
     * Ignored while no export listener has been set.
     */
    public final void exportParentClip(final ViewClipBox viewClipBox){
        if(exportListener != null){
            exportListener.exportParentView(viewClipBox);
        }
    }
    
    public final void addSliceViewExport(final ISliceViewExport sliceViewExport){
        this.exportListener = sliceViewExport;
    }
    
    public final void informListenerSliceViewExport(SliceView sliceView){
        if(exportListener != null){
            exportListener.exportSliceView(sliceView);
        }
    }
    
}
