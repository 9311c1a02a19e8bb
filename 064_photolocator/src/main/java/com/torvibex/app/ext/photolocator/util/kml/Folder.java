package com.torvibex.app.ext.photolocator.util.kml;

/**
 * A KML folder: a named group of features.
 */
public class Folder extends Container {

    @Override
    protected String getElementName() {
        return "Folder";
    }
}
