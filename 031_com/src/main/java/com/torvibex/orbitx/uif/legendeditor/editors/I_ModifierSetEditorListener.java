package com.torvibex.orbitx.uif.legendeditor.editors;

/**
 * Listener to the changes made by the modifier set editors of an {@link EditorContext}.
 */
public interface I_ModifierSetEditorListener {

    /**
     * A modifier was changed.
     *
     * @param editor the editor that made the change
     * @param name the name of the changed modifier (the parameter name)
     */
    public void modifierChanged(I_ModifierSetEditor editor, String name);

}
