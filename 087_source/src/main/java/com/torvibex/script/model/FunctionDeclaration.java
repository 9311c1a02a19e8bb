package com.torvibex.script.model;

import com.torvibex.script.icode.Instruction;
import com.torvibex.script.source.ScriptParser;

/**
 * A function of a script or native class: "function [static] ReturnType name(Type name,...)", with the
 * body of a script function.
 */
public final class FunctionDeclaration {

    private final boolean isStatic;
    private final GenericClassName returnType;
    private final String name;
    private final GenericClassName[] parameterTypes;
    private final String[] parameterNames;
    private final Instruction body;

    /**
     * @param isStatic       true for a function of the class, false for one of its instances
     * @param returnType     the type of the returned value
     * @param name           the function name
     * @param parameterTypes the parameter types
     * @param parameterNames the parameter names
     * @param body           the body of a script function, null for a declaration only
     */
    public FunctionDeclaration(boolean isStatic, GenericClassName returnType, String name,
            GenericClassName[] parameterTypes, String[] parameterNames, Instruction body) {
        this.isStatic = isStatic;
        this.returnType = returnType;
        this.name = name;
        this.parameterTypes = parameterTypes.clone();
        this.parameterNames = parameterNames.clone();
        this.body = body;
    }

    /**
     * Parses a declaration without body, as native classes give them.
     *
     * @param text for example "function static Int64 getFilePointCount(String fileName)"
     * @return the declaration
     */
    public static FunctionDeclaration parse(String text) {
        return ScriptParser.parseDeclaration(text);
    }

    /**
     * Tells if a call with the given signature calls this function: same name, same kind (static or
     * not), same argument count and every argument accepted by its parameter type.
     *
     * @param signature the signature of the call
     * @return true if the call matches
     */
    public boolean accepts(FunctionSignature signature) {
        GenericClassName[] argumentTypes = signature.getArgumentTypes();

        if (!signature.getName().equals(name) || signature.isStatic() != isStatic
                || argumentTypes.length != parameterTypes.length)
            return false;

        for (int index = 0; index < argumentTypes.length; index++) {
            if (!parameterTypes[index].accepts(argumentTypes[index])) return false;
        }
        return true;
    }

    /**
     * @return true for a function of the class
     */
    public boolean isStatic() {
        return isStatic;
    }

    /**
     * @return the type of the returned value
     */
    public GenericClassName getReturnType() {
        return returnType;
    }

    /**
     * @return the function name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the parameter types
     */
    public GenericClassName[] getParameterTypes() {
        return parameterTypes.clone();
    }

    /**
     * @return the parameter names
     */
    public String[] getParameterNames() {
        return parameterNames.clone();
    }

    /**
     * @return the body of a script function, null for a declaration only
     */
    public Instruction getBody() {
        return body;
    }
}
