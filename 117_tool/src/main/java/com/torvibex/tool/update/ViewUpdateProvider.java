package com.torvibex.tool.update;

/**
 * Implemented by objects (layers) that can be asked to update a view they are shown in.
 */
public interface ViewUpdateProvider {

    /**
     * Update (repaint) a view.
     *
     * @param viewId   the identifier of the view
     * @param viewData data for the update (may be null)
     */
    void requestViewUpdate(String viewId, Object viewData);
}
