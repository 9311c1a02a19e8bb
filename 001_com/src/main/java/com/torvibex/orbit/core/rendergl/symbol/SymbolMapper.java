package com.torvibex.orbit.core.rendergl.symbol;

import com.torvibex.orbit.core.render.modifier.Modifier;

/**
 * Maps the objects of a point model to symbol names, with a Symbol.Name modifier (a default name
 * or an attribute query).
 */
public final class SymbolMapper {

    /** The Symbol.Name modifier. */
    private final Modifier symbolNameModifier;

    /**
     * Create a mapper.
     * @param symbolNameModifier The Symbol.Name modifier
     */
    public SymbolMapper(Modifier symbolNameModifier) {
        this.symbolNameModifier = symbolNameModifier;
    }

    /**
     * Get the Symbol.Name modifier.
     */
    public Modifier getSymbolNameModifier() {
        return symbolNameModifier;
    }
}
