package com.torvibex.orbit.core.render.symbol;

import com.torvibex.orbit.core.dataset.factory.DefaultDataSetFactory;

/**
 * A known symbol library: its name, the location it is read from, and the library once read.
 */
public final class SymbolLibraryWrapper {

    private final String name;
    private final String resourceLocation;
    private SymbolLibrary library;

    /**
     * @param name The library name.
     * @param library The library, or null to read it from the location when first asked.
     * @param resourceLocation The location of the library file.
     */
    public SymbolLibraryWrapper(String name, SymbolLibrary library, String resourceLocation) {
        this.name = name;
        this.library = library;
        this.resourceLocation = resourceLocation;
    }

    /** @return The library name. */
    public String getName() {
        return name;
    }

    /** @return The location of the library file. */
    public String getResourceLocation() {
        return resourceLocation;
    }

    /**
     * @return The library, read from its location when first asked.
     * @throws Exception if it cannot be read.
     */
    public synchronized SymbolLibrary getLibrary() throws Exception {
        if (library == null) {
            library = SymbolLibraryReader.read(resourceLocation, new DefaultDataSetFactory());
        }
        return library;
    }
}
