/*
 * Empty class with no fields, no methods and no KML base type.
 */
package com.torvibex.orbitx.kml.view;

public class Camera {
    
}
