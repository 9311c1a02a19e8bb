package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The component of an attribute cell editor: the plain editor of the value (text field, check
 * box, combo box) and, for a direct use attribute, the legend editor of its parameter beside it.
 * Its colours and opacity are passed on to the editors it holds.
 */
public final class CellEditorHolder extends JPanel {

    private static final long serialVersionUID = 1L;

    private JComponent plainEditor;
    private I_ModifierSetEditor directUseEditor;

    /**
     * Creates an empty holder; the editors are set, then {@link #setupComponents()} lays them out.
     */
    public CellEditorHolder() {
        super(new BorderLayout());
    }

    /**
     * @return the plain editor of the value
     */
    public JComponent getPlainEditor() {
        return plainEditor;
    }

    /**
     * @param editor the plain editor of the value
     */
    public void setPlainEditor(JComponent editor) {
        this.plainEditor = editor;
    }

    /**
     * @param editor the legend editor of a direct use attribute
     */
    public void setDirectUseEditor(I_ModifierSetEditor editor) {
        this.directUseEditor = editor;
    }

    /**
     * Lays out the editors: the legend editor (if any) on the left, the plain editor in the rest.
     */
    public void setupComponents() {
        removeAll();
        if (directUseEditor != null) {
            add(directUseEditor.getEditorComponent(), BorderLayout.WEST);
        }
        if (plainEditor != null) {
            add(plainEditor, BorderLayout.CENTER);
        }
        revalidate();
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        if (plainEditor != null) {
            plainEditor.setBackground(color);
        }
    }

    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        if (plainEditor != null) {
            plainEditor.setForeground(color);
        }
    }

    @Override
    public void setOpaque(boolean opaque) {
        super.setOpaque(opaque);
        if (plainEditor != null) {
            plainEditor.setOpaque(opaque);
        }
    }
}
