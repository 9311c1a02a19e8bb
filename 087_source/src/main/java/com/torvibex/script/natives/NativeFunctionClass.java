package com.torvibex.script.natives;

import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionSignature;

/**
 * A class whose functions are written in Java. The runtime offers every class name it finds no script
 * source for to its native classes: those of this module and those other modules provide as services
 * of this interface.
 */
public interface NativeFunctionClass {

    /**
     * @param type a class the runtime needs
     * @return true if this native class provides it
     */
    boolean acceptsClass(ClassDeclaration type);

    /**
     * Finds the function a call with the given signature calls; throws a RuntimeException if there is
     * none.
     *
     * @param type      the class, as accepted before
     * @param signature the signature of the call
     * @return the function
     */
    FunctionCall getNativeFunction(ClassDeclaration type, FunctionSignature signature);
}
