package com.torvibex.script.model;

import java.util.Arrays;

/**
 * The name of a script type, with its generic arguments, for example "Int32", "List&lt;String&gt;" or
 * "Industry.MobileMapping.Project".
 */
public final class GenericClassName {

    /** Names of the built-in types. */
    public static final String VOID = "Void", BOOLEAN = "Boolean", INT32 = "Int32", INT64 = "Int64",
            STRING = "String", LIST = "List", OBJECT = "Object";

    private final String name;
    private final GenericClassName[] arguments;

    /**
     * Creates a type name.
     *
     * @param name      the (dotted) class name
     * @param arguments the generic arguments, none for a plain class
     */
    public GenericClassName(String name, GenericClassName... arguments) {
        this.name = name;
        this.arguments = arguments.clone();
    }

    /**
     * @return the class name without its generic arguments
     */
    public String getName() {
        return name;
    }

    /**
     * @return true for the types whose values can never be Void (Boolean, Int32, Int64)
     */
    public boolean isValueType() {
        return name.equals(BOOLEAN) || name.equals(INT32) || name.equals(INT64);
    }

    /**
     * Tells if a value of the given type may be passed where this type is declared. Object accepts
     * every type, Void is accepted by every type but the value types, and a Void generic argument
     * (an empty list) is accepted by any generic argument.
     *
     * @param type the type of the value
     * @return true if accepted
     */
    public boolean accepts(GenericClassName type) {
        if (name.equals(OBJECT)) return true;
        if (type.name.equals(VOID)) return !isValueType();
        if (!name.equals(type.name) || arguments.length != type.arguments.length) return false;

        for (int index = 0; index < arguments.length; index++) {
            if (!type.arguments[index].name.equals(VOID) && !arguments[index].accepts(type.arguments[index]))
                return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GenericClassName && name.equals(((GenericClassName) other).name)
                && Arrays.equals(arguments, ((GenericClassName) other).arguments);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Arrays.hashCode(arguments);
    }

    /**
     * @return the name as written in a script, for example "List&lt;String&gt;"
     */
    @Override
    public String toString() {
        if (arguments.length == 0) return name;

        StringBuilder text = new StringBuilder(name).append('<');
        for (int index = 0; index < arguments.length; index++) {
            if (index > 0) text.append(',');
            text.append(arguments[index]);
        }
        return text.append('>').toString();
    }
}
