package com.torvibex.orbitx.uif.viewer.annotation;

/**
 * The panel that shows the state of an annotation manager. The manager calls it when its
 * annotations, its tool or its selection change.
 */
public interface AnnotationPanelListener {

    /**
     * Enable the components and show the counts of the current annotations.
     *
     * @param setfocus true to give the appearance panel the focus
     */
    void setComponents(boolean setfocus);

    /**
     * Show the active tool, its description and the appearance settings of the current
     * annotation, then enable the components.
     */
    void refresh();
}
