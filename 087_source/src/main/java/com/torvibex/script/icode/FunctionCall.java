package com.torvibex.script.icode;

import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.runtime.InstructionProcessor;

/**
 * A callable function: the body of a script function or a native function.
 */
public interface FunctionCall {

    /**
     * Calls the function.
     *
     * @param processor the processor running the script
     * @param caller    the instance the function is called on, Void for a static call
     * @param arguments the argument values
     * @return the returned value, Void when the function gives nothing back
     */
    ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments);
}
