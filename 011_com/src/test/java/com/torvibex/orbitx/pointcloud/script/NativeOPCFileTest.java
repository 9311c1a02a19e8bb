/*
 * Writes two test grids and a script source into a temporary directory, runs the script through
 * the secure script runner, and checks the result. The script calls the OPC native class first to
 * merge both grids into one file, then to count that file's points. The returned count therefore
 * comes from reading the file the script has just written.
 */
package com.torvibex.orbitx.pointcloud.script;

import com.torvibex.script.ScriptRunnerSecure;
import com.torvibex.script.model.ObjectInt64;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.runtime.RuntimeContext;
import com.torvibex.tool.argument.Arguments;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A script that merges point cloud files into an OPC file and counts its points, through the
 * script native class of the point cloud driver (found on the class path).
 */
class NativeOPCFileTest {

    /** A context without parameters. */
    private static final class Context implements RuntimeContext {
        /**
         * Every parameter lookup returns null and setting one does nothing; context actions just
         * return their name.
         */
        public Object getParameterValue(String name) { return null; }
        public void setParameterValue(String name, Object value) { }
        public Object doContextAction(String name, Object[] context) { return name; }
        public void showApplicationComponent(Component component) { }
    }

    @Test
    void scriptWritesAndCountsAnOPCFile(@TempDir Path dir) throws Exception {
        // Grid a has 10 x 10 = 100 points and grid b has 10 x 5 = 50, so the merged file must hold
        // 150.
        Files.write(dir.resolve("a.testgrid"), "count.x=10\ncount.y=10\n".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("b.testgrid"), "origin.x=20\ncount.x=10\ncount.y=5\n".getBytes(StandardCharsets.UTF_8));
        // Backslashes are swapped for forward slashes so Windows paths can be pasted into the
        // script's string literals.
        String target = dir.resolve("merged.opc").toString().replace('\\', '/');
        String a = dir.resolve("a.testgrid").toString().replace('\\', '/');
        String b = dir.resolve("b.testgrid").toString().replace('\\', '/');
        String script = String.join("\n",
                "class Demo.Merge {",
                "    function static Int64 main(System.Arguments arguments) {",
                "        List<String> sources = [\"" + a + "\", \"" + b + "\"];",
                "        Orbit.PointCloud.OPC.OPCFile.writeFile(\"" + target + "\", sources, \"28992\", \"block.size=1.0\");",
                "        return Orbit.PointCloud.OPC.OPCFile.getFilePointCount(\"" + target + "\");",
                "    }",
                "}");
        // The class Demo.Merge is looked up as Demo/Merge.script under the root directory, so the
        // folder must exist before the write.
        Files.createDirectories(dir.resolve("Demo"));
        Files.write(dir.resolve("Demo/Merge.script"), script.getBytes(StandardCharsets.UTF_8));

        // The temporary directory is the script root and the script gets no arguments.
        ObjectModel result = ScriptRunnerSecure.runScript(new Context(), dir.toString(), "Demo.Merge",
                                                          new Arguments(new String[0]));

        assertTrue(new File(target).exists());
        // The value main returns arrives as an ObjectInt64 and must equal the total point count.
        assertEquals(new ObjectInt64(150L), result);
    }
}
