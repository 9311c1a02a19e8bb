package com.torvibex.script;

import com.torvibex.script.model.ObjectInstance;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.natives.system.NativeArguments;
import com.torvibex.script.runtime.InstructionProcessor;
import com.torvibex.script.runtime.RuntimeContext;
import com.torvibex.script.runtime.ScriptRuntime;
import com.torvibex.script.source.DirectorySourceLoader;
import com.torvibex.script.source.SourceLoader;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a script class: calls its "function static ... main(System.Arguments arguments)". Secure in that
 * every failure of the script, syntax errors, runtime errors, errors of native functions and runaway
 * recursion alike, reaches the caller as a {@link ScriptException} and nothing else.
 */
public final class ScriptRunnerSecure {

    private ScriptRunnerSecure() {
    }

    /**
     * Runs a script class found in the system script directory, "&lt;SYSTEMPATH&gt;/script".
     *
     * @param context   the application side the script runs in
     * @param className the full (dotted) script class name
     * @param arguments the arguments for main
     * @return the value main returns
     */
    public static ObjectModel runScript(RuntimeContext context, String className, Arguments arguments) {
        return runScript(context, Settings.replaceMetaMappings("<SYSTEMPATH>/script"), className, arguments);
    }

    /**
     * Runs a script class found in the given script directories.
     *
     * @param context    the application side the script runs in
     * @param scriptPath the script directories, separated by ';', searched in this order
     * @param className  the full (dotted) script class name
     * @param arguments  the arguments for main
     * @return the value main returns
     */
    public static ObjectModel runScript(RuntimeContext context, String scriptPath, String className, Arguments arguments) {
        List<SourceLoader> loaders = new ArrayList<>();

        for (String directory : scriptPath.split(";")) {
            if (!directory.trim().isEmpty()) loaders.add(new DirectorySourceLoader(new File(directory.trim())));
        }

        try {
            ScriptRuntime runtime = new ScriptRuntime(context, loaders.toArray(new SourceLoader[0]));
            InstructionProcessor processor = new InstructionProcessor(runtime);
            ObjectModel argument = new ObjectInstance(runtime.getClassDeclaration(NativeArguments.CLASSNAME), arguments);

            return processor.callFunction(runtime.getClassDeclaration(className), ObjectVoid.INSTANCE, "main", true,
                    new ObjectModel[] { argument });
        } catch (ScriptException e) {
            throw e;
        } catch (RuntimeException | Error e) {
            throw new ScriptException("Script " + className, e);
        }
    }
}
