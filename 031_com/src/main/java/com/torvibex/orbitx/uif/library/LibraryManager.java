package com.torvibex.orbitx.uif.library;

/**
 * The library manager of a UIF desktop, held by the desktop for the extensions
 * (see UIFDesktop.setLibraryManager). No part of the program calls members of it yet.
 */
public final class LibraryManager {
}
