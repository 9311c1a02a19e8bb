package com.torvibex.tool.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Adjusts the popup of a combo box when it opens: it can be made as wide as the widest item, so
 * that long items are not cut, and it can be shown above the combo box.
 */
public class ComboBoxPopupMenuListener implements PopupMenuListener {

    /** Widen the popup to fit the widest item. */
    private final boolean popupWider;
    /** Show the popup above the combo box instead of below. */
    private final boolean popupAbove;

    /**
     * Creates the listener.
     *
     * @param popupWider True to widen the popup to fit the widest item.
     * @param popupAbove True to show the popup above the combo box.
     */
    public ComboBoxPopupMenuListener(boolean popupWider, boolean popupAbove) {
        this.popupWider = popupWider;
        this.popupAbove = popupAbove;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        final JComboBox<?> comboBox = (JComboBox<?>) e.getSource();
        Accessible child = comboBox.getUI().getAccessibleChild(comboBox, 0);
        if (!(child instanceof BasicComboPopup)) {
            return;
        }
        final BasicComboPopup popup = (BasicComboPopup) child;
        // The combo box UI sizes the popup after this event, so the change is made afterwards.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                adjustPopup(comboBox, popup);
            }
        });
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    /**
     * Widens and moves the visible popup.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void adjustPopup(JComboBox<?> comboBox, BasicComboPopup popup) {
        if (!popup.isVisible() || !comboBox.isShowing()) {
            return;
        }
        JList list = popup.getList();
        JScrollPane scroller = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, list);
        if (scroller == null) {
            return;
        }
        if (popupWider) {
            // Width of the widest rendered item.
            ListCellRenderer renderer = list.getCellRenderer();
            ListModel model = list.getModel();
            int widest = 0;
            for (int i = 0; i < model.getSize(); i++) {
                Component c = renderer.getListCellRendererComponent(list, model.getElementAt(i), i, false, false);
                widest = Math.max(widest, c.getPreferredSize().width);
            }
            Insets insets = scroller.getInsets();
            widest += insets.left + insets.right;
            if (model.getSize() > comboBox.getMaximumRowCount()) {
                widest += scroller.getVerticalScrollBar().getPreferredSize().width;
            }
            Dimension size = scroller.getPreferredSize();
            if (widest > size.width) {
                size.width = widest;
                scroller.setPreferredSize(size);
                scroller.setMaximumSize(size);
            }
        }
        // Setting the location of a visible popup shows it again at its new preferred size.
        Point location = comboBox.getLocationOnScreen();
        int y = popupAbove ? location.y - popup.getPreferredSize().height
                : location.y + comboBox.getHeight();
        popup.setLocation(location.x, y);
    }
}
