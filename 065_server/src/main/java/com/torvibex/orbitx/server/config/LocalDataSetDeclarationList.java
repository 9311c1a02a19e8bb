package com.torvibex.orbitx.server.config;

import com.torvibex.tool.datakey.DataKey;

import java.util.ArrayList;

/**
 * The declarations of the local datasets of the server, in order; names are unique.
 */
public final class LocalDataSetDeclarationList {

    private final ArrayList<LocalDataSetDeclaration> declarations = new ArrayList<LocalDataSetDeclaration>();

    /**
     * Creates an empty list.
     */
    public LocalDataSetDeclarationList() {
    }

    /**
     * Reads the "DataSet" children of a configuration key.
     *
     * @param configuration the configuration of the server
     * @return the list
     */
    public static LocalDataSetDeclarationList read(DataKey configuration) {
        LocalDataSetDeclarationList list = new LocalDataSetDeclarationList();
        for (DataKey key : configuration.getChildren("DataSet")) {
            list.add(LocalDataSetDeclaration.read(key));
        }
        return list;
    }

    /**
     * Adds a declaration.
     *
     * @param declaration the declaration
     * @throws IllegalArgumentException when a dataset of that name is already declared
     */
    public synchronized void add(LocalDataSetDeclaration declaration) {
        if (find(declaration.getName()) != null) {
            throw new IllegalArgumentException("LocalDataSetDeclarationList : Dataset '" + declaration.getName() + "' is declared twice");
        }
        declarations.add(declaration);
    }

    /**
     * @param name a dataset name
     * @return its declaration, or null
     */
    public synchronized LocalDataSetDeclaration find(String name) {
        for (LocalDataSetDeclaration declaration : declarations) {
            if (declaration.getName().equals(name)) {
                return declaration;
            }
        }
        return null;
    }

    /**
     * @return the declarations, in order
     */
    public synchronized LocalDataSetDeclaration[] list() {
        return declarations.toArray(new LocalDataSetDeclaration[0]);
    }

    /**
     * @return a new list holding the same declarations
     */
    public synchronized LocalDataSetDeclarationList copy() {
        LocalDataSetDeclarationList copy = new LocalDataSetDeclarationList();
        copy.declarations.addAll(declarations);
        return copy;
    }
}
