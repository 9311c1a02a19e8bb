/*
 * Gives scripts read access to values held by a Java Arguments object. The script value is an
 * ObjectInstance whose peer is that object. Each of the three instance calls unwraps the peer
 * through peer(), reads the name given as the first argument and wraps the result back as a script
 * String or Boolean. getNativeFunction picks the call by testing the signature against the
 * declarations in order.
 */
package com.torvibex.script.natives.system;

import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.FunctionSignature;
import com.torvibex.script.model.ObjectBoolean;
import com.torvibex.script.model.ObjectInstance;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectString;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.natives.NativeFunctionClass;
import com.torvibex.script.runtime.InstructionProcessor;
import com.torvibex.tool.argument.Arguments;

/**
 * The arguments a script's main function receives: an instance whose peer is an {@link Arguments}.
 */
public final class NativeArguments implements NativeFunctionClass {

    /** Script-side class name. */
    public static final String CLASSNAME = "System.Arguments";

    private static final FunctionDeclaration
            getValueDeclaration        = FunctionDeclaration.parse("function String getValue(String name)"),
            getValueDefaultDeclaration = FunctionDeclaration.parse("function String getValue(String name,String defaultValue)"),
            hasDeclaration             = FunctionDeclaration.parse("function Boolean has(String name)");

    /** A missing argument gives Void. */
    private static final FunctionCall getValueCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // Both the caller and its peer must have the expected types; otherwise peer() fails
            // with a ClassCastException.
            String value = peer(caller).getValue(((ObjectString) arguments[0]).get());
            // A null from the peer becomes the Void value rather than a String.
            return value == null ? ObjectVoid.INSTANCE : new ObjectString(value);
        }
    };

    private static final FunctionCall getValueDefaultCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The default is passed to the peer as it is, and whatever the peer returns is
            // wrapped, without the null check that getValueCall makes.
            return new ObjectString(peer(caller).getValue(((ObjectString) arguments[0]).get(), ((ObjectString) arguments[1]).get()));
        }
    };

    private static final FunctionCall hasCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            return ObjectBoolean.valueOf(peer(caller).has(((ObjectString) arguments[0]).get()));
        }
    };

    /**
     * Shared by all three calls; the casts assume the caller is an instance whose peer is an
     * Arguments.
     */
    private static Arguments peer(ObjectModel caller) {
        return (Arguments) ((ObjectInstance) caller).getPeerObject();
    }

    @Override
    public boolean acceptsClass(ClassDeclaration type) {
        return type.getClassName().equals(CLASSNAME);
    }

    @Override
    public FunctionCall getNativeFunction(ClassDeclaration type, FunctionSignature signature) {
        // Tried in order: the one-argument getValue first, then the two-argument one, then has.
        if (getValueDeclaration.accepts(signature))        return getValueCall;
        if (getValueDefaultDeclaration.accepts(signature)) return getValueDefaultCall;
        if (hasDeclaration.accepts(signature))             return hasCall;

        throw new IllegalArgumentException("NativeArguments : Cannot find function '" + signature.asString() + "' in native class " + CLASSNAME);
    }
}
