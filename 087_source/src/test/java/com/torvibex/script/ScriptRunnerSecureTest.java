/*
 * Writes one script text to two files under a temporary directory, runs its Demo.Totals class
 * through ScriptRunnerSecure with a map-backed context, and checks the returned value and the
 * parameter the script sets. It then runs Demo.Broken from the same directory and checks that the
 * type error is reported with its file and line.
 */
package com.torvibex.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.script.model.ObjectInt32;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.runtime.RuntimeContext;
import com.torvibex.tool.argument.Arguments;

import java.awt.Component;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parses and runs small scripts from a script directory through the script runner.
 */
class ScriptRunnerSecureTest {

    /** A context that keeps the parameters the script sets. */
    private static final class Context implements RuntimeContext {
        /**
         * The script reads "name" from here and writes "result" back through the setters below.
         */
        final Map<String, Object> parameters = new HashMap<>();

        public Object getParameterValue(String name) { return parameters.get(name); }
        public void setParameterValue(String name, Object value) { parameters.put(name, value); }
        /**
         * Returns the action name unchanged, so any call yields a known value.
         */
        public Object doContextAction(String name, Object[] context) { return name; }
        /**
         * Stores the component under the key "component", where a test could find it.
         */
        public void showApplicationComponent(Component component) { parameters.put("component", component); }
    }

    private static final String SCRIPT = String.join("\n",
            "// Sums with a loop, a recursive call, a list and the context.",
            "class Demo.Totals {",
            "    function static Int32 sum(Int32 count) {",
            "        if (count == 0) return 0;",
            "        return count + sum(count - 1);",
            "    }",
            "    function static Int32 main(System.Arguments arguments) {",
            "        List<String> names = [\"a\", \"b\"];",
            "        names.add(System.Application.getParameter(\"name\"));",
            "        Int32 total = 0;",
            "        Int32 index = 1;",
            "        while (index <= 10) { total = total + index; index = index + 1; }",
            "        Int64 wide = total;",
            "        if (total == sum(10) && names.size() == 3 && !(wide > 55L)) {",
            "            System.Application.setParameter(\"result\", names.get(2) + \"=\" + total);",
            "        } else {",
            "            return -1;",
            "        }",
            "        System.Console.print(\"Total \" + total);",
            "        return total;",
            "    }",
            "}",
            "class Demo.Broken {",
            "    function static Void main(System.Arguments arguments) {",
            "        Int32 count = 1;",
            "        count = \"text\";",
            "    }",
            "}");

    @Test
    void runsScriptAndReportsErrorsWithTheirLine(@TempDir Path directory) throws IOException {
        Files.createDirectories(directory.resolve("Demo"));
        Files.write(directory.resolve("Demo/Totals.script"), SCRIPT.getBytes(StandardCharsets.UTF_8));
        // Both files hold the full text with both classes.
        Files.write(directory.resolve("Demo/Broken.script"), SCRIPT.getBytes(StandardCharsets.UTF_8));
        Context context = new Context();
        // The script appends this value to its list, making three names.
        context.parameters.put("name", "c");

        ObjectModel result = ScriptRunnerSecure.runScript(context, directory.toString(), "Demo.Totals", new Arguments(new String[0]));

        // The while loop adds 1 to 10, giving 55; sum(10) recurses to 55 too, and wide (55) is not
        // above 55L, so the success branch runs.
        assertEquals(new ObjectInt32(55), result);
        // names.get(2) is the "c" added from the context, joined with "=" and the total.
        assertEquals("c=55", context.parameters.get("result"));

        ScriptException error = assertThrows(ScriptException.class,
                () -> ScriptRunnerSecure.runScript(context, directory.toString(), "Demo.Broken", new Arguments(new String[0])));
        // The expected prefix is the file path relative to the directory, the script line, then
        // the message.
        assertTrue(error.getMessage().startsWith("Demo/Broken.script:26: Cannot use String as Int32"), error.getMessage());
    }
}
