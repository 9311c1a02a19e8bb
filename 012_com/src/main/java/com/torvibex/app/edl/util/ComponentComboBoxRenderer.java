/*
 * Renders combo box or list cells with components the caller registers per value, looked up in a
 * HashMap by equals and hashCode. A value with no registered component gets a label naming the
 * value and the index. The same component object is recolored and returned each time its value is
 * painted.
 */
package com.torvibex.app.edl.util;

import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class ComponentComboBoxRenderer
    implements ListCellRenderer<Object>
{
    private HashMap<Object, JComponent> components = new HashMap<Object, JComponent>();

    public final void clear()
    {
        components.clear();
    }

    public final void set(Object o, JComponent c)
    {
        // Passing null for c removes the mapping for o.
        if (c == null)
        {
            components.remove(o);
        }
        else
        {
            components.put(o, c);
        }
    }

    @Override
    public final Component getListCellRendererComponent(JList<? extends Object> list,
        Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        JComponent l;

        // For a value "X" with no entry at index 3, the cell reads Not found: 'X' (index:3).
        if ((l = components.get(value)) == null)
        {
            l = OrbitComponents.createLabel("Not found: '" + value + "' (index:" + index
                + ")");
        }

        l.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        // Unselected text is always black, whatever the list's own foreground is.
        l.setForeground(isSelected ? list.getSelectionForeground() : Color.black);

        return l;
    }
}
