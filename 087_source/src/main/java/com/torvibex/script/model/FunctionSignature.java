package com.torvibex.script.model;

/**
 * The signature of a function call: the function name, whether it is called on the class or on an
 * instance, and the types of the arguments passed.
 */
public final class FunctionSignature {

    private final String name;
    private final boolean isStatic;
    private final GenericClassName[] argumentTypes;

    /**
     * @param name          the function name
     * @param isStatic      true for a call on the class, false for a call on an instance
     * @param argumentTypes the types of the arguments
     */
    public FunctionSignature(String name, boolean isStatic, GenericClassName[] argumentTypes) {
        this.name = name;
        this.isStatic = isStatic;
        this.argumentTypes = argumentTypes.clone();
    }

    /**
     * Creates the signature of a call with the given argument values.
     *
     * @param name      the function name
     * @param isStatic  true for a call on the class
     * @param arguments the argument values
     * @return the signature
     */
    public static FunctionSignature of(String name, boolean isStatic, ObjectModel[] arguments) {
        GenericClassName[] types = new GenericClassName[arguments.length];

        for (int index = 0; index < types.length; index++) {
            types[index] = arguments[index].getType();
        }
        return new FunctionSignature(name, isStatic, types);
    }

    /**
     * @return the function name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true for a call on the class
     */
    public boolean isStatic() {
        return isStatic;
    }

    /**
     * @return the types of the arguments
     */
    public GenericClassName[] getArgumentTypes() {
        return argumentTypes.clone();
    }

    /**
     * @return the signature as text, for example "static openProject(String)"
     */
    public String asString() {
        StringBuilder text = new StringBuilder(isStatic ? "static " : "").append(name).append('(');

        for (int index = 0; index < argumentTypes.length; index++) {
            if (index > 0) text.append(',');
            text.append(argumentTypes[index]);
        }
        return text.append(')').toString();
    }
}
