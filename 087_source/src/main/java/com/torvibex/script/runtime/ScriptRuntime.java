package com.torvibex.script.runtime;

import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.GenericClassName;
import com.torvibex.script.natives.NativeFunctionClass;
import com.torvibex.script.natives.NativeList;
import com.torvibex.script.natives.system.NativeApplication;
import com.torvibex.script.natives.system.NativeArguments;
import com.torvibex.script.natives.system.NativeConsole;
import com.torvibex.script.source.ScriptParser;
import com.torvibex.script.source.SourceFile;
import com.torvibex.script.source.SourceLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The classes of a script run. A class is loaded the first time it is named: from the source named
 * after it ("A.B.C" in "A/B/C" of the first source loader that has it), else from the native class
 * that accepts it.
 */
public final class ScriptRuntime {

    private final RuntimeContext context;
    private final SourceLoader[] loaders;
    private final List<NativeFunctionClass> nativeClasses = new ArrayList<>();
    private final Map<String, ClassDeclaration> classes = new HashMap<>();

    /**
     * @param context the application side the script runs in
     * @param loaders the source loaders, searched in this order
     */
    public ScriptRuntime(RuntimeContext context, SourceLoader... loaders) {
        this.context = context;
        this.loaders = loaders.clone();

        /* Built-in classes first, then those other modules provide. */
        nativeClasses.add(new NativeList());
        nativeClasses.add(new NativeConsole());
        nativeClasses.add(new NativeApplication());
        nativeClasses.add(new NativeArguments());
        for (NativeFunctionClass nativeClass : ServiceLoader.load(NativeFunctionClass.class)) {
            nativeClasses.add(nativeClass);
        }
    }

    /**
     * @return the application side the script runs in
     */
    public RuntimeContext getContext() {
        return context;
    }

    /**
     * Finds a class, loading it on first use.
     *
     * @param className the full (dotted) class name
     * @return the class
     */
    public synchronized ClassDeclaration getClassDeclaration(String className) {
        ClassDeclaration type = classes.get(className);
        if (type != null) return type;

        /* A source named after the class declares it (and may declare more). */
        String filename = className.replace('.', '/');
        for (SourceLoader loader : loaders) {
            String sourceType = loader.hasSource(filename, new GenericClassName(className));
            if (sourceType.isEmpty()) continue;

            SourceFile source;
            try {
                source = loader.readSource(filename + "." + sourceType);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the source of class '" + className + "'", e);
            }
            for (ClassDeclaration declared : ScriptParser.parse(source)) {
                classes.putIfAbsent(declared.getClassName(), declared);
            }
            if ((type = classes.get(className)) == null)
                throw new IllegalStateException("Source '" + source.getFilename() + "' does not declare class '" + className + "'");
            return type;
        }

        /* Else a native class. */
        type = new ClassDeclaration(className);
        for (NativeFunctionClass nativeClass : nativeClasses) {
            if (nativeClass.acceptsClass(type)) {
                type.setNativeClass(nativeClass);
                classes.put(className, type);
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown class '" + className + "'");
    }
}
