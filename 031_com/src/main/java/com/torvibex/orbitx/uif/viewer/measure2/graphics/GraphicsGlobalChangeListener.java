package com.torvibex.orbitx.uif.viewer.measure2.graphics;

/**
 * Listener of the global appearance settings (settings that apply to all annotations at once).
 */
public interface GraphicsGlobalChangeListener {

    /**
     * A global value changed.
     *
     * @param type     The setting: "icon", "line", "fill" or "label" transparency
     * @param newValue The new value (a transparency from 0 to 100)
     */
    void changedGlobalGraphicAttribute(String type, int newValue);

    /**
     * The "direct link" setting of the hyperlinks changed.
     *
     * @param check true when hyperlinks open directly
     */
    void changedGlobalGraphicAttributeDirectLink(boolean check);
}
