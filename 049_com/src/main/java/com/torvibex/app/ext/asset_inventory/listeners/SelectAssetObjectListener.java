package com.torvibex.app.ext.asset_inventory.listeners;

/**
 * Fire event to select an asset object
 */
public interface SelectAssetObjectListener {

    /**
     * The full flag is handed to implementations unchanged; what it selects is up to them.
     */
    void fireSelectAssetObject(boolean full);
}
