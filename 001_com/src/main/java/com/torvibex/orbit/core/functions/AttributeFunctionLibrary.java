package com.torvibex.orbit.core.functions;

/**
 * A set of attribute functions, registered with {@link AttributeFunctionManager}.
 */
public interface AttributeFunctionLibrary {
    /** @return the short prefix of the library */
    String getPrefix();

    /** @return the definitions of the functions of the library */
    FunctionDefinition[] getFunctionDefinitions();

    /**
     * Creates a function.
     * @param name the function name, compared ignoring case
     * @return the function, or null when the library has no function of that name
     */
    AttributeFunction createFunction(String name);
}
