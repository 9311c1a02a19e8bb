package com.torvibex.orbitx.uif.legendeditor.editors;

import javax.swing.JComponent;

/**
 * A small picture of a style that follows the changes made by a modifier set editor.
 */
public interface I_ModifierSetEditorPreview {

    /** Get the component showing the preview. */
    public JComponent getComponent();

    /** Stop following the editor. */
    public void close();

}
