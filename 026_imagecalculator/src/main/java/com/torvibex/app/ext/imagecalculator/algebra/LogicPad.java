/*
 * Builds a panel of fifteen logic and comparison buttons and relays each click to registered key
 * listeners as a command string, such as If() or IsGreater(), to be inserted into an expression.
 * Every action is created through createAction, so it is also recorded in actions. From that list
 * getKeywords derives the function names that ImageCalculator passes to the formula scanner for
 * highlighting. Listeners receive commands in registration order.
 */
package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.tool.Components;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LogicPad implements ToolAction.Listener {
    private JPanel panel;
    private ToolAction ifAction;
    private ToolAction andAction;
    private ToolAction orAction;
    private ToolAction xorAction;
    private ToolAction notAction;
    private ToolAction greaterAction;
    private ToolAction greaterOrEqualAction;
    private ToolAction lessAction;
    private ToolAction lessOrEqualAction;
    private ToolAction equalAction;
    private ToolAction notEqualAction;
    private ToolAction normalAction;
    private ToolAction abnormalAction;
    private ToolAction backgroundAction;
    private ToolAction missingValueAction;
    /**
     * All actions in creation order; getKeywords reads this list.
     */
    private List<ToolAction> actions;
    /**
     * Created by the first addListener call and null while no listener is registered.
     */
    private ArrayList<I_KeyProducerListener> keyListeners;

    public LogicPad() {
        this.actions = new ArrayList();
        // The first argument is the command inserted into the expression, the third is the short
        // button label, and every action has this pad as listener.
        this.ifAction = this.createAction("If()", "", "If", "", this);
        this.andAction = this.createAction("and()", "", "And", "", this);
        this.orAction = this.createAction("or()", "", "Or", "", this);
        this.xorAction = this.createAction("xor()", "", "Xor", "", this);
        this.notAction = this.createAction("not()", "", "Not", "", this);
        this.equalAction = this.createAction("IsEqual()", "", "=", "", this);
        this.notEqualAction = this.createAction("IsNotEqual()", "", "!=", "", this);
        this.greaterAction = this.createAction("IsGreater()", "", ">", "", this);
        this.greaterOrEqualAction = this.createAction("IsGreaterOrEqual()", "", ">=", "", this);
        this.lessAction = this.createAction("IsLess()", "", "<", "", this);
        this.lessOrEqualAction = this.createAction("IsLessOrEqual()", "", "<=", "", this);
        this.normalAction = this.createAction("IsNormal()", "", "IsNorm", "", this);
        this.abnormalAction = this.createAction("IsAbnormal()", "", "IsAbnorm", "", this);
        this.backgroundAction = this.createAction("IsBackground()", "", "IsBg", "", this);
        this.missingValueAction = this.createAction("IsMissingValue()", "", "IsMissing", "", this);
        // Sixteen cells are added; the empty label after If is a spacer that puts the four wide
        // buttons at every fourth position.
        this.panel = OrbitComponents.createPanel(new TableLayout(4, new Insets(0, 0, 0, 0), 3, 3));
        this.panel.add(createNarrowButton(this.ifAction));
        this.panel.add(OrbitComponents.createLabel(""));
        this.panel.add(createNarrowButton(this.andAction));
        this.panel.add(createWideButton(this.normalAction));
        this.panel.add(createNarrowButton(this.lessAction));
        this.panel.add(createNarrowButton(this.lessOrEqualAction));
        this.panel.add(createNarrowButton(this.orAction));
        this.panel.add(createWideButton(this.abnormalAction));
        this.panel.add(createNarrowButton(this.greaterAction));
        this.panel.add(createNarrowButton(this.greaterOrEqualAction));
        this.panel.add(createNarrowButton(this.xorAction));
        this.panel.add(createWideButton(this.backgroundAction));
        this.panel.add(createNarrowButton(this.equalAction));
        this.panel.add(createNarrowButton(this.notEqualAction));
        this.panel.add(createNarrowButton(this.notAction));
        this.panel.add(createWideButton(this.missingValueAction));
    }

    /**
     * Duplicates are not checked, so a listener added twice receives each command twice.
     */
    public void addListener(I_KeyProducerListener listener) {
        if (this.keyListeners == null) {
            this.keyListeners = new ArrayList();
        }

        this.keyListeners.add(listener);
    }

    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Every action goes through here so that none is left out of getKeywords.
     */
    private ToolAction createAction(String command, String id, String text, String description, ToolAction.Listener l) {
        ToolAction action = ToolActionFactory.create(command, id, text, description, l);
        this.actions.add(action);
        return action;
    }

    /**
     * Narrow buttons are 55 by 25; wide ones are 85 by 25 to fit longer labels such as IsAbnorm.
     */
    private static JComponent createNarrowButton(ToolAction action) {
        JButton button;
        Components.setPreferredWidth(button = action.createButton(), 55);
        Components.setPreferredHeight(button, 25);
        return button;
    }

    private static JComponent createWideButton(ToolAction action) {
        JButton button;
        Components.setPreferredWidth(button = action.createButton(), 85);
        Components.setPreferredHeight(button, 25);
        return button;
    }

    /**
     * Sends the clicked action's command rather than its label, e.g. the > button sends
     * IsGreater(); with no listener the click is ignored.
     */
    public void actionPerformed(ToolAction action) {
        if (this.keyListeners == null) {
            return;
        }

        Iterator<I_KeyProducerListener> iterator = this.keyListeners.iterator();

        while (iterator.hasNext()) {
            I_KeyProducerListener l;
            (l = iterator.next()).keyPressed(action.getCommand());
        }

    }

    /**
     * Returns a new list holding each command's text before the parenthesis in creation order,
     * e.g. IsGreaterOrEqual() gives IsGreaterOrEqual.
     */
    public List<String> getKeywords() {
        List keywords = new ArrayList();
        Iterator<ToolAction> iterator = this.actions.iterator();

        while (iterator.hasNext()) {
            ToolAction action;
            String[] split = Strings.split((action = iterator.next()).getCommand(), "(");
            keywords.add(split[0]);
        }

        return keywords;
    }
}
