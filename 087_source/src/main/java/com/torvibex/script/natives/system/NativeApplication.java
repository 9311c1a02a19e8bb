/*
 * Lets scripts read and write named parameters of the RuntimeContext the ScriptRuntime was built
 * with. Both calls are static and reach the context through processor.getRuntime().getContext().
 * They convert between script Strings and Java values: reading turns any stored object into its
 * text, and writing stores a Java String or null.
 */
package com.torvibex.script.natives.system;

import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.FunctionSignature;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectString;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.natives.NativeFunctionClass;
import com.torvibex.script.runtime.InstructionProcessor;

/**
 * The parameters of the application side a script runs in (its runtime context):
 * "System.Application.getParameter(name)" and "System.Application.setParameter(name, value)".
 */
public final class NativeApplication implements NativeFunctionClass {

    /** Script-side class name. */
    public static final String CLASSNAME = "System.Application";

    private static final FunctionDeclaration
            getParameterDeclaration = FunctionDeclaration.parse("function static String getParameter(String name)"),
            setParameterDeclaration = FunctionDeclaration.parse("function static Void setParameter(String name,String value)");

    /** A missing parameter gives Void; any other value its text. */
    private static final FunctionCall getParameterCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The name argument must be an ObjectString; another type fails here with a
            // ClassCastException.
            Object value = processor.getRuntime().getContext().getParameterValue(((ObjectString) arguments[0]).get());
            // Any non-null value, not only a String, is turned into text with toString, e.g. an
            // Integer 5 comes back as "5".
            return value == null ? ObjectVoid.INSTANCE : new ObjectString(value.toString());
        }
    };

    /** A Void value clears the parameter (sets null). */
    private static final FunctionCall setParameterCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // Void is tested before the cast, so that passing void clears the parameter instead of
            // failing the cast.
            String value = arguments[1].isVoid() ? null : ((ObjectString) arguments[1]).get();
            processor.getRuntime().getContext().setParameterValue(((ObjectString) arguments[0]).get(), value);
            return ObjectVoid.INSTANCE;
        }
    };

    @Override
    public boolean acceptsClass(ClassDeclaration type) {
        return type.getClassName().equals(CLASSNAME);
    }

    @Override
    public FunctionCall getNativeFunction(ClassDeclaration type, FunctionSignature signature) {
        // Declarations are tried in order and the first that accepts the signature wins; if none
        // does, the call fails with IllegalArgumentException.
        if (getParameterDeclaration.accepts(signature)) return getParameterCall;
        if (setParameterDeclaration.accepts(signature)) return setParameterCall;

        throw new IllegalArgumentException("NativeApplication : Cannot find function '" + signature.asString() + "' in native class " + CLASSNAME);
    }
}
