package com.torvibex.orbitx.uif.legendeditor.editors.parameter;

import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.textfield.NumericJTextField;
import com.torvibex.orbitx.uif.viewport.standard.ColorDropperFunction;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Default parameter editor, contains all fields and a method for dynamically update the modifier.
 */
public class DefaultParameterEditor extends AbstractParameterEditor implements ActionListener, 
                    FocusListener, KeyListener, MouseListener, ChangeListener {

    /** Type of the value (1 integer, 2 double, 3 string, 4 color/object). */
    private int valueType;
    
    /** Possible values. */
    private Object [] possibleValues;
    
    /** Maximum value. */
    private Object maximumValue;
    
    /** Minimum value. */
    private Object minimumValue;
    
    /** Panel that will contain a color value model, if we are editing a color. */
    private JPanel colorPanel;

    /** Button that will be displayed on the right side of the color panel. */
    private JButton colorDropperButton;
    
    /** Listener for the color dropper function. */
    private ColorDropperFunction.Listener colorDropperListener;

    /** Desktop. */
    private UIFDesktop desktop;

    /**
     * Creates a new parameter editor. It uses the parameter description in order to create
     * the 'fields' that will be displayed by the editor, like a text field, combo box, panel, etc.
     * @param desktop Desktop access.
     * @param parameter Parameter description.
     * @param context Context of the tool.
     * @param configuration Editor configuration.
     * @param modifierSet Modifier set (render model dataset editor).
     */
    public DefaultParameterEditor(UIFDesktop desktop, ParameterDescription parameter, EditorContext context, EditorConfiguration configuration, ModifierSet modifierSet) {
        super(parameter, context, configuration, modifierSet);
        this.desktop = desktop;

        // 1. Checks all possible fields
        // Creates the field component matching the parameter description
        valueType = parameter.getType();
        possibleValues = parameter.getPossibleValues();
        maximumValue = parameter.getMaximumValue();
        minimumValue = parameter.getMinimumValue();
        // Component choice order: possible values give a combo box, then minimum and maximum give
        // a slider for an integer, then a text field (a double with a range too) or color panel.
        // newValue tests the same conditions in the same order.
        if (possibleValues != null) {
            // a combo box with all the possible values we may choose
            JComboBox comboBox = (JComboBox)(component = OrbitComponents.createComboBox(new ItemHolder[] {}));
            if (valueType != 4) { //on n'autorise pas la saisie d'un objet!
                if (valueType == 3) {
                    for (int indVal=0; indVal < possibleValues.length; indVal++) {
                        // For strings, both the stored object and the label are the text form.
                        comboBox.addItem(new ItemHolder(""+possibleValues[indVal], ""+possibleValues[indVal]));
                    }                    
                }
                else if (valueType == 1) {
                    for (int indVal=0; indVal < possibleValues.length; indVal++) {
                        // Values are parsed from their text. A possible value that is not an
                        // integer makes the constructor throw NumberFormatException.
                        comboBox.addItem(new ItemHolder(new Integer(possibleValues[indVal].toString()), "" + possibleValues[indVal]));
                    }                    
                }
                else if (valueType == 2) {
                    for (int indVal=0; indVal < possibleValues.length; indVal++) {
                        comboBox.addItem(new ItemHolder(new Double(possibleValues[indVal].toString()), "" + possibleValues[indVal]));
                    }                    
                }
            }
            // The listener is attached after filling. Adding the first item to an empty combo box
            // selects it and fires an action, which would otherwise call setValue during
            // construction.
            comboBox.addActionListener(this);
        }
        else if( (valueType == 1) && (minimumValue != null) && (maximumValue != null) ) {  // Slider
            if (valueType == 1) {
                // Bounds are parsed from their text form and must be integers.
                component = OrbitComponents.createSlider (new Integer(minimumValue.toString()).intValue(), new Integer(
                                maximumValue.toString()).intValue());
                ((JSlider) component).addChangeListener(this);
    
            }
        }
        else { 
            // text field, color, etc.
            if (valueType == 4) {
                component = OrbitComponents.createPanel (new BorderLayout());
                // When disabled, the panel shows gray. When re-enabled, it shows the current value
                // if that value is a Color.
                colorPanel = new JPanel() {
                    @Override
                    public void setEnabled(boolean enabled) {
                        super.setEnabled(enabled);
                        if (enabled == false) {
                            setBackground(Color.gray);
                            repaint();
                        }
                        else {
                            if (getValue() instanceof Color) {
                                setBackground((Color)getValue());
                            }
                            setBorder(enabled ? BorderFactory.createLineBorder(Color.black) : BorderFactory.createLineBorder(Color.gray));
                            repaint();
                        }
                    }
                };
                colorPanel.setOpaque(true);
                colorPanel.setPreferredSize(new Dimension(60, 
                        20));
                colorPanel.addMouseListener(this);
                // This call goes through the override above to apply the initial background and
                // border.
                colorPanel.setEnabled(true);
                component.add(colorPanel, BorderLayout.CENTER);
                ColorDropperFunction func = findColorDropperFunction();
                // The dropper button exists only when the desktop provides a color dropper
                // function; otherwise only the panel is shown.
                colorDropperButton = func != null ?
                                            func.getAction().createButton(false, true, true) :
                                            null;
                if (colorDropperButton != null) {
                    colorDropperButton.setMargin(new Insets(0, 0, 0, 0));
                    // actionPerformed tells this button apart from a combo box by comparing the
                    // event source.
                    colorDropperButton.addActionListener(this);
                    Components.setPreferredHeight(colorDropperButton, 20);
                    component.add(colorDropperButton, BorderLayout.EAST);
                }
            }
            
            else if (valueType == 3) {
                component = OrbitComponents.createTextField(10);
                component.addFocusListener(this);
                component.addMouseListener(this);
            }

            else if (valueType == 1) {
                component = new NumericJTextField (0.0, 3, 10);
                component.addFocusListener(this);
                component.addMouseListener(this);
            }
            else if (valueType == 2) {
                component = new NumericJTextField (0.0, 6, 10);
                component.addFocusListener(this);
                component.addMouseListener(this);
            }
        }
        // Runs last so the freshly built component shows the current value.
        newValue();
    }

    /**
     * Updates the value displayed by the editor.
     */
    @Override
    protected void newValue() {
        Object value = getValue();

        //***************************************************************************//
        // The value has been set
        // Set the value in the component depending of its type
        //***************************************************************************//
        if (possibleValues != null) {
            // Matching uses equals against each item's object, so the value must be of the same
            // class (Integer, Double or String). When nothing matches, the selection is left
            // unchanged.
            for (int indItemHolder=0; indItemHolder < ((JComboBox)component).getItemCount(); indItemHolder++) {
                if (((ItemHolder)((JComboBox)component).getItemAt(indItemHolder)).getObject().equals(value)) {
                    ((JComboBox)component).setSelectedIndex(indItemHolder);
                    return;
                }
            }                    
        }
        else if( (valueType == 1) && (minimumValue != null) && (maximumValue != null) ) {  // Slider
            if (valueType == 1) {
                ((JSlider)component).setValue(((Integer)value).intValue());
            }
        }
        else
        {
            if (valueType == 4)
            {
                // The color is applied only while editing is enabled. selectColor also calls
                // setValue.
                if (isEditingEnabled()) {
                    selectColor((Color)value);
                }
            }
            else
            {
                // text field
                ((JTextField)component).setText("" + value);
            }
        }
    }

    /**
     * This methode is invoked when the value of a field of the editor has been changed.
     * It calls the method 'setValue' of the modifier.
     */
    @Override
    protected void updateValue() {
        // Only text fields are read here; combo boxes, sliders and the color panel update the
        // value through their own listeners.
        try {
            // Get the value from the component and updates the value in the modifier
            if (component instanceof JTextField) {
                String val = ((JTextField)component).getText();
                //The value possessed by the modifier is sent to getValue in order to be returned in
                // case of invalid number
                // Gets value depending on the type of the field
                if (valueType == 3) {
                    setValue(val);
                }
                else if (valueType == 1) {
                    // The current value, or 0 when there is none, is the fallback passed to
                    // Numbers.getInteger.
                    int defValue = getValue() == null ?
                                            0 :
                                            ((Integer)getValue()).intValue();
                    setValue(new Integer(Numbers.getInteger(val, defValue)));
                }
                else if (valueType == 2) {
                    double defValue = getValue() == null ?
                                            0.0 :
                                            ((Double)getValue()).doubleValue();
                    setValue(new Double(Numbers.getDouble(val, defValue)));
                }
            }
        }
        catch (RuntimeException e) {
            Message.printError("DefaultParameterEditor", e, "Error while updating modifier value from editor");
        }
    }

    /**
     * Creates a new editor of the same type, with the same parameter, context, configuration and modifier set.
     * @return Cloned editor.
     */
    @Override
    public I_ModifierSetEditor copy() {
        // The copy builds its own components; it shares only the parameter, context, configuration
        // and modifier set.
        return new DefaultParameterEditor(desktop, parameter, context, configuration, modifierSet);
    }

    // -----------------------
    // Actions

    /**
     * A combo box or the color dropper button has fired an action.
     * @param e Event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == colorDropperButton) {
            ColorDropperFunction func = findColorDropperFunction();
            if (func == null) {
                Message.printError("DefaultParameterEditor", "Color dropper function not found.");
                return;
            }
            // Created once and reused for every activation of the dropper.
            if (colorDropperListener == null)
                colorDropperListener = new ColorDropperFunction.Listener() {
                    @SuppressWarnings("synthetic-access")
                    public void colorSelected(Color color) {
                        selectColor(color);
                    }
                };
            func.setActive(colorDropperListener);
        }
        else if (source instanceof JComboBox) {
            setValue(((ItemHolder)((JComboBox) source).getSelectedItem()).getObject());
        }
    }

    /**
     * Focus has been gained by a component.
     * @param e Event
     */
    @Override
    public void focusGained(FocusEvent e) {
    }

    /**
     * Focus has been lost by a component.
     * @param e Event
     */
    @Override
    public void focusLost(FocusEvent e) {
        // A text field commits its content when focus leaves it.
        updateValue();
    }

    /**
     * KeyPressed event.
     * @param e Event
     */
    @Override
    public void keyPressed(KeyEvent e) {
    }

    /**
     * KeyReleased event.
     * @param e Event
     */
    @Override
    public void keyReleased(KeyEvent e) {
        updateValue();
    }

    /**
     * KeyTyped event.
     * @param e Event
     */
    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * The mouse has been clicked (on a color panel).
     * The color can then be changed.
     * @param e Event
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        // Clicks on a disabled editor are ignored.
        if (component.isEnabled()==false) return;

        // Selects text
        if (component instanceof JTextField) {
            ((JTextField)component).selectAll();
            return;
        }

        // Selects new color using a color chooser
        Object val = getValue();
        // The chooser starts from white when the current value is not a Color.
        Color init = Color.white;
        if (val instanceof Color) {
            init = (Color)val;
        }
        Color chosen = JColorChooser.showDialog(configuration.getParentComponent(), OrbitNaming.getTextChooseColor(), init);
        // A null result means the dialog was cancelled, and the value is left unchanged.
        if (chosen != null) {
            selectColor(chosen);
        }
    }
    
    /**
     * Selects a color in the value model.
     */
    protected void selectColor(Color color) {
        // Shared by the chooser, the dropper and newValue. The panel background always mirrors the
        // value just set.
        setValue(color);
        colorPanel.setBackground(color);
    }

    private ColorDropperFunction findColorDropperFunction() {
        // Without a desktop or function group there is no dropper, and callers get null.
        if (desktop == null) return null;
        if (desktop.getStandardFunctionGroup() == null) return null;
        return desktop.getStandardFunctionGroup().getColorDropperFunction();
    }
    
    /**
     * The mouse has been pressed.
     * @param e Event
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    /**
     * The mouse has been released.
     * @param e Event
     */
    @Override
    public void mouseReleased(MouseEvent e) {
    }
    
    /**
     * The mouse entered in a component ...
     * @param e Event
     */
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * The mouse exited from a component ...
     * @param e Event
     */
    @Override
    public void mouseExited(MouseEvent e) {
    }
    
    /**
     * Used for slider: the state has been changed.
     * @param event Event
     */
    @Override
    public void stateChanged(ChangeEvent event) {
        // Every change is pushed, including intermediate ones while the knob is dragged.
        setValue(new Integer(((JSlider)component).getValue()));
    }
    
}
