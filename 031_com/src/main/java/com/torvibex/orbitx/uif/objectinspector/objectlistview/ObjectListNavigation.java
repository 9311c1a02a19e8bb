/*
 * Provides a small panel of four step buttons and a position label that move the inspector's
 * selection through its object list. It registers with the object controller, so list and
 * selection changes rerun update, which rewrites the label and the button states. A click computes
 * a target index and hands the object at that index back to the controller as the new selection.
 * The position is known only when exactly one object is selected; with none or several it counts
 * as -1.
 */
package com.torvibex.orbitx.uif.objectinspector.objectlistview;

import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Buttons stepping through the objects of the inspector's list (first, previous, next, last)
 * and the position of the selected object ("3 / 12").
 */
public final class ObjectListNavigation implements ObjectController.Listener, ActionListener {

    private final ObjectController controller;
    private final JButton firstButton = OrbitComponents.createButton("|<");
    private final JButton previousButton = OrbitComponents.createButton("<");
    private final JButton nextButton = OrbitComponents.createButton(">");
    private final JButton lastButton = OrbitComponents.createButton(">|");
    private final JLabel positionLabel = OrbitComponents.createLabel("");
    private final JPanel panel;

    /**
     * @param controller the controller of the inspector
     */
    public ObjectListNavigation(ObjectController controller) {
        this.controller = controller;
        // Buttons and label are added in display order, with the position between the backward and
        // forward buttons.
        panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        JButton[] buttons = { firstButton, previousButton, nextButton, lastButton };
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].addActionListener(this);
        }
        panel.add(firstButton);
        panel.add(previousButton);
        panel.add(positionLabel);
        panel.add(nextButton);
        panel.add(lastButton);
        // Registering before the first update means later list or selection changes refresh the
        // panel.
        controller.addListener(this);
        update();
    }

    /**
     * @return the component of the navigation
     */
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public void changedList(ObjectController source) {
        update();
    }

    @Override
    public void changedSelection(ObjectController source) {
        update();
    }

    /**
     * Selects the first, previous, next or last object.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        ObjectList list = controller.getInspector().getObjectList();
        int size = list.size();
        // An empty list has nothing to select, so clicks do nothing.
        if (size == 0) {
            return;
        }
        // Without a single selection the index is -1: next then goes to 0, and previous is clamped
        // to 0 by max.
        int index = currentIndex(list);
        if (event.getSource() == firstButton) {
            index = 0;
        } else if (event.getSource() == previousButton) {
            index = Math.max(0, index - 1);
        } else if (event.getSource() == nextButton) {
            index = Math.min(size - 1, index + 1);
        } else if (event.getSource() == lastButton) {
            index = size - 1;
        }
        // The selection is replaced by exactly one object, so currentIndex can locate it again.
        controller.setSelection(new ObjectWrapper[] { list.get(index) });
    }

    /* The index of the single selected object in the list, or -1. */
    private int currentIndex(ObjectList list) {
        ObjectWrapper[] selection = controller.getAllObjects();
        return (selection.length == 1) ? list.indexOf(selection[0]) : -1;
    }

    /* Shows the position and enables the buttons that move. */
    private void update() {
        ObjectList list = controller.getInspector().getObjectList();
        int size = list.size();
        int index = currentIndex(list);
        // With the third of twelve objects selected the label reads "3 / 12"; with no single
        // selection it reads "- / 12".
        positionLabel.setText(((index >= 0) ? Integer.toString(index + 1) : "-") + " / " + size);
        // With index -1 the first, next and last buttons stay on and previous is off, so a click
        // can enter the list; at index 0 of 12 only next and last are on.
        firstButton.setEnabled(size > 0 && index != 0);
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(size > 0 && index < size - 1);
        lastButton.setEnabled(size > 0 && index != size - 1);
    }
}
