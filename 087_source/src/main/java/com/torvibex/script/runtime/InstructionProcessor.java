package com.torvibex.script.runtime;

import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionSignature;
import com.torvibex.script.model.GenericClassName;
import com.torvibex.script.model.ObjectInstance;
import com.torvibex.script.model.ObjectInt32;
import com.torvibex.script.model.ObjectInt64;
import com.torvibex.script.model.ObjectModel;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the instructions of a script: it holds the variable frames of the running functions and makes
 * the function calls.
 */
public final class InstructionProcessor {

    /** The variables of one running function, with their declared types. */
    private static final class Frame {
        final Map<String, GenericClassName> types = new HashMap<>();
        final Map<String, ObjectModel> values = new HashMap<>();
    }

    private final ScriptRuntime runtime;
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();

    /**
     * @param runtime the runtime that knows the classes
     */
    public InstructionProcessor(ScriptRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * @return the runtime that knows the classes
     */
    public ScriptRuntime getRuntime() {
        return runtime;
    }

    /**
     * Calls a function of a class.
     *
     * @param type      the class
     * @param caller    the instance, Void for a static call
     * @param name      the function name
     * @param isStatic  true for a static call
     * @param arguments the argument values
     * @return the returned value
     */
    public ObjectModel callFunction(ClassDeclaration type, ObjectModel caller, String name, boolean isStatic,
            ObjectModel[] arguments) {
        return type.getFunction(FunctionSignature.of(name, isStatic, arguments)).callFunction(this, caller, arguments);
    }

    /**
     * Calls a function on a value: an instance function of its class.
     *
     * @param target    the value
     * @param name      the function name
     * @param arguments the argument values
     * @return the returned value
     */
    public ObjectModel callMember(ObjectModel target, String name, ObjectModel[] arguments) {
        if (target.isVoid())
            throw new IllegalStateException("Cannot call '" + name + "' on void");

        ClassDeclaration type = target instanceof ObjectInstance ? ((ObjectInstance) target).getClassDeclaration()
                : runtime.getClassDeclaration(target.getType().getName());
        return callFunction(type, target, name, false, arguments);
    }

    /**
     * Opens the variable frame of a function being called.
     */
    public void enterFrame() {
        frames.push(new Frame());
    }

    /**
     * Closes the frame of the function that returns.
     */
    public void leaveFrame() {
        frames.pop();
    }

    /**
     * Declares a variable of the current function.
     *
     * @param name  the variable name
     * @param type  its declared type
     * @param value its first value
     */
    public void declareVariable(String name, GenericClassName type, ObjectModel value) {
        Frame frame = frames.peek();
        frame.types.put(name, type);
        frame.values.put(name, convert(type, value));
    }

    /**
     * @param name a variable of the current function
     * @return its value
     */
    public ObjectModel getVariable(String name) {
        ObjectModel value = frames.peek().values.get(name);

        if (value == null) throw new IllegalStateException("Variable '" + name + "' is not declared");
        return value;
    }

    /**
     * Assigns a variable of the current function.
     *
     * @param name  the variable name
     * @param value the new value, which must fit the declared type
     */
    public void setVariable(String name, ObjectModel value) {
        GenericClassName type = frames.peek().types.get(name);

        if (type == null) throw new IllegalStateException("Variable '" + name + "' is not declared");
        frames.peek().values.put(name, convert(type, value));
    }

    /**
     * Checks that a value fits a declared type; an Int32 is widened to an Int64 where one is declared.
     *
     * @param type  the declared type
     * @param value the value
     * @return the value, widened where needed
     */
    public static ObjectModel convert(GenericClassName type, ObjectModel value) {
        if (type.accepts(value.getType())) return value;
        if (type.getName().equals(GenericClassName.INT64) && value instanceof ObjectInt32)
            return new ObjectInt64(((ObjectInt32) value).get());

        throw new IllegalArgumentException("Cannot use " + value.getType() + " as " + type);
    }
}
