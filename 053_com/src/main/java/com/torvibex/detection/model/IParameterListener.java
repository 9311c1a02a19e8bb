package com.torvibex.detection.model;

/**
 * Listener of the parameter controls built by {@link ParameterDetector} in edit mode.
 */
public interface IParameterListener {

    /**
     * The value of a parameter has been changed in its control.
     *
     * @param parameterName parameter name
     */
    void change(String parameterName);

    /**
     * Enable or disable the controls of the parameters that depend on a parameter.
     *
     * @param parameterName parameter name
     */
    void enabledComponentsWithDependentParameterNames(String parameterName);

    /**
     * Select the controls of the parameters that depend on a parameter.
     *
     * @param parameterName parameter name
     */
    void selectComponentsWithDependentParameterNames(String parameterName);
}
