package com.torvibex.detection.model;

import com.torvibex.orbit.core.coordinate.CoordinateUnit;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Unit;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Class which manages the parameters of a detector and their graphical components.<br>
 * Values are converted between metric unit and the unit set in the preference manager.
 *
 */
public final class PreferenceDetector implements PreferenceManager.ChangeListener {
    /* Preference manager which is listened */
    private PreferenceManager preferenceManager;

    
    /* Current unit */
    private String unitName;
    
    
    //##########################################################
    //# Specific for detector
    //##########################################################

    /* Parameters managed by this object */
    private ArrayList<ParameterDetector> parameterDetectors;

    
    
    
    //################################################################################
    //# Manage general parameters
    //################################################################################

    /**
     * Constructor
     */
    public PreferenceDetector(PreferenceManager _preferenceManager) {
        // The unit starts from the default unit and is only refreshed when the "uif" package
        // changes.
        this.preferenceManager = _preferenceManager;
        this.unitName          = PreferenceManager.getDefaultUnit();

        /* Add listener */
        this.preferenceManager.addChangeListener(this);

        /* Initialize list of parameter */
        parameterDetectors = new ArrayList<ParameterDetector>();
    }
    

    //################################################################################
    //# Specific for unit (example : metre, yard, foot ...)
    //################################################################################

    /**
     * Get abbreviation of current unit
     */
    public final String getNewAbbreviation() {
        // A null unit name counts as metre. Names other than metre, foot, ftUS and yard also fall
        // back to the metre abbreviation.
        String ret = null;
        
        String _unitName = unitName;
        if(_unitName == null)
            _unitName = "metre";

        if(_unitName.equals("metre"))
            ret = CoordinateUnit._METER.getAbbreviation();
        else if(_unitName.equals("foot"))
            ret = CoordinateUnit._FOOT.getAbbreviation();
        else if(_unitName.equals("ftUS"))
            ret = CoordinateUnit._FOOT_US.getAbbreviation();
        else if(_unitName.equals("yard"))
            ret = CoordinateUnit._YARD.getAbbreviation();
        else {
            ret = CoordinateUnit._METER.getAbbreviation();
        }
        
        return ret;
    }



    /**
     * Format the value in the current used unit
     */
    private static String formatValueInUnit(String _unitName, Object _value) {
        // The value is taken as metric. Other units multiply it by fromStandard(1.0). If that
        // factor is 3.28084, a value of 10 becomes 32.8084 and is written as "32.808" with three
        // decimals.
        String unitName = _unitName;
        if(unitName == null)
            unitName = "metre";

        String ret = null;
        if(unitName.equals("metre")) {
            // Text that does not parse becomes 0.0. _value must not be null; getUnitValue checks
            // for null before calling.
            double valueReel = Numbers.getDouble(_value.toString(), 0.0);
            ret = Numbers.doubleToString(valueReel, 3);
        }
        else {
            // unitName must be a name CRSFactory resolves, because the result is used directly.
            Unit baseUnit = CRSFactory.findUnit(unitName);
            double valueReel = Numbers.getDouble(_value.toString(), 0.0);
            valueReel = valueReel * baseUnit.fromStandard(1.0);
            ret = Numbers.doubleToString(valueReel, 3);
        }

        return ret;
    }
  

    

    /**
     * Get value for the desired parameter in the current used unit 
     */
    public final Object getUnitValue(boolean _isLabelInUnit, String _type, Object _value) {
        // _type must not be null. Unlisted types return _value unchanged.
        if(_type.equals("1")) {
            /* Boolean */
            if(_value == null)
                return false;
            return Numbers.getBoolean(_value.toString(), false);
        }
        else if(_type.equals("101")) {
            /* Boolean */
            if(_value == null)
                return false;
            return Numbers.getBoolean(_value.toString(), false);
        }
        else if(_type.equals("4")) {
            /* Integer */
            if(_value == null)
                return 0;
            // The unit only applies when _isLabelInUnit is set. Otherwise the stored value is
            // parsed as is.
            if(_isLabelInUnit) {
                String unit = unitName;
                if(unit == null)
                    unit = "metre";
                
                if(unit.equals("metre"))
                    return Numbers.getInteger(_value.toString(), 0);
                else {
                    Unit baseUnit = CRSFactory.findUnit(unit);
                    double valueReel = Numbers.getDouble(_value.toString(), 0.0);
                    valueReel = valueReel * baseUnit.fromStandard(1.0);
                    // The converted value is formatted with zero decimals before parsing, so the
                    // result stays a whole number.
                    return Numbers.getInteger(Numbers.doubleToString(valueReel, 0), 0);
                }
            }
            else
                return Numbers.getInteger(_value.toString(), 0);
        }
        else if(_type.equals("7")) {
            /* Double */
            if(_value == null)
                return 0.0d;
            // Converted doubles and floats pass through a three-decimal string, so digits beyond
            // that are lost. Converting back with getMetricValue may not restore the exact
            // original.
            if(_isLabelInUnit)
                return Numbers.getDouble(formatValueInUnit(unitName, _value), 0.0d);
            else
                return Numbers.getDouble(_value.toString(), 0.0d);
        }
        else if(_type.equals("6")) {
            /* Float */
            if(_value == null)
                return 0.0f;
            if(_isLabelInUnit)
                return Numbers.getFloat(formatValueInUnit(unitName, _value), 0.0f);
            else
                return Numbers.getFloat(_value.toString(), 0.0f);
        }
        else if(_type.equals("10")) {
            /* Directory */
            if(_value == null)
                return null;
            return _value.toString();
        }
        else if(_type.equals("104")) {
            /* Filename */
            if(_value == null)
                return null;
            return _value.toString();
        }

        return _value;
    }
  

    
        

    /**
     * Get value for the desired parameter in metric unit 
     */
    public final Object getMetricValue(String _type, Object _value) {
        /* Manage unit if necessary */
        String unit = unitName;
        if(unit == null)
            unit = "metre";

            
        // Unlike getUnitValue, there is no null check here. Boolean, directory and filename values
        // pass through unchanged.
        if(_type.equals("1")) {
            /* Boolean */
            return _value;
        }
        else if(_type.equals("101")) {
            /* Boolean */
            return _value;
        }
        else if(_type.equals("4")) {
            /* Integer */
            String valueIntegerSt = _value.toString();
                
            if(unit.equals("metre"))
                return valueIntegerSt;
            else {
                Unit baseUnit = CRSFactory.findUnit(unit);
                double valueReel = Numbers.getDouble(valueIntegerSt, 0.0);
                valueReel = baseUnit.toStandard(valueReel);
                return Numbers.doubleToString(valueReel, 0);
            }
        }
        else if(_type.equals("7")) {
            /* Double */
            double valueDouble = (Double)_value;
            if(unit.equals("metre"))
                return valueDouble;
            else {
                Unit baseUnit = CRSFactory.findUnit(unit);
                double valueReel = baseUnit.toStandard(valueDouble);
                return valueReel;
            }
        }
        else if(_type.equals("6")) {
            /* Float */
            float valueFloat = (Float)_value;
            if(unit.equals("metre"))
                return valueFloat;
            else {
                Unit baseUnit = CRSFactory.findUnit(unit);
                double valueReel = baseUnit.toStandard(valueFloat);
                // toStandard works in double, then the result is narrowed back to float.
                return (float)valueReel;
            }
        }
        else if(_type.equals("10")) {
            /* Directory */
            return _value;
        }

        return _value;
        
    }
    

    
    //################################################################################
    //# Manage components
    //################################################################################

    /**
     * Add one ParameterDetector
     */
    public final void addParameterDetector(ParameterDetector parameterDetector) {
        this.parameterDetectors.add(parameterDetector);
    }
    
    
    /**
     * Enabled components with categorie in parameter which are associated with this detector
     */
    public final void enabledComponents(String _category, String _type) {
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            parameterDetector.enabledComponents(true, _category, _type);
        }
    }



    /**
     * Enabled components which are associated with this detector, taking disable options into account
     * @param _disableOptions : elements to disable
     */
    public final void enabledComponentsWithDisableOptions(ArrayList<String> _disableOptions, String _type) {
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            parameterDetector.enabledComponentsWithDisableOptions(true, _disableOptions, _type);
        }
    }
    
    
    
    /**
     * Disabled all components which are associated with this detector
     */
    public final void disabledComponents() {
        /* Get and disabled associated elements with this detector */
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            parameterDetector.enabledComponents(false, null, null);
        }
    }



    /**
     * Disabled components which are in edit mode
     */
    public final void disabledEditComponents() {
        /* Get and disabled associated elements with this detector */
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            // Parameters outside edit mode are left as they are.
            if(parameterDetector.inEditMode())
                parameterDetector.enabledComponents(false, null, null);
        }
    }



    /**
     * Set visible components which are in edit mode and contained in the list indicated in parameter<br>
     * (if list is null, take edit parameters)
     * @param _list : list of element to activate or null
     */
    public final void setVisibleEditComponents(boolean _isEnabled, ArrayList<String> _list) {
        /* Get associated elements in edit mode */
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            if(parameterDetector.inEditMode()) {
                // A null list means every edit-mode parameter. Non-edit parameters are never
                // changed, even if named in the list.
                if(_list == null)
                    parameterDetector.visibleComponents(_isEnabled);
                else {
                    if(_list.contains(parameterDetector.getName()))
                        parameterDetector.visibleComponents(_isEnabled);
                }
            }
        }
    }



    
    //################################################################################
    //# Get and set parameters
    //################################################################################
      

    /**
     * Get parameters obtained from graphical components
     * (these parameters are obtained from preference manager)
     */
    public final TreeMap<String, Object> getParameters() {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();

        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            parameterDetector.getParameter(this, parameters);
        }

        return parameters;
    }
   

    
    /**
     * Get parameters obtained from graphical components which are in edit mode
     * (these parameters are obtained from preference manager)
     */
    public final TreeMap<String, Object> getEditParameters() {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();

        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            if(parameterDetector.inEditMode())
                parameterDetector.getParameter(this, parameters);
        }

        return parameters;
    }
   
    
    /**
     * Set parameters from parameter list
     */
    public final void setParametersFromParameterList(TreeMap<String, Object> parametersList) {
        /* Set parameters */
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            parameterDetector.setParametersFromParameterList(this, parametersList);
        }
    }


    /**
     * Set parameters and components from parameter list
     */
    public final void setParametersAndComponents(TreeMap<String, Object> parametersList) {
        /* Set parameters */
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            // Values and components are set before unit labels, so labels follow the current
            // unitName.
            parameterDetector.setParametersAndComponents(this, parametersList);
            parameterDetector.setUnitLabels(this);
        }
    }

   
    /**
     * Set one parameter and its components from parameter list
     */
    public final void setOneParameterAndComponents(String _paramName, TreeMap<String, Object> parametersList) {
        /* Set parameters */
        for(int id=0; id<parameterDetectors.size(); id++) {
            ParameterDetector parameterDetector = parameterDetectors.get(id);
            // Only the first parameter with that name is updated. An unknown name changes nothing.
            if(parameterDetector.getName().equals(_paramName)) {
                parameterDetector.setParametersAndComponents(this, parametersList);
                parameterDetector.setUnitLabels(this);
                break;
            }
        }
    }

   
    
//################################################################################
//### Methods implemented from preference manager listener                    ####
//################################################################################

    
    @Override
    public final void packageAdded(PreferenceManager event, String packageName) {
        // Not managed
    }


    @Override
    public final void packageRemoved(PreferenceManager event, String packageName) {
        // Not managed
    }

    /**
     * When a preference package is changed, update unit and components
     */
    @Override
    public final void packageChanged(PreferenceManager event, String packageName) {
        // Events from any other preference manager are ignored; the check is by identity.
        if(this.preferenceManager == event) {
            // Only this package triggers a refresh, and the unit is reread before labels and
            // components are rebuilt.
            if(packageName.equals("uif")) {
                /* Get unit name */
                unitName = PreferenceManager.getDefaultUnit();
                
                /* Change unit label */
                for(int id=0; id<parameterDetectors.size(); id++) {
                    // All unit labels are refreshed before any component is reset with the new
                    // unit.
                    ParameterDetector parameterDetector = parameterDetectors.get(id);
                    parameterDetector.setUnitLabels(this);
                }
                
                /* Change components */
                for(int id=0; id<parameterDetectors.size(); id++) {
                    ParameterDetector parameterDetector = parameterDetectors.get(id);
                    parameterDetector.setComponents(this);
                }
            }
        }
    }

    @Override
    public final void packageKeyChanged(PreferenceManager event, String key, String packageName) {
        // Not managed
    }
}
