package com.torvibex.orbitx.uif.legendeditor.editors;

import javax.swing.JComponent;

/**
 * A modifier set editor shown in a window with a title (see ButtonWindow).
 */
public final class WindowableEditor {

    private final I_ModifierSetEditor editor;
    private final String title;

    public WindowableEditor(I_ModifierSetEditor editor, String title) {
        this.editor = editor;
        this.title = title;
    }

    /** Get the component shown in the window: the editor's own. */
    public JComponent getWindowComponent() {
        return editor.getEditorComponent();
    }

    public String getWindowTitle() {
        return title;
    }

}
