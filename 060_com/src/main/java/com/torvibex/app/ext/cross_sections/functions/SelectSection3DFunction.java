/*
 * A 3D viewer function that selects a section when the user clicks with any button except the
 * right one. Activity is decided by the viewer's active function, not by the group manager. On
 * activate it borrows the basic mouse gestures of the viewer's PanFunction3D and adds them to the
 * view's mouse controller, so the view can still be panned while selecting. deactivate removes
 * exactly those gestures. The mouse listener is attached once, in the constructor.
 */
package com.torvibex.app.ext.cross_sections.functions;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public final class SelectSection3DFunction extends AbstractFunction implements MouseListener {

    public static final String NAME = "Select Section";

    private ControlPanel panel;
    private UIFApplication application;
    private Viewer viewer;
    private ViewportFunctionGroup group;
    private I_ViewportComponent viewport;
    /**
     * Records the gestures added in activate so deactivate removes only those and none that other
     * functions installed.
     */
    private final List<MouseGesture> panGestures = new ArrayList<MouseGesture>();
    
    public SelectSection3DFunction(ControlPanel panel){
        this.panel = panel;
        this.application = this.panel.getApplication();
        this.viewer = this.panel.getMap3DViewer();
        this.group = this.panel.getStandardFunctionGroup();
        this.viewport = this.panel.getViewportComponent3D();

        this.viewport.getComponent().addMouseListener(this);
    }

    public UIFApplication getApplication() {
        return application;
    }

    public Viewer getViewer() {
        return viewer;
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public Image getDisplayIcon() {
        return null;
    }

    @Override
    public void addToToolBar(JToolBar toolBar) {

    }

    public void addToToolBar(JPanel layout, int align) {

    }

    @Override
    public void addToPopup(JPopupMenu popupMenu) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        return;
    }

    @Override
    public void activate() {
        Message.print("SelectSection3DFunction", "Activate 3D-function 'Open Section'");
        PanFunction3D function;
        // If the viewer has no PanFunction3D, no gestures are added and deactivate has nothing to
        // remove.
        if((function = (PanFunction3D)viewer.getViewFunctionManager().findFunction(PanFunction3D.class))!=null){
            for(MouseGesture gesture : function.getBasicGestures(true)){
                this.viewer.getViewComponent().getMouseController().addGesture(gesture);
                this.panGestures.add(gesture);
            }
        }
    }

    @Override
    public void deactivate() {
        for(MouseGesture gesture : this.panGestures){
            this.viewer.getViewComponent().getMouseController().removeGesture(gesture);
        }
        // Clearing lets the next activate start from an empty list instead of removing stale
        // gestures twice.
        this.panGestures.clear();
    }

    @Override
    public boolean isActive() {
        // True only while the viewer itself reports this instance as its active function.
        if(viewer.getActiveFunction()== this){
            return true;
        }
        return false;
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Same test as isActive, so clicks are ignored whenever another viewer function is active.
        if (viewer.getActiveFunction()!= this) {
            return;
        }
        // Right clicks never change the selection.
        if(SwingUtilities.isRightMouseButton(e)){
            return;
        }
        panel.getSectionsManager().setSectionSelection(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }
}
