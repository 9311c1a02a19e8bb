package com.torvibex.script.icode;

import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.GenericClassName;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.runtime.InstructionProcessor;

/**
 * Runs the body of a function declared in a script source, in a frame of its own.
 */
public final class ScriptFunction implements FunctionCall {

    private final FunctionDeclaration declaration;

    /**
     * @param declaration the function, with its body
     */
    public ScriptFunction(FunctionDeclaration declaration) {
        this.declaration = declaration;
    }

    @Override
    public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
        GenericClassName[] types = declaration.getParameterTypes();
        String[] names = declaration.getParameterNames();

        processor.enterFrame();
        try {
            /* Parameters are the first variables of the frame. */
            for (int index = 0; index < names.length; index++) {
                processor.declareVariable(names[index], types[index], arguments[index]);
            }

            /* A body that ends without return gives Void. */
            ObjectModel result = declaration.getBody().execute(processor);
            if (result == null) result = ObjectVoid.INSTANCE;

            GenericClassName returnType = declaration.getReturnType();
            if (returnType.getName().equals(GenericClassName.VOID)) {
                if (!result.isVoid())
                    throw new IllegalStateException("Function '" + declaration.getName() + "' is Void but returns " + result.getType());
                return result;
            }
            return InstructionProcessor.convert(returnType, result);
        } finally {
            processor.leaveFrame();
        }
    }
}
