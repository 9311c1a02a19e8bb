/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.system;

import com.torvibex.stubs.arcobjects.ArcObjectsHost;
import com.torvibex.stubs.arcobjects.Releasable;

/**
 * Starts the host engine and releases the references it hands out.
 */
public final class EngineInitializer {
    private EngineInitializer() {
    }

    /**
     * Starts the engine.
     */
    public static void initializeEngine() {
        ArcObjectsHost.startEngine();
    }

    /**
     * Releases a reference; later calls on it fail.
     *
     * @param reference a reference handed out by the engine
     * @throws IllegalArgumentException when the engine did not hand it out
     * @throws IllegalStateException when it was released before
     */
    public static void release(Object reference) {
        if (!(reference instanceof Releasable)) {
            throw new IllegalArgumentException("Not a reference of the engine: " + reference);
        }
        ((Releasable) reference).release();
    }
}
