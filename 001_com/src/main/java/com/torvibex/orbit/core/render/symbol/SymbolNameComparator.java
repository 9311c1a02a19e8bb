package com.torvibex.orbit.core.render.symbol;

import java.util.Comparator;

/**
 * Orders symbols by name, ignoring case.
 */
public final class SymbolNameComparator implements Comparator<Symbol> {

    @Override
    public int compare(Symbol a, Symbol b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
