package com.torvibex.orbit.core.render.symbol;

/**
 * A named set of symbols.
 */
public final class SymbolLibrary {

    private final String name;
    private final Symbol[] symbols;

    /**
     * @param name The library name.
     * @param symbols The symbols.
     */
    public SymbolLibrary(String name, Symbol[] symbols) {
        this.name = name;
        this.symbols = symbols.clone();
    }

    /** @return The library name. */
    public String getName() {
        return name;
    }

    /** @return The symbols. */
    public Symbol[] getSymbols() {
        return symbols.clone();
    }

    /** @return The number of symbols. */
    public int getSymbolCount() {
        return symbols.length;
    }

    /** @return The names of the symbols. */
    public String[] getSymbolNames() {
        String[] names = new String[symbols.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = symbols[i].getName();
        }
        return names;
    }

    /**
     * @param symbolName A symbol name (case is ignored).
     * @return The index of the symbol, or -1.
     */
    public int getSymbolIndex(String symbolName) {
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i].getName().equalsIgnoreCase(symbolName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param symbolName A symbol name (case is ignored).
     * @return The symbol, or null.
     */
    public Symbol findSymbol(String symbolName) {
        int i = getSymbolIndex(symbolName);
        return i < 0 ? null : symbols[i];
    }

    /**
     * @return The default symbol of the library (its first one), or null for an empty library.
     */
    public Symbol getDefaultSymbol() {
        return symbols.length == 0 ? null : symbols[0];
    }
}
