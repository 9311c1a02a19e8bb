/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

/**
 * A reference handed out by the stand-in engine. Once released through
 * {@code EngineInitializer.release}, every further call on it fails, as a released COM reference
 * would.
 */
public abstract class Releasable {
    private boolean released;

    /**
     * Releases this reference.
     *
     * @throws IllegalStateException when it was released before
     */
    public final synchronized void release() {
        /* A second release is a fault of the caller. */
        if (released) {
            throw new IllegalStateException(getClass().getSimpleName() + " was already released");
        }
        released = true;
    }

    /**
     * Tells whether this reference was released.
     *
     * @return true once released
     */
    public final synchronized boolean isReleased() {
        return released;
    }

    /**
     * Fails when this reference was released; every member of a reference calls it first.
     *
     * @throws IllegalStateException when released
     */
    public final synchronized void checkLive() {
        if (released) {
            throw new IllegalStateException(getClass().getSimpleName() + " is used after it was released");
        }
    }
}
