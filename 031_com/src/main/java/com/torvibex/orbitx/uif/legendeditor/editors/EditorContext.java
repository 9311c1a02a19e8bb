package com.torvibex.orbitx.uif.legendeditor.editors;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.util.ArrayList;

/**
 * The context shared by the modifier set editors of one tool: the viewport the edited style is
 * shown in, and the listeners told of every change.
 */
public final class EditorContext {

    private final I_ViewportComponent viewportComponent;
    private final ArrayList<I_ModifierSetEditorListener> listeners = new ArrayList<I_ModifierSetEditorListener>();

    /**
     * @param viewportComponent the viewport the edited style is shown in (may be null)
     */
    public EditorContext(I_ViewportComponent viewportComponent) {
        this.viewportComponent = viewportComponent;
    }

    /** Get the viewport the edited style is shown in (may be null). */
    public I_ViewportComponent getViewportComponent() {
        return viewportComponent;
    }

    public void addListener(I_ModifierSetEditorListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(I_ModifierSetEditorListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Tell the listeners that an editor changed a modifier.
     */
    public void fireModifierChanged(I_ModifierSetEditor editor, String name) {
        I_ModifierSetEditorListener[] copy;
        synchronized (listeners) {
            copy = listeners.toArray(new I_ModifierSetEditorListener[0]);
        }
        for (I_ModifierSetEditorListener listener : copy) {
            listener.modifierChanged(editor, name);
        }
    }

}
