package com.torvibex.orbitx.publisher;

import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbitx.publisher.publics.SymbolLibraryUtil;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.resource.Resources;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The publisher's drivers join the program the way Start finds extensions: registered, they open
 * generic and mobile projects in map views and bring the symbol libraries and images that those
 * views draw with.
 */
class PublisherDriversTest {

    @Test
    void driversRegisterWithTheirSymbolsAndImages() throws Exception {
        ExtensionManager.initialize();

        /* Mobile runs, groups and oblique projects; generic project groups and datasets. */
        assertTrue(DriverFactoryGL.acceptsFile("run.omr"));
        assertTrue(DriverFactoryGL.acceptsFile("runs.omp"));
        assertTrue(DriverFactoryGL.acceptsFile("site.ogp"));
        assertFalse(DriverFactoryGL.acceptsFile("notes.unknown"));

        /* The basic symbols the map objects are drawn with, and the module's images. */
        SymbolLibrary symbols = SymbolLibraryUtil.getDefaultSymbolLibrary();
        assertNotNull(symbols);
        for (String name : new String[] {"circle_filled", "circle_outline", "square_filled", "triangle_outline", "cross"})
            assertNotNull(symbols.findSymbol(name), name);
        assertNotNull(Resources.getImage("navigation_planar.png"));
        assertNotNull(Resources.getImage("mmpano_planar_zoomin_tag.png"));
    }
}
