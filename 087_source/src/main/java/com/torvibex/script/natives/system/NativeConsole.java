/*
 * Provides one static script function, print, which hands the text of any value to Message.print
 * under the "Script" tag and returns Void.
 */
package com.torvibex.script.natives.system;

import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.FunctionSignature;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.natives.NativeFunctionClass;
import com.torvibex.script.runtime.InstructionProcessor;
import com.torvibex.tool.message.Message;

/**
 * Script output: "System.Console.print(text)" writes a line to the application messages.
 */
public final class NativeConsole implements NativeFunctionClass {

    /** Script-side class name. */
    public static final String CLASSNAME = "System.Console";

    private static final FunctionDeclaration printDeclaration = FunctionDeclaration.parse("function static Void print(Object text)");

    private static final FunctionCall printCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // asString is used for every type: a Void argument prints "void", and a list of the
            // Strings "a" and "b" prints "[a, b]", since ObjectList.asString uses
            // ArrayList.toString, which calls each element's toString, that is, its asString.
            Message.print("Script", arguments[0].asString());
            return ObjectVoid.INSTANCE;
        }
    };

    @Override
    public boolean acceptsClass(ClassDeclaration type) {
        return type.getClassName().equals(CLASSNAME);
    }

    @Override
    public FunctionCall getNativeFunction(ClassDeclaration type, FunctionSignature signature) {
        // Only print is known; any other signature gives IllegalArgumentException.
        if (printDeclaration.accepts(signature)) return printCall;

        throw new IllegalArgumentException("NativeConsole : Cannot find function '" + signature.asString() + "' in native class " + CLASSNAME);
    }
}
