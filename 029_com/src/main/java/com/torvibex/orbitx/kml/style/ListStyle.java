/*
 * Sub-style with no fields of its own, listed in SubStyle's subtype map.
 */
package com.torvibex.orbitx.kml.style;

public class ListStyle extends SubStyle {
}
