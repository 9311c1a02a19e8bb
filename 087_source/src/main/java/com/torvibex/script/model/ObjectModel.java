package com.torvibex.script.model;

/**
 * Base class of every value a script works with.
 */
public abstract class ObjectModel {

    /**
     * @return the script type of this value
     */
    public abstract GenericClassName getType();

    /**
     * @return the value as text, as string concatenation and printing show it
     */
    public abstract String asString();

    /**
     * @return true only for the Void value
     */
    public boolean isVoid() {
        return false;
    }

    @Override
    public String toString() {
        return asString();
    }
}
