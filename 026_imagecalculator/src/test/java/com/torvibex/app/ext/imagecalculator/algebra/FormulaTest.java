/*
 * Checks a formula's round trip through FormulaStore and an XMLDataFile: expression, image
 * mappings, target image and name. It also checks the token kinds FormulaScanner gives when built
 * from FormulaPad's and LogicPad's keywords. The last test shows that AppExtensionManager refuses
 * to create the image calculator extension without a licence and keeps no extension afterwards.
 * That test needs a display and an opened client.
 */
package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.app.ext.imagecalculator.ExtensionManager;
import com.torvibex.app.ext.imagecalculator.syntax.FormulaScanner;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The raster algebra formula: saved to and read from its file, coloured in the editor after the
 * pads' keywords; and the extension behind its licence check (needs a display).
 */
class FormulaTest {

    /**
     * Not static: each test gets a fresh folder.
     */
    @TempDir
    File dir;

    @Test
    void formulaIsSavedAndReadBack() {
        Formula formula = new Formula("NRatio([nir:Gray],[red])");
        formula.mapImage("nir", "/data/nir.tif");
        // An empty file name is read back as null, as the list assertion below shows.
        formula.mapImage("red", "");
        formula.setTargetImage("/data/ndvi.tif");
        String path = new File(dir, "ndvi.ora").getPath();
        XMLDataFile file = new XMLDataFile("Formulas", path);
        assertTrue(FormulaStore.write(file, formula));
        // The data is on disk only after save. It is then read back through a fresh
        // XMLDataFile.open.
        file.save();

        // Read fills an existing formula rather than returning a new one.
        Formula read = new Formula("");
        assertTrue(FormulaStore.read(XMLDataFile.open("Formulas", path), read));
        assertEquals("NRatio([nir:Gray],[red])", read.getExpression());
        assertEquals(List.of("nir", "red"), read.getImageNames());
        // Arrays.asList is used because List.of rejects the null entry.
        assertEquals(Arrays.asList("/data/nir.tif", null), read.getImageFiles());
        assertEquals("/data/ndvi.tif", read.getTargetImage());
        // Both the target image and the formula file are named ndvi, so this does not show which
        // one the name comes from.
        assertEquals("ndvi", read.getName());
        assertNull(read.getImageProperties("nir:Gray"));

        /* A file without a formula reads as none. */
        assertFalse(FormulaStore.read(XMLDataFile.open("Formulas", new File(dir, "empty/none.ora").getPath()), new Formula("")));
    }

    @Test
    void editorTokensFollowThePadsKeywords() {
        // The first array gives the function keywords and the second the logic keywords.
        FormulaScanner scanner = new FormulaScanner(new FormulaPad().getKeywords().toArray(new String[0]),
                new LogicPad().getKeywords().toArray(new String[0]));
        // Lower-case "nratio" still scans as a function. Spaces give no token. The bracketed
        // reference with its band is one token, and "x" is unknown.
        String text = "nratio([nir:Gray], 2.5) + If(x";
        // Each token becomes its text, "=" and its type, joined by spaces in scan order.
        String kinds = scanner.scan(text).stream().map(t -> text.substring(t.getStart(), t.getStart() + t.getLength()) + "=" + t.getType())
                .collect(Collectors.joining(" "));
        assertEquals("nratio=" + FormulaScanner.FUNCTION + " (=" + FormulaScanner.OPERATOR + " [nir:Gray]=" + FormulaScanner.IMAGE
                + " ,=" + FormulaScanner.OPERATOR + " 2.5=" + FormulaScanner.NUMBER + " )=" + FormulaScanner.OPERATOR
                + " +=" + FormulaScanner.OPERATOR + " If=" + FormulaScanner.LOGIC + " (=" + FormulaScanner.OPERATOR
                + " x=" + FormulaScanner.UNKNOWN, kinds);
    }

    @Test
    void withoutLicenceTheExtensionIsNotCreated() throws Exception {
        // Discovery must run before the class-name list can contain the image calculator's
        // ExtensionManager.
        com.torvibex.tool.extension.ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ExtensionManager.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* The desktop of the program: its tools are made (needs a display), then the licence is asked for. */
            UIFDesktop desktop = new UIFDesktop();
            desktop.setDataSetList(new DataSetList(client, false));
            // The Application proxy answers getDesktop with the desktop, methods returning boolean
            // with false, and every other method with null.
            Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                    (proxy, method, args) -> method.getName().equals("getDesktop") ? desktop
                            : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
            AppExtensionManager manager = new AppExtensionManager(application);
            Exception refused = assertThrows(Exception.class,
                    () -> manager.createExtension(ExtensionManager.class.getName(), null, "rasterprocessing", null, null, 0, null, null));
            assertTrue(refused.getMessage().contains("No license covers module"), refused.getMessage());
            // The refused extension is not kept.
            assertEquals(0, manager.listExtensions().length);
        } finally {
            client.close();
        }
    }
}
