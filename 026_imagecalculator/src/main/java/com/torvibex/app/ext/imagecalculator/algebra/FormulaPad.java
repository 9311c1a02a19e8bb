/*
 * Builds a keypad of operator and function buttons for composing raster algebra formulas, and
 * reports each click to registered listeners. The constructor creates every action through
 * createAction, which also records it in a list in creation order. It then lays the buttons out in
 * seven columns on one horizontal panel, which getComponent returns. A click passes the action's
 * command text, such as "Min()", to every listener added through addListener. getKeywords derives
 * the bare keyword from each recorded command, so its order follows the constructor, not the
 * button layout.
 */
package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.tool.Components;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The formula pad contains methods for generating a formula.
 */
public class FormulaPad implements ToolAction.Listener {

    // ------------------------------------------------------- Instance Variables

    private JPanel mainPanel;

    private ToolAction divideAction;
    private ToolAction multiplyAction;
    private ToolAction subtractAction;
    private ToolAction addAction;
    private ToolAction powerAction;
    private ToolAction nratioAction;
    private ToolAction minAction;
    private ToolAction maxAction;
    private ToolAction coverAction;
    private ToolAction negAction;
    private ToolAction recipAction;
    private ToolAction cbrtAction;
    private ToolAction expAction;
    private ToolAction logAction;
    private ToolAction sqrtAction;
    private ToolAction sqrAction;
    private ToolAction sinAction;
    private ToolAction cosAction;
    private ToolAction tanAction;
    private ToolAction asinAction;
    private ToolAction acosAction;
    private ToolAction atanAction;
    private ToolAction sinhAction;
    private ToolAction coshAction;
    private ToolAction tanhAction;
    private ToolAction degToRadAction;
    private ToolAction radToDegAction;
    private ToolAction absAction;
    private ToolAction roundAction;
    private ToolAction floorAction;
    private ToolAction ceilAction;
    private ToolAction randomAction;

    /**
     * Created on the first addListener call and null until then, which actionPerformed checks for.
     * Duplicates are kept, so a listener added twice is told twice.
     */
    private List<I_KeyProducerListener> keyListeners;
    /**
     * Filled only by createAction, in the order the constructor calls it, and getKeywords reads it
     * in that order.
     */
    private List<ToolAction> actions;

    // --------------------------------------------------------------- Constructor

    /**
     * Create a new formula pad, create the user interface and
     * add all the components.
     */
    public FormulaPad() {
        // Must exist before the first createAction call below, which appends to it.
        actions = new ArrayList<ToolAction>();
        // The first argument is the command sent to listeners and the third is the button label,
        // while the id and tooltip stay empty. Command and label can differ: "^x" is labelled "^X"
        // and "DegToRad()" is labelled "Rad". Every action has this pad as its listener.
        divideAction = createAction("/", "", "/", "", this);
        multiplyAction = createAction("*", "", "*", "", this);
        subtractAction = createAction("-", "", "-", "", this);
        addAction = createAction("+", "", "+", "", this);
        // This command has no "(", so its keyword is the whole command "^x", just as the divide
        // action's keyword is "/".
        powerAction = createAction("^x", "", "^X", "", this);
        nratioAction = createAction("NRatio()", "", "NRatio", "", this);
        minAction = createAction("Min()", "", "Min", "", this);
        maxAction = createAction("Max()", "", "Max", "", this);
        coverAction = createAction("Cover()", "", "Cover", "", this);
        negAction = createAction("Neg()", "", "Neg", "", this);
        recipAction = createAction("Recip()", "", "Recip", "", this);
        cbrtAction = createAction("Cbrt()", "", "Cbrt", "", this);
        expAction = createAction("Exp()", "", "Exp", "", this);
        logAction = createAction("Log()", "", "Log", "", this);
        sqrtAction = createAction("Sqrt()", "", "Sqrt", "", this);
        sqrAction = createAction("Sqr()", "", "Sqr", "", this);
        // The trigonometric commands start in lower case, unlike the other functions, and reach
        // listeners and keywords in that form.
        sinAction = createAction("sin()", "", "Sin", "", this);
        cosAction = createAction("cos()", "", "Cos", "", this);
        tanAction = createAction("tan()", "", "Tan", "", this);
        asinAction = createAction("asin()", "", "ASin", "", this);
        acosAction = createAction("acos()", "", "ACos", "", this);
        atanAction = createAction("atan()", "", "ATan", "", this);
        sinhAction = createAction("sinh()", "", "SinH", "", this);
        coshAction = createAction("cosh()", "", "CosH", "", this);
        tanhAction = createAction("tanh()", "", "TanH", "", this);
        degToRadAction = createAction("DegToRad()", "", "Rad", "", this);
        radToDegAction = createAction("RadToDeg()", "", "Deg", "", this);
        absAction = createAction("Abs()", "", "Abs", "", this);
        roundAction = createAction("Round()", "", "Round", "", this);
        floorAction = createAction("Floor()", "", "Floor", "", this);
        ceilAction = createAction("Ceil()", "", "Ceil", "", this);
        randomAction = createAction("Random()", "", "Random", "", this);

        // Create a main panel that will hold all the components on the screen
        mainPanel = OrbitComponents.createPanel(new HorizontalLayout(3, 0.0F));

        JPanel operations1 = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        // In each column the first button is placed with VerticalLayout.place(0, 0.0F), and the
        // rest use the plain add.
        operations1.add(narrowButton(divideAction), VerticalLayout.place(0, 0.0F));
        operations1.add(narrowButton(multiplyAction));
        operations1.add(narrowButton(subtractAction));
        // The four arithmetic operators use the 45-pixel-wide buttons, and every other column uses
        // 70-pixel buttons. All buttons are 25 pixels high.
        operations1.add(narrowButton(addAction));

        JPanel operations2 = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        operations2.add(wideButton(powerAction), VerticalLayout.place(0, 0.0F));
        operations2.add(wideButton(minAction));
        operations2.add(wideButton(maxAction));
        operations2.add(wideButton(randomAction));
        operations2.add(wideButton(nratioAction));

        JPanel operations3 = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        operations3.add(wideButton(negAction), VerticalLayout.place(0, 0.0F));
        operations3.add(wideButton(recipAction));
        operations3.add(wideButton(cbrtAction));
        operations3.add(wideButton(absAction));
        operations3.add(wideButton(coverAction));

        JPanel operations4 = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        operations4.add(wideButton(expAction), VerticalLayout.place(0, 0.0F));
        operations4.add(wideButton(logAction));
        operations4.add(wideButton(sqrtAction));
        operations4.add(wideButton(sqrAction));

        JPanel operations5 = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        operations5.add(wideButton(sinAction), VerticalLayout.place(0, 0.0F));
        operations5.add(wideButton(cosAction));
        operations5.add(wideButton(tanAction));
        operations5.add(wideButton(degToRadAction));

        JPanel operations6 = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        operations6.add(wideButton(asinAction), VerticalLayout.place(0, 0.0F));
        operations6.add(wideButton(acosAction));
        operations6.add(wideButton(atanAction));
        operations6.add(wideButton(radToDegAction));
        // Columns two, three, six and seven hold five buttons and the others four. Moving a button changes
        // only the layout, not the keyword order.
        operations6.add(wideButton(ceilAction));

        JPanel operations7 = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
        operations7.add(wideButton(sinhAction), VerticalLayout.place(0, 0.0F));
        operations7.add(wideButton(coshAction));
        operations7.add(wideButton(tanhAction));
        operations7.add(wideButton(floorAction));
        operations7.add(wideButton(roundAction));

        // The first column is placed with 0 and each later column with 3, the same value passed to
        // the main panel's layout.
        mainPanel.add(operations1, HorizontalLayout.place(0, 0.0F));
        mainPanel.add(operations2, HorizontalLayout.place(3, 0.0F));
        mainPanel.add(operations3, HorizontalLayout.place(3, 0.0F));
        mainPanel.add(operations4, HorizontalLayout.place(3, 0.0F));
        mainPanel.add(operations5, HorizontalLayout.place(3, 0.0F));
        mainPanel.add(operations6, HorizontalLayout.place(3, 0.0F));
        mainPanel.add(operations7, HorizontalLayout.place(3, 0.0F));
    }

    /**
     * Add an I_KeyProducerListener to the listener set
     */
    public void addListener(I_KeyProducerListener listener) {
        if (keyListeners == null) {
            keyListeners = new ArrayList<I_KeyProducerListener>();
        }
        keyListeners.add(listener);
    }

    /**
     * Get the final finished component, this is what needs to be added to a
     * frame or an application
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    // -------------------------------------------------------- Private Methods

    private ToolAction createAction(String command, String id, String label, String tooltip, ToolAction.Listener actionListener) {
        // Records each action so getKeywords can list it. An action built without this helper
        // would be missing from the keywords.
        ToolAction action = ToolActionFactory.create(command, id, label, tooltip, actionListener);
        actions.add(action);
        return action;
    }

    private static JComponent narrowButton(ToolAction toolButton) {
        JButton create = toolButton.createButton();
        Components.setPreferredWidth(create, 45);
        Components.setPreferredHeight(create, 25);
        return create;
    }

    private static JComponent wideButton(ToolAction toolButton) {
        JButton create = toolButton.createButton();
        Components.setPreferredWidth(create, 70);
        Components.setPreferredHeight(create, 25);
        return create;
    }

    // ----------------------------------------------------- ToolAction Listener Impl.

    public void actionPerformed(ToolAction action) {
        // With no listener added, the click is dropped.
        if (keyListeners == null) {
            return;
        }

        for (I_KeyProducerListener listener : keyListeners) {
            // Sends the full command with parentheses, such as "Sqrt()", not the keyword that
            // getKeywords returns.
            listener.keyPressed(action.getCommand());
        }
    }

    public List<String> getKeywords() {
        List<String> keywords = new ArrayList<String>();
        for (ToolAction action : actions) {
            String command = action.getCommand();
            // Keeps the first piece before "(", so "NRatio()" gives "NRatio". A new list is built
            // on each call in creation order, so "/" comes first and "Random" last.
            keywords.add(Strings.split(command, "(")[0]);
        }
        return keywords;
    }

}
