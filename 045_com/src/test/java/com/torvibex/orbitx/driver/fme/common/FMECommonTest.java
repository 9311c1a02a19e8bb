/*
 * Checks the rules under the FME drivers. FMEFormat is built from an eight-element string array,
 * created in an FMEObjects session, and checked for its file extensions and open names per dataset
 * type. UserAttributeDefinitions is checked for which attribute names count as user attributes and
 * for the type codes it gives them. A last test runs the FMETest tool in a separate Java process
 * and checks what it prints about the formats.
 */
package com.torvibex.orbitx.driver.fme.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.safe.fmeobjects.FMEObjects;
import COM.safe.fmeobjects.IFMEStringArray;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the FME drivers rest on: the format information, the user attribute types, and the
 * FMETest tool listing the formats.
 */
class FMECommonTest {

    /**
     * Only the dataset type and the file filter vary; the other six elements are fixed, in the
     * order FMEFormat reads them, and the first constructor argument is always "X".
     */
    private static FMEFormat format(String dataSetType, String filter, String... prefixes) throws Exception {
        // A session is created for each call, only to obtain a string array to fill.
        IFMEStringArray info = FMEObjects.createSession().createStringArray();
        for (String element : new String[] {"Long", dataSetType, "BOTH", filter, "NO", "YES", "YES", "BOTH"}) {
            info.append(element);
        }
        return new FMEFormat("X", info, prefixes);
    }

    @Test
    void formatInformation() throws Exception {
        // Of the '|'-separated filter, "*.mif;*.mid" yields the extensions mif and mid without
        // "*.".
        FMEFormat mif = format("DIRFILE", "|*.mif;*.mid|MapInfo|*.*|All");
        assertArrayEquals(new String[] {"mif", "mid"}, mif.getPrimaryFileExtensions());
        /* A directory reader opens the folder of the file, a file writer the file. */
        assertEquals("data" + File.separator + "in", mif.getReaderOpenName("data" + File.separator + "in" + File.separator + "a.mif"));
        // The writer of a DIRFILE format opens the given file name unchanged.
        assertEquals("a.mif", mif.getWriterOpenName("a.mif"));
        // A filter whose pattern is "*.*" yields no primary extensions.
        assertNull(format("FILE", "All|*.*|").getPrimaryFileExtensions());
        // A filter without the closing '|' also yields none.
        assertNull(format("FILE", "|*.dxf").getPrimaryFileExtensions());
        FMEFormat dir = format("FILEDIR", "|*.shp|");
        // FILEDIR opens the reader on the file and the writer on the directory.
        assertTrue(dir.openReaderWithFile() && dir.openWriterWithDirectory());
    }

    @Test
    void userAttributeTypes() throws Exception {
        // The prefix "autocad" makes names such as autocad_layer format attributes rather than
        // user attributes.
        UserAttributeDefinitions definitions = new UserAttributeDefinitions(format("FILE", "|*.dxf|", "autocad"));
        // Names starting with "fme_" or "*" are not user attributes, while a plain name such as
        // owner is.
        assertFalse(definitions.isUserAttribute("fme_type"));
        assertFalse(definitions.isUserAttribute("*internal"));
        assertFalse(definitions.isUserAttribute("autocad_layer"));
        assertTrue(definitions.isUserAttribute("owner"));
        // The type comes from the FME type text: "INT32(10)" gives code 4 and "fme_decimal(10,2)"
        // gives 7.
        assertEquals(4, definitions.getOrCreateDefinition("lanes", "INT32(10)").getType());
        assertEquals(7, definitions.getOrCreateDefinition("area", "fme_decimal(10,2)").getType());
        // A missing type and an unknown one such as "blob" both give code 8.
        assertEquals(8, definitions.getOrCreateDefinition("name", null).getType());
        assertEquals(8, definitions.getOrCreateDefinition("odd", "blob").getType());
        /* The first type of a name stays. */
        assertEquals(4, definitions.getOrCreateDefinition("lanes", "fme_char").getType());
        // Four names were defined (lanes, area, name, odd); the second lanes call added none.
        assertEquals(4, definitions.getAttributeSetDefinition().size());
    }

    @Test
    void fmeTestListsTheFormats() throws Exception {
        // The tool needs the FME library, so the test stops here when it cannot load.
        assertTrue(FMELibrary.isFMEAvailable());

        /* The tool ends the program, so it runs in a program of its own. */
        List<String> path = new ArrayList<String>();
        // The child's class path is this process's class path plus the URLs of each URLClassLoader
        // up the chain, since a test runner may load classes through such loaders rather than the
        // class path.
        path.add(System.getProperty("java.class.path"));
        for (ClassLoader loader = getClass().getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    // Going through toURI turns escaped characters such as %20 back into the file
                    // path.
                    path.add(new File(url.toURI()).getPath());
                }
            }
        }
        // The java executable of the running JVM is used, and standard error is merged into the
        // output so one stream holds everything.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", String.join(File.pathSeparator, path), FMETest.class.getName()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code must be 0; the output is shown when it is not.
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("Found 3 formats"), output);
        assertTrue(output.contains("formatName : 'FEATURETEXT'") && output.contains("formatName : 'DWG'"), output);
        assertFalse(output.contains("formatName : 'NULL'"), output);
        // The last line printed is "Done".
        assertTrue(output.endsWith("Done\n"), output);
    }
}
