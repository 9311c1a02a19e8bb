/*
 * A keypad of digit, dot, comma and bracket keys that turns each button press into a key string
 * for registered listeners. The constructor builds one ToolAction per key, with this pad as the
 * listener for every one, and lays their buttons out in five rows. A press ends in
 * actionPerformed, which passes the action's command string to each I_KeyProducerListener added
 * through addListener. The panel is built once and handed out by getComponent.
 */
package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel of number and separator keys that forwards pressed keys to its listeners.
 */
public class NumberPad implements ToolAction.Listener {

    /**
     * NumberPad JPanel.
     */
    private JPanel panel;

    /**
     * The 1 action.
     */
    private ToolAction oneAction;
    /**
     * The 2 action.
     */
    private ToolAction twoAction;
    /**
     * The 3 action.
     */
    private ToolAction threeAction;
    /**
     * The 4 action.
     */
    private ToolAction fourAction;
    /**
     * The 5 action.
     */
    private ToolAction fiveAction;
    /**
     * The 6 action.
     */
    private ToolAction sixAction;
    /**
     * The 7 action.
     */
    private ToolAction sevenAction;
    /**
     * The 8 action.
     */
    private ToolAction eightAction;
    /**
     * The 9 action.
     */
    private ToolAction nineAction;
    /**
     * The 0 action.
     */
    private ToolAction zeroAction;
    /**
     * The . action.
     */
    private ToolAction dotAction;
    /**
     * The comma action.
     */
    private ToolAction commaAction;
    /**
     * The brackets action.
     */
    private ToolAction bracketsAction;


    /**
     * The list of keyProducer listeners.
     */
    private ArrayList<I_KeyProducerListener> listeners;

    /**
     * Constructor.
     */
    public NumberPad() {
        // Each action gets this pad as its listener, so a press on any key ends up in
        // actionPerformed below.
        oneAction = ToolActionFactory.create("1", "imagecalc.action.1", "1", "", this);
        twoAction = ToolActionFactory.create("2", "imagecalc.action.2", "2", "", this);
        threeAction = ToolActionFactory.create("3", "imagecalc.action.3", "3", "", this);
        fourAction = ToolActionFactory.create("4", "imagecalc.action.4", "4", "", this);
        fiveAction = ToolActionFactory.create("5", "imagecalc.action.5", "5", "", this);
        sixAction = ToolActionFactory.create("6", "imagecalc.action.6", "6", "", this);
        sevenAction = ToolActionFactory.create("7", "imagecalc.action.7", "7", "", this);
        eightAction = ToolActionFactory.create("8", "imagecalc.action.8", "8", "", this);
        nineAction = ToolActionFactory.create("9", "imagecalc.action.9", "9", "", this);
        zeroAction = ToolActionFactory.create("0", "imagecalc.action.0", "0", "", this);
        dotAction = ToolActionFactory.create(".", "imagecalc.action.dot", ".", "", this);
        commaAction = ToolActionFactory.create(",", "imagecalc.action.comma", ",", "", this);
        bracketsAction = ToolActionFactory.create("()", "imagecalc.action.brackets", "()", "", this);
        // The outer panel stacks five rows from top to bottom: 1 2 3, then 4 5 6, then 7 8 9, then
        // 0 . , and last the single brackets key.
        panel = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));

        JPanel line1 = OrbitComponents.createPanel(new HorizontalLayout(3, 0.0F));
        line1.add(padButton(oneAction), HorizontalLayout.place(0, 0.0F));
        line1.add(padButton(twoAction));
        line1.add(padButton(threeAction));
        JPanel line0 = line1;

        JPanel line2 = OrbitComponents.createPanel(new HorizontalLayout(3, 0.0F));
        line2.add(padButton(fourAction), HorizontalLayout.place(0, 0.0F));
        line2.add(padButton(fiveAction));
        line2.add(padButton(sixAction));
        JPanel line00 = line2;

        JPanel line3 = OrbitComponents.createPanel(new HorizontalLayout(3, 0.0F));
        line3.add(padButton(sevenAction), HorizontalLayout.place(0, 0.0F));
        line3.add(padButton(eightAction));
        line3.add(padButton(nineAction));
        JPanel line000 = line3;

        JPanel line4 = OrbitComponents.createPanel(new HorizontalLayout(3, 0.0F));
        line4.add(padButton(zeroAction), HorizontalLayout.place(0, 0.0F));
        line4.add(padButton(dotAction));
        line4.add(padButton(commaAction));
        JPanel line0000 = line4;

        JPanel line5 = OrbitComponents.createPanel(new HorizontalLayout(3, 0.0F));
        // The brackets button is wider than the other keys.
        JButton bracketsButton = bracketsAction.createButton();
        Components.setPreferredWidth(bracketsButton, 50);
        Components.setPreferredHeight(bracketsButton, 25);
        line5.add(bracketsButton, HorizontalLayout.place(0, 0.0F));
        JPanel line00000 = line5;

        // The rows are added in this order, and that order sets their top-to-bottom placement in
        // the vertical layout.
        panel.add(line0, VerticalLayout.place(0, 0.0F));
        panel.add(line00);
        panel.add(line000);
        panel.add(line0000);
        panel.add(line00000);
    }

    /**
     * Add keyProducerListener.
     *
     * @param listener I_KeyProducerListener
     */
    public void addListener(I_KeyProducerListener listener) {
        // The list is created on the first add, so it stays null while no listener has been added.
        // A listener added twice is stored twice and hears each key twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Get JComponent.
     *
     * @return JComponent
     */
    public JComponent getComponent() {
        // Returns the one panel built in the constructor, so every caller shares the same
        // component.
        return panel;
    }

    /**
     * Gives every plain key a preferred size of 40 by 25, so the first four rows line up. The
     * brackets key is set to 50 wide instead.
     */
    private static JComponent padButton(ToolAction action) {
        JButton button = action.createButton();
        Components.setPreferredWidth(button, 40);
        Components.setPreferredHeight(button, 25);
        return button;
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // With no listener added yet, presses are dropped and nothing is sent.
        if (listeners == null) {
            return;
        }

        // Listeners are told in the order they were added. Each one gets the command string of the
        // pressed action.
        for (I_KeyProducerListener listener : listeners) {
            listener.keyPressed(action.getCommand());
        }
    }

}
