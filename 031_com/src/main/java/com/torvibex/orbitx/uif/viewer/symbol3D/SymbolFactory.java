package com.torvibex.orbitx.uif.viewer.symbol3D;

import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;

/**
 * Source of 3D symbols (models) that can be placed in the GL viewers. A factory is initialised
 * once with what it reads its symbols from (for instance a session with a server), then lists the
 * symbols it declares; a declared symbol is loaded on request and can then be read by id.
 */
public abstract class SymbolFactory {
	/** Resolved with the factory once its symbols are declared, rejected when that failed. */
	protected final APromise<SymbolFactory> ready = new APromise<SymbolFactory>();

	/**
	 * Declare the symbols of a source.
	 *
	 * @param source what the symbols are read from (its type depends on the factory)
	 * @return this factory
	 */
	public abstract SymbolFactory init(Object source);

	/**
	 * @return the symbols declared by the factory
	 */
	public abstract ArrayList<SymbolDeclaration> listSymbols();

	/**
	 * Load a declared symbol, so that {@link #readSymbol} returns it.
	 *
	 * @param symbol the declaration of the symbol
	 * @param viewer the viewer the symbol will be shown in (used to find its bounds), or null
	 * @return false when the factory cannot load symbols (it is not initialised)
	 * @throws Exception when the symbol cannot be read
	 */
	public abstract boolean loadSymbol(SymbolDeclaration symbol, IMapViewer viewer) throws Exception;

	/**
	 * @param id the id of a symbol
	 * @return its declaration, or null when the factory does not declare it
	 */
	public abstract SymbolDeclaration getSymbolDeclaration(String id);

	/**
	 * @param id the id of a symbol
	 * @return the loaded symbol, or null when it is not loaded
	 */
	public abstract Symbol3D readSymbol(String id);
}
