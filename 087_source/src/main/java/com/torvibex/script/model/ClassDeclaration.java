package com.torvibex.script.model;

import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.icode.ScriptFunction;
import com.torvibex.script.natives.NativeFunctionClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class known to the script runtime: either declared in a script source, with its functions, or
 * provided by a native class.
 */
public final class ClassDeclaration {

    private final String className;
    private final List<FunctionDeclaration> functions = new ArrayList<>();
    private final Map<String, FunctionCall> calls = new HashMap<>();
    private NativeFunctionClass nativeClass;

    /**
     * @param className the full (dotted) class name
     */
    public ClassDeclaration(String className) {
        this.className = className;
    }

    /**
     * @return the full (dotted) class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * Adds a function declared in a script source.
     *
     * @param function the function
     */
    public void addFunction(FunctionDeclaration function) {
        functions.add(function);
    }

    /**
     * Binds the class to the native class that provides its functions.
     *
     * @param nativeClass the native class
     */
    public void setNativeClass(NativeFunctionClass nativeClass) {
        this.nativeClass = nativeClass;
    }

    /**
     * Finds the function that a call with the given signature calls. The result is kept for later
     * calls with the same signature.
     *
     * @param signature the signature of the call
     * @return the function
     */
    public synchronized FunctionCall getFunction(FunctionSignature signature) {
        String key = signature.asString();
        FunctionCall call = calls.get(key);

        if (call == null) {
            /* Native classes find their own functions; script classes take the first accepting one. */
            if (nativeClass != null) {
                call = nativeClass.getNativeFunction(this, signature);
            } else {
                for (FunctionDeclaration function : functions) {
                    if (function.accepts(signature)) {
                        call = new ScriptFunction(function);
                        break;
                    }
                }
                if (call == null)
                    throw new IllegalArgumentException("Cannot find function '" + key + "' in class " + className);
            }
            calls.put(key, call);
        }
        return call;
    }
}
