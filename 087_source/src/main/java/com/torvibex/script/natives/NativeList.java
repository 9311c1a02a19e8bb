/*
 * Binds the script functions size, get and add of the List class to Java code working on an
 * ObjectList. InstructionProcessor.callMember looks up the class by the value's type name, and the
 * runtime offers that name to its native classes. getNativeFunction then picks one of three
 * shared, stateless calls by testing the call signature against the parsed declarations in turn.
 */
package com.torvibex.script.natives;

import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.FunctionSignature;
import com.torvibex.script.model.GenericClassName;
import com.torvibex.script.model.ObjectInt32;
import com.torvibex.script.model.ObjectList;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.runtime.InstructionProcessor;

/**
 * The instance functions of script lists: size, get and add.
 */
public final class NativeList implements NativeFunctionClass {

    /** Script-side class name. */
    public static final String CLASSNAME = GenericClassName.LIST;

    private static final FunctionDeclaration
            sizeDeclaration = FunctionDeclaration.parse("function Int32 size()"),
            getDeclaration  = FunctionDeclaration.parse("function Object get(Int32 index)"),
            addDeclaration  = FunctionDeclaration.parse("function Void add(Object element)");

    private static final FunctionCall sizeCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The caller is the list itself, as callMember passes the target value.
            return new ObjectInt32(((ObjectList) caller).size());
        }
    };

    private static final FunctionCall getCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The index must be an Int32; an index outside 0 to size-1, e.g. get(2) on a
            // two-element list, fails in ArrayList.get.
            return ((ObjectList) caller).get(((ObjectInt32) arguments[0]).get());
        }
    };

    /**
     * ObjectList.add fixes the element type on the first add to a Void-typed list and rejects
     * later mismatches with IllegalArgumentException, e.g. adding an Int32 to a List<String>.
     */
    private static final FunctionCall addCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            ((ObjectList) caller).add(arguments[0]);
            return ObjectVoid.INSTANCE;
        }
    };

    @Override
    public boolean acceptsClass(ClassDeclaration type) {
        return type.getClassName().equals(CLASSNAME);
    }

    @Override
    public FunctionCall getNativeFunction(ClassDeclaration type, FunctionSignature signature) {
        if (sizeDeclaration.accepts(signature)) return sizeCall;
        if (getDeclaration.accepts(signature))  return getCall;
        if (addDeclaration.accepts(signature))  return addCall;

        throw new IllegalArgumentException("NativeList : Cannot find function '" + signature.asString() + "' in native class " + CLASSNAME);
    }
}
