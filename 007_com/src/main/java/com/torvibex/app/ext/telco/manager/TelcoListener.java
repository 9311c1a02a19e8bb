package com.torvibex.app.ext.telco.manager;

/**
 * Called on any change of TelcoManager state, with no detail of what changed.
 */
public interface TelcoListener {
    
    /**
     * Appelé lorsqu'il y a un changement dans l'état du manager TelcoManager.
     */
    void changedTelco();
}
