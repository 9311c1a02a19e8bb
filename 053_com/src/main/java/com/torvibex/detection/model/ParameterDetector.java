/*
 * Holds one detection parameter taken from a DetectionPropertyDefinition and builds, fills, reads
 * and enables the Swing controls used to edit it. setEditMode must be given a listener before
 * getTablePanel builds any widgets for a parameter. getTablePanel builds one row for each
 * edit-mode parameter of a group: a description or button, an input chosen by the type code, an
 * optional unit label, and hidden error and warning icons. It passes every parameter of that group
 * to the PreferenceDetector. The value, currentValue and defaultValue fields hold the read, shown
 * and starting values, which getParameter, setComponents and setParametersAndComponents move to
 * and from the widgets. The static helpers find parameters by name and enable, disable or select
 * the controls of the parameters that depend on a changed boolean.
 */
package com.torvibex.detection.model;

import com.torvibex.detection.DetectionMethod;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.orbit.core.coordinate.CoordinateUnit;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public final class ParameterDetector {

    //Name of the parameter
    private String name;
    //Type of the parameter
    private String type;
    //current value of the parameter. (ex. "true/false" for checkbox,
    //"the actual text" for combo, "the actual number" for number, etc ... )
    private Object currentValue;
    //value of the parameter
    private Object value;
    //default value of the parameter
    private Object defaultValue;
    //unit of the parameter
    private String unit;
    //true if the unit is the meter
    private boolean metric;
    //true if the parameter is indented
    private boolean indent;
    //select items for combobox
    private List<ItemHolder> items;
    //dependent enable parameter names
    private String[] dependentEnableParameterNames;
    //dependent select parameter names
    private String[] dependentSelectParameterNames;
    /**
     * Option names matched by enabledComponentsWithDisableOptions against the parameter names it
     * is given; a match disables these controls on an enable request. Null means there are no such
     * options, so an enable request turns every control on.
     */
    private String[] disableOptions;
    //description
    private String description;
    //tooltip
    private String tooltip;
    //components list
    private ArrayList<JComponent> components;
    //parameters options type
    private String parameterType;
    //components list using in the panel
    private ArrayList<JComponent> panelComponents;
    //error label
    private JLabel errorLabel;
    //warning label
    private JLabel warningLabel;
    //parameter listener
    IParameterListener listener;
    // True if we should display the parameter unit in edition mode.
    private boolean showUnit;
    // This property is set to true when the associated combo box shall
    // not trigger an event when its state changes (e.g during setParametersAndComponents).
    boolean updatingItems;

    /**
     * currentValue, value and defaultValue all start from the same dpd.getValue() result; of these
     * three, only value and currentValue are reassigned later. Description and tooltip come from
     * DetectionMethod lookups keyed by the parameter name. showUnit decides whether getTablePanel
     * puts a unit label next to the input.
     */
    public ParameterDetector(final DetectionPropertyDefinition dpd, final boolean showUnit) {
        parameterType = dpd.getParameterType();
        disableOptions = dpd.getDisableOptions();

        name = dpd.getName();
        type = dpd.getType();
        currentValue = dpd.getValue();
        value = dpd.getValue();
        defaultValue = dpd.getValue();
        unit = dpd.getUnit();
        // metric is true only for a non-null unit equal to the meter abbreviation, and a null unit
        // short-circuits to false before equals runs. It selects the getMetricValue path in
        // getParameter and is passed as the flag to every getUnitValue call.
        metric = unit != null && unit.equals(CoordinateUnit._METER.getAbbreviation());
        indent = dpd.isIndent();
        items = dpd.getItems();

        dependentEnableParameterNames = dpd.getDependentEnableParameterNames();
        dependentSelectParameterNames = dpd.getDependentSelectParameterNames();

        description = DetectionMethod.getAutomatedDescription(name);
        tooltip = DetectionMethod.getAutomatedTooltip(name);

        this.showUnit = showUnit;
    }

    /**
     * Same as the two-argument constructor with showUnit false, so getTablePanel never adds a unit
     * label for detectors created this way.
     */
    public ParameterDetector(final DetectionPropertyDefinition dpd) {
        this(dpd, false);
    }

    /**
     * getTablePanel and refreshTablePanel use this to keep only the rows of one group. The
     * comparison is exact and case-sensitive.
     */
    public final boolean isParameterType(final String parameterType) {
        return this.parameterType.equals(parameterType);
    }

    public final String getName() {
        return name;
    }

    /**
     * Type code "1" is the one getTablePanel renders as a check box.
     * enabledComponentsWithDependentParameterNames reacts only to this code and to "101".
     */
    public final boolean isBoolean() {
        return type.equals("1");
    }

    /**
     * Type code "101" is rendered as a radio button. Only this code is handled by selectComponents
     * and selectComponentsWithDependentParameterNames.
     */
    public final boolean isLogicalBoolean() {
        return type.equals("101");
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Returns the field itself, which is null when the definition lists no dependents. The static
     * helpers treat null and an empty array the same way.
     */
    public final String[] getDependentEnableParameterNames() {
        return dependentEnableParameterNames;
    }

    public final String[] getDependentSelectParameterNames() {
        return dependentSelectParameterNames;
    }

    /**
     * current model is edit mode if listener is not null
     *
     * @param listener
     */
    public final void setEditMode(final IParameterListener listener) {
        // A non-null listener switches on edit mode. getTablePanel then builds widgets, and
        // getParameter, setComponents and setParametersAndComponents work on those widgets rather
        // than on the stored value. Passing null switches back to storage mode, but the widgets
        // already built stay in components.
        this.listener = listener;
    }

    public final boolean inEditMode() {
        // Edit mode depends only on whether the listener is set.
        return (listener != null) ? true : false;
    }

    public final void getParameterFromDetector(final TreeMap<String, Object> hash) {
        // Puts the starting value from the definition, not the value last read from the widgets,
        // because defaultValue is never reassigned after construction. An existing entry under the
        // same name is replaced.
        hash.put(name, defaultValue);
    }

    /**
     * Enabled or disabled the components of the jpanel.
     *
     * @param enabled
     * @param parameterName
     */
    public final void enabledComponents(boolean enabled, String parameterName, String value) {
        // A single name is wrapped in a one-element list. A null name is passed on as null, so the
        // disable options are skipped and an enable request turns every control on.
        if (parameterName == null) {
            enabledComponentsWithDisableOptions(enabled, null, value);
        } else {
            ArrayList<String> ar = new ArrayList<String>();
            ar.add(parameterName);
            enabledComponentsWithDisableOptions(enabled, ar, value);
        }
    }

    public final void enabledComponentsWithDisableOptions(boolean enabled, ArrayList<String> parameterNames, String value) {
        // Acts only on the controls in components: the description, input, unit or spacer label.
        // The wrapping panel and the error and warning labels are not touched. Until getTablePanel
        // has built this detector's widgets, there is nothing to change.
        if (components == null) {
            return;
        }

        // Disabling is unconditional. The option rules below only decide whether an enable request
        // is carried out.
        if (enabled == false) {
            for (int i = 0; i < components.size(); i++) {
                (components.get(i)).setEnabled(false);
            }
        } else {
            // If there are no names to check, or no disable options, the enable request turns on
            // every control.
            if (parameterNames == null) {
                for (int i = 0; i < components.size(); i++) {
                    (components.get(i)).setEnabled(true);
                }
            } else if (disableOptions == null) {
                for (int i = 0; i < components.size(); i++) {
                    (components.get(i)).setEnabled(true);
                }
            } else {
                // The result does not depend on the component, so every control ends in the same
                // state. The options are scanned in order: an option found in parameterNames sets
                // disabled, and an option equal to value sets enabled and ends the scan. For
                // options [X, Y] and names [X] with value Y, X disables and then Y re-enables.
                // With value Z the controls stay disabled.
                for (int i = 0; i < components.size(); i++) {
                    enabled = true;
                    for (int k = 0; k < disableOptions.length; k++) {
                        String s = disableOptions[k];

                        // The value test runs before the name test, so an option that both equals
                        // value and appears in parameterNames leaves the controls enabled.
                        if (value != null) {
                            if (s.equals(value)) {
                                enabled = true;
                                break;
                            }
                        }

                        if (parameterNames.contains(s)) {
                            enabled = false;
                        }
                    }
                    (components.get(i)).setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Selects the components of the jpanel.
     *
     * @param selected
     */
    public final void selectComponents(boolean selected) {
        if (components == null) {
            return;
        }

        // Only type "101" detectors with built widgets are selected; all other types return
        // unchanged. Each radio button found gets the new state, which is copied into currentValue
        // and value. The listener, if set, is told of a change under the button's name. The spacer
        // label also in components fails the instanceof test and is skipped.
        if (type.equals("101") == true) {
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JRadioButton button = null;

                if (component instanceof JRadioButton) {
                    button = (JRadioButton) component;
                    button.setSelected(selected);
                    currentValue = selected;
                    value = selected;

                    String changedParameterName = button.getName();
                    if (listener != null) {
                        listener.change(changedParameterName);
                    }
                }
            }
        }
    }

    public final void visibleComponents(boolean visible) {
        if (components == null) {
            return;
        }

        // Shows or hides the description, input, unit and spacer labels. The wrapping panel and
        // the status labels keep their visibility. Any hidden control makes isComponentInvisible
        // true, and refreshTablePanel then leaves out the whole row.
        for (int i = 0; i < components.size(); i++) {
            (components.get(i)).setVisible(visible);
        }
    }

    public final boolean isComponentInvisible() {
        if (components == null) {
            return false;
        }

        // Returns true as soon as one control is hidden, so a partly hidden row counts as
        // invisible. With no widgets built it returns false.
        for (int i = 0; i < components.size(); i++) {
            if ((components.get(i)).isVisible() == false) {
                return true;
            }
        }
        return false;
    }

    private static String getSelectedItemValue(final JComboBox comboBox) {
        // Returns the string form of the object held by the selected ItemHolder. It returns null
        // for a null combo, no selection, a selected item that is not an ItemHolder, or a holder
        // whose object is null. Combo values reach the parameter map as strings, whatever the held
        // object's type.
        if (comboBox == null) {
            return null;
        }
        Object item = comboBox.getSelectedItem();
        if (item == null) {
            return null;
        }
        if (!(item instanceof ItemHolder)) {
            return null;
        }
        ItemHolder itemHolder = (ItemHolder) item;
        Object ob = itemHolder.getObject();
        if (ob == null) {
            return null;
        }
        return ob.toString();
    }

    private static void setSelectedItemValue(final JComboBox comboBox, final String val) {
        // Selects the first item whose held object's string form equals val. A null val, or no
        // match, leaves the current selection as it is. setSelectedIndex makes the combo fire item
        // events when the selection changes, which is why setParametersAndComponents raises
        // updatingItems around this call.
        if (comboBox == null || val == null) {
            return;
        }
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            Object item = comboBox.getItemAt(i);
            if (item == null) {
                continue;
            }
            if (!(item instanceof ItemHolder)) {
                continue;
            }
            ItemHolder itemHolder = (ItemHolder) item;
            Object ob = itemHolder.getObject();
            if (ob == null) {
                continue;
            }
            String value = ob.toString();
            if (val.equals(value)) {
                comboBox.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Allows updating the unit labels in edit mode.
     */
    protected final void setUnitLabels(final PreferenceDetector unitManager) {
        JLabel unitLabel = null;
        // Finds the first label in components whose "unit" client property equals the meter
        // abbreviation and replaces its text with the new abbreviation. The client property keeps
        // its first unit string after setText, so later calls find the same label again. Labels
        // for other units, and detectors built with showUnit false or a null unit, give no match,
        // and nothing changes.
        if (components != null) {
            String meter = CoordinateUnit._METER.getAbbreviation();
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                if (component instanceof JLabel) {
                    JLabel label = (JLabel) component;
                    Object ob = label.getClientProperty("unit");
                    if (ob != null) {
                        if (meter.equals(ob.toString())) {
                            unitLabel = label;
                            break;
                        }
                    }
                }
            }
        }
        if (unitLabel != null) {
            unitLabel.setText(unitManager.getNewAbbreviation());
        }
    }

    /**
     * Get the new value of parameter in store it in parameterList.
     *
     * @param parameterList
     */
    protected final void getParameter(final PreferenceDetector unitManager, final TreeMap<String, Object> parameterList) {
        Object ob = null;

        // Outside edit mode the stored value is written unchanged. In edit mode the value is read
        // from the input widget that matches the type code, and getTablePanel adds only one such
        // widget per detector. With metric set, the widget value first goes through
        // getMetricValue. A type code with no branch here, such as "9", leaves ob null, so a null
        // entry is written.
        if (listener == null) {
            ob = value;
        } else if (type.equals("1") == true) {
            //boolean
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JCheckBox checkBox = null;

                if (component instanceof JCheckBox) {
                    checkBox = (JCheckBox) component;
                    if (metric == true) {
                        ob = unitManager.getMetricValue(type, checkBox.isSelected());
                    } else {
                        ob = checkBox.isSelected();
                    }
                }
            }
        } else if (type.equals("101") == true) {
            //boolean
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JRadioButton radioButton = null;

                if (component instanceof JRadioButton) {
                    radioButton = (JRadioButton) component;
                    if (metric == true) {
                        ob = unitManager.getMetricValue(type, radioButton.isSelected());
                    } else {
                        ob = radioButton.isSelected();
                    }
                }
            }
        } else if (type.equals("4") == true) {
            //number
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    if (metric == true) {
                        // In the integer branch with metric set, the field text goes through
                        // getMetricValue and the result's string form is parsed by
                        // Numbers.getInteger with 0 as its second argument. The stored value is
                        // therefore the Integer that Numbers.getInteger returns in both branches.
                        ob = unitManager.getMetricValue(type, numericTextField.getText());
                        ob = Numbers.getInteger(ob.toString(), 0);
                    } else {
                        ob = Numbers.getInteger(numericTextField.getText(), 0);
                    }
                }
            }
        } else if (type.equals("7") == true) {
            //double
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    if (metric == true) {
                        // The double branch reads getValue and the float branch reads getFloat,
                        // rather than the raw text that the integer branch parses.
                        ob = unitManager.getMetricValue(type, numericTextField.getValue());
                    } else {
                        ob = numericTextField.getValue();
                    }
                }
            }
        } else if (type.equals("6") == true) {
            //float
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    if (metric == true) {
                        ob = unitManager.getMetricValue(type, numericTextField.getFloat());
                    } else {
                        ob = numericTextField.getFloat();
                    }
                }
            }
        } else if (type.equals("10") == true) {
            //String (combo-box select item)
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JComboBox comboBox;

                if (component instanceof JComboBox) {
                    comboBox = (JComboBox) component;
                    if (metric == true) {
                        // The combo value is the string that getSelectedItemValue returns, which
                        // is null when no ItemHolder with a non-null object is selected.
                        String type_value = getSelectedItemValue(comboBox);
                        ob = unitManager.getMetricValue(type, type_value);
                    } else {
                        ob = getSelectedItemValue(comboBox);
                    }
                }
            }

        } else if (type.equals("104") == true) {
            //String (text field)
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JTextField textField = null;

                if (component instanceof JTextField) {
                    textField = (JTextField) component;
                    if (metric == true) {
                        ob = unitManager.getMetricValue(type, textField.getText());
                    } else {
                        ob = textField.getText();
                    }
                }
            }
        }

        // value is updated together with the map, so a later setComponents call, or a switch back
        // to storage mode, uses what was just read.
        value = ob;
        parameterList.put(getName(), ob);
    }

    /**
     * This method allows to replace parameters with those supplied during the
     * automatic calculation of associated components.
     *
     * @param parameterList
     */
    protected final void setParametersFromParameterList(final PreferenceDetector unitManager, final TreeMap<String, Object> parameterList) {
        // Only the stored fields change, and the widgets keep their old contents. A missing or
        // null entry leaves the detector unchanged. In edit mode currentValue takes the
        // getUnitValue result for the metric flag and type code, while value keeps the map entry
        // as given. Outside edit mode currentValue is only the entry's string form.
        String name = getName();
        Object ob = parameterList.get(name);

        if (ob == null) {
            return;
        }

        if (listener == null) {
            currentValue = ob.toString();
            value = ob;
        } else {
            currentValue = unitManager.getUnitValue(metric, type, ob);
            value = ob;
        }

        // Logged after the update, so the message shows the raw entry now held in value.
        Message.print("ParameterDetector", "Parameter '" + name + "' has value '" + value + "' (edit-mode : "
                + ((listener != null) ? "true" : "false") + ")");
    }

    /**
     * This method allows to replace parameters and components with those
     * supplied during the automatic calculation of associated components.
     *
     * @param parameterList
     */
    protected final void setParametersAndComponents(final PreferenceDetector unitManager, final TreeMap<String, Object> parameterList) {
        // Needs the widgets from getTablePanel. Without them, not even the stored fields are
        // updated, unlike in setParametersFromParameterList.
        if (components == null) {
            return;
        }

        String name = getName();
        Object ob = parameterList.get(name);
        // The log runs before the null check, so a missing entry is still reported, with null
        // shown as its value.
        Message.print("ParameterDetector", "Parameter '" + name + "' has value '" + ob + "' (edit-mode : "
                + ((listener != null) ? "true" : "false") + ")");
        if (ob == null) {
            return;
        }

        // Outside edit mode only the fields change. In edit mode each branch casts the
        // getUnitValue result to the type its widget takes, so it must return a Boolean, Integer,
        // Double, Float or String to match. A null or other type makes the cast or unboxing throw.
        // Each branch that finds its widget sets value to the raw map entry.
        if (listener == null) {
            currentValue = ob.toString();
            value = ob;
        } else if (type.equals("1") == true) {
            //boolean
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JCheckBox checkBox = null;

                if (component instanceof JCheckBox) {
                    checkBox = (JCheckBox) component;
                    boolean type_value = (Boolean) unitManager.getUnitValue(metric, type, ob);
                    checkBox.setSelected(type_value);
                    currentValue = type_value;
                    value = ob;
                    // setSelected does not fire the check box's action listener, so the enabling
                    // of dependents that a click would cause is requested here explicitly.
                    listener.enabledComponentsWithDependentParameterNames(name);
                }
            }
        } else if (type.equals("101") == true) {
            //logical boolean
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JRadioButton radioButton = null;

                if (component instanceof JRadioButton) {
                    radioButton = (JRadioButton) component;
                    boolean type_value = (Boolean) unitManager.getUnitValue(metric, type, ob);
                    radioButton.setSelected(type_value);
                    currentValue = type_value;
                    value = ob;
                    // Dependents are selected before enabling is recomputed, the same order that
                    // the radio button's action listener uses.
                    listener.selectComponentsWithDependentParameterNames(name);
                    listener.enabledComponentsWithDependentParameterNames(name);
                }
            }

        } else if (type.equals("4") == true) {
            //number
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    int type_value = (Integer) unitManager.getUnitValue(metric, type, ob);
                    numericTextField.setValue(type_value);
                    // currentValue is the integer parsed back from the field's text after
                    // setValue, so it matches what the field shows rather than the converted
                    // number.
                    currentValue = Numbers.getInteger(numericTextField.getText(), 0);
                    value = ob;
                }
            }
        } else if (type.equals("7") == true) {
            //double
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    double type_value = (Double) unitManager.getUnitValue(metric, type, ob);
                    numericTextField.setValue(type_value);
                    // For doubles currentValue keeps the converted number itself, while the
                    // integer and float branches re-read the field text.
                    currentValue = type_value;
                    value = ob;
                }
            }

        } else if (type.equals("6") == true) {
            //float
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    float type_value = (Float) unitManager.getUnitValue(metric, type, ob);
                    numericTextField.setValue(type_value);
                    currentValue = Numbers.getFloat(numericTextField.getText(), (float) 0);
                    value = ob;
                }
            }

        } else if (type.equals("10") == true) {
            //String (combo-box select item)
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JComboBox comboBox;

                if (component instanceof JComboBox) {
                    comboBox = (JComboBox) component;
                    String type_value = (String) unitManager.getUnitValue(metric, type, ob);
                    // updatingItems is raised only around the selection, so the item listener
                    // built in getTablePanel returns early. The programmatic change is therefore
                    // not reported to the listener as a user edit.
                    updatingItems = true;
                    setSelectedItemValue(comboBox, type_value);
                    updatingItems = false;
                    currentValue = type_value;
                    value = ob;
                }
            }

        } else if (type.equals("104") == true) {
            //String (text field)
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JTextField textField = null;

                if (component instanceof JTextField) {
                    textField = (JTextField) component;
                    String type_value = (String) unitManager.getUnitValue(metric, type, ob);
                    // The text field receives the getUnitValue result cast to String, and
                    // currentValue holds the same string.
                    textField.setText(type_value);
                    currentValue = type_value;
                    value = ob;
                }
            }
        }
    }

    /**
     * This method sets the components represented by ParameterDetector.
     *
     * @param unitManager
     */
    protected final void setComponents(final PreferenceDetector unitManager) {
        // Pushes the stored value back into the widgets, for example after
        // setParametersFromParameterList has changed only the fields. Nothing happens without
        // widgets or with a null value. value itself is never changed here, and no dependent
        // enabling or selecting goes through the listener.
        if (components == null) {
            return;
        }

        Object ob = value;
        if (ob == null) {
            return;
        }

        if (listener == null) {
            // Outside edit mode only currentValue is aligned with value, using the object itself
            // rather than its string form.
            currentValue = value;
        } else if (type.equals("1") == true) {
            //boolean
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JCheckBox checkBox = null;

                if (component instanceof JCheckBox) {
                    checkBox = (JCheckBox) component;
                    boolean type_value = (Boolean) unitManager.getUnitValue(metric, type, ob);
                    checkBox.setSelected(type_value);
                    currentValue = type_value;
                }
            }
        } else if (type.equals("101") == true) {
            //logical boolean
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JRadioButton radioButton = null;

                if (component instanceof JRadioButton) {
                    radioButton = (JRadioButton) component;
                    boolean type_value = (Boolean) unitManager.getUnitValue(metric, type, ob);
                    radioButton.setSelected(type_value);
                    currentValue = type_value;
                }
            }

        } else if (type.equals("4") == true) {
            //number
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    int type_value = (Integer) unitManager.getUnitValue(metric, type, ob);
                    numericTextField.setValue(type_value);
                    currentValue = Numbers.getInteger(numericTextField.getText(), 0);
                }
            }
        } else if (type.equals("7") == true) {
            //double
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    double type_value = (Double) unitManager.getUnitValue(metric, type, ob);
                    numericTextField.setValue(type_value);
                    currentValue = type_value;
                }
            }

        } else if (type.equals("6") == true) {
            //float
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                ONumericTextField numericTextField = null;

                if (component instanceof ONumericTextField) {
                    numericTextField = (ONumericTextField) component;
                    float type_value = (Float) unitManager.getUnitValue(metric, type, ob);
                    numericTextField.setValue(type_value);
                    currentValue = Numbers.getFloat(numericTextField.getText(), (float) 0);
                }
            }

        } else if (type.equals("10") == true) {
            //String (combo-box select item)
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JComboBox comboBox;

                if (component instanceof JComboBox) {
                    comboBox = (JComboBox) component;
                    String type_value = (String) unitManager.getUnitValue(metric, type, ob);
                    // updatingItems is not raised here. If the selection really changes, the item
                    // listener from getTablePanel reports it to the listener as a change.
                    setSelectedItemValue(comboBox, type_value);
                    currentValue = type_value;
                }
            }

        } else if (type.equals("104") == true) {
            //String (text field)
            for (int i = 0; i < components.size(); i++) {
                JComponent component = components.get(i);
                JTextField textField = null;

                if (component instanceof JTextField) {
                    textField = (JTextField) component;
                    String type_value = (String) unitManager.getUnitValue(metric, type, ob);
                    textField.setText(type_value);
                    currentValue = type_value;
                }
            }
        }
    }

    /**
     * Method to set a error label visible.
     */
    protected final void setErrorLabel(boolean visible, String text) {
        // Does nothing until getTablePanel has created the status labels. The text goes into the
        // label's tooltip, and the visible flag shows or hides the icon.
        if (errorLabel == null) {
            return;
        }

        errorLabel.setVisible(visible);
        errorLabel.setToolTipText(text);
    }

    /**
     * Method to set a warning label visible.
     */
    protected final void setWarningLabel(boolean visible, String text) {
        // Works like setErrorLabel, but on the warning label that getTablePanel places after the
        // error label.
        if (warningLabel == null) {
            return;
        }

        warningLabel.setVisible(visible);
        warningLabel.setToolTipText(text);
    }

    /**
     * Allows you to view the components of the JPanel.
     *
     * @return
     */
    protected final ArrayList<JComponent> getPanelComponents() {
        // Returns the cells getTablePanel added for this row, or null if none were built: the
        // label or button, the input panel or spacer, then the error and warning labels.
        // refreshTablePanel adds them to a new panel.
        return panelComponents;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // This method is where the logic to enable or disable a parameter is performed.
    ////////////////////////////////////////////////////////////////////////////////////
    private static TreeMap<String, Object> computeDependentEnableValues(final TreeMap<String, Object> parameters, final ArrayList<ParameterDetector> parameterList) {
        // Maps each dependent parameter name to whether it should be enabled, using the value in
        // parameters of every detector that lists dependents. Once a name is mapped to false it
        // stays false, so the result is the AND of all its controllers. For A=true and B=false
        // both listing C, A first gives C true and B then sets it false. With B first, C is false
        // and A cannot change it.
        TreeMap<String, Object> result = new TreeMap<String, Object>();

        // For each parameter detector object
        for (int i = 0; i < parameterList.size(); i++) {
            ParameterDetector pd = parameterList.get(i);
            String[] dependentEnableParameterNames = pd.getDependentEnableParameterNames();
            // If it has some dependent enable parameter names
            if ((dependentEnableParameterNames != null) && (dependentEnableParameterNames.length > 0)) {
                // Get its associated value
                Object ob = parameters.get(pd.getName());
                // Only entries whose string form is "true" or "false", in any letter case, are
                // used. Null, empty and other strings are skipped, so they neither enable nor
                // disable anything.
                boolean containsData = false;
                if ((ob != null) && (ob.toString().length() != 0)) {
                    if (ob.toString().equalsIgnoreCase("true")) {
                        containsData = true;
                    } else if (ob.toString().equalsIgnoreCase("false")) {
                        containsData = true;
                    }
                }
                if (containsData == true) {
                    // Boolean.parseBoolean ignores case, so TRUE and True both give true, matching
                    // the check above.
                    boolean bValue = Boolean.parseBoolean(ob + "");
                    for (int j = 0; j < dependentEnableParameterNames.length; j++) {
                        String name = dependentEnableParameterNames[j];

                        ob = result.get(name);
                        if (ob == null) {
                            // The first controller seen for a name sets its entry.
                            result.put(name, bValue);
                        } else {
                            boolean oldValue = Boolean.parseBoolean(ob + "");
                            // Only a true entry is overwritten by a later value, which is how a
                            // false from any controller wins.
                            if (oldValue == true) {
                                result.put(name, bValue);
                            } else {
                                // The dependent enable property has been set to no : never change the settings
                                // even if we have met yes for another parameter.
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // This method enables or disables components associated to a parameter that has 
    // been modified.
    ////////////////////////////////////////////////////////////////////////////////////
    public static void enabledComponentsWithDependentParameterNames(final TreeMap<String, Object> parameters,
                                                                    final ArrayList<ParameterDetector> parameterList,
                                                                    final String parameterName,
                                                                    final String parameterOption,
                                                                    final String dialogRole) {
        // If this method is invoked with a null parameter name, skip the execution.
        if (parameterName == null) {
            return;
        }
        // This is the parameter detector under consideration.
        ParameterDetector pd = null;
        // Search for the parameter detector that has changed its value among all
        // the parameters used in the dialog.
        for (int i = 0; i < parameterList.size(); i++) {
            // Linear search by exact name. The first detector with that name is used, so a later
            // duplicate is never found.
            ParameterDetector pdLoop = parameterList.get(i);
            String name = pdLoop.getName();
            if (name.equals(parameterName) == true) {
                pd = pdLoop;
                break;
            }
        }
        // If we cannot find the associated ParameterDetector object.
        if (pd == null) {
            return;
        }
        // If the parameter is something else than a boolean or a logical boolean
        if (!pd.isBoolean() && !pd.isLogicalBoolean()) {
            // Only check box and radio button parameters control enabling. Other types return
            // without changing anything.
            return;
        }
        // If this parameter detector object has some dependent enable parameter names.
        String[] dependentEnableParameterNames = pd.getDependentEnableParameterNames();
        // If it has some dependent enable parameter names
        if ((dependentEnableParameterNames != null) && (dependentEnableParameterNames.length > 0)) {
            // Compute the dependent enable values
            TreeMap<String, Object> result = computeDependentEnableValues(parameters, parameterList);

            // For each parameter detector object
            for (int i = 0; i < parameterList.size(); i++) {
                // Every detector in the list is updated, not only the dependents. A name missing
                // from the result defaults to true, so unrelated parameters are enabled. If C maps
                // to false, C's controls are disabled and all others enabled, still subject to
                // each detector's disable options.
                ParameterDetector lpd = parameterList.get(i);
                Object ob = result.get(lpd.getName());
                boolean value = true;
                if (ob != null) {
                    value = Boolean.parseBoolean(ob + "");
                }
                // parameterOption is the name matched against each detector's disable options, and
                // dialogRole is the value that can override a match.
                lpd.enabledComponents(value, parameterOption, dialogRole);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // This method enables or disables a single component (related to a parameter that has 
    // been modified) without taking into account the other related components.
    ////////////////////////////////////////////////////////////////////////////////////
    public static void enabledComponentsWithCheckDependentParameterNames(final TreeMap<String, Object> parameters,
                                                                         final ArrayList<ParameterDetector> parameterList,
                                                                         final String parameterName,
                                                                         final String parameterOption,
                                                                         final String dialogRole) {
        // If this method is invoked with a null parameter name, skip the execution.
        if (parameterName == null) {
            return;
        }
        // This is the parameter detector under consideration.
        ParameterDetector pd = null;
        // Search for the parameter detector that has changed its value among all
        // the parameters used in the dialog.
        for (int i = 0; i < parameterList.size(); i++) {
            ParameterDetector pdLoop = parameterList.get(i);
            String name = pdLoop.getName();
            if (name.equals(parameterName) == true) {
                pd = pdLoop;
                break;
            }
        }
        // If we cannot find the associated ParameterDetector object.
        if (pd == null) {
            return;
        }

        // Compute the dependent enable values
        TreeMap<String, Object> result = computeDependentEnableValues(parameters, parameterList);

        // Get the result for this object. Note that this information can be null.
        Object ob = result.get(pd.getName());

        // Unlike the method above, only the named detector is updated, and it need not be boolean.
        // The full map is still computed, so every controller of this name counts. If no
        // controller has a true or false value, the controls are enabled.
        if (ob == null) {
            pd.enabledComponents(true, parameterOption, dialogRole);
        } else {
            boolean value = Boolean.parseBoolean(ob + "");
            pd.enabledComponents(value, parameterOption, dialogRole);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // This method selects or deselects a related component (related to a parameter that has 
    // been modified).
    ////////////////////////////////////////////////////////////////////////////////////
    public static void selectComponentsWithDependentParameterNames(final PreferenceDetector pm,
            final ArrayList<ParameterDetector> parameterList,
            final String parameterName) {
        // If this method is invoked with a null parameter name, skip the execution.
        if (parameterName == null) {
            return;
        }
        // This is the parameter detector under consideration.
        ParameterDetector pd = null;
        // Search for the parameter detector that has changed its value among all
        // the parameters used in the dialog.
        for (int i = 0; i < parameterList.size(); i++) {
            ParameterDetector pdLoop = parameterList.get(i);
            String name = pdLoop.getName();
            if (name.equals(parameterName) == true) {
                pd = pdLoop;
                break;
            }
        }
        // If we cannot find the associated ParameterDetector object.
        if (pd == null) {
            return;
        }

        // If the parameter is something else than a logical boolean
        if (pd.isLogicalBoolean() == false) {
            // Only radio button parameters drive the selection of dependents.
            return;
        }

        // If this parameter detector object has some dependent select parameter names.
        String[] dependentSelectParameterNames = pd.getDependentSelectParameterNames();
        // If it has some dependent select parameter names
        if ((dependentSelectParameterNames != null) && (dependentSelectParameterNames.length > 0)) {
            ArrayList<String> ar = new ArrayList<String>();
            for (int i = 0; i < dependentSelectParameterNames.length; i++) {
                ar.add(dependentSelectParameterNames[i]);
            }
            TreeMap<String, Object> parameters = new TreeMap<String, Object>();
            // The changed button's state is read fresh through getParameter into a scratch map,
            // which also updates its value field. Outside edit mode the stored value is used
            // instead.
            pd.getParameter(pm, parameters);

            Object ob = parameters.get(parameterName);
            // Only a Boolean result acts. If getMetricValue or the stored value gives any other
            // type, nothing is selected.
            if (ob instanceof Boolean) {
                boolean b = (Boolean) ob;
                // When the controlling button is on, every dependent is deselected. When it is
                // off, only the first dependent in list order is selected, so the list order
                // decides which one. Each selectComponents call also reports a change through that
                // detector's listener.
                if (b == true) {
                    // Select no all the panels.
                    for (int i = 0; i < parameterList.size(); i++) {
                        ParameterDetector lpd = parameterList.get(i);
                        String name = lpd.getName();
                        if (ar.contains(name) == true) {
                            lpd.selectComponents(false);
                        }
                    }
                } else {
                    // Select the first panel that is concerned.
                    for (int i = 0; i < parameterList.size(); i++) {
                        ParameterDetector lpd = parameterList.get(i);
                        String name = lpd.getName();
                        if (ar.contains(name) == true) {
                            lpd.selectComponents(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * This method allows generating the panel that contains the entire list of
     * necessary components for displaying and editing the parameters associated
     * with this ParameterDetector.
     *
     * @return
     */
    public static JPanel getTablePanel(final PreferenceDetector pm, final String parameterType, final ArrayList<ParameterDetector> parameterList) {
        // Rows go into one TableLayout panel in list order. Each edit-mode detector of a branch
        // type adds four cells: the description label or button, the input panel or a spacer, then
        // the error and warning labels. Each call replaces a built detector's components and
        // panelComponents with new lists, dropping the widgets from earlier calls.
        JPanel table = OrbitComponents.createPanel(new TableLayout(4, 2));

        if (parameterList != null) {

            for (int i = 0; i < parameterList.size(); i++) {
                // pd is final so that the anonymous listeners can capture it. They read
                // pd.listener when an event arrives, so clearing edit mode later stops them from
                // reporting.
                final ParameterDetector pd = parameterList.get(i);

                if (pd.isParameterType(parameterType) == false) {
                    continue;
                }

                // Detectors that are not in edit mode get no widgets and no row, but they still
                // reach pm.addParameterDetector below.
                if (pd.listener != null) {

                    if (pd.type.equals("1") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        pd.panelComponents = new ArrayList<JComponent>();

                        //boolean
                        final JCheckBox checkBox = OrbitComponents.createCheckBox(pd.description);
                        if (pd.indent == true) {
                            // A 10-pixel left inset marks an indented parameter. It goes on the
                            // button for check boxes and radio buttons, and on the description
                            // label for the other types.
                            checkBox.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        // The widget is named after the parameter, and each listener reads this
                        // name from the event source to say which parameter changed.
                        checkBox.setName(pd.name);
                        checkBox.setToolTipText(pd.tooltip);
                        // The initial state comes from defaultValue through getUnitValue, not from
                        // value. A value set before the panel is built appears only after
                        // setComponents or setParametersAndComponents.
                        checkBox.setSelected((Boolean) pm.getUnitValue(pd.metric, pd.type, pd.defaultValue));

                        table.add(checkBox);
                        pd.components.add((JComponent) checkBox);
                        pd.panelComponents.add((JComponent) checkBox);

                        // A blank label fills the second cell, so this row has four cells like the
                        // rows with an input panel.
                        JLabel label1 = OrbitComponents.createLabel(" ");
                        table.add(label1);
                        pd.components.add((JComponent) label1);
                        pd.panelComponents.add((JComponent) label1);

                        // Provide a listener for interaction
                        checkBox.addActionListener(new ActionListener() {
                            // A click first reports the change and then recomputes the enabling of
                            // dependents. setSelected calls elsewhere do not fire this listener.
                            public void actionPerformed(ActionEvent e) {
                                if (pd.listener != null) {
                                    JCheckBox jc = (JCheckBox) e.getSource();
                                    String changedParameterName = jc.getName();
                                    pd.listener.change(changedParameterName);
                                    pd.listener.enabledComponentsWithDependentParameterNames(changedParameterName);
                                }
                            }
                        });

                    } else if (pd.type.equals("101") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        pd.panelComponents = new ArrayList<JComponent>();

                        //boolean
                        final JRadioButton radioButton = OrbitComponents.createRadioButton(pd.description);
                        if (pd.indent == true) {
                            radioButton.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        radioButton.setName(pd.name);
                        radioButton.setToolTipText(pd.tooltip);
                        radioButton.setSelected((Boolean) pm.getUnitValue(pd.metric, pd.type, pd.defaultValue));

                        table.add(radioButton);
                        pd.components.add((JComponent) radioButton);
                        pd.panelComponents.add((JComponent) radioButton);

                        JLabel label1 = OrbitComponents.createLabel(" ");
                        table.add(label1);
                        pd.components.add((JComponent) label1);
                        pd.panelComponents.add((JComponent) label1);

                        // Provide a listener for interaction
                        radioButton.addActionListener(new ActionListener() {
                            // The order is: report the change, select or deselect dependent radio
                            // buttons, then recompute enabling.
                            public void actionPerformed(ActionEvent e) {
                                if (pd.listener != null) {
                                    JRadioButton jc = (JRadioButton) e.getSource();
                                    String changedParameterName = jc.getName();
                                    pd.listener.change(changedParameterName);
                                    pd.listener.selectComponentsWithDependentParameterNames(changedParameterName);
                                    pd.listener.enabledComponentsWithDependentParameterNames(changedParameterName);
                                }
                            }
                        });

                    } else if (pd.type.equals("4") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        pd.panelComponents = new ArrayList<JComponent>();

                        //number
                        final JLabel label = OrbitComponents.createLabel(pd.description);
                        if (pd.indent == true) {
                            label.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        label.setToolTipText(pd.tooltip);

                        table.add(label);
                        pd.components.add((JComponent) label);
                        pd.panelComponents.add((JComponent) label);

                        final JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());

                        // The field starts from the getUnitValue result for defaultValue, cast to
                        // Integer; any other result type fails the cast.
                        int value = (Integer) pm.getUnitValue(pd.metric, pd.type, pd.defaultValue);
                        final ONumericTextField textField = OrbitComponents.createNumericTextField(value, 3, 4);
                        textField.setName(pd.name);
                        textField.setToolTipText(pd.tooltip);
                        panel.add(textField, HorizontalLayout.place(0));
                        pd.components.add((JComponent) textField);
                        // A unit label is added only when showUnit was requested and a unit
                        // exists. Its "unit" client property lets setUnitLabels find it later. It
                        // joins components, so it is enabled and hidden with the field, but not
                        // panelComponents, because the wrapping panel already contains it.
                        if (pd.showUnit == true) {
                            if (pd.unit != null) {
                                final JLabel unitLabel = OrbitComponents.createLabel(pd.unit);
                                unitLabel.putClientProperty("unit", "" + pd.unit);
                                panel.add(unitLabel, HorizontalLayout.place(1));
                                pd.components.add(unitLabel);
                            }
                        }

                        table.add(panel);
                        pd.panelComponents.add((JComponent) panel);

                        // Provide a listener for interaction
                        textField.addFocusListener(new FocusListener() {
                            public void focusGained(FocusEvent e) {
                            }

                            public void focusLost(FocusEvent e) {
                                if (pd.listener != null) {
                                    ONumericTextField ntf = (ONumericTextField) e.getSource();
                                    String changedParameterName = ntf.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                        // Only keyReleased acts, so each keystroke is reported once, after the
                        // field has taken the character.
                        textField.addKeyListener(new KeyListener() {
                            public void keyTyped(KeyEvent e) {
                            }

                            public void keyPressed(KeyEvent e) {
                            }

                            public void keyReleased(KeyEvent e) {
                                if (pd.listener != null) {
                                    ONumericTextField ntf = (ONumericTextField) e.getSource();
                                    String changedParameterName = ntf.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                    } else if (pd.type.equals("7") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        pd.panelComponents = new ArrayList<JComponent>();

                        //double
                        final JLabel label = OrbitComponents.createLabel(pd.description);
                        if (pd.indent == true) {
                            label.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        label.setToolTipText(pd.tooltip);

                        table.add(label);
                        pd.components.add((JComponent) label);
                        pd.panelComponents.add((JComponent) label);

                        final JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());

                        // Double and float fields use the same listeners as the integer field.
                        // Only the cast of the initial value and the numeric arguments passed to
                        // the factory differ.
                        double value = (Double) pm.getUnitValue(pd.metric, pd.type, pd.defaultValue);
                        final ONumericTextField textField = OrbitComponents.createNumericTextField(value, 6, 4);
                        textField.setName(pd.name);
                        textField.setToolTipText(pd.tooltip);
                        panel.add(textField, HorizontalLayout.place(0));
                        pd.components.add((JComponent) textField);
                        if (pd.showUnit == true) {
                            if (pd.unit != null) {
                                final JLabel unitLabel = OrbitComponents.createLabel(pd.unit);
                                unitLabel.putClientProperty("unit", "" + pd.unit);
                                panel.add(unitLabel, HorizontalLayout.place(1));
                                pd.components.add(unitLabel);
                            }
                        }
                        table.add(panel);
                        pd.panelComponents.add((JComponent) panel);

                        // Provide a listener for interaction
                        textField.addFocusListener(new FocusListener() {
                            public void focusGained(FocusEvent e) {
                            }

                            public void focusLost(FocusEvent e) {
                                if (pd.listener != null) {
                                    ONumericTextField ntf = (ONumericTextField) e.getSource();
                                    String changedParameterName = ntf.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                        textField.addKeyListener(new KeyListener() {
                            public void keyTyped(KeyEvent e) {
                            }

                            public void keyPressed(KeyEvent e) {
                            }

                            public void keyReleased(KeyEvent e) {
                                if (pd.listener != null) {
                                    ONumericTextField ntf = (ONumericTextField) e.getSource();
                                    String changedParameterName = ntf.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                    } else if (pd.type.equals("6") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        pd.panelComponents = new ArrayList<JComponent>();

                        //float
                        final JLabel label = OrbitComponents.createLabel(pd.description);
                        if (pd.indent == true) {
                            label.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        label.setToolTipText(pd.tooltip);

                        table.add(label);
                        pd.components.add((JComponent) label);
                        pd.panelComponents.add((JComponent) label);

                        final JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());

                        float value = (Float) pm.getUnitValue(pd.metric, pd.type, pd.defaultValue);
                        final ONumericTextField textField = OrbitComponents.createNumericTextField(value, 6, 4);
                        textField.setName(pd.name);
                        textField.setToolTipText(pd.tooltip);
                        panel.add(textField, HorizontalLayout.place(0));
                        pd.components.add((JComponent) textField);
                        if (pd.showUnit == true) {
                            if (pd.unit != null) {
                                final JLabel unitLabel = OrbitComponents.createLabel(pd.unit);
                                unitLabel.putClientProperty("unit", "" + pd.unit);
                                panel.add(unitLabel, HorizontalLayout.place(1));
                                pd.components.add(unitLabel);
                            }
                        }
                        table.add(panel);
                        pd.panelComponents.add((JComponent) panel);

                        // Provide a listener for interaction
                        textField.addFocusListener(new FocusListener() {
                            public void focusGained(FocusEvent e) {
                            }

                            public void focusLost(FocusEvent e) {
                                if (pd.listener != null) {
                                    ONumericTextField ntf = (ONumericTextField) e.getSource();
                                    String changedParameterName = ntf.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                        textField.addKeyListener(new KeyListener() {
                            public void keyTyped(KeyEvent e) {
                            }

                            public void keyPressed(KeyEvent e) {
                            }

                            public void keyReleased(KeyEvent e) {
                                if (pd.listener != null) {
                                    ONumericTextField ntf = (ONumericTextField) e.getSource();
                                    String changedParameterName = ntf.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                    } else if (pd.type.equals("10") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        pd.panelComponents = new ArrayList<JComponent>();
                        final JLabel label = OrbitComponents.createLabel(pd.description);
                        if (pd.indent == true) {
                            label.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        label.setToolTipText(pd.tooltip);

                        table.add(label);
                        pd.components.add((JComponent) label);
                        pd.panelComponents.add((JComponent) label);

                        final JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());

                        // A null item list is replaced by an empty one so that toArray works. The
                        // combo is then created empty, and getSelectedItemValue returns null.
                        if (pd.items == null) {
                            pd.items = new ArrayList<ItemHolder>();
                        }
                        Object[] tab = pd.items.toArray();
                        final JComboBox textField = OrbitComponents.createComboBox(tab);
                        // With no default, the combo keeps whatever selection createComboBox left,
                        // and getUnitValue is not called.
                        if (pd.defaultValue != null) {
                            setSelectedItemValue(textField, (String) pm.getUnitValue(pd.metric, pd.type, pd.defaultValue));
                        }
                        textField.setName(pd.name);
                        textField.setToolTipText(pd.tooltip);
                        panel.add(textField, HorizontalLayout.place(0));
                        pd.components.add(textField);
                        if (pd.showUnit == true) {
                            if (pd.unit != null) {
                                final JLabel unitLabel = OrbitComponents.createLabel(pd.unit);
                                unitLabel.putClientProperty("unit", "" + pd.unit);
                                panel.add(unitLabel, HorizontalLayout.place(1));
                                pd.components.add(unitLabel);
                            }
                        }

                        table.add(panel);
                        pd.panelComponents.add((JComponent) panel);

                        // Provide a listener for interaction
                        textField.addItemListener(new ItemListener() {
                            public void itemStateChanged(ItemEvent e) {
                                // Programmatic selections inside setParametersAndComponents are
                                // ignored. DESELECTED events are dropped because a selection
                                // change fires one for the old item and a SELECTED one for the new
                                // item, so each choice is reported once.
                                if (pd.updatingItems == true) {
                                    return;
                                }

                                if (e.getStateChange() == ItemEvent.DESELECTED) {
                                    return;
                                }
                                if (pd.listener != null) {
                                    JComboBox jc = (JComboBox) e.getSource();
                                    String changedParameterName = jc.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                    } else if (pd.type.equals("104") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        pd.panelComponents = new ArrayList<JComponent>();
                        final JLabel label = OrbitComponents.createLabel(pd.description);
                        if (pd.indent == true) {
                            label.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        label.setToolTipText(pd.tooltip);

                        table.add(label);
                        pd.components.add((JComponent) label);
                        pd.panelComponents.add((JComponent) label);

                        final JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());

                        // The text field starts from the getUnitValue result for defaultValue,
                        // cast to String.
                        String value = (String) pm.getUnitValue(pd.metric, pd.type, pd.defaultValue);
                        final JTextField textField = OrbitComponents.createTextField(value, 6);
                        textField.setName(pd.name);
                        textField.setToolTipText(pd.tooltip);
                        panel.add(textField, HorizontalLayout.place(0));
                        pd.components.add((JComponent) textField);
                        if (pd.showUnit == true) {
                            if (pd.unit != null) {
                                final JLabel unitLabel = OrbitComponents.createLabel(pd.unit);
                                unitLabel.putClientProperty("unit", "" + pd.unit);
                                panel.add(unitLabel, HorizontalLayout.place(1));
                                pd.components.add(unitLabel);
                            }
                        }
                        table.add(panel);
                        pd.panelComponents.add((JComponent) panel);

                        // Provide a listener for interaction
                        textField.addFocusListener(new FocusListener() {
                            public void focusGained(FocusEvent e) {
                            }

                            public void focusLost(FocusEvent e) {
                                if (pd.listener != null) {
                                    JTextField jc = (JTextField) e.getSource();
                                    String changedParameterName = jc.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });

                        textField.addKeyListener(new KeyListener() {
                            public void keyTyped(KeyEvent e) {
                            }

                            public void keyPressed(KeyEvent e) {
                            }

                            public void keyReleased(KeyEvent e) {
                                if (pd.listener != null) {
                                    JTextField jc = (JTextField) e.getSource();
                                    String changedParameterName = jc.getName();
                                    pd.listener.change(changedParameterName);
                                }
                            }
                        });
                    } else if (pd.type.equals("9") == true) {
                        // Init parameter components
                        pd.components = new ArrayList<JComponent>();
                        // This type gets only its description and a spacer: no input, listener or
                        // unit label. getParameter has no branch for it and writes null.
                        pd.panelComponents = new ArrayList<JComponent>();
                        final JLabel label = OrbitComponents.createLabel(pd.description);
                        if (pd.indent == true) {
                            label.setBorder(new EmptyBorder(0, 10, 0, 0));
                        }
                        label.setToolTipText(pd.tooltip);

                        table.add(label);
                        pd.components.add((JComponent) label);
                        pd.panelComponents.add((JComponent) label);

                        final JLabel label1 = OrbitComponents.createLabel(" ");
                        table.add(label1);
                        pd.components.add((JComponent) label1);
                        pd.panelComponents.add((JComponent) label1);
                    }

                    // Init status components
                    if (pd.components != null) {
                        final JLabel errorLabel = OrbitComponents.createLabel(Resources.getImageIcon("ogx_dot8_red.png"));
                        // Each status icon gets a fixed preferred size of 16 by 16, so its cell
                        // reserves the same space whether the icon is shown or not.
                        Components.setPreferredHeight(errorLabel, 16);
                        Components.setPreferredWidth(errorLabel, 16);
                        pd.errorLabel = errorLabel;
                        pd.errorLabel.setVisible(false);

                        table.add(pd.errorLabel);
                        pd.panelComponents.add((JComponent) pd.errorLabel);

                        final JLabel warningLabel = OrbitComponents.createLabel(Resources.getImageIcon("ogx_dot8_orange.png"));
                        Components.setPreferredHeight(warningLabel, 16);
                        Components.setPreferredWidth(warningLabel, 16);
                        pd.warningLabel = warningLabel;
                        pd.warningLabel.setVisible(false);

                        table.add(pd.warningLabel);
                        pd.panelComponents.add((JComponent) pd.warningLabel);
                    }

                }
                // Every detector of the requested group reaches this call once per getTablePanel
                // call, whether it is in edit mode or not.
                pm.addParameterDetector(pd);
            }
        }
        return table;

    }

    /**
     * This method allows generating the panel that contains the entire list of
     * necessary components for displaying and editing the parameters associated
     * with this ParameterDetector.
     *
     * @return
     */
    public static JPanel refreshTablePanel(final String parameterType, final ArrayList<ParameterDetector> parameterList) {
        // Rebuilds the table from the cells getTablePanel already made instead of creating new
        // widgets, so their state, listeners and status labels carry over. Adding a component to
        // the new panel removes it from its old parent, since an AWT component has only one
        // parent. Unlike getTablePanel, this never calls addParameterDetector.
        JPanel table = OrbitComponents.createPanel(new TableLayout(4, 2));

        if (parameterList != null) {

            for (int i = 0; i < parameterList.size(); i++) {
                ParameterDetector pd = parameterList.get(i);

                if (pd.isParameterType(parameterType) == false) {
                    continue;
                }

                // A row with any hidden control is left out completely, status labels included.
                // visibleComponents(true) followed by another refresh brings it back.
                if (pd.isComponentInvisible() == true) {
                    continue;
                }

                ArrayList<JComponent> panelComponents = pd.getPanelComponents();
                // Detectors never built in edit mode have no cells and add nothing.
                if (panelComponents != null) {
                    for (int j = 0; j < panelComponents.size(); j++) {
                        table.add(panelComponents.get(j));
                    }
                }

            }
        }
        return table;

    }
}
