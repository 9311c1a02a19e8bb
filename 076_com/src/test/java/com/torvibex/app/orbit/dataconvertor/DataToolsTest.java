/*
 * Runs the data convertor, copy and transform tools each in its own Java process through ToolRun,
 * since they end by exiting. The first test copies the sample files into a temporary folder and
 * expects exit code 1 with the refusal text and untouched files. The second expects exit code 2
 * with the syntax or missing-argument text when arguments are missing.
 */
package com.torvibex.app.orbit.dataconvertor;

import com.torvibex.app.orbit.ToolRun;
import com.torvibex.orbitx.dataconversion.DataConversion;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data convertor, copy and transform tools are in-house tools: without an in-house licence
 * they refuse to run. Their README commands run them the same way.
 */
class DataToolsTest {

    /**
     * Only this part of the message is checked, as a substring of the output.
     */
    private static final String REFUSAL = "This tool needs a valid in-house license";

    @TempDir
    Path dir;

    private Path resource(String name) throws Exception {
        // Copies a class-path resource into the temporary folder; a missing resource gives a null
        // stream, and Files.copy then fails.
        try (InputStream in = getClass().getResourceAsStream("/dataconvertor/" + name)) {
            Path file = dir.resolve(name);
            Files.copy(in, file);
            return file;
        }
    }

    @Test
    void toolsAreRefusedWithoutAnInhouseLicence() throws Exception {
        Path source = resource("parcels.geojson");
        Path definition = resource("convert.txt");
        // The README's conversion definition is valid: only the licence stops the tool.
        DataConversion.fromFile(definition.toString());

        ToolRun run = ToolRun.run(dir.toFile(), DataConvertor.class, "-systempath:" + dir, "-file:" + definition);
        // The tool's output is passed as the failure message, so a wrong exit code shows what the
        // tool printed.
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains(REFUSAL), run.output);

        Path target = dir.resolve("parcels.ovf");
        run = ToolRun.run(dir.toFile(), DataCopy.class, "-systempath:" + dir, "-source:" + source, "-target:" + target);
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains(REFUSAL), run.output);
        // A refused copy must not create its target.
        assertFalse(Files.exists(target));

        String before = Files.readString(source);
        // The wildcard reaches the tool as written, because ProcessBuilder starts the process
        // without a shell.
        run = ToolRun.run(dir.toFile(), DataTransform.class, "-systempath:" + dir, "-files:" + dir + "/*.geojson", "-from:4326", "-to:3857");
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains(REFUSAL), run.output);
        // Comparing the text before and after shows that the refused transform left the source
        // alone.
        assertEquals(before, Files.readString(source));
    }

    @Test
    void missingArgumentsShowTheSyntax() throws Exception {
        // With no arguments at all the convertor prints its syntax and exits with 2.
        ToolRun run = ToolRun.run(dir.toFile(), DataConvertor.class);
        assertEquals(2, run.exitCode, run.output);
        assertTrue(run.output.contains("Syntax : -file:<CONVERTORFILE>"), run.output);

        run = ToolRun.run(dir.toFile(), DataCopy.class, "-source:a.geojson");
        assertEquals(2, run.exitCode, run.output);
        assertTrue(run.output.contains("Missing argument 'target'"), run.output);

        // Without -to the transform prints its full syntax, not a missing-argument message.
        run = ToolRun.run(dir.toFile(), DataTransform.class, "-files:*.geojson", "-from:4326");
        assertEquals(2, run.exitCode, run.output);
        assertTrue(run.output.contains("Syntax : -files:filename -from:crs -to:crs"), run.output);
    }
}
