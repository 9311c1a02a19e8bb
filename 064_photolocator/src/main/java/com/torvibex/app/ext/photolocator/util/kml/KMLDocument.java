package com.torvibex.app.ext.photolocator.util.kml;

/**
 * A KML document: the top feature of a file, holding its folders and places.
 */
public class KMLDocument extends Container {

    @Override
    protected String getElementName() {
        return "Document";
    }
}
