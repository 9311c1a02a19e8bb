package com.torvibex.orbitx.uif.legendeditor.editors;

import com.torvibex.orbit.core.render.modifier.ModifierSet;

import javax.swing.JComponent;

/**
 * An editor of some of the modifiers of a modifier set (the style of a legend setup). Every
 * change is written into the modifier set and reported to the listeners of the editor's
 * {@link EditorContext}.
 */
public interface I_ModifierSetEditor {

    /** Get the context the editor reports its changes to. */
    public EditorContext getContext();

    /** Get the component of the editor. */
    public JComponent getEditorComponent();

    /** Get the modifier set edited. */
    public ModifierSet getModifierSet();

    /** Edit another modifier set; the editor shows its values. */
    public void setModifierSet(ModifierSet modifierSet);

    /** Write the values still pending in the editor's fields into the modifier set. */
    public void updateModifierSet();

    /**
     * Get the names of the parameters edited.
     *
     * @param full true for the names as stored in the modifier set, false for the names without
     *        the parameter prefix of the editor's configuration
     */
    public String[] getParameterNames(boolean full);

    /** Create an editor of the same kind on the same parameters and modifier set. */
    public I_ModifierSetEditor copy();

    /** Release the listeners of the editor. */
    public void close();

}
