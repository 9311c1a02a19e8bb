package com.torvibex.script.model;

/**
 * The Void value: no value, returned by functions that give nothing back and written "void" in a script.
 */
public final class ObjectVoid extends ObjectModel {

    /** The only Void value. */
    public static final ObjectVoid INSTANCE = new ObjectVoid();

    private static final GenericClassName TYPE = new GenericClassName(GenericClassName.VOID);

    private ObjectVoid() {
    }

    @Override
    public GenericClassName getType() {
        return TYPE;
    }

    @Override
    public String asString() {
        return "void";
    }

    @Override
    public boolean isVoid() {
        return true;
    }
}
