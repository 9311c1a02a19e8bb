/*
 * Callbacks fired when a mobile project resource is opened or closed.
 */
package com.torvibex.orbitx.publisher.mobile;

public interface MobileProjectGroupListener {
    void handleResourceOpened(MobileProject resourceProject);

    void handleResourceClosed(MobileProject resourceProject);
}
