package com.torvibex.orbitx.uif.catalog.manager;

/**
 * Listens the Open / Close Asset Resource events
 */
public interface OpenCloseAssetListener {

    /**
     * Method triggered when an open / close asset resource operation occurs in the application.
     */
     void fireOpenCloseAssetResource();
}
