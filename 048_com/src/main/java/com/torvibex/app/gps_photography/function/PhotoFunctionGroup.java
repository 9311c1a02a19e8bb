/*
 * Ties the photo browser's functions to the browser and to the desktop that hosts the map. It
 * builds the function list, refreshes every function's enabled state, and gives the functions
 * access to the selected photo, the viewport and other desktop tools. The desktop may be null;
 * each desktop accessor then returns null, and FocusPhotoFunction treats a null viewport as
 * nothing to do.
 */
package com.torvibex.app.gps_photography.function;

import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.thumb.I_ThumbnailProvider;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The functions for the photo browser.
 */
public class PhotoFunctionGroup {

    private UIFDesktop desktop;
    private PhotoBrowser photoBrowser;
    // functions
    private FocusPhotoFunction focusPhotoFunction;
    /**
     * Filled by createFunctions. updateEnabled, getFunction and addFunction all iterate over or
     * change this list, so it must be set, and mutable, before they run.
     */
    protected List<I_PhotoFunction> functions;

    /**
     * The constructor of these function.
     */
    public PhotoFunctionGroup(UIFDesktop desktop, PhotoBrowser photoBrowser) {
        this.desktop = desktop;
        this.photoBrowser = photoBrowser;
        // create the functions
        createFunctions();
        updateEnabled();
    }

    /**
     * Create functions themselves.
     */
    protected void createFunctions() {

        // functions
        List<I_PhotoFunction> list = new ArrayList<>();

        // focus
        this.focusPhotoFunction = new FocusPhotoFunction(this);
        // The function receives this group so it can read the selection and the viewport later. An
        // override of this protected method must still assign functions.
        list.add(focusPhotoFunction);

        // save
        this.functions = list;

    }

    public FocusPhotoFunction getFocusPhotoFunction() {
        return focusPhotoFunction;
    }

    /**
     * Refresh the state of all this functions.
     */
    public void updateEnabled() {
        for (I_PhotoFunction function : functions) {
            function.updateEnabled();
        }
    }

    /**
     * The browser who contains this functions.
     */
    public PhotoBrowser getPhotoBrowser() {
        return photoBrowser;
    }

    public I_Viewport getViewport() {
        if (desktop == null) {
            return null;
        }
        // Only the desktop is checked for null; its viewport component is used directly.
        return desktop.getViewportComponent().getViewport();
    }

    public ViewportFunctionManager getManager() {
        if (desktop == null) {
            return null;
        }
        return desktop.getViewportFunctionManager();
    }

    public DataSetEditor getDataSetEditor() {
        if (desktop == null) {
            return null;
        }
        return desktop.getDataSetEditor();
    }

    public ObjectInspector getObjectInspector() {
        if (desktop == null) {
            return null;
        }
        return desktop.getObjectInspector();
    }

    /**
     * The function with the given name, or null.
     */
    public I_PhotoFunction getFunction(String name) {
        for (I_PhotoFunction function : functions) {
            // The first function whose name equals the argument is returned; a null name matches
            // none and gives null.
            if (function.getName().equals(name)) {
                return function;
            }
        }
        return null;
    }

    public void addFunction(I_PhotoFunction function) {
        this.functions.add(function);
        // Every function's state is refreshed, not only that of the new one.
        updateEnabled();
    }

    /**
     * The thumbnail cache of the photo browser.
     */
    public I_ThumbnailProvider getThumbnailCache() {
        return photoBrowser.getThumbnailCache();
    }

    public JComponent getParent() {
        return photoBrowser.getComponent();
    }


}
