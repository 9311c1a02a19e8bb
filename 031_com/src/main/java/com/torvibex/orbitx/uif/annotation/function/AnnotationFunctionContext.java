package com.torvibex.orbitx.uif.annotation.function;

import com.torvibex.orbitx.uif.annotation.AnnotationDataSet;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;

/**
 * What the annotation renderer needs to know of the annotation functions: the open annotation
 * datasets, the viewport they are drawn in and how they are drawn.
 */
public interface AnnotationFunctionContext {

    /**
     * @return the open annotation datasets, drawn in this order
     */
    AnnotationDataSet[] getAllDataSets();

    /**
     * @return the function manager of the viewport the annotations are drawn in
     */
    ViewportFunctionManager getManager();

    /**
     * @return true when the annotations are shown as grey boxes over the map instead of drawn
     */
    boolean isOverlayMode();
}
